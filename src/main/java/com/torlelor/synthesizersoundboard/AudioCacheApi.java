package com.torlelor.synthesizersoundboard;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
