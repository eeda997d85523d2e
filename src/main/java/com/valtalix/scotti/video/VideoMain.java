/*
 * Hosts a two-tab video browser, with the tabs running VideoTitles and VideoGallery as child
 * activities, and a switch between the remote device list (nowDeviceID 0) and the phone's own list
 * (nowDeviceID 1). Most shared state lives in static fields of VideoUtil: current tab, device,
 * popup windows and list-loading flags. That state is saved to preferences in onPause and restored
 * in onResume. Multi-select actions (add to, share, copy, delete) and the single-item open-with
 * flow gather their data on plain threads, then post Runnables to main-thread Handlers. Async
 * tasks report back through the public callbacks addToComplete, downloadComplete, deleteComplete
 * and downloadDocumentComplete. A now-playing bar is driven by "AudioIsPlaying" broadcasts.
 */
package com.valtalix.scotti.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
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
import com.valtalix.scotti.adapter.VideoOpenInAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.OpenDocumentItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.DownloadDocumentAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.OpenDocumentUtil;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own gesture listener: findView passes it to the GestureDetector, and the
 * onDown and onFling overrides below both close popups and switch tabs on swipes.
 */
public class VideoMain extends TabActivity implements GestureDetector.OnGestureListener{
	private static final String TAG = VideoMain.class.getSimpleName();
	/**
	 * Assigned to this in findView, so it is null only before onCreate reaches findView.
	 */
	private Context mContext = null;

	private TabHost tabHost;
    private HorizontalScrollView tabHScroll;
	/**
	 * Placeholder width, replaced in initialize before setupTabs reads it: for example, a 1080 px
	 * wide display with dip2px(2) returning 6 gives (1080 - 6) / 2 = 537 px per tab.
	 */
	private int tabWidth = 240;
    /**
     * Divides the screen width between tabs and bounds gotoNextTab; setupTabs indexes tabClasses
     * by the string-array position, so that array must not be longer than tabClasses.
     */
    private static final int TAB_COLUMN_COUNT = 2;
    private String[] tabStrings;
	/**
	 * Parallel to R.array.video_tabstrings: entry i is the activity launched as the content of tab
	 * i.
	 */
	private Class<?>[] tabClasses = new Class<?>[]{
			VideoTitles.class,
			VideoGallery.class
	};
	private GestureDetector gestureScanner;
	private long startTime;
	
	
	/**
	 * Gate for refreshing the now-playing icon and texts; reopened whenever a broadcast carries a
	 * track with a different path.
	 */
	private boolean isUpdateNowPlayingICON = true;
	/**
	 * Counts fallback-thumbnail renders; setNowPlayingView closes the gate once this passes 5.
	 */
	private int getNowPlayingICONCount = 0;
    private LinearLayout llayoutNowPlaying;
    private ImageView imgNowplaying;
    private TextView txtSongName;
    private TextView txtArtistName;

	private Button img_nimbus;
	private Button img_mobile;
	
	/**
	 * Rebuilt on a worker thread in setAddToList, then bound to the list by prepareDialog_AddTo
	 * when the dialog is shown.
	 */
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();		
	
	private int savedTabIndex;
	
	/**
	 * Chooses what the delete dialog's OK button removes: true deletes the whole multi-selection
	 * (deleteList), false deletes only selectVideo (deleteItem).
	 */
	private boolean isUploadDelete = false;
	/**
	 * All these Handlers are created with the activity on the main thread. Worker threads post
	 * Runnables to them so that dialogs, toasts and views are touched only from the UI thread.
	 */
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();	
	private Handler handler_ShowOpenDocumentMenu = new Handler();	
	
	/**
	 * Dialog of the most recently started async task (download, add-to or delete); onResume
	 * re-shows it while isRunDialog is set.
	 */
	private Dialog mNowDialog;
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	private boolean IsAudioPlaying = false;
	private MusicItem nowPlayingMusicItem = new MusicItem();
	/**
	 * True from the start of an async task until its completion or cancel callback; tells onResume
	 * to restore mNowDialog.
	 */
	private boolean isRunDialog = false;
	private Handler handler_ShowNowDialog = new Handler();
    private ShareMenuItem mShareItem;
    private ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();
    private OpenDocumentItem mDocumentItem;
    private Uri uriDocument;
    private VideoItem selectVideo;
    private LocalyticsSession localyticsSession;
    
	/**
	 * When the external share app returns, the selection and popups are cleared so the list leaves
	 * multi-select mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){				
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {            
            	case FileManager.REQUEST_CODE_SHARE_APP:
            		VideoUtil.unselectAllItems();
        	    	VideoUtil.closeAllPopupMenu();
                    break;     
            default:
            	
            	break;
        }
	}
	
	/**
	 * Posted one second after onResume dismisses mNowDialog, so the task's dialog reappears once
	 * the activity is back in front.
	 */
	private Runnable ReShowDialog = new Runnable() {
		public void run() {
			mNowDialog.show();
		}};
		
    /**
     * Order matters: findView sets mContext and binds the views that setListener needs. initialize
     * computes tabWidth before setupTabs sizes the indicators. localyticsSession is created here
     * because setSwitchChange, called from onResume, tags screens on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
		setContentView(R.layout.video_main);
        findView();
		setListener();
		initialize();
		setupTabs();
    	localyticsSession = new LocalyticsSession(this.getApplicationContext());
    	localyticsSession.open(LocalyticsConstants.getCustomDimension());
    	localyticsSession.tagScreen("VideoMain");	    	
	    // The customer id is only set when a device connection is flagged, using that device's MAC
	    // address.
	    if(NimbusAPI.mNimbusConnectFlag) localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();
    }
    
    /**
     * While a discovery refresh is running, the activity closes instead of resuming; otherwise it
     * starts device events, registers the now-playing receiver and restores tab and device from
     * preferences. The analytics session is reopened in both cases.
     */
    @Override
    protected void onResume() {
        super.onResume();      
        if (DiscoveryUtil.isRunRefresh()) {
    		closeActivity();
        } else {
		    ((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();
    		DialogAlert.setContext(mContext);
    		DiscoveryUtil.setContext(mContext);
    		registerReceiver();
			restorePreferences();

        	// removeCallbacks before postDelayed keeps repeated resumes from queuing more than one
        	// re-show.
        	if(isRunDialog){
				mNowDialog.dismiss();
				handler_ShowNowDialog.removeCallbacks(ReShowDialog);
				handler_ShowNowDialog.postDelayed(ReShowDialog, 1000);
			}        	
		}
    	localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}    
    
    /**
     * Saves tab and device before the receiver is dropped, so the next onResume restores the same
     * view; also stops the videos summary timer that setSwitchChange starts for device 0.
     */
    @Override
    protected void onPause() {
		super.onPause();        	
    	((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
    	storePreferences();
    	unregisterReceiver();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        LocalyticsConstants.VIDEOS_SUMMARY_VALUE.stopTimer();
    	localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * A new receiver object is registered on each resume and released in onPause, so there is at
     * most one active registration.
     */
    private void registerReceiver() {
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();		
        IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
    }
    
    private void unregisterReceiver() {
    	// onResume skips registerReceiver while a discovery refresh runs, so the field may be null.
    	// Unregistering a receiver that was never registered throws IllegalArgumentException.
    	if(mReceiverAudioIsPlaying != null){
    		mContext.unregisterReceiver(mReceiverAudioIsPlaying);
    		mReceiverAudioIsPlaying = null;
    	}
    }                
    
	/**
	 * Shows the now-playing bar while the broadcast reports audio playing and hides it otherwise.
	 * A track with a new path resets the icon gate and retry count before the bar is refreshed.
	 */
	private class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if(IsAudioPlaying){
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if(musicItem != null){
					if(!musicItem.getPath().equals(nowPlayingMusicItem.getPath())){
						isUpdateNowPlayingICON = true;
						getNowPlayingICONCount = 0;
					}
					setNowPlayingView(musicItem);				
				}				
	        	if(llayoutNowPlaying.getVisibility() == View.GONE) llayoutNowPlaying.setVisibility(View.VISIBLE);				
			}else{
	        	if(llayoutNowPlaying.getVisibility() == View.VISIBLE) llayoutNowPlaying.setVisibility(View.GONE);				
			}
		}
	}
	
	/**
	 * Icon lookup order: the in-memory MusicUtil.mIcons cache keyed by MD5, then a private picture
	 * file with that MD5, and otherwise a request to MusicUtil to load it. Until a real bitmap is
	 * found, the thumbnail resource from getThumbGenID is shown. Titles and the stored item are
	 * updated only while the gate is open.
	 */
	private void setNowPlayingView(MusicItem item){
    	if(isUpdateNowPlayingICON){
			Bitmap bitmap = null;
			if(!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(item.getMD5())!=null) bitmap = MusicUtil.mIcons.get(item.getMD5());
			else{
            	if(FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())){
	            	File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());	    			
	    			// Empty files are skipped, and a failed decode leaves bitmap null, so both
	    			// fall through to the thumbnail branch.
	    			if(file!=null && file.length()>0) bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),null);
				}else {
					MusicUtil.loadNowPlayingICON(mContext, item);
				}
            }
			
			if(bitmap != null){
				imgNowplaying.setImageBitmap(bitmap);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A real bitmap closes the gate, so later broadcasts for the same track don't
				// reload it.
				isUpdateNowPlayingICON = false;
			}else{
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), 
						item.getThumbGenID()));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Post-increment compares the old value: renders with counts 0 to 5 keep retrying,
				// and the seventh fallback (count 6 > 5) stops further updates until the track
				// changes.
				if(getNowPlayingICONCount++ > 5) isUpdateNowPlayingICON = false;
			}
			
			txtSongName.setText(item.getTitle());
			txtArtistName.setText(item.getArtist());
			nowPlayingMusicItem = item;
    	}
	}
	
	/**
	 * Missing keys default to 0, which is the first tab and the remote device. setSwitchChange
	 * runs first so the switch buttons and list match the restored device before the tab is
	 * selected.
	 */
	private void restorePreferences(){
		SharedPreferences settings = getSharedPreferences("PREF_VIDEO", Context.MODE_PRIVATE);
		VideoUtil.nowCurrentTab = settings.getInt("PREF_VIDEO_TAB_INDEX", 0);
		savedTabIndex = VideoUtil.nowCurrentTab;
		VideoUtil.nowDeviceID = settings.getInt("PREF_VIDEO_DEVICE", 0);
		setSwitchChange();
		tabHost.setCurrentTab(VideoUtil.nowCurrentTab);
	}
	
	/**
	 * commit writes synchronously, so the values are on disk before onPause continues.
	 */
	private void storePreferences(){
    	SharedPreferences settings = getSharedPreferences("PREF_VIDEO", Context.MODE_PRIVATE);
    	settings.edit().putInt("PREF_VIDEO_DEVICE", VideoUtil.nowDeviceID)
		.putInt("PREF_VIDEO_TAB_INDEX", VideoUtil.nowCurrentTab).commit();
	}
	
    /**
     * Besides binding views, this sets mContext, creates the gesture detector, initialises
     * Dimension values used for every size below, and publishes this activity in
     * VideoUtil.videoMainActivity.
     */
    private void findView(){
    	mContext = this;
    	gestureScanner = new GestureDetector(this);	
    	Dimension.getDimension(mContext);
    	VideoUtil.videoMainActivity = this;
    	
    	tabHost = (TabHost)findViewById(android.R.id.tabhost);		
    	tabHScroll = (HorizontalScrollView)findViewById(R.id.tabscroll);
    	llayoutNowPlaying = (LinearLayout)findViewById(R.id.llayout_NowPlaying);
        imgNowplaying = (ImageView)findViewById(R.id.img_Nowplaying);
        txtSongName = (TextView)findViewById(R.id.txt_SongName);
        txtArtistName = (TextView)findViewById(R.id.txt_ArtistName);
    	img_nimbus = (Button) findViewById(R.id.img_nimbus);
    	img_mobile = (Button) findViewById(R.id.img_mobile);
    	imgbtnUpload = (ImageButton) findViewById(R.id.imgbtnUpload);
    	imgbtnOption = (ImageButton) findViewById(R.id.imgbtnOption);
    }
        
	private void setListener(){
		tabHost.setOnTabChangedListener(tabChange_Handler);
		imgbtnUpload.setOnClickListener(onClick_Handler);
		imgbtnOption.setOnClickListener(onClick_Handler);
        llayoutNowPlaying.setOnClickListener(onClick_Handler);
    	img_nimbus.setOnClickListener(onClick_Handler); 
    	img_mobile.setOnClickListener(onClick_Handler); 	
	}
	
	/**
	 * Marks the lists for a fresh load: the loading flags for both devices are cleared and the
	 * static remote and local video lists are emptied.
	 */
	private void initialize(){
		tabWidth=(Dimension.displayWidth - Dimension.dip2px(mContext, 2))/TAB_COLUMN_COUNT;
		VideoUtil.getVideoListFlag = true;
		VideoUtil.isGetNimbusVideoListFlag = false;
		VideoUtil.isGetMobileVideoListFlag = false;
		VideoUtil.nimbusVideoList.clear();
		VideoUtil.mobileVideoList.clear();
	}	
	
	/**
	 * Builds one custom indicator per tab string: the label is tabWidth wide and 50 dip high, and
	 * the divider is hidden on the last tab only.
	 */
	private void setupTabs() {
        tabHost  = getTabHost();
        tabStrings = getResources().getStringArray(R.array.video_tabstrings);   
		for(int i=0; i< tabStrings.length; i++){
			View tabview = LayoutInflater.from(mContext).inflate(R.layout.allfiles_tabs_bg, null);
			TextView tv = (TextView)tabview.findViewById(R.id.tabsText);
	        tv.setText(tabStrings[i]);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, Dimension.dip2px(mContext, 50), 1.0f);
	        tv.setLayoutParams(params);
	        
			View td = tabview.findViewById(R.id.tabsDivider); 
			if(i == (tabStrings.length-1)) td.setVisibility(View.GONE);	
	        TabHost.TabSpec setContent = tabHost.newTabSpec(tabStrings[i]);
			setContent.setIndicator(tabview)
					  .setContent(new Intent(mContext, tabClasses[i]));
			tabHost.addTab(setContent);
		}	
	}

	/**
	 * Keeps VideoUtil.nowCurrentTab in sync with the TabHost, since swipes and storePreferences
	 * read it. It scrolls the strip to tabWidth*(index-1), e.g. 0 for tab 1 and -tabWidth for tab
	 * 0, and reloads the list for the new tab.
	 */
	private TabHost.OnTabChangeListener tabChange_Handler= new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId){
			VideoUtil.nowCurrentTab = tabHost.getCurrentTab();
			tabHScroll.scrollTo(tabWidth*(VideoUtil.nowCurrentTab-1), 0);
			VideoUtil.updateVideoList();
		}
	};
	
	/**
	 * Every touch passes through the gesture detector first; when onDown or onFling returns true,
	 * the event is not dispatched to the child views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return (gestureScanner!= null && gestureScanner.onTouchEvent(ev))
				? true
				: super.dispatchTouchEvent(ev);	
	}

	@Override
    public boolean onTouchEvent(MotionEvent me){
        return this.gestureScanner.onTouchEvent(me);
    }

    /**
     * A touch while the sort popup or the long-press media popup is open only closes popups and is
     * consumed, so the tap doesn't also hit the list below.
     */
    @Override
    public boolean onDown(MotionEvent e) {
    	boolean isProcessed = false;
    	if((VideoUtil.popupWindowSort != null && VideoUtil.popupWindowSort.isShowing()) 
    	|| (VideoUtil.popupWindowLongPressMenu_Media != null && VideoUtil.popupWindowLongPressMenu_Media.isShowing())){
    		VideoUtil.closeAllPopupMenu();
    		isProcessed = true;
    	}
        return isProcessed;
    }

    /**
     * Swipes are ignored while the upload popups are open, near the top bar, near the bottom bar,
     * or when vertical drift exceeds SWIPE_MAX_OFF_PATH. A fling from x=600 to x=200 moves 400 px
     * left and goes to the next tab if that exceeds SWIPE_MIN_DISTANCE and the horizontal speed
     * exceeds the threshold.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	if((VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing())
    	|| (VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing())) return false;
    	// Averages the start and end Y of the fling and compares it with the status-bar height
    	// plus 50 dip.
    	if(((e1.getY()+e2.getY())/2) < Dimension.dip2px(mContext, Dimension.statusBarHeight+50)) return false;
    	// Same averaging, measured as distance from the bottom of the display against 50 dip.
    	if((((Dimension.displayHeight-e1.getY()) + (Dimension.displayHeight-e2.getY()))/2) < Dimension.dip2px(mContext, 50)) return false;
    	if(Math.abs(e1.getY()-e2.getY()) > NimbusConstants.SWIPE_MAX_OFF_PATH) return false;
    	
        if(e1.getX()-e2.getX() > NimbusConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > NimbusConstants.SWIPE_THRESHOLD_VELOCITY) {
    		gotoNextTab();
        }else if (e2.getX()-e1.getX() > NimbusConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > NimbusConstants.SWIPE_THRESHOLD_VELOCITY) {
    		gotoPrevTab();
        }
    	
        // Any fling that passes the guards is consumed, even if it was too short or slow to change
        // tabs.
        return true;
    }

	@Override
	public void onLongPress(MotionEvent e) {}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override	
	public boolean onSingleTapUp(MotionEvent e) {
    	return false;
	}

	/**
	 * Reads the index kept by the tab change listener; on the last tab (TAB_COLUMN_COUNT-1)
	 * nothing happens, and gotoPrevTab likewise stops at 0.
	 */
	private void gotoNextTab(){
		int tabIndex = VideoUtil.nowCurrentTab;
		if(tabIndex < (TAB_COLUMN_COUNT-1)){
			tabHost.setCurrentTab(++tabIndex);
		}
	}
	
	private void gotoPrevTab(){
		int tabIndex = VideoUtil.nowCurrentTab;
		if(tabIndex > 0){
			tabHost.setCurrentTab(--tabIndex);
		}
	}	
	
	/**
	 * Applies VideoUtil.nowDeviceID to the UI. Device 0 starts the videos summary timer and
	 * highlights the remote button; any other value stops the timer and highlights the mobile
	 * button. Both tag a screen and reload the list.
	 */
	public void setSwitchChange(){
		Log.e(TAG, "setSwitchChange");
		if(VideoUtil.nowDeviceID==0){
		    LocalyticsConstants.VIDEOS_SUMMARY_VALUE.startTimer();
    		img_nimbus.setBackgroundResource(R.drawable.sandisk_switch);
    		img_mobile.setBackgroundResource(R.drawable.sandisk_switch_gray);
    		localyticsSession.tagScreen("Video List (Remote)");
    	}else{
		    LocalyticsConstants.VIDEOS_SUMMARY_VALUE.stopTimer();
    		img_nimbus.setBackgroundResource(R.drawable.sandisk_switch_gray);
    		img_mobile.setBackgroundResource(R.drawable.sandisk_switch);
    		localyticsSession.tagScreen("Video List (Local)");
    	}	
		VideoUtil.updateVideoList();
	}
	
	/**
	 * Runs on every showDialog, after onCreateDialog has stored the list and grid references. Each
	 * show binds a new adapter over the current menu list, which worker threads may have replaced.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
	      case DIALOG_SHARE:
	    	  prepareDialog_Share(); 
		    break;
	      case DIALOG_ADDTO:
	    	  prepareDialog_AddTo();
		    break;
	      case DIALOG_OPENDOCUMENT:
	    	  prepareDialog_OpenDocument();
		    break;
		  default:
	        break;
		}    
		super.onPrepareDialog(id, dialog);
	}	
	
	/**
	 * Builds each managed dialog once; it stays cached until removeDialog, which the click
	 * handlers call after every choice, so the next show builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		  case DIALOG_PROGRESS:
			dialog = createDialog_Progress();
		    break;
		  case DIALOG_DELETE:
			dialog = createDialog_Delete();
		    break;
	      case DIALOG_SHARE:
	    	dialog = createDialog_Share();
		    break;
	      case DIALOG_ADDTO:
		    dialog = createDialog_AddTo();
		    break;	      
	      case DIALOG_OPENDOCUMENT:
				dialog = createDialog_OpenDocument();
			    break;				      
		  default:
			dialog = super.onCreateDialog(id);
	        break;
		}
		return dialog;		
	}
	
	public void showProgressDialog(){
		showDialog(DIALOG_PROGRESS);
	}
	
	/**
	 * removeDialog rather than dismiss, so the cached progress dialog is discarded and later built
	 * fresh.
	 */
	public void closeProgressDialog(){
		removeDialog(DIALOG_PROGRESS);
	}	
	
	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		return dialogProgress;
	}
	
	private Dialog createDialog_Delete() {
		localyticsSession.tagScreen("Delete Prompt");
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		txtCancel = (TextView)dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView)dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		return dialogDelete;
	}
	
	private Dialog createDialog_Share() {
		localyticsSession.tagScreen("Share Menu");
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		listShare = (ListView)dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);
		return dialogShare;
	}
	
	private void prepareDialog_Share() {		
	    listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}
	
	private Dialog createDialog_AddTo() {
		localyticsSession.tagScreen("Add Menu");
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView)dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView)dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);
		return dialogAddTo;
	}
	
	private void prepareDialog_AddTo() {
		// The title resource depends on whether there is more than one target in the menu.
		if(mAddToMenu.size() > 1) txtAddToTitle.setText(R.string.upload_dialog_title);
		else txtAddToTitle.setText(R.string.upload_dialog_title_1);
	    listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}
	
	private Dialog	createDialog_OpenDocument() {
	    Dialog dialogOpenDocument = new Dialog(mContext, R.style.dialog);
	    dialogOpenDocument.setContentView(R.layout.videos_dialog_openin);
	    gridOpenDocument = (GridView)dialogOpenDocument.findViewById(R.id.list);
	    gridOpenDocument.setOnItemClickListener(gridOpenDocumentClick_handler);	    
	    btnCancel = (TextView)dialogOpenDocument.findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(dialogOpenTXT_clickHandler);
		return dialogOpenDocument;
	}
	
	private void prepareDialog_OpenDocument() {
		gridOpenDocument.setAdapter(new VideoOpenInAdapter(mContext, mOpenDocumentMenu));
	}
	
	/**
	 * Blocks popup menus while the list-loading flag of the current device is set, showing the
	 * wait toast; returns true when a menu may be shown.
	 */
	private boolean checkFullLoading(){
		boolean canShowPopMenu = true;
		
		if((VideoUtil.nowDeviceID==0 && VideoUtil.isGetNimbusVideoListFlag) 
				|| (VideoUtil.nowDeviceID==1 && VideoUtil.isGetMobileVideoListFlag)){
			ToastMessage.showTost(mContext, this.getLayoutInflater(), getString(R.string.public_wait_full_loading));
			canShowPopMenu = false;
		} 
		
		return canShowPopMenu;
	}
    
	/**
	 * Toggles the two-part selection bar: a top bar over the tab strip and a bottom bar with
	 * add-to, share and delete. Both windows are always created together here, so if either is
	 * showing, both can be dismissed. setIsUpload(true) puts VideoUtil into selection mode.
	 */
	public void showUploadMenu(){
		if((VideoUtil.popupWindowUploadTop != null &&VideoUtil.popupWindowUploadTop.isShowing())
		|| (VideoUtil.popupWindowUploadBottom != null &&VideoUtil.popupWindowUploadBottom.isShowing())){
			VideoUtil.popupWindowUploadTop.dismiss();
			VideoUtil.popupWindowUploadBottom.dismiss();
		}else{	
			VideoUtil.closeAllPopupMenu();
			final LayoutInflater mInflater = LayoutInflater.from(mContext);
			View popupViewTop = mInflater.inflate(R.layout.mvp_upload_menu_top, null);
			VideoUtil.popupWindowUploadTop = new PopupWindow(popupViewTop, ViewGroup.LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			LinearLayout imgbtnLeft = (LinearLayout)popupViewTop.findViewById(R.id.llayout_uploadLeftback);	
			ImageButton imgbtnSelectAll = (ImageButton)popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txt_SelectCount = (TextView)popupViewTop.findViewById(R.id.txt_uploadTitle);
						
			View popupViewBottom = mInflater.inflate(R.layout.mvp_upload_menu_bottom, null);
			VideoUtil.popupWindowUploadBottom = new PopupWindow(popupViewBottom, ViewGroup.LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			ImageButton imgbtnAddTo = (ImageButton)popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton)popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton)popupViewBottom.findViewById(R.id.imgbtn_Delete);
			
			imgbtnLeft.setOnClickListener(onClick_Handler);
			imgbtnSelectAll.setOnClickListener(onClick_Handler);
			imgbtnAddTo.setOnClickListener(onClick_Handler);
			imgbtnShare.setOnClickListener(onClick_Handler);
			imgbtnDelete.setOnClickListener(onClick_Handler);
			// On the remote device the add-to action copies to the phone, so it gets the download
			// icon; on the phone it gets the upload icon.
			if(VideoUtil.nowDeviceID==0)
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
			else
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
			
			// Shown 48 dip above the tab strip's bottom edge, so the 50 dip bar covers the strip.
			VideoUtil.popupWindowUploadTop.showAsDropDown(tabHScroll , 0, -Dimension.dip2px(mContext, 48));       
			VideoUtil.popupWindowUploadBottom.showAtLocation((View) findViewById(R.id.imgbtnUpload), Gravity.BOTTOM, 0, 0); 
			VideoUtil.setIsUpload(true);
		}
	}
	
    private ImageButton imgbtnUpload;     
	private TextView txt_SelectCount;
	private ImageButton imgbtnOption; //Top bar menu init
	private TextView txtCancel, txtOK;	
	private TextView btnCancel;	
	private ListView listShare, listAddTo;
	private GridView gridOpenDocument;
	private TextView textSortByAZ;
	private TextView textSortByZA;
	private TextView textUpload;
	private TextView txtAddToTitle;
    /**
     * Ids for the managed dialogs; each must be distinct, since showDialog, onCreateDialog and
     * removeDialog match on them.
     */
    private static final int DIALOG_PROGRESS = 0;
    private static final int DIALOG_DELETE = 1;
    private static final int DIALOG_SHARE = 4;
    private static final int DIALOG_ADDTO = 5;
    private static final int DIALOG_OPENDOCUMENT = 8;
    
    /**
     * The popup is measured first so its size can be used for offsets from imgbtnOption. With a
     * 1080 px display, a 600 px wide popup and dip2px(55) = 165, the menu key gives x = -240 - 600
     * + 165 = -675, while the button gives x = -600 + 165 = -435. Both use y = -height - 165.
     */
    private void showOptionMenu(boolean isMenuKey){
		if(checkFullLoading()){		
	        if(VideoUtil.popupWindowSort != null && VideoUtil.popupWindowSort.isShowing()) {
	        	VideoUtil.popupWindowSort.dismiss();
	        }else{
	        	VideoUtil.closeAllPopupMenu();
	        	View popupView = LayoutInflater.from(mContext).inflate(R.layout.video_menu_sort, null);
	        	VideoUtil.popupWindowSort= new PopupWindow(popupView, Dimension.dip2px(mContext, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
	        	textSortByAZ = (TextView)popupView.findViewById(R.id.textSortByAZ);
	        	textSortByZA = (TextView)popupView.findViewById(R.id.textSortByZA);
	        	textUpload = (TextView)popupView.findViewById(R.id.textUpload);
	        
	        	textSortByAZ.setOnClickListener(onClick_Handler);
	        	textSortByZA.setOnClickListener(onClick_Handler);
	        	textUpload.setOnClickListener(onClick_Handler);

	    		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	        	if(isMenuKey){
	    			VideoUtil.popupWindowSort.showAsDropDown(imgbtnOption,
							-((Dimension.displayWidth-popupView.getMeasuredWidth())/2)-popupView.getMeasuredWidth()+Dimension.dip2px(mContext, 55),
							-popupView.getMeasuredHeight()-Dimension.dip2px(mContext, 55));       
	        	 }else {
	    			VideoUtil.popupWindowSort.showAsDropDown(imgbtnOption,
							-popupView.getMeasuredWidth()+Dimension.dip2px(mContext, 55),
							-popupView.getMeasuredHeight()-Dimension.dip2px(mContext, 55));  
	        	 }
	        }	        
        }		
	}
	
	/**
	 * Either button closes the dialog after showing its pressed colour. OK first deletes the
	 * selection or the single item, depending on isUploadDelete.
	 */
	private View.OnClickListener dialogDeleteTXT_clickHandler= new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			  case R.id.txtCancel:
				txtCancel.setBackgroundColor(-14520175);
				break;
			  case R.id.txtOK:
				  if(isUploadDelete) deleteList();
				  else deleteItem();
				txtOK.setBackgroundColor(-14520175);
				break;
			}	
			removeDialog(DIALOG_DELETE);
		}
	};
	
	/**
	 * The dialog is removed before acting. Picking the last entry titled with the copy string
	 * copies paths instead of sharing. Otherwise, any pending download list is fetched to the
	 * share cache first, and the chosen app is opened directly only when nothing needs
	 * downloading.
	 */
	private AdapterView.OnItemClickListener listShareClick_handler= new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        removeDialog(DIALOG_SHARE);
		    mShareItem = mShareToMenu.get(position);
		    
		    if(position == mShareToMenu.size()-1 
			&& mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))){
		    	setCopyPath();
		    }else {
		    	if(FileManager.getDownloadList().size()>0){
		    		handler_ShowShareMenu.removeCallbacks(downloadFiles);
		    		handler_ShowShareMenu.postDelayed(downloadFiles, 0);
		    	}else{
				    handler_ShowShareMenu.removeCallbacks(openAPP);
				    handler_ShowShareMenu.postDelayed(openAPP, 0);
		    	} 
		    }
		}
	};	

	/**
	 * Runs on the main thread. The .share cache folder is deleted and recreated so only this
	 * share's files are in it when downloadComplete scans it. From Honeycomb on, executeOnExecutor
	 * puts the task on the thread pool, because plain execute runs tasks one at a time there.
	 */
	private Runnable downloadFiles = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			if(FileManager.mExternalStorageWriteable){
				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() +"/Media Drive/.Cache/.share");

				isRunDialog = true;
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				mNowDialog = downloadTask.getDialog();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	            	downloadTask.execute();
	            }else{
	            	downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            	}				
			}else{
				ToastMessage.showTost(mContext, 
						VideoMain.this.getLayoutInflater(),
						getString(R.string.download_insertsdcard));
			}
		}
	};
		
	/**
	 * ACTION_SEND takes a single stream, so only the first URI is attached; other actions receive
	 * the whole URI list. The result code brings control back to onActivityResult.
	 */
	private Runnable openAPP = new Runnable() {
		public void run() {
			if(mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)){
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			}else{
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM , UploadShareToUtil.mShareToUris); 
			}
			VideoMain.this.startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}};	
	
	/**
	 * The toast reuses one format string and fills it with the uploaded wording on the phone
	 * (device 1) and the downloaded wording otherwise.
	 */
	private Runnable showAddToMenuFail = new Runnable() {
		public void run() {
        	removeDialog(DIALOG_PROGRESS);
        	
        	String strTotal;
            strTotal = mContext.getString(R.string.upload_no_target);
        	if(VideoUtil.nowDeviceID== 1)
        		ToastMessage.showTost(mContext, getLayoutInflater(),
        				String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
        	else
        		ToastMessage.showTost(mContext, getLayoutInflater(),
        				String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
		}};
		
	private Runnable showAddToMenu = new Runnable() {
		public void run() {
        	closeProgressDialog();
			showDialog(DIALOG_ADDTO);
		}};
		
	private Runnable showShareFail = new Runnable() {
			public void run() {
	        	closeProgressDialog();
	    	    ToastMessage.showTost(mContext, getLayoutInflater(), 
	    	    		getString(R.string.upload_share_item_fail));
			}};
			
	private Runnable showShareMenu = new Runnable() {
		public void run() {
        	closeProgressDialog();
			showDialog(DIALOG_SHARE);
		}};		
		
	/**
	 * Sets the chosen target as the paste destination, then starts the copy task. Its dialog is
	 * kept in mNowDialog, and isRunDialog is set so the dialog survives a pause.
	 */
	private AdapterView.OnItemClickListener listAddToClick_handler= new AdapterView.OnItemClickListener(){
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        removeDialog(DIALOG_ADDTO);
	        FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(),mAddToMenu.get(position).getFolderPath()); 
	        
			isRunDialog = true;
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			mNowDialog = addToTask.getDialog(); 
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            	addToTask.execute();
            }else{
            	addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	}
		}
	};
	/**
	 * Shared by the top-bar buttons, the now-playing bar and the views of every popup, which are
	 * inflated later. It dispatches on the view id.
	 */
	private View.OnClickListener onClick_Handler= new View.OnClickListener(){
		public void onClick(View v) {
		switch(v.getId()){
		  case R.id.llayout_uploadLeftback:
			VideoUtil.closeAllPopupMenu();
			break;
		  case R.id.imgbtnUpload:
			showUploadMenu();
			break;
		  case R.id.imgbtnOption:
			  showOptionMenu(false);
			break;
		  case R.id.llayout_NowPlaying:
				gotoAudioPlayScreen();
				break;
		  case R.id.img_nimbus:
    		// Switching only acts on a real change, so tapping the already-active device does not
    		// reload the list.
    		if(VideoUtil.nowDeviceID==1) {
    			VideoUtil.nowDeviceID = 0;
    			setSwitchChange();
    		}
		    break;			    
		  case R.id.img_mobile:
	    	if(VideoUtil.nowDeviceID==0) {
	    		VideoUtil.nowDeviceID = 1;
	    		setSwitchChange();
	    	}
		    break;
	      case R.id.imgbtn_SelectAll:
	    	  VideoUtil.checkSelectItems();
	          break;
	      case R.id.imgbtn_AddTo:
	    	  setAddToList();
	          break;
	      case R.id.imgbtn_Share:
	    	  setShareList();
	          break;
	      case R.id.imgbtn_Delete:
	    	  setDeleteList();
	          break;
		  // The sort direction is set before VideoUtil.setSort reorders the list; the popup closes
		  // afterwards.
		  case R.id.textSortByAZ:	
			textSortByAZ.setBackgroundColor(-14520175);
		    VideoUtil.sortAscending = true;
		    VideoUtil.setSort();
    		VideoUtil.closeAllPopupMenu();
		    break;
		  case R.id.textSortByZA:	
			textSortByZA.setBackgroundColor(-14520175);
		    VideoUtil.sortAscending = false;
		    VideoUtil.setSort();
    		VideoUtil.closeAllPopupMenu();
		    break;
		  case R.id.textUpload:
			textUpload.setBackgroundColor(-14520175);
    		VideoUtil.closeAllPopupMenu();
			showUploadMenu();
			break;
		  default:
			break;
			}	
		}
	};
	
	
	/**
	 * Opens the audio player screen via MusicUtil with the zoom transition.
	 */
	private void gotoAudioPlayScreen(){
    	localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}	
	

	//UPLOAD
	public void setUploadSelectCount(int uploadSelectCount){
		if(txt_SelectCount != null){
			if(uploadSelectCount==0) {
				txt_SelectCount.setText(R.string.upload_top_bar_selectitems);
			} else {
				String strTotal;
	            strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
	            txt_SelectCount.setText(
	            		String.format(strTotal, uploadSelectCount, getString(R.string.allvideo_videos_l)));
	        } 
		}
	}
	
	/**
	 * True means nothing is selected; the caller then stops after the toast. All multi-select
	 * actions proceed only when it returns false.
	 */
	public boolean checkUnselect(){
		boolean unselectFlag = VideoUtil.checkUnselect();
		if(unselectFlag) {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}
		return unselectFlag;
	}	
	
	/**
	 * The progress dialog stays up while a worker thread builds the copy list and the target menu
	 * for the current device. The result is posted to the main thread: a non-empty menu opens the
	 * add-to dialog, an empty one shows the no-target toast.
	 */
	private void setAddToList(){
		Log.e(TAG, "setAddToList");
		if(!checkUnselect()){
			showProgressDialog();
			new Thread(new Runnable() { 
				public void run() {
					ArrayList<CopyItem> addToList;
					addToList = new ArrayList<CopyItem>();
					UploadAddToUtil.menuInitialize();
					addToList = VideoUtil.getAddToList();
					FileManager.AddTo(mContext, addToList);
					mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,VideoUtil.nowDeviceID);
					if(mAddToMenu.size()>0){
	        			handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
	        			handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
					}else {
		            	handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
		            	handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
					}
				}
			}).start();
		} 
	}	
	
	/**
	 * Called when the add-to task ends. A full target shows the not-enough-space alert; otherwise
	 * the result reads, for example, 3 of 5 copied. The loading flag of the other device is
	 * cleared, since that is where files were copied, before the list is reloaded.
	 */
	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull){
		String sTitle, sMsg, sMsgFormat, sMsgCopied;

		if(isFreeSpaceFull){	
		    sTitle = "";
		    sMsg = getResources().getString(R.string.not_enough_space);
	        DialogAlert.showNimbusEvent(sTitle, sMsg);			
		}else{
			  Apptentive.engage(this, "transfer_completed");
			  sTitle = "";
		     sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
		     sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
		     sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
		     DialogAlert.showNimbusEvent(sTitle, sMsg);
		   
		     switch(FileManager.getAddToCase()){
			     default:
				     break;		
		     }
		}
		
		// Clears selection and popups so the list leaves multi-select mode whatever the outcome.
		VideoUtil.unselectAllItems();
    	VideoUtil.closeAllPopupMenu();		
		if(VideoUtil.nowDeviceID==0)
			VideoUtil.isGetMobileVideoListFlag = false; 
		else
			VideoUtil.isGetNimbusVideoListFlag = false; 
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);		
	}	

	/**
	 * On the remote device the selection becomes a download list; on the phone its URIs go
	 * straight into the share list. With neither, the fail toast is posted. Otherwise the download
	 * list is handed to FileManager and the share-app menu is built before the dialog is posted.
	 */
	private void setShareList(){
		if(!checkUnselect()){
			showProgressDialog();
			new Thread(new Runnable() { 
				public void run() {
					UploadShareToUtil.mShareToUris	= new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload;
					shareDownload = new ArrayList<CopyItem>();
					if(VideoUtil.nowDeviceID==0)
						shareDownload.addAll(VideoUtil.getSelectList());
					else
						UploadShareToUtil.mShareToUris.addAll(VideoUtil.getSelectUri());		
						
					if(UploadShareToUtil.mShareToUris.size() < 1
					&& shareDownload.size() < 1){
			            	handler_ShowShareMenu.removeCallbacks(showShareFail);
			            	handler_ShowShareMenu.postDelayed(showShareFail, 0); 
					} else{
						FileManager.Download(mContext, shareDownload);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
		        		handler_ShowShareMenu.removeCallbacks(showShareMenu);
		        		handler_ShowShareMenu.postDelayed(showShareMenu, 0);
					}
				}
			}).start();
	  	}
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
	 * Adds URIs of the files now in the .share cache folder to those collected in setShareList. If
	 * the total is still empty, the fail toast is shown instead of opening the app.
	 */
	public void downloadComplete(){
		File file = new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(file));
		
		isRunDialog = false;
		if(UploadShareToUtil.mShareToUris.size() < 1){
            	handler_ShowShareMenu.removeCallbacks(showShareFail);
            	handler_ShowShareMenu.postDelayed(showShareFail, 0); 
		} else {       			
		    handler_ShowShareMenu.removeCallbacks(openAPP);
		    handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}	
	
	/**
	 * Called when the download is cancelled: clears the dialog flag and leaves selection mode.
	 */
	public void cancelDownload(){
		isRunDialog = false;
		VideoUtil.unselectAllItems();
    	VideoUtil.closeAllPopupMenu();
	}	
	
	/**
	 * Copies on a worker thread, then posts copyComplete, which clears the selection and toasts
	 * the number of copied paths.
	 */
	private void setCopyPath(){
		if(!checkUnselect()){
			new Thread(new Runnable() { 
				public void run() {
					ArrayList<CopyItem> copyList;
					copyList = new ArrayList<CopyItem>();
					copyList = VideoUtil.getCopyList();
					FileManager.Copy(mContext, copyList, false, 0);
		        	handler_CopyComplete.removeCallbacks(copyComplete);
		        	handler_CopyComplete.postDelayed(copyComplete, 0);
				}
			}).start();
	  	}
	}	
	
	private Runnable copyComplete = new Runnable() {
		public void run() {
	    	VideoUtil.closeAllPopupMenu();
			VideoUtil.unselectAllItems();
        	String strTotal;
            strTotal = String.format(getString(R.string.upload_copy_item_counts),FileManager.getCopyPathSize());
    		ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}};

	/**
	 * Marks a multi-selection delete so the dialog's OK button calls deleteList.
	 */
	public void setDeleteList(){
		if(!checkUnselect()){
			isUploadDelete = true;
			showDialog(DIALOG_DELETE);
		}
	}	
	
	
	/**
	 * Called after the delete list is handed to FileManager. It closes the popups and any progress
	 * dialog from deleteItem, then starts the delete task, whose dialog is kept for re-showing
	 * after a pause.
	 */
	private Runnable deleteStart = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {			
	    	VideoUtil.closeAllPopupMenu();
        	closeProgressDialog();	
	    	
			isRunDialog = true;
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
			mNowDialog = deleteTask.getDialog(); 
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            	deleteTask.execute();
            }else{
            	deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	}			
		}};

	private void deleteList(){			
		new Thread(new Runnable() { 
			public void run() {
				ArrayList<CopyItem> deleteList;
				deleteList = new ArrayList<CopyItem>();
				deleteList = VideoUtil.getDeleteList();
				FileManager.Delete(mContext, deleteList, 0, 0);
	        	handler_DeleteStart.removeCallbacks(deleteStart);
	        	handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	/**
	 * Unlike addToComplete, this clears the loading flag of the current device, because the
	 * deleted files were on it; the message is formatted as count deleted of total.
	 */
	public void deleteComplete(int totalCount, int addToCount){
		String sTitle = "";
		String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);	
		String sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
        DialogAlert.showNimbusEvent(sTitle, sMsg);		
		
		VideoUtil.unselectAllItems();
    	VideoUtil.closeAllPopupMenu();
		if(VideoUtil.nowDeviceID==0)
			VideoUtil.isGetNimbusVideoListFlag = false; 
		else
			VideoUtil.isGetMobileVideoListFlag = false; 
			
		isRunDialog = false;	
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);		
	}
	
	/**
	 * Waits for media scanning: while MediaScannerUtil.nowScanCount is 1 or more, it re-posts
	 * itself every second. Once the count drops below 1, it resets the count to 0 and reloads the
	 * list without a full refresh (false).
	 */
	private Runnable uploadCompleteUpdateList = new Runnable() {
		public void run() {
			if(MediaScannerUtil.nowScanCount < 1){
				MediaScannerUtil.nowScanCount = 0;
				VideoUtil.getVideoList(false);
			}else handler_UploadCompleteUpdateList.postDelayed(this, 1000);
		}};
	
	private View.OnClickListener dialogOpenTXT_clickHandler= new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			  case R.id.btnCancel:
				btnCancel.setBackgroundColor(-14520175);				
				break;
				default:
					break;
			}
            removeDialog(DIALOG_OPENDOCUMENT);
		}
	};	
	
	/**
	 * The last entry titled with the app name plays in the built-in player. Other entries either
	 * download the file first or open the external app on uriDocument right away.
	 */
	private AdapterView.OnItemClickListener gridOpenDocumentClick_handler= new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        removeDialog(DIALOG_OPENDOCUMENT);
		    mDocumentItem = mOpenDocumentMenu.get(position);
			if(position == (mOpenDocumentMenu.size()-1) 
					&& mDocumentItem.mTitle.equals(getString(R.string.app_name))){
				VideoUtil.gotoPlayerScreen(selectVideo);
			}else {
		    	if(FileManager.getDownloadList().size()>0){
		    		handler_ShowOpenDocumentMenu.removeCallbacks(downloadDocument);
		    		handler_ShowOpenDocumentMenu.postDelayed(downloadDocument, 0);
		    	}else{
				    handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
				    handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
		    	} 			
			}
		}
	};	
	
	private Runnable showOpenDocumentMenu = new Runnable() {
		public void run() {
        	removeDialog(DIALOG_PROGRESS);			
			showDialog(DIALOG_OPENDOCUMENT);
		}};
		
	/**
	 * Downloads into the .Cache folder itself rather than .share and leaves existing files in
	 * place. The result comes back through downloadDocumentComplete.
	 */
	private Runnable downloadDocument = new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
	        	removeDialog(DIALOG_PROGRESS);			
				if(FileManager.mExternalStorageWriteable){
					FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() +"/Media Drive/.Cache");
					isRunDialog = true;
					DownloadDocumentAsyncTask downloadTask = new DownloadDocumentAsyncTask(mContext, FileManager.getDownloadList());
					mNowDialog = downloadTask.getDialog();
	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		            	downloadTask.execute();
		            }else{
		            	downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		            	}		
				}else{
					ToastMessage.showTost(mContext, 
							VideoMain.this.getLayoutInflater(),
							getString(R.string.download_insertsdcard));
				}			
			}
	};
	
	private Runnable showOpenDocumentFail = new Runnable() {
			public void run() {
	        	removeDialog(DIALOG_PROGRESS);	
	    	    ToastMessage.showTost(mContext, getLayoutInflater(), 
	    	    		getString(R.string.allfiles_opendocument_fail));
			}};
			
	/**
	 * uriDocument was set by gotoOpenStreaming (local file or remote URL) or by
	 * downloadDocumentComplete (downloaded file).
	 */
	private Runnable openDocumentAPP = new Runnable() {
		public void run() {	        
    		removeDialog(DIALOG_PROGRESS);		
			mDocumentItem.mAppIntent.setData(uriDocument);
			VideoMain.this.startActivity(mDocumentItem.mAppIntent);
		}};		
		
		

	public void setOpenItem(VideoItem item){	
		selectVideo = item;
		gotoOpenStreaming(selectVideo);		
	}	
	
	/**
	 * Passes an empty download list to FileManager before building the menu. Locations "2" and "3"
	 * open as file URIs; any other location is streamed from the device URL plus the URL-encoded
	 * path. More than one app shows the chooser, exactly one opens directly (the app's own entry
	 * goes to the built-in player), and none shows the unsupported-file dialog.
	 */
	private void gotoOpenStreaming(VideoItem item){			
		showDialog(DIALOG_PROGRESS);
		ArrayList<CopyItem> documentDownload;
		documentDownload = new ArrayList<CopyItem>();
		FileManager.Download(mContext, documentDownload);
				
		if(item.getLocation().equals("2")||item.getLocation().equals("3")){
			uriDocument = Uri.fromFile(new File(item.getPath()));			
		}else{
			String sPath = NimbusAPI.getNimbusUrl()+StringUtil.urlEncode(item.getPath());
	        uriDocument = Uri.parse(sPath);			
		}
		
		mOpenDocumentMenu = OpenDocumentUtil.getOpenStreamingMenu(mContext, item);	
		if(mOpenDocumentMenu.size() > 1) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentMenu);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentMenu, 0);
		} else if (mOpenDocumentMenu.size() == 1){
			mDocumentItem = mOpenDocumentMenu.get(0);
			if(mDocumentItem.mTitle.equals(getString(R.string.app_name))){
				VideoUtil.gotoPlayerScreen(selectVideo);
			}else{
				handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
				handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);	
			}
		}else{
			removeDialog(DIALOG_PROGRESS);
	    	DialogAlert.ShowUnsupportFileDialog();
		}
	}	
	
	/**
	 * An empty target string means the download failed; otherwise the downloaded file becomes the
	 * URI the chosen app opens.
	 */
	public void downloadDocumentComplete(String downloadTarget){		
		isRunDialog = false;
		if(downloadTarget.equals("")){
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentFail);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentFail, 0);	
		} else {
			uriDocument = Uri.fromFile(new File(downloadTarget));
			handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
			handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);	
		}
	}	
	
	/**
	 * Opens the selection bar, clears any old selection, then lets VideoUtil select the item for
	 * transfer.
	 */
	public void setTransferItem(VideoItem item){
		showUploadMenu();
		VideoUtil.unselectAllItems();
		VideoUtil.selectItem();
	}	
	
	/**
	 * Stores the item for deleteItem and marks a single-item delete before asking for
	 * confirmation.
	 */
	public void setDeleteItem(VideoItem item){
		selectVideo = item;
		isUploadDelete = false;
		showDialog(DIALOG_DELETE);
	}	
	
	/**
	 * Locations "0" and "1" are treated as files on the remote device and all others as local. The
	 * single CopyItem is built from that flag and the path, then deleted on a worker thread before
	 * deleteStart is posted.
	 */
	private void deleteItem(){
		showProgressDialog();
		new Thread(new Runnable() { 
			public void run() {		
				ArrayList<CopyItem> deleteList;
				deleteList = new ArrayList<CopyItem>();

				boolean isNimbus = false;
				if(selectVideo.getLocation().equals("0")
				|| selectVideo.getLocation().equals("1")){
					isNimbus = true;
				}
				deleteList.add(
 						new CopyItem(false,isNimbus,selectVideo.getPath()));
				FileManager.Delete(mContext, deleteList, 0, 0);
	        	handler_DeleteStart.removeCallbacks(deleteStart);
	        	handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		showOptionMenu(true); // the menu key opens the sort popup instead of an options menu
		return false;
	}	
	
}
