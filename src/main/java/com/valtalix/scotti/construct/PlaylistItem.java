/*
 * Links a path and a location to a playlist value, held as three mutable strings. There is no
 * empty constructor, and a null argument is stored as null.
 */
package com.valtalix.scotti.construct;

public class PlaylistItem {
    private String mLocation;
    private String mPath;
    private String mPlaylist;
    
    public PlaylistItem(String location, String path, String playlist) {
        mLocation = location;
        mPath = path;
        mPlaylist = playlist;
    }
    
    public String getLocation() {
        return mLocation;
    }
    
    public String getPath() {
        return mPath;
    }
    
    public String getPlaylist() {
        return mPlaylist;
    }
    
    public void setLocation(String location) {
        mLocation = location;
    }
    
    public void setPath(String path) {
        mPath = path;
    }
    
    public void setPlaylist(String playlist) {
        mPlaylist = playlist;
    }
}
