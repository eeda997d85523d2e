package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valtalix.scotti.R;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import java.util.Locale;

/**
 * Settings screen. Its click handlers drive the connect-to-internet, other Wi-Fi, firmware
 * upgrade, format and factory-reset dialogs, and each handler tints the pressed button with the
 * style color before acting.
 */
public class SettingMain extends Activity implements MusicUtil.Defs {
	private Context mContext;
	private LinearLayout llShowChangePassword;
	private LinearLayout llssidname,llssidPW,lladminPW,llresetall,llayout_ApList_SSID,llShowOtherwifiPassword,llayout_otherwifi_select_security;
	private ImageView chkItem,chkShowConnectToInternetPW,chkItemssidname,chkItemssidPW,chkItemadminPW,chkItemresetall;
	private boolean chkShowPWFlag = false;
	private boolean chkSSIDnameFlag = false;
	private boolean chkSSIDPWFlag = false;
	private boolean chkadminPWFlag = false;
	private boolean chkresetallFlag = false;
	private EditText editPassword,edit_otherwifi_name,edit_otherwifi_password;
	private TextView txtOK, txtCancel,txtConnect,textWasconnected;
	/**
	 * Static, so every instance shares them. The upgrade dialog only upgrades when NewVersion_int
	 * is strictly greater, e.g. 12 over 11; an equal or lower value just closes it.
	 */
	public static int CurrentVersion_int = 0;
	public static int NewVersion_int = 0;
	private boolean reset_SSIDName = false;
	private boolean reset_SSIDPassword = false;
	private boolean reset_AdminPassword = false;
	private boolean reset_DeleteAllAPList = false;
	private TextView text_ApList_SSID,text_ApList_Security,text_otherwifi_securityselect,text_otherwifi_join,text_otherwifi_cancel;
	private boolean flag_aplist = false;
	private boolean flag_connect_to_internet = false;
	/*event any SSID setting is successful*/
	private boolean mb_setSSIDNONESuccessful = false;
	private boolean mb_setSSIDWPASuccessful = false;
	private boolean mb_setSSIDWEPSuccessful = false;	
	private Runnable setSSIDNONEFinish = new Runnable() {
		public void run() {
			if (mb_setSSIDNONESuccessful) {
				// A changed SSID setting makes the held admin token unusable, so the token and
				// login flag are cleared before isAdminLogin() logs in again.
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(5);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				// On failure the dialog stays open and only the OK tint is undone, so the user can
				// retry.
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	};	
	private Runnable setSSIDWPAFinish = new Runnable() {
		public void run() {
			if (mb_setSSIDWPASuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(5);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	};	
	private Runnable setSSIDWEPFinish = new Runnable() {
		public void run() {
			if(mb_setSSIDWEPSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(5);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}			
		}
	};
	/**
	 * Reads the same WEP flag as setSSIDWEPFinish, so both report the last WEP attempt.
	 */
	private Runnable setSSIDWEP2Finish = new Runnable() {
		public void run() {
			if(mb_setSSIDWEPSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(5);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}			
		}
	};	
	private View.OnClickListener dialogConnectToInternetBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtConnect:
				txtConnect.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				
				// Locale.US keeps the lowercase match independent of the device locale. Any value
				// other than none, wpa or wep gets the failure toast.
				if(text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("none")){//SECURITY_NONE
					// Choosing the AP that is already connected makes this button disconnect
					// instead of connect.
					if(text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")){//Current AP is connected and need disconnect it
						doDisConnect(mContext, "", "", "");
					}else{
						// A visible "was connected" label means the AP is known, so only the SSID
						// is passed and no password is checked.
						if(textWasconnected.getVisibility() == View.VISIBLE){
							doReConnect(mContext, text_ApList_SSID.getText().toString());
						}else{
							doConnect(mContext, text_ApList_SSID.getText().toString(), text_ApList_Security.getText().toString(), "");
						}
					}
				}else if(text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("wpa")){//SECURITY_WPA
					if(text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")){//Current AP is connected and need disconnect it
						doDisConnect(mContext, "", "", "");
					}else{
						if(textWasconnected.getVisibility() == View.VISIBLE){
							doReConnect(mContext, text_ApList_SSID.getText().toString());
						}else{
							// WPA passphrases need at least 8 characters; anything shorter never
							// reaches doConnect.
							if(editPassword.getText().toString().length() >= 8){
								doConnect(mContext, text_ApList_SSID.getText().toString(), text_ApList_Security.getText().toString(), editPassword.getText().toString());
							}else{
								ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_connecttointernetlogin_fail_wpa));
								txtConnect.setBackgroundColor(Color.TRANSPARENT);
							}
						}
					}
				}else if(text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("wep")){//SECURITY_WEP
					if(text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")){//Current AP is connected and need disconnect it
						doDisConnect(mContext, "", "", "");
					}else{
						if(textWasconnected.getVisibility() == View.VISIBLE){
							doReConnect(mContext, text_ApList_SSID.getText().toString());
						}else{
							// Only 5 or 13 characters pass, the ASCII key lengths for 64- and
							// 128-bit WEP.
							if(editPassword.getText().toString().length() == 5 || editPassword.getText().toString().length() == 13){
								doConnect(mContext, text_ApList_SSID.getText().toString(), text_ApList_Security.getText().toString(), editPassword.getText().toString());
							}else{
								ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_connecttointernetlogin_fail_wep));
								txtConnect.setBackgroundColor(Color.TRANSPARENT);
							}
						}
					}
				}else{	
					ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_connecttointernetlogin_fail_none));
				}
				// Cleared after every connect attempt, whether or not it was sent.
				flag_aplist = false;
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				flag_aplist = false;
				removeDialog(11);
				flag_connect_to_internet = false;
				tagAction(actionSpentTime(false));
				break;
			case R.id.llayout_ApList_SSID:
				// The list is shown from the current data first, then refreshed in the background.
				getApList();
				showApList();
				flag_aplist = true;
				getApListBackGround();
				break;
			case R.id.llShowChangePassword:
				// This flag also backs the other Wi-Fi password checkbox.
				if (chkShowPWFlag == true) {
					chkShowPWFlag = false;
					chkShowConnectToInternetPW.setImageResource(R.drawable.sandisk_checkbox_normal);
					// Password mode masks the text; HideReturns shows it in clear.
					editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					chkShowPWFlag = true;
					chkShowConnectToInternetPW.setImageResource(R.drawable.sandisk_checkbox_checked);
					editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener dialogOtherWiFiBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_otherwifi_join:
				text_otherwifi_join.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				// Unlike the connect dialog, no password length is checked here; the text goes to
				// doJoinOtherWiFi as typed.
				if(text_otherwifi_securityselect.getText().toString().toLowerCase(Locale.US).equals("none")){//SECURITY_NONE
					doJoinOtherWiFi(mContext, edit_otherwifi_name.getText().toString(), text_otherwifi_securityselect.getText().toString(), "");
				}else if(text_otherwifi_securityselect.getText().toString().toLowerCase(Locale.US).equals("wpa")){//SECURITY_WPA
					doJoinOtherWiFi(mContext, edit_otherwifi_name.getText().toString(), text_otherwifi_securityselect.getText().toString(), edit_otherwifi_password.getText().toString());
				}else if(text_otherwifi_securityselect.getText().toString().toLowerCase(Locale.US).equals("wep")){//SECURITY_WEP
					doJoinOtherWiFi(mContext, edit_otherwifi_name.getText().toString(), text_otherwifi_securityselect.getText().toString(), edit_otherwifi_password.getText().toString());
				}else{	
					ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_dialog_otherwifi_connnect_fail));
				}
				break;
			case R.id.text_otherwifi_cancel:
				text_otherwifi_cancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(15);
				tagAction(actionSpentTime(false));
				break;
			case R.id.llayout_otherwifi_select_security:
				showOtherWiFiSecurityList();
				break;
			case R.id.llShowOtherwifiPassword:
				// Shares chkShowPWFlag with the connect dialog's show-password toggle.
				if (chkShowPWFlag == true) {
					chkShowPWFlag = false;
					chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
					edit_otherwifi_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					chkShowPWFlag = true;
					chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
					edit_otherwifi_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener dialogFirmwareUpgradeBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				// The dialog is removed whether or not an upgrade starts.
				if(NewVersion_int > CurrentVersion_int){
					doFirmwareUpgrade();
				}
				removeDialog(6);
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));				
				removeDialog(6);
				tagAction(actionSpentTime(false));
				break;
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener dialogSubscribeForInfoBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(10);
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));	
				removeDialog(10);
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener dialogFormatNimbusBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				// The format request is sent before the dialog closes; cancel only closes it.
				doFormatNimbus();
				removeDialog(7);
				tagAction(actionSpentTime(false));
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));				
				removeDialog(7);
				tagAction(actionSpentTime(false));
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener dialogResetToFactoryBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				// doReset() runs only when at least one box is checked. With none checked, OK
				// behaves like cancel.
				if(reset_SSIDName || reset_SSIDPassword || reset_AdminPassword || reset_DeleteAllAPList){
					doReset();
				}else{
					removeDialog(8);
					tagAction(actionSpentTime(false));
				}
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(8);
				tagAction(actionSpentTime(false));
				break;
			case R.id.llssidname:
				// Each checkbox keeps its UI flag and its reset_* flag in step; doReset reads the
				// reset_* flags.
				if (chkSSIDnameFlag == true) {
					chkSSIDnameFlag = false;
					chkItemssidname.setImageResource(R.drawable.sandisk_checkbox_normal);
					reset_SSIDName = false;
				} else {
					chkSSIDnameFlag = true;
					chkItemssidname.setImageResource(R.drawable.sandisk_checkbox_checked);
					reset_SSIDName = true;
				}
				break;
			case R.id.llssidPW:
				if (chkSSIDPWFlag == true) {
					chkSSIDPWFlag = false;
					chkItemssidPW.setImageResource(R.drawable.sandisk_checkbox_normal);
					reset_SSIDPassword = false;
				} else {
					chkSSIDPWFlag = true;
					chkItemssidPW.setImageResource(R.drawable.sandisk_checkbox_checked);
					reset_SSIDPassword = true;
				}
				break;
			case R.id.lladminPW:
				if (chkadminPWFlag == true) {
					chkadminPWFlag = false;
					chkItemadminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
					reset_AdminPassword = false;
				} else {
					chkadminPWFlag = true;
					chkItemadminPW.setImageResource(R.drawable.sandisk_checkbox_checked);
					reset_AdminPassword = true;
					// Set when the box is checked and not restored when it is unchecked.
					SettingUtil.realPW = "admin";
				}
				break;
			case R.id.llresetall:
				if (chkresetallFlag == true) {
					chkresetallFlag = false;
					chkItemresetall.setImageResource(R.drawable.sandisk_checkbox_normal);
					reset_DeleteAllAPList = false;
				} else {
					chkresetallFlag = true;
					chkItemresetall.setImageResource(R.drawable.sandisk_checkbox_checked);
					reset_DeleteAllAPList = true;
				}
				break;
			default:
				break;
			}
		}
	};
}
