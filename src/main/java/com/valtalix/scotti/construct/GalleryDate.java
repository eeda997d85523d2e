/*
 * Groups gallery items under one date label, together with icon paths and a location. The list and
 * the icon array are stored and returned as the same references, so edits made through getDateList
 * or getIconPath change this object.
 */
package com.valtalix.scotti.construct;

import java.util.ArrayList;

public class GalleryDate {

    private String mDateName;
    private ArrayList<GalleryItem> mDateList;
    private String[] mIconPath;
    private String mLocation;

    public GalleryDate(String dateName, ArrayList<GalleryItem> dateList,
            String[] iconPath, String location) {

        this.mDateName = dateName;
        this.mDateList = dateList;
        this.mIconPath = iconPath;
        this.mLocation = location;
    }

    public String getDateName() {

        return mDateName;
    }

    public ArrayList<GalleryItem> getDateList() {

        return mDateList;
    }

    public String[] getIconPath() {

        return mIconPath;
    }

    public String getLocation() {

        return mLocation;
    }

    public void setDateName(String dateName) {

        this.mDateName = dateName;
    }

    /**
     * Despite its name, this replaces the item list that getDateList returns.
     */
    public void setDateSize(ArrayList<GalleryItem> dateList) {

        this.mDateList = dateList;
    }

    public void setIconPath(String[] iconPath) {

        this.mIconPath = iconPath;
    }

    public void setLocation(String location) {

        this.mLocation = location;
    }
}
