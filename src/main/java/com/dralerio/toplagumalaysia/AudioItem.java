/*
 * A Parcelable track record passed between the player screen and AudioService. Tracks are
 * identified by source and uri alone, so isSameTrack treats two items that differ only in title,
 * description or tags as the same track. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, with the source stored as its enum name, so the two must change
 * together.
 */
package com.dralerio.toplagumalaysia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset bundled with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        /**
         * Only LIVE_STREAM counts; REMOTE_FILE is remote but not a stream.
         */
        public boolean isStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built with an empty uri and the ASSET source; its artist, album and year stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        source = Source.valueOf(in.readString());
    }

    /** The shared item that stands for "no track"; callers compare with it by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A live stream is known by its station's address, which sharing appends to the title. */
    public boolean isNamed() {
        return source.isStream();
    }

    public boolean isSameAs(AudioItem other) {
        return isSameTrack(this, other);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null on either side is never the same track, even when both are null.
        if (a == null || b == null) {
            return false;
        }
        // Example: an ASSET and a REMOTE_FILE with the same uri are different tracks, while two
        // items of the same source with null uris match.
        return a.source == b.source && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
