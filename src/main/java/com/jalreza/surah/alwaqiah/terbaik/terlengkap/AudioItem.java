/*
 * Holds one immutable playlist track and moves it between JSON, Parcels and the rest of the app.
 * Builder collects optional fields, and the constructor turns every null into an empty string and
 * a null type into AUDIO_FILE, so readers never check for null. The uri decides the kind of track:
 * an http or https address is remote and shareable, any other non-empty uri is an asset, and an
 * empty one is neither.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its uri is a web address for a remote track, or a path under the
 * playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.AUDIO_FILE;
        public String album;
        public String artist;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Every field is empty and the type is AUDIO_FILE, so isRemote and isAsset both give false.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String artist;
    public final String year;

    AudioItem(final Builder builder) {
        uri = builder.uri != null ? builder.uri : "";
        title = builder.title != null ? builder.title : "";
        description = builder.description != null ? builder.description : "";
        type = builder.type != null ? builder.type : Type.AUDIO_FILE;
        album = builder.album != null ? builder.album : "";
        artist = builder.artist != null ? builder.artist : "";
        year = builder.year != null ? builder.year : "";
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    public boolean isRemote() {
        final String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A track packed with the app, under the playlist's asset folder. */
    public boolean isAsset() {
        return !isRemote() && uri.length() > 0;
    }

    /** Only a web address means something to the people a track is shared with. */
    public boolean isShareable() {
        return isRemote();
    }

    /** The uri trimmed and without a trailing slash, for comparing two spellings of one address. */
    public static String normalizeUri(final String uri) {
        // Only outer whitespace and trailing slashes go: " a/b// " becomes "a/b", and "/" becomes
        // an empty string.
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSame(final AudioItem a, final AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        // Compares every field, the type by identity since it is an enum.
        return uri.equals(item.uri) && title.equals(item.title) && description.equals(item.description)
                && type == item.type && album.equals(item.album) && artist.equals(item.artist) && year.equals(item.year);
    }

    @Override
    public int hashCode() {
        // Uses only uri and title, which equals also compares, so equal items always share a hash.
        return uri.hashCode() * 31 + title.hashCode();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).put("album", album).put("artist", artist).put("year", year);
    }

    static AudioItem fromJson(final JSONObject json) throws JSONException {
        final Builder builder = new Builder();
        // uri and type are required and throw JSONException when missing, and an unknown type name
        // makes valueOf throw IllegalArgumentException; the other fields fall back to an empty
        // string through optString.
        builder.uri = json.getString("uri");
        builder.title = json.optString("title");
        builder.description = json.optString("description");
        builder.type = Type.valueOf(json.getString("type"));
        builder.album = json.optString("album");
        builder.artist = json.optString("artist");
        builder.year = json.optString("year");
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The field order here must match createFromParcel exactly, since a Parcel is read back by
        // position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads the fields in the order writeToParcel wrote them; any null string becomes
            // empty in the constructor.
            final Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.type = Type.valueOf(in.readString());
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
