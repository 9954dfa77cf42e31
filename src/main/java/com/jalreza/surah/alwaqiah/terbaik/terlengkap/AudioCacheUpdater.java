/*
 * Records a finished download in a saved cache file. It finds the file's map in
 * AudioCacheService's registry, or reads the file and registers it, then updates the item and
 * writes the whole map back. Requests with any other action are dropped without a broadcast.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, or the
 * file read), saves that file, and broadcasts SAVED, CANCELLED or ERROR with the request's KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends CacheFileService {
    static final String ACTION_SET_DOWNLOADED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    /** The map registered for filename, read from that file into a new map when none is. */
    private AudioCacheMap registeredOrLoaded(final String filename) throws IOException, org.json.JSONException {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // A map read here has no delete or status listener, so the setters below notify no
            // one; a registered map may have a status listener.
            map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readJson(read(getFileStreamPath(filename)));
            AudioCacheService.registerCacheMap(filename, map);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        try {
            final AudioCacheMap map = registeredOrLoaded(filename);
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // setPath only stores the path; setDownloaded then notifies with the item's old
            // status, and setStatus comes last so the final notification carries DOWNLOADED.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            write(filename, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (Exception e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }
}
