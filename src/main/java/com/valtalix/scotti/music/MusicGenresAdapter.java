/*
 * Feeds an expandable list whose groups are genres and whose children are the albums in each
 * genre, loading a genre's albums when its slot is first asked for. Genres whose location is "0"
 * or "1" get albums from NimbusAPI by genre name on a worker thread. Others are read synchronously
 * from a MediaStore cursor by genre id. Album art is fetched on worker threads into a cache of up
 * to 150 bitmaps keyed by MD5. Each finished fetch posts a delayed list refresh to the thread that
 * built the adapter.
 */
package com.valtalix.scotti.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.GenreItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.MusicUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicGenresAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	/**
	 * Slot i holds the albums of genre i, or null until loaded.
	 */
	private ArrayList<GenreItem> mGList = new ArrayList<GenreItem>();
	private ArrayList<ArrayList<AlbumItem>> mCList = new ArrayList<ArrayList<AlbumItem>>();
	private Context mContext;
	private ContentResolver mContentResolver;
	/**
	 * mIconsNo maps a slot number, as a string, to the MD5 held there, letting eviction find its
	 * victim; both maps are guarded by locking mIcons.
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	/**
	 * Next cache slot, wrapped to 0 at 150.
	 */
	private int mNo = 0;
	private int imgSize = 0;
	/**
	 * Runs posted work on the thread that created the adapter.
	 */
	private Handler handler_UpdateListICON = new Handler();
	/**
	 * While true, no art fetch starts and rows keep their placeholder.
	 */
	public boolean nowScroll = false;
	public boolean isUpload = false;

	public MusicGenresAdapter(Context c) {
		mContext = c;
		mContentResolver = mContext.getContentResolver();
		mInflater = LayoutInflater.from(c);
		mIcons = new HashMap<String, Bitmap>();
		mIconsNo = new HashMap<String, String>();
		imgSize = Dimension.dip2px(mContext, 56.0f);
		mCList = new ArrayList<ArrayList<AlbumItem>>();
	}

	/**
	 * Adds one null slot per group without clearing mCList, so indexes line up only when it
	 * started empty.
	 */
	public void setList(ArrayList<GenreItem> gList) {
		mGList = gList;
		for (int i = 0; i < mGList.size(); i++) {
			mCList.add(null);
		}
	}

	private Handler handler_GetMusicAlbumsListByArtistFinish = new Handler();
	/**
	 * Scratch state written by both loaders; setAlbumsListByArtistList reads it at run time.
	 */
	private ArrayList<AlbumItem> cList = new ArrayList<AlbumItem>();
	private int mi_GroupPosition = 0;

	/**
	 * Delayed and deduplicated by the caller, so many icons arriving together yield one redraw.
	 */
	private Runnable updateList = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};

	private Runnable setAlbumsListByArtistList = new Runnable() {
		public void run() {
			mCList.set(mi_GroupPosition, cList);
			notifyDataSetChanged();
		}
	};

	/**
	 * -1 loads every null slot; any other position reloads that group. All work, network included,
	 * runs on the caller's thread, and the adapter's own list is returned.
	 */
	public ArrayList<ArrayList<AlbumItem>> getChildListSelectedAll(int groupPosition) {
		if (groupPosition == -1) {
			for (int i = 0; i < mGList.size(); i++) {
				if (mCList.get(i) == null)
					getChildrenSelectedAll(i);
			}
		} else {
			getChildrenSelectedAll(groupPosition);
		}
		return mCList;
	}

	public void getChildrenSelectedAll(int groupPosition) {
		mi_GroupPosition = groupPosition;
		GenreItem item = mGList.get(groupPosition);
		cList = new ArrayList<AlbumItem>();
		// Local genres are queried by genre id.
		if (!item.getLocation().equals("0") && !item.getLocation().equals("1")) {
            String genreId = mGList.get(groupPosition).getGenreId();
            Cursor cCursor = MusicUtil.getAlbumListByGenre(mContext, genreId);

			// An empty cursor stores an empty list, which counts as loaded.
			cCursor.moveToFirst();
			while(!cCursor.isAfterLast()) {
				String mAlbumName = cCursor.getString(cCursor
	                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				// The artist comes from each row, so albums in one genre can show different
				// artists.
				String mArtist = cCursor.getString(cCursor
	                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String mAlbumPath = cCursor.getString(cCursor
	                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				cList.add(new AlbumItem("0", "2", 
						mAlbumName, mArtist, mAlbumPath));
				cCursor.moveToNext();
			}
			cCursor.close();
		} else {
			// Remote genres are looked up by genre name, not id.
			cList = NimbusAPI.getMusicAlbumsListByGenre(mContext, mGList.get(mi_GroupPosition).getGenre());
		}
		mCList.set(groupPosition, cList);
	}

	/**
	 * Remote slots may still be null when this returns, because they fill later through the
	 * handler.
	 */
	public ArrayList<ArrayList<AlbumItem>> getChildList(int groupPosition) {
		if (groupPosition == -1) {
			for (int i = 0; i < mGList.size(); i++) {
				if (mCList.get(i) == null)
					getChildren(i);
			}
		} else {
			getChildren(groupPosition);
		}
		return mCList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Throws NullPointerException on an unloaded slot.
		return mCList.get(groupPosition).get(childPosition);
	}

	public void getChildren(int groupPosition) {
		mi_GroupPosition = groupPosition;
		GenreItem item = mGList.get(groupPosition);
		cList = new ArrayList<AlbumItem>();
		if (item.getLocation().equals("0") || item.getLocation().equals("1")) {
			// Finals keep this call's slot and genre fixed for the thread whatever later calls do
			// to shared fields.
			final int pos = groupPosition;
			final String genre = item.getGenre();
			new Thread(new Runnable() {
				public void run() {
					final ArrayList<AlbumItem> list = NimbusAPI.getMusicAlbumsListByGenre(mContext, genre);

					// Each load applies its own list to its own group slot.
					handler_GetMusicAlbumsListByArtistFinish.post(new Runnable() {
						public void run() {
							mCList.set(pos, list);
							notifyDataSetChanged();
						}
					});
				}
			}).start();
		} else {
            String genreId = mGList.get(groupPosition).getGenreId();

            Cursor cCursor = MusicUtil.getAlbumListByGenre(mContext, genreId);

			cCursor.moveToFirst();
			while(!cCursor.isAfterLast()) {
				String mAlbumName = cCursor.getString(cCursor
	                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				String mArtist = cCursor.getString(cCursor
	                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String mAlbumPath = cCursor.getString(cCursor
	                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				cList.add(new AlbumItem("0", "2", 
						mAlbumName, mArtist, mAlbumPath));
				cCursor.moveToNext();
			}
			cCursor.close();

			// Stored at once without notifying, so getChildrenCount sees the size in the same
			// call.
			mCList.set(groupPosition, cList);
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Only remote genres report 0 here while their load runs.
		if (mCList.get(groupPosition) == null) {
			getChildren(groupPosition);
		}
		return mCList.get(groupPosition)!=null ? mCList.get(groupPosition).size() : 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions inside the group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Recycled views carry their holder in the tag set below.
		ChildViewHolder holder = new ChildViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.music_genre_expandable_list_child, null);
			holder.chkItem = (ImageView) convertView
					.findViewById(R.id.chkItem);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.list_row_icon);
			holder.privateIcon = (ImageView) convertView
					.findViewById(R.id.list_row_private);
			holder.title = (TextView) convertView
					.findViewById(R.id.list_row_title);
			holder.subtitle = (TextView) convertView
					.findViewById(R.id.list_row_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		if (mCList.get(groupPosition)!=null && mCList.get(groupPosition).get(childPosition)!=null) {
            AlbumItem selectItem = mCList.get(groupPosition).get(childPosition);
				
			synchronized (mIcons) {
			// A miss shows the getThumbGenID placeholder and starts a fetch whose redraw later
			// hits the cache.
			if (!mIcons.isEmpty()
					&& (mIcons.get(selectItem.getMD5()) != null)) {
				holder.icon.setImageBitmap(mIcons.get(selectItem.getMD5()));
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holder.icon.setImageResource(selectItem.getThumbGenID());
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadListICON(selectItem);
			}
			}
			
			if (isUpload) {
				holder.chkItem.setVisibility(View.VISIBLE);
			} else {
				holder.chkItem.setVisibility(View.GONE);
			}
			
			// A check value of "1" shows the checked box; anything else shows it empty.
			if(selectItem.getCheck().equals("1"))
				holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
			else
				holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
			
			
			String sAlbum = selectItem.getAlbum();
			// Empty names fall back to audio_unknown.
			if(sAlbum.equals(""))
				sAlbum = mContext.getString(R.string.audio_unknown);
			holder.title.setText(sAlbum);

			String sArtist = selectItem.getArtist();
			if(sArtist.equals(""))
				sArtist = mContext.getString(R.string.audio_unknown);
			holder.subtitle.setText(sArtist);

		}
		return convertView;
	}

	/**
	 * Fetches are not tracked while running, so one album can be fetched more than once;
	 * containsKey discards the extra results.
	 */
	void loadListICON(final AlbumItem item) {
		if (!nowScroll) {
			new Thread(new Runnable() {
				public void run() {
					Bitmap bitmap = null;
					if (item.getLocation().equals("0") || item.getLocation().equals("1")) {
						bitmap = BitmapUtil.getUrlBitmap(mContext, item.getAlbumArtPath(), imgSize, imgSize, false);
					} else {
						bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(), imgSize);
					}
					if (bitmap != null) {
						synchronized (mIcons) {
						// Returns before posting a redraw.
						if (mIcons.containsKey(item.getMD5()))
							return;
						// keep at most 150 cached icons, replacing the oldest slot
						if ((mIcons.size() + 1) > 150) {
							// Example: with 150 entries and mNo at 150, mNo resets to 0, slot 0's
							// bitmap is evicted, the new one takes slot 0 and mNo becomes 1.
							if (mNo >= 150)
								mNo = 0;
							mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
							mIconsNo.remove(String.valueOf(mNo));
						}
						mIcons.put(item.getMD5(), bitmap);
						mIconsNo.put(String.valueOf(mNo++), item.getMD5());
						}
						handler_UpdateListICON.removeCallbacks(updateList);
						handler_UpdateListICON.postDelayed(updateList, 100);
					}
				}
			}).start();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Group views read mGList, so no group object is provided.
		return null;
	}

	@Override
	public int getGroupCount() {
		return mGList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder holder = new GroupViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.music_genre_expandable_lsit_group, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.list_row_title);

			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		String sGenre = mGList.get(groupPosition).getGenre();
		if(sGenre.equals(""))
			sGenre = mContext.getString(R.string.audio_unknown);
		holder.title.setText(sGenre);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, and this adapter reports them as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class GroupViewHolder {
		TextView title;
	}

	private static class ChildViewHolder {
		ImageView chkItem;
		ImageView icon;
		ImageView privateIcon;
		TextView title;
		TextView subtitle;
	}
}
