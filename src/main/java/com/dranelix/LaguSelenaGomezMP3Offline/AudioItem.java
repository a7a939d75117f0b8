/*
 * Describes one playable track and the rules applied to its uri: whether it is an asset, remote,
 * downloadable or shareable, and when two items are the same track. It travels between components
 * as a Parcelable, its fields written and read in one fixed order.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is either a path inside the playlist's asset folder or an
 * http(s) address.
 */
public class AudioItem implements Parcelable {
    String uri;
    String title;
    String album;
    String artist;
    String year;
    String description;
    /**
     * STREAM unless a constructor or a parcel sets another type.
     */
    PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by every caller of emptyItem(), so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem();

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, PlayerType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
    }

    /** The one empty item. Callers may compare against it by identity. */
    static AudioItem emptyItem() {
        return EMPTY;
    }

    private boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** An asset is any uri without a scheme; it lies in the playlist's folder. */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** Only remote files can be cached; a live stream has no end to download. */
    boolean isDownloadable() {
        return isRemote() && !playerType.isLive();
    }

    /** Only a remote address means something to the people it is shared with. */
    boolean isShareable() {
        return isRemote();
    }

    /**
     * Trims the uri and drops one trailing slash, so "http://host/a/ " and "http://host/a" compare
     * equal. A null uri gives "".
     */
    static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** True when both are null, or both have the same normalized uri, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem)o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
            && ObjectUtil.equal(album, other.album) && ObjectUtil.equal(artist, other.artist)
            && ObjectUtil.equal(year, other.year) && ObjectUtil.equal(description, other.description)
            && playerType == other.playerType;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed. Equal items always share a uri, so this agrees with equals().
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        // The ordinal is written, so reordering PlayerType's constants changes what an existing
        // parcel decodes to.
        out.writeInt(playerType.ordinal());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel()'s field order exactly.
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.playerType = PlayerType.fromInt(in.readInt());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
