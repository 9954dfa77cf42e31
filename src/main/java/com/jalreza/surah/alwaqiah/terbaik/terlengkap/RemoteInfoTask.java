package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track on the web. */
public class RemoteInfoTask extends TrackInfoTask<String, Void> {
    private final Listener listener;

    public RemoteInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever, listener);
        } catch (RuntimeException e) {
            listener.onTrackInfoLoaded(null, null, null, null);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
