package com.miletia.trumpetsound.trumpetmusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. It travels in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the values of R.array.Audio453470_track_types.
     */
    public enum ItemType {
        /** A file in the app's assets, under the playlist's folder when it has one. */
        ASSET,
        /** A path on the device. */
        FILE,
        /** A remote audio file. */
        URL,
        /** An internet radio stream. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new ItemBuilder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final ItemType type;

    AudioItem(ItemBuilder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The same track: the same item, or two items with the same uri.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && ObjectUtils.equal(a.uri, b.uri));
    }

    /**
     * The last path segment of the uri, without its query: "http://h/a/b.mp3?x=1" gives "b.mp3".
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        int query = uri.indexOf('?');
        String path = query >= 0 ? uri.substring(0, query) : uri;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension with its dot, from the uri's file name: "http://h/a.mp3?x=1" gives ".mp3";
     * a name without one gives "".
     */
    public static String getExtension(String uri) {
        String name = getFileName(uri);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * A remote file: a URL item with an http or https uri.
     */
    public boolean isDownloadable() {
        return type == ItemType.URL && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Whether the share text carries the item's link.
     */
    public boolean shouldShareUri() {
        return type == ItemType.URL || type == ItemType.LIVE_STREAM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            ItemBuilder builder = new ItemBuilder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            String type = in.readString();
            builder.type = type != null ? ItemType.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class ItemBuilder {
        public String uri;
        public String title;
        public String description;
        public ItemType type;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
