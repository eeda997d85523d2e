/*
 * Finds a device on the network during app launch, records its addresses in static fields of
 * FileManager and NimbusAPI that later screens read, and then opens HomeScreen or just finishes.
 * Each resume runs DiscoveryUtil.getNimbusList on a worker thread and posts the result back to a
 * main-thread Handler. The code then branches on how many devices were found: it probes the
 * current gateway, adopts the single device, or offers a selection dialog that refreshes every 5
 * s. When no device is usable, a Wi-Fi list fed by repeated scans and a connect dialog let the
 * user join a network, and the network-state receiver restarts discovery once that network
 * connects. Worker threads never touch views; they hand results back through the Handlers, and a
 * lock covers the list handoff used by the refresh loop.
 */
package com.valtalix.scotti;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.adapter.NimbusScanListAdapter;
import com.valtalix.scotti.adapter.WiFiScanListAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.DiscoveryItem;
import com.valtalix.scotti.construct.WiFiStatusItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.discovery.WiFiManagerUtil;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.SortArrayList;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.SettingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Most callbacks run on the main thread because every Handler is created in a field initializer of
 * this activity.
 */
public class SplashScreen extends Activity {

	private String TAG = SplashScreen.class.getSimpleName();
	/**
	 * Set to this activity in findView, so findView must run before any other method reads it.
	 */
	private Context mContext;

	private long startTime;

	private WiFiChangeReceiver wifiChangeReceiver;
	private WiFiScanReceiver wifiScanReceiver;

	/**
	 * Guards the handoff of a fresh discovery result from the discoveryTimer worker thread to the
	 * updateList runnable.
	 */
	private final Lock reentrantLock = new ReentrantLock();

	private WifiManager mWifiManager;
	/**
	 * Ids passed to showDialog and removeDialog and dispatched in onCreateDialog.
	 */
	private final int DIALOG_NIMBUS_LIST = 0;
	private final int DIALOG_WIFI_LIST = 1;
	private final int DIALOG_CONNECT_WIFI = 2;
	private WiFiScanListAdapter mAPAdapter;
	/**
	 * Views of the most recently built dialog. txt_Cancel is reassigned by each of the three
	 * dialog builders, and the click handlers read the field when they run.
	 */
	private EditText editPassword;
	private LinearLayout llayoutPassword;
	private TextView txt_OK;
	private TextView txt_Cancel;
	/**
	 * One Handler per scheduled task, so each task can be posted or removed by name without
	 * reference to the others.
	 */
	private Handler handler_CloseSplashScreen = new Handler();
	private Handler handler_Discovery = new Handler();
	private Handler handler_DiscoveryTimer = new Handler();
	private Handler handler_UpdateList = new Handler();
	private Handler handler_getNimbusInfo = new Handler();
	private Handler handler_WiFiConnectedToLong = new Handler();
	private Handler handler_WiFiScan = new Handler();
	/**
	 * Written by the 5 s refresh thread and then copied into mNowList under reentrantLock.
	 */
	private ArrayList<DiscoveryItem> mNewList = new ArrayList<DiscoveryItem>();
	/**
	 * The device list that checkDiscovery branches on and that the selection dialog displays.
	 */
	private ArrayList<DiscoveryItem> mNowList = new ArrayList<DiscoveryItem>();
	/**
	 * Access points from the latest scan, with at most one entry per SSID, shown in the Wi-Fi list
	 * dialog.
	 */
	private ArrayList<WiFiStatusItem> mAPList = new ArrayList<WiFiStatusItem>();
	/**
	 * Access point chosen in the Wi-Fi list. The connect dialog and the network-state receiver
	 * compare against its SSID and BSSID.
	 */
	private WiFiStatusItem selectedItem = new WiFiStatusItem();
	private NimbusScanListAdapter mDiscoveryAdapter;
	/**
	 * While true, updateList keeps rescheduling the 5 s refresh. Every exit path from the
	 * selection dialog clears it.
	 */
	private boolean isUpdateDiscoveryList = false;
	/**
	 * Lets only the first tap in the selection dialog start getNimbusInfo.
	 */
	private boolean isClickNimbus = false;
	/**
	 * While true, a CONNECTED broadcast only clears this flag. Pressing OK in the connect dialog
	 * also clears it, so the next connection is checked against selectedItem.
	 */
	private boolean isFirstRun = true;
	/**
	 * Read from the launch extras. When true, closeSplashScreen finishes back to the caller
	 * instead of opening HomeScreen.
	 */
	private boolean isFromSaveAttachment = false;
	private LocalyticsSession localyticsSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		// findView sets mContext, which initialize needs, so this order must be kept.
		findView();
		initialize();
		LocalyticsConstants.initializeCustomDimensions();
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("SplashScreen");
		localyticsSession.upload();

		// When there are no extras, isFromSaveAttachment keeps its default of false.
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null)
			isFromSaveAttachment = b.getBoolean("isFromSaveAttachment");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shared utilities get this activity as their context on every resume.
		DialogAlert.setContext(mContext);
		DiscoveryUtil.setContext(mContext);
		// Receivers are registered here and unregistered in onPause, so each registration is
		// paired with exactly one unregistration.
		registerReceiver();

		startTime = System.currentTimeMillis();
		// Discovery restarts on every resume after a 100 ms delay. startTime is stamped just
		// before.
		handler_Discovery.postDelayed(discovery, 100);
		localyticsSession.open();
		localyticsSession.upload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must mirror registerReceiver. Unregistering a receiver that was never registered throws.
		unregisterReceiver();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the three managed dialogs so none outlives the activity.
		removeDialog(DIALOG_NIMBUS_LIST);
		removeDialog(DIALOG_WIFI_LIST);
		removeDialog(DIALOG_CONNECT_WIFI);
	}

	@Override
	public void onBackPressed() {
		if (NimbusAPI.mNimbusConnectFlag) {
		}

		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
		}

		// Sends the user to the home screen, then System.exit(0) ends the whole process, which
		// also discards all static state set here.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		System.exit(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// showDialog calls this only when no managed dialog exists for the id. Because every exit
		// path calls removeDialog, each later showDialog builds a fresh dialog with fresh
		// listeners.
		switch (id) {
		case DIALOG_NIMBUS_LIST:
			dialog = createDialog_NimbusList();
			break;
		case DIALOG_WIFI_LIST:
			dialog = createDialog_WiFiList();
			break;
		case DIALOG_CONNECT_WIFI:
			dialog = createDialog_ConnectWiFi();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void registerReceiver() {
		// Wi-Fi Scan Receiver
		wifiScanReceiver = new WiFiScanReceiver();
		IntentFilter wifiScanFilter = new IntentFilter();
		wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mContext.registerReceiver(wifiScanReceiver, wifiScanFilter);

		// Wi-Fi Exchange Receiver
		wifiChangeReceiver = new WiFiChangeReceiver();
		IntentFilter wifiChangeFilter = new IntentFilter();
		wifiChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(wifiChangeReceiver, wifiChangeFilter);
	}

	private void unregisterReceiver() {
		mContext.unregisterReceiver(wifiScanReceiver);
		mContext.unregisterReceiver(wifiChangeReceiver);
	}

	private void findView() {
		mContext = this;
		Dimension.getDimension(mContext);
		// Two adapters are created once and reused by every rebuilt dialog.
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mDiscoveryAdapter = new NimbusScanListAdapter(mContext);
		mAPAdapter = new WiFiScanListAdapter(mContext);
	}

	private void initialize() {
		// Check the mobile external storage
		FileManager.checkMobileExternalStorage();
		// Get the Android storage path
		FileManager.getAndroidStoragePath();

		// Resets static launch state so that a relaunch starts without an earlier connection flag
		// or play count.
		SettingUtil.isLaunchAPP = true;
		NimbusAPI.playVideoCount = 0;
		NimbusAPI.mNimbusConnectFlag = false;
		// Turns Wi-Fi on at startup so that discovery has a network to search.
		WiFiManagerUtil.enableWiFi(mContext);
		((GlobalVariable) mContext.getApplicationContext()).setTelephonyListen();
	}

	private Runnable discovery = new Runnable() {
		@Override
		public void run() {
			getDiscovery();
		}
	};

	private void getDiscovery() {
		// getNimbusList runs on a new thread. checkDiscovery is posted back 50 ms later so that
		// its dialogs and views are used on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mNowList = DiscoveryUtil.getNimbusList();
				handler_Discovery.postDelayed(checkDiscoveryList, 50);
			}
		}).start();
	}

	private Runnable checkDiscoveryList = new Runnable() {
		@Override
		public void run() {
			checkDiscovery();
		}
	};

	private void checkDiscovery() {
		// Zero devices: with Wi-Fi disabled the Wi-Fi list opens; otherwise the current network's
		// gateway is treated as the device and probed.
		if (mNowList.size() < 1) {
			if (WiFiManagerUtil.getWiFiDisable())
				scanWiFi();
			else {
				// Both the physical fields and the device fields get the current network's MAC,
				// gateway IP and SSID.
				FileManager.mPhysicalMACAddress = DiscoveryUtil.getMACAddress();
				FileManager.mPhysicalIP = DiscoveryUtil.getGateWayIP();
				FileManager.mPhysicalSSID = DiscoveryUtil.getSSID();
				NimbusAPI.mNimbusMACAddress = FileManager.mPhysicalMACAddress;
				NimbusAPI.mNimbusIP = FileManager.mPhysicalIP;
				NimbusAPI.mNimbusSSID = FileManager.mPhysicalSSID;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The quick probe runs off the main thread. Its result decides in
						// getNimbusInfoFinish whether to close or to show the Wi-Fi list.
						NimbusAPI.mNimbusConnectFlag = NimbusAPI.getNimbusInfoFast(mContext);
						handler_getNimbusInfo.postDelayed(getNimbusInfoFinish, 0);
					}
				}).start();
			}
		} else if (mNowList.size() == 1) {
			DiscoveryItem selectItem = mNowList.get(0);

			FileManager.mPhysicalMACAddress = DiscoveryUtil.getMACAddress();
			FileManager.mPhysicalIP = DiscoveryUtil.getGateWayIP();
			FileManager.mPhysicalSSID = DiscoveryUtil.getSSID();
			NimbusAPI.mNimbusMACAddress = selectItem.getMACAddress();
			NimbusAPI.mNimbusIP = selectItem.getNimbusIP();
			NimbusAPI.mNimbusSSID = selectItem.getSSID();
			getNimbusInfo();

		} else {
			// Two or more devices: the user picks one from the selection dialog.
			showDialog(DIALOG_NIMBUS_LIST);
		}
	}

	private Runnable getNimbusInfoFinish = new Runnable() {
		@Override
		public void run() {
			// Success closes immediately; failure falls back to the Wi-Fi list.
			if (NimbusAPI.mNimbusConnectFlag)
				handler_CloseSplashScreen.postDelayed(closeSplashScreen, 0);
			else
				scanWiFi();
		}
	};

	private void getNimbusInfo() {
		// On success it also pushes the time and fetches AP info before closing. The splash closes
		// whether or not the query succeeds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "getNimbusInfo");
				NimbusAPI.mNimbusConnectFlag = NimbusAPI.getNimbusInfo(mContext);
				if (NimbusAPI.mNimbusConnectFlag) {
					NimbusAPI.setTimeToNimbus(mContext);
					NimbusAPI.getCurrentApInfo(mContext);
				}
				// The close is posted to a main-thread Handler because closeSplashScreen starts
				// activities.
				handler_CloseSplashScreen.postDelayed(closeSplashScreen, 0);
			}
		}).start();
	}

	private Runnable closeSplashScreen = new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "Physical SSID : " + FileManager.mPhysicalSSID + "\n" + "Physical IP : " + FileManager.mPhysicalIP
					+ "\n" + "Physical MAC Address : " + FileManager.mPhysicalMACAddress + "\n" + "Nimbus SSID : "
					+ NimbusAPI.mNimbusSSID + "\n" + "Nimbus IP : " + NimbusAPI.mNimbusIP + "\n" + "Nimbus MAC Address : "
					+ NimbusAPI.mNimbusMACAddress);

			// Stops DiscoveryUtil refreshing before leaving the splash.
			DiscoveryUtil.setRunRefresh(false);
			if (isFromSaveAttachment) {
				finish();
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			} else
				gotoHomeScreen();
		}
	};

	private Runnable discoveryTimer = new Runnable() {
		@Override
		public void run() {
			// Each tick fetches the list on a new thread so the main thread does not block during
			// discovery.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// mNewList is assigned while holding the lock that updateList takes before
					// reading it.
					reentrantLock.lock();
					mNewList = DiscoveryUtil.getNimbusList();
					reentrantLock.unlock();
					handler_UpdateList.postDelayed(updateList, 0);
				}
			}).start();
		}
	};

	private Runnable updateList = new Runnable() {
		@Override
		public void run() {
			reentrantLock.lock();
			// The fresh list replaces mNowList and the adapter in one main-thread step.
			mNowList = mNewList;
			reentrantLock.unlock();

			mDiscoveryAdapter.setList(mNowList);

			// Reschedules itself only while the selection dialog is open, giving a 5 s polling
			// loop that stops once the flag is cleared.
			if (isUpdateDiscoveryList)
				handler_DiscoveryTimer.postDelayed(discoveryTimer, 5000);
		}
	};

	private void gotoHomeScreen() {
		Intent intent = new Intent();
		intent.setClass(mContext, HomeScreen.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.appear, R.anim.disappear);
	}

	private Dialog createDialog_NimbusList() {
		Dialog dialogNimbusSelect = new Dialog(mContext, R.style.dialog);
		dialogNimbusSelect.setContentView(R.layout.discovery_dialog_nimbus_select);

		TextView txt_Title = (TextView) dialogNimbusSelect.findViewById(R.id.txt_Title);
		ListView dialogList = (ListView) dialogNimbusSelect.findViewById(R.id.list);
		txt_Cancel = (TextView) dialogNimbusSelect.findViewById(R.id.txt_Cancel);

		txt_Title.setText(R.string.splash_dialog_discovery_looking_for_title);

		// Reset on each build so the new dialog accepts one tap.
		isClickNimbus = false;
		dialogList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Polling stops before anything else so a pending updateList cannot replace the
				// adapter list after the choice.
				isUpdateDiscoveryList = false;
				handler_DiscoveryTimer.removeCallbacks(discoveryTimer);
				handler_UpdateList.removeCallbacks(updateList);
				removeDialog(DIALOG_NIMBUS_LIST);

				if (!isClickNimbus) {
					isClickNimbus = true;
					// position indexes the adapter's current list, which may be newer than the one
					// that was first shown.
					DiscoveryItem selectItem = mDiscoveryAdapter.getList().get(position);
					FileManager.mPhysicalMACAddress = DiscoveryUtil.getMACAddress();
					FileManager.mPhysicalIP = DiscoveryUtil.getGateWayIP();
					FileManager.mPhysicalSSID = DiscoveryUtil.getSSID();
					NimbusAPI.mNimbusMACAddress = selectItem.getMACAddress();
					NimbusAPI.mNimbusIP = selectItem.getNimbusIP();
					NimbusAPI.mNimbusSSID = selectItem.getSSID();
					getNimbusInfo();
				}
			}
		});

		txt_Cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isUpdateDiscoveryList = false;
				handler_DiscoveryTimer.removeCallbacks(discoveryTimer);
				handler_UpdateList.removeCallbacks(updateList);
				// The field is read at click time, so this recolours the Cancel view of whichever
				// dialog was built last.
				txt_Cancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_NIMBUS_LIST);
				cancelScottiDialog();
			}
		});

		mDiscoveryAdapter.setList(mNowList);
		dialogList.setAdapter(mDiscoveryAdapter);

		// removeCallbacks before postDelayed keeps at most one refresh pending, even if the dialog
		// is rebuilt.
		isUpdateDiscoveryList = true;
		handler_DiscoveryTimer.removeCallbacks(discoveryTimer);
		handler_DiscoveryTimer.postDelayed(discoveryTimer, 5000);

		// Back or an outside tap ends polling the same way Cancel does and falls back to the
		// current network.
		dialogNimbusSelect.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isUpdateDiscoveryList = false;
				handler_DiscoveryTimer.removeCallbacks(discoveryTimer);
				handler_UpdateList.removeCallbacks(updateList);
				cancelScottiDialog();
			}
		});

		localyticsSession.tagScreen("Connect to Wi-fi Prompt");
		return dialogNimbusSelect;
	}

	private void cancelScottiDialog() {
		// The current network becomes the device, the connection flag is cleared, and the splash
		// closes after 1500 ms.
		FileManager.mPhysicalMACAddress = DiscoveryUtil.getMACAddress();
		FileManager.mPhysicalIP = DiscoveryUtil.getGateWayIP();
		FileManager.mPhysicalSSID = DiscoveryUtil.getSSID();
		NimbusAPI.mNimbusMACAddress = FileManager.mPhysicalMACAddress;
		NimbusAPI.mNimbusIP = FileManager.mPhysicalIP;
		NimbusAPI.mNimbusSSID = FileManager.mPhysicalSSID;
		NimbusAPI.mNimbusConnectFlag = false;
		handler_CloseSplashScreen.postDelayed(closeSplashScreen, 1500);
	}

	private Dialog createDialog_WiFiList() {
		Dialog dialogAPList = new Dialog(mContext, R.style.dialog);
		dialogAPList.setContentView(R.layout.discovery_dialog_nimbus_select);

		TextView txt_Title = (TextView) dialogAPList.findViewById(R.id.txt_Title);
		ListView listAP = (ListView) dialogAPList.findViewById(R.id.list);
		txt_Cancel = (TextView) dialogAPList.findViewById(R.id.txt_Cancel);

		txt_Title.setText(R.string.splash_dialog_wifi_looking_for_title);

		// Choosing an access point stops the scan loop and swaps this dialog for the connect
		// dialog.
		listAP.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handler_WiFiScan.removeCallbacks(wifiScan);
				selectedItem = mAPAdapter.getList().get(position);
				removeDialog(DIALOG_WIFI_LIST);
				showDialog(DIALOG_CONNECT_WIFI);
			}
		});

		txt_Cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling turns Wi-Fi off and breaks the 5 s scan loop before resetting to
				// defaults.
				WiFiManagerUtil.disableWiFi(mContext);
				handler_WiFiScan.removeCallbacks(wifiScan);
				txt_Cancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_WIFI_LIST);
				cancelWiFiDialog();
			}
		});

		// Shows the last known scan results at once. The scan below refreshes them.
		mAPAdapter.setList(mAPList);
		listAP.setAdapter(mAPAdapter);

		// Starts the loop: wifiScan triggers a scan, and WiFiScanReceiver posts the next one 5 s
		// after each result.
		handler_WiFiScan.postDelayed(wifiScan, 0);

		dialogAPList.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				WiFiManagerUtil.disableWiFi(mContext);
				handler_WiFiScan.removeCallbacks(wifiScan);
				removeDialog(DIALOG_WIFI_LIST);
				cancelWiFiDialog();
			}
		});

		localyticsSession.tagScreen("Connect to Wi-fi Prompt");
		return dialogAPList;
	}

	private void cancelWiFiDialog() {
		// All address fields are reset to fixed defaults and the device IP to
		// NimbusAPI.mNimbusDefaultIP. The splash closes after 1500 ms.
		FileManager.mPhysicalMACAddress = "00:00:00:00:00:00";
		FileManager.mPhysicalIP = NimbusAPI.mNimbusDefaultIP;
		FileManager.mPhysicalSSID = "";
		NimbusAPI.mNimbusMACAddress = "00:00:00:00:00:00";
		NimbusAPI.mNimbusIP = NimbusAPI.mNimbusDefaultIP;
		NimbusAPI.mNimbusSSID = "";
		NimbusAPI.mNimbusConnectFlag = false;
		handler_CloseSplashScreen.postDelayed(closeSplashScreen, 1500);
	}

	private Dialog createDialog_ConnectWiFi() {
		Dialog dialogConnectWiFi = new Dialog(mContext, R.style.dialog);
		dialogConnectWiFi.setContentView(R.layout.dialog_connect_wifi);

		TextView txtSSID = (TextView) dialogConnectWiFi.findViewById(R.id.txt_SSID);
		TextView txtSecurity = (TextView) dialogConnectWiFi.findViewById(R.id.txt_Security);
		llayoutPassword = (LinearLayout) dialogConnectWiFi.findViewById(R.id.llayout_Password);
		editPassword = (EditText) dialogConnectWiFi.findViewById(R.id.edit_Password);
		txt_Cancel = (TextView) dialogConnectWiFi.findViewById(R.id.txt_Cancel);
		txt_OK = (TextView) dialogConnectWiFi.findViewById(R.id.txt_OK);

		// Backing out of the connect dialog returns to the Wi-Fi list, which restarts scanning.
		txt_Cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				txt_Cancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_CONNECT_WIFI);
				scanWiFi();
			}
		});

		txt_OK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_OK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				Log.d("WifiPreference", "SSID : " + selectedItem.getSSID());
				// The security string picks the setup. "ESS", "WPS", "OPEN" and "" join without a
				// key, "WEP" puts the typed password in key slot 0, and "WPA" uses it as the
				// pre-shared key. Any other value configures nothing, yet the 15 s timer below
				// still starts.
				if (selectedItem.getSecurity().equals("ESS") || selectedItem.getSecurity().equals("WPS")
						|| selectedItem.getSecurity().equals("OPEN") || selectedItem.getSecurity().equals("")) {
					WifiConfiguration wifiConfig = new WifiConfiguration();
					wifiConfig.BSSID = selectedItem.getBSSID();
					// WifiConfiguration expects a named SSID wrapped in double quotes, for example
					// "Home" becomes "\"Home\"".
					wifiConfig.SSID = "\"" + selectedItem.getSSID() + "\"";
					wifiConfig.status = WifiConfiguration.Status.ENABLED;
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

					if (!mWifiManager.disconnect()) {
						mWifiManager.disconnect();
						NimbusAPI.mNimbusConnectFlag = false;
					}

					// addNetwork returns the new network id, or -1 when it fails. enableNetwork
					// with true also disables the other configured networks so this one is tried.
					int netID = mWifiManager.addNetwork(wifiConfig);
					boolean bSuccess = mWifiManager.enableNetwork(netID, true);
					Log.d("WifiPreference", "add Network returned : " + netID);
					Log.d("WifiPreference", "enableNetwork returned : " + bSuccess);
				} else if (selectedItem.getSecurity().equals("WEP")) {
					WifiConfiguration wifiConfig = new WifiConfiguration();
					wifiConfig.BSSID = selectedItem.getBSSID();
					wifiConfig.SSID = "\"" + selectedItem.getSSID() + "\"";
					wifiConfig.status = WifiConfiguration.Status.ENABLED;
					// A quoted key is read as ASCII text rather than as hex.
					wifiConfig.wepKeys[0] = "\"" + editPassword.getText().toString() + "\"";
					wifiConfig.wepTxKeyIndex = 0;
					wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

					if (!mWifiManager.disconnect()) {
						mWifiManager.disconnect();
						NimbusAPI.mNimbusConnectFlag = false;
					}

					int netID = mWifiManager.addNetwork(wifiConfig);
					boolean bSuccess = mWifiManager.enableNetwork(netID, true);
					Log.d("WifiPreference", "add Network returned : " + netID);
					Log.d("WifiPreference", "enableNetwork returned : " + bSuccess);
				} else if (selectedItem.getSecurity().equals("WPA")) {
					WifiConfiguration wifiConfig = new WifiConfiguration();
					wifiConfig.BSSID = selectedItem.getBSSID();
					wifiConfig.SSID = "\"" + selectedItem.getSSID() + "\"";
					wifiConfig.status = WifiConfiguration.Status.ENABLED;
					// Quoting makes the platform treat the password as a passphrase.
					wifiConfig.preSharedKey = "\"" + editPassword.getText().toString() + "\"";
					wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

					if (!mWifiManager.disconnect()) {
						mWifiManager.disconnect();
						NimbusAPI.mNimbusConnectFlag = false;
					}

					int netID = mWifiManager.addNetwork(wifiConfig);
					boolean bSuccess = mWifiManager.enableNetwork(netID, true);
					Log.d("WifiPreference", "add Network returned : " + netID);
					Log.d("WifiPreference", "enableNetwork returned : " + bSuccess);
				}

				// Clearing the flag makes the next CONNECTED broadcast be compared against
				// selectedItem.
				isFirstRun = false;
				// If no matching connection is seen within 15000 ms, WiFiConnectedToLong gives up.
				handler_WiFiConnectedToLong.postDelayed(WiFiConnectedToLong, 15000);
				removeDialog(DIALOG_CONNECT_WIFI);
			}
		});

		// Uses the same security test as the OK handler, so the password row is hidden exactly for
		// the keyless cases. Both places must change together.
		if (selectedItem.getSecurity().equals("ESS") || selectedItem.getSecurity().equals("WPS")
				|| selectedItem.getSecurity().equals("OPEN") || selectedItem.getSecurity().equals("")) {
			llayoutPassword.setVisibility(View.GONE);
		} else {
			llayoutPassword.setVisibility(View.VISIBLE);
		}

		txtSSID.setText(selectedItem.getSSID());
		txtSecurity.setText(selectedItem.getSecurity());

		dialogConnectWiFi.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_CONNECT_WIFI);
				scanWiFi();
			}
		});

		return dialogConnectWiFi;
	}

	private Runnable wifiScan = new Runnable() {
		@Override
		public void run() {
			// Only requests a scan; results arrive through WiFiScanReceiver.
			mWifiManager.startScan();
		}
	};

	private Runnable WiFiConnectedToLong = new Runnable() {
		@Override
		public void run() {
			// Runs only when the network-state receiver has not cancelled it. It shows a failure
			// toast and falls back to defaults, which closes the splash.
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_dialog_otherwifi_connnect_fail));
			cancelWiFiDialog();
		}
	};

	private void scanWiFi() {
		// Any exception thrown while showing the Wi-Fi list is caught and ignored.
		try {
			showDialog(DIALOG_WIFI_LIST);
		} catch (Exception e) {

		}
	}

	// Wi-Fi exchange receiver
	private class WiFiChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The receiver is registered only for this action, so the check selects the one
			// broadcast handled here.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Log.i(TAG, "*** NETWORK_STATE_CHANGED_ACTION");

				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// On connect, both the physical and the device fields take the new network's MAC,
				// gateway IP and SSID.
				if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					DiscoveryUtil.setWiFiStatus(DiscoveryUtil.WIFI_ON());
					FileManager.mPhysicalMACAddress = DiscoveryUtil.getMACAddress();
					FileManager.mPhysicalIP = DiscoveryUtil.getGateWayIP();
					FileManager.mPhysicalSSID = DiscoveryUtil.getSSID();
					NimbusAPI.mNimbusMACAddress = FileManager.mPhysicalMACAddress;
					NimbusAPI.mNimbusIP = FileManager.mPhysicalIP;
					NimbusAPI.mNimbusSSID = FileManager.mPhysicalSSID;

					Log.i(TAG, "CONNECTED : " + FileManager.mPhysicalSSID);

					if (isFirstRun)
						isFirstRun = false;
					else {
						// Discovery restarts only when both the SSID and getMACAddress() match the
						// chosen access point's SSID and BSSID. It also cancels the 15 s timeout.
						String ssid = new String(FileManager.mPhysicalSSID.toCharArray());
						if (ssid.equals(selectedItem.getSSID()) && FileManager.mPhysicalMACAddress.equals(selectedItem.getBSSID())) {
							handler_WiFiConnectedToLong.removeCallbacks(WiFiConnectedToLong);
							handler_Discovery.postDelayed(discovery, 100);
						}
					}
				} else if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					DiscoveryUtil.setWiFiStatus(DiscoveryUtil.WIFI_OFF());
					Log.i(TAG, "DISCONNECTED : " + FileManager.mPhysicalSSID);
					FileManager.mLastMACAddress = FileManager.mPhysicalMACAddress;
					FileManager.mPhysicalIP = NimbusAPI.mNimbusDefaultIP;
					FileManager.mPhysicalSSID = "";
					NimbusAPI.mNimbusConnectFlag = false;
					NimbusAPI.mNimbusAdminToken = "";
					NimbusAPI.mNimbusAdminLoginFlag = false;
				}
			}
		}
	}

	// Wi-Fi scan receiver
	public class WiFiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each broadcast rebuilds mAPList from scratch. Entries with an empty SSID are
			// skipped, and only the first result per SSID is kept, so two results named "Home"
			// give one entry with the first one's BSSID.
			List<ScanResult> result = mWifiManager.getScanResults();
			mAPList.clear();

			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					if (!result.get(i).SSID.equals("")) {
						boolean isNew = true;
						for (int j = 0; j < mAPList.size(); j++) {
							WiFiStatusItem item = mAPList.get(j);
							if (result.get(i).SSID.equals(item.getSSID())) {
								isNew = false;
								break;
							}
						}
						if (isNew)
							mAPList.add(new WiFiStatusItem(result.get(i).SSID, result.get(i).BSSID, result.get(i).capabilities,
									result.get(i).frequency, result.get(i).level));
					}
				}
			}

			// SortArrayList orders the list before the adapter shows it.
			mAPList = SortArrayList.wifiScanSortBy(mAPList);

			mAPAdapter.setList(mAPList);
			// Schedules the next scan. The loop continues until the Wi-Fi list dialog removes
			// wifiScan.
			handler_WiFiScan.postDelayed(wifiScan, 5000);
		}
	}
}
