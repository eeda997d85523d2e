package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.help.HelpMain;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.welcome.WelcomeScreen;

public class SettingMain extends Activity implements MusicUtil.Defs {

	private RelativeLayout rlayoutConnectToInternet;
	private LinearLayout llayoutDeviceName, feedbackLayout;

	private TextView textAdminLonin, textChangeAdminPW, textChangeSSIDPW, textTransferContacts, textFirmwareUpgrade,
			textV_X_XX, textMSCMode, textResetToFactorySettings, textFormat, textSharingFeedback, textHelp, textAbout,
			text_otherwifi_join, text_otherwifi_securityselect, textWep_other, textWpa_other, textNone_other,
			text_otherwifi_password, txtConnect, textPhotoSession,txtPassword_ssid,txtPasswordlimit_ssid,txtchangessidsecurityselect,
			txtConfirmPasswordlimit_ssid,txtConfirmNewPassword_ssid, textCurrentAP, textWep, textWpa, textNone,textWelcome;

	private ImageView PhotoSessionchkItem;

	private EditText edit_otherwifi_password, editPasswordHint,editPassword_ssid, editConfirmPassword_ssid;

	private LinearLayout llShowOtherwifiPassword,llShowSSIDPassword;

	/**
	 * Created with the activity, so they post to the main looper. The background threads below use
	 * them to get back onto the UI thread before showing dialogs.
	 */
	private Handler handler_updateAdminLogin = new Handler();
	private Handler handler_showDialog = new Handler();

	private Context mContext = null;

	public static boolean flag_Connect_Device = false;

	private boolean reset_SSIDName = false;
	private boolean reset_SSIDPassword = false;
	private boolean isRunMSCmode = false;
	private boolean flag_aplist = false;

	private boolean mb_AdminLogoutSuccessful = false;

	private LocalyticsSession localyticsSession;

	private TextView messageCountBadge;

	// Handles clicks on the setting items and the security type options
	private View.OnClickListener text_Handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any open popup menu is closed first, whichever item was clicked.
			closeAllPopupMenu();
			switch (v.getId()) {
			case R.id.llayout_NowPlaying:
				gotoPlayScreen();
				break;

			case R.id.textAdminLonin: {
				// Login and logout need a connected device; if none is connected only a toast
				// appears. The other device items check only the admin login flag and do nothing
				// without it.
				if (NimbusAPI.mNimbusConnectFlag) {
					if (NimbusAPI.mNimbusAdminLoginFlag) {
						// actionSpentTime(true) comes before each flow, and
						// tagAction(actionSpentTime(false)) comes when the flow's dialog closes.
						actionSpentTime(true);
						showDialog(16);
						localyticsSession.tagScreen("Admin Logout Prompt");
					} else {
						actionSpentTime(true);
						showDialog(1);
						localyticsSession.tagScreen("Admin Login Prompt");
					}
				} else {
					ToastMessage.showTost(mContext, getLayoutInflater(),
							getString(R.string.public_scotti_is_not_found));
				}
				break;
			}
			case R.id.textChangeAdminPW:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					showDialog(4);
					localyticsSession.tagScreen("Change Admin Password");
				}
				break;
			case R.id.textChangeSSIDPW:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					getSSID();
				}
				break;
			case R.id.textTransferContacts:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					// The folder is created on a background thread that nobody waits for. The
					// Contact screen starts at once, so it can open before the folder exists.
					new Thread(new Runnable() {
						@Override
						public void run() {
							NimbusAPI.createFolder(mContext, "/storage/Contacts");
						}
					}).start();

					Intent intentT = new Intent();
					intentT.setClass(getBaseContext(), Contact.class);
					startActivityForResult(intentT, 6);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
				break;
			case R.id.textFirmwareUpgrade:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					getUpgradeInformation();

				}
				break;
			case R.id.textV_X_XX:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					getUpgradeInformation();
				}
				break;
			case R.id.textMSCMode:
				if (NimbusAPI.mNimbusAdminLoginFlag && !isRunMSCmode) {
					isRunMSCmode = true;
					actionSpentTime(true);
					turnMSCmode();
					isRunMSCmode = false;
				}
				break;
			case R.id.textResetToFactorySettings:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					showDialog(8);
					localyticsSession.tagScreen("Restore Factory Settings Prompt");
				}
				break;
			case R.id.textFormat:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							actionSpentTime(true);
							NimbusAPI.getNimbusInfo(SettingMain.this);
							// A delay of 0 just queues showDialogNimbusInfo on the handler's
							// thread, so dialog 7 is shown only after getNimbusInfo has returned.
							handler_showDialog.postDelayed(showDialogNimbusInfo, 0);
						}
					}).start();
				}
				break;
			case R.id.textSharingFeedback:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					changeSharingFeedbackFlag();
				}
				break;
				case R.id.textWelcome:
					Intent intentW = new Intent(getBaseContext(), WelcomeScreen.class);

					Bundle bundle = new Bundle();
					// isFirstRun is false because the welcome screen is opened from settings, not
					// on first launch.
					bundle.putBoolean("isFirstRun", false);
					intentW.putExtras(bundle);

					startActivity(intentW);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.textHelp: {
					actionSpentTime(true);
					Intent intentH = new Intent();
					intentH.setClass(mContext, HelpMain.class);
					startActivityForResult(intentH, 4);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
				break;
			case R.id.textAbout: {
				actionSpentTime(true);
				flag_Connect_Device = true;
				Intent intentA = new Intent();
				intentA.setClass(getBaseContext(), About.class);
				startActivityForResult(intentA, 5);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
			break;
			case R.id.rlayoutConnectToInternet:

				new Thread(new Runnable() {
					@Override
					public void run() {
						actionSpentTime(true);
						NimbusAPI.setInternetService(SettingMain.this);
						handler_showDialog.postDelayed(showDialogConnet2Internet, 0);
					}
				}).start();

				break;
			case R.id.llayoutDeviceName:
				showDialog(0);
				break;
			// For another Wi-Fi network, WEP and WPA show the password field and None hides it.
			case R.id.textWep_other:
				closeAllPopupMenu();
				text_otherwifi_securityselect.setText(R.string.setting_dialog_changessid_ssid_wep);
				text_otherwifi_password.setVisibility(View.VISIBLE);
				edit_otherwifi_password.setVisibility(View.VISIBLE);
				llShowOtherwifiPassword.setVisibility(View.VISIBLE);
				break;
			case R.id.textWpa_other:
				closeAllPopupMenu();
				text_otherwifi_securityselect.setText(R.string.setting_dialog_changessid_ssid_wpa);
				text_otherwifi_password.setVisibility(View.VISIBLE);
				edit_otherwifi_password.setVisibility(View.VISIBLE);
				llShowOtherwifiPassword.setVisibility(View.VISIBLE);
				break;
			case R.id.textNone_other:
				closeAllPopupMenu();
				text_otherwifi_securityselect.setText(R.string.setting_dialog_changessid_ssid_none);
				text_otherwifi_password.setVisibility(View.GONE);
				edit_otherwifi_password.setVisibility(View.GONE);
				llShowOtherwifiPassword.setVisibility(View.GONE);
				break;
			// WEP shows the WEP-specific length hint under both the password and the confirmation
			// field. WPA uses the general hint.
			case R.id.textWep:
				closeAllPopupMenu();
				txtchangessidsecurityselect.setText(R.string.setting_dialog_changessid_ssid_wep);
				txtPasswordlimit_ssid.setText(R.string.setting_dialog_password_hint_wep);
				txtConfirmPasswordlimit_ssid.setText(R.string.setting_dialog_password_hint_wep);
				txtPassword_ssid.setVisibility(View.VISIBLE);
				editPassword_ssid.setVisibility(View.VISIBLE);
				txtPasswordlimit_ssid.setVisibility(View.VISIBLE);
				txtConfirmNewPassword_ssid.setVisibility(View.VISIBLE);
				editConfirmPassword_ssid.setVisibility(View.VISIBLE);
				txtConfirmPasswordlimit_ssid.setVisibility(View.VISIBLE);
				llShowSSIDPassword.setVisibility(View.VISIBLE);
				break;
			case R.id.textWpa:
				closeAllPopupMenu();
				txtchangessidsecurityselect.setText(R.string.setting_dialog_changessid_ssid_wpa);
				txtPasswordlimit_ssid.setText(R.string.setting_dialog_password_hint);
				txtConfirmPasswordlimit_ssid.setText(R.string.setting_dialog_password_hint);
				txtPassword_ssid.setVisibility(View.VISIBLE);
				editPassword_ssid.setVisibility(View.VISIBLE);
				txtPasswordlimit_ssid.setVisibility(View.VISIBLE);
				txtConfirmNewPassword_ssid.setVisibility(View.VISIBLE);
				editConfirmPassword_ssid.setVisibility(View.VISIBLE);
				txtConfirmPasswordlimit_ssid.setVisibility(View.VISIBLE);
				llShowSSIDPassword.setVisibility(View.VISIBLE);
				break;
			case R.id.textNone:
				closeAllPopupMenu();
				txtchangessidsecurityselect.setText(R.string.setting_dialog_changessid_ssid_none);
				txtPassword_ssid.setVisibility(View.GONE);
				editPassword_ssid.setVisibility(View.GONE);
				txtPasswordlimit_ssid.setVisibility(View.GONE);
				txtConfirmNewPassword_ssid.setVisibility(View.GONE);
				editConfirmPassword_ssid.setVisibility(View.GONE);
				txtConfirmPasswordlimit_ssid.setVisibility(View.GONE);
				llShowSSIDPassword.setVisibility(View.GONE);
				break;

				case R.id.feedbackLayout:
					Apptentive.showMessageCenter(SettingMain.this);
					messageCountBadge.setVisibility(View.GONE);
					break;

					case R.id.textPhotoSession:
						// Toggles the shared photo session flag and keeps the checkbox image in
						// step with it.
						if (NimbusAPI.mPhotoSessionFlag) {
							NimbusAPI.mPhotoSessionFlag = false;
							PhotoSessionchkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
						} else {
							NimbusAPI.mPhotoSessionFlag = true;
							PhotoSessionchkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
						}
				default:
					break;
			}
		}

	};

	private boolean flag_connect_to_internet = false;

	private Runnable showDialogConnet2Internet = new Runnable() {
		@Override
		public void run() {
			showDialog(11);
			localyticsSession.tagScreen("Connect to Internet");
		}
	};

	private Runnable showDialogNimbusInfo = new Runnable() {
		@Override
		public void run() {
			showDialog(7);
			localyticsSession.tagScreen("Format Remote Prompt");
		}
	};

	private EditText.OnEditorActionListener OnClick_Handler_Search = new EditText.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only Done or Go on the keyboard hides it and validates the password. Returning false
			// leaves the event to the default handling.
			if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editPasswordHint.getWindowToken(), 0);

				checkChangePW();
			}

			return false;
		}
	};

	/**
	 * Cancelling dialog 11 resets its flags and ends the timing, just as the connect results do.
	 */
	private DialogInterface.OnCancelListener dialogConnectToInternetBTN_cancelHandler = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			flag_aplist = false;
			removeDialog(11);
			flag_connect_to_internet = false;
			tagAction(actionSpentTime(false));

		}
	};

	private Runnable doReConnectdone = new Runnable() {
		@Override
		public void run() {
			// A successful reconnect drops the admin session: the token is emptied and the login
			// flag cleared, so the admin must log in again. isAdminLogin refreshes the screen for
			// that.
			if (NimbusAPI.isReconnect) {
				removeDialog(11);
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				flag_connect_to_internet = false;
				DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.setting_connecttointernetlogin_fail_none));
				txtConnect.setBackgroundColor(Color.TRANSPARENT);
			}
			removeDialog(11);
			flag_connect_to_internet = false;
			removeDialog(12);
			tagAction(actionSpentTime(false));
		}
	};

	private Runnable doDisConnectdone = new Runnable() {
		@Override
		public void run() {
			if (NimbusAPI.isConnect) {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.setting_dialog_connecttointernet_disconnect_tip));
				removeDialog(11);
				// After a disconnect there is no current access point, so the shown SSID is
				// blanked.
				NimbusAPI.current_SSID = "";
				textCurrentAP.setText(NimbusAPI.current_SSID);
			}
			removeDialog(11);
			flag_connect_to_internet = false;
			removeDialog(12);
			tagAction(actionSpentTime(false));
		}
	};

	private Runnable doJoinOtherWiFidone = new Runnable() {
		@Override
		public void run() {
			// Joining another network drops the admin session in the same way as a reconnect.
			if (NimbusAPI.isConnect) {
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.setting_connecttointernetlogin_fail_none));
			}
			text_otherwifi_join.setBackgroundColor(Color.TRANSPARENT);
			removeDialog(15);
			removeDialog(12);
			tagAction(actionSpentTime(false));
		}
	};

	private Runnable doResetdone = new Runnable() {
		@Override
		public void run() {
			// When the SSID name or password was also reset, a different success message is shown.
			// In both success cases the admin is then logged out.
			if (NimbusAPI.isResetNimbus) {
				if (reset_SSIDName || reset_SSIDPassword) {

					ToastMessage.showTost(mContext, getLayoutInflater(),
							getString(R.string.setting_dialog_resettofactory_ssid));

				} else {
					ToastMessage.showTost(mContext, getLayoutInflater(),
							getString(R.string.setting_dialog_resettofactory_success));
				}
				removeDialog(8);
				// Cleared before the logout thread starts, so a true left over from an earlier
				// reset is never read by AdminLogoutFinish.
				mb_AdminLogoutSuccessful = false;
				new Thread(new Runnable() {
					public void run() {
						// Logout runs off the UI thread. Its result is stored in
						// mb_AdminLogoutSuccessful and then read by AdminLogoutFinish, which is
						// posted through handler_updateAdminLogin so it runs on the thread that
						// created the handler.
						mb_AdminLogoutSuccessful = NimbusAPI.setAdminLogout(mContext);
						handler_updateAdminLogin.postDelayed(AdminLogoutFinish, 0);
					}
				}).start();
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.setting_dialog_resettofactory_fail));
				removeDialog(8);
				// On failure the timing ends here. On success it ends in AdminLogoutFinish, and
				// only if the logout succeeds.
				tagAction(actionSpentTime(false));
			}
			removeDialog(12);
		}
	};

	private Runnable AdminLogoutFinish = new Runnable() {

		@Override
		public void run() {
			// Only a successful logout clears the admin token and login flag and ends the timing.
			// After a failed logout the admin state is left as it was and no action is tagged.
			if (mb_AdminLogoutSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				textAdminLonin.setText(R.string.setting_adminlogin);
				tagAction(actionSpentTime(false));
			}

		}};
}
