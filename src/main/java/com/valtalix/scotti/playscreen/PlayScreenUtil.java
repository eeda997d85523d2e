/*
 * Starts the photo or video play screen after storing its inputs in static fields that other code
 * can read; the video item is also put in the intent under "VIDEO_ITEM".
 */
package com.valtalix.scotti.playscreen;

import android.content.Context;
import android.content.Intent;

import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.VideoItem;

import java.util.ArrayList;

public class PlayScreenUtil {

	/***** photo play screen data and position ******/
	public static int photoLocation = 0;
	public static String photoName = "";
	public static int photoIndex = 0;
	public static ArrayList<GalleryItem> photoList = new ArrayList<GalleryItem>();
	
	/***** video play screen data and position ******/
	public static int videoLocation = 0;
	public static VideoItem videoItem = new VideoItem();
	
	/**
	 * The fields are assigned before startActivity, so they already hold this call's values when
	 * the activity is launched.
	 */
	public static void gotoPhotoPlayScreen(Context mContext, int Location, String name, int index, ArrayList<GalleryItem> list) {

		Intent intent = new Intent();
		intent.setClass(mContext, PhotoPlayScreen.class);
		photoLocation = Location;
		photoName = name;
		photoIndex = index;
		// The caller's list is stored by reference, so later changes to it show through photoList.
		photoList = list;
		mContext.startActivity(intent);
	}
	
	public static void gotoVideoPlayScreen(Context mContext, int Location, VideoItem item) {

		Intent intent = new Intent();
		intent.setClass(mContext, VideoPlayScreen.class);
		intent.putExtra("VIDEO_ITEM", item);
		videoLocation = Location;
		videoItem = item;
		mContext.startActivity(intent);
	}
}
