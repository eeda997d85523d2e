/*
 * Settings screen for a remote device reached through static NimbusAPI calls. It shows battery and
 * storage, signs the admin in and out, and runs admin actions such as joining Wi-Fi, changing the
 * SSID, firmware upgrade, format and reset. Most actions follow one path: a click shows the
 * uncancellable progress dialog, a new Thread calls NimbusAPI, and a Runnable posted to a
 * main-thread Handler reads the result from NimbusAPI static fields or an mb_ field and updates
 * the views. Dialogs are managed by id, and each create method rebinds shared view fields such as
 * txtOK, so the last-created dialog owns them.
 */
package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.SettingApDeviceListAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.component.CircleProgressBar;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.help.HelpMain;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import com.valtalix.scotti.util.ThumbnailUtil;
import com.valtalix.scotti.welcome.WelcomeScreen;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingMain extends Activity implements MusicUtil.Defs {
	private static final String TAG = SettingMain.class.getSimpleName();
	/**
	 * Set to the activity itself at the top of findView; every later use, including the worker
	 * threads and dialog builders, relies on that assignment having run first.
	 */
	private Context mContext;		
	/**
	 * Option views of the two security popups; they are looked up again each time a popup is
	 * opened, because each open inflates a new popup view.
	 */
	private TextView textNone, textWep,textWpa,textNone_other,textWep_other,textWpa_other;
	private LinearLayout llayout_ApList_SSID,llayout_Change_ssid_security,llayout_otherwifi_select_security;
	private TextView text_ApList_SSID,text_ApList_Security;
	private RelativeLayout rlayoutPolicy,rlayoutConnectToInternet;

	private CircleProgressBar cpb_Battery,cpb_MediaDrive,cpb_SDCard;
	private  ListView listList;
	private TextView txtConnect,text_Other_NetWork,textCurrentAP,
					textAdminLonin,textProgressPercent,batterymessage,textFormat;
	
	private TextView textBackupRestoreSetup,textResetToFactorySettings,
					textForgotPWHint,textForgotPWTip,textAbout,textV_X_XX,textHelp,
					textTransferContacts,textFirmwareUpgrade,textSharingFeedback,textPhotoSession,
					textChangeAdminPW,textChangeSSIDPW,textWelcome,textForgotPWenterhint,textWasconnected,textConnectedDevice,textMSCMode;
	private TextView text_otherwifi_join,text_otherwifi_cancel,text_otherwifi_password,text_otherwifi_securityselect;
	private TextView txtForgetPW,txtUpgradeInfo;
	// for check change old admin password
	private EditText editAdminPassword,editOldAdminPassword,editNewAdminPassword,editConfirmAdminPassword,
					 editPassword,editPasswordHint,editPasswordHintTip,editpasswordhintanswer;
	private EditText edit_otherwifi_name,edit_otherwifi_password;
	// for check ssid name
	private EditText editSSID,editPassword_ssid,editConfirmPassword_ssid;
	private LinearLayout llShowPassword,llShowChangePassword,llShowSSIDPassword,llShowOtherwifiPassword;
	private ImageView chkItem,chkShowAdminPW,chkShowChangeAdminPW,chkShowChangeSSIDPW,chkShowConnectToInternetPW;
	private ImageView chkItemdnlaandupnp,chkItembonjour,chkItemftp,MSCmodechkItem,PhotoSessionchkItem,SharingFeedbackchkItem;
	private ImageView chkItemssidname,chkItemssidPW,chkItemadminPW,chkItemresetall;
	private TextView txtCancel,txtOK,txtpassword,txtPassword_ssid,txtConfirmPasswordlimit_ssid,
			txtPasswordlimit_ssid,txtConfirmNewPassword_ssid,txtchangessidsecurityselect;
	private LinearLayout feedbackLayout,lldnlaandupnp,llbonjour,llftp,
						llssidname,llssidPW,lladminPW,llresetall,llayout_adminpw,llayout_Info;
	// for check device name
	private EditText editDeviceName;
	private LinearLayout llayoutDeviceName;
	public static TextView textDeviceName;
	private LinearLayout llayout_leftback;
	private ProgressBar progressBattery;
	private TextView messageCountBadge;
	/**
	 * Keys for the activity's managed dialogs. showDialog builds a dialog through onCreateDialog
	 * once and reuses it until removeDialog discards it, so the dialogs here are removed rather
	 * than dismissed, and the next showDialog builds fresh views and rebinds the shared fields.
	 * The values must stay distinct; 0 is the device name dialog.
	 */
	protected static final int DIALOG_ADMIN_PASSWORD=1,
							 DIALOG_BATTERY_MESSAGE=2,
							 DIALOG_DEVICE_NAME=0,
							 DIALOG_CONNECT_TO_INTERNET=11,
							 DIALOG_FORGOT_PASSWORD=3,DIALOG_CHANGE_ADMIN_PASSWORD=4,
							 DIALOG_CHANGE_SSID=5,DIALOG_FIRMWARE_UPGRADE=6,DIALOG_FORMAT_NIMBUS=7,
							 DIALOG_RESET_TO_FACTORY=8,DIALOG_SERVER_SETTING=9,
							 DIALOG_SUBSCRIBE_FOR_INFO=10,
							 DIALOG_ADMIN_LOGOUT=16,
							 DIALOG_PROGRESS=12,
							 DIALOG_OTHER_WIFI=15,	
						 	 DIALOG_FIRMWARE_UPGRADE_TIP=13,DIALOG_FORMAT_TIP=14;
	
	/**
	 * Each Handler is created while the activity is constructed on the main thread, so Runnables
	 * posted to it from worker threads run on the UI thread; that is the only route by which the
	 * results of the NimbusAPI threads reach the views. handler_UpdateList and
	 * handler_removeDialog carry several unrelated results.
	 */
	private Handler handler_doRefresh = new Handler();
	private Handler handler_UpdateList = new Handler();
	private Handler handler_doConnect = new Handler();
	private Handler handler_doReset = new Handler(); 
	private Handler handler_updateBatteryLevel = new Handler();
	private Handler handler_updateAdminLogin=new Handler();
	private Handler handler_showDialog=new Handler();
	private Handler handler_removeDialog=new Handler();
	/**
	 * Null until first opened; each show method builds a new PopupWindow, and closeAllPopupMenu
	 * and onBackPressed check for null before asking isShowing.
	 */
	private PopupWindow popupSSIDSecurityList = null;
	private PopupWindow popupOtherSecurityList = null;
	private PopupWindow popupApList = null;
	private View v_Info,viewOther;
	/**
	 * Set from NimbusAPI.getIntVersion when the firmware dialog is built, with an empty version
	 * string counting as 0, and compared in that dialog's OK handler; an upgrade starts only when
	 * NewVersion_int is the larger of the two.
	 */
	public static int CurrentVersion_int = 0;
	public static int NewVersion_int = 0;
	/**
	 * Set when the About screen is opened; the next UpdateAdminLogin run then skips the detail
	 * fetch, removes the progress dialog itself and clears the flag again.
	 */
	public static boolean flag_Connect_Device=false;
	private LinearLayout llayoutNowPlaying;
	private TextView txtArtistName, txtSongName;
	private ImageView imgNowplaying;
	
	/**
	 * While true, each now-playing broadcast retries the artwork lookup and rewrites the title and
	 * artist; it turns false once a real bitmap is shown or after repeated misses counted in
	 * getNowPlayingICONCount, and the receiver turns it back on for a new track.
	 */
	private boolean isUpdateNowPlayingICON = true;
	private int getNowPlayingICONCount = 0;
	
	 /**
	  * chkShowPWFlag is shared by the show-password box of every dialog and is reset to false
	  * whenever one of those dialogs is created, so each starts masked; the other chk flags mirror
	  * the reset and service checkboxes and are toggled together with them.
	  */
	 private boolean chkShowPWFlag=false,chkDNLAFlag=false
			 						,chkBonjourFlag=false
			 						,chkFTPFlag=false,chkSSIDnameFlag=false
			 						,chkSSIDPWFlag=false
			 						,chkadminPWFlag=false
			 						,chkresetallFlag=false;
	/************************************************************/
	/****開啟或設定 Nimbus Service************************************/
	/************************************************************/
	 private boolean service_InternetAP=true,service_MSCMode=true,service_DNLAandUPnP=false,service_Bonjour=false,service_FTP=false;
	/************************************************************/
	/****Reset Nimbus Service****************************************/
	/************************************************************/
	 private boolean reset_SSIDName=false,reset_SSIDPassword=false,reset_AdminPassword=false,reset_DeleteAllAPList=false;
	 /**
	  * Rebuilt for every AP list refresh; listClick_handler reads its mList to map a tapped row
	  * position back to an access point.
	  */
	 private SettingApDeviceListAdapter mAdapter;
	 /**
	  * mscmodeSuccess is written by the turnMSCmode worker and read by turnMSCmodedone after the
	  * post; isRunMSCmode is checked by the MSC click.
	  */
	 private boolean isRunMSCmode=false,mscmodeSuccess=false;
	// cleared once the AP list popup is no longer showing
	 private boolean flag_aplist=false;
    // / M: First connect to internet flag
	 private boolean flag_connect_to_internet=false;
	 /**
	  * Replaced as a whole, not changed in place, by the AP list threads; the UI-side Runnables
	  * wrap whichever list is current in a new adapter.
	  */
	 private ArrayList<AllApDevices> mList;   
	 /**
	  * Opened in onCreate and onResume and closed in onPause; the tagScreen calls record which
	  * screen or prompt is currently showing.
	  */
	 private LocalyticsSession localyticsSession;
	// for checking audio is playing
	 private boolean IsAudioPlaying = false;
	 /**
	  * Non-null only while registered; onPause unregisters it and clears the field.
	  */
	 private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	// now playing
	 private MusicItem nowPlayingMusicItem = new MusicItem();
	 

	 /**
	  * Each mb_ flag is reset to false on the UI thread, written by one worker thread with the
	  * NimbusAPI result, then read by the Runnable that thread posts; the reset keeps an earlier
	  * success from being reported for a new attempt.
	  */
	 private boolean mb_ChangeDeviceNameSuccessful = false;
	 private boolean mb_AdminLogoutSuccessful = false;
	/*event any SSID setting is successful*/
	 private boolean mb_setSSIDNONESuccessful = false;
	 private boolean mb_setSSIDWPASuccessful = false;
	 private boolean mb_setSSIDWEPSuccessful = false;
	 
	 /**
	  * Result text of NimbusAPI.changeAdminPW; changeAdminPWFinish treats only the exact value
	  * Success as a successful change, so any other text, including an empty one, counts as
	  * failure.
	  */
	 private String strCheck ="";

/**
 * Posted 50 ms after onResume shows the progress dialog, so refresh runs after onResume has
 * returned and the dialog is on screen.
 */
private Runnable doRefresh=new Runnable(){
	public void run() {
		refresh();
	}
 };
 
/**
 * Runs on the UI thread after getNimbusInfo has fetched battery and storage. A nonempty battery
 * level must parse as an integer; exactly 10, 5 or 2 percent raises the low-battery dialog, and
 * any other value only updates the bars.
 */
private Runnable UpdateBatteryLevel=new Runnable(){
	public void run() {
		if (!NimbusAPI.mBatteryLevel.equals("")) {			
			textProgressPercent.setText(NimbusAPI.mBatteryLevel+"%");
			progressBattery.setProgress(Integer.valueOf(NimbusAPI.mBatteryLevel));
			cpb_Battery.setProgress(Integer.valueOf(NimbusAPI.mBatteryLevel));
			if ((NimbusAPI.mBatteryLevel.equals("10"))||(NimbusAPI.mBatteryLevel.equals("5"))||(NimbusAPI.mBatteryLevel.equals("2"))) {
				showDialog(DIALOG_BATTERY_MESSAGE);
			}
			
		} else {
			// With no level known only the text and plain bar reset; the circle bar keeps whatever
			// it showed before.
			textProgressPercent.setText("0%");
			progressBattery.setProgress(0);
		}
		
		// A zero total, which is also what getNimbusInfo leaves when the fetch sets nothing, shows
		// dashes and avoids a division by zero in the branch below.
		if (NimbusAPI.mlStorageTotalSize == 0) {
			cpb_MediaDrive.setProgress(0);
			cpb_MediaDrive.setText("_ _", "");
		} else {
			// Free space as a whole percentage of the total, multiplied before dividing so integer
			// division keeps precision: free 30, total 120 gives 30*100/120 = 25.
			cpb_MediaDrive.setProgress((int)(NimbusAPI.mlStorageFreeSize*100/NimbusAPI.mlStorageTotalSize));
			cpb_MediaDrive.setText(FileManager.FileSizeFormatNumStr(NimbusAPI.mlStorageFreeSize), FileManager.FileSizeFormatUnit(NimbusAPI.mlStorageFreeSize));
		}
		
		if (NimbusAPI.mlSDCardTotalSize == 0) {
			cpb_SDCard.setProgress(0);
			cpb_SDCard.setText("_ _", "");
		} else {
			// Same rule for the SD card: free 5, total 8 gives 500/8 = 62 after truncation.
			cpb_SDCard.setProgress((int)(NimbusAPI.mlSDCardFreeSize*100/NimbusAPI.mlSDCardTotalSize));
			cpb_SDCard.setText(FileManager.FileSizeFormatNumStr(NimbusAPI.mlSDCardFreeSize), FileManager.FileSizeFormatUnit(NimbusAPI.mlSDCardFreeSize));
		}
		
		
		
	}
 };
 
/**
 * Handles the silent re-login started in refresh, where an empty token means not logged in. When
 * logged in it fetches service and AP detail, whose updateDetail removes the progress dialog,
 * unless returning from About, where it removes the dialog directly; either way isAdminLogin then
 * redraws the admin items.
 */
private Runnable UpdateAdminLogin=new Runnable(){
	public void run() {
		if (NimbusAPI.mNimbusAdminToken.equals("")) {
			NimbusAPI.mNimbusAdminLoginFlag=false;
		} else {
			NimbusAPI.mNimbusAdminLoginFlag=true;
			localyticsSession.tagScreen("Settings - Admin Enabled");

		}
		if (NimbusAPI.mNimbusAdminLoginFlag) {
			if (!flag_Connect_Device) {
				getNimbusDetail(false);
			}else {
				removeDialog(DIALOG_PROGRESS);
			}

			flag_Connect_Device=false;
			textAdminLonin.setText(R.string.setting_adminlogout);
		} else {
			textAdminLonin.setText(R.string.setting_adminlogin);
			removeDialog(DIALOG_PROGRESS);
		}
		isAdminLogin();
	}
 };
 
 /**
  * Posted after getUseService and getCurrentApInfo have returned; only the exact status connected
  * shows the current SSID under the Internet item, any other status hides it.
  */
 private Runnable updateDetail=new Runnable(){
	 public void run(){
		if (NimbusAPI.current_Status.equals("connected")) {
				textCurrentAP.setVisibility(View.VISIBLE);
				textCurrentAP.setText(NimbusAPI.current_SSID);
			} else {
				textCurrentAP.setVisibility(View.GONE);
			}
		isAdminLogin();
		removeDialog(DIALOG_PROGRESS);
	 }
 };

 /**
  * After getSSID has filled NimbusAPI.mSSID and mSSIDSecurity, opens the SSID dialog, whose
  * prepare step copies those values in; if the admin session ended meanwhile only the progress
  * dialog is removed.
  */
 private Runnable updateSSID=new Runnable(){
	 public void run(){
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				showDialog(DIALOG_CHANGE_SSID);
				localyticsSession.tagScreen("Wi-Fi Settings");
			}

		removeDialog(DIALOG_PROGRESS);
	 }
 };

	/**
	 * Runs after FormatNimbus returns; NimbusAPI.isFormat chooses between the format tip dialog
	 * and the failure message.
	 */
	private Runnable formatdone = new Runnable() {
		public void run() {

			if(NimbusAPI.isFormat) {
				showDialog(DIALOG_FORMAT_TIP);
			}
			else {
				DialogAlert.showSettingMsg(getString(R.string.setting_dialog_format_fail));
			}
			removeDialog(DIALOG_PROGRESS);
		}
	};
	
	 /**
	  * Posted only when the first AP fetch returned a list. The adapter is rebuilt only while the
	  * popup is open, so a popup closed in the meantime is left alone.
	  */
	 private Runnable getApListdone = new Runnable() {
			public void run() {
				
				if (popupApList != null) {
					if (popupApList.isShowing()) {
						mAdapter = new SettingApDeviceListAdapter(mContext);
						mAdapter.setList(mList); 				

						listList.setAdapter(mAdapter);
						popupApList.update();
					}
				}
				// Setting the flag here keeps the background polling loop started by the SSID row
				// click running.
				flag_aplist=true;
				
				// The progress dialog cannot be cancelled, so it is removed even when the list is
				// empty.
				removeDialog(DIALOG_PROGRESS);
				
			}
		};
		
		 /**
		  * One step of the polling loop, posted 3000 ms after each background fetch. It shows the
		  * new list, removes the progress dialog once the list has entries, and starts the next
		  * fetch. The loop ends when flag_aplist is false, which cancel, a row pick, onPause, the
		  * back key in the list and the Other network item all set.
		  */
		 private Runnable getApListBackGrounddone = new Runnable() {
				public void run() {
					
					if (flag_aplist) {
						

						if (popupApList != null) {
							if (popupApList.isShowing()) {
								mAdapter = new SettingApDeviceListAdapter(mContext);
								mAdapter.setList(mList); 				

								listList.setAdapter(mAdapter);
								popupApList.update();
							}
						}
						
						// An empty result leaves any progress dialog in place; a later poll that
						// finds entries removes it.
						if (mList.size() > 0) {
							removeDialog(DIALOG_PROGRESS);
						}
						
						
						// Schedules the next poll, so each cycle lasts the fetch time plus the
						// 3000 ms delay.
						getApListBackGround();
						
					}

				}
			};
		 
	 /**
	  * Always opens the firmware dialog; createDialog_FirmwareUpgrade compares the versions that
	  * getUpgradeInformation stored to choose the message and whether OK upgrades.
	  */
	 private Runnable getUpgradeInformationdone = new Runnable() {
		public void run() {
			
			showDialog(DIALOG_FIRMWARE_UPGRADE);
			localyticsSession.tagScreen("Firmware Upgrade Prompt");
			
			removeDialog(DIALOG_PROGRESS);
		}
	};
	
	/**
	 * On success the local admin session is cleared and isAdminLogin dims the admin items, so the
	 * user must log in again afterwards; on failure only a toast is shown.
	 */
	private Runnable doFirmwareUpgradedone = new Runnable() {
		public void run() {

			if (NimbusAPI.isUpgrade) {		
				showDialog(DIALOG_FIRMWARE_UPGRADE_TIP);
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(),getString(R.string.setting_dialog_firmware_upgrade_fail));
			}
			removeDialog(DIALOG_PROGRESS);
		}
	};
	
	/**
	 * mscmodeSuccess reflects the setUseService call; the checkbox then follows whatever
	 * NimbusAPI.mMSCMode holds, and a value other than true or false leaves the checkbox as it
	 * was.
	 */
	private Runnable turnMSCmodedone = new Runnable() {
		public void run() {

			if (mscmodeSuccess) {			
				if (NimbusAPI.mMSCMode.equals("false")) {
					MSCmodechkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
					ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_msc_mode_close));
				} else if (NimbusAPI.mMSCMode.equals("true")) {
					MSCmodechkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
					ToastMessage.showTost(mContext,getLayoutInflater(),getString(R.string.setting_msc_mode_open));
				}
			} else {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_msc_mode_fail));
			}
			removeDialog(DIALOG_PROGRESS);
			
			tagAction(actionSpentTime(false));
		}
	};
	
	/**
	 * Reports NimbusAPI.isUseService, then redraws the MSC and service checkboxes from the
	 * NimbusAPI strings; only the exact string true counts as on.
	 */
	private Runnable setupServicedone=new Runnable(){
		public void run() {
			if (NimbusAPI.isUseService) {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_dialog_serversetting_success));
			} else {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_dialog_serversetting_fail));
			}
			if (NimbusAPI.mMSCMode.equals("true")) {
				MSCmodechkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
			} else if(NimbusAPI.mMSCMode.equals("false")){
				MSCmodechkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
			}
			
			
			if (NimbusAPI.mDNLA.equals("true")) {
				chkItemdnlaandupnp.setImageResource(R.drawable.sandisk_checkbox_checked);
			} else {
				chkItemdnlaandupnp.setImageResource(R.drawable.sandisk_checkbox_normal);
			}
			
			if (NimbusAPI.mBonjour.equals("true")) {
				chkItembonjour.setImageResource(R.drawable.sandisk_checkbox_checked);
			} else {
				chkItembonjour.setImageResource(R.drawable.sandisk_checkbox_normal);
			}
			
			if (NimbusAPI.mFTP.equals("true")) {
				chkItemftp.setImageResource(R.drawable.sandisk_checkbox_checked);
			} else {
				chkItemftp.setImageResource(R.drawable.sandisk_checkbox_normal);
			}
			
			removeDialog(DIALOG_PROGRESS);
		}
	};
	
    /**
     * On success the admin token is cleared and the admin items dimmed, so admin login is needed
     * again; on failure the Connect button's pressed colour is cleared. Both paths remove the
     * Internet and progress dialogs and end the action timing.
     */
    private Runnable doConnectdone = new Runnable() {
		public void run() {

			if (NimbusAPI.isConnect) {
				
				NimbusAPI.mNimbusAdminToken="";
				NimbusAPI.mNimbusAdminLoginFlag=false;
				isAdminLogin();
				
				DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
			} else {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_connecttointernetlogin_fail_none));
				txtConnect.setBackgroundColor(0);
			}
			removeDialog(DIALOG_CONNECT_TO_INTERNET);
			flag_connect_to_internet=false;

			removeDialog(DIALOG_PROGRESS);
			
			tagAction(actionSpentTime(false));
			
		}
	};

	// Handles clicks on the setting items and the security type options
	private View.OnClickListener text_Handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any click first dismisses open popups, so a security list or AP list does not stay
			// up over the next screen or dialog.
			closeAllPopupMenu();
			switch (v.getId()) {
			case R.id.llayout_NowPlaying:
				gotoPlayScreen();
				break;

			case R.id.textAdminLonin: {
				// Admin login needs a connected device; while a session exists the same item
				// offers logout instead, and both start the action timer.
				if (NimbusAPI.mNimbusConnectFlag) {
					if (NimbusAPI.mNimbusAdminLoginFlag) {
						actionSpentTime(true);
						showDialog(DIALOG_ADMIN_LOGOUT);
						localyticsSession.tagScreen("Admin Logout Prompt");
					} else {
						actionSpentTime(true);
						showDialog(DIALOG_ADMIN_PASSWORD);
						localyticsSession.tagScreen("Admin Login Prompt");
					}
				} else {
					ToastMessage.showTost(mContext, getLayoutInflater(),
							getString(R.string.public_scotti_is_not_found));
				}
				break;
			}
			case R.id.textChangeAdminPW:
				// Admin-only items do nothing while logged out; isAdminLogin dims them to show
				// that state.
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					showDialog(DIALOG_CHANGE_ADMIN_PASSWORD);
					localyticsSession.tagScreen("Change Admin Password");
				}
				break;
			case R.id.textChangeSSIDPW:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					// Fetches the current SSID first; updateSSID opens the dialog once the values
					// arrive.
					getSSID();
				}
				break;
			case R.id.textTransferContacts:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					// The Contacts folder is created on a worker thread while the Contact screen
					// starts; the two are not ordered against each other.
					new Thread(new Runnable() {
						@Override
						public void run() {
							NimbusAPI.createFolder(mContext, "/storage/Contacts");
						}
					}).start();

					Intent intentT = new Intent();
					intentT.setClass(getBaseContext(), Contact.class);
					// The request code makes onActivityResult end the action timing when that
					// screen returns.
					startActivityForResult(intentT, SETTING_CONTACT);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
				break;
			case R.id.textConnectedDevice:
				startActivity(new Intent(mContext, ConnectedDevices.class));
				break;
			case R.id.textFirmwareUpgrade:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					getUpgradeInformation();

				}
				break;
			// The version label opens the same upgrade check as the firmware upgrade item.
			case R.id.textV_X_XX:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					actionSpentTime(true);
					getUpgradeInformation();
				}
				break;
			case R.id.textMSCMode:
				// The flag is set and cleared around the call, and turnMSCmode returns as soon as
				// its thread starts; the progress dialog it shows is what covers the screen until
				// the result arrives.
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
					showDialog(DIALOG_RESET_TO_FACTORY);
					localyticsSession.tagScreen("Restore Factory Settings Prompt");
				}
				break;
			case R.id.textFormat:
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					// Device info is refreshed on a worker thread and the format prompt is posted
					// back to the UI thread only after that call returns.
					new Thread(new Runnable() {
						@Override
						public void run() {
							actionSpentTime(true);
							NimbusAPI.getNimbusInfo(SettingMain.this);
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
				// Passes isFirstRun as false in the extras when the welcome screen is opened from
				// here.
				case R.id.textWelcome:
					Intent intentW = new Intent(getBaseContext(), WelcomeScreen.class);

					Bundle bundle = new Bundle();
					bundle.putBoolean("isFirstRun", false);
					intentW.putExtras(bundle);

					startActivity(intentW);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.textHelp: {
					actionSpentTime(true);
					Intent intentH = new Intent();
					intentH.setClass(mContext, HelpMain.class);
					startActivityForResult(intentH, SETTING_HELP);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
				break;
			case R.id.textAbout: {
				actionSpentTime(true);
				// Marks the About visit so the re-login after returning skips the detail fetch,
				// see UpdateAdminLogin.
				flag_Connect_Device = true;
				Intent intentA = new Intent();
				intentA.setClass(getBaseContext(), About.class);
				startActivityForResult(intentA, SETTING_ABOUT);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
			break;
			case R.id.rlayoutConnectToInternet:

				// setInternetService runs before the Connect dialog is shown, and the dialog is
				// posted back to the UI thread once that call returns.
				new Thread(new Runnable() {
					@Override
					public void run() {
						actionSpentTime(true);
						NimbusAPI.setInternetService(SettingMain.this);
						handler_showDialog.postDelayed(showDialogConnect2Internet, 0);
					}
				}).start();

				break;
			case R.id.llayoutDeviceName:
				showDialog(DIALOG_DEVICE_NAME);
				break;
			// Choices from the other-network security popup: WEP and WPA show the password row,
			// None hides it, and the label text set here is what the Join handler later tests.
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
			// Choices from the SSID security popup: the label set here is what the SSID OK handler
			// lower-cases and matches against none, wpa and wep, and the hint text differs between
			// WEP and WPA.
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

				// Opening the message center hides the unread badge until onResume finds unread
				// messages again.
				case R.id.feedbackLayout:
					Apptentive.showMessageCenter(SettingMain.this);
					messageCountBadge.setVisibility(View.GONE);
					break;

					// Toggles a static NimbusAPI flag and its checkbox locally; nothing is sent to
					// the device from here.
					case R.id.textPhotoSession:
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

	/**
	 * Posted from the Internet item's worker thread so the dialog is created and shown on the UI
	 * thread.
	 */
	private Runnable showDialogConnect2Internet = new Runnable() {
		@Override
		public void run() {
			showDialog(DIALOG_CONNECT_TO_INTERNET);
			localyticsSession.tagScreen("Connect to Internet");
		}
	};

	/**
	 * Posted from the format item's worker thread so the format prompt is shown on the UI thread.
	 */
	private Runnable showDialogNimbusInfo = new Runnable() {
		@Override
		public void run() {
			showDialog(DIALOG_FORMAT_NIMBUS);
			localyticsSession.tagScreen("Format Remote Prompt");
		}
	};

	/**
	 * Keyboard Done or Go in the hint answer field of the change-password dialog submits like OK;
	 * returning false lets the editor's default handling run as well.
	 */
	private EditText.OnEditorActionListener OnClick_Handler_Search = new EditText.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
	 * Back on the cancellable Internet dialog stops the AP polling, discards the dialog and ends
	 * the action timing, the same as its Cancel button.
	 */
	private DialogInterface.OnCancelListener dialogConnectToInternetBTN_cancelHandler = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			flag_aplist = false;
			removeDialog(DIALOG_CONNECT_TO_INTERNET);
			flag_connect_to_internet = false;
			tagAction(actionSpentTime(false));

		}
	};

	/**
	 * Same outcome handling as doConnectdone, for an access point the device has joined before, so
	 * no password was sent.
	 */
	private Runnable doReConnectdone = new Runnable() {
		@Override
		public void run() {
			if (NimbusAPI.isReconnect) {
				removeDialog(DIALOG_CONNECT_TO_INTERNET);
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
			removeDialog(DIALOG_CONNECT_TO_INTERNET);
			flag_connect_to_internet = false;
			removeDialog(DIALOG_PROGRESS);
			tagAction(actionSpentTime(false));
		}
	};

	/**
	 * isConnect is read here as the success of the disconnect; on success the shown SSID and
	 * NimbusAPI.current_SSID are cleared.
	 */
	private Runnable doDisConnectdone = new Runnable() {
		@Override
		public void run() {
			if (NimbusAPI.isConnect) {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.setting_dialog_connecttointernet_disconnect_tip));
				removeDialog(DIALOG_CONNECT_TO_INTERNET);
				NimbusAPI.current_SSID = "";
				textCurrentAP.setText(NimbusAPI.current_SSID);
			}
			removeDialog(DIALOG_CONNECT_TO_INTERNET);
			flag_connect_to_internet = false;
			removeDialog(DIALOG_PROGRESS);
			tagAction(actionSpentTime(false));
		}
	};

	/**
	 * Result of joining a network typed in by hand; success clears the admin session like the
	 * other connect results, and the Join button's pressed colour is cleared on both paths.
	 */
	private Runnable doJoinOtherWiFidone = new Runnable() {
		@Override
		public void run() {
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
			removeDialog(DIALOG_OTHER_WIFI);
			removeDialog(DIALOG_PROGRESS);
			tagAction(actionSpentTime(false));
		}
	};

	/**
	 * On success the stored password becomes the code's fixed default when the admin password was
	 * reset, the toast depends on whether SSID settings changed, and a logout request follows,
	 * which AdminLogoutFinish completes. The action timing ends there on success, or here on
	 * failure.
	 */
	private Runnable doResetdone = new Runnable() {
		@Override
		public void run() {
			if (NimbusAPI.isResetNimbus) {
				if (reset_AdminPassword) {
					SettingUtil.realPW = "admin";
				}
				if (reset_SSIDName || reset_SSIDPassword) {

					ToastMessage.showTost(mContext, getLayoutInflater(),
							getString(R.string.setting_dialog_resettofactory_ssid));

				} else {
					ToastMessage.showTost(mContext, getLayoutInflater(),
							getString(R.string.setting_dialog_resettofactory_success));
				}
				removeDialog(DIALOG_RESET_TO_FACTORY);
				mb_AdminLogoutSuccessful = false;
				// Logout is another network call, so it runs on its own thread and its result
				// arrives through mb_AdminLogoutSuccessful.
				new Thread(new Runnable() {
					public void run() {
						mb_AdminLogoutSuccessful = NimbusAPI.setAdminLogout(mContext);
						handler_updateAdminLogin.postDelayed(AdminLogoutFinish, 0);
					}
				}).start();
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.setting_dialog_resettofactory_fail));
				removeDialog(DIALOG_RESET_TO_FACTORY);
				tagAction(actionSpentTime(false));
			}
			removeDialog(DIALOG_PROGRESS);
		}
	};

	/**
	 * A failed logout leaves the session flags and the UI as they were and does not end the action
	 * timing.
	 */
	private Runnable AdminLogoutFinish = new Runnable() {

		@Override
		public void run() {
			if (mb_AdminLogoutSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				textAdminLonin.setText(R.string.setting_adminlogin);
				tagAction(actionSpentTime(false));
			}

		}};

	/**
	 * Buttons of the device name dialog; OK sends the new name on a worker thread and
	 * checkDeviceNameChange handles the result.
	 */
	private View.OnClickListener dialogDeviceNameBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// device name dialog
					removeDialog(DIALOG_DEVICE_NAME);
					break;
				case R.id.txtOK:
					/** ok */
					txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

					mb_ChangeDeviceNameSuccessful = false; // set initial false
					new Thread(new Runnable() {
						public void run() {
							// The text is read on the worker thread; checkDeviceNameChange reads
							// the same field again to store the new name.
							mb_ChangeDeviceNameSuccessful = NimbusAPI.changeDeviceName(SettingMain.this, editDeviceName.getText()
									.toString());

							handler_removeDialog.postDelayed(checkDeviceNameChange, 0);
						}
					}).start();
					break;
			}
		}
	};

	/**
	 * The device name dialog is removed whether or not the change worked; only success updates
	 * SettingUtil.nowDeviceName and the label.
	 */
	private Runnable checkDeviceNameChange = new Runnable() {
		public void run() {
			if (mb_ChangeDeviceNameSuccessful) {
				SettingUtil.nowDeviceName = editDeviceName.getText().toString();
				setDeviceName();
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_device_name_change_success));
			}
			removeDialog(DIALOG_DEVICE_NAME);
		}
	};

	/**
	 * Buttons of the admin login dialog: cancel, log in, show password, and forgotten password.
	 */
	private View.OnClickListener dialogAdminPasswordBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// admin login dialog
					removeDialog(DIALOG_ADMIN_PASSWORD);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					/** Check Password */
					checkPW();
					break;
				// The toggle swaps between masked and plain text, and the checkbox image follows
				// chkShowPWFlag.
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
				// The hint must be fetched before showDialogForgetPassword builds the
				// forgot-password dialog, which reads NimbusAPI.mhint when it is created.
				case R.id.txtForgetPW:
					/** get hint */
					new Thread(new Runnable() {
						public void run() {
							NimbusAPI.getAdminInfo_hint(SettingMain.this, "");
							handler_showDialog.postDelayed(showDialogForgetPassword, 0);
						}
					}).start();

					break;
			}
		}
	};

	/**
	 * Removes the login dialog before opening the forgot-password one, so only one of them is up
	 * at a time.
	 */
	private Runnable showDialogForgetPassword = new Runnable() {
		public void run() {
			removeDialog(DIALOG_ADMIN_PASSWORD);
			// forget password dialog
			showDialog(DIALOG_FORGOT_PASSWORD);
		}
	};

	/**
	 * A nonempty token means the password was accepted; it is kept in SettingUtil.realPW for the
	 * silent re-login in refresh and the old-password check in checkChangePW.
	 * getNimbusDetail(true) shows the progress dialog until updateDetail removes it.
	 */
	private Runnable UpdatecheckPW = new Runnable() {
		public void run() {
			if (!NimbusAPI.mNimbusAdminToken.equals("")) {
				SettingUtil.realPW = NimbusAPI.mNimbusLoginPW;
				NimbusAPI.mNimbusAdminLoginFlag = true;
				removeDialog(DIALOG_ADMIN_PASSWORD);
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

		// Done or Go on the login password field hides the keyboard and submits like OK.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				// hide android default keypad
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editAdminPassword.getWindowToken(), 0);
				checkPW();
			}
			return false;
		}
	};

	/**
	 * Buttons of the logout prompt; OK sends the logout on a worker thread and
	 * setAdminLogoutFinish handles the result.
	 */
	private View.OnClickListener dialogAdminLogoutBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// admin logout dialog
					removeDialog(DIALOG_ADMIN_LOGOUT);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					/** ok */
					txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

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

	/**
	 * A logout chosen by the user also clears both stored passwords, so the next silent re-login
	 * in refresh sends an empty password; the other logout finishers keep them.
	 */
	private Runnable setAdminLogoutFinish = new Runnable() {
		public void run() {
			if (mb_AdminLogoutSuccessful) {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogout_success));
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				SettingUtil.realPW = "";
				NimbusAPI.mNimbusLoginPW = "";

				isAdminLogin();
				textAdminLonin.setText(R.string.setting_adminlogin);
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogout_fail));
			}
			removeDialog(DIALOG_ADMIN_LOGOUT);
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
					removeDialog(DIALOG_CHANGE_ADMIN_PASSWORD);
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

	/**
	 * On success the new password, taken from the confirm field in checkChangePW, becomes realPW
	 * and a logout follows, so the next login uses it. The dialog is removed and the timing ended
	 * on both paths.
	 */
	private Runnable changeAdminPWFinish = new Runnable() {
		public void run() {
			if (strCheck.equals("Success")) {
				SettingUtil.realPW = NimbusAPI.mNimbusLoginPW;
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminPWchange_success));

				// after changing the admin password, admin is logged out
				// start admin logout thread
				mb_AdminLogoutSuccessful = false; // set initial false
				new Thread(new Runnable() {
					public void run() {
						mb_AdminLogoutSuccessful = NimbusAPI.setAdminLogout(mContext);

						handler_removeDialog.postDelayed(setLogoutFinish, 0);
					}
				}).start();

			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_adminlogin_password_wrong));
			}
			removeDialog(DIALOG_CHANGE_ADMIN_PASSWORD);
			tagAction(actionSpentTime(false));
		}
	};
	/**
	 * Completes the logout that follows a password change; on failure the session stays as it was.
	 */
	private Runnable setLogoutFinish = new Runnable() {
		public void run() {
			if (mb_AdminLogoutSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				textAdminLonin.setText(R.string.setting_adminlogin);
			}
		}
	};

	/**
	 * Buttons of the change SSID dialog; the OK branch depends on the security type shown in the
	 * dialog.
	 */
	private View.OnClickListener dialogChangeSSIDBTN_clickHandler = new View.OnClickListener() {

		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					closeAllPopupMenu();
					/** cancel */
					txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// change ssid dialog
					removeDialog(DIALOG_CHANGE_SSID);
					tagAction(actionSpentTime(false));
					break;
				case R.id.txtOK:
					closeAllPopupMenu();
					/** ok */
					txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
					// The branch is chosen from the shown security label, lower-cased with
					// Locale.US so the test does not depend on the device locale.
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
						// WPA needs a password of at least 8 characters typed the same twice:
						// 12345678 twice passes, 1234567 twice fails.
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
							// A mismatch is reported ahead of a password that is too short.
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWconfirm_fail));
							txtOK.setBackgroundColor(Color.TRANSPARENT);
						} else if (editPassword_ssid.getText().toString().length() < 8
								|| editConfirmPassword_ssid.getText().toString().length() < 8) {
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWinput_fail));
							txtOK.setBackgroundColor(Color.TRANSPARENT);
						}

					} else if (txtchangessidsecurityselect.getText().toString().toLowerCase(Locale.US).equals("wep")) {

						// WEP accepts exactly 5 or 13 characters typed the same twice: abcde twice
						// passes, abcdef twice fails.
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
							// The 13-character case posts setSSIDWEP2Finish, which handles the
							// result the same way setSSIDWEPFinish does.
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
							// Reached when both entries match but are neither 5 nor 13 characters
							// long, for example a 6-character key typed twice.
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

	/**
	 * On failure the dialog stays open and OK's pressed colour is cleared so the user can try
	 * again.
	 */
	private Runnable setSSIDNONEFinish = new Runnable() {
		public void run() {
			if (mb_setSSIDNONESuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(DIALOG_CHANGE_SSID);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	};	
	/**
	 * Same result handling as setSSIDNONEFinish, for a WPA change.
	 */
	private Runnable setSSIDWPAFinish = new Runnable() {
		public void run() {
			if (mb_setSSIDWPASuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(DIALOG_CHANGE_SSID);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	};	
	/**
	 * Same result handling as setSSIDNONEFinish, for a 5-character WEP change.
	 */
	private Runnable setSSIDWEPFinish = new Runnable() {
		public void run() {
			if(mb_setSSIDWEPSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(DIALOG_CHANGE_SSID);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}			
		}
	};
	/**
	 * Same result handling as setSSIDWEPFinish, for a 13-character WEP change.
	 */
	private Runnable setSSIDWEP2Finish = new Runnable() {
		public void run() {
			if(mb_setSSIDWEPSuccessful) {
				NimbusAPI.mNimbusAdminToken = "";//admin keytoken need clear and get again
				NimbusAPI.mNimbusAdminLoginFlag = false;
				isAdminLogin();
				removeDialog(DIALOG_CHANGE_SSID);
				DialogAlert.showChangeSSIDMsg(getString(R.string.setting_ssidPWchange_success));
				tagAction(actionSpentTime(false));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_ssidPWchange_fail));
				txtOK.setBackgroundColor(Color.TRANSPARENT);
			}			
		}
	};	
	/**
	 * Buttons of the Connect to Internet dialog: connect or disconnect, cancel, the AP list row
	 * and the show-password box.
	 */
	private View.OnClickListener dialogConnectToInternetBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtConnect:
				txtConnect.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				
				// If the selected AP is the one the device is connected to, the button
				// disconnects; a previously joined AP, shown by textWasconnected, reconnects
				// without a password; otherwise a new connection is made with the typed password.
				if(text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("none")){//SECURITY_NONE
					if(text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")){//Current AP is connected and need disconnect it
						doDisConnect(mContext, "", "", "");
					}else{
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
							// A new WPA connection needs a password of at least 8 characters.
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
							// A new WEP connection needs a key of exactly 5 or 13 characters.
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
				// A Connect tap stops the AP polling whichever branch ran.
				flag_aplist = false;
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				flag_aplist = false;
				removeDialog(DIALOG_CONNECT_TO_INTERNET);
				flag_connect_to_internet = false;
				tagAction(actionSpentTime(false));
				break;
			// Starts the one-off fetch, opens the popup, then starts polling; getApListBackGround
			// reads popupApList, so showApList must run before it.
			case R.id.llayout_ApList_SSID:
				getApList();
				showApList();
				flag_aplist = true;
				getApListBackGround();
				break;
			case R.id.llShowChangePassword:
				if (chkShowPWFlag == true) {
					chkShowPWFlag = false;
					chkShowConnectToInternetPW.setImageResource(R.drawable.sandisk_checkbox_normal);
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
	/**
	 * Unlike the Internet dialog, no password length is checked here; the security label only
	 * chooses whether a password is sent.
	 */
	private View.OnClickListener dialogOtherWiFiBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_otherwifi_join:
				text_otherwifi_join.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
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
				removeDialog(DIALOG_OTHER_WIFI);
				tagAction(actionSpentTime(false));
				break;
			case R.id.llayout_otherwifi_select_security:
				showOtherWiFiSecurityList();
				break;
			case R.id.llShowOtherwifiPassword:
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
				// OK starts the upgrade only when the offered version number is higher than the
				// current one; otherwise it just closes the dialog.
				if(NewVersion_int > CurrentVersion_int){
					doFirmwareUpgrade();
				}
				removeDialog(DIALOG_FIRMWARE_UPGRADE);
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));				
				removeDialog(DIALOG_FIRMWARE_UPGRADE);
				tagAction(actionSpentTime(false));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Both buttons only discard the subscribe dialog.
	 */
	private View.OnClickListener dialogSubscribeForInfoBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_SUBSCRIBE_FOR_INFO);
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));	
				removeDialog(DIALOG_SUBSCRIBE_FOR_INFO);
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
				// doFormatNimbus runs its own battery check and the prompt is removed right after
				// it, so the result appears later through formatdone.
				doFormatNimbus();
				removeDialog(DIALOG_FORMAT_NIMBUS);
				tagAction(actionSpentTime(false));
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));				
				removeDialog(DIALOG_FORMAT_NIMBUS);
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
				// OK with no box ticked only closes the dialog; otherwise the four reset_ flags
				// are passed to resetNimbus as chosen.
				if(reset_SSIDName || reset_SSIDPassword || reset_AdminPassword || reset_DeleteAllAPList){
					doReset();
				}else{
					removeDialog(DIALOG_RESET_TO_FACTORY);
					tagAction(actionSpentTime(false));
				}
				break;
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_RESET_TO_FACTORY);
				tagAction(actionSpentTime(false));
				break;
			case R.id.llssidname:
				// Each checkbox row keeps its chk flag and reset_ flag in step, so the dialog's
				// ticks are what OK sends.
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

	/**
	 * Buttons of the service settings dialog; the rows toggle the service_ values and their
	 * checkboxes.
	 */
	private View.OnClickListener dialogServerSettingBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_SERVER_SETTING);
				break;
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				setupService();
				removeDialog(DIALOG_SERVER_SETTING);
				break;
			case R.id.lldnlaandupnp:
				// Toggles the local value and the checkbox together and logs the new state.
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

	/**
	 * Closing the upgrade tip ends the action timing started when the upgrade check was opened.
	 */
	private View.OnClickListener dialogFirmwareUpgrade_TipBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_OK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_FIRMWARE_UPGRADE_TIP);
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
				removeDialog(DIALOG_FORMAT_TIP);
				break;
			}
		}
	};

	private View.OnClickListener dialogBatteryMessageBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtOK:
				txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_BATTERY_MESSAGE);
				break;
			}
		}
	};

	/**
	 * Both buttons end the action timing after their own work; OK sends the hint answer through
	 * checkHintPW.
	 */
	private View.OnClickListener dialogForgotPWBTN_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
				removeDialog(DIALOG_FORGOT_PASSWORD);
				break;
			case R.id.txtOK:
				checkHintPW();
				break;
			}

			// Runs after either button, including OK, whose answer is still being sent on its own
			// thread.
			tagAction(actionSpentTime(false));
		}
	};

	/**
	 * An empty merrmsg means the answer was accepted and the returned password is shown in a
	 * toast; any error text gives the wrong-answer toast.
	 */
	private Runnable getAdminInfoFinish = new Runnable() {
		public void run() {
			if (NimbusAPI.merrmsg.equals("")) {
				String passwordMessage = String.format(mContext.getString(R.string.setting_dialog_forgotpassword_request), NimbusAPI.mpassword);
				ToastMessage.showTost(mContext, getLayoutInflater(), passwordMessage);
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.setting_dialog_forgotpassword_wronganswer));
			}
		}
	};

	/**
	 * Done or Go in the hint answer field submits like the forgot-password OK button.
	 */
	private TextView.OnEditorActionListener OnClick_Handler_hintanswer = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editAdminPassword.getWindowToken(), 0);
				checkHintPW();
			}
			return false;
		}
	};

	/**
	 * The back row behaves like the system back key.
	 */
	private View.OnClickListener imgbtn_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_leftback:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Picking an AP copies its SSID and security into the dialog and shows the password rows only
	 * when a new password is needed.
	 */
	private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			flag_aplist = false;

			// Positions at or past the adapter size are the Other network footer, which has its
			// own click listener, so they are ignored here.
			if (position < mAdapter.mList.size()) {
				AllApDevices selectItem = mAdapter.mList.get(position);
				text_ApList_SSID.setText(selectItem.getSSID());
				text_ApList_Security.setText(selectItem.getSecurity());

				if (selectItem.getSSID().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")) {
					txtConnect.setText(R.string.setting_dialog_connecttointernet_disconnect);
				} else {
					txtConnect.setText(R.string.setting_dialog_connecttointernet_connect);
				}

				// wep2 and wpa2 are shown with the WEP and WPA labels; the Connect handler then
				// matches the label text, not the raw value.
				if (selectItem.getSecurity().toLowerCase(Locale.US).equals("wep") || selectItem.getSecurity().toLowerCase(Locale.US).equals("wep2")) {
					text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wep);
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
				// Leaving for the Other network dialog removes the Internet dialog and stops
				// polling first, so the two dialogs are never up together.
				removeDialog(DIALOG_CONNECT_TO_INTERNET);
				flag_connect_to_internet = false;

				closeAllPopupMenu();

				flag_aplist = false;
				showDialog(DIALOG_OTHER_WIFI);
				break;
			}
		}
	};

	/**
	 * Views are looked up and listeners attached before the analytics session opens, since
	 * findView also sets mContext.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		summarySpentTime(true);
		setContentView(R.layout.setting_main);

		findView();
		
		setListener();

		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("Settings");
		// The device's MAC address becomes the analytics customer id only when a device is
		// connected.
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
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Apptentive.onStop(this);
	}

	/**
	 * Each return to the screen restarts device events and the receiver and refreshes everything
	 * behind the progress dialog.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// While discovery is refreshing the screen closes at once; otherwise onPause later
		// reverses the event and receiver steps taken here.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();

			DialogAlert.setContext(mContext);

			DiscoveryUtil.setContext(mContext);
			registerReceiver();

			showDialog(DIALOG_PROGRESS);

			// Removing any pending refresh first keeps only one queued.
			handler_doRefresh.removeCallbacks(doRefresh);
			handler_doRefresh.postDelayed(doRefresh, 50);
		}

		// The badge is only shown here; it is hidden again when the message center opens.
		int msgCount = Apptentive.getUnreadMessageCount(this);
		if(msgCount > 0 && messageCountBadge != null){
			messageCountBadge.setText(""+msgCount);
			messageCountBadge.setVisibility(View.VISIBLE);
		}
		
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	/**
	 * Starts background fetches together: getNimbusDetail, and when connected, getNimbusInfo plus
	 * a silent admin login using the stored password and the Android ID. The login result drives
	 * UpdateAdminLogin, through which the progress dialog is finally removed.
	 */
	public void refresh() {
		getNimbusDetail(false);

		if (NimbusAPI.mNimbusConnectFlag) {
			NimbusAPI.current_SSID = "";

			Log.i(TAG, String.valueOf(DiscoveryUtil.isRunRefresh()));
			getNimbusInfo();

			if (!SettingUtil.nowDeviceName.equals("")) {
				textDeviceName.setText(SettingUtil.nowDeviceName);
			} else {
				// Without a stored device name the label shows Build.MODEL, the model name of the
				// phone itself.
				textDeviceName.setText(Build.MODEL);
			}

			if (NimbusAPI.mPhotoSessionFlag) {
				PhotoSessionchkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
			} else {
				PhotoSessionchkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
			}
			if (!NimbusAPI.mCurrentVersion.equals("")) {
				SettingUtil.Version = NimbusAPI.mCurrentVersion;
				textV_X_XX.setText(SettingUtil.Version);
			}

			new Thread(new Runnable() {
				public void run() {
					NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext, SettingUtil.realPW, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
					handler_updateAdminLogin.postDelayed(UpdateAdminLogin, 0);
				}
			}).start();

			v_Info.setVisibility(View.VISIBLE);
			llayout_Info.setVisibility(View.VISIBLE);

		} else {
			// With no device the progress dialog is removed here, the admin session is marked off
			// and the info section is hidden.
			removeDialog(DIALOG_PROGRESS);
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

		// Clearing the flag ends the AP polling loop at its next step.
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
		// super.onBackPressed runs first; the popup check then either closes popups or syncs the
		// login flag with the token before closing with the zoom animation.
		super.onBackPressed();
		if ((popupSSIDSecurityList != null && popupSSIDSecurityList.isShowing()) || (popupApList != null && popupApList.isShowing())
				|| (popupOtherSecurityList != null && popupOtherSecurityList.isShowing())) {
			closeAllPopupMenu();
		} else {
			if (!NimbusAPI.mNimbusAdminToken.equals("")) {
				NimbusAPI.mNimbusAdminLoginFlag = true;
			} else {
				NimbusAPI.mNimbusAdminLoginFlag = false;
			}
			closeActivity();
		}
	}

	/**
	 * Help, About and Contact return here, and each ends the action timing started when it was
	 * opened.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SETTING_HELP:
		case SETTING_ABOUT:
		case SETTING_CONTACT:
			tagAction(actionSpentTime(false));
			break;
		default:
			break;
		}
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	/**
	 * Called before every showDialog, after creation on the first; most admin dialogs are
	 * refreshed only while logged in.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DEVICE_NAME:
			prepareDialog_DeviceName();
			break;
		case DIALOG_ADMIN_PASSWORD:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_AdminPassWord();
			}
			break;

		case DIALOG_BATTERY_MESSAGE:
			prepareDialog_BatteryMessage();
			break;

		case DIALOG_FORGOT_PASSWORD:
			prepareDialog_ForgotPW();
			break;

		case DIALOG_CHANGE_ADMIN_PASSWORD:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ChangeAdminPassWord();
			}
			break;

		case DIALOG_CHANGE_SSID:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ChangeSSID();
			}
			break;

		case DIALOG_FIRMWARE_UPGRADE:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_FirmwareUpgrade();
			}
			break;
		case DIALOG_FORMAT_NIMBUS:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_FormatNimbus();
			}
			break;

		case DIALOG_RESET_TO_FACTORY:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ResetToFactory();
			}
			break;

		case DIALOG_SERVER_SETTING:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_ServerSetting();
			}
			break;
		case DIALOG_SUBSCRIBE_FOR_INFO:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_SubscribeForInfo();
			}
			break;

		case DIALOG_CONNECT_TO_INTERNET:
			prepareDialog_ConnectToInternet();
			break;

		case DIALOG_FIRMWARE_UPGRADE_TIP:
			prepareDialog_FirmwareUpgrade_Tip();
			break;

		case DIALOG_FORMAT_TIP:
			prepareDialog_Format_Tip();
			break;
		case DIALOG_OTHER_WIFI:
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				prepareDialog_OtherWiFi();
			}
			break;
		case DIALOG_ADMIN_LOGOUT:
			prepareDialog_AdminLogout();
			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Each id maps to one builder, which runs only when the dialog does not exist yet; unknown ids
	 * fall to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_DEVICE_NAME:
			dialog = createDialog_DeviceName();
			break;
		case DIALOG_ADMIN_PASSWORD:
			dialog = createDialog_AdminPassword();
			break;
		case DIALOG_BATTERY_MESSAGE:
			dialog = createDialog_BatteryMessage();
			break;
		case DIALOG_FORGOT_PASSWORD:
			dialog = createDialog_ForgotPW();
			break;
		case DIALOG_CHANGE_ADMIN_PASSWORD:
			dialog = createDialog_ChangeAdminPassword();
			break;
		case DIALOG_CHANGE_SSID:
			dialog = createDialog_ChangeSSID();
			break;
		case DIALOG_FIRMWARE_UPGRADE:
			dialog = createDialog_FirmwareUpgrade();
			break;
		case DIALOG_FORMAT_NIMBUS:
			dialog = createDialog_FormatNimbus();
			break;
		case DIALOG_RESET_TO_FACTORY:
			dialog = createDialog_ResetToFactory();
			break;
		case DIALOG_SERVER_SETTING:
			dialog = createDialog_ServerSetting();
			break;
		case DIALOG_SUBSCRIBE_FOR_INFO:
			dialog = createDialog_SubscribeForInfo();
			break;
		case DIALOG_CONNECT_TO_INTERNET:
			dialog = createDialog_ConnectToInternet();
			break;
		case DIALOG_PROGRESS:
			dialog = createDialog_Progress();
			break;
		case DIALOG_FIRMWARE_UPGRADE_TIP:
			dialog = createDialog_FirmwareUpgrade_Tip();
			break;
		case DIALOG_FORMAT_TIP:
			dialog = createDialog_Format_Tip();
			break;
		case DIALOG_OTHER_WIFI:
			dialog = createDialog_OtherWiFi();
			break;
		case DIALOG_ADMIN_LOGOUT:
			dialog = createDialog_AdminLogout();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;	
	}

	/**
	 * Listens for the AudioIsPlaying action; if registering throws, the field is cleared so
	 * unregisterReceiver skips it.
	 */
	private void registerReceiver(){
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter intentFilterAudioIsPlaying = new IntentFilter();
		intentFilterAudioIsPlaying.addAction("AudioIsPlaying");
			
		try {
			this.mContext.registerReceiver(mReceiverAudioIsPlaying, intentFilterAudioIsPlaying);
		} catch (Exception e) {
			Log.e(TAG, "Are you missing a call to unregisterReceiver()");
			mReceiverAudioIsPlaying = null;
		}
	}
		
	private void unregisterReceiver(){

		// Only a receiver that onResume registered is unregistered.
		if (mReceiverAudioIsPlaying != null) {
			this.mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}
	
	/**
	 * Artwork is looked up by the track's MD5: first the in-memory MusicUtil.mIcons map, then a
	 * nonempty private picture file; otherwise MusicUtil.loadNowPlayingICON is asked for it and a
	 * placeholder chosen by ThumbnailUtil is shown meanwhile.
	 */
	private void setNowPlayingView(MusicItem item){
				
		if(this.isUpdateNowPlayingICON){
			// load
			Bitmap bitmap = null;
			// The map's get result is checked for null, so a map without this track falls through
			// to the file lookup.
			if(!MusicUtil.mIcons.isEmpty() && !(MusicUtil.mIcons.get(item.getMD5()) == null)){
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			}else if (FileManager.hasExternalStoragePrivatePicture(this.mContext, item.getMD5())){
				File ret = FileManager.getExternalStoragePrivatePicture(this.mContext, item.getMD5());
				// An empty file counts as missing and leaves the bitmap null.
				if ((ret == null) || (ret.length() == 0))
				{
					ret = null;
				}
				if(ret != null)
				{
					bitmap = BitmapFactory.decodeFile(ret.getAbsolutePath(), null);
				}

			}else{
				MusicUtil.loadNowPlayingICON(this.mContext, item);
			}
			
			if(bitmap != null){
				this.imgNowplaying.setImageBitmap(bitmap);
				this.imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				this.isUpdateNowPlayingICON = false;
			}
			else{
				this.imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(this.mContext.getResources(), ThumbnailUtil.getResourceID(item.getMD5())));
				this.imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// Post-increment compares the old count: misses 1 to 6 compare 0 to 5 and keep
				// retrying, the 7th compares 6 and stops further updates for this track.
				if(getNowPlayingICONCount++ > 5){
					this.isUpdateNowPlayingICON = false;
				}
			}			
			
			// text 
			this.txtSongName.setText(item.getTitle());
			this.txtArtistName.setText(item.getArtist());
			// The item is kept so the receiver can detect a new track by comparing paths.
			this.nowPlayingMusicItem = item;
		}
	}
		
	/**
	 * Looks up the main-screen views and puts the bars at zero; refresh fills them in later.
	 */
	private void findView(){

		// mContext must be set before anything else here, since later calls use it.
		mContext = this;

		createDialog_Progress();
		
		llayoutDeviceName = (LinearLayout) findViewById(R.id.llayoutDeviceName);
		textDeviceName = (TextView) findViewById(R.id.textDeviceName);
		
		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		textHelp = (TextView) findViewById(R.id.textHelp);
		textAbout = (TextView) findViewById(R.id.textAbout);
		textWelcome = (TextView) findViewById(R.id.textWelcome);
		textAdminLonin = (TextView) findViewById(R.id.textAdminLonin);
		textChangeAdminPW = (TextView) findViewById(R.id.textChangeAdminPW);
		textChangeSSIDPW = (TextView) findViewById(R.id.textChangeSSIDPW);
		textTransferContacts = (TextView) findViewById(R.id.textTransferContacts);
		textConnectedDevice = (TextView) findViewById(R.id.textConnectedDevice);
		textFirmwareUpgrade = (TextView) findViewById(R.id.textFirmwareUpgrade);
		textV_X_XX = (TextView) findViewById(R.id.textV_X_XX);
		feedbackLayout = (LinearLayout) findViewById(R.id.feedbackLayout);
		messageCountBadge = (TextView) findViewById(R.id.messageCountBadge);
		PhotoSessionchkItem = (ImageView) findViewById(R.id.PhotoSessionchkItem);
		MSCmodechkItem = (ImageView) findViewById(R.id.MSCmodechkItem);
		SharingFeedbackchkItem = (ImageView) findViewById(R.id.SharingFeedbackchkItem);
		textPhotoSession = (TextView) findViewById(R.id.textPhotoSession);
		textMSCMode = (TextView) findViewById(R.id.textMSCMode);

		rlayoutConnectToInternet = (RelativeLayout) findViewById(R.id.rlayoutConnectToInternet);
		textCurrentAP = (TextView) findViewById(R.id.textCurrentAP);
		textBackupRestoreSetup = (TextView) findViewById(R.id.textBackupRestoreSetup);
		textResetToFactorySettings = (TextView) findViewById(R.id.textResetToFactorySettings);
		textFormat = (TextView) findViewById(R.id.textFormat);
		textSharingFeedback = (TextView) findViewById(R.id.textSharingFeedback);
		textProgressPercent = (TextView) findViewById(R.id.textProgressPercent);
		progressBattery = (ProgressBar)findViewById(R.id.progressBattery);
		batterymessage = (TextView) findViewById(R.id.batterymessage);
		textForgotPWHint = (TextView) findViewById(R.id.textForgotPWHint);
		textForgotPWTip = (TextView) findViewById(R.id.textForgotPWTip);
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
		v_Info = findViewById(R.id.v_Info);	
		llayout_Info = (LinearLayout) findViewById(R.id.llayout_Info);
		cpb_Battery = (CircleProgressBar) findViewById(R.id.cpb_Battery);
		cpb_MediaDrive = (CircleProgressBar) findViewById(R.id.cpb_MediaDrive);
		cpb_SDCard = (CircleProgressBar) findViewById(R.id.cpb_SDCard);
		
		// A connected, logged-in state from an earlier visit shows the logout label before refresh
		// confirms it.
		if(NimbusAPI.mNimbusConnectFlag && NimbusAPI.mNimbusAdminLoginFlag){
			textAdminLonin.setText(R.string.setting_adminlogout);
		}
		
		cpb_Battery.setProgress(0);
		cpb_MediaDrive.setProgress(0);
		cpb_SDCard.setProgress(0);
	}
	/**
	 * Every main-screen item shares text_Handler, which dispatches on view id; the back row uses
	 * imgbtn_Handler.
	 */
	private void setListener() 
	{

		llayoutDeviceName.setOnClickListener(text_Handler);
		llayout_leftback.setOnClickListener(imgbtn_Handler);
		textHelp.setOnClickListener(text_Handler);
		textAbout.setOnClickListener(text_Handler);
		textWelcome.setOnClickListener(text_Handler);
		feedbackLayout.setOnClickListener(text_Handler);
		textAdminLonin.setOnClickListener(text_Handler);
		textChangeAdminPW.setOnClickListener(text_Handler);
		textChangeSSIDPW.setOnClickListener(text_Handler);
		textTransferContacts.setOnClickListener(text_Handler);
		textConnectedDevice.setOnClickListener(text_Handler);
		textPhotoSession.setOnClickListener(text_Handler);
		textMSCMode.setOnClickListener(text_Handler);
		rlayoutConnectToInternet.setOnClickListener(text_Handler);
		textFirmwareUpgrade.setOnClickListener(text_Handler);
		textV_X_XX.setOnClickListener(text_Handler);
		textFormat.setOnClickListener(text_Handler);
		textSharingFeedback.setOnClickListener(text_Handler);
		textResetToFactorySettings.setOnClickListener(text_Handler);
		llayoutNowPlaying.setOnClickListener(text_Handler);

	}

	/**
	 * Fetches device info and battery level on a worker thread, then posts UpdateBatteryLevel to
	 * draw them.
	 */
	private void getNimbusInfo() {
		
		Thread thread = new Thread(new Runnable() {
					
			public void run() {
				// The four storage sizes are zeroed before fetching, so if getNimbusInfo leaves
				// them unset UpdateBatteryLevel shows dashes rather than old values.
				NimbusAPI.mlStorageFreeSize = 0;
				NimbusAPI.mlStorageTotalSize = 0;
				NimbusAPI.mlSDCardFreeSize = 0;
				NimbusAPI.mlSDCardTotalSize = 0;
				NimbusAPI.getNimbusInfo(SettingMain.this);
				NimbusAPI.mBatteryLevel = NimbusAPI.getBatteryLevel(SettingMain.this);
				handler_updateBatteryLevel.postDelayed(UpdateBatteryLevel, 0);
			}
		});
		thread.start();
	}
	/**
	 * Fetches service state and the current AP, then posts updateDetail, which removes the
	 * progress dialog.
	 */
	private void getNimbusDetail(boolean isShowProgress) {
		
		// The dialog is shown before the connection check, so when no device is connected nothing
		// here removes it.
		if(isShowProgress)showDialog(DIALOG_PROGRESS);
		if(NimbusAPI.mNimbusConnectFlag)
		{
			Thread thread = new Thread(new Runnable() {
					
				public void run() {
				    NimbusAPI.getUseService(SettingMain.this);
				    NimbusAPI.getCurrentApInfo(SettingMain.this);
					handler_UpdateList.removeCallbacks(updateDetail);
					handler_UpdateList.postDelayed(updateDetail, 0);
				}
			});
			thread.start();
		}
	}

	/**
	 * The progress dialog stays up until updateSSID runs after the SSID fetch.
	 */
	private void getSSID() {
		
		showDialog(DIALOG_PROGRESS);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
		        NimbusAPI.getSSID(SettingMain.this);
				handler_UpdateList.removeCallbacks(updateSSID);
				handler_UpdateList.postDelayed(updateSSID, 0);

			}
		});
		thread.start();
	}
	
	/**
	 * Formatting needs a known battery level of at least 50: 50 passes, while 49 or an empty level
	 * shows the cannot-format message.
	 */
	private void doFormatNimbus() {
		
		// A nonempty level must parse as an integer.
		if(!NimbusAPI.mBatteryLevel.equals("")){
			if(Integer.parseInt(NimbusAPI.mBatteryLevel) >= 50){
				
				showDialog(DIALOG_PROGRESS);
				
				Thread thread = new Thread(new Runnable() {
						
					public void run() {
						
				        NimbusAPI.FormatNimbus(SettingMain.this,true,false);
						handler_UpdateList.removeCallbacks(formatdone);
						handler_UpdateList.postDelayed(formatdone, 0);

					}
				});
				thread.start();
			
			}else{
				DialogAlert.showSettingMsg(getString(R.string.setting_dialog_cannot_format));
			}
		}else{
			DialogAlert.showSettingMsg(getString(R.string.setting_dialog_cannot_format));
		}
	}
	
	/**
	 * One-off AP fetch behind the progress dialog; a null result removes only the dialog and posts
	 * nothing else.
	 */
	private void getApList() {
		
		showDialog(DIALOG_PROGRESS);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				// mList is replaced by an empty list before the request and keeps it when the
				// request returns null.
				mList = new ArrayList<AllApDevices>();
		        ArrayList<AllApDevices> list = NimbusAPI.getApDevicesList(SettingMain.this);
		        if(list != null){
		        	mList = list;
		        	handler_UpdateList.removeCallbacks(getApListdone);
					handler_UpdateList.postDelayed(getApListdone, 0);
		        }else{
		        	handler_removeDialog.post(new Runnable() {
		        		public void run() {
		        			removeDialog(DIALOG_PROGRESS);
		        		}
		        	});
		        }
			}
		});
		thread.start();
	}

	/**
	 * One background fetch of the polling loop; its result is posted to getApListBackGrounddone,
	 * which calls this again.
	 */
	private void getApListBackGround() {
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				// popupApList must already exist, which the SSID row click ensures by calling
				// showApList first; a closed popup stops the polling.
				if(!popupApList.isShowing()){
					flag_aplist = false;
					removeDialog(DIALOG_PROGRESS);
				}

				if(flag_aplist){
					ArrayList<AllApDevices> list = NimbusAPI.getApDevicesList(mContext);
					if(list != null){
						mList = list;
						handler_UpdateList.removeCallbacks(getApListBackGrounddone);
						// The 3000 ms delay sets the refresh period; a null list posts nothing,
						// which ends the loop.
						handler_UpdateList.postDelayed(getApListBackGrounddone, 3000);
					}
				}
				
			}
		});
		thread.start();
	}
	
	/**
	 * Fetches upgrade information behind the progress dialog; getUpgradeInformationdone then opens
	 * the firmware dialog.
	 */
	private void getUpgradeInformation() {
		
		showDialog(DIALOG_PROGRESS);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
								
		    	NimbusAPI.getUpgradeInformation(SettingMain.this);
				
				handler_UpdateList.removeCallbacks(getUpgradeInformationdone);
				handler_UpdateList.postDelayed(getUpgradeInformationdone, 0);

			}
		});
		thread.start();
	}
	
	/**
	 * Runs the upgrade request behind the progress dialog and posts doFirmwareUpgradedone with the
	 * result.
	 */
	public void doFirmwareUpgrade() {
		
		showDialog(DIALOG_PROGRESS);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				NimbusAPI.doFirmwareUpgrade(SettingMain.this);

				handler_UpdateList.removeCallbacks(doFirmwareUpgradedone);
				handler_UpdateList.postDelayed(doFirmwareUpgradedone, 0);
			}
		});
		thread.start();

	}
	
	/**
	 * Sends the opposite of the current MSC state while keeping the DLNA, Bonjour and FTP states
	 * read from NimbusAPI; the second argument is always true.
	 */
	private void turnMSCmode() {
		
		showDialog(DIALOG_PROGRESS);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				if(NimbusAPI.mDNLA.equals("true"))service_DNLAandUPnP = true;
				else service_DNLAandUPnP = false;
				
				if(NimbusAPI.mBonjour.equals("true"))service_Bonjour = true;
				else service_Bonjour = false;
				
				if(NimbusAPI.mFTP.equals("true"))service_FTP = true;
				else service_FTP = false;

				// An MSC string other than true or false sends nothing, and mscmodeSuccess keeps
				// its previous value.
				if(NimbusAPI.mMSCMode.equals("true"))		mscmodeSuccess = NimbusAPI.setUseService(SettingMain.this, true, false, service_DNLAandUPnP, service_FTP, service_Bonjour);
				else if(NimbusAPI.mMSCMode.equals("false")) mscmodeSuccess = NimbusAPI.setUseService(SettingMain.this, true, true, service_DNLAandUPnP, service_FTP, service_Bonjour);
				
				handler_UpdateList.removeCallbacks(turnMSCmodedone);
				handler_UpdateList.postDelayed(turnMSCmodedone, 0);

			}
		});
		thread.start();
	}
	
	/**
	 * Builds every service value from the NimbusAPI strings on the worker thread and sends them,
	 * so what is sent is those strings, whatever the dialog's toggles showed.
	 */
	private void setupService() {
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				service_InternetAP = true;
				// An MSC string other than true or false keeps service_MSCMode's previous value.
				if (NimbusAPI.mMSCMode.equals("true")) {
					service_MSCMode = true;
				} else if (NimbusAPI.mMSCMode.equals("false")) {
					service_MSCMode = false;
				}
				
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
				// The call's return value is not used; setupServicedone reads
				// NimbusAPI.isUseService for the outcome.
				NimbusAPI.setUseService(SettingMain.this, service_InternetAP, service_MSCMode, service_DNLAandUPnP, service_FTP, service_Bonjour);
			  	handler_UpdateList.removeCallbacks(setupServicedone);
			  	handler_UpdateList.postDelayed(setupServicedone, 0);
			}
	  	}).start();
	}

	/************************************************************/
	/****設定並連線至WiFi*********************************************/
	/************************************************************/
	private void doConnect(final Context context, final String ssid_name, final String ssid_security, final String ssid_password) {
		// The four network helpers share handler_doConnect; each removes only its own pending
		// Runnable before posting.
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setConnectAp(context, ssid_name, ssid_security, ssid_password);
				handler_doConnect.removeCallbacks(doConnectdone);
				handler_doConnect.postDelayed(doConnectdone, 0);
			}
		}).start();
	}
	
	private void doReConnect(final Context context, final String ssid_name) {
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setReconnectAp(context, ssid_name);
				handler_doConnect.removeCallbacks(doReConnectdone);
				handler_doConnect.postDelayed(doReConnectdone, 0);
			}
		}).start();
	}
	
	private void doDisConnect(final Context context, final String ssid_name, final String ssid_security, final String ssid_password) {
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setDisconnectAp(context, ssid_name, ssid_security, ssid_password);
				handler_doConnect.removeCallbacks(doDisConnectdone);
				handler_doConnect.postDelayed(doDisConnectdone, 0);
			}
		}).start();
	}
	
	private void doJoinOtherWiFi(final Context context, final String ssid_name, final String ssid_security, final String ssid_password) {
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.setConnectAp(context, ssid_name, ssid_security, ssid_password);
				handler_doConnect.removeCallbacks(doJoinOtherWiFidone);
				handler_doConnect.postDelayed(doJoinOtherWiFidone, 0);
			}
		}).start();
	}
	
	/**
	 * Sends the four chosen reset flags behind the progress dialog; doResetdone handles the
	 * outcome.
	 */
	private void doReset() {
		showDialog(DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				NimbusAPI.resetNimbus(SettingMain.this, reset_SSIDName, reset_SSIDPassword, reset_AdminPassword, reset_DeleteAllAPList);
				handler_doReset.removeCallbacks(doResetdone);
				handler_doReset.postDelayed(doResetdone, 0);
			}
		}).start();
	}
	
	/**
	 * Opens the player for the current track with the zoom animation.
	 */
	private void gotoPlayScreen(){
		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * 顯示/關閉 popup視窗(SSID Security, Other WiFi Security, AP List)
	 */
	private void closeAllPopupMenu(){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		// Each popup is checked for null and for showing, so calling this with no popup open does
		// nothing.
		if (popupSSIDSecurityList != null && popupSSIDSecurityList.isShowing()) {
			popupSSIDSecurityList.dismiss();
		} 

		if (popupApList != null && popupApList.isShowing()) {
			popupApList.dismiss();
		} 
		
		if (popupOtherSecurityList != null && popupOtherSecurityList.isShowing()) {
			popupOtherSecurityList.dismiss();
		}
	}
	
	/**
	 * Acts as a toggle: a second tap on the security row closes the list. A new popup and new
	 * option views are built on each open, anchored 40 dp right and 10 dp below the SSID field.
	 */
	private void showSSIDSecurityList() {
		if (popupSSIDSecurityList != null && popupSSIDSecurityList.isShowing()) {
			popupSSIDSecurityList.dismiss();
		} else {
			closeAllPopupMenu();
			View popupView = LayoutInflater.from(mContext).inflate(R.layout.settings_ssid_security_list, null);
			popupSSIDSecurityList = new PopupWindow(popupView, Dimension.dip2px(mContext, 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			textWep = (TextView) popupView.findViewById(R.id.textWep);
			textWpa = (TextView) popupView.findViewById(R.id.textWpa);
			textNone = (TextView) popupView.findViewById(R.id.textNone);

			textWep.setOnClickListener(text_Handler);
			textWpa.setOnClickListener(text_Handler);
			textNone.setOnClickListener(text_Handler);
			
			popupView.measure(0, 0);
			popupSSIDSecurityList.showAsDropDown(editSSID, Dimension.dip2px(mContext, 40), Dimension.dip2px(mContext, 10));
		}
	}
	
	/**
	 * Same toggle for the other-network dialog, anchored below the network name field.
	 */
	private void showOtherWiFiSecurityList() {
		if (popupOtherSecurityList != null && popupOtherSecurityList.isShowing()) {
			popupOtherSecurityList.dismiss();
		} else {
			closeAllPopupMenu();
			View popupView = LayoutInflater.from(mContext).inflate(R.layout.settings_other_security_list, null);
			popupOtherSecurityList = new PopupWindow(popupView, Dimension.dip2px(mContext, 200), RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			textWep_other = (TextView) popupView.findViewById(R.id.textWep_other);
			textWpa_other = (TextView) popupView.findViewById(R.id.textWpa_other);
			textNone_other = (TextView) popupView.findViewById(R.id.textNone_other);

			textWep_other.setOnClickListener(text_Handler);
			textWpa_other.setOnClickListener(text_Handler);
			textNone_other.setOnClickListener(text_Handler);

			popupView.measure(0, 0);
			popupOtherSecurityList.showAsDropDown(edit_otherwifi_name, Dimension.dip2px(mContext, 40), Dimension.dip2px(mContext, 10));
		}
	}
	
	/**
	 * Builds the AP list popup with the Other network footer; a second tap on the row closes it.
	 */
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
			mAdapter.setList(mList);
			
			viewOther = mInflater.inflate(R.layout.setting_aplist_other, null);
			text_Other_NetWork = (TextView) viewOther.findViewById(R.id.text_Other_NetWork);
			text_Other_NetWork.setOnClickListener(viewOther_OnClickListener);
			listList.addFooterView(viewOther);	//In order to show "Other WiFi..." item on the foot of ListView
			listList.setAdapter(mAdapter);
			
			popupView.measure(0, 0);
			// The popup is as wide as the SSID row and focusable, which lets its list receive the
			// back key.
			popupApList = new PopupWindow(popupView, llayout_ApList_SSID.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT, true);

			popupApList.showAsDropDown(llayout_ApList_SSID, Dimension.dip2px(mContext, 0), Dimension.dip2px(mContext, 2));
			popupApList.setOutsideTouchable(true);
			// The key listener consumes every key; back also stops the polling and closes the
			// popup.
			listList.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupApList != null && popupApList.isShowing()) {
							flag_aplist = false;
							popupApList.dismiss();
						}
					}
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
		// Only the static NimbusAPI flag and the checkbox change here, and the action timing ends
		// at once.
		if ( NimbusAPI.isSharingFeedback ) {
			NimbusAPI.isSharingFeedback = false;
			SharingFeedbackchkItem.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else {
			NimbusAPI.isSharingFeedback = true;
			SharingFeedbackchkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
		}
		tagAction(actionSpentTime(false));
	}
	
	/**
	 * Prefills the field with the stored device name.
	 */
	private Dialog createDialog_DeviceName() {
		Dialog dialogDeviceName = null;
		dialogDeviceName = new Dialog(this, R.style.dialog);
	    dialogDeviceName.setContentView(R.layout.setting_dialog_devicename);
	    editDeviceName = (EditText) dialogDeviceName.findViewById(R.id.editDeviceName);
	    txtOK = (TextView) dialogDeviceName.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogDeviceName.findViewById(R.id.txtCancel);

	    txtOK.setOnClickListener(dialogDeviceNameBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogDeviceNameBTN_clickHandler);
	    
	    editDeviceName.setText(SettingUtil.nowDeviceName);
	    return dialogDeviceName;
	}
	
	/**
	 * Rebinds txtOK and txtCancel to this dialog's buttons, so checkPW's colour change lands on
	 * this OK button.
	 */
	private Dialog createDialog_AdminPassword() {
		Dialog dialogAdminPassword = null;
		dialogAdminPassword = new Dialog(this, R.style.dialog);
		dialogAdminPassword.setContentView(R.layout.setting_dialog_adminpassword);
		llayout_adminpw = (LinearLayout) dialogAdminPassword.findViewById(R.id.llayout_adminpw);
	   	editAdminPassword = (EditText) dialogAdminPassword.findViewById(R.id.editAdminPassword);
	   	llShowPassword = (LinearLayout) dialogAdminPassword.findViewById(R.id.llShowPassword);
	   	chkShowAdminPW = (ImageView) dialogAdminPassword.findViewById(R.id.chkItem);
	   	txtForgetPW = (TextView) dialogAdminPassword.findViewById(R.id.txtForgetPW);
	    txtOK = (TextView) dialogAdminPassword.findViewById(R.id.txtOK);
	    txtCancel = (TextView) dialogAdminPassword.findViewById(R.id.txtCancel);

	    llayout_adminpw.setBackgroundColor(0xFF424242);

	    llShowPassword.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
	    txtForgetPW.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
	    txtOK.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
	    txtCancel.setOnClickListener(dialogAdminPasswordBTN_clickHandler);

	    editAdminPassword.setOnEditorActionListener(edt_OnEditorAction_Listener);
	    
	    // Each new login dialog starts with the password masked.
	    chkShowPWFlag = false;
	    chkShowAdminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
	    return dialogAdminPassword;
	}
	
	/**
	 * Rebinds txtOK and txtCancel to the logout prompt's buttons.
	 */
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
	
	/**
	 * The change-password dialog holds old, new and confirm fields plus the hint question and
	 * answer that checkChangePW validates.
	 */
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
	    // Done on the hint answer field submits through checkChangePW.
	    editPasswordHint.setOnEditorActionListener(OnClick_Handler_Search);
	    
	    chkShowPWFlag = false;
	    chkShowChangeAdminPW.setImageResource(R.drawable.sandisk_checkbox_normal);
	    return dialogChangeAdminPassword;
	}
	
	/**
	 * Builds the SSID dialog and wires its buttons and security row to one handler.
	 */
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
	    
	    // Runs here and again in prepareDialog_ChangeSSID, so the password rows match
	    // mSSIDSecurity on both calls.
	    changeSSIDSecurityUI();
	    
	    chkShowPWFlag = false;
	    chkShowChangeSSIDPW.setImageResource(R.drawable.sandisk_checkbox_normal);
	    return dialogChangeSSID;
	}

    /**
     * Create Dialog: Connect to Internet
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ConnectToInternet() {
        // Cancellable unlike most dialogs here, so back goes through
        // dialogConnectToInternetBTN_cancelHandler.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_connecttointernet);
        llayout_adminpw = (LinearLayout) dialog
                .findViewById(R.id.llayout_adminpw);
        txtpassword = (TextView) dialog.findViewById(R.id.txtpassword);
        textWasconnected = (TextView) dialog.findViewById(R.id.textWasconnected);
        editPassword = (EditText) dialog.findViewById(R.id.editPassword);
        llShowChangePassword = (LinearLayout) dialog
                .findViewById(R.id.llShowChangePassword);
        chkShowConnectToInternetPW = (ImageView) dialog
                .findViewById(R.id.chkItem);
        txtConnect = (TextView) dialog.findViewById(R.id.txtConnect);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        llayout_ApList_SSID = (LinearLayout) dialog
                .findViewById(R.id.llayout_ApList_SSID);
        text_ApList_SSID = (TextView) dialog
                .findViewById(R.id.text_ApList_SSID);
        text_ApList_Security = (TextView) dialog
                .findViewById(R.id.text_ApList_Security);

        // Set Listener
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialogConnectToInternetBTN_cancelHandler);
        llShowChangePassword
                .setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        llayout_ApList_SSID
                .setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        txtConnect
                .setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        txtCancel.setOnClickListener(dialogConnectToInternetBTN_clickHandler);

        // Set global variables
        flag_connect_to_internet = true;
        chkShowPWFlag = false;
        chkShowConnectToInternetPW
                .setImageResource(R.drawable.sandisk_checkbox_normal);

        return dialog;
    }

    /**
     * Create Dialog: Select Other WiFi Network
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_OtherWiFi() {
        // The other-network dialog starts with the password masked and uses chkItem for its
        // toggle.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_other_wifi_network);
        edit_otherwifi_name = (EditText) dialog
                .findViewById(R.id.edit_otherwifi_name);
        llayout_otherwifi_select_security = (LinearLayout) dialog
                .findViewById(R.id.llayout_otherwifi_select_security);
        text_otherwifi_securityselect = (TextView) dialog
                .findViewById(R.id.text_otherwifi_securityselect);
        text_otherwifi_password = (TextView) dialog
                .findViewById(R.id.text_otherwifi_password);
        edit_otherwifi_password = (EditText) dialog
                .findViewById(R.id.edit_otherwifi_password);
        llShowOtherwifiPassword = (LinearLayout) dialog
                .findViewById(R.id.llShowOtherwifiPassword);
        text_otherwifi_join = (TextView) dialog
                .findViewById(R.id.text_otherwifi_join);
        text_otherwifi_cancel = (TextView) dialog
                .findViewById(R.id.text_otherwifi_cancel);
        chkItem = (ImageView) dialog.findViewById(R.id.chkItem);

        // Set Listener
        llayout_otherwifi_select_security
                .setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        llShowOtherwifiPassword
                .setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        text_otherwifi_join.setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        text_otherwifi_cancel.setOnClickListener(dialogOtherWiFiBTN_clickHandler);

        // Set global variables
        chkShowPWFlag = false;
        chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);

        return dialog;
    }

    /**
     * Create Dialog: Firmware Upgrade
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_FirmwareUpgrade() {
        // Converts both version strings to numbers and picks the dialog message from them.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_firmwareupgrade);
        txtUpgradeInfo = (TextView) dialog.findViewById(R.id.txtUpgradeInfo);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);

        // An empty version string counts as 0.
        if (!NimbusAPI.mCurrentVersion.equals("")) {
            CurrentVersion_int = NimbusAPI
                    .getIntVersion(NimbusAPI.mCurrentVersion);
        } else {
            CurrentVersion_int = 0;
        }
        if (!NimbusAPI.mNewVersion.equals("")) {
            NewVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mNewVersion);
        } else {
            NewVersion_int = 0;
        }

        // A higher offered version always gives the have-new-version message. Otherwise mAppfw
        // decides: current 100, new 100, mAppfw 120 gives the go-to-site message, while mAppfw 90
        // gives no-new-version.
        if (NimbusAPI.mAppfw > CurrentVersion_int) {
            if (NewVersion_int > CurrentVersion_int){
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_have_newversion);
			} else {
                // point the user to the vendor's site
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_go_to_sandisk);

			}
		} else {
            // new version is High,so notice that user to upgrade
            if (NewVersion_int > CurrentVersion_int){
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_have_newversion);
			} else {
                // nb has the latest version
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_no_newversion);
            }
        }

        txtOK.setOnClickListener(dialogFirmwareUpgradeBTN_clickHandler);
        txtCancel.setOnClickListener(dialogFirmwareUpgradeBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Subscribe For Info
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_SubscribeForInfo() {
        // Both buttons of this dialog only close it.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_subscribeforinfo);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);

        // Set Listener
        txtOK.setOnClickListener(dialogSubscribeForInfoBTN_clickHandler);
        txtCancel.setOnClickListener(dialogSubscribeForInfoBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Format Nimbus
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_FormatNimbus() {
        // Its OK runs doFormatNimbus, which checks the battery before formatting.
        Dialog dialog2 = new Dialog(this, R.style.dialog);
        dialog2.setContentView(R.layout.setting_dialog_formatnimbus);
        txtOK = (TextView) dialog2.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog2.findViewById(R.id.txtCancel);

        // Set Listener
        txtOK.setOnClickListener(dialogFormatNimbusBTN_clickHandler);
        txtCancel.setOnClickListener(dialogFormatNimbusBTN_clickHandler);

        return dialog2;
    }

    /**
     * Create Dialog: Reset To Factory
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ResetToFactory() {
        // Every reset checkbox starts unticked because the flags are cleared when the dialog is
        // built.
        Dialog dialog2 = new Dialog(this, R.style.dialog);
        dialog2.setContentView(R.layout.setting_dialog_resettofactory);
        // Every box is drawn empty, so nothing is ticked until the user ticks it again.
        reset_SSIDName = reset_SSIDPassword = reset_AdminPassword = reset_DeleteAllAPList = false;
        chkSSIDnameFlag = chkSSIDPWFlag = chkadminPWFlag = chkresetallFlag = false;
        llayout_adminpw = (LinearLayout) dialog2
                .findViewById(R.id.llayout_adminpw);
        llssidname = (LinearLayout) dialog2.findViewById(R.id.llssidname);
        llssidPW = (LinearLayout) dialog2.findViewById(R.id.llssidPW);
        lladminPW = (LinearLayout) dialog2.findViewById(R.id.lladminPW);
        llresetall = (LinearLayout) dialog2.findViewById(R.id.llresetall);
        chkItemssidname = (ImageView) dialog2.findViewById(R.id.chkItemssidname);
        chkItemssidPW = (ImageView) dialog2.findViewById(R.id.chkItemssidPW);
        chkItemadminPW = (ImageView) dialog2.findViewById(R.id.chkItemadminPW);
        chkItemresetall = (ImageView) dialog2.findViewById(R.id.chkItemresetall);
        txtOK = (TextView) dialog2.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog2.findViewById(R.id.txtCancel);
        // set background color
        llayout_adminpw.setBackgroundColor(Color.rgb(66, 66, 66));
        // Set Listener
        llssidname.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        llssidPW.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        lladminPW.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        llresetall.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        txtOK.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        txtCancel.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        return dialog2;
    }

    /**
     * Create Dialog: Server Setting
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ServerSetting() {
        // Checkboxes start with the layout's own images; prepareDialog_ServerSetting then ticks
        // those whose NimbusAPI string is true.
        Dialog dialog2 = new Dialog(this, R.style.dialog);
        dialog2.setContentView(R.layout.setting_dialog_serversetting);
        llayout_adminpw = (LinearLayout) dialog2
                .findViewById(R.id.llayout_adminpw);
        lldnlaandupnp = (LinearLayout) dialog2.findViewById(R.id.lldnlaandupnp);
        llbonjour = (LinearLayout) dialog2.findViewById(R.id.llbonjour);
        llftp = (LinearLayout) dialog2.findViewById(R.id.llftp);
        chkItemdnlaandupnp = (ImageView) dialog2
                .findViewById(R.id.chkItemdnlaandupnp);
        chkItembonjour = (ImageView) dialog2.findViewById(R.id.chkItembonjour);
        chkItemftp = (ImageView) dialog2.findViewById(R.id.chkItemftp);
        txtOK = (TextView) dialog2.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog2.findViewById(R.id.txtCancel);
        // set background color
        llayout_adminpw.setBackgroundColor(Color.rgb(66, 66, 66));
        // Set Listener
        lldnlaandupnp.setOnClickListener(dialogServerSettingBTN_clickHandler);
        llbonjour.setOnClickListener(dialogServerSettingBTN_clickHandler);
        llftp.setOnClickListener(dialogServerSettingBTN_clickHandler);
        txtOK.setOnClickListener(dialogServerSettingBTN_clickHandler);
        txtCancel.setOnClickListener(dialogServerSettingBTN_clickHandler);
        return dialog2;
    }

    /**
     * Create Dialog: Battery Message
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_BatteryMessage() {
        // Built only for the battery levels UpdateBatteryLevel shows it for.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_batterymessage);
        batterymessage = (TextView) dialog.findViewById(R.id.batterymessage);
        // The level must parse as an integer; 10, 5 and 2 all use the same message format, and any
        // other level leaves the layout's own text.
        int level = Integer.parseInt(NimbusAPI.mBatteryLevel);
        String sMessage;
        switch (level) {
            case 10:
                sMessage = String.format(
                        mContext.getString(R.string.event_battery_life_message),
                        NimbusAPI.mBatteryLevel);
                batterymessage.setText(sMessage);
                break;
            case 5:
                sMessage = String.format(
                        mContext.getString(R.string.event_battery_life_message),
                        NimbusAPI.mBatteryLevel);
                batterymessage.setText(sMessage);
                break;
            case 2:
                sMessage = String.format(
                        mContext.getString(R.string.event_battery_life_message),
                        NimbusAPI.mBatteryLevel);
                batterymessage.setText(sMessage);
                break;
        }

        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        // Set Listener
        txtOK.setOnClickListener(dialogBatteryMessageBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Firmware Upgrade Tip
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_FirmwareUpgrade_Tip() {
        // This layout's button id is txt_OK, matching the tip handler's case.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_firmware_upgrade_tip);
        txtOK = (TextView) dialog.findViewById(R.id.txt_OK);
        txtOK.setOnClickListener(dialogFirmwareUpgrade_TipBTN_clickHandler);
        return dialog;
    }

    /**
     * Create Dialog: Format Tip
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_Format_Tip() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_format_tip);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtOK.setOnClickListener(dialogFormat_TipBTN_clickHandler);
        return dialog;
    }

    /**
     * Create Dialog: ForgotPW
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ForgotPW() {
        // Reads NimbusAPI.mhint at creation, so getAdminInfo_hint must have returned first.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_forgotpassword);
        textForgotPWHint = (TextView) dialog
                .findViewById(R.id.textForgotPWHint);
        textForgotPWTip = (TextView) dialog.findViewById(R.id.textForgotPWTip);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        textForgotPWenterhint = (TextView) dialog
                .findViewById(R.id.textForgotPWenterhint);
        editpasswordhintanswer = (EditText) dialog
                .findViewById(R.id.editpasswordhintanswer);
        // With a hint the question and answer field show and Done on the answer submits; without
        // one only the not-set tip shows.
        if (!NimbusAPI.mhint.equals("")) {
            String hintQuestion = String
                    .format(mContext
                                    .getString(R.string.setting_dialog_forgotpassword_hint_question),
                            NimbusAPI.mhint);
            textForgotPWHint.setText(hintQuestion);
            textForgotPWHint.setVisibility(View.VISIBLE);
            // Set hint question
            textForgotPWenterhint.setVisibility(View.VISIBLE);
            editpasswordhintanswer.setVisibility(View.VISIBLE);
            textForgotPWTip
                    .setText(R.string.setting_dialog_forgotpassword_tip);
            editpasswordhintanswer.setOnEditorActionListener(OnClick_Handler_hintanswer);
        } else {
            textForgotPWHint.setVisibility(View.GONE);
            textForgotPWenterhint.setVisibility(View.GONE);
            editpasswordhintanswer.setVisibility(View.GONE);
            textForgotPWTip
                    .setText(R.string.setting_dialog_forgotpassword_tip_not_set);
        }

        // Set Listener
        txtOK.setOnClickListener(dialogForgotPWBTN_clickHandler);
        txtCancel.setOnClickListener(dialogForgotPWBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Progress
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_Progress() {
        // Not cancellable, so back cannot close it; every path that shows it must call
        // removeDialog for it, or the screen stays covered.
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.progress_dialog);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * prepareDialog_DeviceName
     */
    private void prepareDialog_DeviceName() {

    }

    /**
     * prepareDialog_AdminPassWord
     */
    private void prepareDialog_AdminPassWord() {
        // Only reached while logged in, where it refills the field with the last login password.
        editAdminPassword.setText(NimbusAPI.mNimbusLoginPW);
    }

    /**
     * prepareDialog_AdminLogout
     */
    private void prepareDialog_AdminLogout() {

    }

    /**
     * prepareDialog_ChangeAdminPassWord
     */
    private void prepareDialog_ChangeAdminPassWord() {

    }

    /**
     * prepareDialog_ChangeSSID
     */
    private void prepareDialog_ChangeSSID() {
        // Copies the values getSSID stored into the dialog every time it is shown.
        editSSID.setText(NimbusAPI.mSSID);

        // set ssid security view
        String securityLabel = "";

        // The security test is case-insensitive through Locale.US lower-casing.
        if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("wep")) {
            securityLabel = getString(R.string.setting_dialog_changessid_ssid_wep);
        } else if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("wpa")) {
            securityLabel = getString(R.string.setting_dialog_changessid_ssid_wpa);
        } else if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("none")) {
            securityLabel = getString(R.string.setting_dialog_changessid_ssid_none);
        }
        // A value other than wep, wpa or none leaves securityLabel empty, so the label is cleared rather
        // than keeping an older value.
        txtchangessidsecurityselect.setText(securityLabel);

        // update the views that depend on the security type
        changeSSIDSecurityUI();
    }

	/**
	 * Start times in milliseconds for the single-action and whole-screen timers.
	 */
	private long actionStartTime;
	private long summaryStartTime;

	/**
	 * Shows the password rows for WEP and WPA with their own hint texts and hides them for None;
	 * any other mSSIDSecurity value leaves the views as they are.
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

	/**
	 * Starts the dialog on the device's current AP; when connected the button offers Disconnect
	 * and the password rows are hidden.
	 */
	private void prepareDialog_ConnectToInternet() {
		text_ApList_SSID.setText(NimbusAPI.current_SSID);
		text_ApList_Security.setText(NimbusAPI.current_Security);

		// A security value that is none of these keeps the raw text and the previous row
		// visibility.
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
	 * Only ticks boxes and sets the flags; a string other than true leaves a box's image as it was
	 * when created.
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
		// The typed password is saved before the request, because UpdatecheckPW copies
		// NimbusAPI.mNimbusLoginPW into realPW on success.
		txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
		NimbusAPI.mNimbusLoginPW = editAdminPassword.getText().toString();

		Log.i("unique", "unique:"
				+ Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID));

		// An empty entry fails at once without any request.
		if (!NimbusAPI.mNimbusLoginPW.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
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
		// Redraws from the flag as it is now, before the worker thread has answered.
		isAdminLogin();
		Log.i("chkAdminLogin", "chkAdminLogin:"
				+ NimbusAPI.mNimbusAdminLoginFlag);
	}

	// AdminPWChange
	private void checkChangePW() {
		// The confirm field becomes mNimbusLoginPW before any check; changeAdminPW sends it and
		// changeAdminPWFinish stores it as realPW.
		txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
		NimbusAPI.mNimbusLoginPW = editConfirmAdminPassword.getText()
				.toString();
		// Both new entries need 8 or more characters; then the old entry must equal realPW, new
		// must equal confirm, and question and answer must be nonempty. With abcdefgh as new and
		// confirm, a matching old password and both hint fields filled, the request is sent;
		// abcdefg fails the length test first.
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

				// SettingUtil gets the new question and answer before the remote change is sent,
				// whatever that request returns.
				SettingUtil.AdminPasswordQuestion = editPasswordHintTip
						.getText().toString();
				SettingUtil.AdminPasswordQuestionAnswer = editPasswordHint
						.getText().toString();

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
				// Only the first failing rule is reported, in this order.
				if (!editOldAdminPassword.getText().toString()
						.equals(SettingUtil.realPW)) {
					ToastMessage
							.showTost(mContext, getLayoutInflater(),
									getString(R.string.setting_adminPW_not_correct));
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
		// Sends the hint answer to the device and closes the forgot-password dialog.
		txtOK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));
		// An empty answer sends nothing; the result of a sent answer arrives later through
		// getAdminInfoFinish.
		if (editpasswordhintanswer.length() != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					NimbusAPI.getAdminInfo(SettingMain.this, editpasswordhintanswer.getText().toString());
					handler_removeDialog.postDelayed(getAdminInfoFinish, 0);
				}
			}).start();
		}
		// The dialog is removed whether or not an answer was sent.
		removeDialog(DIALOG_FORGOT_PASSWORD);
	}

	/**
	 * Logged-in look for the admin items; setAdminSettingsDark below gives the same list the
	 * dimmed colour.
	 */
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

	/**
	 * Dimmed look used while no admin session exists; the list of items matches
	 * setAdminSettingsWhite.
	 */
	private void setAdminSettingsDark() {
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
		// Shows the name stored in SettingUtil.nowDeviceName after a successful change.
		textDeviceName.setText(SettingUtil.nowDeviceName);
	}

	/**
	 * Redraws the admin items, the MSC and feedback checkboxes and the login label from
	 * NimbusAPI.mNimbusAdminLoginFlag; call it after each change to that flag.
	 */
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
		// A start call stores the time and returns 0; a stop call returns whole seconds since the
		// last start, truncated: start at 10,000 ms and stop at 12,999 ms gives 2.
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
		// Same timer for single actions: each action calls it with true when it begins and passes
		// the stop result to tagAction when it ends.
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
	 * While audio plays it shows the now-playing row and updates it from MUSIC_ITEM, resetting the
	 * artwork retries when the track path changes; otherwise it hides the row.
	 */
	private class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// A missing IsAudioPlaying extra reads as false and hides the row.
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if (IsAudioPlaying) {
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");

				// A broadcast without an item only changes the row's visibility.
				if (musicItem != null) {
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
