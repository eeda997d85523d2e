/*
 * Rows come from a list held by reference: setList swaps it in and redraws, and getView reuses
 * recycled rows through the ViewHolder kept in each row's tag. getItem returns the position, so
 * callers read the ContactFile from getList() by that position.
 */
package com.valtalix.scotti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.ContactFile;

import java.util.ArrayList;

/**
 * The vCard files found on the drive, one row with the file name each.
 */
public class ContactFileAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ContactFile> mList = new ArrayList<ContactFile>();

	public ContactFileAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setList(ArrayList<ContactFile> list) {
		// The list is kept by reference, not copied, so later changes the caller makes show after
		// notifyDataSetChanged.
		this.mList = list;
		this.notifyDataSetChanged();
	}

	public ArrayList<ContactFile> getList() {
		return this.mList;
	}

	private class ViewHolder {
		TextView txtName;
	}

	@Override
	public int getCount() {
		return this.mList.size();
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
	public View getView(int POS, View view, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		if (view == null) {
			view = LayoutInflater.from(this.mContext).inflate(R.layout.contact_file_item, null);
			holder.txtName = (TextView) view.findViewById(R.id.txt_Name);

			// The tag carries the holder, so a recycled row skips the findViewById lookups.
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		holder.txtName.setText(this.mList.get(POS).getName());

		return view;
	}
}
