/*
 * Shows album rows (album, artist, checkbox) and fills each row's icon from an in-memory bitmap
 * cache keyed by the item's MD5 string. On a cache miss, getView shows the item's generated
 * thumbnail resource and calls loadListICON. That method decodes the art on a new thread, stores
 * it under a lock on mIcons, and posts updateList through the handler so the list redraws. mIcons
 * and mIconsNo together form a cache of at most 150 icons. nowScroll suppresses loading and
 * isUpload shows the checkboxes.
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

public class MusicMoreByArtistAdapter extends BaseAdapter {
    private Context mContext;
    private ContentResolver mContentResolver;
    private LayoutInflater mInflater;
    private ArrayList<AlbumItem> mList = new ArrayList<AlbumItem>();
    /**
     * Bitmaps by MD5 key; getView reads it and loader threads write it, and both do so only inside
     * synchronized(mIcons).
     */
    private HashMap<String,Bitmap> mIcons = new HashMap<String,Bitmap>();
    /**
     * Maps a slot number, stored as a decimal string such as "7", to the MD5 key held in that
     * slot, so eviction knows which bitmap to drop.
     */
    private HashMap<String,String> mIconsNo = new HashMap<String,String>();
    /**
     * Next slot to fill; it is reset to 0 only once it reaches 150 while the cache is full.
     */
    private int mNo = 0;
    private int imgSize=0;

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the adapter, so
     * updateList runs there.
     */
    private Handler handler_UpdateListICON = new Handler();
    /**
     * While true, loadListICON starts no thread and a missing icon keeps its placeholder until a
     * later getView runs with this false.
     */
    public boolean nowScroll = false;
    public boolean isUpload = false;

    public MusicMoreByArtistAdapter(Context mContext, ArrayList<AlbumItem> List) {
        super();
        this.mContext = mContext;
        mContentResolver = this.mContext.getContentResolver();
        mInflater = LayoutInflater.from(mContext);
        mList = List;
        mIcons = new HashMap<String,Bitmap>();
        mIconsNo = new HashMap<String,String>();
        // 56 dp converted to pixels, used as both the width and height of decoded icons.
        imgSize = Dimension.dip2px(mContext, 56);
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
        // This fresh holder is discarded when convertView is reused; the one stored as the view's
        // tag is used instead.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_more_by_artist_list_row, null);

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
        synchronized (mIcons) {
            cached = mIcons.get(selectItem.getMD5());
        }
        if (cached != null) {
          holder.icon.setImageBitmap(cached);
          holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          holder.icon.setImageResource(selectItem.getThumbGenID());
          holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
          // Every getView on a miss starts another thread, so one item can be loaded more than
          // once; the containsKey check in the loader keeps only the first result.
          loadListICON(selectItem);
        }

        if (isUpload) {
            holder.chkItem.setVisibility(View.VISIBLE);
        } else {
            holder.chkItem.setVisibility(View.GONE);
        }
        
        // Only "1" shows as checked; any other value shows unchecked.
        if (selectItem.getCheck().equals("1")) {
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
        } else {
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
        }
        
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
        ImageView privateIcon;
        TextView title;
        TextView subtitle;
    }
    
    void loadListICON(final AlbumItem item) {
        if (nowScroll == false) {
            new Thread(new Runnable() {
              
              @Override
              public void run() {
                Bitmap bitmap;
                // Location "0" loads the art from a URL; any other location queries the content
                // resolver with the album art path.
                if (item.getLocation().equals("0")) {
                  bitmap = BitmapUtil.getUrlBitmap(mContext,item.getAlbumArtPath(), imgSize, imgSize, false);
                } else {
                  bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(), imgSize);
                }
                // A null bitmap caches nothing and triggers no refresh, so the next getView for
                // that row tries again.
                if (bitmap != null) {
                  // Cache holds at most 150 icons; slots are reused in round-robin order
                  synchronized (mIcons) {
                      if (mIcons.containsKey(item.getMD5())) {
                          return;
                      }
                      // Example: with 150 icons cached and mNo at 150, mNo becomes 0, slot 0's key
                      // is removed from both maps, the new icon takes slot 0, and mNo moves to 1.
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
                  
                  // Cancelling the pending refresh before reposting means a burst of loads yields
                  // one notifyDataSetChanged, 100 ms after the last one.
                  handler_UpdateListICON.removeCallbacks(updateList);
                  handler_UpdateListICON.postDelayed(updateList, 100);
                }
              }
            }).start();
          }
      }

      /**
       * Redraws the rows so getView picks up the newly cached bitmaps.
       */
      private Runnable updateList = new Runnable() {
          public void run() {
              notifyDataSetChanged();
          }
      };
}
