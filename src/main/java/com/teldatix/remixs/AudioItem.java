package com.teldatix.remixs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset name or a URL), what it is called, the tag data
 * read from it, and what kind of track it is. Parcelable, so the screen can keep it in its saved
 * state and pass it in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. Each has the name used for it in the track type resources
     * (Audio315391_track_types).
     */
    public enum Type {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist"); // A .m3u or .pls link whose entries are the tracks.

        private final String resourceName;

        Type(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by a track type resource string ("asset", "remote", "stream",
         * "playlist"), or by its constant name; case is ignored.
         *
         * @throws IllegalArgumentException for any other name
         */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.resourceName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + name);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri is an http:// or https:// URL. */
    public boolean isRemote() {
        return uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the download cache can keep a copy of. Streams and links are not. */
    public boolean isCacheable() {
        return isRemote() && type == Type.REMOTE_FILE;
    }

    /**
     * The uri in a form for comparing: trimmed, scheme and host in lower case, no trailing '/'.
     * Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        int schemeEnd = result.indexOf("://");
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = hostStart;
            while (hostEnd < result.length() && "/?#".indexOf(result.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            // User info before '@' keeps its case.
            int at = result.lastIndexOf('@', hostEnd - 1);
            if (at >= hostStart) {
                hostStart = at + 1;
            }
            result = result.substring(0, schemeEnd).toLowerCase(Locale.US)
                    + result.substring(schemeEnd, hostStart)
                    + result.substring(hostStart, hostEnd).toLowerCase(Locale.US)
                    + result.substring(hostEnd);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** True when both are null, or both have the same normalized uri (case ignored). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return TextUtils.equals(uri, item.uri)
                && TextUtils.equals(title, item.title)
                && TextUtils.equals(description, item.description)
                && TextUtils.equals(artist, item.artist)
                && TextUtils.equals(album, item.album)
                && TextUtils.equals(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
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
        dest.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
