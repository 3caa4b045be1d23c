/*
 * Runs on the IntentService worker thread, one request at a time. Each request names a private
 * cache file, which load() reads into a fresh AudioCacheMap. The map is registered only when the
 * read completes, and every request ends with exactly one local broadcast whose action ends in the
 * outcome. The MERGE_AND_DELETE flag is not acted on here; it is passed through unchanged and
 * defaults to false when the request lacks it.
 */
package com.torlelor.synthesizersoundboard;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the private cache file FILENAME into a new map, registers it with AudioCacheService.putCache
 * and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = AudioCacheSaver.PREFIX;
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // The catch order matters: FileNotFoundException and InterruptedIOException are both
        // IOExceptions, so they must come first to get their own result; IllegalArgumentException
        // comes from a status name in the file that CacheItem.Status.valueOf does not know.
        try {
            AudioCacheService.putCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // The map gets no DeleteListener. If the file holds more entries than cacheSize(), the
        // ones read first are evicted at the end of readFrom and their files are deleted without
        // any callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            map.readFrom(in);
        }
        return map;
    }
}
