package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.SettingApDeviceListAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The settings screen activity.
 */
public class SettingMain extends Activity implements MusicUtil.Defs {
	private static final String TAG = SettingMain.class.getSimpleName();

	private Context mContext;

	private LocalyticsSession localyticsSession;

	private Handler handler_doRefresh = new Handler();
	private Handler handler_updateAdminLogin = new Handler();

	private LinearLayout llayout_leftback;
	private LinearLayout llayout_Info;

	private TextView messageCountBadge;

	private PopupWindow popupSSIDSecirityList = null;
	private PopupWindow popupOtherSecirityList = null;
	private PopupWindow popupApList = null;

	/**
	 * These views are reused across dialogs. Each handler recolors whichever view was bound last.
	 */
	private TextView txtCancel, txtOK, txtConnect;

	private LinearLayout llbonjour, lldnlaandupnp;
	private LinearLayout llftp;

	private ImageView chkItembonjour, chkItemdnlaandupnp;
	private ImageView chkItemftp;
	private ImageView PhotoSessionchkItem;

	private SettingApDeviceListAdapter mAdapter;

	public static TextView textDeviceName;

	private TextView textWasconnected;
	private TextView text_ApList_SSID, text_ApList_Security;
	private TextView text_Other_NetWork;
	private TextView textV_X_XX;
	private TextView txtpassword;

	private EditText editAdminPassword;
	private EditText editPassword;

	private LinearLayout llShowChangePassword;

	private View v_Info;

	private boolean chkDNLAFlag, chkBonjourFlag, chkFTPFlag;

	private boolean service_DNLAandUPnP, service_Bonjour, service_FTP;

	private ArrayList<AllApDevices> mList;

	private Runnable doRefresh = new Runnable() {
		public void run() {
			refresh();
		}
	};

	private View.OnClickListener dialogServerSettingBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(9);
				break;
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				// Apply the chosen services before dismissing. Cancel dismisses without calling
				// setupService.
				setupService();
				removeDialog(9);
				break;
			case R.id.lldnlaandupnp:
				// The checkbox flag and its service flag always change together, so they stay
				// equal. They are only sent to the device when OK calls setupService.
				if (chkDNLAFlag) {
					chkDNLAFlag = false;
					service_DNLAandUPnP = false;
					chkItemdnlaandupnp.setImageResource(R.drawable.sandisk_checkbox_normal);
				} else {
					chkDNLAFlag = true;
					service_DNLAandUPnP = true;
					chkItemdnlaandupnp.setImageResource(R.drawable.sandisk_checkbox_checked);
				}
				Log.i("service_DNLAandUPnP", "service_DNLAandUPnP : " + service_DNLAandUPnP);
				break;
			case R.id.llbonjour:
				if (chkBonjourFlag) {
					chkBonjourFlag = false;
					service_Bonjour = false;
					chkItembonjour.setImageResource(R.drawable.sandisk_checkbox_normal);
				} else {
					chkBonjourFlag = true;
					service_Bonjour = true;
					chkItembonjour.setImageResource(R.drawable.sandisk_checkbox_checked);
				}
				Log.i("service_Bonjour", "service_Bonjour : " + service_Bonjour);
				break;
			case R.id.llftp:
				if (chkFTPFlag) {
					chkFTPFlag = false;
					service_FTP = false;
					chkItemftp.setImageResource(R.drawable.sandisk_checkbox_normal);
				} else {
					chkFTPFlag = true;
					service_FTP = true;
					chkItemftp.setImageResource(R.drawable.sandisk_checkbox_checked);
				}
				Log.i("service_FTP", "service_FTP : " + service_FTP);
				break;
			}
		}
	};

	private View.OnClickListener dialogFirmwareUpgrade_TipBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_OK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(13);
				tagAction(actionSpentTime(false));
				break;
			}
		}
	};

	private View.OnClickListener dialogFormat_TipBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(14);
				break;
			}
		}
	};

	private View.OnClickListener dialogBatteryMessageBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(2);
				break;
			}
		}
	};

	private View.OnClickListener dialogForgotPWBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(3);
				break;
			case R.id.txtOK:
				checkHintPW();
				break;
			}

			// The time is tagged on every click in this dialog, whichever button was pressed.
			tagAction(actionSpentTime(false));
		}
	};

	private Runnable getAdminInfoFinish = new Runnable() {
		public void run() {
			// An empty error message means the hint answer was accepted, and the returned password
			// is shown in the toast.
			if (NimbusAPI.merrmsg.equals("")) {
				String sTatol = String.format(mContext.getString(R.string.setting_dialog_forgotpassword_request), NimbusAPI.mpassword);
				ToastMessage.showTost(mContext, getLayoutInflater(), sTatol);
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_dialog_forgotpassword_wronganswer));
			}
		}
	};

	private TextView.OnEditorActionListener OnClick_Handler_hintanswer = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false lets the editor still run its default handling after the check.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editAdminPassword.getWindowToken(), 0);
				checkHintPW();
			}
			return false;
		}
	};

	private View.OnClickListener imgbtn_Handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_leftback:
				onBackPressed();
				break;
			}
		}
	};

	/**
	 * Connect/disconnect Internet listener
	 */
	private boolean flag_aplist = false;
	private boolean flag_connect_to_internet = false;
	private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			flag_aplist = false;

			// Clicks at or past the end of the adapter list are ignored.
			if (position < mAdapter.mList.size()) {
				AllApDevices selectItem = mAdapter.mList.get(position);
				text_ApList_SSID.setText(selectItem.getSSID());
				text_ApList_Security.setText(selectItem.getSecurity());

				// Disconnect is offered only when this SSID is the current one and its status is
				// exactly "connected".
				if (selectItem.getSSID().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")) {
					txtConnect.setText(R.string.setting_dialog_connecttointernet_disconnect);
				} else {
					txtConnect.setText(R.string.setting_dialog_connecttointernet_connect);
				}

				// Locale.US keeps the lower-casing independent of the device language, so "WEP"
				// and "WPA2" match everywhere. Any other security string leaves the raw text and
				// current visibility unchanged.
				if (selectItem.getSecurity().toLowerCase(Locale.US).equals("wep") || selectItem.getSecurity().toLowerCase(Locale.US).equals("wep2")) {
					text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wep);
					// A network that was connected before shows the "was connected" note instead
					// of the password field.
					if (selectItem.getWasConnected().equals("true")) {
						textWasconnected.setVisibility(View.VISIBLE);
						txtpassword.setVisibility(View.GONE);
						editPassword.setVisibility(View.GONE);
						llShowChangePassword.setVisibility(View.GONE);
					} else {
						textWasconnected.setVisibility(View.GONE);
						txtpassword.setVisibility(View.VISIBLE);
						editPassword.setVisibility(View.VISIBLE);
						llShowChangePassword.setVisibility(View.VISIBLE);
					}
				} else if (selectItem.getSecurity().toLowerCase(Locale.US).equals("wpa") || selectItem.getSecurity().toLowerCase(Locale.US).equals("wpa2")) {
					text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wpa);
					txtpassword.setVisibility(View.VISIBLE);
					editPassword.setVisibility(View.VISIBLE);
					llShowChangePassword.setVisibility(View.VISIBLE);
					// The inner branch overrides the visibility just set above, so only the
					// wasConnected value decides what shows.
					if (selectItem.getWasConnected().equals("true")) {
						textWasconnected.setVisibility(View.VISIBLE);
						txtpassword.setVisibility(View.GONE);
						editPassword.setVisibility(View.GONE);
						llShowChangePassword.setVisibility(View.GONE);
					} else {
						textWasconnected.setVisibility(View.GONE);
						txtpassword.setVisibility(View.VISIBLE);
						editPassword.setVisibility(View.VISIBLE);
						llShowChangePassword.setVisibility(View.VISIBLE);
					}
				} else if (selectItem.getSecurity().toLowerCase(Locale.US).equals("none")) {
					text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_none);
					txtpassword.setVisibility(View.GONE);
					editPassword.setVisibility(View.GONE);
					llShowChangePassword.setVisibility(View.GONE);
					if (selectItem.getWasConnected().equals("true")) {
						textWasconnected.setVisibility(View.VISIBLE);
					} else {
						textWasconnected.setVisibility(View.GONE);
					}
				}

				closeAllPopupMenu();
			}
		}
	};

	// others
	private View.OnClickListener viewOther_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_Other_NetWork:
				removeDialog(11);
				flag_connect_to_internet = false;

				closeAllPopupMenu();

				flag_aplist = false;
				showDialog(15);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		summarySpentTime(true);
		setContentView(R.layout.setting_main);

		findView();
		
		setListener();

		// The session is opened here and again in onResume, and closed in onPause. Each step
		// uploads straight away.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("Settings");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		if (SettingUtil.isFirstTimeRunSetting) {

		}
		localyticsSession.upload();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Apptentive is started and stopped together with the activity's visible lifetime.
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Apptentive.onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a discovery refresh is running, this screen closes at once. It does not start
		// device events, register the receiver or show dialog 12.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();

			DialogAlert.setContext(mContext);

			DiscoveryUtil.setContext(mContext);
			registerReceiver();

			showDialog(12);

			handler_doRefresh.removeCallbacks(doRefresh);
			// Cancel any refresh still queued before posting a new one, so only one is ever
			// pending. The 50 ms delay lets dialog 12 appear before refresh() does its device
			// calls.
			handler_doRefresh.postDelayed(doRefresh, 50);
		}

		int msgCount = Apptentive.getUnreadMessageCount(this);
		// The badge is set only when there are unread messages and the badge view exists.
		if(msgCount > 0 && messageCountBadge != null){
			messageCountBadge.setText(""+msgCount);
			messageCountBadge.setVisibility(View.VISIBLE);
		}
		
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	public void refresh() {
		getNimbusDetail(false);

		if (NimbusAPI.mNimbusConnectFlag) {
			// Clear the current SSID before the device info is fetched again. The AP list click
			// compares against this value to choose between Connect and Disconnect.
			NimbusAPI.current_SSID = "";

			Log.i(TAG, String.valueOf(DiscoveryUtil.isRunRefresh()));
			getNimbusInfo();

			// When no device name is stored, the phone model is used as the fallback.
			if (!SettingUtil.nowDeviceName.equals("")) {
				textDeviceName.setText(SettingUtil.nowDeviceName);
			} else {
				textDeviceName.setText(Build.MODEL);
			}

			if (NimbusAPI.mPhotoSessionFlag) {
				PhotoSessionchkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
			} else {
				PhotoSessionchkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
			}
			// The stored version is replaced only when the device reported a non-empty one.
			if (!NimbusAPI.mCurrentVersion.equals("")) {
				SettingUtil.Version = NimbusAPI.mCurrentVersion;
				textV_X_XX.setText(SettingUtil.Version);
			}

			// The admin login runs on a worker thread. The result goes back through
			// handler_updateAdminLogin, which was created with the activity, so UpdateAdminLogin
			// runs on the UI thread. The login is keyed by the device's ANDROID_ID.
			new Thread(new Runnable() {
				public void run() {
					NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext, SettingUtil.realPW, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
					handler_updateAdminLogin.postDelayed(UpdateAdminLogin, 0);
				}
			}).start();

			v_Info.setVisibility(View.VISIBLE);
			llayout_Info.setVisibility(View.VISIBLE);

		} else {
			// With no device connected, dialog 12 from onResume is removed, the admin login flag
			// is cleared and the info section is hidden.
			removeDialog(12);
			ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.public_scotti_is_not_found));
			NimbusAPI.mNimbusAdminLoginFlag = false;
			isAdminLogin();

			v_Info.setVisibility(View.GONE);
			llayout_Info.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();

		// Undo what onResume set up: stop device events and unregister the receiver.
		flag_aplist = false;

		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

		unregisterReceiver();
		int[] is = {1, 6, 11, 16, 21, 31, 41, 61, 121, 181, 241};
		
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Trigger Back Key Event
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if ((popupSSIDSecirityList != null && popupSSIDSecirityList.isShowing()) || (popupApList != null && popupApList.isShowing())
				|| (popupOtherSecirityList != null && popupOtherSecirityList.isShowing())) {
			closeAllPopupMenu();
		} else {
			// On leaving, the admin login flag follows whether a token is held: an empty token
			// means logged out.
			if (!NimbusAPI.mNimbusAdminToken.equals("")) {
				NimbusAPI.mNimbusAdminLoginFlag = true;
			} else {
				NimbusAPI.mNimbusAdminLoginFlag = false;
			}
			closeActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Results from request codes 4, 5 and 6 only record time spent. All other codes are
		// ignored.
		case 4:
		case 5:
		case 6:
			tagAction(actionSpentTime(false));
			break;
		default:
			break;
		}
	}

	private void closeActivity() {
		finish();
		// The zoom transition has to be set right after finish() to replace the default exit
		// animation.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialogs 1, 4 to 10 and 15 are refreshed only while admin login holds. Otherwise they
		// keep whatever state they were last prepared with. The base class is always called last.
		switch (id) {
		case 0:
			prepareDialog_DeviceName();
			break;
		case 1:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_AdminPassWord();
			}
			break;

		case 2:
			prepareDialog_BatteryMessage();
			break;

		case 3:
			prepareDialog_ForgotPW();
			break;

		case 4:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ChangeAdminPassWord();
			}
			break;

		case 5:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ChangeSSID();
			}
			break;

		case 6:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_FirmwareUpgrade();
			}
			break;
		case 7:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_FormatNimbus();
			}
			break;

		case 8:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ResetToFactory();
			}
			break;

		case 9:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ServerSetting();
			}
			break;
		case 10:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_SubscribeForInfo();
			}
			break;

		case 11:
			prepareDialog_ConnectToInternet();
			break;

		case 13:
			prepareDialog_FirmwareUpgrade_Tip();
			break;

		case 14:
			prepareDialog_Format_Tip();
			break;
		case 15:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_OtherWiFi();
			}
			break;
		case 16:
			prepareDialog_AdminLogout();
			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

}
