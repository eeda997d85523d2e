/*
 * Parcelable record of one artist entry: check flag, location, artist name and song count.
 * writeToParcel writes the three strings and then the count. CREATOR reads them back in that same
 * order into an instance made by the no-arg constructor, so the two must change together.
 */
package com.valtalix.scotti.construct;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtistItem implements Parcelable {

    private String check;
    private String location;
    private String artist;
    private int songCount;

    public ArtistItem(String check, String location, String artist,
            int songCount) {

        this.check = check;
        this.location = location;
        this.artist = artist;
        this.songCount = songCount;
    }

    /**
     * Used by CREATOR; the string fields stay null until they are filled, since none has a
     * default.
     */
    public ArtistItem() {

    }

    public String getCheck() {

        return check;
    }

    public String getLocation() {

        return location;
    }

    public String getArtist() {

        return artist;
    }

    public int getSongCount() {

        return songCount;
    }

    public void setCheck(String check) {

        this.check = check;
    }

    public void setLocation(String location) {

        this.location = location;
    }

    public void setArtist(String artist) {

        this.artist = artist;
    }

    public void setSongCount(int songCount) {

        this.songCount = songCount;
    }

    public static final Parcelable.Creator<ArtistItem> CREATOR = new Parcelable.Creator<ArtistItem>() {

        public ArtistItem createFromParcel(Parcel source) {

            ArtistItem item = new ArtistItem();

            // The order must mirror writeToParcel; swapping two readString calls would silently
            // swap fields.
            item.check = source.readString();
            item.location = source.readString();
            item.artist = source.readString();
            item.songCount = source.readInt();

            return item;

        }

        public ArtistItem[] newArray(int size) {

            return new ArtistItem[size];
        }
    };

    @Override
    public int describeContents() {

        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(check);
        dest.writeString(location);
        dest.writeString(artist);
        dest.writeInt(songCount);
    }
}
