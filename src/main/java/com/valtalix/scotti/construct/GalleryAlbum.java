/*
 * Record of one gallery album with three icon paths, each paired with a hash string. The
 * constructor derives a thumbnail id from ThumbnailUtil.getResourceID(name + path) and fills
 * mMD5[i] from the location, the album size and mIconPath[i]. Only the check value can change
 * afterwards.
 */
package com.valtalix.scotti.construct;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

public class GalleryAlbum {

    private String mAlbumCheck = "";
    private String mAlbumName = "";
    private String mAlbumID = "";
    private String mAlbumPath = "";
    private String mAlbumSize = "";
    /**
     * Three slots by default. The constructor reads indexes 0 to 2, so an array passed in with
     * fewer entries throws ArrayIndexOutOfBoundsException.
     */
    private String[] mIconPath = { "", "", "" };
    private String mLocation = "";
    private String[] mMD5 = { "", "", "" };
    private int mThumbGenID = 0;

    public GalleryAlbum() {

    }

    public GalleryAlbum(String check, String albumName, String albumID,
            String albumPath, String albumSize, String[] iconPath, String location) {

        this.mAlbumCheck = check;
        this.mAlbumName = albumName;
        this.mAlbumID = albumID;
        this.mAlbumPath = albumPath;
        this.mAlbumSize = albumSize;
        // The caller's array is kept as the same reference, and getIconPath returns it, so changes
        // made on either side show in this item.
        this.mIconPath = iconPath;
        this.mLocation = location;
        mThumbGenID = ThumbnailUtil.getResourceID(mAlbumName + mAlbumPath);
        for (int i = 0; i < 3; i++) {
            // For example, location L, size 12 and icon /a.jpg hash "L,12,/a.jpg"; an empty icon
            // slot still hashes "L,12,".
            mMD5[i] = StringUtil.getMD5(location + "," + this.mAlbumSize + "," + this.mIconPath[i]);
        }
    }

    public String getAlbumCheck() {

        return mAlbumCheck;
    }

    public String getAlbumName() {

        return mAlbumName;
    }

    public String getAlbumID() {

        return mAlbumID;
    }

    public String getAlbumPath() {

        return mAlbumPath;
    }

    public String getAlbumSize() {

        return mAlbumSize;
    }

    public String[] getIconPath() {

        return mIconPath;
    }

    public String getLocation() {

        return mLocation;
    }

    public int getThumbGenID() {

        return mThumbGenID;
    }

    /**
     * Returns the internal array itself, so writes by a caller change this item's hashes.
     */
    public String[] getMD5() {

        return mMD5;
    }

    public void setAlbumCheck(String albumCheck) {

        this.mAlbumCheck = albumCheck;
    }
}
