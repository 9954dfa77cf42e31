/*
 * Base for background tasks that read track information. A subclass supplies a Source, and
 * readTags opens a MediaMetadataRetriever on it, reads four tags, hands them to the listener and
 * releases the retriever. The listener is called on whatever thread runs readTags, in
 * RemoteInfoTask the background thread.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads a track's information in the background and hands it to its listener. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Opens a retriever on a track. */
    interface Source {
        void openOn(MediaMetadataRetriever retriever);
    }

    /** Tells listener the title, album, artist and year tags of source, all null when it can't be read. */
    static Void readTags(final Source source, final Listener listener) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Opening failures such as IllegalArgumentException are RuntimeExceptions, so the
            // catch turns them into four nulls; a tag the track lacks comes back null.
            source.openOn(retriever);
            listener.onTrackInfoLoaded(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            listener.onTrackInfoLoaded(null, null, null, null);
        } finally {
            try {
                // A failure to release is ignored; the listener has already been called by then.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        return null;
    }
}
