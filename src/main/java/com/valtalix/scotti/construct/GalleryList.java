/*
 * Describes one album, with a thumbnail id from name plus path and a key string from location,
 * size and path joined by commas, both computed once in the full constructor. Only the check flag
 * can change later. The empty constructor leaves every string "" and the id 0.
 */
package com.valtalix.scotti.construct;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

public class GalleryList {
    private String mAlbumCheck = "";
    private String mAlbumName = "";
    private String mAlbumID = "";
    private String mAlbumPath = "";
    private String mAlbumSize = "";
    private String mIconPath = "";
    private String mLocation = "";
    private int mThumbGenID = 0;
    private String mMD5 = "";

    public GalleryList() {
        
    }
    
    public GalleryList(String check, String name, String ID, String path, String size, String iconpath, String location) {
        mAlbumCheck = check;
        mAlbumName = name;
        mAlbumID = ID;
        mAlbumPath = path;
        mAlbumSize = size;
        mIconPath = iconpath;
        mLocation = location;
        mThumbGenID = ThumbnailUtil.getResourceID(mAlbumName+mAlbumPath);
        // Album name and id are not part of the key, so albums that match on location, size and
        // path share it.
        mMD5 = StringUtil.getMD5(mLocation + "," + mAlbumSize + "," + mAlbumPath);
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
    
    public String getIconPath() {
        return mIconPath;
    }
    
    public String getLocation() {
        return mLocation;
    }
    
    public int getThumbGenID() {
        return mThumbGenID;
    }
    
    public String getMD5() {
        return mMD5;
    }
    
    public void setAlbumCheck(String check) {
        mAlbumCheck = check;
    }
}
