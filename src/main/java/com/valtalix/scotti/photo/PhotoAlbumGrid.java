/*
 * Shows the photos of one album in a grid, loading them on a background thread either page by page
 * through NimbusAPI (when PhotoUtil.nowSwitchID is 0) or from the MediaStore images of one bucket
 * (otherwise), and handing each batch of up to 100 items to the UI thread through Handlers. Taps
 * play a photo, while a long-press menu and the upload bars let the user check items and start
 * add-to, share, copy or delete jobs. Each job gathers the checked items on a worker thread, then
 * posts back to show a chooser dialog or to start an AsyncTask. Public callbacks such as
 * addToComplete, deleteComplete and downloadComplete set PhotoUtil refresh flags, and a reload
 * waits until MediaScannerUtil reports no scans. A broadcast receiver registered from onResume to
 * onPause drives a now-playing bar, and one shared progress dialog uses cancelDialogIndex to
 * decide what cancelling it does.
 */
package com.valtalix.scotti.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.PhotoAlbumGridAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.CopyAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.playscreen.PlayScreenUtil;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements OnGestureListener so that dispatchTouchEvent can pass every touch through
 * gestureDetector first; of the callbacks, only onDown does any work.
 */
public class PhotoAlbumGrid extends Activity implements GestureDetector.OnGestureListener {
	private String TAG = PhotoAlbumGrid.class.getSimpleName();
	/**
	 * Guards photoPartialList, which the loader thread fills or replaces while
	 * updateTotalPhotoList on the UI thread copies it into PhotoUtil.mTotalPhotoList.
	 */
	private final Lock reentrantLock = new ReentrantLock();

	private Context mContext;

	private LinearLayout llayoutLeftback;
	private LinearLayout llayoutGrid;
	private TextView txtTitle;
	private ImageButton imgbtnUpload;
	private TextView txtEmpty;
	private GridView gridPhotos;
	private GestureDetector gestureDetector;
	private TextView txtUploadCount;
	private TextView txtPlay;
	private TextView txtTransfer;
	private TextView txtDelete;
	private PopupWindow popupWindowLongPressMenu;
	private PopupWindow popupWindowUploadTop;
	private PopupWindow popupWindowUploadBottom;
	private ListView listAddTo;
	private TextView txtAddToTitle;
	private TextView txtOK;
	private TextView txtCancel;
	private ListView listShare;
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	private PhotoAlbumGridAdapter mAdapter = null;
	/**
	 * Page index passed to NimbusAPI.getPhotosPageList; the mobile loader also advances it once
	 * per 100-item batch. Each loader resets it to 0 when it starts.
	 */
	private int nowPage = 0;
	/**
	 * Handshake between loader and UI: the loader sets it false after posting a batch and then
	 * sleeps in 1 s steps until updateTotalPhotoList sets it true again, so only one batch is ever
	 * waiting to be copied.
	 */
	private boolean isTotalAlbumUpdate = true;
	/**
	 * Current batch; shared with the UI thread only under reentrantLock.
	 */
	private ArrayList<GalleryItem> photoPartialList = new ArrayList<GalleryItem>();
	private Handler handler_UpdateTotalPhotoList = new Handler();
	private Handler handler_UpdatePhotoList = new Handler();
	private Handler handler_CheckFileFinish = new Handler();
	private String mAlbumName = "";
	/**
	 * Album key from the intent extras: passed to NimbusAPI as the album ID, or used as the
	 * MediaStore BUCKET_ID to filter images.
	 */
	private String mAlbumID = "";
	/**
	 * Stays true until the first batch reaches the grid; cancelling the progress dialog while it
	 * is true closes the screen.
	 */
	private boolean isFirstRun = true;
	/**
	 * True while a loader thread is running; getPhotoList ignores new requests until the loader
	 * clears it.
	 */
	private boolean isUpdateNow = false;

	private Thread td_getPhotoList = null;
	/**
	 * Pause switch for the loader: while false the loader does no work and sleeps in 1 s steps
	 * instead; onPause clears it and onResume sets it again.
	 */
	private boolean td_getPhotoList_Run = true;

	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	/**
	 * setNowPlayingView keeps retrying the cover icon while this is true; it turns false once a
	 * real icon is shown or after enough fallback attempts.
	 */
	private boolean isUpdateNowPlayingICON = true;
	private int getNowPlayingICONCount = 0;

	/**
	 * Number of checked grid items, kept in step by hand with the adapter's "0"/"1" check flags
	 * and shown in the top upload bar.
	 */
	private int uploadSelectCount = 0;

	/**
	 * Item last tapped or long-pressed; selectFilePos is its grid position. Play and single-item
	 * delete read both.
	 */
	private GalleryItem selectPhoto = new GalleryItem();
	private int selectFilePos = 0;

	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private ShareMenuItem mShareItem = new ShareMenuItem();
	/**
	 * Tells the delete dialog's OK which job to run: true deletes every checked item via
	 * deleteList, false deletes only selectPhoto via deleteItem.
	 */
	private boolean isUploadDelete = false;
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();

	private boolean IsAudioPlaying = false;
	private MusicItem nowPlayingMusicItem = new MusicItem();
	private long startTime = 0;
	/**
	 * Chooses what cancelling the progress dialog does: 0 nothing, 1 close the screen, 2 and 3
	 * (add-to, share) set cancelDialogFlag and FileManager.bCancelUpload, 4 and 5 (copy, delete of
	 * checked items) set only cancelDialogFlag.
	 */
	private int cancelDialogIndex = 0;
	/**
	 * Polled by the worker threads between items; reset to false whenever a new progress dialog is
	 * built.
	 */
	private boolean cancelDialogFlag = false;
	private LocalyticsSession localyticsSession;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run first: it sets mContext and the views that setListener, getBoudleData
		// and every later method use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_album_grid);
		findView();
		setListener();
		getBoudleData();
		getDimension();
		startTime = System.currentTimeMillis();
		// Forces a load on the first onResume; getPhotoList consumes the flag and shows the
		// progress dialog.
		PhotoUtil.isUpdateAlbumPhoto = true;

		//Localytics create object for class
		localyticsSession = new LocalyticsSession(getApplicationContext());
		//Localytics open and set your Dimensions & Custom Dimensions
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("PhotoAlbumGrid");
		//check if Nimbus is connected and set customer ID
		if(NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		//Localytics upload open session & screen
		localyticsSession.upload();
	}	

	@Override
	protected void onResume() {
		super.onResume();	

		// When a discovery refresh is pending, the screen closes without starting events or
		// registering the receiver; onPause still runs, and unregisterReceiver skips the missing
		// receiver.
		if(DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		}
		else {
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
			registerReceiver();
			
			// A load paused in onPause resumes, and a pending reload request then starts a fresh
			// load with a progress dialog.
			if(PhotoUtil.isUpdateAlbumPhoto) {
				resumeGetAlbumThread();
				getPhotoList(true);
			}
			else {
				resumeGetAlbumThread();
			}			
		}

		//Localytics open session & screen
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		//Localytics upload open session & screen
		localyticsSession.upload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// When the share target app returns, selection and popups are reset and any progress
		// dialog left over from the share is removed.
		case FileManager.REQUEST_CODE_SHARE_APP:
			unselectAllItems();
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
		// Pauses rather than ends the loader: it keeps sleeping until onResume sets
		// td_getPhotoList_Run again, so a partly loaded album continues where it stopped.
		stopGetAlbumThread(true);
		unregisterReceiver();
		//Localytics close session, Localytics save data to disk
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		//upload any data to Localytics
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts the loader so its loop or sleep exits, then stops the adapter's own work.
		closeGetAlbumThread(true);
		mAdapter.cancelTask();
		System.gc();
	}

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        System.gc();
     }

	@Override
	public void onBackPressed() {
		// Back first closes whichever popup is open; only with no popup showing does it leave the
		// screen.
		if((popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing())
				|| (popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
			closeAllPopupMenu();
		}
		else {
			closeActivity();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returns true only when it closed the long-press menu, so dispatchTouchEvent consumes
		// that touch and the grid does not also act on it.
		boolean isClose = false;
		if(popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing()) {
			closeAllPopupMenu();
			isClose = true;
		}

		return isClose;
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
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
	public boolean dispatchTouchEvent(MotionEvent ev){
		// The gesture detector sees each event first; an event it consumes never reaches the
		// views.
		if(gestureDetector!= null) {
			if (gestureDetector.onTouchEvent(ev)){
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me){
		return gestureDetector.onTouchEvent(me);
	}    

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show of these dialogs and rebinds their lists to the current mShareToMenu
		// or mAddToMenu; it needs listShare and listAddTo, which createDialog_Share and
		// createDialog_AddTo set.
		switch(id) {
		case FileManager.DIALOG_SHARE:
			prepareDialog_Share();
			break;
		case FileManager.DIALOG_ADDTO:
			prepareDialog_AddTo();
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs: the code calls removeDialog after each use, so the next showDialog
		// builds a fresh instance through this method.
		switch(id) {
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

	// must register Receiver in onResume()
	private void registerReceiver() {
		// A new receiver is made on each resume and listens for the "AudioIsPlaying" broadcast
		// action only.
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
	}

	// must unregister Receiver in onPause()
	private void unregisterReceiver() {
		// Only a receiver that registerReceiver actually registered is removed.
		if(mReceiverAudioIsPlaying != null) {
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}

	private void setNowPlayingView(MusicItem mListItem) {
		// Looks for the cover in this order: the in-memory MusicUtil.mIcons map keyed by MD5, then
		// a stored private picture file, and otherwise asks MusicUtil to load it for a later
		// broadcast.
		if(isUpdateNowPlayingICON) {
			Bitmap bitmapSmall = null;
			if(!MusicUtil.mIcons.isEmpty() && (MusicUtil.mIcons.get(mListItem.getMD5()) != null)) {
				bitmapSmall = MusicUtil.mIcons.get(mListItem.getMD5());
			}
			else {
				if(FileManager.hasExternalStoragePrivatePicture(mContext, mListItem.getMD5())) {
					File file = FileManager.getExternalStoragePrivatePicture(mContext, mListItem.getMD5());
					if(file != null && file.length() > 0) {
						bitmapSmall = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
					}
				}
				else {
					MusicUtil.loadNowPlayingICON(mContext, mListItem);
				}
			}

			// A real bitmap ends the retries; otherwise a stock thumbnail chosen from the MD5 is
			// shown and another attempt follows on the next broadcast.
			if(bitmapSmall != null) {
				imgNowplaying.setImageBitmap(bitmapSmall);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				isUpdateNowPlayingICON = false;
			}
			else {			
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(mListItem.getMD5())));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Post-increment: the count reads 0 to 5 on the first six fallbacks and 6 on the
				// seventh, so retries stop after the seventh fallback for one track.
				if(getNowPlayingICONCount++ > 5) {
					isUpdateNowPlayingICON = false;
				}
			}

			txtSongName.setText(mListItem.getTitle());
			txtArtistName.setText(mListItem.getArtist());	
			// Remembered so the receiver can tell when a different track starts and reset the
			// retry state.
			nowPlayingMusicItem = mListItem;
		}	     
	}

	private void findView() {
		mContext = PhotoAlbumGrid.this;
		gestureDetector = new GestureDetector(this);
		// Fills Dimension.displayWidth, which getDimension reads to size the grid cells.
		Dimension.getDimension(mContext);
		llayoutLeftback = (LinearLayout) findViewById(R.id.llayout_Leftback);
		txtTitle = (TextView) findViewById(R.id.txt_Title);
		imgbtnUpload = (ImageButton) findViewById(R.id.imgbtn_Upload);
		llayoutGrid = (LinearLayout) findViewById(R.id.llayout_Grid);
		txtEmpty = (TextView) findViewById(R.id.txt_Empty);
		gridPhotos = (GridView) findViewById(R.id.grid_Photos);
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);

		// The grid shows txtEmpty while the adapter has no items; updateUIList sets its text after
		// the first load.
		gridPhotos.setEmptyView(txtEmpty);
		mAdapter = new PhotoAlbumGridAdapter(mContext);
		gridPhotos.setAdapter(mAdapter);
	}

	private void setListener() {
		llayoutLeftback.setOnClickListener(OnClick_Listener);
		imgbtnUpload.setOnClickListener(OnClick_Listener);
		gridPhotos.setOnItemClickListener(OnItemClick_Listener);
		gridPhotos.setOnItemLongClickListener(OnItemLongClick_Listener);
		gridPhotos.setOnScrollListener(OnScroll_Listener);

		llayoutNowPlaying.setOnClickListener(OnClick_Listener);
	}

	private void getBoudleData() {
		// The starting intent must carry both "album_name" and "album_id" extras.
		Bundle bundleData = getIntent().getExtras();
		mAlbumName = bundleData.getString("album_name");
		mAlbumID = bundleData.getString("album_id");		
		txtTitle.setText(mAlbumName);
	}

	private void getDimension() {
		// Integer division after taking off 2 pixels; for example, a width of 1080 gives 1078 / 3
		// = 359 pixels per cell.
		PhotoUtil.gridSize = (Dimension.displayWidth - 2) / 3;
	}

	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		// Each new progress dialog starts a job with both cancel flags cleared, which the worker
		// threads and FileManager then poll.
		cancelDialogFlag = false;
		FileManager.bCancelUpload = false;
		// Pressing back on the dialog cancels it and runs dialog_cancelListener, which acts on
		// cancelDialogIndex.
		dialogProgress.setOnCancelListener(dialog_cancelListener);

		return dialogProgress;
	}

	private Dialog createDialog_AddTo() {
		//localytics custom event / screen for ADD MENU 
		localyticsSession.tagScreen("Add Menu");
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);

		return dialogAddTo;	   
	}

	private void prepareDialog_AddTo() {		
		// A single add-to target gets its own title string; two or more get the general one.
		if(mAddToMenu.size() > 1) {
			txtAddToTitle.setText(R.string.upload_dialog_title);
		}
		else {
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	private Dialog createDialog_Share() {
		//localytics custom event / screen for SHARE MENU 
		localyticsSession.tagScreen("Share Menu");
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		listShare = (ListView) dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);

		return dialogShare;		
	}

	private void prepareDialog_Share() {
		listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}

	private Dialog createDialog_Copy() {
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_copy);
		// txtCancel and txtOK are shared with the delete dialog, so these fields refer to
		// whichever of the two dialogs was built last.
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);

		return dialogDelete;		
	}

	private Dialog createDialog_Delete() {
		//localytics custom event / screen for DELETE PROMPT 
		localyticsSession.tagScreen("Delete Prompt");
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private void showUploadMenu() {
		// Acts as a toggle: if either upload bar is showing, both close and selection mode ends.
		if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
			closeAllPopupMenu();
		}
		else {
			View popupViewTop = LayoutInflater.from(mContext).inflate(R.layout.mvp_upload_menu_top, null);
			LinearLayout imgbtnLeft = (LinearLayout) popupViewTop.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton) popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txtUploadCount = (TextView) popupViewTop.findViewById(R.id.txt_uploadTitle);

			View popupViewBottom = LayoutInflater.from(mContext).inflate(R.layout.mvp_upload_menu_bottom, null);
			ImageButton imgbtnAddTo = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Delete);

			imgbtnLeft.setOnClickListener(OnClick_Listener);
			imgbtnSelectAll.setOnClickListener(OnClick_Listener);
			imgbtnAddTo.setOnClickListener(OnClick_Listener);
			imgbtnShare.setOnClickListener(OnClick_Listener);
			imgbtnDelete.setOnClickListener(OnClick_Listener);

			// The add-to button shows the download icon when the album comes from source 0 and the
			// upload icon otherwise.
			if(PhotoUtil.nowSwitchID == 0) {
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
			}
			else {
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
			}

			if(uploadSelectCount == 0) {
				txtUploadCount.setText(R.string.upload_top_bar_selectitems);
			}	
			else {
				String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
				txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_photos_l)));
			}

			// Puts the adapter into selection mode and adds a bottom margin equal to the 50 dp
			// bottom bar so the grid stays above it.
			mAdapter.setUploadFlag(true);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, Dimension.dip2px(mContext, 50));
			llayoutGrid.setLayoutParams(layoutParams);

			popupWindowUploadTop = new PopupWindow(popupViewTop, LinearLayout.LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50));
			popupWindowUploadBottom = new PopupWindow(popupViewBottom, LinearLayout.LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50));

			// The top bar is pulled up by its own 50 dp height so it lies over the title row.
			popupWindowUploadTop.showAsDropDown(llayoutLeftback, 0, -Dimension.dip2px(mContext, 50));
			popupWindowUploadBottom.showAtLocation((View) findViewById(R.id.imgbtn_Upload), Gravity.BOTTOM, 0, 0);
		}
	}

	private void gotoAudioPlayScreen() {
		//localytics custom event / screen for AUDIO INDIVIDUAL SONG 
		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private void gotoPhotoPlayScreen() {
		//localytics custom event / screen for PHOTO INDIVIDUAL
		localyticsSession.tagScreen("Individual Photo");
		// if now NIMBUS, check file exist or not
		if(PhotoUtil.nowSwitchID == 0) {
			// For source 0 the NimbusAPI file-info request runs off the UI thread; checkfileFinish
			// is then posted back to the main thread to open the player.
			Thread td_checkfile = new Thread(new Runnable() {
				@Override
				public void run() {
					NimbusAPI.getFileInfo(mContext, selectPhoto.getPath());
					handler_CheckFileFinish.postDelayed(checkfileFinish, 0);
				}
			});
			td_checkfile.start();
		}
		else {
			// Other sources skip the check but still open the player through the same Runnable on
			// the main thread.
			handler_CheckFileFinish.postDelayed(checkfileFinish, 0);
		}
	}

	private void closeAllPopupMenu() {
		if(popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing()) {
			popupWindowLongPressMenu.dismiss();
		}
		if(popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) {
			popupWindowUploadTop.dismiss();
		}
		if(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()) {
			popupWindowUploadBottom.dismiss();
		}
		// Always leaves selection mode and removes the grid margin, even when no popup was
		// showing.
		mAdapter.setUploadFlag(false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		llayoutGrid.setLayoutParams(layoutParams);
	}

	private void checkSelectItems() {
		// Select-all acts as a toggle: any unchecked ("0") item makes it check all; only when
		// every item is checked does it clear them. For example, 3 items with one unchecked become
		// 3 checked; an empty list counts as all checked and is cleared.
		boolean isUnselect = true;
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++) {
			if(mAdapter.getList().get(i).getCheck().equals("0")) {
				isUnselect = false;
				break;
			}
		}

		if(isUnselect) {
			unselectAllItems();
		}
		else {
			selectAllItems();
		}
		mAdapter.updateList();
	}

	private void unselectAllItems() {
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++) {
			mAdapter.getList().get(i).setCheck("0");
		}
		uploadSelectCount = 0;
		// Uses txtUploadCount, which only exists after showUploadMenu has run once.
		txtUploadCount.setText(R.string.upload_top_bar_selectitems);
	}

	private void selectAllItems() {
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++) {
			mAdapter.getList().get(i).setCheck("1");
		}
		//localytics custom event / screen for MULTIPLE SELECTION 
		localyticsSession.tagScreen("Select Multiple (Photos)");
		// The count becomes the full list size, matching the check flags just set.
		uploadSelectCount = size;
		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_photos_l)));
	}

	private boolean checkUnselect() {
		// Returns true when no item is checked, after showing a toast; callers only start a job
		// when it returns false.
		boolean isUnselect = true;
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++) {
			if(mAdapter.getList().get(i).getCheck().equals("1")) {
				isUnselect = false;
				break;
			}
		}

		if(isUnselect) {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}

		return isUnselect;
	}

	private void setAddToList() {
		if(!checkUnselect()) {
			// Index 2 makes a cancel of the progress dialog set both cancel flags, which this
			// thread and FileManager read.
			cancelDialogIndex = 2;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					// The add-to menu state is reset, then each checked item's location is passed
					// to checkLocation before getAddToMenu builds the list of targets.
					UploadAddToUtil.menuInitialize();
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++) {
						if(cancelDialogFlag) {
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						GalleryItem mListItem = mAdapter.getList().get(i);
						if(mListItem.getCheck().equals("1")) {
							UploadAddToUtil.checkLocation(mListItem.getLocation());
							boolean isNimbusFile = false;
							// Locations "0" and "1" mark files on the NimbusAPI side; any other
							// value, such as the "3" the mobile loader assigns, is treated as a
							// local file.
							if(mListItem.getLocation().equals("0") 
									|| mListItem.getLocation().equals("1")) {
								isNimbusFile = true;
							}
							copyList.add(new CopyItem(false, isNimbusFile, mListItem.getPath()));
						}
					}		

					// FileManager keeps the gathered list; the AddToAsyncTask started from
					// listAddToClick_handler later reads it back with getAddToList.
					FileManager.AddTo(mContext, copyList);
					mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, PhotoUtil.nowSwitchID);
					// The cancel flag is checked again after the whole list is built, since a
					// cancel during AddTo or getAddToMenu would otherwise still open the menu.
					if(!cancelDialogFlag) {
						// An empty target list shows the failure toast instead of the chooser.
						if(mAddToMenu.size() > 0) {
							handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
							handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
						}
						else {
							handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
							handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
						}
					}
					else {
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			}).start();
		}
	}

	/**
	 * Completion callback with the number of items processed and the total; a full destination
	 * shows a not-enough-space alert instead of the summary.
	 */
	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {
		if(isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		}
		else { 
			Apptentive.engage(this, "transfer_completed");
			String sTitle = "";
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			// The format takes the processed count, the total, and the "copied" word, e.g. 3 of 5
			// items copied.
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);	

			switch (FileManager.getAddToCase()) {
			default:
				break;
			}
		}

		unselectAllItems();
		closeAllPopupMenu();
		// The opposite side from nowSwitchID is marked for refresh: from source 0 the mobile album
		// and list, otherwise the NimbusAPI ones.
		if(PhotoUtil.nowSwitchID == 0) {
			PhotoUtil.isUpdateMobileAlbum = true;
			PhotoUtil.isUpdateMobileList = true;
		} 
		else {
			PhotoUtil.isUpdateNimbusAlbum = true;
			PhotoUtil.isUpdateNimbusList = true;
		}
		// With this false, the getPhotoList(false) reached through uploadCompleteUpdateList
		// returns without reloading this album.
		PhotoUtil.isUpdateAlbumPhoto = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	private void setShareList() {
		if(!checkUnselect()) {
			cancelDialogIndex = 3;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++) {
						if(cancelDialogFlag) {
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						GalleryItem mListItem = mAdapter.getList().get(i);
						if(mListItem.getCheck().equals("1")) {
							if(mListItem.getLocation().equals("0") 
									|| mListItem.getLocation().equals("1")) {
								downloadList.add(new CopyItem(false, true, mListItem.getPath()));
							}
							else {
								UploadShareToUtil.mShareToUris.add(Uri.parse("file://" + mListItem.getPath()));
							}
						}
					}

					// Nothing gathered for either list means there is nothing to share, so the
					// failure toast is posted.
					if(UploadShareToUtil.mShareToUris.size() < 1 && downloadList.size() < 1) {
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					}
					else {
						// FileManager keeps the download list; listShareClick_handler checks it to
						// decide between downloading first and opening the app directly.
						FileManager.Download(mContext, downloadList);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						if(!cancelDialogFlag) {
							handler_ShowShareMenu.removeCallbacks(showShareMenu);
							handler_ShowShareMenu.postDelayed(showShareMenu, 0);
						}
						else {
							removeDialog(FileManager.DIALOG_PROGRESS);
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		//Connect to Apptentive
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		//Disconnect from Apptentive
		Apptentive.onStop(this);
	}


	public void downloadComplete() {
		// Called after the share download finishes: every file found in the share cache folder is
		// added to the URIs gathered in setShareList, and the target app opens only if at least
		// one URI exists.
		File directory = new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(directory));
		if(UploadShareToUtil.mShareToUris.size() < 1) {
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		}
		else {
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}

	public void cancelDownload() {
		// Leaves selection mode after a share download is cancelled.
		unselectAllItems();
		closeAllPopupMenu();
	}

	private void setCopyList() {
		if(!checkUnselect()) {
			// Index 4 makes a cancel of the progress dialog set cancelDialogFlag only;
			// FileManager.bCancelUpload stays unchanged.
			cancelDialogIndex = 4;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++) {
						if(cancelDialogFlag) {
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}						
						GalleryItem mListItem = mAdapter.getList().get(i);
						if(mListItem.getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbusFile = false;
							String sPath = mListItem.getPath();
							if(mListItem.getLocation().equals("0") 
									|| mListItem.getLocation().equals("1")) {
								isNimbusFile = true;
							}
							copyList.add(new CopyItem(isDIR, isNimbusFile, sPath));
						}
					}

					// Records the checked paths as FileManager's copy list; copyComplete then
					// reports FileManager.getCopyPathSize in a toast.
					FileManager.Copy(mContext, copyList, false, 0);

					if(!cancelDialogFlag) {
						handler_CopyComplete.removeCallbacks(copyComplete);
						handler_CopyComplete.postDelayed(copyComplete, 0);
					}
					else {
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			}).start();
		}
	}

	private void setDeleteList() {
		if(!checkUnselect()) {
			// The delete dialog's OK will then run deleteList over all checked items.
			isUploadDelete = true;
			showDialog(FileManager.DIALOG_DELETE);
		}
	}

	private void deleteList() {
		// Index 5 lets cancel stop the gathering loop; the delete itself starts only in
		// deleteStart on the UI thread.
		cancelDialogIndex = 5;
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				int size = mAdapter.getList().size();
				for(int i = 0; i < size; i++) {
					if(cancelDialogFlag) {
						removeDialog(FileManager.DIALOG_PROGRESS);
						return;
					}							
					GalleryItem mListItem = mAdapter.getList().get(i);
					if(mListItem.getCheck().equals("1")) {
						boolean isDIR = false;
						boolean isNimbusFile = false;
						String sPath = mListItem.getPath();
						if(mListItem.getLocation().equals("0") 
								|| mListItem.getLocation().equals("1")) {
							isNimbusFile = true;
						}
						deleteList.add(new CopyItem(isDIR, isNimbusFile, sPath));
					}
				}		
				// Records the delete list in FileManager; deleteStart reads it back with
				// getDeleteList for the DeleteAsyncTask.
				FileManager.Delete(mContext, deleteList, 0, 0);

				if(!cancelDialogFlag) {
					handler_DeleteStart.removeCallbacks(deleteStart);
					handler_DeleteStart.postDelayed(deleteStart, 0);
				}
				else {
					removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}
		}).start();
	}

	/**
	 * Completion callback with the number of items deleted and the total; it shows the summary
	 * alert and reloads this album.
	 */
	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";
		String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);	

		// Marks one side's album and list for refresh depending on nowSwitchID, then sets
		// isUpdateAlbumPhoto so the reload below actually runs.
		if(PhotoUtil.nowSwitchID == 1) {
			PhotoUtil.isUpdateMobileAlbum = true;
			PhotoUtil.isUpdateMobileList = true;
		} 
		else {
			PhotoUtil.isUpdateNimbusAlbum = true;
			PhotoUtil.isUpdateNimbusList = true;
		}
		PhotoUtil.isUpdateAlbumPhoto = true;
		// uploadCompleteUpdateList waits for media scans to finish before calling getPhotoList.
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	private void setTransferItem() {
		// The long-press menu only opens while the upload bars are hidden, so this call always
		// opens them. Clearing the selection next resets the count to 0, and checking the pressed
		// item makes it 1.
		showUploadMenu();
		unselectAllItems();
		mAdapter.setCheckFlag(selectFilePos, "1");
		uploadSelectCount++;
		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_photos_l)));
	}

	private void setDeleteItem() {
		// The delete dialog's OK will then run deleteItem for selectPhoto only.
		isUploadDelete = false;
		showDialog(FileManager.DIALOG_DELETE);
	}

	private void deleteItem() {
		// Index 0 makes cancelling the progress dialog do nothing, and this thread never checks
		// cancelDialogFlag, so a single delete always continues.
		cancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				boolean isDIR = false;
				boolean isNimbusFile = false;
				String sPath = selectPhoto.getPath();
				if(selectPhoto.getLocation().equals("0") 
						|| selectPhoto.getLocation().equals("1")) {
					isNimbusFile = true;
				}
				deleteList.add(new CopyItem(isDIR, isNimbusFile, sPath));

				FileManager.Delete(mContext, deleteList, 0, 0);
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	private void showLongPressMenu() {    	
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.photo_album_grid_menu_long_press, null);
		txtPlay = (TextView) popupView.findViewById(R.id.txt_Play);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtPlay.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		// The view is measured before the popup is built so the WRAP_CONTENT window gets its size;
		// it is then shown in the middle of the screen.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popupWindowLongPressMenu = new PopupWindow(popupView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}


	/******************************************** HANDLE - EVENT ***************************************************************/
	private View.OnClickListener OnClick_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.llayout_NowPlaying:
				gotoAudioPlayScreen();
				break;				
			case R.id.imgbtn_Upload:
				showUploadMenu();
				break;
			case R.id.txt_Play:
				// Each long-press entry is highlighted before the popup closes and its action
				// runs.
				txtPlay.setBackgroundColor(Color.parseColor("#227091"));				
				closeAllPopupMenu();
				gotoPhotoPlayScreen();
				break;
			case R.id.txt_Transfer:
				txtTransfer.setBackgroundColor(Color.parseColor("#227091"));				
				closeAllPopupMenu();
				setTransferItem();
				break;
			case R.id.txt_Delete:
				txtDelete.setBackgroundColor(Color.parseColor("#227091"));				
				closeAllPopupMenu();
				setDeleteItem();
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
			case R.id.imgbtn_SelectAll:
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

	private Runnable checkfileFinish = new Runnable() {
		@Override
		public void run() {
			// For source 0 in MSC mode the player is not opened and a toast is shown; otherwise
			// the player gets the whole list and selectFilePos.
			if(PhotoUtil.nowSwitchID == 0 && NimbusAPI.isMSCMode()) {
				DialogAlert.showMSCToast();
			}
			else {
				// The adapter was given PhotoUtil.mTotalPhotoList in updateUIList, so the grid
				// position serves as the index into this list.
				PlayScreenUtil.gotoPhotoPlayScreen(mContext, PhotoUtil.nowSwitchID, mAlbumName, selectFilePos, PhotoUtil.mTotalPhotoList);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		}
	};

	private Runnable showAddToMenuFail = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			String strTotal = mContext.getString(R.string.upload_no_target);
			// The message names the missing kind of target: "uploaded" for source 1, "downloaded"
			// for any other.
			if(PhotoUtil.nowSwitchID == 1) {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};

	private Runnable showAddToMenu = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);			 
		}
	};

	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			removeDialog(FileManager.DIALOG_ADDTO);
			// The chosen folder becomes FileManager's paste target before the add-to task reads
			// the list gathered in setAddToList.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			AddToAsyncTask uploadTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			// From API 11 on, the task runs on the thread pool so it does not wait behind other
			// AsyncTasks; older versions use plain execute.
			if (Build.VERSION.SDK_INT < 11) {
				uploadTask.execute();
			}
			else {
				uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
			}
		}
	};

	private Runnable showShareFail = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_share_item_fail));
		}
	};

	private Runnable showShareMenu = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_SHARE);
		}
	};

	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);
			// The copy entry is matched by being last and by its title; every other entry is a
			// target app.
			if(position == mShareToMenu.size() - 1 
					&& mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyList();
			}
			else {
				// Pending downloads are fetched first and downloadComplete opens the app later;
				// with none, the app opens now with the local URIs.
				if(FileManager.getDownloadList().size() > 0) {
					handler_ShowShareMenu.removeCallbacks(downloadFiles);
					handler_ShowShareMenu.postDelayed(downloadFiles, 0);
				}
				else {
					handler_ShowShareMenu.removeCallbacks(openAPP);
					handler_ShowShareMenu.postDelayed(openAPP, 0);
				}
			}
		}
	};

	private Runnable downloadFiles = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// The share cache folder is deleted and recreated so downloadComplete, which scans
			// this folder, finds only this share's files.
			if(FileManager.mExternalStorageWriteable) {
				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");

				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				if (Build.VERSION.SDK_INT < 11) {
					downloadTask.execute();
				}
				else {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			else {
				// Without writable external storage no download starts, and a toast asks for a
				// card.
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
			}
		}
	};

	private Runnable openAPP = new Runnable() {
		@Override
		public void run() {
			// ACTION_SEND carries a single stream, so only the first URI is attached; any other
			// action gets the whole list. The result returns to onActivityResult under
			// REQUEST_CODE_SHARE_APP.
			if(mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)) {
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			}
			else {
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}
	};

	private Runnable copyComplete = new Runnable() {
		@Override
		public void run() {
			unselectAllItems();
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			String sTotal = String.format(getString(R.string.upload_copy_item_counts), FileManager.getCopyPathSize());
			ToastMessage.showTost(mContext, getLayoutInflater(), sTotal);
		}
	};

	private View.OnClickListener dialogCopyTXT_clickHandler = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(Color.parseColor("#227091"));				
				removeDialog(FileManager.DIALOG_COPY);
				break;
			case R.id.txtOK:
				txtOK.setBackgroundColor(Color.parseColor("#227091"));
				removeDialog(FileManager.DIALOG_COPY);
				CopyAsyncTask pasteTask = null;
				ArrayList<CopyItem> pasteList = FileManager.getCopyList();
				ProviderQueryData<MusicItem> queryData = FileManager.getCopyQueryData();
				// FileManager holds either a path list or a provider query; the path list is used
				// when both exist, and nothing runs when both are null.
				if(pasteList != null) {
					pasteTask = new CopyAsyncTask(mContext, pasteList);
				} else if(queryData != null) {
					pasteTask = new CopyAsyncTask(mContext, FileManager.getCopyQuerySourceType(), queryData);
				}
				if(pasteTask != null)  {
					if (Build.VERSION.SDK_INT < 11) {
						pasteTask.execute();
					}
					else {
						pasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
					}
				}
				break;
			}
		}
	};

	private Runnable deleteStart = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Runs on the UI thread after the delete list is gathered: popups close, the progress
			// dialog is removed, and the task takes over.
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
			if (Build.VERSION.SDK_INT < 11) {
				deleteTask.execute();
			}
			else {
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(Color.parseColor("#227091"));				
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// The job starts before the delete dialog is removed; it shows its own progress
				// dialog.
				if(isUploadDelete) {
					deleteList();
				}
				else {
					deleteItem();
				}
				txtOK.setBackgroundColor(Color.parseColor("#227091"));
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}
	};

	private Runnable uploadCompleteUpdateList = new Runnable() {
		@Override
		public void run() {
			// Polls once a second until no media scan is counted, clamping a negative count back
			// to 0; for example, a count of 2 keeps retrying until the scanner brings it below 1.
			if(MediaScannerUtil.nowScanCount < 1) {
				MediaScannerUtil.nowScanCount = 0;
				getPhotoList(false);
			}
			else {
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick_Listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// In selection mode a tap toggles the item's check and the count; outside it the tap
			// plays the photo.
			if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) 
					|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
				GalleryItem mListItem = mAdapter.getList().get(position);
				if(mListItem.getCheck().equals("1")) {
					mAdapter.setCheckFlag(position, "0");
					uploadSelectCount--;
					if(uploadSelectCount < 2) {
					}		   			
				}
				else {
					mAdapter.setCheckFlag(position, "1");
					uploadSelectCount++;
				}

				if(uploadSelectCount == 0) {
					txtUploadCount.setText(R.string.upload_top_bar_selectitems);
				}					
				else {
					// The multi-select screen is tagged each time the count reaches exactly 2.
					if(uploadSelectCount == 2){ 
						//localytics custom event / screen for MULTIPLE SELECTION
						localyticsSession.tagScreen("Select Multiple (Photos)");
					}
					String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
					txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_photos_l)));
				}

				mAdapter.updateList();
			}
			else {
				selectFilePos = position;
				selectPhoto = mAdapter.getList().get(position);
				gotoPhotoPlayScreen();
			}
		}
	};

	private AdapterView.OnItemLongClickListener OnItemLongClick_Listener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean isOK = true;
			// While the upload bars show, the long press is left unconsumed (false) and no menu
			// opens.
			if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) 
					|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
				isOK = false;
			}
			else {
				selectFilePos = position;
				selectPhoto = mAdapter.getList().get(position);
				showLongPressMenu();
			}

			return isOK;
		}    	
	};

	private AbsListView.OnScrollListener OnScroll_Listener = new AbsListView.OnScrollListener() {
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private boolean isFling = false;
		private int onScrollStopCnt = 0;
		private int onScrollStopCancelCnt = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i(TAG, "*** onSCROLL ***");
			
			// Counts item positions moved since the last callback; onScrollCnt grows with each
			// callback that moved none.
			int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);

			// increase by time if scrollViewCnt == 0
			if(scrollViewCnt == 0) {
				onScrollCnt++;
			}
			else {
				onScrollCnt = 1;
			}

			// For example, a jump from item 30 to 42 gives 12 / 3 / 1 = 4; after three calls with
			// no movement, the result is 0 / 3 = 0.
			int scrollSpeed = (scrollViewCnt / 3) / onScrollCnt;
			Log.i(TAG, "scrollSpeed --> " + scrollSpeed);
			OLD_firstVisibleItem = firstVisibleItem;

			// check scroll stop
			if(isFling && scrollSpeed <= 1) {
				// delay bitmap load
				if(scrollSpeed <= 0) {
					// While flinging, each zero-speed callback counts toward a stop; after more
					// than ANDROID_SCROLL_STOP_CNT of them, the fling is treated as over so the
					// adapter can load bitmaps before the grid reports IDLE.
					if(onScrollStopCnt++ > FileManager.ANDROID_SCROLL_STOP_CNT) {
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(isFling);
					}
				}
				else if(scrollSpeed <= 1) {
					// Speed 1 does not count toward a stop; more than three such callbacks reset
					// the stop count.
					if(onScrollStopCancelCnt++ > 3) {
						onScrollStopCnt = 0;
					}
				}
			}
			else {
				// Outside the slow-fling case, a speed of 2 or more resets the stop count.
				if(scrollSpeed >= 2) {
					onScrollStopCnt = 0;
				}					
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				Log.i(TAG, "*** SCROLL_STATE_FLING ***");
				// The adapter is told of fling and touch-scroll states so it can hold back
				// thumbnail loading; IDLE clears both.
				isFling = true;
				mAdapter.setFlingFlag(isFling);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				Log.i(TAG, "*** SCROLL_STATE_IDLE ***");
				mAdapter.setScrollFlag(false);
				isFling = false;
				mAdapter.setFlingFlag(isFling);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				Log.i(TAG, "*** SCROLL_STATE_TOUCH_SCROLL ***");
				mAdapter.setScrollFlag(true);
				break;
			}
		}
	};

	/*******************
	 * GET LIST FROM ALBUM
	 *******************/
	private void getPhotoList(boolean isShowProgress) {
		// Ignored while a loader runs. Otherwise isUpdateAlbumPhoto is consumed once: the flag is
		// cleared, an optional progress dialog is shown with cancel index 0, and the loader for
		// the current source starts.
		if(!isUpdateNow) {
			if (PhotoUtil.nowSwitchID == 0) {
				if(PhotoUtil.isUpdateAlbumPhoto) {
					PhotoUtil.isUpdateAlbumPhoto = false;
					if(isShowProgress) {
						cancelDialogIndex = 0;
						showDialog(FileManager.DIALOG_PROGRESS);	
					}										
					getNimbusPhotoList();
				}			    
			} 
			else {
				if(PhotoUtil.isUpdateAlbumPhoto) {
					PhotoUtil.isUpdateAlbumPhoto = false;
					if(isShowProgress) {
						cancelDialogIndex = 0;
						showDialog(FileManager.DIALOG_PROGRESS);	
					}					
					getMobilePhotoList();					    
				}			    	
			}		    	
		}
	}

	private void resumeGetAlbumThread() {
		// Lets a paused loader continue and resumes the adapter's work.
		if(!td_getPhotoList_Run) {
			td_getPhotoList_Run = true;
		}

		mAdapter.setPause(false);
	}

	private void stopGetAlbumThread(boolean isPause) {
		if(td_getPhotoList_Run) {
			td_getPhotoList_Run = false;
		}

		// onPause passes true to pause the adapter too; the loaders pass false and only clear the
		// run flag before starting anew.
		if(isPause) {
			mAdapter.setPause(true);
		}
	}

	private void closeGetAlbumThread(boolean isPause) {
		stopGetAlbumThread(isPause);

		// Interrupting ends the old loader at its next interrupt check or sleep, before a new one
		// starts.
		if(td_getPhotoList != null && td_getPhotoList.isAlive()) {
			td_getPhotoList.interrupt();
		}
	}

	private void getNimbusPhotoList() {
		// The previous loader is stopped before the shared total list is cleared, so it stops
		// working before the new load starts.
		closeGetAlbumThread(false);
		isUpdateNow = true;
		PhotoUtil.mTotalPhotoList.clear();
		td_getPhotoList = new Thread(new Runnable() { 
			@Override
			public void run() {
				nowPage = 0;
				// Set again inside the thread because closeGetAlbumThread above cleared it.
				td_getPhotoList_Run = true;
				photoPartialList.clear();
				while(!Thread.currentThread().isInterrupted()) {
					// Fetches a page under the lock only while running and after the UI has taken
					// the previous batch.
					if(td_getPhotoList_Run && isTotalAlbumUpdate) {
						photoPartialList.clear();
						reentrantLock.lock();
						photoPartialList = NimbusAPI.getPhotosPageList(mContext, mAlbumID, nowPage);
						reentrantLock.unlock();
						if(Thread.currentThread().isInterrupted()) {
							break;
						}
						// Blocks further fetches until updateTotalPhotoList has copied this page.
						isTotalAlbumUpdate = false;
						handler_UpdateTotalPhotoList.postDelayed(updateTotalPhotoList, 0);
						nowPage++;
					}
					else {
						// Paused or waiting for the UI: sleeps 1 s, and an interrupt during the
						// sleep ends the loader.
						try {
							Thread.sleep(1000);
						} 
						catch (InterruptedException e) {
							break;
						}
					}

					// a page shorter than 100 items is the last one
					if(photoPartialList.size() != 100
							|| nowPage >= 100000) {
						// The loader is marked finished once its last page is posted, possibly
						// before the UI has copied it.
						isUpdateNow = false;
						break;
					}
				}
			}
		});
		td_getPhotoList.start();
	}

	private void getMobilePhotoList() {
		closeGetAlbumThread(false);
		isUpdateNow = true;
		PhotoUtil.mTotalPhotoList.clear();
		td_getPhotoList = new Thread(new Runnable() {
			@Override
			public void run() {
				nowPage = 0;
				td_getPhotoList_Run = true;
				photoPartialList.clear();

				// Reads every image in the bucket mAlbumID, sorted by display name.
				Uri mediaProviderUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String[] projectionMedia = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, 
						MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
				String selectionMedia = MediaStore.Images.Media.BUCKET_ID + "=?";
				String[] selectionArgsMedia = {mAlbumID};
				String sortOrderMedia = MediaStore.MediaColumns.DISPLAY_NAME;
				Cursor cursorMedia = getContentResolver().query(mediaProviderUri, projectionMedia, selectionMedia, selectionArgsMedia, sortOrderMedia);
				// An empty album skips the loop; the final post still gives the adapter an empty
				// list and removes the progress dialog.
				if(cursorMedia.getCount() > 0) {
					cursorMedia.moveToFirst();
					do {
						// Checked once per row so an interrupt closes the cursor and ends the
						// loader.
						if(Thread.currentThread().isInterrupted()) {
							cursorMedia.close();
							return;
						}
						if(td_getPhotoList_Run && isTotalAlbumUpdate) {
							// Each row becomes a GalleryItem with location "3" (local), type "1",
							// and check "0" (not selected).
							String sLocation = "3";
							String sFolderName = cursorMedia.getString(cursorMedia.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
							String sDisplayName = cursorMedia.getString(cursorMedia.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
							String sPath = cursorMedia.getString(cursorMedia.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
							String sType;
							sType = "1";
							String sSize = cursorMedia.getString(cursorMedia.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
							Long data =  cursorMedia.getLong(cursorMedia.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
							String sDate = String.valueOf(data);
							String sAlbumArt = "";

							reentrantLock.lock();
							photoPartialList.add (new GalleryItem(sLocation, sFolderName, sDisplayName, sPath, sType, sSize, sDate, "0", sAlbumArt));		    			
							reentrantLock.unlock();
							// The cursor only advances when a row is added; while paused or
							// waiting, the same row is retried after each sleep.
							cursorMedia.moveToNext();

							// hand over every 100 items to the UI
							int size = photoPartialList.size();
							// For nowSwitchID 1, updateTotalPhotoList clears the batch after
							// copying it, so the size restarts from 0 and a batch is posted at
							// every 100 rows.
							if(size % 100 == 0) {
								Log.i(TAG, "getPhotosPageList-->Index : " + PhotoUtil.mTotalPhotoList.size());
								isTotalAlbumUpdate = false;
								handler_UpdateTotalPhotoList.postDelayed(updateTotalPhotoList, 0);
								nowPage++;
							}
						}
						else {
							try {
								Thread.sleep(1000);
							} 
							catch (InterruptedException e) {
								cursorMedia.close();
								return;
							}
						}
					}
					while(cursorMedia.getPosition() != cursorMedia.getCount());
				}
				cursorMedia.close();

				// Posts whatever is left after the last full batch, for example the final 50 of
				// 250 photos.
				handler_UpdateTotalPhotoList.postDelayed(updateTotalPhotoList, 0);
				isUpdateNow = false;				
			}
		});
		td_getPhotoList.start();
	}

	/*******************
	 * PROCESS the LIST 
	 *******************/
	private Runnable updateTotalPhotoList = new Runnable() {
		@Override
		public void run() {			
			// Copies the batch into the shared list under the lock; only for source 1 is the batch
			// cleared, which the mobile loader's size % 100 check depends on.
			reentrantLock.lock();
			PhotoUtil.mTotalPhotoList.addAll(photoPartialList);
			if(PhotoUtil.nowSwitchID == 1) {
				photoPartialList.clear();
			}
			reentrantLock.unlock();
			
			// Lets the loader fetch the next batch.
			isTotalAlbumUpdate = true;
			// Pending UI refreshes are merged into one.
			handler_UpdatePhotoList.removeCallbacks(updateUIList);
			handler_UpdatePhotoList.postDelayed(updateUIList, 0);
		}
	};

	private Runnable updateUIList = new Runnable() {
		@Override
		public void run() {
			// After the first batch, cancelling the progress dialog no longer closes the screen.
			isFirstRun = false;
			mAdapter.setList(PhotoUtil.mTotalPhotoList);
			txtEmpty.setText(R.string.public_empty);

			if(!isUpdateNow) {
			}

			// The dialog is removed after the first batch, so the grid is usable while later
			// batches keep arriving.
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	private class AudioIsPlayingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects the "IsAudioPlaying" boolean and, while playing, a "MUSIC_ITEM" parcelable
			// in the extras.
			Bundle mBundle = intent.getExtras();
			IsAudioPlaying = mBundle.getBoolean("IsAudioPlaying");
			if(IsAudioPlaying) {
				MusicItem mListItem = mBundle.getParcelable("MUSIC_ITEM");
				if(mListItem != null) {
					// A different track path restarts the cover-icon retries.
					if(!mListItem.getPath().equals(nowPlayingMusicItem.getPath())) {
						isUpdateNowPlayingICON = true;
						getNowPlayingICONCount = 0;
					}
					setNowPlayingView(mListItem);
				}

				// The now-playing bar is shown while audio plays and hidden when it stops.
				if(llayoutNowPlaying.getVisibility() == View.GONE) {
					llayoutNowPlaying.setVisibility(View.VISIBLE);
				}		

			}
			else {
				if(llayoutNowPlaying.getVisibility() == View.VISIBLE) {
					llayoutNowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}

	private DialogInterface.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel before the first batch arrives forces index 1 and closes the screen,
			// whatever job set the index.
			if(isFirstRun) {
				isFirstRun = false;
				cancelDialogIndex = 1;
			}

			switch(cancelDialogIndex) {
			case 0:
				break;
			case 1: 	
				closeActivity();
				break;
			case 2:
				cancelDialogFlag = true;
				FileManager.bCancelUpload = true;
				break;
			case 3: 
				cancelDialogFlag = true;
				FileManager.bCancelUpload = true;
				break;
			case 4: 
				cancelDialogFlag = true;
				break;
			case 5:
				cancelDialogFlag = true;
				break;	
			}
		}
	};
}
