package com.eldevan.semongko;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels to SetRingtoneService as a Parcelable extra.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. A row of a screen's track types array names it in any case
     * ("asset", "remote_file", "live_stream", "podcast"). Feeds are expanded into tracks by the
     * playlist manager.
     */
    public enum Source {
        /** an audio file in the app's assets, under the playlist's folder */
        ASSET,
        /** a remote audio file (http or https) */
        REMOTE_FILE,
        /** a live stream from a Shoutcast-style server */
        LIVE_STREAM,
        /** an RSS 2.0 feed whose enclosures are the tracks */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        // artist, album and year stay null.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    /**
     * Only a remote file or a stream has a URI that means something outside the app.
     */
    public boolean isUrlVisible() {
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * The same track: the same URI, title and source.
     */
    public boolean isSameItem(AudioItem other) {
        // Description, artist, album and year are not compared.
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source travels by its name, so it must not be null here.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The source is read last, so it is filled in below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that no constant has.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
