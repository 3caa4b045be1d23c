/*
 * Handles one action on the IntentService worker thread. It uses the map registered with
 * AudioCacheService when there is one, so the change also reaches the in-memory map; otherwise it
 * reads the file, or starts an empty map when no file exists yet. The key is marked downloaded,
 * given its path and pinned, and the whole map is written back with AudioCacheSaver.save. Like the
 * saver, it enters the foreground before queueing, under its own notification id.
 */
package com.torlelor.synthesizersoundboard;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and pinned at PATH in the cache file AUDIO_CACHE_FILENAME
 * (its registered map, else the file's contents), saves that file and broadcasts SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = AudioCacheSaver.PREFIX;
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(AudioCacheSaver.UPDATER_NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action does nothing and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here, but any other read failure ends in
                    // ERROR. A map built here is not registered, so only the file receives the
                    // change.
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
            }
            // setStatus runs first because it adds the key when the key is new; setPinned ignores
            // untracked keys. Adding a key to a full map evicts the least recently used entry and
            // deletes its file.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setPinned(key, true);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all of the request's extras, including KEY, PATH and the file name.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
