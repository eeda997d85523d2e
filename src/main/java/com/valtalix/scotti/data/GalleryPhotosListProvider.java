/*
 * Keeps a static, page-addressed list of gallery items. createDummyList sizes it with one shared
 * placeholder, replaceList overwrites a page's slots as real items arrive, and getList reads a
 * page back. All three share mTotalList and mTotalSize, so createDummyList must run first; before
 * that, mTotalSize is 0 and every page comes back empty.
 */
package com.valtalix.scotti.data;

import com.valtalix.scotti.construct.GalleryItem;

import java.util.ArrayList;

public class GalleryPhotosListProvider {

	
	public static final int mPageCount = 20;
	public static ArrayList<GalleryItem> mTotalList = new ArrayList<GalleryItem>();
	public static int mTotalSize = 0;
	
	public static void createDummyList(int size) {
		
		GalleryItem item = new GalleryItem();
		
		mTotalList.clear();

		mTotalSize = size;
		
		for(int i=0; i<mTotalSize; i++) {
			mTotalList.add(item);
		}		

	}


	public static void replaceList(int page, ArrayList<GalleryItem> items) {
		// Page n starts at n*20. For example, page 2 covers slots 40 to 59, and items past
		// mTotalSize are dropped rather than appended.
		int loc = page * mPageCount;
		// copy items using loc.
		for (int i = 0; i < items.size(); i++) {
			if (loc + i < mTotalSize) {
				mTotalList.set(loc + i, items.get(i));
			}
		}
	}
	
	public static ArrayList<GalleryItem> getList(int page) {
		ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
		
		// loc is the start index of the page.
		int loc = page * mPageCount;

		for (int i = 0; i < mPageCount; i++) {
			if (loc + i < mTotalSize)
				items.add(mTotalList.get(loc + i));
		}

		return items;
	}
	
public static void setCheck(int position, boolean bCheck)
	{
		return;
	}


}
