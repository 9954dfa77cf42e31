/*
 * Declares the cache operations the rest of the app calls, all keyed by a track's URI: status, pin
 * and progress setters, download requests, lookups and file paths.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.PendingIntent;

/** What the audio cache offers the app: items by key (their URI), their downloads and their files. */
public interface AudioCacheApi {
    /**
     * Receives the key and the new status of an item after one of its fields changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemPinned(String key, boolean isPinned);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String from);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    String getItemName(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getItemPath(String key);

    String getCacheDirectory();
}
