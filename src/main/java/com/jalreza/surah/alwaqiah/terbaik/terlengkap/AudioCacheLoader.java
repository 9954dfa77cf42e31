/*
 * Runs as a CacheFileService job that loads a saved cache file. It checks the file, reads its JSON
 * into a fresh map with the default size and no delete listener, and registers that map under the
 * file name with AudioCacheService. Each request ends in exactly one of the four broadcasts.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Intent;

import java.io.File;

/**
 * Reads a cache file into a new map and registers it under the file's name, then broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {
    static final String BROADCAST_LOADED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty name never touches the file system and is reported as FILE_NOT_FOUND.
        final File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
            return;
        }
        try {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readJson(read(file));
            // Cancellation is checked only after the read, so a cancelled load registers nothing
            // even though it has already parsed the file.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(BROADCAST_LOADED, intent);
        } catch (Exception e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }
}
