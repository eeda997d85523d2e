/*
 * Parcelable record of one album with two derived keys: a hash string from StringUtil.getMD5 and a
 * thumbnail id from ThumbnailUtil.getResourceID. The full constructor computes both keys, and the
 * getters compute them lazily while they still hold their defaults, so an item made with the
 * no-arg constructor also yields keys. writeToParcel and CREATOR carry the derived keys too and
 * must keep the same field order.
 */
package com.valtalix.scotti.construct;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

public class AlbumItem implements Parcelable {

    private String check = "";
    private String location = "";
    private String album = "";
    private String artist = "";
    private String albumArtPath = "";
    private String mMD5 = "";
    /**
     * 0 means not computed yet; if the computed id is itself 0, getThumbGenID recomputes it on
     * each call.
     */
    private int mThumbGenID = 0;

    public AlbumItem() {

    }

    public AlbumItem(String check, String location, String album,
            String artist, String albumArtPath) {

        this.check = check;
        this.location = location;
        this.album = album;
        this.artist = artist;
        this.albumArtPath = albumArtPath;
        // The hash input joins four fields with commas; for example, location L, album A, art
        // /a.jpg and artist R hash "L,A,/a.jpg,R". The thumbnail key below concatenates album, art
        // path and artist with no separator.
        mMD5 = StringUtil.getMD5(location + "," + album + "," + albumArtPath + "," + artist);
        mThumbGenID = ThumbnailUtil.getResourceID(album + albumArtPath + artist);
    }

    public String getCheck() {

        return check;
    }

    public String getLocation() {

        return location;
    }

    public String getAlbum() {

        return album;
    }

    public String getArtist() {

        return artist;
    }

    public String getAlbumArtPath() {

        return albumArtPath;
    }

    public int getThumbGenID() {

        if (mThumbGenID == 0) {
            mThumbGenID = ThumbnailUtil.getResourceID(album + albumArtPath + artist);
        }
        return mThumbGenID;
    }

    public String getMD5() {

        // An empty string marks the hash as not yet computed.
        if (mMD5.equals("")) {
            mMD5 = StringUtil.getMD5(location + "," + album + "," + albumArtPath + "," + artist);
        }
        return mMD5;
    }

    /**
     * The setters do not clear mMD5 or mThumbGenID, so keys computed earlier keep describing the
     * old field values.
     */
    public void setCheck(String check) {

        this.check = check;
    }

    public void setLocation(String location) {

        this.location = location;
    }

    public void setAlbum(String album) {

        this.album = album;
    }

    public void setArtist(String artist) {

        this.artist = artist;
    }

    public void setAlbumArtPath(String albumArtPath) {

        this.albumArtPath = albumArtPath;
    }

    public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {

        public AlbumItem createFromParcel(Parcel source) {

            AlbumItem item = new AlbumItem();

            // Reads must follow writeToParcel exactly: five strings, the int id, then the hash.
            item.check = source.readString();
            item.location = source.readString();
            item.album = source.readString();
            item.artist = source.readString();
            item.albumArtPath = source.readString();
            item.mThumbGenID = source.readInt();
            item.mMD5 = source.readString();

            return item;

        }

        public AlbumItem[] newArray(int size) {

            return new AlbumItem[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(check);
        dest.writeString(location);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(albumArtPath);
        dest.writeInt(mThumbGenID);
        dest.writeString(mMD5);
    }
}
