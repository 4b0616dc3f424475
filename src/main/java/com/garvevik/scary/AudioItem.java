/*
 * A value type for one playable sound, carried between screens and services as a Parcelable. Its
 * Type decides where the sound is read from and whether it can be cached. The texts are public
 * fields, and artist, album and year are filled in after construction. Two kinds of equality
 * exist: isSame compares only type and uri, while equals compares every field.
 */
package com.garvevik.scary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where the sound comes from. */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance, so changing its public fields changes it for every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "", "");

    public Type type;
    /** The asset's path inside the playlist's folder, or the remote address. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The shared item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or a live stream. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** Only remote sounds can be downloaded into the cache. */
    public boolean isCacheable() {
        return isRemote();
    }

    /** The same sound: the same type and address, whatever its texts. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-safe: two nulls count as the same sound and a single null does not.
        return a == b || (a != null && b != null && a.type == b.type && ObjectUtils.areEqual(a.uri, b.uri));
    }

    /** The name after the last separator of uri. */
    public static String getFileName(String uri) {
        return AudioCacheService.getFileName(uri);
    }

    @Override public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year);
    }

    @Override public int hashCode() {
        // Built only from uri and type, so items equal under equals, and items that are isSame,
        // hash alike. type must be non-null here, or this throws NullPointerException.
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in CREATOR: type name, uri, title, description,
     * artist, album, year.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four constructor reads take the
            // first four strings in write order.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
