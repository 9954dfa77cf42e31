/*
 * Saves a registered cache map to its file as a CacheFileService job. It checks for cancellation
 * once before writing and turns any failure of the write into the ERROR broadcast.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to that file, and broadcasts SAVED, CANCELLED or
 * ERROR with the request's FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {
    static final String BROADCAST_SAVED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map comes from AudioCacheService's registry under the same name the file is written
        // to.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A cancelled request writes nothing.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            write(filename, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (Exception e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }
}
