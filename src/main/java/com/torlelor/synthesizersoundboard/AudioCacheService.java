/*
 * Tracks which audio URLs have local files, runs their downloads, and loads and saves that table
 * through separate loader, saver, updater and downloader services that answer with local
 * broadcasts. onStartCommand and the public methods start the work, and the four inner receivers
 * apply the replies to the map held in cache. Status changes on that map stamp lastChangeTime.
 * Once no download is active, finishDownload saves the map if that stamp is newer than the last
 * confirmed save. Maps are shared by filename through a static registry, and savingFilename and
 * loadingFilename stop a second save or load of a file already in flight.
 */
package com.torlelor.synthesizersoundboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service works both started, through onStartCommand actions, and bound, through the binder
 * from onBind. Both ways reach the same cache field and the same receivers.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set before the receivers below are registered. Every broadcast the service
        // sends, including the status-change broadcast, goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder passes, or the download notification has no channel. The channel
        // is low importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so a new one is made here only when
        // onDestroy has nulled cache or it holds the EMPTY placeholder.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(cacheSize(), this.cacheListener);
        }
        // The status listener is attached here as well as in useFile. Any map that becomes current
        // therefore stamps lastChangeTime and rebroadcasts status changes.
        this.cache.statusListener = this.statusListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a re-created service registers exactly once.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clears the in-flight save marker so the first startSaver call is not refused by
                // its equality guard.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Clears the in-flight load marker for the same reason, in startLoader.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torlelor.synthesizersoundboard.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.torlelor.synthesizersoundboard.AudioCache.action.START"))
        {
            // Starting the service is all that is needed.
        } else if (action.equals("com.torlelor.synthesizersoundboard.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty, save
            // receives an empty name and startSaver does nothing.
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load is newer
            // than the last confirmed save. Without it, the save is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges() == true) {
                save(filename);
            }
        } else if (action.equals("com.torlelor.synthesizersoundboard.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
            // Same fallback as for saving. An empty result makes startLoader return without
            // starting anything.
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.torlelor.synthesizersoundboard.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.torlelor.synthesizersoundboard.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY", false);
            // The autoplay PendingIntent travels with the download request. The downloader or
            // updater reply carries it back, and a receiver below fires it once the file is in
            // place.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY_INTENT");

            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torlelor.synthesizersoundboard.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");

            deleteCached(url);
        }

        // Not sticky: if the process is killed, the platform does not restart the service just to
        // continue. Work resumes only from new start requests.
        return START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Each queued download raises this counter, and finishDownload lowers it. Calling
        // startForeground again with the same id replaces the notification in place.
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFilename only when unsaved changes exist. It runs when the last active
     * download finishes and during onDestroy.
     */
    private void flushIfChanged()
    {
        if (hasUnsavedChanges() == true) {
            System.currentTimeMillis();
            startSaver(this.currentFilename, this.cache);
        }
    }

    final void save(String filename)
    {
        startSaver(filename, this.cache);
    }

    /**
     * The saver intent carries only the filename, so the map is first published in the static
     * registry under that name. A second request for a file already being saved is dropped until a
     * saver reply clears savingFilename. saveStartTime is taken before the saver starts. For
     * example, if the save starts at 1000 and a status changes at 1005, the later SAVED sets
     * lastSaveTime to 1000, which stays below 1005, so the map still counts as changed.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 &&
                map != null && filename.equals(this.savingFilename) == false) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service. On Android O and later, that service
            // is expected to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename)
    {
        // Skips empty names and a file that is already loading. loadingFilename is cleared by the
        // loader replies handled in AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && filename.equals(this.loadingFilename) == false) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A queued load of this same file is now under way, so the queue entry is cleared to
            // keep the saver receiver from starting it again.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * The registry is static, so it is shared by every instance in the process and survives
     * onDestroy. A null map removes the entry, and a null or empty filename is ignored. The map is
     * created on first use.
     */
    public static void putCache(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Detaches the map registered for filename from this service's listeners.
     */
    final void closeFile(String filename)
    {
        // Only the listeners are cleared. The map stays registered and can still be saved or
        // adopted again by useFile.
        AudioCacheMap map = getCache(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * True when a map is registered for filename or the file was marked not found.
     */
    static boolean hasCacheFile(Context context, String filename)
    {
        return getCache(filename) != null || isMarkedNotFound(context, filename);
    }

    /**
     * Makes filename the current file. If no map is registered for it, a fresh empty map becomes
     * current and is registered, and a load starts; the LOADED reply later calls back here with
     * merge true. If a map is registered, it is given this service's listeners. When merging,
     * entries from the map now in use are merged into it before it becomes current.
     */
    final void useFile(String filename, boolean merge)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            this.cache = new AudioCacheMap(cacheSize(), this.cacheListener);
            this.cache.statusListener = this.statusListener;
            putCache(filename, this.cache);
            startLoader(filename);
        } else {
            map.deleteListener = this.cacheListener;
            map.statusListener = this.statusListener;
            if (merge && this.cache != null && map != this.cache) {
                map.mergeFrom(this.cache);
            }
            this.cache = map;
        }
        // Set in both branches. FileDownloaderReceiver compares each reply's AUDIO_CACHE_FILENAME
        // with this value to decide whether a download is foreign.
        this.currentFilename = filename;
    }

    /**
     * Dirty when a status change or a load was stamped after the start of the last confirmed save.
     * Both times are in milliseconds, so a change in the same millisecond as that start counts as
     * saved.
     */
    private boolean hasUnsavedChanges()
    {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * The set is created on first add. removePending drops it again once it is empty.
     */
    private void addPending(String url)
    {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    final boolean isPending(String url)
    {
        // A null url or an absent set counts as not pending.
        return (this.pendingUrls != null && url != null && this.pendingUrls.contains(url));
    }

    public final boolean download(String url)
    {
        // Plain request: no overwrite and no autoplay. It has the same return rules as
        // enqueueDownload.
        return enqueueDownload(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is built once and reused. Each caller changes its content text or progress
        // and then builds, so a notification shows whatever was set last.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when its file already exists, or when the
     * download was queued. Returns false when there is no cache, the URL is null or empty, or
     * caching is disabled. A second call for a pending URL returns true at once, without a second
     * notification or counter increment.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(url)) {
            return true;
        }
        if (this.cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // Without overwrite, an entry whose file still exists is marked READY and announced as
        // ALREADY_IN_CACHE, and nothing is downloaded. If the entry exists but its file is gone,
        // the code falls through and downloads again.
        if (overwrite == false && this.cache.contains(url)) {
            final String path = this.cache.getPath(url);
            if (new File(path).exists()) {
                this.cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        if (CachePreferences.isEnabled()) {
            // Only a download that is queued posts the notification and counts as active.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForegroundNotification(notification);
            this.cache.setStatus(url, CacheItem.Status.QUEUED);
            // Creates the cache directory before a new path is assigned. The mkdirs result is not
            // checked.
            new File(this.cache.getDirectory()).mkdirs();
            // A fresh path is stored on the entry, and TO_PATH is then read back through getPath.
            // The downloader therefore writes to the same path the map records.
            String path = this.cache.newPath(url);
            this.cache.setPath(url, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI", url);
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH", this.cache.getPath(url));
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY", autoplay);
            // The requesting cache file goes with the download. If the user switches files before
            // it ends, the receiver sees the reply as foreign and routes it to the updater for
            // that file.
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            // The request time goes out in the TIMESTAMP extra.
            long timestamp = System.currentTimeMillis();
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.TIMESTAMP", timestamp);
            if (autoplayIntent != null) {
                intent.putExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.torlelor.synthesizersoundboard.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            // The URL is marked pending only after the downloader is started. The DOWNLOADING
            // reply adds it again, which the set ignores.
            addPending(url);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever caching is enabled and the key is present in the map, even though the
     * file removal finishes later. The outcome of that removal arrives as a DELETED or ERROR
     * broadcast from the callback. If the entry has no path, the method still returns true but
     * changes nothing.
     */
    public final boolean deleteCached(final String key)
    {
        boolean success = false;
        if (this.cache != null && key != null && key.length() > 0 &&
                CachePreferences.isEnabled()) {
            if (this.cache.contains(key)) {
                final String path = this.cache.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // The callback runs after the delete task ends and reads
                                        // the cache field at that moment. If useFile has switched
                                        // maps in the meantime, the update lands on the map
                                        // current then.
                                        if (result) {
                                            cache.setPinned(key, false);
                                            cache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            String message = getString(R.string.unable_to_delete_file,
                                                    path);
                                            broadcastErrorMessage(key, message);
                                        }
                                    }
                                });
                        task.execute(path);
                    } else {
                        this.cache.setPinned(key, false);
                        this.cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    public final String getCacheDirectory()
    {
        String directory = "";
        if (this.cache != null) {
            directory = this.cache.getDirectory();
        }
        return directory;
    }

    /**
     * With no map, the call returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String url)
    {
        CacheItem item;
        if (this.cache != null) {
            item = this.cache.getItem(url);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Like the accessors below, this delegates to the current map. With no map it returns a
     * neutral value: false, an empty string, or no change.
     */
    public final boolean isTracked(String url)
    {
        boolean tracked = false;
        if (this.cache != null) {
            tracked = this.cache.isTracked(url);
        }
        return tracked;
    }

    public final boolean isCached(String url)
    {
        boolean cached = false;
        if (this.cache != null) {
            cached = this.cache.contains(url);
        }
        return cached;
    }

    public final void setPinned(String url, boolean pinned)
    {
        if (this.cache != null) {
            this.cache.setPinned(url, pinned);
        }
    }

    public final void setProgress(String url, int progress)
    {
        if (this.cache != null) {
            this.cache.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.Status status)
    {
        if (this.cache != null) {
            this.cache.setStatus(url, status);
        }
    }

    public final void setStatusWithProgress(String url, int progress, CacheItem.Status status)
    {
        if (this.cache != null) {
            this.cache.setStatus(url, progress, status);
        }
    }

    /**
     * Returns an empty string rather than null when there is no current map.
     */
    public final String getPath(String url)
    {
        String path = "";
        if (this.cache != null) {
            path = this.cache.getPath(url);
        }
        return path;
    }

    public final String getFileName(String url)
    {
        String name = "";
        if (this.cache != null) {
            name = this.cache.getFileName(url);
        }
        return name;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no late reply arrives mid-teardown. flushIfChanged
        // then runs while cache is still set, so a pending save publishes the map under
        // currentFilename before the field is cleared. Last, the listeners are detached so the
        // registered map no longer calls into this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        flushIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the platform to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * This and the other broadcast helpers send only through the local manager, with
     * CATEGORY_DEFAULT, so only receivers inside this app see them.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI", url);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI", url);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI", url);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE and no message. Listeners cannot tell which URL or
     * file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as above, but this one names the URL and includes a readable message.
     */
    final void broadcastErrorMessage(String url, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a persistent flag in the private preferences file "AudioCacheService" under
     * "notfound_" plus the key. apply writes it asynchronously, but later reads in the same
     * process already see it. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0) {
            String name = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    name = "notfound_" + key;
                    editor.putBoolean(name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes. It is false when unset, when the key is empty, or when
     * no preferences are returned.
     */
    static boolean isMarkedNotFound(Context context, String key)
    {
        boolean notfound = false;
        if (key.length() > 0) {
            String name = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (preferences != null) {
                name = "notfound_" + key;
                notfound = preferences.getBoolean(name, false);
            }
        }
        return notfound;
    }

    /**
     * Adopts the map loaded for another file as the current one. The map in use is first merged
     * into it, and the result is registered under currentFilename. The other file is then removed
     * from disk, flagged not found, and dropped from the registry. For example, with current "a"
     * and a merge load of "b", b's map becomes "a"'s map, b's stream file is deleted, and
     * notfound_b is set. The method refuses the current file itself and names with no registered
     * map.
     */
    private boolean mergeAndDelete(String filename)
    {
        boolean success = false;
        if (filename != null && filename.length() > 0 &&
                filename.equals(this.currentFilename) == false) {
            AudioCacheMap map = getCache(filename);
            if (map != null) {
                map.deleteListener = this.cacheListener;
                map.statusListener = this.statusListener;
                if (map != this.cache && this.cache != null) {
                    map.mergeFrom(this.cache);
                }
                this.cache = map;
                putCache(this.currentFilename, this.cache);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache files are looked up.
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                // The result of the deletion is ignored. The not-found flag is set
                                // either way.
                                @Override
                                public void onResult(boolean result) {
                                }
                            });
                    task.execute(path);
                }

                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                success = true;
            }
        }
        return success;
    }

    private void removePending(String url)
    {
        // The set is discarded once empty, so isPending stays cheap and addPending recreates it
        // when needed.
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    private void finishDownload()
    {
        // The counter is floored at zero, so an extra finish cannot drive it negative. When
        // nothing is active, the map is saved if it has changed, and the service leaves the
        // foreground state; the true argument also removes the notification.
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            flushIfChanged();
            this.stopForeground(true);
        }
    }

    private void updateDownloaded(String filename, String url, String path, Intent intent)
    {
        // The three guards return quietly, so a reply without a filename, URL or path is never
        // forwarded.
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        // Hands a foreign download to the updater service, which writes it into the cache file
        // that requested it. The updater replies through AudioCacheUpdaterReceiver.
        Intent updaterIntent = new Intent("com.torlelor.synthesizersoundboard.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // All downloader extras are copied first, including autoplay and its intent. The three
            // puts below then override filename, key and path.
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.torlelor.synthesizersoundboard.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.torlelor.synthesizersoundboard.extra.KEY", url);
        updaterIntent.putExtra("com.torlelor.synthesizersoundboard.extra.PATH", path);

        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Takes the text after the last '/'. Only when there is none does it look for a backslash. For
     * example, "/music/drum.wav" gives "drum.wav", "C:\\sounds\\bell.ogg" gives "bell.ogg", a
     * trailing slash gives "", and null gives "".
     */
    static String baseNameOf(String path)
    {
        String filename = path;
        if (filename != null) {
            int slash = filename.lastIndexOf('/');
            if (slash < 0) {
                slash = filename.lastIndexOf('\\');
            }
            if (slash >= 0) {
                filename = filename.substring(slash + 1);
            }
        } else {
            filename = "";
        }
        return filename;
    }

    /**
     * The capacity of every AudioCacheMap created in this class and in AudioCacheUpdater.
     */
    static int cacheSize()
    {
        final int CACHE_SIZE = 1024;
        return CACHE_SIZE;
    }

    /**
     * The number of downloads queued by enqueueDownload that have not finished yet. While it is
     * above zero, the service stays in the foreground.
     */
    private int activeDownloads;

    /**
     * The name of the file whose save is in flight. It is empty when no save is running, and
     * startSaver uses it to refuse duplicates.
     */
    private String savingFilename;
    /**
     * The time of the latest status change or load, in milliseconds.
     */
    private long lastChangeTime;
    /**
     * The start time of the last save confirmed by a SAVED reply.
     */
    private long lastSaveTime;
    /**
     * The start time of the save now in flight. It is copied to lastSaveTime only on a matching
     * SAVED reply.
     */
    private long saveStartTime;
    /**
     * The name of the file whose load is in flight. It is empty when no load is running.
     */
    private String loadingFilename;

    /**
     * URLs whose download this service still expects a reply for. A reply for a URL in this set
     * finishes one active download.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The saver receiver loads this file after any outcome of the save in flight. startLoader and
     * a matching LOADED reply clear it.
     */
    private String queuedFilename = "";

    /**
     * Package visible and set in onCreate, so it is null until the service has been created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Declared before cache because field initializers run in order. If the order were swapped,
     * the default map below would be built with a null delete listener.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(url, message);
            }
        }
    };
    /**
     * The default map used until useFile or a load replaces it. onCreate keeps it unless it is
     * null or the EMPTY placeholder.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheSize(), cacheListener);
    /**
     * Empty means no file is chosen. Save and load requests without a FILENAME then do nothing,
     * and every download reply counts as foreign.
     */
    String currentFilename = "";
    /**
     * An optional second listener that each status change is forwarded to, after the broadcast.
     */
    private AudioCacheApi.StatusListener listener;
    private AudioCacheApi.StatusListener statusListener
            = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            // Stamping the time here makes hasUnsavedChanges true, so the next flushIfChanged or
            // ONLY_IF_CHANGED save writes the map.
            lastChangeTime = System.currentTimeMillis();

            // Send intent for any interested UI component.
            Intent intent = new Intent();
            intent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.STATUS", status.name());
            intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Maps by cache filename, shared by the saver, useFile, mergeAndDelete and hasCacheFile.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Handles updater replies for foreign downloads. Only replies for URLs this service still
     * holds as pending finish a download, so each enqueue is matched by at most one finish from
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlelor.synthesizersoundboard.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY", false);
                // Autoplay fires before the DOWNLOADED broadcast. A cancelled PendingIntent is
                // ignored, and the download still completes.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // EAT
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches. Only a pending URL also lowers the
                // active count.
                if (isPending(url) == true) {
                    removePending(url);
                    broadcastDownloaded(url, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(url, path);
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isPending(url) == true) {
                    removePending(url);
                    finishDownload();
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isPending(url) == true) {
                    removePending(url);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles downloader replies. A foreign download still updates the current map when the
     * current map happens to track the same URL; otherwise most replies are ignored here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.AUDIO_CACHE_FILENAME");
            // A download is foreign when it was requested for another cache file than the current one.
            boolean foreign = (filename == null || filename.equals(currentFilename) == false);

            if ("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                // Foreign and untracked URLs are left alone. A current-file download is marked
                // DOWNLOADING and pending even if the reply arrives before any enqueue.
                if (foreign == true && cache.isTracked(fromUrl) == false) {
                    return;
                }
                String path = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH");
                cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                addPending(fromUrl);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI", fromUrl);
                downloadingIntent.putExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                // The download belongs to the current file, or the current map tracks the URL.
                // Either way the entry is pinned and marked DOWNLOADED.
                if (foreign == false || cache.isTracked(fromUrl) == true) {
                    String path = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH");

                    cache.setPinned(fromUrl, true);
                    cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // EAT
                            }
                        }
                    }

                    boolean pending = false;
                    // Pending is decided before removePending runs, because that call erases the
                    // evidence. A current-file reply always counts as pending, and the floor in
                    // finishDownload absorbs any extra finish.
                    if (foreign == false || isPending(fromUrl) == true) {
                        pending = true;
                    }
                    removePending(fromUrl);
                    broadcastDownloaded(fromUrl, path);
                    if (pending == true) {
                        finishDownload();
                    }
                }

                // Record the download in the cache file that requested it.
                if (foreign == true) {
                    // Runs even when the block above also updated the current map. The requesting
                    // file then gets the entry too, through the updater.
                    String path = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH");
                    updateDownloaded(filename, fromUrl, path, intent);
                }
            } else if ("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (foreign == true && cache.isTracked(fromUrl) == false) {
                    return;
                }
                String path = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.TO_PATH");
                // Both counts default to zero and are cast to int for the notification. For
                // example, 1048576 of 4194304 bytes shows a bar one quarter full.
                long bytes = intent.getLongExtra("com.torlelor.synthesizersoundboard.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.torlelor.synthesizersoundboard.extra.TOTAL_BYTES", 0L);
                String pathBase;
                if (path != null) {
                    // Only the file's base name is shown as the notification text.
                    pathBase = baseNameOf(path);
                } else {
                    pathBase = "";
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(pathBase)
                        .setProgress((int)total, (int)bytes, false)
                        .build();
                // notify uses the foreground notification's id, so the same notification updates
                // instead of a new one appearing.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (foreign == true && cache.isTracked(fromUrl) == false) {
                    return;
                }
                // A cancelled download is marked CANCELLED and, if pending, frees its slot in the
                // active count.
                cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                boolean pending = false;
                if (foreign == false || isPending(fromUrl) == true) {
                    pending = true;
                }
                if (pending == true) {
                    removePending(fromUrl);
                    finishDownload();
                }
            } else if ("com.torlelor.synthesizersoundboard.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (foreign == true && cache.isTracked(fromUrl) == false) {
                    return;
                }
                // The downloader's message, when present, is sent in the ERROR_MESSAGE extra with
                // the URL in FILE. Otherwise a plain ERROR broadcast is sent.
                cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                String message = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.torlelor.synthesizersoundboard.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FILE", fromUrl);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // The same pending rule as for DOWNLOADED, so an error also frees an active slot.
                boolean pending = false;
                if (foreign == false || isPending(fromUrl) == true) {
                    pending = true;
                }
                if (pending == true) {
                    removePending(fromUrl);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles loader replies. A normal LOADED applies only to the file that is still current. A
     * merge load folds another file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.MERGE_AND_DELETE", false);
                    if (merge == true) {
                        // The merge path stamps the change time, so the merged map is later saved
                        // under currentFilename.
                        if (mergeAndDelete(filename) == true) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a file that is no longer current is ignored, since
                        // the user has moved on.
                        if (filename.equals(currentFilename)) {
                            useFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only a cancel for the load in flight is reported. The guard is then cleared
                    // so the same file can load again.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                // The MERGE_AND_DELETE flag also means quiet: a missing file is recorded as not
                // found with no error broadcast, and hasCacheFile then reports it as known.
                boolean quietIfFails = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.MERGE_AND_DELETE", false);
                if (quietIfFails) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                boolean quietIfFails = intent.getBooleanExtra("com.torlelor.synthesizersoundboard.extra.MERGE_AND_DELETE", false);
                // A quiet load fails silently. Otherwise a generic error is sent, but only for the
                // load in flight.
                if (quietIfFails == false) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Any outcome for the file in flight clears the guard and starts a
     * queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.synthesizersoundboard.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                // Only a SAVED broadcast for the file still in flight moves lastSaveTime forward,
                // to the time that save started, and clears the guard.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torlelor.synthesizersoundboard.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancel or error does not advance lastSaveTime, so the map stays changed and
                // the next flush tries the save again.
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.torlelor.synthesizersoundboard.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.synthesizersoundboard.extra.FILENAME");
                // A failed save is reported through the generic error broadcast, which names no
                // file.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
