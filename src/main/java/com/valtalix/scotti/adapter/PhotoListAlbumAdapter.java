/*
 * Backs an album list in which each row shows an album's name, photo count, an optional upload
 * checkbox and a cover thumbnail. One background task per list walks every album, writing missing
 * thumbnails to private external storage and to the thumbnail cache database. Between albums it
 * serves a small queue of albums that getView found uncached while on screen. Bitmaps loaded for
 * that queue go into a bounded in-memory map that getView reads first. setList starts the task,
 * the flag setters feed it scroll, fling and pause state, and cancelTask stops it.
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
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoListAlbumAdapter extends BaseAdapter {
    /**
     * mLock guards the loader's request queue; only the task's put and take use it.
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    private ArrayList<GalleryList> mList = new ArrayList<GalleryList>();
    /**
     * Cover bitmaps keyed by icon path, filled only for queued requests and read by getView; every
     * access is synchronized on this map.
     */
    private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
    /**
     * Maps a slot number, as a string, to the icon path stored in that slot, so setCache can evict
     * the entry whose slot is about to be reused; mNo is the next slot.
     */
    private HashMap<String, String> mIconsNo = new HashMap<String, String>();
    private int mNo = 0;
    /**
     * While true, getView does not queue missing covers.
     */
    private boolean mIsScroll = false;
    /**
     * While true, getView skips cover lookup and shows a fixed placeholder.
     */
    private boolean mIsFling = false;
    private boolean mIsUpload = false;
    private CThumbnailDBCacheDB mThumbnailCacheDB = null;
    /**
     * Read by the loader between albums; while true it sleeps in one-second steps instead of
     * caching.
     */
    private boolean mIsPause = false;
    private LoadAllIconsTask loadAllIconsTask;
    private Context mContext;

    public PhotoListAlbumAdapter(Context context) {
        mContext = context;
        mThumbnailCacheDB = ((GlobalVariable) context.getApplicationContext()).mCacheDB;
    }

    /**
     * Cancels with interruption, so a loader sleeping in doInBackground gets InterruptedException
     * and returns; a finished or never-started task is left alone.
     */
    public void cancelTask() {
        if (loadAllIconsTask != null && loadAllIconsTask.getStatus() != LoadAllIconsTask.Status.FINISHED) {
            loadAllIconsTask.cancel(true);
        }
    }

    @SuppressLint("NewApi")
    public void setList(ArrayList<GalleryList> list) {
        // The old task is cancelled first so only the newest list's loader keeps running, and the
        // new task gets an array built from the list at this moment.
        mList = list;

        cancelTask();
        loadAllIconsTask = new LoadAllIconsTask();
        // From API 11 execute runs tasks one at a time, so the thread pool is named to keep this
        // long-running loader from blocking other AsyncTasks.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            loadAllIconsTask.execute(list.toArray(new GalleryList[0]));
        } else {
            loadAllIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list.toArray(new GalleryList[0]));
        }
    }

    public ArrayList<GalleryList> getList() {
        return mList;
    }

    public void setUploadFlag(boolean flag) {
        mIsUpload = flag;
        // Redraws at once so every visible row shows or hides its checkbox.
        notifyDataSetChanged();
    }

    public void setScrollFlag(boolean flag) {
        mIsScroll = flag;
        // Redraws only when scrolling stops, so rows that were not queued during the scroll get
        // another getView that queues them.
        if (!mIsScroll) {
            notifyDataSetChanged();
        }
    }

    public void setFlingFlag(boolean flag) {
        // No redraw here; covers load again on the next getView after the flag clears.
        mIsFling = flag;
    }

    /**
     * Changes only the item's stored state; the caller must redraw to show the new checkbox image.
     */
    public void setCheckFlag(int position, String flag) {
        GalleryList item = mList.get(position);
        item.setAlbumCheck(flag);
    }

    public void setPause(boolean flag) {
        mIsPause = flag;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Returns the position rather than the GalleryList; getList gives the items.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        File file = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_list_album_item, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_Photo);
            holder.imgCheck = (ImageView) convertView.findViewById(R.id.img_Check);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_Name);
            holder.txtSize = (TextView) convertView.findViewById(R.id.txt_Size);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Skips a position past a list shortened since the last count; such a row keeps whatever
        // its recycled view last showed.
        if (mList.size() > position) {
            GalleryList item = mList.get(position);

            if (mIsUpload) {
                holder.imgCheck.setVisibility(View.VISIBLE);
                // A value of "1" shows the checked box; any other value shows the normal one.
                if (item.getAlbumCheck().equals("1"))
                    holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_checked);
                else
                    holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_normal);
            } else
                holder.imgCheck.setVisibility(View.GONE);

            holder.txtName.setText(item.getAlbumName());
            String strTotal = mContext.getString(R.string.allphotos_album_file_size);
            holder.txtSize.setText(String.format(strTotal, item.getAlbumSize(), mContext.getString(R.string.allphotos_photos_l)));

            // Lookup order is the in-memory map, then the thumbnail file named by the album's MD5,
            // then the getThumbGenID placeholder; a miss in both caches queues the album unless
            // scrolling.
            if (!mIsFling) {
                Bitmap icon;
                synchronized (mIcons) {
                    icon = mIcons.get(item.getIconPath());
                }
                if (icon != null) {
                    holder.imgIcon.setImageBitmap(icon);
                    holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5()))
                        file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
                    else {
                        if (!mIsScroll) {
                            loadAllIconsTask.put(item);
                            Log.i("LoadAllIconsTask", "Put : " + String.valueOf(position));
                        }
                    }

                    // A zero-length file counts as missing and falls back to the placeholder.
                    if (file != null && file.length() > 0) {
                        holder.imgIcon.setImageURI(Uri.fromFile(file));
                        holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        CThumbnailDBCacheDB.SOURCE_TYPE src_type;
                        // Location "2" or "3" is recorded as a LOCAL source and any other as
                        // SCOTTI, matching how setCache fetched it.
                        if (item.getLocation().equals("2") || item.getLocation().equals("3"))
                            src_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
                        else
                            src_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
                        mThumbnailCacheDB.access_cache(src_type, item.getIconPath());
                    } else {
                        holder.imgIcon.setImageResource(item.getThumbGenID());
                        holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            } else {
                holder.imgIcon.setImageResource(R.drawable.sandisk_thumbnail_empty_video);
                holder.imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        public ImageView imgIcon;
        public ImageView imgCheck;
        public TextView txtName;
        public TextView txtSize;
    }

    /**
     * Caches covers for every album in order at low thread priority, then polls its request queue
     * once a second until cancelled.
     */
    private class LoadAllIconsTask extends AsyncTask<GalleryList, Void, Void> {
        /**
         * Caps the queue and also sets how many albums the first pass caches before its early
         * redraw.
         */
        final int maxSize = 15;
        ArrayList<GalleryList> list = new ArrayList<GalleryList>();

        private LoadAllIconsTask() {

        }

        // Bounded queue: the newest request is taken first, the oldest is dropped beyond maxSize
        void put(GalleryList item) {
            mLock.lock();
            // An album already queued, by equals, is not added twice. Example: with 15 queued, a
            // 16th put drops the entry at index 0, the oldest.
            if (list.indexOf(item) == -1)
                list.add(item);
            while (list.size() > maxSize)
                list.remove(0);
            mLock.unlock();
        }

        /**
         * Callers in this class pass 0, so take never waits and returns null at once when the
         * queue is empty.
         */
        GalleryList take(final int timeout_ms) {
            mLock.lock();
            if (list.isEmpty() && timeout_ms > 0) {
                try {
                    mCondition.awaitNanos(timeout_ms * 1000);
                } catch (InterruptedException e) {
                    Log.e("take_InterruptedException", e.getMessage(), e);
                }
            }
            GalleryList result = null;
            if (list.size() > 0) {
                result = list.get(list.size() - 1);
                list.remove(list.size() - 1);
            }
            mLock.unlock();
            return result;
        }

        /**
         * Does nothing when the MD5-named thumbnail file already exists. Otherwise it fetches a
         * bitmap sized by Dimension.imageCacheSize, writes it to private storage and records that
         * file in the cache database; with update set it also stores the bitmap in mIcons. Returns
         * true if mIcons or the database changed.
         */
        private boolean setCache(GalleryList item, boolean update) {
            boolean c = false;

            if (!FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
                Log.i("LoadAllIconsTask", "path : " + item.getIconPath());
                Bitmap img = null;
                String thumbnail_cache_file = "";
                CThumbnailDBCacheDB.SOURCE_TYPE src_type;
                // Location "2" or "3" is read through the content resolver, any other location by
                // URL.
                if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
                    img = BitmapUtil.getImageQuery(mContext, mContext.getContentResolver(), item.getIconPath(), Dimension.imageCacheSize);
                    src_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
                } else {
                    img = BitmapUtil.getUrlBitmap(mContext, item.getIconPath(), Dimension.imageCacheSize, Dimension.imageCacheSize, true);
                    src_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
                }

                if (img != null) {
                    thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), img);

                    if (update) {
                        synchronized (mIcons) {
                            // Slot numbers wrap to 0 after 50, and the path last stored under the
                            // slot about to be reused is removed first, so older covers are
                            // replaced before newer ones.
                            if (mIcons.size() + 1 > 50 || mNo > 50) {
                                if (mNo > 50)
                                    mNo = 0;
                                mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
                                mIconsNo.remove(String.valueOf(mNo));
                            }
                            mIcons.put(item.getIconPath(), img);
                            mIconsNo.put(String.valueOf(mNo++), item.getIconPath());
                        }
                        c = true;
                    }
                }

                // The file name stays empty when the fetch returned null, so no database row is
                // written then.
                if (!thumbnail_cache_file.equals("")) {
                    mThumbnailCacheDB.insert_cache(src_type, item.getIconPath(), thumbnail_cache_file);
                    c = true;
                }
            }

            return c;
        }

        /**
         * Drains the whole request queue, then publishes one progress update if any cover reached
         * mIcons, so a burst of requests yields a single redraw.
         */
        private void getThumbnailForHighPriority(final int timeout_ms) {
            GalleryList getItem;
            boolean isUpdate = false;
            while ((getItem = take(timeout_ms)) != null) {
                if (isCancelled())
                    break;
                // Serves on-screen requests at normal priority; doInBackground lowers it back to 2
                // afterwards.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                if (isCancelled())
                    break;

                if (setCache(getItem, true))
                    isUpdate = true;
            }

            if (isUpdate)
                publishProgress();
        }

        @Override
        protected Void doInBackground(GalleryList... params) {
            // Priority 2 is below Thread.NORM_PRIORITY (5), so the full pass yields to other
            // threads.
            Thread.currentThread().setPriority(2);

            int count = 0;
            for (GalleryList item : params) {
                if (isCancelled())
                    return null;

                // Pause is checked only between albums; cancellation or an interrupt while paused
                // ends the task.
                do {
                    if (mIsPause) {
                        if (isCancelled())
                            return null;
                        else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return null;
                            }
                        }
                    } else
                        break;
                } while (true);

                // Before each album of the full pass, rows queued by getView are served first.
                getThumbnailForHighPriority(0);
                Thread.currentThread().setPriority(2);
                // With update false the full pass only fills the disk and database caches, which
                // getView reads through the MD5 file.
                setCache(item, false);

                // Redraws once after the first 15 albums; a list of 40 redraws after album 15 and
                // after album 40, plus any redraws from queued requests.
                if (count < maxSize) {
                    count++;
                    if (count == maxSize)
                        publishProgress();
                }
            }

            publishProgress();

            // observe cache until task is canceled
            do {
                if (isCancelled())
                    return null;

                getThumbnailForHighPriority(0);

                // The sleep is where cancel(true) arrives as an interrupt, which ends the loop.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            } while (true);
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            super.onProgressUpdate(params);
            // Runs on the UI thread, so the adapter can redraw from here.
            notifyDataSetChanged();
            Log.i("updateList", "onProgressUpdate");
        }

        @Override
        protected void onPostExecute(Void result) {
            System.gc();
        }
    };
}
