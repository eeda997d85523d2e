package com.valtalix.scotti.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.SettingApDeviceListAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.component.CircleProgressBar;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import java.util.ArrayList;

/**
 * Settings screen for the device. The Runnable fields below update views, so they must run on the
 * UI thread, typically posted through the Handler fields after a NimbusAPI call finishes.
 */
public class SettingMain extends Activity implements MusicUtil.Defs {
	private static final String TAG = SettingMain.class.getSimpleName();
	private Context mContext;		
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
	private EditText editAdminPassword,editOldAdminPassword,editNewAdminPassword,editConfirmAdminPassword,
					 editPassword,editPasswordHint,editPasswordHintTip,editpasswordhintanswer;
	private EditText edit_otherwifi_name,edit_otherwifi_password;
	private EditText editSSID,editPassword_ssid,editConfirmPassword_ssid;
	private LinearLayout llShowPassword,llShowChangePassword,llShowSSIDPassword,llShowOtherwifiPassword;
	private ImageView chkItem,chkShowAdminPW,chkShowChangeAdminPW,chkShowChangeSSIDPW,chkShowConnectToInternetPW;
	private ImageView chkItemdnlaandupnp,chkItembonjour,chkItemftp,MSCmodechkItem,PhotoSessionchkItem,SharingFeedbackchkItem;
	private ImageView chkItemssidname,chkItemssidPW,chkItemadminPW,chkItemresetall;
	private TextView txtCancel,txtOK,txtpassword,txtPassword_ssid,txtConfirmPasswordlimit_ssid,
			txtPasswordlimit_ssid,txtConfirmNewPassword_ssid,txtchangessidsecurityselect;
	private LinearLayout feedbackLayout,lldnlaandupnp,llbonjour,llftp,
						llssidname,llssidPW,lladminPW,llresetall,llayout_adminpw,llayout_Info;
	private EditText editDeviceName;
	private LinearLayout llayoutDeviceName;
	public static TextView textDeviceName;
	private LinearLayout llayout_leftback;
	private ProgressBar progressBattery;
	private TextView messageCountBadge;
	/**
	 * Ids passed to showDialog and removeDialog. Each must stay unique, or one dialog id would
	 * show or dismiss another.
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
	 * The no-argument Handler binds to the Looper of the thread that builds this activity, so
	 * posted work runs on that thread.
	 */
	private Handler handler_doRefresh = new Handler();
	private Handler handler_UpdateList = new Handler();
	private Handler handler_doConnect = new Handler();
	private Handler handler_doReset = new Handler(); 
	private Handler handler_updateBatteryLevel = new Handler();
	private Handler handler_updateAdminLogin=new Handler();
	private Handler handler_showDialog=new Handler();
	private Handler handler_removeDialog=new Handler();
	private PopupWindow popupSSIDSecirityList = null;
	private PopupWindow popupOtherSecirityList = null;
	private PopupWindow popupApList = null;
	private View v_Info,viewOther;
	public static int CurrentVersion_int = 0;
	public static int NewVersion_int = 0;
	public static boolean flag_Connect_Device=false;
	private LinearLayout llayoutNowPlaying;
	private TextView txtArtistName, txtSongName;
	private ImageView imgNowplaying;
	
	private boolean isUpdateNowPlayingICON = true;
	private int getNowPlayingICONCount = 0;
	
	 private boolean chkShowPWFlag=false,chkDNLAFlag=false
			 						,chkBonjourFlag=false
			 						,chkFTPFlag=false,chkSSIDnameFlag=false
			 						,chkSSIDPWFlag=false
			 						,chkadminPWFlag=false
			 						,chkresetallFlag=false;
	 private boolean service_InternetAP=true,service_MSCMode=true,service_DNLAandUPnP=false,service_Bonjour=false,service_FTP=false;
	 private boolean reset_SSIDName=false,reset_SSIDPassword=false,reset_AdminPassword=false,reset_DeleteAllAPList=false;
	 private SettingApDeviceListAdapter mAdapter;
	 private boolean isRunMSCmode=false,mscmodeSuccess=false;
	 private boolean flag_aplist=false;
	 private boolean flag_connect_to_internet=false;
	 private ArrayList<AllApDevices> mList;   
	 private LocalyticsSession localyticsSession;
	 private boolean IsAudioPlaying = false;
	 private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	 private MusicItem nowPlayingMusicItem = new MusicItem();
	 

	 private boolean mb_ChangeDeviceNameSuccessful = false;
	 private boolean mb_AdminLogoutSuccessful = false;
	 private boolean mb_setSSIDNONESuccessful = false;
	 private boolean mb_setSSIDWPASuccessful = false;
	 private boolean mb_setSSIDWEPSuccessful = false;
	 
	 private String strCheck ="";

private Runnable doRefresh=new Runnable(){
	public void run() {
		refresh();
	}
 };
 
private Runnable UpdateBatteryLevel=new Runnable(){
	public void run() {
		// An empty level means no reading yet. Any other value must be a plain integer string,
		// because Integer.valueOf throws on anything else.
		if (!NimbusAPI.mBatteryLevel.equals("")) {			
			textProgressPercent.setText(NimbusAPI.mBatteryLevel+"%");
			progressBattery.setProgress(Integer.valueOf(NimbusAPI.mBatteryLevel));
			cpb_Battery.setProgress(Integer.valueOf(NimbusAPI.mBatteryLevel));
			// String equality, so the warning appears only at exactly 10, 5 or 2 percent. A value
			// such as "9" or "05" never triggers it.
			if ((NimbusAPI.mBatteryLevel.equals("10"))||(NimbusAPI.mBatteryLevel.equals("5"))||(NimbusAPI.mBatteryLevel.equals("2"))) {
				showDialog(DIALOG_BATTERY_MESSAGE);
			}
			
		} else {
			// Only the text and linear bar are reset here; cpb_Battery keeps its last value.
			textProgressPercent.setText("0%");
			progressBattery.setProgress(0);
		}
		
		// A zero total means no size is known. Skipping the division avoids an ArithmeticException
		// from long division by zero.
		if (NimbusAPI.mlStorageTotalSize == 0) {
			cpb_MediaDrive.setProgress(0);
			cpb_MediaDrive.setText("_ _", "");
		} else {
			// The ring shows free space as a percentage. For example, 3000 free of 12000 total
			// gives 3000*100/12000 = 25.
			cpb_MediaDrive.setProgress((int)(NimbusAPI.mlStorageFreeSize*100/NimbusAPI.mlStorageTotalSize));
			cpb_MediaDrive.setText(FileManager.FileSizeFormatNumStr(NimbusAPI.mlStorageFreeSize), FileManager.FileSizeFormatUnit(NimbusAPI.mlStorageFreeSize));
		}
		
		// Same zero-total guard as the media drive.
		if (NimbusAPI.mlSDCardTotalSize == 0) {
			cpb_SDCard.setProgress(0);
			cpb_SDCard.setText("_ _", "");
		} else {
			cpb_SDCard.setProgress((int)(NimbusAPI.mlSDCardFreeSize*100/NimbusAPI.mlSDCardTotalSize));
			cpb_SDCard.setText(FileManager.FileSizeFormatNumStr(NimbusAPI.mlSDCardFreeSize), FileManager.FileSizeFormatUnit(NimbusAPI.mlSDCardFreeSize));
		}
		
		
		
	}
 };
 
private Runnable UpdateAdminLogin=new Runnable(){
	public void run() {
		// The login flag is derived only from whether an admin token is held.
		if (NimbusAPI.mNimbusAdminToken.equals("")) {
			NimbusAPI.mNimbusAdminLoginFlag=false;
		} else {
			NimbusAPI.mNimbusAdminLoginFlag=true;
			localyticsSession.tagScreen("Settings - Admin Enabled");

		}
		if (NimbusAPI.mNimbusAdminLoginFlag) {
			// flag_Connect_Device is cleared after every logged-in pass, so skipping
			// getNimbusDetail applies to one update only.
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
 
 private Runnable updateDetail=new Runnable(){
	 public void run(){
		// The current SSID is shown only when the status is exactly "connected".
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

 private Runnable updateSSID=new Runnable(){
	 public void run(){
			// The SSID dialog opens only for a logged-in admin. The progress dialog is dismissed
			// either way.
			if (NimbusAPI.mNimbusAdminLoginFlag) {
				showDialog(DIALOG_CHANGE_SSID);
				localyticsSession.tagScreen("Wi-Fi Settings");
			}

		removeDialog(DIALOG_PROGRESS);
	 }
 };
 
 private Runnable formatdone = new Runnable() {
		public void run() {

			if (NimbusAPI.isFormat) {	
					showDialog(DIALOG_FORMAT_TIP);
			} else {

				DialogAlert.showSettingMsg(getString(R.string.setting_dialog_format_fail));
					
			}
			removeDialog(DIALOG_PROGRESS);
		}
	};
	
	 private Runnable getApListdone = new Runnable() {
			public void run() {
				
				// The list is rebound only if the popup is still open. Otherwise mList is kept for
				// later display.
				if (popupApList != null) {
					if (popupApList.isShowing()) {
						mAdapter = new SettingApDeviceListAdapter(mContext);
						mAdapter.setList(mList); 				

						listList.setAdapter(mAdapter);
						popupApList.update();
					}
				}
				// Setting this enables the background refresh loop in getApListBackGrounddone.
				flag_aplist=true;
				
				// With an empty list, the progress dialog stays up until a later pass finds
				// entries.
				if (mList.size() > 0) {
					removeDialog(DIALOG_PROGRESS);
				}
				
			}
		};
		
		 private Runnable getApListBackGrounddone = new Runnable() {
				public void run() {
					
					// While flag_aplist is false, nothing runs and the loop stops, because
					// getApListBackGround is not called again.
					if (flag_aplist) {
						

						if (popupApList != null) {
							if (popupApList.isShowing()) {
								mAdapter = new SettingApDeviceListAdapter(mContext);
								mAdapter.setList(mList); 				

								listList.setAdapter(mAdapter);
								popupApList.update();
							}
						}
						
						if (mList.size() > 0) {
							removeDialog(DIALOG_PROGRESS);
						}
						
						
						// Requests the next background scan, so this runnable repeats for as long
						// as flag_aplist stays true.
						getApListBackGround();
						
					}

				}
			};
		 
	 private Runnable getUpgradeInformationdone = new Runnable() {
		public void run() {
			
			showDialog(DIALOG_FIRMWARE_UPGRADE);
			localyticsSession.tagScreen("Firmware Upgrade Prompt");
			
			removeDialog(DIALOG_PROGRESS);
		}
	};
	
	private Runnable doFirmwareUpgradedone = new Runnable() {
		public void run() {

			// After a successful upgrade, the admin token is dropped and the screen shows the
			// logged-out state.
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
	
	private Runnable turnMSCmodedone = new Runnable() {
		public void run() {

			if (mscmodeSuccess) {			
				// Only the exact strings "false" and "true" change the checkbox. Any other value
				// leaves it as it was but still ends the progress dialog.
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
			
			// Records the time spent on the MSC action once the result is known, whether it
			// succeeded or failed.
			tagAction(actionSpentTime(false));
		}
	};
	
	private Runnable setupServicedone=new Runnable(){
		public void run() {
			if (NimbusAPI.isUseService) {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_dialog_serversetting_success));
			} else {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_dialog_serversetting_fail));
			}
			// MSC mode is updated only on an exact "true" or "false". The other services below
			// treat any value but "true" as off.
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
	
    private Runnable doConnectdone = new Runnable() {
		public void run() {

			// A successful connect ends the admin session, so the token and flag are cleared.
			if (NimbusAPI.isConnect) {
				
				NimbusAPI.mNimbusAdminToken="";
				NimbusAPI.mNimbusAdminLoginFlag=false;
				isAdminLogin();
				
				DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
			} else {
				ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.setting_connecttointernetlogin_fail_none));
				// Clears the highlight on the connect button after a failed attempt.
				txtConnect.setBackgroundColor(0);
			}
			// The connect dialog is removed and the flag is reset on both outcomes, so another
			// attempt can start.
			removeDialog(DIALOG_CONNECT_TO_INTERNET);
			flag_connect_to_internet=false;

			removeDialog(DIALOG_PROGRESS);
			
			tagAction(actionSpentTime(false));
			
		}
	};

}
