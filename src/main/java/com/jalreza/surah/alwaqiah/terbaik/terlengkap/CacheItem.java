/*
 * Plain mutable record of one cached audio track. key and path default to empty strings, not null,
 * and status stays NONE until some other code sets it.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

/** One track in the audio cache: where its file goes, whether it is downloaded (pinned), and what is happening to it. */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String key = "";
    public String path = "";
    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
