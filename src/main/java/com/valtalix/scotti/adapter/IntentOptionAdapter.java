/*
 * Builds rows for a chooser of intent targets, each showing an option's icon and title. A text
 * colour set through setTextColor is applied to every title bound after the call.
 */
package com.valtalix.scotti.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.IntentOptionItem;

import java.util.ArrayList;

public class IntentOptionAdapter extends ArrayAdapter<IntentOptionItem> 
{
	private ArrayList<IntentOptionItem> mOptions;
    private LayoutInflater mInflater;
    /**
     * Until setTextColor is called, titles keep the colour from the layout and iColor goes unused.
     */
    private boolean bSetColor = false;
    private int iColor = Color.WHITE;
    public IntentOptionAdapter(Context context, ArrayList<IntentOptionItem> options) {
        super(context, R.layout.intent_selector, options);
        mOptions = options;
        mInflater = LayoutInflater.from(context);
    }
    
    public void setTextColor( int color ){
    	bSetColor = true;
    	iColor = color;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.intent_selector, null);
        }
        IntentOptionItem o = mOptions.get(position);
        if (o != null) {
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(o.mIcon);
            TextView APPName = ((TextView) convertView.findViewById(R.id.tv_name));
            APPName.setText(o.mTitle);
            // The colour is only ever applied, never reset, so once it is set every recycled and
            // new row carries it.
            if ( bSetColor ){
            	APPName.setTextColor( iColor );
            }
        } else {
            convertView = null;
        }
        return convertView;
    }
}
