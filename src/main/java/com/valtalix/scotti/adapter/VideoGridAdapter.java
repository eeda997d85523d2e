/*
 * Shows video items in a grid of square cells with a title, a duration, an optional upload
 * checkbox and a thumbnail, and fills in thumbnails with a background task. setList starts a
 * LoadAllIconsTask that walks every item at low priority, writing thumbnails to storage keyed by
 * MD5 and recording them in the shared cache database. getView queues cells it cannot yet show,
 * and the task serves those first and keeps them in a bounded in-memory map. Progress updates
 * redraw the grid.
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
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.video.VideoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoGridAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * Guards the task's request queue, which getView fills on the UI thread and the background
     * thread drains.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    
    private ArrayList<VideoItem> mList = new ArrayList<VideoItem>();

    /**
     * In-memory thumbnails keyed by video path, filled only for requests from getView. mIconsNo
     * maps a slot number, as a string, to the path stored there, so old entries can be evicted;
     * mNo is the next slot.
     */
    private HashMap<String,Bitmap> mIcons = new HashMap<String,Bitmap>();
    private HashMap<String,String> mIconsNo = new HashMap<String,String>();
    private int mNo = 0;

    /**
     * mIsScroll stops getView from queuing requests, mIsFling makes it show only the empty
     * placeholder, and mIsUpload shows the checkboxes.
     */
    private boolean mIsScroll = false;
    private boolean mIsFling = false;
    private boolean mIsUpload = false;
    
    private CThumbnailDBCacheDB mThumbnailCacheDB = null;
    private boolean mIsPause = false;
    private LoadAllIconsTask loadAllIconsTask;
    
    private static class ViewHolder {
        ImageView chkItem;
        ImageView icon;
        TextView title;
        TextView subtitle;
    }

    public VideoGridAdapter(Context c) {
        mContext = c;
    	// Takes the shared cache database from the application object, so the Context's
    	// application must be a GlobalVariable.
    	mThumbnailCacheDB = ((GlobalVariable)mContext.getApplicationContext()).mCacheDB;
    }
   
    public void updateList(){
		this.notifyDataSetChanged();
		Log.i("updateList", "notifyDataSetChanged");
    }
    
    /**
     * cancel(true) also interrupts the worker thread, so a sleep in doInBackground ends the task;
     * a finished task is left alone.
     */
    public void cancelTask(){
		if (loadAllIconsTask != null && loadAllIconsTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAllIconsTask.cancel(true);
		}
    }
  
    @SuppressLint("NewApi")
    public void setList(final ArrayList<VideoItem> mList) {
    	this.mList = mList;
    	updateList();
		Log.i("updateList", "setList");
		
		// Any task still walking the old list is cancelled first, and the new task gets an array
		// copy of the list.
		cancelTask();
		loadAllIconsTask = new LoadAllIconsTask();
	
		// From API 11 on, the thread pool executor lets this task run alongside other AsyncTasks
		// instead of queuing behind them.
		if(Build.VERSION.SDK_INT < 11) {
			loadAllIconsTask.execute(mList.toArray(new VideoItem[0]));
		} else {
			loadAllIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mList.toArray(new VideoItem[0]));
		}
    }
    
    public ArrayList<VideoItem> getList(){
        return mList;
    }
    
    public void setUploadFlag(boolean isUpload){
    	mIsUpload = isUpload;
    	updateList();
    }
    
    public void setScrollFlag(boolean isScroll){
    	mIsScroll = isScroll;
    	if(!mIsScroll) {
    		updateList();
    	}
    }
    
    public void setFlingFlag(boolean isFling) {
    	mIsFling = isFling;
    }
    
    public void setCheck(int POS, String Check){
    	mList.get(POS).setCheck(Check);
    }

    public void setPause(boolean isPause) {
    	mIsPause = isPause;
    }
    
    private class LoadAllIconsTask extends AsyncTask<VideoItem, Void, Void> {
    	final int maxSize = 15;
        ArrayList<VideoItem> list = new ArrayList<VideoItem>();
        
        /**
         * Duplicates by equals are ignored. When the queue exceeds 15 items, the oldest ones at
         * index 0 are dropped, so a 16th request pushes out the first.
         */
        private void put(VideoItem item) {
    		mLock.lock();
    		try {
    			if(list.indexOf(item) == -1)
					list.add(item);
				while(list.size() > maxSize)
					list.remove(0);
			}
			finally {
				mLock.unlock();
			}
        }
        
        /**
         * Returns the newest request from the end of the list, so the cells viewed last are served
         * first; returns null when the queue is empty. It waits only for a positive timeout, and
         * every call here passes 0.
         */
        private VideoItem take(int timeout_ms) {
            VideoItem item = null;
			mLock.lock();
			try {
				if(list.isEmpty() && timeout_ms > 0) {
					try {
						mCondition.awaitNanos(timeout_ms*1000);
					}
					catch(InterruptedException e) {
						Log.e("take_InterruptedException", e.getMessage(), e);
					}
				}
				if(list.size() > 0) {
					item = list.get(list.size()-1);
					list.remove(list.size()-1);
				}
			} finally {
    			mLock.unlock();
    		}
            return item;
        }
        
    	/**
    	 * Does nothing when a picture already exists for the MD5. Location "2" or "3" builds the
    	 * thumbnail from device media, and any other location fetches it through NimbusAPI.
    	 * Returns true when something new was stored, which triggers a redraw.
    	 */
    	private boolean setCache(VideoItem item, boolean isMCache) {
    		boolean isUpload = false;
    		if (! FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
	    		Log.i("LoadAllIconsTask", "path : " + item.getPath());
				
	    		Bitmap bitmap = null;
				CThumbnailDBCacheDB.SOURCE_TYPE source_id = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				String thumbnail_cache_file = "";
				if(item.getLocation().equals("2") || item.getLocation().equals("3")) {
					bitmap = BitmapUtil.getVideoQuery(mContext, mContext.getContentResolver(), item.getPath(), Dimension.imageCacheSize);
					source_id = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
				}else {
					bitmap = NimbusAPI.getThumbnail(mContext, item.getPath(), Dimension.imageCacheSize);
					source_id = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				}
	    		       				
	    		if(bitmap != null) {
					thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), bitmap);
					
					if(isMCache) { // Local cache for front screen
						synchronized (mIcons) {
						// Once the map would exceed 50 entries or mNo passes 50, the entry at slot
						// mNo is removed, and mNo wraps to 0 first if it is above 50. For example,
						// with mNo at 51 it becomes 0, slot "0"'s bitmap is dropped, the new one
						// takes slot 0 and mNo becomes 1.
						if(( (mIcons.size()+1) > 50) || (mNo > 50)) {
							if(mNo > 50) mNo = 0;
							
							mIcons.remove(mIconsNo.get(mNo+""));
							mIconsNo.remove(mNo+"");
						}
						
						mIcons.put(item.getPath(), bitmap);
						mIconsNo.put((mNo++)+"", item.getPath());   
						
						}
						isUpload = true;
					}
				}
				
		        if(!thumbnail_cache_file.equals("")) {
		        	mThumbnailCacheDB.insert_cache(source_id, item.getPath(), thumbnail_cache_file);
		        	isUpload = true;
		        }
    		}
    		return isUpload;
    	}
    	
    	/**
    	 * Drains the request queue at normal priority and publishes a single redraw at the end if
    	 * any thumbnail was added.
    	 */
    	private void getThumbnailForHighPriority(int timeout_ms) {
    		boolean isUpdate = false;
    		for(;;) {
    			VideoItem getItem = take(timeout_ms);
      	    	if(getItem == null || isCancelled()) 
      	    		break; 
      	    	
      	    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      	    	if(isCancelled()) 
      	    		break; 
			    	
				if(setCache(getItem, true))
					isUpdate = true;
    		}
    		
    		if(isUpdate)
    			publishProgress();
    	}

    	@Override
    	protected Void doInBackground(VideoItem... params) {
    		// Priority 2 keeps the full-list walk below the UI thread. getThumbnailForHighPriority
    		// raises the priority, so it is reset after each queue pass.
    		Thread.currentThread().setPriority(2);
    		int max = 0;
    		for(VideoItem item: params) {
    			if(isCancelled()) return null;
    			while(mIsPause) {
    				if(isCancelled()) return null;
    				try { Thread.sleep(1000); } catch(InterruptedException e) { return null; }
    			}
    			// Visible-cell requests are served before each list item, so the screen fills
    			// ahead of the sequential walk.
    			getThumbnailForHighPriority(0);
    			
    			Thread.currentThread().setPriority(2);
				setCache(item, false);
    			
    			// max stops counting at 15, so the grid is redrawn once after the first 15 items;
    			// later items skip the increment.
    			if((max < maxSize ) && (++max == maxSize))
    				publishProgress();
    		}
    		
			publishProgress();
    		
			// After the walk, the task polls the queue every second until it is cancelled or
			// interrupted, so cells scrolled into view later still get thumbnails.
			for(;;) {
    			if(isCancelled()) return null;
    			
    			getThumbnailForHighPriority(0);
    			
    			try { Thread.sleep(1000); } catch(InterruptedException e) { return null; }
    		}
    	}
    	
        @Override
        protected void onProgressUpdate(Void... values) {
          super.onProgressUpdate(values);
          	updateList();
			Log.i("updateList", "onProgressUpdate");
        }

        @Override
        protected void onPostExecute(Void result) {
        	System.gc();
        }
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
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        if(convertView == null) {
        	holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.video_grid_item, null);
            holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
            holder.icon = (ImageView) convertView.findViewById(R.id.grid_item_thumb_image);
            holder.title = (TextView) convertView.findViewById(R.id.grid_item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.grid_item_subtitle);
            convertView.setLayoutParams(new AbsListView.LayoutParams(VideoUtil.gridSize, VideoUtil.gridSize));
			convertView.setTag(holder);
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        
        VideoItem item = mList.get(position);
		
        if(mIsUpload)
			holder.chkItem.setVisibility(View.VISIBLE);
		else
			holder.chkItem.setVisibility(View.GONE);
          	
		if(item.getCheck().equals("1"))
			holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
		else
			holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
		
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getDuration());
        
        // Lookup order is the memory map, then the picture file for the MD5, then the item's own
        // placeholder resource while a request is queued.
        if(!mIsFling) {
        	Bitmap cachedIcon;
        	synchronized (mIcons) {
        		cachedIcon = mIcons.get(item.getPath());
        	}
        	if(cachedIcon != null) {
        		holder.icon.setImageBitmap(cachedIcon);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	}
        	else {	
        		File mFile = null;
	            if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
	            	mFile = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
	    		}
	            else {
					// No requests are queued while scrolling; put relies on setList having created
					// loadAllIconsTask.
					if (!mIsScroll) {
						// Set task to get thumbnail to cache
						loadAllIconsTask.put(item);
						Log.i("LoadAllIconsTask", "Put : " + position);
					}
	            }

	            if (mFile != null && mFile.length() > 0) {
	            	holder.icon.setImageURI(Uri.fromFile(mFile));
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            	CThumbnailDBCacheDB.SOURCE_TYPE source_id = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
	    			if (item.getLocation().equals("2") || item.getLocation().equals("3")) source_id = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
	    			// Showing a thumbnail from disk also records an access in the database, using
	    			// the same location rule as setCache.
	    			mThumbnailCacheDB.access_cache(source_id, item.getPath());
	            }
	    		else {
	    			holder.icon.setImageResource(item.getThumbGenID());
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		}
        	}
        }
        else {
    		holder.icon.setImageResource(R.drawable.sandisk_thumbnail_empty);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return convertView;
    }
   
}
