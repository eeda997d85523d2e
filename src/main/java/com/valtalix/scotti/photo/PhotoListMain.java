/*
 * Shows photo albums from either the remote drive (source 0, read through NimbusAPI) or the
 * phone's MediaStore (source 1), chosen by PhotoUtil.nowSwitchID and kept in preferences between
 * visits. getAlbumList starts a background loader thread that gathers albums in pages of 15 into
 * albumPartialList. Each page is posted to updateTotalAlbum on the UI thread, which appends it
 * under reentrantLock to the shared PhotoUtil total list and rebinds the adapter; the
 * isTotalAlbumUpdate flag holds the loader until that merge is done. Long press and the upload
 * bars select albums for add-to, share, copy or delete. Each of these builds its file list on a
 * worker thread behind a progress dialog whose cancel behaviour is picked by cancelDialogIndex,
 * then posts a Runnable back to show the next dialog or start an AsyncTask. The completion
 * callbacks reload the list once the media scanner has settled.
 */
package com.valtalix.scotti.photo;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.PhotoListAlbumAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.SortArrayList;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.files.FilesUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoListMain extends Activity implements android.view.GestureDetector.OnGestureListener{

	private String 		TAG = PhotoListMain.class.getSimpleName();
	
	private Context 	mContext;
	
	private GestureDetector gestureDetector;
	private LocalyticsSession	localyticsSession;
	
	private LinearLayout 	llayoutLeftback, llayoutNowPlaying;
	private ListView 		listAlbums, listAddTo, listShare;
	private ImageView 		imgNowplaying;
	private ImageButton 	imgbtnUpload;
	private Button			switchbtnDrive, switchbtnLocal;
	private TextView		txtEmpty, txtUploadCount, txtOpen, txtTransfer, txtDelete, txtAddToTitle, txtCancel, txtOK, txtSongName, txtArtistName;
	private PopupWindow		popupWindowLongPressMenu, popupWindowUploadTop, popupWindowUploadBottom;	
	
	private ScanSDCardReceiver 		mReceiverScanSDCard;
	private AudioIsPlayingReceiver 	mReceiverAudioIsPlaying;
	
	/**
	 * Guards albumPartialList, which the loader threads fill or replace while updateTotalAlbum
	 * reads it on the UI thread.
	 */
	private final Lock reentrantLock = new ReentrantLock(); // 可重入锁

	/**
	 * Chooses what cancelling the progress dialog does: 1 closes the activity, 2 to 5 set
	 * cancelDialogFlag, and 2 and 3 also set FileManager.bCancelUpload. 0 is set for album loading
	 * and does nothing unless isFirstRun forces 1.
	 */
	private  int     	cancelDialogIndex = 0; //default close prompt dialog  
	/**
	 * Polled by the list-building worker threads between albums; when set they remove the progress
	 * dialog and stop without posting the next step.
	 */
	private  boolean 	cancelDialogFlag = false;
	
	/**
	 * isFirstRun stays true until updateAlbum has run once, so cancelling the very first load
	 * closes the screen. isUpdateNowPlayingICON gates setNowPlayingView and is cleared once a real
	 * icon is shown or retries run out.
	 */
	private boolean 	isFirstRun = true, isUpdateNowPlayingICON = true;
	
	/**
	 * True from the start of getNimbusAlbums or getMobileAlbums until its loader thread finishes;
	 * while true, source switches and new loads are refused.
	 */
	private boolean 	isUpdateNow = false;
	private Thread 		td_getNimbusList = null;
	/**
	 * Pause flags for the two loader threads: when false the thread keeps sleeping in one-second
	 * steps instead of fetching, and it stays alive.
	 */
	private boolean 	td_getNimbusList_Run = true;
	private Thread 		td_getMobileList = null;
	private boolean 	td_getMobileList_Run = true;
	private PhotoListAlbumAdapter mAdapter = null;
	/**
	 * Page counter for the remote loader, sent to NimbusAPI.getPhotoAlbumONEList; the local loader
	 * counts posted pages in it as well.
	 */
	private int 		nowPage = 0;	
	/**
	 * Handshake between loader and UI: the loader clears it after posting a page and does no more
	 * work until updateTotalAlbum sets it again, so at most one page waits to be merged.
	 */
	private boolean 	isTotalAlbumUpdate = true;
	/**
	 * Holds one page (up to 15 albums) between a loader thread and updateTotalAlbum.
	 */
	private ArrayList<GalleryList> 	  albumPartialList = new ArrayList<GalleryList>();
	private Handler   handler_UpdateTotalAlbumList = new Handler();
	
	/**
	 * Number of albums checked in the multi-select bar, shown in the top bar text and recomputed
	 * from the list in updateAlbum.
	 */
	private int 		uploadSelectCount = 0;
	/**
	 * The album last tapped or long-pressed; gotoAlbumPhoto opens it and deleteItem deletes it.
	 */
	private GalleryList selectList = new GalleryList();
	/**
	 * Adapter position of the long-pressed album, checked by setTransferItem.
	 */
	private int 		selectFilePos = 0;
	
	private ArrayList<AddToItem> 	mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private ShareMenuItem 			mShareItem = new ShareMenuItem();
	
	private boolean 				isUploadDelete = false;//是否从上传的菜单上删除操作
	/**
	 * Number of albums in the current copy, written by the copy worker and shown in the toast by
	 * copyComplete.
	 */
	private int 					copyAlbumCount = 0;
	
	private Handler	handler_ShowAddToMenu       = new Handler();
	private Handler	handler_ShowShareMenu       = new Handler();
	private Handler	handler_CopyComplete        = new Handler();
	private Handler handler_DeleteStart         = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();
	
	private boolean 		IsAudioPlaying = false;
	private MusicItem 		nowPlayingMusicItem = new MusicItem();
	/**
	 * Consecutive times the default thumbnail had to be shown for the current track; reset when a
	 * different track arrives.
	 */
	private int 			getNowPlayingICONCount       = 0;
	
	/**
	 * True while an AsyncTask with its own dialog (mNowDialog) is running, so onResume shows that
	 * dialog again; the completion callbacks clear it.
	 */
	private boolean isRunDialog = false;
	private Dialog 	mNowDialog  = null;
	private Handler handler_ShowNowDialog = new Handler();
	
	
	/**
	 * Example: the first album load is cancelled while isFirstRun is still true, so the index is
	 * forced to 1 and the screen closes. A cancelled copy (4) only raises cancelDialogFlag, and
	 * the worker notices it before its next album.
	 */
	private OnCancelListener dialog_cancelListener = new OnCancelListener () {	
		@Override
			public void onCancel(DialogInterface dialog) {
		
		   if(isFirstRun){
		    isFirstRun = false;
		    cancelDialogIndex = 1;
		   }
		   
		   switch(cancelDialogIndex){
		   case 1:
		    closeActivity();
		    break;
		   case 2:	    
		    cancelDialogFlag           = true;
		    FileManager.bCancelUpload  = true;
		    break;
		   case 3: 
		    cancelDialogFlag           = true;
		    FileManager.bCancelUpload  = true; 
		    break;
		   case 4:
		    cancelDialogFlag           = true;
		    break;
		   case 5:
		    cancelDialogFlag           = true;
		    break;
		   }
		}
	};
	
	private long startTime = 0;	
	/**
	 * Posted one second after onResume dismisses the running task dialog, so the dialog appears
	 * again over the resumed screen.
	 */
	private Runnable ReShowDialog = new Runnable() {	
		@Override
			public void run() {			    
			 mNowDialog.show();   			   
		}
	};
	
	@Override 		
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up views, listeners and cell sizes, then marks both album lists stale and empties
		// them so that onResume always loads fresh lists for a new screen.
		super.onCreate(savedInstanceState);		
		startTime = System.currentTimeMillis();
		setContentView(R.layout.photo_main_list);
		// Raises the UI thread above the default priority of 5; the loader threads later lower
		// themselves to 4.
		Thread.currentThread().setPriority(7);		
		findView();
		setListener();
	    getDimension();
        
		PhotoUtil.isUpdateNimbusList = true;//设置刷新标志位
		PhotoUtil.isUpdateMobileList = true;
		// The total lists live in PhotoUtil and outlive this activity, so clearing them keeps
		// albums from an earlier visit from showing.
		PhotoUtil.mTotalNimbusList.clear();
		PhotoUtil.mTotalMobileList.clear();
		
		localyticsSession = new LocalyticsSession(this.getApplicationContext()); // Context used to access device resources		
		localyticsSession.open(LocalyticsConstants.getCustomDimension());  // open the session			
		localyticsSession.tagScreen("PhotoListMain");		
// The remote device's address is used as customer id only while a connection flag is set.
if (NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}	
	
	@Override
	protected void onResume() {
		// If a discovery refresh is running the screen just closes; otherwise it registers
		// receivers, restores the saved source and either loads a stale list or resumes a paused
		// loader.
		super.onResume();
				
		if(DiscoveryUtil.isRunRefresh()){
			closeActivity();
		}else{
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
			
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
			
			//register listener
			registerReceiver();
			
			restorePreferences();
			
			// When the remote source is saved but not connected, it falls back to local (1).
			// getAlbumList then takes the local branch, which loads only if the local list is also
			// marked stale.
			if (PhotoUtil.isUpdateNimbusList && PhotoUtil.nowSwitchID == 0) {
				if(!NimbusAPI.mNimbusConnectFlag)
				    PhotoUtil.nowSwitchID = 1;
				sendLocalyticsChangedLocation();
				
				getAlbumList(true);
				
			} else if (PhotoUtil.isUpdateMobileList && PhotoUtil.nowSwitchID == 1) {
				sendLocalyticsChangedLocation();
				
				getAlbumList(true);
				
			} else {
				resumeGetAlbumThread();
			}
			
			// A task dialog that was showing before the pause is dismissed and shown again after a
			// one-second delay; removing pending callbacks first keeps only one re-show queued.
			if(isRunDialog){
				mNowDialog.dismiss();				
				handler_ShowNowDialog.removeCallbacks(ReShowDialog);
				handler_ShowNowDialog.postDelayed(ReShowDialog, 1000);								
			}				
		}
	    
	    //Localytics
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the share target app: selection is cleared, the bars are closed and the
		// share progress dialog is removed.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case FileManager.REQUEST_CODE_SHARE_APP:
			unselectAllItems();			
			closeAllPopupMenu();
			
			removeDialog(FileManager.DIALOG_PROGRESS);
			break;			
		}	
	}
	
	@Override
	protected void onPause() {
		// Loading is only paused here (run flag cleared, adapter paused), not interrupted, so
		// resumeGetAlbumThread can continue the same thread in onResume.
		super.onPause();
		
		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
		
		stopGetAlbumThread(true);

		storePreferences();
		unregisterReceiver();
		
		//Localytics
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();	
	}
	
	@Override
	protected void onDestroy() {
		// Interrupts the loader of the current source and cancels the adapter's own tasks so
		// nothing posts back to a destroyed screen.
		super.onDestroy();		
		
		closeGetAlbumThread(true);
		mAdapter.cancelTask();
		System.gc();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	@Override
	public void onBackPressed() {		
		// Back first closes any open popup or bar; only when none is showing does it leave the
		// screen.
		if((popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing()) ||
			(popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) ||
			(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())){
			closeAllPopupMenu();
		}else{
			closeActivity();
		}
	}
	
    @Override
    public boolean onDown(MotionEvent e) {
		// Any touch that starts while the long-press menu is open closes it and consumes the
		// gesture; the other gesture callbacks do nothing.
		if(popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing()){
			closeAllPopupMenu();
			return true;
		}
		
		return false;
          
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
       
    }
    @Override
    public void onLongPress(MotionEvent e) {
        
      
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
        
    }
    @Override
    public void onShowPress(MotionEvent e) {
       
       
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
      
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through gestureDetector before normal dispatch, so onDown can close the
		// long-press menu before the list sees the touch.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
			return true;
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, while onCreateDialog runs only until the dialog is removed, so
		// the share and add-to adapters are rebuilt here with the latest menu lists.
		switch(id){
		case FileManager.DIALOG_SHARE:
			prepareDialog_Share();			
			break;
		case FileManager.DIALOG_ADDTO:			
			prepareDialog_AddTo();			
			break;
		
		}
		super.onPrepareDialog(id, dialog);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Each dialog id has its own builder; unknown ids fall back to the platform.
		switch(id){			
		case FileManager.DIALOG_PROGRESS:	      
			dialog = createDialog_Progress();					
			break;
		case FileManager.DIALOG_DELETE:
			dialog = createDialog_Delete();
			break;
		case FileManager.DIALOG_SHARE:
			dialog = createDialog_Share();			
			break;
		case FileManager.DIALOG_ADDTO:
			dialog = createDialog_AddTo();			
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}	
    
    private void registerReceiver(){
	    // receiver for media scanner status
        mReceiverScanSDCard = new ScanSDCardReceiver();
        // Media scanner broadcasts carry a file URI, so the filter needs the "file" data scheme or
        // they would never match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        mContext.registerReceiver(mReceiverScanSDCard, filter);
        
        mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
        IntentFilter filterAbout = new IntentFilter();
        // Custom broadcast sent by the music player with play state and current track.
        filterAbout.addAction("AudioIsPlaying");
        mContext.registerReceiver(mReceiverAudioIsPlaying, filterAbout);
    }
    
    /**
     * Receivers are registered in onResume only when no discovery refresh is running, so the
     * fields are cleared here and only registered receivers are unregistered. Unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private void unregisterReceiver(){
    	if(mReceiverScanSDCard != null){
    		mContext.unregisterReceiver(mReceiverScanSDCard);
    		// Both receivers are registered together in registerReceiver, so one null check covers
    		// both.
    		mContext.unregisterReceiver(mReceiverAudioIsPlaying);
    		mReceiverScanSDCard = null;
    		mReceiverAudioIsPlaying = null;
    	}
    }
  	
    private void setNowPlayingView(MusicItem item){
    	// The icon is looked up in this order: in-memory cache by MD5, then a saved private
    	// picture file of non-zero length. Failing both, MusicUtil.loadNowPlayingICON is asked for
    	// it and the default thumbnail is shown for now.
    	if(isUpdateNowPlayingICON){
    		Bitmap bitmap = null;
    		if(!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(item.getMD5()) != null){
    			bitmap = MusicUtil.mIcons.get(item.getMD5());	            
	        }else if(FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())){
				File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
			    if(file != null)
				   if(file.length() > 0)
					   bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);	                
			}else{            			
				MusicUtil.loadNowPlayingICON(mContext, item);
	        }
	        
	        if(bitmap != null){
				   imgNowplaying.setImageBitmap(bitmap);
				   imgNowplaying.setScaleType(ScaleType.CENTER_CROP);				   
				   isUpdateNowPlayingICON = false;
			 }else{
			       imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), item.getThumbGenID()));
			       imgNowplaying.setScaleType(ScaleType.CENTER_CROP);			       
		           // Post-increment compares the old count: on values 0 to 5 it keeps retrying,
		           // and on the seventh fallback (old value 6) it stops updating the icon for this
		           // track.
		           if(getNowPlayingICONCount++ > 5)
		        	   isUpdateNowPlayingICON = false;
			 }
	        
	        txtSongName.setText(item.getTitle());
	        txtArtistName.setText(item.getArtist());
	        nowPlayingMusicItem = item;
    	}
    }
    
    private void restorePreferences(){
        SharedPreferences settings = getSharedPreferences("PREF_PHOTO", MODE_PRIVATE);
        // Missing preference defaults to 0, the remote source.
        PhotoUtil.nowSwitchID 				= settings.getInt("PREF_PHOTO_DEVICE", 0);//Default is Drive(0)
	}
    
    private void storePreferences(){
        SharedPreferences settings = getSharedPreferences("PREF_PHOTO", MODE_PRIVATE);   
        settings.edit().putInt("PREF_PHOTO_DEVICE", PhotoUtil.nowSwitchID).commit();
    }
    
	private void findView(){
		// mContext must be set here before any other setup method uses it, and
		// Dimension.getDimension must fill the display size before getDimension reads it.
		mContext = this;
		Dimension.getDimension(mContext);
		gestureDetector = new GestureDetector(this);
		
		llayoutLeftback = (LinearLayout)findViewById(R.id.llayout_Leftback);
		imgbtnUpload = (ImageButton)findViewById(R.id.imgbtn_Upload);
		txtEmpty = (TextView)findViewById(R.id.txt_Empty);
		listAlbums = (ListView)findViewById(R.id.list_Albums);
		llayoutNowPlaying = (LinearLayout)findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView)findViewById(R.id.img_Nowplaying);	
		txtSongName  = (TextView)findViewById(R.id.txt_SongName);
		txtArtistName= (TextView)findViewById(R.id.txt_ArtistName);
		
		switchbtnDrive = (Button)findViewById(R.id.btn_Switch_Drive);
		switchbtnLocal = (Button)findViewById(R.id.btn_Switch_Local);
		
		// The empty view shows whatever text updateAlbum or a source switch puts in txtEmpty
		// whenever the adapter has no albums.
		listAlbums.setEmptyView(txtEmpty);
		mAdapter = new PhotoListAlbumAdapter(mContext);
		listAlbums.setAdapter(mAdapter);
	}
	
	private void setListener(){
		llayoutLeftback.setOnClickListener(OnClick_Listener);
		imgbtnUpload.setOnClickListener(OnClick_Listener);
		switchbtnDrive.setOnClickListener(OnClick_Listener);
		switchbtnLocal.setOnClickListener(OnClick_Listener);
		listAlbums.setOnItemClickListener(OnItemClick_Listener);
		listAlbums.setOnItemLongClickListener(OnItemLongClick_Listener);
		listAlbums.setOnScrollListener(OnScroll_Listener);
		llayoutNowPlaying.setOnClickListener(OnClick_Listener);
	}
	
	private void getDimension(){
		//listAlbums = 3 cells
		PhotoUtil.albumSize = ((Dimension.displayWidth / 3) * 75)/100;
		PhotoUtil.fontSize = Dimension.adjustFontSize(PhotoUtil.albumSize);
		// The checkbox side is twice the font size, taken as dp and converted to pixels.
		PhotoUtil.checkboxSize = Dimension.dip2px(mContext, PhotoUtil.fontSize * 2);
	}
		
	private Dialog createDialog_Progress(){
		// Finished operations call removeDialog, so the next showDialog builds the dialog again
		// here and clears any cancel flags left from an earlier cancel.
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		
		cancelDialogFlag           = false;
		FileManager.bCancelUpload  = false;  //reset unCancel state
		dialogProgress.setOnCancelListener(dialog_cancelListener);
		
		return dialogProgress;
	}
	
	private Dialog createDialog_AddTo(){
		// Title text and list are kept in fields so prepareDialog_AddTo can fill them each time
		// the dialog opens.
		localyticsSession.tagScreen("Add Menu");
		
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView)dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView)dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);
		
		localyticsSession.tagScreen("Select Destination Prompt");
		
		return dialogAddTo;
	}
	
	private void prepareDialog_AddTo(){
		// The title depends on whether there is more than one destination to choose from.
		if(mAddToMenu.size() > 1){
			txtAddToTitle.setText(R.string.upload_dialog_title);		
		}else{
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		
		// A new adapter is built each time because setAddToList replaces mAddToMenu with a new
		// list.
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}	
	
	private Dialog createDialog_Share(){
		localyticsSession.tagScreen("Share Menu");
		
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		listShare = (ListView)dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);
		
		return dialogShare;
	}
	
	private void prepareDialog_Share(){		
		// mShareToMenu is replaced by setShareList, so the adapter is rebuilt on every show.
		listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}	
	//click the delete button
	private Dialog createDialog_Delete(){
        // Both buttons use dialogDeleteTXT_clickHandler, which tells them apart by view id.
        localyticsSession.tagScreen("Delete Prompt");
		
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);		
		txtCancel = (TextView)dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView)dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		
		return dialogDelete;
	}
	
	private void closeActivity(){
		// The zoom animation is applied right after finish so the closing transition uses it.
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	private void sendLocalyticsChangedLocation(){
		// Records which source's album list is now on screen.
		if(PhotoUtil.nowSwitchID == 0){
			localyticsSession.tagScreen("Photos - Album List (Remote)");
		}else{
			localyticsSession.tagScreen("Photos - Album List (Local)");
		}
	}
    private void changeToNimbus(){
    	// Switches only from the local source: when already remote the whole condition is false,
    	// and when local checkFullLoading refuses with a toast while a load is running.
    	if((PhotoUtil.nowSwitchID == 0?true:checkFullLoading()) && PhotoUtil.nowSwitchID != 0){
    			if(isUpdateNow)
	        		return;
    	        
    	        // closeGetAlbumThread picks the thread from nowSwitchID, so it has to run before
    	        // the id changes or the new source's thread would be interrupted instead.
    	        closeGetAlbumThread(false);
    	        PhotoUtil.nowSwitchID = 0;
    	        sendLocalyticsChangedLocation();
    	        txtEmpty.setText("");    	        
    	        // The adapter gets an empty list so old albums vanish at once, before the new load
    	        // starts.
    	        mAdapter.setList(new ArrayList<GalleryList>());
    	        mAdapter.notifyDataSetChanged();
    	        
    	        getAlbumList(true);
    	}
    }
    
    private void changeToMobile(){
    	// Mirror of changeToNimbus: acts only when the remote source is showing and no load is
    	// running.
    	if((PhotoUtil.nowSwitchID == 1?true:checkFullLoading()) && PhotoUtil.nowSwitchID != 1 ) {
	    		if(isUpdateNow)
	        		return;
    	    	
	    		closeGetAlbumThread(false);
	    		PhotoUtil.nowSwitchID = 1;
	    		sendLocalyticsChangedLocation();
	    		txtEmpty.setText("");
	    		mAdapter.setList(new ArrayList<GalleryList>());
	    		mAdapter.notifyDataSetChanged();
	    		  		
	    		getAlbumList(true);
    	}
    }
	
	private boolean checkFullLoading(){
		// Returns true when no album load is running; otherwise shows a wait toast and returns
		// false.
		boolean result = false;
				
		if(isUpdateNow){
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.public_wait_full_loading));
			result = false;
		}else{
			result = true;
		}
		
		return result;
	}
	
	
	private OnClickListener dialogDeleteTXT_clickHandler = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// OK runs the batch delete when the delete came from the upload bar (isUploadDelete
			// set by setDeleteList), otherwise the single-album delete from the long-press menu;
			// either way the dialog is removed.
			switch(v.getId()){
			case R.id.txtCancel:					
				txtCancel.setBackgroundColor(0xff227091);
				removeDialog(FileManager.DIALOG_DELETE);				
				break;
				
			case R.id.txtOK:
				if(isUploadDelete){
					deleteList();
				}else{
					deleteItem();
				}				
				txtOK.setBackgroundColor(0xff227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}		
	};

	private void showUploadMenu(){
		// Works as a toggle: if either bar is open, both close; otherwise a top bar with
		// select-all and count and a bottom bar with add-to, share and delete are built.
		if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) ||
			(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())){
			closeAllPopupMenu();
		}else{
			View popupViewTop  = LayoutInflater.from(mContext).inflate(R.layout.mvp_upload_menu_top, null);
			
			LinearLayout imgbtnLeft = (LinearLayout)popupViewTop.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton)popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txtUploadCount = (TextView)popupViewTop.findViewById(R.id.txt_uploadTitle);
			
			View popupViewBottom  = LayoutInflater.from(mContext).inflate(R.layout.mvp_upload_menu_bottom, null);
			
			ImageButton imgbtnAddTo = (ImageButton)popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton)popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton)popupViewBottom.findViewById(R.id.imgbtn_Delete);
			
			imgbtnLeft.setOnClickListener(OnClick_Listener);
			imgbtnSelectAll.setOnClickListener(OnClick_Listener);
			imgbtnAddTo.setOnClickListener(OnClick_Listener);
			imgbtnShare.setOnClickListener(OnClick_Listener);
			imgbtnDelete.setOnClickListener(OnClick_Listener);
			
			// The add-to icon shows the transfer direction: remote albums are downloaded to the
			// phone and local albums are uploaded.
			if(PhotoUtil.nowSwitchID == 0){
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
			}else{
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
			}		
			
			if(uploadSelectCount == 0){
				txtUploadCount.setText(R.string.upload_top_bar_selectitems);
			}else{
				String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
				txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
			}
			
			// Tells the adapter the multi-select bars are open; closeAllPopupMenu turns this off
			// again.
			mAdapter.setUploadFlag(true);
			popupWindowUploadTop = new PopupWindow(popupViewTop, LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50));			
			popupWindowUploadBottom = new PopupWindow(popupViewBottom, LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50));
					
			// The top bar is dropped below the header and shifted up by its own 50 dp height so it
			// covers the header.
			popupWindowUploadTop.showAsDropDown(llayoutLeftback, 0, -Dimension.dip2px(mContext, 50));
			popupWindowUploadBottom.showAtLocation((View) findViewById(R.id.imgbtn_Upload), Gravity.BOTTOM, 0, 0);
		}
	}
	
	private void gotoAudioPlayScreen(){
		localyticsSession.tagScreen("Individual Song");
		
		// Opens the play screen for the track already playing, with the same zoom transition.
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	private void closeAllPopupMenu(){
		// Each popup is dismissed only if it exists and is showing, so this is harmless when none
		// are open.
		if(popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing()){
			popupWindowLongPressMenu.dismiss();
		}
		
		if(popupWindowUploadTop != null && popupWindowUploadTop.isShowing()){
			popupWindowUploadTop.dismiss();
		}
		
		if(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()){
			popupWindowUploadBottom.dismiss();
		}
		
		mAdapter.setUploadFlag(false);
	}
	
	private void checkSelectItems(){
		// Select-all toggle: if any album is unchecked, all are checked; if all are checked, all
		// are unchecked. An empty list counts as all checked and is unselected.
		boolean unselectFlag = true;
		int size = mAdapter.getList().size();
		
		for(int i = 0; i < size; i++){
			GalleryList item = mAdapter.getList().get(i);
			if(item.getAlbumCheck().equals("0")){
				unselectFlag = false;
				break;
			}
		}
		
		if(unselectFlag)
			unselectAllItems();
		else
			selectAllItems();
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void unselectAllItems(){
		// Uses txtUploadCount, which is set by showUploadMenu, so it is called only on paths that
		// opened the upload bar first.
		GalleryList item ;
		int size = mAdapter.getList().size();
		
		for(int i = 0; i < size; i++){
			item = mAdapter.getList().get(i);
			item.setAlbumCheck("0");
		}
		
		uploadSelectCount = 0;
		txtUploadCount.setText(R.string.upload_top_bar_selectitems);    

		}
	
	private void selectAllItems(){
		GalleryList item ;
		int size = mAdapter.getList().size();
		
		for(int i = 0; i < size; i++){
			item = mAdapter.getList().get(i);
			item.setAlbumCheck("1");
		}
		
		localyticsSession.tagScreen("Select Multiple (Photos)");
			
		// Every album is checked, so the count equals the list size.
		uploadSelectCount = size;
		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
	}
	
	private boolean checkUnselect(){
	    // Returns true when no album is checked and shows a toast; the batch actions continue only
	    // on false.
	    boolean unselectFlag = true;
			    
        int size = mAdapter.getList().size();
	    for(int i = 0; i < size; i++){
   	        GalleryList item = mAdapter.getList().get(i);
	        if(item.getAlbumCheck().equals("1")){
	            unselectFlag = false;
		        break;
	        }
		}
	    
	    if(unselectFlag)
	        ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
	    
	    return unselectFlag;
	}
	
	private Runnable showAddToMenuFail = new Runnable(){

		@Override
		public void run() {
			// Runs on the UI thread when no add-to destination was found; the message wording
			// follows the transfer direction.
			removeDialog(FileManager.DIALOG_PROGRESS);
		
			String strTotal = mContext.getString(R.string.upload_no_target);
			if(PhotoUtil.nowSwitchID == 1){
			    //no targets uploaded to
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
			}else{
				//no targets downloaded
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}		
	};
	
	private Runnable showAddToMenu = new Runnable(){

		@Override
		public void run() {
			// Swaps the list-building progress dialog for the destination picker.
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};
	
	private OnItemClickListener listAddToClick_handler = new OnItemClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The chosen entry becomes the paste target, then AddToAsyncTask runs on FileManager's
			// add-to list. Its dialog is kept so onResume can show it again.
			removeDialog(FileManager.DIALOG_ADDTO);
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			isRunDialog = true;
			
			
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext,FileManager.getAddToList());			
			mNowDialog = addToTask.getDialog();			
			// Before API 11 execute already runs tasks in parallel; from 11 on execute runs them
			// one at a time, so executeOnExecutor with the thread pool is used instead.
			if(Build.VERSION.SDK_INT < 11)
				addToTask.execute();
			else
			addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
		}		
	};
	
	private Runnable showShareFail = new Runnable(){

		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_share_item_fail));
		}
		
	};
	
	private Runnable showShareMenu = new Runnable(){

		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_SHARE);
		}	
	};
	
	private OnItemClickListener listShareClick_handler = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			
			// A last entry titled as copy starts a copy of the selected albums. Otherwise remote
			// files are downloaded first if any were queued, or the chosen app is launched at
			// once.
			mShareItem = mShareToMenu.get(position);
			//copy
			if(position == mShareToMenu.size() - 1 && mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))){			
				setCopyList();
			}else{
				if(FileManager.getDownloadList().size() > 0){					
					handler_ShowShareMenu.removeCallbacks(downloadFiles);
					// Posting on the main-thread handler runs the step after the dialog removal
					// has been handled.
					handler_ShowShareMenu.postDelayed(downloadFiles, 0);					
				}else{
					handler_ShowShareMenu.removeCallbacks(openAPP);
					handler_ShowShareMenu.postDelayed(openAPP, 0);
				}
			}
		}
	};

	private Runnable downloadFiles = new Runnable(){
	
	@SuppressLint("NewApi")
		@Override
		public void run() {
			if(FileManager.mExternalStorageWriteable){							
				// The share cache folder is deleted and recreated so it holds only this share's
				// files; downloadComplete later reads photos back from it.
				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
		
				
				isRunDialog = true;
				
				// Downloads FileManager's queued list into that folder; its dialog is kept for
				// re-showing in onResume.
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				mNowDialog = downloadTask.getDialog();
				if(Build.VERSION.SDK_INT < 11)
					downloadTask.execute();
				else
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			}else{
		    //SDCard unavailable,the current phone has no available memory storage card
		    ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
		}		
	}	
  };

  private Runnable openAPP = new Runnable() {

	  public void run() {	
		//传递要分享到第三方的文件资源
			if(mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)){
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			}else{
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);				
		}
   };

   private Runnable copyComplete = new Runnable(){

	  @Override
	     public void run() {
	    	    // After a copy the selection is cleared, bars are closed and a toast reports how
	    	    // many albums were copied.
	    	    unselectAllItems();			
	    	    closeAllPopupMenu();
				removeDialog(FileManager.DIALOG_PROGRESS);
			
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), copyAlbumCount);	
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}		
		};

	private Runnable deleteStart = new Runnable() {
			
		@SuppressLint("NewApi")
		@Override			
		public void run() {				
			// Replaces the list-building progress dialog with DeleteAsyncTask's own dialog for the
			// actual deletion.
			closeAllPopupMenu();
		 	removeDialog(FileManager.DIALOG_PROGRESS);
		 	isRunDialog = true;
		 	
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
			mNowDialog = deleteTask.getDialog();
			if(Build.VERSION.SDK_INT < 11)
				deleteTask.execute();
			else
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		 }

	   };
	  private Runnable uploadCompleteUpdateList = new Runnable() {
			@Override
			public void run() {
				// Checks once a second until MediaScannerUtil reports no scan running, so the
				// reload sees finished files. It then marks the current source stale (the local
				// one also starts a system scan) and reloads without a progress dialog.
				if (MediaScannerUtil.nowScanCount < 1) {
					// Resets a count that may have dropped below zero back to zero.
					MediaScannerUtil.nowScanCount = 0;
					if (PhotoUtil.nowSwitchID == 0) {
						PhotoUtil.isUpdateNimbusList = true;
					} else {
						MediaScannerUtil.systemScan(mContext);
						PhotoUtil.isUpdateMobileList = true;
					}
					getAlbumList(false);
				} else {
					handler_UploadCompleteUpdateList.postDelayed(this, 1000);
				}
			}
										
		};
	private OnItemClickListener OnItemClick_Listener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// While the upload bar is open a tap toggles the album's check and updates the count;
			// otherwise it opens the album.
			if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) ||
					(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())){
				GalleryList item = mAdapter.getList().get(position);
				
				if(item.getAlbumCheck().equals("1")){
					mAdapter.setCheckFlag(position, "0");
					uploadSelectCount--;
					
					if(uploadSelectCount < 2){
					}					
				}else{
					mAdapter.setCheckFlag(position, "1");
					uploadSelectCount++;
				}
				
				if(uploadSelectCount == 0){
					txtUploadCount.setText(R.string.upload_top_bar_selectitems);
				}else{
					// Example: going from one to two checked albums records the multi-select
					// screen once at that step.
					if(uploadSelectCount == 2){
						localyticsSession.tagScreen("Select Multiple (Photos)");						
					}
					
					String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
					txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
					}
					mAdapter.notifyDataSetChanged();				
			} else {
				selectList = mAdapter.getList().get(position);
				gotoAlbumPhoto();
			}
		}
	};

	private OnItemLongClickListener OnItemLongClick_Listener = new OnItemLongClickListener() {		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Long press is ignored, returning false, while the upload bar is open; otherwise it
			// remembers the album and position for the menu actions.
			boolean handled = false;
			if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
					|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
			} else {
				selectFilePos = position;
				selectList = mAdapter.getList().get(position);
				showLongPressMenu();
				handled = true;
			}
			return handled;
		}
	};
	
	private AbsListView.OnScrollListener OnScroll_Listener = new AbsListView.OnScrollListener() {
		// State kept across scroll callbacks to judge when a fling has slowed enough to load
		// images again.
		private int 	OLD_firstVisibleItem = 0;
		private int 	onScrollCnt = 1;
		private boolean isFling = false;
		private int 	onScrollStopCnt = 0;
		private int 	onScrollStopCancelCnt = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// rows moved since the last callback, averaged over callbacks without movement
			int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);
			if(scrollViewCnt == 0){
				onScrollCnt++;
			}else{
				onScrollCnt = 1;
			}
			// When the first visible row moves, onScrollCnt is reset to 1, so speed is just the
			// rows moved (10 to 13 gives 3); when it does not move, speed is 0.
			int scrollSpeed = scrollViewCnt / onScrollCnt;
			OLD_firstVisibleItem = firstVisibleItem;
			
			// During a fling, the fling flag is cleared in the adapter once the zero-speed count
			// exceeds FileManager.ANDROID_SCROLL_STOP_CNT, before the list reaches idle.
			if(scrollSpeed <= 1 && isFling){
				if(scrollSpeed <= 0){
					if(onScrollStopCnt++ > FileManager.ANDROID_SCROLL_STOP_CNT){
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(false);
					}
				}else if(scrollSpeed <= 1 && onScrollStopCancelCnt++ > 1){
					onScrollStopCnt = 0;
				}
			}else if(scrollSpeed >= 2){
				onScrollStopCnt = 0;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Idle clears both adapter flags; a finger drag sets only the scroll flag; a fling
			// sets the fling flag that onScroll may clear early.
			switch(scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mAdapter.setScrollFlag(false);
				isFling = false;
				mAdapter.setFlingFlag(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mAdapter.setScrollFlag(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				isFling = true;
				mAdapter.setFlingFlag(true);
				break;
			}
		}
	};
	
	private TextView.OnClickListener OnClick_Listener = new TextView.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the header, the source switch buttons, the long-press menu
			// entries and both upload bars, told apart by view id.
			switch(v.getId()){
			case R.id.llayout_NowPlaying://back to play
				gotoAudioPlayScreen();				
				break;
			case R.id.imgbtn_Upload: //upload
				showUploadMenu();//create two menus and display 初始化底部的popwindow
				break;
			case R.id.btn_Switch_Drive:
				changeToNimbus();
				break;			
			case R.id.btn_Switch_Local:
				changeToMobile();
				break;
				
			case R.id.txt_Transfer://upload click
				// The long-press menu closes first, then setTransferItem opens the upload bar with
				// only this album checked.
				txtTransfer.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setTransferItem();			    
				break;
			case R.id.txt_Delete://delete
				txtDelete.setBackgroundColor(0xff227091);
				closeAllPopupMenu();				
				setDeleteItem();					
				break;
			case R.id.txt_Open://open
				txtOpen.setBackgroundColor(0xff227091);
				closeAllPopupMenu();				
				gotoAlbumPhoto();				
				break;
				
			case R.id.imgbtn_AddTo: //add album to a shared drive
				setAddToList();
				break;
			case R.id.imgbtn_Share: //shared to
				setShareList();
				break;
			case R.id.imgbtn_Delete: //delete
				setDeleteList();
				break;
			case R.id.imgbtn_SelectAll://select all					
				checkSelectItems();				
				break;	
				
			case R.id.llayout_uploadLeftback:
				closeAllPopupMenu();
				break;
			case R.id.llayout_Leftback:
				closeActivity();
				break;		
			}
		}
	};
	
	private void getAlbumList(boolean isShowProgress){
		// For the current source, a stale list starts a loader; a remote list also needs a
		// connection. Otherwise the cached total list is rebound at once.
		if (PhotoUtil.nowSwitchID == 0) {
			if (PhotoUtil.isUpdateNimbusList
					&& NimbusAPI.mNimbusConnectFlag) {
				
				// The stale flag is cleared before the thread starts, so another call while it
				// runs only rebinds the cached list.
				PhotoUtil.isUpdateNimbusList = false;
				
			    if(isShowProgress){
					// Index 0 makes cancelling the load a no-op, except on the first run where the
					// listener closes the screen.
					cancelDialogIndex = 0;
					showDialog(FileManager.DIALOG_PROGRESS);
				   }
				getNimbusAlbums();
				
			} else {
				
				updateAlbum();
				
				
			}
		} else {
			if (PhotoUtil.isUpdateMobileList) {
			      
				PhotoUtil.isUpdateMobileList = false;
				
				if(isShowProgress){
					cancelDialogIndex = 0;
					showDialog(FileManager.DIALOG_PROGRESS);
				   }
		    	getMobileAlbums();
				
			} else {
				
				updateAlbum();
				
				
			}
		}
		
		// Always updates the switch buttons and analytics timer, whichever branch ran.
		setSwitchChange();
		
	}
	
	private void resumeGetAlbumThread(){
		if (PhotoUtil.nowSwitchID == 0) {
			if (!td_getNimbusList_Run)
				td_getNimbusList_Run = true;
		} else {
			if (!td_getMobileList_Run)
				td_getMobileList_Run = true;
		}		
		// Only the current source's flag is restored, so the paused loader's sleep loop picks up
		// fetching again.
		mAdapter.setPause(false);
	}
	
	private void stopGetAlbumThread(boolean isPause){
		// Pause only: the thread stays alive and sleeps until resumeGetAlbumThread sets the flag
		// again.
		if (PhotoUtil.nowSwitchID == 0) {
			if (td_getNimbusList_Run)
				td_getNimbusList_Run = false;
		} else {
			if (td_getMobileList_Run)
				td_getMobileList_Run = false;
		}
		
		if(isPause)
			mAdapter.setPause(true);
	}
	
	private void closeGetAlbumThread(boolean isPause){
		// Pauses and then interrupts the current source's loader; the thread checks for
		// interruption and returns.
		stopGetAlbumThread(isPause);
		
		if (PhotoUtil.nowSwitchID == 0) {
			if (td_getNimbusList != null && td_getNimbusList.isAlive())
				td_getNimbusList.interrupt();
		} else {
			if (td_getMobileList != null && td_getMobileList.isAlive())
				td_getMobileList.interrupt();
		}
	}
	
	private void getNimbusAlbums(){
		// Only one load at a time; the previous thread of this source is interrupted before the
		// shared total list is emptied.
		if(isUpdateNow)
			return;
		
		closeGetAlbumThread(false);
		isUpdateNow = true;
		txtEmpty.setText("");
		PhotoUtil.mTotalNimbusList.clear();
			td_getNimbusList = new Thread(new Runnable() {
				@Override
				public void run() {				
					// Below normal priority, so paging does not compete with the UI thread.
					Thread.currentThread().setPriority(4);
					
					nowPage = 0;					
					td_getNimbusList_Run = true;
					albumPartialList.clear();
					
					// Each pass either fetches one page, once the last one is merged and loading
					// is not paused, or sleeps a second. The loop goes on only while the buffer
					// holds a full page of 15. Example: 40 albums arrive as 15, 15 and 10, and the
					// loop ends after the third fetch.
					while (!Thread.currentThread().isInterrupted()) {
						
					 if (td_getNimbusList_Run && isTotalAlbumUpdate) {
						albumPartialList.clear(); 	
						reentrantLock.lock();   //上锁
						// The buffer reference is replaced under the lock so updateTotalAlbum
						// never reads it halfway through the swap.
						albumPartialList = NimbusAPI.getPhotoAlbumONEList(mContext, nowPage);
						reentrantLock.unlock(); //释放锁
						   
						// Checked after the network call so that a load cancelled by a source
						// switch does not post its page.
						if (Thread.currentThread().isInterrupted())
							return;	
						
						isTotalAlbumUpdate = false;
						handler_UpdateTotalAlbumList.postDelayed(updateTotalAlbum, 0);						
						nowPage++;
																
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}	
					
					  // a full page means more albums may follow
					  if (albumPartialList.size() == 15){ 					    
						  // Caps the number of pages at 100000 even if every page comes back full.
						  if (nowPage < 100000)
						      continue;
					  }
					  
					// Clearing isUpdateNow lets the source switches and getAlbumList start new
					// loads again.
					isUpdateNow = false;
					break;
					}
				}
			});
			
			td_getNimbusList.start();
	}
	
  
	private Runnable	updateTotalAlbum = new Runnable() {

		@Override
		public void run() {
			//添加部分资源
			reentrantLock.lock();        		
            if(PhotoUtil.nowSwitchID == 0){
            	PhotoUtil.mTotalNimbusList.addAll(albumPartialList);
            	
            }else{
            	PhotoUtil.mTotalMobileList.addAll(albumPartialList);
            	albumPartialList.clear();
            }
    	    reentrantLock.unlock();
    	    
			// Setting this releases the waiting loader for its next page before the adapter is
			// rebound.
			isTotalAlbumUpdate = true;
			updateAlbum();
		}
	};
	private void getMobileAlbums() {
		if(isUpdateNow)
			return;
		
		// Same single-load rule as getNimbusAlbums; the local total list is emptied before the
		// thread starts.
		closeGetAlbumThread(false);
		isUpdateNow = true;
		txtEmpty.setText("");
		PhotoUtil.mTotalMobileList.clear();

			td_getMobileList = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(4);
					
					nowPage = 0;					
					td_getMobileList_Run = true;	
					albumPartialList.clear();
					
					Uri uri         = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String albumName= "";
					String albumID  = "";
					String albumPath= "";
					String albumSize= "";
				    String path     = "";

					// The same column set is used for the bucket query and for each per-bucket
					// count query.
					String[] projection  = { Media._ID, ImageColumns.DATA,
											Media.DISPLAY_NAME, Media.SIZE, 
											Media.DATE_MODIFIED, Media.BUCKET_ID,	
											Media.BUCKET_DISPLAY_NAME };	
					         // The provider wraps the selection in parentheses, so this text
					         // yields WHERE (0==0) GROUP BY (bucket_id) and the query returns one
					         // row per album bucket, sorted by bucket name.
					         String selection     = "0==0" +
						                            ") GROUP BY (" +		
						                             Media.BUCKET_ID;   
        			         String[] selectionArgs = null;				
				             String sortOrder     = Media.BUCKET_DISPLAY_NAME;
					
					Cursor cursorAlbum = getContentResolver().query(uri,
							projection, selection, selectionArgs, sortOrder);

					if (cursorAlbum != null && cursorAlbum.getCount() > 0) {
						cursorAlbum.moveToFirst();

						do {
							if (Thread.currentThread().isInterrupted()) {
								cursorAlbum.close();
								return;	
							}
							
							// A row is read only when loading is not paused and the last page has
							// been merged; otherwise the thread sleeps and comes back to the same
							// row.
							if (td_getMobileList_Run && isTotalAlbumUpdate) {
								albumName = cursorAlbum.getString(cursorAlbum.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
								albumID = cursorAlbum.getString(cursorAlbum.getColumnIndexOrThrow(Media.BUCKET_ID));
								
								path = "";
								albumPath = "";
								albumSize = "";

								String selectionSize = Media.BUCKET_ID+"=?";
								String[] selectionSizeArgs ={albumID};								
								// A second query by bucket id gives the album's image count from
								// its row count, and its first row gives the cover path and,
								// through its parent folder, the album path.
								Cursor cursorSize = getContentResolver().query(uri,
										projection, selectionSize, selectionSizeArgs, null);
								
								if (cursorSize != null && cursorSize.getCount() > 0) {
									albumSize = String.valueOf(cursorSize.getCount());
									cursorSize.moveToFirst();
									
									path = cursorSize.getString(cursorSize.getColumnIndexOrThrow(ImageColumns.DATA));   							
									if(cursorSize.getPosition() == 0){									
									    if(path.lastIndexOf("/") >= 0)
											albumPath = path.substring(0, path.lastIndexOf("/"));
									}
									
									cursorSize.close();
								} else if (cursorSize != null) {
									cursorSize.close();
								}
																	
								reentrantLock.lock();   //上锁
								// The check value "0" is the unchecked state used everywhere, and
								// location "3" is one of the two values the actions treat as
								// local.
								albumPartialList.add(new GalleryList("0", albumName, albumID, albumPath, albumSize, path, "3"));
								reentrantLock.unlock(); //释放锁
								
								// The cursor moves only after a row is used. The loop ends when
								// the position passes the last row, that is, equals the count.
								cursorAlbum.moveToNext();	
								// updateTotalAlbum empties the buffer before the next row is read,
								// so it fills to 15 again; for example, 40 buckets post at the
								// 15th and 30th album.
								if (albumPartialList.size() % 15 == 0) { //线程刷新
									isTotalAlbumUpdate = false;
									handler_UpdateTotalAlbumList.postDelayed(updateTotalAlbum, 0);
									nowPage++;
								}								
							} else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									cursorAlbum.close();
									return;
								}
							}	
							} while (cursorAlbum.getPosition() != cursorAlbum.getCount());
						  
							  cursorAlbum.close();
					       } else if (cursorAlbum != null) {
					    	   cursorAlbum.close();
					       }
					
					// Posts the last partial page (10 in the 40-bucket example) after the cursor
					// is done, then ends the load.
					isTotalAlbumUpdate = false;
					handler_UpdateTotalAlbumList.postDelayed(updateTotalAlbum, 0);
					isUpdateNow = false;
						  
				}
			});
			
			td_getMobileList.start();
	}
	
	
	private void updateAlbum(){
		if(PhotoUtil.nowSwitchID == 0){			
			// The adapter holds the shared total list itself, so pages appended later show after
			// the next notify.
			mAdapter.setList(PhotoUtil.mTotalNimbusList);
			mAdapter.notifyDataSetChanged();
			uploadSelectCount = calculateCheckItems(PhotoUtil.mTotalNimbusList);
			
			// Recounts checked albums from the list, so uploadSelectCount stays right after a
			// rebind.
			if(!isUpdateNow && PhotoUtil.mTotalNimbusList.size() > 0){
			}
		}else{
			mAdapter.setList(PhotoUtil.mTotalMobileList);
			mAdapter.notifyDataSetChanged();
			uploadSelectCount = calculateCheckItems(PhotoUtil.mTotalMobileList);
			
			if(!isUpdateNow && PhotoUtil.mTotalMobileList.size() > 0){
			}
		}
		
		isFirstRun = false;
		
		// While remote is selected but disconnected, the empty view shows a not-found message
		// aligned left; otherwise a centred empty message.
		if((PhotoUtil.nowSwitchID == 0)&&(!NimbusAPI.mNimbusConnectFlag)){	
			txtEmpty.setText(R.string.public_scotti_is_not_found);
			txtEmpty.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		}else{
		txtEmpty.setText(R.string.public_empty);
		txtEmpty.setGravity(Gravity.CENTER);
		}
		// Ends the loading progress dialog, if one was shown.
		removeDialog(FileManager.DIALOG_PROGRESS);
	}
	
	private int calculateCheckItems(ArrayList<GalleryList> list){
		// Counts albums whose check value is "1"; an empty list gives 0.
		int count = 0;
		int size = list.size();
		
		for(int i = 0; i < size; i++){
			GalleryList item = list.get(i);
			if(item.getAlbumCheck().equals("1")){
				count++;
			}
		}
		
		return count;
	}
	
	private void setSwitchChange(){
		if(PhotoUtil.nowSwitchID == 0){
			// Showing remote restarts the photos timer; showing local only stops it.
			LocalyticsConstants.PHOTOS_SUMMARY_VALUE.stopTimer();        // 暂停计时器
			LocalyticsConstants.PHOTOS_SUMMARY_VALUE.startTimer();       // 启动计时器
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch_gray);
		}else{
			LocalyticsConstants.PHOTOS_SUMMARY_VALUE.stopTimer();        // 暂停计时器			
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch_gray);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch);
		}
	}
	
	private void setTransferItem(){
		showUploadMenu();//显示批量操作			
		unselectAllItems();//有可能在选择批量的同时选择其他文件夹了，先把批量取消添加把选中的添加进去		
		mAdapter.setCheckFlag(selectFilePos, "1");
		// unselectAllItems has just zeroed the count, so after checking the long-pressed album it
		// is exactly 1.
		uploadSelectCount++;
		
		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
	}

	private void setDeleteItem(){
		// Marks the delete as single-album, so OK in the delete dialog calls deleteItem.
		isUploadDelete = false;
		
		showDialog(FileManager.DIALOG_DELETE);
	}

	private void deleteItem(){
		// Index 5 makes a cancel only raise cancelDialogFlag, which the worker checks after
		// FileManager.Delete returns.
		cancelDialogIndex = 5;
	    showDialog(FileManager.DIALOG_PROGRESS);
	
	    new Thread(new Runnable() {
	  			
	  		@Override
	  		public void run() {
	  			ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
	  			
	  			// Locations "2" and "3" are read from the phone; any other value is read from the
	  			// remote device.
	  			if(selectList.getLocation().equals("2") || selectList.getLocation().equals("3")){
	  				deleteList = getMobileAlbumList(selectList.getAlbumID());
	  			}else{
	  				deleteList = getNimbusAlbumList(selectList.getAlbumID());
	  			}
	  			
	  			// The album's stored image count is passed as the total for the delete.
	  			int totalDeleteCount = Integer.valueOf(selectList.getAlbumSize());
	  			FileManager.Delete(mContext, deleteList, 1, totalDeleteCount);	  			
	  			if(!cancelDialogFlag){
	  				handler_DeleteStart.removeCallbacks(deleteStart);
	  				handler_DeleteStart.postDelayed(deleteStart, 0);
	  			}else{
	  				removeDialog(FileManager.DIALOG_PROGRESS);
	  			}
	  		}
	  	}).start();
		}
	
	private void showLongPressMenu(){
		// The menu entries are found again on every show, so the click handler always colours the
		// entries of the menu now open.
		View popupView  = LayoutInflater.from(mContext).inflate(R.layout.photo_album_menu_long_press, null);						
		
		txtOpen = (TextView)popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView)popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView)popupView.findViewById(R.id.txt_Delete);
		
		txtOpen.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);		
		
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		popupWindowLongPressMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Shown centred in the window, not beside the pressed row.
		popupWindowLongPressMenu.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}
	
	private void setAddToList(){
		if(!checkUnselect()){
			// Index 2 makes a cancel also raise FileManager.bCancelUpload.
			cancelDialogIndex = 2;
		    showDialog(FileManager.DIALOG_PROGRESS);
		    
		    new Thread(new Runnable() {
				
				@Override
				public void run() {
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
					// The menu state is reset, then checkLocation is told each selected album's
					// location before the destination menu is built.
					UploadAddToUtil.menuInitialize();
					
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++){
						// Cancel is checked between albums, so a cancel can wait for the current
						// album's photo list to finish.
						if(cancelDialogFlag){
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						
						GalleryList item = mAdapter.getList().get(i);
						if(item.getAlbumCheck().equals("1")){
							UploadAddToUtil.checkLocation(item.getLocation());
							if(item.getLocation().equals("2") || item.getLocation().equals("3")){
								addToList.addAll(getMobilePhotoList(item.getAlbumID()));
							}else{
								addToList.addAll(getNimbusPhotoList(item.getAlbumID()));
							}
						}
					}
					
					FileManager.AddTo(mContext, addToList);
					// Destinations depend on the source: remote albums go to the phone and local
					// albums to the remote device. An empty menu leads to the no-target toast.
					mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,  PhotoUtil.nowSwitchID);
					if(!cancelDialogFlag){
					if(mAddToMenu.size() > 0){
						handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
						handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
						}else{
						handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
						handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
						}
					} else {
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			}).start();
		}
	}
	
	private ArrayList<CopyItem> getMobilePhotoList(String albumID){		
		// Returns one file entry (not a folder, not remote) per image in the bucket, sorted by
		// display name; an empty or failed query gives an empty list.
		ArrayList<CopyItem> photoList = new ArrayList<CopyItem>();
		String mFilePath = "";
		boolean isDIR = false;
		boolean isNimbus = false;
				
	    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;	
		String[] projection = { Media._ID, ImageColumns.DATA,
				Media.DISPLAY_NAME, Media.SIZE, Media.DATE_TAKEN,
				Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME };		
		       String selection = Media.BUCKET_ID + "=?";
		       String[] selectionArgs = { albumID };
		       String sortOrder = Media.DISPLAY_NAME;
	
		Cursor cursor = getContentResolver().query(uri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			do{
			   mFilePath = cursor.getString(cursor.getColumnIndexOrThrow(ImageColumns.DATA));
			   photoList.add(new CopyItem(isDIR, isNimbus, mFilePath));			   
			   cursor.moveToNext();
			}while(cursor.getPosition() != cursor.getCount());
			
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		
		return photoList;
	}
	
	private ArrayList<CopyItem> getNimbusPhotoList(String albumID){		
		// Returns one remote file entry per photo NimbusAPI lists for the album, in the order
		// given.
		ArrayList<CopyItem> photoList = new ArrayList<CopyItem>();
		String mFilePath = "";
		boolean isDIR = false;
		boolean isNimbus = true;
		
		ArrayList<GalleryItem> mAlbumList = new ArrayList<GalleryItem>();
		mAlbumList = NimbusAPI.getPhotoList(mContext, albumID);
		for(int i = 0; i < mAlbumList.size(); i++){
			mFilePath = mAlbumList.get(i).getPath();
			photoList.add(new CopyItem(isDIR, isNimbus, mFilePath));
		}	
		
		return photoList;
	}

	 @Override
	  protected void onStart() {
	    super.onStart();

	    // This is how, when using the Java API, you notify Apptentive that the
	    // this Activity has started.
	    Apptentive.onStart(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();

	    // This is how, when using the Java API, you notify Apptentive that the
	    // this Activity has stopped.
	    Apptentive.onStop(this);
	  }

	public void addToComplete(int totalCount, int addToCount,boolean isFreeSpaceFull) {
		// When space ran out, a space warning is shown instead of the counted summary.
		if(isFreeSpaceFull)
		{
			String sMsg = getResources().getString(R.string.not_enough_space);
			DialogAlert.showNimbusEvent("", sMsg);
		}
		else
		{
			Apptentive.engage(this, "transfer_completed");
			
			String sTitle 		= "";		
			String sMsgFormat 	= getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied 	= getResources().getString(R.string.upload_dialog_complete_msg_copied);
			// The summary is filled with copied and total counts, e.g. 8 and 10 for eight of ten
			// files.
			String sMsg 		= String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);		
			DialogAlert.showNimbusEvent(sTitle, sMsg);
			switch (FileManager.getAddToCase()) {
			}
		}		
		unselectAllItems();//添加成功之后，要求把选中数设置为0	    		
		closeAllPopupMenu();
		// The destination side is marked stale: a remote-to-phone transfer marks the phone lists,
		// and the reverse marks the remote ones.
		if(PhotoUtil.nowSwitchID == 0){
			PhotoUtil.isUpdateMobileAlbum = true;
			PhotoUtil.isUpdateMobileList = true;
		}else{
			PhotoUtil.isUpdateNimbusAlbum = true;
			PhotoUtil.isUpdateNimbusList = true;
		}		
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		// Reloading waits in uploadCompleteUpdateList until the media scanner is idle.
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	private void setShareList(){
		if(!checkUnselect()){
			// Index 3 makes a cancel also raise FileManager.bCancelUpload.
			cancelDialogIndex = 3;
		    showDialog(FileManager.DIALOG_PROGRESS);	
		    
		    new Thread(new Runnable() {
				
				@Override
				public void run() {
				    // A new URI list is made for each share, so URIs from an earlier share are not
				    // sent again.
				    UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
				    ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++){
						if(cancelDialogFlag){
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						
						GalleryList item = mAdapter.getList().get(i);
						if(item.getAlbumCheck().equals("1")){
							// Local photos become file URIs at once; remote photos are queued for
							// download into the share cache.
							if(item.getLocation().equals("2") || item.getLocation().equals("3")){
								UploadShareToUtil.mShareToUris.addAll(getSelectUri(getMobilePhotoList(item.getAlbumID())));
							}else{
								shareDownload.addAll(getNimbusPhotoList(item.getAlbumID()));
							}
						}
					}					
					
					// Nothing local and nothing to download means there is nothing to share, so a
					// failure toast is shown.
					if(UploadShareToUtil.mShareToUris.size() < 1 && shareDownload.size() < 1){	
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					}else{						
						// Queues the remote files; the share menu handler later checks
						// FileManager's download list to decide whether to download before
						// launching the app.
						FileManager.Download(mContext, shareDownload);	
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						if(!cancelDialogFlag){
							handler_ShowShareMenu.removeCallbacks(showShareMenu);
							handler_ShowShareMenu.postDelayed(showShareMenu, 0);
						}else{
							removeDialog(FileManager.DIALOG_PROGRESS);
						}
					}	
				}
			}).start();
		}
	}

	private ArrayList<Uri> getSelectUri(ArrayList<CopyItem> list){
		// Only entries typed as photos are kept. A folder contributes its direct children, not
		// deeper levels. A cancel returns the URIs gathered so far.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		for(int j= 0; j < list.size(); j++){
			if(cancelDialogFlag)
				return uris;
			
			File file = new File(list.get(j).getFilePath());
			
			if(file.isDirectory()){
				File[] sChildren = file.listFiles();
				for(int i= 0; i < sChildren.length; i++){
					if(cancelDialogFlag)
						return uris;
					
					String type = FileManager.getFileType(sChildren[i].getName(), false);
			        if(type.equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))){
			           uris.add(Uri.fromFile(sChildren[i]));
		            }	
				}
			}else if(file.isFile()){
				String type = FileManager.getFileType(file.getName(), false);
		        if(type.equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))){
		           uris.add(Uri.fromFile(file));
	            }	
			}		
		}
		
		return uris;
	}
	
	public void downloadComplete(){
	    // Photos in the share cache folder are added to the local URIs gathered earlier, and the
	    // app is launched if any exist.
	    File file = new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
	   
	    UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(file));	    
	    isRunDialog = false;	   
	    if(UploadShareToUtil.mShareToUris.size() < 1) {	
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		}else{
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}		
	}
	
	public void cancelDownload(){
		// Cleanup when the share download is cancelled: the task dialog no longer needs re-showing
		// and the selection is cleared.
		isRunDialog = false;
		unselectAllItems();			
		closeAllPopupMenu();
	}
			
	private void setCopyList(){
		if(!checkUnselect()){	   
		    // Index 4 makes a cancel only raise cancelDialogFlag, checked between albums and after
		    // the copy.
		    cancelDialogIndex = 4;
			showDialog(FileManager.DIALOG_PROGRESS);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();	
		    		int totalCopyCount = 0;
					copyAlbumCount = 0;
				
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++){						
						if(cancelDialogFlag){
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						
						GalleryList item = mAdapter.getList().get(i);
						if(item.getAlbumCheck().equals("1")){								
							copyAlbumCount++;							
							if(item.getLocation().equals("2") || item.getLocation().equals("3")){
								copyList.addAll(getMobileAlbumList(item.getAlbumID()));
							}else{
								copyList.addAll(getNimbusAlbumList(item.getAlbumID()));
							}
							
							// Sums the stored image counts: albums of 12 and 30 images give a
							// total of 42, with copyAlbumCount 2.
							totalCopyCount += Integer.valueOf(item.getAlbumSize());
						}
					}
					
					FileManager.Copy(mContext, copyList, true, totalCopyCount);	
					
					if(!cancelDialogFlag){
						handler_CopyComplete.removeCallbacks(copyComplete);
						handler_CopyComplete.postDelayed(copyComplete, 0);
					}else{
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			}).start();	
		}
	}
	private void setDeleteList(){
		if(!checkUnselect()){
			// Marks the delete as batch, so OK in the delete dialog runs deleteList.
			isUploadDelete = true;
			showDialog(FileManager.DIALOG_DELETE);
		}
	}
	
	private void deleteList(){
		// Same worker flow as deleteItem, but over every checked album, with the total as the sum
		// of their image counts.
		cancelDialogIndex = 5;
	    showDialog(FileManager.DIALOG_PROGRESS);
	    
	    new Thread(new Runnable() {
			
			@Override
			public void run() {
    	      ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
    	      int totalDeleteCount = 0;
    	      
    	      int size = mAdapter.getList().size();
    	      for(int i = 0; i < size; i++){
    	    	  if(cancelDialogFlag){
    	    		  removeDialog(FileManager.DIALOG_PROGRESS);
    	    		  return;
    	    	  }
    	    	  
    	    	  GalleryList item = mAdapter.getList().get(i);
			      if(item.getAlbumCheck().equals("1")){
					if(item.getLocation().equals("2") || item.getLocation().equals("3")){
						deleteList.addAll(getMobileAlbumList(item.getAlbumID()));
					}else{
						deleteList.addAll(getNimbusAlbumList(item.getAlbumID()));
					}
					
					totalDeleteCount += Integer.valueOf(item.getAlbumSize());
			      }
    	      }
    	      
	  	  	  FileManager.Delete(mContext, deleteList, 1, totalDeleteCount);	  
	  	  	  if(!cancelDialogFlag){
	  	  		handler_DeleteStart.removeCallbacks(deleteStart);
	  	  		handler_DeleteStart.postDelayed(deleteStart, 0);
	  	  	  }else{
	  	  		removeDialog(FileManager.DIALOG_PROGRESS);
	  	  	  }
			}		
	    }).start();
	}
	
	//get mobile albums list info
	private ArrayList<CopyItem> getMobileAlbumList(String albumID){		
		// Returns one remote-free folder entry per distinct parent folder of the bucket's images;
		// /a/b/1.jpg and /a/b/2.jpg give one entry /a/b.
		ArrayList<CopyItem> albumList = new ArrayList<CopyItem>();
		String mFilePath = "";
		String displayPath = "";
		boolean isDIR = true;
		boolean isNimbus = false;
		
	    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;	
		String[] projection = { Media._ID, ImageColumns.DATA,
				Media.DISPLAY_NAME, Media.SIZE, Media.DATE_TAKEN,
				Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME };
				
		       String selection = Media.BUCKET_ID + "=?";		    
		       String[] selectionArgs = { albumID };
		       String sortOrder = Media.DISPLAY_NAME;

		Cursor cursor = getContentResolver().query(uri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			do{
			   mFilePath = cursor.getString(cursor.getColumnIndexOrThrow(ImageColumns.DATA));
			   displayPath = "";
 
			   if(mFilePath.lastIndexOf("/") >= 0)
				   displayPath = mFilePath.substring(0, mFilePath.lastIndexOf("/"));				   	
			   
			   if(albumList.size() == 0){
				   albumList.add(new CopyItem(isDIR, isNimbus, displayPath));
			   }else{
				   // A new folder is added only when the scan reaches the last entry without a
				   // match.
				   for(int i = 0; i < albumList.size(); i++){
					   if(albumList.get(i).getFilePath().equals(displayPath)){
						   break;
					   }else if(i == albumList.size() - 1){
						   albumList.add(new CopyItem(isDIR, isNimbus, displayPath));
					   }						   
				   }
			   }
			   
			   cursor.moveToNext();
			}while(cursor.getPosition() != cursor.getCount());
			
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		
		return albumList;
	}
	
	//get nimbus albums list info
	private ArrayList<CopyItem> getNimbusAlbumList(String albumID){		
		// Same folder grouping as getMobileAlbumList, applied to the remote album's photos after
		// sorting them with the current PhotoUtil.sortAscending setting.
		ArrayList<CopyItem> albumList = new ArrayList<CopyItem>();
		String mFilePath = "";
		String displayPath = "";
		boolean isDIR = true;
		boolean isNimbus = true;
		ArrayList<GalleryItem> mAlbumList = new ArrayList<GalleryItem>();
		mAlbumList = NimbusAPI.getPhotoList(mContext, albumID);
		mAlbumList = SortArrayList.galleryItemSortBy(mAlbumList, PhotoUtil.sortAscending, 1);
		for(int i = 0; i < mAlbumList.size(); i++){
			GalleryItem selectItem = mAlbumList.get(i);
			mFilePath = selectItem.getPath();
			displayPath = "";
 
			if(mFilePath.lastIndexOf("/") >= 0)
			   displayPath = mFilePath.substring(0, mFilePath.lastIndexOf("/"));				   
			
		   if(albumList.size() == 0){
			   albumList.add(new CopyItem(isDIR, isNimbus, displayPath));
		   }else{
			   for(int j = 0; j < albumList.size(); j++){
				   if(albumList.get(j).getFilePath().equals(displayPath)){
					   break;
				   }else if(j == albumList.size() - 1){
					   albumList.add(new CopyItem(isDIR, isNimbus, displayPath));
				   }						   
			   }
		   }
		}	
		
		return albumList;
	}
	
	public void deleteComplete(int totalCount, int addToCount){
		// Reports deleted and total counts; uploadCompleteUpdateList then marks the current source
		// stale and reloads once scanning is idle.
		String sTitle 		= "";		
		String sMsgFormat 	= getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted 	= getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		String sMsg 		= String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		
		DialogAlert.showNimbusEvent(sTitle, sMsg);

	    isRunDialog = false;
	    handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
	    handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	private void gotoAlbumPhoto(){
		localyticsSession.tagScreen("Photos - Individual Album");
		
		// The album grid receives the selected album's name, id and path as extras.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		intent.setClass(mContext, PhotoAlbumGrid.class);
		bundle.putString("album_name", selectList.getAlbumName());
		bundle.putString("album_id", selectList.getAlbumID());
		bundle.putString("album_path", selectList.getAlbumPath());
		
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	private class AudioIsPlayingReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A different track path resets the icon retry state; the now-playing bar is shown
			// while audio plays and hidden when it stops.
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
				
				if(llayoutNowPlaying.getVisibility() == View.GONE)
					llayoutNowPlaying.setVisibility(View.VISIBLE);				
			}else{				
				if(llayoutNowPlaying.getVisibility() == View.VISIBLE)
					llayoutNowPlaying.setVisibility(View.GONE);
			}
	    }
	}	
    
	public class ScanSDCardReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished media scan reloads the local list without a progress dialog, and only
			// while the local source is showing.
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if(PhotoUtil.nowSwitchID == 1){
					PhotoUtil.isUpdateMobileList = true;	            
					getAlbumList(false);
				}			
			}
		}
	}
}
