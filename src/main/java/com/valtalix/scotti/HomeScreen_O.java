/*
 * Runs the home screen: four media stacks (photos, videos, music, files), a search box, a
 * now-playing bar and settings and help buttons, each tap opening the matching activity. On create
 * it restores preferences, sizes the stacks from the screen, and restarts background services and
 * the thumbnail cache DB on a worker thread; when a device is connected it also logs in as admin
 * and checks firmware. Each resume rebuilds the slot list on a worker thread, from NimbusAPI when
 * connected or from the local MediaStore otherwise, and hands it to the main thread. There,
 * missing thumbnails are loaded on further threads and setIcons draws the stacks from an in-memory
 * map or cached picture files. Much shared state lives in static fields of NimbusAPI, SettingUtil
 * and FileManager, which this class both reads and writes.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.enrique.stackblur.StackBlurManager;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.component.SearchEditText;
import com.valtalix.scotti.component.stackview.FolderStackView;
import com.valtalix.scotti.component.stackview.MusicStackView;
import com.valtalix.scotti.component.stackview.PhotoHomeStackView;
import com.valtalix.scotti.component.stackview.VideoStackView;
import com.valtalix.scotti.construct.HomeAlbum;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.help.HelpMain;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.photo.PhotoListMain;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.search.SearchResult;
import com.valtalix.scotti.search.SearchUtil;
import com.valtalix.scotti.service.AudioService;
import com.valtalix.scotti.service.NimbusEvent;
import com.valtalix.scotti.service.RemoveImageCache;
import com.valtalix.scotti.service.WiFiDetect;
import com.valtalix.scotti.setting.SettingMain;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import com.valtalix.scotti.video.VideoMain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lifecycle: onCreate sets things up once, onResume and onPause pair the receiver, event service
 * and analytics session, and onDestroy stops services and deletes the picture cache folder.
 */
public class HomeScreen_O extends Activity
{
	/** Used for debugging. Log tag. */
	private final static String			TAG									= HomeScreen_O.class.getSimpleName();
	
	/**
	 * Serves both as the SharedPreferences file name and as the key for the saved device name.
	 */
	private static final String			PREF_DEVICE_NAME					= "PREF_DEVICE_NAME";
	private static final String			PREF_PHOTO_SESSION					= "PREF_PHOTO_SESSION";
	/**
	 * These keys are read in restorePreferences and written in storePreferences; the read defaults
	 * decide first-run behaviour, such as showing the sharing feedback prompt while its key is
	 * absent.
	 */
	private static final String			PREF_SHOW_FW_UPGRADE				= "PREF_SHOW_FW_UPGRADE";
	private static final String			PREF_SHOW_SHARE_FEEDBACK			= "PREF_SHOW_SHARE_FEEDBACK";
	private static final String			PREF_SHARE_FEEDBACK					= "PREF_SHARE_FEEDBACK";
	
	/**
	 * Non-null only between registerReceiver and unregisterReceiver.
	 */
	private AudioIsPlayingReceiver		mReceiverAudioIsPlaying;
	
	private ImageButton					imgbtnSetting, imgbtnSearch, imgbtnHelp;
	private RelativeLayout				btnPhotos, btnVideos, btnMusic, btnFiles;
	private TextView					txtPhotos, txtVideos, txtMusic, txtFiles;
	private PhotoHomeStackView			imgPhotosGroup;
	private VideoStackView				imgVideosGroup;
	private MusicStackView				imgMusicGroup;
	private FolderStackView				imgFilesGroup;
	private LinearLayout				llayoutNowPlaying;
	private ImageView					imgNowplaying;
	private TextView					txtSongName, txtArtistName;
	private TextView					txt_Name, txt_Message, txt_OK, txt_Cancel;
	private SearchEditText				editSearch;
	
	/**
	 * True while the now-playing artwork still needs looking up; set back to true when a broadcast
	 * reports a different song path.
	 */
	private boolean						isUpdateNowPlayingICON				= true;
	/**
	 * Last value from the AudioIsPlaying broadcast; onDestroy leaves AudioService running while it
	 * is true.
	 */
	private boolean						IsAudioPlaying;
	/**
	 * Counts placeholder draws for the current song; the seventh one ends the artwork retries.
	 */
	private int							getNowPlayingICONCount				= 0;
	/**
	 * Title and text shown by the notify dialog, applied on create and again before each show.
	 */
	private String						evtName								= "", evtMessage = "";
	private LocalyticsSession			localyticsSession;
	
	/**
	 * Slot list for the stacks; it is replaced whole on the main thread, never edited in place,
	 * and may be null when NimbusAPI returns null.
	 */
	private ArrayList<HomeAlbum>		mList								= new ArrayList<HomeAlbum>();
	/**
	 * Created with the activity on the main thread, so every Runnable posted here, setIcons
	 * included, runs on the main thread.
	 */
	private Handler						handler_SetIcons					= new Handler();
	private Handler						handler_StartNimbusEvent			= new Handler();
	/**
	 * Blocks a second list load while one is in flight; set by the caller, cleared in the Runnable
	 * posted back to the main thread.
	 */
	private boolean						isUpdateList						= false;
	private Context						mContext;
	/**
	 * Defaults hold only until getHomeIconSize replaces imgSize and fontSize during initialize.
	 */
	private int							imgSize								= 100;
	private int							fontSize							= 16;
	/**
	 * Kept only so closeThread can interrupt the newest list-loading threads.
	 */
	private Thread						td_getNimbusIconsList				= null;
	private Thread						td_getMobileIconsList				= null;
	/**
	 * In-memory thumbnails keyed by icon path; written only in Runnables posted to the main
	 * thread.
	 */
	private HashMap<String, Bitmap>		mIcons								= new HashMap<String, Bitmap>();
	/**
	 * Maps an insertion number, as a string, to the icon path stored under it, so mIcons can drop
	 * its oldest numbered entry.
	 */
	private HashMap<String, String>		mIconsNo							= new HashMap<String, String>();
	/**
	 * Next insertion number for mIconsNo; it wraps to 0 once it passes 50.
	 */
	private int							mNo									= 0;
	private Handler						handler_getUpgradeinfo				= new Handler();
	/**
	 * Firmware versions as integers, set by getUpgradeInformationdone and by setAdminLogin's
	 * worker thread.
	 */
	public int							NewVersion_int						= 0;
	public int							CurrentVersion_int					= 0;
	/**
	 * Set by each goto method to stop repeated taps from launching a second screen; onResume
	 * clears it.
	 */
	private boolean						isClickItem							= false;
	/**
	 * Assigned on the setInitial worker thread, so it can still be null when thumbnails are drawn
	 * or loaded; every use checks for null.
	 */
	private CThumbnailDBCacheDB			mThumbnailCacheDB					= null;
	/**
	 * Last song drawn in the bar; each broadcast's item is compared with it by path.
	 */
	private MusicItem					nowPlayingMusicItem					= new MusicItem();
	
	private StackBlurManager			stackBlurManager					= new StackBlurManager();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);
		Log.w(TAG, "onCreate");
		localyticsSession = new LocalyticsSession(this.getApplicationContext()); // Context used to access device resources
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.tagScreen("HomeScreen");
		// The customer id is set only when a device is connected, using its MAC address.
		if (NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();
		// findView assigns mContext, which every later call in this method uses, so it must come
		// first.
		findView();
		setListener();
		DialogAlert.setContext(mContext);
		DiscoveryUtil.setContext(mContext);
		// Preferences load before initialize, which reads isShowSharingFeedback and then clears
		// the restored admin login flag.
		restorePreferences();
		initialize();
		// Starts the event again after one second, separately from the worker thread that
		// initialize launches.
		handler_StartNimbusEvent.postDelayed(startNimbusEvent, 1000);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.w(TAG, "onResume\nisRunRefresh : " + DiscoveryUtil.isRunRefresh());
		// With a refresh pending the screen is left for the splash screen, skipping receiver
		// registration and the list reload.
		if (DiscoveryUtil.isRunRefresh())
		{
			gotoSplashScreen();
			Log.w(TAG, "Change Wi-Fi & go to Splash Screen");
		}
		else
		{
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
			// The static dialog and discovery helpers get this context again on every resume, as
			// they did in onCreate.
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
			registerReceiver();
			updateView();
			// Re-enables navigation taps that a goto method blocked before this screen was left.
			isClickItem = false;
		}
		// Opened in both branches, so the close in onPause always has a matching open.
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
	}
	
	/**
	 * Clears isUpdateList first, so a load still running from an earlier pass does not block a new
	 * one; whichever thread posts its list last decides mList.
	 */
	public void updateView()
	{
		isUpdateList = false;
		
		// A connected device supplies the list; otherwise the event service stops and the list
		// comes from local media, and only with writable storage, so with neither the stacks keep
		// their previous images.
		if (NimbusAPI.mNimbusConnectFlag)
		{
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
			getNimbusIconsList();
		}
		else
		{
			((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
			if (FileManager.mExternalStorageWriteable)
			{
				getMobileIconsList();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back always finishes this activity, which leads to the service shutdown in onDestroy.
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.w(TAG, "onPause");
		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
		unregisterReceiver();
		// Saved on every pause, so changes other screens made to the static flags are kept too.
		storePreferences();
		localyticsSession.close(LocalyticsConstants.getCustomDimension()); // close the session
		localyticsSession.upload(); // upload any open sessions
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.w(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy()
	{
		Log.w(TAG, "onDestroy");
		// Interrupts the list loads and starts the disconnect before the services are stopped.
		setDisconnectNimbus();
		stopService(new Intent(mContext, NimbusEvent.class));
		stopService(new Intent(mContext, WiFiDetect.class));
		stopService(new Intent(mContext, RemoveImageCache.class));
		
		// Music that is still playing keeps AudioService alive after this screen is gone.
		if (!IsAudioPlaying)
			stopService(new Intent(mContext, AudioService.class));
		
		if (FileManager.mExternalStorageWriteable)
		{
			// Removes the picture cache folder tree that setInitial creates on each start.
			FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache"));
		}
		
		super.onDestroy();
	}
	
	private void gotoSplashScreen()
	{
		Intent intent = new Intent();
		intent.setClass(mContext, SplashScreen.class);
		startActivity(intent);
		finish();
		// The transition override comes right after startActivity so it applies to this switch.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	private void registerReceiver()
	{
		// A new receiver is made on each resume and dropped on pause, so at most one is registered
		// at a time.
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		
		IntentFilter filter1 = new IntentFilter();
		// Listens for the custom AudioIsPlaying action, whose extras carry the IsAudioPlaying flag
		// and a MUSIC_ITEM parcel.
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
	}
	
	private void unregisterReceiver()
	{
		// onResume skips registering when a refresh is running, so only a receiver that was
		// registered is unregistered here.
		if (mReceiverAudioIsPlaying != null)
		{
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch the views
	 * directly.
	 */
	private class AudioIsPlayingReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if (IsAudioPlaying)
			{
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if (musicItem != null)
				{
					// A different path means a new song, so the artwork lookup starts again with a
					// fresh retry count.
					if (!musicItem.getPath().equals(nowPlayingMusicItem.getPath()))
					{
						isUpdateNowPlayingICON = true;
						getNowPlayingICONCount = 0;
					}
					// Called for the same song too; setNowPlayingView does nothing once
					// isUpdateNowPlayingICON is false.
					setNowPlayingView(musicItem);
				}
				
				// The bar is shown while playing and only made invisible, keeping its space, when
				// playback stops.
				if (llayoutNowPlaying.getVisibility() == View.INVISIBLE)
					llayoutNowPlaying.setVisibility(View.VISIBLE);
			}
			else
			{
				if (llayoutNowPlaying.getVisibility() == View.VISIBLE)
					llayoutNowPlaying.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Artwork is looked up in MusicUtil's memory map by MD5, then in the private picture file for
	 * that MD5; when neither exists MusicUtil is asked to load it and a placeholder is drawn
	 * meanwhile.
	 */
	private void setNowPlayingView(MusicItem item)
	{
		/*** Used to show nowplaying icon ***/
		
		if (isUpdateNowPlayingICON)
		{
			Bitmap bitmap = null;
			if (!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(item.getMD5()) != null)
			{
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			}
			else if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5()))
			{
				File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
				if (file != null && file.length() > 0)
				{
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
				}
			}
			else
			{
				// The bitmap stays null on this path, so the placeholder is drawn below and a
				// later broadcast checks the two caches again.
				MusicUtil.loadNowPlayingICON(mContext, item);
			}
			if (bitmap != null)
			{
				imgNowplaying.setImageBitmap(bitmap);
				imgNowplaying.setScaleType(ScaleType.CENTER_CROP);
				// Found artwork ends the lookups for this song.
				isUpdateNowPlayingICON = false;
			}
			else
			{
				// getThumbGenID supplies the drawable resource used as placeholder.
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), item.getThumbGenID()));
				imgNowplaying.setScaleType(ScaleType.CENTER_CROP);
				
				// Post-increment: counts 0 to 5 keep retrying, and the seventh placeholder draw
				// (count 6 > 5) stops lookups until the song changes.
				if (getNowPlayingICONCount++ > 5)
					isUpdateNowPlayingICON = false;
			}
			
			// Text and nowPlayingMusicItem change only while lookups continue; once the flag is
			// false, repeated broadcasts for the same song leave the bar as it is.
			txtSongName.setText(item.getTitle());
			txtArtistName.setText(item.getArtist());
			nowPlayingMusicItem = item;
		}
	}
	
	private void setDisconnectNimbus()
	{
		// Interrupts the list-loading threads, then disconnects only when a device was connected.
		closeThread();
		
		if (NimbusAPI.mNimbusConnectFlag)
		{
			// The disconnect runs on its own thread, so onDestroy does not wait for it.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					NimbusAPI.disconnectNimbus(mContext);
				}
			}).start();
		}
	}
	
	/**
	 * Interrupt only requests a stop; the Runnables here do not check for it themselves. Called
	 * from onDestroy and when the progress dialog is cancelled.
	 */
	private void closeThread()
	{
		if (td_getNimbusIconsList != null)
			td_getNimbusIconsList.interrupt();
		if (td_getMobileIconsList != null)
			td_getMobileIconsList.interrupt();
	}
	
	private void restorePreferences()
	{
		// All values live in one private preferences file named PREF_DEVICE_NAME.
		SharedPreferences settings = getSharedPreferences(PREF_DEVICE_NAME, Activity.MODE_PRIVATE);
		NimbusAPI.mPhotoSessionFlag = settings.getBoolean(PREF_PHOTO_SESSION, false);
		SettingUtil.nowDeviceName = settings.getString(PREF_DEVICE_NAME, "");
		// Restored here, but initialize clears it right after, so only a successful setAdminLogin
		// sets it again.
		NimbusAPI.mNimbusAdminLoginFlag = settings.getBoolean(SettingUtil.PREF_LOGIN_STATUS, false);
		SettingUtil.realPW = settings.getString(SettingUtil.PREF_REAL_PW, "");
		// Both prompts default to shown on first run, and sharing feedback defaults to off.
		NimbusAPI.isShowNewFW = settings.getBoolean(PREF_SHOW_FW_UPGRADE, true);
		NimbusAPI.isShowSharingFeedback = settings.getBoolean(PREF_SHOW_SHARE_FEEDBACK, true);
		NimbusAPI.isSharingFeedback = settings.getBoolean(PREF_SHARE_FEEDBACK, false);
		// An empty name, for example when the key was never stored, falls back to the device
		// model.
		if (SettingUtil.nowDeviceName.equals(""))
			SettingUtil.nowDeviceName = Build.MODEL;
	}
	
	private void storePreferences()
	{
		SharedPreferences settings = getSharedPreferences(PREF_DEVICE_NAME, Activity.MODE_PRIVATE);
		// Writes back the same keys restorePreferences reads, using commit so the write finishes
		// before onPause returns.
		settings.edit().putBoolean(PREF_PHOTO_SESSION, NimbusAPI.mPhotoSessionFlag).putString(PREF_DEVICE_NAME, SettingUtil.nowDeviceName).putBoolean(SettingUtil.PREF_LOGIN_STATUS, NimbusAPI.mNimbusAdminLoginFlag)
				.putString(SettingUtil.PREF_REAL_PW, SettingUtil.realPW).putBoolean(PREF_SHOW_FW_UPGRADE, NimbusAPI.isShowNewFW).putBoolean(PREF_SHOW_SHARE_FEEDBACK, NimbusAPI.isShowSharingFeedback)
				.putBoolean(PREF_SHARE_FEEDBACK, NimbusAPI.isSharingFeedback).commit();
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// For id 6 the notify dialog texts are refreshed from evtName and evtMessage before each
		// show; txt_Name and txt_Message must already have been set by createDialog_Notify.
		switch (id)
		{
			case 6:
				prepareDialog_Notify();
			break;
			default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Ids come from FileManager; any other id falls to Activity's default, which returns null.
		switch (id)
		{
			case FileManager.DIALOG_PROGRESS:
				dialog = createDialog_Progress();
			break;
			case FileManager.DIALOG_NOTIFY:
				dialog = createDialog_Notify();
			break;
			case FileManager.DIALOG_SHARE_FEEDBACK:
				dialog = createDialog_SharingFeedback();
			break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private Dialog createDialog_Progress()
	{
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		// Cancelling the progress dialog interrupts the list-loading threads.
		dialogProgress.setOnCancelListener(dialog_cancelListener);
		
		return dialogProgress;
	}
	
	private Dialog createDialog_Notify()
	{
		Dialog dialogNotify = new Dialog(mContext, R.style.dialog);
		dialogNotify.setContentView(R.layout.notify_dialog);
		// The views are kept in fields so prepareDialog_Notify and the OK handler can reach them
		// later.
		txt_Name = (TextView) dialogNotify.findViewById(R.id.txt_Name);
		txt_Message = (TextView) dialogNotify.findViewById(R.id.txt_Message);
		txt_OK = (TextView) dialogNotify.findViewById(R.id.txt_OK);
		txt_OK.setOnClickListener(dialogNotifyTXT_clickHandler);
		txt_Name.setText(evtName);
		txt_Message.setText(evtMessage);
		return dialogNotify;
	}
	
	private OnCancelListener	dialog_cancelListener	= new OnCancelListener()
														{
															@Override
															public void onCancel(DialogInterface dialog)
															{
																closeThread();
															}
														};
	
	private void prepareDialog_Notify()
	{
		txt_Name.setText(evtName);
		txt_Message.setText(evtMessage);
	}
	
	private Dialog createDialog_SharingFeedback()
	{
		Dialog dialogSharingFeedback = new Dialog(mContext, R.style.dialog);
		dialogSharingFeedback.setContentView(R.layout.sharing_feedback_dialog);
		txt_Cancel = (TextView) dialogSharingFeedback.findViewById(R.id.txt_Cancel);
		// txt_OK is shared with the notify dialog and points at the OK view of whichever dialog
		// was created last.
		txt_OK = (TextView) dialogSharingFeedback.findViewById(R.id.txt_OK);
		txt_Cancel.setOnClickListener(dialogSharingFeedbackTXT_clickHandler);
		txt_OK.setOnClickListener(dialogSharingFeedbackTXT_clickHandler);
		return dialogSharingFeedback;
	}
	
	private void getHomeIconSize()
	{
		// Fits a stack into half the screen width and a third of the height left after 100dp and
		// the status bar, then uses 75% of the smaller of the two.
		int width = Dimension.displayWidth / 2;
		int height = ((Dimension.displayHeight
				- Dimension.dip2px(mContext, 100)
				- Dimension.statusBarHeight) / 3);
		// Example: 1080 x 1920 with 300px for 100dp and a 75px status bar gives width 540 and
		// height (1920-300-75)/3 = 515, so imgSize = 515*75/100 = 386 by integer division.
		if (width < height)
		{
			imgSize = width * 75 / 100;
		}
		else
		{
			imgSize = height * 75 / 100;
		}
		// The label font size follows the image size through Dimension.adjustFontSize.
		fontSize = Dimension.adjustFontSize(imgSize);
	}
	
	private void getNimbusIconsList()
	{
		// Only one list load is started per update. The flag is cleared again once the new list
		// is in place.
		if (!isUpdateList)
		{
			isUpdateList = true;
			
			td_getNimbusIconsList = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The list is replaced on the main thread, not filled. NimbusAPI may return
					// null, and getIcons and setIcons both check for that.
					final ArrayList<HomeAlbum> list = NimbusAPI.getHomeThumbnailPath(mContext);
					// Swapping the list, starting icon loads and clearing the flag all happen on
					// the main thread, so setIcons never reads a list being replaced.
					handler_SetIcons.post(new Runnable()
					{
						@Override
						public void run()
						{
							mList = list;
							getIcons();
							isUpdateList = false;
						}
					});
				}
			});
			td_getNimbusIconsList.start();
		}
	}
	
	/**
	 * Same flow as getNimbusIconsList, but the list comes from the local MediaStore queries in
	 * getHomeThumbnailPath.
	 */
	private void getMobileIconsList()
	{
		if (!isUpdateList)
		{
			isUpdateList = true;
			
			td_getMobileIconsList = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The three MediaStore queries run here, off the main thread.
					final ArrayList<HomeAlbum> list = getHomeThumbnailPath();
					handler_SetIcons.post(new Runnable()
					{
						@Override
						public void run()
						{
							mList = list;
							getIcons();
							isUpdateList = false;
						}
					});
				}
			});
			td_getMobileIconsList.start();
		}
	}
	
	private void findView()
	{
		// The activity itself is the context handed to every helper; Dimension.getDimension fills
		// the static screen sizes that getHomeIconSize reads later.
		mContext = this;
		Dimension.getDimension(mContext);
		
		editSearch = (SearchEditText) findViewById(R.id.edit_Search);
		imgbtnSearch = (ImageButton) findViewById(R.id.imgbtn_Search);
		imgbtnSetting = (ImageButton) findViewById(R.id.imgbtn_Setting);
		imgbtnHelp = (ImageButton) findViewById(R.id.imgbtn_Help);
		
		btnPhotos = (RelativeLayout) findViewById(R.id.home_Photos);
		btnVideos = (RelativeLayout) findViewById(R.id.home_Videos);
		btnMusic = (RelativeLayout) findViewById(R.id.home_Music);
		btnFiles = (RelativeLayout) findViewById(R.id.home_Files);
		imgPhotosGroup = (PhotoHomeStackView) findViewById(R.id.group_Photos);
		imgVideosGroup = (VideoStackView) findViewById(R.id.group_Videos);
		imgMusicGroup = (MusicStackView) findViewById(R.id.group_Music);
		imgFilesGroup = (FolderStackView) findViewById(R.id.group_Files);
		txtPhotos = (TextView) findViewById(R.id.txt_Photos);
		txtVideos = (TextView) findViewById(R.id.txt_Videos);
		txtMusic = (TextView) findViewById(R.id.txt_Music);
		txtFiles = (TextView) findViewById(R.id.txt_Files);
		
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
		
		createDialog_Progress();
	}
	
	private void setListener()
	{
		// A search starts from the keyboard's done or go action as well as from the search button.
		editSearch.setOnEditorActionListener(editorAction_Handler);
		
		// One handler serves all seven taps and dispatches them by view id.
		imgbtnSearch.setOnClickListener(imgbtn_Handler);
		imgbtnSetting.setOnClickListener(imgbtn_Handler);
		imgbtnHelp.setOnClickListener(imgbtn_Handler);
		
		btnPhotos.setOnClickListener(imgbtn_Handler);
		btnVideos.setOnClickListener(imgbtn_Handler);
		btnMusic.setOnClickListener(imgbtn_Handler);
		btnFiles.setOnClickListener(imgbtn_Handler);
		
		// The now-playing bar has its own handler, which opens the music player.
		llayoutNowPlaying.setOnClickListener(onClick_Handler);
	}
	
	private void initialize()
	{
		// Token and login flag are cleared before anything else here, so the restored login counts
		// for nothing until setAdminLogin succeeds.
		NimbusAPI.mNimbusAdminToken = "";
		NimbusAPI.mNimbusAdminLoginFlag = false;
		DialogAlert.setContext(mContext);
		// setInitial works on its own thread; nothing below waits for it.
		setInitial();
		getHomeIconSize();
		
		// All four stacks and labels share the one size computed just above.
		imgPhotosGroup.setImageSize(mContext, imgSize);
		imgVideosGroup.setImageSize(mContext, imgSize);
		imgMusicGroup.setImageSize(mContext, imgSize);
		imgFilesGroup.setImageSize(mContext, imgSize);
		txtPhotos.setTextSize(fontSize);
		txtVideos.setTextSize(fontSize);
		txtMusic.setTextSize(fontSize);
		txtFiles.setTextSize(fontSize);
		Typeface type = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
		txtPhotos.setTypeface(type);
		txtVideos.setTypeface(type);
		txtMusic.setTypeface(type);
		txtFiles.setTypeface(type);
		
		btnPhotos.setVisibility(View.VISIBLE);
		btnVideos.setVisibility(View.VISIBLE);
		btnMusic.setVisibility(View.VISIBLE);
		btnFiles.setVisibility(View.VISIBLE);
		
		// Three stacks start with no center image until setIcons has thumbnails; setIcons clears
		// the files stack on every redraw.
		imgPhotosGroup.setImageCenter(null);
		imgVideosGroup.setImageCenter(null);
		imgMusicGroup.setImageCenter(null);
		
		// The sharing feedback prompt appears once, because the flag is cleared here and saved on
		// pause; while it is up, the admin login and upgrade check wait for its buttons.
		if (NimbusAPI.isShowSharingFeedback)
		{
			NimbusAPI.isShowSharingFeedback = false;
			showDialog(FileManager.DIALOG_SHARE_FEEDBACK);
		}
		else
		{
			if (NimbusAPI.mNimbusConnectFlag)
			{
				localyticsSession.tagScreen("Media Remote");
				localyticsSession.upload();
				setAdminLogin();
				getUpgradeInformation();
			}
		}
	}
	
	private void getUpgradeInformation()
	{
		// Upgrade data is fetched on a worker thread, and the dialog decision is posted to
		// handler_getUpgradeinfo, which was created on the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				NimbusAPI.getUpgradeInformation(mContext);
				// Removing first drops a pending result from an earlier call, so only one decision
				// runs.
				handler_getUpgradeinfo.removeCallbacks(getUpgradeInformationdone);
				handler_getUpgradeinfo.postDelayed(getUpgradeInformationdone, 0);
			}
		}).start();
	}
	
	/**
	 * Runs on the main thread. A load thread is started for every slot that has no private
	 * picture file for its MD5. If every slot already has a file, no load is started, so the
	 * redraw is posted at once instead.
	 */
	private void getIcons()
	{
		boolean isGetICON = false;
		
		if (mList != null)
		{
			for (int i = 0; i < mList.size(); i++)
			{
				// Only the presence of the MD5-named private picture decides whether a slot is
				// loaded again.
				if (!FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(i).getMD5()))
				{
					loadAlbumICON(mList.get(i), i);
					isGetICON = true;
				}
				
			}
		}
		
		if (!isGetICON)
		{
			// Remove then post keeps at most one redraw pending.
			handler_SetIcons.removeCallbacks(setIcons);
			handler_SetIcons.postDelayed(setIcons, 0);
		}
	}
	
	/**
	 * Draws the stacks from fixed slots of mList: photos from 0, 2 and 3, music from 4, 5 and 6,
	 * videos from 8, 9 and 10. Each slot is taken from mIcons by icon path, else decoded from its
	 * MD5 picture file, and in that case the cache DB is told the file was used.
	 */
	private Runnable	setIcons	= new Runnable()
									{
										// Fields of this Runnable, reset at the start of each run
										// and between stacks, so one stack's images never carry
										// into the next.
										Bitmap	bitmap1	= null, bitmap2 = null, bitmap3 = null;
										
										@Override
										public void run()
										{
											bitmap1 = null;
											bitmap2 = null;
											bitmap3 = null;
											
											// A slot counts only when the list reaches that index
											// and its icon path is non-empty; the padding entries
											// from getHomeThumbnailPath have empty paths.
											if (mList != null && mList.size() > 0
													&& !mList.get(0).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(0).getIconPath()) != null)
												{
													bitmap1 = mIcons.get(mList.get(0).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(0).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(0).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														// Location 2 or 3 is recorded as a LOCAL cache
														// access and any other location as SCOTTI.
														if (mList.get(0).getLocation().equals("2") || mList.get(0).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														// access_cache is skipped while setInitial has not
														// yet assigned the DB.
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(0).getIconPath());
													}
												}
											}
											if (mList != null && mList.size() > 2
													&& !mList.get(2).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(2).getIconPath()) != null)
												{
													bitmap2 = mIcons.get(mList.get(2).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(2).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(2).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(2).getLocation().equals("2") || mList.get(2).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(2).getIconPath());
													}
												}
											}
											if (mList != null && mList.size() > 3
													&& !mList.get(3).getIconPath().equals(""))
											{
												bitmap3 = null;
												if (!mIcons.isEmpty() && mIcons.get(mList.get(3).getIconPath()) != null)
												{
													bitmap3 = mIcons.get(mList.get(3).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(3).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(3).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap3 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(3).getLocation().equals("2") || mList.get(3).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(3).getIconPath());
													}
												}
											}
											// Missing images move up: with slot 0 empty and slots
											// 2 and 3 present, slot 2 becomes the center, slot 3
											// the bottom, and the top stays empty. With all three
											// empty the stack keeps what it showed before.
											if (bitmap1 != null)
											{
												imgPhotosGroup.setImageCenter(bitmap1);
												imgPhotosGroup.setImageBottom(bitmap2);
												imgPhotosGroup.setImageTop(bitmap3);
											}
											else if (bitmap2 != null)
											{
												imgPhotosGroup.setImageCenter(bitmap2);
												imgPhotosGroup.setImageBottom(bitmap3);
												imgPhotosGroup.setImageTop(null);
											}
											else if (bitmap3 != null)
											{
												imgPhotosGroup.setImageCenter(bitmap3);
												imgPhotosGroup.setImageBottom(null);
												imgPhotosGroup.setImageTop(null);
											}
											
											bitmap1 = null;
											bitmap2 = null;
											bitmap3 = null;
											
											// In the locally built list, indices 8 to 10 are the
											// three video entries.
											if (mList != null && mList.size() > 8
													&& !mList.get(8).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(8).getIconPath()) != null)
												{
													bitmap1 = mIcons.get(mList.get(8).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(8).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(8).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(8).getLocation().equals("2") || mList.get(8).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(8).getIconPath());
													}
												}
											}
											if (mList != null && mList.size() > 9
													&& !mList.get(9).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(9).getIconPath()) != null)
												{
													bitmap2 = mIcons.get(mList.get(9).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(9).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(9).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(9).getLocation().equals("2") || mList.get(9).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(9).getIconPath());
													}
												}
											}
											if (mList != null && mList.size() > 10
													&& !mList.get(10).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(10).getIconPath()) != null)
												{
													bitmap3 = mIcons.get(mList.get(10).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(10).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(10).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap3 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(10).getLocation().equals("2") || mList.get(10).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(10).getIconPath());
													}
												}
											}
											if (bitmap1 != null)
											{
												imgVideosGroup.setImageCenter(bitmap1);
												imgVideosGroup.setImageBottom(bitmap2);
												imgVideosGroup.setImageTop(bitmap3);
											}
											else if (bitmap2 != null)
											{
												imgVideosGroup.setImageCenter(bitmap2);
												imgVideosGroup.setImageBottom(bitmap3);
												imgVideosGroup.setImageTop(null);
											}
											else if (bitmap3 != null)
											{
												imgVideosGroup.setImageCenter(bitmap3);
												imgVideosGroup.setImageBottom(null);
												imgVideosGroup.setImageTop(null);
											}
											
											bitmap1 = null;
											bitmap2 = null;
											bitmap3 = null;
											
											// In the locally built list, indices 4 to 6 are the
											// first three of the four audio entries.
											if (mList != null && mList.size() > 4
													&& !mList.get(4).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(4).getIconPath()) != null)
												{
													bitmap1 = mIcons.get(mList.get(4).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(4).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(4).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(4).getLocation().equals("2") || mList.get(4).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(4).getIconPath());
													}
												}
											}
											if (mList != null && mList.size() > 5
													&& !mList.get(5).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(5).getIconPath()) != null)
												{
													bitmap2 = mIcons.get(mList.get(5).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(5).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(5).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(5).getLocation().equals("2") || mList.get(5).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(5).getIconPath());
													}
												}
											}
											if (mList != null && mList.size() > 6
													&& !mList.get(6).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(6).getIconPath()) != null)
												{
													bitmap3 = mIcons.get(mList.get(6).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(6).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(6).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap3 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(6).getLocation().equals("2") || mList.get(6).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(6).getIconPath());
													}
												}
											}
											if (bitmap1 != null)
											{
												imgMusicGroup.setImageCenter(bitmap1);
												imgMusicGroup.setImageBottom(bitmap2);
												imgMusicGroup.setImageTop(bitmap3);
											}
											else if (bitmap2 != null)
											{
												imgMusicGroup.setImageCenter(bitmap2);
												imgMusicGroup.setImageBottom(bitmap3);
												imgMusicGroup.setImageTop(null);
											}
											else if (bitmap3 != null)
											{
												imgMusicGroup.setImageCenter(bitmap3);
												imgMusicGroup.setImageBottom(null);
												imgMusicGroup.setImageTop(null);
											}
											
											bitmap1 = null;
											bitmap2 = null;
											bitmap3 = null;
											
											if (mList != null && mList.size() > 1
													&& !mList.get(1).getIconPath().equals(""))
											{
												if (!mIcons.isEmpty() && mIcons.get(mList.get(1).getIconPath()) != null)
												{
													bitmap1 = mIcons.get(mList.get(1).getIconPath());
												}
												else if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(1).getMD5()))
												{
													File file = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(1).getMD5());
													if (file != null && file.length() > 0)
													{
														bitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
														CThumbnailDBCacheDB.SOURCE_TYPE source_type;
														if (mList.get(1).getLocation().equals("2") || mList.get(1).getLocation().equals("3"))
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
														}
														else
														{
															source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
														}
														if (mThumbnailCacheDB != null)
															mThumbnailCacheDB.access_cache(source_type, mList.get(1).getIconPath());
													}
												}
											}
											// The files stack's center image is cleared on every
											// redraw.
											imgFilesGroup.setImageCenter(null);
										}
									};
	
	private Runnable	getUpgradeInformationdone	= new Runnable()
													{
														@Override
														public void run()
														{
															// Runs on the main thread after the fetch; an empty
															// version string counts as 0.
															if (!NimbusAPI.mCurrentVersion.equals(""))
															{
																CurrentVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mCurrentVersion);
															}
															else
															{
																CurrentVersion_int = 0;
															}
															if (!NimbusAPI.mNewVersion.equals(""))
															{
																NewVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mNewVersion);
															}
															else
															{
																NewVersion_int = 0;
															}
															// When mAppfw is above the current firmware, a newer
															// firmware gets the two-button upgrade dialog and no
															// newer firmware gets the one-button dialog;
															// otherwise only a newer firmware shows a dialog.
															// Example: mAppfw 5, current 3, new 3 gives the
															// one-button dialog. Every dialog also requires
															// isShowNewFW.
															if (NimbusAPI.mAppfw > CurrentVersion_int)
															{
																if (NewVersion_int > CurrentVersion_int)
																{
																	if (NimbusAPI.isShowNewFW)
																		DialogAlert.showFWinfo(R.string.setting_dialog_firmware_upgrade_have_newversion);
																}
																else
																{
																	if (NimbusAPI.isShowNewFW)
																		DialogAlert.showFWinfo_onebtn(R.string.setting_dialog_firmware_upgrade_go_to_sandisk);
																}
															}
															else
															{
																if (NewVersion_int > CurrentVersion_int)
																{
																	if (NimbusAPI.isShowNewFW)
																		DialogAlert.showFWinfo(R.string.setting_dialog_firmware_upgrade_have_newversion);
																}
															}
														}
													};
	
	private void gotoSetting()
	{
		// isClickItem is set before startActivity and cleared only in onResume, so a burst of taps
		// opens one screen.
		if (!isClickItem)
		{
			isClickItem = true;
			Intent intent = new Intent();
			intent.setClass(mContext, SettingMain.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void gotoSearchResult()
	{
		// An empty key shows a hint toast and leaves isClickItem unchanged, so the user can try
		// again at once.
		if (editSearch.getText().toString() == null
				|| editSearch.getText().toString().equals(""))
		{
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.search_key_hint));
		}
		else
		{
			if (!isClickItem)
			{
				isClickItem = true;
				
				Intent intent2 = new Intent();
				intent2.setClass(mContext, SearchResult.class);
				intent2.putExtra("search_key", editSearch.getText().toString());
				intent2.putExtra("search_location", "NIMBUS");
				intent2.putExtra("search_switch", true);
				// The static SearchUtil fields select all file types and both locations before the
				// search screen starts.
				SearchUtil.SEARCH_INDEX = SearchUtil.SEARCH_ALLFILES;
				SearchUtil.SEARCH_LOCATION = SearchUtil.SEARCH_BOTH;
				startActivity(intent2);
				
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				// The box is emptied, so coming back to this screen shows no old key.
				editSearch.setText("");
			}
		}
	}
	
	private void gotoPhotos()
	{
		if (!isClickItem)
		{
			isClickItem = true;
			
			Intent intent = new Intent();
			intent.setClass(mContext, PhotoListMain.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void gotoVideos()
	{
		if (!isClickItem)
		{
			isClickItem = true;
			
			Intent intent = new Intent();
			intent.setClass(mContext, VideoMain.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void gotoMusic()
	{
		if (!isClickItem)
		{
			isClickItem = true;
			
			Intent intent = new Intent();
			intent.setClass(mContext, MusicMainActivity.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void gotoFiles()
	{
		if (!isClickItem)
		{
			isClickItem = true;
			
			Intent intent = new Intent();
			intent.setClass(mContext, Files.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void gotoHelp()
	{
		if (!isClickItem)
		{
			isClickItem = true;
			
			Intent intent = new Intent();
			intent.setClass(mContext, HelpMain.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	/**
	 * Builds a fixed 11-entry list: 4 image entries, then 4 audio, then 3 video, with empty paths
	 * padding any group that had fewer rows.
	 */
	private ArrayList<HomeAlbum> getHomeThumbnailPath()
	{
		ArrayList<HomeAlbum> list = new ArrayList<HomeAlbum>();
		ArrayList<HomeAlbum> plist = new ArrayList<HomeAlbum>();
		ArrayList<HomeAlbum> mlist = new ArrayList<HomeAlbum>();
		ArrayList<HomeAlbum> vlist = new ArrayList<HomeAlbum>();
		
		String path;
		int listSize;
		
		// Image from the SD card
		Cursor cursorImageMedia = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA }, null, null,
				null);
		
		// Each query has no selection and uses the provider's default order; a null or empty
		// cursor leaves the whole group to padding.
		if (cursorImageMedia != null && cursorImageMedia.getCount() > 0)
		{
			cursorImageMedia.moveToFirst();
			while (!cursorImageMedia.isAfterLast())
			{
				path = cursorImageMedia.getString(cursorImageMedia.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				// The three groups differ only in their second argument, 1 for images, 2 for audio
				// and 3 for video, and all pass 3 as the third.
				plist.add(new HomeAlbum(path, "1", "3"));
				cursorImageMedia.moveToNext();
				// moveToNext runs before the position test, so after rows 0 to 3 are read the
				// position is 4 and the loop stops: at most four images.
				if (cursorImageMedia.getPosition() >= 4)
					break;
			}
		}
		// The cursor is closed whether or not it had rows.
		if (cursorImageMedia != null)
			cursorImageMedia.close();
		
		// Audio from the SD card
		Cursor cursorMusicMedia = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA }, null, null,
				null);
		
		if (cursorMusicMedia != null && cursorMusicMedia.getCount() > 0)
		{
			cursorMusicMedia.moveToFirst();
			while (!cursorMusicMedia.isAfterLast())
			{
				path = cursorMusicMedia.getString(cursorMusicMedia.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
				mlist.add(new HomeAlbum(path, "2", "3"));
				cursorMusicMedia.moveToNext();
				// The same cap of four rows applies to audio.
				if (cursorMusicMedia.getPosition() >= 4)
					break;
			}
		}
		if (cursorMusicMedia != null)
			cursorMusicMedia.close();
		
		// Video from the SD card
		Cursor cursorVideoMedia = this.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA }, null, null,
				null);
		
		if (cursorVideoMedia != null && cursorVideoMedia.getCount() > 0)
		{
			cursorVideoMedia.moveToFirst();
			while (!cursorVideoMedia.isAfterLast())
			{
				path = cursorVideoMedia.getString(cursorVideoMedia.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
				vlist.add(new HomeAlbum(path, "3", "3"));
				cursorVideoMedia.moveToNext();
				// Breaking at position 3 caps video at three rows.
				if (cursorVideoMedia.getPosition() >= 3)
					break;
			}
		}
		if (cursorVideoMedia != null)
			cursorVideoMedia.close();
		
		// Pad each group with empty entries so every group keeps its fixed slots
		listSize = plist.size();
		if (listSize < 4)
		{
			// Example: two images found gives listSize 2, so two entries with an empty path are
			// added to reach four.
			for (int i = 0; i < 4 - listSize; i++)
				plist.add(new HomeAlbum("", "1", "3"));
		}
		list.addAll(plist);
		
		listSize = mlist.size();
		if (listSize < 4)
		{
			for (int i = 0; i < 4 - listSize; i++)
				mlist.add(new HomeAlbum("", "2", "3"));
		}
		list.addAll(mlist);
		
		listSize = vlist.size();
		// Video is padded to three, not four, to match its cap above.
		if (vlist.size() < 3)
		{
			for (int i = 0; i < 3 - listSize; i++)
				vlist.add(new HomeAlbum("", "3", "3"));
		}
		list.addAll(vlist);
		
		// Resulting indices are 0 to 3 images, 4 to 7 audio and 8 to 10 video, which are the slots
		// setIcons reads.
		return list;
	}
	
	/**
	 * Posted once from onCreate with a one-second delay.
	 */
	private Runnable	startNimbusEvent	= new Runnable()
											{
												@Override
												public void run()
												{
													((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
												}
											};
	
	/**
	 * Loads one thumbnail on a new thread, saves it as a private picture file named by MD5, adds
	 * it to mIcons on the main thread and records it in the cache DB; every run ends by scheduling
	 * setIcons one second later.
	 */
	private void loadAlbumICON(final HomeAlbum item, final int i)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (item != null)
				{
					Bitmap bitmap = null;
					String thumbnail_cache_file = "";
					CThumbnailDBCacheDB.SOURCE_TYPE source_type;
					// Location 0 or 1 fetches the bitmap from the icon path as a URL; any other
					// location queries the local content resolver by icon type.
					if (item.getLocation().equals("0") || item.getLocation().equals("1"))
					{
						bitmap = BitmapUtil.getUrlBitmap(item.getIconPath(), Dimension.imageCacheSize, Dimension.imageCacheSize);
						source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
					}
					else
					{
						// Integer.valueOf throws on a non-numeric type, ending the thread before
						// setIcons is scheduled; a type other than 1, 2 or 3 leaves the bitmap
						// null.
						switch (Integer.valueOf(item.getIconType()))
						{
							case 1:
								bitmap = BitmapUtil.getImageQuery(mContext, mContext.getContentResolver(), item.getIconPath(), Dimension.imageCacheSize);
							break;
							case 2:
								bitmap = BitmapUtil.getAudioQuery(mContext.getContentResolver(), item.getIconPath(), Dimension.imageCacheSize);
							break;
							case 3:
								bitmap = BitmapUtil.getVideoQuery(mContext, mContext.getContentResolver(), item.getIconPath(),
										Dimension.imageCacheSize);
							break;
						}
						source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
					}
					
					if (bitmap != null)
					{
						// The returned file name is later used for the DB record; an empty name
						// skips that insert.
						thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), bitmap);
						
						final Bitmap icon = bitmap;
						handler_SetIcons.post(new Runnable()
						{
							@Override
							public void run()
							{
								// mIcons holds about 50 icons: once it is full or mNo passes 50,
								// the entry numbered mNo is removed before the new one goes in.
								// Example: mNo 51 wraps to 0, the icon numbered 0 is dropped, the
								// new icon takes number 0 and mNo becomes 1.
								if (mIcons.size() + 1 > 50 || mNo > 50)
								{
									if (mNo > 50)
										mNo = 0;
							
									mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
									mIconsNo.remove(String.valueOf(mNo));
								}
						
								mIcons.put(item.getIconPath(), icon);
								mIconsNo.put(String.valueOf(mNo++), item.getIconPath());
							}
						});
						
					}
					// The DB insert runs on this worker thread and only once setInitial has
					// assigned the DB.
					if (!thumbnail_cache_file.equals("") && mThumbnailCacheDB != null)
					{
						mThumbnailCacheDB.insert_cache(source_type, item.getIconPath(), thumbnail_cache_file);
					}
				}
				// Each finished load pushes the pending redraw back to one second from now, so a
				// burst of loads ends in a single redraw after the last one.
				handler_SetIcons.removeCallbacks(setIcons);
				handler_SetIcons.postDelayed(setIcons, 1000);
			}
		}).start();
	}
	
	private OnEditorActionListener	editorAction_Handler	= new OnEditorActionListener()
															{
																@Override
																public boolean onEditorAction(TextView v, int actionId,
																		KeyEvent event)
																{
																	// Only the done and go actions hide the keyboard and
																	// start a search.
																	if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO)
																	{
																		InputMethodManager imm = (InputMethodManager) getSystemService(
																				Context.INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
																		gotoSearchResult();
																	}
																	// Returning false lets the editor run its own action
																	// handling as well.
																	return false;
																}
															};
	
	private OnClickListener			imgbtn_Handler			= new OnClickListener()
															{
																@Override
																public void onClick(View v)
																{
																	// Dispatches by view id; ids not listed are ignored.
																	switch (v.getId())
																	{
																		case R.id.imgbtn_Search:
																			gotoSearchResult();
																		break;
																		case R.id.imgbtn_Setting:
																			gotoSetting();
																		break;
																		case R.id.home_Photos:
																			gotoPhotos();
																		break;
																		case R.id.home_Videos:
																			gotoVideos();
																		break;
																		case R.id.home_Music:
																			gotoMusic();
																		break;
																		case R.id.home_Files:
																			gotoFiles();
																		break;
																		case R.id.imgbtn_Help:
																			gotoHelp();
																		break;
																	}
																}
															};
	
	private OnClickListener			onClick_Handler			= new OnClickListener()
															{
																@Override
																public void onClick(View v)
																{
																	switch (v.getId())
																	{
																		case R.id.llayout_NowPlaying:
																			// The analytics screen tag is sent before the player
																			// opens.
																			localyticsSession.tagScreen("Individual Song");
																			localyticsSession.upload();
																			MusicUtil.gotoPlayScreen(mContext, false, 0, null);
																			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
																		break;
																	}
																}
															};
	
	private OnClickListener			dialogNotifyTXT_clickHandler								= new OnClickListener()
																								{
																									@Override
																									public void onClick(
																											View v)
																									{
																										switch (v.getId())
																										{
																											case R.id.txt_OK:
																												// The button is coloured as press feedback;
																												// removeDialog then destroys the dialog, so the next
																												// showDialog builds it anew.
																												txt_OK.setBackgroundColor(
																														getResources().getColor(
																																R.color.sandisk_style));
																												removeDialog(FileManager.DIALOG_NOTIFY);
																											break;
																											default:
																											break;
																										}
																									}
																								};	
	private OnClickListener dialogSharingFeedbackTXT_clickHandler                   = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				// Both buttons store the choice, destroy the dialog and, when a device is
				// connected, run the admin login and upgrade check that initialize held back.
				case R.id.txt_Cancel:
					txt_Cancel.setBackgroundColor(getResources().getColor(
							R.color.sandisk_style));
					NimbusAPI.isSharingFeedback = false;
					removeDialog(FileManager.DIALOG_SHARE_FEEDBACK);
					
					if (NimbusAPI.mNimbusConnectFlag)
					{
						setAdminLogin();
						getUpgradeInformation();
					}
					break;
				case R.id.txt_OK:
					txt_OK.setBackgroundColor(getResources().getColor(
							R.color.sandisk_style));
					NimbusAPI.isSharingFeedback = true;
					removeDialog(FileManager.DIALOG_SHARE_FEEDBACK);
					if (NimbusAPI.mNimbusConnectFlag)
					{
						setAdminLogin();
						getUpgradeInformation();
					}
					break;
			}
		}
	};
	
	private void setInitial()
	{
		// Runs on a worker thread, so service restarts, cache DB creation and folder setup do not
		// block the screen.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				/* Stop service of Scotti */
				stopService(new Intent(mContext, NimbusEvent.class));
				stopService(new Intent(mContext, WiFiDetect.class));
				stopService(new Intent(mContext, RemoveImageCache.class));
				if (!MusicUtil.audioIsPlaying)
					stopService(new Intent(mContext, AudioService.class));
				
				// A failure creating the cache DB or the data provider is logged, and the field on
				// GlobalVariable keeps its old value.
				try
				{
					((GlobalVariable) mContext.getApplicationContext()).mCacheDB =
							new CThumbnailDBCacheDB(
									mContext
											.getApplicationContext(),
									mContext.getExternalFilesDir(
											Environment.DIRECTORY_PICTURES)
											.getPath());
				}
				catch (Exception e)
				{
					Log.w("CThumbnailDBCacheDB", "Error creating !!", e);
				}
				
				try
				{
					((GlobalVariable) mContext.getApplicationContext()).mDataProvider =
							new DataListProvider(mContext);
				}
				catch (Exception e)
				{
					Log.w("DataListProvider", "Error creating !!", e);
				}
				
				FileManager.CopyListClear();
				// Folder creation, the cache cleaner service and the cache scan happen only with
				// writable external storage.
				if (FileManager.mExternalStorageWriteable)
				{
					File file = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					if (file != null && !file.exists())
						FileManager.createFolder(file);
					
					FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
							+ "/Media Drive"));
					FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
							+ "/Media Drive/.Cache"));
					FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
							+ "/Media Drive/.Cache/.picture"));
					/* Start service of Scotti */
					startService(new Intent(mContext, RemoveImageCache.class));
					
					// mThumbnailCacheDB is assigned only here, so without writable storage it
					// stays null and the thumbnail code skips every DB call.
					mThumbnailCacheDB = ((GlobalVariable) mContext.getApplicationContext()).mCacheDB;
					if (mThumbnailCacheDB != null)
					{
						try
						{
							// A scan failure is logged and does not stop the services below from
							// starting.
							mThumbnailCacheDB.scan_cache_folder();
						}
						catch (Exception e)
						{
							Log.e(TAG, "Fail::thumbnailCacheDB.scan_cache_folder", e);
						}
					}
				}
				
				startService(new Intent(mContext, NimbusEvent.class));
				startService(new Intent(mContext, WiFiDetect.class));
				// AudioService is started in every case, even when it was left running above.
				startService(new Intent(mContext, AudioService.class));
			}
		}).start();
	}
	
	private void setAdminLogin()
	{
		// The login runs on a worker thread and writes the static token and flag and
		// CurrentVersion_int from there.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!NimbusAPI.mCurrentVersion.equals(""))
				{
					CurrentVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mCurrentVersion);
				}
				
				// Logs in with the saved password and the device's ANDROID_ID; an empty token
				// means the login failed.
				NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext, SettingUtil.realPW,
						Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				if (NimbusAPI.mNimbusAdminToken.equals(""))
				{
					NimbusAPI.mNimbusAdminLoginFlag = false;
				}
				else
				{
					NimbusAPI.mNimbusAdminLoginFlag = true;
					localyticsSession.tagScreen("Settings - Admin Enabled");
					localyticsSession.upload();
				}
			}
		}).start();
	}
}
