/*
 * Backs a photo grid of GalleryItem cells and fills their thumbnails through one long-lived
 * background task. setList swaps the data and restarts LoadAllIconsTask, which walks every item
 * and writes missing thumbnails to private storage. Meanwhile getView pushes cells it can't yet
 * show into the task's small request queue. Between items the task drains that queue at normal
 * thread priority and keeps those bitmaps in an in-memory map that getView shares under its
 * monitor. It then calls notifyDataSetChanged through publishProgress, so cells redraw from memory
 * or disk.
 */
package com.valtalix.scotti.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB.SOURCE_TYPE;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.photo.PhotoUtil;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoAlbumGridAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Guards the task's request queue; put signals the condition so a waiting take can wake.
	 */
	private final Lock mUIRequireLock = new ReentrantLock();
	private final Condition mUIRequireCondition = mUIRequireLock.newCondition();
	private LoadAllIconsTask loadAllIconsTask;

	private ArrayList<GalleryItem> mList = new ArrayList<GalleryItem>();
	/**
	 * Bitmaps loaded on request, keyed by item path; getView reads it on the UI thread and the
	 * task writes it, both inside synchronized(mIcons).
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	/**
	 * Maps a slot number, as a string, to the path stored in that slot so setCache can evict by
	 * slot; mNo is the next slot to fill.
	 */
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	private int mNo = 0;
	private boolean mIsScroll = false;
	private boolean mIsFling = false;
	private boolean mIsUpload = false;
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;
	private boolean mIsPause = false;

	/**
	 * The application object must be a GlobalVariable or the cast throws; its cache DB records
	 * thumbnail inserts and accesses.
	 */
	public PhotoAlbumGridAdapter(Context context) {
		this.mContext = context;
		GlobalVariable gbVariables = (GlobalVariable) mContext.getApplicationContext();
		mThumbnailCacheDB	= gbVariables.mCacheDB;
	}
	
	public void updateList() {
		this.notifyDataSetChanged();
		Log.i("updateList", "notifyDataSetChanged");
	}
	
	public void cancelTask() {
		if ((loadAllIconsTask != null && loadAllIconsTask.getStatus() != AsyncTask.Status.FINISHED)) {
			loadAllIconsTask.cancel(true);
			Log.i("cancelTask", "--> --> cancelTask");
		}
	}

	@SuppressLint("NewApi")
	public void setList(ArrayList<GalleryItem> list) {
		mList = list;
		updateList();
		Log.i("updateList", "setList");
		// The old task loops until cancelled, so it is stopped before the new one starts;
		// cancel(true) also interrupts its one-second sleeps.
		cancelTask();

		loadAllIconsTask = new LoadAllIconsTask();

		// From API 11 on, execute would put this never-ending task on the shared serial executor,
		// so the thread pool is used to keep it from blocking other AsyncTasks.
		if (Build.VERSION.SDK_INT < 11) {
			// The task gets an array copy, so later changes to mList don't alter what it walks.
			loadAllIconsTask.execute(list.toArray(new GalleryItem[list.size()]));
		} else {
			loadAllIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					list.toArray(new GalleryItem[list.size()]));
		}
	}
	
	public ArrayList<GalleryItem> getList() {
		return mList;
	}

	public void setUploadFlag(boolean isUpload) {
		mIsUpload = isUpload;
		updateList();
	}
	
	/**
	 * Redraws only when scrolling stops, so cells bound mid-scroll are rebound once the grid
	 * settles.
	 */
	public void setScrollFlag(boolean isScroll) {
		mIsScroll = isScroll;
		if (!mIsScroll) updateList();
	}
	
	/**
	 * Doesn't refresh the grid; while set, getView shows the empty thumbnail and queues no loads.
	 */
	public void setFlingFlag(boolean isFling) {
		mIsFling = isFling;
	}
	
	/**
	 * A value of "1" is what getView treats as checked.
	 */
	public void setCheckFlag(int pos, String isCheck) {
		mList.get(pos).setCheck(isCheck);
	}
	
	public void setPause(boolean isPause) {
		mIsPause = isPause;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * Returns the position itself, boxed, not the GalleryItem; items are reached through getList.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_album_grid_item, null);
			holder.imgPhoto = (ImageView) convertView.findViewById(R.id.img_Photo);
			holder.imgCheck = (ImageView) convertView.findViewById(R.id.img_Check);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_PhotoName);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txt_PhotoDate);
			// Each cell is a square of PhotoUtil.gridSize on both sides.
			convertView.setLayoutParams(new AbsListView.LayoutParams(PhotoUtil.gridSize, PhotoUtil.gridSize));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GalleryItem item = mList.get(position);
		
		if (mIsUpload) {
			holder.imgCheck.setVisibility(View.VISIBLE);
			if (item.getCheck().equals("1")) holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_checked);
			else holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else {
			holder.imgCheck.setVisibility(View.GONE);
		}
		
		holder.txtName.setText(item.getName());
		holder.txtDate.setText(item.getDateString());

		if (!mIsFling) {
			Bitmap icon;
			synchronized (mIcons) {
				icon = mIcons.get(item.getPath());
			}
			if (icon != null) {
				holder.imgPhoto.setImageBitmap(icon);
				holder.imgPhoto.setScaleType(ScaleType.CENTER_CROP);
			} else {
				File file = null;
				// A thumbnail already on disk, named by the item's MD5, is shown directly;
				// otherwise the item is queued so the task loads it ahead of its sequential pass.
				if(FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
					file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
				} else {
					if (loadAllIconsTask != null) {
						loadAllIconsTask.put(item);
						Log.i("LoadAllIconsTask", "Put : " + String.valueOf(position));
					}
				}
				
				// An empty file is treated like a missing one and falls back to the item's
				// generated placeholder resource.
				if (file != null && file.length() > 0) {
					holder.imgPhoto.setImageURI(Uri.fromFile(file));
					holder.imgPhoto.setScaleType(ScaleType.CENTER_CROP);

					SOURCE_TYPE source_type;
					// Locations "2" and "3" map to LOCAL, as in setCache, so the access is
					// recorded under the same source type the insert used.
					if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
						source_type = SOURCE_TYPE.LOCAL;
					} else {
						source_type = SOURCE_TYPE.SCOTTI;
					}
					mThumbnailCacheDB.access_cache(source_type, item.getPath());
				} else {
					holder.imgPhoto.setImageResource(item.getThumbGenID());
					holder.imgPhoto.setScaleType(ScaleType.CENTER_CROP);
				}
			}
		} else {
			holder.imgPhoto.setImageResource(R.drawable.sandisk_thumbnail_empty);
			holder.imgPhoto.setScaleType(ScaleType.CENTER_CROP);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView imgPhoto, imgCheck;
		TextView txtName, txtDate;
	}

	private class LoadAllIconsTask extends AsyncTask<GalleryItem, Void, Void> {
		
		/**
		 * Capacity of the request queue, and also the item count after which doInBackground sends
		 * its first refresh.
		 */
		final int maxSize = 18;
		ArrayList<GalleryItem> list = new ArrayList<GalleryItem>();
		
		// Queues a visible item for priority loading, dropping the oldest requests when full.
		private void put(GalleryItem item) {
			mUIRequireLock.lock();
			// Trimming happens before the add, so the queue holds at most 18 afterwards; an item
			// already queued is neither re-added nor moved.
			while (list.size() >= maxSize) {
				list.remove(0);
			}
			if (list.indexOf(item) < 0) {
				list.add(item);
				mUIRequireCondition.signalAll();
			}
			mUIRequireLock.unlock();
		}

		// Takes the most recently requested item, or null if none is queued.
		private GalleryItem take(int timeout_ms) {
			mUIRequireLock.lock();
			try {
				// Both callers pass 0, so take never waits and returns null at once on an empty
				// queue.
				if (list.isEmpty() && timeout_ms > 0) {
				    mUIRequireCondition.awaitNanos(timeout_ms * 1000);
				}
			} catch (InterruptedException e) {
				Log.e("take_InterruptedException", e.getMessage(), e);
			}
			GalleryItem item = null;
			if (list.size() > 0) {
				// Taking from the end serves the newest request first, so cells just scrolled into
				// view load before ones already passed.
				item = list.get(list.size() - 1);
				list.remove(list.size() - 1);
			}
			mUIRequireLock.unlock();
			return item;
		}
		
		private boolean setCache(GalleryItem item, boolean isMCache) {
			boolean isUpload = false;
			// Nothing is done when the MD5 file already exists, so the result is false and no
			// refresh follows for that item.
			if (!FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
				Log.w("LoadAllIconsTask", "path : " + item.getPath());
				String thumbnail_cache_file = "";
				Bitmap bitmap = null;
				SOURCE_TYPE source_type;
				if (item.getLocation().equals("2") || item.getLocation().equals("3")) { 
					bitmap = BitmapUtil.getImageQuery(mContext, mContext.getContentResolver(), item.getPath(), Dimension.imageCacheSize);
					source_type = SOURCE_TYPE.LOCAL;
				} else {
					bitmap = NimbusAPI.getThumbnail(mContext, item.getPath(), Dimension.imageCacheSize);
					source_type = SOURCE_TYPE.SCOTTI;
				}
				if (bitmap != null) {
					thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), bitmap);
					if (isMCache) {
						synchronized (mIcons) {
							// Example: with slots 0–49 filled, slot 50 has no entry to evict and
							// the map grows to 51; the next insert finds mNo at 51, wraps it to 0
							// and replaces slot 0's bitmap.
							if ((mIcons.size() + 1) > 50 || mNo > 50) {
								if (mNo > 50) mNo = 0;
								mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
								mIconsNo.remove(String.valueOf(mNo));
							}
							mIcons.put(item.getPath(), bitmap);
							mIconsNo.put(String.valueOf(mNo++), item.getPath());
						}
						isUpload = true;
					}
				}
				// A non-empty returned name means the file was written, so the DB records it and
				// the call counts as an update.
				if (!thumbnail_cache_file.equals("")) {
					mThumbnailCacheDB.insert_cache(source_type, item.getPath(), thumbnail_cache_file);
					isUpload = true;
				}
			}
			return isUpload;
		}
		
		private void getThumbnailForHighPriority(int timeout_ms) {
			GalleryItem getItem;
			boolean isUpdate = false;
			// Drains every queued request; if the task is cancelled, the item just taken is
			// dropped.
			while ((getItem = take(timeout_ms)) != null) {
				if (isCancelled()) break;
				// Queue work runs at normal priority; doInBackground lowers it again afterwards.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if (setCache(getItem, true)) isUpdate = true;
			}
			// One refresh per drain rather than per item.
			if (isUpdate) publishProgress();
		}
		
		@Override
		protected Void doInBackground(GalleryItem... getItems) {
			
			// The sequential pass runs just above minimum priority so it yields to the UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);
			int index = 0;
			for (GalleryItem item : getItems) {
				if (isCancelled()) return null;
				// Pause holds the pass in one-second sleeps while still checking for cancel; an
				// interrupt ends the task.
				while (mIsPause) {
					if (isCancelled()) return null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return null;
					}
				}
				
				// Requests from visible cells are served before each sequential item.
				getThumbnailForHighPriority(0);
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);
				// Sequential loads write only disk files, not memory bitmaps, so the in-memory map
				// holds only requested cells.
				setCache(item, false);

				// index stops at maxSize: one refresh after the 18th item so the first screen
				// fills early, then none until the pass ends.
				if (index < maxSize) {
					index++;
					if (index == maxSize) {
						publishProgress();
					}
				}
			}
			publishProgress();
			// After the pass the task keeps polling the queue once a second and ends only by
			// cancel or interrupt.
			while (!isCancelled()) {
				getThumbnailForHighPriority(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			updateList();
			Log.i("updateList", "onProgressUpdate");
		}

		@Override
		protected void onPostExecute(Void result) {
			// Requests a garbage collection once the task returns normally.
			System.gc();
		}
	}
}
