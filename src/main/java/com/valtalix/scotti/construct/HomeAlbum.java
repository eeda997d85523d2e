/*
 * Holds an icon path, icon type and location, with a key string computed once in the full
 * constructor from location and icon path joined by a comma. The icon type is not part of the key.
 * The empty constructor leaves all four fields "".
 */
package com.valtalix.scotti.construct;

import com.valtalix.scotti.util.StringUtil;

public class HomeAlbum {
    private String mIconPath = "";
    private String mIconType = "";
    private String mLocation = "";
    private String mMD5 = "";

    public HomeAlbum() {
        
    }
    
    public HomeAlbum(String iconpath, String icontype, String location) {
        mIconPath = iconpath;
        mIconType = icontype;
        mLocation = location;
        mMD5 = StringUtil.getMD5(mLocation + "," + mIconPath);
    }
    
    public String getIconPath() {
        return mIconPath;
    }
    
    public String getIconType() {
        return mIconType;
    }
    
    public String getLocation() {
        return mLocation;
    }
    
    public String getMD5() {
        return mMD5;
    }
}
