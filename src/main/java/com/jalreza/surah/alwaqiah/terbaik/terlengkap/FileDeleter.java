/*
 * Deletes the file at the first path passed to execute on a background thread, then hands the
 * result to the callback on the main thread; the callback may be null.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it is gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        final File file = new File(paths[0]);
        // A file that was already absent also counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean successful) {
        if (callback != null) {
            callback.onComplete(successful);
        }
    }
}
