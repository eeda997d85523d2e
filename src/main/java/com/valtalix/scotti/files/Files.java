/*
 * Activity that lists the folders of either the remote device (switch id 0, fetched page by page
 * through NimbusAPI) or the phone's own storage (switch id 1, read with java.io.File), and runs
 * select, add-to, share, copy, paste, delete, open and play actions on those entries. A background
 * loader thread fills filePartialList under reentrantLock; the updateTotalFile runnable, posted to
 * the main thread, appends it to the static total list in FilesUtil, and updateFiles sorts that
 * list, derives the title and parent path and hands it to the adapter. Slow work runs on plain
 * threads or AsyncTasks, whose results come back as Handler-posted runnables or as calls to the
 * public *Complete methods. cancelDialogIndex tells the shared progress dialog's cancel listener
 * which operation to abandon, and cancelDialogFlag is what the worker loops poll to stop. onResume
 * registers the now-playing receiver and starts or unpauses loading; onPause pauses loading,
 * closes dialogs and saves which side was shown.
 */
package com.valtalix.scotti.files;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.valtalix.scotti.search.SearchResult;
import com.valtalix.scotti.search.SearchUtil;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements OnGestureListener so that a touch anywhere on screen can close an open popup menu
 * before the touch reaches the views underneath (see onDown and dispatchTouchEvent).
 */
public class Files extends Activity implements
		GestureDetector.OnGestureListener {

	private final String TAG = Files.class.getSimpleName();
	/**
	 * Guards filePartialList, which loader threads write and the main-thread updateTotalFile
	 * runnable reads and clears.
	 */
	private final Lock reentrantLock = new ReentrantLock();

	private ListView listFiles;
	private LinearLayout llayoutLeftback;
	private SearchEditText editSearch;
	private ImageButton imgbtnSearch;
	private TextView txtEmpty, txtTitle;
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	private ImageButton imgbtnOption, imgbtnUpload, imgbtnSort;
	private Button switchbtnDrive, switchbtnLocal;
	private View searchView;

	// === Dialog Items ===
	private TextView txtPlay, txtTransfer, txtPaste, txtSortByDate, txtSortByAZ,
			txtSortByType, txtUploadCount;
	private TextView txtCancel, txtOK, txtAddToTitle;
	private ListView listAddTo;
	private LinearLayout llayout_Ascend, llayout_Descend;
	private ImageView img_CheckAscend, img_CheckDescend;
	private TextView txtDelete;
	private TextView txtOpen;
	/**
	 * Selects the branch of dialog_cancelListener: 0 folder load, 1 cancel on first run (closes
	 * the activity), 2 add-to, 3 share, 4 copy, 5 delete list, 6 photo, 7 audio, 8 video, 9 open
	 * document.
	 */
	private int cancelDialogIndex = 0;
	/**
	 * Set by the cancel listener and polled by the worker threads' loops so they stop early; reset
	 * whenever the progress dialog is created or prepared.
	 */
	private boolean cancelDialogFlag = false;
	/**
	 * While true, setNowPlayingView redraws the icon, song and artist; it turns false once a real
	 * icon is shown or after repeated fallbacks, and the receiver sets it back when the song path
	 * changes.
	 */
	private boolean isUpdateNowPlayingICON = true;
	private int getNowPlayingICONCount = 0;
	/**
	 * True until the first updateFiles finishes; during that time the progress dialog is
	 * cancelable and cancelling it closes the activity.
	 */
	private boolean isFirstRun = true;
	/**
	 * True from the moment a loader thread starts until it finishes; it blocks a second load, side
	 * switching and the sort and option menus, and makes onResume unpause instead of restarting.
	 */
	private boolean isUpdateNow = false;

	private Thread td_getNimbusFile = null;
	/**
	 * Pause flags polled by the loader threads; clearing one makes that loader sleep in one-second
	 * steps without ending it.
	 */
	private boolean td_getNimbusFile_Run = true;
	private Thread td_getMobileFile = null;
	private boolean td_getMobileFile_Run = true;
	/**
	 * Page counter of the remote loader; also reset by the mobile loader, which does not otherwise
	 * use it.
	 */
	private int nowPage = 0;
	/**
	 * Producer/consumer handshake: a loader only builds the next batch while this is true, sets it
	 * false after posting updateTotalFile, and updateTotalFile sets it true again after appending
	 * the batch.
	 */
	private boolean isTotalFileUpdate = true;
	private ArrayList<FileItem> filePartialList = new ArrayList<FileItem>();
	private Context mContext;
	private Handler handler_UpdateTotalFileList = new Handler();
	private Handler handler_CheckFileFinish = new Handler();
	private FilesListAdapter mAdapter;
	/**
	 * When false, updateFiles leaves the total list in arrival order; loaders set it true on their
	 * last batch so the full list is sorted once at the end.
	 */
	private boolean runSorting = false;
	/**
	 * Lets the mobile loader post one extra updateTotalFile per waiting stretch; set again each
	 * time an entry is read.
	 */
	private boolean isUpdateListOnce = true;
	/**
	 * 0 sorts by name, 1 by date, 2 by type, matching the three setSortby calls in
	 * OnClick_Listener.
	 */
	private int sortBy = 0;
	private boolean sortAscending = true;
	private PopupWindow popupWindowOption = null;
	private PopupWindow popupWindowUploadTop = null,
			popupWindowUploadBottom = null;
	private PopupWindow popupWindowSort = null;
	private PopupWindow popupWindowLongPressMenu_Folder = null;
	private PopupWindow popupWindowLongPressMenu_Media = null;
	private PopupWindow popupWindowLongPressMenu_Other = null;
	/**
	 * Number of checked rows shown in the selection bar; recomputed from the list in updateFiles
	 * and adjusted on each toggle.
	 */
	private int uploadSelectCount = 0;
	/**
	 * Entry last tapped or long-pressed; the open, delete and admin-login paths all read it after
	 * the tap.
	 */
	private FileItem selectFile = new FileItem();
	/**
	 * Adapter index (header already subtracted) of the long-pressed row, used by setTransferItem
	 * to check that row.
	 */
	private int selectFilePos = 0;

	private GestureDetector gestureDetector;

	private Handler handler_runPhotoPlayer = new Handler();
	private Handler handler_runAudioPlayer = new Handler();
	private Handler handler_runVideoPlayer = new Handler();
	/**
	 * Title of the current folder, also reused by gotoPhotoPlayer as the album name passed to the
	 * photo screen.
	 */
	private String mFolderName = "";
	private int mPhotoIndex = 0;
	private ArrayList<GalleryItem> mPhotoList = new ArrayList<GalleryItem>();
	private int mMusicIndex = 0;
	private ArrayList<MusicItem> mMusicList = new ArrayList<MusicItem>();
	private VideoItem mVideoItem = new VideoItem();

	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();
	/**
	 * Labels for the open-with flow: msOpenInType picks the dialog title in
	 * prepareDialog_OpenDocument and both are passed to the analytics helpers.
	 */
	private String msOpenInAction = "User Action - Others";
	private String msOpenInType = "Open In - Others";
	/**
	 * True when the delete dialog acts on every checked row (selection bar), false when it acts on
	 * the single long-pressed entry.
	 */
	private boolean isUploadDelete = false;
	/**
	 * Handlers created during field initialisation, which happens on the main thread when the
	 * activity is built, so worker threads post their results through them onto the UI thread.
	 */
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();
	private Handler handler_ShowOpenDocumentMenu = new Handler();

	private boolean IsAudioPlaying = false;
	private MusicItem nowPlayingMusicItem = new MusicItem();

	/**
	 * Set while the list is in a fling; the scroll listener clears it once the list stops moving
	 * and passes the state to the adapter.
	 */
	private boolean isFling = false;
	/**
	 * Guard set while a player screen is being prepared or launched; it blocks back navigation,
	 * menus and a second launch, and is cleared in onResume or when the launch is cancelled.
	 */
	private boolean isGotoPlaying = false;

	/**
	 * True while updateFiles has redirected the home view to "/storage"; keeps the empty-list text
	 * blank during that second load.
	 */
	private boolean isGetSecondFolder = false;

	/**
	 * isRunDialog marks that an AsyncTask's own dialog (mNowDialog) is on screen; onResume
	 * dismisses it and shows it again a second later so it survives leaving and returning to the
	 * activity.
	 */
	private boolean isRunDialog = false;
	private Dialog mNowDialog = null;
	private Handler handler_ShowNowDialog = new Handler();

	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;

	private LocalyticsSession localyticsSession;

	/**
	 * Posted from onResume with a 1000 ms delay after the dialog was dismissed there.
	 */
	private Runnable ReShowDialog = new Runnable() {
		@Override
		public void run() {
			mNowDialog.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findView must run first: it sets mContext and the views that setListener wires up.
		setContentView(R.layout.files_main);
		findView();
		setListener();
		initialize();

		// Analytics session is opened here and again in each onResume, and closed in onPause; the
		// customer id is only set while the remote device is connected.
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("Files");
		if (NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();

		Apptentive.engage(this, "files_summary");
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

	@Override
	protected void onResume() {
		super.onResume();

		// Returning from a player or another screen ends the launch guard and clears any stale
		// search text.
		isGotoPlaying = false;
		editSearch.clearFocus();
		editSearch.setText("");

		// While a discovery refresh runs, the activity closes instead of resuming.
		// unregisterReceiver removes only a receiver that was registered.
		if (DiscoveryUtil.isRunRefresh())
			closeActivity();
		else {
			((GlobalVariable) mContext.getApplicationContext())
					.startNimbusEvent();
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);

			registerReceiver();

			restorePreferences();

			// A load still in progress (isUpdateNow) was only paused by onPause, so it is
			// unpaused; otherwise a fresh load starts, with fallback to local storage if the
			// device is not connected.
			if (!isUpdateNow) {
				// Start GetNimbusFile Thread
				sendLocalyticsChangedLocation();
				getFileList(true);
			} else
				resumeGetFileThread();

			if (isRunDialog) {
				// The AsyncTask dialog is dismissed and shown again after one second by
				// ReShowDialog; removeCallbacks keeps at most one re-show pending.
				mNowDialog.dismiss();
				handler_ShowNowDialog.removeCallbacks(ReShowDialog);
				handler_ShowNowDialog.postDelayed(ReShowDialog, 1000);
			}
		}

		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from the chosen share app ends the share flow: selection, selection bar and
		// progress dialog are cleared.
		case FileManager.REQUEST_CODE_SHARE_APP:
			unselectAllItems();
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

		// Stop GetNimbusFile Thread
		stopGetFileThread(true);

		closeAllDialog();
		// Saves which side was shown so restorePreferences reopens it on the next resume.
		storePreferences();
		unregisterReceiver();

		System.gc();

		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Close GetNimbusFile Thread
		closeGetFileThread(true);
		mAdapter.cancelTask();

		System.gc();
	}

	public void onBackPressed() {
		// Back first closes any open popup, including the selection bars; only with none open does
		// it navigate up or leave.
		if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom
						.isShowing())
				|| (popupWindowOption != null && popupWindowOption.isShowing())
				|| (popupWindowSort != null && popupWindowSort.isShowing())
				|| (popupWindowLongPressMenu_Folder != null && popupWindowLongPressMenu_Folder
						.isShowing())
				|| (popupWindowLongPressMenu_Media != null && popupWindowLongPressMenu_Media
						.isShowing())
				|| (popupWindowLongPressMenu_Other != null && popupWindowLongPressMenu_Other
						.isShowing())) {
			closeAllPopupMenu();
		} else
			gotoBack();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean bResult = false;
		// Closes the sort, option or long-press popups on the first touch and returns true so the
		// gesture detector reports it as consumed; the selection bars are not in this list, so
		// touches in selection mode pass through to the list.
		if ((popupWindowSort != null && popupWindowSort.isShowing())
				|| (popupWindowOption != null && popupWindowOption.isShowing())
				|| (popupWindowLongPressMenu_Folder != null && popupWindowLongPressMenu_Folder
						.isShowing())
				|| (popupWindowLongPressMenu_Media != null && popupWindowLongPressMenu_Media
						.isShowing())
				|| (popupWindowLongPressMenu_Other != null && popupWindowLongPressMenu_Other
						.isShowing())) {
			closeAllPopupMenu();
			bResult = true;
		}
		return bResult;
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

	// To enable GestureDetector
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees each touch first; when onDown consumed it, the event is not
		// dispatched to the views, so the tap that closes a popup does not also open the row under
		// it. An exception during normal dispatch is printed and the touch reported as unhandled.
		boolean bResult = false;
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
			bResult = true;
		else {
			try {
				bResult = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bResult;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Touches that no view handled are fed to the same gesture detector.
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showDialog display, so the share, add-to and open-with lists are
		// refilled from the menus built just before; the progress case resets the cancel flag for
		// the new operation.
		switch (id) {
		case FileManager.DIALOG_PROGRESS:
			cancelDialogFlag = false;
			break;
		case FileManager.DIALOG_SHARE:
			prepareDialog_Share();
			break;
		case FileManager.DIALOG_ADDTO:
			prepareDialog_AddTo();
			break;
		case FileManager.DIALOG_OPEN_DOCUMENT:
			prepareDialog_OpenDocument();
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialogs are built once per id and cached by the activity; the many removeDialog calls
		// drop the cache so the next showDialog builds a fresh one.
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

	private void registerReceiver() {
		// A new receiver is registered on every resume and released in onPause, so now-playing
		// broadcasts are only handled while the activity is in front.
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
	}

	private void unregisterReceiver() {
		if (mReceiverAudioIsPlaying != null) {
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}

	private void setNowPlayingView(MusicItem item) {
		// Icon source order: the in-memory icon cache keyed by MD5, then a picture file saved in
		// private external storage, else MusicUtil is asked to load it and the thumbnail resource
		// is shown meanwhile.
		if (isUpdateNowPlayingICON) {
			Bitmap bitmap = null;
			if (!MusicUtil.mIcons.isEmpty()
					&& MusicUtil.mIcons.get(item.getMD5()) != null)
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			else {
				if (FileManager.hasExternalStoragePrivatePicture(mContext,
						item.getMD5())) {
					File file = FileManager.getExternalStoragePrivatePicture(
							mContext, item.getMD5());
					if (file != null && file.length() > 0)
						bitmap = BitmapFactory.decodeFile(
								file.getAbsolutePath(), null);
				} else {
					// Setting ICON
					MusicUtil.loadNowPlayingICON(mContext, item);
				}
			}

			// A real bitmap ends the refresh cycle; with only the placeholder, refreshes continue
			// until the counter passes 5, so with counts 0 through 6 the seventh placeholder
			// render stops further updates until a different song arrives.
			if (bitmap != null) {
				imgNowplaying.setImageBitmap(bitmap);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				isUpdateNowPlayingICON = false;
			} else {
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(
						mContext.getResources(), item.getThumbGenID()));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER);

				if (getNowPlayingICONCount++ > 5)
					isUpdateNowPlayingICON = false;
			}

			// Setting Song Name
			txtSongName.setText(item.getTitle());

			// Setting Artist Name
			txtArtistName.setText(item.getArtist());

			nowPlayingMusicItem = item;
		}
	}

	private void restorePreferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences("PREF_FILE",
				0);
		// 0 = Nimbus, 1 = Mobile
		FilesUtil.nowSwitchID = settings.getInt("PREF_FILE_DEVICE", 0);
	}

	private void storePreferences() {
		SharedPreferences settings = getSharedPreferences("PREF_FILE",
				0);
		// commit writes synchronously so the side id is on disk before the activity is paused.
		settings.edit()
				.putInt("PREF_FILE_DEVICE", FilesUtil.nowSwitchID)
				.commit();
	}

	private void findView() {
		// Must be set before anything else here, since the views, the gesture detector and
		// Dimension all use it.
		mContext = this;
		gestureDetector = new GestureDetector(this);
		// Caches display size so later Dimension.dip2px and displayWidth calls work.
		Dimension.getDimension(mContext);

		llayoutLeftback = (LinearLayout) findViewById(R.id.llayout_LeftBack);
		txtTitle = (TextView) findViewById(R.id.txt_Title);
		txtEmpty = (TextView) findViewById(R.id.txt_Empty);
		listFiles = (ListView) findViewById(R.id.list_files);

		searchView = View
				.inflate(mContext, R.layout.files_list_search, null);
		editSearch = (SearchEditText) searchView.findViewById(R.id.edit_Search);
		imgbtnSearch = (ImageButton) searchView.findViewById(R.id.imgbtn_Search);

		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
		imgbtnOption = (ImageButton) findViewById(R.id.imgbtn_Option);
		imgbtnUpload = (ImageButton) findViewById(R.id.imgbtn_Upload);
		imgbtnSort = (ImageButton) findViewById(R.id.imgbtn_Sort);

		switchbtnDrive = (Button) findViewById(R.id.btn_Switch_Drive);
		switchbtnLocal = (Button) findViewById(R.id.btn_Switch_Local);

		listFiles.setEmptyView(txtEmpty);
		// The search box is a list header, so every list position is one higher than its adapter
		// index; the click handlers subtract 1.
		listFiles.addHeaderView(searchView);
		mAdapter = new FilesListAdapter(mContext);
		listFiles.setAdapter(mAdapter);
	}

	private void setListener() {
		llayoutLeftback.setOnClickListener(OnClick_Listener);
		imgbtnOption.setOnClickListener(OnClick_Listener);

		imgbtnUpload.setOnClickListener(OnClick_Listener);
		imgbtnSort.setOnClickListener(OnClick_Listener);
		editSearch.setOnClickListener(OnClick_Listener);
		editSearch.setOnEditorActionListener(editorAction_Handler);
		imgbtnSearch.setOnClickListener(OnClick_Listener);
		llayoutNowPlaying.setOnClickListener(OnClick_Listener);
		switchbtnDrive.setOnClickListener(OnClick_Listener);
		switchbtnLocal.setOnClickListener(OnClick_Listener);

		listFiles.setOnItemClickListener(OnItemClick_Listener);
		listFiles.setOnItemLongClickListener(OnItemLongClick_Listener);
		listFiles.setOnScrollListener(OnScroll_Listener);
	}

	private void initialize() {
		// Runs on each creation: both sides start at their home folders and both lists are marked
		// stale so the first load fetches fresh data.
		FilesUtil.nimbusHomePath = FilesUtil.homePath;
		FilesUtil.nowNimbusPath = FilesUtil.nimbusHomePath;
		FilesUtil.nowMobilePath = FilesUtil.mobileHomePath;

		FilesUtil.isUpdateNimbusFile = true;
		FilesUtil.isUpdateMobileFile = true;
	}

	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		// Every new progress dialog starts a new operation, so cancel flags left by a previous one
		// are cleared.
		cancelDialogFlag = false;
		FileManager.bCancelUpload = false;
		// Cancelability is fixed when the dialog is built: cancelable while the first load is
		// running or for operations 1 to 9, not for a later folder load (index 0 after the first
		// run).
		if (isFirstRun || cancelDialogIndex != 0) {
			dialogProgress.setCancelable(true);
			dialogProgress.setOnCancelListener(dialog_cancelListener);
		} else {
			dialogProgress.setCancelable(false);
		}

		return dialogProgress;
	}

	private DialogInterface.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// The dialog is removed first so showDialog builds a fresh one next time.
			removeDialog(FileManager.DIALOG_PROGRESS);
			// Cancelling the very first load is treated as case 1 and closes the activity.
			if (isFirstRun) {
				isFirstRun = false;
				cancelDialogIndex = 1;
			}

			switch (cancelDialogIndex) {
			case 1: // Cancel Getting File
				closeActivity();
				isGotoPlaying = false;
				break;
			case 2: // Cancel Add To
				cancelDialogFlag = true;
				FileManager.bCancelUpload = true;
				isGotoPlaying = false;
				break;
			case 3: // Cancel Share
				cancelDialogFlag = true;
				FileManager.bCancelUpload = true;
				isGotoPlaying = false;
				break;
			case 4: // Cancel Copy
				cancelDialogFlag = true;
				isGotoPlaying = false;
				break;
			case 5: // Cancel Delete
				cancelDialogFlag = true;
				isGotoPlaying = false;
				break;
			case 6: // Cancel Enter PhotoViewer
				cancelDialogFlag = true;
				isGotoPlaying = false;
				// The photo, audio and video launches paused the loader, so cancelling them
				// unpauses it.
				resumeGetFileThread();
				break;
			case 7: // Cancel Enter AudioPlayer
				cancelDialogFlag = true;
				isGotoPlaying = false;
				resumeGetFileThread();
				break;
			case 8: // Cancel Enter VideoPlayer
				cancelDialogFlag = true;
				isGotoPlaying = false;
				resumeGetFileThread();
				break;
			case 9: // Cancel Enter OpenDocument
				cancelDialogFlag = true;
				isGotoPlaying = false;
				break;
			default:
				break;
			}
		}
	};

	private void gotoBack() {
		if (!isGotoPlaying) {
			// An empty parentPath is what updateFiles sets at the home folder, so back there
			// leaves the activity.
			if (FilesUtil.parentPath.equals(""))
				closeActivity();
			else {
				listFiles.setSelection(0);
				// The list is emptied before the parent is loaded so old rows do not show during
				// the reload.
				mAdapter.setList(new ArrayList<FileItem>());
				mAdapter.notifyDataSetChanged();
				if (FilesUtil.nowSwitchID == 0) {
					// Forcing the stale flag makes getNimbusFiles or getMobileFiles fetch instead
					// of re-showing the cached list.
					FilesUtil.isUpdateNimbusFile = true;
					getNimbusFiles(FilesUtil.parentPath, true);
				} else {
					FilesUtil.isUpdateMobileFile = true;
					getMobileFiles(FilesUtil.parentPath, true);
				}
			}
		}
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private TextView.OnEditorActionListener editorAction_Handler = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The Done or Go key on the keyboard runs the search; returning false lets the
			// editor's default handling continue.
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_GO) {
				closeSoftKeyBoard();
				gotoSearchResult();
			}
			return false;
		}
	};

	/**
	 * Shared by the toolbar buttons and the rows of the option, sort, long-press and selection
	 * popups; popup rows only exist while their popup's layout is inflated and wired.
	 */
	private View.OnClickListener OnClick_Listener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_LeftBack:
				gotoBack();
				break;
			case R.id.edit_Search:
				closeAllPopupMenu();
				break;
			case R.id.imgbtn_Search:
				gotoSearchResult();
				break;
			case R.id.llayout_NowPlaying:
				gotoAudioPlayScreen();
				break;
			case R.id.btn_Switch_Drive:
				changeToNimbus();
				break;
			case R.id.btn_Switch_Local:
				changeToMobile();
				break;
			case R.id.imgbtn_Upload:
				closeSoftKeyBoard();
				showUploadMenu();
				break;
			case R.id.imgbtn_Sort:
				closeSoftKeyBoard();
				showSortMenu();
				break;
			case R.id.imgbtn_Option:
				showOptionMenu(false);
				break;
			case R.id.txt_Play:
				// Pressed colour is applied before the popup closes and the action runs; the same
				// pattern follows for the other menu rows.
				txtPlay.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				gotoPlayerScreen();
				break;
			case R.id.txt_Transfer:
				txtTransfer.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setTransferItem();
				break;
			case R.id.txt_Delete:
				txtDelete.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setDeleteItem();
				break;
			case R.id.txt_Open:
				txtOpen.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				gotoPlayerScreen();
				break;
			case R.id.txt_Paste:
				txtPaste.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setPasteHere();
				break;
			case R.id.llayout_Ascend:
				// Ascend and Descend re-sort immediately but leave the popup open, unlike the
				// sort-by rows, which close it first.
				tagSortOrder(true);
				setCheckSort(true);
				break;
			case R.id.llayout_Descend:
				tagSortOrder(false);
				setCheckSort(false);
				break;
			case R.id.txt_SortByAZ:
				txtSortByAZ.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setSortby(0);
				break;
			case R.id.txt_SortByDate:
				txtSortByDate.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setSortby(1);
				break;
			case R.id.txt_SortByType:
				txtSortByType.setBackgroundColor(0xff227091);
				closeAllPopupMenu();
				setSortby(2);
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
			default:
				break;
			}
		}
	};

	private void closeAllDialog() {
		// Removes every cached dialog so none lingers or is reused after the activity is paused.
		removeDialog(FileManager.DIALOG_PROGRESS);
		removeDialog(FileManager.DIALOG_DELETE);
		removeDialog(FileManager.DIALOG_COPY);
		removeDialog(FileManager.DIALOG_SHARE);
		removeDialog(FileManager.DIALOG_ADDTO);
		removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		closeAllPopupMenu();
	}

	private void closeAllPopupMenu() {
		if (popupWindowSort != null && popupWindowSort.isShowing()) {
			popupWindowSort.dismiss();
		}
		if (popupWindowOption != null && popupWindowOption.isShowing()) {
			popupWindowOption.dismiss();
		}
		if (popupWindowLongPressMenu_Folder != null
				&& popupWindowLongPressMenu_Folder.isShowing()) {
			popupWindowLongPressMenu_Folder.dismiss();
		}
		if (popupWindowLongPressMenu_Media != null
				&& popupWindowLongPressMenu_Media.isShowing()) {
			popupWindowLongPressMenu_Media.dismiss();
		}
		if (popupWindowLongPressMenu_Other != null
				&& popupWindowLongPressMenu_Other.isShowing()) {
			popupWindowLongPressMenu_Other.dismiss();
		}
		if (popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) {
			popupWindowUploadTop.dismiss();
		}
		if (popupWindowUploadBottom != null
				&& popupWindowUploadBottom.isShowing()) {
			popupWindowUploadBottom.dismiss();
		}
		// Leaving selection mode: the adapter hides its check boxes and the search box gets its
		// text input type back after showUploadMenu set it to TYPE_NULL.
		mAdapter.setUploadFlag(false);
		editSearch.requestFocus();
		editSearch.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	private void showOptionMenu(boolean isMenuKey) {
		localyticsSession.tagScreen("Files - Sort Method");

		// Blocked while a player launch is pending and, via checkFullLoading, while a folder is
		// still loading.
		if (isGotoPlaying || !checkFullLoading())
			return;

		if (popupWindowOption != null && popupWindowOption.isShowing()) {
			closeAllPopupMenu();
		} else {
			View popupView = LayoutInflater.from(mContext).inflate(
					R.layout.files_menu_option, null);

			llayout_Ascend = (LinearLayout) popupView
					.findViewById(R.id.llayout_Ascend);
			img_CheckAscend = (ImageView) popupView
					.findViewById(R.id.img_CheckAscend);
			llayout_Descend = (LinearLayout) popupView
					.findViewById(R.id.llayout_Descend);
			img_CheckDescend = (ImageView) popupView
					.findViewById(R.id.img_CheckDescend);
			txtSortByAZ = (TextView) popupView.findViewById(R.id.txt_SortByAZ);
			txtSortByDate = (TextView) popupView
					.findViewById(R.id.txt_SortByDate);
			txtSortByType = (TextView) popupView
					.findViewById(R.id.txt_SortByType);
			txtPaste = (TextView) popupView.findViewById(R.id.txt_Paste);

			llayout_Ascend.setOnClickListener(OnClick_Listener);
			llayout_Descend.setOnClickListener(OnClick_Listener);
			txtSortByDate.setOnClickListener(OnClick_Listener);
			txtSortByAZ.setOnClickListener(OnClick_Listener);
			txtSortByType.setOnClickListener(OnClick_Listener);
			setSortCheckUI(sortAscending);

			// Paste is offered only when FileManager.checkPaste accepts the current folder as a
			// target and it is not the side's home folder; otherwise the row is grey and gets no
			// click listener.
			if (FilesUtil.nowSwitchID == 0) {
				if (FileManager.checkPaste(true, FilesUtil.nowNimbusPath)
						&& !FilesUtil.nowNimbusPath
								.equals(FilesUtil.homePath)) {
					txtPaste.setTextColor(Color.WHITE);
					txtPaste.setOnClickListener(OnClick_Listener);
				} else
					txtPaste.setTextColor(Color.GRAY);
			} else {
				if (FileManager.checkPaste(false, FilesUtil.nowMobilePath)
						&& !FilesUtil.nowMobilePath
								.equals(FilesUtil.mobileHomePath)) {
					txtPaste.setTextColor(Color.WHITE);
					txtPaste.setOnClickListener(OnClick_Listener);
				} else
					txtPaste.setTextColor(Color.GRAY);
			}

			// Measuring with unspecified size gives the popup height used in the y offset below,
			// which lifts the popup above the button by its height plus 55dp.
			popupView.measure(0, 0);
			popupWindowOption = new PopupWindow(popupView, Dimension.dip2px(
					mContext, 200), LayoutParams.WRAP_CONTENT);
			// From the menu key, the x offset is -((displayWidth - w) / 2) - w + buttonWidth with
			// w = 200dp in pixels; e.g. width 720, w 300, button 90 gives -210 - 300 + 90 = -420.
			if (isMenuKey) {
				popupWindowOption.showAsDropDown(
						imgbtnOption,
						-((Dimension.displayWidth - Dimension.dip2px(mContext,
								200)) / 2) - Dimension.dip2px(mContext, 200)
								+ imgbtnOption.getWidth(),
						-popupView.getMeasuredHeight()
								- Dimension.dip2px(mContext, 55));
			} else {
				// From the button, x = -205dp + buttonWidth, so the 200dp popup ends 5dp short of
				// the button's right edge.
				popupWindowOption.showAsDropDown(imgbtnOption,
						-Dimension.dip2px(mContext, 205)
								+ imgbtnOption.getWidth(), -popupView
								.getMeasuredHeight()
								- Dimension.dip2px(mContext, 55));
			}
		}
	}

	/**
	 * Enters selection mode: a top bar with the count and select-all, and a bottom bar with
	 * add-to, share and delete; while either bar shows, list taps toggle checks instead of opening
	 * entries.
	 */
	private void showUploadMenu() {
		localyticsSession.tagScreen("File Action Menu");

		if (isGotoPlaying)
			return;

		if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom
						.isShowing())) {
			closeAllPopupMenu();
		} else {
			// Top Menu
			View popupViewTop = LayoutInflater.from(mContext).inflate(
					R.layout.mvp_upload_menu_top, null);

			LinearLayout imgbtnLeft = (LinearLayout) popupViewTop
					.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton) popupViewTop
					.findViewById(R.id.imgbtn_SelectAll);
			txtUploadCount = (TextView) popupViewTop
					.findViewById(R.id.txt_uploadTitle);

			// Bottom Menu
			View popupViewBottom = LayoutInflater.from(mContext).inflate(
					R.layout.mvp_upload_menu_bottom, null);

			ImageButton imgbtnAddTo = (ImageButton) popupViewBottom
					.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton) popupViewBottom
					.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton) popupViewBottom
					.findViewById(R.id.imgbtn_Delete);

			imgbtnLeft.setOnClickListener(OnClick_Listener);
			imgbtnSelectAll.setOnClickListener(OnClick_Listener);
			imgbtnAddTo.setOnClickListener(OnClick_Listener);
			imgbtnShare.setOnClickListener(OnClick_Listener);
			imgbtnDelete.setOnClickListener(OnClick_Listener);

			// The add-to icon shows download on the remote side and upload on the local side,
			// matching the transfer direction.
			if (FilesUtil.nowSwitchID == 0) {
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
			} else {
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
			}

			if (uploadSelectCount == 0)
				txtUploadCount.setText(R.string.upload_top_bar_selectitems);
			else {
				String strTotal = mContext
						.getString(R.string.upload_top_bar_selected_file_counts);
				txtUploadCount.setText(String.format(strTotal, uploadSelectCount,
						getString(R.string.allfiles_files_l)));
			}
			mAdapter.setUploadFlag(true);
			editSearch.requestFocus();
			// TYPE_NULL keeps the soft keyboard from opening on the search box while the selection
			// bars are up; closeAllPopupMenu restores it.
			editSearch.setInputType(InputType.TYPE_NULL);
			popupWindowUploadTop = new PopupWindow(popupViewTop,
					LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			popupWindowUploadBottom = new PopupWindow(popupViewBottom,
					LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			// The top bar is pulled up by its own 50dp height so it covers the title bar; the
			// bottom bar sits at the screen bottom.
			popupWindowUploadTop.showAsDropDown(llayoutLeftback, 0,
					-Dimension.dip2px(mContext, 50));
			popupWindowUploadBottom.showAtLocation(
					(View) findViewById(R.id.imgbtn_Upload), Gravity.BOTTOM, 0, 0);
		}
	}

	private void showSortMenu() {
		if (isGotoPlaying || !checkFullLoading())
			return;

		if (popupWindowSort != null && popupWindowSort.isShowing()) {
			closeAllPopupMenu();
		} else {
			View popupView = LayoutInflater.from(mContext).inflate(
					R.layout.files_menu_sort, null);

			llayout_Ascend = (LinearLayout) popupView
					.findViewById(R.id.llayout_Ascend);
			img_CheckAscend = (ImageView) popupView
					.findViewById(R.id.img_CheckAscend);
			llayout_Descend = (LinearLayout) popupView
					.findViewById(R.id.llayout_Descend);
			img_CheckDescend = (ImageView) popupView
					.findViewById(R.id.img_CheckDescend);
			txtSortByAZ = (TextView) popupView.findViewById(R.id.txt_SortByAZ);
			txtSortByDate = (TextView) popupView
					.findViewById(R.id.txt_SortByDate);
			txtSortByType = (TextView) popupView
					.findViewById(R.id.txt_SortByType);

			llayout_Ascend.setOnClickListener(OnClick_Listener);
			llayout_Descend.setOnClickListener(OnClick_Listener);
			txtSortByDate.setOnClickListener(OnClick_Listener);
			txtSortByAZ.setOnClickListener(OnClick_Listener);
			txtSortByType.setOnClickListener(OnClick_Listener);
			setSortCheckUI(sortAscending);

			popupView.measure(0, 0);
			popupWindowSort = new PopupWindow(popupView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// x = -measuredWidth + 45dp places the popup's right edge 45dp right of the sort
			// button's left edge; it sits 5dp below the button.
			popupWindowSort.showAsDropDown(imgbtnSort,
					-popupView.getMeasuredWidth() + Dimension.dip2px(mContext, 45),
					Dimension.dip2px(mContext, 5));
		}
	}

	/**
	 * Select-all toggles: if no row has check "0" every row is unchecked, otherwise every row is
	 * checked. An empty list counts as fully selected and so stays unchecked with a count of 0.
	 */
	private void checkSelectItems() {
		boolean unselectFlag = true;
		int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			if (mAdapter.getList().get(i).getCheck().equals("0")) {
				unselectFlag = false;
				break;
			}
		}

		if (unselectFlag)
			unselectAllItems();
		else
			selectAllItems();

		mAdapter.notifyDataSetChanged();
	}

	private void unselectAllItems() {
		int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			mAdapter.getList().get(i).setCheck("0");
		}

		uploadSelectCount = 0;
		txtUploadCount.setText(R.string.upload_top_bar_selectitems);
	}

	private void selectAllItems() {
		int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			mAdapter.getList().get(i).setCheck("1");
		}

		localyticsSession.tagScreen("Select Multiple (Files)");

		// The count includes private rows even though the add-to, share, copy and delete loops
		// skip rows whose folder-private value is not "0".
		uploadSelectCount = size;
		String strTotal = mContext
				.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount,
				getString(R.string.allfiles_files_l)));
	}

	/**
	 * Returns true and shows a toast when no row is checked; the action methods proceed only on
	 * false.
	 */
	private boolean checkUnselect() {
		boolean unselectFlag = true;
		int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			if (mAdapter.getList().get(i).getCheck().equals("1")) {
				unselectFlag = false;
				break;
			}
		}

		if (unselectFlag)
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.upload_unselected_item));

		return unselectFlag;
	}

	private void setAddToList() {
		if (!checkUnselect()) {
			// Index 2 lets cancelling the progress dialog stop this work through cancelDialogFlag
			// and FileManager.bCancelUpload.
			cancelDialogIndex = 2;
			showDialog(FileManager.DIALOG_PROGRESS);

			// Building the list and the destination menu runs off the UI thread; results come back
			// through handler_ShowAddToMenu.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();

					UploadAddToUtil.menuInitialize();
					int size = mAdapter.getList().size();
					for (int i = 0; i < size; i++) {
						// After a cancel the listener has already removed the dialog, so the
						// thread just stops.
						if (cancelDialogFlag)
							return;

						FileItem item = mAdapter.getList().get(i);
						// Only checked rows whose folder-private value is "0" are taken; location
						// "0" or "1" marks a remote entry here.
						if (item.getCheck().equals("1")
								&& item.getFolderPrivate().equals("0")) {
							UploadAddToUtil.checkLocation(item.getLocation());
							boolean isDIR = false;
							boolean isNimbus = false;
							if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER)))
								isDIR = true;
							if (item.getLocation().equals("0")
									|| item.getLocation().equals("1")) {
								isNimbus = true;
								localyticsSession.tagScreen("Files - Downloading Prompt");
							}

							addToList.add(new CopyItem(isDIR, isNimbus, item
									.getPath()));
						}
					}
					// Passes the gathered items to FileManager; listAddToClick_handler later
					// starts the task with FileManager.getAddToList().
					FileManager.AddTo(mContext, addToList);

					// The destination menu depends on which side is shown; an empty menu leads to
					// showAddToMenuFail instead of the dialog.
					mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,
							FilesUtil.nowSwitchID);
					if (!cancelDialogFlag) {
						if (mAddToMenu.size() > 0) {
							handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
							handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
						} else {
							handler_ShowAddToMenu
									.removeCallbacks(showAddToMenuFail);
							handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
						}
					} else
						removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}).start();
		}
	}

	private Runnable showAddToMenuFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			String strTotal = mContext
					.getString(R.string.upload_no_target);
			// The toast text names the missing target kind: an upload target on the local side, a
			// download target on the remote side.
			if (FilesUtil.nowSwitchID == 1)
				ToastMessage.showTost(mContext, getLayoutInflater(),
						String.format(
								strTotal,
								mContext.getString(R.string.upload_no_target_uploaded)));
			else
				ToastMessage.showTost(mContext, getLayoutInflater(),
						String.format(
								strTotal,
								mContext.getString(R.string.upload_no_target_downloaded)));
		}
	};

	private Runnable showAddToMenu = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};

	private Dialog createDialog_AddTo() {
		localyticsSession.tagScreen("Add Menu");

		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);

		return dialogAddTo;
	}

	private void prepareDialog_AddTo() {
		// Title is the plural form when more than one destination is offered.
		if (mAddToMenu.size() > 1)
			txtAddToTitle.setText(R.string.upload_dialog_title);
		else
			txtAddToTitle.setText(R.string.upload_dialog_title_1);

		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			removeDialog(FileManager.DIALOG_ADDTO);
			AddToItem item = mAddToMenu.get(position);
			if (item != null
					&& !item.getFolderName().equals(
							mContext.getString(R.string.upload_addto_menu_scottireceived))
					&& !item.getFolderName().equals(
							mContext.getString(R.string.upload_addto_menu_scotticardreceived))
					&& item.getFolderName().equals(
							mContext.getString(R.string.upload_addto_menu_mobilereceived))) {
			}

			// The chosen destination becomes the paste target before the AddToAsyncTask starts;
			// the task reports back through addToComplete.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(),
					mAddToMenu.get(position).getFolderPath());
			isRunDialog = true;
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext,
					FileManager.getAddToList());
			mNowDialog = addToTask.getDialog();
			// From API 11 the default AsyncTask executor is serial, so the thread-pool executor
			// lets this task run alongside others; older versions run tasks in parallel by
			// default.
			if (Build.VERSION.SDK_INT < 11) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	};

	/**
	 * Called back by AddToAsyncTask. A full free-space flag shows only the space warning;
	 * otherwise the done and total counts are formatted into the completion message.
	 */
	public void addToComplete(int totalCount, int addToCount,
			boolean isFreeSpaceFull, int otherCount) {
		
		if (isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("", getResources().getString(
					R.string.not_enough_space));
		} else {
			Apptentive.engage(this, "transfer_completed");
			String sTitle = "";
			String sMsg = "";
			String sMsgFormat = getResources().getString(
					R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(
					R.string.upload_dialog_complete_msg_copied);
			sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);

			switch (FileManager.getAddToCase()) {
			default:
				break;
			}
		}

		unselectAllItems();
		closeAllPopupMenu();

		// Items were transferred to the other side, so that side's cached list is marked stale for
		// its next load.
		if (FilesUtil.nowSwitchID == 0)
			FilesUtil.isUpdateMobileFile = true;
		else
			FilesUtil.isUpdateNimbusFile = true;
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		// The current folder is refreshed through uploadCompleteUpdateList, which waits for media
		// scanning to finish first.
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	private void setShareList() {
		if (!checkUnselect()) {
			cancelDialogIndex = 3;
			showDialog(FileManager.DIALOG_PROGRESS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The URI list is static so downloadComplete and openShareAPP can add to and
					// read it later.
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();

					int size = mAdapter.getList().size();
					for (int i = 0; i < size; i++) {
						if (cancelDialogFlag)
							return;

						FileItem item = mAdapter.getList().get(i);
						if (item.getCheck().equals("1")
								&& item.getFolderPrivate().equals("0")) {
							// Is Nimbus?
							if (item.getLocation().equals("0")
									|| item.getLocation().equals("1")) {
								boolean isDIR = false;
								if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER)))
									isDIR = true;

								shareDownload.add(new CopyItem(isDIR, true, item
										.getPath()));
							} else {
								File selectFile = new File(item.getPath());
								UploadShareToUtil.mShareToUris
										.addAll(getSelectUri(selectFile));
							}
						}
					}

					// Nothing shareable gathered, from either side, ends the flow with a failure
					// toast.
					if (UploadShareToUtil.mShareToUris.size() < 1
							&& shareDownload.size() < 1) {
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					} else {
						// listShareClick_handler later checks FileManager.getDownloadList() to
						// decide whether a download step is needed before opening the chosen app.
						FileManager.Download(mContext, shareDownload);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						if (!cancelDialogFlag) {
							handler_ShowShareMenu.removeCallbacks(showShareMenu);
							handler_ShowShareMenu.postDelayed(showShareMenu, 0);
						} else
							removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			}).start();
		}
	}

	/**
	 * Walks a file or folder depth-first and returns one URI per readable, non-hidden file; hidden
	 * or unreadable folders are skipped with their contents. A folder holding b.jpg and .x yields
	 * just b.jpg's URI; once cancelDialogFlag is set, each call returns an empty list.
	 */
	private ArrayList<Uri> getSelectUri(File file) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (!cancelDialogFlag && file.canRead() && !file.isHidden()) {
			if (file.isDirectory()) {
				File[] sChildren = file.listFiles();
				for (int i = 0; i < sChildren.length; i++) {
					uris.addAll(getSelectUri(sChildren[i]));
				}
			} else {
				uris.add(Uri.fromFile(file));
			}
		}
		return uris;
	}

	private Runnable showShareFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.upload_share_item_fail));
		}
	};

	private Runnable showShareMenu = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_SHARE);
		}
	};

	/**
	 * Called after the share download: files placed in the share cache folder are added to the
	 * URIs gathered from local items before the app is opened.
	 */
	public void downloadComplete() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath().toString() + "/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil
				.getSelectUri(file));
		isRunDialog = false;
		if (UploadShareToUtil.mShareToUris.size() < 1) {
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		} else {
			handler_ShowShareMenu.removeCallbacks(openShareAPP);
			handler_ShowShareMenu.postDelayed(openShareAPP, 0);
		}
	}

	/**
	 * Called when the share download is abandoned; clears selection and closes the bars.
	 */
	public void cancelDownload() {
		isRunDialog = false;
		unselectAllItems();
		closeAllPopupMenu();
	}

	private Runnable openShareAPP = new Runnable() {
		public void run() {
			// ACTION_SEND carries one item, so only the first URI goes in EXTRA_STREAM; any other
			// action gets the whole list.
			if (mShareItem.mAppIntent.getAction().equals(
					"android.intent.action.SEND")) {
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM,
						UploadShareToUtil.mShareToUris.get(0));
			} else {
				mShareItem.mAppIntent.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}

			// Started for a result so onActivityResult can clear the selection when the user comes
			// back.
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}
	};

	private ListView listShare;
	private ShareMenuItem mShareItem;

	private Dialog createDialog_Share() {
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

	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);
			// The last entry titled as the copy action runs setCopyList instead of opening an app.
			if (position == mShareToMenu.size() - 1
					&& mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyList();
			} else {
				// Download from nimbus

				if (FileManager.getDownloadList().size() > 0) {
					handler_ShowShareMenu.removeCallbacks(downloadFiles);
					handler_ShowShareMenu.postDelayed(downloadFiles, 0);
				} else {
					handler_ShowShareMenu.removeCallbacks(openShareAPP);
					handler_ShowShareMenu.postDelayed(openShareAPP, 0);
				}
			}
		}
	};

	private Runnable downloadFiles = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			// The share cache folder is deleted and recreated so files from an earlier share are
			// not sent again; without writable external storage only a toast is shown.
			if (FileManager.mExternalStorageWriteable) {
				FileManager.deleteFolder(new File(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share"));
				FileManager
						.createFolder(new File(Environment
								.getExternalStorageDirectory().getPath()
								.toString()
								+ "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share");
				// Reports back through downloadComplete or cancelDownload; mNowDialog is kept for
				// onResume.
				isRunDialog = true;
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext,
						FileManager.getDownloadList());
				mNowDialog = downloadTask.getDialog();
				if (Build.VERSION.SDK_INT < 11) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			} else
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.download_insertsdcard));
		}
	};

	private void setCopyList() {
		if (!checkUnselect()) {
			// Index 4 lets cancelling the progress dialog stop this loop.
			cancelDialogIndex = 4;
			showDialog(FileManager.DIALOG_PROGRESS);

			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					int size = mAdapter.getList().size();
					for (int i = 0; i < size; i++) {
						if (cancelDialogFlag)
							return;

						FileItem item = mAdapter.getList().get(i);
						if (item.getCheck().equals("1")
								&& item.getFolderPrivate().equals("0")) {
							boolean isDIR = false;
							boolean isNimbus = false;
							if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER)))
								isDIR = true;
							if (item.getLocation().equals("0")
									|| item.getLocation().equals("1"))
								isNimbus = true;
							copyList.add(new CopyItem(isDIR, isNimbus, item
									.getPath()));
						}
					}
					// Records the checked items as the copy source; pasting them happens later
					// through setPasteHere and CopyAsyncTask.
					FileManager.Copy(mContext, copyList, false, 0);
					if (!cancelDialogFlag) {
						handler_CopyComplete.removeCallbacks(copyComplete);
						handler_CopyComplete.postDelayed(copyComplete, 0);
					} else
						removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}).start();
		}
	}

	private Runnable copyComplete = new Runnable() {
		public void run() {
			unselectAllItems();
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			// The toast reports how many paths FileManager now holds for pasting.
			String strTotal = String.format(getString(R.string.upload_copy_item_counts),
					FileManager.getCopyPathSize());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(0xff227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// Chooses between deleting every checked row and deleting the long-pressed entry,
				// as set by setDeleteList or setDeleteItem.
				if (isUploadDelete)
					deleteList();
				else
					deleteItem();
				txtOK.setBackgroundColor(0xff227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}
	};

	/**
	 * Posted after FileManager.Delete has been given the list; swaps the progress dialog for
	 * DeleteAsyncTask's own dialog, and the task reports back through deleteComplete.
	 */
	private Runnable deleteStart = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			isRunDialog = true;
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext,
					FileManager.getDeleteList());
			mNowDialog = deleteTask.getDialog();
			if (Build.VERSION.SDK_INT < 11) {
				deleteTask.execute();
			} else {
				deleteTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	};

	/**
	 * Called back by DeleteAsyncTask with done and total counts, then refreshes the folder once
	 * media scanning has settled.
	 */
	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";
		String sMsg = "";
		String sMsgFormat = getResources().getString(
				R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(
				R.string.upload_dialog_complete_msg_deleted);
		sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	private Runnable uploadCompleteUpdateList = new Runnable() {
		public void run() {
			// Polls every 1000 ms until no media scan is counted, then resets a negative count to
			// 0 and reloads the folder.
			if (MediaScannerUtil.nowScanCount < 1) {
				MediaScannerUtil.nowScanCount = 0;
				refreshNowFolder();
			} else {
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Reloads the current folder of the shown side without a progress dialog.
	 */
	private void refreshNowFolder() {
		listFiles.setSelection(0);
		if (FilesUtil.nowSwitchID == 0) {
			FilesUtil.isUpdateNimbusFile = true;
			getNimbusFiles(FilesUtil.nowNimbusPath, false);
		} else {
			FilesUtil.isUpdateMobileFile = true;
			getMobileFiles(FilesUtil.nowMobilePath, false);
		}
		setSwitchChange();
	}

	private Dialog createDialog_Delete() {
		localyticsSession.tagScreen("Delete Prompt");

		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	/**
	 * Opens the player for the song already playing; the guard prevents a second launch until
	 * onResume clears it.
	 */
	private void gotoAudioPlayScreen() {
		if (!isGotoPlaying) {
			localyticsSession.tagScreen("Individual Song");
			isGotoPlaying = true;
			MusicUtil.gotoPlayScreen(mContext, false, 0, null);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	}

	public void setSwitchChange() {
		// The files-summary timer is restarted on the remote side and only stopped on the local
		// side; the switch backgrounds mark the active side.
		if (FilesUtil.nowSwitchID == 0) {
			LocalyticsConstants.FILES_SUMMARY_VALUE.stopTimer();
			LocalyticsConstants.FILES_SUMMARY_VALUE.startTimer();
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch_gray);
		} else {
			LocalyticsConstants.FILES_SUMMARY_VALUE.stopTimer();
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch_gray);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch);
		}
	}

	private void sendLocalyticsChangedLocation() {
		if (FilesUtil.nowSwitchID == 0) {
			localyticsSession.tagScreen("Files Folder View (Remote)");
		} else {
			localyticsSession.tagScreen("Files Folder View (Local)");
		}
	}

	/**
	 * Switches to the remote side only from the local side, and not while a launch or load is
	 * running.
	 */
	private void changeToNimbus() {
		if (isGotoPlaying || FilesUtil.nowSwitchID != 1)
			return;

		if (FilesUtil.nowSwitchID == 1 && !checkFullLoading())
			return;

		if (!isUpdateNow) {
			// The old side's loader is stopped before the id changes, because closeGetFileThread
			// acts on the thread of the current id.
			closeGetFileThread(false);

			FilesUtil.nowSwitchID = 0;
			sendLocalyticsChangedLocation();
			txtEmpty.setText("");
			mAdapter.setList(new ArrayList<FileItem>());
			mAdapter.notifyDataSetChanged();
			// With isAutoChange false, a disconnected device is not swapped for the local side;
			// updateFiles then shows the "not found" text.
			getFileList(false);
		}
	}

	private void changeToMobile() {
		if (isGotoPlaying || FilesUtil.nowSwitchID != 0)
			return;

		if (FilesUtil.nowSwitchID == 0 && !checkFullLoading())
			return;

		if (!isUpdateNow) {
			closeGetFileThread(false);

			FilesUtil.nowSwitchID = 1;
			sendLocalyticsChangedLocation();
			txtEmpty.setText("");
			mAdapter.setList(new ArrayList<FileItem>());
			mAdapter.notifyDataSetChanged();
			getFileList(false);
		}
	}

	/**
	 * Returns false and shows a wait toast while a folder is still loading.
	 */
	private boolean checkFullLoading() {
		boolean bResult = true;
		if (isUpdateNow) {
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.public_wait_full_loading));
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Starts loading the shown side's current folder; with isAutoChange, used from onResume, a
	 * disconnected remote device makes the local side the shown side.
	 */
	private void getFileList(boolean isAutoChange) {
		if (isUpdateNow)
			return;

		listFiles.setSelection(0);
		mAdapter.setPause(false);
		if (isAutoChange) {
			if (!NimbusAPI.mNimbusConnectFlag)
				FilesUtil.nowSwitchID = 1;
		}
		// Remote side without a connection skips fetching and just redraws the cached list.
		if (FilesUtil.nowSwitchID == 0) {
			if (NimbusAPI.mNimbusConnectFlag)
				getNimbusFiles(FilesUtil.nowNimbusPath, true);
			else
				updateFiles();
		} else {
			getMobileFiles(FilesUtil.nowMobilePath, true);
		}
		setSwitchChange();
	}

	/**
	 * Sets the current side's pause flag back to running; the loader notices within its one-second
	 * sleep.
	 */
	private void resumeGetFileThread() {
		if (FilesUtil.nowSwitchID == 0) {
			if (!td_getNimbusFile_Run)
				td_getNimbusFile_Run = true;
		} else {
			if (!td_getMobileFile_Run)
				td_getMobileFile_Run = true;
		}
		mAdapter.setPause(false);
	}

	/**
	 * Pauses the current side's loader; with isPause the adapter is paused too, as in onPause and
	 * the player launches.
	 */
	private void stopGetFileThread(boolean isPause) {
		if (FilesUtil.nowSwitchID == 0) {
			if (td_getNimbusFile_Run)
				td_getNimbusFile_Run = false;
		} else {
			if (td_getMobileFile_Run)
				td_getMobileFile_Run = false;
		}
		if (isPause) {
			mAdapter.setPause(true);
		}
	}

	/**
	 * Pauses, then interrupts the current side's loader, which ends at its next isInterrupted
	 * check or during its sleep, and cancels the adapter's pending tasks.
	 */
	private void closeGetFileThread(boolean isPause) {
		stopGetFileThread(isPause);
		if (FilesUtil.nowSwitchID == 0) {
			if (td_getNimbusFile != null && td_getNimbusFile.isAlive())
				td_getNimbusFile.interrupt();
		} else {
			if (td_getMobileFile != null && td_getMobileFile.isAlive())
				td_getMobileFile.interrupt();
		}
		mAdapter.cancelTask();
	}

	/**
	 * Loads a remote folder when its list is marked stale; otherwise only redraws the cached list
	 * through updateFiles.
	 */
	private void getNimbusFiles(final String nowPath, boolean isShowProgress) {
		if (FilesUtil.isUpdateNimbusFile) {
			// Any loader still running for this side is stopped first so two threads never fill
			// the shared lists for different folders.
			closeGetFileThread(false);

			if (isShowProgress) {
				cancelDialogIndex = 0;
				showDialog(FileManager.DIALOG_PROGRESS);
			}

			isUpdateNow = true;
			// The static total list is emptied before paging begins; each page is appended by
			// updateTotalFile.
			FilesUtil.mTotalNimbusFile.clear();

			FilesUtil.nowNimbusPath = nowPath;
			txtEmpty.setText("");

			td_getNimbusFile = new Thread(new Runnable() {
				@Override
				public void run() {
					nowPage = 0;
					td_getNimbusFile_Run = true;
					filePartialList.clear();
					while (true) {
						if (Thread.currentThread().isInterrupted())
							break;

						// A page is fetched only while running and after the previous page was
						// consumed (isTotalFileUpdate); otherwise the thread sleeps one second.
						if (td_getNimbusFile_Run && isTotalFileUpdate) {
							filePartialList.clear();

							Log.i(TAG, "getNimbusPageFile-->Start : "
									+ FileManager.dateFormat
											.format(new Date()));
							// filePartialList is replaced under the lock, so updateTotalFile never
							// appends a half-assigned list. A loader interrupted during the fetch
							// (another folder was opened) keeps its page out of the shared list.
							ArrayList<FileItem> pageList = NimbusAPI.getFilesPageList(
									mContext, nowPath, nowPage);
							reentrantLock.lock();
							if (!Thread.currentThread().isInterrupted())
								filePartialList = pageList;
							reentrantLock.unlock();
							Log.i(TAG, "getNimbusPageFile-->Stop : "
									+ FileManager.dateFormat
											.format(new Date()));

							if (Thread.currentThread().isInterrupted())
								break;

							// A full page of 100 means more may follow, so sorting waits; a
							// shorter page is the last, so the full list gets sorted. With 250
							// entries, pages of 100 and 100 arrive unsorted and the page of 50
							// triggers the sort.
							if (filePartialList.size() == 100)
								runSorting = false;
							else
								runSorting = true;

							isTotalFileUpdate = false;
							handler_UpdateTotalFileList.postDelayed(
									updateTotalFile, 0);
							nowPage++;
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								break;
							}
						}

						// The loop ends after a page shorter than 100 or after 100000 pages; while
						// a full page waits to be consumed, its size stays 100, so the loop keeps
						// waiting.
						if (filePartialList.size() != 100
								|| nowPage >= 100000) {
							isUpdateNow = false;
							FilesUtil.isUpdateNimbusFile = false;
							break;
						}
					}
				}
			});
			td_getNimbusFile.start();
		} else
			updateFiles();
	}

	/**
	 * Loads a local folder when its list is marked stale; otherwise only redraws the cached list.
	 */
	private void getMobileFiles(final String nowPath, boolean isShowProgress) {
		if (FilesUtil.isUpdateMobileFile) {
			closeGetFileThread(false);

			if (isShowProgress) {
				cancelDialogIndex = 0;
				showDialog(FileManager.DIALOG_PROGRESS);
			}

			isUpdateNow = true;
			FilesUtil.mTotalMobileFile.clear();
			FilesUtil.nowMobilePath = nowPath;
			txtEmpty.setText("");
			td_getMobileFile = new Thread(new Runnable() {
				boolean isExistExSDCard = false;

				@Override
				public void run() {
					nowPage = 0;
					td_getMobileFile_Run = true;
					filePartialList.clear();

					// listFiles returns null for an unreadable or missing folder; the loader then
					// skips straight to the final empty update.
					File[] files = new File(nowPath).listFiles();
					if (files != null) {
						// Entries are read from last to first; names starting with "." and
						// unreadable files are left out.
						int i = files.length - 1;
						while (i >= 0) {
							if (Thread.currentThread().isInterrupted())
								return;

							if (td_getMobileFile_Run && isTotalFileUpdate) {
								isUpdateListOnce = true;
								File f = files[i];
								i--;
								if (f.getName().indexOf(".") != 0) {
									if (f.canRead()) {
										String fileName = f.getName();
										String fileDate = String.valueOf(f
												.lastModified());
										String fileType = FileManager
												.getFileType(f);
										String fileSize = String.valueOf(f
												.length());
										String fileFolderPrivate = FileManager
												.getFilePrivate(f);
										String filePath = f.getAbsolutePath();
										String fileLocation = FileManager
												.getFileLocation(filePath);
										String fileSection = FileManager
												.getSection(f);
										String filePrivate = FileManager
												.getFilePrivate(f);
										reentrantLock.lock();
										filePartialList.add(new FileItem("0",
												fileLocation, fileSection,
												fileFolderPrivate, fileName,
												filePath, fileType, fileSize,
												fileDate, filePrivate));
										reentrantLock.unlock();

										// Every 100 gathered entries are handed over;
										// updateTotalFile clears the list after appending, so the
										// next batch starts empty.
										if (filePartialList.size() >= 100) {
											Log.i(TAG, "getFilePageList-100-->Index : "
															+ FilesUtil.mTotalMobileFile.size());
											runSorting = false;
											isTotalFileUpdate = false;
											handler_UpdateTotalFileList
													.postDelayed(updateTotalFile,
															0);
										}
									}
								}
							} else {
								// While the loader is paused or waiting, one extra update is
								// posted so the entries gathered so far reach the list.
								// isUpdateListOnce limits this to once per waiting stretch.
								if (isUpdateListOnce) {
									isUpdateListOnce = false;
									handler_UpdateTotalFileList.postDelayed(
											updateTotalFile, 0);
								}

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;
								}
							}
						}
					}

					// In the home folder, the external storage roots reported by FileManager are
					// added as folder rows unless a row of the same name is already listed; a path
					// of "/" means that storage is absent.
					if (nowPath.equals(FilesUtil.mobileHomePath)) {
						FileManager.getAndroidStoragePath();
						reentrantLock.lock();
						if (!FileManager.ANDROID_EXTERNAL_PATH.equals("/")) {
							File exFolder = new File(
									FileManager.ANDROID_EXTERNAL_PATH);
							String sFolderName = exFolder.getName();
							// From API 19 a storage root named after the app package is shown as
							// "ex_sdcard" (or "ex_sdcard2" below).
							if (exFolder.getName().equals("com.valtalix.scotti") && (Build.VERSION.SDK_INT >= 19)) {
								sFolderName = "ex_sdcard";
							}
							isExistExSDCard = false;
							for (int i = 0; i < filePartialList.size(); i++) {
								if (sFolderName.equals(filePartialList.get(i)
										.getName())) {
									isExistExSDCard = true;
								}
							}

							if (!isExistExSDCard)
								filePartialList
										.add(new FileItem(
												"0",
												"3",
												"1",
												"0",
												sFolderName,
												FileManager.ANDROID_EXTERNAL_PATH,
												"0",
												"0",
												String.valueOf(exFolder
														.lastModified()), "0"));
						}

						if (!FileManager.ANDROID_EXTERNAL_PATH2.equals("/")) {
							File exFolder = new File(
									FileManager.ANDROID_EXTERNAL_PATH2);
							String sFolderName = exFolder.getName();
							if (exFolder.getName().equals("com.valtalix.scotti") && (Build.VERSION.SDK_INT >= 19)) {
								sFolderName = "ex_sdcard2";
							}
							isExistExSDCard = false;
							for (int i = 0; i < filePartialList.size(); i++) {
								if (sFolderName.equals(filePartialList.get(i)
										.getName())) {
									isExistExSDCard = true;
								}
							}
							
							if (!isExistExSDCard)
								filePartialList
										.add(new FileItem(
												"0",
												"3",
												"1",
												"0",
												sFolderName,
												FileManager.ANDROID_EXTERNAL_PATH2,
												"0",
												"0",
												String.valueOf(exFolder
														.lastModified()), "0"));
						}
						reentrantLock.unlock();
					}

					// The final batch is sorted, posted, and the folder marked loaded.
					runSorting = true;
					isTotalFileUpdate = false;
					handler_UpdateTotalFileList.postDelayed(updateTotalFile, 0);
					isUpdateNow = false;

					FilesUtil.isUpdateMobileFile = false;
				}
			});
			td_getMobileFile.start();
		} else
			updateFiles();
	}

	/**
	 * Runs on the main thread: appends the latest batch to the shown side's total list, reopens
	 * the handshake and redraws. The remote batch is not cleared here because the next fetch
	 * replaces it.
	 */
	private Runnable updateTotalFile = new Runnable() {
		public void run() {
			reentrantLock.lock();
			if (FilesUtil.nowSwitchID == 0)
				FilesUtil.mTotalNimbusFile.addAll(filePartialList);
			else {
				FilesUtil.mTotalMobileFile.addAll(filePartialList);
				filePartialList.clear();
			}
			reentrantLock.unlock();
			isTotalFileUpdate = true;
			updateFiles();
		}
	};

	/**
	 * Counts rows whose check value is "1"; used to keep the selection count right after a redraw.
	 */
	private int calculateCheckItems(ArrayList<FileItem> list) {
		int size = list.size();
		FileItem item;
		int count = 0;
		for (int i = 0; i < size; i++) {
			item = list.get(i);
			if (item.getCheck().equals("1"))
				count++;
		}
		return count;
	}

	/**
	 * Sorts when requested, derives the parent path and title from the current path, and hands the
	 * side's total list to the adapter.
	 */
	private void updateFiles() {
		if (FilesUtil.nowSwitchID == 0) {
			if (runSorting)
				FilesUtil.mTotalNimbusFile = SortArrayList.fileItemSortBy(
						FilesUtil.mTotalNimbusFile, sortAscending, sortBy);
			// At home, parentPath "" tells gotoBack to leave the activity.
			if (FilesUtil.nowNimbusPath.equals(FilesUtil.nimbusHomePath)) {
				FilesUtil.parentPath = "";
				mFolderName = getString(R.string.home_files);
			} else {
				// Parent is the path up to the last "/": "/storage/Music" gives "/storage"; a
				// top-level path such as "/sdcard" gives "/".
				if (FilesUtil.nowNimbusPath.lastIndexOf("/") == 0) {
					FilesUtil.parentPath = "/";
				} else if (FilesUtil.nowNimbusPath.lastIndexOf("/") > 0) {
					FilesUtil.parentPath = FilesUtil.nowNimbusPath.substring(0,
							FilesUtil.nowNimbusPath.lastIndexOf("/"));
				}
				if (FilesUtil.nowNimbusPath.equals("/storage")) {
					mFolderName = "Media Drive";
				} else if (FilesUtil.nowNimbusPath.equals("/sdcard")) {
					mFolderName = "Media Drive Card";
				} else {
					if (FilesUtil.nowNimbusPath.lastIndexOf("/") >= 0) {
						// The title is the text after the last "/": "/storage/Music" gives
						// "Music".
						mFolderName = FilesUtil.nowNimbusPath.substring(
								FilesUtil.nowNimbusPath.lastIndexOf("/") + 1,
								FilesUtil.nowNimbusPath.length());
					}
				}
			}
			// If the device's first home lists exactly one entry, "/storage" becomes the device home
			// and is loaded instead, once. isGetSecondFolder keeps the empty text blank during that hop.
			if (FilesUtil.nowNimbusPath.equals(FilesUtil.nimbusHomePath)
					&& !FilesUtil.nimbusHomePath.equals("/storage")
					&& FilesUtil.mTotalNimbusFile.size() == 1) {
				FilesUtil.nimbusHomePath = "/storage";
				FilesUtil.isUpdateNimbusFile = true;
				getNimbusFiles(FilesUtil.nimbusHomePath, true);
				isGetSecondFolder = true;
			} else {
				// At home, entries named "storage" and "sdcard" are shown under display names,
				// then the list is sorted again because the names changed.
				if (FilesUtil.nowNimbusPath.equals(FilesUtil.nimbusHomePath)) {
					FileItem item;
					for (int i = 0; i < FilesUtil.mTotalNimbusFile.size(); i++) {
						item = FilesUtil.mTotalNimbusFile.get(i);
						if (item.getName().equals("storage"))
							item.setName("Media Drive");
						else if (item.getName().equals("sdcard"))
							item.setName("Media Drive Card");
					}
					FilesUtil.mTotalNimbusFile = SortArrayList.fileItemSortBy(
							FilesUtil.mTotalNimbusFile, sortAscending, sortBy);
				}
				isGetSecondFolder = false;

				txtTitle.setText(mFolderName);
				mAdapter.setList(FilesUtil.mTotalNimbusFile);
				mAdapter.notifyDataSetChanged();
				// The count follows the rows actually shown, so checks carried in the cached list
				// stay in step with the selection bar.
				uploadSelectCount = calculateCheckItems(FilesUtil.mTotalNimbusFile);
			}

		} else {
			if (runSorting)
				FilesUtil.mTotalMobileFile = SortArrayList.fileItemSortBy(
						FilesUtil.mTotalMobileFile, sortAscending, sortBy);
			if (FilesUtil.nowMobilePath.equals(FilesUtil.mobileHomePath)) {
				FilesUtil.parentPath = "";
				mFolderName = getString(R.string.home_files);
			} else {
				if (FilesUtil.nowMobilePath.lastIndexOf("/") == 0) {
					FilesUtil.parentPath = "/";
				} else if (FilesUtil.nowMobilePath.lastIndexOf("/") > 0) {
					FilesUtil.parentPath = FilesUtil.nowMobilePath.substring(0,
							FilesUtil.nowMobilePath.lastIndexOf("/"));
					// When the parent equals the folder that holds ANDROID_EXTERNAL_PATH, back
					// goes to the local home, where that storage root was listed; e.g. with the
					// storage at /a/b/card, parent "/a/b" becomes the home path.
					if (FilesUtil.parentPath.equals(FileManager.ANDROID_EXTERNAL_PATH.substring(0,
							FileManager.ANDROID_EXTERNAL_PATH.lastIndexOf("/"))))
						FilesUtil.parentPath = FilesUtil.mobileHomePath;
				}

				if (FilesUtil.nowMobilePath.lastIndexOf("/") >= 0)
					mFolderName = FilesUtil.nowMobilePath.substring(
							FilesUtil.nowMobilePath.lastIndexOf("/") + 1,
							FilesUtil.nowMobilePath.length());
			}

			// On API 19+ the storage root named after the app package is titled "ex_sdcard",
			// matching its row name in the home listing.
			if (FilesUtil.nowMobilePath.equals(FileManager.ANDROID_EXTERNAL_PATH)
					&& mFolderName.equals("com.valtalix.scotti") && (Build.VERSION.SDK_INT >= 19)) {
				txtTitle.setText("ex_sdcard");
			} else {
				txtTitle.setText(mFolderName);
			}
			mAdapter.setList(FilesUtil.mTotalMobileFile);
			mAdapter.notifyDataSetChanged();
			uploadSelectCount = calculateCheckItems(FilesUtil.mTotalMobileFile);
		}
		// The empty-list text is blank during the "/storage" redirect, says the device is not
		// found when the remote side is shown without a connection, and says the folder is empty
		// otherwise.
		isFirstRun = false;
		if (isGetSecondFolder)
			txtEmpty.setText("");
		else if (((FilesUtil.nowSwitchID == 0) && (!NimbusAPI.mNimbusConnectFlag))) {
			txtEmpty.setText(R.string.public_scotti_is_not_found);
			txtEmpty.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else {
			txtEmpty.setText(R.string.public_empty);
			txtEmpty.setGravity(Gravity.CENTER);
		}

		// While a player launch is pending, its runnable removes the progress dialog instead.
		if (!isGotoPlaying)
			removeDialog(FileManager.DIALOG_PROGRESS);
	}

	/**
	 * Detects the end of a fling from scroll callbacks so the adapter can resume work it skips
	 * while flinging.
	 */
	private AbsListView.OnScrollListener OnScroll_Listener = new AbsListView.OnScrollListener() {
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private int onScrollStopCnt = 0;
		private int onScrollStopCancelCnt = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i(TAG, "*** onSCROLL ***");

			// Because onScrollCnt is reset to 1 whenever the list moved, scrollSpeed equals the
			// rows moved since the last callback and is 0 on callbacks without movement; e.g.
			// first visible row 40 then 43 gives 3.
			int scrollCnt = firstVisibleItem - OLD_firstVisibleItem;
			scrollCnt = Math.abs(scrollCnt);
			if (scrollCnt == 0)
				onScrollCnt++;
			else
				onScrollCnt = 1;

			int scrollSpeed = scrollCnt / onScrollCnt;
			Log.i(TAG, "scrollSpeed --> " + scrollSpeed);
			OLD_firstVisibleItem = firstVisibleItem;

			if ((scrollSpeed <= 1) && isFling) {
				if (scrollSpeed <= 0) {
					// During a fling, more than ANDROID_SCROLL_STOP_CNT callbacks without movement
					// end the fling state in the adapter.
					if (onScrollStopCnt++ > FileManager.ANDROID_SCROLL_STOP_CNT) {
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(false);
					}
				} else if (scrollSpeed <= 1) {
					if (onScrollStopCancelCnt++ > 1)
						onScrollStopCnt = 0;
				}
			} else if (scrollSpeed >= 2) {
				// Fast movement of two or more rows restarts the stop count.
				onScrollStopCnt = 0;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				Log.i(TAG, "*** SCROLL_STATE_IDLE ***");

				// Idle ends both the touch-scroll and fling states; a touch scroll sets the scroll
				// flag, a fling sets the fling flag.
				mAdapter.setScrollFlag(false);

				isFling = false;
				mAdapter.setFlingFlag(false);
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				Log.i(TAG, "*** SCROLL_STATE_TOUCH_SCROLL ***");

				mAdapter.setScrollFlag(true);
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				Log.i(TAG, "*** SCROLL_STATE_FLING ***");

				isFling = true;
				mAdapter.setFlingFlag(true);
				break;

			default:
				break;
			}

		}
	};

	private AdapterView.OnItemClickListener OnItemClick_Listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Position 0 is the search header; the size check makes position - 1 a valid adapter
			// index.
			if (position > 0
					&& mAdapter.getList().size() >= position) {
				position = position - 1; // For List Header
				if ((popupWindowUploadTop != null && popupWindowUploadTop
						.isShowing())
						|| (popupWindowUploadBottom != null && popupWindowUploadBottom
								.isShowing())) {
					FileItem item = mAdapter.getList().get(position);
					// In selection mode a tap toggles the row's check; private rows only get a
					// cannot-be-read toast.
					if (item.getFolderPrivate().equals("0")) {
						if (item.getCheck().equals("1")) {
							mAdapter.setCheckFlag(position, "0");
							uploadSelectCount--;
						} else {
							// The Contacts folder can only be selected after admin login
							if (item.getPath().equals("/storage/Contacts")&&!NimbusAPI.mNimbusAdminLoginFlag) {
								ToastMessage.showTost(mContext, getLayoutInflater(),
										getString(R.string.allfiles_need_admin_login));
								
							} else {
								mAdapter.setCheckFlag(position, "1");
								uploadSelectCount++;
							}

						}

						if (uploadSelectCount == 0)
							txtUploadCount.setText(R.string.upload_top_bar_selectitems);
						else {
							// The multi-select screen is tagged when the count reaches two.
							if (uploadSelectCount == 2)
								localyticsSession.tagScreen("Select Multiple (Files)");

							String strTotal = mContext
									.getString(R.string.upload_top_bar_selected_file_counts);
							txtUploadCount.setText(String.format(strTotal,
									uploadSelectCount,
									getString(R.string.allfiles_files_l)));
						}
					} else {
						String strTotal = mContext
								.getString(R.string.public_cannot_be_read);
						ToastMessage.showTost(mContext,
								getLayoutInflater(),
								String.format(strTotal, item.getName()));
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// Outside selection mode the tap opens the entry through gotoPlayerScreen.
					selectFile = mAdapter.getList().get(position);
					gotoPlayerScreen();
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener OnItemLongClick_Listener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			boolean isConsumed = true;
			if (position > 0
					&& mAdapter.getList().size() >= position) {
				if ((popupWindowUploadTop != null && popupWindowUploadTop
						.isShowing())
						|| (popupWindowUploadBottom != null && popupWindowUploadBottom
								.isShowing())) {
					// In selection mode a long press is left unconsumed and no menu is shown.
					isConsumed = false;
				} else {
					position = position - 1; // For List Header
					selectFilePos = position;
					selectFile = mAdapter.getList().get(position);
					// The Contacts folder can only be opened after admin login
					if (selectFile.getPath().equals("/storage/Contacts")&&!NimbusAPI.mNimbusAdminLoginFlag) {
						ToastMessage.showTost(mContext, getLayoutInflater(),
								getString(R.string.allfiles_need_admin_login));
					} else {
						showLongPressMenu();
					}
				}
			}

			return isConsumed;
		}
	};

	/**
	 * Hides the keyboard opened from the search box.
	 */
	private void closeSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
	}

	private void gotoSearchResult() {
		if ((popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
				|| (popupWindowUploadBottom != null && popupWindowUploadBottom
						.isShowing())) {
			closeAllPopupMenu();
		} else {
			// An empty query only shows a hint toast.
			if (editSearch.getText().toString() == null
					|| editSearch.getText().toString().equals("")) {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.search_key_hint));
			} else {
				localyticsSession.tagScreen("Files - Search");

				closeSoftKeyBoard();

				Intent intent = new Intent();
				intent.setClass(mContext, SearchResult.class);
				intent.putExtra("search_key", editSearch.getText().toString());
				// The static SearchUtil fields set the scope for the search screen: remote side
				// searches the device only, local side searches both.
				if (FilesUtil.nowSwitchID == 0) {
					localyticsSession.tagScreen("All Search - Remote");
					intent.putExtra("search_location", "NIMBUS");
					SearchUtil.SEARCH_INDEX = SearchUtil.SEARCH_ALLFILES;
					SearchUtil.SEARCH_LOCATION = SearchUtil.SEARCH_SCOTTIONLY;
					SearchUtil.isScottiContent = true; // Scotti Content
				} else {
					localyticsSession.tagScreen("All Search - Local");
					intent.putExtra("search_location", "MOBILE");
					SearchUtil.SEARCH_INDEX = SearchUtil.SEARCH_ALLFILES;
					SearchUtil.SEARCH_LOCATION = SearchUtil.SEARCH_BOTH;
					SearchUtil.isScottiContent = false; // Not Scotti Content
				}
				// Search List Target Switch Button
				intent.putExtra("search_switch", false);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		}
	}

	/**
	 * Folders get the folder menu, photos and audio the media menu, videos go straight to the
	 * open-with choice, other types get the other menu; private entries only show a toast.
	 */
	private void showLongPressMenu() {
		if (selectFile.getFolderPrivate().equals("0")) {
			// Show Folder LongPressMenu
			if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER)))
				showLongPressMenu_Folder();
			else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))
					|| selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO)))
				showLongPressMenu_Media();
			else if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_VIDEO))) {
				gotoOpenStreaming(selectFile);
			}
			else
				showLongPressMenu_Other();
		} else {
			String strTotal = mContext.getString(R.string.public_cannot_be_read);
			ToastMessage.showTost(mContext, getLayoutInflater(),
					String.format(strTotal, selectFile.getName()));
		}
	}

	private void showLongPressMenu_Folder() {
		View popupView = LayoutInflater.from(mContext).inflate(
				R.layout.files_menu_long_press_folder, null);

		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);
		txtPaste = (TextView) popupView.findViewById(R.id.txt_Paste);

		txtOpen.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		// Paste into the pressed folder is enabled when FileManager.checkPaste accepts it, it is
		// not the home folder and it is not private.
		if (FilesUtil.nowSwitchID == 0) {
			if (FileManager.checkPaste(true, selectFile.getPath())
					&& !selectFile.getPath().equals(FilesUtil.nimbusHomePath)
					&& Integer.valueOf(selectFile.getFolderPrivate()) == 0) {
				txtPaste.setTextColor(Color.WHITE);
				txtPaste.setOnClickListener(OnClick_Listener);
			} else
				txtPaste.setTextColor(Color.GRAY);
		} else {
			if (FileManager.checkPaste(false, selectFile.getPath())
					&& !selectFile.getPath().equals(FilesUtil.mobileHomePath)
					&& Integer.valueOf(selectFile.getFolderPrivate()) == 0) {
				txtPaste.setTextColor(Color.WHITE);
				txtPaste.setOnClickListener(OnClick_Listener);
			} else
				txtPaste.setTextColor(Color.GRAY);
		}

		popupView.measure(0, 0);
		popupWindowLongPressMenu_Folder = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu_Folder.showAtLocation(popupView,
				Gravity.CENTER, 0, 0);
	}

	private void showLongPressMenu_Media() {
		View popupView = LayoutInflater.from(mContext).inflate(
				R.layout.files_menu_long_press_media, null);

		txtPlay = (TextView) popupView.findViewById(R.id.txt_Play);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtPlay.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		popupView.measure(0, 0);
		popupWindowLongPressMenu_Media = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu_Media.showAtLocation(popupView,
				Gravity.CENTER, 0, 0);
	}

	private void showLongPressMenu_Other() {
		View popupView = LayoutInflater.from(mContext).inflate(
				R.layout.files_menu_long_press_other, null);

		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtOpen.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		popupView.measure(0, 0);
		popupWindowLongPressMenu_Other = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindowLongPressMenu_Other.showAtLocation(popupView,
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Turns a long-press Transfer into selection mode with just that row checked. The menu that
	 * called it is only reachable outside selection mode, so showUploadMenu opens the bars and
	 * creates txtUploadCount before it is written here.
	 */
	private void setTransferItem() {
		showUploadMenu();
		unselectAllItems();
		mAdapter.setCheckFlag(selectFilePos, "1");
		uploadSelectCount++;
		String strTotal = mContext
				.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount,
				getString(R.string.allfiles_files_l)));
	}

	/**
	 * Deletes the long-pressed entry after confirmation in the delete dialog.
	 */
	private void setDeleteItem() {
		isUploadDelete = false;
		showDialog(FileManager.DIALOG_DELETE);
	}

	/**
	 * Deletes every checked row after confirmation, if any row is checked.
	 */
	private void setDeleteList() {
		if (!checkUnselect()) {
			isUploadDelete = true;
			showDialog(FileManager.DIALOG_DELETE);
		}
	}

	private void deleteList() {
		// Index 5 lets cancelling stop the loop before FileManager.Delete is called.
		cancelDialogIndex = 5;
		showDialog(FileManager.DIALOG_PROGRESS);

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				int size = mAdapter.getList().size();
				for (int i = 0; i < size; i++) {
					if (cancelDialogFlag)
						return;

					FileItem item = mAdapter.getList().get(i);
					if (item.getCheck().equals("1")
							&& item.getFolderPrivate().equals("0")) {
						boolean isDIR = false;
						boolean isNimbus = false;
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER)))
							isDIR = true;
						if (item.getLocation().equals("0")
								|| item.getLocation().equals("1"))
							isNimbus = true;
						deleteList.add(new CopyItem(isDIR, isNimbus, item
								.getPath()));
					}
				}
				FileManager.Delete(mContext, deleteList, 0, 0);
				if (!cancelDialogFlag) {
					handler_DeleteStart.removeCallbacks(deleteStart);
					handler_DeleteStart.postDelayed(deleteStart, 0);
				} else
					removeDialog(FileManager.DIALOG_PROGRESS);
			}
		}).start();
	}

	private void deleteItem() {
		// Index 0 makes this progress dialog non-cancelable after the first run, and the thread
		// does not check cancelDialogFlag.
		cancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				boolean isDIR = false;
				boolean isNimbus = false;
				if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER)))
					isDIR = true;
				if (selectFile.getLocation().equals("0")
						|| selectFile.getLocation().equals("1"))
					isNimbus = true;
				deleteList.add(new CopyItem(isDIR, isNimbus, selectFile.getPath()));

				FileManager.Delete(mContext, deleteList, 0, 0);
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	/**
	 * Pasting asks for confirmation first; dialogCopyTXT_clickHandler starts the task.
	 */
	private void setPasteHere() {
		showDialog(FileManager.DIALOG_COPY);
	}

	private Dialog createDialog_Copy() {
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_copy);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);

		return dialogDelete;
	}

	private View.OnClickListener dialogCopyTXT_clickHandler = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(0xff227091);
				removeDialog(FileManager.DIALOG_COPY);
				break;
			case R.id.txtOK:
				txtOK.setBackgroundColor(0xff227091);
				removeDialog(FileManager.DIALOG_COPY);
				CopyAsyncTask pasteTask = null;
				// The copy source is either a list of file items or a media provider query; with
				// neither, no task starts.
				ArrayList<CopyItem> copySourceList = FileManager.getCopyList();
				ProviderQueryData<MusicItem> copyQueryData = FileManager.getCopyQueryData();
				if (copySourceList != null)
					pasteTask = new CopyAsyncTask(mContext, copySourceList);
				else if (copyQueryData != null)
					pasteTask = new CopyAsyncTask(mContext,
							FileManager.getCopyQuerySourceType(), copyQueryData);
				
				if (pasteTask != null) {
					isRunDialog = true;
					mNowDialog = pasteTask.getDialog();
					if (Build.VERSION.SDK_INT < 11) {
						pasteTask.execute();
					} else {
						pasteTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
				break;
			}
		}
	};

	/**
	 * Called back by CopyAsyncTask; reports the result and refreshes the folder once media
	 * scanning has settled.
	 */
	public void pasteComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {

		if (isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("", getResources().getString(
					R.string.not_enough_space));
		} else {
			String sTitle = "";
			String sMsg = "";
			String sMsgFormat = getResources().getString(
					R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(
					R.string.upload_dialog_complete_msg_copied);
			sMsg = String.format(sMsgFormat, addToCount, totalCount,
					sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);

			switch (FileManager.getAddToCase()) {
			default:
				break;
			}
		}
		
		isRunDialog = false;
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	/**
	 * Handles the "AudioIsPlaying" broadcast: shows and fills the now-playing bar while audio
	 * plays and hides it otherwise.
	 */
	private class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if (IsAudioPlaying) {
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if (musicItem != null) {
					// A different song path resets the icon retry state so setNowPlayingView loads
					// that song's icon.
					if (!musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
						isUpdateNowPlayingICON = true;
						getNowPlayingICONCount = 0;
					}
					setNowPlayingView(musicItem);
				}
				if (llayoutNowPlaying.getVisibility() == View.GONE)
					llayoutNowPlaying.setVisibility(View.VISIBLE);
			} else {
				if (llayoutNowPlaying.getVisibility() == View.VISIBLE)
					llayoutNowPlaying.setVisibility(View.GONE);
			}
		}
	}

	private void gotoPlayerScreen() {
		localyticsSession.tagScreen("Files - Individual File View");

		// Check File (with Nimbus or Not), then go to Player
		if (selectFile.getLocation().equals("0")
				|| selectFile.getLocation().equals("1")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					NimbusAPI.getFileInfo(mContext, selectFile.getPath());
					handler_CheckFileFinish.postDelayed(checkfileFinish, 0);
				}
			}).start();
		} else
			handler_CheckFileFinish.postDelayed(checkfileFinish, 0);
	}

	private Runnable checkfileFinish = new Runnable() {
		public void run() {
			// A remote entry in MSC mode only gets a toast; otherwise the entry's type picks
			// folder, photo, audio, video or document handling.
			if ((selectFile.getLocation().equals("0") || selectFile
					.getLocation().equals("1"))
					&& NimbusAPI.isMSCMode()) {
				DialogAlert.showMSCToast();
			} else {
				if (selectFile.getFolderPrivate().equals("0")) {
					if (selectFile.getType().equals(String.valueOf(FileManager.FILE_TYPE_FOLDER))) {
						gotoNextFolder();
					} else if (selectFile.getType()
							.equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))) {
						if (selectFile.getLocation().equals("0")
								|| selectFile.getLocation().equals("1"))
							LocalyticsConstants.FILES_SUMMARY_VALUE.NO_OF_FILES_VIEWED_RAW++;
						gotoPhotoPlayer(selectFile.getPath());
					} else if (selectFile.getType()
							.equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) {
						if (selectFile.getLocation().equals("0")
								|| selectFile.getLocation().equals("1"))
							LocalyticsConstants.FILES_SUMMARY_VALUE.NO_OF_FILES_VIEWED_RAW++;
						gotoAudioPlayer(selectFile.getPath());
					} else if (selectFile.getType()
							.equals(String.valueOf(FileManager.FILE_TYPE_VIDEO))) {
						if (selectFile.getLocation().equals("0")
								|| selectFile.getLocation().equals("1"))
							LocalyticsConstants.FILES_SUMMARY_VALUE.NO_OF_FILES_VIEWED_RAW++;
						gotoVideoPlayer(selectFile);
					} else {
						if (selectFile.getLocation().equals("0")
								|| selectFile.getLocation().equals("1"))
							LocalyticsConstants.FILES_SUMMARY_VALUE.NO_OF_FILES_VIEWED_RAW++;
						gotoOpenDocument(selectFile);
					}
				} else {
					String strTotal = mContext
							.getString(R.string.public_cannot_be_read);
					ToastMessage.showTost(mContext, getLayoutInflater(),
							String.format(strTotal, selectFile.getName()));
				}
			}
		}
	};

	private void gotoNextFolder() {
		listFiles.setSelection(0);
		if (FilesUtil.nowSwitchID == 0) {
			// The Contacts folder on the remote side needs admin login; without it the login
			// dialog opens and AdminLoginCompleted loads the folder on success.
			if (selectFile.getPath().equals("/storage/Contacts")) {
				if (NimbusAPI.mNimbusAdminLoginFlag) {
					FilesUtil.isUpdateNimbusFile = true;
					getNimbusFiles(selectFile.getPath(), true);
				} else {
					showAdminLogin();

				}
			} else {
				FilesUtil.isUpdateNimbusFile = true;
				getNimbusFiles(selectFile.getPath(), true);
			}
		} else {
			FilesUtil.isUpdateMobileFile = true;
			getMobileFiles(selectFile.getPath(), true);
		}
	}

	private void gotoPhotoPlayer(final String selectPath) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			// The loader is paused so it does not grow the total list while the photo list is
			// built from it.
			stopGetFileThread(true);

			cancelDialogIndex = 6;
			showDialog(FileManager.DIALOG_PROGRESS);

			new Thread(new Runnable() {
				@Override
				public void run() {
					String tmpPath = "";
					int j = 0;
					// The album name is the last segment of the file's folder:
					// "/storage/Pics/b.jpg" gives "Pics".
					if (selectPath.lastIndexOf("/") >= 0)
						tmpPath = selectPath.substring(0,
								selectPath.lastIndexOf("/"));

					if (tmpPath.lastIndexOf("/") >= 0)
						mFolderName = tmpPath.substring(
								tmpPath.lastIndexOf("/") + 1, tmpPath.length());

					mPhotoIndex = 0;
					mPhotoList.clear();
					ArrayList<FileItem> fileList = new ArrayList<FileItem>();
					if (FilesUtil.nowSwitchID == 0)
						fileList = FilesUtil.mTotalNimbusFile;
					else
						fileList = FilesUtil.mTotalMobileFile;

					int size = fileList.size();
					FileItem item;
					for (int i = 0; i < size; i++) {
						if (cancelDialogFlag) {
							isGotoPlaying = false;
							j = -1;
							break;
						}

						item = fileList.get(i);
						// The index counts photos only: for rows [folder, a.jpg, song.mp3, b.jpg],
						// picking b.jpg gives 1. A cancel sets j to -1 so no player opens.
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_PHOTO))) {
							if (selectPath.equals(item.getPath()))
								mPhotoIndex = j;
							mPhotoList.add(new GalleryItem(item.getLocation(),
									mFolderName, item.getName(), item.getPath(),
									String.valueOf(FileManager.FILE_TYPE_PHOTO), item.getSize(), item
											.getDate(), "0", ""));
							j++;
						}
					}
					if (j != -1) {
						handler_runPhotoPlayer.removeCallbacks(runPhotoPlayer);
						handler_runPhotoPlayer.postDelayed(runPhotoPlayer, 0);
					}
				}
			}).start();
		}
	}

	private Runnable runPhotoPlayer = new Runnable() {
		public void run() {
			PlayScreenUtil.gotoPhotoPlayScreen(mContext, FilesUtil.nowSwitchID,
					mFolderName, mPhotoIndex, mPhotoList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

			// The progress dialog is removed after the player is started.
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	private void gotoAudioPlayer(final String selectPath) {
		if (!isGotoPlaying) {
			isGotoPlaying = true;

			stopGetFileThread(true);

			cancelDialogIndex = 7;
			showDialog(FileManager.DIALOG_PROGRESS);

			new Thread(new Runnable() {
				@Override
				public void run() {
					mMusicIndex = 0;
					mMusicList.clear();
					ArrayList<FileItem> fileList = new ArrayList<FileItem>();
					if (FilesUtil.nowSwitchID == 0)
						fileList = FilesUtil.mTotalNimbusFile;
					else
						fileList = FilesUtil.mTotalMobileFile;

					int size = fileList.size();
					FileItem item;
					MusicItem tempMusicItem;
					// Built like the photo list: mMusicIndex is the picked song's position among
					// audio rows only, and a cancel sets j to -1 so no player opens.
					int j = 0;
					for (int i = 0; i < size; i++) {
						if (cancelDialogFlag) {
							isGotoPlaying = false;
							j = -1;
							break;
						}

						item = fileList.get(i);
						if (item.getType().equals(String.valueOf(FileManager.FILE_TYPE_AUDIO))) {
							if (selectPath.equals(item.getPath()))
								mMusicIndex = j;
							tempMusicItem = new MusicItem(String.valueOf(0),
									item.getLocation(), item.getPath(), "",
									item.getName(), "", "", 0);
							tempMusicItem.setThumbGenID(item.getThumbGenID());
							mMusicList.add(tempMusicItem);
							j++;
						}
					}
					if (j != -1) {
						handler_runAudioPlayer.removeCallbacks(runAudioPlayer);
						handler_runAudioPlayer.postDelayed(runAudioPlayer, 0);
					}
				}
			}).start();
		}
	}

	private Runnable runAudioPlayer = new Runnable() {
		public void run() {
			MusicUtil.gotoPlayScreen(mContext, true, mMusicIndex, mMusicList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	private void gotoVideoPlayer(final FileItem item) {
		if (!isGotoPlaying) {
			// Pauses the loader and shows a cancelable progress dialog (index 8) before building
			// the video item off the UI thread.
			isGotoPlaying = true;
			stopGetFileThread(true);

			cancelDialogIndex = 8;
			showDialog(FileManager.DIALOG_PROGRESS);

			new Thread(new Runnable() {
				@Override
				public void run() {
					mVideoItem = new VideoItem(item.getLocation(),
							item.getName(), item.getPath(), item.getSize(),
							item.getDate(), item.getName(), "", "", "", "0");

					handler_runVideoPlayer.removeCallbacks(runVideoPlayer);
					handler_runVideoPlayer.postDelayed(runVideoPlayer, 0);
				}
			}).start();
		}
	}

	private Runnable runVideoPlayer = new Runnable() {
		public void run() {
			PlayScreenUtil.gotoVideoPlayScreen(mContext,
					FilesUtil.nowSwitchID, mVideoItem);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};

	private GridView gridOpenDocument;
	private OpenDocumentItem mDocumentItem;
	private TextView txt_Title;
	private Uri uriDocument;

	/**
	 * Offers players for a video: entries with location other than "2" or "3" are streamed from
	 * the device URL with the URL-encoded path, the others open as local files.
	 */
	private void gotoOpenStreaming(final FileItem item) {
		msOpenInAction = "User Action - Video";
		msOpenInType = "Open In - Video";

		cancelDialogIndex = 8;
		showDialog(FileManager.DIALOG_PROGRESS);

		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();
		FileManager.Download(mContext, documentDownload);

		if (!item.getLocation().equals("2") && !item.getLocation().equals("3")) {
			String sPath = NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(item.getPath());
			uriDocument = Uri.parse(sPath);
		} else {
			uriDocument = Uri.fromFile(new File(item.getPath()));
		}

		mOpenDocumentMenu = OpenDocumentUtil.getOpenStreamingMenu(mContext, item);

		// Several players show the chooser; a single entry titled with this app's name opens the
		// in-app player; none shows the unsupported-file dialog.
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

	/**
	 * Remote documents are queued for download to the cache before opening; local ones open from
	 * their file URI.
	 */
	private void gotoOpenDocument(final FileItem item) {
		msOpenInAction = "User Action - Others";
		msOpenInType = "Open In - Others";
		
		cancelDialogIndex = 9;
		showDialog(FileManager.DIALOG_PROGRESS);

		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();

		if (!item.getLocation().equals("0") && !item.getLocation().equals("1"))
			uriDocument = Uri.fromFile(new File(item.getPath()));
		else {
			documentDownload.add(new CopyItem(false, true, item.getPath()));
		}

		FileManager.Download(mContext, documentDownload);

		mOpenDocumentMenu = OpenDocumentUtil.getOpenDocumentMenu(mContext, item);
		// A cancel during menu building removes the dialog and stops; otherwise one candidate app
		// opens directly, after a download if one is queued.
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
		// The title reflects whether msOpenInType was set by the video or the document path.
		if (msOpenInType.equals("Open In - Video"))
			txt_Title.setText(R.string.video_choose_video_player);
		else
			txt_Title.setText(R.string.allfiles_dialog_title);

		gridOpenDocument.setAdapter(new VideoOpenInAdapter(mContext, mOpenDocumentMenu));
	}

	private TextView btnCancel;

	private View.OnClickListener dialogOpenTXT_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel changes its colour, and any click here closes the dialog.
			switch (v.getId()) {
			case R.id.btnCancel:
				btnCancel.setBackgroundColor(0xff227091);
				break;
			}
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};

	private GridView.OnItemClickListener gridOpenDocumentClick_handler = new GridView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
			mDocumentItem = mOpenDocumentMenu.get(position);
			// The last entry titled with this app's name opens the in-app video player for
			// selectFile.
			if (position == mOpenDocumentMenu.size() - 1
					&& mDocumentItem.mTitle.equals(getString(R.string.app_name))) {
				gotoVideoPlayer(selectFile);
			} else {
				if (FileManager.getDownloadList().size() > 0) {
					handler_ShowOpenDocumentMenu.removeCallbacks(downloadDocument);
					handler_ShowOpenDocumentMenu.postDelayed(downloadDocument, 0);
				} else {
					handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
					handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
				}
			}
		}
	};

	private Runnable openDocumentAPP = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			// setDataAndType keeps the intent's MIME type; setData alone would clear it.
			mDocumentItem.mAppIntent.setDataAndType(uriDocument, mDocumentItem.mAppIntent.getType());
			startActivity(mDocumentItem.mAppIntent);
			tagAction(msOpenInType, mDocumentItem.getTitle().toString());
		}
	};

	private Runnable downloadDocument = new Runnable() {
		@SuppressLint("NewApi")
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

			// Documents download into the cache folder; the task reports through
			// downloadDocumentComplete. Without writable storage only a toast is shown.
			if (FileManager.mExternalStorageWriteable) {
				FileManager.setDownloadPath(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache");
				isRunDialog = true;
				DownloadDocumentAsyncTask downloadTask = new DownloadDocumentAsyncTask(mContext,
						FileManager.getDownloadList());
				mNowDialog = downloadTask.getDialog();
				if (Build.VERSION.SDK_INT < 11) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			} else
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.download_insertsdcard));
		}
	};

	/**
	 * An empty target path means the download failed; otherwise the downloaded file's URI is
	 * opened.
	 */
	public void downloadDocumentComplete(String downloadTarget) {
		isRunDialog = false;
		if (downloadTarget.equals("")) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentFail);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentFail, 0);
		} else {
			uriDocument = Uri.fromFile(new File(downloadTarget));
			handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
			handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
		}
	}

	private Runnable showOpenDocumentMenu = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};

	private Runnable showOpenDocumentFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.allfiles_opendocument_fail));
		}
	};

	/**
	 * Changes direction and re-sorts the cached list at once, without reloading the folder.
	 */
	private void setCheckSort(boolean isAscending) {
		sortAscending = isAscending;
		setSortCheckUI(sortAscending);
		runSorting = true;
		updateFiles();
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

	/**
	 * 0 name, 1 date, 2 type; re-sorts the cached list at once.
	 */
	private void setSortby(int iSort) {
		sortBy = iSort;
		runSorting = true;
		updateFiles();
	}

	private void tagAction(String attributeName, String attributeValue) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(attributeName, attributeValue);
		if (!values.isEmpty() && values.size() > 0) {
        }
	}
	
	private void tagSortOrder(boolean bNewSortAscending) {
	}

	private void tagSortBy(String sNewSortBy) {
	}

	/**
	 * Shows a non-cancelable password dialog; an earlier one held in the static field is dismissed
	 * first.
	 */
	public void showAdminLogin() {

		if (adminDialog != null && adminDialog.isShowing())
			adminDialog.dismiss();

		adminDialog = new Dialog(mContext, R.style.dialog);
		adminDialog.setContentView(R.layout.setting_dialog_adminlogin);
		adminDialog.setCancelable(false);
		editAdminPassword = (EditText) adminDialog
				.findViewById(R.id.editAdminPassword);
		LinearLayout llayout_Show = (LinearLayout) adminDialog
				.findViewById(R.id.llayout_Show);
		img_CheckShow = (ImageView) adminDialog
				.findViewById(R.id.img_CheckShow);
		txt_Cancel = (TextView) adminDialog.findViewById(R.id.txtCancel);
		txt_OK_admin = (TextView) adminDialog.findViewById(R.id.txtOK);

		txt_OK_admin.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
		txt_Cancel.setOnClickListener(dialogAdminPasswordBTN_clickHandler);

		// The show-password row is hidden, but its checkbox still mirrors NimbusAPI.isShowNewFW.
		llayout_Show.setVisibility(View.GONE);

		editAdminPassword.setOnEditorActionListener(edt_OnEditorAction_Listener);

		if (NimbusAPI.isShowNewFW) {
			img_CheckShow
					.setImageResource(R.drawable.sandisk_checkbox_normal);
		} else {
			img_CheckShow
					.setImageResource(R.drawable.sandisk_checkbox_checked);
		}
		adminDialog.show();
	}

	private ImageView img_CheckShow;
	private static Dialog adminDialog;
	private EditText editAdminPassword;
	private TextView txt_Cancel;
	private TextView txt_OK_admin;

	private View.OnClickListener dialogAdminPasswordBTN_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_Show: {
				if (NimbusAPI.isShowNewFW) {
					img_CheckShow
							.setImageResource(R.drawable.sandisk_checkbox_checked);
					NimbusAPI.isShowNewFW = false;
				} else {
					img_CheckShow
							.setImageResource(R.drawable.sandisk_checkbox_normal);
					NimbusAPI.isShowNewFW = true;
				}
			}
				break;
			case R.id.txtCancel:
				txt_Cancel.setBackgroundColor(0xff227091);
				adminDialog.dismiss();
				break;
			case R.id.txtOK:
				txt_OK_admin.setBackgroundColor(0xff227091);
				checkPW();
				break;
			}
		}
	};

	private TextView.OnEditorActionListener edt_OnEditorAction_Listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_GO) {
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editAdminPassword.getWindowToken(),
						0);
				checkPW();
			}
			return false;
		}
	};

	private static Handler handler_adminLoginCompleted = new Handler();

	/**
	 * An empty password fails at once; otherwise login runs on a worker thread with the device's
	 * ANDROID_ID, and AdminLoginCompleted handles the returned token on the main thread.
	 */
	private void checkPW() {
		NimbusAPI.mNimbusLoginPW = editAdminPassword.getText().toString();

		Log.i("adminPW", "adminPW entered");
		Log.i("unique", "unique:"
				+ Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

        if (!NimbusAPI.mNimbusLoginPW.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext,
                            NimbusAPI.mNimbusLoginPW,
                            Settings.Secure.getString(mContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID));

                    handler_adminLoginCompleted
                            .removeCallbacks(AdminLoginCompleted);
                    handler_adminLoginCompleted.postDelayed(
                            AdminLoginCompleted, 0);
                }
            }).start();
        } else {
            txt_OK_admin.setBackgroundColor(0x00000000);
            NimbusAPI.mNimbusAdminLoginFlag = false;
            ToastMessage.showTost(
                    mContext,
                    LayoutInflater.from(mContext),
                    mContext.getString(R.string.setting_adminlogin_fail));
        }

        Log.i("chkAdminLogin", "chkAdminLogin:"
                + NimbusAPI.mNimbusAdminLoginFlag);

    }

	private Runnable AdminLoginCompleted = new Runnable() {
		public void run() {
			// An empty token means the login failed; on success the password is kept for the
			// settings screen and the folder that asked for login (selectFile) is loaded.
			if (!NimbusAPI.mNimbusAdminToken.equals("")) {
				SettingUtil.realPW = NimbusAPI.mNimbusLoginPW;
				NimbusAPI.mNimbusAdminLoginFlag = true;
				ToastMessage
						.showTost(
								mContext,
								LayoutInflater.from(mContext),
								mContext.getString(R.string.setting_adminlogin_success));
				FilesUtil.isUpdateNimbusFile = true;
				getNimbusFiles(selectFile.getPath(), true);

				adminDialog.dismiss();
			} else {
				txt_OK_admin.setBackgroundColor(0x00000000);
				NimbusAPI.mNimbusAdminLoginFlag = false;
				ToastMessage
						.showTost(
								mContext,
								LayoutInflater.from(mContext),
								mContext.getString(R.string.setting_adminlogin_password_wrong));
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key shows the option popup; returning false keeps the system options menu from
		// opening.
		showOptionMenu(true);

		return false;
	}
}
