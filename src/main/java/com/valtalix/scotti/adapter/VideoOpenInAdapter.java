/*
 * Grid adapter for the "open in" dialog: one cell per app that can open the document or stream,
 * with the app's icon above its title, in the order of the given list.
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
import com.valtalix.scotti.construct.OpenDocumentItem;

import java.util.ArrayList;

public class VideoOpenInAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();

	/**
	 * The list is kept by reference; the callers read their own copy of it by cell position.
	 */
	public VideoOpenInAdapter(Context context, ArrayList<OpenDocumentItem> list) {
		this.mContext = context;
		this.mOpenDocumentMenu = list;
	}

	private class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
	}

	@Override
	public int getCount() {
		return this.mOpenDocumentMenu.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mOpenDocumentMenu.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		if (view == null) {
			view = LayoutInflater.from(this.mContext).inflate(R.layout.intent_selector_grid, null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.iv_icon);
			holder.txtName = (TextView) view.findViewById(R.id.tv_name);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		OpenDocumentItem item = this.mOpenDocumentMenu.get(position);

		holder.imgIcon.setImageDrawable(item.mIcon);
		holder.txtName.setText(item.mTitle);

		return view;
	}
}
