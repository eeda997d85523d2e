/*
 * Runs the music section as a tab container whose six tabs each host a child list activity, lets
 * the user switch lists between the connected Nimbus drive (deviceID 0) and the phone (deviceID
 * 1), turns horizontal flings into tab changes, and shows a now-playing bar driven by an
 * "AudioIsPlaying" broadcast. A selection mode with top and bottom popups starts add-to, share,
 * copy and delete jobs. Most of these gather data on plain threads and post the next step back
 * through Handlers, then run the job as an AsyncTask. State is shared with the child tabs and
 * helpers through static MusicUtil fields, which checkNowStatus refreshes before most
 * tab-dependent branches. The tab and device are saved to the "PREF_AUDIO" preferences on pause
 * and restored on resume.
 */
package com.valtalix.scotti.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.PlaylistItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.CopyAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.DeletePlaylistAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicMainActivity extends TabActivity implements GestureDetector.OnGestureListener, MusicUtil.Defs {

	private static final String TAG = MusicMainActivity.class.getSimpleName();
	
	/**
	 * Fed from dispatchTouchEvent, not just onTouchEvent, so flings and taps over the child tab
	 * views reach onDown and onFling before the children see them.
	 */
	private GestureDetector gestureScanner;	
	private Context mContext;
	
	private TabHost tabHost;
	private LinearLayout tabLayout;
	private HorizontalScrollView tabHScroll;
	private LinearLayout nowplayingLayout;
	private ImageView nowPlayingImageView;
	private TextView nowPlayingTitle;
	private TextView nowPlayingArtist;
	
	// switch Nimbus or Mobile
	private int deviceID;
	private LinearLayout lly_Switch;
	private Button switchbtnDrive;
	private Button switchbtnLocal;
	
	/**
	 * tabWidth is read from the first indicator's layout width and tabDividerWidth is fixed at 0;
	 * updateTab multiplies their sum by a tab offset to get a scroll position in pixels.
	 */
	private String[] tabStrings;
	private int tabCount;
	private int tabWidth;
	private int tabDividerWidth;
	
	/**
	 * Paired by index with R.array.music_tabstrings in setupTabs, so the string array must list
	 * the tabs in this order and must not be longer than this array. The rest of the class relies
	 * on the indexes: 0 recent, 1 artists, 2 albums, 3 songs, 4 playlists, 5 genres.
	 */
	@SuppressWarnings("rawtypes")
	private Class[] tabClasses = {
			MusicRecentActivity.class,
			MusicArtistsActivity.class,
			MusicAlbumsActivity.class,
			MusicSongsActivity.class,
			MusicPlaylistsActivity.class,
			MusicGenresActivity.class,
	};
	
	private ImageButton imgbtnUpload;
	private ImageButton imgbtnOption;
	private TextView txt_SelectCount;
	
	/**
	 * Replaced on a worker thread by playAll or shuffleAll and read on the main thread by
	 * updateSongList once that thread posts it.
	 */
	private ArrayList<MusicItem> songList = new ArrayList<MusicItem>();
	
	private Handler handler_UpdateTab = new Handler();
	private Handler handler_UpdateNowPlaying = new Handler();
	private Handler handler_UpdateSongList = new Handler();
	private Handler handler_UpdateCList = new Handler();
	/**
	 * Album-art cache keyed by the item's MD5 and capped at 150 entries. mIconsNo maps a slot
	 * number, as a string, to the key stored in that slot, and mNo is the next slot, so eviction
	 * walks the slots round-robin from 0 to 149.
	 */
	private HashMap<String,Bitmap> mIcons = new HashMap<String,Bitmap>();
    private HashMap<String,String> mIconsNo = new HashMap<String,String>();
    private int mNo = 0;
    private Handler handler_GetMusicItemCompleted = new Handler();
	// receiver
	private AudioIsPlayingReceiver receiver1;
	private boolean IsAudioPlaying = false;
	private MusicItem nowPlayingMusicItem;
	
	// Upload
	private TextView tvOption1;
	private TextView tvOption2;
	private TextView tvOption3;
	private TextView txtAddToTitle;
	private TextView txtCancel;
	private TextView txtOK;
	private ListView listAddTo;	
	private ListView listShare;
	
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();
	
	private ShareMenuItem mShareItem;
	
	/**
	 * Kept so that stopBackgroundLoading can interrupt them when the progress dialog is cancelled.
	 */
	private Thread playAllThread = null;
	private Thread shuffleAllThread = null;
	/**
	 * When isRunDialog is true, onResume dismisses mNowDialog and shows it again a second later.
	 * Only the add-to and copy starts set it to true; downloads, deletes and every completion path
	 * clear it.
	 */
	private boolean isRunDialog = false;
	private Dialog mNowDialog = null;
	private Handler handler_ShowNowDialog = new Handler();
	
	private LocalyticsSession localyticsSession;
	private long startTime;
	
	/**
	 * SHARE_APP comes back from the share intent started in openAPP. Selection mode is cleared
	 * whatever the result code is, so a cancelled share also leaves the upload popups closed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data); 

	    switch(requestCode){
	    case SHARE_APP:
	    	MusicUtil.unselectAllItems();
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
	    	break;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// findView must run first because it sets mContext and the MusicUtil.musicMain
		// back-reference that later steps use. setListener needs the views that findView found.
		startTime = System.currentTimeMillis();
		
		setContentView(R.layout.music_main);
		
		gestureScanner = new GestureDetector(this);
		findView();
		setListener();
		setupTabs();
		
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.tagScreen("MusicMainActivity");
		
		// The drive's MAC address is used as the analytics customer id only while connected, so
		// phone-only sessions stay without a customer id.
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		
		localyticsSession.upload(); // upload any new data
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// While a discovery refresh is running the activity finishes without registering the
		// receiver. unRegisterReceiver only unregisters a receiver that is registered.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			// start nimbus event
			((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();
			
			// The dialog helper and discovery helper keep a static context, so they are pointed
			// back at this activity on every resume.
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
			// Besides reading the saved values, restorePreferences switches to the saved tab and
			// calls setSwitchChange, so the current child list reloads for the restored device.
			restorePreferences();
			registerReceiver();
			
			// The running task's dialog is dismissed and then shown again 1000 ms later through
			// ReShowDialog. Any re-show still pending is removed first, so quick pause and resume
			// cycles leave only one.
			if (isRunDialog) {
				mNowDialog.dismiss();
				handler_ShowNowDialog.removeCallbacks(ReShowDialog);
				handler_ShowNowDialog.postDelayed(ReShowDialog, 1000);
			}
		}
		
		// The analytics session is opened and uploaded again on every resume, whichever branch ran
		// above.
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.upload(); // upload any new data
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// stop nimbus event
		((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
		
		// The tab and device are saved before the receiver is dropped, so the next onResume reads
		// back what was on screen at pause.
		storePreferences();
		unRegisterReceiver();
		// If either upload popup is showing, both are dismissed and the selection is cleared, so
		// coming back never shows a half-open selection mode.
		if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) || (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) {
			MusicUtil.popupWindowUploadTop.dismiss();
			MusicUtil.popupWindowUploadBottom.dismiss();
			MusicUtil.unselectAllItems();
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
		}
		if (MusicUtil.Flag_in_out) {
			MusicMainActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		} else {
			MusicMainActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		System.gc();
	}
	
	/**
	 * Each worker checks isInterrupted only once, before it starts loading. An interrupt after
	 * that point does not stop the load. What stops the follow-up is the cancel listener clearing
	 * IsPlayAll and IsShuffleAll, which the workers' finally blocks check before posting
	 * updateSongList.
	 */
	public void stopBackgroundLoading() {
		if ((playAllThread != null) && playAllThread.isAlive()) {
			playAllThread.interrupt();
		}
		if ((shuffleAllThread != null) && shuffleAllThread.isAlive()) {
			shuffleAllThread.interrupt();
		}
	}
	
	/**
	 * When the drive is connected, the saved device is used, defaulting to 0 (drive). When it is
	 * not connected, the device is forced to 1 (phone) whatever was saved. The tab defaults to 1,
	 * the artists tab.
	 */
	private void restorePreferences() {
		SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
		
		if (NimbusAPI.mNimbusConnectFlag) {
			deviceID = settings.getInt("PREF_AUDIO_DEVICE", 0);
		} else {
			deviceID = 1;
		}
		setSwitchChange();
		
		int tabIndex = settings.getInt("PREF_AUDIO_TAB_INDEX", 1);
		gotoTab(tabIndex);
	}
	
	private void storePreferences() {
		SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
		// commit() writes synchronously, so the values are on disk before onPause returns.
		settings
			.edit()
			.putInt("PREF_AUDIO_DEVICE", deviceID)
			.putInt("PREF_AUDIO_TAB_INDEX", tabHost.getCurrentTab())
			.commit();
	}
	
	private void findView() {
		mContext = this;
		// The static back-reference lets MusicUtil and the child tabs call back into this
		// activity.
		MusicUtil.musicMain = this;
		
		tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
		tabHScroll = (HorizontalScrollView) findViewById(R.id.tabscroll);
		nowplayingLayout = (LinearLayout) findViewById(R.id.nowplaying_layout);
		nowPlayingImageView = (ImageView) findViewById(R.id.nowplaying_iv);
		nowPlayingTitle = (TextView) findViewById(R.id.nowplaying_title_tv);
		nowPlayingArtist = (TextView) findViewById(R.id.nowplaying_artist_tv);
		
		lly_Switch = (LinearLayout) findViewById(R.id.lly_Switch);
		switchbtnDrive = (Button) findViewById(R.id.btn_Switch_Drive);
		switchbtnLocal = (Button) findViewById(R.id.btn_Switch_Local);
		
		imgbtnUpload = (ImageButton) findViewById(R.id.imgbtnUpload);
		imgbtnOption = (ImageButton) findViewById(R.id.imgbtnOptions);
	}
	
	private void setListener() {
		nowplayingLayout.setOnClickListener(onClick_Handler);
		switchbtnDrive.setOnClickListener(onClick_Handler);
		switchbtnLocal.setOnClickListener(onClick_Handler);
		imgbtnUpload.setOnClickListener(onClick_Handler);
		imgbtnOption.setOnClickListener(onClick_Handler);
	}
	
	/**
	 * tabCount is taken from the widget's children after all tabs are added. With six tab strings
	 * it is 6, which the scroll logic in updateTab uses.
	 */
	private void setupTabs() {
		tabHost = getTabHost();
		
		tabStrings = getResources().getStringArray(R.array.music_tabstrings);
		for (int i = 0; i < tabStrings.length; i++) {
			addTab(tabStrings[i], tabClasses[i]);
		}
		
		tabCount = tabHost.getTabWidget().getChildCount();
		tabWidth = tabHost.getTabWidget().getChildAt(0).getLayoutParams().width;
		tabDividerWidth = 0;
	}
	
	@SuppressWarnings("rawtypes")
	private void addTab(String tag, Class cls) {
		Intent intent = new Intent(this, cls);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.tabsText);
		title.setText(tag);
		
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureScanner != null) {
			if (gestureScanner.onTouchEvent(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureScanner.onTouchEvent(me);
	}

	/**
	 * bIsSwipe is reset on every down, so a later fling is the only thing that sets it true for
	 * that gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {      
		 Log.d(TAG, "onDown");
		 MusicUtil.bIsSwipe = false;
		 
		 if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
			 // With the main option menu open, a touch closes it unless it lands in the
			 // bottom-right box 48 dp high and 50 dp wide where the options button sits. That lets
			 // the button's own click toggle the menu. Example at density 1 on an 800 px tall
			 // screen: touches with y below 752, or below the line but left of width minus 50,
			 // close the menu.
			 if (e.getY() < Dimension.displayHeight - Dimension.dip2px(mContext, 48)
				 || (e.getY() > Dimension.displayHeight - Dimension.dip2px(mContext, 48)
				 && e.getX() < Dimension.displayWidth - Dimension.dip2px(mContext, 50))) {
				 MusicUtil.pwOptionMenuMain.dismiss();
				 return true;
			 }
		 } else if (MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing()) {
			 MusicUtil.pwOptionMenuLongPress.dismiss();
			 return true;
		 } else if (MusicUtil.pwOptionMenuPlaylist != null && MusicUtil.pwOptionMenuPlaylist.isShowing()) {
			 MusicUtil.pwOptionMenuPlaylist.dismiss();
			 return true;
		 }	          
		 return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Flings are ignored while selection mode is showing. Otherwise any fling that gets past the
	 * early checks returns true and is consumed, even if it is too short to change tabs. Any
	 * exception inside is swallowed and also ends in true.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			if ((MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) || (MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())) {
				return false;
			}
			// The fling's mean y is rejected when it lies within statusBarHeight + 50 dp of the
			// top or within 50 dp of the bottom. Example at density 1 with a 25 dp status bar: a
			// fling averaging y = 60 is below 75 px, so it is ignored.
			if ((e1.getY() + e2.getY()) / 2 < Dimension.dip2px(mContext, Dimension.statusBarHeight + 50)
				|| (Dimension.displayHeight - e1.getY() + (Dimension.displayHeight - e2.getY())) / 2 < Dimension.dip2px(mContext, 50)) {
				return false;
			}
			
			// Mostly vertical motion, which is list scrolling, is rejected once the vertical drift
			// exceeds SWIPE_MAX_OFF_PATH.
			if (Math.abs(e1.getY() - e2.getY()) > NimbusConstants.SWIPE_MAX_OFF_PATH) {
				return false;
			}
			
			// A right-to-left fling moves to the next tab. Example: from x = 400 to x = 100 is 300
			// px leftward, which counts when both 300 and |velocityX| exceed the swipe constants.
			if ((e1.getX() - e2.getX()) > NimbusConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > NimbusConstants.SWIPE_THRESHOLD_VELOCITY) {
				MusicUtil.bIsSwipe = true;
				// Open popup menus are closed before the tab changes so they don't stay over the
				// new tab.
				if (MusicUtil.pwOptionMenuLongPress != null) {
					MusicUtil.closeAllPopupMenu();
				}				
				gotoNextTab();
				
			} else if ((e2.getX() - e1.getX()) > NimbusConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > NimbusConstants.SWIPE_THRESHOLD_VELOCITY) {
				MusicUtil.bIsSwipe = true;
				if (MusicUtil.pwOptionMenuLongPress != null) {
					MusicUtil.closeAllPopupMenu();
				}				
				gotoPrevTab();
				
			}			
		} 
		catch (Exception e) {}
		
		return true;
	}
	

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	


	/**
	 * There is no wrap-around: on the last tab the next-tab request is ignored, and gotoPrevTab
	 * does the same on tab 0.
	 */
	private void gotoNextTab() {
		int tabIndex = tabHost.getCurrentTab();
		if (tabIndex != tabCount - 1) {
			tabIndex++;
			gotoTab(tabIndex);
		}
	}

	private void gotoPrevTab() {
		int tabIndex = tabHost.getCurrentTab();
		if (tabIndex != 0){
			tabIndex--;
			gotoTab(tabIndex);
		}
	}
	
	/**
	 * Any pending updateTab is removed and a new one posted 100 ms later, so rapid swipes scroll
	 * the strip once, based on whichever tab is current when it runs.
	 */
	private void gotoTab(int tabIndex) {
		tabHost.setCurrentTab(tabIndex);
		
		handler_UpdateTab.removeCallbacks(updateTab);
		handler_UpdateTab.postDelayed(updateTab, 100);
	}
	
	/**
	 * Keeps the current tab visible in the horizontal strip. With more than three tabs, tabs 0 and
	 * 1 scroll to the start and the last tab scrolls to the end. A middle tab scrolls so the tab
	 * before it sits at the left edge. Example: tabWidth 160 and tab 3 gives (160 + 0) × 2 = 320
	 * px.
	 */
	private Runnable updateTab = new Runnable() {
		@Override
		public void run() {
			
			int tabIndex = tabHost.getCurrentTab();
			
			if (tabCount > 3) {
				if (tabIndex <= 1) {
					tabHScroll.fullScroll(View.FOCUS_LEFT);
				}
				else if (tabIndex > 1 && tabIndex < tabCount - 1) {
					int scrollPos = (tabWidth + tabDividerWidth) * (tabIndex - 1);		
					tabHScroll.scrollTo(scrollPos, 0);
				}
				else if (tabIndex == tabCount - 1) {
					tabHScroll.fullScroll(View.FOCUS_RIGHT);
				}
			} else {
				if (tabIndex == 0) {
					tabHScroll.fullScroll(View.FOCUS_LEFT);
				} 
				else if (tabIndex == tabCount - 1) {
					tabHScroll.fullScroll(View.FOCUS_RIGHT);
				}
			}
		}
	};
	
	/**
	 * This is a no-op when already on the drive, so repeated taps don't restart the timer or
	 * reload the child list. changeToMobile follows the same rule for the phone.
	 */
	private void changeToNimbus() {
		
		if (deviceID != 0) {
			deviceID = 0;
			setSwitchChange();
		}
	}
	
	private void changeToMobile() {
		
		if (deviceID != 1) {
			deviceID = 1;
			setSwitchChange();
		}
	}
	
	private void setSwitchChange() {
		
		// Choosing the drive restarts the music summary timer. Choosing the phone only stops it,
		// so the timer measures time spent on the drive.
		if (deviceID == 0) {
			LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();
			LocalyticsConstants.MUSIC_SUMMARY_VALUE.startTimer();
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch_gray);
		} else {
			LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch_gray);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch);
		}
		
		// Only the child currently shown is told to reload for the new device. The class-name
		// check guards each cast. Index 4, the playlists tab, is not in the chain, so it gets no
		// changeList call.
		Activity currentAct = getLocalActivityManager().getCurrentActivity();
		int index = getTabHost().getCurrentTab();
		String className = currentAct.getClass().getName();
		if (index == 0 && className.equals(MusicRecentActivity.class.getName())) {
			MusicRecentActivity Act = (MusicRecentActivity) currentAct;
			Act.changeList(deviceID);
		}
		else if (index == 1 && className.equals(MusicArtistsActivity.class.getName())) {
			MusicArtistsActivity Act = (MusicArtistsActivity) currentAct;
			Act.changeList(deviceID);
		}
		else if (index == 2 && className.equals(MusicAlbumsActivity.class.getName())) {
			MusicAlbumsActivity Act = (MusicAlbumsActivity) currentAct;
			Act.changeList(deviceID);
		}
		else if (index == 3 && className.equals(MusicSongsActivity.class.getName())) {
			MusicSongsActivity Act = (MusicSongsActivity) currentAct;
			Act.changeList(deviceID);
		}
		else if (index == 5 && className.equals(MusicGenresActivity.class.getName())) {
			MusicGenresActivity Act = (MusicGenresActivity) currentAct;
			Act.changeList(deviceID);
		}
	}
	
	@Override
	public int getDeviceId() {
		return deviceID;
	}
	
	/**
	 * One listener serves the main views, the option-menu items and the upload popups. These are
	 * all created later in showOptionMenu and showUploadMenu, and the view id picks the action.
	 */
	private View.OnClickListener onClick_Handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.nowplaying_layout:
				localyticsSession.tagScreen("Individual Song");
				MusicUtil.gotoPlayScreen(mContext, false, 0, null);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				break;
			case R.id.btn_Switch_Drive:
				changeToNimbus();
				break;
			case R.id.btn_Switch_Local:
				changeToMobile();
				break;
			case R.id.imgbtnUpload:
				// On the artists and genres tabs the child list is loaded on a worker thread first
				// (getCList), and the upload menu opens when that finishes. Other tabs open the
				// menu at once.
				checkNowStatus();
				if ((MusicUtil.nowCurrentTab == 1 || MusicUtil.nowCurrentTab == 5) && MusicUtil.nowCurrentAct != null) {
					getCList();
				} else {
					showUploadMenu();
				}
				break;
			case R.id.imgbtnOptions:
				if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
					MusicUtil.pwOptionMenuMain.dismiss();
				} else {
					showOptionMenu(false);
				}
				break;
			case R.id.tvOption1:
				// The pressed item gets a highlight and the menu closes before the long-running
				// playAll starts its progress dialog. The other two items follow the same order.
				tvOption1.setBackgroundColor(-14520175);	
				closeOptionMenu();
				playAll();
				break;
			case R.id.tvOption2:
				tvOption2.setBackgroundColor(-14520175);
				closeOptionMenu();
				shuffleAll();
				break;
			case R.id.tvOption3:
				tvOption3.setBackgroundColor(-14520175);
				closeOptionMenu();		
				checkNowStatus();
				if ((MusicUtil.nowCurrentTab == 1 || MusicUtil.nowCurrentTab == 5) && MusicUtil.nowCurrentAct != null) {
					getCList();
				} else {
					showUploadMenu();
				}
				break;
			case R.id.imgbtn_AddTo:
				setAddToList();
				break;
			case R.id.imgbtn_Share:
				setShareList();
				break;
			case R.id.imgbtn_Delete:
				showDeleteDialog();
				break;
			case R.id.imgbtn_SelectAll:
				MusicUtil.checkSelectItems();
				break;
			case R.id.llayout_uploadLeftback:
				MusicUtil.closeAllPopupMenu();
				MusicUtil.setIsUpload(false);
				break;
			}
		}
	};


	
	/**
	 * Posted by loadNowPlayingICON after the bitmap has been put in the cache. It reads the cache
	 * again for whichever item is current when it runs.
	 */
	private Runnable updateNowPlaying = new Runnable() {
		@Override
		public void run() {
			nowPlayingImageView.setImageBitmap(mIcons.get(nowPlayingMusicItem.getMD5()));
			nowPlayingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	};
	
	/**
	 * A cache hit shows the art at once. A miss shows the item's placeholder resource and starts
	 * loadNowPlayingICON, which later fills the cache and posts updateNowPlaying. Title and artist
	 * are set in both cases.
	 */
	private Runnable getLoadNowPlayingView = new Runnable () {
		public void run() {
			if (!mIcons.isEmpty() && (mIcons.get(nowPlayingMusicItem.getMD5()) != null)) {
				nowPlayingImageView.setImageBitmap(mIcons.get(nowPlayingMusicItem.getMD5()));
				nowPlayingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				nowPlayingImageView.setImageResource(nowPlayingMusicItem.getThumbGenID());
				nowPlayingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadNowPlayingICON(nowPlayingMusicItem);
			}
			nowPlayingTitle.setText(nowPlayingMusicItem.getTitle());
			nowPlayingArtist.setText(nowPlayingMusicItem.getArtist());
		}
	};
	
	/**
	 * A new receiver is registered on each resume and released in onPause through
	 * unRegisterReceiver, so at most one is registered at a time.
	 */
	private void registerReceiver() {
		receiver1 = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(receiver1, filter1);
		
		// media scanner filter, built but never registered
		IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentfilter.addDataScheme(ContentResolver.SCHEME_FILE);
	}
	
	// BroadCastReceiver
	public class AudioIsPlayingReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			
			final Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			
			if (IsAudioPlaying) {
				MusicItem musicItem = (MusicItem) bundle.getParcelable("MUSIC_ITEM");
				
				if (musicItem != null) {
					if (nowPlayingMusicItem == null || !musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
						nowPlayingMusicItem = musicItem;
						loadNowPlayingView();
						MusicUtil.refreshRecentList();
					}
				}
				// Showing the bar also gives the tab area a bottom margin equal to the bar's
				// height so the bar does not cover the list. The else branch resets the margin to
				// 0 when playback stops.
				if (nowplayingLayout.getVisibility() == LinearLayout.INVISIBLE) {
					android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
					params.setMargins(0, 0, 0, nowplayingLayout.getLayoutParams().height);
					tabLayout.setLayoutParams(params);
					nowplayingLayout.setVisibility(LinearLayout.VISIBLE);
				}
			} else {
				if (nowplayingLayout.getVisibility() == LinearLayout.VISIBLE) {
					android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
					params.setMargins(0, 0, 0, 0);
					tabLayout.setLayoutParams(params);
					nowplayingLayout.setVisibility(LinearLayout.INVISIBLE);
					
				}
			}
				
		}
	}
	
	/**
	 * The item is captured before the thread starts. If its album, album-art path and artist are
	 * all empty, a fuller record is fetched off the main thread. The replacement is applied only
	 * if nowPlayingMusicItem is still that same object, so a newer broadcast is not overwritten.
	 */
	private void loadNowPlayingView () {
		final MusicItem item = nowPlayingMusicItem;
		new Thread(new Runnable() {
			
			public void run() {
				// check nowPlayingMusicItem
				if (item.getAlbum().equals("") && item.getAlbumArtPath().equals("") && item.getArtist().equals("")) {
					final MusicItem mItem = MusicUtil.getMusicItem(mContext, item.getLocation(), item.getPath());
					if (mItem != null && mItem.getPath() != null && !mItem.getPath().equals("")) {
						handler_GetMusicItemCompleted.post(new Runnable() {
							public void run() {
								if (nowPlayingMusicItem == item) {
									nowPlayingMusicItem = mItem;
								}
							}
						});
					}
				}
				// Posted after the replacement on the same Handler, so the view is built from the
				// fuller record when one was found.
				handler_GetMusicItemCompleted.removeCallbacks(getLoadNowPlayingView);
				handler_GetMusicItemCompleted.postDelayed(getLoadNowPlayingView, 0);
			}
		}).start();
		
	}
	
	/**
	 * Loads 129 dp square art off the main thread. Locations "0" and "1" go through the URL-based
	 * bitmap loader, and all others through the content-resolver album-art query. A null bitmap
	 * leaves the placeholder in place.
	 */
	private void loadNowPlayingICON(final MusicItem item) {
		new Thread(new Runnable() {
			public void run() {
				ContentResolver mContentResolver = mContext.getContentResolver();
				Bitmap bitmap;
				int imgSize = Dimension.dip2px(mContext, 129);
				if (item.getLocation().equals("0") ||
					item.getLocation().equals("1")) {
						bitmap = BitmapUtil.getUrlBitmap(mContext, item.getAlbumArtPath(), imgSize, imgSize, false);
				} else {				
					bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(), imgSize);
				}
				if (bitmap != null) {
					final Bitmap icon = bitmap;
					handler_UpdateNowPlaying.post(new Runnable() {
						public void run() {
					// Cache edits happen on the main thread. Example: after 150 inserts mNo is
					// 150. The next insert sees size + 1 = 151 > 150, wraps mNo to 0, evicts the
					// key in slot 0, stores the new key there, and leaves mNo at 1.
					if (mIcons.size() + 1 > 150) {
						if (mNo >= 150) { mNo = 0; }
						mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
						mIconsNo.remove(String.valueOf(mNo));
					}
					mIcons.put(item.getMD5(), icon);
					mIconsNo.put(String.valueOf(mNo++), item.getMD5());
						}
					});
					
					// Posted 100 ms after the insert runnable on the same Handler, so the bitmap
					// is in the cache when updateNowPlaying reads it.
					handler_UpdateNowPlaying.removeCallbacks(updateNowPlaying);
					handler_UpdateNowPlaying.postDelayed(updateNowPlaying, 100);
				}
			}
		}).start();
	}
	
	private void unRegisterReceiver() {
		// The null check and reset keep a second pause from unregistering the same receiver twice.
		if (receiver1 != null) {
			mContext.unregisterReceiver(receiver1);
			receiver1 = null;
		}
	}
	
	/**
	 * A new popup is built on every call and stored in the shared MusicUtil field, which onDown
	 * and the options button check. The view is measured first so its size can set the offsets.
	 */
	public void showOptionMenu(boolean isMenuKey) {		
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_main_s1, null);
		
		tvOption1 = (TextView) popupView.findViewById(R.id.tvOption1);
		tvOption2 = (TextView) popupView.findViewById(R.id.tvOption2);
		tvOption3 = (TextView) popupView.findViewById(R.id.tvOption3);
		
		tvOption1.setOnClickListener(onClick_Handler);
		tvOption2.setOnClickListener(onClick_Handler);
		tvOption3.setOnClickListener(onClick_Handler);
		
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		MusicUtil.pwOptionMenuMain = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both offsets raise the menu by its height plus 55 dp above the button. Example at
		// density 1 with a 480 px screen and a 200 px wide menu: the menu-key case shifts x by
		// −(280/2) − 200 + 50 = −290, and the button case by −200 + 45 = −155.
		if (isMenuKey) {
			MusicUtil.pwOptionMenuMain.showAsDropDown(imgbtnOption, (-((Dimension.displayWidth - popupView.getMeasuredWidth()) / 2)) - popupView.getMeasuredWidth() + Dimension.dip2px(mContext, 50), -popupView.getMeasuredHeight() - Dimension.dip2px(mContext, 55));
		} else {
			MusicUtil.pwOptionMenuMain.showAsDropDown(imgbtnOption, (-popupView.getMeasuredWidth()) + Dimension.dip2px(mContext, 45), -popupView.getMeasuredHeight() - Dimension.dip2px(mContext, 55));
		}
	}
	
	public void closeOptionMenu() {
		if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
			MusicUtil.pwOptionMenuMain.dismiss();
		}
	}
	
	/**
	 * Shows the progress dialog, then collects every song of the current tab on a worker thread.
	 * Tab 3, and any case where the child is missing, falls through to the songs-activity cast. If
	 * songs were found, repeat is set to 0 and shuffle to false in "PREF_AUDIO" before playback
	 * starts.
	 */
	public void playAll() {	
		showDialog(FileManager.DIALOG_PROGRESS);

		playAllThread = new Thread(new Runnable() {
			public void run() {
				try {
					if (!playAllThread.isInterrupted()) {
						MusicUtil.IsPlayAll = true;
						
						if (songList != null) {
							// The previous list is emptied before a fresh one replaces it.
							songList.removeAll(songList);
						}
						songList = new ArrayList<MusicItem>();
						checkNowStatus();
						if (MusicUtil.nowCurrentTab == 0 && MusicUtil.nowCurrentAct != null) {
							MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;						
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 1 && MusicUtil.nowCurrentAct != null) {
							MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 2 && MusicUtil.nowCurrentAct != null) {
							MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 4 && MusicUtil.nowCurrentAct != null) {
							MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 5 && MusicUtil.nowCurrentAct != null) {
							MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else {
							MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						}
						
						if (MusicUtil.IsPlayAll && songList.size() > 0) {
							SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
							settings
								.edit()
								.putInt("PREF_AUDIO_REPEAT", 0)
								.putBoolean("PREF_AUDIO_SHUFFLE", false)
								.commit();	
						}
					} 
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					// The follow-up is posted only if IsPlayAll is still true. Cancelling the
					// progress dialog clears it, so a cancelled load never opens the player.
					if (MusicUtil.IsPlayAll) {
						handler_UpdateSongList.removeCallbacks(updateSongList);
						handler_UpdateSongList.postDelayed(updateSongList, 0);
					}
				}
			}
		});
		
		playAllThread.start();
	}
	
	/**
	 * Works like playAll except that it sets IsShuffleAll and saves shuffle as true.
	 */
	public void shuffleAll() {	
		showDialog(FileManager.DIALOG_PROGRESS);
		
		
		shuffleAllThread = new Thread(new Runnable() {
			public void run() {
				try {
					if (!shuffleAllThread.isInterrupted()) {
						MusicUtil.IsShuffleAll = true;
						
						if (songList != null) {
							songList.removeAll(songList);
						}
						songList = new ArrayList<MusicItem>();
						checkNowStatus();
						if (MusicUtil.nowCurrentTab == 0 && MusicUtil.nowCurrentAct != null) {
							MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;						
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 1 && MusicUtil.nowCurrentAct != null) {
							MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 2 && MusicUtil.nowCurrentAct != null) {
							MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 4 && MusicUtil.nowCurrentAct != null) {
							MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else if (MusicUtil.nowCurrentTab == 5 && MusicUtil.nowCurrentAct != null) {
							MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						} else {
							MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
							songList = Act.getAllSong();
						}
						
						if (MusicUtil.IsShuffleAll && songList.size() > 0) {
							SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
							settings
								.edit()
								.putInt("PREF_AUDIO_REPEAT", 0)
								.putBoolean("PREF_AUDIO_SHUFFLE", true)
								.commit();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					if (MusicUtil.IsShuffleAll) {
						handler_UpdateSongList.removeCallbacks(updateSongList);
						handler_UpdateSongList.postDelayed(updateSongList, 0);
					}
				}
			}
		});
		
		shuffleAllThread.start();
	}
	
	/**
	 * Runs on the main thread after either loader. The songs tab starts playback through its own
	 * database path. Other tabs pass songList to the player. An empty result clears both flags and
	 * shows a toast instead.
	 */
	private Runnable updateSongList = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			
			if (songList.size() > 0) {
				checkNowStatus();
				if (MusicUtil.nowCurrentTab == 3 && MusicUtil.nowCurrentAct != null) {
					MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;						
					Act.gotoPlayScreenDB(mContext, true, 0);
				} else {
					localyticsSession.tagScreen("Individual Song");
					MusicUtil.gotoPlayScreen(mContext, true, 0, songList);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
			} else {
				MusicUtil.IsPlayAll = false;
				MusicUtil.IsShuffleAll = false;
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.music_no_file_for_action));
			}
		}
	};
	
	/**
	 * Runs on every showDialog, after the dialog has been created once, and rebinds the share and
	 * add-to lists to the menus built most recently.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {			
		switch (id) {		
		case FileManager.DIALOG_SHARE:
			prepareDialog_Share();
			break;
		case FileManager.DIALOG_ADDTO:
			prepareDialog_AddTo();
			break;
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Each id's dialog is created on its first show. The handlers here call removeDialog after
	 * use, so the next show creates it again and looks up its views afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {		
		Dialog dialog;

		switch (id) {	
		case FileManager.DIALOG_PROGRESS:
			dialog = createDialog_Progress();
			break;
		case FileManager.DIALOG_DELETE:
			dialog = createDialog_Delete();
			break;
		case FileManager.DIALOG_COPY:
			dialog = createDialog_Copy();
			break;
		case FileManager.DIALOG_SHARE:
			dialog = createDialog_Share();
			break;
		case FileManager.DIALOG_ADDTO:
			dialog = createDialog_AddTo();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	public void showProgressDialog() {
		showDialog(FileManager.DIALOG_PROGRESS);
	}

	/**
	 * While play-all or shuffle-all is running, the progress dialog belongs to it and is only
	 * removed by updateSongList.
	 */
	public void closeProgressDialog() {
		if (!MusicUtil.IsPlayAll && !MusicUtil.IsShuffleAll) {
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	}
	
	private DialogInterface.OnCancelListener dialogProgress_cancelHandler = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll) {
				stopBackgroundLoading();
				MusicUtil.IsPlayAll = false;
				MusicUtil.IsShuffleAll = false;
			}
		}
	};
	
	private Dialog createDialog_Progress (){
		final Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		
		dialogProgress.setContentView(R.layout.progress_dialog);
		dialogProgress.setOnCancelListener(dialogProgress_cancelHandler);

		return dialogProgress;
	}
	
	/**
	 * txtCancel and txtOK are shared by the delete and copy dialogs. Each create reassigns them,
	 * so the click handlers highlight the views of the dialog created last.
	 */
	private Dialog createDialog_Delete (){
		localyticsSession.tagScreen("Delete Prompt");
		
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);

		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}
	
	private Dialog createDialog_Copy (){
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);

		dialogDelete.setContentView(R.layout.upload_dialog_copy);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);

		return dialogDelete;
	}
	
	private Dialog createDialog_Share (){
		localyticsSession.tagScreen("Share Menu");

		Dialog dialogShare = new Dialog(mContext, R.style.dialog);

		dialogShare.setContentView(R.layout.upload_dialog_share);

		listShare = (ListView)dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);

		return dialogShare;
	}
	
	/**
	 * listShare exists only after createDialog_Share has run, which showDialog guarantees before
	 * it calls onPrepareDialog.
	 */
	private void prepareDialog_Share (){

		listShare.setAdapter(new ShareMenuAdapter(mContext,mShareToMenu));

	}
	
	private Dialog createDialog_AddTo (){
		localyticsSession.tagScreen("Add Menu");
		
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);

		dialogAddTo.setContentView(R.layout.upload_dialog_addto);

		txtAddToTitle = (TextView)dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView)dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);

		return dialogAddTo;
	}
	
	private void prepareDialog_AddTo (){

		// With more than one target the plural title is used, otherwise the single-target title.
		if(mAddToMenu.size() > 1){
			txtAddToTitle.setText(R.string.upload_dialog_title);
		}else{
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));

	}
	
	/**
	 * Works as a toggle. If either bar is showing, both are dismissed. Otherwise the other popups
	 * are closed and two 50 dp bars are built: the top one (back, select all, selection count)
	 * dropped 48 dp up over the tab strip, and the bottom one (add-to, share, delete) at the
	 * bottom of the screen. Selection mode is then switched on.
	 */
	public void showUploadMenu() {
		if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) || (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) {
			MusicUtil.popupWindowUploadTop.dismiss();
			MusicUtil.popupWindowUploadBottom.dismiss();
		} else {
			MusicUtil.closeAllPopupMenu();
			
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			
			View popupViewTop = mInflater.inflate(R.layout.mvp_upload_menu_top, null);
			MusicUtil.popupWindowUploadTop = new PopupWindow(popupViewTop, LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			
			LinearLayout llayout_uploadLeftback = (LinearLayout) popupViewTop.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton) popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txt_SelectCount = (TextView) popupViewTop.findViewById(R.id.txt_uploadTitle);
			
			View popupViewBottom = mInflater.inflate(R.layout.mvp_upload_menu_bottom, null);
			MusicUtil.popupWindowUploadBottom = new PopupWindow(popupViewBottom, LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			
			ImageButton imgbtnAddTo = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Delete);
			
			llayout_uploadLeftback.setOnClickListener(onClick_Handler);
			imgbtnSelectAll.setOnClickListener(onClick_Handler);
			imgbtnAddTo.setOnClickListener(onClick_Handler);
			imgbtnShare.setOnClickListener(onClick_Handler);
			imgbtnDelete.setOnClickListener(onClick_Handler);
			
			checkNowStatus();
			// The add-to icon shows upload on the playlists tab. On other tabs it shows download
			// when browsing the drive and upload when browsing the phone.
			if (MusicUtil.nowCurrentTab == 4 && MusicUtil.nowCurrentAct != null) {
				imgbtnAddTo.setImageResource(R.drawable.sandisk_upload);
			} else {
				if (deviceID == 0) {
					imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
				} else {
					imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
				}
			}
			
			MusicUtil.popupWindowUploadTop.showAsDropDown(tabHScroll, 0, -Dimension.dip2px(mContext, 48));
			MusicUtil.popupWindowUploadBottom.showAtLocation((View) findViewById(R.id.imgbtnUpload), Gravity.BOTTOM, 0, 0);
			MusicUtil.setIsUpload(true);
		}
	}
	
	public void setSegmentText(boolean enable) {
		if (enable) {
			lly_Switch.setVisibility(LinearLayout.VISIBLE);
			lly_Switch.setEnabled(true);
		} else {
			lly_Switch.setVisibility(LinearLayout.INVISIBLE);
			lly_Switch.setEnabled(false);
		}
	}
	
	/**
	 * Takes a snapshot into static fields that the child tabs and the job helpers read. It is also
	 * called from worker threads, and later steps such as setShareList and deleteFile rely on the
	 * latest snapshot.
	 */
	public void checkNowStatus() {
		MusicUtil.nowCurrentAct = getLocalActivityManager().getCurrentActivity();
		MusicUtil.nowCurrentTab = getTabHost().getCurrentTab();
		MusicUtil.nowDeviceID = deviceID;
	}
	
	public void refreshList() {
		MusicUtil.closeAllPopupMenu();
		MusicUtil.setIsUpload(false);
	}
	
	/**
	 * Loads the artists or genres child list off the main thread. The finally block posts
	 * updateCList even after an exception, so the progress dialog is always removed and the upload
	 * menu still opens.
	 */
	public void getCList() {
		showDialog(FileManager.DIALOG_PROGRESS);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					checkNowStatus();
					if (MusicUtil.nowCurrentTab == 1 && MusicUtil.nowCurrentAct != null) {
						MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
						Act.getChildList();
					} else if (MusicUtil.nowCurrentTab == 5 && MusicUtil.nowCurrentAct != null) {
						MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
						Act.getChildList();
					} 
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					handler_UpdateCList.removeCallbacks(updateCList);
					handler_UpdateCList.postDelayed(updateCList, 0);
				}
			}
		}).start();		
	}
	
	private Runnable updateCList = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showUploadMenu();
		}
	};
	
	/**
	 * The count view exists only after the upload menu has been built once, so earlier calls do
	 * nothing. Zero shows the prompt text. A count of exactly 2 tags the multi-select screen, so
	 * reaching two selections tags it once and going on to three does not.
	 */
	public void setUploadSelectCount(int uploadSelectCount) {
		if(txt_SelectCount != null){
			if(uploadSelectCount == 0){
				txt_SelectCount.setText(R.string.upload_top_bar_selectitems);
			} else{
				
				if (uploadSelectCount == 2) {
					localyticsSession.tagScreen("Select Multiple (Music)");
				}
				
				String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
				txt_SelectCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allfiles_files_l)));
			}
		}
	}

	/**
	 * Returns true, and shows a toast, when nothing is selected. Callers go ahead only when it
	 * returns false.
	 */
	public boolean checkUnselect() {
		boolean unselectFlag = MusicUtil.checkUnselect();
		if (unselectFlag) {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}
		return unselectFlag;
	}
	
	/**
	 * Off the main thread, the selected items are registered with FileManager, as an item list
	 * when MusicUtil can build one and otherwise as the query data and its type. The possible
	 * targets are then built: -1 on the playlists tab, otherwise the current device. An empty
	 * target list shows a toast in place of the menu.
	 */
	private void setAddToList() {	
		if (!checkUnselect()) {
			showProgressDialog();
			
			new Thread(new Runnable() {
				public void run() {
					
					@SuppressWarnings("unused")
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
					
					UploadAddToUtil.menuInitialize();
					addToList = MusicUtil.addToList();
					
					if (addToList != null) {
						FileManager.AddTo(mContext, addToList);
					} else {
						FileManager.AddTo(mContext, MusicUtil.transferQueryDataType(),MusicUtil.transferQueryData());
					}
					
					checkNowStatus();
					
					if (MusicUtil.nowCurrentTab == 4 && MusicUtil.nowCurrentAct != null) {
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, -1);						
					} else {
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, deviceID);						
					}
					
					if( mAddToMenu.size() > 0){
						handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
						handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
					}else{
						handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
						handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
					}
				}
			}).start();
		}

	}
	
	private Runnable showAddToMenuFail = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			String strTotal = mContext.getString(R.string.upload_no_target);
			
			// The phone side reports that it has no upload target, and the drive side that it has
			// no download target.
			if (deviceID == 1) {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};
	
	private Runnable showAddToMenu = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};
	
	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The chosen target becomes the paste destination. The task is built from the item
			// list if there is one, else from the query data, and if neither is set nothing
			// starts.
			removeDialog(FileManager.DIALOG_ADDTO);
			
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			
			AddToAsyncTask addToTask = null;
            	
            ArrayList<CopyItem> addToSourceList = FileManager.getAddToList();
            
            @SuppressWarnings("unchecked")
			ProviderQueryData<MusicItem> addToSourceQueryData = FileManager.getAddToQueryData();

            if (addToSourceList != null){
            	addToTask = new AddToAsyncTask(mContext, addToSourceList);
            }else{
            	if(addToSourceQueryData != null){
            		addToTask = new AddToAsyncTask(mContext, FileManager.getAddToQuerySourceType(), addToSourceQueryData);
            	}
            }
            	
            if (addToTask != null){
            	
            	// The add-to task's dialog is recorded so onResume can show it again while the
            	// task runs.
            	isRunDialog = true;
            	mNowDialog = addToTask.getDialog();
            	
				// Before Honeycomb, execute() already runs tasks in parallel. From Honeycomb on,
				// execute() runs tasks one after another, so the thread-pool executor is named to
				// keep this task from waiting behind others.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					addToTask.execute();
				} else {
					addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
            	
            }
            
		}
	};
	
	/**
	 * Full free space shows only the not-enough-space alert. Otherwise the message reads as
	 * addToCount of totalCount copied. Either way selection mode ends and the current tab is
	 * refreshed once media scanning settles.
	 */
	public void addToComplete(int totalCount,int addToCount,boolean isFreeSpaceFull) {
		
		if(isFreeSpaceFull){
			DialogAlert.showNimbusEvent("", getResources().getString(com.valtalix.scotti.R.string.not_enough_space));
		}else{
			Apptentive.engage(this, "transfer_completed");
			
			String sTitle = "";
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);
			
			switch (FileManager.getAddToCase()){
			default:
				break;
			}
		}
		MusicUtil.unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		MusicUtil.setIsUpload(false);
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	/**
	 * Off the main thread, the share URIs are reset and split into two lists. The playlists tab
	 * fills both. Drive tabs need a download first, and phone tabs share local URIs directly. It
	 * uses the tab and device from the last checkNowStatus, taken when the upload menu opened. If
	 * both lists are empty, the fail toast is shown.
	 */
	private void setShareList() {	
		if (!checkUnselect()) {
			showProgressDialog();
			
			new Thread(new Runnable() {
				public void run() {
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();
					
					if (MusicUtil.nowCurrentTab == 4) {
						shareDownload.addAll(MusicUtil.getDownloadList());
						UploadShareToUtil.mShareToUris.addAll(MusicUtil.getSelectUri());
					} else {
						if (MusicUtil.nowDeviceID == 0) {
							shareDownload.addAll(MusicUtil.getDownloadList());
						} else {
							UploadShareToUtil.mShareToUris.addAll(MusicUtil.getSelectUri());
						}
					}
					
					if (UploadShareToUtil.mShareToUris.size() < 1 && shareDownload.size() < 1) {
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					} else {
						// The download list is registered with FileManager even when empty, so the
						// menu click can tell afterwards whether a download must come before the
						// share.
						FileManager.Download(mContext, shareDownload);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						
						handler_ShowShareMenu.removeCallbacks(showShareMenu);
						handler_ShowShareMenu.postDelayed(showShareMenu, 0);
						
					}
					
				}
			}).start();
		}
	}
	
	private Runnable showShareFail = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_share_item_fail));
		}
	};
	
	private Runnable showShareMenu = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			showDialog(FileManager.DIALOG_SHARE);
		}
	};
	
	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			
			mShareItem = mShareToMenu.get(position);
			
			// Only when the last entry carries the copy title does the copy path run. Any other
			// entry shares, after downloading first if FileManager still holds files to download.
			if (position == mShareToMenu.size() - 1 && mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyPath();
			} else {
				if (FileManager.getDownloadList().size() > 0) {
					handler_ShowShareMenu.removeCallbacks(downloadFiles);
					handler_ShowShareMenu.postDelayed(downloadFiles, 0);
				} else {
					handler_ShowShareMenu.removeCallbacks(openAPP);
					handler_ShowShareMenu.postDelayed(openAPP, 0);
				}
				
			}
		}
	};
	
	/**
	 * The share cache folder under external storage is deleted and recreated, so only files from
	 * this download end up in it. downloadComplete later scans that folder for URIs. Without
	 * writable storage the user is asked to insert a card.
	 */
	@SuppressLint("NewApi")
	private Runnable downloadFiles = new Runnable() {
		@Override
		public void run() {
  			if (FileManager.mExternalStorageWriteable) {
  				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
				
				isRunDialog = false;	
	  			
	  			DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
	            
	            mNowDialog = downloadTask.getDialog();
	            
	            if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
	            	downloadTask.execute();
	            }else{
	            	downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
			}
		}
	};
	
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
	 * ACTION_SEND takes a single stream, so only the first URI is attached. Any other action gets
	 * the whole list. Either way the list needs at least one URI.
	 */
	private Runnable openAPP = new Runnable() {
	    @Override
	    public void run() {
	    	if (mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)) {
	    		mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
	    	} else {
	    		mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
	    	}
	    	
	    	startActivityForResult(mShareItem.mAppIntent, SHARE_APP);
	    }
	};
	
	/**
	 * URIs for the files downloaded into the share cache folder are added to any local ones. If
	 * the combined list is still empty, the fail toast is shown in place of the share.
	 */
	@SuppressWarnings("unchecked")
	public void downloadComplete() {
		File file  = new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(file));
		isRunDialog = false;
		if (UploadShareToUtil.mShareToUris.size() < 1) {
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		} else {
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}
	
	public void cancelDownload() {
		isRunDialog = false;
		MusicUtil.unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		MusicUtil.setIsUpload(false);
	}
	
	/**
	 * Registers the selection with FileManager, as an item list or as query data; in the query
	 * case the provider's list for that source type is also cloned into its music copy list. The
	 * follow-up only ends selection mode and shows the count, and the copy dialog's OK handler
	 * builds a CopyAsyncTask from what FileManager holds.
	 */
	private void setCopyPath() {	
		if (!checkUnselect()) {
			new Thread(new Runnable() {  
				public void run() {
					@SuppressWarnings("unused")
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					copyList = MusicUtil.getCopyList();
					
					if (copyList != null) {
						FileManager.Copy(mContext, copyList, false, 0);
					} else {
						ProviderQueryData<MusicItem> copyQueryData = MusicUtil.transferQueryData();
						int sourceType = MusicUtil.transferQueryDataType();
						FileManager.Copy(mContext, sourceType, copyQueryData, false, 0);
						
						DataListProvider mDataListProvider = ((GlobalVariable)mContext.getApplicationContext()).mDataProvider;
						mDataListProvider.CloneListToMusicCopy(sourceType);
					}
					
					handler_CopyComplete.removeCallbacks(copyComplete);
					handler_CopyComplete.postDelayed(copyComplete, 0);
				}
			}).start();
		}
	}
	
	private Runnable copyComplete = new Runnable() {
		@Override
		public void run() {
			MusicUtil.unselectAllItems();
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), FileManager.getTotalCopyCount());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};
	
	private void showDeleteDialog() {	
		if (!checkUnselect()) {
			showDialog(FileManager.DIALOG_DELETE);
		}
	}
	
	/**
	 * The delete type comes from the tab in the last snapshot: 0 recent, 4 playlist, any other tab
	 * a file delete. The items are registered with FileManager off the main thread, and
	 * deleteStart then runs on the main thread to start the task.
	 */
	private void deleteFile() {
		new Thread(new Runnable() {  
			public void run() { 
				int deleteType;
				
				if (MusicUtil.nowCurrentTab == 0) {
					deleteType = NimbusConstants.DELETE_TYPE_RECENT;
				} else if (MusicUtil.nowCurrentTab == 4) {
					deleteType = NimbusConstants.DELETE_TYPE_PLAYLIST;
				} else {
					deleteType = NimbusConstants.DELETE_TYPE_FILE;
				}
				
				if (deleteType == NimbusConstants.DELETE_TYPE_PLAYLIST) {
					@SuppressWarnings("unused")
					ArrayList<PlaylistItem> deleteList = new ArrayList<PlaylistItem>();
					deleteList = MusicUtil.getDeleteList_Playlist();
					FileManager.Delete_Playlist(mContext, deleteList, deleteType, 0);
				} else {
					@SuppressWarnings("unused")
					ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
					deleteList = MusicUtil.getDeleteList();
					
					if (deleteList != null) {
						FileManager.Delete(mContext, deleteList, deleteType, 0);
					} else {
						ProviderQueryData<MusicItem> deleteQueryData = MusicUtil.transferQueryData();
						int sourceType = MusicUtil.transferQueryDataType();
						
						FileManager.Delete(mContext, sourceType, deleteQueryData, deleteType, 0);
					}
				}
				
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}
	
	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	private Runnable deleteStart = new Runnable() {
		@Override
		public void run() {
			
			// The type is read back from FileManager, not from deleteFile's local. Playlists use
			// their own task. Other types use the item list when present, else the query data.
			if (FileManager.getDeleteType() == NimbusConstants.DELETE_TYPE_PLAYLIST) {
				isRunDialog = false;
				
				DeletePlaylistAsyncTask deleteTask = new DeletePlaylistAsyncTask(mContext, FileManager.getDeleteList_Playlist());
				mNowDialog = deleteTask.getDialog();
	            
	            if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
	            	deleteTask.execute();
	            }else{
	            	deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
			} else {
				DeleteAsyncTask deleteTask;
				
				if (FileManager.getDeleteList() != null) {
					deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
				} else {
					deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteQuerySourceType(), FileManager.getDeleteQueryData());
				}
				
				isRunDialog = false;
				
				mNowDialog = deleteTask.getDialog();
	            
	            if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
	            	deleteTask.execute();
	            }else{
	            	deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
			}
		}
	};
	
	/**
	 * Waits for media scanning: while MediaScannerUtil.nowScanCount is 1 or more it polls every
	 * second. Example: a count of 2 keeps reposting until it drops below 1. A negative count is
	 * reset to 0, then the current child list refreshes for its tab.
	 */
	private Runnable uploadCompleteUpdateList = new Runnable() {
		@Override
		public void run() {
			
			if (MediaScannerUtil.nowScanCount < 1) {
				MediaScannerUtil.nowScanCount = 0;
				
				if (MusicUtil.nowCurrentAct != null) {
					if (MusicUtil.nowCurrentTab == 0) {
						MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
						Act.refreshList();
					} else if (MusicUtil.nowCurrentTab == 1) {
						MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
						Act.refreshList();
					} else if (MusicUtil.nowCurrentTab == 2) {
						MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
						Act.refreshList();
					} else if (MusicUtil.nowCurrentTab == 3) {
						MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
						Act.refreshList();
					} else if (MusicUtil.nowCurrentTab == 4) {
						MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
						Act.refreshList();
					} else if (MusicUtil.nowCurrentTab == 5) {
						MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
						Act.refreshList();	
					}
				}
				
			} else {
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};
	
	@SuppressLint("NewApi")
	public void deleteComplete() {
		MusicUtil.unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		MusicUtil.setIsUpload(false);
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	/**
	 * The same completion as deleteComplete(), plus a summary alert reading addToCount of
	 * totalCount deleted.
	 */
	public void deleteComplete(int totalCount,int addToCount) {
		String sTitle = "";
		String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);
		
		MusicUtil.unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		MusicUtil.setIsUpload(false);
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	/**
	 * Posted from onResume after mNowDialog was dismissed, and only while isRunDialog is true.
	 */
	private Runnable ReShowDialog = new Runnable() {
		@Override
		public void run() {
			mNowDialog.show();
		}
	};
	
	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(-14520175);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// The delete work starts before the confirm dialog is removed. It runs on its own
				// thread, so removing the dialog does not wait for it.
				deleteFile();
				txtOK.setBackgroundColor(-14520175);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}
	};
		
	private View.OnClickListener dialogCopyTXT_clickHandler = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(-14520175);
				removeDialog(FileManager.DIALOG_COPY);
				break;
			case R.id.txtOK:
				txtOK.setBackgroundColor(-14520175);
				removeDialog(FileManager.DIALOG_COPY);
				
				CopyAsyncTask pasteTask = null;
	            
	            ArrayList<CopyItem> copySourceList = FileManager.getCopyList();
	            
	            @SuppressWarnings("unchecked")
				ProviderQueryData<MusicItem> copyQueryData = FileManager.getCopyQueryData();

	            if (copySourceList != null){
	            	pasteTask = new CopyAsyncTask(mContext, copySourceList);
	            }else{
	            	if(copyQueryData != null){
	            		pasteTask = new CopyAsyncTask(mContext, FileManager.getCopyQuerySourceType(), copyQueryData);
	            	}
	            }
	            	
	            // A null task means FileManager held neither a copy list nor copy query data, and
	            // the OK press only closes the dialog.
	            if (pasteTask != null){
	            	
	            	isRunDialog = true;
	            	mNowDialog = pasteTask.getDialog();
	            	
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						pasteTask.execute();
					} else {
						pasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
	            	
	            }
				break;
			}
		}
	};
	
	/**
	 * Returning false keeps the system options menu from appearing. The menu key toggles the
	 * custom popup instead, centred through showOptionMenu(true).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
			MusicUtil.pwOptionMenuMain.dismiss();
		} else {
			showOptionMenu(true);
		}
		
		return false;
	}
}
