/*
 * Shows recently played album rows (album, artist, checkbox) with icons served from an in-memory
 * bitmap cache keyed by the item's MD5 string. On a miss, getView shows the generated thumbnail
 * and loadListICON decodes the art on a new thread. The result is stored under a lock on the
 * adapter instance, then a delayed updateList post redraws the list. mIcons and mIconsNo cap the
 * cache at 150 entries by reusing numbered slots. The list is supplied later through setList.
 */
package com.valtalix.scotti.music;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.util.BitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicRecentAdapter extends BaseAdapter {
    private Context mContext;
    private ContentResolver mContentResolver;
    private LayoutInflater mInflater;
    private ArrayList<AlbumItem> mList = new ArrayList<AlbumItem>();
    /**
     * Bitmaps by MD5 key, read and written only while holding this adapter's monitor.
     */
    private HashMap<String,Bitmap> mIcons = new HashMap<String,Bitmap>();
    /**
     * Slot number as a decimal string mapped to the MD5 key stored in that slot, used to pick the
     * bitmap to evict.
     */
    private HashMap<String,String> mIconsNo = new HashMap<String,String>();
    /**
     * Next slot to fill; it wraps to 0 only when it reaches 150 while the cache is full.
     */
    private int mNo = 0;
    private int imgSize=0;

    /**
     * Bound to the Looper of the thread that constructs the adapter, where updateList will run.
     */
    private Handler handler_UpdateListICON = new Handler();
    /**
     * While true, cache misses start no loading thread and keep the placeholder image.
     */
    public boolean nowScroll = false;
    public boolean isUpload = false;

    public MusicRecentAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        mContentResolver = this.mContext.getContentResolver();
        mInflater = LayoutInflater.from(mContext);
        mIcons = new HashMap<String,Bitmap>();
        mIconsNo = new HashMap<String,String>();
        // 56 dp in pixels, used for both dimensions of decoded icons.
        imgSize = Dimension.dip2px(mContext, 56);
    }

    /**
     * Swaps the list without notifying observers; until called, mList is empty and getCount
     * returns 0.
     */
    public void setList(ArrayList<AlbumItem> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the AlbumItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_recent_list_row, null);

            holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_row_icon);
            holder.privateIcon = (ImageView) convertView.findViewById(R.id.list_row_private);
            holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.list_row_subtitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final AlbumItem selectItem = mList.get(position);
        Bitmap cached;
        // The same monitor as MusicRecentAdapter.this in the loader thread, so reads never see a
        // half-done eviction.
        synchronized (this) {
            cached = mIcons.get(selectItem.getMD5());
        }
        if (cached != null) {
          holder.icon.setImageBitmap(cached);
          holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          holder.icon.setImageResource(selectItem.getThumbGenID());
          holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
          // Repeated getView calls on a miss can start several threads for one item.
          loadListICON(selectItem);
        }

        if (isUpload) {
            holder.chkItem.setVisibility(View.VISIBLE);
        } else {
            holder.chkItem.setVisibility(View.GONE);
        }
        
        // Only "1" shows as checked.
        if (selectItem.getCheck().equals("1")) {
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
        } else {
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
        }
        
        // An empty album or artist is shown as the unknown-audio string.
        if (mList.get(position).getAlbum().equals("")) {
            holder.title.setText(mContext.getString(R.string.audio_unknown));
        } else {
            holder.title.setText(mList.get(position).getAlbum());
        }

        if (mList.get(position).getArtist().equals("")) {
            holder.subtitle.setText(mContext.getString(R.string.audio_unknown));
        } else {
            holder.subtitle.setText(mList.get(position).getArtist());
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView chkItem;
        ImageView icon;
        TextView title;
        TextView subtitle;
        ImageView privateIcon;
    }
    
    void loadListICON(final AlbumItem item) {
        if (nowScroll == false) {
            new Thread(new Runnable() {
              
              @Override
              public void run() {
                Bitmap bitmap;
                // Location "0" fetches the art from a URL; any other value queries the content
                // resolver.
                if (item.getLocation().equals("0")) {
                  bitmap = BitmapUtil.getUrlBitmap(mContext,item.getAlbumArtPath(), imgSize, imgSize, false);
                } else {
                  bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(), imgSize);
                }
                // A null bitmap caches nothing and schedules no refresh.
                if (bitmap != null) {
                  synchronized (MusicRecentAdapter.this) {
                    // An icon that is already cached keeps its single slot.
                    if (mIcons.containsKey(item.getMD5())) {
                        return;
                    }
                    // Cache holds at most 150 icons; slots are reused in round-robin order
                    if ((mIcons.size() + 1) > 150) {
                        if (mNo >= 150) {
                            mNo = 0;
                        }
                        mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
                        mIconsNo.remove(String.valueOf(mNo));
                    }
                    mIcons.put(item.getMD5(), bitmap);
                    mIconsNo.put(String.valueOf(mNo++), item.getMD5());
                  }
                    
                    // Removing the pending post first collapses many loads into one refresh 100 ms
                    // after the last.
                    handler_UpdateListICON.removeCallbacks(updateList);
                    handler_UpdateListICON.postDelayed(updateList, 100);
                  }
              }
            }).start();
          }
      }

      /**
       * Redraws rows so getView picks up cached bitmaps.
       */
      private Runnable updateList = new Runnable() {
          public void run() {
              notifyDataSetChanged();
          }
      };
}
