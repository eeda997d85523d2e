/*
 * Lists the devices NimbusAPI reports as connected and keeps that list fresh by polling while the
 * screen is in front. onResume fills the list at once, raises flag_devicelist and starts the loop.
 * A background thread fetches into the shared mList and posts updateList three seconds later;
 * updateList shows mList and starts the next fetch while the flag is still up. onPause and back
 * lower the flag, so the loop ends after the pending update. If a refresh is running, onResume
 * closes the page instead.
 */
package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.SettingConnectedDeviceAdapter;
import com.valtalix.scotti.construct.AllUserState;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.util.ArrayList;

public class ConnectedDevices extends Activity {
	private Context mContext;
	private ImageView imgbtnBackLeft;
	private TextView txtTitle;
	private ListView listList;
	private SettingConnectedDeviceAdapter mAdapter;
	private ArrayList<AllUserState> mList;
	
	/**
	 * Created on the main thread, so updateList runs there and can touch the ListView.
	 */
	private Handler handler_UpdateList = new Handler();
	
	/**
	 * Keeps the polling loop alive; only onResume raises it.
	 */
	private boolean flag_devicelist = false;
	
	private LocalyticsSession localyticsSession;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_connected_devices);
		
		findView();		
		setListener();
		
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("ConnectedDevices");
		if(NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		if(DiscoveryUtil.isRunRefresh()){
			closeActivity();
		}
		else{
			mList = NimbusAPI.getConnectedDevices(mContext);
			mAdapter.setList(mList);
			listList.setAdapter(mAdapter);
			flag_devicelist = true;
			getConnectedDevicesList();
		}
		
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
    protected void onPause() {
		// Cleared before super.onPause, so the next updateList does not start another fetch.
		flag_devicelist = false;
		super.onPause();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
    public void onBackPressed() {
		flag_devicelist = false;
		closeActivity();
	}
	
	private void closeActivity(){
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	private void setListener(){
		imgbtnBackLeft.setOnClickListener(imgbtn_Handler);
		txtTitle.setOnClickListener(imgbtn_Handler);
    }
    
    private void findView(){
    	mContext = this;
    	mAdapter = new SettingConnectedDeviceAdapter(mContext);
    	
    	imgbtnBackLeft = (ImageView)findViewById(R.id.imgbtnBackLeft);
    	listList = (ListView)findViewById(R.id.listConnectedDevices);
    	txtTitle = (TextView)findViewById(R.id.txtTitle);
    }
    
    private View.OnClickListener imgbtn_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.imgbtnBackLeft:
			case R.id.txtTitle:
				onBackPressed();
				break;
			default:
				break;
			}
		}
    };
    
    private void getConnectedDevicesList(){
    	new Thread(new Runnable()
		{
			public void run()
			{
				mList = NimbusAPI.getConnectedDevices(mContext);
				// Removing first keeps at most one update pending, for example when onResume
				// starts a second loop while one is still waiting.
				handler_UpdateList.removeCallbacks(updateList);
				// The delay is counted from the end of the fetch, so each cycle takes three
				// seconds plus the fetch time.
				handler_UpdateList.postDelayed(updateList, 3000L);
			}
		}).start();
    }
    
    private Runnable updateList = new Runnable()
	{
		public void run()
		{
			// A null result leaves the previously shown list in place.
			if(mList != null){
				mAdapter.setList(mList);
				listList.setAdapter(mAdapter);
			}
			if(flag_devicelist){
				getConnectedDevicesList();
			}
		}
	};
}
