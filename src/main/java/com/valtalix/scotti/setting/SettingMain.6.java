package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.valtalix.scotti.R;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.component.CircleProgressBar;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings screen. Device queries run on worker threads, and their results come back as Runnables
 * posted to the handlers below.
 */
public class SettingMain extends Activity implements MusicUtil.Defs{

	private static final String TAG = SettingMain.class.getSimpleName();
	private Context mContext;
	private LinearLayout  llayout_leftback, llayoutDeviceName;
	private LinearLayout llayout_Info;
	private View v_Info;
	public static TextView textDeviceName;
	private TextView textAdminLonin,textAbout, textCurrentAP, textChangeAdminPW,textHelp,textWelcome,textChangeSSIDPW,textTransferContacts,textConnectedDevice,textProgressPercent;
	private TextView textFirmwareUpgrade,textV_X_XX,textPhotoSession,messageCountBadge,textMSCMode,textFormat,textResetToFactorySettings,textSharingFeedback;
	private ImageView PhotoSessionchkItem, MSCmodechkItem,SharingFeedbackchkItem;
	private TextView textBackupRestoreSetup; 
	private TextView textForgotPWHint,textForgotPWTip, batterymessage;
	/**
	 * Both handlers are created when the Activity is constructed on the main thread, so anything
	 * posted from a worker thread runs on the UI thread.
	 */
	private Handler handler_UpdateList = new Handler();
	private Handler handler_updateBatteryLevel = new Handler();
	private ArrayList<AllApDevices> mList;
	private PopupWindow popupApList = null;
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName, txtArtistName;
	private boolean isUpdateNowPlayingICON = true;
	private int getNowPlayingICONCount = 0;
	private LinearLayout feedbackLayout;
	
	private boolean service_DNLAandUPnP = false;
	private boolean service_Bonjour = false;
	private boolean service_FTP = false;
	private boolean mscmodeSuccess = false;

	// cleared once the AP list popup is no longer showing
	private boolean flag_aplist = false;

	private MusicItem nowPlayingMusicItem = new MusicItem();
	
	private ProgressBar progressBattery;
	
	private RelativeLayout rlayoutConnectToInternet;
	
	private CircleProgressBar cpb_Battery, cpb_MediaDrive, cpb_SDCard;

	
	
	private Runnable updateSSID = new Runnable() {
		public void run() {
			// The Wi-Fi settings dialog opens only for an admin session. The progress dialog (12)
			// is removed either way.
			if(NimbusAPI.mNimbusAdminLoginFlag) {
				showDialog(5);
				localyticsSession.tagScreen("Wi-Fi Settings");
			}
			removeDialog(12);
		}
	};

	private Runnable formatdone = new Runnable() {
		public void run() {

			// NimbusAPI.isFormat picks between the format tip dialog and the failure message.
			if(NimbusAPI.isFormat) {
				showDialog(14);
			}
			else {
				DialogAlert.showSettingMsg(getString(R.string.setting_dialog_format_fail));
			}
			removeDialog(12);
		}
	};

	private Runnable getUpgradeInformationdone = new Runnable() {
		public void run() {

			showDialog(6);
			localyticsSession.tagScreen("Firmware Upgrade Prompt");
			removeDialog(12);
		}
	};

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

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Ids 0-16 map to this screen's dialogs. Id 12 is the shared progress dialog that the
		// background operations show and their completion Runnables remove. Any other id goes to
		// the default Activity handling.
		Dialog dialog;
		switch (id)
		{
		case 0:
			dialog = createDialog_DeviceName();
			break;
		case 1:
			dialog = createDialog_AdminPassword();
			break;
		case 2:
			dialog = createDialog_BatteryMessage();
			break;
		case 3:
			dialog = createDialog_ForgotPW();
			break;
		case 4:
			dialog = createDialog_ChangeAdminPassword();
			break;
		case 5:
			dialog = createDialog_ChangeSSID();
			break;
		case 6:
			dialog = createDialog_FirmwareUpgrade();
			break;
		case 7:
			dialog = createDialog_FormatNimbus();
			break;
		case 8:
			dialog = createDialog_ResetToFactory();
			break;
		case 9:
			dialog = createDialog_ServerSetting();
			break;
		case 10:
			dialog = createDialog_SubscribeForInfo();
			break;
		case 11:
			dialog = createDialog_ConnectToInternet();
			break;
		case 12:
			dialog = createDialog_Progress();
			break;
		case 13:
			dialog = createDialog_FirmwareUpgrade_Tip();
			break;
		case 14:
			dialog = createDialog_Format_Tip();
			break;
		case 15:
			dialog = createDialog_OtherWiFi();
			break;
		case 16:
			dialog = createDialog_AdminLogout();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;	
	}

	private void registerReceiver(){
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter intentFilterAudioIsPlaying = new IntentFilter();
		intentFilterAudioIsPlaying.addAction("AudioIsPlaying");
			
		// A failed registration is only logged, so the screen keeps working without now-playing
		// broadcasts.
		try {
			this.mContext.registerReceiver(mReceiverAudioIsPlaying, intentFilterAudioIsPlaying);
		} catch (Exception e) {
			Log.e(TAG, "Are you missing a call to unregisterReceiver()");
		}
	}
		
	private void unregisterReceiver(){

		// The receiver is left registered while a discovery refresh is running.
		if (!DiscoveryUtil.isRunRefresh()) {
			this.mContext.unregisterReceiver(mReceiverAudioIsPlaying);
		}
	}
	
	private void setNowPlayingView(MusicItem item){
				
		// Once an icon has been set, or the retries run out, this method does nothing, including
		// the title and artist text.
		if(this.isUpdateNowPlayingICON){
			// load
			Bitmap bitmap = null;
			// Icon lookup order: the in-memory cache keyed by MD5, then the private picture file,
			// then an asynchronous load. On the last path the placeholder is shown for this call.
			if(!MusicUtil.mIcons.isEmpty() && !(MusicUtil.mIcons.get(item.getMD5()) == null)){
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			}else if (FileManager.hasExternalStoragePrivatePicture(this.mContext, item.getMD5())){
				File ret = FileManager.getExternalStoragePrivatePicture(this.mContext, item.getMD5());
				// A zero-length file counts as missing.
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
				
				// The post-increment means the seventh call without an icon (count 6 > 5) stops
				// further attempts.
				if(getNowPlayingICONCount++ > 5){
					this.isUpdateNowPlayingICON = false;
				}
			}			
			
			// text 
			this.txtSongName.setText(item.getTitle());
			this.txtArtistName.setText(item.getArtist());
			this.nowPlayingMusicItem = item;
		}
	}
		
	private void findView(){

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
		v_Info = (View) findViewById(R.id.v_Info);	
		llayout_Info = (LinearLayout) findViewById(R.id.llayout_Info);
		cpb_Battery = (CircleProgressBar) findViewById(R.id.cpb_Battery);
		cpb_MediaDrive = (CircleProgressBar) findViewById(R.id.cpb_MediaDrive);
		cpb_SDCard = (CircleProgressBar) findViewById(R.id.cpb_SDCard);
		
		// The logout label needs both a live connection and an admin login.
		if(NimbusAPI.mNimbusConnectFlag && NimbusAPI.mNimbusAdminLoginFlag){
			textAdminLonin.setText(R.string.setting_adminlogout);
		}
		
		// The storage and battery circles start empty until getNimbusInfo reports.
		cpb_Battery.setProgress(0);
		cpb_MediaDrive.setProgress(0);
		cpb_SDCard.setProgress(0);
	}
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

	private void getNimbusInfo() {
		
		Thread thread = new Thread(new Runnable() {
					
			public void run() {
				// Sizes are zeroed before the query so earlier values don't carry into this
				// refresh.
				NimbusAPI.mlStorageFreeSize = 0;
				NimbusAPI.mlStorageTotalSize = 0;
				NimbusAPI.mlSDCardFreeSize = 0;
				NimbusAPI.mlSDCardTotalSize = 0;
				NimbusAPI.getNimbusInfo(SettingMain.this);
				NimbusAPI.mBatteryLevel = NimbusAPI.getBatteryLevel(SettingMain.this);
				// The zero delay hands the battery update to the UI thread.
				handler_updateBatteryLevel.postDelayed(UpdateBatteryLevel, 0);
			}
		});
		thread.start();
	}
	private void getNimbusDetail(boolean isShowProgress) {
		
		// The caller chooses whether this refresh blocks the screen with the progress dialog.
		if(isShowProgress)showDialog(12);
		if(NimbusAPI.mNimbusConnectFlag)
		{
			Thread thread = new Thread(new Runnable() {
					
				public void run() {
				    NimbusAPI.getUseService(SettingMain.this);
				    NimbusAPI.getCurrentApInfo(SettingMain.this);
					// Removing any pending copy before posting keeps at most one queued
					// updateDetail when refreshes overlap. The same pattern is used for every
					// completion Runnable below.
					handler_UpdateList.removeCallbacks(updateDetail);
					handler_UpdateList.postDelayed(updateDetail, 0);
				}
			});
			thread.start();
		}
	}

	private void getSSID() {
		
		showDialog(12);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
		        NimbusAPI.getSSID(SettingMain.this);
				handler_UpdateList.removeCallbacks(updateSSID);
				handler_UpdateList.postDelayed(updateSSID, 0);

			}
		});
		thread.start();
	}
	
	private void doFormatNimbus() {
		
		// Formatting is allowed only when the battery level is known and at least 50. An empty
		// level gets the same refusal as a low one. A non-empty level must be a decimal integer
		// string for parseInt.
		if(!NimbusAPI.mBatteryLevel.equals("")){
			if(Integer.parseInt(NimbusAPI.mBatteryLevel) >= 50){
				
				showDialog(12);
				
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
	
	private void getApList() {
		
		showDialog(12);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				mList = new ArrayList<AllApDevices>();
		        mList = NimbusAPI.getApDevicesList(SettingMain.this);
		        // A null list skips the completion Runnable and only takes down the progress
		        // dialog.
		        if(mList != null){
		        	handler_UpdateList.removeCallbacks(getApListdone);
					handler_UpdateList.postDelayed(getApListdone, 0);
		        }else{
		        	removeDialog(12);
		        }
			}
		});
		thread.start();
	}

	private void getApListBackGround() {
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				// This polls while the AP list popup is open. Once the popup is closed, the flag
				// is cleared and polling stops.
				if(!popupApList.isShowing()){
					flag_aplist = false;
					removeDialog(12);
				}

				if(flag_aplist){
					mList = NimbusAPI.getApDevicesList(mContext);
					if(mList != null){
						handler_UpdateList.removeCallbacks(getApListBackGrounddone);
						// The next refresh is queued 3 seconds out. Polling continues only while
						// the list keeps coming back non-null.
						handler_UpdateList.postDelayed(getApListBackGrounddone, 3000);
					}
				}
				
			}
		});
		thread.start();
	}
	
	private void getUpgradeInformation() {
		
		showDialog(12);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
								
		    	NimbusAPI.getUpgradeInformation(SettingMain.this);
				
				handler_UpdateList.removeCallbacks(getUpgradeInformationdone);
				handler_UpdateList.postDelayed(getUpgradeInformationdone, 0);

			}
		});
		thread.start();
	}
	
	public void doFirmwareUpgrade() {
		
		showDialog(12);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				NimbusAPI.doFirmwareUpgrade(SettingMain.this);

				handler_UpdateList.removeCallbacks(doFirmwareUpgradedone);
				handler_UpdateList.postDelayed(doFirmwareUpgradedone, 0);
			}
		});
		thread.start();

	}
	
	private void turnMSCmode() {
		
		showDialog(12);
		
		Thread thread = new Thread(new Runnable() {
				
			public void run() {
				
				// The current DLNA/UPnP, Bonjour and FTP states are passed through unchanged, so
				// only the MSC setting changes.
				if(NimbusAPI.mDNLA.equals("true"))service_DNLAandUPnP = true;
				else service_DNLAandUPnP = false;
				
				if(NimbusAPI.mBonjour.equals("true"))service_Bonjour = true;
				else service_Bonjour = false;
				
				if(NimbusAPI.mFTP.equals("true"))service_FTP = true;
				else service_FTP = false;

				// MSC mode is toggled: "true" requests off, "false" requests on. Any other value
				// sends no request and leaves mscmodeSuccess as it was, but turnMSCmodedone still
				// runs. The argument order after the MSC flag is DLNA, FTP, Bonjour.
				if(NimbusAPI.mMSCMode.equals("true"))		mscmodeSuccess = NimbusAPI.setUseService(SettingMain.this, true, false, service_DNLAandUPnP, service_FTP, service_Bonjour);
				else if(NimbusAPI.mMSCMode.equals("false")) mscmodeSuccess = NimbusAPI.setUseService(SettingMain.this, true, true, service_DNLAandUPnP, service_FTP, service_Bonjour);
				
				handler_UpdateList.removeCallbacks(turnMSCmodedone);
				handler_UpdateList.postDelayed(turnMSCmodedone, 0);

			}
		});
		thread.start();
	}
	
}
