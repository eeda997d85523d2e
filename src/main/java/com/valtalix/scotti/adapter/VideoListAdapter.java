/*
 * Feeds a list view of video rows (checkbox, title, duration, thumbnail) and fills in thumbnails
 * in the background. setList swaps the data and starts a LoadAllIconsTask that walks every item at
 * low thread priority, saving each missing thumbnail to a private picture file and recording it in
 * the thumbnail cache DB. Meanwhile getView pushes visible rows that lack a file into the task's
 * small queue, which the task drains first at normal priority. Results reach the screen through
 * publishProgress, which calls notifyDataSetChanged so getView reruns and finds the new file or
 * in-memory bitmap.
 */
package com.valtalix.scotti.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoListAdapter extends BaseAdapter {
	/**
	 * Guards the task's priority queue, which put touches from the UI thread and take touches from
	 * the worker thread.
	 */
	private final Lock mLock = new ReentrantLock();
	private final Condition mCondition = mLock.newCondition();
	private Context mContext;
	private LoadAllIconsTask loadAllIconsTask;
	private ArrayList<VideoItem> mList = new ArrayList<VideoItem>();
	/**
	 * In-memory bitmaps keyed by video path, filled only by the priority path; mIconsNo maps a
	 * slot number string to the path stored there so that slot can be evicted, and mNo is the next
	 * slot.
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	private int mNo = 0;
	private boolean mIsScroll = false;
	private boolean mIsFling = false;
	private boolean mIsUpload = false;
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;
	private boolean mIsPause = false;

	public VideoListAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		mThumbnailCacheDB = ((GlobalVariable) mContext.getApplicationContext()).mCacheDB;
	}

	public void updateList() {
		notifyDataSetChanged();
		Log.i("updateList", "notifyDataSetChanged");
	}

	/**
	 * cancel(true) interrupts the worker, so a sleeping loop wakes and returns; a finished task is
	 * left alone.
	 */
	public void cancelTask() {
		if (loadAllIconsTask != null)
			if (loadAllIconsTask.getStatus() != AsyncTask.Status.FINISHED)
				loadAllIconsTask.cancel(true);
	}

	@SuppressLint("NewApi")
	public void setList(ArrayList<VideoItem> list) {
		mList = list;

		this.updateList();
		Log.i("updateList", "setList");

		cancelTask();
		loadAllIconsTask = new LoadAllIconsTask();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			loadAllIconsTask.execute(list.toArray(new VideoItem[list.size()]));
		else
			loadAllIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list.toArray(new VideoItem[list.size()]));
	}

	public ArrayList<VideoItem> getList() {
		return mList;
	}

	public void setUploadFlag(boolean isUpload) {
		this.mIsUpload = isUpload;
		this.updateList();
	}

	/**
	 * Refreshes only when scrolling stops, so rows drawn mid-scroll, which skipped queueing,
	 * rebind and queue their thumbnails.
	 */
	public void setScrollFlag(boolean isScroll) {
		this.mIsScroll = isScroll;
		if (this.mIsScroll == false)
			this.updateList();
	}

	/**
	 * While flinging, getView shows a blank thumbnail and does no cache lookups or queueing.
	 */
	public void setFlingFlag(boolean isFling) {
		this.mIsFling = isFling;
	}

	/**
	 * A check value of "1" draws the checked box in getView; the row is not redrawn until the next
	 * refresh.
	 */
	public void setCheck(int POS, String Check) {
		mList.get(POS).setCheck(Check);
	}

	public void setPause(boolean isPause) {
		mIsPause = isPause;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.video_list_item, null);

			holder.chkItem = (ImageView) view.findViewById(R.id.chkItem);
			holder.icon = (ImageView) view.findViewById(R.id.list_row_thumb_image);
			holder.title = (TextView) view.findViewById(R.id.list_row_title);
			holder.subtitle = (TextView) view.findViewById(R.id.list_row_subtitle);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		VideoItem item = mList.get(position);

		if (mIsUpload)
			holder.chkItem.setVisibility(View.VISIBLE);
		else
			holder.chkItem.setVisibility(View.GONE);

		if (item.getCheck().equals("1"))
			holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
		else
			holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);

		holder.title.setText(item.getTitle());
		holder.subtitle.setText(item.getDuration());

		// Lookup order is memory bitmap, then the MD5-named private file, then the generated
		// placeholder; a row with no file is queued for priority loading only when not scrolling.
		if (mIsFling == false) {
			Bitmap cached;
			synchronized (mIcons) {
				cached = mIcons.get(item.getPath());
			}
			if (cached != null) {
				holder.icon.setImageBitmap(cached);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				File fileResult = null;

				if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5()))
					fileResult = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
				else if (mIsScroll == false) {
					loadAllIconsTask.put(item);
					Log.i("LoadAllIconsTask", "Put : " + String.valueOf(position));
				}

				if ((fileResult != null) && (fileResult.length() > 0)) {
					holder.icon.setImageURI(Uri.fromFile(fileResult));
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// update cache db
					CThumbnailDBCacheDB.SOURCE_TYPE type = (item.getLocation().equals("2") || item.getLocation().equals("3"))
							? CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL : CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
					// Records an access to this path in the cache DB, with the source type chosen
					// by the same location rule as setCache.
					mThumbnailCacheDB.access_cache(type, item.getPath());
				} else {
					holder.icon.setImageResource(item.getThumbGenID());
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		} else {
			holder.icon.setImageResource(R.drawable.sandisk_thumbnail_empty_video);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		return view;
	}

	private class LoadAllIconsTask extends AsyncTask<VideoItem, Void, Void> {
		final int maxSize = 15;
		ArrayList<VideoItem> list = new ArrayList<VideoItem>();

		/**
		 * Adds the item once (by equals) and trims from the front, so only the 15 most recently
		 * requested rows stay queued.
		 */
		void put(VideoItem item) {
			mLock.lock();
			if (list.indexOf(item) == -1)
				list.add(item);
			while (list.size() > maxSize)
				list.remove(0);
			mLock.unlock();
		}

		/**
		 * Pops the newest queued item, so the row requested last loads first, and returns null
		 * when the queue is empty; every caller passes 0, so it never waits.
		 */
		private VideoItem take(int timeout_ms) {
			VideoItem item = null;
			mLock.lock();
			if (list.isEmpty() && timeout_ms > 0) {
				try {
					mCondition.awaitNanos(timeout_ms * 1000);
				} catch (InterruptedException ex) {
					Log.e("take_InterruptedException", ex.getMessage(), ex);
				}
			}
			if (list.size() > 0) {
				item = list.get((list.size() - 1));
				list.remove((list.size() - 1));
			}
			mLock.unlock();
			return item;
		}

		/**
		 * Acts only when no private picture exists for the item's MD5, and returns true when
		 * something new was stored so the caller knows to refresh; isMCache also keeps the bitmap
		 * in memory.
		 */
		private boolean setCache(VideoItem item, boolean isMCache) {
			boolean isUpdate = false;
			if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5()) == false) {
				Log.i("LoadAllIconsTask", "path : " + item.getPath());

				String thumbnailCacheFile = "";
				Bitmap resource = null;
				CThumbnailDBCacheDB.SOURCE_TYPE type = null;

				// Locations "2" and "3" are read from the device itself
				if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
					resource = BitmapUtil.getVideoQuery(mContext, mContext.getContentResolver(), item.getPath(),
							Dimension.imageCacheSize);
					type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
				} else {
					resource = NimbusAPI.getThumbnail(mContext, item.getPath(), Dimension.imageCacheSize);
					type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				}
				if (resource != null) {
					thumbnailCacheFile = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), resource);
					if (isMCache) {
						synchronized (mIcons) {
							// Slots are reused in a cycle: after 50 inserts mNo is 50 and the map
							// is full, so the 51st takes slot "50" (nothing to evict there) and
							// mNo becomes 51; the next insert sees mNo > 50, wraps to 0, evicts
							// the path in slot "0" and reuses it.
							if ((mIcons.size() + 1) > 50 || mNo > 50) {
								if (mNo > 50)
									mNo = 0;
								mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
								mIconsNo.remove(String.valueOf(mNo));
								isUpdate = true;
							}
							mIcons.put(item.getPath(), resource);
							mIconsNo.put(String.valueOf(mNo++), item.getPath());
						}
					}
				}

				// An empty name means no bitmap was made, so nothing is recorded in the DB.
				if (!thumbnailCacheFile.equals("")) {
					mThumbnailCacheDB.insert_cache(type, item.getPath(), thumbnailCacheFile);
					isUpdate = true;
				}
			}
			return isUpdate;
		}

		/**
		 * Drains the queue at normal priority, then publishes once if anything was stored, so a
		 * burst of loads causes a single refresh.
		 */
		private void getThumbnailForHighPriority(int timeout_ms) {
			boolean isUpdate = false;
			while (true) {
				VideoItem item = take(timeout_ms);
				if (item == null || isCancelled())
					break;
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if (isCancelled())
					break;
				if (setCache(item, true))
					isUpdate = true;
			}
			if (isUpdate)
				publishProgress();
		}

		@Override
		protected Void doInBackground(VideoItem... items) {
			// Lets the list refresh once after the first 15 background items, then only at the end
			// of the pass.
			int done = 0;
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 3);

			for (VideoItem item : items) {
				if (isCancelled())
					return null;
				while (mIsPause) {
					if (isCancelled())
						return null;

					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						return null;
					}
				}

				// Visible-row requests are served before each background item, so on-screen
				// thumbnails are not stuck behind the whole list.
				getThumbnailForHighPriority(0);

				Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 3);

				setCache(item, false);
				if (done < 15 && ++done == 15)
					publishProgress();
			}

			publishProgress();
			// After the full pass the task stays alive, polling the queue every second until
			// cancelled, so rows scrolled to later still get thumbnails.
			while (isCancelled() == false) {
				getThumbnailForHighPriority(0);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, where notifyDataSetChanged must be called.
			updateList();
			Log.i("updateList", "onProgressUpdate");
		}

		@Override
		protected void onPostExecute(Void result) {
			System.gc();
		}
	}

	/**
	 * Keeps a row's child views in the view's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView chkItem, icon;
		TextView title, subtitle;
	}
}
