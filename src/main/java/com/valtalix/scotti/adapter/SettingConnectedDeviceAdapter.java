/*
 * Supplies rows for a list of connected users, each showing the user name and a pair of
 * radio-button images marking the user as admin or guest. setList swaps in the backing list, and
 * getView maps each entry onto a recycled or newly inflated row.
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
import com.valtalix.scotti.construct.AllUserState;

import java.util.ArrayList;

public class SettingConnectedDeviceAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	public ArrayList<AllUserState> mList = new ArrayList<AllUserState>();
	
	public SettingConnectedDeviceAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setList(ArrayList<AllUserState> mList){
		this.mList = mList;
	}
	
	@Override
	public int getCount() {
		// Assumes mList is non-null; setList stores its argument unchanged.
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
		ViewHolder holder=new ViewHolder();
		// Child views are looked up once at inflation and reused through the tag on recycled rows.
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.setting_connected_list_item, null);
			holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);  
			holder.imageadmin =(ImageView)convertView.findViewById(R.id.imageadmin);  
			holder.imageguest =(ImageView)convertView.findViewById(R.id.imageguest);  
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		AllUserState selectItem = mList.get(position);
		
		// The two checks together give three outcomes. "1" turns admin on and guest off, and "0"
		// turns admin off and guest on. Any other value leaves both off, because each check's else
		// branch clears the other image.
		if(selectItem.getUserLogin().equals("1")){
			holder.imageadmin.setImageResource(R.drawable.sandisk_radio_button_on);
			holder.imageguest.setImageResource(R.drawable.sandisk_radio_button_off);
		}else{
			holder.imageadmin.setImageResource(R.drawable.sandisk_radio_button_off);
		}
		
		if(selectItem.getUserLogin().equals("0")){
			holder.imageadmin.setImageResource(R.drawable.sandisk_radio_button_off);
			holder.imageguest.setImageResource(R.drawable.sandisk_radio_button_on);
		}else{
			holder.imageguest.setImageResource(R.drawable.sandisk_radio_button_off);
		}
		
		// Both branches set the text, so a recycled row never keeps a previous user's name;
		// getUserName must not return null.
		if(!selectItem.getUserName().equals("")){
			holder.txtUserName.setText(selectItem.getUserName());  
		}else{
			holder.txtUserName.setText("");
		}
		return convertView;
	}
	
	private Runnable updateList = new Runnable() {          
       @Override
       public void run() {
          SettingConnectedDeviceAdapter.this.notifyDataSetChanged();
      }
	};
	
	private class ViewHolder {
		TextView txtUserName;
		ImageView imageadmin;
		ImageView imageguest;
	}
}
