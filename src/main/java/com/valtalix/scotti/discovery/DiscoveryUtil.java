/*
 * Finds devices on the local Wi-Fi by UDP broadcast and reports details of the current connection.
 * getNimbusList binds a socket on port 2650 and broadcasts six framed requests through
 * sendDiscoveryRequest. listenForResponses then gathers replies for about a second and closes the
 * socket. Every Wi-Fi query depends on the static context set by setContext. Without it, discovery
 * returns an empty list and the gateway, BSSID and SSID getters fall back to values held in
 * NimbusAPI.
 */
package com.valtalix.scotti.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.DiscoveryItem;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DiscoveryUtil {

	private static final String TAG = DiscoveryUtil.class.getSimpleName();
	/**
	 * Must be set before setRunRefresh(true), which uses it without a null check.
	 */
	private static Context mContext = null;

	private static boolean isWiFiON = false;
	/**
	 * Kept across calls so that getNimbusList can close a still-open socket before binding the
	 * fixed port again; binding while the old socket is open fails with the port in use.
	 */
	private static DatagramSocket socket;
	private static final int DISCOVERY_PORT = 2650;
	private static final int TIMEOUT_MS = 2000;
	private static final boolean WIFI_ON = true;
	private static final boolean WIFI_OFF = false;
	private static int count = 1;
	private static boolean runRefresh = false;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static boolean isRunRefresh() {
		return runRefresh;
	}

	public static void setRunRefresh(boolean f) {
		Log.w(TAG, "runRefresh : " + f);
		runRefresh = f;
		// A true value clears the cached admin token and login flag so a new login is needed,
		// tells the user the Wi-Fi changed, and pauses audio through the application object.
		if (runRefresh) {
			NimbusAPI.mNimbusAdminToken = "";
			NimbusAPI.mNimbusAdminLoginFlag = false;
			Toast.makeText(mContext, R.string.public_wifi_is_changed,
					Toast.LENGTH_SHORT).show();
			((GlobalVariable) mContext.getApplicationContext())
					.sendServicePauseAudio();
		}
	}

	public static boolean WIFI_ON() {
		return WIFI_ON;
	}

	public static boolean WIFI_OFF() {
		return WIFI_OFF;
	}

	public static void setWiFiStatus(boolean isOn) {
		isWiFiON = isOn;
	}

	public static boolean getWiFiStatus() {
		return isWiFiON;
	}

	public static ArrayList<DiscoveryItem> getNimbusList() {

		ArrayList<DiscoveryItem> mList = new ArrayList<DiscoveryItem>();

		if (mContext != null) {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {

				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					try {
						if (socket != null && !socket.isClosed()) {
							socket.close();
						}

						socket = new DatagramSocket(DISCOVERY_PORT);
						socket.setBroadcast(true);
						socket.setSoTimeout(TIMEOUT_MS);

						// All six requests go out before listening starts; since the socket is
						// bound to the same port it broadcasts to, the replies arrive on this
						// socket.
						sendDiscoveryRequest(socket);
						sendDiscoveryRequest(socket);
						sendDiscoveryRequest(socket);
						sendDiscoveryRequest(socket);
						sendDiscoveryRequest(socket);
						sendDiscoveryRequest(socket);

						mList = listenForResponses(socket);

					} catch (IOException e) {
						// Any bind or send failure ends discovery with the empty list created
						// above.
						Log.e(TAG, "Could not send discovery request", e);
					}

				}
			}
		}

		return mList;
	}

	private static void sendDiscoveryRequest(DatagramSocket socket)
			throws IOException {
		String function = "Discovery";
		// Broadcast a UDP discovery request: identifier, checksum, length, message.
		String MSG, Identify = "NsId1!", MSG_Length, CheckSum;
		// With count at 1, the body is "token=1\nfunction=Discovery", which is 26 characters long.
		MSG = "token=" + count + "\nfunction=" + function;

		MSG_Length = getMSGLength(MSG);

		CheckSum = getCheckSum(MSG);

		// Frame layout is the fixed identifier, the checksum field, the length field, then the
		// body; for example, length 26 becomes " 26".
		MSG = Identify + CheckSum + MSG_Length + MSG;

		DatagramPacket packet = new DatagramPacket(MSG.getBytes(), MSG.length(),
				getBroadcastAddress(), DISCOVERY_PORT);

		socket.send(packet);
	}

	private static String getMSGLength(String MSG) {
		// 3 digital, 100 and over is 3 digital
		String strLength = String.valueOf(MSG.length());
		if (MSG.length() < 100) {
			// insert space on the left.
			strLength = " " + strLength;
		}
		return strLength;
	}

	private static String getCheckSum(String MSG) {
		// 5 digital, 10000 and over is 5 digital
		byte[] strMSG = MSG.getBytes();

		int checkSum = 0x0000;
		for (int i = 0; i < strMSG.length; i++) {
			// Bytes are summed as signed Java bytes; every ASCII byte is positive, so for this
			// body the result is a plain sum of character codes.
			checkSum = checkSum + strMSG[i];
			// high 2 byte value abandon.
			checkSum = checkSum & 0x0000FFFF;
		}

		String strCheckSum = String.valueOf(checkSum);
		// A sum below 10000 gets one leading space, so 2345 becomes " 2345".
		if (checkSum < 10000)
		{
			// insert space on the left.
			strCheckSum = " " + strCheckSum;
		}
		return strCheckSum;
	}

	private static InetAddress getBroadcastAddress() throws IOException {
		InetAddress inetAddress = null;
		if (mContext != null) {
			WifiManager wifi = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			inetAddress = InetAddress.getByAddress(quads);
		}
		return inetAddress;
	}

	private static ArrayList<DiscoveryItem> listenForResponses(
			DatagramSocket socket) throws IOException {
		// listen on a specific port, waiting for a response
		// from the device or until a timeout occurs
		ArrayList<DiscoveryItem> mList = new ArrayList<DiscoveryItem>();
		int recv_size = 999;
		byte[] receive = new byte[recv_size];

		try {
			long startTime = System.currentTimeMillis();
			long runTime = 0;
			// runTime is measured before each blocking receive, so after one second one more
			// receive can still wait up to the 2-second timeout; a quiet network ends the loop
			// through that timeout instead.
			while (runTime < 1000) {
				runTime = System.currentTimeMillis() - startTime;
				DatagramPacket packet = new DatagramPacket(receive,
						receive.length);
				socket.receive(packet);
				// Only the bytes actually received are decoded, because the 999-byte buffer is
				// reused for every packet.
				String s = new String(packet.getData(), 0, packet.getLength());
				Log.d(TAG, "Received response : " + s);
				// Each field is the text between its opening and closing tag, or empty when either
				// tag is missing.
				String token = "";
				// token
				if (s.indexOf("<token>") >= 0 && s.indexOf("</token>") >= 0) {
					// get token
					token = s.substring(s.indexOf("<token>")
							+ "<token>".length(), s.indexOf("</token>"));
				}
				String host_ip;
				host_ip = packet.getAddress().getHostAddress();

				String mac_addr = "";
				if (s.indexOf("<mac_addr>") >= 0
						&& s.indexOf("</mac_addr>") >= 0) {
					mac_addr = s.substring(s.indexOf("<mac_addr>")
							+ "<mac_addr>".length(), s.indexOf("</mac_addr>"));
				}

				String ssid = "";
				if (s.indexOf("<ssid>") >= 0 && s.indexOf("</ssid>") >= 0) {
					ssid = s.substring(s.indexOf("<ssid>") + "<ssid>".length(),
							s.indexOf("</ssid>"));
				}

				String status = "";
				if (s.indexOf("<status>") >= 0 && s.indexOf("</status>") >= 0) {
					status = s.substring(s.indexOf("<status>")
							+ "<status>".length(), s.indexOf("</status>"));
				}
				// Replies without a MAC are ignored, which also skips this socket's own requests
				// if they come back; for a repeated MAC, the first sender's details are kept.
				if (!mac_addr.equals("")) {
					boolean isNew = true;
					for (int i = 0; i < mList.size(); i++) {
						DiscoveryItem item = mList.get(i);
						if (mac_addr.equals(item.getMACAddress())) {
							isNew = false;
							break;
						}
					}

					if (isNew) {
						mList.add(new DiscoveryItem(host_ip, mac_addr, ssid,
								status));
					}
				}
			}

		} catch (SocketTimeoutException e) {
			// Timeout
			Log.d(TAG, "Receive timed out");
			return mList;
		} finally {
			// The socket closes on every exit, including timeout and errors, so the next
			// getNimbusList can bind the port again.
			if (!socket.isClosed()) {
				socket.close();
			}
		}
		return mList;
	}

	private static String intToIp(int i) {
		// Reads the low byte as the first octet, so 0x0101A8C0 becomes 192.168.1.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + ((i >> 24) & 0xFF);
	}

	public static String getGateWayIP() {

		String strGateWayIP = "";

		// With no context, the gateway comes from NimbusAPI.mNimbusIP instead of DHCP.
		if (mContext != null) {

			WifiManager myWifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();

			strGateWayIP = intToIp(myDhcpInfo.gateway);

		} else {

			strGateWayIP = NimbusAPI.mNimbusIP;

		}

		return strGateWayIP;

	}

	public static String getMACAddress() {

		String strMACAddress = "";

		// With a context, this returns the access point's BSSID rather than this device's address;
		// without one, it returns NimbusAPI.mNimbusMACAddress.
		if (mContext != null) {

			WifiManager myWifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();

			// The BSSID of the connected access point.
			strMACAddress = myWifiInfo.getBSSID();

		} else {

			strMACAddress = NimbusAPI.mNimbusMACAddress;

		}

		return strMACAddress;

	}

	public static String getSSID() {

		String strSSID = "";

		if (mContext != null) {

			WifiManager myWifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();

			strSSID = myWifiInfo.getSSID();

			// Surrounding quotes are removed only when both ends are quotes and text lies between
			// them, so "\"Home\"" becomes Home; a null SSID falls back to NimbusAPI.mSSID.
			if (strSSID != null) {
				// strip surrounding quotes
				if ((strSSID.length() > 2) && strSSID.indexOf("\"") == 0
						&& strSSID.lastIndexOf("\"") == (strSSID.length() - 1)) {
					strSSID = strSSID.substring(1, strSSID.length() - 1);
				}
			} else {
				strSSID = NimbusAPI.mSSID;
			}

		} else {

			strSSID = NimbusAPI.mSSID;

		}

		return strSSID;

	}

	/**
	 * Reports the network as available only when a TCP connection to a fixed web host on port 80
	 * completes within 500 ms; any lookup or connect failure returns false. The name lookup itself
	 * is not bound by that timeout.
	 */
	public static boolean isNetworkAvailable(Context con) {

		boolean network = false;

		String HOST = "www.vendor.example";
		int PORT = 80;
		try {

			InetAddress serverAddr = InetAddress.getByName(HOST);
			SocketAddress sc_add = new InetSocketAddress(serverAddr, PORT);
			Socket socket = new Socket();

			int timeoutMs = 500; // 500ms timeout
			socket.connect(sc_add, timeoutMs);
			socket.close();
			network = true;

		} catch (UnknownHostException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return network;
	}

}
