/*
 * Shows scanned Wi-Fi networks as rows with an SSID, a security label, a lock icon for secured
 * networks and a signal-strength icon. setList replaces the backing list and refreshes the view,
 * and getView binds each row from its WiFiStatusItem.
 */
package com.valtalix.scotti.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.WiFiStatusItem;

import java.util.ArrayList;

public class WiFiScanListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<WiFiStatusItem> mList = new ArrayList<WiFiStatusItem>();

    public WiFiScanListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show up after the next
     * refresh.
     */
    public void setList(ArrayList<WiFiStatusItem> list) {
        this.mList = list;
        this.notifyDataSetChanged();
    }

    public ArrayList<WiFiStatusItem> getList() {
        return this.mList;
    }

    /**
     * Holds a row's child views; it is stored in the view's tag when the row is inflated and read
     * back when the row is recycled.
     */
    private class ViewHolder {
        TextView txtSSID, txtSecurity;
        ImageView imgSecurity;
        ImageView imgSNLevel;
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
            view = LayoutInflater.from(this.mContext).inflate(R.layout.wifi_scan_list_item, null);
            holder.txtSSID = (TextView) view.findViewById(R.id.txt_SSID);
            holder.txtSecurity = (TextView) view.findViewById(R.id.txt_Security);
            holder.imgSecurity = (ImageView) view.findViewById(R.id.img_Security);
            holder.imgSNLevel = (ImageView) view.findViewById(R.id.img_SNLevel);

            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        // Resets the text and the signal icon first, so a recycled row does not keep the previous
        // network's text or signal icon, and a position past the end of the list is left blank.
        holder.txtSSID.setText("");
        holder.txtSecurity.setText("");
        holder.imgSNLevel.setImageResource(R.drawable.wifi_signal_level_0);

        if (POS < this.mList.size()) {
            WiFiStatusItem item = this.mList.get(POS);

            holder.txtSSID.setText(item.getSSID());
            holder.txtSecurity.setText(item.getSecurity());
            // Only the exact label "OPEN" hides the lock icon; any other label, including an empty
            // one, shows it.
            if (item.getSecurity().equals("OPEN"))
                holder.imgSecurity.setVisibility(View.GONE);
            else
                holder.imgSecurity.setVisibility(View.VISIBLE);

            // Levels 1 to 4 pick matching icons; anything else, such as 0 or 5, falls back to the
            // empty-signal icon.
            switch (item.getSignalLevel()) {
                case 1:
                    holder.imgSNLevel.setImageResource(R.drawable.wifi_signal_level_1);
                    break;
                case 2:
                    holder.imgSNLevel.setImageResource(R.drawable.wifi_signal_level_2);
                    break;
                case 3:
                    holder.imgSNLevel.setImageResource(R.drawable.wifi_signal_level_3);
                    break;
                case 4:
                    holder.imgSNLevel.setImageResource(R.drawable.wifi_signal_level_4);
                    break;
                default:
                	holder.imgSNLevel.setImageResource(R.drawable.wifi_signal_level_0);
                	break;
            }

            Log.w("getView", "Pos : " + POS + "\nSSID : " + item.getSSID());
        }

        return view;
    }
}
