/*
 * Shows album rows (title, artist, an optional checkbox and a thumbnail) in a list, and fills a
 * thumbnail file cache in the background. setList replaces the data and starts a LoadAllIconsTask
 * that walks the albums in list order at minimum thread priority. getView draws the cached file
 * when one exists; otherwise, while the list is not scrolling, it pushes the row onto the task's
 * small LIFO queue, which the task drains first at normal priority. The queue is shared between
 * the UI thread and the task through mUIRequireLock and mUIRequireCondition. The task publishes
 * progress to call notifyDataSetChanged, so rows re-bind and pick up the new files; the scroll
 * callbacks only set flags that getView reads.
 */
package com.valtalix.scotti.music;

import android.content.ContentResolver;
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
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MusicAlbumsAdapter extends BaseAdapter {
	/**
	 * Guards the task's request queue across the UI thread (put from getView) and the worker
	 * thread (take); put signals the condition that take waits on.
	 */
	private final Lock mUIRequireLock = new ReentrantLock();
	private final Condition mUIRequireCondition = mUIRequireLock.newCondition();

	private Context mContext;
	private ContentResolver mContentResolver;
	private ArrayList<AlbumItem> mList = new ArrayList<AlbumItem>();
	private boolean mIsTouch = false;
	private boolean mIsScroll = false;
	private boolean mIsFling = false;
	private boolean mIsUpload = false;
	private long mTouchTime = 0;
	private long mFlingTime = 0;

	/**
	 * Created by setList; getView calls put on it, so setList must run before rows are drawn with
	 * thumbnails missing.
	 */
	private LoadAllIconsTask loadAllIconsTask = null;
	/**
	 * Read by the worker thread, which polls it once a second while it is true.
	 */
	private boolean mIsPause = false;
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;

	/**
	 * Each call to setOnScrollInfo shifts the current visible window into the Old fields before
	 * storing the new one, so the pair always describes the last two callbacks.
	 */
	private int mOnScreenStartOld;
	private int mOnScreenStart;
	private int mOnScreenCntOld;
	private int mOnScreenCnt;
	private int mTotalCntOld;
	private int mTotalCnt;

	private int mOnScrollDir;
	private int mOnScrollStepOld;
	private int mOnScrollStep;

	/**
	 * Holds the last computed step; setScrollState refreshes the list when scrolling goes idle and
	 * this is non-zero.
	 */
	private int mOnScrollUpdateReq;
	private int mGetviewCtrl;
	private int mGetViewLastPos;
	private int mScrollState;
	private int mScrollAction;
	private static int SCROLL_DIR_STOP = 0;
	private static int SCROLL_DIR_UP = 1;
	private static int SCROLL_DIR_DOWN = 2;
	private static int SCROLL_STEP_MAX = 18;

	private static int SCROLL_ACTION_INC = 0;
	private static int SCROLL_ACTION_DEC = 1;
	private static int SCROLL_ACTION_SAME = 2;

	private static int SCROLL_GETVIEWST_IDLE = 0;
	private static int SCROLL_GETVIEWST_FAST = 1;
	private static int SCROLL_GETVIEWST_WAITSTOP = 2;

	/**
	 * The application object must be a GlobalVariable, otherwise the cast throws; the cache
	 * database comes from it.
	 */
	public MusicAlbumsAdapter(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mThumbnailCacheDB = ((GlobalVariable) context.getApplicationContext()).mCacheDB;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView subtitle;
		ImageView privateIcon;
		ImageView chkItem;
		int isDefaultImage;
		int imgPos;
	}

	public void updateList() {
		this.notifyDataSetChanged();
		Log.i("updateList", "notifyDataSetChanged");
	}

	/**
	 * Only a task that has not finished is cancelled; the pause flag makes a task that is still
	 * sleeping stop at its next check.
	 */
	public void cancelTask() {
		if(loadAllIconsTask != null && loadAllIconsTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAllIconsTask.cancel(true);
			setPause(true);
		}
	}

	/**
	 * Order matters: the old task is cancelled before the new one starts, and the new task gets an
	 * array snapshot of the list. If cancelTask just set the pause flag, the new task may start
	 * while it is still true and sleep in one-second steps until setPause(false) below clears it.
	 */
	public void setList(ArrayList<AlbumItem> list) {
		mList = list;
		updateList();
		Log.i("updateList", "setList");

		cancelTask();
		loadAllIconsTask = new LoadAllIconsTask();
		loadAllIconsTask.execute( list.toArray(new AlbumItem[0]) );
		setPause(false);
	}

	public ArrayList<AlbumItem> getList() {
		return mList;
	}

	public void setUploadFlag(boolean isUpload) {
		mIsUpload = isUpload;
	}

	/**
	 * Example: the first visible row moves from 10 to 13 with a previous step of 1, giving
	 * direction UP, step 3 and action INC. When the first row is unchanged, reaching the bottom or
	 * showing rows 0 to 14 counts as not scrolling. A change in visible count only (7 to 8) gives
	 * step 1 and sets direction UP if it was stopped; otherwise direction becomes STOP.
	 */
	public void setOnScrollInfo(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int curfirstVisibleItem = firstVisibleItem;
		mOnScreenStartOld = mOnScreenStart;
		mOnScreenCntOld = mOnScreenCnt;
		mTotalCntOld = mTotalCnt;

		mOnScreenStart = curfirstVisibleItem;
		mOnScreenCnt = visibleItemCount;
		mTotalCnt = totalItemCount;

		mIsScroll = true;

		mOnScrollStepOld = mOnScrollStep;

		if (mOnScreenStart == mOnScreenStartOld) {
			if (mOnScreenStart + mOnScreenCnt == mTotalCnt) {
				mIsScroll = false;
			} else if (mOnScreenStart == 0 && mOnScreenCnt == 15) {
				mIsScroll = false;
			} else {
				if (mOnScreenCnt != mOnScreenCntOld) {
					if (mOnScrollDir == SCROLL_DIR_STOP) {
						mOnScrollDir = SCROLL_DIR_UP;
					}

					if (mOnScreenCnt > mOnScreenCntOld) {
						mOnScrollStep = mOnScreenCnt - mOnScreenCntOld;
					} else {
						mOnScrollStep = mOnScreenCntOld - mOnScreenCnt;
					}
				} else {
					mOnScrollDir = SCROLL_DIR_STOP;
					mIsScroll = false;
				}
			}
		} else {
			if (mOnScreenStart > mOnScreenStartOld) {
				mOnScrollDir = SCROLL_DIR_UP;
				mOnScrollStep = mOnScreenStart - mOnScreenStartOld;
			} else {
				mOnScrollDir = SCROLL_DIR_DOWN;
				mOnScrollStep = mOnScreenStartOld - mOnScreenStart;
			}

			if (mOnScrollStep > mOnScrollStepOld) {
				mScrollAction = SCROLL_ACTION_INC;
			} else if (mOnScrollStep < mOnScrollStepOld) {
				mScrollAction = SCROLL_ACTION_DEC;
			} else {
				mScrollAction = SCROLL_ACTION_SAME;
			}
		}

		// Not reset when nothing changed, so the previous step carries over.
		mOnScrollUpdateReq = mOnScrollStep;
	}

	public void setScrollState(int scrollState) {
		mScrollState = scrollState;

		// State 0 is the idle state of AbsListView scrolling.
		if (mScrollState == 0 && mOnScrollUpdateReq != 0) {
			updateList();
		}
	}

	public void setScrollTouch(boolean isTouch) {
		mIsTouch = isTouch;
	}

	public void setScrollFlag(boolean isScroll) {
		mIsScroll = isScroll;

		// Refreshing when scrolling stops lets getView queue the rows it skipped while scrolling.
		if ( !mIsScroll ) {
			updateList();
		}
	}

	public void setFlingFlag(boolean isFling) {
		mIsFling = isFling;
	}

	/**
	 * pos must be a valid index; getView treats the value "1" as checked.
	 */
	public void setCheckFlag(int pos, String isCheck) {
		AlbumItem pi = mList.get(pos);
		pi.setCheck(isCheck);
	}

	public void setPause(boolean isPause) {
		mIsPause = isPause;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflates the row once and caches its child views in the tag; recycled views reuse them.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.music_album_list_row, null);
			holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
			holder.icon = (ImageView) convertView.findViewById(R.id.list_row_icon);
			holder.privateIcon = (ImageView) convertView.findViewById(R.id.list_row_private);
			holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.list_row_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Guards against a stale position after the list has shrunk.
		if (position < mList.size()) {
			AlbumItem item = mList.get(position);
			if (mIsUpload) {
				holder.chkItem.setVisibility(View.VISIBLE);
				if ( item.getCheck().equals("1") ) {
					holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
				} else {
					holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
				}
			} else {
				holder.chkItem.setVisibility(View.GONE);
			}

			String sTitle = item.getAlbum();
			// Empty album or artist names show the localized unknown text.
			if ( sTitle.equals("") ) {
				sTitle = mContext.getString(R.string.audio_unknown);
			}

			holder.title.setText(sTitle);

			String sSubTitle = item.getArtist();
			if ( sSubTitle.equals("") ) {
				sSubTitle = mContext.getString(R.string.audio_unknown);
			}

			holder.subtitle.setText(sSubTitle);

			// While flinging, a placeholder is drawn and neither the disk nor the queue is
			// touched.
			if ( !mIsFling ) {
				File cache_file = null;
				// Cache files are keyed by the item's MD5.
				if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
					cache_file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
				} else {
					// Queued only when not scrolling; the default thumbnail is shown now, and the
					// refresh when scrolling stops re-binds the row.
					if ( !mIsScroll ) {
						loadAllIconsTask.put(item);
						Log.i("LoadAllIconsTask", "Put : " + String.valueOf(position));
					}
				}

				// A zero-length file is treated like a missing one and falls back to the generated
				// thumbnail resource.
				if(cache_file != null && cache_file.length() > 0) {
					holder.icon.setImageURI(Uri.fromFile(cache_file));
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

					CThumbnailDBCacheDB.SOURCE_TYPE source_type;
					if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
						source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
					} else {
						source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
					}
				} else {
						holder.icon.setImageResource(item.getThumbGenID());
						holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			} else {
				holder.icon.setImageResource(R.drawable.sandisk_thumbnail_empty);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

		}

		return convertView;
	}


	/**
	 * Fills the cache for every album passed to execute, but serves rows queued by getView first.
	 */
	private class LoadAllIconsTask extends AsyncTask<AlbumItem, Void, Void> {
		Bitmap bitmap = null;

		/**
		 * Caps the request queue and sets when the first progress update fires.
		 */
		final int maxSize = 15;
		ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();

		/**
		 * When the queue is full, the oldest entries are dropped; for example, with 15 queued,
		 * index 0 is removed before the add. An item already queued (by equals) is not added again
		 * and does not signal.
		 */
		private void put(AlbumItem item) {
			mUIRequireLock.lock();
			/* remove overflow item*/
			while (list.size() >= maxSize) {
				list.remove(0);
			}
			/* add new item to queue */
			if (list.indexOf(item) < 0) {
				list.add(item);
				mUIRequireCondition.signalAll();
			}
			mUIRequireLock.unlock();
		}

		/**
		 * Waits only when the queue is empty and a positive timeout is given, then takes the
		 * newest entry, so the most recently drawn row is served first. It returns null if the
		 * queue is still empty.
		 */
		private AlbumItem take(int timeout_ms) {
			AlbumItem item = null;
			mUIRequireLock.lock();
			/* wait for item available */
			if (list.isEmpty() && timeout_ms > 0) {
				try {
					mUIRequireCondition.awaitNanos( timeout_ms * 1000 );
				} catch (InterruptedException e) {
					Log.e("take_InterruptedException", e.getMessage(), e);
				}
			}
			if (list.size() > 0) { //LIFO
				item = list.get( list.size() - 1 );
				list.remove( list.size() - 1 );
			}
			mUIRequireLock.unlock();
			return item;
		}

		/**
		 * Returns true only when no cache file existed, a bitmap was obtained (from the content
		 * resolver for locations "2" and "3", otherwise from the URL), and a non-empty file path
		 * came back and was recorded in the cache database.
		 */
		private boolean setCache(AlbumItem item) {
			boolean isUpdate = false;
			if (!FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
				Log.i("LoadAllIconsTask", "AlbumArtPath : " + item.getAlbumArtPath() );

				String thumbnail_cache_file = "";
				CThumbnailDBCacheDB.SOURCE_TYPE source_type;
				if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
					bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(), Dimension.imageCacheSize);
					if(bitmap != null) {
						thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), bitmap);
					}
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
				} else {
					bitmap = BitmapUtil.getUrlBitmap(mContext, item.getAlbumArtPath(), Dimension.imageCacheSize, Dimension.imageCacheSize, false);
					if(bitmap != null) {
						thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), bitmap);
					}
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				}

				if (!thumbnail_cache_file.equals("")) {
					mThumbnailCacheDB.insert_cache(source_type, item.getAlbumArtPath(), thumbnail_cache_file);
					isUpdate = true;
				}
			}

			return isUpdate;
		}

		/**
		 * Drains the queue until it is empty or the task is cancelled, publishing at most one
		 * progress update for the whole batch.
		 */
		private void getThumbnailForHighPriority(int timeout_ms) {
			boolean isUpdate = false;

			while (true) {
				AlbumItem getItem = take(timeout_ms);
				if (getItem != null && !isCancelled()) {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					boolean ret = setCache(getItem);
					if (ret) isUpdate = true;
				} else {
					break;
				}
			}

			if (isUpdate) {
				publishProgress();
			}
		}


		@Override
		protected Void doInBackground(AlbumItem... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			int i = 0;
			for ( AlbumItem item : params ) {
				if ( isCancelled() ) {
					break;
				}
				
				// Each second, checks for cancellation while paused.
				while ( mIsPause ) {
					if ( isCancelled() ) {
						return null;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e("LoadAllIconsTask_doInBackground", e.getMessage(), e);
					}
				}
				
				// A timeout of 0 drains the queued requests without blocking.
				getThumbnailForHighPriority(0);
				
				// Drops back to minimum priority, because getThumbnailForHighPriority raises it to
				// normal for on-demand items.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				// Skips items that are already cached, including ones the queue just handled.
				setCache(item);
				// i counts 1 through 15; at 15 a single refresh is published, after which i stays
				// at 15, so later items appear only through queue-driven or scroll-stop refreshes.
				if( i < maxSize ) {
					i++;
					if ( i == maxSize ) {
						publishProgress();
					}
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
		protected void onPostExecute(Void v) {
			bitmap = null;
		}
	}
}
