/*
 * Activity that lists one folder's files and lets the user open, play, transfer, delete, paste and
 * sort them. getFileList clears both lists and starts a worker thread: getNimbusFiles reads pages
 * from NimbusAPI when mFolderLocation is 0, and getMobileFiles walks the local directory
 * otherwise. The worker hands each batch of up to 100 items to the UI thread through
 * updateTotalFile, which appends it to mTotalFileList and posts updateFiles to sort and refresh
 * the adapter. mIsTotalFileUpdate is the handshake between the two threads, and
 * mThreadGetFileRunFlag pauses the worker across onPause/onResume. The item stored in mSelectFile
 * drives every player, open, transfer and delete flow, each behind a progress dialog whose cancel
 * behaviour is chosen by mCancelDialogIndex.
 */
package com.valtalix.scotti.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.FilesListAdapter;
import com.valtalix.scotti.adapter.VideoOpenInAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.OpenDocumentItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.CopyAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadDocumentAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.OpenDocumentUtil;
import com.valtalix.scotti.filemanager.SortArrayList;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.playscreen.PlayScreenUtil;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements OnGestureListener so that dispatchTouchEvent can pass every touch to mGestureDetector
 * first; only onDown does any work, closing open popups.
 */
public class SearchView extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Log tag used by the listing worker and the scroll listener.
	 */
	private final String TAG = SearchView.class.getSimpleName();

	/**
	 * Guards mPartialFileList while the worker thread fills or replaces it and updateTotalFile
	 * copies it on the UI thread.
	 */
	private final Lock mLock = new ReentrantLock();

	/**
	 * Built in findView with this Activity as listener, then consulted first by dispatchTouchEvent
	 * and onTouchEvent.
	 */
	private GestureDetector mGestureDetector;
	private Context mContext;

	// **********
	// ** View **
	// **********
	private LinearLayout llayoutLeftback;
	private TextView txtTitle, txtEmpty;
	private ImageButton imgbtnSort;
	private ListView listFiles;
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName, txtArtistName;

	// *******************
	// ** get from Main **
	// *******************
	private String mFolderName = "";
	/**
	 * 0 makes getFileList read from NimbusAPI, any other value reads the local filesystem; 1 is
	 * also the default when the extra is missing. A value of 1 also makes updateTotalFile clear
	 * each handed-off batch and selects the "uploaded" wording in showAddToMenuFail.
	 */
	private int mFolderLocation = 1;
	/**
	 * Root of this screen; when mNowPath equals it, updateFiles sets mParentPath to "" so back
	 * closes the Activity instead of going up.
	 */
	private String mFolderPath = "";

	// ****************
	// ** Long Press **
	// ****************
	private PopupWindow mPopupWindowLongPressMenuFolder = null, mPopupWindowLongPressMenuOther = null,
			mPopupWindowLongPressMenuMedia = null;
	/**
	 * Rebound every time a long-press or sort popup is inflated, so they always point at views in
	 * the most recently shown popup.
	 */
	private TextView txtPlay, txtDelete, txtTransfer, txtPaste, txtOpen;

	// ****************
	// ** Dialog Box **
	// ****************
	private int mCancelDialogIndex = 0;
	/**
	 * Set when the progress dialog is cancelled; the player list builders and gotoOpenDocument
	 * check it to abandon their work. createDialog_Progress clears it each time the dialog is
	 * built.
	 */
	private boolean mCancelDialogFlag = false;

	// ****************
	// ** Now Playing **
	// ****************
	private boolean mIsUpdateNowPlayingICON = true;
	/**
	 * Counts failed art lookups. With the post-increment test in setNowPlayingView, retries stop
	 * on the seventh miss in a row (old values 0 to 5 pass, 6 stops).
	 */
	private int mGetNowPlayingICONCount = 0;
	private boolean IsAudioPlaying = false;
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	private MusicItem nowPlayingMusicItem = new MusicItem();
	/**
	 * Blocks a second player launch, back navigation and the sort menu while a player is being
	 * prepared; cleared in onResume and by cancel cases 6 to 8.
	 */
	private boolean isGotoPlaying = false;

	// **********
	// ** List **
	// **********
	private FilesListAdapter mAdapter;
	private boolean mIsFirstRun = true;
	/**
	 * True while a listing is in progress. getFileList ignores new requests while it is set, and
	 * checkFullLoading refuses the sort menu.
	 */
	private boolean mIsUpdateNow = false;
	/**
	 * mParentPath is derived from mNowPath in updateFiles; "" means the current folder is the root
	 * and back leaves the screen.
	 */
	private String mParentPath = "", mNowPath = "";
	private TextView txtCancel, txtOK;

	/**
	 * The current listing worker; closeGetFileThread interrupts it before a new one replaces it.
	 */
	private Thread mThreadGetFile = null;
	private boolean mThreadGetFileRunFlag = true;
	/**
	 * Next page index passed to NimbusAPI.getFilesPageList; reset to 0 by getFileList.
	 */
	private int mNowPage = 0;
	/**
	 * Handshake flag: the worker produces a batch only while it is true and sets it false after
	 * posting, and updateTotalFile sets it back to true once the batch is copied.
	 */
	private boolean mIsTotalFileUpdate = true;

	/**
	 * Batch being built by the worker; mTotalFileList is the whole accumulated listing that the
	 * adapter shows.
	 */
	private ArrayList<FileItem> mPartialFileList = new ArrayList<FileItem>();
	private ArrayList<FileItem> mTotalFileList = new ArrayList<FileItem>();
	/**
	 * Created during field initialisation on the UI thread, so every runnable posted through them
	 * runs on that thread even when posted from a worker.
	 */
	private Handler mHandlerUpdateTotalFileList = new Handler(), mHandlerUpdateUIList = new Handler();
	/**
	 * True only for the last batch (fewer than 100 items) or after a sort menu change, so the full
	 * list is sorted once rather than after every batch.
	 */
	private boolean mRunSorting = false;
	/**
	 * Lets getMobileFiles post a single flush of what it has gathered each time it starts waiting,
	 * instead of one per second of waiting.
	 */
	private boolean mIsUpdateListOnce = true;

	// ************************
	// ** Sorting List By... **
	// ************************
	private int mSortBy = 0; // 0:A to Z , 1:Date , 2:Type
	/**
	 * Sort direction passed to SortArrayList.fileItemSortBy and reflected in the sort menu's check
	 * images.
	 */
	private boolean mSortAscending = true;

	private PopupWindow mPopupWindowSort = null;
	private ImageView img_CheckAscend, img_CheckDescend;
	private TextView txtSortByDate, txtSortByAZ, txtSortByType;
	private LinearLayout llayout_Ascend, llayout_Descend;

	// *************************
	// ** Select Information  **
	// *************************
	private FileItem mSelectFile = new FileItem();
	/**
	 * Position of the chosen item within the photo or music list that is handed to the player.
	 */
	private int mSelectIndex = 0;

	// ********************
	// ** List of Photos **
	// ********************
	private ArrayList<GalleryItem> mTotalPhotoList = new ArrayList<GalleryItem>();

	// ********************
	// ** List of Audios **
	// ********************
	private ArrayList<MusicItem> mTotalMusicList = new ArrayList<MusicItem>();

	// ********************
	// ** List of Videos **
	// ********************
	private VideoItem mVideoItem = new VideoItem();

	// ****************
	// ** Cut & Copy **
	// ****************
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();

	// ******************************************
	// ** Open in Other applications / Download **
	// ******************************************
	private ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();
	/**
	 * App chosen from mOpenDocumentMenu; openDocumentAPP starts its intent with uriDocument as the
	 * data.
	 */
	private OpenDocumentItem mDocumentItem;
	/**
	 * Set before openDocumentAPP runs: a local file Uri in gotoOpenDocument, the downloaded file
	 * in downloadDocumentComplete, or a stream URL in gotoOpenStreaming.
	 */
	private Uri uriDocument;

	/**
	 * gotoOpenDocument and gotoOpenStreaming set these labels; prepareDialog_OpenDocument picks
	 * the chooser title from msOpenInType, and downloadDocument branches on msOpenInAction.
	 */
	private String msOpenInAction = "User Action - Others";
	private String msOpenInType = "Open In - Others";

	// ******************
	// ** Localytics **
	private LocalyticsSession localyticsSession;
	/**
	 * Reset by setDeleteItem; the delete dialog's OK runs deleteItem only while it is false.
	 */
	private boolean mIsUploadDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_view);

		// Order matters: findView sets mContext and creates the adapter used by setListener, and
		// getBoudleData must fill the folder name and path before initialize displays and copies
		// them.
		findView();
		setListener();
		getBoudleData();
		initialize();

		// ****************
		// ** Localytics **
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		// Opens the analytics session with the shared custom dimensions and records this screen
		// name.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("SearchView");

		// The customer id is attached only while NimbusAPI reports a connection.
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}

		localyticsSession.upload(); // open session and trigger upload
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning from a player resumes this screen, so the launch guard is cleared here to
		// re-enable navigation.
		isGotoPlaying = false;

		// If discovery is refreshing, the screen closes at once. The receiver is registered only
		// in the other branch, and unregisterReceiver skips the call when none is registered.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();

			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);

			registerReceiver();
			// The worker is resumed and the current folder reloaded from scratch on every resume,
			// replacing whatever list was shown before pausing.
			resumeGetFileThread();
			getFileList(mNowPath, true);
		}

		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload(); // open session and trigger upload
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// A result for request code 0 dismisses any open popup and the progress dialog.
			case 0:
				closeAllPopupMenu();
				removeDialog(FileManager.DIALOG_PROGRESS);
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

		// Pauses rather than ends the worker: it keeps sleeping in one-second steps until
		// resumeGetFileThread sets the flag again.
		stopGetFileThread();

		unregisterReceiver();

		// Closes the analytics session opened in onResume and uploads it.
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload(); // upload session
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Interrupts the worker and cancels the adapter's tasks, then cancels the adapter again.
		closeGetFileThread();
		mAdapter.cancelTask();

		System.gc();
	}

	private void findView() {

		// mContext is set here, so findView must run before any other method that uses it.
		mContext = this;
		mGestureDetector = new GestureDetector(this);

		Dimension.getDimension(mContext);

		// **************************
		// ** Search Layout's View **
		// **************************
		llayoutLeftback = (LinearLayout) findViewById(R.id.llayout_LeftBack);
		txtTitle = (TextView) findViewById(R.id.txt_Title);
		imgbtnSort = (ImageButton) findViewById(R.id.imgbtn_Sort);
		txtEmpty = (TextView) findViewById(R.id.txt_Empty);
		listFiles = (ListView) findViewById(R.id.list_files);
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);

		// ****************
		// ** List Files **
		// ****************
		listFiles.setEmptyView(txtEmpty);

		mAdapter = new FilesListAdapter(mContext);
		listFiles.setAdapter(mAdapter);
	}

	private void setListener() {
		llayoutLeftback.setOnClickListener(OnClick_Listener);
		imgbtnSort.setOnClickListener(OnClick_Listener);
		llayoutNowPlaying.setOnClickListener(OnClick_Listener);

		listFiles.setOnItemClickListener(OnItemClick_Listener);
		listFiles.setOnItemLongClickListener(OnItemLongClick_Listener);
		listFiles.setOnScrollListener(OnScroll_Listener);
	}

	// **************************
	// ** Get Boudle Data Info **
	// **************************
	private void getBoudleData() {
		Intent intent = getIntent();
		// Extras come from the Intent that started the screen; a missing folder_location falls
		// back to 1.
		mFolderName = intent.getStringExtra("folder_name");
		mFolderLocation = intent.getIntExtra("folder_location", 1);
		mFolderPath = intent.getStringExtra("folder_path");
	}

	// *******************
	// ** Initialize UI **
	// *******************
	private void initialize() {
		txtTitle.setText(mFolderName);
		// Only the starting path is set here; the actual load happens in onResume through
		// getFileList.
		mNowPath = mFolderPath;
	}

	/**********************************************************
	 * 
	 * Cancel Dialog Box
	 * =================================== 1 = Close Activity
	 * View 6 = Cancel Goto Photo Player 7 = Cancel Goto Audio
	 * Player 8 = Cancel Goto Video Player 9 = Cancel Open Document
	 * 
	 **********************************************************/
	// ***************************************
	// ** Cancel Action of the Dialog Boxes **
	// ***************************************
	private DialogInterface.OnCancelListener dialogProgressCancel_Listener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			// The dialog is removed, not just dismissed, so the next showDialog rebuilds it
			// through createDialog_Progress, which clears the cancel flags.
			removeDialog(FileManager.DIALOG_PROGRESS);

			// Cancelling before the first listing finishes is treated as case 1, so the Activity
			// closes rather than showing a half-loaded screen.
			if (mIsFirstRun) {
				mIsFirstRun = false;
				mCancelDialogIndex = 1;
			}

			switch (mCancelDialogIndex) {
				case 1:
					closeActivity();
					break;
				// Cases 2 and 3 also raise FileManager.bCancelUpload on top of the local flag.
				case 2:
					mCancelDialogFlag = true;
					FileManager.bCancelUpload = true;
					break;

				case 3:
					mCancelDialogFlag = true;
					FileManager.bCancelUpload = true;
					break;

				case 4:
					mCancelDialogFlag = true;
					break;

				case 5:
					mCancelDialogFlag = true;
					break;

				// Cases 6 to 8 are the photo, audio and video launches; they clear isGotoPlaying
				// so another item can be opened, and restart the paused worker.
				case 6:
					mCancelDialogFlag = true;
					isGotoPlaying = false;

					resumeGetFileThread();
					break;

				case 7:
					mCancelDialogFlag = true;
					isGotoPlaying = false;

					resumeGetFileThread();
					break;

				case 8:
					mCancelDialogFlag = true;
					isGotoPlaying = false;

					resumeGetFileThread();
					break;

				// Case 9 is set by gotoOpenDocument; raising the flag stops it from opening
				// anything.
				case 9:
					mCancelDialogFlag = true;

					break;

			}
		}
	};

	/*****************************************************************
	 * 
	 * Dialog Box
	 * =================================================== 0 = Progress
	 * Dialog 1 = Delete Dialog 3 = Copy Dialog 5 = Add To Dialog
	 * 8 = Open In Dialog
	 * 
	 *****************************************************************/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs every time one of these dialogs is shown, so the Add To title and adapter and the
		// open-in chooser reflect the current menu lists even though each dialog is created once.
		switch (id) {
			case FileManager.DIALOG_ADDTO:
				prepareDialog_AddTo();
				break;

			case FileManager.DIALOG_OPEN_DOCUMENT:
				prepareDialog_OpenDocument();
				break;

		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Each dialog is built here once and reused until removeDialog is called for its id.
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

			case FileManager.DIALOG_ADDTO:
				dialog = createDialog_AddTo();
				break;

			case FileManager.DIALOG_OPEN_DOCUMENT:
				dialog = createDialog_OpenDocument();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/***************************************************************
	 * 
	 * Dialog Box =========
	 * ====================================================
	 * onPrepareDialog(); createDialog();
	 * 
	 ***************************************************************/
	// *******************
	// ** Progress Box **
	// *******************
	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);

		// Cancel flags start clear each time the dialog is built; this works because each flow
		// removes the dialog when it ends.
		mCancelDialogFlag = false;
		FileManager.bCancelUpload = false;

		// Only the case with the first listing done and index 0 (reloads, transfer, delete) is
		// non-cancelable. Example: on the very first load mIsFirstRun is true, so the dialog is
		// cancelable and cancelling closes the screen.
		if (!mIsFirstRun && mCancelDialogIndex == 0) {
			dialogProgress.setCancelable(false);
		} else {
			dialogProgress.setCancelable(true);
			dialogProgress.setOnCancelListener(dialogProgressCancel_Listener);
		}

		return dialogProgress;
	}

	// ****************
	// ** Add To Box **
	// ****************
	private TextView txtAddToTitle;
	private ListView listAddTo;

	/**
	 * Builds the target-folder chooser shown after setTransferItem; its title and adapter are
	 * filled later by prepareDialog_AddTo.
	 */
	private Dialog createDialog_AddTo() {

		// *************************
		// ** Localytics : Add Menu **
		localyticsSession.tagScreen("Add Menu");

		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);

		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);

		// ****************************
		// ** Initialize Dialog's UI **
		// ****************************
		listAddTo.setOnItemClickListener(listAddToClick_handler);

		return dialogAddTo;
	}

	private void prepareDialog_AddTo() {
		// More than one target selects the plural title string, a single target the singular one.
		if (mAddToMenu.size() > 1) {
			txtAddToTitle.setText(R.string.upload_dialog_title);
		} else {
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}

		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	// **********************
	// ** Upload Copy Box  **
	// **********************
	private Dialog createDialog_Copy() {

		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_copy);

		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);

		return dialogDelete;
	}

	// *************************
	// ** Open in Document Box **
	// *************************
	private TextView txt_Title, btnCancel;
	private GridView gridOpenDocument;

	/**
	 * Builds the app chooser grid used by both gotoOpenDocument and gotoOpenStreaming; the grid
	 * adapter and title are set in prepareDialog_OpenDocument.
	 */
	private Dialog createDialog_OpenDocument() {

		Dialog dialogOpenDocument = new Dialog(mContext, R.style.dialog);
		dialogOpenDocument.setContentView(R.layout.videos_dialog_openin);

		txt_Title = (TextView) dialogOpenDocument.findViewById(R.id.txt_Title);
		gridOpenDocument = (GridView) dialogOpenDocument.findViewById(R.id.list);
		gridOpenDocument.setOnItemClickListener(gridOpenDocumentClick_handler);
		btnCancel = (TextView) dialogOpenDocument.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(dialogOpenTXT_clickHandler);

		return dialogOpenDocument;
	}

	private void prepareDialog_OpenDocument() {
		// msOpenInType is "Open In - Video" only after gotoOpenStreaming, so video items get the
		// player title and everything else the generic one.
		if (msOpenInType.equals("Open In - Video")) {
			txt_Title.setText(R.string.video_choose_video_player);
		} else {
			txt_Title.setText(R.string.allfiles_dialog_title);
		}

		gridOpenDocument.setAdapter(new VideoOpenInAdapter(mContext, mOpenDocumentMenu));
	}

	// ***************
	// ** Delete Box **
	// ***************
	private Dialog createDialog_Delete() {

		// *******************************
		// ** Localytics : Delete Prompt **
		localyticsSession.tagScreen("Delete Prompt");

		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);

		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	// ****************************
	// ** Register Broadcast for **
	// ** Nimbus Audio Playing   **
	// ****************************
	private void registerReceiver() {

		// A fresh receiver is registered on each resume and dropped in onPause, so at most one is
		// active while the screen is in the foreground.
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");

		mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
	}

	private class AudioIsPlayingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			// The broadcast's boolean decides whether the now-playing bar is shown or hidden.
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");

			if (IsAudioPlaying) {
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");

				if (musicItem != null) {
					// A different track path restarts the art lookup and its retry counter; the
					// same track keeps the current state.
					if (!musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
						mIsUpdateNowPlayingICON = true;
						mGetNowPlayingICONCount = 0;
					}

					// *** Always check for Audio Album Art ***
					setNowPlayingView(musicItem);
				}

				// *** Always set Now Playing info when Playing ***
				if (llayoutNowPlaying.getVisibility() == View.GONE) {
					llayoutNowPlaying.setVisibility(View.VISIBLE);
				}
			} else {
				// When playback stops the bar is hidden.
				if (llayoutNowPlaying.getVisibility() == View.VISIBLE) {
					llayoutNowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}

	private void unregisterReceiver() {

		// *** Unregister Broadcast ***
		if (mReceiverAudioIsPlaying != null) {
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}

	private void setNowPlayingView(MusicItem item) {

		if (mIsUpdateNowPlayingICON) {

			Bitmap bitmap = null;

			// Art is looked up in order: the in-memory MusicUtil.mIcons map keyed by MD5, then a
			// private picture file for that MD5, and otherwise MusicUtil.loadNowPlayingICON is
			// asked to fetch it so a later broadcast can find it.
			if (!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(item.getMD5()) != null) {
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			} else if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
				File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
				// An empty file is skipped so a zero-length picture is not decoded.
				if (file != null && file.length() > 0) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
				}
			} else {
				MusicUtil.loadNowPlayingICON(mContext, item);
			}

			if (bitmap != null) {
				imgNowplaying.setImageBitmap(bitmap);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// Once real art is shown, later broadcasts for the same track leave the bar
				// untouched.
				mIsUpdateNowPlayingICON = false;
			} else {
				// Without art a placeholder resource chosen by ThumbnailUtil from the MD5 is
				// shown, and the retry counter advances.
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(item.getMD5())));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);

				if (mGetNowPlayingICONCount++ > 5) {
					mIsUpdateNowPlayingICON = false;
				}
			}

			// Title and artist are written only inside this block, so they refresh while the flag
			// is true or after a track change resets it.
			txtSongName.setText(item.getTitle());
			txtArtistName.setText(item.getArtist());

			nowPlayingMusicItem = item;
		}
	}

	// ******************************
	// ** Close All the PopupMenus **
	// ******************************
	private void closeAllPopupMenu() {
		if (mPopupWindowSort != null && mPopupWindowSort.isShowing()) {
			mPopupWindowSort.dismiss();
		}

		if (mPopupWindowLongPressMenuFolder != null && mPopupWindowLongPressMenuFolder.isShowing()) {
			mPopupWindowLongPressMenuFolder.dismiss();
		}

		if (mPopupWindowLongPressMenuMedia != null && mPopupWindowLongPressMenuMedia.isShowing()) {
			mPopupWindowLongPressMenuMedia.dismiss();
		}

		if (mPopupWindowLongPressMenuOther != null && mPopupWindowLongPressMenuOther.isShowing()) {
			mPopupWindowLongPressMenuOther.dismiss();
		}

		// Closing the popups also turns off the adapter's upload flag.
		setUploadFlag(false);
	}

	/**
	 * Forwards the flag to the adapter.
	 */
	private void setUploadFlag(boolean isUpload) {

		mAdapter.setUploadFlag(isUpload);
	}

	// ***************************************
	// ** Get a list of Files in mNowPath   **
	// ** ================================= **
	// ** isShowProgress : true              **
	// ***************************************
	private void getFileList(String nowPath, boolean isShowProgress) {

		// Requests made while a listing runs are ignored. Example: tapping another folder before
		// the current one has finished loading does nothing.
		if (!mIsUpdateNow) {
			mIsUpdateNow = true;
			mNowPath = nowPath;

			listFiles.setSelection(0);
			// The previous worker is interrupted and adapter tasks cancelled before the lists are
			// cleared, so the old worker stops adding to the new listing.
			closeGetFileThread();
			mAdapter.setPause(false);

			if (isShowProgress) {
				// Index 0 makes this progress dialog non-cancelable after the first load.
				mCancelDialogIndex = 0;
				showDialog(FileManager.DIALOG_PROGRESS);
			}

			// Paging restarts from page 0 and the worker is allowed to run.
			mNowPage = 0;
			mThreadGetFileRunFlag = true;

			// ** Reset list **
			mPartialFileList.clear();
			mTotalFileList.clear();

			// ****************************
			// ** Scotti or Nimbus Files **
			// ****************************
			if (mFolderLocation == 0) {
				getNimbusFiles(mNowPath);
			} else {
				getMobileFiles(mNowPath);
			}
		}
	}

	// **********************
	// ** Resume GetNimbus **
	// **********************
	private void resumeGetFileThread() {

		// Only the flag is set; the worker polls it during its one-second sleeps and carries on by
		// itself.
		if (!mThreadGetFileRunFlag) {
			mThreadGetFileRunFlag = true;
		}

		mAdapter.setPause(false);
	}

	// **********************************
	// ** Stop GetNimbus (so no Crash) **
	// **********************************
	private void stopGetFileThread() {

		if (mThreadGetFileRunFlag) {
			mThreadGetFileRunFlag = false;
		}

		mAdapter.setPause(true);
	}

	// *********************************
	// ** Close GetNimbus and Adapter **
	// *********************************
	private void closeGetFileThread() {

		// Pausing first means a worker between checks stops producing before the interrupt
		// arrives.
		stopGetFileThread();

		if (mThreadGetFile != null && mThreadGetFile.isAlive()) {
			// The interrupt ends the worker at its next isInterrupted check or wakes it from
			// sleep, where it returns.
			mThreadGetFile.interrupt();
		}

		mAdapter.cancelTask();
	}

	// ************************************
	// ** Prepare mPartialFileList from  **
	// ** NIMBUS and start 'Update Total **
	// ** File'                          **
	// ************************************
	private void getNimbusFiles(final String nowPath) {

		mThreadGetFile = new Thread(new Runnable() {

			@Override
			public void run() {

				// *** Get file list 100 files at a time from Nimbus ***
				do {

					if (Thread.currentThread().isInterrupted()) {
						return;
					}

					if (mThreadGetFileRunFlag && mIsTotalFileUpdate) {

						// ** Reset Partial list **
						mPartialFileList.clear();

						Log.i(TAG, "getNimbusPageFile-->Start : " + FileManager.dateFormat.format(new Date()));
						mLock.lock();
						// The page result replaces the list reference under the lock, so
						// updateTotalFile never copies a list that is half replaced.
						mPartialFileList = NimbusAPI.getFilesPageList(mContext, nowPath, mNowPage);
						mLock.unlock();
						Log.i(TAG, "getNimbusPageFile-->Stop : " + FileManager.dateFormat.format(new Date()));

						if (Thread.currentThread().isInterrupted()) {
							return;
						}

						// A full page of 100 means more may follow, so sorting waits; a shorter
						// page is the last one. Example: 250 files arrive as 100, 100 and 50, and
						// only the third batch is sorted. With exactly 100 files, the second page
						// comes back empty and that empty batch triggers the sort.
						if (mPartialFileList.size() == 100) {
							mRunSorting = false;
						} else {
							mRunSorting = true;
						}

						// Cleared before posting so the next pass waits until updateTotalFile has
						// consumed this page.
						mIsTotalFileUpdate = false;
						mHandlerUpdateTotalFileList.postDelayed(updateTotalFile, 0);

						mNowPage++;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.e(TAG, "Thread.sleep(1000) --> " + e.getMessage(), e);
							return;
						}
					}
				} while (mPartialFileList.size() == 100 && mNowPage < 100000);

				// Lets getFileList accept the next request once paging has ended normally.
				mIsUpdateNow = false;
			}
		});

		mThreadGetFile.start();
	}

	// ************************************
	// ** Prepare mPartialFileList from  **
	// ** MOBILE and start 'Update Total **
	// ** File'                          **
	// ************************************
	private void getMobileFiles(final String nowPath) {

		mThreadGetFile = new Thread(new Runnable() {

			@Override
			public void run() {

				// listFiles returns null when the path is not a readable directory; the worker
				// then skips straight to the final empty flush below.
				File[] files = new File(nowPath).listFiles();
				if (files != null) {
					// ** Index only advances when a file is taken, so a paused thread retries the same file **
					for (int i = files.length - 1; i >= 0;) {

						if (Thread.currentThread().isInterrupted()) {
							return;
						}

						if (mThreadGetFileRunFlag && mIsTotalFileUpdate) {

							mIsUpdateListOnce = true;

							File f = files[i];
							i--;

							// Only a leading dot counts as hidden: "a.b" is listed, ".a" is not.
							if (f.getName().indexOf(".") != 0) // ignore hidden files
							{
								String fileName = f.getName();
								// Date and size are stored as strings of lastModified milliseconds
								// and byte length.
								String fileDate = String.valueOf(f.lastModified());
								String fileType = FileManager.getFileType(f);
								String fileSize = String.valueOf(f.length());
								String fileFolderPrivate = FileManager.getFilePrivate(f);
								String filePath = f.getAbsolutePath();
								String fileLocation = FileManager.getFileLocation(filePath);
								String fileSection = FileManager.getSection(f);
								String filePrivate = FileManager.getFilePrivate(f);

								mLock.lock();
								// Every local item gets id "0"; the lock keeps the add from
								// overlapping updateTotalFile's copy and clear.
								mPartialFileList.add(new FileItem("0", fileLocation, fileSection, fileFolderPrivate, fileName, filePath, fileType, fileSize, fileDate, filePrivate));
								mLock.unlock();

								// After 100 items the batch is handed off and the worker waits in
								// the else branch until updateTotalFile releases it.
								if (mPartialFileList.size() >= 100) {
									Log.i(TAG, "getFilePageList-->Index : " + mTotalFileList.size());
									mRunSorting = false;

									mIsTotalFileUpdate = false;
									mHandlerUpdateTotalFileList.postDelayed(updateTotalFile, 0);
								}
							}
						} else {
							// Posts one flush at the start of each wait so items gathered so far
							// reach the screen even while the worker is paused.
							if (mIsUpdateListOnce) {
								mIsUpdateListOnce = false;
								mHandlerUpdateTotalFileList.postDelayed(updateTotalFile, 0);
							}

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								Log.e(TAG, "Thread.sleep(1000) --> " + e.getMessage(), e);
								return;
							}
						}
					}
				}

				// The final flush, with sorting, covers the remaining files, or an empty list when
				// the directory has nothing to list.
				mRunSorting = true;
				mIsTotalFileUpdate = false;
				mHandlerUpdateTotalFileList.postDelayed(updateTotalFile, 0);
				mIsUpdateNow = false;
			}
		});

		mThreadGetFile.start();
	}

	private Runnable updateTotalFile = new Runnable() {

		@Override
		public void run() {

			mLock.lock();
			// Runs on the UI thread; appends the batch to the full list under the same lock the
			// worker uses.
			mTotalFileList.addAll(mPartialFileList);

			// Only location 1 clears the batch. NimbusAPI pages are left in place because
			// getNimbusFiles reads their size to decide whether to fetch another page.
			if (mFolderLocation == 1) {
				mPartialFileList.clear();
			}
			mLock.unlock();
			// Releases the worker to build or fetch the next batch.
			mIsTotalFileUpdate = true;

			// Removing before posting merges several pending refreshes into one.
			mHandlerUpdateUIList.removeCallbacks(updateFiles);
			mHandlerUpdateUIList.postDelayed(updateFiles, 0);
		}
	};

	private Runnable updateFiles = new Runnable() {

		@Override
		public void run() {

			// ****************************************
			// ** Sort by A to Z / Date / Type | Asc **
			// ****************************************
			if (mRunSorting) {
				// Sorting runs only for the last batch or after a sort menu change; intermediate
				// batches are shown in arrival order.
				mTotalFileList = SortArrayList.fileItemSortBy(mTotalFileList, mSortAscending, mSortBy);
			}

			// Example: root "/sd/Music" and mNowPath "/sd/Music/Rock" give parent "/sd/Music";
			// "/Rock" gives "/"; mNowPath equal to the root gives "", which makes back close the
			// screen.
			if (mNowPath.equals(mFolderPath)) {
				mParentPath = "";
			} else if (mNowPath.lastIndexOf("/") == 0) {
				mParentPath = "/";
			} else if (mNowPath.lastIndexOf("/") > 0) {
				mParentPath = mNowPath.substring(0, mNowPath.lastIndexOf("/"));
			}

			// The title is the last path segment, "Rock" in the example above.
			mFolderName = mNowPath.substring(mNowPath.lastIndexOf("/") + 1, mNowPath.length());
			txtTitle.setText(mFolderName);

			mAdapter.setList(mTotalFileList);

			// *** Update UI ***
			mAdapter.notifyDataSetChanged();

			// ********************
			// ** Empty Messages **
			// ********************
			if (mAdapter.getList().size() <= 0) {
				txtEmpty.setText(R.string.public_empty);
			} else {
				txtEmpty.setText("");
			}

			// After the first refresh, later index-0 progress dialogs become non-cancelable;
			// removing the dialog also ends the loading indicator.
			mIsFirstRun = false;
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	// *********************************
	// ** OnClick Listeners of Layout **
	// *********************************
	private View.OnClickListener OnClick_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.llayout_LeftBack:
					gotoBack();
					break;

				case R.id.imgbtn_Sort:
					showSortMenu();
					break;

				case R.id.llayout_NowPlaying:
					gotoAudioPlayScreen();
					break;

				// *******************************
				// ** Long Press : Fodler / File **
				// *******************************
				case R.id.txt_Play:
					// Popup entries get the pressed background colour, then every popup is closed
					// before the action runs.
					txtPlay.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					gotoPlayerScreen(); // Audio / Photo / Video
					break;

				case R.id.txt_Transfer:
					txtTransfer.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setTransferItem();
					break;

				case R.id.txt_Delete:
					txtDelete.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setDeleteItem();
					break;

				case R.id.txt_Open:
					txtOpen.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					gotoPlayerScreen();
					break;

				case R.id.txt_Paste:
					txtPaste.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setPasteHere();
					break;

				// ******************************
				// ** Sort Menu : File Actions **
				// ******************************
				case R.id.llayout_Ascend:
					// Ascending and descending re-sort at once but leave the sort menu open; the
					// sort-by entries close it.
					setCheckSort(true);
					break;

				case R.id.llayout_Descend:
					setCheckSort(false);
					break;

				case R.id.txt_SortByAZ:
					txtSortByAZ.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setSortby(0);
					break;

				case R.id.txt_SortByDate:
					txtSortByDate.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setSortby(1);
					break;

				case R.id.txt_SortByType:
					txtSortByType.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setSortby(2);
					break;
			}
		}
	};

	// **************************************
	// ** OnItemClick Listener of the List **
	// **************************************
	private AdapterView.OnItemClickListener OnItemClick_Listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ****************************************************
			// ** Get Selected File Info to use in various Places **
			// ****************************************************
			mSelectFile = mAdapter.getList().get(position);

			gotoPlayerScreen();
		}
	};

	// ************************************
	// ** Show Photo / Audio / Video Play Screen **
	// ************************************

	private void gotoPlayerScreen() {

		// Items at location "0" or "1" first call NimbusAPI.getFileInfo on a background thread;
		// other items go straight on. Both paths end in GetFileInfoFinish on the UI thread.
		if (mSelectFile.getLocation().equals("0") || mSelectFile.getLocation().equals("1")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					NimbusAPI.getFileInfo(mContext, mSelectFile.getPath());
					handler_GetFileInfoFinish.removeCallbacks(GetFileInfoFinish);
					handler_GetFileInfoFinish.postDelayed(GetFileInfoFinish, 0);
				}
			}).start();
		} else {
			handler_GetFileInfoFinish.removeCallbacks(GetFileInfoFinish);
			handler_GetFileInfoFinish.postDelayed(GetFileInfoFinish, 0);
		}
	}

	private Handler handler_GetFileInfoFinish = new Handler();
	private Runnable GetFileInfoFinish = new Runnable() {

		@Override
		public void run() {
			// For location "0" or "1" items while NimbusAPI reports MSC mode, only a toast is
			// shown and nothing opens.
			if ((mSelectFile.getLocation().equals("0") || mSelectFile.getLocation().equals("1")) && NimbusAPI.isMSCMode()) {
				DialogAlert.showMSCToast();
			} else {
				// Folder-private "0" is the only value that can be opened; any other value shows
				// the cannot-be-read message with the item's name.
				if (mSelectFile.getFolderPrivate().equals("0")) {
					// The type string is parsed as an integer: 0 reloads into that folder, 1
					// builds a photo list, 2 a music list, 3 opens video, and anything else goes
					// to the document chooser.
					switch (Integer.valueOf(mSelectFile.getType())) {
						case 0:
							getFileList(mSelectFile.getPath(), true);
							break;

						case 1:
							gotoPhotoPlayer(mSelectFile.getPath());
							break;

						case 2:
							gotoAudioPlayer(mSelectFile.getPath());
							break;

						case 3:
							gotoVideoPlayer(mSelectFile);
							break;

						default:
							gotoOpenDocument(mSelectFile);
							break;
					}
				} else
				{
					String strTotal = mContext.getString(R.string.public_cannot_be_read);
					ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mSelectFile.getName()));
				}
			}
		}
	};

	// ** Photo Player **
	private void gotoPhotoPlayer(final String selectPath) {
		// Ignored while another launch is pending; the flag stays set until onResume or a cancel
		// clears it.
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			mCancelDialogIndex = 6;
			showDialog(FileManager.DIALOG_PROGRESS);

			// A copy of the full list is taken on the UI thread, so the worker iterates a list
			// that cannot change under it.
			final ArrayList<FileItem> fileList = new ArrayList<FileItem>(mTotalFileList);

			new Thread(new Runnable() {

				@Override
				public void run() {

					String tmpPath = "";

					// The folder name becomes the parent of the selected file. Example:
					// "/a/b/c.jpg" gives tmpPath "/a/b" and name "b"; updateFiles recomputes the
					// title later.
					if (selectPath.lastIndexOf("/") >= 0) {
						tmpPath = selectPath.substring(0, selectPath.lastIndexOf("/"));
					}

					if (tmpPath.lastIndexOf("/") >= 0) {
						mFolderName = tmpPath.substring(tmpPath.lastIndexOf("/") + 1, tmpPath.length());
					}

					mSelectIndex = 0;
					mTotalPhotoList.clear();
					// Only photo items are collected, and the selection's index is its position
					// among photos. Example: [folder, p1, song, p2] with p2 selected gives index
					// 1.
					for (int i = 0; i < fileList.size(); i++) {

						// A cancelled dialog stops the build without posting runPhotoPlayer; the
						// cancel listener has already removed the dialog.
						if (mCancelDialogFlag) {
							return;
						}

						FileItem item = fileList.get(i);
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))) {

							String location = item.getLocation();
							String bucket = mFolderName;
							String name = item.getName();
							String path = item.getPath();
							String type = String.valueOf(FileManager.FILE_TYPE_PHOTO);
							String size = item.getSize();
							String date = item.getDate();

							if (selectPath.equals(path)) {
								mSelectIndex = mTotalPhotoList.size();
							}

							mTotalPhotoList.add(new GalleryItem(location, bucket, name, path, type, size, date, "0", ""));
						}
					}

					mHandlerRunPhotoPlayer.removeCallbacks(runPhotoPlayer);
					mHandlerRunPhotoPlayer.postDelayed(runPhotoPlayer, 0);
				}
			}).start();
		}
	}

	private Handler mHandlerRunPhotoPlayer = new Handler();
	private Runnable runPhotoPlayer = new Runnable() {

		@Override
		public void run() {

			// Runs on the UI thread with the list and index built by the worker.
			PlayScreenUtil.gotoPhotoPlayScreen(mContext, mFolderLocation, mFolderName, mSelectIndex, mTotalPhotoList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	// ** Audio Player **
	private void gotoAudioPlayer(final String selectPath) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			mCancelDialogIndex = 7;
			showDialog(FileManager.DIALOG_PROGRESS);

			new Thread(new Runnable() {

				@Override
				public void run() {

					mSelectIndex = 0;
					// A fresh list is built on each launch; unlike the photo path it iterates
					// mTotalFileList directly, not a copy.
					mTotalMusicList = new ArrayList<MusicItem>();
					for (int i = 0; i < mTotalFileList.size(); i++) {

						if (mCancelDialogFlag) {
							return;
						}

						FileItem item = mTotalFileList.get(i);
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) {

							// The index counts audio items only, the same way as the photo case.
							if (selectPath.equals(item.getPath())) {
								mSelectIndex = mTotalMusicList.size();
							}

							// Each track gets id "0" with the remaining metadata blank or zero.
							mTotalMusicList.add(new MusicItem("0", item.getLocation(), item.getPath(), "", item.getName(), "", "", 0));
						}
					}

					mHandlerRunAudioPlayer.removeCallbacks(runAudioPlayer);
					mHandlerRunAudioPlayer.postDelayed(runAudioPlayer, 0);

				}
			}).start();
		}
	}

	private Handler mHandlerRunAudioPlayer = new Handler();
	private Runnable runAudioPlayer = new Runnable() {

		@Override
		public void run() {

			// *************************
			// ** Localytics Start PLay **
			localyticsSession.tagScreen("Individual Song");

			// true, with an index and list, asks MusicUtil to start a new playlist at the selected
			// track.
			MusicUtil.gotoPlayScreen(mContext, true, mSelectIndex, mTotalMusicList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	private void gotoVideoPlayer(final FileItem item) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			mCancelDialogIndex = 8;
			showDialog(FileManager.DIALOG_PROGRESS);

			new Thread(new Runnable() {

				@Override
				public void run() {

					// The file name fills both name fields of the VideoItem; the other metadata
					// stays empty.
					mVideoItem = new VideoItem(item.getLocation(), item.getName(), item.getPath(), item.getSize(), item.getDate(), item.getName(), "", "", "", "0");

					mHandlerRunVideoPlayer.removeCallbacks(runVideoPlayer);
					mHandlerRunVideoPlayer.postDelayed(runVideoPlayer, 0);
				}
			}).start();
		}
	}

	private Handler mHandlerRunVideoPlayer = new Handler();
	private Runnable runVideoPlayer = new Runnable() {

		@Override
		public void run() {

			// Passes mFolderLocation so the play screen knows which source the file came from.
			PlayScreenUtil.gotoVideoPlayScreen(mContext, mFolderLocation, mVideoItem);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	private void gotoOpenDocument(final FileItem item) {

		// These labels select the generic chooser title and the Others branch in downloadDocument.
		msOpenInAction = "User Action - Others";
		msOpenInType = "Open In - Others";

		mCancelDialogIndex = 9;
		showDialog(FileManager.DIALOG_PROGRESS);

		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();

		// Remote items (location "0" or "1") are queued for download; local files are opened in
		// place through a file Uri.
		if (item.getLocation().equals("0") || item.getLocation().equals("1")) {

			// *****************************************
			// ** Scotti / Nimbus Download from Opendocument
			// *****************************************
			documentDownload.add(new CopyItem(false, true, item.getPath()));
		} else {
			// ****************
			// ** Local file **
			// ****************
			File tmp = new File(item.getPath());
			uriDocument = Uri.fromFile(tmp);
		}

		// *****************************
		// ** Clean Download Array List **
		// *****************************
		FileManager.Download(mContext, documentDownload);

		// *******************
		// ** Open Document **
		// *******************
		mOpenDocumentMenu = OpenDocumentUtil.getOpenDocumentMenu(mContext, item);
		// The menu lookup runs synchronously; if the progress dialog was already cancelled,
		// nothing is opened.
		if (!mCancelDialogFlag) {
			// Several apps show the chooser, a single app is used directly (downloading first when
			// needed), and none shows the unsupported-file alert.
			if (mOpenDocumentMenu.size() > 1) {
				handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentMenu);
				handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentMenu, 0);
			} else if (mOpenDocumentMenu.size() == 1) {
				mDocumentItem = mOpenDocumentMenu.get(0);

				if (FileManager.getDownloadList().size() > 0) {
					handler_ShowOpenDocumentMenu.removeCallbacks(downloadDocument);
					handler_ShowOpenDocumentMenu.postDelayed(downloadDocument, 0);
				} else {
					handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
					handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
				}
			} else {
				removeDialog(FileManager.DIALOG_PROGRESS);
				DialogAlert.ShowUnsupportFileDialog();
			}
		} else {
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	}

	/**
	 * An empty target path is treated as a failed download; otherwise the downloaded file becomes
	 * the document Uri and the chosen app is started.
	 */
	public void downloadDocumentComplete(String downloadTarget) {
		if (downloadTarget.equals("")) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentFail);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentFail, 0);
		} else {
			uriDocument = Uri.fromFile(new File(downloadTarget));

			handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
			handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
		}
	}

	/**
	 * One handler serves every open-document step, so each runnable can be removed and reposted
	 * through it.
	 */
	private Handler handler_ShowOpenDocumentMenu = new Handler();
	private Runnable downloadDocument = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {

			removeDialog(FileManager.DIALOG_PROGRESS);

			Map<String, String> values = new HashMap<String, String>();

			values.put("Type (Gives no of occurrences per type)", "Not Applicable");
			values.put("Open In - Video", "Not Applicable");
			values.put("Open In - Others", "Not Applicable");

			if (msOpenInAction.equals("User Action - Video")) {
				values.put("User Action - Video", "Download");
				values.put("User Action - Others", "Not Applicable");
			} else if (msOpenInAction.equals("User Action - Others")) {
				values.put("User Action - Video", "Not Applicable");
				values.put("User Action - Others", "Download");
			}

			// The download goes ahead only when FileManager reports external storage writable; the
			// target folder is set before the task reads the download list.
			if (FileManager.mExternalStorageWriteable) {
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache");
				DownloadDocumentAsyncTask downloadTask = new DownloadDocumentAsyncTask(mContext, FileManager.getDownloadList());
				// From HONEYCOMB on, execute() runs tasks one at a time, so executeOnExecutor puts
				// the download on the parallel pool; older versions use execute().
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
			}
		}
	};

	private Runnable showOpenDocumentFail = new Runnable() {

		@Override
		public void run() {

			removeDialog(FileManager.DIALOG_PROGRESS);

			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.allfiles_opendocument_fail));
		}
	};

	// ** Open Document App **
	private Runnable openDocumentAPP = new Runnable() {

		@Override
		public void run() {

			removeDialog(FileManager.DIALOG_PROGRESS);

			// Keeps the intent's MIME type while setting uriDocument as its data, because setData
			// alone would clear the type.
			mDocumentItem.mAppIntent.setDataAndType(uriDocument, mDocumentItem.mAppIntent.getType());

			startActivity(mDocumentItem.mAppIntent);

			// *************************************
			// ** Localytics : Open in / User Action **
			//
			Map<String, String> values = new HashMap<String, String>();

			values.put(msOpenInType, mDocumentItem.getTitle().toString());
		}
	};

	private Runnable showOpenDocumentMenu = new Runnable() {

		@Override
		public void run() {

			// Swaps the progress dialog for the app chooser, which onPrepareDialog fills from
			// mOpenDocumentMenu.
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};

	// **********************************
	// ** Transfer an item from SCOTTI **
	// **        and NIMBUS            **
	// **********************************
	private void setTransferItem() {

		// *** Show Progress Dialog ***
		mCancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread; FileManager and UploadAddToUtil calls are made in this
				// order: reset the menu, record the source location, store the item, then build
				// the target menu.
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();

				// *********************
				// ** Clean Add To Menu **
				// *********************
				UploadAddToUtil.menuInitialize();

				UploadAddToUtil.checkLocation(mSelectFile.getLocation());

				boolean isDIR = false;
				boolean isNimbus = false;

				if (mSelectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
					isDIR = true;
				}

				if (mSelectFile.getLocation().equals("0") || mSelectFile.getLocation().equals("1")) {
					isNimbus = true;
				}

				// *****************************
				// ** Get Selected Items' Data **
				// *****************************
				addToList.add(new CopyItem(isDIR, isNimbus, mSelectFile.getPath()));

				// *****************************
				// ** Set into 'Add To Class' **
				// *****************************
				FileManager.AddTo(mContext, addToList);

				// **********************
				// ** Add To Menu List **
				// **********************
				mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, mFolderLocation);
				// No possible target shows the fail toast instead of the chooser.
				if (mAddToMenu.size() > 0) {
					mHandlerShowAddToMenu.removeCallbacks(showAddToMenu);
					mHandlerShowAddToMenu.postDelayed(showAddToMenu, 0);
				} else {
					mHandlerShowAddToMenu.removeCallbacks(showAddToMenuFail);
					mHandlerShowAddToMenu.postDelayed(showAddToMenuFail, 0);
				}
			}
		}).start();
	}

	private Handler mHandlerShowAddToMenu = new Handler();
	private Runnable showAddToMenu = new Runnable() {

		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};

	private Runnable showAddToMenuFail = new Runnable() {

		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);

			// ** Toast Alert **
			String strTotal = mContext.getString(R.string.upload_no_target);
			// The toast's wording is chosen by mFolderLocation: 1 uses the "uploaded" text,
			// anything else the "downloaded" text.
			if (mFolderLocation == 1) {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};

	// ************************
	// ** Delete an item from **
	// ** SCOTTI and NIMBUS   **
	// ************************
	private void setDeleteItem() {
		// Only shows the confirmation; deleteItem runs after OK.
		mIsUploadDelete = false;
		showDialog(FileManager.DIALOG_DELETE);
	}

	private void deleteItem() {

		// *** Show Progress Dialog ***
		mCancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);

		// Builds the delete list off the UI thread, then posts deleteStart to run the task from
		// the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();

				boolean isDIR = false;
				boolean isNimbus = false;

				if (mSelectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
					isDIR = true;
				}

				if (mSelectFile.getLocation().equals("0") || mSelectFile.getLocation().equals("1")) {
					isNimbus = true;
				}

				deleteList.add(new CopyItem(isDIR, isNimbus, mSelectFile.getPath()));
				// FileManager.Delete stores the list that deleteStart later reads back with
				// getDeleteList.
				FileManager.Delete(mContext, deleteList, 0, 0);

				mHandlerDeleteStart.removeCallbacks(deleteStart);
				mHandlerDeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	private Handler mHandlerDeleteStart = new Handler();
	private Runnable deleteStart = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {

			closeAllPopupMenu();

			removeDialog(FileManager.DIALOG_PROGRESS);

			// **************************
			// ** Delete / Paste Delete **
			// **************************
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
			// Same executor choice as the download task.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				deleteTask.execute();
			} else {
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	// ********************
	// ** Close Activity **
	// ********************
	private void closeActivity() {

		// *** Close Activity ***
		finish();
		// The transition is set right after finish so the closing animation applies.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	// *********************************
	// ** Check for FullLoading Files **
	// *********************************
	private boolean checkFullLoading() {
		// Example: opening the sort menu while a folder is still loading shows the wait toast and
		// does nothing else.
		if (mIsUpdateNow) {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.public_wait_full_loading));
			return false;
		} else {
			return true;
		}
	}

	// ****************************
	// ** Show Sorting File Menu **
	// ****************************
	private void showSortMenu() {

		// Pressing the sort button while its menu is open closes it; otherwise a new popup is
		// inflated and wired up.
		if (!isGotoPlaying && checkFullLoading()) {

			if (mPopupWindowSort != null && mPopupWindowSort.isShowing()) {
				closeAllPopupMenu();
			} else {

				View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_sort, null);

				llayout_Ascend = (LinearLayout) popupView.findViewById(R.id.llayout_Ascend);
				img_CheckAscend = (ImageView) popupView.findViewById(R.id.img_CheckAscend);

				llayout_Descend = (LinearLayout) popupView.findViewById(R.id.llayout_Descend);
				img_CheckDescend = (ImageView) popupView.findViewById(R.id.img_CheckDescend);

				txtSortByAZ = (TextView) popupView.findViewById(R.id.txt_SortByAZ);
				txtSortByDate = (TextView) popupView.findViewById(R.id.txt_SortByDate);
				txtSortByType = (TextView) popupView.findViewById(R.id.txt_SortByType);

				llayout_Ascend.setOnClickListener(OnClick_Listener);
				llayout_Descend.setOnClickListener(OnClick_Listener);

				txtSortByDate.setOnClickListener(OnClick_Listener);
				txtSortByAZ.setOnClickListener(OnClick_Listener);
				txtSortByType.setOnClickListener(OnClick_Listener);

				setSortCheckUI(mSortAscending);

				// Measuring before the popup exists makes getMeasuredWidth valid for the offset
				// below.
				popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				mPopupWindowSort = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// The x offset is minus the popup width plus 45dp, so the menu opens to the left
				// of the button. Example: a 200px menu with dip2px(45) returning 90 is shifted
				// 110px left.
				mPopupWindowSort.showAsDropDown(imgbtnSort, -popupView.getMeasuredWidth() + Dimension.dip2px(mContext, 45.0F), Dimension.dip2px(mContext, 5.0F));
			}
		}
	}

	// ******************************
	// ** Sort UI : Check or UnCheck
	// ******************************
	private void setSortCheckUI(boolean isAscending) {
		if (isAscending) {
			img_CheckAscend.setImageResource(R.drawable.sandisk_checkbox_checked);
			img_CheckDescend.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else {
			img_CheckAscend.setImageResource(R.drawable.sandisk_checkbox_normal);
			img_CheckDescend.setImageResource(R.drawable.sandisk_checkbox_checked);
		}
	}

	// ************************************
	// ** Sort Menu Action : Assending / **
	// ** Descending Checked Event       **
	// ************************************
	private void setCheckSort(boolean isAscending) {
		// Updates the direction and its check images, then re-sorts the whole list through
		// updateFiles at once.
		mSortAscending = isAscending;
		setSortCheckUI(mSortAscending);
		mRunSorting = true;
		mHandlerUpdateUIList.removeCallbacks(updateFiles);
		mHandlerUpdateUIList.postDelayed(updateFiles, 0);
	}

	// *****************************
	// ** Sort Menu Action : Sort **
	// ** By A to Z / Date / Type **
	// *****************************
	private void setSortby(int iSort) {
		// Only the key changes; the direction stays as it was.
		mSortBy = iSort;
		mRunSorting = true;
		mHandlerUpdateUIList.removeCallbacks(updateFiles);
		mHandlerUpdateUIList.postDelayed(updateFiles, 0);
	}

	private void gotoAudioPlayScreen() {
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			// ** Open Audio Player(self) **
			localyticsSession.tagScreen("Individual Song");

			// false with no list opens the player for the current playback rather than starting a
			// new playlist.
			MusicUtil.gotoPlayScreen(mContext, false, 0, null);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}

	// *************************************
	// ** ListView : Paste an item from   **
	// ** SCOTTI to SCOTTI / NIMBUS       **
	// *************************************
	private void setPasteHere() {
		// Confirmation first; the OK handler builds the paste task from FileManager's copy list.
		showDialog(FileManager.DIALOG_COPY);
	}

	// ****************************************
	// ** Show Long Press Menu Dialog         **
	// ****************************************
	private void showLongPressMenu() {
		// ************************
		// ** Long Press : Menu **
		// ** ==================
		if (mSelectFile.getFolderPrivate().equals("0")) {
			// Folders get the folder menu, photos and audio the media menu, video goes straight to
			// the streaming chooser with no popup, and every other type gets the other menu.
			if (mSelectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) { // Folder
				showLongPressMenu_Folder();
			} else if (mSelectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))) { // Image
				showLongPressMenu_Media();
			} else if (mSelectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) { // Audio
				showLongPressMenu_Media();
			} else if (mSelectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_VIDEO))) { // Video
				gotoOpenStreaming(mSelectFile);
			} else {
				showLongPressMenu_Other();
			}
		} else
		{
			String strTotal = mContext.getString(R.string.public_cannot_be_read);
			ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mSelectFile.getName()));
		}
	}

	/**
	 * Uses the same layout as showLongPressMenu_Other but forces the Open entry and its view
	 * visible; the other menu leaves them as the layout defines them.
	 */
	private void showLongPressMenu_Folder() {
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_other, null);

		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		View vOpen = popupView.findViewById(R.id.v_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtOpen.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		txtOpen.setVisibility(View.VISIBLE);
		vOpen.setVisibility(View.VISIBLE);

		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		mPopupWindowLongPressMenuFolder = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindowLongPressMenuFolder.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	private void showLongPressMenu_Other() {
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_other, null);

		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtOpen.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		mPopupWindowLongPressMenuOther = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindowLongPressMenuOther.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	private void gotoOpenStreaming(FileItem item) {
		msOpenInAction = "User Action - Video";
		msOpenInType = "Open In - Video";

		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();

		// *****************************
		// ** Clean Download Array List **
		// *****************************
		FileManager.Download(mContext, documentDownload);

		// Items at locations other than "2" and "3" are streamed from NimbusAPI.getNimbusUrl plus
		// the URL-encoded path; "2" and "3" open as local files.
		if (!item.getLocation().equals("2") && !item.getLocation().equals("3")) {
			String sPath = NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(item.getPath());

			uriDocument = Uri.parse(sPath);
		} else {

			File tmp = new File(item.getPath());
			uriDocument = Uri.fromFile(tmp);
		}

		// *******************
		// ** Open Document **
		// *******************
		mOpenDocumentMenu = OpenDocumentUtil.getOpenStreamingMenu(mContext, item);

		if (mOpenDocumentMenu.size() > 1) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentMenu);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentMenu, 0);
		} else if (mOpenDocumentMenu.size() == 1) {
			mDocumentItem = mOpenDocumentMenu.get(0);

			// When the only choice carries this app's own name, the built-in video player is used
			// instead of an intent.
			if (mDocumentItem.mTitle.equals(getString(R.string.app_name))) {
				gotoVideoPlayer(item);
			} else {
				handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
				handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
			}
		} else {
			removeDialog(FileManager.DIALOG_PROGRESS);
			DialogAlert.ShowUnsupportFileDialog();
		}

	}

	/**
	 * Media menu with Play, Transfer and Delete; Play goes through gotoPlayerScreen like a normal
	 * tap.
	 */
	private void showLongPressMenu_Media() {
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_media, null);

		txtPlay = (TextView) popupView.findViewById(R.id.txt_Play);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtPlay.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		mPopupWindowLongPressMenuMedia = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindowLongPressMenuMedia.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	// ************************
	// ** Long Click Listener **
	// ************************
	private AdapterView.OnItemLongClickListener OnItemLongClick_Listener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			// ****************************************************
			// ** Get selected file Info to use in various Places **
			// ****************************************************

			mSelectFile = mAdapter.getList().get(position);

			showLongPressMenu();

			// Returning true consumes the long press so the normal item click does not also fire.
			return true;
		}
	};

	// **************************************
	// ** ListView : scroll Event Listener **
	// **************************************
	private AbsListView.OnScrollListener OnScroll_Listener = new AbsListView.OnScrollListener() {

		// Tracks the previous first visible row and how many callbacks in a row saw no movement,
		// to estimate fling speed.
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private boolean isFling = false;
		private int onScrollStopCnt = 0, onScrollStopCancelCnt = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Log.i(TAG, "*** " + "onSCROLL" + " ***");

			int iTmp = OLD_firstVisibleItem - firstVisibleItem;
			int iScrollCnt = Math.abs(iTmp);

			if (iScrollCnt == 0) {
				onScrollCnt++;
			} else {
				onScrollCnt = 1;
			}

			// Speed is rows moved divided by consecutive callbacks without movement. Example:
			// first row 10, 10, 10 gives speed 0 twice; then 10 to 14 resets the count to 1 and
			// gives speed 4.
			int scrollSpeed = iScrollCnt / onScrollCnt;

			Log.i(TAG, "scrollSpeed --> " + scrollSpeed);
			OLD_firstVisibleItem = firstVisibleItem;

			// During a fling, the third zero-speed callback clears the fling flag so the adapter
			// can resume thumbnail work before the IDLE state arrives.
			if (scrollSpeed <= 1 && isFling) {

				if (scrollSpeed <= 0) {
					onScrollStopCnt++;

					if (onScrollStopCnt > 2) {
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(false);
					}
				} else if (scrollSpeed <= 1) {
					// Three speed-1 callbacks reset the stop count, so slow drift does not count
					// as stopped.
					onScrollStopCancelCnt++;

					if (onScrollStopCancelCnt > 2) {
						onScrollStopCnt = 0;
					}
				}
			} else if (scrollSpeed >= 2) {
				onScrollStopCnt = 0;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// ******************************
			// ** Loading Thumbnails Image **
			// ******************************
			switch (scrollState) {

				// IDLE clears both adapter flags; touch scrolling sets only the scroll flag, and a
				// fling sets the fling flag that onScroll may clear early.
				case SCROLL_STATE_IDLE: // Stop Touch (ACTION_UP)
					Log.i(TAG, "*** " + "SCROLL_STATE_IDLE" + " ***");
					mAdapter.setScrollFlag(false);
					isFling = false;
					mAdapter.setFlingFlag(false);
					break;

				case SCROLL_STATE_TOUCH_SCROLL: // Touch (ACTION_DOWN / ACTION_MOVE)
					Log.i(TAG, "*** " + "SCROLL_STATE_TOUCH_SCROLL" + " ***");
					mAdapter.setScrollFlag(true);
					break;

				case SCROLL_STATE_FLING: // Touch (ACTION_UP)
					Log.i(TAG, "*** " + "SCROLL_STATE_FLING" + " ***");
					isFling = true;
					mAdapter.setFlingFlag(true);
					break;
			}
		}
	};

	/****************************************************************
	 * 
	 * Dialog : Add To \ Copy\ Open in\ Delete
	 * ==========================================================
	 * dialogCopyTXT_clickHandler; listAddToClick_handler;
	 * dialogOpenTXT_clickHandler; gridOpenDocumentClick_handler;
	 * dialogDeleteTXT_clickHandler;
	 * 
	 ****************************************************************/
	// **************************************
	// ** Upload : Cancel or Paste an item **
	// **************************************
	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			removeDialog(FileManager.DIALOG_ADDTO);

			// The chosen target's Nimbus flag and folder path become the paste destination, and
			// the task copies the list stored by setTransferItem.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());

			AddToAsyncTask addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	// **************************************
	// ** Upload : Paste an item Dialog Box  **
	// **************************************
	private View.OnClickListener dialogCopyTXT_clickHandler = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.txtCancel:
					txtCancel.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_COPY);
					break;

				case R.id.txtOK:
					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_COPY);

					CopyAsyncTask pasteTask = null;

					// A stored copy list takes precedence over copy query data; with neither, no
					// task is started.
					ArrayList<CopyItem> copySourceList = FileManager.getCopyList();
					ProviderQueryData<MusicItem> copyQueryData = FileManager.getCopyQueryData();

					if (copySourceList != null) {
						pasteTask = new CopyAsyncTask(mContext, copySourceList);
					} else if (copyQueryData != null) {
						pasteTask = new CopyAsyncTask(mContext, FileManager.getCopyQuerySourceType(), copyQueryData);
					}

					if (pasteTask != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							pasteTask.execute();
						} else {
							pasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
		}
	};

	// **********************************
	// ** Open in : Cancel Dialog Box  **
	// **********************************
	private View.OnClickListener dialogOpenTXT_clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.btnCancel:
					btnCancel.setBackgroundColor(0xFF227091);
					break;
			}

			// Any click in the chooser's cancel handler dismisses the dialog; only btnCancel is
			// highlighted first.
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};

	// ************************************
	// ** Open in : an item Dialog Box **
	// ************************************
	private AdapterView.OnItemClickListener gridOpenDocumentClick_handler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);

			mDocumentItem = mOpenDocumentMenu.get(position);

			// A pending download list means the file must be fetched before the chosen app opens;
			// otherwise the app opens at once.
			if (FileManager.getDownloadList().size() > 0) {
				handler_ShowOpenDocumentMenu.removeCallbacks(downloadDocument);
				handler_ShowOpenDocumentMenu.postDelayed(downloadDocument, 0);
			} else {
				handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
				handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
			}
		}
	};

	// **************************************
	// ** Delte : Cancel or OK Dialog Box **
	// **************************************
	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.txtCancel:
					txtCancel.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;

				case R.id.txtOK:
					// The delete runs only when mIsUploadDelete is false; the dialog is removed on
					// either button.
					if (!mIsUploadDelete) {
						deleteItem();
					}

					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
			}
		}
	};

	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";

		String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg), sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);

		// The completion message takes addToCount, totalCount and the "deleted" word, then the
		// list is refreshed.
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);

		mHandlerUploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		mHandlerUploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	private Handler mHandlerUploadCompleteUpdateList = new Handler();
	private Runnable uploadCompleteUpdateList = new Runnable() {
		@Override
		public void run() {
			// Polls each second until MediaScannerUtil.nowScanCount falls below 1, then resets it
			// to 0 (so a negative count is cleared too) and reloads the folder. Example: a count
			// of 2 retries in 1000 ms.
			if (MediaScannerUtil.nowScanCount < 1) {
				MediaScannerUtil.nowScanCount = 0;
				getFileList(mNowPath, true);
			} else {
				mHandlerUploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};

	public void pasteComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {
		String sTitle = "";

		// When free space ran out, only the space message is shown instead of the counts; the list
		// is refreshed either way.
		if (isFreeSpaceFull) {
			DialogAlert.showNimbusEvent(sTitle, getResources().getString(R.string.not_enough_space));
		} else {
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg), sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);

			switch (FileManager.getAddToCase()) {
				default:
					break;
			}
		}
		mHandlerUploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		mHandlerUploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	/*************************************************
	 * 
	 * Gesture Detector : Handle Touch Property
	 * =================== onDown(); onTouchEvent();
	 * dispatchTouchEvent();
	 * 
	 ************************************************/
	@Override
	public void onBackPressed() {

		// Back first closes any open popup; only when none is showing does it navigate up or close
		// the screen.
		if ((mPopupWindowSort != null && mPopupWindowSort.isShowing())
			    || (mPopupWindowLongPressMenuFolder != null && mPopupWindowLongPressMenuFolder.isShowing())
			    || (mPopupWindowLongPressMenuMedia != null && mPopupWindowLongPressMenuMedia.isShowing())
			    || (mPopupWindowLongPressMenuOther != null && mPopupWindowLongPressMenuOther.isShowing())) {
			closeAllPopupMenu();
		} else {
			gotoBack();
		}
	}

	private void gotoBack() {

		// *** Goto Back : Parent Folder ***
		if (!isGotoPlaying) {
			// An empty parent means the root folder is shown, so the screen closes; otherwise the
			// parent folder is loaded with a progress dialog.
			if (mParentPath.equals("")) {
				closeActivity();
			} else {
				getFileList(mParentPath, true);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {

		boolean isEventinBox = false;

		// A touch while any popup is showing only closes the popups; returning true makes
		// dispatchTouchEvent consume it so the list under the popup gets no tap.
		if ((mPopupWindowSort != null && mPopupWindowSort.isShowing())
			    || (mPopupWindowLongPressMenuFolder != null && mPopupWindowLongPressMenuFolder.isShowing())
			    || (mPopupWindowLongPressMenuMedia != null && mPopupWindowLongPressMenuMedia.isShowing())
			    || (mPopupWindowLongPressMenuOther != null && mPopupWindowLongPressMenuOther.isShowing())) {
			closeAllPopupMenu();
			isEventinBox = true;
		}

		return isEventinBox;
	}

	/**
	 * Flings, scrolls and single taps are not consumed, so they reach the list through the normal
	 * dispatch.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
		boolean value = false;

		// The gesture detector sees every touch first; if it consumes one, the views never receive
		// it.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
			value = true;
		} else {
			value = false;
			// Exceptions thrown during normal view dispatch are caught and printed, and the event
			// is then reported as not handled.
			try {
				value = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches that no view handled also go to the detector.
		return this.mGestureDetector.onTouchEvent(event);
	}

}
