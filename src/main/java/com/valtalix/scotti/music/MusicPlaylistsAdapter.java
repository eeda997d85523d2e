/*
 * Shows playlist rows, each an AlbumItem whose album field is the title, with an icon resource
 * chosen by ThumbnailUtil from the album name. No background loading happens here. The list starts
 * empty, so getCount returns 0 until setList is called.
 */
package com.valtalix.scotti.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.util.ArrayList;

public class MusicPlaylistsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<AlbumItem> mList = new ArrayList<AlbumItem>();

    public boolean isUpload = false;

    public MusicPlaylistsAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Only swaps the reference; observers are not notified, so rows change only after the caller
     * triggers a notifyDataSetChanged.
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
        // Discarded when convertView is reused; the holder comes from the view's tag instead.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_playlist_list_row, null);

            holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_row_icon);
            holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AlbumItem selectItem = mList.get(position);
        // The lookup key is the album name joined to itself; for example "Mix" gives "MixMix".
        holder.icon.setImageResource(ThumbnailUtil.getResourceID(selectItem.getAlbum() + selectItem.getAlbum()));
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);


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

        // The album is shown as is, with no unknown-text fallback for an empty name.
        holder.title.setText(mList.get(position).getAlbum());

        return convertView;
    }

    private static class ViewHolder {
        ImageView chkItem;
        ImageView icon;
        TextView title;
    }
}
