/*
 * Holds one track's metadata and passes it between Android components as a Parcel. A key string
 * from location and path, and a thumbnail id from album, art path and artist, are computed in the
 * full constructor. If they are still empty or zero, the getters compute them on first read, which
 * covers items built empty and filled by setters. Once cached, setters do not refresh them.
 */
package com.valtalix.scotti.construct;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

public class MusicItem implements Parcelable {
    private String check = "";
    private String location = "";
    private String path = "";
    private String albumArtPath = "";
    private String title = "";
    private String artist = "";
    private String album = "";
    private int duration = 0;
    /**
     * An empty string and 0 mark these as not yet computed for the lazy getters.
     */
    private String mMD5 = "";
    private int mThumbGenID = 0;

    public MusicItem() {

    }

    public MusicItem(String check, String location, String path,
            String albumArtPath, String title, String artist, String album,
            int duration) {
        this.check = check;
        this.location = location;
        this.path = path;
        this.albumArtPath = albumArtPath;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        // Only location and path, joined by a comma, make up the key; title, artist and album art
        // path do not.
        mMD5 = StringUtil.getMD5(this.location + "," + this.path);
        mThumbGenID = ThumbnailUtil.getResourceID(album + albumArtPath + artist);
    }

    public String getCheck() {
        return check;
    }

    public String getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public String getMD5() {
        // For example, an item from the empty constructor given setLocation("1") and
        // setPath("/a.mp3") gets the key for "1,/a.mp3" on its first call and keeps it from then
        // on.
        if (mMD5.equals("")) {
            mMD5 = StringUtil.getMD5(location + "," + path);
        }
        return mMD5;
    }

    public int getThumbGenID() {
        // Zero also serves as the not-computed marker, so if getResourceID itself returns 0, the
        // lookup repeats on every call.
        if (mThumbGenID == 0) {
            mThumbGenID = ThumbnailUtil.getResourceID(album + albumArtPath + artist);
        }
        return mThumbGenID;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAlbumArtPath(String albumArtPath) {
        this.albumArtPath = albumArtPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Overrides the cached id; setting it to 0 makes the next getThumbGenID call recompute it.
     */
    public void setThumbGenID(int thumbgenid) {
        mThumbGenID = thumbgenid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(check);
        dest.writeString(location);
        dest.writeString(path);
        dest.writeString(albumArtPath);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
        // The raw fields are written, not the getters' results, so an item whose key or id was
        // never read sends "" or 0, and the receiver computes it on its own first call.
        dest.writeString(mMD5);
        dest.writeInt(mThumbGenID);
    }

    public static final Parcelable.Creator<MusicItem> CREATOR = new Parcelable.Creator<MusicItem>() {
        @Override
        public MusicItem createFromParcel(Parcel source) {
            MusicItem item = new MusicItem();
            item.check = source.readString();
            item.location = source.readString();
            item.path = source.readString();
            item.albumArtPath = source.readString();
            item.title = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.duration = source.readInt();
            item.mMD5 = source.readString();
            item.mThumbGenID = source.readInt();
            return item;
        }

        @Override
        public MusicItem[] newArray(int size) {
            return new MusicItem[size];
        }
    };

}
