package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.SettingApDeviceListAdapter;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import java.util.ArrayList;

public class SettingMain extends Activity implements MusicUtil.Defs {

	private LocalyticsSession localyticsSession;
	private Context mContext;
	
	private ListView listList;
	private SettingApDeviceListAdapter mAdapter;
	private ArrayList<AllApDevices> mList;
	
	private TextView text_Other_NetWork;
	private View viewOther;
	
	private Handler handler_UpdateList = new Handler();
	private Handler handler_doConnect = new Handler();
	private Handler handler_doReset = new Handler();
	
	private PopupWindow popupSSIDSecirityList = null;
	private PopupWindow popupOtherSecirityList = null;
	private PopupWindow popupApList = null;
	
	private TextView textWep, textWpa, textNone;
	private TextView textWep_other, textWpa_other, textNone_other;
	private EditText edit_otherwifi_name, editSSID;
	
	private LinearLayout llayout_adminpw, llShowPassword, llShowChangePassword;
	private EditText editAdminPassword, editOldAdminPassword, editNewAdminPassword, editConfirmAdminPassword, editPasswordHintTip, editPasswordHint, editDeviceName;
	private ImageView chkShowAdminPW, chkShowChangeAdminPW;
	private boolean chkShowPWFlag = false;
	private TextView txtOK, txtCancel, txtForgetPW;
	
	private LinearLayout llShowSSIDPassword;
	private ImageView chkShowChangeSSIDPW;
	private TextView txtchangessidsecurityselect;
	private LinearLayout llayout_Change_ssid_security;
	private TextView txtPassword_ssid, txtPasswordlimit_ssid, txtConfirmNewPassword_ssid, txtConfirmPasswordlimit_ssid;
	private EditText editPassword_ssid, editConfirmPassword_ssid;
	
	private LinearLayout llayout_ApList_SSID;
	
	private ImageView SharingFeedbackchkItem;
	
	private boolean flag_aplist = false;

	/************************************************************/
	/****開啟或設定 Nimbus Service************************************/
	/************************************************************/
	private boolean service_InternetAP = true;
	private boolean service_MSCMode = true;
	private boolean service_DNLAandUPnP = false;
	private boolean service_Bonjour = false;
	private boolean service_FTP = false;
	
	/**
	 * Dialog 12 is shown before the worker starts, and setupServicedone is posted to the UI thread
	 * once setUseService returns.
	 */
	private void setupService() {
		showDialog(12);
		new Thread(new Runnable() {
			public void run() {
				// Internet AP is always sent as enabled, whatever the device reports.
				service_InternetAP = true;
				// Only the exact strings "true" and "false" change MSC mode; any other value keeps
				// the previous setting, which starts as true.
				if (NimbusAPI.mMSCMode.equals("true")) {
					service_MSCMode = true;
				} else if (NimbusAPI.mMSCMode.equals("false")) {
					service_MSCMode = false;
				}
				
				// Unlike MSC mode, any value other than "true" turns DLNA, Bonjour and FTP off.
				if (NimbusAPI.mDNLA.equals("true")) {
					service_DNLAandUPnP = true;
				} else {
					service_DNLAandUPnP = false;
				}
				
				if (NimbusAPI.mBonjour.equals("true")) {
					service_Bonjour = true;
				} else {
					service_Bonjour = false;
				}

				if (NimbusAPI.mFTP.equals("true")) {
					service_FTP = true;
				} else {
					service_FTP = false;
				}
				// The argument order here is FTP before Bonjour, not the order the fields are
				// declared in.
				NimbusAPI.setUseService(SettingMain.this, service_InternetAP, service_MSCMode, service_DNLAandUPnP, service_FTP, service_Bonjour);
			  	// The handler was created on the UI thread, so the done runnable runs there.
			  	// Removing it first leaves at most one completion pending when two calls overlap.
			  	handler_UpdateList.removeCallbacks(setupServicedone);
			  	handler_UpdateList.postDelayed(setupServicedone, 0);
			}
	  	}).start();
	}

	/************************************************************/
	/****設定並連線至WiFi*********************************************/
	/************************************************************/
	private void doConnect(final Context context, final String ssid_name, final String ssid_security, final String ssid_password) {
		// The NimbusAPI call runs on a worker thread so the UI thread is not held while it works.
		// Completion comes back through handler_doConnect.
		showDialog(12);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setConnectAp(context, ssid_name, ssid_security, ssid_password);
				handler_doConnect.removeCallbacks(doConnectdone);
				handler_doConnect.postDelayed(doConnectdone, 0);
			}
		}).start();
	}
	
	/**
	 * Reconnects by SSID name only; no security type or password is sent.
	 */
	private void doReConnect(final Context context, final String ssid_name) {
		showDialog(12);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setReconnectAp(context, ssid_name);
				handler_doConnect.removeCallbacks(doReConnectdone);
				handler_doConnect.postDelayed(doReConnectdone, 0);
			}
		}).start();
	}
	
	/**
	 * Shares handler_doConnect with connect, reconnect and join. Each path clears and posts only
	 * its own done runnable.
	 */
	private void doDisConnect(final Context context, final String ssid_name, final String ssid_security, final String ssid_password) {
		showDialog(12);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setDisonnectAp(context, ssid_name, ssid_security, ssid_password);
				handler_doConnect.removeCallbacks(doDisConnectdone);
				handler_doConnect.postDelayed(doDisConnectdone, 0);
			}
		}).start();
	}
	
	/**
	 * Sends the same setConnectAp call as doConnect. Only the completion runnable differs.
	 */
	private void doJoinOtherWiFi(final Context context, final String ssid_name, final String ssid_security, final String ssid_password) {
		showDialog(12);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setConnectAp(context, ssid_name, ssid_security, ssid_password);
				handler_doConnect.removeCallbacks(doJoinOtherWiFidone);
				handler_doConnect.postDelayed(doJoinOtherWiFidone, 0);
			}
		}).start();
	}

	/************************************************************/
	/****Reset Nimbus Service****************************************/
	/************************************************************/
	private boolean reset_SSIDName = false;
	private boolean reset_SSIDPassword = false;
	private boolean reset_AdminPassword = false;
	private boolean reset_DeleteAllAPList = false;
	
	/**
	 * The four reset_* flags are read when the worker runs, so they must be set before this is
	 * called.
	 */
	private void doReset() {
		showDialog(12);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.resetNimbus(SettingMain.this, reset_SSIDName, reset_SSIDPassword, reset_AdminPassword, reset_DeleteAllAPList);
				handler_doReset.removeCallbacks(doResetdone);
				handler_doReset.postDelayed(doResetdone, 0);
			}
		}).start();
	}
	
	private void gotoPlayScreen(){
		// The screen is tagged before navigating, so the session records it even if the transition
		// is interrupted.
		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		// Must follow the navigation call; it overrides the transition of the screen change just
		// started.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * 顯示/關閉 popup視窗(SSID Security, Other WiFi Security, AP List)
	 */
	private void closeAllPopupMenu(){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		// Dismisses any of the three popups that is showing, so at most one stays open.
		if (popupSSIDSecirityList != null && popupSSIDSecirityList.isShowing()) {
			popupSSIDSecirityList.dismiss();
		} 

		if (popupApList != null && popupApList.isShowing()) {
			popupApList.dismiss();
		} 
		
		if (popupOtherSecirityList != null && popupOtherSecirityList.isShowing()) {
			popupOtherSecirityList.dismiss();
		}
	}
	
	/**
	 * Tapping again while the list is open closes it. Otherwise a fresh popup is built each time,
	 * and the other popups close first.
	 */
	private void showSSIDSecurityList() {
		if (popupSSIDSecirityList != null && popupSSIDSecirityList.isShowing()) {
			popupSSIDSecirityList.dismiss();
		} else {
			closeAllPopupMenu();
			View popupView = LayoutInflater.from(mContext).inflate(R.layout.settings_ssid_security_list, null);
			// A fixed width of 200dp, converted to pixels for this screen.
			popupSSIDSecirityList = new PopupWindow(popupView, Dimension.dip2px(mContext, 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			textWep = (TextView) popupView.findViewById(R.id.textWep);
			textWpa = (TextView) popupView.findViewById(R.id.textWpa);
			textNone = (TextView) popupView.findViewById(R.id.textNone);

			// The SSID and "other WiFi" popups share text_Handler, which receives whichever option
			// view was tapped.
			textWep.setOnClickListener(text_Handler);
			textWpa.setOnClickListener(text_Handler);
			textNone.setOnClickListener(text_Handler);
			
			// Measuring with 0, 0 uses MeasureSpec.UNSPECIFIED, so the view takes its natural size
			// before the popup is shown.
			popupView.measure(0, 0);
			// Anchored below editSSID, which is set in createDialog_ChangeSSID. That dialog's
			// views must exist before this runs.
			popupSSIDSecirityList.showAsDropDown(editSSID, Dimension.dip2px(mContext, 40), Dimension.dip2px(mContext, 10));
		}
	}
	
	private void showOtherWiFiSecurityList() {
		if (popupOtherSecirityList != null && popupOtherSecirityList.isShowing()) {
			popupOtherSecirityList.dismiss();
		} else {
			closeAllPopupMenu();
			View popupView = LayoutInflater.from(mContext).inflate(R.layout.settings_other_security_list, null);
			popupOtherSecirityList = new PopupWindow(popupView, Dimension.dip2px(mContext, 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			textWep_other = (TextView) popupView.findViewById(R.id.textWep_other);
			textWpa_other = (TextView) popupView.findViewById(R.id.textWpa_other);
			textNone_other = (TextView) popupView.findViewById(R.id.textNone_other);

			textWep_other.setOnClickListener(text_Handler);
			textWpa_other.setOnClickListener(text_Handler);
			textNone_other.setOnClickListener(text_Handler);

			popupView.measure(0, 0);
			// Anchored below the "other WiFi" name field, offset 40dp right and 10dp down.
			popupOtherSecirityList.showAsDropDown(edit_otherwifi_name, Dimension.dip2px(mContext, 40), Dimension.dip2px(mContext, 10));
		}
	}
	
	private void showApList() {
		if (popupApList != null && popupApList.isShowing()) {
			popupApList.dismiss();
		} else {
			closeAllPopupMenu();
			
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			View popupView = mInflater.inflate(R.layout.setting_ap_list, null);
			listList = (ListView) popupView.findViewById(R.id.listAllAp);
			listList.setOnItemClickListener(listClick_handler);
			mAdapter = new SettingApDeviceListAdapter(mContext);
			// The adapter is handed mList itself, so later changes to mList show up here once the
			// adapter is notified.
			mAdapter.setList(mList);
			
			viewOther = mInflater.inflate(R.layout.setting_aplist_other, null);
			text_Other_NetWork = (TextView) viewOther.findViewById(R.id.text_Other_NetWork);
			text_Other_NetWork.setOnClickListener(viewOther_OnClickListener);
			listList.addFooterView(viewOther);	//In order to show "Other WiFi..." item on the foot of ListView
			// The footer is added before setAdapter because older ListView versions reject
			// addFooterView after an adapter is set.
			listList.setAdapter(mAdapter);
			
			popupView.measure(0, 0);
			// The popup is as wide as the SSID row it drops from. That row must already be laid
			// out, or getWidth() returns 0. The popup is focusable so the list can receive the
			// back key.
			popupApList = new PopupWindow(popupView, llayout_ApList_SSID.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT, true);

			popupApList.showAsDropDown(llayout_ApList_SSID, Dimension.dip2px(mContext, 0), Dimension.dip2px(mContext, 2));
			// Set after showing, so it takes effect only through the update() call below.
			popupApList.setOutsideTouchable(true);
			listList.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupApList != null && popupApList.isShowing()) {
							// Only this back-key path clears flag_aplist; the other dismiss paths
							// leave it as it is.
							flag_aplist = false;
							popupApList.dismiss();
						}
					}
					// Every key reaching the list is consumed, not only back.
					return true;
				}
			});
			popupApList.update();
		}
	}
	
	/**
	 * Smart Life Feature: Sharing Android device analytics feedback
	 */
	private void changeSharingFeedbackFlag() {
		// Flips the static feedback flag and keeps the checkbox image in step with it.
		if ( NimbusAPI.isSharingFeedback ) {
			NimbusAPI.isSharingFeedback = false;
			SharingFeedbackchkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else {
			NimbusAPI.isSharingFeedback = true;
			SharingFeedbackchkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
		}
		tagAction(actionSpentTime(false));
	}
	
	private Dialog createDialog_DeviceName() {
		Dialog dialogDeviceName = null;
		dialogDeviceName = new Dialog(this, R.style.dialog);
	    dialogDeviceName.setContentView(R.layout.setting_dialog_devicename);
	    // The txtOK and txtCancel fields are shared by all dialogs and always point at the dialog
	    // created most recently.
	    editDeviceName = (EditText) dialogDeviceName.findViewById(R.id.editDeviceName);
	    txtOK = (TextView) dialogDeviceName.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogDeviceName.findViewById(R.id.txtCancel);

	    txtOK.setOnClickListener(dialogDeviceNameBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogDeviceNameBTN_clickHandler);
	    
	    // The field starts with the device's current name.
	    editDeviceName.setText(SettingUtil.nowDeviceName);
	    return dialogDeviceName;
	}
	
	private Dialog createDialog_AdminPassword() {
		Dialog dialogAdminPassword = null;
		dialogAdminPassword = new Dialog(this, R.style.dialog);
		dialogAdminPassword.setContentView(R.layout.setting_dialog_adminpassword);
		llayout_adminpw = (LinearLayout) dialogAdminPassword.findViewById(R.id.llayout_adminpw);
	   	editAdminPassword = (EditText) dialogAdminPassword.findViewById(R.id.editAdminPassword);
	   	llShowPassword = (LinearLayout) dialogAdminPassword.findViewById(R.id.llShowPassword);
	   	// Several dialog layouts use the same chkItem id. Each lookup is scoped to its own dialog,
	   	// so there is no clash.
	   	chkShowAdminPW = (ImageView) dialogAdminPassword.findViewById(R.id.chkItem);
	   	txtForgetPW = (TextView) dialogAdminPassword.findViewById(R.id.txtForgetPW);
	    txtOK = (TextView) dialogAdminPassword.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogAdminPassword.findViewById(R.id.txtCancel);

	    // Opaque dark grey (ARGB 0xFF424242), also set in the logout, change-password and SSID
	    // dialogs.
	    llayout_adminpw.setBackgroundColor(0xFF424242);

	    llShowPassword.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
	    txtForgetPW.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
	    txtOK.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogAdminPasswordBTN_clickHandler);

	    editAdminPassword.setOnEditorActionListener(edt_OnEditorAction_Listener);
	    
	    // chkShowPWFlag is shared by the password dialogs. It is reset to unchecked together with
	    // the checkbox image so the two start out agreeing.
	    chkShowPWFlag = false;
	    chkShowAdminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
	    return dialogAdminPassword;
	}
	
	private Dialog createDialog_AdminLogout() {
		Dialog dialogAdminLogout = null;
		dialogAdminLogout = new Dialog(this, R.style.dialog);
		dialogAdminLogout.setContentView(R.layout.setting_dialog_adminlogout);
		llayout_adminpw = (LinearLayout) dialogAdminLogout.findViewById(R.id.llayout_adminpw);
	    txtOK = (TextView) dialogAdminLogout.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogAdminLogout.findViewById(R.id.txtCancel);

	    llayout_adminpw.setBackgroundColor(0xFF424242);
	    
	    txtOK.setOnClickListener(dialogAdminLogoutBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogAdminLogoutBTN_clickHandler);
	    return dialogAdminLogout;
	}
	
	private Dialog createDialog_ChangeAdminPassword() {
		Dialog dialogChangeAdminPassword = null;
		dialogChangeAdminPassword = new Dialog(this, R.style.dialog);
		dialogChangeAdminPassword.setContentView(R.layout.setting_dialog_changeadminpassword);
		llayout_adminpw = (LinearLayout) dialogChangeAdminPassword.findViewById(R.id.llayout_adminpw);
		editOldAdminPassword = (EditText) dialogChangeAdminPassword.findViewById(R.id.editOldAdminPassword);
		editNewAdminPassword = (EditText) dialogChangeAdminPassword.findViewById(R.id.editNewAdminPassword);
		editConfirmAdminPassword = (EditText) dialogChangeAdminPassword.findViewById(R.id.editConfirmAdminPassword);
		editPasswordHintTip = (EditText) dialogChangeAdminPassword.findViewById(R.id.editPasswordHintTip);
	   	editPasswordHint = (EditText) dialogChangeAdminPassword.findViewById(R.id.editPasswordHint);
	   	llShowChangePassword = (LinearLayout) dialogChangeAdminPassword.findViewById(R.id.llShowChangePassword);
	   	chkShowChangeAdminPW = (ImageView) dialogChangeAdminPassword.findViewById(R.id.chkItem);
	   	txtForgetPW = (TextView) dialogChangeAdminPassword.findViewById(R.id.txtForgetPW);
	    txtOK = (TextView) dialogChangeAdminPassword.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogChangeAdminPassword.findViewById(R.id.txtCancel);

	    llayout_adminpw.setBackgroundColor(0xFF424242);

	    llShowChangePassword.setOnClickListener(dialogChangeAdminPasswordBTN_clickHandler);
	    txtOK.setOnClickListener(dialogChangeAdminPasswordBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogChangeAdminPasswordBTN_clickHandler);
	    // The password-hint field uses its own editor-action listener, not the one on the admin
	    // password field.
	    editPasswordHint.setOnEditorActionListener(OnClick_Handler_Search);
	    
	    chkShowPWFlag = false;
	    chkShowChangeAdminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
	    return dialogChangeAdminPassword;
	}
	
	private Dialog createDialog_ChangeSSID() {
		Dialog dialogChangeSSID = null;
		dialogChangeSSID = new Dialog(this, R.style.dialog);
		dialogChangeSSID.setContentView(R.layout.setting_dialog_changessid);
		llayout_adminpw = (LinearLayout) dialogChangeSSID.findViewById(R.id.llayout_adminpw);
	    editSSID = (EditText) dialogChangeSSID.findViewById(R.id.editSSID);
	    llShowSSIDPassword = (LinearLayout) dialogChangeSSID.findViewById(R.id.llShowSSIDPassword);
	    chkShowChangeSSIDPW = (ImageView) dialogChangeSSID.findViewById(R.id.chkItem);
	    txtOK = (TextView) dialogChangeSSID.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogChangeSSID.findViewById(R.id.txtCancel);
	    
	    txtchangessidsecurityselect = (TextView) dialogChangeSSID.findViewById(R.id.txtchangessidsecurityselect);
	    llayout_Change_ssid_security = (LinearLayout) dialogChangeSSID.findViewById(R.id.llayout_Change_ssid_security);
		txtPassword_ssid = (TextView) dialogChangeSSID.findViewById(R.id.txtPassword_ssid);
		editPassword_ssid = (EditText) dialogChangeSSID.findViewById(R.id.editPassword_ssid);
		txtPasswordlimit_ssid = (TextView) dialogChangeSSID.findViewById(R.id.txtPasswordlimit_ssid);
		txtConfirmNewPassword_ssid = (TextView) dialogChangeSSID.findViewById(R.id.txtConfirmNewPassword_ssid);
		editConfirmPassword_ssid = (EditText) dialogChangeSSID.findViewById(R.id.editConfirmPassword_ssid);
		txtConfirmPasswordlimit_ssid = (TextView) dialogChangeSSID.findViewById(R.id.txtConfirmPasswordlimit_ssid);
		
	    llShowSSIDPassword.setOnClickListener(dialogChangeSSIDBTN_clickHandler);
	    txtOK.setOnClickListener(dialogChangeSSIDBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogChangeSSIDBTN_clickHandler);
	    llayout_Change_ssid_security.setOnClickListener(dialogChangeSSIDBTN_clickHandler);
	    
	    // Runs only after every field above points at this dialog's views.
	    changeSSIDSecurityUI();
	    
	    chkShowPWFlag = false;
	    chkShowChangeSSIDPW.setImageResource(R.drawable.sandisk_checkbox_normal);
	    return dialogChangeSSID;
	}
	
}
