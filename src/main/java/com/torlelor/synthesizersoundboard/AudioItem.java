/*
 * A plain value object for a playlist track: its fields are public and mutable, equals and
 * hashCode cover all seven, and the Parcelable methods write and read them in one fixed order.
 * artist, album and year start empty and are filled in later by AudioService from the track's
 * tags. The type decides how a track is opened: only LOCAL is read from the assets, and every
 * other type counts as remote.
 */
package com.torlelor.synthesizersoundboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a sound in the app's assets (LOCAL) or an http(s) URL.
 */
public class AudioItem implements Parcelable
{
    public String title, description, uri;
    public String artist = "", album = "", year = "";
    public Type type;

    public enum Type
    {
        LOCAL, REMOTE, LIVE_STREAM, PODCAST;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** Maps the resource track types "local", "remote", "stream" and "podcast"; others are LOCAL. */
        static Type fromString(String s)
        {
            // Example: " Stream " trims and lowercases to "stream" and gives LIVE_STREAM; null
            // becomes "" and gives LOCAL, as does any unknown word.
            String t = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
            switch (t) {
                case "remote":
                    return REMOTE;
                case "stream":
                    return LIVE_STREAM;
                case "podcast":
                    return PODCAST;
                default:
                    return LOCAL;
            }
        }
    }

    public AudioItem(String title, String description, String uri, Type type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        // A null type falls back to LOCAL. The Parcel creator relies on this and sets the real
        // type afterwards.
        this.type = type == null ? Type.LOCAL : type;
    }

    static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.LOCAL);
    }

    static String normalizeUri(String uri)
    {
        return uri == null ? "" : uri.trim();
    }

    static boolean isSame(AudioItem a, AudioItem b)
    {
        // Null-safe: two nulls are the same. Equality includes the tag fields, so once tags are
        // filled in, an item no longer equals a copy without them.
        return Objects.equals(a, b);
    }

    boolean isLocal()
    {
        return this.type == Type.LOCAL;
    }

    boolean isRemote()
    {
        // LIVE_STREAM and PODCAST are remote too, so their uri is treated as a URL.
        return !isLocal();
    }

    boolean showsUri()
    {
        return isRemote();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        return Objects.equals(this.title, a.title) && Objects.equals(this.description, a.description)
                && Objects.equals(this.uri, a.uri) && Objects.equals(this.artist, a.artist)
                && Objects.equals(this.album, a.album) && Objects.equals(this.year, a.year)
                && this.type == a.type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.title, this.description, this.uri, this.artist, this.album, this.year, this.type);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This order must match createFromParcel: title, description, uri, artist, album, year,
        // then the type's name.
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.uri);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that Type does not have.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
