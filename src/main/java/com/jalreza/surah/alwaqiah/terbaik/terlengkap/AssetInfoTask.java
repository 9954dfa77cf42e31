package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed with the app. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Void> {
    private final Listener listener;

    public AssetInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final AssetFileDescriptor... assets) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever, listener);
        } catch (RuntimeException e) {
            listener.onTrackInfoLoaded(null, null, null, null);
            return null;
        } finally {
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
