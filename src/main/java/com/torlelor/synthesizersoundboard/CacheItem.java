/*
 * Holds one URL's cache state in public mutable fields; copy makes a field-by-field snapshot, so
 * later changes to the copy leave the original as it was.
 */
package com.torlelor.synthesizersoundboard;

/**
 * One cached URL: its file, download or playback status, playback progress and pin.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String path = "";
    public String filename = "";
    public boolean pinned;
    public Status status = Status.NONE;
    public int progress;

    /**
     * Each call builds a new instance, so a caller may change it freely.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.path = this.path;
        item.filename = this.filename;
        item.pinned = this.pinned;
        item.status = this.status;
        item.progress = this.progress;
        return item;
    }
}
