/*
 * Adapter for an album grid where each row shows a stack of thumbnails, a caption with album name
 * and size, and a checkbox in upload mode. getView looks for each thumbnail first in an in-memory
 * bitmap map, then in private external storage, and otherwise queues the album to a background
 * task. setList swaps the list, cancels any running task and starts a new one. The new task walks
 * every album to fill the disk cache at low priority, but first serves queued requests, which also
 * fill the memory map. The task refreshes rows through publishProgress, which calls updateList on
 * the UI thread; mIcons is shared with that thread and guarded by synchronizing on itself.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.component.stackview.PhotoStackView;
import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.photo.PhotoUtil;
import com.valtalix.scotti.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoAlbumAdapter extends BaseAdapter {
	/**
	 * Guards the task's request list; both put and take hold it.
	 */
	private final Lock mLock = new ReentrantLock();
	private final Condition mCondition = mLock.newCondition();
	
	private ArrayList<GalleryAlbum> mList = new ArrayList<GalleryAlbum>();
	/**
	 * Icon path to decoded bitmap, written by the worker and read in getView.
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	/**
	 * Slot number, as a string, to the icon path stored in that slot, so setCache can evict by
	 * slot; mNo is the next slot.
	 */
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	private Context mContext;
	private LoadAllIconsTask loadAllIconsTask;
	private int mNo=0;
	/**
	 * While true, getView does not queue cache misses.
	 */
	private boolean mIsScroll=false;
	private boolean mIsFling=false;
	private boolean mIsUpload=false;
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;
	/**
	 * Read by the worker thread, which sleeps while it is set.
	 */
	private boolean mIsPause = false;
	
	public PhotoAlbumAdapter(Context context){
		mContext = context;
		// The application object must be a GlobalVariable, or this cast throws.
		GlobalVariable gv = (GlobalVariable) mContext.getApplicationContext();
		mThumbnailCacheDB = gv.mCacheDB;
	}
	
	public void updateList() {
		notifyDataSetChanged();
		Log.i("updateList", "notifyDataSetChanged");
	}
	
	/**
	 * A cancelled task also meets the pause flag, and its sleep loop returns once it sees the
	 * cancellation.
	 */
	public void cancelTask() {
		if (loadAllIconsTask!=null) {
			if (loadAllIconsTask.getStatus()!=AsyncTask.Status.FINISHED) {
				loadAllIconsTask.cancel(true);
				setPause(true);
			}			
		}
	}
	
	@SuppressLint("NewApi")
	public void setList(ArrayList<GalleryAlbum> list) {
		mList = list;
		updateList();
		Log.i("updateList", "setList");
		cancelTask();
		loadAllIconsTask = new LoadAllIconsTask();
		// The array is a snapshot, so later changes to mList do not reach this task; from API 11
		// the thread pool lets it run alongside other AsyncTasks instead of queuing behind them.
		if (Build.VERSION.SDK_INT<11)
			loadAllIconsTask.execute(list.toArray(new GalleryAlbum[0]));
		else
			loadAllIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list.toArray(new GalleryAlbum[0]));
		// Cleared only after the new task exists, undoing the pause set by cancelTask.
		setPause(false);
	}
	public ArrayList<GalleryAlbum> getList() {
		return mList;
	}		
	
	public void setUploadFlag(boolean isUpload) {
		mIsUpload = isUpload;
		updateList();
	}
	
	public void setScrollFlag(boolean isScroll) {
		mIsScroll = isScroll;
		// When scrolling stops, the refresh reruns getView, which now queues the misses skipped
		// during the scroll.
		if (!mIsScroll) {
			updateList();
		}
	}
	
	public void setFlingFlag(boolean isFling) {
		mIsFling = isFling;
	}
	
	/**
	 * pos must be a valid index; getView treats "1" as checked.
	 */
	public void setCheckFlag(int pos, String isCheck) {		
		mList.get(pos).setAlbumCheck(isCheck);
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_album_item, null);
			holder.groupIcon = (PhotoStackView) convertView.findViewById(R.id.group_Photos);
			holder.imgCheck = (ImageView) convertView.findViewById(R.id.img_Check);
			holder.txtAlbumName = (TextView) convertView.findViewById(R.id.txt_Photos);
			// Sizes are applied only when a row is inflated, since recycled rows keep them.
			holder.groupIcon.setImageSize(mContext, PhotoUtil.albumSize);
			holder.imgCheck.setLayoutParams(new LinearLayout.LayoutParams(PhotoUtil.checkboxSize, PhotoUtil.checkboxSize));
			holder.txtAlbumName.setTextSize(PhotoUtil.fontSize);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final GalleryAlbum item = mList.get(position);
		if (mIsUpload) {
			holder.imgCheck.setVisibility(View.VISIBLE);
			if (item.getAlbumCheck().equals("1"))
				holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_checked);
			else
				holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else
			holder.imgCheck.setVisibility(View.GONE);
		
		String strTotal = mContext.getString(R.string.allphotos_album_name_size);
		holder.txtAlbumName.setText(String.format(strTotal, item.getAlbumName(), item.getAlbumSize()));
		
		if (!mIsFling) {
			// Index 0 fills the center and clears bottom and top, so an album with one icon path
			// shows only the center, while paths 1 and 2 refill bottom and top.
			for (int i=0; i<item.getIconPath().length; i++) {
				Bitmap icon;
				synchronized (mIcons) {
					icon = mIcons.get(item.getIconPath()[i]);
				}
				// Check if the memory cache has the picture
				if (icon==null) {
					File thumbnailFile = null;
					
					// The disk file is keyed by the MD5 at the same index, so getMD5 must be at
					// least as long as getIconPath.
					if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5()[i])) {
						thumbnailFile = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5()[i]);
					} else{
						if (!mIsScroll) {
							loadAllIconsTask.put(item);
							Log.w("LoadAllIconsTask", "Put : "+String.valueOf(position));	
						}
					}
					
					// An empty file counts as a miss.
					if (thumbnailFile!=null && thumbnailFile.length()>0) {
						if (i==0) {
							holder.groupIcon.setImageCenter(Uri.fromFile(thumbnailFile));
							holder.groupIcon.setImageBottom(null);
							holder.groupIcon.setImageTop(null);
						} else if (i==1)
							holder.groupIcon.setImageBottom(Uri.fromFile(thumbnailFile), true);
						else if (i==2)
							holder.groupIcon.setImageTop(Uri.fromFile(thumbnailFile), true);
						
						// record the access in the thumbnail cache
						CThumbnailDBCacheDB.SOURCE_TYPE source_type;
						// Locations "2" and "3" are local media, as in setCache.
						if (item.getLocation().equals("2") || item.getLocation().equals("3")){
							source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
						}
						else{
							source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
						}
						mThumbnailCacheDB.access_cache(source_type, item.getIconPath()[i]);
					} else {
						if (i==0){
							// A miss shows the placeholder keyed by getThumbGenID.
							holder.groupIcon.setImageCenter(null, item.getThumbGenID());
							holder.groupIcon.setImageBottom(null);
							holder.groupIcon.setImageTop(null);
						} else if (i==1)
							holder.groupIcon.setImageBottom(null);
						else if (i==2)
							holder.groupIcon.setImageTop(null);
					}
				} else {
					if (i==0) {
						holder.groupIcon.setImageCenter(icon, item.getThumbGenID());
						holder.groupIcon.setImageBottom(null);
						holder.groupIcon.setImageTop(null);
					} else if (i==1)
						holder.groupIcon.setImageBottom(icon);
					else if (i==2)
						holder.groupIcon.setImageTop(icon);
				}
			}
		}
		else {
			// During a fling no lookups are done; every row shows the empty thumbnail.
			holder.groupIcon.setImageCenter(R.drawable.sandisk_thumbnail_empty);
			holder.groupIcon.setImageBottom(null);
			holder.groupIcon.setImageTop(null);
		}
		return convertView;
	}

	private class ViewHolder {
		PhotoStackView groupIcon;
		ImageView imgCheck;
		TextView txtAlbumName;
	}
	
	private class LoadAllIconsTask extends AsyncTask<GalleryAlbum, Void, Void> {		
		/**
		 * Requests are kept newest-last; adding a sixteenth drops the oldest at index 0, and an
		 * album already present is not added again.
		 */
		final int maxSize = 15;
		ArrayList<GalleryAlbum> list = new ArrayList<GalleryAlbum>();
		
		private void put(GalleryAlbum item)
		{
			mLock.lock();
			if (list.indexOf(item) == -1){
				list.add(item);
			}
			
			while (list.size()>maxSize)
				list.remove(0);

			mLock.unlock();	
		}
		
		/**
		 * Waits only when the list is empty and timeout_ms is positive; doInBackground passes 0,
		 * so it returns null at once when nothing is queued.
		 */
		private GalleryAlbum take(int timeout_ms)
		{
			mLock.lock();
			try{	
				if ((list.isEmpty()) && (timeout_ms>0))
					mCondition.awaitNanos(timeout_ms*1000);
			}catch(InterruptedException e){
				Log.e("take_InterruptedException", e.getMessage(), e);
			}
			
			GalleryAlbum item = null;
			if (list.size()>0){
				item = list.get(list.size()-1); // Remove the newest request first
				list.remove(list.size()-1); 
			}
			mLock.unlock();
			return item;
		}
		
		/**
		 * Loads each icon through the content resolver for local albums or by URL otherwise,
		 * writes it to disk under its MD5 and records it in the cache DB; returns true if any file
		 * path was produced.
		 */
		private boolean setCache(GalleryAlbum item, boolean isMCache)
		{
			boolean isUpdate = false;
			for (int i=0; i<item.getIconPath().length; i++) {
				String thumbnail_cache_file = "";
				Bitmap bitmap = null;
				CThumbnailDBCacheDB.SOURCE_TYPE source_type;
				if (item.getLocation().equals("2") || item.getLocation().equals("3")){
					bitmap = BitmapUtil.getImageQuery(mContext, mContext.getContentResolver(), item.getIconPath()[i], Dimension.imageCacheSize);
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
				}else{
					bitmap = BitmapUtil.getUrlBitmap(mContext, item.getIconPath()[i], Dimension.imageCacheSize, Dimension.imageCacheSize, true);
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				}
				
				if (bitmap!=null){
					thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5()[i], bitmap);
					
					if (isMCache) {
						synchronized (mIcons) {
							// When the map is full or the counter has passed 50, the entry
							// recorded under the current slot is removed before the new bitmap
							// takes that slot; the counter resets to 0 once it exceeds 50.
							if (mIcons.size()+1>50 || mNo>50) {
								if (mNo>50)
									mNo = 0;
								mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
								mIconsNo.remove(String.valueOf(mNo));
							}
							mIcons.put(item.getIconPath()[i], bitmap);
							mIconsNo.put(String.valueOf(mNo++), item.getIconPath()[i]);
						}
					}
				}
							
				// Stays empty when no bitmap was loaded, so nothing is recorded.
				if (!thumbnail_cache_file.equals("")){
					mThumbnailCacheDB.insert_cache(source_type, item.getIconPath()[i], thumbnail_cache_file);
					isUpdate = true;
				}
			}
			return isUpdate;
		}
		
		/**
		 * Drains queued requests until the list is empty or the task is cancelled, then issues a
		 * single refresh if anything was cached.
		 */
		private void getThumbnailForHighPriority(int timeout_ms)
		{							
			boolean isUpdate = false;
			do
			{
				GalleryAlbum item = take(timeout_ms);
				if (item!=null){
					if (!isCancelled()){
						// Requests come from visible rows, so they run above the background pass's
						// priority 2.
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
						
						if (isCancelled())
							break;
						if (setCache(item, true))
							isUpdate = true;
					}else{
						break;
					}
				}else{
					break;
				}
			}while(true);
			
			if (isUpdate){			
				publishProgress();
			}
		}		
		
		@Override
		protected Void doInBackground(GalleryAlbum... params) {			
			Thread.currentThread().setPriority(2);
			
			// Counts the first 15 albums and refreshes once when the count reaches 15; a list of
			// 10 albums never triggers this refresh.
			int top = 0; // Notify photo list to update thumbnail after first non-cache display
			for (GalleryAlbum item : params) {
				if (isCancelled()){
					break;					
				}
				
				// Polls once a second, and a cancellation during the pause ends the task.
				while(mIsPause){ // pause flag set
					// suspend current thread
					if (isCancelled()){
						return null;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Queued visible-row requests are served before each background album.
				getThumbnailForHighPriority(0);

				Thread.currentThread().setPriority(2);
				// The background pass fills only the disk cache, not the memory map.
				setCache(item, false);
				
				if(top<15){
					top++;
					if(top>=15){
						publishProgress();
					}
				}
			}			
			return null;
		}
		
		/**
		 * Runs on the UI thread, where notifyDataSetChanged is allowed.
		 */
		protected void onProgressUpdate(Void... progress) {			
			super.onProgressUpdate(progress);
			updateList();
			Log.i("updateList", "onProgressUpdate");
		}		
		
		/**
		 * AsyncTask skips this callback for a cancelled task.
		 */
		protected void onPostExecute(Void result) {
			System.gc();
		}		
	}
}
