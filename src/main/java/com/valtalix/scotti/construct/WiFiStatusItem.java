/*
 * Captures one Wi-Fi scan result and derives a short security label and a signal level once in the
 * constructor; nothing can change afterwards.
 */
package com.valtalix.scotti.construct;

import android.net.wifi.WifiManager;

public class WiFiStatusItem {
    private String mSSID = "";
    private String mBSSID = "";
    private String mCapabilities = "";
    private String mSecurity = "OPEN";
    private int mLevel = 0, mFrequency = 0, mSignalLevel = 0;

    public WiFiStatusItem() {

    }

    public WiFiStatusItem(String SSID, String BSSID, String Capabilities,
            int Frequency, int Level) {
        mSSID = SSID;
        mBSSID = BSSID;
        mCapabilities = Capabilities;
        mFrequency = Frequency;
        mLevel = Level;

        // Characters 1 to 3 become the label, so "[WPA2-PSK-CCMP][ESS]" gives "WPA". A
        // capabilities string of five characters or fewer keeps "OPEN".
        if (mCapabilities.length() > 5) {
            mSecurity = mCapabilities.substring(1, 4);
        }

        // calculateSignalLevel maps the RSSI in mLevel to a level from 0 to 4, for five levels in
        // all.
        mSignalLevel = WifiManager.calculateSignalLevel(mLevel, 5);
    }

    public String getSSID() {
        return mSSID;
    }

    public String getBSSID() {
        return mBSSID;
    }

    public String getCapabilities() {
        return mCapabilities;
    }

    public String getSecurity() {
        return mSecurity;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getSignalLevel() {
        return mSignalLevel;
    }
}
