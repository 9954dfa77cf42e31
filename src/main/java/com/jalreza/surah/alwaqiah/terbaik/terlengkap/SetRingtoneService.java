/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, asset folder
 * and sound type from the intent, picks the public folder for that type, copies the track's bytes
 * there and sets the copy as the default sound for the type. The result intent starts as the error
 * broadcast and is switched to RINGTONE_SET only after every step has succeeded, so any failure
 * sends ERROR. Both outcomes go out through LocalBroadcastManager, so only receivers in this
 * process get them.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared storage folder of its sound type and sets it as the device's
 * ringtone, notification or alarm sound; broadcasts RINGTONE_SET with the file, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_FILE = PREFIX + "FILE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent(BROADCAST_ERROR);
        try {
            // Alarm and notification get their own folders; every other type, ringtone included,
            // goes to the ringtones folder.
            final String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            final File directory = Environment.getExternalStoragePublicDirectory(folderName);
            // An existing folder skips mkdirs, which also creates missing parent folders.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            // The copy is named after the uri's last path segment, so a track with the same name
            // replaces an earlier copy.
            final File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // Both streams are closed before the ringtone is set, so the file is complete when the
            // system is pointed at it.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            result.setAction(BROADCAST_RINGTONE_SET).putExtra(EXTRA_FILE, file.getPath());
        } catch (IOException | RuntimeException e) {
            // On failure the FILE extra carries the source uri instead of a path; item is tested
            // first because it may be null.
            result.putExtra(EXTRA_FILE, item != null ? item.uri : null);
        }
        // Category and type are added to both outcomes, so a receiver can tell which sound type a
        // result belongs to.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: the packed asset, or the web address. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is put in front of the asset name, e.g. folder "audio" and uri
            // "a.mp3" open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Any other item is opened as a URL; a malformed one throws MalformedURLException, which
        // is an IOException.
        return new URL(item.uri).openStream();
    }
}
