package com.miritix.michaelbolton;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what kind of source it is, and its tags.
 */
class AudioItem implements Parcelable {

    /** The kind of source; the names, in lower case, are the values of the track types arrays. */
    enum Type {
        ASSET,
        FILE,
        URL,
        STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or missing name is taken as a URL for a remote uri, else as an asset. */
        static Type fromName(String name, String uri) {
            if (name != null) {
                try {
                    return valueOf(name.trim().toUpperCase(Locale.US));
                }
                catch (IllegalArgumentException e) {
                    // fall through to the uri's kind
                }
            }
            return isRemoteUri(uri) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isRemoteUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Two missing items are the same; otherwise both must have the same source. */
    static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.sameAs(second);
    }

    boolean sameAs(AudioItem other) {
        return other != null && type == other.type &&
            (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    boolean isRemote() {
        return type == Type.URL || type == Type.STREAM;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a remote file can be downloaded: a live stream has no end. */
    boolean isDownloadable() {
        return type == Type.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
