/*
 * Lists photo albums from either the drive (source 0) or the phone's media store (source 1) in a
 * grid, and runs transfer, share, copy and delete on selected or long-pressed albums. A loader
 * thread fills albumPartialList one page at a time. updateTotalAlbum merges each page into the
 * source's total list on the UI thread under reentrantLock, and updateAlbum hands that list to the
 * adapter. Each action gathers items on a worker thread behind the progress dialog, then posts to
 * a handler to show a target menu or start an async task.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.valtalix.scotti.adapter.PhotoAlbumAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.construct.GalleryItem;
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

/**
 * Acts as its own gesture listener so the detector can route taps to onDown, which closes an open
 * long-press menu; the other gesture callbacks do nothing.
 */
public class PhotoMain extends Activity implements GestureDetector.OnGestureListener
{
	private String TAG = PhotoMain.class.getSimpleName();

	// Context
	private Context mContext;

	// Gesture
	private GestureDetector gestureDetector;

	// Thread Reentrant Lock
	private final Lock reentrantLock = new ReentrantLock();

	// Dialog
	private int cancelDialogIndex = 0;
	/**
	 * Set by the progress dialog's cancel listener and polled by the worker threads between
	 * albums. cancelDialogIndex, set just before each progress dialog is shown, picks what a
	 * cancel does: 1 closes the screen, 2 and 3 also raise FileManager.bCancelUpload, 4 and 5 only
	 * set this flag, and 0 does nothing.
	 */
	private boolean cancelDialogFlag = false;
	/**
	 * While true, setNowPlayingView refreshes the now-playing icon and text. It turns false once a
	 * real icon is shown or after the fallback image has been used seven times, and the receiver
	 * sets it back when the track path changes.
	 */
	private boolean isUpdateNowPlayingICON = true;
	/**
	 * Counts fallback-image attempts for the current track; setNowPlayingView stops retrying once
	 * this exceeds 6.
	 */
	private int getNowPlayingICONCount = 0;

	// Audio Playing broadcast
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	/**
	 * True until updateAlbum first shows a list. While true, onResume loads the album list, and
	 * any cancel of the progress dialog becomes cancel case 1, which closes the screen.
	 */
	private boolean isFirstRun = true;
	
	/**
	 * True while a loader thread is filling the album list, so getAlbumList and both source switch
	 * buttons do nothing until the loader clears it.
	 */
	private boolean isUpdateNow = false;

	// Thread create album list
	private Thread td_getNimbusList = null;
	/**
	 * Pause flags polled by the loader threads: when false, the drive or phone loader sleeps in
	 * one-second steps instead of fetching. stopGetAlbumThread and resumeGetAlbumThread change
	 * only the flag of the current source.
	 */
	private boolean td_getNimbusList_Run = true;
	private Thread td_getMobileList = null;
	private boolean td_getMobileList_Run = true;
	private PhotoAlbumAdapter mAdapter = null;
	/**
	 * Count of pages the current loader has handed over. It is reset to 0 at the start of each
	 * loader run and doubles as the page index of the drive request.
	 */
	private int nowPage = 0;
	/**
	 * Handshake between a loader thread and updateTotalAlbum. The loader sets it false after
	 * handing over a page and then waits; updateTotalAlbum sets it true after merging, so the
	 * loader may fill the next page.
	 */
	private boolean isTotalAlbumUpdate = true;
	/**
	 * Page buffer shared by the loader thread and updateTotalAlbum on the UI thread; the loader's
	 * writes and the merge both take reentrantLock.
	 */
	private ArrayList<GalleryAlbum> albumPartialList = new ArrayList<GalleryAlbum>();

	// Handler
	private Handler handler_UpdateTotalAlbumList = new Handler();
	/**
	 * These handlers are built during construction on the main thread, so runnables posted to them
	 * from worker threads run on the UI thread, where dialogs and views may be touched.
	 */
	private Handler handler_UpdateUIList = new Handler();

	// Upload option
	private int uploadSelectCount = 0;

	// Other option
	private GalleryAlbum selectAlbum = new GalleryAlbum();
	/**
	 * Target list for the add-to dialog. The worker in setAddToList or setTransferItem rebuilds
	 * it, and prepareDialog_AddTo and the list click handler read it by position.
	 */
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private ShareMenuItem mShareItem = new ShareMenuItem();
	/**
	 * Chooses the delete path when OK is pressed in the delete dialog: true deletes every selected
	 * album through deleteList, false deletes only the long-pressed selectAlbum through
	 * deleteItem.
	 */
	private boolean isUploadDelete = false;
	/**
	 * Number of selected albums counted by the copy worker, shown in the toast that copyComplete
	 * raises.
	 */
	private int copyAlbumCount = 0;

	private Handler handler_ShowAddToMenu = new Handler();

	private Handler handler_ShowShareMenu = new Handler();

	private Handler handler_CopyComplete = new Handler();

	private Handler handler_DeleteStart = new Handler();

	private Handler handler_UploadCompleteUpdateList = new Handler();
	
	// Switch Button
	private Button switchbtnDrive;
	private Button switchbtnLocal;
	
	// Layout
	private LinearLayout llayoutLeftback;
	private ImageButton imgbtnUpload;
	private TextView txtEmpty;
	private GridView gridAlbums;
	
	// Long press menu
	private PopupWindow popupWindowLongPressMenu;
	private TextView txtOpen;
	private TextView txtTransfer;
	private TextView txtDelete;
	
	// Upload top menu
	private TextView txtUploadCount;
	private PopupWindow popupWindowUploadTop;
	
	// Upload bottom menu
	private PopupWindow popupWindowUploadBottom;
	
	// Now Playing
	private LinearLayout llayoutNowPlaying;
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	private boolean IsAudioPlaying = false;
	private MusicItem nowPlayingMusicItem = new MusicItem();
	
	// Progress Dialog
	private boolean isRunDialog = false;
	/**
	 * Dialog of the async task started last (add-to, download or delete); onResume dismisses it
	 * and shows it again while isRunDialog is true.
	 */
	private Dialog mNowDialog = null;
	private Handler handler_ShowNowDialog = new Handler();
	/**
	 * Posted by onResume with a one-second delay, so the running task's dialog comes back a moment
	 * after the screen returns.
	 */
	private Runnable ReShowDialog = new Runnable()
	{
		public void run()
		{
			mNowDialog.show();
		}
	};

	// Dialog cancel listener
	private Dialog.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Back Key <-- Exit APP
			// Gusture Back Key <-- Exit APP
			if(isFirstRun)
			{
				// Until the first album list has been shown, cancelling the progress dialog always
				// leaves the screen, whatever index the caller set.
				isFirstRun = false;
				cancelDialogIndex = 1;
			}
			
			// Index 0 falls to the default case, so cancelling the album-load, transfer or
			// single-delete progress only closes the dialog; those workers read no cancel flag.
			switch(cancelDialogIndex)
			{
				case 1:
				{
					closeActivity();
					break;
				}
				
				// Cases 2 and 3 belong to the add-to and share workers, and they also set
				// FileManager.bCancelUpload.
				case 2:
				{
					cancelDialogFlag = true;
					FileManager.bCancelUpload = true;
					break;
				}
				
				case 3:
				{
					cancelDialogFlag = true;
					FileManager.bCancelUpload = true;
					break;
				}
				
				// Cases 4 and 5 belong to the copy and delete-list workers, which only poll
				// cancelDialogFlag.
				case 4:
				{
					cancelDialogFlag = true;
					break;
				}
				
				case 5:
				{
					cancelDialogFlag = true;
					break;
				}
				
				default:
				{
					
				}
			}
		}
	};
	
	// Dialog
	private ListView listAddTo;
	private TextView txtAddToTitle;
	private ListView listShare;
	private TextView txtCancel;
	private TextView txtOK;
	
	// Analytics session
	private LocalyticsSession localyticsSession;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_main);

		// Raises the UI thread above normal priority (5), while the loader threads run one below
		// it.
		Thread.currentThread().setPriority(7);

		findView();
		setListener();
		getDimension();

		// Marks both cached album lists stale, so the first getAlbumList call fetches fresh data
		// for whichever source is active.
		PhotoUtil.isUpdateNimbusAlbum = true;
		PhotoUtil.isUpdateMobileAlbum = true;
		
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("PhotoMain");
		// The drive's MAC address is used as the analytics customer ID only while a drive is
		// connected.
		if(NimbusAPI.mNimbusConnectFlag)
		{
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Discovery refresh is running, leave this screen
		if(DiscoveryUtil.isRunRefresh())
		{
			// When this branch is taken, the receiver is not registered, so unregisterReceiver
			// finds no receiver and skips its call.
			closeActivity();
		}
		else
		{
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
	
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
	
			registerReceiver();
	
			restorePreferences();
	
			// On first run the list is loaded with a progress dialog. On later resumes only the
			// loader's pause flag is cleared, so a paused loader carries on where it stopped.
			if(isFirstRun)
			{
				getAlbumList(true);
				resumeGetAlbumThread();
			}
			else
			{
				resumeGetAlbumThread();
			}
	
			// If an add-to, download or delete task was running when the screen was left, its
			// dialog is dismissed now and shown again one second later by ReShowDialog.
			if(isRunDialog)
			{
				mNowDialog.dismiss();
				handler_ShowNowDialog.removeCallbacks(ReShowDialog);
				handler_ShowNowDialog.postDelayed(ReShowDialog, 1000);
			}
		}
		
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the share-app result is handled: after the chosen app returns, the selection, the
		// popups and the progress dialog are cleared.
		switch(requestCode)
		{
			case FileManager.REQUEST_CODE_SHARE_APP:
			{
				unselectAllItems();
				closeAllPopupMenu();
				removeDialog(FileManager.DIALOG_PROGRESS);
				break;
			}
			
			default:
			{
				
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

		// Pauses rather than ends the loader thread, so onResume can let it continue. The receiver
		// is unregistered here to pair with registerReceiver in onResume.
		stopGetAlbumThread();

		storePreferences();

		unregisterReceiver();
		
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Interrupts the loader for the current source and asks the adapter to cancel its own task
		// before the screen goes away.
		closeGetAlbumThread();
		
		mAdapter.cancelTask();
		
		System.gc();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes any open popup; only when none is showing does it leave the screen.
		if((popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing()) || (popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) || (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()))
		{
			closeAllPopupMenu();
		}
		else
		{
			closeActivity();
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Click screen, close long press menu
		
		boolean handled = false;

		// Returning true makes dispatchTouchEvent consume the touch, so a tap anywhere while the
		// long-press menu is open only closes the menu and reaches no view.
		if(popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing())
		{
			closeAllPopupMenu();
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Every touch goes to the gesture detector first. Normal dispatch is skipped only when the
		// detector reports the event handled, that is, when onDown closed the long-press menu.
		if(gestureDetector != null && gestureDetector.onTouchEvent(ev))
		{
			return true;
		}
		else
		{
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Touches that no view consumed also reach the detector.
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Called on every showDialog, unlike onCreateDialog, so the share and add-to lists are
		// rebuilt from the current menu contents each time.
		switch(id)
		{
			case FileManager.DIALOG_SHARE:
			{
				prepareDialog_Share();
				break;
			}
			
			case FileManager.DIALOG_ADDTO:
			{
				prepareDialog_AddTo();
				break;
			}
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Runs only the first time an id is shown after removeDialog, because the activity caches
		// managed dialogs. Each use ends with removeDialog, so the next showDialog builds a new
		// dialog.
		switch(id)
		{
			case FileManager.DIALOG_PROGRESS:
			{
				dialog = createDialog_Progress();
				break;
			}
			
			case FileManager.DIALOG_DELETE:
			{
				dialog = createDialog_Delete();
				break;
			}

			case FileManager.DIALOG_SHARE:
			{
				dialog = createDialog_Share();
				break;
			}
			
			case FileManager.DIALOG_ADDTO:
			{
				dialog = createDialog_AddTo();
				break;
			}
				
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	// Register Broadcast receiver
	// -------------------------------------------------------------------------------------------------
	/**
	 * Register Broadcast receiver
	 */
	private void registerReceiver()
	{
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		// Listens for the "AudioIsPlaying" broadcast; a new receiver object is created on each
		// resume and dropped on pause.
		this.mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
	}

	// Unregister Broadcast receiver
	// -------------------------------------------------------------------------------------------------
	/**
	 * Unregister Broadcast receiver
	 */
	private void unregisterReceiver()
	{
		// The receiver field is set only while registered. Unregistering a receiver that was
		// never registered would throw.
		if(mReceiverAudioIsPlaying == null)
		{
			// Not registered, nothing to unregister
		}
		else
		{
			// Clearing the field after unregistering makes a second call do nothing.
			this.mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}

	private class AudioIsPlayingReceiver extends BroadcastReceiver
	{
		public AudioIsPlayingReceiver()
		{
			
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			// The broadcast carries the playing state and, when playing, a MusicItem under
			// "MUSIC_ITEM"; the now-playing bar is shown or hidden to match.
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");

			if(IsAudioPlaying)
			{
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if(musicItem != null)
				{
					// A different track path restarts the icon lookup and its retry count. The
					// same track keeps the current state, so an icon already found is not loaded
					// again.
					if(!musicItem.getPath().equals(nowPlayingMusicItem.getPath()))
					{
						isUpdateNowPlayingICON = true;
						getNowPlayingICONCount = 0;
					}
					setNowPlayingView(musicItem);
				}

				if(llayoutNowPlaying.getVisibility() == View.GONE)
				{
					llayoutNowPlaying.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(llayoutNowPlaying.getVisibility() == View.VISIBLE)
				{
					llayoutNowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}

	private void setNowPlayingView(MusicItem item)
	{
		if(isUpdateNowPlayingICON)
		{
			Bitmap bitmap = null;
			// Icon sources are tried in order: the in-memory cache keyed by the track's MD5, then
			// a private picture file with that MD5, and only when no such file exists a load
			// request through MusicUtil.
			if((!MusicUtil.mIcons.isEmpty()) && (MusicUtil.mIcons.get(item.getMD5()) != null))
			{
				bitmap = MusicUtil.mIcons.get(item.getMD5());
			}
			else
			{
				if(FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5()))
				{
					File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
					if((file != null) && (file.length() > 0))
					{
						// A zero-length file is skipped, which leaves bitmap null and shows the
						// fallback.
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
					}
				}
				else
				{
					// No bitmap is set on this call, so the fallback is shown and a later
					// broadcast tries the lookup again while retries remain.
					MusicUtil.loadNowPlayingICON(mContext, item);
				}
			}

			if(bitmap != null)
			{
				imgNowplaying.setImageBitmap(bitmap);
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				isUpdateNowPlayingICON = false;
			}
			else
			{
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), item.getThumbGenID()));
				imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				getNowPlayingICONCount++;

				// Allows seven fallback attempts per track: on the seventh miss the count reaches
				// 7, 7 > 6 is true, and lookups stop until the track changes.
				if(getNowPlayingICONCount > 6)
				{
					isUpdateNowPlayingICON = false;
				}
			}

			// Title, artist and nowPlayingMusicItem are refreshed only while the icon is still
			// being looked up, because the whole block is skipped once isUpdateNowPlayingICON is
			// false.
			txtSongName.setText(item.getTitle());
			txtArtistName.setText(item.getArtist());

			nowPlayingMusicItem = item;
		}
	}

	private void restorePreferences()
	{
		SharedPreferences settings = getSharedPreferences("PREF_PHOTO", Activity.MODE_PRIVATE);

		// The stored source ID defaults to 0, the drive, when nothing has been saved.
		PhotoUtil.nowSwitchID = settings.getInt("PREF_PHOTO_DEVICE", 0);
	}

	private void storePreferences()
	{
		SharedPreferences settings = getSharedPreferences("PREF_PHOTO", Activity.MODE_PRIVATE);
		// commit writes synchronously, so the source choice is on disk before onPause returns.
		settings.edit().putInt("PREF_PHOTO_DEVICE", PhotoUtil.nowSwitchID).commit();
	}

	// -------------------------------------------------------------------------------------------------
	/**
	 * Find view by ID
	 */
	private void findView()
	{
		// mContext must be set first, because the other methods and the dialog factories rely on
		// it.
		mContext = this;

		Dimension.getDimension(mContext);

		// Built on the UI thread with this activity as the listener; dispatchTouchEvent and
		// onTouchEvent feed it.
		gestureDetector = new GestureDetector(this);
		
		// Top bar
		llayoutLeftback = (LinearLayout) findViewById(R.id.llayout_Leftback);
		imgbtnUpload = (ImageButton) findViewById(R.id.imgbtn_Upload);
		
		// Photo list
		txtEmpty = (TextView) findViewById(R.id.txt_Empty);
		gridAlbums = (GridView) findViewById(R.id.grid_Albums);
		
		// Now Playing
		llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
		
		// Switch
		switchbtnDrive = (Button) findViewById(R.id.btn_Switch_Drive);
		switchbtnLocal = (Button) findViewById(R.id.btn_Switch_Local);
		
		// The empty view shows whenever the adapter has no albums. Its text is blanked during a
		// source switch and set to the empty message by updateAlbum, so no empty message appears
		// while loading.
		gridAlbums.setEmptyView(txtEmpty);
		
		mAdapter = new PhotoAlbumAdapter(mContext);
		gridAlbums.setAdapter(mAdapter);
	}

	// -------------------------------------------------------------------------------------------------
	/**
	 * Set listener to View
	 */
	private void setListener()
	{
		llayoutLeftback.setOnClickListener(OnClick_Listener);
		imgbtnUpload.setOnClickListener(OnClick_Listener);
		switchbtnDrive.setOnClickListener(OnClick_Listener);
		switchbtnLocal.setOnClickListener(OnClick_Listener);
		gridAlbums.setOnItemClickListener(OnItemClick_Listener);
		gridAlbums.setOnItemLongClickListener(OnItemLongClick_Listener);
		gridAlbums.setOnScrollListener(OnScroll_Listener);
		llayoutNowPlaying.setOnClickListener(OnClick_Listener);
	}

	// -------------------------------------------------------------------------------------------------
	/**
	 * Get Dimension size
	 */
	private void getDimension()
	{
		// Each album tile gets three quarters of a column width. A 1080 px wide screen gives 1080
		// / 3 = 360, then 360 * 75 / 100 = 270 px. Integer division truncates at each step.
		PhotoUtil.albumSize = ((Dimension.displayWidth / 3) * 75) / 100; // 75% Screen width and within 3 columns
		// Font and checkbox sizes follow from the tile size; the checkbox is twice the font size,
		// converted from dp to px.
		PhotoUtil.fontSize = Dimension.adjustFontSize(PhotoUtil.albumSize);
		PhotoUtil.checkboxSize = Dimension.dip2px(mContext, PhotoUtil.fontSize * 2);
	}

	// -------------------------------------------------------------------------------------------------
	/**
	 * Create progress dialog
	 * @return - The progress dialog
	 */
	private Dialog createDialog_Progress()
	{
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		// Both cancel flags are cleared every time a new progress dialog is built, which happens
		// on each showDialog after a removeDialog.
		cancelDialogFlag = false;
		FileManager.bCancelUpload = false;
		dialogProgress.setOnCancelListener(dialog_cancelListener);
		
		return dialogProgress;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Create add to dialog
	 * @return - The add to dialog
	 */
	private Dialog createDialog_AddTo()
	{
		localyticsSession.tagScreen("Add Menu");
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		
		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);
		
		return dialogAddTo;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Prepare add to dialog before show dialog
	 */
	private void prepareDialog_AddTo()
	{	
		// The title depends on the number of targets: one wording for more than one target,
		// another for a single target.
		if(mAddToMenu.size() > 1)
		{
			txtAddToTitle.setText(R.string.upload_dialog_title);
		}
		else
		{
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Create share dialog
	 * @return - The share dialog
	 */
	private Dialog createDialog_Share()
	{
		localyticsSession.tagScreen("Share Menu");
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		
		listShare = (ListView) dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);
		
		return dialogShare;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Prepare share dialog before show dialog
	 */
	private void prepareDialog_Share()
	{	
		// A fresh adapter on every show picks up the menu built by the latest share worker.
		listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Create delete dialog
	 * @return - The delete dialog
	 */
	private Dialog createDialog_Delete()
	{
		localyticsSession.tagScreen("Delete Prompt");
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		
		return dialogDelete;
	}

	private void closeActivity()
	{
		PhotoMain.this.finish();
		// The zoom transition must follow finish so that it replaces the default exit animation.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	// Click Listener
	// -------------------------------------------------------------------------------------------------
	private View.OnClickListener OnClick_Listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.llayout_NowPlaying:
				{
					gotoAudioPlayScreen();
					break;
				}
				
				case R.id.imgbtn_Upload:
				{
					showUploadMenu();
					break;
				}
				
				case R.id.btn_Switch_Drive:
				{
					changeToNimbus();
					break;
				}
				
				case R.id.btn_Switch_Local:
				{
					changeToMobile();
					break;
				}
				
				case R.id.txt_Transfer:
				{
					// The pressed color is set before the popup closes; the menu's views are built
					// again on the next long press.
					txtTransfer.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setTransferItem();
					break;
				}
				
				case R.id.txt_Delete:
				{
					txtDelete.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					setDeleteItem();
					break;
				}
				
				case R.id.txt_Open:
				{
					txtOpen.setBackgroundColor(0xFF227091);
					closeAllPopupMenu();
					gotoAlbumPhoto();
					break;
				}
				
				// Buttons from the selection popups share this listener. Add-to, share, delete and
				// select-all act on every album marked "1".
				case R.id.imgbtn_AddTo:
				{
					setAddToList();
					break;
				}
				
				case R.id.imgbtn_Share:
				{
					setShareList();
					break;
				}
				
				case R.id.imgbtn_Delete:
				{
					setDeleteList();
					break;
				}
				
				case R.id.imgbtn_SelectAll:
				{
					checkSelectItems();
					break;
				}
				
				case R.id.llayout_uploadLeftback:
				{
					closeAllPopupMenu();
					break;
				}
				
				case R.id.llayout_Leftback:
				{
					closeActivity();
					break;
				}
				
				default:
				{
					
				}
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Call Android API to go audio play screen
	 */
	private void gotoAudioPlayScreen()
	{
		localyticsSession.tagScreen("Individual Song");
		
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);

		// Uses the same zoom transition as the other screen changes here.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);		
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Change to download from NIMBUS
	 */
	private void changeToNimbus()
	{
		// Switching happens only from the other source and only while no loader is running. The
		// running loader's thread is interrupted, the grid is emptied, and the new source's list
		// is loaded or shown again from cache.
		if(PhotoUtil.nowSwitchID == 1)
		{
			if(!isUpdateNow)			
			{					
				closeGetAlbumThread();
				
				PhotoUtil.nowSwitchID = 0;
				txtEmpty.setText("");
				// Handing the adapter an empty list clears the grid at once, instead of showing
				// the other source's albums until the new list arrives.
				mAdapter.setList(new ArrayList<GalleryAlbum>());
				mAdapter.updateList();
				getAlbumList(true);
			}	
		}
	}

	// -------------------------------------------------------------------------------------------------
	/**
	 * Change to download from local
	 */
	private void changeToMobile()
	{
		if(PhotoUtil.nowSwitchID == 0)
		{
			if(!isUpdateNow)			
			{							
				closeGetAlbumThread();
				
				PhotoUtil.nowSwitchID = 1;
				txtEmpty.setText("");
				mAdapter.setList(new ArrayList<GalleryAlbum>());
				mAdapter.updateList();
				getAlbumList(true);
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Listening album item click, it will go the contain photo screen or toggle the item selection
	 */
	private AdapterView.OnItemClickListener OnItemClick_Listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
		{			
			// While the selection popups are open, a tap toggles the album's check flag ("1"
			// selected, "0" not) and keeps uploadSelectCount in step; otherwise the tap opens the
			// album.
			if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) || (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()))
			{
				GalleryAlbum item = mAdapter.getList().get(position);
				if(item.getAlbumCheck().equals("1"))
				{
					mAdapter.setCheckFlag(position, "0");
					uploadSelectCount--;
				}
				else
				{
					mAdapter.setCheckFlag(position, "1");
					uploadSelectCount++;
				}
				
				if(uploadSelectCount == 0)
				{
					txtUploadCount.setText(R.string.upload_top_bar_selectitems);
				}
				else
				{
					// Analytics records multi-select only at the moment the count reaches exactly
					// 2.
					if(uploadSelectCount == 2)
					{
						localyticsSession.tagScreen("Select Multiple (Photos)");
					}
						
					String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
					// The format string receives the count and the localized word for albums.
					txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
				}
				
				// updateList redraws the grid so the checkbox change shows.
				mAdapter.updateList();
			}
			else
			{
				// selectAlbum is the album that gotoAlbumPhoto and the long-press actions later
				// read.
				selectAlbum = mAdapter.getList().get(position);
				
				gotoAlbumPhoto();
			}
		}
	};

	// -------------------------------------------------------------------------------------------------
	/**
	 * Listening album item long click and create a long press menu
	 */
	private AdapterView.OnItemLongClickListener OnItemLongClick_Listener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
		{
			boolean flag = false;
			
			// Long press opens the menu only outside selection mode, and the pressed album becomes
			// selectAlbum for Open, Transfer and Delete. During selection the press is left
			// unconsumed.
			if((popupWindowUploadTop == null || !popupWindowUploadTop.isShowing()) && (popupWindowUploadBottom == null || !popupWindowUploadBottom.isShowing()))
			{
				selectAlbum = mAdapter.getList().get(position);
				showLongPressMenu();
				
				flag = true;
			}
			
			return flag;
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get total numbers of selected album
	 * @param list - The gallery album list
	 * @return int - Total selected count
	 */
	private int calculateCheckItems(ArrayList<GalleryAlbum> list)
	{
		int count = 0;
		int size = list.size();
		for(int i = 0; i < size; i++)
		{
			GalleryAlbum item = list.get(i);
			
			// Counts albums whose check flag is the string "1"; any other value counts as
			// unselected, and an empty list gives 0.
			if(item.getAlbumCheck().equals("1"))
			{
				count++;
			}
		}
		
		return count;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Listening the scroll action of album list and pass the scroll and fling state to the adapter
	 */
	private AbsListView.OnScrollListener OnScroll_Listener = new AbsListView.OnScrollListener()
	{
		// Scroll-speed state lives in the listener instance and persists across scrolls of the
		// grid.
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private boolean isFling = false;
		private int onScrollStopCnt = 0;
		private int onScrollStopCancelCnt = 0;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			Log.i(TAG, "*** onSCROLL ***");
			// Speed is the number of three-tile rows moved since the last callback, divided by how
			// many callbacks in a row saw no movement; integer division rounds down.
			int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);
			if(scrollViewCnt == 0)
			{
				onScrollCnt++;
			}
			else
			{
				onScrollCnt = 1;
			}
			// Example: the first visible item moving from 0 to 9 gives 9 / 3 = 3 with the counter
			// reset to 1, so speed 3. A move of 2 items gives 0, and repeated callbacks at the
			// same position give 0 / n = 0.
			int scrollSpeed = (((scrollViewCnt / 3) / onScrollCnt));
			Log.i(TAG, "scrollSpeed --> " + scrollSpeed);

			OLD_firstVisibleItem = firstVisibleItem;

			// Slow scrolling while flinging counts toward a fling stop
			if(isFling && (scrollSpeed <= 1))
			{
				// Zero speed during a fling counts toward a stop. The post-increment check passes
				// on the fifth such callback (4 > 3), which clears the adapter's fling flag before
				// the list reaches the idle state.
				if(scrollSpeed <= 0)
				{
					// Treat the fling as stopped after several idle scroll callbacks
					if(onScrollStopCnt++ > 3)
					{
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");

						onScrollStopCnt = 0;
						isFling = false;

						mAdapter.setFlingFlag(false);
					}
				}

				else if(scrollSpeed <= 1)
				{
					// onScrollStopCancelCnt is never reset, so from the fifth speed-1 callback
					// onward every speed-1 callback resets the stop counter.
					if(onScrollStopCancelCnt++ > 3)
					{
						// Reset the stop counter
						onScrollStopCnt = 0;
					}

				}
			}

			// Fast scrolling resets the stop counter
			else if(scrollSpeed >= 2)
			{
				// Fast scrolling (speed 2 or more) also restarts the count toward a fling stop.
				onScrollStopCnt = 0;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch(scrollState)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				{
					Log.i(TAG, "*** SCROLL_STATE_IDLE ***");

					// Idle ends both scroll and fling modes in the adapter.
					mAdapter.setScrollFlag(false);
					
					isFling = false;

					mAdapter.setFlingFlag(false);

					break;
				}

				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				{
					Log.i(TAG, "*** SCROLL_STATE_TOUCH_SCROLL ***");
					
					// Finger scrolling sets only the scroll flag; the fling flag stays as it was.
					mAdapter.setScrollFlag(true);

					break;
				}

				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				{
					Log.i(TAG, "*** SCROLL_STATE_FLING ***");

					// A fling sets the flag that onScroll later clears once the speed has stayed
					// at zero long enough.
					isFling = true;

					mAdapter.setFlingFlag(true);

					break;
				}
					
				default:
				{
					
				}
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Show when upload, add to, share, etc. click select items button, it will show the top and bottom upload menu
	 */
	private void showUploadMenu()
	{
		// The upload button toggles selection mode: if either popup is showing it closes them all,
		// otherwise it builds both popups.
		if((popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) || (popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()))
		{
			closeAllPopupMenu();
		}
		else
		{
			View popupViewTop = LayoutInflater.from(mContext).inflate(R.layout.mvp_upload_menu_top, null);
			
			LinearLayout llayoutUploadLeftback = (LinearLayout) popupViewTop.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton) popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txtUploadCount = (TextView) popupViewTop.findViewById(R.id.txt_uploadTitle);

			View popupViewBottom = LayoutInflater.from(mContext).inflate(R.layout.mvp_upload_menu_bottom, null);
			
			ImageButton imgbtnAddTo = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Delete);
			
			llayoutUploadLeftback.setOnClickListener(OnClick_Listener);
			imgbtnSelectAll.setOnClickListener(OnClick_Listener);
			imgbtnAddTo.setOnClickListener(OnClick_Listener);
			imgbtnShare.setOnClickListener(OnClick_Listener);
			imgbtnDelete.setOnClickListener(OnClick_Listener);
			
			// The add-to icon shows the transfer direction: download while viewing the drive,
			// upload while viewing the phone.
			if(PhotoUtil.nowSwitchID == 0)
			{
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
			}
			else
			{
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
			}

			// Selection marks survive in the album objects, so reopening the popups shows the
			// count of albums still marked.
			if(uploadSelectCount == 0)
			{
				txtUploadCount.setText(R.string.upload_top_bar_selectitems);
			}
			else
			{
				String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
				txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
			}
			
			// Puts the adapter into selection mode before the popups appear.
			setUploadFlag(true);
			
			popupWindowUploadTop = new PopupWindow(popupViewTop, LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50.0F));
			popupWindowUploadBottom = new PopupWindow(popupViewBottom, LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50.0F));
			// Both bars are full width and 50 dp tall. The top bar drops from the back-button
			// layout with a 50 dp upward offset, so it covers the strip ending at that layout's
			// bottom edge.
			popupWindowUploadTop.showAsDropDown(llayoutLeftback, 0, -Dimension.dip2px(mContext, 50.0F));
			// With Gravity.BOTTOM, the bottom bar sits at the bottom of the window that holds the
			// upload button.
			popupWindowUploadBottom.showAtLocation((View) PhotoMain.this.findViewById(R.id.imgbtn_Upload), Gravity.BOTTOM, 0, 0);
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set upload flag, to change album select status
	 * @param isUpload
	 */
	private void setUploadFlag(boolean isUpload)
	{
		mAdapter.setUploadFlag(isUpload);
		mAdapter.updateList();
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Close all popup menu, long press menu, top upload menu and bottom upload menu.
	 */
	private void closeAllPopupMenu()
	{
		if(popupWindowLongPressMenu != null && popupWindowLongPressMenu.isShowing())
		{
			popupWindowLongPressMenu.dismiss();
		}
		
		if(popupWindowUploadTop != null && popupWindowUploadTop.isShowing())
		{
			popupWindowUploadTop.dismiss();
		}
		
		if(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing())
		{
			popupWindowUploadBottom.dismiss();
		}
		
		// Leaves selection mode even when no popup was open; check flags stay as they are unless
		// unselectAllItems runs.
		setUploadFlag(false);
	}
		
	// -------------------------------------------------------------------------------------------------
	/**
	 * Unselect all items if all are selected, otherwise select all items
	 */
	private void checkSelectItems()
	{		
		// If no album is "0", every album is selected, so select-all turns into unselect-all; an
		// empty list also takes the unselect path.
		boolean unselectFlag = true;
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++)
		{
			if(mAdapter.getList().get(i).getAlbumCheck().equals("0"))
			{ 			
				unselectFlag = false; 			
				break; 		
			} 	
		}
		
		if(unselectFlag)
		{
			unselectAllItems();
		}
		else
		{
			selectAllItems();
		}
		
		mAdapter.updateList();
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set all item to unselect
	 */
	private void unselectAllItems()
	{
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++)
		{
			mAdapter.getList().get(i).setAlbumCheck("0");
		}
		// txtUploadCount exists only after the selection popup has been built once, hence the null
		// check.
		uploadSelectCount = 0;
		if(txtUploadCount != null)
		{
			txtUploadCount.setText(R.string.upload_top_bar_selectitems);
		}
	}
		
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set all item to select
	 */
	private void selectAllItems()
	{
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++)
		{
			mAdapter.getList().get(i).setAlbumCheck("1");
		}
		localyticsSession.tagScreen("Select Multiple (Photos)");
		// uploadSelectCount equals the list size because every album is now marked.
		uploadSelectCount = size;
		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
		txtUploadCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allphotos_albums_l)));
	}
			
	// -------------------------------------------------------------------------------------------------
	/**
	 * Check have no select any item
	 * @return boolean
	 */
	private boolean checkUnselect()
	{
		// Returns true and shows a toast when no album is marked "1"; callers go on only when it
		// returns false.
		boolean unselectFlag = true;
		int size = mAdapter.getList().size();
		for(int i = 0; i < size; i++)
		{
			if(mAdapter.getList().get(i).getAlbumCheck().equals("1"))
			{ 			
				unselectFlag = false; 			
				break; 		
			} 	
		}
		
		if(unselectFlag)
		{
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}
		
		return unselectFlag;
	}
	
	// Paste
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set upload select items
	 */
	private void setAddToList()
	{
		if(!checkUnselect())
		{
			// Index 2 makes a cancel of the progress dialog set cancelDialogFlag and
			// FileManager.bCancelUpload, and this worker checks the flag between albums.
			cancelDialogIndex = 2;
			showDialog(FileManager.DIALOG_PROGRESS);
			
			// Reading the media store or the drive may be slow, so the items are gathered off the
			// UI thread and the result comes back through handler_ShowAddToMenu.
			Thread thread_showAddToMenu = new Thread(new Runnable()
			{
				public void run()
				{
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();			
					// Resets the add-to state before checkLocation records each selected album's
					// location.
					UploadAddToUtil.menuInitialize();
					
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++)
					{
						if(cancelDialogFlag)
						{
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						
						GalleryAlbum item = mAdapter.getList().get(i);
						if(item.getAlbumCheck().equals("1"))
						{
							UploadAddToUtil.checkLocation(item.getLocation());
							// Location "2" or "3" marks a phone album, whose photos come from the
							// media store; any other location is read from the drive.
							if(item.getLocation().equals("2") || item.getLocation().equals("3"))
							{
								// Mobile
								addToList.addAll(getMobilePhotoList(item.getAlbumID()));
							}
							else
							{
								// NIMBUS
								addToList.addAll(getNimbusPhotoList(item.getAlbumID()));
							}
						}
					}
		
					// FileManager keeps the gathered items, and listAddToClick_handler later reads
					// them back through getAddToList.
					FileManager.AddTo(mContext, addToList);
	
					// Get add to menu
					mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, PhotoUtil.nowSwitchID);
		
					// A cancel that arrives after the loop is caught here, and then only the
					// dialog is removed. An empty target list shows a toast instead of the dialog.
					if(!cancelDialogFlag)
					{
						// Show add to menu
						if(mAddToMenu.size() > 0)
						{
							// Calling removeCallbacks before posting keeps at most one pending
							// copy of the runnable.
							handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
							handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
						}
						else
						{
							handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
							handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
						}
					}
					else
					{
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			});
			
			thread_showAddToMenu.start();
		}
	}
	
	// Action
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get mobile photo list
	 * @param albumID
	 * @return ArrayList<CopyItem>
	 */
	private ArrayList<CopyItem> getMobilePhotoList(String albumID)
	{
		boolean isDIR;
		boolean isNimbus;
		ArrayList<CopyItem> photoList = new ArrayList<CopyItem>();
		
		// Queries external-storage images in one bucket (album), sorted by display name. Each row
		// becomes a CopyItem that is neither a folder nor a drive item and holds the file path.
		Uri uri = Media.EXTERNAL_CONTENT_URI;
		String[] projection = {Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.SIZE, Media.DATE_TAKEN, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME};
		String selection = Media.BUCKET_ID + "=?";
		String[] selectionArgs = {albumID};
		String sortOrder = Media.DISPLAY_NAME;
		
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			// moveToNext past the last row leaves the position equal to the count, which ends the
			// loop; an empty or null cursor returns an empty list.
			while(cursor.getPosition() != cursor.getCount())
			{
				isDIR = false;
				isNimbus = false;
				String path = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
				photoList.add(new CopyItem(isDIR, isNimbus, path));
				
				cursor.moveToNext();
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		
		return photoList;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get Nimbus photo list
	 * @param albumID
	 * @return ArrayList<CopyItem>
	 */
	private ArrayList<CopyItem> getNimbusPhotoList(String albumID)
	{
		boolean isDIR;
		boolean isNimbus;
		ArrayList<CopyItem> photoList = new ArrayList<CopyItem>();
		
		ArrayList<GalleryItem> list = new ArrayList<GalleryItem>();
		// One non-folder drive item per photo path, in the order NimbusAPI returns them.
		list = NimbusAPI.getPhotoList(mContext, albumID);
		for(int i = 0; i < list.size(); i++)
		{
			isDIR = false;
			isNimbus = true;
			
			String path = list.get(i).getPath();
			photoList.add(new CopyItem(isDIR, isNimbus, path));
		}
		
		return photoList;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * After transfer / add to complete, call this function to update ui	 
	 */
	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull)
	{
		if(isFreeSpaceFull)
		{
			// When the target is full, only the space warning appears; otherwise a count message
			// follows. Either way the selection is cleared and a media rescan is scheduled.
			DialogAlert.showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		}
		else
		{
			Apptentive.engage(this,"transfer_completed");
			String sTitle = "";
			String sMsgFormat = this.getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = this.getResources().getString(R.string.upload_dialog_complete_msg_copied);
			// The message format receives addToCount, totalCount and the copied word, in that
			// order.
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);
			
			switch(FileManager.getAddToCase())
			{
				default:
				{
					
				}
			}
		}
		
		// Clean all select items
		unselectAllItems();
		
		// Close all popup menu
		closeAllPopupMenu();
		
		// The task has finished, so onResume no longer shows its dialog again.
		isRunDialog = false;
		
		// The rescan waits until MediaScannerUtil reports no scan running; see
		// uploadCompleteUpdateList.
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	// Share
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set share items 	
	 */
	private void setShareList()
	{
		if(!checkUnselect())
		{
			cancelDialogIndex = 3;
			showDialog(FileManager.DIALOG_PROGRESS);
			 
			Thread thread_showShareMenu = new Thread(new Runnable()
			{
				public void run()
				{
					// The shared URI list is replaced before gathering. Phone photos go into it
					// directly, while drive photos are collected for download first.
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();
					
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++)
					{
						if(cancelDialogFlag)
						{
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						
						GalleryAlbum item = mAdapter.getList().get(i);
						if(item.getAlbumCheck().equals("1"))
						{
							if(item.getLocation().equals("2") || item.getLocation().equals("3"))
							{
								// Mobile
								UploadShareToUtil.mShareToUris.addAll(getSelectUri(getMobilePhotoList(item.getAlbumID())));					
							}
							else
							{
								// NIMBUS
								shareDownload.addAll(getNimbusPhotoList(item.getAlbumID()));				
							}
						}
					}
					
					// When neither source yields anything, a failure toast is shown.
					if(UploadShareToUtil.mShareToUris.size() < 1 && shareDownload.size() < 1)
					{
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					}
					else
					{
						// FileManager keeps the drive items, and listShareClick_handler checks
						// getDownloadList to decide whether a download comes before sharing.
						FileManager.Download(mContext, shareDownload);
						
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						
						// A cancel after the loop removes the progress dialog without showing the
						// share menu.
						if(!cancelDialogFlag)
						{
							// Show method-select menu
							handler_ShowShareMenu.removeCallbacks(showShareMenu);
							handler_ShowShareMenu.postDelayed(showShareMenu, 0);
						}
						else
						{
							removeDialog(FileManager.DIALOG_PROGRESS);
						}
					}
				}
			});
			
			thread_showShareMenu.start();
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get select uri
	 * @param list
	 * @return ArrayList<Uri>
	 */
	private ArrayList<Uri> getSelectUri(ArrayList<CopyItem> list)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();

		for(int j = 0; j < list.size(); j++)
		{
			if(cancelDialogFlag)
			{
				break;
			}
			else
			{
				File file = new File(list.get(j).getFilePath());
				// A folder adds its photo files one level deep, and a plain file is added if its
				// type is photo. Non-photo files and paths that are neither a folder nor a file
				// are skipped.
				if(file.isDirectory())
				{
					File[] sChildren = file.listFiles();
					int childrenSize = sChildren.length;
					for(int i = 0; i < childrenSize; i++)
					{
						if(cancelDialogFlag)
		    			{
		    				break;
		    			}
						String type = FileManager.getFileType(sChildren[i].getName(), false);
						// getFileType returns the type as a string, so it is compared with the
						// photo constant converted to a string.
						if(type.equals(String.valueOf(FileManager.FILE_TYPE_PHOTO)))
						{
							uris.add(Uri.fromFile(sChildren[i]));
						}
					}
				}
				else if(file.isFile())
				{
					String type = FileManager.getFileType(file.getName(), false);
					if(type.equals(String.valueOf(FileManager.FILE_TYPE_PHOTO)))
					{
						uris.add(Uri.fromFile(file));
					}
				}
			}
		}
		
		return uris;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Apptentive.onStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		Apptentive.onStop(this);
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * After download complete, call this function to update ui
	 */
	public void downloadComplete()
	{
		// Get share uri
		File file = new File(Environment.getExternalStorageDirectory().getPath().toString() + "/" + "Media Drive/.Cache/.share");
		// Downloaded drive files are picked up from the share cache folder that downloadFiles set
		// and are appended to the phone URIs gathered earlier.
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(file));
		
		isRunDialog = false;
		
		// Go share menu
		if(UploadShareToUtil.mShareToUris.size() < 1)
		{
			// No URIs at all means a failure toast; otherwise the chosen app opens with them.
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		}
		else
		{
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Action - When cancel download, will call this function to unselect all items and close all popup menu
	 */
	public void cancelDownload()
	{
		// A cancelled download also clears the task-dialog flag, the selection and the popups.
		isRunDialog = false;
		
		// Clean all select items
		unselectAllItems();
		
		// Close all popup menu
		closeAllPopupMenu();
	}
	
	// Copy
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set copy items 	
	 */
	private void setCopyList()
	{
		if(!checkUnselect())
		{
			// Index 4 lets a cancel set cancelDialogFlag, which the copy worker checks between
			// albums.
			cancelDialogIndex = 4;
			showDialog(FileManager.DIALOG_PROGRESS);
			 
			Thread thread_showCopy = new Thread(new Runnable()
			{
				public void run()
				{
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					int totalCopyCount = 0;
					// copyAlbumCount is reset here, and copyComplete reads it for its toast.
					copyAlbumCount = 0;
					
					int size = mAdapter.getList().size();
					for(int i = 0; i < size; i++)
					{
						if(cancelDialogFlag)
						{
							removeDialog(FileManager.DIALOG_PROGRESS);
							return;
						}
						
						GalleryAlbum item = mAdapter.getList().get(i);
						if(item.getAlbumCheck().equals("1"))
						{
							copyAlbumCount++;
							if(item.getLocation().equals("2") || item.getLocation().equals("3"))
							{
								// Mobile
								copyList.addAll(getMobileAlbumList(item.getAlbumID()));					
							}
							else
							{
								// NIMBUS
								copyList.addAll(getNimbusAlbumList(item.getAlbumID()));				
							}
							// The total file count is the sum of the selected albums' sizes parsed
							// as integers; for example, albums of "12" and "30" give 42.
							totalCopyCount += Integer.valueOf(item.getAlbumSize());
						}
					}
						
					// Copy works on folder items from getMobileAlbumList and getNimbusAlbumList,
					// not on single files.
					FileManager.Copy(mContext, copyList, true, totalCopyCount);
					
					if(!cancelDialogFlag)
					{
						// Back to main page
						handler_CopyComplete.removeCallbacks(copyComplete);
						handler_CopyComplete.postDelayed(copyComplete, 0);
					}
					else
					{
						removeDialog(FileManager.DIALOG_PROGRESS);
					}
				}
			});
			
			thread_showCopy.start();
		}
	}
	
	// Delete
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set delete items
	 */
	private void setDeleteList()
	{
		if(!checkUnselect())
		{
			// Marks the delete as a multi-album delete before the confirmation is shown.
			isUploadDelete = true;
			showDialog(FileManager.DIALOG_DELETE);
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set the long pressed album to delete
	 */
	private void setDeleteItem()
	{
		// Only the long-pressed album is deleted on this path.
		isUploadDelete = false;
		showDialog(FileManager.DIALOG_DELETE);
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Delete upload select items
	 */
	private void deleteList()
	{
		// Index 5 lets a cancel set cancelDialogFlag, which this worker checks between albums.
		cancelDialogIndex = 5;
		showDialog(FileManager.DIALOG_PROGRESS);
		
		Thread thread_deleteList = new Thread(new Runnable()
		{
			public void run()
			{
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				int totalDeleteCount = 0;
		
				int size = mAdapter.getList().size();
				for(int i = 0; i < size; i++)
				{
					if(cancelDialogFlag)
					{
						removeDialog(FileManager.DIALOG_PROGRESS);
						return;
					}
					
					GalleryAlbum item = mAdapter.getList().get(i);
					if(item.getAlbumCheck().equals("1"))
					{
						if(item.getLocation().equals("2") || item.getLocation().equals("3"))
						{
							// Mobile
							deleteList.addAll(getMobileAlbumList(item.getAlbumID()));					
						}
						else
						{
							// NIMBUS
							deleteList.addAll(getNimbusAlbumList(item.getAlbumID()));				
						}
						totalDeleteCount += Integer.valueOf(item.getAlbumSize());
					}
				}
		
				// FileManager keeps the folder list and total, and deleteStart then runs
				// DeleteAsyncTask on FileManager.getDeleteList.
				FileManager.Delete(mContext, deleteList, 1, totalDeleteCount);
				
				if(!cancelDialogFlag)
				{
					// Start delete
					handler_DeleteStart.removeCallbacks(deleteStart);
					handler_DeleteStart.postDelayed(deleteStart, 0);
				}
				else
				{
					removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}
		});
	
		thread_deleteList.start();
	}
	
	// Action
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get mobile album folder list
	 * @param albumID
	 * @return ArrayList<CopyItem>
	 */
	private ArrayList<CopyItem> getMobileAlbumList(String albumID)
	{
		// Builds the distinct parent folders of an album's photos as folder CopyItems, in
		// first-seen order.
		boolean isDIR;
		boolean isNimbus;
		ArrayList<CopyItem> albumList = new ArrayList<CopyItem>();
		
		Uri uri = Media.EXTERNAL_CONTENT_URI;
		String[] projection = {Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.SIZE, Media.DATE_TAKEN, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME};
		String selection = Media.BUCKET_ID + "=?";
		String[] selectionArgs = {albumID};
		String sortOrder = Media.DISPLAY_NAME;
		
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			while(cursor.getPosition() != cursor.getCount())
			{
				isDIR = true;
				isNimbus = false;
				String path = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
				String folderPath = "";
				// A path with no slash gives an empty folder path.
				if(path.lastIndexOf("/") >= 0)
				{
					folderPath = path.substring(0, path.lastIndexOf("/"));
				}
				if(albumList.size() == 0)
				{							
					albumList.add(new CopyItem(isDIR, isNimbus, folderPath));
				}
				else
				{
					// Linear duplicate check: a match breaks the loop, and the folder is added
					// only once the last entry has been compared without a match. Example:
					// /a/1.jpg, /a/2.jpg, /b/3.jpg give [/a, /b].
					for(int i = 0; i < albumList.size(); i++)
					{
						if(albumList.get(i).getFilePath().equals(folderPath))
						{						
							break;
						}
						else if(i == albumList.size() - 1)
						{						
							albumList.add(new CopyItem(isDIR, isNimbus, folderPath));
						}
					}
				}
				cursor.moveToNext();
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		
		return albumList;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get Nimbus album list
	 * @param albumID
	 * @return ArrayList<CopyItem>
	 */
	private ArrayList<CopyItem> getNimbusAlbumList(String albumID)
	{
		boolean isDIR;
		boolean isNimbus;
		ArrayList<CopyItem> albumList = new ArrayList<CopyItem>();
		
		ArrayList<GalleryItem> galleryList = new ArrayList<GalleryItem>();
		GalleryItem selectItem;
		// Drive photos are sorted with PhotoUtil.sortAscending before their folders are collected,
		// so folder order follows the sort. Duplicates are dropped with the same linear check as
		// in getMobileAlbumList.
		galleryList = NimbusAPI.getPhotoList(mContext, albumID);
		
		// Sort file
		galleryList = SortArrayList.galleryItemSortBy(galleryList, PhotoUtil.sortAscending, 1);
		
		for(int i = 0; i < galleryList.size(); i++)
		{
			selectItem = galleryList.get(i);
			isDIR = true;
			isNimbus = true;
			
			String path = selectItem.getPath();
			String folderPath = "";
			if(path.lastIndexOf("/") >= 0)
			{
				folderPath = path.substring(0, path.lastIndexOf("/"));
			}
			if(albumList.size() == 0)
			{			
				albumList.add(new CopyItem(isDIR, isNimbus, folderPath));
			}
			else
			{			
				for(int j = 0; j < albumList.size(); j++)
				{				
					if(albumList.get(j).getFilePath().equals(folderPath))
					{					
						break;
					}
					else if(j == (albumList.size() - 1))
					{					
						albumList.add(new CopyItem(isDIR, isNimbus, folderPath));
					}
				}
			}
		}
		
		return albumList;
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * After delete complete, call this function to update ui
	 */
	public void deleteComplete(int totalCount, int addToCount)
	{
		String sTitle = "";
		String sMsgFormat = this.getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted = this.getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		// Uses the same completion message as addToComplete with the deleted word, then schedules
		// the same rescan.
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);
		
		isRunDialog = false;
		
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Go to album photo screen
	 */
    private void gotoAlbumPhoto()
    {
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	
    	// PhotoAlbumGrid receives the album's name, ID and path as extras.
    	intent.setClass(mContext, PhotoAlbumGrid.class);
    	
    	bundle.putString("album_name", selectAlbum.getAlbumName());
    	bundle.putString("album_id", selectAlbum.getAlbumID());
    	bundle.putString("album_path", selectAlbum.getAlbumPath());
    	
    	intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
    }
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Transfer the long pressed album
	 */
	private void setTransferItem()
	{
		// Index 0 means a cancel only closes the progress dialog, and this worker reads no cancel
		// flag.
		cancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);
		
		Thread thread_showAddToMenu = new Thread(new Runnable()
		{
			public void run()
			{
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();			
				UploadAddToUtil.menuInitialize();
				
				// Does the same gathering as setAddToList, but for the one long-pressed album.
				UploadAddToUtil.checkLocation(selectAlbum.getLocation());
				if(selectAlbum.getLocation().equals("2") || selectAlbum.getLocation().equals("3"))
				{
					// Mobile
					addToList.addAll(getMobilePhotoList(selectAlbum.getAlbumID()));
				}
				else
				{
					// NIMBUS
					addToList.addAll(getNimbusPhotoList(selectAlbum.getAlbumID()));
				}
	
				FileManager.AddTo(mContext, addToList);

				// Get add to menu
				mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, PhotoUtil.nowSwitchID);
	
				// Show add to menu
				if(mAddToMenu.size() > 0)
				{
					handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
					handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
				}
				else
				{
					handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
					handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
				}
			}
		});
		
		thread_showAddToMenu.start();
	}
	
	// Runnable
	// -------------------------------------------------------------------------------------------------
	private Runnable showAddToMenuFail = new Runnable()
	{
		public void run()
		{	
			removeDialog(FileManager.DIALOG_PROGRESS);
			
			String strTotal = PhotoMain.this.mContext.getString(R.string.upload_no_target);		
			
			// The toast names the missing direction: uploaded targets while viewing the phone,
			// downloaded targets while viewing the drive.
			if(PhotoUtil.nowSwitchID == 1)
			{			
				ToastMessage.showTost(PhotoMain.this.mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));			
			}
			else
			{			
				ToastMessage.showTost(PhotoMain.this.mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable showAddToMenu = new Runnable()
	{
		public void run()
		{
			// The progress dialog is removed before the add-to dialog appears, so the two never
			// show at once.
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener()
	{
		@Override
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
		{
			// The chosen target becomes the paste destination. AddToAsyncTask then works on the
			// stored add-to list, and its dialog is kept in mNowDialog.
			removeDialog(FileManager.DIALOG_ADDTO);

			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			
			isRunDialog = true;
			AddToAsyncTask addToTask = new AddToAsyncTask(PhotoMain.this.mContext, FileManager.getAddToList());
			mNowDialog = addToTask.getDialog();
			// From API 11, execute runs tasks one at a time on a serial executor, so the thread
			// pool executor is used to run alongside other tasks; older versions already run in
			// parallel with plain execute.
			if(android.os.Build.VERSION.SDK_INT < 11)
			{
				addToTask.execute();
			}
			else
			{
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable showShareFail = new Runnable()
	{
		public void run()
		{
			removeDialog(FileManager.DIALOG_PROGRESS);
			
			ToastMessage.showTost(PhotoMain.this.mContext, getLayoutInflater(), getString(R.string.upload_share_item_fail));
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable showShareMenu = new Runnable()
	{
		public void run()
		{
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_SHARE);
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
		{
			removeDialog(FileManager.DIALOG_SHARE);
			
			mShareItem = mShareToMenu.get(position);
			// The copy entry is recognized as the last item whose title equals the copy string.
			// Otherwise, drive items are downloaded first if any were gathered, and if none were,
			// the app opens at once with the phone URIs.
			if(position == (mShareToMenu.size() - 1) && mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy)))
			{
				setCopyList();
			}
			else if(FileManager.getDownloadList().size() > 0)
			{
				// Download file from Nimbus
				handler_ShowShareMenu.removeCallbacks(downloadFiles);
				handler_ShowShareMenu.postDelayed(downloadFiles, 0);
			}
			else
			{
				handler_ShowShareMenu.removeCallbacks(openAPP);
				handler_ShowShareMenu.postDelayed(openAPP, 0);
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable downloadFiles = new Runnable()
	{
		@SuppressLint("NewApi")
		public void run()
		{
			// Without writable external storage nothing downloads and a toast asks for a card.
			// Otherwise the share cache folder is deleted and created again, so downloadComplete
			// finds only this batch's files there.
			if(FileManager.mExternalStorageWriteable)
	        {
	        	// Set Path
	        	FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/" + "Media Drive/.Cache/.share"));
		    	FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/" + "Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/" + "Media Drive/.Cache/.share");
				
				// isRunDialog lets onResume show this task's dialog again.
				isRunDialog = true;
		        DownloadAsyncTask downloadTask = new DownloadAsyncTask(PhotoMain.this.mContext, FileManager.getDownloadList());
		        mNowDialog = downloadTask.getDialog();
		        if(android.os.Build.VERSION.SDK_INT < 11)
				{
		        	downloadTask.execute();
				}
				else
				{
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
	        }
	        else
	        {
	        	ToastMessage.showTost(PhotoMain.this.mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
	        }
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable openAPP = new Runnable()
	{
		public void run()
		{
			// ACTION_SEND takes a single stream, so only the first URI is attached; any other
			// action gets the whole list. startActivityForResult brings the result back to
			// onActivityResult for cleanup.
			if(mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND))
			{
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			}
			else
			{
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable copyComplete = new Runnable()
	{
		public void run()
		{
			// Clean all select items
			unselectAllItems();
			
			// Close all popup menu
			closeAllPopupMenu();
			
			removeDialog(FileManager.DIALOG_PROGRESS);
			
			// The toast reports the number of albums the copy worker counted.
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), copyAlbumCount);
			
			ToastMessage.showTost(PhotoMain.this.mContext, getLayoutInflater(), strTotal);
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private Runnable deleteStart = new Runnable()
	{
		@SuppressLint("NewApi")
		public void run()
		{
			// Runs on the UI thread after the delete worker finishes; the progress dialog gives
			// way to the task's own dialog.
			closeAllPopupMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			
			isRunDialog = true;
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(PhotoMain.this.mContext, FileManager.getDeleteList());
			mNowDialog = deleteTask.getDialog();
			if(android.os.Build.VERSION.SDK_INT < 11)
			{
				deleteTask.execute();
			}
			else
			{
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.txtCancel:
				{
					txtCancel.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				}
				
				case R.id.txtOK:
				{
					// isUploadDelete was set by setDeleteList or setDeleteItem when the dialog
					// opened.
					if(isUploadDelete)
					{
						deleteList();
					}
					else
					{
						deleteItem();
					}
					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				}
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Delete single item
	 */
	private void deleteItem()
	{
		cancelDialogIndex = 0;
		showDialog(FileManager.DIALOG_PROGRESS);
		
		Thread thread_deleteList = new Thread(new Runnable()
		{
			public void run()
			{
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				
				if(selectAlbum.getLocation().equals("2") || selectAlbum.getLocation().equals("3"))
				{
					// Mobile
					deleteList.addAll(getMobileAlbumList(selectAlbum.getAlbumID()));					
				}
				else
				{
					// NIMBUS
					deleteList.addAll(getNimbusAlbumList(selectAlbum.getAlbumID()));				
				}

				// The single album's size string is parsed and passed as the total count for the
				// delete.
				int totalDeleteCount = Integer.valueOf(selectAlbum.getAlbumSize());
		
				FileManager.Delete(mContext, deleteList, 1, totalDeleteCount);

				// Posts deleteStart unconditionally, because this worker reads no cancel flag.
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		});
		
		thread_deleteList.start();
	}
	
	// -------------------------------------------------------------------------------------------------
	private Runnable uploadCompleteUpdateList = new Runnable()
	{
		public void run()
		{
			// Polls once a second until MediaScannerUtil.nowScanCount drops below 1, then resets
			// it to 0 and starts a system scan.
			if(MediaScannerUtil.nowScanCount < 1)
			{
				MediaScannerUtil.nowScanCount = 0;
				MediaScannerUtil.systemScan(mContext);
			}
			else
			{
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Show the long press menu when a long press action was detected by android system
	 */
	private void showLongPressMenu()
	{
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.photo_album_menu_long_press, null);
		
		txtOpen = (TextView) popupView.findViewById(R.id.txt_Open);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);
		
		txtOpen.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);
		
		// Measuring with zero (unspecified) specs gives the view its natural size for the
		// wrap-content popup.
		popupView.measure(0, 0);
		
		popupWindowLongPressMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A new popup is built on every long press and centered over the grid.
		popupWindowLongPressMenu.showAtLocation(gridAlbums, Gravity.CENTER, 0, 0);
	}
	
	// Thread Create Album List
	// -------------------------------------------------------------------------------------------------
	/**
	 * Set album list by UI update thread
	 * @param isShowProgress
	 */
	private void getAlbumList(boolean isShowProgress)
	{
		// The request is ignored while a loader is running.
		if(!isUpdateNow)
		{
			if(PhotoUtil.nowSwitchID == 0)
			{
				// A stale drive list is fetched again, with the progress dialog if requested. A
				// fresh one is only shown again from PhotoUtil.mTotalNimbusAlbum through
				// updateAlbum.
				if(PhotoUtil.isUpdateNimbusAlbum)
				{
					PhotoUtil.isUpdateNimbusAlbum = false;
					
					if(isShowProgress)
					{
						cancelDialogIndex = 0;
						showDialog(FileManager.DIALOG_PROGRESS);
					}
					getNimbusAlbums();
				}
				else
				{
					handler_UpdateUIList.removeCallbacks(updateAlbum);
					handler_UpdateUIList.postDelayed(updateAlbum, 0);
				}
			}
			else
			{
				// Any non-zero source ID is normalized to 1, the phone.
				PhotoUtil.nowSwitchID = 1;
				
				if(PhotoUtil.isUpdateMobileAlbum)
				{
					PhotoUtil.isUpdateMobileAlbum = false;
					
					if(isShowProgress)
					{
						cancelDialogIndex = 0;
						showDialog(FileManager.DIALOG_PROGRESS);
					}
					getMobileAlbums();
				}
				else
				{
					handler_UpdateUIList.removeCallbacks(updateAlbum);
					handler_UpdateUIList.postDelayed(updateAlbum, 0);
				}
			}
			
			// The switch buttons are redrawn even when only cached data is shown.
			setSwitchChange();
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Update the ui of drive/local switch button 	
	 */
	private void setSwitchChange()
	{
		Log.e(TAG, "setSwitchChange");
		if(PhotoUtil.nowSwitchID == 0)
		{
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch_gray);
		}
		else
		{
			switchbtnDrive.setBackgroundResource(R.drawable.sandisk_switch_gray);
			switchbtnLocal.setBackgroundResource(R.drawable.sandisk_switch);
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Resume album list thread 	
	 */
	private void resumeGetAlbumThread()
	{
		if(PhotoUtil.nowSwitchID == 0)
		{
			// Only the flag for the current source changes, and the adapter is unpaused either
			// way.
			if(!td_getNimbusList_Run)
			{
				td_getNimbusList_Run = true;
			}
		}
		else
		{
			if(!td_getMobileList_Run)
			{
				td_getMobileList_Run = true;
			}
		}
		
		mAdapter.setPause(false);
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Pause album list thread 	
	 */
	private void stopGetAlbumThread()
	{
		if(PhotoUtil.nowSwitchID == 0)
		{
			if(td_getNimbusList_Run)
			{
				td_getNimbusList_Run = false;
			}
		}
		else
		{
			if(td_getMobileList_Run)
			{
				td_getMobileList_Run = false;
			}
		}
		
		mAdapter.setPause(true);
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Close all album list thread, 	
	 */
	private void closeGetAlbumThread()
	{
		// Pauses first, then interrupts the current source's loader if it is alive. The loaders
		// stop at their next interrupt check, and the catch around sleep re-raises an interrupt so
		// that check sees it.
		stopGetAlbumThread();
		
		if(PhotoUtil.nowSwitchID == 0)
		{
			if(td_getNimbusList != null && td_getNimbusList.isAlive())
			{
				td_getNimbusList.interrupt();
			}
		}
		else
		{
			if(td_getMobileList != null && td_getMobileList.isAlive())
			{
				td_getMobileList.interrupt();
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get Nimbus photo album 	
	 */
	private void getNimbusAlbums()
	{
		// Any earlier loader is interrupted before a new one starts, and the total list is
		// replaced with a new empty one that updateTotalAlbum fills.
		closeGetAlbumThread();
		
		isUpdateNow = true;
		
		PhotoUtil.mTotalNimbusAlbum = new ArrayList<GalleryAlbum>();
		
		td_getNimbusList = new Thread(new Runnable()
		{
			public void run()
			{
				// Runs one below normal priority, so loading yields to the UI thread.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
				
				nowPage = 0;
				
				td_getNimbusList_Run = true;
				
				albumPartialList = new ArrayList<GalleryAlbum>();
				
				while(!Thread.currentThread().isInterrupted())
				{
					// Fetches a page only when not paused and after the previous page has been
					// merged; otherwise it sleeps a second and checks again.
					if(td_getNimbusList_Run && isTotalAlbumUpdate)
					{
						albumPartialList.clear();
						
						// Get Nimbus Photo Album List
						reentrantLock.lock();
						// The fetch runs under the lock, so updateTotalAlbum cannot read the
						// buffer while it is being replaced.
						albumPartialList = NimbusAPI.getPhotoAlbumPageList(mContext, nowPage);
						reentrantLock.unlock();
						// Hands the page to the UI thread and blocks the next fetch until
						// updateTotalAlbum sets isTotalAlbumUpdate back to true.
						isTotalAlbumUpdate = false;
						handler_UpdateTotalAlbumList.postDelayed(updateTotalAlbum, 0);
						nowPage++;
					}
					else
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
							Thread.currentThread().interrupt();
						}
					}

					// A page with fewer than 15 albums is the last page
					if(albumPartialList.size() != 15 || nowPage >= 100000)
					{
						// A full page holds 15 albums, so a shorter page ends the load, as does
						// reaching page 100000. The check also runs after a sleep, against
						// whatever list the buffer holds at that point.
						isUpdateNow = false;
						break;
					}
				}
			}
		});
		
		td_getNimbusList.start();
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Get mobile photo album 	
	 */
	private void getMobileAlbums()
	{
		closeGetAlbumThread();
		
		isUpdateNow = true;
		
		PhotoUtil.mTotalMobileAlbum = new ArrayList<GalleryAlbum>();
		
		td_getMobileList = new Thread(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
				
				nowPage = 0;
				
				td_getMobileList_Run = true;
				
				albumPartialList = new ArrayList<GalleryAlbum>();
				
				// Get Mobile Photo Album List
				Uri uri = Media.EXTERNAL_CONTENT_URI;
				String[] projection = {Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.SIZE, Media.DATE_MODIFIED, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME};
				// The selection closes the parenthesis the provider puts around it and appends
				// GROUP BY on the bucket ID. The cursor therefore yields one row per album, sorted
				// by album name.
				String selection = "0==0) GROUP BY (" + Media.BUCKET_ID;
				String[] selectionArgs = null;
				String sortOrder = Media.BUCKET_DISPLAY_NAME;
				
				Cursor cursorAlbum = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
				if(cursorAlbum != null && cursorAlbum.getCount() > 0)
				{
					cursorAlbum.moveToFirst();

					do
					{
						// The interrupt is checked once per album row, and the cursor is closed
						// before returning.
						if(Thread.currentThread().isInterrupted())
						{
							cursorAlbum.close();
							return;
						}
						
						// While paused, or while a page awaits merging, the row is not advanced
						// and the thread sleeps a second.
						if(td_getMobileList_Run && isTotalAlbumUpdate)
						{
							String albumName = cursorAlbum.getString(cursorAlbum.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
							String albumID = cursorAlbum.getString(cursorAlbum.getColumnIndexOrThrow(Media.BUCKET_ID));
							String selectionSize = Media.BUCKET_ID + "=?";
							String[] selectionSizeArgs = {albumID};
							String albumPath = "";
							String albumSize = "";
							String[] path = {"", "", ""};
							
							// A second query per album gets its photo count and up to three photo
							// paths; the album path is the folder of the first photo.
							Cursor cursorSize = getContentResolver().query(uri, projection, selectionSize, selectionSizeArgs, null);
							if(cursorSize != null && cursorSize.getCount() > 0)
							{
								albumSize = String.valueOf(cursorSize.getCount());
								cursorSize.moveToFirst();

								// Keep up to three photo paths of the album
								while(cursorSize.getPosition() != cursorSize.getCount())
								{
									// Rows 0 to 2 fill the three-slot path array, and the loop
									// breaks after row 2, so a larger album never writes past it.
									// An album with one photo leaves the other slots empty.
									path[cursorSize.getPosition()] = cursorSize.getString(cursorSize.getColumnIndexOrThrow(Media.DATA));
									if(cursorSize.getPosition() == 0)
									{
										if(path[0].lastIndexOf("/") >= 0)
										{
											albumPath = path[0].substring(0, path[0].lastIndexOf("/"));
										}
									}
									if(cursorSize.getPosition() >= 2)
									{
										break;
									}
									
									cursorSize.moveToNext();
								}
								cursorSize.close();
							}
							else if(cursorSize != null)
							{
								cursorSize.close();
							}
							
							reentrantLock.lock();
							// Created with check flag "0" (unselected) and location "3", which the
							// action methods treat as a phone album.
							albumPartialList.add(new GalleryAlbum("0", albumName, albumID, albumPath, albumSize, path, "3"));
							reentrantLock.unlock();
							
							cursorAlbum.moveToNext();
							
							// Every 15th album hands the buffer over and waits for the merge. With
							// 45 albums, pages go at 15, 30 and 45; updateTotalAlbum clears the
							// buffer each time, and the final post after the loop merges nothing.
							if(albumPartialList.size() % 15 == 0)
							{
								isTotalAlbumUpdate = false;
								handler_UpdateTotalAlbumList.postDelayed(updateTotalAlbum, 0);
								nowPage++;
							}
						}
						else
						{
							try
							{
								Thread.sleep(1000);
							}
							catch(InterruptedException e)
							{
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
					}
					while(cursorAlbum.getPosition() != cursorAlbum.getCount());
					
					cursorAlbum.close();
				}
				else if(cursorAlbum != null)
				{
					cursorAlbum.close();
				}
				
				// Posts one last merge for albums past the last full page, such as the 10 left
				// over from 40, then marks loading as finished.
				handler_UpdateTotalAlbumList.postDelayed(updateTotalAlbum, 0);
				isUpdateNow = false;
			}
		});
		
		td_getMobileList.start();
	}
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * Merge the partial album list into the total album list
	 */
	private Runnable updateTotalAlbum = new Runnable()
	{
		public void run()
		{
			// Merges under reentrantLock so the loader cannot change the buffer in the middle of
			// the copy.
			reentrantLock.lock();
			
			if(PhotoUtil.nowSwitchID == 0)
			{
				PhotoUtil.mTotalNimbusAlbum.addAll(albumPartialList);
			}
			else
			{
				PhotoUtil.mTotalMobileAlbum.addAll(albumPartialList);
				// Only the phone buffer is cleared after merging, because the phone loader appends
				// to it; the drive loader replaces the buffer with each fetched page.
				albumPartialList.clear();
			}
			
			reentrantLock.unlock();
			
			// Lets the loader fetch or read the next page.
			isTotalAlbumUpdate = true;
			
			handler_UpdateUIList.removeCallbacks(updateAlbum);
			handler_UpdateUIList.postDelayed(updateAlbum, 0);
		}
	};
	
	// -------------------------------------------------------------------------------------------------
	/**
	 * This update for UI thread, for show the total album and filename of album 	
	 */
	private Runnable updateAlbum = new Runnable()
	{
		public void run()
		{
			if(PhotoUtil.nowSwitchID == 0)
			{
				// The adapter gets the whole total list each time, and the selected count is
				// rebuilt from the check flags stored in the album objects.
				mAdapter.setList(PhotoUtil.mTotalNimbusAlbum);
				
				uploadSelectCount = calculateCheckItems(PhotoUtil.mTotalNimbusAlbum);
			}
			else
			{
				mAdapter.setList(PhotoUtil.mTotalMobileAlbum);
				
				uploadSelectCount = calculateCheckItems(PhotoUtil.mTotalMobileAlbum);
			}
			
			// The first display ends the first-run state, so later cancels of the progress dialog
			// follow cancelDialogIndex. The empty message is set only now so that it does not
			// appear during loading.
			isFirstRun = false;
			txtEmpty.setText(R.string.public_empty);
			removeDialog(FileManager.DIALOG_PROGRESS);
		}
	};
}
