/*
 * Shows a list of songs that belongs to the caller, one row each. getView builds a row layout only
 * when no recycled row is given, and keeps its views in a ViewHolder tag. The public isUpload flag
 * and each item's check are read again on every draw, so the caller changes them and then calls
 * notifyDataSetChanged.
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
import com.valtalix.scotti.construct.MusicItem;

import java.util.ArrayList;

/**
 * Songs of one album, recent album, playlist or genre album. A row shows the title and artist,
 * and a checkbox while the screen is in selection mode.
 */
public class MusicAlbumSongsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<MusicItem> mList = new ArrayList<MusicItem>();

	public boolean isUpload = false;

	public MusicAlbumSongsAdapter(Context mContext, ArrayList<MusicItem> List) {
		super();
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		// The caller's list is kept by reference, so items it adds or re-checks show after
		// notifyDataSetChanged.
		mList = List;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the MusicItem, so a row's song is read from the list at that
		// position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh holder is kept only for a new row; a recycled row swaps it for the one stored
		// in its tag.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_album_songs_row, null);

			holder.chkItem = (ImageView) convertView.findViewById(R.id.chkItem);
			holder.title = (TextView) convertView.findViewById(R.id.list_row_title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.list_row_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MusicItem selectItem = mList.get(position);

		// Checkboxes are shown only in selection mode.
		if (isUpload) {
			holder.chkItem.setVisibility(View.VISIBLE);
		} else {
			holder.chkItem.setVisibility(View.GONE);
		}

		// The tick is set even while the box is hidden, so it is already right when selection mode
		// turns on.
		if (selectItem.getCheck().equals("1")) {
			holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
		} else {
			holder.chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
		}

		// An empty title or artist is shown as the "unknown" string.
		if (selectItem.getTitle().equals("")) {
			holder.title.setText(mContext.getString(R.string.audio_unknown));
		} else {
			holder.title.setText(selectItem.getTitle());
		}

		if (selectItem.getArtist().equals("")) {
			holder.subtitle.setText(mContext.getString(R.string.audio_unknown));
		} else {
			holder.subtitle.setText(selectItem.getArtist());
		}

		return convertView;
	}

	/**
	 * Being static, the holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView chkItem;
		TextView title;
		TextView subtitle;
	}
}
