/*
 * Shared base for IntentService workers that keep cache data as files in the app's private
 * storage. The subclass constructor decides whether onCreate puts the service in the foreground
 * with a low-importance notification. onDestroy sets the volatile cancelled flag, and worker code
 * on the intent thread can poll it to stop early. The helpers read a whole file as UTF-8 text,
 * write an AudioCacheMap's JSON to a named private file, and send a request's extras back in a
 * local broadcast so listeners in the same process learn the outcome.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The base of the services that read and write cache files in the app's private files. One that
 * is started with startForegroundService goes to the foreground at once; a destroyed one stops at
 * its next step.
 */
abstract class CacheFileService extends IntentService {
    /**
     * Intent extra keys that requests carry; broadcast copies them unchanged into the result
     * intent.
     */
    static final String EXTRA_FILENAME = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.KEY";
    static final String EXTRA_PATH = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PATH";

    /**
     * Written by onDestroy on the main thread and read by the worker thread, so it is volatile.
     */
    volatile boolean cancelled;
    private final boolean foreground;

    CacheFileService(final String name, final boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O, so on older versions the builder's
            // channel id has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** The whole of file, as UTF-8 text. */
    static String read(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length at open time. The loop stops when the
            // buffer is full or the stream ends, and only the bytes actually read are decoded, so
            // a file that shrank in the meantime gives shorter text.
            final byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        }
    }

    final void write(final String filename, final AudioCacheMap map) throws IOException, org.json.JSONException {
        final String json = map.toJson();
        try (OutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends action with the request's extras. */
    final void broadcast(final String action, final Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
