/*
 * Adapter for a file list whose rows show a name, date, check box, private markers and an icon
 * chosen by file type. For media types 1 to 3, getView looks for a thumbnail first in an in-memory
 * map, then in a private file named by the item's MD5, and otherwise queues the item for the
 * background task. The LoadAllIconsTask started by setList walks the whole list writing thumbnails
 * to disk at low priority. Between items it drains the small queue of on-screen requests at normal
 * priority, also keeping those bitmaps in memory. When it has produced something it publishes
 * progress, which redraws the list so getView picks up the new images. The scroll, fling and pause
 * flags set by the caller control whether rows queue requests, show placeholders or stall the
 * walk.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB.SOURCE_TYPE;
import com.valtalix.scotti.construct.FileItem;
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

public class FilesListAdapter extends BaseAdapter {
	/**
	 * Guard the request queue inside LoadAllIconsTask; put signals the condition whenever it adds
	 * an item.
	 */
	private final Lock 			mLock = new ReentrantLock();
	private final Condition 	mCondition = mLock.newCondition();
	private ArrayList<FileItem> mList = new ArrayList<FileItem>();
	/**
	 * Bitmaps keyed by file path, written by the background task and read by getView, so every
	 * access is synchronized on this map.
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	/**
	 * Maps an insertion slot number, stored as a string, to the path placed in mIcons at that
	 * slot, so eviction can find which path to drop.
	 */
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	/**
	 * Next slot to fill; it climbs from 0 and wraps back to 0 once it passes 50.
	 */
	private int mNo = 0;
	private Context mContext;
	private boolean mIsScroll = false;
	private boolean mIsFling = false;
	private boolean mIsUpload = false;
	private LoadAllIconsTask 	loadAllIconsTask;
	/**
	 * Shared thumbnail database taken from the application object; the constructor's cast requires
	 * the application class to be GlobalVariable.
	 */
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;	
	
	private boolean mIsPause = false;
	
	private class ViewHolder {
		ImageView imgCheck;
		ImageView imgICON;
		ImageView imgPlayICON;
		ImageView imgFolderPrivate;
		TextView txtName;
		TextView txtDate;
		ImageView imgPrivate;
	}
	public FilesListAdapter(Context mContext) {
		this.mContext = mContext;
		// The method getApplicationContext() retrieves a Context object that
		// represents your application.
		GlobalVariable myApp = (GlobalVariable) mContext.getApplicationContext();
		mThumbnailCacheDB = myApp.mCacheDB;
	}
	public void cancelTask() {
		// cancel(true) also interrupts the worker, which ends its one-second sleeps and so ends
		// the task.
		if (loadAllIconsTask != null && loadAllIconsTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAllIconsTask.cancel(true);
		}
	}
	@SuppressLint("NewApi")
	public void setList(ArrayList<FileItem> mlist) {
		// Each new list cancels the previous task and starts a fresh one over an array snapshot of
		// the list, so items added to it later are not walked.
		mList = mlist;
		cancelTask();
		loadAllIconsTask = new LoadAllIconsTask();
		// On API 11 and up the thread pool executor lets the task run alongside other AsyncTasks
		// rather than queueing behind them on the default serial executor.
		if (Build.VERSION.SDK_INT < 11)
			loadAllIconsTask.execute(mlist.toArray(new FileItem[0]));
		else
			loadAllIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											   mlist.toArray(new FileItem[0]));	
	}
	public ArrayList<FileItem> getList() {
		return mList;
	}
	public void setUploadFlag(boolean isUpload) {
		this.mIsUpload = isUpload;
		notifyDataSetChanged();
	}
	public void setScrollFlag(boolean isScroll) {
		this.mIsScroll = isScroll;
		// Redraw only when scrolling stops, so rows that skipped queueing during the scroll can
		// now request their thumbnails.
		if (!mIsScroll) {
			notifyDataSetChanged();
		}
	}
	public void setFlingFlag(boolean isFling) {
		// Changes no rows by itself; the next redraw, such as the one when scrolling stops,
		// applies it.
		this.mIsFling = isFling;
	}
	public void setCheckFlag(int pos, String isCheck) {
		// "1" marks the item as checked, as read back in getView.
		FileItem fileItem = mList.get(pos);
		fileItem.setCheck(isCheck);
	}
	public void setPause(boolean isPause)
	{
		mIsPause = isPause;
	}	
	@Override
	public int getCount() {
		return this.mList.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the FileItem; callers needing the item should
		// use getList.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.files_list_item, null);
			holder.imgCheck = (ImageView) convertView
					.findViewById(R.id.img_Check);
			holder.imgICON = (ImageView) convertView
					.findViewById(R.id.img_ICON);
			holder.imgPlayICON = (ImageView) convertView
					.findViewById(R.id.img_PlayICON);
			holder.imgFolderPrivate = (ImageView) convertView
					.findViewById(R.id.img_FolderPrivate);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_Name);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txt_Date);
			holder.imgPrivate = (ImageView) convertView
					.findViewById(R.id.img_Private);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the end of the list leaves the reused row as it was.
		if (mList.size() > position) {
			FileItem fileItem = mList.get(position);

			if (mIsUpload) {
				holder.imgCheck.setVisibility(View.VISIBLE);
				if (fileItem.getCheck().equals("1"))
					holder.imgCheck
							.setImageResource(R.drawable.sandisk_checkbox_checked);
				else
					holder.imgCheck
							.setImageResource(R.drawable.sandisk_checkbox_normal);
			} else {
				holder.imgCheck.setVisibility(View.GONE);
			}

			// Reset on every bind because rows are recycled; only video items turn it back on
			// below.
			holder.imgPlayICON.setVisibility(View.GONE);
			holder.txtName.setText(fileItem.getName());
			holder.txtDate.setText(fileItem.getDateString());

			if (fileItem.getFolderPrivate().equals("1"))
				holder.imgFolderPrivate.setVisibility(View.VISIBLE);
			else
				holder.imgFolderPrivate.setVisibility(View.GONE);
			if (fileItem.getPrivate().equals("1"))
				holder.imgPrivate.setVisibility(View.VISIBLE);
			else
				holder.imgPrivate.setVisibility(View.GONE);
			// While flinging, every row shows the empty placeholder and nothing is decoded, read
			// from disk or queued.
			if (!mIsFling) {
				// The type string is parsed as a number: 0 is a folder, 1 to 3 are media with
				// thumbnails, 4 to 9 are document kinds, and anything else gets the generic
				// document icon.
				switch (Integer.valueOf(fileItem.getType())) {
				case 0:
					holder.imgICON.setImageResource(R.drawable.sandisk_folder);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				case 1:
				case 2:
				case 3:
					if (fileItem.getType().equals(String.valueOf(FileManager.FILE_TYPE_VIDEO))) {
						holder.imgPlayICON.setVisibility(View.VISIBLE);
					}
					Bitmap cachedIcon;
					// Locked because the background task inserts into and evicts from this map.
					synchronized (mIcons) {
						cachedIcon = mIcons.get(fileItem.getPath());
					}
					if (cachedIcon != null) {
						holder.imgICON.setImageBitmap(cachedIcon);
						holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					} else {
						File thumbnail_local_file = null;
						// The disk cache file is named by the item's MD5, so a thumbnail written
						// for any earlier list is reused here.
						if (FileManager.hasExternalStoragePrivatePicture(
								mContext, fileItem.getMD5())) {
							thumbnail_local_file = FileManager
									.getExternalStoragePrivatePicture(mContext,
											fileItem.getMD5());
						} else if (!mIsScroll) {
							// Only queued when not scrolling; while scrolling the row falls back
							// to the generic icon until the redraw when scrolling stops.
							loadAllIconsTask.put(fileItem);
							Log.i("LoadAllIconsTask",
									"Put : " + String.valueOf(position));
						}

						if (thumbnail_local_file != null
								&& thumbnail_local_file.length() > 0) {
							holder.imgICON.setImageURI(Uri
									.fromFile(thumbnail_local_file));
							holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
							SOURCE_TYPE source_type;
							// Locations "2" and "3" count as local media, everything else as the
							// remote source, matching the split in setCache.
							if (fileItem.getLocation().equals("2")
									|| fileItem.getLocation().equals("3")) {
								source_type = SOURCE_TYPE.LOCAL;
							} else {
								source_type = SOURCE_TYPE.SCOTTI;
							}
							// Records a cache hit for this path in the thumbnail database.
							mThumbnailCacheDB.access_cache(source_type,
									fileItem.getPath());
						} else {
							// No thumbnail yet, so the item's generated resource id stands in
							// until the task finishes.
							holder.imgICON.setImageResource(fileItem
									.getThumbGenID());
							holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
						}
					}
					break;
				case 4:
					holder.imgICON.setImageResource(R.drawable.sandisk_document);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				case 5:
					holder.imgICON.setImageResource(R.drawable.sandisk_word);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				case 6:
					holder.imgICON.setImageResource(R.drawable.sandisk_excel);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				case 7:
					holder.imgICON.setImageResource(R.drawable.sandisk_ppt);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				case 8:
					holder.imgICON.setImageResource(R.drawable.sandisk_pdf);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				case 9:
					holder.imgICON.setImageResource(R.drawable.sandisk_txt);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				default:
					holder.imgICON.setImageResource(R.drawable.sandisk_document);
					holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
					break;
				}
			} else {
				holder.imgICON.setImageResource(R.drawable.sandisk_thumbnail_empty);
				holder.imgICON.setScaleType(ScaleType.FIT_CENTER);
			}
		}
		return convertView;
	}
	private class LoadAllIconsTask extends AsyncTask<FileItem, Void, Void> {
		/**
		 * Caps the request queue, and sets how many walked items trigger the first early redraw.
		 */
		final int maxSize = 12;
		ArrayList<FileItem> list = new ArrayList<FileItem>();

		private void put(FileItem fileItem) {
			FilesListAdapter.this.mLock.lock();
			// Trims from the front down to maxSize before adding, so the queue holds at most 13:
			// at 13 entries one is dropped to leave 12, then the new one makes 13 again.
			while (list.size() > maxSize)
				list.remove(0); // remove oldest
			// A request already queued is not added again and does not wake a waiter.
			if (list.indexOf(fileItem) == -1) {
				list.add(fileItem);
				FilesListAdapter.this.mCondition.signalAll();
			}
			FilesListAdapter.this.mLock.unlock();
		}

		private FileItem take(int timeout_ms) {
			FilesListAdapter.this.mLock.lock();
			FileItem ret = null;
			// Waits only when the queue is empty and a positive timeout is given; every caller
			// here passes 0, so take returns at once.
			if (list.isEmpty() && timeout_ms > 0) {
				try {
					FilesListAdapter.this.mCondition
							.awaitNanos(timeout_ms * 1000);
				} catch (InterruptedException e) {
					Log.e("take_InterruptedException", e.getMessage(), e);
				}
			}
			if (list.size() > 0) {
				// Takes the newest request first, so the rows the user most recently scrolled to
				// are served before older ones.
				ret = list.get(list.size() - 1);
				list.remove(list.size() - 1);
			}
			FilesListAdapter.this.mLock.unlock();
			return ret;
		}
		private boolean setCache(FileItem fileItem, boolean isMCache)
		{
			boolean isUpdate = false;
			// Only media types 1 to 3 get thumbnails; others, and items already on disk, return
			// false without work.
			if ((Integer.valueOf(fileItem.getType()) == 1 || Integer
					.valueOf(fileItem.getType()) == 2) 
					|| (Integer
							.valueOf(fileItem.getType()) == 3)) 
			{
				if (!FileManager.hasExternalStoragePrivatePicture(
						mContext, fileItem.getMD5())) 
				{
					Bitmap thumbnail_bitmap = null;
					String thumbnail_cache_file = "";
					SOURCE_TYPE source_type;
					Log.i("LoadAllIconsTask",
							"path : " + fileItem.getPath());
					// Local media is decoded through the content resolver by kind; other locations
					// are fetched with NimbusAPI. Both are sized to Dimension.imageCacheSize.
					if (fileItem.getLocation().equals("2") || fileItem.getLocation().equals("3")) 
					{
						if (fileItem.getType().equals(
								String.valueOf(FileManager.FILE_TYPE_PHOTO))) 
							thumbnail_bitmap = BitmapUtil.getImageQuery(mContext,
									mContext.getContentResolver(), fileItem.getPath(),Dimension.imageCacheSize);
						else if (fileItem.getType().equals(
								String.valueOf(FileManager.FILE_TYPE_AUDIO))) 
							thumbnail_bitmap = BitmapUtil.getAudioQuery(
									mContext.getContentResolver(),fileItem.getPath(),Dimension.imageCacheSize);
						else if (fileItem.getType().equals(
								String.valueOf(FileManager.FILE_TYPE_VIDEO))) 
							thumbnail_bitmap = BitmapUtil.getVideoQuery(mContext,
									mContext.getContentResolver(),fileItem.getPath(),Dimension.imageCacheSize);
						source_type = SOURCE_TYPE.LOCAL;
					} 
					else 
					{
						thumbnail_bitmap = NimbusAPI.getThumbnail(mContext,fileItem.getPath(),Dimension.imageCacheSize);
						source_type = SOURCE_TYPE.SCOTTI;
					}
					if (thumbnail_bitmap != null) 
					{
						// Every generated bitmap is written to the MD5-named private file, whether
						// or not it also goes into memory.
						thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext,fileItem.getMD5(), thumbnail_bitmap);
						if (isMCache) 
						{
							synchronized (mIcons) {
							// Eviction example: after 51 inserts mNo is 51, so the next insert
							// resets it to 0 and replaces the path in slot 0, the next one slot 1,
							// and so on, holding the map near 51 bitmaps.
							if (((mIcons.size() + 1) > 50)
									|| (mNo > 50)) 
							{
								if (mNo > 50) 
									mNo = 0;
								mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
								mIconsNo.remove(String.valueOf(mNo));
							}
							mIcons.put(fileItem.getPath(), thumbnail_bitmap);
							mIconsNo.put(String.valueOf(mNo++), fileItem.getPath());
							}
							isUpdate = true;
						}
					}
					// The database entry is added only after a cache file path came back from the
					// write.
					if (!thumbnail_cache_file.equals("")) {
						mThumbnailCacheDB.insert_cache(source_type,
								fileItem.getPath(), thumbnail_cache_file);
						isUpdate = true;
					}
				}
			}
			return isUpdate;
		}
		private void getThumbnailForHighPriority(int timeout_ms) {
			boolean isUpdate = false;
			// Drains the queue until it is empty or the task is cancelled; with timeout 0 an empty
			// queue ends the loop at once.
			while (true) {
				FileItem fileItem = take(timeout_ms);
				if (fileItem == null || isCancelled()) {
					break;
				}
				// On-screen requests run at normal priority; the caller drops back to low priority
				// afterwards.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if (isCancelled()) {
					break;
				}
				if(setCache(fileItem, true))
					isUpdate = true;
			}

			// One redraw per drain, not one per thumbnail, when anything was cached in memory or
			// the database.
			if (isUpdate) {
				publishProgress();
			}
		}
		@Override
		protected Void doInBackground(FileItem... params) 
		{
			// The walk over every item runs at low priority so it yields to the UI and to
			// on-screen requests.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);
			int count = 0;
			for (FileItem fileItem : params) 
			{
				if (isCancelled()) {
					return null;
				}
				// While paused the walk polls every second, still ending promptly on cancel or
				// interrupt.
				while(mIsPause)
				{
					if (isCancelled()) {
						return null;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return null;
					}
				}
				// Pending on-screen requests are served before each walked item, so visible rows
				// do not wait for the whole list.
				getThumbnailForHighPriority(0);
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);
				// The walk caches to disk only, keeping the bounded memory map for rows that were
				// actually shown.
				setCache(fileItem, false);
				// Redraws once when the 12th item has been processed so the first screen fills
				// early, then once more after the walk.
				if (count < maxSize) {
					count++;
					if (count == maxSize) {
						publishProgress();
					}
				}
			}

			publishProgress();

			// After the walk the task keeps serving on-screen requests every second and ends only
			// when cancelled or interrupted, normally by cancelTask or the next setList.
			while (!isCancelled()) 
			{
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
			// Runs on the UI thread; the redraw makes getView find the new bitmaps in memory or on
			// disk.
			FilesListAdapter.this.notifyDataSetChanged();
			Log.i("updateList", "onProgressUpdate");
		}
		@Override
		protected void onPostExecute(Void result) {
			System.gc();
		}
	}
}
