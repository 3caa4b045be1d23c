package com.torlelor.synthesizersoundboard;

/**
 * Holds the listener type for stream info requests.
 */
final class StreamInfoRequest
{
    interface PlaylistLoadListener
    {
        void onStreamInfo(StreamInfo info);

        void onError(String error, int netReqResult);
    }
}
