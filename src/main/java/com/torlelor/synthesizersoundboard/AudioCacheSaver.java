/*
 * Persists a map that AudioCacheService registered under a file name. onStartCommand enters the
 * foreground before the base class queues the intent. onHandleIntent then runs on the worker
 * thread, writes the map through save() and reports the outcome by local broadcast. save() and
 * notification() are static so AudioCacheUpdater can use them too.
 */
package com.torlelor.synthesizersoundboard;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that private file
 * and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    static final String PREFIX = "com.torlelor.synthesizersoundboard.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * The saver and the updater use separate ids, so each keeps its own foreground notification
     * when both run at once.
     */
    static final int SAVER_NOTIFICATION_ID = 2;
    static final int UPDATER_NOTIFICATION_ID = 3;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to show a notification while it works.
        startForeground(SAVER_NOTIFICATION_ID, notification(this));
        // Calling super keeps IntentService's queueing: the intent is delivered to onHandleIntent
        // on the worker thread, and the service stops itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            save(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any existing file, so it holds only the latest map. Closing the
        // stream flushes the buffer into the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's channel.
     */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }
}
