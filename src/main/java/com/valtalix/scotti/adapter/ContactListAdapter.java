package com.valtalix.scotti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.ContactItem;

import java.util.ArrayList;

/**
 * The phone's contacts, one row with the name and a tick box each. The items are the caller's own
 * objects, so a check set on them shows here after notifyDataSetChanged.
 */
public class ContactListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ContactItem> mList = new ArrayList<ContactItem>();

	public ContactListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setList(ArrayList<ContactItem> list) {
		this.mList = list;
		this.notifyDataSetChanged();
	}

	public ArrayList<ContactItem> getList() {
		return this.mList;
	}

	/**
	 * Sets the check of the row at position ("1" checked, "0" not) and redraws the list.
	 */
	public void setCheckFlag(int position, String check) {
		this.mList.get(position).setCheck(check);
		this.notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView txtName;
		ImageView imgCheck;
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
			view = LayoutInflater.from(this.mContext).inflate(R.layout.contact_list_item, null);
			holder.txtName = (TextView) view.findViewById(R.id.txt_Name);
			holder.imgCheck = (ImageView) view.findViewById(R.id.img_Check);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		ContactItem item = this.mList.get(POS);

		holder.txtName.setText(item.getName());
		// Only "1" shows the tick.
		if (item.getCheck().equals("1"))
			holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_checked);
		else
			holder.imgCheck.setImageResource(R.drawable.sandisk_checkbox_normal);

		return view;
	}
}
