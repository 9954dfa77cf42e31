/*
 * Keeps the cache's items in an access-ordered map, guarded by the object's own lock, with JSON in
 * and out for the cache files. Lookups by key move an item to the newest end. Past maxSize the
 * oldest item is dropped and, when it had a downloaded file, that file is deleted and the delete
 * listener is told. Setters create missing items and tell the status listener outside the lock.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key, least recently used first. Past its size limit the oldest item is
 * dropped, and its downloaded file deleted, which the delete listener is told of. Every setter
 * tells the status listener the item's status.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filename, boolean result);
    }

    /**
     * With maxSize 0 every item put is dropped at once, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloaded tracks are kept; set from the app's files folder by init. */
    private static File directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache");

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so get and put move an entry to the
        // end and the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Called after each put: with maxSize 2, putting a, b and then c gives size 3, so
                // a is evicted and removed.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    static void init(final Context context) {
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    private void evict(final CacheItem item) {
        // Only an item that is pinned with a path has a file to delete; result is true when the
        // file is gone afterwards, whether deleted now or already missing.
        if (item.pinned && item.path.length() > 0) {
            final File file = new File(item.path);
            final boolean result = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDeleted(item.key, item.path, result);
            }
        }
    }

    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new item with default fields, and putting it may push out the
        // eldest.
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    private void changed(final CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(item.key, item.status);
        }
    }

    public synchronized boolean contains(final String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        // get moves a found item to the newest end; an unknown or null key gives CacheItem.empty()
        // instead of null.
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    /** The track's file name, taken from its key. */
    public String getName(final String key) {
        final String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /** The file of the track at key; a path that an item stores maps to itself. */
    public synchronized String getPath(final String key) {
        // When key is not an item's key but equals some item's stored path, that path is returned,
        // so a file path can be looked up as well as a URI.
        if (!contains(key)) {
            for (CacheItem item : items.values()) {
                if (item.path.length() > 0 && item.path.equals(key)) {
                    return item.path;
                }
            }
        }
        return getItem(key).path;
    }

    public synchronized void setPath(final String key, final String path) {
        obtain(key).path = path != null ? path : "";
    }

    public synchronized boolean hasCachedFile(final String key) {
        final CacheItem item = getItem(key);
        return item.pinned && item.path.length() > 0;
    }

    /** A change to one item. */
    private interface Change {
        void apply(CacheItem item);
    }

    /** Applies change to the item of key, made when missing, and tells the status listener. */
    private void update(final String key, final Change change) {
        final CacheItem item;
        // The listener is called after the lock is released, so it can call back into this map
        // without the lock being held.
        synchronized (this) {
            item = obtain(key);
            change.apply(item);
        }
        changed(item);
    }

    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        update(key, item -> item.status = status);
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        update(key, item -> item.pinned = downloaded);
    }

    public void setProgress(final String key, final int progress) {
        update(key, item -> item.progress = progress);
    }

    public void setProgressStatus(final String key, final int progress, final CacheItem.CacheStatus status) {
        update(key, item -> {
            item.progress = progress;
            item.status = status;
        });
    }

    public String getDirectory() {
        return directory.getAbsolutePath();
    }

    /** A path in the cache folder for the track at from, unique to that URI. */
    public String createPath(final String from) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, and
        // the hex hash of the whole URI keeps two tracks with the same name apart: a URI ending in
        // "track 1.mp3" gives a name ending in "_track_1.mp3".
        final String name = getName(from).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(from.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Takes in other's items; an item this map has downloaded stays unless other has downloaded it too. */
    public void merge(final AudioCacheMap other) {
        final List<CacheItem> incoming;
        // The other map's items are copied under its lock first, so the two locks are never held
        // together; the merged items are the other map's own objects.
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                final CacheItem mine = items.get(item.key);
                // If this map has the key pinned and other has it unpinned, this map's item stays;
                // in every other case other's item replaces it.
                if (mine == null || !mine.pinned || item.pinned) {
                    items.put(item.key, item);
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("key", item.key).put("path", item.path).put("pinned", item.pinned)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return array.toString();
    }

    /**
     * Each entry goes through obtain, so existing items are overwritten field by field and the
     * size limit applies; a missing field or unknown status throws after the earlier entries have
     * already been applied.
     */
    synchronized void readJson(final String json) throws JSONException {
        final JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = obtain(object.getString("key"));
            item.path = object.getString("path");
            item.pinned = object.getBoolean("pinned");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
        }
    }
}
