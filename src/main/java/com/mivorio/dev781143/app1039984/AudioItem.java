package com.mivorio.dev781143.app1039984;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: where it is (uri, read by its track type) and what the screens show of it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in the screens' _track_types arrays, each written there as its code.
     */
    public enum TrackType {
        /** A file in the playlist's folder of the app's assets; uri is its name there. */
        ASSET("asset"),
        /** A remote audio file; uri is its URL. It can be downloaded to the cache. */
        REMOTE("remote"),
        /** A live stream; uri is its URL. */
        LIVE_STREAM("stream"),
        /** A podcast feed; uri is the URL of its RSS. Expanding adds the feed's episodes in its place. */
        PODCAST("podcast");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for an entry that stands for more tracks, fetched when the playlist is expanded. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** The type whose code is s, as in the _track_types arrays; throws for any other string. */
        public static TrackType parse(String s) {
            for (TrackType type : values()) {
                if (type.code.equals(s)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + s);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(TrackType trackType, String uri, String title, String description) {
        this.trackType = trackType;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A blank item that matches no real track. */
    public static AudioItem empty() {
        return new AudioItem(TrackType.ASSET, "", "", "");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only remote files are downloaded to the cache; assets are local and streams never end. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** Whether shared text should carry the uri: every kind but an asset, whose uri is only a file name. */
    public boolean isShareable() {
        return trackType != TrackType.ASSET;
    }

    /** The same track: same type, uri, title and description. */
    public boolean matches(AudioItem other) {
        return other != null && trackType == other.trackType && equal(uri, other.uri)
                && equal(title, other.title) && equal(description, other.description);
    }

    /** Null-safe matches: two nulls are equal. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        trackType = TrackType.valueOf(in.readString());
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackType.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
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
