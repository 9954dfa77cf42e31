/*
 * Models an audio playlist and moves through it. A Playlist holds its tracks, a current position
 * (-1 for none) and a play order. That order is either the list's own order or a shuffled
 * playOrder with the current track first, and moveToNext and moveToPrevious walk it under the
 * repeat mode. Builder assembles a new playlist from parallel string arrays and a source path.
 * Serializer loads and saves a playlist as JSON in a private file, and the public constructor
 * copies what a Serializer last read. Both helpers keep volatile states, so another thread can
 * cancel them between tracks.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, with the current track (position), the repeat and shuffle modes,
 * and the order that shuffle plays them in (playOrder, indices into items).
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    /**
     * Shared by all playlists and created lazily; shuffle calls ensureInitialized first, so the
     * field is set before Collections.shuffle uses it.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String source;
    public String folder;
    public String sourcePath;
    public String sourceName;
    public String sourceType;
    public String sourceExtra;
    public String ownerClassName;
    public long timestamp;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * -1 means no current track; isValidIndex rejects it, so getCurrentItem then returns null.
     */
    public int position = -1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in shuffle order. It may be null, and order() rebuilds it whenever its
     * size no longer matches the track count.
     */
    public List<Integer> playOrder;
    /**
     * Serializer does not store this field, so a playlist built from a load starts as Stopped.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    Playlist() {
    }

    /** The playlist that serializer read. */
    public Playlist(final Serializer serializer, final Context context) {
        final Playlist read = serializer.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        source = read.source;
        folder = read.folder;
        sourcePath = read.sourcePath;
        sourceName = read.sourceName;
        sourceType = read.sourceType;
        sourceExtra = read.sourceExtra;
        ownerClassName = read.ownerClassName;
        timestamp = read.timestamp;
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        position = read.position;
        items = read.items;
        playOrder = read.playOrder;
    }

    /** Whether this app's playlist lives in its file through the playlist manager, as its setting says. */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Sets up what every playlist shares: the source of shuffle orders. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int getTrackCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < getTrackCount();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(final int index) {
        position = index;
    }

    public boolean isCurrent(final int index) {
        // Also checking validity makes this false for every index while position is -1 or out of
        // range.
        return index == position && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /** The same playlist, perhaps another copy of it or another version of its tracks. */
    public boolean isSameAs(final Playlist other) {
        // Only ids are compared, so playlists with equal ids match whatever their tracks are; two
        // null ids also match.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /** A new play order: the current track first, then the others in random order. */
    public void shuffle() {
        ensureInitialized();
        // With 5 tracks and position 2, the other tracks 0,1,3,4 are shuffled, say to 3,0,4,1, and
        // 2 is put first, giving 2,3,0,4,1. With no valid position, all tracks are shuffled and
        // none is put first.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++) {
            if (i != position) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(position)) {
            order.add(0, position);
        }
        playOrder = order;
    }

    /** The order tracks play in: playOrder while shuffling (made when missing), else the list's order. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The size check alone decides staleness, so an order made before tracks were added or
            // removed is replaced by a fresh shuffle.
            if (playOrder == null || playOrder.size() != getTrackCount()) {
                shuffle();
            }
            return playOrder;
        }
        // Sequential mode builds 0..n-1 on each call and leaves playOrder as it is.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns whether there is one. A finished track
     * plays again under ONE_TRACK; past the last track the order starts over only under ALL_TRACKS.
     */
    public boolean moveToNext(final AdvanceReason reason) {
        if (getTrackCount() == 0) {
            return false;
        }
        // Repeat-one applies only to a track that ended by itself; a manual skip still advances.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        final List<Integer> order = order();
        // indexOf gives -1 when position is not in the order (for example -1), so at + 1 is 0 and
        // the first track in the order is chosen.
        final int at = order.indexOf(position);
        if (at + 1 < order.size()) {
            position = order.get(at + 1);
            return true;
        }
        // At the end of the order, for example order 0,1,2 with position 2: ALL_TRACKS wraps to 0,
        // and the other modes return false with position unchanged.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order; before the first it goes to the last only under ALL_TRACKS. */
    public boolean moveToPrevious() {
        if (getTrackCount() == 0) {
            return false;
        }
        final List<Integer> order = order();
        final int at = order.indexOf(position);
        if (at > 0) {
            position = order.get(at - 1);
            return true;
        }
        if (at == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.get(order.size() - 1);
            return true;
        }
        // Reached when position is not in the order, such as -1: stepping back then lands on the
        // first track in the order.
        if (at < 0) {
            position = order.get(0);
            return true;
        }
        return false;
    }

    /** Builds a playlist from the track arrays; cancel stops it between tracks. */
    public static class Builder {
        public enum State {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        /**
         * Goes from PENDING to RUNNING on the first addTracks and to EXPANDED on build unless
         * cancelled. It is volatile so that a cancel from another thread is seen by the adding
         * loop.
         */
        public volatile State state = State.PENDING;
        public String id;
        public String title;
        /** Where the playlist comes from, such as "Screen/playlist": its parent is the asset folder. */
        public String path;
        public String sourcePath;
        public String sourceName;
        public String sourceType;
        public String sourceExtra;
        public String ownerClassName;
        public long timestamp;
        public List<AudioItem> items;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public Builder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Leaves id and title null, so build falls back to path or sourcePath for the id.
         */
        public Builder(final Context context) {
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Adds a track for each entry of the four arrays, which must be of one length; the types are AudioItem.Type names. */
        public Builder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Arrays of unequal length add nothing, though the state has already moved to RUNNING.
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                return this;
            }
            if (items == null) {
                items = new ArrayList<>(files.length);
            }
            // Cancellation is checked before each track, so tracks added before cancel stay in
            // items, and later calls append to the same list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                // valueOf throws IllegalArgumentException for a string that names no
                // AudioItem.Type; tracks added before it stay in the list.
                item.type = AudioItem.Type.valueOf(types[i]);
                items.add(item.build());
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            // path wins over sourcePath. The chosen value fills both source fields, and also the
            // id when id is null.
            final String from = path != null ? path : sourcePath;
            playlist.sourcePath = from;
            playlist.source = from;
            playlist.id = id != null ? id : from;
            playlist.title = title;
            if (from != null) {
                // For "Screen/playlist" the folder is "Screen" and the name "playlist". With no
                // slash, or only a leading one as in "/x", the folder is "" and the name is what
                // follows.
                final int slash = from.lastIndexOf('/');
                playlist.folder = slash > 0 ? from.substring(0, slash) : "";
                playlist.name = from.substring(slash + 1);
            }
            playlist.sourceName = sourceName;
            playlist.sourceType = sourceType;
            playlist.sourceExtra = sourceExtra;
            playlist.ownerClassName = ownerClassName;
            // A zero timestamp means unset and is replaced by the current time.
            playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
            playlist.updateMode = updateMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (items != null) {
                // Copies the list so tracks added to the builder later do not change the built
                // playlist.
                playlist.items = new ArrayList<>(items);
            }
            if (!isCancelled()) {
                state = State.EXPANDED;
            }
            return playlist;
        }
    }

    /** Reads a playlist from, and writes one to, a file in the app's private files. */
    public static class Serializer {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * PENDING becomes RUNNING when load or save starts and DONE when it finishes, unless the
         * serializer was cancelled in between; FAILED marks JSON that could not be read or built.
         */
        public volatile State state = State.PENDING;
        public long lastModified;
        /**
         * The playlist to save, or the one load produced; a failed load leaves the previous value
         * in place.
         */
        Playlist playlist;

        public Serializer() {
        }

        public Serializer(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads filename; a missing file throws FileNotFoundException, one that does not parse leaves the state FAILED. */
        public void load(final Context context, final String filename) throws IOException {
            // This check comes before start, so a missing file leaves the state PENDING.
            final File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            start();
            lastModified = file.lastModified();
            final String text = CacheFileService.read(file);
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist read = new Playlist();
                // Absent string fields become null, not empty. repeatMode, shuffleMode, position
                // and items are required, and a missing one throws JSONException.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.source = json.optString("source", null);
                read.folder = json.optString("folder", null);
                read.sourcePath = json.optString("sourcePath", null);
                read.sourceName = json.optString("sourceName", null);
                read.sourceType = json.optString("sourceType", null);
                read.sourceExtra = json.optString("sourceExtra", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                read.timestamp = json.optLong("timestamp");
                // An unknown mode name throws IllegalArgumentException, which the catch below
                // treats like malformed JSON.
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.position = json.getInt("position");
                final JSONArray items = json.getJSONArray("items");
                // A cancel stops adding items, but the partial playlist is still assigned below,
                // and finish leaves the state CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    read.items.add(AudioItem.fromJson(items.getJSONObject(i)));
                }
                // Optional: org.json drops a key put with a null value, so save leaves this key
                // out when playOrder is null, and order() reshuffles when needed.
                final JSONArray order = json.optJSONArray("playOrder");
                if (order != null) {
                    read.playOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        read.playOrder.add(order.getInt(i));
                    }
                }
                playlist = read;
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                // A failure after a cancel keeps the state CANCELLED.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            start();
            final String text;
            try {
                // Needs a playlist with a non-null items list.
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(item.toJson());
                }
                // Null string fields are left out the same way, and load reads them back as null.
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("source", playlist.source).put("folder", playlist.folder).put("sourcePath", playlist.sourcePath)
                        .put("sourceName", playlist.sourceName).put("sourceType", playlist.sourceType)
                        .put("sourceExtra", playlist.sourceExtra).put("ownerClassName", playlist.ownerClassName)
                        .put("timestamp", playlist.timestamp).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("position", playlist.position)
                        .put("items", items).put("playOrder", playlist.playOrder != null ? new JSONArray(playlist.playOrder) : null)
                        .toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // The file is opened only after the JSON is built, so a JSON failure leaves any
            // existing file untouched; the write replaces the file's whole content.
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            finish();
        }

        /**
         * start and finish only advance from the expected state, so a cancel made in the meantime
         * is never overwritten.
         */
        private void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }
    }
}
