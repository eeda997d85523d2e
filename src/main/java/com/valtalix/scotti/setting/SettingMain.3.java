package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valtalix.scotti.R;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import java.util.Locale;

/**
 * Settings screen that runs device, admin and SSID changes through NimbusAPI dialogs. Each network
 * call runs on a worker thread, and its result is handled by a Runnable posted back to a Handler.
 */
public class SettingMain extends Activity implements MusicUtil.Defs {

	private TextView textAdminLonin;

	private EditText editAdminPassword;
	private TextView txtOK, txtCancel, txtForgetPW;
	private ImageView chkShowAdminPW;
	private LinearLayout llShowPassword;

	/**
	 * Both handlers are built with the activity, so the Runnables posted to them run on the UI
	 * thread, where dialogs, toasts and views may be touched.
	 */
	private Handler handler_showDialog = new Handler();
	private Handler handler_removeDialog = new Handler();

	private Context mContext;

	// for check device name
	private EditText editDeviceName;

	// for check ssid name
	private EditText editSSID, editPassword_ssid, editConfirmPassword_ssid;
	// for check change old admin password
	private EditText editOldAdminPassword, editNewAdminPassword, editConfirmAdminPassword;
	private LinearLayout llShowChangePassword, llShowSSIDPassword;
	private ImageView chkShowChangeAdminPW, chkShowChangeSSIDPW;
	/**
	 * One flag serves the admin login, change admin password and SSID dialogs, so its value is
	 * whatever the last toggle in any of them left.
	 */
	private boolean chkShowPWFlag = false;

	private LinearLayout llayout_Change_ssid_security;
	private TextView txtchangessidsecurityselect;

	private boolean mb_ChangeDeviceNameSuccessful = false;
	private boolean mb_AdminLogoutSuccessful = false;

	private boolean mb_setSSIDNONESuccessful = false;
	private boolean mb_setSSIDWPASuccessful = false;
	private boolean mb_setSSIDWEPSuccessful = false;

	private String strCheck = "";

	private View.OnClickListener dialogDeviceNameBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// device name dialog
					removeDialog(0);
					break;
				case R.id.txtOK:
					/** ok */
					txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

					// Reset before the thread starts so checkDeviceNameChange never reads true
					// from an earlier attempt.
					mb_ChangeDeviceNameSuccessful = false; // set initial false
					new Thread(new Runnable() {
						public void run() {
							mb_ChangeDeviceNameSuccessful = NimbusAPI.changeDeviceName(SettingMain.this, editDeviceName.getText()
									.toString());

							// A delay of 0 only hands the result to the UI thread; it does not
							// wait.
							handler_removeDialog.postDelayed(checkDeviceNameChange, 0);
						}
					}).start();
					break;
			}
		}
	};

	private Runnable checkDeviceNameChange = new Runnable() {
		public void run() {
			// The stored name is taken from the field only after the device accepted it. The
			// dialog closes on failure too, with no toast.
			if (mb_ChangeDeviceNameSuccessful) {
				SettingUtil.nowDeviceName = editDeviceName.getText().toString();
				setDeviceName();
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_device_name_change_success));
			}
			removeDialog(0);
		}
	};

	private View.OnClickListener dialogAdminPasswordBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// admin login dialog
					removeDialog(1);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					/** Check Password */
					checkPW();
					break;
				case R.id.llShowPassword:
					/** show password */
					if (chkShowPWFlag) {
						chkShowPWFlag = false;
						chkShowAdminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
						editAdminPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					} else {
						chkShowPWFlag = true;
						chkShowAdminPW.setImageResource(R.drawable.sandisk_checkbox_checked);
						editAdminPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					break;
				case R.id.txtForgetPW:
					/** get hint */
					new Thread(new Runnable() {
						public void run() {
							// The hint dialog opens once the call returns, whatever it returned.
							NimbusAPI.getAdminInfo_hint(SettingMain.this, "");
							handler_showDialog.postDelayed(showDialogForgetPassword, 0);
						}
					}).start();

					break;
			}
		}
	};

	private Runnable showDialogForgetPassword = new Runnable() {
		public void run() {
			removeDialog(1);
			// forget password dialog
			showDialog(3);
		}
	};

	private Runnable UpdatecheckPW = new Runnable() {
		public void run() {
			// An empty token means the login was refused. Only on a non-empty token is the entered
			// password kept as SettingUtil.realPW.
			if (!NimbusAPI.mNimbusAdminToken.equals("")) {
				SettingUtil.realPW = NimbusAPI.mNimbusLoginPW;
				NimbusAPI.mNimbusAdminLoginFlag = true;
				removeDialog(1);
				getNimbusDetail(true);
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogin_success));

				tagAction(actionSpentTime(false));

			} else {
				// admin login failed
				NimbusAPI.mNimbusAdminLoginFlag = false;
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogin_password_wrong));
			}
		}
	};

	// detect android software keyboard OK
	private TextView.OnEditorActionListener edt_OnEditorAction_Listener = new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				// hide android default keypad
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editAdminPassword.getWindowToken(), 0);
				checkPW();
			}
			// Returning false lets the default editor action still run after the check.
			return false;
		}
	};

	private View.OnClickListener dialogAdminLogoutBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// admin logout dialog
					removeDialog(16);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					/** ok */
					txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

					// Reset for the same reason as the device name flag, since this flag is shared
					// with the post-password-change logout.
					mb_AdminLogoutSuccessful = false; // set initial false
					new Thread(new Runnable() {
						public void run() {
							mb_AdminLogoutSuccessful = NimbusAPI.setAdminLogout(mContext);

							handler_removeDialog.postDelayed(setAdminLogoutFinish, 0);
						}
					}).start();
					break;
			}
		}
	};

	private Runnable setAdminLogoutFinish = new Runnable() {
		public void run() {
			if (mb_AdminLogoutSuccessful) {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogout_success));
				// Clears every copy of the admin session and password so isAdminLogin() sees a
				// logged-out state.
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				SettingUtil.realPW = "";
				NimbusAPI.mNimbusLoginPW = "";

				isAdminLogin();
				textAdminLonin.setText(R.string.setting_adminlogin);
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogout_fail));
			}
			removeDialog(16);
			tagAction(actionSpentTime(false));
		}
	};

	private View.OnClickListener dialogChangeAdminPasswordBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// change admin password dialog
					removeDialog(4);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					/** ok */
					checkChangePW();
					break;
				case R.id.llShowChangePassword:
					/** show change password */
					if (chkShowPWFlag) {
						chkShowPWFlag = false;
						chkShowChangeAdminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
						editOldAdminPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
						editNewAdminPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
						editConfirmAdminPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					} else {
						chkShowPWFlag = true;
						chkShowChangeAdminPW.setImageResource(R.drawable.sandisk_checkbox_checked);
						editOldAdminPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						editNewAdminPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						editConfirmAdminPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					break;
			}
		}
	};

	private Runnable changeAdminPWFinish = new Runnable() {
		public void run() {
			// strCheck holds the result text, and only the exact string "Success" counts.
			if (strCheck.equals("Success")) {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminPWchange_success));

				// after changing the admin password, admin is logged out
				// start admin logout thread
				mb_AdminLogoutSuccessful = false; // set initial false
				new Thread(new Runnable() {
					public void run() {
						// The logout runs on its own thread while the dialog below closes at once.
						// Its result arrives later in setLogoutFinish.
						mb_AdminLogoutSuccessful = NimbusAPI.setAdminLogout(mContext);

						handler_removeDialog.postDelayed(setLogoutFinish, 0);
					}
				}).start();

			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogin_password_wrong));
			}
			removeDialog(4);
			tagAction(actionSpentTime(false));
		}
	};
	private Runnable setLogoutFinish = new Runnable() {
		public void run() {
			// Unlike setAdminLogoutFinish, this keeps SettingUtil.realPW and mNimbusLoginPW and
			// shows no toast on failure.
			if (mb_AdminLogoutSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				textAdminLonin.setText(R.string.setting_adminlogin);
			}
		}
	};

	private View.OnClickListener dialogChangeSSIDBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					// Closes the security list popup first so it does not outlive the dialog.
					closeAllPopupMenu();
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// change ssid dialog
					removeDialog(5);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					closeAllPopupMenu();
					/** ok */
					txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// Lowercasing with Locale.US makes the match independent of the device
					// language. Security text other than none, wpa or wep does nothing.
					if (txtchangessidsecurityselect.getText().toString().toLowerCase(Locale.US).equals("none")) {
						// set ssid none
						mb_setSSIDNONESuccessful = false; // set initial false
						new Thread(new Runnable() {
							public void run() {
								mb_setSSIDNONESuccessful = NimbusAPI.setSSIDNONE(SettingMain.this, editSSID.getText().toString(),
										txtchangessidsecurityselect.getText().toString());

								handler_removeDialog.postDelayed(setSSIDNONEFinish, 0);
							}
						}).start();
					} else if (txtchangessidsecurityselect.getText().toString().toLowerCase(Locale.US).equals("wpa")) {
						// WPA needs both entries to be at least 8 characters and equal. For
						// example, "abcdefg" (7) is rejected even when both fields match.
						if (editPassword_ssid.getText().toString().length() >= 8
								&& editConfirmPassword_ssid.getText().toString().length() >= 8
								&& editPassword_ssid.getText().toString().equals(editConfirmPassword_ssid.getText().toString())) {

							// set ssid wpa
							mb_setSSIDWPASuccessful = false; // set initial false
							new Thread(new Runnable() {
								public void run() {
									mb_setSSIDWPASuccessful = NimbusAPI.setSSID(SettingMain.this, editSSID.getText().toString(),
											txtchangessidsecurityselect.getText().toString(), editPassword_ssid.getText().toString());

									handler_removeDialog.postDelayed(setSSIDWPAFinish, 0);
								}
							}).start();

						} else if (!editPassword_ssid.getText().toString().equals(editConfirmPassword_ssid.getText().toString())) {
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWconfirm_fail));
							// Clears the pressed colour set above. The dialog stays open for
							// correction.
							txtOK.setBackgroundColor(Color.TRANSPARENT);
						} else if (editPassword_ssid.getText().toString().length() < 8
								|| editConfirmPassword_ssid.getText().toString().length() < 8) {
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWinput_fail));
							txtOK.setBackgroundColor(Color.TRANSPARENT);
						}

					} else if (txtchangessidsecurityselect.getText().toString().toLowerCase(Locale.US).equals("wep")) {

						// WEP accepts only exactly 5 or exactly 13 characters, and each length
						// reports through its own finish Runnable.
						if (editPassword_ssid.getText().toString().length() == 5 && editConfirmPassword_ssid.getText().toString().length() == 5
								&& editPassword_ssid.getText().toString().equals(editConfirmPassword_ssid.getText().toString())) {

							// set ssid wep
							mb_setSSIDWEPSuccessful = false; // set initial false
							new Thread(new Runnable() {
								public void run() {
									mb_setSSIDWEPSuccessful = NimbusAPI.setSSID(SettingMain.this, editSSID.getText().toString(),
											txtchangessidsecurityselect.getText().toString(), editPassword_ssid.getText().toString());

									handler_removeDialog.postDelayed(setSSIDWEPFinish, 0);
								}
							}).start();
						} else if (editPassword_ssid.getText().toString().length() == 13
								&& editConfirmPassword_ssid.getText().toString().length() == 13
								&& editPassword_ssid.getText().toString().equals(editConfirmPassword_ssid.getText().toString())) {

							// set ssid wep
							mb_setSSIDWEPSuccessful = false; // set initial false
							new Thread(new Runnable() {
								public void run() {
									mb_setSSIDWEPSuccessful = NimbusAPI.setSSID(SettingMain.this, editSSID.getText().toString(),
											txtchangessidsecurityselect.getText().toString(), editPassword_ssid.getText().toString());

									handler_removeDialog.postDelayed(setSSIDWEP2Finish, 0);
								}
							}).start();
						} else if (!editPassword_ssid.getText().toString().equals(editConfirmPassword_ssid.getText().toString())) {
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWconfirm_fail));
							txtOK.setBackgroundColor(Color.TRANSPARENT);
						} else if (editPassword_ssid.getText().toString().length() != 5
								|| editConfirmPassword_ssid.getText().toString().length() != 5
								|| editPassword_ssid.getText().toString().length() != 13
								|| editConfirmPassword_ssid.getText().toString().length() != 13) {
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWinput_fail_wep));
							txtOK.setBackgroundColor(Color.TRANSPARENT);
						}

					}

					break;
				case R.id.llayout_Change_ssid_security:
					/** show ssid security list */
					showSSIDSecurityList();
					break;
				case R.id.llShowSSIDPassword:
					/** show change ssid password */
					closeAllPopupMenu();
					// Same shared flag as in the other password dialogs.
					if (chkShowPWFlag) {
						chkShowPWFlag = false;
						chkShowChangeSSIDPW.setImageResource(R.drawable.sandisk_checkbox_normal);
						editPassword_ssid.setTransformationMethod(PasswordTransformationMethod.getInstance());
						editConfirmPassword_ssid.setTransformationMethod(PasswordTransformationMethod.getInstance());
					} else {
						chkShowPWFlag = true;
						chkShowChangeSSIDPW.setImageResource(R.drawable.sandisk_checkbox_checked);
						editPassword_ssid.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						editConfirmPassword_ssid.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					break;
			}
		}
	};

}
