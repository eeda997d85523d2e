/*
 * Shows one album of gallery items full screen, received through static fields of PlayScreenUtil,
 * and pages through it by swipe, slide show or deletion, wrapping at both ends. The current photo
 * is decoded on a worker thread, or read from a disk cache keyed by an MD5 of location, size and
 * path, into tempBmp, and then shown by a Runnable posted back to the UI thread. A
 * LoadAllImagesTask running alongside fills the same cache for the previous and next items. The UI
 * thread and the task coordinate through ms_NowGetPath and mb_IsUpdateNowImage, so a photo the
 * task is still caching is shown as soon as the task finishes it. The top and bottom bars hide
 * themselves after 5 seconds, and the add-to, share, copy, delete, crop, rotate and wallpaper
 * actions hand their work to FileManager and helper utilities; the public addToComplete,
 * downloadComplete, cancelDownload and deleteComplete methods finish those flows on the UI side.
 */
package com.valtalix.scotti.playscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.camera.NativeCameraUtil;
import com.valtalix.scotti.component.imageview.ImageViewTouch;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.files.FilesUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.photo.PhotoUtil;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoPlayScreen extends Activity implements
		GestureDetector.OnGestureListener {
	@SuppressWarnings("unused")
	private static final String TAG = PhotoPlayScreen.class.getSimpleName();

	private Context mContext;
	/**
	 * These Handlers are created along with the activity, so they are bound to the main looper.
	 * Worker threads post their UI updates through them.
	 */
	private Handler handler_CloseUploadMenu = new Handler();
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();

	private LinearLayout llayout_leftback;

	private RelativeLayout rlayoutTopBar;

	private LinearLayout llayoutBottomBar;

	private RelativeLayout rlayoutZoom;
	private ImageButton imgbtnAddTo;
	private ImageButton imgbtnShare;
	private ImageButton imgbtnDelete;
	private ImageButton imgbtnOption;
	private ImageButton imgbtnZoomIn;
	private ImageButton imgbtnZoomOut;

	private TextView textRotateRight;
	private TextView textRotateLeft;
	private TextView textSlideShow;

	private TextView photo_title;
	private TextView textDetail;

	private ImageViewTouch imgPhoto;
	private ProgressBar progressbar_Loading;

	private ImageView imgbtnCamera;
	private TextView txtPhotoAlbum;
	private TextView txtPhotoName;
	private TextView txtPhotoSize;
	private TextView txtPhotoType;
	private TextView txtPhotoTaken;
	private TextView txtPhotoLocation;
	private ImageView imgPhotoIcon;
	private TextView txtCancel;
	private TextView txtOK;
	private TextView txtIndex;
	private TextView textCrop;
	private PopupWindow popupWindowOption;
	private ScrollView scrollOptions;
	private ListView listShare;
	private ListView listAddTo;
	private TextView txtAddToTitle;

	/**
	 * Overwritten from PlayScreenUtil.photoLocation before first use. 0 marks a drive album: it
	 * picks the download icon, starts the viewer timer and flags items as Nimbus for add-to. 1
	 * selects the "uploaded" wording and the mobile refresh flags.
	 */
	private int mLocation = 1;

	/**
	 * Replaced as a whole by the worker thread in setAddToList and then read by the dialog adapter
	 * and the click handler on the UI thread.
	 */
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	private ShareMenuItem mShareItem;
	private LocalyticsSession localyticsSession;

	private TextView textSetAsWallpaper;

	private String mAlbumName = "";
	/**
	 * Index into mAlbumList of the photo on screen. gotoPrev and gotoNext wrap it, so it stays
	 * within 0..size-1 while the list is not empty.
	 */
	private int mPhotoIndex = 0;

	/**
	 * After getBoudleData this is the same list object as PlayScreenUtil.photoList, so removals
	 * made on delete are also seen through that static field.
	 */
	private ArrayList<GalleryItem> mAlbumList = new ArrayList<GalleryItem>();

	/**
	 * Bitmap of the photo on screen. It is written by the loader thread in loadListICON and by
	 * cache hits in getNewImage, and read by updateICON, the details dialog, rotation,
	 * stopSlideShow and setWallpaper.
	 */
	private Bitmap tempBmp = null;

	/**
	 * Rotation in degrees applied to the view, always a multiple of 90. updateICON resets it to 0
	 * for each new photo, and gotoCrop passes it on.
	 */
	private int nowRotate = 0;
	private boolean slideshowFlag = false;
	private final Handler handler_UpdatePhotoSlideShow = new Handler();
	private Handler handler_UpdateICON = new Handler();

	private CThumbnailDBCacheDB mThumbnailCacheDB = null;
	private SQLiteDatabase mCacheDatabase = null;

	/**
	 * MD5 cache key of the item LoadAllImagesTask is decoding right now, or "" when it is idle.
	 * getNewImage reads it under the activity's monitor to learn whether the wanted photo is
	 * already in progress.
	 */
	private String ms_NowGetPath = "";
	/**
	 * Set by getNewImage when it found its photo in progress. The task clears it and republishes,
	 * so the photo is shown once its cache file exists.
	 */
	private boolean mb_IsUpdateNowImage = false;
	private GestureDetector gestureDetector;

	private long startTime = System.currentTimeMillis(); // for local measure,
															// no one referred
															// for the time
															// being
	private int viewCount = 1; // for local measure, no one referred for the
								// time being

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_play_screen);

		// findView must run before setListener and getBoudleData, because both of them use the
		// views it looks up.
		findView();
		setListener();
		getBoudleData();

		startTime = System.currentTimeMillis();
		viewCount = 1;

		// Create a directory for caching the images
		if (FileManager.mExternalStorageWriteable) {
			// Makes sure the picture cache folder exists before any cache file is written into it.
			FileManager.createFolder(new File(Environment
					.getExternalStorageDirectory().getPath().toString()
					+ "/Media Drive/.Cache/.picture"));
		}

		// Initialize the task for caching the images
		loadAllImagesTask = new LoadAllImagesTask();
		// The task is created and started before anything can call getNewImage, because
		// getNewImage queues neighbours into it without a null check.
		loadAllImagesTask.execute();

		// Set the current image
		loadListICON(mAlbumList.get(mPhotoIndex));

		// Put the previous image in the queue
		if (mPhotoIndex - 1 < 0) {
			// Wraps to the last item. For example, at index 0 in a 5-item album the previous
			// neighbour is item 4.
			loadAllImagesTask.put(mAlbumList.get(mAlbumList.size() - 1));
		} else {
			loadAllImagesTask.put(mAlbumList.get(mPhotoIndex - 1));
		}

		// Put the next image in the queue
		if (mPhotoIndex + 1 > mAlbumList.size() - 1) {
			// Wraps to the first item. At index 4 in a 5-item album the next neighbour is item 0.
			loadAllImagesTask.put(mAlbumList.get(0));
		} else {
			loadAllImagesTask.put(mAlbumList.get(mPhotoIndex + 1));
		}

		// Opens an analytics session tagged with this screen. When connected, the Nimbus MAC
		// address is used as the customer id.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("PhotoPlayScreen");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// removeDialog drops the managed dialog rather than just hiding it, so onCreateDialog
		// inflates it again the next time it is shown.
		removeDialog(FileManager.DIALOG_PHOTO_INFO); // Close photo detail dialog

		// If the options popup window is displayed, then close it
		closeSubMenu();
	}

	/**
	 * Readjust the list when deleting a photo
	 */
	public void refreshList() {
		// The list must keep at least one item. For example, removing index 2 from 5 items leaves
		// 4, and gotoPrev moves to index 1. Removing index 0 wraps to the new last item.
		this.mAlbumList.remove(mPhotoIndex);
		gotoPrev();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a discovery refresh is running, the player closes instead of resuming.
		if (DiscoveryUtil.isRunRefresh()) {
			closePhotoPlayer();
		} else {
			DialogAlert.setContext(mContext);
			NativeCameraUtil.isCameraBack = false;
		}

		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onPause() {
		super.onPause();
 
		// Stops the viewer timer, which getBoudleData starts only when mLocation is 0.
		LocalyticsConstants.TIME_SPENT_ON_PHOTO_VIEWER_VALUE.stopTimer();
		
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadAllImagesTask != null) {
			if (loadAllImagesTask.getStatus() != AsyncTask.Status.FINISHED) {
				// cancel(true) also interrupts the task's sleep, so its loop sees isCancelled()
				// and ends.
				loadAllImagesTask.cancel(true);
			}
		}

		mCacheDatabase = null;
		if (tempBmp != null) {
			if (!tempBmp.isRecycled()) {
				// The bitmap is recycled only once the activity is being destroyed and nothing
				// will draw it again.
				tempBmp.recycle();
				tempBmp = null;
				System.gc();
			}
		}
	}

	// Re-implement the back button
	@Override
	public void onBackPressed() {
		// With no option popup showing, Back leaves the player after stopping any slide show.
		// Otherwise it only dismisses the popup, shows the bars again and restarts their 5-second
		// hide timer.
		if (popupWindowOption == null
				|| (popupWindowOption != null && !popupWindowOption.isShowing())) {
			if (slideshowFlag == true) {
				slideshowFlag = false;
				handler_UpdatePhotoSlideShow.removeCallbacks(updatePhotoSlideShow);
			}
			closePhotoPlayer();
		} else {
			closeSubMenu();
			openUploadMenu();
			handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
			handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the cached dialog is refilled with the current photo's
		// details, share targets or add-to targets.
		switch (id) {
		case FileManager.DIALOG_PHOTO_INFO:
			prepareDialog_PhotoInfo();
			break;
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

		// Runs once per id until removeDialog discards that dialog; each builder stores the
		// dialog's views in fields that the matching prepare method fills in.
		switch (id) {
		case FileManager.DIALOG_PROGRESS:
			dialog = createDialog_Progress();
			break;
		case FileManager.DIALOG_DELETE:
			dialog = createDialog_Delete();
			break;
		case FileManager.DIALOG_PHOTO_INFO:
			dialog = createDialog_PhotoInfo();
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

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Let the gesture detector consume the touch first
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Handles touches that no child view consumed.
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swipes are ignored while the progress bar is visible, that is, while a photo is still
		// loading.
		if (progressbar_Loading.getVisibility() == View.INVISIBLE) {
			closeUploadMenu(); // close the top and bottom menu

			if (!slideshowFlag && (imgPhoto.getCurrentScale() <= 1f)) { // Listener for swiping only activates when the user is not in slide mode or when the photos zoom level is the same or smaller than the original size
				// A swipe needs more than 100 px/s of horizontal speed and more than 50 px of
				// travel. For example, moving from x=400 to x=300 at -800 px/s goes to the next
				// photo, and moving from 300 to 400 goes to the previous one.
				if (Math.abs(velocityX) > 100) {
					if (e1.getX() - e2.getX() > 50) {
						gotoNext();
					} else if (e2.getX() - e1.getX() > 50) {
						gotoPrev();
					}
				}
			 }
		}
		return true;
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
		// With the bars visible, a tap inside the top band (status bar plus 50dp) or the bottom
		// 90dp band returns false and leaves them open; a tap anywhere else hides them. With the
		// bars hidden, a tap shows them and schedules their hiding after 5000 ms.
		if (rlayoutTopBar.getVisibility() == View.VISIBLE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if ((e.getY() <= Dimension.statusBarHeight
						+ Dimension.dip2px(mContext, 50f))
						|| (e.getY() >= Dimension.displayHeight
								- Dimension.dip2px(mContext, 90f))) {
					return false;
				} else {
					closeUploadMenu();
				}
			} else {
				// In landscape the top band leaves out the status bar height, and the bottom band
				// is measured from Dimension.displayWidth.
				if ((e.getY() <= Dimension.dip2px(mContext, 50f))
						|| (e.getY() >= Dimension.displayWidth
								- Dimension.dip2px(mContext, 90f))) {
					return false;
				} else {
					closeUploadMenu();
				}
			}
		} else {
			openUploadMenu();
			handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
			handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
		}

		closeSubMenu();
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The share app has returned, so the popup and any progress dialog left from preparing the
		// share are closed.
		case FileManager.REQUEST_CODE_SHARE_APP:
			closeSubMenu();
			removeDialog(FileManager.DIALOG_PROGRESS);
			break;

		case FileManager.REQUEST_CODE_TAKE_PICTURE:
			// If a photo session is active, a successful capture shows a dialog with the new
			// photo's file name.
			if (resultCode == Activity.RESULT_OK) {
				if (NimbusAPI.mPhotoSessionFlag) {
					String sTitle = getString(R.string.dialog_title_photo_mashup_on);
					String strTable = mContext
							.getString(R.string.dialog_photo_mashup_message);
					String sMessage = String.format(strTable,
							NativeCameraUtil.fCameraPhoto.getName());

					DialogAlert.showPhotoSession(sTitle, sMessage);
				}
			}

			// Set whether or not a photo was taken; onResume clears it again.
			NativeCameraUtil.isCameraBack = true;
			break;
		}
	}

	private void findView() {
		// mContext is assigned first because the cache DB lookup and later dialog code depend on
		// it.
		this.mContext = this;

		// Get the instance of the cache database in order to process cache file
		// for full sized photos
		GlobalVariable globalVar = (GlobalVariable) this.mContext.getApplicationContext();
		// The cache database is shared through the application object and records each full-size
		// cache file written here.
		mThumbnailCacheDB = globalVar.mCacheDB;

		// The activity serves as both the context and the gesture listener.
		this.gestureDetector = new GestureDetector(this);

		this.imgPhoto = (ImageViewTouch) findViewById(R.id.imgPhoto);
		progressbar_Loading = (ProgressBar) findViewById(R.id.progressbar_Loading);

		this.rlayoutTopBar = (RelativeLayout) findViewById(R.id.rlayoutTopBar);
		this.llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		this.photo_title = (TextView) findViewById(R.id.photo_title);

		this.txtIndex = (TextView) findViewById(R.id.txtIndex);
		this.imgbtnCamera = (ImageView) findViewById(R.id.imgbtnCamera);

		this.llayoutBottomBar = (LinearLayout) findViewById(R.id.llayoutBottomBar);
		this.imgbtnAddTo = (ImageButton) findViewById(R.id.imgbtnAddTo);
		this.imgbtnShare = (ImageButton) findViewById(R.id.imgbtnShare);
		this.imgbtnDelete = (ImageButton) findViewById(R.id.imgbtnDelete);
		this.imgbtnOption = (ImageButton) findViewById(R.id.imgbtnOption);
		this.rlayoutZoom = (RelativeLayout) findViewById(R.id.rlayoutZoom);
		this.imgbtnZoomIn = (ImageButton) findViewById(R.id.imgbtnZoomIn);
		this.imgbtnZoomOut = (ImageButton) findViewById(R.id.imgbtnZoomOut);
	}

	private void setListener() {
		this.llayout_leftback.setOnClickListener(OnClick_Handler);
		this.imgbtnCamera.setOnClickListener(OnClick_Handler);

		this.imgbtnAddTo.setOnClickListener(OnClick_Handler);
		this.imgbtnShare.setOnClickListener(OnClick_Handler);
		this.imgbtnDelete.setOnClickListener(OnClick_Handler);
		this.imgbtnOption.setOnClickListener(OnClick_Handler);
		this.imgbtnZoomIn.setOnClickListener(OnClick_Handler);
		this.imgbtnZoomOut.setOnClickListener(OnClick_Handler);
	}

	private void getBoudleData() {
		// The album is taken from static fields of PlayScreenUtil, not from intent extras, so they
		// must be set before this activity starts.
		mAlbumName = PlayScreenUtil.photoName;
		mPhotoIndex = PlayScreenUtil.photoIndex;
		mAlbumList = PlayScreenUtil.photoList;
		mLocation = PlayScreenUtil.photoLocation;
  
		photo_title.setText(mAlbumName);
		// Shows a 1-based position. For example, index 2 in a 10-item album reads "3 / 10".
		txtIndex.setText((mPhotoIndex + 1) + " / " + mAlbumList.size());
		if (mLocation == 0) {
			LocalyticsConstants.TIME_SPENT_ON_PHOTO_VIEWER_VALUE.startTimer();
			LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_VIEWED_RAW++;
			imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
		} else {
			imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
		}
	}

	private void loadListICON(final GalleryItem item) {
		// Shows a placeholder and the spinner at once; the decode then happens off the UI thread.
		progressbar_Loading.setVisibility(View.VISIBLE);
		imgPhoto.setImageBitmapReset(BitmapFactory.decodeResource(
				getResources(), R.drawable.null_b), true);
		new Thread(new Runnable() {
			public void run() {
				if (tempBmp != null) {
					if (!tempBmp.isRecycled()) {
						// The previous bitmap may still be drawn or used by another thread, so it
						// is left to the garbage collector.
						tempBmp = null;
						System.gc();
					}
				}

				CThumbnailDBCacheDB.SOURCE_TYPE source_type;
				// Location codes 2 and 3 are decoded from a local path with rotation applied. Any
				// other location is fetched by URL, and the fetch is retried once if the first
				// attempt returns null.
				if (item.getLocation().equals("2")
						|| item.getLocation().equals("3")) {
					tempBmp = BitmapUtil.getRotateBitmap(mContext,
							item.getPath(), Dimension.displayWidth,
							Dimension.displayHeight);
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
				} else {
					tempBmp = BitmapUtil.getUrlBitmap(mContext,
							item.getPath(), Dimension.displayWidth,
							Dimension.displayHeight, true);
					if (tempBmp == null) {
						tempBmp = BitmapUtil.getUrlBitmap(mContext,
								item.getPath(), Dimension.displayWidth,
								Dimension.displayHeight, true);
					}
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				}

				// If decoding failed, the item's thumbnail resource is shown instead, and nothing
				// is cached for it.
				if (tempBmp == null) {
					tempBmp = BitmapFactory.decodeResource(getResources(),
							item.getThumbGenID());
				} else {

					// Same key form as getNewImage and LoadAllImagesTask, "location_size_path"
					// hashed with MD5, so any of them can reuse the file written here.
					String strMD5 = StringUtil.getMD5(item.getLocation() + "_"
							+ item.getSize() + "_" + item.getPath());
					String thumbnail_cache_file = FileManager
							.createExternalStoragePrivatePicture(mContext,
									strMD5, tempBmp);
					// An empty path means the cache file was not written, so nothing is recorded
					// in the cache DB.
					if (thumbnail_cache_file.equals("") == false) {
						// Record the cache file in the cache DB
						mThumbnailCacheDB.insert_cache(source_type,
								item.getPath(), thumbnail_cache_file);
					}
				}

				// On success updateICON runs on the UI thread right away. If even the fallback
				// resource gave null, getICON retries the whole lookup through getNewImage after
				// 100 ms.
				if (tempBmp != null) {
					handler_UpdateICON.removeCallbacks(updateICON);
					handler_UpdateICON.postDelayed(updateICON, 0);
				} else {
					handler_UpdateICON.removeCallbacks(getICON);
					handler_UpdateICON.postDelayed(getICON, 100);
				}
			}
		}).start();
	}

	private Runnable updateICON = new Runnable() {
		public void run() {
			// Each newly shown bitmap starts unrotated, so the rotation counter starts again at 0.
			nowRotate = 0;
			imgPhoto.setImageBitmapReset(tempBmp, true);
			progressbar_Loading.setVisibility(View.INVISIBLE);
			Apptentive.engage(PhotoPlayScreen.this, "photo_viewing");
			// In a slide show the next advance is scheduled 1 second after a photo appears, so a
			// slow load stretches that interval.
			if (slideshowFlag) {
				handler_UpdatePhotoSlideShow
						.removeCallbacks(updatePhotoSlideShow);
				handler_UpdatePhotoSlideShow.postDelayed(updatePhotoSlideShow,
						1000);
			}
		}
	};

	private Runnable getICON = new Runnable() {
		public void run() {
			// Retries through getNewImage, so a cache file written in the meantime is used before
			// falling back to a fresh decode.
			getNewImage();
		}
	};

	/**
	 * Open the upload menu (top bar, bottom bar, zoom buttons)
	 */
	private void openUploadMenu() {
		// Shows the top bar, bottom bar and zoom controls together. Callers that want them to hide
		// again post closeUploadMenu themselves.
		rlayoutTopBar.setVisibility(View.VISIBLE);
		llayoutBottomBar.setVisibility(View.VISIBLE);
		rlayoutZoom.setVisibility(View.VISIBLE);
	}

	private Runnable closeUploadMenu = new Runnable() {
		public void run() {
			closeUploadMenu();
		}
	};

	private void closeUploadMenu() {
		// Any open option popup is dismissed along with the bars.
		closeSubMenu();
		rlayoutTopBar.setVisibility(View.GONE);
		llayoutBottomBar.setVisibility(View.GONE);
		rlayoutZoom.setVisibility(View.GONE);
	}

	private void closePhotoPlayer() {
		// The slide show is stopped first so no pending gotoNext runs after finish().
		stopSlideShow();
		this.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	/**
	 * Close any other popup windows currently visible
	 */
	private void closeSubMenu() {
		// Safe to call at any time; it does nothing when the popup was never created or is already
		// hidden.
		if ((popupWindowOption != null) && popupWindowOption.isShowing()) {
			popupWindowOption.dismiss();
		}
	}

	private Dialog createDialog_PhotoInfo() {
		AlertDialog.Builder photoInfo = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.photo_play_screen_detail, null);
		// The detail views are kept in fields because prepareDialog_PhotoInfo fills them in each
		// time the dialog is shown.
		this.imgPhotoIcon = (ImageView) layout.findViewById(R.id.photo_icon);
		this.txtPhotoName = (TextView) layout.findViewById(R.id.photo_name);
		this.txtPhotoSize = (TextView) layout.findViewById(R.id.photo_size);
		this.txtPhotoType = (TextView) layout.findViewById(R.id.photo_type);
		this.txtPhotoTaken = (TextView) layout.findViewById(R.id.photo_taken);
		this.txtPhotoAlbum = (TextView) layout.findViewById(R.id.photo_album);
		this.txtPhotoLocation = (TextView) layout
				.findViewById(R.id.photo_location);
		photoInfo.setView(layout);
		// Lets the Back key remove this dialog completely instead of only dismissing it.
		photoInfo.setOnKeyListener(dialogPhotoInfo_KeyHandler);

		return photoInfo.create();
	}

	private void prepareDialog_PhotoInfo() {
		GalleryItem item = mAlbumList.get(mPhotoIndex);

		// Uses the decoded photo as the icon when there is one, otherwise a thumbnail resource
		// chosen from the name plus the path.
		if (tempBmp != null) {
			imgPhotoIcon.setImageBitmap(tempBmp);
		} else {
			imgPhotoIcon.setImageResource(ThumbnailUtil.getResourceID(item
					.getName() + item.getPath()));
		}

		txtPhotoName.setText(mAlbumList.get(mPhotoIndex).getName());
		txtPhotoSize.setText(mAlbumList.get(mPhotoIndex).getSize());

		// The MIME type is guessed from the path's extension by the JDK file name map and can be
		// null for unknown extensions.
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String type = fileNameMap.getContentTypeFor(mAlbumList.get(mPhotoIndex)
				.getPath());
		txtPhotoType.setText(type);

		String mDate = mAlbumList.get(mPhotoIndex).getDate();

		String location = "";
		if (mAlbumList.get(mPhotoIndex).getLocation().equals("0")
				|| mAlbumList.get(mPhotoIndex).getLocation().equals("1")) {
			// A stored date of "0" means the date is unknown and is shown as "--". Any other value
			// is parsed as epoch milliseconds, so it must be numeric.
			if (mDate.equals("0")) {
				mDate = "--";
			} else {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
						DateFormat.SHORT);
				// Drive timestamps are formatted in UTC, while local ones below use the device's
				// default time zone.
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				mDate = df.format(new Date(Long.valueOf(mDate)));
			}
			txtPhotoTaken.setText(mDate);
			txtPhotoAlbum.setText(mAlbumList.get(mPhotoIndex).getBucket());
			// For any location outside 0 to 3, the date and album fields are not updated and the
			// location text stays empty.
			location = getString(R.string.switch_bar_drive);
		} else if (mAlbumList.get(mPhotoIndex).getLocation().equals("2")
				|| mAlbumList.get(mPhotoIndex).getLocation().equals("3")) {
			if (mDate.equals("0")) {
				mDate = "--";
			} else {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
						DateFormat.SHORT);
				mDate = df.format(new Date(Long.valueOf(mDate)));
			}
			txtPhotoTaken.setText(mDate);
			txtPhotoAlbum.setText(mAlbumList.get(mPhotoIndex).getBucket());
			location = getString(R.string.switch_bar_local);
		}

		txtPhotoLocation.setText(location);
	}

	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);

		return dialogProgress;
	}

	private Dialog createDialog_Delete() {
		// Tags the analytics screen only when the dialog is first built, not each time it is
		// shown.
		localyticsSession.tagScreen("Delete Prompt");
		
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);

		// Both buttons share one click handler, which tells them apart by view id.
		this.txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		this.txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		this.txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		this.txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	private Dialog createDialog_Share() {
		localyticsSession.tagScreen("Share Menu");
		
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		this.listShare = (ListView) dialogShare.findViewById(R.id.list);
		this.listShare.setOnItemClickListener(listShareClick_handler);
		return dialogShare;
	}

	private void prepareDialog_Share() {
		// A new adapter is set on every show, so the list reflects the mShareToMenu that
		// setShareList just built.
		this.listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}

	private Dialog createDialog_AddTo() {
		localyticsSession.tagScreen("Add Menu");
		
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		this.txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		this.listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		this.listAddTo.setOnItemClickListener(listAddToClick_handler);
		return dialogAddTo;
	}

	private void prepareDialog_AddTo() {
		// With more than one target the general title is used; with one target or none, the
		// singular title is used.
		if(this.mAddToMenu.size() > 1) {
			this.txtAddToTitle.setText(R.string.upload_dialog_title);
		}
		else {
			this.txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		
		this.listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	private void gotoCamera() {
		// The slide show is stopped so it does not advance while the camera is open.
		stopSlideShow();
		NativeCameraUtil.openCamera(mContext);
	}

	private void setAddToList() {
		// The progress dialog is shown on the UI thread before the worker starts building the
		// menu.
		showDialog(FileManager.DIALOG_PROGRESS);

		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();

				UploadAddToUtil.menuInitialize();
				GalleryItem item = mAlbumList.get(mPhotoIndex);

				boolean isNimbus = false;
				// Items in a drive album (mLocation 0) are marked as Nimbus files.
				if (mLocation == 0) {
					isNimbus = true;
				}

				addToList.add(new CopyItem(false, isNimbus, item.getPath()));
				// Registers the single item with FileManager. The click handler later reads it
				// back through FileManager.getAddToList.
				FileManager.AddTo(mContext, addToList);
				UploadAddToUtil.checkLocation(item.getLocation());
				// Built on the worker thread; it is only shown after being posted to the UI thread
				// below.
				mAddToMenu = UploadAddToUtil
						.getAddToMenu(mContext, mLocation);

				// An empty target list shows a toast instead of the dialog.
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

	private Runnable showAddToMenuFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			String strTotal = mContext.getString(R.string.upload_no_target);
			// Picks the "uploaded" or "downloaded" wording for the no-target message according to
			// mLocation.
			if (mLocation == 1) {
				ToastMessage
						.showTost(
								mContext,
								getLayoutInflater(),
								String.format(
										strTotal,
										mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage
						.showTost(
								mContext,
								getLayoutInflater(),
								String.format(
										strTotal,
										mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};

	private Runnable showAddToMenu = new Runnable() {
		public void run() {
			// The progress dialog is removed before the add-to dialog opens, so the two are never
			// shown together.
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};

	public void addToComplete(int totalCount, int addToCount,
			boolean isFreeSpaceFull) {
		// When the target has no free space, only the not-enough-space message is shown.
		if (isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("",
					this.getResources().getString(R.string.not_enough_space));
		} else {
			Apptentive.engage(PhotoPlayScreen.this, "transfer_completed");
			
			String sTitle = "";
			String sMsgFormat = this.getResources().getString(
					R.string.upload_dialog_complete_msg);
			String sMsgCopied = this.getResources().getString(
					R.string.upload_dialog_complete_msg_copied);
			// Fills the completion message with the count done, the total and the "copied" word,
			// for example 1 of 1.
			String sMsg = String.format(sMsgFormat, addToCount, totalCount,
					sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);

			switch (FileManager.getAddToCase()) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			}
		}
		// Whichever result was shown, the bars and any popup are closed afterwards.
		closeUploadMenu();
		closeSubMenu();
	}

	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			removeDialog(FileManager.DIALOG_ADDTO);
			// The chosen target must be recorded with setPaste before the task reads
			// FileManager.getAddToList.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(),
					mAddToMenu.get(position).getFolderPath());
			
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext,
					FileManager.getAddToList());
			// From API 11, execute() uses the default serial executor, which LoadAllImagesTask
			// holds for as long as its loop runs. Sending this task to the thread pool keeps it
			// from waiting behind that loop.
			if (Build.VERSION.SDK_INT < 11) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private void setShareList() {
		showDialog(FileManager.DIALOG_PROGRESS);

		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();

				// The shared URI list is started fresh for each share, so earlier shares leave
				// nothing in it.
				UploadShareToUtil.mShareToUris = new ArrayList<Uri>();

				GalleryItem item = mAlbumList.get(mPhotoIndex);
				if (item.getLocation().equals("0")
						|| item.getLocation().equals("1")) {
					shareDownload
							.add(new CopyItem(false, true, item.getPath()));
					FileManager.Download(mContext, shareDownload);
				} else {
					UploadShareToUtil.mShareToUris.add(Uri.parse("file://"
							+ item.getPath()));
				}

				if (UploadShareToUtil.mShareToUris.size() < 1
						&& shareDownload.size() < 1) {
					handler_ShowShareMenu.removeCallbacks(showShareFail);
					handler_ShowShareMenu.postDelayed(showShareFail, 0);
				} else {
					// The share menu is built on the worker thread and shown through the posted
					// showShareMenu.
					mShareToMenu = UploadShareToUtil
							.getShareToMenu(mContext);

					handler_ShowShareMenu.removeCallbacks(showShareMenu);
					handler_ShowShareMenu.postDelayed(showShareMenu, 0);
				}
			}
		}).start();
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

	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);

			// When the last entry is the copy item, the photo's path is copied instead of being
			// sent to an app.
			if (position == mShareToMenu.size() - 1
					&& mShareItem.mTitle
							.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyPath();
			} else {
				// If the photo first has to be downloaded, the chosen app is opened from
				// downloadComplete afterwards; otherwise it opens right away.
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
		public void run() {
			// The share cache folder is deleted and created again, so downloadComplete collects
			// only this download's files.
			if (FileManager.mExternalStorageWriteable) {
				FileManager
						.deleteFolder(new File(Environment
								.getExternalStorageDirectory().getPath()
								.toString()
								+ "/Media Drive/.Cache/.share"));
				FileManager
						.createFolder(new File(Environment
								.getExternalStorageDirectory().getPath()
								.toString()
								+ "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share");
				
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				// Sent to the thread pool from API 11 for the same reason as the add-to task: the
				// serial executor is held by LoadAllImagesTask.
				if (Build.VERSION.SDK_INT < 11) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// Without writable external storage nothing is downloaded, and the user is asked
				// to insert a card.
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.download_insertsdcard));
			}
		}
	};

	public void downloadComplete() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath().toString()
				+ "/Media Drive/.Cache/.share");
		// Adds every file found in the share cache folder to the URIs that will be sent.
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil
				.getSelectUri(file));

		// If the folder yielded nothing, the share-failed toast is shown; otherwise the chosen app
		// is launched.
		if (UploadShareToUtil.mShareToUris.size() < 1) {
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		} else {
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}

	public void cancelDownload() {
		// The bars and any popup are closed when a download is abandoned.
		closeUploadMenu();
		closeSubMenu();

	}

	private Runnable openAPP = new Runnable() {
		public void run() {
			// ACTION_SEND carries a single stream, so only the first URI is attached. Any other
			// action gets the whole list as a parcelable array extra.
			if (mShareItem.mAppIntent.getAction()
					.equals("android.intent.action.SEND")) {
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM,
						UploadShareToUtil.mShareToUris.get(0));
			} else {
				mShareItem.mAppIntent
						.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
								UploadShareToUtil.mShareToUris);
			}
			// The request code makes onActivityResult close the popup and progress dialog once the
			// app returns.
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}
	};

	private void setCopyPath() {
		showDialog(FileManager.DIALOG_PROGRESS);

		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();

				boolean isDIR = false;
				boolean isNimbus = false;
				// Drive locations 0 and 1 are marked as Nimbus so FileManager copies from the
				// right source.
				if (mAlbumList.get(mPhotoIndex).getLocation().equals("0")
						|| mAlbumList.get(mPhotoIndex).getLocation()
								.equals("1")) {
					isNimbus = true;
				}
				String path = mAlbumList.get(mPhotoIndex).getPath();

				copyList.add(new CopyItem(isDIR, isNimbus, path));
				FileManager.Copy(mContext, copyList, false, 0);

				handler_CopyComplete.removeCallbacks(copyComplete);
				// The result toast is posted to the UI thread through handler_CopyComplete.
				handler_CopyComplete.postDelayed(copyComplete, 0);
			}
		}).start();
	}

	private Runnable copyComplete = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);

			// Reports how many paths FileManager now holds for copying.
			String strTotal = String.format(
					getString(R.string.upload_copy_item_counts),
					FileManager.getCopyPathSize());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};

	private void showOptionMenu() {
		// A new popup is inflated each time, so any popup already showing is dismissed first.
		closeSubMenu();

		View popupView = LayoutInflater.from(mContext).inflate(
				R.layout.photo_play_screen_options, null);
		scrollOptions = (ScrollView) popupView.findViewById(R.id.scrollOptions);

		textSlideShow = (TextView) popupView.findViewById(R.id.textSlideShow);
		textDetail = (TextView) popupView.findViewById(R.id.textDetail);
		textSetAsWallpaper = (TextView) popupView
				.findViewById(R.id.textSetAsWallpaper);
		textCrop = (TextView) popupView.findViewById(R.id.textCrop);
		textRotateLeft = (TextView) popupView.findViewById(R.id.textRotateLeft);
		textRotateRight = (TextView) popupView
				.findViewById(R.id.textRotateRight);

		// Scrolling the option list restarts the 5-second hide timer; the listener returns false,
		// so the scroll still happens.
		scrollOptions.setOnTouchListener(OnTouch_Handler);
		textSlideShow.setOnClickListener(OnClick_Handler);
		textDetail.setOnClickListener(OnClick_Handler);
		// On the two listed device names the wallpaper item is greyed out and given no click
		// listener.
		if (FileManager.ANDROID_DEVICE.equals("Amazon Kindle File")
				|| FileManager.ANDROID_DEVICE.equals("Amazon Kindle File HD")) {
			textSetAsWallpaper.setTextColor(Color.GRAY);
		} else {
			textSetAsWallpaper.setTextColor(Color.WHITE);
			textSetAsWallpaper.setOnClickListener(OnClick_Handler);
		}
		textCrop.setOnClickListener(OnClick_Handler);
		textRotateLeft.setOnClickListener(OnClick_Handler);
		textRotateRight.setOnClickListener(OnClick_Handler);

		if (slideshowFlag) {
			textSlideShow
					.setText(R.string.photo_play_screen_option_stopslideshow);
		} else {
			textSlideShow.setText(R.string.photo_play_screen_option_slideshow);
		}

		// The popup is measured first so its height is known for the vertical offset below.
		popupView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		popupWindowOption = new PopupWindow(popupView,
				Dimension.dip2px(mContext, 200f),
				LayoutParams.WRAP_CONTENT);

		// The 200dp-wide popup is shifted left by 205dp minus the button width, and raised by its
		// own height plus 55dp. For example, at 2 px per dp with a 100 px button, the x offset is
		// -410 + 100 = -310 px.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			popupWindowOption.showAsDropDown(
					imgbtnOption,
					(-Dimension.dip2px(mContext, 205f))
							+ imgbtnOption.getWidth(),
					-popupView.getMeasuredHeight()
							- Dimension.dip2px(mContext, 55f));
		} else {
			popupWindowOption.showAsDropDown(
					imgbtnOption,
					(-Dimension.dip2px(mContext, 205f))
							+ imgbtnOption.getWidth(),
					-popupView.getMeasuredHeight()
							- Dimension.dip2px(mContext, 55f));
		}
	}

	/**
	 * Set up slide show mode
	 */
	private void setSlideShow() {
		// Toggles: the option item stops a running slide show or starts a new one.
		if (slideshowFlag) {
			stopSlideShow();
		} else {
			localyticsSession.tagScreen("Play Menu");
			localyticsSession.tagScreen("Slide Show Mode");
			
			startSlideShow();
		}
	}
	
	/**
	 * Helper method to start the slide show
	 */
	private void startSlideShow() {
		slideshowFlag = true;
		imgPhoto.setSlideShow(slideshowFlag);

		handler_UpdatePhotoSlideShow.removeCallbacks(updatePhotoSlideShow);
		// The first advance comes 1 second after starting; later ones are scheduled by updateICON
		// after each photo appears.
		handler_UpdatePhotoSlideShow.postDelayed(updatePhotoSlideShow, 1000);
	}
	
	/**
	 * Helper method to stop the slide show
	 */
	private void stopSlideShow() {
		slideshowFlag = false;
		// Reapplies the current bitmap with the reset flag off before leaving slide-show mode in
		// the view.
		imgPhoto.setImageBitmapReset(tempBmp, false);
		imgPhoto.setSlideShow(slideshowFlag);

		// Removes any pending advance, so stopping takes effect at once.
		handler_UpdatePhotoSlideShow.removeCallbacks(updatePhotoSlideShow);
	}

	private Runnable updatePhotoSlideShow = new Runnable() {
		public void run() {
			// Each tick only advances. The next tick is scheduled by updateICON once the new photo
			// is shown.
			gotoNext();
		}
	};

	/**
	 * Navigate to the previous photos
	 */
	private void gotoPrev() {
		// The test reads the value before the decrement. At index 3 the index becomes 2; at index
		// 0 it becomes -1 and is then set to size-1.
		if (mPhotoIndex-- <= 0) {
			mPhotoIndex = mAlbumList.size() - 1;
		}
		getNewImage();
	}

	private void gotoNext() {
		// The test reads the value before the increment. In a 5-item album, index 4 becomes 5 and
		// is then set to 0.
		if (mPhotoIndex++ >= mAlbumList.size() - 1) {
			mPhotoIndex = 0;
		}
		getNewImage();
	}

	/**
	 * Show the photo at the current index and queue its neighbours for caching
	 */
	private void getNewImage() {
		// Counts photo views; only the local counter changes.
		viewCount++;// for local measure, no one referred for the time being
		Log.i("getNewImage", "now index :" + mPhotoIndex);
		txtIndex.setText((mPhotoIndex + 1) + " / " + mAlbumList.size());
		
		// Put the previous image in the queue
		if (mPhotoIndex - 1 < 0) {
			// Queues both neighbours for caching. take() pops the most recent entry, so the next
			// neighbour is cached before the previous one.
			loadAllImagesTask.put(mAlbumList.get(mAlbumList.size() - 1));
		} else {
			loadAllImagesTask.put(mAlbumList.get(mPhotoIndex - 1));
		}

		// Put the next image in the queue
		if (mPhotoIndex + 1 > mAlbumList.size() - 1) {
			loadAllImagesTask.put(mAlbumList.get(0));
		} else {
			loadAllImagesTask.put(mAlbumList.get(mPhotoIndex + 1));
		}

		final GalleryItem item = mAlbumList.get(mPhotoIndex);
		
		// Get the cache name for the current item
		String strMD5 = StringUtil.getMD5(item.getLocation() + "_"
				+ item.getSize() + "_" + item.getPath());
		boolean isLoadingNow;
		// This check and flag set pair with the clearing inside setCache under the same monitor.
		// For example, if the task is caching key K when the user arrives at K, the flag is set
		// and a spinner is shown. When the task finishes K, it sees the flag and publishes, and
		// onProgressUpdate calls getNewImage again, which now finds the file.
		synchronized (this) {
			isLoadingNow = ms_NowGetPath.equals(strMD5);
			if (isLoadingNow) {
				mb_IsUpdateNowImage = true;
			}
		}
		if (isLoadingNow) {
			// if the current image is already being loaded into the cache queue, then we just wait until the next time
			progressbar_Loading.setVisibility(View.VISIBLE);
			imgPhoto.setImageBitmapReset(BitmapFactory.decodeResource(
					getResources(), R.drawable.null_b), true);
		} else {
			// A cache hit skips the network and decodes the stored file directly.
			if (FileManager.hasExternalStoragePrivatePicture(mContext, strMD5)) {
				Log.i("getNewImage", "load cache");
				// if the cache file already exist, we just decode it from the cache file and generate a bitmap
				File file = FileManager.getExternalStoragePrivatePicture(
						mContext, strMD5);
				// A missing or empty cache file shows the default photo instead of decoding it.
				if (file != null && file.length() > 0) {
					try {
						// This cache hit is decoded on the UI thread. A failed decode deletes the
						// cache file and retries the whole lookup through getICON 100 ms later.
						InputStream cacheStream = getContentResolver()
								.openInputStream(Uri.fromFile(file));
						try {
							tempBmp = BitmapFactory.decodeStream(cacheStream);
						} finally {
							try {
								cacheStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						Log.i("getNewImage", "load cache update icon");
						// A file that fails to decode is deleted, so the retry through getICON
						// decodes the photo afresh.
						if (tempBmp != null) { //If bitmap is loaded successfully, then update the photo image to the UI
							handler_UpdateICON.removeCallbacks(updateICON);
							handler_UpdateICON.postDelayed(updateICON, 0);
						} else {
							file.delete();
							handler_UpdateICON.removeCallbacks(getICON);
							handler_UpdateICON.postDelayed(getICON, 100);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					// Records the access in the cache DB, with the same source type rule as when
					// the file was written.
					CThumbnailDBCacheDB.SOURCE_TYPE source_type;
					if (item.getLocation().equals("2")
							|| item.getLocation().equals("3")) {
						source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
					} else {
						source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
					}
					mThumbnailCacheDB.access_cache(source_type, item.getPath());
				} else {
					Log.i("getNewImage", "load cache set default icon");
					imgPhoto.setImageBitmapReset(BitmapFactory.decodeResource(
							getResources(), R.drawable.sandisk_photo), true);
				}
			} else {
				// Nothing is cached yet and nothing is in progress, so the photo is decoded on a
				// new thread.
				Log.i("getNewImage", "load image");
				// if cache file is not found, then load the image directly
				loadListICON(item);
			}
		}
	}

	/**
	 * Set the current photo to the wallpaper
	 */
	private void setWallpaper() {
		final WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(this);
		// The wallpaper is scaled and set on a worker thread; both outcomes report back through
		// runOnUiThread.
		if (wallpaperManager != null) {
			new Thread(new Runnable() {

				public void run() {
					boolean isSuccess = false;
					// With no decoded photo, isSuccess stays false and the failure toast is shown.
					if (tempBmp != null) {
						// The current bitmap is adapted to the display size before it is set.
						Bitmap bitmap = BitmapUtil
								.getWallpaperBitmap(tempBmp,
										Dimension.displayWidth,
										Dimension.displayHeight);

						try {
							wallpaperManager.setBitmap(bitmap);
							isSuccess = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (isSuccess) {
						((Activity) mContext).runOnUiThread(new Runnable() {

							// Toasts must be shown on the UI thread, so this runs through
							// runOnUiThread.
							public void run() {
								ToastMessage
										.showTost(
												mContext,
												getLayoutInflater(),
												getString(R.string.photo_play_screen_finish_setting_up));
							}
						});
					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {

							public void run() {
								ToastMessage
										.showTost(
												mContext,
												getLayoutInflater(),
												getString(R.string.photo_play_screen_unable_to_finish_setting_up));
							}
						});
					}

				}
			}).start();
		} else {
			// Without a WallpaperManager instance the failure toast is shown directly.
			ToastMessage
					.showTost(
							mContext,
							getLayoutInflater(),
							getString(R.string.photo_play_screen_unable_to_finish_setting_up));
		}
	}

	private int getRotateLeft() {
		// Steps 90 degrees counter-clockwise and returns 0, 90, 180 or 270. For example, 0 becomes
		// 360 and then 270, and 90 becomes 0.
		if (nowRotate <= 0) {
			nowRotate = 360;
		}
		nowRotate -= 90;

		return nowRotate;
	}

	private int getRotateRight() {
		// Steps 90 degrees clockwise and returns 90 to 360. For example, 0 becomes 90, 270 becomes
		// 360, and 360 starts over at 0 and becomes 90.
		if (nowRotate >= 360) {
			nowRotate = 0;
		}
		nowRotate += 90;

		return nowRotate;
	}

	private void gotoCrop() {
		
		localyticsSession.tagScreen("Edit Photo");
		
		// Cropping needs writable external storage; without it a toast asks for a card.
		if (FileManager.mExternalStorageWriteable) {
			// Open the crop screen with the current photo and rotation
			Intent intent = new Intent();
			intent.setClass(mContext, PhotoCropScreen.class);
			intent.putExtra("photo_path", mAlbumList.get(mPhotoIndex).getPath());
			intent.putExtra("photo_location",
					mAlbumList.get(mPhotoIndex).getLocation());
			// The crop screen receives the path, location code and current view rotation as
			// extras.
			intent.putExtra("photo_rotate", nowRotate);
			this.startActivity(intent);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		} else {
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.download_insertsdcard));
		}
	}

	private View.OnTouchListener OnTouch_Handler = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the option list restarts the bars' hide timer.
			handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
			handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
			return false;
		}
	};
	
	private View.OnClickListener OnClick_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			// Handles the bar buttons and the option popup items. Each action except the
			// slide-show toggle stops the slide show first, so no advance runs during it.
			switch (v.getId()) {
			case R.id.llayout_leftback:
				closePhotoPlayer();
				break;
			case R.id.imgbtnCamera:
				gotoCamera();
				break;
			case R.id.imgbtnOption:
				// Opening the options restarts the 5-second timer that hides the bars.
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				showOptionMenu();
				break;
			case R.id.textSlideShow:
				// The tapped item is highlighted before the popup is dismissed.
				textSlideShow.setBackgroundColor(Color.rgb(34, 112, 145));
				closeSubMenu();
				setSlideShow();
				break;
			case R.id.textDetail:
				stopSlideShow();
				textDetail.setBackgroundColor(Color.rgb(34, 112, 145));
				closeSubMenu();
				showDialog(FileManager.DIALOG_PHOTO_INFO);
				break;
			case R.id.textCrop:
				stopSlideShow();
				textCrop.setBackgroundColor(Color.rgb(34, 112, 145));
				closeSubMenu();
				gotoCrop();
				break;
			case R.id.textSetAsWallpaper:
				stopSlideShow();
				textSetAsWallpaper.setBackgroundColor(Color.rgb(34, 112, 145));
				closeSubMenu();
				setWallpaper();
				break;
			case R.id.textRotateLeft:
				stopSlideShow();
				textRotateLeft.setBackgroundColor(Color.rgb(34, 112, 145));
				closeSubMenu();
				localyticsSession.tagScreen("Edit Photo");
				// The rotated bitmap is shown in the view, and nowRotate keeps the new angle for
				// gotoCrop.
				imgPhoto.setImageBitmapReset(tempBmp, getRotateLeft(), false);
				break;
			case R.id.textRotateRight:
				stopSlideShow();
				textRotateRight.setBackgroundColor(Color.rgb(34, 112, 145));
				closeSubMenu();
				localyticsSession.tagScreen("Edit Photo");
				imgPhoto.setImageBitmapReset(tempBmp, getRotateRight(), false);
				break;
			case R.id.imgbtnAddTo:
				stopSlideShow();
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				// The add-to menu is built on a worker thread behind a progress dialog.
				setAddToList();
				break;
			case R.id.imgbtnShare:
				stopSlideShow();
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				setShareList();
				break;
			case R.id.imgbtnDelete:
				stopSlideShow();
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				showDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.imgbtnZoomIn:
				stopSlideShow();
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				imgPhoto.setZoomIn();
				break;
			case R.id.imgbtnZoomOut:
				stopSlideShow();
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				imgPhoto.setZoomOut();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(Color.rgb(34, 112, 145));
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// The delete starts before the dialog is removed; its result arrives later in
				// deleteComplete.
				deleteFile();
				txtOK.setBackgroundColor(Color.rgb(34, 112, 145));
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			default:
				break;
			}
		}
	};

	private DialogInterface.OnKeyListener dialogPhotoInfo_KeyHandler = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back removes the details dialog; returning false lets the default key handling run
			// too.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				removeDialog(FileManager.DIALOG_PHOTO_INFO);
			}
			return false;
		}
	};

	@SuppressLint("NewApi")
	private void deleteFile() {

		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();

		boolean isDIR = false;
		boolean isNimbus = false;
		// Drive locations 0 and 1 are marked as Nimbus files.
		if (mAlbumList.get(mPhotoIndex).getLocation().equals("0")
				|| mAlbumList.get(mPhotoIndex).getLocation().equals("1")) {
			isNimbus = true;
		}
		String path = mAlbumList.get(mPhotoIndex).getPath();

		deleteList.add(new CopyItem(isDIR, isNimbus, path));
		// Registers the single-item delete with FileManager before the task runs.
		FileManager.Delete(mContext, deleteList, 0, 0);
		
		DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, deleteList);
		// Sent to the thread pool from API 11 so it does not wait behind LoadAllImagesTask on the
		// serial executor.
		if (Build.VERSION.SDK_INT < 11) {
			deleteTask.execute();
		} else {
			deleteTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";
		String sMsgFormat = this.getResources().getString(
				R.string.upload_dialog_complete_msg);
		String sMsgDeleted = this.getResources().getString(
				R.string.upload_dialog_complete_msg_deleted);
		// Fills the completion message with the count deleted, the total and the "deleted" word.
		String sMsg = String.format(sMsgFormat, addToCount, totalCount,
				sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);

		// The album is changed only when at least one file was really deleted.
		if (addToCount > 0) {
			mAlbumList.remove(mPhotoIndex);
			// These flags mark the album and file lists of the matching side, mobile when
			// mLocation is 1 and drive otherwise, as needing a reload.
			PhotoUtil.isUpdateAlbumPhoto = true;
			if (mLocation == 1) {
				PhotoUtil.isUpdateMobileAlbum = true;
				PhotoUtil.isUpdateMobileList = true;
				FilesUtil.isUpdateMobileFile = true;
			} else {
				PhotoUtil.isUpdateNimbusAlbum = true;
				PhotoUtil.isUpdateNimbusList = true;
				FilesUtil.isUpdateNimbusFile = true;
			}

			// Deleting the last photo closes the player; otherwise the previous photo is shown,
			// wrapping to the end when index 0 was removed.
			if (mAlbumList.size() <= 0) {
				closePhotoPlayer();
			} else {
				gotoPrev();
			}
		}
	}

	// Create a background task for loading images into the cache directory
	private LoadAllImagesTask loadAllImagesTask;

	/**
	 * Runs for the activity's whole life, popping queued items and writing a full-size cache file
	 * for each that has none yet. getNewImage and onCreate fill the queue from the UI thread. When
	 * the photo the user is waiting on finishes, the task publishes progress so getNewImage runs
	 * again on the UI thread.
	 */
	private class LoadAllImagesTask extends AsyncTask<Void, Void, Void> {

		/**
		 * put trims the queue to this size before adding, so the queue holds at most three items
		 * after a put, and the oldest are dropped first.
		 */
		final int maxSize = 2;
		/**
		 * Guards al_List, which the UI thread fills and the task thread drains.
		 */
		private final Lock lock = new ReentrantLock();
		private final Condition condition = lock.newCondition();
		ArrayList<GalleryItem> al_List = new ArrayList<GalleryItem>();

		@Override
		protected Void doInBackground(Void... arg0) {
			// take(0) never waits on the condition, so an empty queue is polled once a second
			// until the task is cancelled.
			while (!this.isCancelled()) {
				GalleryItem item = take(0);
				if (item != null) {
					// Load the image into the cache
					setCache(item);
				} else {
					// Sleep for 1 second if there is nothing found in the queue
					try {
						// An interrupt from cancel(true) ends the sleep early; the loop condition
						// then sees the cancellation.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}

			return null;
		}

		/**
		 * Insert the galleryItem into the queue if it does not already exist
		 * inside the queue
		 * 
		 * @param item
		 */
		public void put(GalleryItem item) {
			// Lock and unlock are not in a try/finally, so nothing between them may throw.
			lock.lock();

			// Dropping from the front removes the oldest queued neighbours, which are the least
			// likely to be viewed next.
			while (al_List.size() > maxSize) {
				al_List.remove(0);
			}

			// Duplicates are detected through GalleryItem.equals, so an item already queued is not
			// added twice.
			if (al_List.indexOf(item) == -1) {
				al_List.add(item);
				// Wakes any take that is waiting; take(0) never waits, so this has no effect on
				// the current loop.
				condition.signalAll();
			}
			lock.unlock();
		}

		private GalleryItem take(int timeout_ms) {
			GalleryItem item = null;
			lock.lock();
			// It waits only when the queue is empty and a positive timeout was given.
			if (al_List.isEmpty() && timeout_ms > 0) {
				try {
					condition.awaitNanos(timeout_ms * 1000);
				} catch (InterruptedException e) {
				}
			}
			if (al_List.size() > 0) {
				// Removes and returns the last-added item, so the queue behaves as a stack.
				item = al_List.get(al_List.size() - 1);
				al_List.remove(al_List.size() - 1);
			}
			lock.unlock();
			return item;
		}

		/**
		 * Load the image into the cache directory if it is not cached yet
		 * 
		 * @param item
		 * @return true if the image is in the cache afterwards
		 */
		private boolean setCache(GalleryItem item) {
			// true means the cache file exists after this call, either found or newly written.
			boolean isSetCache = false;
			String strMD5 = StringUtil.getMD5(item.getLocation() + "_"
					+ item.getSize() + "_" + item.getPath());

			// An already-cached item only clears the in-progress key.
			if (FileManager.hasExternalStoragePrivatePicture(mContext, strMD5)) {
				// If the currently processed image is already in the cache
				// directory, then we do nothing
				isSetCache = true;
				ms_NowGetPath = "";
			} else {
				// Published before decoding, so getNewImage can tell that this item is in
				// progress.
				ms_NowGetPath = strMD5; // store the currently processed image
										// name
				Bitmap tempBmp = null;

				// The local tempBmp below hides the activity's field, so caching never replaces
				// the photo on screen.
				CThumbnailDBCacheDB.SOURCE_TYPE source_type;
				if (item.getLocation().equals("2")
						|| item.getLocation().equals("3")) {
					tempBmp = BitmapUtil.getRotateBitmap(mContext,
							item.getPath(), Dimension.displayWidth,
							Dimension.displayHeight);
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
				} else {
					tempBmp = BitmapUtil.getUrlBitmap(mContext,
							item.getPath(), Dimension.displayWidth,
							Dimension.displayHeight, true);
					if (tempBmp == null) {
						tempBmp = BitmapUtil.getUrlBitmap(mContext,
								item.getPath(), Dimension.displayWidth,
								Dimension.displayHeight, true);
					}
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
				}

				// A failed decode writes no cache file, and isSetCache stays false.
				if (tempBmp == null) {
					BitmapFactory.decodeResource(getResources(),
							item.getThumbGenID());
				} else {

					String thumbnail_cache_file = FileManager
							.createExternalStoragePrivatePicture(mContext,
									strMD5, tempBmp);
					// An empty path means the write failed, so the cache DB is left unchanged.
					if (thumbnail_cache_file.equals("") == false) {
						// Record the cache file in the cache DB based on the
						// source type and path
						mThumbnailCacheDB.insert_cache(source_type,
								item.getPath(), thumbnail_cache_file);
						isSetCache = true;
					}
				}

				// Clearing the key and checking the flag under the activity's monitor pairs with
				// getNewImage's check, so an arrival during the decode is either seen here or
				// finds the finished file itself.
				synchronized (PhotoPlayScreen.this) {
					ms_NowGetPath = "";
					if (mb_IsUpdateNowImage) {
						// If we've skipped this time round, then we will have to
						// schedule a future update to newly handled item
						mb_IsUpdateNowImage = false;
						// publishProgress moves the refresh to the UI thread through
						// onProgressUpdate.
						publishProgress();
					}
				}
			}

			return isSetCache;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and shows the photo the user was waiting on, now from its
			// cache file.
			getNewImage();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs only if doInBackground returns on its own; after cancel(true), onCancelled is
			// called instead.
			System.gc();
		}

	}
}
