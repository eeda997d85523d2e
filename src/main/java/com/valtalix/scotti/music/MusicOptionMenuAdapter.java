package com.valtalix.scotti.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalix.scotti.R;

import java.util.ArrayList;

/**
 * Rows of the "add to playlist" dialog, one a string in the caller's order. The caller puts the
 * "new playlist" entry at position 0 and the playlist names after it.
 */
public class MusicOptionMenuAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> mList = new ArrayList<String>();

	public MusicOptionMenuAdapter(Context mContext, ArrayList<String> List) {
		super();
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		mList = List;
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
			convertView = mInflater.inflate(R.layout.music_option_menu_row, null);

			holder.title = (TextView) convertView.findViewById(R.id.title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mList.get(position));

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
	}
}
