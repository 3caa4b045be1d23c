/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap, so iteration runs from the least
 * to the most recently used entry. Each mutator that can add an entry (setStatus, setPath,
 * mergeFrom, readFrom) calls evict() after leaving the lock, so file deletion and listener calls
 * run unsynchronized. writeTo and readFrom share one binary layout: an int count, then per entry
 * the URL, path, status name, progress and pinned flag. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater persist maps through that pair.
 */
package com.torlelor.synthesizersoundboard;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Cached audio files keyed by URL, least recently used first. Past its capacity the oldest entry
 * is dropped, its file deleted and the deletion reported to the DeleteListener. Status changes go
 * to the statusListener.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String url, String path, boolean result);
    }

    /**
     * With capacity 0, any entry set on this shared instance is removed again by the evict() that
     * follows.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are public and read into a local before use, so reassigning one from another
     * thread cannot make the null check stale.
     */
    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    /**
     * The true argument selects access order: get and put move an entry to the tail, so the head
     * is always the least recently used entry and is what evict() removes. containsKey, as used by
     * isTracked, does not change the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener listener)
    {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    public synchronized boolean isTracked(String url)
    {
        return this.items.containsKey(url);
    }

    /**
     * True when the URL is tracked and has a file assigned.
     */
    public synchronized boolean contains(String url)
    {
        CacheItem item = this.items.get(url);
        // An entry can exist with an empty path, for example when setStatus tracked the URL before
        // setPath gave it a file; such a URL is tracked but not contained.
        return item != null && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = this.items.get(url);
        // Never returns null, and an unknown URL's empty item is not stored in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url)
    {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status)
    {
        boolean changed;
        // The listener is called only when the status really differs, and only outside the lock.
        synchronized (this) {
            CacheItem item = track(url);
            changed = (item.status != status);
            item.status = status;
        }
        // track may have added an entry, so eviction can follow. Example: with capacity 2 holding
        // a and b, setStatus("c", ...) adds c and evict() drops a, the least recently used.
        evict();
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, int progress, CacheItem.Status status)
    {
        synchronized (this) {
            // Progress is stored first, so by the time the status listener fires the item already
            // carries it.
            track(url).progress = progress;
        }
        setStatus(url, status);
    }

    /**
     * Unlike setStatus and setPath, this and setProgress ignore untracked URLs instead of adding
     * them.
     */
    public synchronized void setPinned(String url, boolean pinned)
    {
        CacheItem item = this.items.get(url);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    public synchronized void setProgress(String url, int progress)
    {
        CacheItem item = this.items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The file of a tracked URL ("" when none is assigned). Any other key is taken as a file name
     * in the cache directory.
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = this.items.get(key);
        if (item != null) {
            return item.path;
        }
        // Example: an untracked "kick.wav" gives the cache directory plus "/kick.wav"; null or ""
        // gives "".
        return (key == null || key.length() == 0) ? "" : new File(getDirectory(), key).getPath();
    }

    public void setPath(String url, String path)
    {
        synchronized (this) {
            CacheItem item = track(url);
            item.path = path;
            // Only the last path element is kept, so "/a/b/kick.wav" gives "kick.wav".
            item.filename = new File(path).getName();
        }
        evict();
    }

    /**
     * A path in the cache directory named after the URL's last segment, keeping its extension, that
     * no file and no other entry uses.
     */
    public synchronized String newPath(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        // Example: for ".../sounds/my%20kick.wav", getLastPathSegment yields the decoded "my
        // kick.wav", which becomes "my_kick.wav".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 keeps a leading dot in the base, so ".wav" has no extension; a URL without a
        // usable segment gets the base "audio".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        if (base.length() == 0) {
            base = "audio";
        }
        File file = new File(getDirectory(), base + extension);
        // The URL's own entry is excluded from the in-use check. Example: with kick.wav on disk,
        // the loop tries kick-1.wav, then kick-2.wav, until a name is free on disk and in the map.
        for (int n = 1; file.exists() || isPathInUse(url, file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    public synchronized String getFileName(String url)
    {
        CacheItem item = this.items.get(url);
        return (item != null) ? item.filename : "";
    }

    public String getDirectory()
    {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, "SynthesizerSoundboard").getPath();
    }

    /**
     * Adds copies of the entries of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // other is snapshotted under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries already present win. New ones are appended at the tail in other's order,
                // so they count as more recently used than this map's own entries.
                if (!this.items.containsKey(entry.getKey())) {
                    this.items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        // If the merge exceeds the capacity, this map's older entries are evicted before any
        // merged ones.
        evict();
    }

    synchronized void writeTo(DataOutputStream out) throws IOException
    {
        // filename is not written; readFrom derives it from the path.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // Status is stored by enum name, so a file with an unknown name makes readFrom throw
            // IllegalArgumentException.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.pinned);
        }
    }

    void readFrom(DataInputStream in) throws IOException
    {
        synchronized (this) {
            // A zero or negative count reads nothing. Existing entries are overwritten with the
            // file's values, and a URL that appears twice keeps its last values.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = track(in.readUTF());
                item.path = in.readUTF();
                item.filename = new File(item.path).getName();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
            }
        }
        evict();
    }

    /**
     * Callers hold the lock. get moves an existing entry to the tail, and put appends a new one
     * there.
     */
    private CacheItem track(String url)
    {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            this.items.put(url, item);
        }
        return item;
    }

    private boolean isPathInUse(String url, String path)
    {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // Paths are compared as exact strings.
            if (!Objects.equals(entry.getKey(), url) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the oldest entries past the capacity, deleting their files.
     */
    private void evict()
    {
        // Removes one entry per round, holding the lock only to pick and remove the head, so
        // deletion and the callback run unlocked. An entry with an empty path or a missing file is
        // dropped without a callback; otherwise the listener gets delete()'s result.
        while (true) {
            String url;
            String path;
            synchronized (this) {
                if (this.items.size() <= this.capacity) {
                    return;
                }
                url = this.items.keySet().iterator().next();
                path = this.items.remove(url).path;
            }
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDeleted(url, path, deleted);
                }
            }
        }
    }
}
