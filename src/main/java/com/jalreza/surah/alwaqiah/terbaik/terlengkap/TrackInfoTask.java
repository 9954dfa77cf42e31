package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's information in the background and hands it to its listener. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Reads the title, album, artist and year tags that retriever was opened on, and tells listener. */
    static Void readTags(final MediaMetadataRetriever retriever, final Listener listener) {
        listener.onTrackInfoLoaded(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return null;
    }
}
