package com.valtalix.scotti.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * disableFlag remembers whether enableWiFi itself switched Wi-Fi on, so disableWiFi turns off only
 * what this class turned on.
 */
public class WiFiManagerUtil {
	
	private static boolean disableFlag = false; 

	public static void enableWiFi(Context context) {
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		boolean mIsWifiEnabled = mWifiManager.isWifiEnabled();
		boolean mEnablingWifi = (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING);

		/*
		 * Turn WiFi on if it is off and not already turning on, and remember that we did it
		 */
		if(!mIsWifiEnabled){
			// While Wi-Fi is still enabling, the flag is left as it was.
			if(!mEnablingWifi){
				mWifiManager.setWifiEnabled(true);
				disableFlag = true;
			}
		}else{
			disableFlag = false;
		}
		
	}
	
	public static void disableWiFi(Context context) {
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		boolean mIsWifiEnabled = mWifiManager.isWifiEnabled();
		
		/*
		 * WiFi was enabled by us
		 */
		if(mIsWifiEnabled && disableFlag && (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)){
			mWifiManager.setWifiEnabled(false);
		}
		
	}	
	
	public static boolean getWiFiDisable(){
		return disableFlag;
	}
	
	
}
