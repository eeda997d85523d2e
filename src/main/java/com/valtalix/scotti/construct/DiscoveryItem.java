/*
 * Holder for one discovered device: its Nimbus IP, MAC address, SSID and a status string. Each
 * value is kept as the text passed in, with no parsing or format check, and each has a getter and
 * a setter.
 */
package com.valtalix.scotti.construct;

public class DiscoveryItem {    
    private String mNimbusIP;
    private String mMACAddress;
    private String mSSID;
    /**
     * Free-form status text; this class gives no meaning to its values.
     */
    private String mStatus;
    
    public DiscoveryItem(String Nimbusip, String macaddress, String ssid, String status) {
        this.mNimbusIP = Nimbusip;
        this.mMACAddress = macaddress;
        this.mSSID = ssid;
        this.mStatus = status;
    }

    public String getNimbusIP() {

        return mNimbusIP;
    }

    public String getMACAddress() {

        return mMACAddress;
    }

    public String getSSID() {

        return mSSID;
    }

    public String getStatus() {

        return mStatus;
    }

    public void setNimbusIP(String Nimbusip) {

        this.mNimbusIP = Nimbusip;
    }

    public void setMACAddress(String macaddress) {

        this.mMACAddress = macaddress;
    }

    public void setSSID(String ssid) {

        this.mSSID = ssid;
    }

    public void setStatus(String status) {

        this.mStatus = status;
    }
}
