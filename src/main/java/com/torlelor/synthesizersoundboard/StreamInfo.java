package com.torlelor.synthesizersoundboard;

/**
 * A SHOUTcast server's status: listeners, bitrate and the song on air. empty() stands for no info.
 */
class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle)
    {
        this.songTitle = songTitle;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    static StreamInfo empty()
    {
        return EMPTY;
    }
}
