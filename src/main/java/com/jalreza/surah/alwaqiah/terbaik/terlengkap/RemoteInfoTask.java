/*
 * Opens a MediaMetadataRetriever on the first given web address, passing an empty header map, and
 * hands its tags to the listener through readTags.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import java.util.HashMap;

/** Reads the tags of a track on the web. */
public class RemoteInfoTask extends TrackInfoTask<String, Void> {
    private final Listener listener;

    public RemoteInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final String... uris) {
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()), listener);
    }
}
