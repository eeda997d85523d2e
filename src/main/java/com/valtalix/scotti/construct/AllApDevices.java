/*
 * Value holder for one access point entry: SSID, an snr string, a security string and a
 * was-connected string, each kept as the text given. The fields are public and also have getters
 * and setters, so callers can change them either way.
 */
package com.valtalix.scotti.construct;

public class AllApDevices {

    public String mSSID;
    public String mSnr;
    public String mSecurity;
    /**
     * Stored as a String rather than a boolean; nothing here parses or checks it.
     */
    public String mWasConnected;

    public AllApDevices(String ssid, String snr, String security, String wasconnected) {

        this.mSSID = ssid;
        this.mSnr = snr;
        this.mSecurity = security;
        this.mWasConnected = wasconnected;
    }

    public String getSSID() {

        return mSSID;
    }

    public String getSnr() {

        return mSnr;
    }

    public String getSecurity() {

        return mSecurity;
    }

    public String getWasConnected() {

        return mWasConnected;
    }

    public void setSSID(String ssid) {

        this.mSSID = ssid;
    }

    public void setSnr(String snr) {

        this.mSnr = snr;
    }

    public void setSecurity(String security) {

        this.mSecurity = security;
    }

    public void setWasConnected(String wasconnected) {

        this.mWasConnected = wasconnected;
    }
}
