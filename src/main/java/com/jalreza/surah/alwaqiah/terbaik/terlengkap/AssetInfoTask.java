/*
 * Reads a packaged track's tags in the background: only the first descriptor is used, the
 * retriever is pointed at its offset and length within the asset, and the descriptor is closed
 * afterwards.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a track packed with the app. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Void> {
    private final Listener listener;

    public AssetInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final AssetFileDescriptor... assets) {
        try (AssetFileDescriptor asset = assets[0]) {
            return readTags(retriever -> retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), listener);
        } catch (IOException e) {
            return null;
        }
    }
}
