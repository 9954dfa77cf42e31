/*
 * Downloads one requested file at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras plus EXTRA_FROM_URI. onStartCommand runs
 * on the main thread: it handles ACTION_CANCEL at once, then passes every intent on to the queue.
 * onHandleIntent reads the extras, records the URL and timestamp in volatile fields so a cancel
 * can match them, and calls downloadFile. downloadFile holds a Wi-Fi lock while DownloadHelper
 * writes the file and a DownloadProgressListener sends PROGRESS updates. A cancel sets the service
 * and listener flags, and onHandleIntent checks them afterwards to send CANCELLED instead of
 * DOWNLOADED.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader: A service that downloads a file in the background and will broadcast:
 * BROADCAST_DOWNLOADING
 * BROADCAST_PROGRESS
 * BROADCAST_CANCELLED
 * BROADCAST_DOWNLOADED
 * BROADCAST_ERROR
 * <p>
 * A running download can be stopped by sending ACTION_CANCEL with the same EXTRA_FROM_URI.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions, each sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    public static final String BROADCAST_PROGRESS = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.ERROR";

    /**
     * Set on request intents and echoed on every broadcast; a null EXTRA_FROM_URI on ACTION_CANCEL
     * cancels whatever download is running.
     */
    public static final String EXTRA_FROM_URI = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH";

    // String extra: the Accept header passed on to the download.
    public static final String EXTRA_ACCEPT_HEADER = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ACCEPT_HEADER";

    // ArrayList<String> extra: MIME types passed on to the download as unacceptable.
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Boolean extra, default true; when false and the target file already exists, nothing is
     * downloaded and DOWNLOADED reports the existing file.
     */
    public static final String EXTRA_OVERWRITE = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ERROR_MESSAGE";

    /**
     * Long extra on both download and cancel intents; 0 means unset and disables the age check in
     * onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TIMESTAMP";

    /**
     * Written on the worker thread or main thread and read on the other, hence volatile; cancelled
     * is set by onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    private volatile String downloadUrl;
    private volatile long timestamp;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or an IOException occurred;
     * a cancelled download still returns the file, so callers must check the cancelled flag. A
     * directory toPath gets a filename guessed from the URL alone.
     */
    private File downloadFile(final String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent broadcastExtras) {
        File destFile = null;
        if (fromUri != null && toPath != null) {
            destFile = new File(toPath);
            if (destFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    destFile = new File(destFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // When overwrite is false and the file exists, this block is skipped and the existing
            // file is returned.
            if (overwrite || !destFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the Wi-Fi radio active while the download runs.
                WifiManager.WifiLock wakelock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wakelock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // it.
                        wakelock.setReferenceCounted(false);
                        try {
                            wakelock.acquire();
                        }
                        catch (UnsupportedOperationException uoex) {
                            // A failed acquire is only logged; the download proceeds without the
                            // lock.
                            uoex.printStackTrace();
                        }
                    }

                    final String toPathAbs = destFile.getAbsolutePath();

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (broadcastExtras != null) {
                        intent.putExtras(broadcastExtras.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPathAbs);
                    broadcastManager.sendBroadcast(intent);

                    // Stored in a field so onStartCommand and onDestroy can flag this listener; it
                    // receives a copy of the request intent for its PROGRESS extras.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(broadcastExtras));
                    DownloadHelper.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
                }
                catch (final IOException ioex) {
                    ioex.printStackTrace();
                    broadcastError(fromUri, ioex.getMessage(), broadcastExtras);
                    destFile = null;
                }
                finally {
                    // Runs on success, on IOException and on any runtime exception, so the lock is
                    // never left held.
                    if (wakelock != null && wakelock.isHeld()) {
                        wakelock.release();
                    }
                }
            }
        }
        return destFile;
    }

    /**
     * Copies the request's extras first, so the EXTRA_FROM_URI put afterwards overrides any value
     * there; broadcastError and broadcastProgress use the same order.
     */
    private void broadcastCancelled(final String fromUri, final Intent fromIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message, final Intent fromIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent fromIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the listener reports cancellation at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields, not locals, because onStartCommand compares cancel requests against them
        // from the main thread.
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // EXTRA_TO_PATH is required, so a request without it or without a URL gets an ERROR
        // broadcast and no download.
        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // This call does not return until the file is downloaded.
        final File file = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the download returns; once set, CANCELLED is sent even if the file was
        // fully written. A null file with no cancel means an ERROR was already broadcast.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
        } else {
            if (file != null) {
                final String fromUri = downloadUrl;
                final String toPathAbs = file.getAbsolutePath();

                final Intent responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_DOWNLOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    responseIntent.putExtras(intent.getExtras());
                }
                responseIntent.putExtra(EXTRA_FROM_URI, fromUri);
                responseIntent.putExtra(EXTRA_TO_PATH, toPathAbs);
                broadcastManager.sendBroadcast(responseIntent);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel is ignored only when both timestamps are set and the cancel is older:
                // cancel 1500 against current 2000 fails, cancel 2500 or 0 passes.
                final boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp));
                // An empty URL matches nothing; a null URL matches anything.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // onHandleIntent also sends CANCELLED once the download returns, and skips this
                    // intent when it reaches the queue.
                    broadcastCancelled(downloadUrl, intent);
                    // Asks the service to stop, which leads to onDestroy and its flagging of the
                    // listener.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, goes to the IntentService queue; onHandleIntent ignores
        // ACTION_CANCEL there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects DownloadHelper's callbacks to PROGRESS broadcasts and carries the cancel flag back
     * to it.
     */
    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Volatile because the main thread sets it while the worker thread reads it in onProgress.
         */
        volatile boolean cancelled;
        private Intent intent;

        DownloadProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Takes 5% of the total size or 2 MiB, whichever is larger: 100 MiB gives 5 MiB, 10
            // MiB gives 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // No PROGRESS is sent after a cancel; the return value reports the flag to
            // DownloadHelper. totalBytes stays 0 until setTotalBytes is called.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
