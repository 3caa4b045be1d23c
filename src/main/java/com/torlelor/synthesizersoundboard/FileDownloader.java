/*
 * Runs as a started service: each non-cancel intent adds its FROM_URI to queued, raises jobs and
 * hands the download to one worker thread, so downloads run one after another. The worker checks
 * status and content type, streams the body to TO_PATH and reports each stage as a local
 * broadcast. Cleanup is posted back to the main thread, which clears the URL from both sets and
 * stops the service when jobs reaches zero. CANCEL only marks a queued URL, which the worker
 * checks before connecting and after each read.
 */
package com.torlelor.synthesizersoundboard;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its own worker. Its broadcasts
 * carry the request's extras. CANCEL is taken on the main thread so it reaches a running download.
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = AudioCacheSaver.PREFIX;
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Touched only on the main thread, in onStartCommand and in the posted cleanup, so it needs no
     * synchronization.
     */
    private int jobs;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (this.queued.contains(url)) {
                this.cancelled.add(url);
            } else if (this.jobs == 0) {
                stopSelf();
            }
        } else {
            this.queued.add(url);
            this.jobs++;
            this.executor.execute(() -> {
                download(intent, url);
                this.handler.post(() -> {
                    this.queued.remove(url);
                    this.cancelled.remove(url);
                    // For example, two requests raise jobs to 2; the first cleanup leaves 1, and
                    // the second reaches 0 and stops the service.
                    if (--this.jobs == 0) {
                        stopSelf();
                    }
                });
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Marking every queued URL cancelled stops the running download at its next read; shutdown
        // still runs the waiting tasks, and each broadcasts CANCELLED without connecting.
        this.cancelled.addAll(this.queued);
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void download(Intent request, String url)
    {
        File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        boolean complete = false;
        try {
            // complete stays false here, so the finally block still deletes the file at TO_PATH.
            if (this.cancelled.contains(url)) {
                broadcast(request, "CANCELLED");
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status but 200, for example 206 or 404, becomes an ERROR broadcast through
                // the catch below.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" is checked
                // as "audio/mpeg", so the refused list must hold lowercase entries to match.
                if (type != null && refused != null
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type + ": " + url);
                }
                long total = Math.max(connection.getContentLengthLong(), 0L);
                broadcast(request, "DOWNLOADING");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    long shown = 0;
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        // A chunk read after a cancel is dropped; breaking closes both streams
                        // through the try-with-resources.
                        if (this.cancelled.contains(url)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Limits PROGRESS to one broadcast per 500 ms; each goes on a copy of the
                        // request, so the progress extras never reach later broadcasts.
                        if (SystemClock.uptimeMillis() - shown >= 500) {
                            shown = SystemClock.uptimeMillis();
                            broadcast(new Intent(request)
                                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel that lands after the last read still counts, so the finished file is
            // deleted and CANCELLED is sent.
            complete = !this.cancelled.contains(url);
            broadcast(request, complete ? "DOWNLOADED" : "CANCELLED");
        } catch (IOException e) {
            String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            broadcast(new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", message), "ERROR");
        } finally {
            // An error or a cancel deletes the partial file, so a file stays at TO_PATH only after
            // DOWNLOADED.
            if (!complete) {
                file.delete();
            }
        }
    }

    private void broadcast(Intent request, String name)
    {
        // The action is the prefix plus the stage, for example the prefix followed by
        // FileDownloader.broadcast.PROGRESS; copying the request's extras lets receivers match it
        // by FROM_URI.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
