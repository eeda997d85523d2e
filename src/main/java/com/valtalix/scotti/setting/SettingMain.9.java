package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingMain extends Activity implements MusicUtil.Defs {

	/**
	 * This field is static, so it is shared by every instance of this activity. setDeviceName
	 * writes into whichever view was assigned last.
	 */
	public static TextView textDeviceName;

	private EditText editOldAdminPassword;
	private EditText editNewAdminPassword;
	private EditText editConfirmAdminPassword;
	private EditText editPasswordHintTip;
	private EditText editPasswordHint;
	private EditText editpasswordhintanswer;

	private TextView textTransferContacts,
			textBackupRestoreSetup, textConnectedDevice, textSharingFeedback,
			textAdminLonin, textChangeAdminPW, textChangeSSIDPW, textMSCMode,
			textResetToFactorySettings, textFormat, textFirmwareUpgrade,
			textV_X_XX, textWasconnected;

	private TextView text_ApList_SSID;
	private TextView text_ApList_Security;

	private ImageView chkItembonjour;
	private ImageView chkItemftp;
	private ImageView chkItemdnlaandupnp;
	private ImageView MSCmodechkItem;
	private ImageView SharingFeedbackchkItem;

	private LinearLayout llShowSSIDPassword, llShowChangePassword,
			llayoutNowPlaying;

	private boolean chkDNLAFlag = false;
	private boolean chkBonjourFlag = false;
	private boolean chkFTPFlag = false;

	private boolean service_DNLAandUPnP = false;
	private boolean service_Bonjour = false;
	private boolean service_FTP = false;

	private TextView txtpassword;
	private EditText editPassword;

	private TextView txtOK;

	private EditText editPassword_ssid;
	private TextView txtchangessidsecurityselect;
	private TextView txtPassword_ssid;
	private TextView txtPasswordlimit_ssid;
	private TextView txtConfirmNewPassword_ssid;
	private EditText editConfirmPassword_ssid;
	private TextView txtConfirmPasswordlimit_ssid;

	private TextView txtConnect;

	private Context mContext;

	private EditText editAdminPassword;

	/**
	 * Both handlers are built in field initializers, so they are bound to the looper of the thread
	 * that creates the activity. Worker threads post their finish runnables through them to reach
	 * the UI.
	 */
	private Handler handler_updateAdminLogin = new Handler();
	private Handler handler_removeDialog = new Handler();

	// now playing
	private MusicItem nowPlayingMusicItem = new MusicItem();
	private boolean isUpdateNowPlayingICON = true;
	private int getNowPlayingICONCount = 0;
	// for checking audio is playing
	private boolean IsAudioPlaying = false;

	private String strCheck = "";

	private long actionStartTime;
	private long summaryStartTime;

	/**
	 * The security value is lower-cased with Locale.US so matching does not depend on the device
	 * locale. Any value other than "wep", "wpa" or "none" leaves the texts and visibilities as
	 * they were.
	 */
	private void changeSSIDSecurityUI() {
		if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("wep")) {
			txtchangessidsecurityselect
					.setText(getString(R.string.setting_dialog_changessid_ssid_wep));
			txtPasswordlimit_ssid
					.setText(R.string.setting_dialog_password_hint_wep);
			txtConfirmPasswordlimit_ssid
					.setText(R.string.setting_dialog_password_hint_wep);

			txtPassword_ssid.setVisibility(View.VISIBLE);
			editPassword_ssid.setVisibility(View.VISIBLE);
			txtPasswordlimit_ssid.setVisibility(View.VISIBLE);
			txtConfirmNewPassword_ssid.setVisibility(View.VISIBLE);
			editConfirmPassword_ssid.setVisibility(View.VISIBLE);
			txtConfirmPasswordlimit_ssid.setVisibility(View.VISIBLE);
			llShowSSIDPassword.setVisibility(View.VISIBLE);
		} else if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("wpa")) {
			txtchangessidsecurityselect
					.setText(getString(R.string.setting_dialog_changessid_ssid_wpa));
			txtPasswordlimit_ssid
					.setText(R.string.setting_dialog_password_hint);
			txtConfirmPasswordlimit_ssid
					.setText(R.string.setting_dialog_password_hint);

			txtPassword_ssid.setVisibility(View.VISIBLE);
			editPassword_ssid.setVisibility(View.VISIBLE);
			txtPasswordlimit_ssid.setVisibility(View.VISIBLE);
			txtConfirmNewPassword_ssid.setVisibility(View.VISIBLE);
			editConfirmPassword_ssid.setVisibility(View.VISIBLE);
			txtConfirmPasswordlimit_ssid.setVisibility(View.VISIBLE);
			llShowSSIDPassword.setVisibility(View.VISIBLE);
		} else if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals(
				"none")) {
			txtchangessidsecurityselect
					.setText(getString(R.string.setting_dialog_changessid_ssid_none));

			txtPassword_ssid.setVisibility(View.GONE);
			editPassword_ssid.setVisibility(View.GONE);
			txtPasswordlimit_ssid.setVisibility(View.GONE);
			txtConfirmNewPassword_ssid.setVisibility(View.GONE);
			editConfirmPassword_ssid.setVisibility(View.GONE);
			txtConfirmPasswordlimit_ssid.setVisibility(View.GONE);
			llShowSSIDPassword.setVisibility(View.GONE);
		}

	}

	private void prepareDialog_ConnectToInternet() {
		text_ApList_SSID.setText(NimbusAPI.current_SSID);
		text_ApList_Security.setText(NimbusAPI.current_Security);

		// "wep" and "wep2" share the WEP label, and "wpa" and "wpa2" share the WPA label. The
		// status must equal "connected" exactly, case included. When connected, the password entry
		// is hidden and the button offers disconnect.
		if (NimbusAPI.current_Security.toLowerCase(Locale.US).equals("wep")
				|| NimbusAPI.current_Security.toLowerCase(Locale.US).equals(
						"wep2")) {
			text_ApList_Security
					.setText(R.string.setting_dialog_changessid_ssid_wep);
			if (NimbusAPI.current_Status.equals("connected")) {
				txtConnect
						.setText(R.string.setting_dialog_connecttointernet_disconnect);
				textWasconnected.setVisibility(View.VISIBLE);
				txtpassword.setVisibility(View.GONE);
				editPassword.setVisibility(View.GONE);
				llShowChangePassword.setVisibility(View.GONE);
			} else {
				txtConnect
						.setText(R.string.setting_dialog_connecttointernet_connect);
				textWasconnected.setVisibility(View.GONE);
				txtpassword.setVisibility(View.VISIBLE);
				editPassword.setVisibility(View.VISIBLE);
				llShowChangePassword.setVisibility(View.VISIBLE);
			}
		} else if (NimbusAPI.current_Security.toLowerCase(Locale.US).equals(
				"wpa")
				|| NimbusAPI.current_Security.toLowerCase(Locale.US).equals(
						"wpa2")) {
			text_ApList_Security
					.setText(R.string.setting_dialog_changessid_ssid_wpa);
			if (NimbusAPI.current_Status.equals("connected")) {
				txtConnect
						.setText(R.string.setting_dialog_connecttointernet_disconnect);
				textWasconnected.setVisibility(View.VISIBLE);
				txtpassword.setVisibility(View.GONE);
				editPassword.setVisibility(View.GONE);
				llShowChangePassword.setVisibility(View.GONE);
			} else {
				txtConnect
						.setText(R.string.setting_dialog_connecttointernet_connect);
				textWasconnected.setVisibility(View.GONE);
				txtpassword.setVisibility(View.VISIBLE);
				editPassword.setVisibility(View.VISIBLE);
				llShowChangePassword.setVisibility(View.VISIBLE);
			}
		} else if (NimbusAPI.current_Security.toLowerCase(Locale.US).equals(
				"none")) {
			text_ApList_Security
					.setText(R.string.setting_dialog_changessid_ssid_none);
			// An open network never needs a password, so the entry stays hidden whatever the
			// connection status.
			txtpassword.setVisibility(View.GONE);
			editPassword.setVisibility(View.GONE);
			llShowChangePassword.setVisibility(View.GONE);

			if (NimbusAPI.current_Status.equals("connected")) {
				txtConnect
						.setText(R.string.setting_dialog_connecttointernet_disconnect);
				textWasconnected.setVisibility(View.VISIBLE);
			} else {
				txtConnect
						.setText(R.string.setting_dialog_connecttointernet_connect);
				textWasconnected.setVisibility(View.GONE);
			}

		}

	}

	private void prepareDialog_OtherWiFi() {
	}

	private void prepareDialog_FirmwareUpgrade() {
	}

	private void prepareDialog_SubscribeForInfo() {
	}

	private void prepareDialog_FormatNimbus() {
	}

	private void prepareDialog_ResetToFactory() {
	}

	private void prepareDialog_BatteryMessage() {
	}

	private void prepareDialog_FirmwareUpgrade_Tip() {
	}

	private void prepareDialog_Format_Tip() {
	}

	private void prepareDialog_ForgotPW() {
	}

	/**
	 * Flags are only ever switched on here. A value other than exactly "true" leaves the flag, the
	 * service state and the checkbox unchanged.
	 */
	private void prepareDialog_ServerSetting() {
		if (NimbusAPI.mDNLA.equals("true")) {
			chkDNLAFlag = true;

			service_DNLAandUPnP = true;
			chkItemdnlaandupnp
					.setImageResource(R.drawable.sandisk_checkbox_checked);
		}

		if (NimbusAPI.mBonjour.equals("true")) {
			chkBonjourFlag = true;

			service_Bonjour = true;
			chkItembonjour
					.setImageResource(R.drawable.sandisk_checkbox_checked);
		}

		if (NimbusAPI.mFTP.equals("true")) {
			chkFTPFlag = true;

			service_FTP = true;
			chkItemftp.setImageResource(R.drawable.sandisk_checkbox_checked);
		}
	}

	// AdminSetting
	private void checkPW() {
		txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
		NimbusAPI.mNimbusLoginPW = editAdminPassword.getText().toString();

		Log.i("unique", "unique:"
				+ Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID));

		if (!NimbusAPI.mNimbusLoginPW.equals("")) {
			// The login request runs off the UI thread. Its result is posted to
			// handler_updateAdminLogin, so UpdatecheckPW runs on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The ANDROID_ID is sent along with the password, and the returned token
					// replaces any stored one.
					NimbusAPI.mNimbusAdminToken = NimbusAPI
							.setAdminLogin(
									SettingMain.this,
									NimbusAPI.mNimbusLoginPW,
									Settings.Secure
											.getString(
													getContentResolver(),
													Settings.Secure.ANDROID_ID));
					handler_updateAdminLogin.postDelayed(UpdatecheckPW, 0);
				}
			}).start();
		} else {
			NimbusAPI.mNimbusAdminLoginFlag = false;
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.setting_adminlogin_fail));

		}
		// This runs straight after the login thread starts, not after it finishes, so it shows the
		// flag from before this attempt. Only the empty-password branch has already set it to
		// false by then.
		isAdminLogin();
		Log.i("chkAdminLogin", "chkAdminLogin:"
				+ NimbusAPI.mNimbusAdminLoginFlag);
	}

	// AdminPWChange
	private void checkChangePW() {
		txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
		// This is set before any validation. It holds the confirm field's text whether or not the
		// change goes ahead.
		NimbusAPI.mNimbusLoginPW = editConfirmAdminPassword.getText()
				.toString();
		// Both the new and the confirm entries must be at least 8 characters. Shorter input gets
		// only the generic failure toast, and no other check runs.
		if (editNewAdminPassword.getText().toString().length() >= 8
				&& editConfirmAdminPassword.getText().toString().length() >= 8) {

			if (editOldAdminPassword.getText().toString()
					.equals(SettingUtil.realPW)
					&& editNewAdminPassword
							.getText()
							.toString()
							.equals(editConfirmAdminPassword.getText()
									.toString())
					&& !editPasswordHintTip.getText().toString().equals("")
					&& !editPasswordHint.getText().toString().equals("")) {

				// SettingUtil gets the new question, answer and password before the remote change
				// is sent, whatever that request returns.
				SettingUtil.AdminPasswordQuestion = editPasswordHintTip
						.getText().toString();
				SettingUtil.AdminPasswordQuestionAnswer = editPasswordHint
						.getText().toString();
				SettingUtil.realPW = editConfirmAdminPassword.getText()
						.toString();

				new Thread(new Runnable() {
					@Override
					public void run() {
						strCheck = NimbusAPI.changeAdminPW(SettingMain.this,
								NimbusAPI.mNimbusLoginPW,
								SettingUtil.AdminPasswordQuestion,
								SettingUtil.AdminPasswordQuestionAnswer);
						handler_removeDialog.postDelayed(changeAdminPWFinish, 0);
					}
				}).start();

			} else {
				// The checks run in the same order as the combined condition above, so only the
				// first failing reason is shown, as a single toast.
				if (!editOldAdminPassword.getText().toString()
						.equals(SettingUtil.realPW)) {
					ToastMessage
							.showTost(mContext, getLayoutInflater(),
									getString(R.string.setting_adminPW_not_correct));
					// Clears the highlight set at the start of this method, so the OK button looks
					// idle again after a rejected attempt.
					txtOK.setBackgroundColor(0);
				} else if (!editNewAdminPassword
						.getText()
						.toString()
						.equals(editConfirmAdminPassword.getText().toString())) {
					ToastMessage
							.showTost(mContext, getLayoutInflater(),
									getString(R.string.setting_confirmPW_not_match));
					txtOK.setBackgroundColor(0);
				} else if (editPasswordHintTip.getText().toString().length() == 0
						|| editPasswordHint.getText().toString().length() == 0) {
					ToastMessage
							.showTost(mContext, getLayoutInflater(),
									getString(R.string.setting_password_hint_not_exist));
					txtOK.setBackgroundColor(0);
				}
			}

		} else {
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.setting_adminPWchange_fail));
			txtOK.setBackgroundColor(0);
		}

		Log.i("HintTip", "HintTip:" + editPasswordHintTip.getText().toString());
	}

	// startchange AdminPW Dialog
	private void checkHintPW() {
		txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
		// An empty answer sends no request.
		if (editpasswordhintanswer.length() != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					NimbusAPI.getAdminInfo(SettingMain.this, editpasswordhintanswer.getText().toString());
					handler_removeDialog.postDelayed(getAdminInfoFinish, 0);
				}
			}).start();
		}
		// Dialog 3 is removed at once, whether or not a request was started.
		removeDialog(3);
	}

	private void setAdminSettingsWhite() {
		textChangeAdminPW.setTextColor(Color.WHITE);
		textChangeSSIDPW.setTextColor(Color.WHITE);
		textTransferContacts.setTextColor(Color.WHITE);
		textConnectedDevice.setTextColor(Color.WHITE);
		textMSCMode.setTextColor(Color.WHITE);
		textBackupRestoreSetup.setTextColor(Color.WHITE);
		textFirmwareUpgrade.setTextColor(Color.WHITE);
		textV_X_XX.setTextColor(Color.WHITE);
		textResetToFactorySettings.setTextColor(Color.WHITE);
		textFormat.setTextColor(Color.WHITE);
		textSharingFeedback.setTextColor(Color.WHITE);
	}

	private void setAdminSettingsDark() {
		// 0xff424242 is an opaque dark grey, used to dim the admin-only entries while logged out.
		textChangeAdminPW.setTextColor(0xff424242);
		textChangeSSIDPW.setTextColor(0xff424242);
		textTransferContacts.setTextColor(0xff424242);
		textConnectedDevice.setTextColor(0xff424242);
		textMSCMode.setTextColor(0xff424242);
		textBackupRestoreSetup.setTextColor(0xff424242);
		textFirmwareUpgrade.setTextColor(0xff424242);
		textV_X_XX.setTextColor(0xff424242);
		textResetToFactorySettings.setTextColor(0xff424242);
		textFormat.setTextColor(0xff424242);
		textSharingFeedback.setTextColor(0xff424242);
	}

	/** show Nimbus Server DeviceName */
	private void setDeviceName() {
		textDeviceName.setText(SettingUtil.nowDeviceName);
	}

	private void isAdminLogin() {
		if (NimbusAPI.mNimbusAdminLoginFlag) {
			setAdminSettingsWhite();
			if (NimbusAPI.mMSCMode.equals("true")) {
				MSCmodechkItem
						.setImageResource(R.drawable.sandisk_checkbox_checked);
			}

			else {
				MSCmodechkItem
						.setImageResource(R.drawable.sandisk_checkbox_normal);
			}

			if (NimbusAPI.isSharingFeedback) {
				SharingFeedbackchkItem
						.setImageResource(R.drawable.sandisk_checkbox_checked);
			}

			else {
				SharingFeedbackchkItem
						.setImageResource(R.drawable.sandisk_checkbox_normal);
			}

			textAdminLonin.setText(R.string.setting_adminlogout);
		}

		else {
			setAdminSettingsDark();
			textAdminLonin.setText(R.string.setting_adminlogin);

			MSCmodechkItem
					.setImageResource(R.drawable.sandisk_checkbox_normal);
			SharingFeedbackchkItem
					.setImageResource(R.drawable.sandisk_checkbox_normal);
		}

	}

	/**
	 * tag's summary
	 */
	private int summarySpentTime(boolean isStart) {
		int spentTime = 0;
		if (isStart) {
			summaryStartTime = System.currentTimeMillis();
		} else {
			spentTime = (int) ((System.currentTimeMillis() - summaryStartTime) / 1000);
		}
		return spentTime;
	}

	/**
	 * tag's action
	 */
	private int actionSpentTime(boolean isStart) {
		int spentTime = 0;
		if (isStart) {
			actionStartTime = System.currentTimeMillis();
		} else {
			spentTime = (int) ((System.currentTimeMillis() - actionStartTime) / 1000);
		}
		return spentTime;
	}

	private void tagSummary(String attributeName, String attributeValue) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(attributeName, attributeValue);
		if (!values.isEmpty() && values.size() > 0) {
		}
	}

	private void tagAction(String attributeValue) {
	}

	private void tagAction(int spentTime) {
	}

	/**
	 * This expects a boolean extra "IsAudioPlaying" and, while playing, a parcelable "MUSIC_ITEM".
	 * A missing boolean reads as false and hides the now-playing bar.
	 */
	private class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if (IsAudioPlaying) {
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");

				// A play broadcast without an item still shows the bar but keeps the previous
				// track's view.
				if (musicItem != null) {
					// A different path means a new track. Resetting the flag and counter makes the
					// now-playing icon get fetched again for it.
					if (!musicItem.getPath().equals(
							nowPlayingMusicItem.getPath())) {
						isUpdateNowPlayingICON = true;
						getNowPlayingICONCount = 0;
					}
					setNowPlayingView(musicItem);
				}

				if (llayoutNowPlaying.getVisibility() == View.GONE) {
					llayoutNowPlaying.setVisibility(View.VISIBLE);
				}
			} else {
				if (llayoutNowPlaying.getVisibility() == View.VISIBLE) {
					llayoutNowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}

}
