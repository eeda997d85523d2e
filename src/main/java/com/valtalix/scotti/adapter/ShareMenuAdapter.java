/*
 * List adapter for the share dialog: one row per app offered for the share intent, with the app's
 * icon and title, in the order of the given list.
 */
package com.valtalix.scotti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.ShareMenuItem;

import java.util.ArrayList;

public class ShareMenuAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();

	/**
	 * The list is kept by reference; the callers read their own copy of it by row position.
	 */
	public ShareMenuAdapter(Context context, ArrayList<ShareMenuItem> list) {
		this.mContext = context;
		this.mShareToMenu = list;
	}

	private class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
	}

	@Override
	public int getCount() {
		return this.mShareToMenu.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mShareToMenu.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		if (view == null) {
			view = LayoutInflater.from(this.mContext).inflate(R.layout.intent_selector, null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.iv_icon);
			holder.txtName = (TextView) view.findViewById(R.id.tv_name);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		ShareMenuItem item = this.mShareToMenu.get(position);

		holder.imgIcon.setImageDrawable(item.mIcon);
		holder.txtName.setText(item.mTitle);

		return view;
	}
}
