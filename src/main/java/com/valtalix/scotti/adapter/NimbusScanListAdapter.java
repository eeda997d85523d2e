/*
 * List adapter for the splash screen's chooser of drives: one row per discovered drive, showing its
 * SSID, IP address and status.
 */
package com.valtalix.scotti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.DiscoveryItem;

import java.util.ArrayList;

public class NimbusScanListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DiscoveryItem> mList = new ArrayList<DiscoveryItem>();

	public NimbusScanListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Rows follow the list order, so a row position indexes getList() directly.
	 */
	public void setList(ArrayList<DiscoveryItem> list) {
		this.mList = list;
		this.notifyDataSetChanged();
	}

	public ArrayList<DiscoveryItem> getList() {
		return this.mList;
	}

	private class ViewHolder {
		TextView txtSSID, txtIP, txtStatus;
	}

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, as WiFiScanListAdapter does.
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
			view = LayoutInflater.from(this.mContext).inflate(R.layout.nimbus_scan_list_item, null);
			holder.txtSSID = (TextView) view.findViewById(R.id.txt_SSID);
			holder.txtIP = (TextView) view.findViewById(R.id.txt_IP);
			holder.txtStatus = (TextView) view.findViewById(R.id.txt_Status);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		DiscoveryItem item = this.mList.get(POS);

		holder.txtSSID.setText(item.getSSID());
		holder.txtIP.setText(item.getNimbusIP());
		holder.txtStatus.setText(item.getStatus());

		return view;
	}
}
