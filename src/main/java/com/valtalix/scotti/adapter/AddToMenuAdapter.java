/*
 * Builds the rows of an "add to" folder menu, one per AddToItem, each showing the folder name, its
 * path, a folder icon and a private marker. The icon and the marker are chosen by comparing the
 * folder name with localized strings rather than by any type field.
 */
package com.valtalix.scotti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.AddToItem;

import java.util.ArrayList;

public class AddToMenuAdapter extends ArrayAdapter<AddToItem> 
{
	private Context mContext;
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private LayoutInflater mInflater;
	public AddToMenuAdapter (Context context, ArrayList<AddToItem> list) 
	{		
		// The same list goes to ArrayAdapter, so getCount and the rows read here stay in step when
		// the list changes.
		super(context, R.layout.addto_menu_item, list);
		mContext = context;
		mAddToMenu = list;
		mInflater = LayoutInflater.from(context);
	}
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.addto_menu_item, null);
		}
		AddToItem mAddToitem = mAddToMenu.get(position);
		if (mAddToitem != null) 
		{
			ImageView img_Folder = (ImageView) convertView.findViewById(R.id.img_Folder);
			// A name matching one of the two received-folder strings gets its own drive icon;
			// every other name gets the local-path icon.
			if( mAddToitem.getFolderName().equals(mContext.getString(R.string.upload_addto_menu_scottireceived)))
				img_Folder.setImageResource(R.drawable.sandisk_drive_ipath);
			else if( mAddToitem.getFolderName().equals(mContext.getString(R.string.upload_addto_menu_scotticardreceived)))
				img_Folder.setImageResource(R.drawable.sandisk_drive_epath);
			else
				img_Folder.setImageResource(R.drawable.sandisk_local_path);
			ImageView img_Private = (ImageView) convertView.findViewById(R.id.img_Private);
			if( mAddToitem.getFolderName().equals(mContext.getString(R.string.upload_addto_menu_personalfolder)))
			{
				// Shown only for the personal folder; hidden for every other row.
				img_Private.setVisibility(View.VISIBLE);
			}
			else
				img_Private.setVisibility(View.GONE);
			TextView txt_MenuItemName = (TextView) convertView.findViewById(R.id.txt_Name);
			txt_MenuItemName.setText(mAddToitem.getFolderName());
			TextView txt_Path = (TextView) convertView.findViewById(R.id.txt_Path);
			txt_Path.setText(mAddToitem.getFolderPath());
		} 
		else 
		{
			convertView = null;
		}
		return convertView;
	}
}
