/*
 * Supplies rows for a list of access points, each row showing the SSID, a security icon and a
 * signal-strength icon. Callers pass in a list through setList. getView then reads the entry at
 * each position and maps its fields onto a recycled or newly inflated row.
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
import com.valtalix.scotti.construct.AllApDevices;

import java.util.ArrayList;
import java.util.Locale;

public class SettingApDeviceListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Replaced wholesale by setList; getCount treats a null list as empty, giving zero rows.
     */
    public ArrayList<AllApDevices> mList = new ArrayList<AllApDevices>();// Holds ap list
    
    public SettingApDeviceListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    
    public void setList(ArrayList<AllApDevices> mList){
    	this.mList = mList;
    }
    
    @Override
    public int getCount() {
    	return mList != null ? mList.size() : 0;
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
        ViewHolder holder=new ViewHolder();
        // A new row is inflated once and its child views are cached in a ViewHolder stored as the
        // tag, so recycled rows skip the findViewById lookups.
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.setting_ap_list_item, null);
            holder.text_ApList_SSID = (TextView) convertView.findViewById(R.id.text_ApList_SSID);  
            holder.img_Security =(ImageView)convertView.findViewById(R.id.img_Security);  
            holder.img_Snr =(ImageView)convertView.findViewById(R.id.img_Snr);  
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        AllApDevices selectItem = mList.get(position);
        holder.text_ApList_SSID.setText(selectItem.getSSID());  
        // The comparison ignores case, so "NONE" or "None" also hide the lock icon, and any other
        // value shows it; mSecurity must be non-null here.
        if(selectItem.mSecurity.toLowerCase(Locale.US).equals("none")){
        	holder.img_Security.setVisibility(View.GONE);
        }else{
        	holder.img_Security.setVisibility(View.VISIBLE);
        }
        
        
        // An empty SNR clears the icon so a recycled row does not keep the previous entry's bars;
        // a non-empty SNR must parse as a decimal integer.
        if(!selectItem.getSnr().equals("")){
	   		 // Buckets: up to 10 is level 0, 11 to 30 level 1, 31 to 50 level 2, 51 to 75 level 3,
	   		 // above 75 level 4. For example "40" fails the first two tests and shows level 2.
	   		 if((Integer.valueOf(selectItem.getSnr())) <= 10){
	   			 holder.img_Snr.setImageResource(R.drawable.wifi_signal_level_0);
	   		 }else if((Integer.valueOf(selectItem.getSnr()) > 10)&& (Integer.valueOf(selectItem.getSnr())<= 30)){
	   			 holder.img_Snr.setImageResource(R.drawable.wifi_signal_level_1);
	   		 }else if((Integer.valueOf(selectItem.getSnr()) > 30)&& (Integer.valueOf(selectItem.getSnr())<= 50)){
	   			 holder.img_Snr.setImageResource(R.drawable.wifi_signal_level_2);
	   		 }else if((Integer.valueOf(selectItem.getSnr()) > 50)&& (Integer.valueOf(selectItem.getSnr())<= 75)){
	   			 holder.img_Snr.setImageResource(R.drawable.wifi_signal_level_3);
	   		 }else {
	   			 holder.img_Snr.setImageResource(R.drawable.wifi_signal_level_4);
	   		 }
        }else{
        	holder.img_Snr.setImageDrawable(null);
        }
        
        return convertView;
    }
    
    private Runnable updateList = new Runnable() {          
       @Override
       public void run() {
          SettingApDeviceListAdapter.this.notifyDataSetChanged();
      }
    };
    
    private class ViewHolder {
        TextView text_ApList_SSID;
        ImageView img_Security;
        ImageView img_Snr;
    }
}
