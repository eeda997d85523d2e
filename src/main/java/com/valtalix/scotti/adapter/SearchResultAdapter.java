/*
 * Backs a search result list in which each row shows a file's name, date, type icon, private
 * markers and an optional upload checkbox. Image, audio and video rows show a placeholder first,
 * and a new thread per uncached row fetches a thumbnail, either through NimbusAPI or from the
 * content resolver. Finished bitmaps go back through a Handler, which stores them in a bounded map
 * keyed by file path and schedules one delayed redraw; the next getView then shows the bitmap.
 * Callers set mList, nowScroll and isUpload directly or through setList.
 */
package com.valtalix.scotti.adapter;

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
import com.valtalix.scotti.construct.AllFileItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SearchResultAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Public and replaced wholesale by setList; getView indexes it directly, so it must not be
     * null.
     */
    public ArrayList<AllFileItem> mList = new ArrayList<AllFileItem>();

    /**
     * Thumbnails keyed by file path; mIconsNo maps slot numbers to paths for eviction, and mNo is
     * the next slot.
     */
    private HashMap<String, Bitmap> mIcons;
    private HashMap<String, String> mIconsNo;
    private int mNo = 0;

    /**
     * Bound to the looper of the thread that builds the adapter; loader threads post their results
     * to it.
     */
    private Handler handler_UpdateListICON = new Handler();
    private ContentResolver mContentResolver;
    /**
     * While true, rows still get placeholders but no thumbnail loads start.
     */
    public boolean nowScroll = false;
    public boolean isUpload = false;
    public String searchLocation = "ALL";
    /**
     * Thumbnail size in pixels for 56 dp, computed once here and passed to every fetch.
     */
    private int imgSize = 0;

    public SearchResultAdapter(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
        mIcons = new HashMap<String, Bitmap>();
        mIconsNo = new HashMap<String, String>();
        imgSize = Dimension.dip2px(mContext, 56);
    }

    public void setList(ArrayList<AllFileItem> list) {
        // Does not redraw; the caller must call notifyDataSetChanged. Cached bitmaps stay keyed by
        // path, so a file seen before reuses its thumbnail.
        mList = list;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_list_item, null);
            holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgICON);
            holder.secretfolder = (ImageView) convertView.findViewById(R.id.imgFolderPrivate);
            holder.location = (ImageView) convertView.findViewById(R.id.imgPOS);
            holder.name = (TextView) convertView.findViewById(R.id.textFileName);
            holder.date = (TextView) convertView.findViewById(R.id.textFileDate);
            holder.secret = (ImageView) convertView.findViewById(R.id.imgPrivate);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // upload is selected.
        if (isUpload)
            holder.chkItem.setVisibility(View.VISIBLE);
        else
            holder.chkItem.setVisibility(View.GONE);

        // checkbox ON/OFF
        AllFileItem item = mList.get(position);
        // "1" means checked; the image is set even while the box is hidden, so it is correct once
        // upload mode shows it.
        if (item.getCheck().equals("1"))
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
        else
            holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);

        // set file icon according to its type
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        holder.name.setText(item.getFileName());
        DateFormat fdate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        // getFileDate holds epoch milliseconds as a string; Long.valueOf throws
        // NumberFormatException on non-numeric text.
        holder.date.setText(fdate.format(new Date(Long.valueOf(item.getFileDate()))));

        // getFileType is parsed as an int: 0 is a folder, 1 to 3 are media that get thumbnails, 4
        // to 8 get fixed icons and anything else the document icon.
        switch (Integer.valueOf(item.getFileType())) {
            case 0: // folder
                holder.icon.setImageResource(R.drawable.sandisk_folder);
                break;

            case 1: // image
                // On a miss, the placeholder chosen by ThumbnailUtil.getResourceID from name plus
                // path shows until the loaded bitmap arrives and a redraw picks it up.
                if (!mIcons.isEmpty() && mIcons.get(item.getFilePath()) != null) {
                    holder.icon.setImageBitmap(mIcons.get(item.getFilePath()));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.icon.setImageResource(ThumbnailUtil.getResourceID(item.getFileName() + item.getFilePath()));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Each miss starts a load, and nothing records loads already running, so
                    // redrawing the same row before its bitmap lands starts another thread.
                    loadListICON(item);
                }
                break;

            case 2: // audio
                if (!mIcons.isEmpty() && mIcons.get(item.getFilePath()) != null) {
                    holder.icon.setImageBitmap(mIcons.get(item.getFilePath()));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.icon.setImageResource(ThumbnailUtil.getResourceID(item.getFileName() + item.getFilePath()));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    loadListICON(item);
                }
                break;

            case 3: // video
                if (!mIcons.isEmpty() && mIcons.get(item.getFilePath()) != null) {
                    holder.icon.setImageBitmap(mIcons.get(item.getFilePath()));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.icon.setImageResource(ThumbnailUtil.getResourceID(item.getFileName() + item.getFilePath()));
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    loadListICON(item);
                }
                break;

            case 4: // docu
                holder.icon.setImageResource(R.drawable.sandisk_document);
                break;

            case 5: // word
                holder.icon.setImageResource(R.drawable.sandisk_word);
                break;

            case 6: // excel
                holder.icon.setImageResource(R.drawable.sandisk_excel);
                break;

            case 7: // ppt
                holder.icon.setImageResource(R.drawable.sandisk_ppt);
                break;

            case 8: // pdf
                holder.icon.setImageResource(R.drawable.sandisk_pdf);
                break;

            default: // others
                holder.icon.setImageResource(R.drawable.sandisk_document);
                break;
        }

        // The folder-private and file-private markers show only for the value "1".
        if (item.getFolderPrivate().equals("1"))
            holder.secretfolder.setVisibility(View.VISIBLE);
        else
            holder.secretfolder.setVisibility(View.GONE);

        if (item.getPrivate().equals("1"))
            holder.secret.setVisibility(View.VISIBLE);
        else
            holder.secret.setVisibility(View.GONE);

        // The location icon is hidden for every row.
        holder.location.setVisibility(View.GONE);

        return convertView;
    }

    void loadListICON(final AllFileItem item) {
        // Skipped entirely while nowScroll is set; file types other than 1 to 3 fetch nothing.
        if (!nowScroll) {
            new Thread(new Runnable() {
                public void run() {
                    Bitmap img = null;

                    switch (Integer.valueOf(item.getFileType())) {
                        case 1: {// image
                            // Locations "0" and "1" ask NimbusAPI for the thumbnail; every other
                            // location queries the content resolver with a type-specific
                            // BitmapUtil call.
                            if (item.getLocation().equals("0") || item.getLocation().equals("1"))
                                img = NimbusAPI.getThumbnail(mContext, item.getFilePath(), imgSize);
                            else
                                img = BitmapUtil.getImageQuery(mContext, mContentResolver, item.getFilePath(), imgSize);
                            break;
                        }
                        case 2: {// audio
                            if (item.getLocation().equals("0") || item.getLocation().equals("1"))
                                img = NimbusAPI.getThumbnail(mContext, item.getFilePath(), imgSize);
                            else
                                img = BitmapUtil.getAudioQuery(mContentResolver, item.getFilePath(), imgSize);
                            break;
                        }
                        case 3: {// video
                            if (item.getLocation().equals("0") || item.getLocation().equals("1"))
                                img = NimbusAPI.getThumbnail(mContext, item.getFilePath(), imgSize);
                            else
                                img = BitmapUtil.getVideoQuery(mContext, mContentResolver, item.getFilePath(), imgSize);
                            break;
                        }
                        default:
                            break;
                    }

                    // A null result leaves the placeholder in place and schedules no redraw.
                    if (img != null) {
                        final Bitmap loaded = img;
                        // The maps and counter are only touched on the handler's thread.
                        handler_UpdateListICON.post(new Runnable() {
                            public void run() {
                                // Slot numbers wrap to 0 after 150, and the path stored under the
                                // slot being reused is evicted before the new entry is written.
                                if (mIcons.size() + 1 > 150 || mNo > 150) {
                                    if (mNo > 150)
                                        mNo = 0;
                                    mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
                                    mIconsNo.remove(String.valueOf(mNo));
                                }
                                mIcons.put(item.getFilePath(), loaded);
                                mIconsNo.put(String.valueOf(mNo++), item.getFilePath());
                            }
                        });

                        // Debounces redraws: each loaded bitmap pushes the single pending refresh
                        // to 1000 ms later, so ten thumbnails arriving 100 ms apart cause one
                        // notifyDataSetChanged about a second after the last.
                        handler_UpdateListICON.removeCallbacks(updateList);
                        handler_UpdateListICON.postDelayed(updateList, 1000);
                    }
                }
            }).start();
        }
    }

    /**
     * Posted through the handler, so it runs on the thread that built the adapter, where the list
     * view expects notifyDataSetChanged.
     */
    private Runnable updateList = new Runnable() {
        public void run() {
            notifyDataSetChanged(); // update the Listview
        }
    };

    /**
     * Stored as the row view's tag, so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        ImageView chkItem;
        ImageView icon;
        ImageView secretfolder;
        ImageView location;
        TextView name;
        TextView date;
        ImageView secret;
    }
}
