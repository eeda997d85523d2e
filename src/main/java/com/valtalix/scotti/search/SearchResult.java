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
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.FilesListAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.adapter.VideoOpenInAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.component.SearchEditText;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.OpenDocumentItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.CopyAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.DownloadDocumentAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.OpenDocumentUtil;
import com.valtalix.scotti.filemanager.SortArrayList;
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
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SearchResult extends Activity implements OnGestureListener {

	/**
	 * Tag for the search timing and scroll-state log lines.
	 */
	private String TAG = SearchResult.class.getSimpleName();
	private Context mContext;
	
	/**
	 * Guards mPartialList: the device worker swaps in each fetched page and the local walker
	 * appends matches under it, while updateTotalFile copies and, for local searches, clears the
	 * batch under it on the UI thread.
	 */
	private final Lock reentrantLock = new ReentrantLock();
	/**
	 * True while the now-playing artwork still needs loading; the receiver re-arms it when the
	 * track path changes, and setNowPlayingView clears it once artwork is found or after repeated
	 * misses.
	 */
	private boolean isUpdateNowPlayingICON = true;
	/**
	 * Counts placeholder fallbacks for the current track; setNowPlayingView uses it as the retry
	 * cut-off.
	 */
	private int getNowPlayingICONCount = 0;
	private int cancelDialogIndex = 0;
	/**
	 * Set by the progress dialog's cancel listener and polled by the background loops;
	 * createDialog_Progress resets it to false each time a new progress dialog is built.
	 */
	private boolean cancelDialogFlag = false;
	/**
	 * True until the first progress dialog cancel. While true the progress dialog is cancellable
	 * whatever its index, and a cancel closes the screen, so the user can back out of the initial
	 * search.
	 */
	private boolean isFirstRun = true;
	private String mSearchKey = "";
	/**
	 * One of "NIMBUS", "MOBILE" or "ALL"; it selects which worker is started, paused or
	 * interrupted, and only "ALL" shows the sort-by-device option.
	 */
	private String mSearchLocation = "ALL";
	/**
	 * Root of the local walk; search_file does not enter subfolders of "/", so this root sets how
	 * far a local search reaches.
	 */
	private String mMobileHomePath = "/mnt";
	private Handler handler_runPhotoPlayer = new Handler();
	private Handler handler_runAudioPlayer = new Handler();
	private Handler handler_runVideoPlayer = new Handler();
	
	private LinearLayout llayout_leftback;
	private LinearLayout llayout_Ascend;
	private ImageView img_CheckAscend;
	private LinearLayout llayout_Descend;
	private ImageView img_CheckDescend;
	private TextView textSortByAZ;
	private TextView textSortByDate;
	private TextView textSortByType;
	private TextView textSortByDevice;
	private View viewLine;
	/**
	 * Sort key passed to SortArrayList.fileItemSortBy, set by the sort popup: 0 name, 1 date, 2
	 * type, 3 device.
	 */
	private int sortBy = 0;
	private boolean sortAscending = true;
	private ImageButton imgbtnUpload;
	private ImageButton imgbtnSortList;
	private View searchView;
	private SearchEditText editSearch;
	private ImageButton imgbtnSearch;
	private TextView txtEmpty;
	private ListView listSearchResult;
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	
	private PopupWindow popupWindowSort = null;
	private PopupWindow popupWindowUploadTop = null;
	private PopupWindow popupWindowUploadBottom = null;
	private PopupWindow popupWindowLongPressMenu_Folder = null;
	private PopupWindow popupWindowLongPressMenu_Media = null;
	private PopupWindow popupWindowLongPressMenu_Other = null;

	private String albumName = "";
	private int albumIndex = 0;
	private ArrayList<GalleryItem> albumList;
	private int musicIndex = 0;
	private ArrayList<MusicItem> musicList;
	private VideoItem mVideoItem = new VideoItem();
	/**
	 * 0 for items whose location is "0" or "1" (device items), 1 otherwise; passed to the player
	 * screens and UploadAddToUtil.getAddToMenu, and it picks the wording of the no-target toast.
	 */
	private int mLocation = 1;
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();
	/**
	 * Kept as a pair with msOpenInType: gotoOpenStreaming sets the video values and
	 * gotoOpenDocument the others; the type picks the open-with dialog title and both key the
	 * analytics maps.
	 */
	private String msOpenInAction = "User Action - Others";
	private String msOpenInType = "Open In - Others";
	/**
	 * Chooses what the delete dialog's OK removes: the checked items through deleteList when true,
	 * or only selectFile through deleteItem when false.
	 */
	private boolean isUploadDelete = false;
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();
	private Handler handler_ShowOpenDocumentMenu = new Handler();
	
	private ListView listAddTo;
	private FilesListAdapter mAdapter;
	private ListView listShare;
	private Button img_nimbus;
	private Button img_mobile;
	private RelativeLayout rlayout_search_bottom_bar;
	
	/**
	 * True from searchFiles until the first batch reaches updateFiles; while set, a
	 * progress-dialog cancel also interrupts the device worker and stops NimbusAPI.
	 */
	private boolean isSearchInProgress = false;
	/**
	 * mTotalList holds everything shown so far; mPartialList is the batch a worker is filling,
	 * which updateTotalFile moves across.
	 */
	private ArrayList<FileItem> mTotalList = new ArrayList<FileItem>();
	private ArrayList<FileItem> mPartialList = new ArrayList<FileItem>();
	/**
	 * Next page index for NimbusAPI.getGlobalSearchPageList; the device worker resets it to 0 and
	 * advances it after each posted page.
	 */
	private int nowPage = 0;
	/**
	 * Handshake between worker and UI thread: a worker clears it when it posts a batch and then
	 * waits, sleeping a second per check, until updateTotalFile sets it back, so only one batch is
	 * in flight at a time.
	 */
	private boolean isTotalFileUpdate = true;
	/**
	 * False while full 100-item batches are still arriving and true for the last batch, so setList
	 * re-sorts only when the result set is complete and rows do not jump while pages load.
	 */
	private boolean runSorting = false;
	private boolean isUpdateListOnce = true;
	
	/**
	 * Worker handles and their run flags: clearing a run flag pauses the worker in its sleep loop
	 * without ending it, while interrupting the thread ends it.
	 */
	private Thread td_SearchNimbusList = null;
	private boolean td_SearchNimbusList_Run = true;
	private Thread td_SearchMobileList = null;
	private boolean td_SearchMobileList_Run = true;
	private Handler handler_UpdateTotalFileList = new Handler();
	/**
	 * Item last tapped or long-pressed; GetFileInfoFinish, the long-press menu, deleteItem and
	 * setTransferItem all act on it.
	 */
	private FileItem selectFile = new FileItem();
	
	private boolean IsAudioPlaying = false;
	/**
	 * Last track shown in the now-playing bar; its path is compared with each broadcast to detect
	 * a track change.
	 */
	private MusicItem nowPlayingMusicItem = new MusicItem();
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	
	private ShareMenuItem mShareItem;
	private OpenDocumentItem mDocumentItem;
	/**
	 * Data URI handed to the chosen app: a file URI for local items, a NimbusAPI URL for streamed
	 * device videos, or the downloaded copy set by downloadDocumentComplete.
	 */
	private Uri uriDocument;

	/* AptenTiveLocalytics */
	private LocalyticsSession localyticsSession;	
	/* AptenTiveLocalytics */
	
	private boolean isGotoPlaying = false;
	/**
	 * Carries GetFileInfoFinish from the file-info thread back to the UI thread.
	 */
	private Handler handler_GetFileInfoFinish = new Handler();
	private boolean isLocalSearch = false;
	
	/**
	 * cancelDialogIndex records which operation the progress dialog is covering. 1 closes the
	 * screen. 2 and 3 (add-to, share) also raise FileManager.bCancelUpload. 5 only raises
	 * cancelDialogFlag. 6, 7 and 8 (photo, audio, video) also clear isGotoPlaying. 6, 7, 8 and 9
	 * resume the paused search thread. Worker threads poll cancelDialogFlag and return without
	 * posting anything further.
	 */
	private DialogInterface.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Removing rather than dismissing makes the next showDialog build a fresh progress
			// dialog through createDialog_Progress, which resets the cancel flags.
			removeDialog(FileManager.DIALOG_PROGRESS);
			// The first cancel in the screen's life behaves as index 1 and closes the screen,
			// whatever operation set the index; from then on each operation's own index applies.
			if (isFirstRun) {
				isFirstRun = false;
				cancelDialogIndex = 1;
			}
			switch (cancelDialogIndex) {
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
			case 6:
				cancelDialogFlag = true;
				isGotoPlaying = false;
				resumeGetFileThread();
				break;
			case 7:
				cancelDialogFlag = true;
				isGotoPlaying = false;
				resumeGetFileThread();
				break;
			case 8:
				cancelDialogFlag = true;
				isGotoPlaying = false;
				resumeGetFileThread();
				break;
			case 9:
				cancelDialogFlag = true;
				resumeGetFileThread();
				break;
			default:
				break;
			}
			// Only the device worker is interrupted here; a local walk keeps its state and is
			// paused or resumed through the run flags instead.
			if (isSearchInProgress) {
				if (td_SearchNimbusList != null && td_SearchNimbusList.isAlive()) {
					td_SearchNimbusList.interrupt();
				}
				NimbusAPI.isRunAPI = false;
				isSearchInProgress = false;
			}
		}
	};

	@Override
	public boolean onDown(MotionEvent e) {
		boolean isRet = false;
		if ((popupWindowSort != null && popupWindowSort.isShowing())
				|| (popupWindowLongPressMenu_Folder != null && popupWindowLongPressMenu_Folder.isShowing())
				|| (popupWindowLongPressMenu_Media != null && popupWindowLongPressMenu_Media.isShowing())
				|| (popupWindowLongPressMenu_Other != null && popupWindowLongPressMenu_Other.isShowing())) {
			closeAllPopupMenu();
			isRet = true;
		}
		return isRet;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to gestureDetector before the views, which is how onDown can close
		// popups ahead of list clicks; when the detector consumes the event the views never see
		// it. An exception from normal dispatch is printed and the event reported as unhandled.
		boolean isRet = false;
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			isRet = true;
		} else {
			try {
				isRet = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isRet;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// gestureDetector is created in findView, which onCreate runs before any touch can arrive.
		return gestureDetector.onTouchEvent(me);
	}
	
	private GestureDetector gestureDetector;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the share app clears every check and closes the popups, which also ends
		// check mode.
		switch (requestCode) {
		case FileManager.REQUEST_CODE_SHARE_APP:
			unselectAllItems();
			closeAllPopupMenu();
			break;
		default:
			break;
		}
		return;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// findView must run before setListener, which attaches handlers to the views it finds, and
		// getBoudleData must set the key and location before onResume runs the search.
		setContentView(R.layout.search_main);

		findView();
		setListener();
		getBoudleData();

		/* AptenTiveLocalytics */
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("SearchResult");
		// A customer id is set only while the device connection flag is up.
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
		/* AptenTiveLocalytics */
	}
	
	protected void onResume() {
		super.onResume();
		// Cleared so items can be opened again after coming back from a player or folder screen,
		// since each goto method proceeds only while it is false.
		isGotoPlaying = false;
		// While a discovery refresh is running the screen closes instead of searching; otherwise
		// each resume re-registers the now-playing receiver and re-runs the search for mSearchKey.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
			registerReceiver();
			searchFiles(mSearchKey);
		}
		
		/* AptenTiveLocalytics */
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
		/* AptenTiveLocalytics */
	}
	
	protected void onPause() {
		super.onPause();
		((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
		// Pausing rather than interrupting lets a local walk carry on from where it stopped when
		// searchFiles resumes it.
		stopGetFileThread(true);
		unregisterReceiver();
		
		/* AptenTiveLocalytics */
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
		/* AptenTiveLocalytics */
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts the active worker so its loop exits, then cancels the adapter's tasks.
		closeGetFileThread(true);
		mAdapter.cancelTask();
		
		System.gc();
	}
	
	public void onBackPressed() {
		// Back first closes whichever popup set is open and finishes the screen only when none is
		// showing.
		if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
			closeAllPopupMenu();
		} else if (popupWindowSort != null && popupWindowSort.isShowing()) {
			closeAllPopupMenu();
		} else if ((popupWindowLongPressMenu_Folder != null && popupWindowLongPressMenu_Folder.isShowing())
				|| (popupWindowLongPressMenu_Media != null && popupWindowLongPressMenu_Media.isShowing())
				|| (popupWindowLongPressMenu_Other != null && popupWindowLongPressMenu_Other.isShowing())) {
			closeAllPopupMenu();
		} else {
			closeActivity();
		}
		return;
	}
	
	/***** Dialog Begin *****/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so dialogs built once by onCreateDialog get new adapters over
		// the menu lists as they are now.
		switch (id) {
		case FileManager.DIALOG_SHARE:
			prepareDialog_Share();
			break;
		case FileManager.DIALOG_ADDTO:
			prepareDialog_AddTo();
			break;
		case FileManager.DIALOG_OPEN_DOCUMENT:
			prepareDialog_OpenDocument();
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created per id and reused until removeDialog, which most callers use so the
		// next show rebuilds them.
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
		case FileManager.DIALOG_OPEN_DOCUMENT:
			dialog = createDialog_OpenDocument();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		// Each build resets cancelDialogFlag and FileManager.bCancelUpload, so callers must show
		// the dialog before starting a thread that polls the flag. Cancelling is allowed while
		// isFirstRun or when the index is non-zero: a searchFiles dialog (index 0) can be
		// cancelled on the first run, which closes the screen, but not afterwards.
		cancelDialogFlag = false;
		FileManager.bCancelUpload = false;
		if (isFirstRun || cancelDialogIndex != 0) {
			dialogProgress.setCancelable(true);
			dialogProgress.setOnCancelListener(dialog_cancelListener);
		} else {
			dialogProgress.setCancelable(false);
		}
		return dialogProgress;
	}

	private TextView txtAddToTitle;
	private Dialog createDialog_AddTo() {
		
		/* AptenTiveLocalytics */
		localyticsSession.tagScreen("Add Menu");
		/* AptenTiveLocalytics */
		
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		// Binds the target list to listAddToClick_handler; prepareDialog_AddTo fills it on each
		// show.
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);
		return dialogAddTo;
	}

	private void prepareDialog_AddTo() {
		// The title depends on the number of targets: one string for more than one target, another
		// for one or none.
		if (mAddToMenu.size() > 1) {
			txtAddToTitle.setText(R.string.upload_dialog_title);
		} else {
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	private Dialog createDialog_Share() {
		
		/* AptenTiveLocalytics */
		localyticsSession.tagScreen("Share Menu");
		/* AptenTiveLocalytics */
		
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		listShare = (ListView) dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);
		return dialogShare;
	}

	private void prepareDialog_Share() {
		// A new adapter over mShareToMenu on each show, as setShareList rebuilds the menu for
		// every share.
		listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}

	private TextView txtCancel;
	private TextView txtOK;
	private Dialog createDialog_Delete() {
		
		/* AptenTiveLocalytics */
		localyticsSession.tagScreen("Delete Prompt");
		/* AptenTiveLocalytics */
		
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		// txtCancel and txtOK are shared with createDialog_Copy; each dialog's handler switches on
		// the clicked view's id.
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		return dialogDelete;
	}
	
	private Dialog createDialog_Copy() {
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		// OK in this dialog runs the paste through dialogCopyTXT_clickHandler.
		dialogDelete.setContentView(R.layout.upload_dialog_copy);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);
		return dialogDelete;
	}
	
	private TextView txt_Title;
	private GridView gridOpenDocument;
	private TextView btnCancel;
	
	private Dialog createDialog_OpenDocument() {
		Dialog dialogOpenDocument = new Dialog(mContext, R.style.dialog);
		// Reuses the video open-in layout: a grid of apps from mOpenDocumentMenu plus a cancel
		// button.
		dialogOpenDocument.setContentView(R.layout.videos_dialog_openin);
		txt_Title = (TextView) dialogOpenDocument.findViewById(R.id.txt_Title);
		gridOpenDocument = (GridView) dialogOpenDocument.findViewById(R.id.list);
		gridOpenDocument.setOnItemClickListener(gridOpenDocumentClick_handler);
		btnCancel = (TextView) dialogOpenDocument.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(dialogOpenTXT_clickHandler);
		return dialogOpenDocument;
	}
	
	private void prepareDialog_OpenDocument() {
		// The video-player title is used for streaming started from a long press on a video; every
		// other case gets the general open-with title.
		if (msOpenInType.equals("Open In - Video")) {
			txt_Title.setText(R.string.video_choose_video_player);
		} else {
			txt_Title.setText(R.string.allfiles_dialog_title);
		}
		gridOpenDocument.setAdapter(new VideoOpenInAdapter(mContext, mOpenDocumentMenu));
	}
	/***** Dialog End *****/
	
	private void registerReceiver() {
		// Listens for the "AudioIsPlaying" action; onResume registers a new receiver each time and
		// onPause unregisters it.
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
	}
	
	private void unregisterReceiver() {
		// Skipped when no receiver is registered, as onResume does not register one while a
		// refresh is running.
		if (mReceiverAudioIsPlaying != null) {
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}
	
	private class AudioIsPlayingReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Reads IsAudioPlaying and, while playing, a MUSIC_ITEM parcelable from the extras. A
			// path different from the track on show re-arms artwork loading and resets the miss
			// count; the bar is shown while playing and hidden when playback stops.
			Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if (IsAudioPlaying) {
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if (musicItem != null) {
					if (!musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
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
	
	private void setNowPlayingView(MusicItem item) {
		// Artwork is looked up by the track's MD5, first in MusicUtil.mIcons and then as a cached
		// file in private picture storage; when neither exists MusicUtil.loadNowPlayingICON is
		// asked to load it and a placeholder chosen by ThumbnailUtil from the MD5 is shown
		// meanwhile. Title, artist and nowPlayingMusicItem are refreshed only while
		// isUpdateNowPlayingICON is true.
		if (isUpdateNowPlayingICON) {
			Bitmap bitmap = null;
			if (MusicUtil.mIcons.isEmpty() || MusicUtil.mIcons.get(item.getMD5()) == null) {
				if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
					File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
					if (file != null && file.length() > 0) {
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
					}
				} else {
					MusicUtil.loadNowPlayingICON(mContext, item);
				}
			} else {
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			}	
			if (bitmap != null) {
				imgNowplaying.setImageBitmap(bitmap);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				isUpdateNowPlayingICON = false;
			} else {
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(item.getMD5())));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The post-increment compares the old count, so misses with counts 0 to 5 keep
				// retrying and the seventh miss (6 > 5) stops further attempts until the track
				// changes.
				if (getNowPlayingICONCount++ > 5) {
					isUpdateNowPlayingICON = false;
				}
			}
			txtSongName.setText(item.getTitle());
			txtArtistName.setText(item.getArtist());
			nowPlayingMusicItem = item;
		}
	}	

	private void resumeGetFileThread() {
		// Sets the run flag for the current location back to true; the paused worker notices it at
		// its next one-second check.
		if (mSearchLocation.equals("NIMBUS")) {
			if (!td_SearchNimbusList_Run) {
				td_SearchNimbusList_Run = true;
			}
		} else {
			if (!td_SearchMobileList_Run) {
				td_SearchMobileList_Run = true;
			}
		}
		mAdapter.setPause(false);
	}
	
	private void stopGetFileThread(boolean isPause) {
		// Only the worker for the current mSearchLocation is paused; isPause also pauses the
		// adapter.
		if (mSearchLocation.equals("NIMBUS")) {
			if (td_SearchNimbusList_Run) {
				td_SearchNimbusList_Run = false;
			}
		} else {
			if (td_SearchMobileList_Run) {
				td_SearchMobileList_Run = false;
			}
		}
		if (isPause) {
			mAdapter.setPause(true);
		}
	}
	
	private void closeGetFileThread(boolean isPause) {
		stopGetFileThread(isPause);
		// Only the current location's thread is interrupted, so callers switching location must
		// call this before changing mSearchLocation, as the device and mobile switch handlers do.
		if (mSearchLocation.equals("NIMBUS")) {
			if (td_SearchNimbusList != null && td_SearchNimbusList.isAlive()) {
				td_SearchNimbusList.interrupt();
			}
		} else {
			if (td_SearchMobileList != null && td_SearchMobileList.isAlive()) {
				td_SearchMobileList.interrupt();
			}
		}
		mAdapter.cancelTask();
	}
	
	/***** Initialization Begin *****/
	private void findView() {
		// mContext is set first because every later view and dialog call uses it.
		mContext = this;
		gestureDetector = new GestureDetector(this);
		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		imgbtnUpload = (ImageButton) findViewById(R.id.imgbtnUpload);
		imgbtnSortList = (ImageButton) findViewById(R.id.imgbtnSortList);
		// The search box becomes a list header, so list positions run one ahead of adapter indexes
		// and the click handlers subtract one.
		searchView = View.inflate(mContext, R.layout.files_list_search, null);
		editSearch = (SearchEditText) searchView.findViewById(R.id.edit_Search);
		imgbtnSearch = (ImageButton) searchView.findViewById(R.id.imgbtn_Search);
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		listSearchResult = (ListView) findViewById(R.id.list);
		rlayout_search_bottom_bar = (RelativeLayout) findViewById(R.id.rlayout_search_bottom_bar);
		img_nimbus = (Button) findViewById(R.id.img_nimbus);
		img_mobile = (Button) findViewById(R.id.img_mobile);		
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
		
		listSearchResult.setEmptyView(txtEmpty);
		// The header is added before setAdapter, the order older platform ListView versions
		// require.
		listSearchResult.addHeaderView(searchView);
		mAdapter = new FilesListAdapter(mContext);
		listSearchResult.setAdapter(mAdapter);
	}
	/***** Initialization End *****/
	
	private void setListener() {
		llayout_leftback.setOnClickListener(onClick_Handler);
		img_nimbus.setOnClickListener(onClick_Handler);
		img_mobile.setOnClickListener(onClick_Handler);
		imgbtnUpload.setOnClickListener(onClick_Handler);
		imgbtnSortList.setOnClickListener(onClick_Handler);
		editSearch.setOnEditorActionListener(editorAction_Handler);
		imgbtnSearch.setOnClickListener(onClick_Handler);
		llayoutNowPlaying.setOnClickListener(onClick_Handler);
		listSearchResult.setOnItemClickListener(listClick_handler);
		listSearchResult.setOnItemLongClickListener(listLongClick_handler);
		listSearchResult.setOnScrollListener(listScroll_handler);
	}

	/***** Get Boudle Data Begin *****/
	private void getBoudleData() {
		Intent intent = getIntent();
		mSearchKey = intent.getStringExtra("search_key");
		// search_location chooses "NIMBUS", "MOBILE" or "ALL"; search_switch, default true, shows
		// the bottom bar with the device and mobile switches.
		mSearchLocation = intent.getStringExtra("search_location");
		boolean mSwitchBar = intent.getBooleanExtra("search_switch", true);
		if (mSwitchBar) {
			rlayout_search_bottom_bar.setVisibility(View.VISIBLE);
		} else {
			rlayout_search_bottom_bar.setVisibility(View.GONE);
		}
	}	
	/***** Get Boudle Data End *****/
	
	public void refreshDIR() {
		// Public entry that closes popups and re-runs the current search.
		closeAllPopupMenu();
		searchFiles(mSearchKey);
	}
	
	/***** Search Files Begin *****/
	private void searchFiles(String sKey) {
		// An empty key does nothing. Without a device connection the search is forced to "MOBILE"
		// and the SearchUtil statics set to match, so the switch and later searches stay on local
		// storage; the edit box is cleared once the key is taken.
		if (!sKey.equals("")) {
			isSearchInProgress = true;
			cancelDialogIndex = 0;
			showDialog(FileManager.DIALOG_PROGRESS);
			mSearchKey = sKey;
			editSearch.setText("");
			if (!NimbusAPI.mNimbusConnectFlag) {
				mSearchLocation = "MOBILE";
				SearchUtil.SEARCH_INDEX = SearchUtil.SEARCH_ALLFILES;
				SearchUtil.SEARCH_LOCATION = SearchUtil.SEARCH_BOTH;
				SearchUtil.isScottiContent = false;
			}
			if (mSearchLocation.equals("NIMBUS")) {
				SearchUtil.isScottiContent = true;
				setSwitchButton();
				searchNimbusDIR();
			} else if (mSearchLocation.equals("MOBILE")) {
				SearchUtil.isScottiContent = false;
				setSwitchButton();
				// isLocalSearch stops a second local walk from starting while one is running. The
				// walker clears it when it finishes. Until then a repeated search here resumes the
				// paused walker and dismisses the progress dialog.
				if (!isLocalSearch) {
					isLocalSearch = true;
					searchMobileDIR();
				} else {
					resumeGetFileThread();
					removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}
		}
		return;
	}
	
	private void searchNimbusDIR() {
		// Interrupts any earlier worker first, so a page it is still fetching is dropped rather
		// than merged into the new results.
		closeGetFileThread(false);
		if (mSearchKey != null && !mSearchKey.equals("")) {
			mTotalList.clear();
			txtEmpty.setText("");			
			
			// The loop runs until interrupted, until a page comes back with other than exactly 100
			// items, or until nowPage reaches 100000. For 250 hits, pages 0 and 1 are posted
			// unsorted and page 2 (50 items) is posted with runSorting true, after which the loop
			// ends.
			td_SearchNimbusList = new Thread() {
				public void run() {
					nowPage = 0;
					td_SearchNimbusList_Run = true;
					mPartialList.clear();
					NimbusAPI.isRunAPI = true;
					while (!Thread.currentThread().isInterrupted()) {
						// Fetches only while not paused and after the UI has taken the previous
						// page; otherwise sleeps a second and rechecks, and an interrupt during
						// the sleep ends the worker.
						if (td_SearchNimbusList_Run && isTotalFileUpdate) {
							mPartialList.clear();
							Log.i(TAG, "getSearchPageFile-->Start : " + FileManager.dateFormat.format(new Date()));
							// The lock keeps updateTotalFile from reading mPartialList while it is
							// being replaced here. A worker interrupted during the fetch (a new
							// search began) keeps its page out of the shared list.
							ArrayList<FileItem> pageList = NimbusAPI.getGlobalSearchPageList(mContext, "/", mSearchKey, nowPage);
							reentrantLock.lock();
							if (!Thread.currentThread().isInterrupted())
								mPartialList = pageList;
							reentrantLock.unlock();
							Log.i(TAG, "getSearchPageFile-->Stop : " + FileManager.dateFormat.format(new Date()));
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							// A full page means more may follow, so sorting waits; a shorter page
							// is the last one.
							if (mPartialList.size() == 100) {
								runSorting = false;
							} else {
								runSorting = true;
							}
			
							isTotalFileUpdate = false;
							handler_UpdateTotalFileList.postDelayed(updateTotalFile, 0);
							nowPage++;
						} else {
							try {
								Thread.sleep(1000);
							} catch(InterruptedException e) {
								return;
							}
						}
						// While paused this reads the last fetched page, so a worker paused after
						// a full page keeps waiting instead of ending.
						if (!(mPartialList.size() == 100 && nowPage < 100000)) {
							break;
						}
					}
					return;
				}
			};
			td_SearchNimbusList.start();
		}
		return;
	}
	
	private void searchMobileDIR() {
		closeGetFileThread(false);	
		if (mSearchKey != null && !mSearchKey.equals("")) {
			mTotalList.clear();
			txtEmpty.setText("");		
			
			// The whole tree is walked in one call on this worker; intermediate batches are posted
			// from inside search_file and the remainder is posted here with runSorting true.
			// isLocalSearch is cleared only after the walk returns, which is what lets searchFiles
			// start a new walk.
			td_SearchMobileList = new Thread() {
				public void run() {
					nowPage = 0;
					td_SearchMobileList_Run = true;
					mPartialList.clear();
					search_file(mMobileHomePath, mSearchKey, mTotalList);
					runSorting = true;
					isTotalFileUpdate = false;
					isLocalSearch = false;
					handler_UpdateTotalFileList.postDelayed(updateTotalFile, 0);
				}
			};	
			td_SearchMobileList.start();
		}		
		return;
	}
	
	/**
	 * Depth-first walk of dir, visiting entries from the end of list() backwards. Each name is
	 * matched case-insensitively (Locale.US) as containing the key; matches become FileItems with
	 * location "3", and readable directories are entered whether or not they match. Children of
	 * "/" are matched but not entered.
	 */
	private void search_file(String dir, String key, ArrayList<FileItem> arrayList) {

		// Each level checks the worker's interrupt flag, so an interrupt stops the whole
		// recursion.
		if (!td_SearchMobileList.isInterrupted()) {
			String path="";
			String keyword = key.toLowerCase(Locale.US);
			File root_dir = new File(dir);
			String[] list = root_dir.list();
			if (list != null && root_dir.canRead()) {
				int i;
				// the index only moves on while the search is not paused
				for (i = list.length-1; i >= 0 && !td_SearchMobileList.isInterrupted();) {
					if (dir.equals("/")) {
						path = "/" + list[i];
					} else {
						path = dir + "/" + list[i];
					}
					if (td_SearchMobileList_Run && isTotalFileUpdate) {
						isUpdateListOnce = true;
						File check = new File(path);
						String name = check.getName().toLowerCase(Locale.US);
						i--;
						
						// Names beginning with a dot are skipped entirely, subtree included; a
						// folder named ".cache" is neither matched nor entered.
						if (name.indexOf(".") != 0) {
							if (name.contains(keyword)) {
								String fileName = check.getName();
								// The date is lastModified in milliseconds and the size the length
								// in bytes, both kept as strings as FileItem takes them.
								String fileDate = String.valueOf(check.lastModified());
								String fileType = FileManager.getFileType(check);
								String fileSize = String.valueOf(check.length());
								String fileFolderPrivate = FileManager.getFilePrivate(check);
								String filePath = check.getAbsolutePath();
								String fileLocation = "3";
								String fileSection = FileManager.getSection(check);
								reentrantLock.lock();
								mPartialList.add(new FileItem("0", fileLocation, fileSection, fileFolderPrivate, fileName, 
										 filePath, fileType, fileSize, fileDate, "0"));
								reentrantLock.unlock();
								// At 100 pending matches the batch is posted and isTotalFileUpdate
								// cleared, which sends this loop into its paused branch until
								// updateTotalFile has taken the batch.
								if (mPartialList.size() >= 100) {
									Log.i(TAG, "getSearchPageFile-100-->Index : " + mTotalList.size());
									runSorting = false;
									isTotalFileUpdate = false;
									handler_UpdateTotalFileList.postDelayed(updateTotalFile, 0);
								}
							}
							
							if (check.isDirectory() && check.canRead()) {
								if (!dir.equals("/")) {
									search_file(check.getAbsolutePath(), keyword, arrayList);
								}
							}
						}
					} else {
						// While paused, the pending partial batch is posted once, so results found
						// so far appear without waiting for a full 100. isUpdateListOnce is
						// re-armed as soon as walking resumes, giving one post per pause rather
						// than one per second.
						if (isUpdateListOnce) {
							isUpdateListOnce = false;
							handler_UpdateTotalFileList.postDelayed(updateTotalFile, 0);
						}
						try {
							Thread.sleep(1000);
						} catch(InterruptedException e) {
							// Re-setting the interrupt flag lets every enclosing level's loop
							// condition see it and stop as well.
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
		}
	}

	private Runnable updateTotalFile = new Runnable() {
		@Override
		public void run() {
			reentrantLock.lock();
			// Runs on the UI thread. The local batch is cleared after copying because search_file
			// keeps appending to the same list; the device worker instead replaces mPartialList
			// with each new page and reads its size afterwards to decide whether to fetch more, so
			// clearing it there would end paging early.
			if (mSearchLocation.equals("NIMBUS")) {
				mTotalList.addAll(mPartialList);
			}
			else 
			{
				mTotalList.addAll(mPartialList);
				mPartialList.clear();
			}
			
			reentrantLock.unlock();
			// Setting this lets the worker produce its next batch.
			isTotalFileUpdate = true;
			updateFiles();
		}
	};
	
	private void updateFiles() {
		setList();
		listSearchResult.requestFocus();
		// The progress dialog goes with the first batch, so results show while the search
		// continues, and later cancels no longer interrupt the worker.
		isSearchInProgress = false;
		removeDialog(FileManager.DIALOG_PROGRESS);
		return;
	}

	private void setList() {
		// Sorting replaces mTotalList with the list SortArrayList returns. Sort popup choices call
		// this directly, so a choice made while full pages are still arriving (runSorting false)
		// takes effect with the final batch.
		if (runSorting) {
			mTotalList = SortArrayList.fileItemSortBy(mTotalList, sortAscending, sortBy);
		}
		mAdapter.setList(mTotalList);
		mAdapter.notifyDataSetChanged();
		// The empty-view text is cleared when a search starts and set here, so the empty message
		// appears only after a batch has been processed.
		txtEmpty.setText(R.string.public_empty);
		return;
	}
	/***** Search Files End *****/

	/***** On Click Listener Begin *****/
	private OnClickListener onClick_Handler = new OnClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View v) {
			// One listener serves the screen's views and the views inside the popups, which are
			// wired to it when each popup is built.
			switch (v.getId()) {
			case R.id.llayout_leftback:
				closeActivity();
				break;
			case R.id.img_nimbus:
				// Stopping the worker before showNimbusContent changes mSearchLocation makes
				// closeGetFileThread interrupt the thread of the location being left; the mobile
				// case below works the same way.
				closeGetFileThread(false);
				showNimbusContent();
				if (!mSearchKey.equals("")) {
					cancelDialogIndex = 0;
					showDialog(FileManager.DIALOG_PROGRESS);
					searchNimbusDIR();
				}
				closeAllPopupMenu();
				break;
			case R.id.img_mobile:
				closeGetFileThread(false);
				showMobileContent();
				if (!mSearchKey.equals("")) {
					cancelDialogIndex = 0;
					showDialog(FileManager.DIALOG_PROGRESS);
					searchMobileDIR();
				}
				closeAllPopupMenu();
				break;
			case R.id.imgbtnUpload:
				showUploadMenu();
				break;
			case R.id.imgbtnSortList:
				showSortMenu();
				break;
			case R.id.imgbtn_Search:
				searchFiles(editSearch.getText().toString());
				break;
			case R.id.textSortByAZ:
				sortBy = 0;
				// Each sort option marks itself pressed, re-applies the list and closes the popup;
				// the ascending and descending rows below keep the popup open and move the check
				// marks.
				textSortByAZ.setBackgroundColor(-14520175);
				setList();
				closeAllPopupMenu();
				break;
			case R.id.textSortByDate:
				sortBy = 1;
				textSortByDate.setBackgroundColor(-14520175);
				setList();
				closeAllPopupMenu();
				break;
			case R.id.textSortByType:
				sortBy = 2;
				textSortByType.setBackgroundColor(-14520175);
				setList();
				closeAllPopupMenu();
				break;
			case R.id.textSortByDevice:
				sortBy = 3;
				textSortByDevice.setBackgroundColor(-14520175);
				setList();
				closeAllPopupMenu();
				break;

			case R.id.llayout_Ascend:
				sortAscending = true;
				setSortCheckUI(sortAscending);
				setList();
				break;
			case R.id.llayout_Descend:
				sortAscending = false;
				setSortCheckUI(sortAscending);
				setList();
				break;
			case R.id.llayout_NowPlaying:
				gotoPlayScreen();
				break;
			case R.id.llayout_uploadLeftback:
				closeAllPopupMenu();
				break;
			case R.id.imgbtnSelectAll:
				checkSelectItems();
				break;
			case R.id.imgbtnAddTo:
				setAddToList();
				break;
			case R.id.imgbtnShare:
				setShareList();
				break;
			case R.id.imgbtnCopy:
				setCopyList();
				break;
			case R.id.imgbtnDelete:
				setDeleteList();
				break;
			case R.id.txt_Play:
				// Play and Open both continue through gotoPlayerScreen with the selectFile set by
				// the long press.
				txtPlay.setBackgroundColor(-14520175);
				closeAllPopupMenu();
				gotoPlayerScreen();
				break;	
			case R.id.txt_Transfer:
				txtTransfer.setBackgroundColor(-14520175);
				closeAllPopupMenu();
				setTransferItem();
				break;	
			case R.id.txt_Delete:
				txtDelete.setBackgroundColor(-14520175);
				closeAllPopupMenu();
				setDeleteItem();
				break;	
			case R.id.txt_Open:
				txtOpen.setBackgroundColor(-14520175);
				closeAllPopupMenu();
				gotoPlayerScreen();
				break;					
			}
		}
	};
	/***** On Click Listener End *****/

	private OnItemClickListener listClick_handler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Position 0 is the search header and is ignored; other positions are shifted down to
			// adapter indexes.
			if (position > 0) {
				position--;
			} else {
				return;
			}

			// In check mode a tap toggles the item's check between "0" and "1" for readable items
			// (folderPrivate "0") and shows a cannot-be-read toast for the rest.
			if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
					|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
				FileItem item = mAdapter.getList().get(position);
				if (item.getFolderPrivate().equals("0")) {
					if (item.getCheck().equals("1")) {
						mAdapter.getList().get(position).setCheck("0");
					} else {
						mAdapter.getList().get(position).setCheck("1");
					}					
				}  else {
					final String strTotal = mContext.getString(R.string.public_cannot_be_read);
					ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, item.getName()));
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// Outside check mode the item is remembered and opened; device locations "0" and
				// "1" set mLocation to 0.
				selectFile = mAdapter.getList().get(position);
				mLocation = 1;
				if (selectFile.getLocation().equals("0") 
						|| selectFile.getLocation().equals("1")) {
					mLocation = 0;
				}
				gotoPlayerScreen();
			}
		}
	};
	
	private Runnable GetFileInfoFinish = new Runnable() {
		@Override
		public void run() {
			// Device items are refused with a toast while NimbusAPI reports MSC mode. Otherwise
			// readable items are routed by comparing their type string with the
			// FileManager.FILE_TYPE constants, and any other type goes to the open-with path.
			if ((selectFile.getLocation().equals("0") 
					|| selectFile.getLocation().equals("1")) 
					&& NimbusAPI.isMSCMode()) {
				DialogAlert.showMSCToast();
			} else {
				if (selectFile.getFolderPrivate().equals("0")) {
					if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
						gotoSearchView(selectFile);
					} else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))) {
						gotoPhotoPlayer(selectFile.getPath());
					} else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) {
						gotoAudioPlayer(selectFile.getPath());
					} else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_VIDEO))) {
						gotoVideoPlayer(selectFile);
					} else {
						gotoOpenDocument(selectFile);
					}
				} else {
					final String strTotal = mContext.getString(R.string.public_cannot_be_read);
					ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, selectFile
							.getName()));
				}
			}
		}
	};
	
	private Runnable runPhotoPlayer = new Runnable() {
		@Override
		public void run() {
			// Each player runnable is posted from the thread that built its list, launches the
			// player screen and only then removes the progress dialog.
			PlayScreenUtil.gotoPhotoPlayScreen(mContext, mLocation, albumName, albumIndex, albumList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};
	
	private Runnable runAudioPlayer = new Runnable() {
		@Override
		public void run() {

			/* AptenTiveLocalytics */
			localyticsSession.tagScreen("Individual Song");
			/* AptenTiveLocalytics */
			
			MusicUtil.gotoPlayScreen(mContext, true, musicIndex, musicList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};
	
	private Runnable runVideoPlayer = new Runnable() {
		@Override
		public void run() {
			PlayScreenUtil.gotoVideoPlayScreen(mContext, mLocation, mVideoItem);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};
	
	private Runnable showOpenDocumentMenu = new Runnable() {
		@Override
		public void run() {
			// Swaps the progress dialog for the open-with chooser.
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};
	
	private OnClickListener dialogOpenTXT_clickHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnCancel:
				btnCancel.setBackgroundColor(-14520175);
				break;
			}
			// Any click closes the chooser; only cancel gets the pressed background first.
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};
	
	private OnItemClickListener gridOpenDocumentClick_handler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
			// Picks the app; device files queued by gotoOpenDocument are downloaded first,
			// otherwise the app opens uriDocument straight away.
			mDocumentItem = mOpenDocumentMenu.get(position);
			if (FileManager.getDownloadList().size() > 0) {
				handler_ShowOpenDocumentMenu.removeCallbacks(downloadDocument);
				handler_ShowOpenDocumentMenu.postDelayed(downloadDocument, 0);
			} else {
				handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
				handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
			}
		}
	};
	
	private Runnable downloadDocument = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);

			/* AptenTiveLocalytics */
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
			/* AptenTiveLocalytics */	
			
			if (FileManager.mExternalStorageWriteable) {
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache");
				DownloadDocumentAsyncTask downloadTask = new DownloadDocumentAsyncTask(mContext, FileManager.getDownloadList());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			else
			{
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

	private Runnable openDocumentAPP = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			// setDataAndType keeps the intent's MIME type, which a plain setData call would clear.
			mDocumentItem.mAppIntent.setDataAndType(uriDocument, mDocumentItem.mAppIntent.getType());
			startActivity(mDocumentItem.mAppIntent);

			/* AptenTiveLocalytics */
			Map<String, String> values = new HashMap<String, String>();
			values.put(msOpenInType, mDocumentItem.getTitle().toString());
			if (!values.isEmpty() && values.size() > 0) {
			}
			/* AptenTiveLocalytics */	
		}
	};

	
	/***** Open Document Begin *****/
	public void downloadDocumentComplete(String downloadTarget) {
		// An empty target counts as a failed download and shows a toast; otherwise the file URI
		// becomes uriDocument and the chosen app opens. Both paths post to a handler created with
		// the activity, so the UI work runs on its thread whichever thread calls this.
		if (downloadTarget.equals("")) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentFail);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentFail, 0);
		} else {
			uriDocument = Uri.fromFile(new File(downloadTarget));
			handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
			handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
		}
	}	
	/***** Open Document End *****/
	
	/***** Long Pres Menu Begin *****/
	private void showLongPressMenu() {
		// Readable folders get the folder popup, photos and audio the media popup and other files
		// the open popup; a video skips the popup and goes straight to the open-with chooser for
		// streaming.
		if (selectFile.getFolderPrivate().equals("0")) {
			if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
				showLongPressMenu_Folder();
			} else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO)) || selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) {
				showLongPressMenu_Media();
			}
			else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_VIDEO))) {
				gotoOpenStreaming(selectFile);
			} else {
				showLongPressMenu_Other();				
			}
		} else {
			final String strTotal = mContext.getString(R.string.public_cannot_be_read);
			ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, selectFile.getName()));
		}
	}
	/***** Long Pres Menu End *****/

	private void showLongPressMenu_Folder() {
		// Folders reuse the other-files layout with open, transfer and delete.
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_other, null);
		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);
		txtOpen.setOnClickListener(onClick_Handler);
		txtTransfer.setOnClickListener(onClick_Handler);
		txtDelete.setOnClickListener(onClick_Handler);
		
		// Measured before showing; the popup is centred on screen.
		popupView.measure(0, 0);
		popupWindowLongPressMenu_Folder = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu_Folder.showAtLocation(popupView,Gravity.CENTER,0,0);
	}

	private void gotoOpenStreaming(FileItem item) {
		msOpenInAction = "User Action - Video";
		msOpenInType = "Open In - Video";		
		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();
		FileManager.Download(mContext, documentDownload);
		// Locations "2" and "3" are local, so the URI is the file itself; others stream from the
		// NimbusAPI URL plus the URL-encoded path. With several capable apps the chooser appears;
		// with exactly one, this app's own entry (matched by app_name) uses the built-in video
		// player and any other app opens directly; with none an unsupported-file dialog appears.
		if (item.getLocation().equals("2") 
				|| item.getLocation().equals("3")) {
			uriDocument = Uri.fromFile(new File(item.getPath()));
		} else {
			String sPath = NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(item.getPath());
			uriDocument = Uri.parse(sPath);
		}
		mOpenDocumentMenu = OpenDocumentUtil.getOpenStreamingMenu(mContext, item);
		if (mOpenDocumentMenu.size() > 1) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentMenu);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentMenu, 0);
		} else if (mOpenDocumentMenu.size() == 1) {
			mDocumentItem = mOpenDocumentMenu.get(0);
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

	private void showLongPressMenu_Media() {
		
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_media, null);
		txtPlay = (TextView) popupView.findViewById(R.id.txt_Play);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);
		txtPlay.setOnClickListener(onClick_Handler);
		txtTransfer.setOnClickListener(onClick_Handler);
		txtDelete.setOnClickListener(onClick_Handler);
		
		popupView.measure(0, 0);
		popupWindowLongPressMenu_Media= new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu_Media.showAtLocation(popupView,Gravity.CENTER,0,0);
	}
	
	private void showLongPressMenu_Other() {
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_other, null);
		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);
		txtOpen.setOnClickListener(onClick_Handler);
		txtTransfer.setOnClickListener(onClick_Handler);
		txtDelete.setOnClickListener(onClick_Handler);
		
		popupView.measure(0, 0);
		popupWindowLongPressMenu_Other = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu_Other.showAtLocation(popupView,Gravity.CENTER,0,0);
	}
	
	private TextView txtPlay;
	private TextView txtTransfer;
	private TextView txtDelete;
	private TextView txtOpen;
	
	/***** Go To Player Screen Begin *****/
	private void gotoPlayerScreen() {
		// Device items fetch file info on a new thread before GetFileInfoFinish runs on the UI
		// thread; local items post it directly. Removing callbacks first keeps at most one run
		// pending if the user taps twice quickly.
		if (selectFile.getLocation().equals("0")
				|| selectFile.getLocation().equals("1")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					NimbusAPI.getFileInfo(mContext, selectFile.getPath());
					handler_GetFileInfoFinish.removeCallbacks(GetFileInfoFinish);
					handler_GetFileInfoFinish.postDelayed(GetFileInfoFinish, 0);
				}
			}).start();
		} else {
			handler_GetFileInfoFinish.removeCallbacks(GetFileInfoFinish);
			handler_GetFileInfoFinish.postDelayed(GetFileInfoFinish, 0);
		}
	}
	
	private void gotoSearchView(FileItem item) {
		// Opens the folder in SearchView, passing folder_location 0 for device items and 1 for
		// others; isGotoPlaying blocks repeat launches until onResume clears it.
		if (!isGotoPlaying) {
			isGotoPlaying = true;
			Intent intent = new Intent();
			intent.setClass(mContext, SearchView.class);
			intent.putExtra("folder_name", item.getName());
			if (item.getLocation().equals("0")
					|| item.getLocation().equals("1")) {
				intent.putExtra("folder_location", 0);
			} else {
				intent.putExtra("folder_location", 1);
			}
			intent.putExtra("folder_path", item.getPath());
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	
	private void gotoPhotoPlayer(final String selectPath) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;
			// Pauses the search so no new batches are produced while the thread below walks
			// mTotalList; index 6 makes a cancel resume it.
			stopGetFileThread(true);
			cancelDialogIndex = 6;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The album is every photo in the results in list order, and albumIndex is the
					// tapped photo's place among them: for results a.jpg, b.mp3, c.jpg with c.jpg
					// tapped, albumList holds a and c and albumIndex is 1.
					albumName = getString(R.string.search_title) + ":[" + mSearchKey + "]";
					albumIndex = 0;
					albumList = new ArrayList<GalleryItem>();
					ArrayList<FileItem> photoList = new ArrayList<FileItem>();
					photoList = mTotalList;
					for (int i = 0; i < photoList.size(); i++) {
						// A cancel ends the thread without posting, so the player never opens.
						if (cancelDialogFlag) {
							return;
						}
						FileItem item = photoList.get(i);
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))) {
							String location = item.getLocation();
							String bucket = FileManager.getBucket(item.getPath());
							String name = item.getName();
							String path = item.getPath();
							String type = "1";
							String size = item.getSize();
							String date = item.getDate();
							if (selectPath.equals(path)) {
								albumIndex = albumList.size();
							}
							albumList.add(new GalleryItem(location, bucket, name, path, type, size, date, "0", ""));
						}
					}
					handler_runPhotoPlayer.removeCallbacks(runPhotoPlayer);
					handler_runPhotoPlayer.postDelayed(runPhotoPlayer, 0);
				}
			}).start();
		}
	}
	
	private void gotoAudioPlayer(final String selectPath) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;
			stopGetFileThread(true);
			cancelDialogIndex = 7;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Built the same way as the photo album: musicIndex is the tapped track's
					// position among audio results, and each MusicItem carries only location, path
					// and name.
					musicIndex = 0;
					musicList = new ArrayList<MusicItem>();
					ArrayList<FileItem> audioList = new ArrayList<FileItem>();
					audioList = mTotalList;
					for (int i = 0; i < audioList.size(); i++) {
						if (cancelDialogFlag) {
							return;
						}
						FileItem item = audioList.get(i);
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) {
							if (selectPath.equals(item.getPath())) {
								musicIndex = musicList.size();
							}
							musicList.add(new MusicItem("0", item.getLocation(), item.getPath(),
									"", item.getName(), "", "", 0));
						}
					}
					handler_runAudioPlayer.removeCallbacks(runAudioPlayer);
					handler_runAudioPlayer.postDelayed(runAudioPlayer, 0);
				}
			}).start();
		}
	}
	
	private void gotoVideoPlayer(final FileItem item) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;
			stopGetFileThread(true);
			cancelDialogIndex = 8;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The file name fills both the name and the title of the VideoItem.
					mVideoItem = new VideoItem(item.getLocation(), item.getName(), item.getPath(), item.getSize(),
							item.getDate(), item.getName(), "", "", "", "0");
					handler_runVideoPlayer.removeCallbacks(runVideoPlayer);
					handler_runVideoPlayer.postDelayed(runVideoPlayer, 0);
				}
			}).start();
		}
	}
	
	private void gotoOpenDocument(FileItem item) {
		// Runs on the UI thread. Device items (locations "0" and "1") are queued for download and
		// opened from the copy later, while local items use their own file URI. One capable app
		// opens directly, downloading first if anything is queued; several show the chooser; none
		// shows the unsupported dialog.
		msOpenInAction = "User Action - Others";
		msOpenInType = "Open In - Others";
		cancelDialogIndex = 9;
		showDialog(FileManager.DIALOG_PROGRESS);
		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();
		if (item.getLocation().equals("0")
				|| item.getLocation().equals("1")) {
			documentDownload.add(new CopyItem(false, true, item.getPath()));
		} else {
			uriDocument = Uri.fromFile(new File(item.getPath()));
		}
		FileManager.Download(mContext, documentDownload);
		mOpenDocumentMenu = OpenDocumentUtil.getOpenDocumentMenu(mContext, item);
		if (!cancelDialogFlag) {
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
	
	private void gotoPlayScreen() {
		// Opens the current playback from the now-playing bar without handing over a new track
		// list.
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			/* AptenTiveLocalytics */
			localyticsSession.tagScreen("Individual Song");
			/* AptenTiveLocalytics */
			
			MusicUtil.gotoPlayScreen(mContext, false, 0, null);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}
	/***** Go To Player Screen End *****/
	
	private void closeAllPopupMenu() {
		// Every caller also leaves check mode, as the last step clears the adapter's upload flag.
		if (popupWindowSort != null && popupWindowSort.isShowing()) {
			popupWindowSort.dismiss();
		}
		if (popupWindowLongPressMenu_Folder != null && popupWindowLongPressMenu_Folder.isShowing()) {
			popupWindowLongPressMenu_Folder.dismiss();
		}
		if (popupWindowLongPressMenu_Media != null && popupWindowLongPressMenu_Media.isShowing()) {
			popupWindowLongPressMenu_Media.dismiss();
		}
		if (popupWindowLongPressMenu_Other != null && popupWindowLongPressMenu_Other.isShowing()) {
			popupWindowLongPressMenu_Other.dismiss();
		}
		if (popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) {
			popupWindowUploadTop.dismiss();
		}
		if (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()) {
			popupWindowUploadBottom.dismiss();
		}
		setUploadFlag(false);
	}

	private void setUploadFlag(boolean isUpload) {
		mAdapter.setUploadFlag(isUpload);
	}

	private void showUploadMenu() {
		// A second press dismisses the bars. Otherwise other popups close, check mode starts, and
		// two 50dp bars appear: the top one with back and select-all, the bottom one with add-to,
		// share, copy and delete.
		if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
			popupWindowUploadTop.dismiss();
			popupWindowUploadBottom.dismiss();
		} else {
			closeAllPopupMenu();
			setUploadFlag(true);
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			View popupViewTop = mInflater.inflate(R.layout.upload_menu_top, null);
			popupWindowUploadTop = new PopupWindow(popupViewTop, LayoutParams.FILL_PARENT, Dimension.dip2px(
					mContext, 50.0f));
			LinearLayout imgbtnLeft = (LinearLayout) popupViewTop.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton) popupViewTop.findViewById(R.id.imgbtnSelectAll);

			View popupViewBottom = mInflater.inflate(R.layout.upload_menu_bottom, null);
			popupWindowUploadBottom = new PopupWindow(popupViewBottom, LayoutParams.FILL_PARENT, Dimension.dip2px(
					mContext, 50.0f));
			ImageButton imgbtnAddTo = (ImageButton) popupViewBottom.findViewById(R.id.imgbtnAddTo);
			ImageButton imgbtnShare = (ImageButton) popupViewBottom.findViewById(R.id.imgbtnShare);
			ImageButton imgbtnCopy = (ImageButton) popupViewBottom.findViewById(R.id.imgbtnCopy);
			ImageButton imgbtnDelete = (ImageButton) popupViewBottom.findViewById(R.id.imgbtnDelete);

			imgbtnLeft.setOnClickListener(onClick_Handler);
			imgbtnSelectAll.setOnClickListener(onClick_Handler);
			imgbtnAddTo.setOnClickListener(onClick_Handler);
			imgbtnShare.setOnClickListener(onClick_Handler);
			imgbtnCopy.setOnClickListener(onClick_Handler);
			imgbtnDelete.setOnClickListener(onClick_Handler);

			// The negative 50dp offset lays the top bar over the title row instead of below it.
			popupWindowUploadTop.showAsDropDown(llayout_leftback, 0, -Dimension.dip2px(mContext, 50.0f));
			
			popupWindowUploadBottom.showAtLocation((View) findViewById(R.id.imgbtnUpload), Gravity.BOTTOM, 0, 0);
			// The list gets a 50dp bottom margin so its last rows are not hidden under the bottom
			// bar.
			RelativeLayout.LayoutParams params= new  RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);  
			params.setMargins(0, 0, 0, Dimension.dip2px(mContext, 50.0f));
			listSearchResult.setLayoutParams(params);			
			
		}
	}

	private void showSortMenu() {
		// Built afresh on each open; a second press on the sort button closes it.
		if (popupWindowSort != null && popupWindowSort.isShowing()) {
			closeAllPopupMenu();
		} else {
			View popupView = LayoutInflater.from(mContext).inflate(R.layout.search_menu_sort, null);
			popupWindowSort = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llayout_Ascend = (LinearLayout) popupView.findViewById(R.id.llayout_Ascend);
			img_CheckAscend = (ImageView) popupView.findViewById(R.id.img_CheckAscend);
			llayout_Descend = (LinearLayout) popupView.findViewById(R.id.llayout_Descend);
			img_CheckDescend = (ImageView) popupView.findViewById(R.id.img_CheckDescend);
			textSortByAZ = (TextView) popupView.findViewById(R.id.textSortByAZ);
			textSortByDate = (TextView) popupView.findViewById(R.id.textSortByDate);
			textSortByType = (TextView) popupView.findViewById(R.id.textSortByType);
			viewLine = popupView.findViewById(R.id.viewLine);
			textSortByDevice = (TextView) popupView.findViewById(R.id.textSortByDevice);
			llayout_Ascend.setOnClickListener(onClick_Handler);
			llayout_Descend.setOnClickListener(onClick_Handler);
			textSortByDate.setOnClickListener(onClick_Handler);
			textSortByAZ.setOnClickListener(onClick_Handler);
			textSortByType.setOnClickListener(onClick_Handler);
			textSortByDevice.setOnClickListener(onClick_Handler);

			// The device sort option and its divider show only for location "ALL".
			if (!mSearchLocation.equals("ALL")) {
				viewLine.setVisibility(View.GONE);
				textSortByDevice.setVisibility(View.GONE);
			}

			setSortCheckUI(sortAscending);
			popupView.measure(0, 0);
			// The x offset shifts the popup left by its own width less 45dp so it ends near the
			// sort button; y drops it 5dp.
			popupWindowSort.showAsDropDown(imgbtnSortList, -popupView.getMeasuredWidth() + Dimension.dip2px(
					mContext, 45.0f), Dimension.dip2px(mContext, 5.0f));
		}
	}

	private void setSortCheckUI(boolean isAscending) {
		if (isAscending) {
			img_CheckAscend.setImageResource(R.drawable.sandisk_checkbox_checked);
			img_CheckDescend.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else {
			img_CheckAscend.setImageResource(R.drawable.sandisk_checkbox_normal);
			img_CheckDescend.setImageResource(R.drawable.sandisk_checkbox_checked);
		}
	}
	
	/***** Check/Select All Begin *****/
	private void checkSelectItems() {
		// Toggles select-all: if every item is checked all are unchecked, otherwise all are
		// checked. An empty list counts as all checked and nothing changes.
		boolean unselectFlag = true;
		int listSize = mAdapter.getList().size();
		for (int i = 0; i < listSize; i++) {
			if (mAdapter.getList().get(i).getCheck().equals("0")) {
				unselectFlag = false;
				break;
			}
		}
		if (unselectFlag) {
			unselectAllItems();
		} else {
			selectAllItems();
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private void selectAllItems() {
		int listSize = mAdapter.getList().size();
		for (int i = 0; i < listSize; i++) {
			mAdapter.getList().get(i).setCheck("1");
		}
		return;
	}
	
	private void unselectAllItems() {
		int listSize = mAdapter.getList().size();
		for (int i = 0; i < listSize; i++) {
			mAdapter.getList().get(i).setCheck("0");
		}
		return;
	}
	/***** Check/Select All End *****/
	
	private boolean checkUnselect() {
		// Returns true, with a toast, when no item is checked; the transfer and delete actions
		// proceed only on false.
		boolean unselectFlag = true;
		int listSize = mAdapter.getList().size();
		for (int i = 0; i < listSize; i++) {
			if (mAdapter.getList().get(i).getCheck().equals("1")) {
				unselectFlag = false;
				break;
			}
		}
		if (unselectFlag) {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}
		return unselectFlag;
	}
	
	/***** Transfer Items Begin *****/
	private void setAddToList() {
		if (!checkUnselect()) {
			// Index 2 makes a cancel raise FileManager.bCancelUpload as well as the local flag.
			cancelDialogIndex = 2;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				public void run() {
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
					UploadAddToUtil.menuInitialize();
					int listSize = mAdapter.getList().size();
					for (int i = 0; i < listSize; i++) {
						if (cancelDialogFlag) {
							return;
						}
						// Only checked, readable items are collected; type "0" is treated as a
						// folder, locations "0" and "1" as device files, and
						// UploadAddToUtil.checkLocation is given each location before the menu is
						// built.
						FileItem item = mAdapter.getList().get(i);
						if (item.getCheck().equals("1")
								&& item.getFolderPrivate().equals("0")) {
							UploadAddToUtil.checkLocation(item.getLocation());
							boolean isDIR = false;
							boolean isNimbus = false;
							if (item.getType().equals("0")) {
								isDIR = true;
							}
							if (item.getLocation().equals("0")
									|| item.getLocation().equals("1")) {
								isNimbus = true;
							}
							addToList.add(new CopyItem(isDIR, isNimbus, item.getPath()));
						}
					}
					FileManager.AddTo(mContext, addToList);
					// The menu follows the search location: mLocation 0 for device searches and 1
					// otherwise; an empty menu leads to the no-target toast.
					mLocation = 1;
					if (mSearchLocation.equals("NIMBUS")) {
						mLocation = 0;
					}
					mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, mLocation);
					if (!cancelDialogFlag) {
						if (mAddToMenu.size() > 0) {
							handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
							handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
						} else {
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
			final String strTotal = mContext.getString(R.string.upload_no_target);
			// mLocation 1 takes the uploaded wording and 0 the downloaded wording.
			if (mLocation == 1) {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal,
						mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal,
						mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};
	
	@SuppressLint("NewApi")
	private OnItemClickListener listAddToClick_handler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The chosen target becomes the paste destination before AddToAsyncTask runs over the
			// list from FileManager.getAddToList.
			removeDialog(FileManager.DIALOG_ADDTO);
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {
		// A full-space result shows only the space warning; otherwise the message is filled with
		// the count done, the total and the copied label. Either way checks are cleared and check
		// mode ends.
		if(isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		} else {
			Apptentive.engage(this, "transfer_completed");		
			String sTitle = "";
			final String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);		
			DialogAlert.showNimbusEvent(sTitle, sMsg);
			switch (FileManager.getAddToCase()) {
			default:
				break;
			}
		}
		unselectAllItems();
		closeAllPopupMenu();
	}
	/***** Transfer Items End *****/
	
	private void setShareList() {
		if (!checkUnselect()) {
			cancelDialogIndex = 3;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				public void run() {
					// Device items are queued for download into the share cache; local items are
					// expanded into file URIs, folders recursively through getSelectUri. If
					// neither collects anything the share-fail toast appears.
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();
					int listSize = mAdapter.getList().size();
					for (int i = 0; i < listSize; i++) {
						if (cancelDialogFlag) {
							return;
						}
						FileItem item = mAdapter.getList().get(i);
						if (item.getCheck().equals("1")) {
							if (item.getLocation().equals("0")
									|| item.getLocation().equals("1")) {
								boolean isDIR = false;
								if (item.getType().equals("0")) {
									isDIR = true;
								}
								shareDownload.add(new CopyItem(isDIR, true, item.getPath()));
							} else {
								UploadShareToUtil.mShareToUris.addAll(getSelectUri(new File(item.getPath())));
							}
						}
					}
					if (UploadShareToUtil.mShareToUris.size() < 1 && shareDownload.size() < 1) {
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					} else {
						// The download list goes to FileManager before the menu is built;
						// listShareClick_handler downloads it first when it is non-empty.
						FileManager.Download(mContext, shareDownload);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						if (!cancelDialogFlag) {
							handler_ShowShareMenu.removeCallbacks(showShareMenu);
							handler_ShowShareMenu.postDelayed(showShareMenu, 0);
						} else {
							removeDialog(FileManager.DIALOG_PROGRESS);
						}
					}
				}
			}).start();
		}
	}
	
	public void downloadComplete() {
		// Adds every file under the share cache folder to the URIs already collected from local
		// items, then opens the chosen app, or shows the failure toast if there are still none.
		File file = new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(file));
		if (UploadShareToUtil.mShareToUris.size() < 1) {
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		} else {
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}

	public void cancelDownload() {
		unselectAllItems();
		closeAllPopupMenu();
	}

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
	
	private OnItemClickListener listShareClick_handler = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);
			// When the last menu entry is the copy option it starts a copy of the checked items
			// instead of a share.
			if (position == mShareToMenu.size() - 1
					&& mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyList();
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

	@SuppressLint("NewApi")
	private Runnable downloadFiles = new Runnable() {
		@Override
		public void run() {
			// The share cache folder is deleted and recreated before each download because
			// downloadComplete shares everything it finds there; files left from an earlier share
			// would otherwise be sent again.
			if (FileManager.mExternalStorageWriteable) {
				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share");
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			else
			{
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
			}

		}
	};
	
	private Runnable openAPP = new Runnable() {
		@Override
		public void run() {
			// ACTION_SEND takes one stream, so only the first URI is attached; other actions get
			// the whole list. The result comes back to onActivityResult under
			// REQUEST_CODE_SHARE_APP.
			if (mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)) {
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			} else {
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}
	};
	
	private ArrayList<Uri> getSelectUri(File file) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Folders expand recursively to file URIs and an unlistable folder adds nothing; once
		// cancelDialogFlag is set each further call returns an empty list.
		if (!cancelDialogFlag) {
			if (file.isDirectory()) {
				File[] sChildren = file.listFiles();
				if (sChildren != null) {
					for (int i = 0; i < sChildren.length; i++) {
						uris.addAll(getSelectUri(sChildren[i]));
					}
				}
			} else {
				uris.add(Uri.fromFile(file));
			}
		}
		return uris;
	}
	
	private Runnable copyComplete = new Runnable() {
		@Override
		public void run() {
			// After clearing the selection, reports how many paths FileManager now holds for
			// copying.
			unselectAllItems();
			closeAllPopupMenu();
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), FileManager.getCopyPathSize());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};
	
	@SuppressLint("NewApi")
	private void setCopyList() {
		if (!checkUnselect()) {
			// This path shows no progress dialog, so the flag that createDialog_Progress would
			// reset is reset here.
			cancelDialogFlag = false;
			new Thread(new Runnable() {
				public void run() {
					int listSize = mAdapter.getList().size();
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					for (int i = 0; i < listSize; i++) {
						if (cancelDialogFlag) {
							return;
						}
						if (mAdapter.getList().get(i).getCheck().equals("1")
								&& mAdapter.getList().get(i).getFolderPrivate().equals("0")) {
							boolean isDIR = false;
							boolean isNimbus = false;

							String path = mAdapter.getList().get(i).getPath();
							if (mAdapter.getList().get(i).getType().equals("0")) {
								isDIR = true;
							}
							if (mAdapter.getList().get(i).getLocation().equals("0")
									|| mAdapter.getList().get(i).getLocation()
											.equals("1")) {
								isNimbus = true;
							}
							copyList.add(new CopyItem(isDIR, isNimbus, path));
						}
					}

					FileManager.Copy(mContext, copyList, false, 0);
					if (!cancelDialogFlag) {
						handler_CopyComplete.removeCallbacks(copyComplete);
						handler_CopyComplete.postDelayed(copyComplete, 0);
					} else {
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			}).start();
		}
	}
	/***** Copy Items End *****/
	
	/***** Delete Items Begin *****/
	private void setDeleteList() {
		if (!checkUnselect()) {
			// Marks a multi-item delete before asking for confirmation.
			isUploadDelete = true;
			showDialog(FileManager.DIALOG_DELETE);
		}
	}
	
	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";
		// Shows the done-of-total message and schedules the list refresh, which waits for media
		// scanning to finish.
		final String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	@SuppressLint("NewApi")
	private Runnable deleteStart = new Runnable() {
		@Override
		public void run() {
			// Closes popups and the progress dialog before starting the delete task on the thread
			// pool.
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				deleteTask.execute();
			} else {
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private OnClickListener dialogDeleteTXT_clickHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(-14520175);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// isUploadDelete decides whether the checked items or the single long-pressed item
				// are deleted.
				if (isUploadDelete) {
					deleteList();
				} else {
					deleteItem();
				}
				txtOK.setBackgroundColor(-14520175);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}
	};
	
	private void deleteList() {
		// Index 5 lets a cancel raise cancelDialogFlag, which stops the collecting loop and the
		// posting of deleteStart.
		cancelDialogIndex = 5;
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				int size = mAdapter.getList().size();
				for (int i = 0; i < size; i++) {
					if (cancelDialogFlag) {
						return;
					}
					FileItem item = mAdapter.getList().get(i);
					if (item.getCheck().equals("1")
							&& item.getFolderPrivate().equals("0")) {
						boolean isDIR = false;
						boolean isNimbus = false;
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
							isDIR = true;
						}
						if (item.getLocation().equals("0")
								|| item.getLocation().equals("1")) {
							isNimbus = true;
						}
						deleteList.add(new CopyItem(isDIR, isNimbus, item.getPath()));
					}
				}
				FileManager.Delete(mContext, deleteList, 0, 0);
				if (!cancelDialogFlag) {
					handler_DeleteStart.removeCallbacks(deleteStart);
					handler_DeleteStart.postDelayed(deleteStart, 0);
				} else {
					removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}
		}).start();
	}
	/***** Delete Items End *****/
	
	private Runnable uploadCompleteUpdateList = new Runnable() {
		@Override
		public void run() {
			// Retries every second until MediaScannerUtil.nowScanCount drops below 1, then resets
			// it to 0 and re-runs the search, so results are rebuilt after scanning ends.
			if (MediaScannerUtil.nowScanCount < 1) {
				MediaScannerUtil.nowScanCount = 0;
				closeAllPopupMenu();
				searchFiles(mSearchKey);
			} else {
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};
	
	/***** Delete Item Begin *****/
	private void setDeleteItem() {
		isUploadDelete = false;
		showDialog(FileManager.DIALOG_DELETE);
	}
	
	private void deleteItem() {
		// Index 0 makes this progress dialog non-cancellable after the first run, and the thread
		// posts deleteStart unconditionally.
		cancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				boolean isDIR = false;
				boolean isNimbus = false;
				if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
					isDIR = true;
				}
				if (selectFile.getLocation().equals("0")
						|| selectFile.getLocation().equals("1")) {
					isNimbus = true;
				}
				deleteList.add(new CopyItem(isDIR, isNimbus, selectFile.getPath()));
				FileManager.Delete(mContext, deleteList, 0, 0);
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	/***** Delete Item End *****/
	
	private void setTransferItem() {
		// Single-item add-to for the long-pressed item; mLocation comes from that item, set on
		// long press, rather than from the search location as in setAddToList.
		cancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
				UploadAddToUtil.menuInitialize();
				UploadAddToUtil.checkLocation(selectFile.getLocation());
				boolean isDIR = false;
				boolean isNimbus = false;
				if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
					isDIR = true;
				}
				if (selectFile.getLocation().equals("0")
						|| selectFile.getLocation().equals("1")) {
					isNimbus = true;
				}
				addToList.add(new CopyItem(isDIR, isNimbus, selectFile.getPath()));
				FileManager.AddTo(mContext, addToList);
				mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, mLocation);
				if (mAddToMenu.size() > 0) {
					handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
					handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
				} else {
					handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
					handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
				}
			}
		}).start();
	}
	
	private void closeActivity() {
		// Finishes with the same zoom transition used when opening other screens from here.
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private OnEditorActionListener editorAction_Handler = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done hides the keyboard and searches the typed text; returning false leaves the
			// default editor handling in place.
			if( actionId == EditorInfo.IME_ACTION_DONE ) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
				searchFiles(editSearch.getText().toString());
			}
			return false;
		}
	};
	
	/***** Long Click Listener Begin *****/
	private OnItemLongClickListener listLongClick_handler = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean isRet = false;
			// Position 0, the header, is consumed without action; in check mode long presses are
			// not consumed and no menu opens.
			if (position <= 0) {
				isRet = true;
			} else {
				position--;
				if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
						|| (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())) {
				} else {
					selectFile = mAdapter.getList().get(position);
					mLocation = 1;
					if (selectFile.getLocation().equals("0") 
							|| selectFile.getLocation().equals("1")) {
						mLocation = 0;
					}
					showLongPressMenu();
					isRet = true;
				}
			}
			return isRet;
		}
	};
	/***** Long Click Listener End *****/
	
	/***** Scroll Listener Begin *****/
	private OnScrollListener listScroll_handler = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
			Log.i(TAG, "*** onSCROLL ***");
			// onScrollCnt is reset to 1 whenever the first visible row changes, so speed equals
			// the number of rows moved since the previous callback and is 0 when the row repeats.
			int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);
			if (scrollViewCnt == 0) {
				onScrollCnt++;
			} else {
				onScrollCnt = 1;
			}
			int scrollSpeed = scrollViewCnt / onScrollCnt;
			Log.i(TAG, "scrollSpeed --> " + scrollSpeed);
			OLD_firstVisibleItem = firstVisibleItem;

			// During a fling, the third consecutive zero-speed callback ends fling mode early: the
			// stop counter is compared before it increments, so 0 and 1 fail and 2 passes,
			// clearing the adapter's fling flag before SCROLL_STATE_IDLE arrives. A speed of 2 or
			// more resets the count.
			if (scrollSpeed <= 1 && isFling) {
				if (scrollSpeed <= 0) {
					if (onScrollStopCnt++ > 1) {
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(false);
					}
				} else {
					if (scrollSpeed <= 1) {
						if (onScrollStopCancelCnt++ > 1) {
							onScrollStopCnt = 0;
						}
					}
				}
			} else if (scrollSpeed >= 2) {
				onScrollStopCnt = 0;
			}			
		}
		
		// Listener state for the speed estimate in onScroll.
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private boolean isFling = false;
		private int onScrollStopCnt = 0;
		private int onScrollStopCancelCnt = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Touch scrolling sets the adapter's scroll flag and a fling its fling flag; idle
			// clears both.
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				Log.i(TAG, "*** SCROLL_STATE_IDLE ***");
				mAdapter.setScrollFlag(false);
				isFling = false;
				mAdapter.setFlingFlag(false);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				Log.i(TAG, "*** SCROLL_STATE_TOUCH_SCROLL ***");
				mAdapter.setScrollFlag(true);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				Log.i(TAG, "*** SCROLL_STATE_FLING ***");
				isFling = true;
				mAdapter.setFlingFlag(true);
				break;
			}
		}
		
	};
	/***** Scroll Listener End *****/
	
	private void showNimbusContent() {
		// Switches to the device only when not already there; the choice is stored in
		// mSearchLocation and in the static SearchUtil.isScottiContent that setSwitchButton reads.
		if (!SearchUtil.isScottiContent) {
			mSearchLocation = "NIMBUS";
			SearchUtil.isScottiContent = true;
			setSwitchButton();
		}
	}
	
	private void showMobileContent() {
		if (SearchUtil.isScottiContent) {
			mSearchLocation = "MOBILE";
			SearchUtil.isScottiContent = false;
			setSwitchButton();
		}
	}
	
	private void setSwitchButton() {
		// The active side gets the highlighted switch background and the other the gray one.
		if (SearchUtil.isScottiContent) {
			img_nimbus.setBackgroundResource(R.drawable.sandisk_switch);
			img_mobile.setBackgroundResource(R.drawable.sandisk_switch_gray);
		} else {
			img_nimbus.setBackgroundResource(R.drawable.sandisk_switch_gray);
			img_mobile.setBackgroundResource(R.drawable.sandisk_switch);
		}
	}
	
	private OnClickListener dialogCopyTXT_clickHandler = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// OK pastes from FileManager's copy list when it has one, else from its query-data
			// copy; with neither, nothing runs.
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
				ProviderQueryData<MusicItem> copyQueryData = FileManager.getCopyQueryData();
				if (copySourceList != null) {
					pasteTask = new CopyAsyncTask(mContext, copySourceList);
				} else {
					if (copyQueryData != null) {
						pasteTask = new CopyAsyncTask(mContext, FileManager.getCopyQuerySourceType(), copyQueryData);
					}
				}
				if (pasteTask != null) {
					/*
					 * If AsyncTask is used in Android 3.0 and above, it will be executed in serial mode.
					 * Call executeOnExecutor directly instead of execute. 
					 */
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						pasteTask.execute();
					} else {
						pasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				break;
			}
		}
	};
	
}
