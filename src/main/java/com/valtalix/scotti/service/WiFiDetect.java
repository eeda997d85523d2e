/*
 * Watches Wi-Fi connection changes and keeps the device's MAC, IP, SSID and connect flag in
 * NimbusAPI in step, starting or stopping the event service to match. A CONNECTED broadcast,
 * except the first one, posts runDiscovery after 50 ms. That runs DiscoveryUtil.getNimbusList on a
 * worker thread, stores the result in mNewList and posts checkDiscoveryList back to the main
 * handler 50 ms later. checkDiscovery chooses the device from the list: with none found it falls
 * back to the current connection's values, with one it adopts that device, and with several it
 * keeps the current choice. getNimbusInfo then queries the device on another thread. A
 * DISCONNECTED broadcast clears the session state and stops events.
 */
package com.valtalix.scotti.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valtalix.scotti.construct.DiscoveryItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.util.ArrayList;
import java.util.Locale;

public class WiFiDetect extends Service {
	
	private final String TAG = WiFiDetect.class.getSimpleName();
	private WiFiReceiver receiverWiFi;
	private Context mContext;
	/**
	 * The first CONNECTED broadcast received only records the connection values and skips
	 * discovery.
	 */
	private boolean isFirstRun = true;
	/**
	 * removeCallbacksAndMessages in onDestroy cannot catch a post made later by a still-running
	 * discovery thread, so checkDiscoveryList checks this flag instead.
	 */
	private boolean isDestroyed = false;
	private Thread td_GetNimbusInfo = null;
	private Handler handler_Discovery = new Handler();
	/**
	 * Replaced by the discovery thread and read on the main thread in checkDiscovery.
	 */
	private ArrayList<DiscoveryItem> mNewList = new ArrayList<DiscoveryItem>();
	private Runnable runDiscovery = new Runnable() {
		@Override
		public void run() {
			getDiscovery();
		}
	};
	private Runnable checkDiscoveryList = new Runnable() {
		@Override
		public void run() {
			if (!isDestroyed)
				checkDiscovery();
		}
	};
	
	private void getDiscovery(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				mNewList = DiscoveryUtil.getNimbusList();
				handler_Discovery.postDelayed(checkDiscoveryList, 50);
			}
		}).start();
	}

	private void checkDiscovery(){
		// With no device found and Wi-Fi on, the values recorded from the current connection
		// become the device. A refresh is flagged only if the MACs differ case-insensitively, e.g.
		// stored "AA:BB" and current "aa:bb" count as equal.
		if (mNewList.size() < 1) {
			if (DiscoveryUtil.getWiFiStatus()){
				if (!NimbusAPI.mNimbusMACAddress.toLowerCase(Locale.US).equals(FileManager.mPhysicalMACAddress.toLowerCase(Locale.US)))
					DiscoveryUtil.setRunRefresh(true);
				
				NimbusAPI.mNimbusMACAddress = FileManager.mPhysicalMACAddress;
				NimbusAPI.mNimbusIP = FileManager.mPhysicalIP;
				NimbusAPI.mNimbusSSID = FileManager.mPhysicalSSID;
				getNimbusInfo();
			}else{
				// With Wi-Fi off, the device is not queried; the connect flag is cleared and
				// events stop.
				NimbusAPI.mNimbusConnectFlag = false;
				((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
			}
		} else if (mNewList.size() == 1) {
			// With exactly one device, its IP and SSID are always adopted, and a refresh is
			// flagged only when its MAC differs from the stored one.
			DiscoveryItem item = mNewList.get(0);
			if (NimbusAPI.mNimbusMACAddress.toLowerCase(Locale.US)
					.equals(item.getMACAddress().toLowerCase(Locale.US))) {
				NimbusAPI.mNimbusIP = item.getNimbusIP();
				NimbusAPI.mNimbusSSID = item.getSSID();
			} else {
				NimbusAPI.mNimbusMACAddress = item.getMACAddress();
				NimbusAPI.mNimbusIP = item.getNimbusIP();
				NimbusAPI.mNimbusSSID = item.getSSID();
				DiscoveryUtil.setRunRefresh(true);
			}
			getNimbusInfo();
		} else { 
			// With several devices, the stored address fields are left unchanged and only a
			// refresh is flagged when the stored MAC is not among them.
			boolean isFoundFlag = false;
			for(int i = 0; i < mNewList.size(); i++){
				DiscoveryItem item = mNewList.get(i);
				if(NimbusAPI.mNimbusMACAddress.toLowerCase(Locale.US).equals(item.getMACAddress().toLowerCase(Locale.US))) {
					isFoundFlag = true;
					break;
				}
			}
			
			if(!isFoundFlag)
				DiscoveryUtil.setRunRefresh(true);
			
			getNimbusInfo();
		}
		
		Log.i(TAG, "UDP Count : " + mNewList.size() + "\n"
				+ "isRunRefresh : " + DiscoveryUtil.isRunRefresh() + "\n"
				+ "Physical SSID : " + FileManager.mPhysicalSSID + "\n"
				+ "Physical IP : " + FileManager.mPhysicalIP + "\n"
				+ "Physical MAC Address : " + FileManager.mPhysicalMACAddress + "\n"
				+ "Nimbus SSID : " + NimbusAPI.mNimbusSSID + "\n"
				+ "Nimbus IP : " + NimbusAPI.mNimbusIP + "\n"
				+ "Nimbus MAC Address : " + NimbusAPI.mNimbusMACAddress + "\n"
				+ "Last MAC Address : " + FileManager.mLastMACAddress
		);
	}
	
	private void getNimbusInfo(){
		// Kept in a field so that onDestroy can interrupt the latest query.
		td_GetNimbusInfo = new Thread(new Runnable() {
			@Override
			public void run() {
				NimbusAPI.mNimbusConnectFlag = NimbusAPI.getNimbusInfo(mContext);
				Log.w(TAG, "mNimbusConnectFlag : " + NimbusAPI.mNimbusConnectFlag);
				// A reachable device gets the phone's time and starts the event service; otherwise
				// the event service is stopped.
				if(NimbusAPI.mNimbusConnectFlag){
					NimbusAPI.setTimeToNimbus(mContext);
					((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
				}else{
					((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
				}
			}
		});
		td_GetNimbusInfo.start();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		RegisterWifiDetect();
		Log.d(TAG, "Service_WiFiDetect --> onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "Service_WiFiDetect --> onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
		// Drops any queued discovery posts so that none run after teardown.
		handler_Discovery.removeCallbacksAndMessages(null);
		unRegisterWifiDetect();
		if(td_GetNimbusInfo != null)
			td_GetNimbusInfo.interrupt();
		Log.d(TAG, "Service_WiFiDetect --> onDestroy");
	}

	private void RegisterWifiDetect(){
		receiverWiFi = new WiFiReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Receives Wi-Fi network connection-state broadcasts until onDestroy unregisters the
		// receiver.
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(receiverWiFi, intentFilter);
	}

	private void unRegisterWifiDetect(){
		mContext.unregisterReceiver(receiverWiFi);
	}

	private class WiFiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String sAction = intent.getAction();

			if (sAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 4)) {
				case WifiManager.WIFI_STATE_DISABLING:
					Log.i(TAG, "WIFI_STATE_DISABLING");
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Log.i(TAG, "WIFI_STATE_DISABLED");
					DiscoveryUtil.setWiFiStatus(DiscoveryUtil.WIFI_OFF());
					NimbusAPI.mNimbusConnectFlag = false;
					NimbusAPI.mNimbusAdminToken = "";
					NimbusAPI.mNimbusAdminLoginFlag = false;
					((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					Log.i(TAG, "WIFI_STATE_ENABLING");
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					Log.i(TAG, "WIFI_STATE_ENABLED");
					DiscoveryUtil.setWiFiStatus(DiscoveryUtil.WIFI_ON());
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					Log.i(TAG, "WIFI_STATE_UNKNOWN");
					break;
				}
			}else if (sAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Log.i(TAG, "*** " + "NETWORK_STATE_CHANGED_ACTION");

				NetworkInfo networkInfoWifi = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfoWifi.getState().equals(State.CONNECTED)) {
					DiscoveryUtil.setWiFiStatus(DiscoveryUtil.WIFI_ON());
					// Records the current connection's MAC, gateway IP and SSID, which
					// checkDiscovery uses as the fallback device.
					FileManager.mPhysicalMACAddress = DiscoveryUtil.getMACAddress();
					FileManager.mPhysicalIP = DiscoveryUtil.getGateWayIP();
					FileManager.mPhysicalSSID = DiscoveryUtil.getSSID();
					Log.i(TAG, "CONNECTED : " + FileManager.mPhysicalSSID);
					if (isFirstRun) {
						isFirstRun = false;
						Log.w(TAG, "CONNECTED : isFirstRun");
					}else{
						// Later connections trigger discovery after a 50 ms delay on the main
						// handler.
						handler_Discovery.postDelayed(runDiscovery, 50);
						Log.w(TAG, "CONNECTED : runDiscovery");
					}
				} else if (networkInfoWifi.getState().equals(State.DISCONNECTED)) {
					DiscoveryUtil.setWiFiStatus(DiscoveryUtil.WIFI_OFF());
					Log.i(TAG, "DISCONNECTED : " + FileManager.mPhysicalSSID);
					// Saves the MAC before the connection values are reset, then clears the admin
					// token and login state so that the next connection starts unauthenticated.
					FileManager.mLastMACAddress = FileManager.mPhysicalMACAddress;
					FileManager.mPhysicalIP = NimbusAPI.mNimbusDefaultIP;
					FileManager.mPhysicalSSID = "";
					NimbusAPI.mNimbusConnectFlag = false;
					NimbusAPI.mNimbusAdminToken = "";
					NimbusAPI.mNimbusAdminLoginFlag = false;
					((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
				}
			}
		}
	}	
	
}
