/*
 * Carries a genre entry (check flag, location, name, id and song count) and passes it between
 * Android components as a Parcel. writeToParcel writes the four strings and then the count, and
 * CREATOR reads them back in that order into an instance from the empty constructor.
 */
package com.valtalix.scotti.construct;

import android.os.Parcel;
import android.os.Parcelable;

public class GenreItem implements Parcelable {
    /**
     * The fields have no defaults, so an item from the empty constructor returns null strings and
     * a count of 0 until they are set.
     */
    private String check;
    private String location;
    private String genre;
    private String genreId;
    private int songCount;

    public GenreItem(String check, String location, String genre, String genreId,
            int songCount) {
        super();
        this.check = check;
        this.location = location;
        this.genre = genre;
        this.genreId = genreId;
        this.songCount = songCount;
    }

    public GenreItem() {

    }

    public String getCheck() {
        return check;
    }

    public String getLocation() {
        return location;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * genreId has no setter, so only the full constructor or a parcel read gives it a value.
     */
    public String getGenreId() {
        return genreId;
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

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror createFromParcel field for field, because the parcel carries no
     * field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(check);
        dest.writeString(location);
        dest.writeString(genre);
        dest.writeString(genreId);
        dest.writeInt(songCount);
    }

    public static final Parcelable.Creator<GenreItem> CREATOR = new Parcelable.Creator<GenreItem>() {
        @Override
        public GenreItem createFromParcel(Parcel source) {
            GenreItem item = new GenreItem();
            item.check = source.readString();
            item.location = source.readString();
            item.genre = source.readString();
            item.genreId = source.readString();
            item.songCount = source.readInt();
            return item;
        }

        @Override
        public GenreItem[] newArray(int size) {
            return new GenreItem[size];
        }
    };

}
