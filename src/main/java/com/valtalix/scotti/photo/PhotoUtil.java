/*
 * Keeps photo screen settings in static fields shared by the whole process: fixed column counts
 * and preference keys, adjustable sizes and sort choices, and empty cached lists of albums, list
 * entries and photo items. Each cached list is paired with a boolean flag that starts true, and
 * every caller reads and writes the same copies without a lock.
 */
package com.valtalix.scotti.photo;

import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;

import java.util.ArrayList;

public class PhotoUtil {

	/********* sort by **********/
	public static final String PREF_PHOTO = "PREF_PHOTO";
	public static final String PREF_PHOTO_DEVICE = "PREF_PHOTO_DEVICE";
    public static final int PHOTO_ALBUM_COLUMN_COUNT  = 3;
	public static final int PHOTO_GRID_COLUMN_COUNT = 3;
	public static int albumSize = 100;
	public static int checkboxSize = 10;
	public static int fontSize = 10;	

	public static int sortBy = 0;
	public static boolean sortAscending = true;
	public static int nowSwitchID = 0;

	/********* Nimbus photo album **********/
	public static boolean isUpdateNimbusAlbum = true;
	/**
	 * The list fields are not final, so a caller may swap in a new list; code still holding the
	 * old reference keeps seeing the old list.
	 */
	public static ArrayList<GalleryAlbum> mTotalNimbusAlbum = new ArrayList<GalleryAlbum>();

	/********* Mobile photo album **********/
	public static boolean isUpdateMobileAlbum = true;
	public static ArrayList<GalleryAlbum> mTotalMobileAlbum = new ArrayList<GalleryAlbum>();

	/********* Nimbus photo list item **********/
	public static boolean isUpdateNimbusList= true;
	public static ArrayList<GalleryList> mTotalNimbusList = new ArrayList<GalleryList>();

	/********* Mobile photo list item **********/
	public static boolean isUpdateMobileList= true;
	public static ArrayList<GalleryList> mTotalMobileList = new ArrayList<GalleryList>();

	/********* grid icon size **********/
	public static int gridSize = 100;

	/********* Photo item in album **********/
	public static boolean isUpdateAlbumPhoto = true;
	public static ArrayList<GalleryItem> mTotalPhotoList = new ArrayList<GalleryItem>();

}
