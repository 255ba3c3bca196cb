/*
 * A Parcelable value that describes one track and is passed between the playlist, the screens and
 * AudioService. TrackType maps the names used in the resources to types and answers which tracks
 * are live, network or downloadable. isSameAs and areSame compare tracks by type and uri only.
 */
package com.velrira.djhouseremixoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri and type) and what it is (title, description and the
 * tags album, artist and writer).
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached, named in the *_track_types arrays.
     */
    enum TrackType {
        /**
         * The string in brackets is what fromName accepts, matched without regard to case; for
         * example, "Stream" gives LIVE_STREAM.
         */
        ASSET("asset"), FILE("file"), URL("url"), LIVE_STREAM("stream"), PODCAST("podcast");

        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String typeName) {
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            // Any other name throws, so a bad resource entry stops the caller instead of falling
            // back to a type.
            throw new IllegalArgumentException("Unknown track type: " + typeName);
        }
    }

    String uri;
    /**
     * A track made with the no-argument constructor counts as an asset.
     */
    TrackType type = TrackType.ASSET;
    String title;
    String description;
    String album;
    String artist;
    String writer;

    AudioItem() {
    }

    AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return new AudioItem("", TrackType.ASSET, "", "");
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for tracks played from the network, whose address is worth showing.
     */
    boolean isUrl() {
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    /**
     * Only a recorded track on a web server can be downloaded into the offline cache.
     */
    boolean isDownloadable() {
        return type == TrackType.URL && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: the same address reached the same way, whatever the titles say.
     */
    boolean isSameAs(AudioItem other) {
        // A null uri never matches, so two items without a uri are the same only when they are the
        // same object, through areSame.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against a track does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // Writes the constant's name, such as LIVE_STREAM, not its typeName "stream", because
        // CREATOR reads it back with valueOf.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(writer);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow the write order exactly: uri, type, title and description, then the
            // three tags.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.writer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
