/*
 * Full-screen photo viewer that pages through an album handed over in PlayScreenUtil's static
 * fields, with add-to, share, copy, delete, crop, rotate, wallpaper and slideshow actions. Each
 * image is decoded on a worker thread into tempBmp, and handler posts hand it to the UI thread,
 * where updateICON shows it. Swipes and the slideshow move mPhotoIndex with wrap-around and call
 * getNewImage, which reuses a cached picture keyed by an MD5 of location, size and path. File
 * actions build CopyItem lists on worker threads, pass them to FileManager and its async tasks,
 * and show managed dialogs through showDialog, onCreateDialog and onPrepareDialog. The public
 * addToComplete, downloadComplete, cancelDownload and deleteComplete methods finish those flows.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Implements OnGestureListener so that the GestureDetector built in findView reports flings and
 * taps straight to this activity.
 */
public class Test1_PhotoPlayScreen extends Activity implements
		GestureDetector.OnGestureListener {

	/**
	 * Set to this activity in findView; worker threads and dialog builders use it in place of an
	 * outer-class reference.
	 */
	private Context mContext;

	private GestureDetector gestureDetector;

	/**
	 * These handlers are created while the activity object is constructed on the main thread, so
	 * the runnables that worker threads post through them run on the UI thread.
	 */
	private Handler handler_CloseUploadMenu = new Handler();
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();

	// 設定來源 0:NIMBUS 1:MOBILE
	private int mLocation = 1;

	// 上傳相關
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	/**
	 * Replaced by the worker thread in setShareList; prepareDialog_Share and
	 * listShareClick_handler read it later on the UI thread.
	 */
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	/**
	 * The share entry the user picked; openAPP fills its intent with the stream URIs and starts
	 * it.
	 */
	private ShareMenuItem mShareItem;

	// 相簿資料
	private String mAlbumName = "";
	/**
	 * Position in mAlbumList of the photo on screen; gotoNext and gotoPrev wrap it around at both
	 * ends.
	 */
	private int mPhotoIndex = 0;
	/**
	 * After getBoudleData this holds the same list object as PlayScreenUtil.photoList, so removals
	 * in refreshList and deleteComplete change that shared list too.
	 */
	private ArrayList<GalleryItem> mAlbumList = new ArrayList<GalleryItem>();

	// 圖片相關
	private Bitmap tempBmp = null;
	/**
	 * Current rotation in degrees, moved in 90-degree steps by getRotateLeft and getRotateRight;
	 * updateICON resets it to 0 for each new photo, and gotoCrop passes it on.
	 */
	private int nowRotate = 0;

	// 縮圖快取
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;
	private SQLiteDatabase mCacheDatabase = null;

	// 變更ICON的資料
	private ImageViewTouch imgPhoto;
	/**
	 * Visible while a photo loads; onFling ignores swipes until updateICON sets it back to
	 * INVISIBLE.
	 */
	private ProgressBar progressbar_Loading;

	// Top Bar
	private RelativeLayout rlayoutTopBar;
	private LinearLayout llayout_leftback;
	private TextView photo_title;
	private TextView txtIndex;
	private ImageView imgbtnCamera;

	// Bottom Bar
	private LinearLayout llayoutBottomBar;
	private ImageButton imgbtnAddTo;
	private ImageButton imgbtnShare;
	private ImageButton imgbtnDelete;
	private ImageButton imgbtnOption;

	// Zoom Bar
	private RelativeLayout rlayoutZoom;
	private ImageButton imgbtnZoomIn;
	private ImageButton imgbtnZoomOut;

	// Options PopupWindow
	private PopupWindow popupWindowOption;
	private ScrollView scrollOptions;
	private TextView textSlideShow;
	private TextView textDetail;
	private TextView textSetAsWallpaper;
	private TextView textCrop;
	private TextView textRotateLeft;
	private TextView textRotateRight;

	// 相簿播放順序
	private boolean slideshowFlag = false;
	/**
	 * Drives the slideshow: updateICON posts updatePhotoSlideShow on it, and stopSlideShow removes
	 * it.
	 */
	private final Handler handler_UpdatePhotoSlideShow = new Handler();

	/**
	 * Carries the UI-thread step that shows a newly decoded bitmap, from both loadListICON and
	 * getNewImage.
	 */
	private Handler handler_UpdateICON = new Handler();

	/**
	 * A share target returning closes the options popup and the progress dialog left open by the
	 * share flow; a camera return may announce the photo session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FileManager.REQUEST_CODE_SHARE_APP:
			// 關閉popup menu
			closeSubMenu();
			// 關閉progress dialog
			removeDialog(FileManager.DIALOG_PROGRESS);
			break;
		// Android delivers this before onResume, which sets isCameraBack back to false when no
		// discovery refresh is running.
		case FileManager.REQUEST_CODE_TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				if (NimbusAPI.mPhotoSessionFlag) {
					String sTitle = getString(R.string.dialog_title_photo_mashup_on);
					String strTable = mContext
							.getString(R.string.dialog_photo_mashup_message);
					// Puts the captured file's name into the mashup message, and only after a
					// successful capture while a photo session is on.
					String sMessage = String.format(strTable,
							NativeCameraUtil.fCameraPhoto.getName());
					DialogAlert.showPhotoSession(sTitle, sMessage);
				}
			}
			NativeCameraUtil.isCameraBack = true;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run before setListener and getBoudleData, because both use the views it
		// finds and findView also sets mContext.
		super.onCreate(savedInstanceState);

		// Set Layout
		setContentView(R.layout.photo_play_screen);

		// 找Components
		findView();
		setListener();
		getBoudleData();

		// 先將圖片縮圖暫存目錄做好
		if (FileManager.mExternalStorageWriteable == true) {
			// The cache folder is created only when external storage is writable; nothing else
			// here depends on whether it succeeds.
			FileManager.createFolder(new File(Environment
					.getExternalStorageDirectory().getPath().toString()
					+ "/Media Drive/.Cache/.picture"));
		}
		// Needs PlayScreenUtil.photoIndex to fall inside photoList; an empty list throws
		// IndexOutOfBoundsException here.
		loadListICON(mAlbumList.get(mPhotoIndex));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The dialog is removed, not just dismissed, so onCreateDialog builds it again with the
		// new configuration the next time it is shown.
		super.onConfigurationChanged(newConfig);
		// 旋轉螢幕，隱藏並移除PhotoInfo
		removeDialog(FileManager.DIALOG_PHOTO_INFO);
		// 關閉popup menu
		closeSubMenu();
	}

	/**
	 * Drops the current photo and steps back. For example, at index 3 of 5 the list shrinks to 4
	 * and gotoPrev shows index 2, the photo before the removed one; at index 0 it wraps to the
	 * last photo.
	 */
	public void refreshList() {
		mAlbumList.remove(mPhotoIndex);
		gotoPrev();
	}

	@Override
	protected void onResume() {
		// A discovery refresh in progress closes the player; otherwise DialogAlert is pointed back
		// at this activity so its dialogs appear over this screen.
		super.onResume();
		if (DiscoveryUtil.isRunRefresh())
			closePhotoPlayer();
		else {
			DialogAlert.setContext(mContext);
			// 恢复mashup状态
			NativeCameraUtil.isCameraBack = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles the full-size bitmap so its memory is released as soon as the screen goes away.
		super.onDestroy();

		if (mCacheDatabase != null)
			mCacheDatabase = null;

		if (tempBmp != null && !tempBmp.isRecycled()) {
			tempBmp.recycle();
			tempBmp = null;
			System.gc();
		}
	}

	@Override
	public void onBackPressed() {
		// With the options popup open, back only closes the popup, shows the bars again and
		// restarts their 5-second auto-hide; it does not leave the screen.
		if (popupWindowOption != null && popupWindowOption.isShowing()) {
			closeSubMenu();
			openUploadMenu();
			handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
			handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
		} else {
			// Stops any pending slideshow advance before finishing, so gotoNext never runs against
			// a finished activity.
			if (slideshowFlag) {
				slideshowFlag = false;
				handler_UpdatePhotoSlideShow
						.removeCallbacks(updatePhotoSlideShow);
			}
			closePhotoPlayer();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, after onCreateDialog on the first one, so the photo info
		// fields and the list adapters always match the current photo and menus.
		switch (id) {
		case FileManager.DIALOG_PROGRESS:
			break;
		// Photo Info
		case FileManager.DIALOG_PHOTO_INFO:
			prepareDialog_PhotoInfo();
			break;
		case FileManager.DIALOG_SHARE:
			prepareDialog_Share();
			break;
		case FileManager.DIALOG_ADDTO:
			prepareDialog_AddTo();
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Android builds each managed dialog once per id and reuses it until removeDialog is
		// called; that is why the code here calls removeDialog to force a fresh build.
		switch (id) {
		// Progress
		case FileManager.DIALOG_PROGRESS:
			dialog = createDialog_Progress();
			break;
		// Dialog Delete
		case FileManager.DIALOG_DELETE:
			dialog = createDialog_Delete();
			break;
		// Photo Info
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
		// The gesture detector sees each event before the child views. Because onFling returns
		// true, a fling's final event stops here and never reaches the buttons or the image view.
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(ev))
				return true;
		}
		return super.dispatchTouchEvent(ev);
	};

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Touches that reach the activity itself also go to the detector.
		return gestureDetector.onTouchEvent(me);
	};

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Closes the bars on any fling once loading is done. It moves to another photo only with
		// the slideshow off, the image not zoomed past scale 1, horizontal speed above 100 px/s
		// and travel above 50 px. Example: a fling from x=400 to x=300 at 800 px/s goes to the
		// next photo, and from 300 to 400 to the previous one.
		if (progressbar_Loading.getVisibility() == View.INVISIBLE) {
			closeUploadMenu();
			if (!slideshowFlag) {
				if (imgPhoto.getCurrentScale() <= 1.0f) {
					if (Math.abs(velocityX) > 100) {
						if (e1.getX() - e2.getX() > 50) {
							gotoNext();
						} else if (e2.getX() - e1.getX() > 50) {
							gotoPrev();
						}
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
		// While the bars show, taps on the top bar strip (status bar plus 50dp) or on the bottom
		// 90dp are ignored, so pressing a bar button does not hide the bars. Example in portrait
		// at density 2 with a 25 px status bar: y up to about 125 px or within 180 px of the
		// bottom.
		if (rlayoutTopBar.getVisibility() == View.VISIBLE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// current
				if (e.getY() <= Dimension.statusBarHeight
						+ Dimension.dip2px(mContext, 50)
						|| e.getY() >= Dimension.displayHeight
								- Dimension.dip2px(mContext, 90)) {
					return false;
				}
			} else {// 當橫向則window height=screen width
				if (e.getY() <= Dimension.dip2px(mContext, 50)
						|| e.getY() >= Dimension.displayWidth
								- Dimension.dip2px(mContext, 90)) {
					return false;
				}
			}
			closeUploadMenu();
		} else {
			// Shows the bars and restarts the single pending auto-hide, so it fires 5000 ms after
			// this tap.
			openUploadMenu();
			handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
			handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
		}
		closeSubMenu();

		return false;
	}

	private void findView() {
		// The cache DB comes from the application object, so every screen uses the same thumbnail
		// cache.
		mContext = this;
		mThumbnailCacheDB = ((GlobalVariable) mContext
				.getApplicationContext()).mCacheDB;

		gestureDetector = new GestureDetector(this);

		// 找主畫面Components
		imgPhoto = (ImageViewTouch) findViewById(R.id.imgPhoto);
		progressbar_Loading = (ProgressBar) findViewById(R.id.progressbar_Loading);

		// Top Bar
		rlayoutTopBar = (RelativeLayout) findViewById(R.id.rlayoutTopBar);
		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		photo_title = (TextView) findViewById(R.id.photo_title);
		txtIndex = (TextView) findViewById(R.id.txtIndex);
		imgbtnCamera = (ImageView) findViewById(R.id.imgbtnCamera);

		// Bottom Bar
		llayoutBottomBar = (LinearLayout) findViewById(R.id.llayoutBottomBar);
		imgbtnAddTo = (ImageButton) findViewById(R.id.imgbtnAddTo);
		imgbtnShare = (ImageButton) findViewById(R.id.imgbtnShare);
		imgbtnDelete = (ImageButton) findViewById(R.id.imgbtnDelete);
		imgbtnOption = (ImageButton) findViewById(R.id.imgbtnOption);

		// Zoom Bar
		rlayoutZoom = (RelativeLayout) findViewById(R.id.rlayoutZoom);
		imgbtnZoomIn = (ImageButton) findViewById(R.id.imgbtnZoomIn);
		imgbtnZoomOut = (ImageButton) findViewById(R.id.imgbtnZoomOut);
	}

	private void setListener() {
		// Every clickable view shares one listener that switches on the view id; the options popup
		// items are added to it later in showOptionMenu.
		llayout_leftback.setOnClickListener(OnClick_Handler);
		imgbtnCamera.setOnClickListener(OnClick_Handler);

		imgbtnAddTo.setOnClickListener(OnClick_Handler);
		imgbtnShare.setOnClickListener(OnClick_Handler);
		imgbtnDelete.setOnClickListener(OnClick_Handler);
		imgbtnOption.setOnClickListener(OnClick_Handler);

		imgbtnZoomIn.setOnClickListener(OnClick_Handler);
		imgbtnZoomOut.setOnClickListener(OnClick_Handler);
	}

	private void getBoudleData() {

		// The album arrives through static fields of PlayScreenUtil, not intent extras, so they
		// must be set before this activity starts.
		mAlbumName = PlayScreenUtil.photoName;
		mPhotoIndex = PlayScreenUtil.photoIndex;
		mAlbumList = PlayScreenUtil.photoList;
		mLocation = PlayScreenUtil.photoLocation;

		photo_title.setText(mAlbumName);
		// The counter is 1-based, for example "3 / 12" for index 2 of 12 photos.
		txtIndex.setText((mPhotoIndex + 1) + " / " + mAlbumList.size());

		// 設定選單icon
		if (mLocation == 0) {
			imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
		} else {
			imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);
		}
	}

	private void loadListICON(final GalleryItem item) {
		// The placeholder and spinner appear at once on the UI thread; the worker thread below
		// does the slow decode.
		progressbar_Loading.setVisibility(View.VISIBLE);
		imgPhoto.setImageBitmapReset(
				BitmapFactory.decodeResource(getResources(), R.drawable.null_b),
				true);

		new Thread(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				CThumbnailDBCacheDB.SOURCE_TYPE source_type;
				// Locations "2" and "3" are local files decoded from disk; every other location is
				// fetched by URL at display size.
				if (!item.getLocation().equals("2")
						&& !item.getLocation().equals("3")) {
					// SCOTTI
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
					bmp = BitmapUtil.getUrlBitmap(mContext,
							item.getPath(),
							Dimension.displayWidth,
							Dimension.displayHeight, true);
					// A null result from the URL fetch gets exactly one more attempt before
					// falling back.
					if (bmp == null) {
						// 取不到圖時再抓一次
						bmp = BitmapUtil.getUrlBitmap(
								mContext, item.getPath(),
								Dimension.displayWidth,
								Dimension.displayHeight, true);
					}
				} else {
					// LOCAL
					source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
					bmp = BitmapUtil.getBitmap(item.getPath(),
							Dimension.displayWidth,
							Dimension.displayHeight);
				}
				// If neither decode worked, the item's own resource thumbnail is shown, and
				// nothing is written to the cache.
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(getResources(),
							item.getThumbGenID());
				} else {
					// 儲存縮圖至 sd card 並登錄至 cache db
					String strMD5 = StringUtil.getMD5(item.getLocation()
							+ "_" + item.getSize() + "_" + item.getPath());
					String thumbnail_cache_file = FileManager
							.createExternalStoragePrivatePicture(
									mContext, strMD5, bmp);
					// An empty path means the picture was not saved, so no cache row is recorded.
					if (!thumbnail_cache_file.equals(""))
						mThumbnailCacheDB.insert_cache(source_type,
								item.getPath(), thumbnail_cache_file);
				}
				// 抓取並設定大圖完成
				final Bitmap loadedBmp = bmp;
				// Drops a still-pending cached-image update from getNewImage so it cannot show
				// after this result.
				handler_UpdateICON.removeCallbacks(updateICON);
				// A zero delay still hands the swap to the UI thread, where tempBmp is replaced
				// and the old bitmap recycled only after the view holds the new one.
				handler_UpdateICON.postDelayed(new Runnable() {
					public void run() {
						// The previous full-size bitmap is recycled once it is replaced, so only
						// one bitmap is held at a time.
						Bitmap oldBmp = tempBmp;
						tempBmp = loadedBmp;
						updateICON.run();
						if (oldBmp != null && oldBmp != loadedBmp
								&& !oldBmp.isRecycled()) {
							oldBmp.recycle();
							System.gc();
						}
					}
				}, 0);
			}
		}).start();
	}

	/**
	 * Shows tempBmp, so tempBmp must be set before this is posted.
	 */
	private Runnable updateICON = new Runnable() {
		public void run() {
			// A newly shown photo starts unrotated, so the rotation counter goes back to 0.
			nowRotate = 0;
			imgPhoto.setImageBitmapReset(tempBmp, true);
			progressbar_Loading.setVisibility(View.INVISIBLE);

			// The next slideshow step is scheduled 1000 ms after each photo is actually shown, so
			// slow loads stretch the interval instead of skipping photos.
			if (slideshowFlag) {
				handler_UpdatePhotoSlideShow
						.removeCallbacks(updatePhotoSlideShow);
				handler_UpdatePhotoSlideShow.postDelayed(updatePhotoSlideShow,
						1000);
			}
		}
	};

	/**
	 * Back removes the info dialog so it is rebuilt next time; returning false still lets the
	 * dialog's default back handling run.
	 */
	private DialogInterface.OnKeyListener dialogPhotoInfo_KeyHandler = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// 移除PhotoInfo
			if (keyCode == KeyEvent.KEYCODE_BACK)
				removeDialog(FileManager.DIALOG_PHOTO_INFO);
			return false;
		}
	};

	/**
	 * Set when createDialog_PhotoInfo builds the dialog and filled each time by
	 * prepareDialog_PhotoInfo.
	 */
	private ImageView imgPhotoIcon;
	private TextView txtPhotoName;
	private TextView txtPhotoSize;
	private TextView txtPhotoType;
	private TextView txtPhotoTaken;
	private TextView txtPhotoAlbum;
	private TextView txtPhotoLocation;

	/**
	 * Only builds the layout and keeps the field views; prepareDialog_PhotoInfo fills in the
	 * values.
	 */
	private Dialog createDialog_PhotoInfo() {
		AlertDialog.Builder photoInfo = new AlertDialog.Builder(mContext);

		View layout = LayoutInflater.from(this).inflate(
				R.layout.photo_play_screen_detail, null);
		imgPhotoIcon = (ImageView) layout.findViewById(R.id.photo_icon);
		txtPhotoName = (TextView) layout.findViewById(R.id.photo_name);
		txtPhotoSize = (TextView) layout.findViewById(R.id.photo_size);
		txtPhotoType = (TextView) layout.findViewById(R.id.photo_type);
		txtPhotoTaken = (TextView) layout.findViewById(R.id.photo_taken);
		txtPhotoAlbum = (TextView) layout.findViewById(R.id.photo_album);
		txtPhotoLocation = (TextView) layout.findViewById(R.id.photo_location);

		photoInfo.setView(layout);
		photoInfo.setOnKeyListener(dialogPhotoInfo_KeyHandler);
		return photoInfo.create();
	}

	private void prepareDialog_PhotoInfo() {
		Bitmap bitmap;
		final GalleryItem item = mAlbumList.get(mPhotoIndex);

		// Local photos get a 150dp thumbnail decoded right here on the UI thread; remote photos
		// take the branch below.
		if (item.getLocation().equals("2") || item.getLocation().equals("3"))
			bitmap = BitmapUtil.getBitmap(item.getPath(),
					Dimension.dip2px(mContext, 150),
					Dimension.dip2px(mContext, 150));
		else {
			// The drive thumbnail is fetched off the UI thread and replaces the placeholder.
			bitmap = null;
			// The icon view is captured now, so the late result goes to the dialog that was
			// showing when the fetch began.
			final ImageView icon = imgPhotoIcon;
			new Thread(new Runnable() {
				public void run() {
					final Bitmap thumb = NimbusAPI.getThumbnail(mContext,
							item.getPath(), Dimension.dip2px(mContext, 150));
					if (thumb != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Sets the thumbnail only if the same item object is still
								// current, so a late result for a photo the user swiped away is
								// dropped.
								if (mPhotoIndex < mAlbumList.size()
										&& mAlbumList.get(mPhotoIndex) == item)
									icon.setImageBitmap(thumb);
							}
						});
					}
				}
			}).start();
		}

		if (bitmap != null) {
			imgPhotoIcon.setImageBitmap(bitmap);
		} else {
			// Shown whenever no bitmap is available yet; for remote photos it stays until the
			// background fetch replaces it.
			imgPhotoIcon.setImageResource(ThumbnailUtil
					.getResourceID((item.getName() + item.getPath())));
		}
		txtPhotoName.setText(mAlbumList.get(mPhotoIndex).getName());
		txtPhotoSize.setText(mAlbumList.get(mPhotoIndex).getSize());

		// The MIME type is guessed from the path's file extension through the JDK file name map;
		// the file is not opened.
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		// 从文件中解析获取媒体类型
		String type = fileNameMap.getContentTypeFor(mAlbumList.get(mPhotoIndex)
				.getPath());
		txtPhotoType.setText(type);
		// getDate must be a decimal string of epoch milliseconds; any other text makes
		// Long.valueOf throw NumberFormatException.
		txtPhotoTaken.setText(DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.SHORT).format(
				new Date(Long.valueOf(mAlbumList.get(mPhotoIndex).getDate()))));
		txtPhotoAlbum.setText(mAlbumList.get(mPhotoIndex).getBucket());
		String location = "";
		// Locations "0" and "1" are labelled as the drive and "2" and "3" as local; any other
		// value leaves the label empty.
		if (mAlbumList.get(mPhotoIndex).getLocation().equals("0")
				|| mAlbumList.get(mPhotoIndex).getLocation().equals("1"))
			location = getString(R.string.switch_bar_drive);
		else if (mAlbumList.get(mPhotoIndex).getLocation().equals("2")
				|| mAlbumList.get(mPhotoIndex).getLocation().equals("3"))
			location = getString(R.string.switch_bar_local);
		txtPhotoLocation.setText(location);
	}

	private Dialog createDialog_Progress() {
		// A plain styled dialog with the progress layout; the share, add-to and copy flows show it
		// and remove it when they finish.
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		return dialogProgress;
	}

	private TextView txtCancel, txtOK;

	private Dialog createDialog_Delete() {
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		// These fields are reassigned each time the dialog is rebuilt after removeDialog, so they
		// always point at the live dialog's buttons.
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		return dialogDelete;
	}

	private ListView listShare;

	private Dialog createDialog_Share() {
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		// Only the click listener is set here; the adapter is attached in prepareDialog_Share each
		// time the dialog opens.
		listShare = (ListView) dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);

		return dialogShare;
	}

	private void prepareDialog_Share() {
		// A new adapter each time, because setShareList replaces mShareToMenu with a new list.
		listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}

	private ListView listAddTo;
	private TextView txtAddToTitle;

	private Dialog createDialog_AddTo() {
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);

		return dialogAddTo;
	}

	private void prepareDialog_AddTo() {
		// More than one destination gets the plural title; one entry gets the singular title.
		if (mAddToMenu.size() > 1) {
			txtAddToTitle.setText(R.string.upload_dialog_title);
		} else {
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}

		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons remove the dialog, so it is rebuilt fresh on the next delete.
			switch (v.getId()) {
			// Delete / Cancel
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// The delete starts before the dialog goes away, on the photo still current at
				// that moment.
				deleteFile();
				txtOK.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One shared instance, so that removeCallbacks followed by postDelayed restarts a single
	 * auto-hide timer instead of piling up several.
	 */
	private Runnable closeUploadMenu = new Runnable() {
		public void run() {
			closeUploadMenu();
		}
	};

	private View.OnTouchListener OnTouch_Handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching the options list keeps the bars up for another 5 seconds; returning false
			// lets the scroll view still scroll.
			handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
			handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
			return false;
		}
	};

	private View.OnClickListener OnClick_Handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Top Bar
			case R.id.llayout_leftback:
				closePhotoPlayer();
				break;

			// Bottom Bar
			case R.id.imgbtnAddTo:
				stopSlideShow();
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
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
			case R.id.imgbtnOption:
				handler_CloseUploadMenu.removeCallbacks(closeUploadMenu);
				handler_CloseUploadMenu.postDelayed(closeUploadMenu, 5000);
				showOptionMenu();
				break;

			// Zoom Bar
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

			// Options Menu
			case R.id.textSlideShow:
				textSlideShow.setBackgroundColor(0xFF227091);
				closeSubMenu();
				setSlideShow();

				break;
			case R.id.textDetail:
				stopSlideShow();
				textDetail.setBackgroundColor(0xFF227091);
				closeSubMenu();
				showDialog(FileManager.DIALOG_PHOTO_INFO);
				break;
			case R.id.textSetAsWallpaper:
				stopSlideShow();
				textSetAsWallpaper.setBackgroundColor(0xFF227091);
				closeSubMenu();
				setWallpaper();
				break;
			case R.id.textCrop:
				stopSlideShow();
				textCrop.setBackgroundColor(0xFF227091);
				closeSubMenu();
				gotoCrop();
				break;
			case R.id.textRotateLeft:
				stopSlideShow();
				textRotateLeft.setBackgroundColor(0xFF227091);
				closeSubMenu();
				// Rotation is applied to the view, not to tempBmp, by passing the new angle; for
				// example, from 0 one left rotation gives 270.
				imgPhoto.setImageBitmapReset(tempBmp, getRotateLeft(), false);
				break;
			case R.id.textRotateRight:
				stopSlideShow();
				textRotateRight.setBackgroundColor(0xFF227091);
				closeSubMenu();
				imgPhoto.setImageBitmapReset(tempBmp, getRotateRight(), false);
				break;
			case R.id.imgbtnCamera:
				gotoCamera();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Removes the progress dialog and explains why no destination exists, in upload wording for
	 * mobile sources and download wording otherwise.
	 */
	private Runnable showAddToMenuFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			String strTotal = mContext.getString(R.string.upload_no_target);
			if (mLocation == 1) {
				ToastMessage.showTost(
						mContext,
						getLayoutInflater(),
						String.format(
								strTotal,
								mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage.showTost(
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
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};

	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The chosen entry sets the paste target in FileManager; the task then processes the
			// list that FileManager.AddTo queued in setAddToList.
			removeDialog(FileManager.DIALOG_ADDTO);
			// 執行Upload / Download / Copy
			FileManager.setPaste(
					mAddToMenu.get(position).isNimbusFile(),
					mAddToMenu.get(position).getFolderPath());
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext,
					FileManager.getAddToList());
			// Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on the code
			// asks for the thread pool, so this task does not wait behind other AsyncTasks.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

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
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);
			// Copy is recognised only as the last menu entry with the copy title; every other
			// entry is an app to share to.
			if (position == mShareToMenu.size() - 1
					&& mShareItem.mTitle
							.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyPath();
			} else {
				// A remote photo queued by setShareList must first be downloaded to local storage;
				// a local photo already has its URI and opens the app directly.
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

	private Runnable downloadFiles = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			// The share folder is deleted and recreated so it holds only this download, because
			// downloadComplete turns everything in it into share URIs.
			if (FileManager.mExternalStorageWriteable == true) {
				FileManager.deleteFolder(new File(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment
						.getExternalStorageDirectory().getPath().toString()
						+ "/Media Drive/.Cache/.share");

				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext,
						FileManager.getDownloadList());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					downloadTask.execute();
				} else {
					downloadTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(),
						getString(R.string.download_insertsdcard));
			}
		}
	};

	private Runnable openAPP = new Runnable() {
		public void run() {
			// ACTION_SEND takes a single stream, so only the first URI is sent; any other action
			// gets the whole list. At least one URI must exist, which setShareList or
			// downloadComplete has ensured.
			if (mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND))
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM,
						UploadShareToUtil.mShareToUris.get(0));
			else
				mShareItem.mAppIntent.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			// Started for a result so that onActivityResult closes the popup and progress dialog
			// when the user returns.
			startActivityForResult(mShareItem.mAppIntent, FileManager.REQUEST_CODE_SHARE_APP);
		}
	};

	private Runnable copyComplete = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			// The toast shows how many paths FileManager recorded for the copy.
			String strTotal = String.format(
					getString(R.string.upload_copy_item_counts),
					FileManager.getCopyPathSize());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};

	/**
	 * Shows the top, bottom and zoom bars together; closeUploadMenu hides the same three.
	 */
	private void openUploadMenu() {
		rlayoutTopBar.setVisibility(View.VISIBLE);
		llayoutBottomBar.setVisibility(View.VISIBLE);
		rlayoutZoom.setVisibility(View.VISIBLE);
	}

	private void closeUploadMenu() {
		// Hiding the bars also closes the options popup, which is anchored to the bottom bar.
		closeSubMenu();

		rlayoutTopBar.setVisibility(View.GONE);
		llayoutBottomBar.setVisibility(View.GONE);
		rlayoutZoom.setVisibility(View.GONE);
	}

	private void closeSubMenu() {
		// Safe to call at any time; it does nothing when the popup was never built or is already
		// closed.
		if (popupWindowOption != null && popupWindowOption.isShowing()) {
			popupWindowOption.dismiss();
		}
	}

	private void gotoCamera() {
		// Stops the slideshow so it does not keep advancing behind the camera.
		stopSlideShow();
		NativeCameraUtil.openCamera(mContext);
	}

	private void setAddToList() {
		// 預設已上傳， 顯示已上傳選單
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();

				UploadAddToUtil.menuInitialize();
				// 要加入的檔案路徑
				GalleryItem item = mAlbumList.get(mPhotoIndex);
				boolean isNimbus = false;
				// Source 0 marks the photo as a drive file, so the add-to direction becomes a
				// download; otherwise it is an upload.
				if (mLocation == 0) {
					isNimbus = true;
				}
				addToList.add(new CopyItem(false, isNimbus, item.getPath()));
				FileManager.AddTo(mContext, addToList);

				// 根據檔案屬性，確認要不要增加上傳選項
				UploadAddToUtil.checkLocation(item.getLocation());

				// 產生item list
				mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,
						mLocation);

				// An empty menu means there is no valid destination, so the fail toast shows
				// instead of the dialog.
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

	public void addToComplete(int totalCount, int addToCount,
			boolean isFreeSpaceFull) {
		// The dialog shows copied and total counts; when free space runs out, a fixed
		// not-enough-space message replaces the counts.
		if (!isFreeSpaceFull) {
			String sTitle = "";
			String sMsgFormat = getResources().getString(
					R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(
					R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount,
					sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);
		} else {
			DialogAlert.showNimbusEvent("",
					getResources().getString(R.string.not_enough_space));
		}
		closeUploadMenu();
		closeSubMenu();
	}

	private void setShareList() {
		// 預設要分享， 顯示分享選單
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				// Each share starts with a new, empty URI list, so URIs from an earlier share do
				// not carry over.
				UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
				ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();
				// 要分享的檔案路徑
				GalleryItem item = mAlbumList.get(mPhotoIndex);

				if (item.getLocation().equals("0")
						|| item.getLocation().equals("1")) {
					shareDownload.add((new CopyItem(false, true, item.getPath())));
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
					// 產生item list
					mShareToMenu = UploadShareToUtil
							.getShareToMenu(mContext);
					handler_ShowShareMenu.removeCallbacks(showShareMenu);
					handler_ShowShareMenu.postDelayed(showShareMenu, 0);
				}
			}
		}).start();

	}

	public void downloadComplete() {
		// Collects whatever the download left in the share folder that downloadFiles prepared; an
		// empty folder ends in the fail toast.
		File currentFile = new File(Environment.getExternalStorageDirectory()
				.getPath().toString()
				+ "/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil
				.getSelectUri(currentFile));
		if (UploadShareToUtil.mShareToUris.size() < 1) {
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		} else {
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}

	public void cancelDownload() {
		// A cancelled download simply hides the bars and the popup.
		closeUploadMenu();
		closeSubMenu();
	}

	private void setCopyPath() {
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
				boolean isDIR = false;
				boolean isNimbus = false;
				// Drive locations "0" and "1" mark the item as a drive file for FileManager.Copy.
				if (mAlbumList.get(mPhotoIndex).getLocation().equals("0")
						|| mAlbumList.get(mPhotoIndex).getLocation()
								.equals("1")) {
					isNimbus = true;
				}
				String path = mAlbumList.get(mPhotoIndex).getPath();
				copyList.add(new CopyItem(isDIR, isNimbus, path));
				FileManager.Copy(mContext, copyList, false, 0);

				// The completion toast is posted after Copy returns on this thread, so it reports
				// the final path count.
				handler_CopyComplete.removeCallbacks(copyComplete);
				handler_CopyComplete.postDelayed(copyComplete, 0);
			}
		}).start();
	}

	private void showOptionMenu() {
		// Each call builds a new popup, so the slideshow label always matches the current
		// slideshow state.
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

		scrollOptions.setOnTouchListener(OnTouch_Handler);
		textSlideShow.setOnClickListener(OnClick_Handler);
		textDetail.setOnClickListener(OnClick_Handler);
		// On the listed Kindle device names the wallpaper entry is grey and gets no click
		// listener, so tapping it does nothing.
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

		if (slideshowFlag)
			textSlideShow.setText(R.string.photo_play_screen_option_stopslideshow);
		else
			textSlideShow.setText(R.string.photo_play_screen_option_slideshow);

		// Measuring first gives the popup's height, which the offsets below need.
		popupView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		popupWindowOption = new PopupWindow(popupView,
				Dimension.dip2px(mContext, 200),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// 依錨點顯示並加上偏移
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// current
			popupWindowOption.showAsDropDown(imgbtnOption, -Dimension.dip2px(
					mContext, 205) + imgbtnOption.getWidth(),
					-popupView.getMeasuredHeight()
							- Dimension.dip2px(mContext, 55));
		} else {// 當橫向則window height=screen width
			popupWindowOption.showAsDropDown(imgbtnOption, -Dimension.dip2px(
					mContext, 205) + imgbtnOption.getWidth(),
					-popupView.getMeasuredHeight()
							- Dimension.dip2px(mContext, 55));

		}
	}

	private void setSlideShow() {
		if (slideshowFlag)
			stopSlideShow();
		else
			startSlideShow();
	}

	private void startSlideShow() {
		// The first advance comes after 1000 ms; after that, updateICON schedules each next step
		// once the photo shows.
		slideshowFlag = true;
		imgPhoto.setSlideShow(slideshowFlag);
		handler_UpdatePhotoSlideShow.removeCallbacks(updatePhotoSlideShow);
		handler_UpdatePhotoSlideShow.postDelayed(updatePhotoSlideShow, 1000);
	}

	private void stopSlideShow() {
		// Clearing the flag and removing the pending post together make sure no further gotoNext
		// runs.
		slideshowFlag = false;
		imgPhoto.setImageBitmapReset(tempBmp, false);
		imgPhoto.setSlideShow(slideshowFlag);
		handler_UpdatePhotoSlideShow.removeCallbacks(updatePhotoSlideShow);
	}

	private Runnable updatePhotoSlideShow = new Runnable() {
		public void run() {
			// Each step goes forward with wrap-around, so the slideshow loops through the album
			// without end.
			gotoNext();
		}
	};

	private void gotoPrev() {
		// The old index is compared before the decrement, so index 0 wraps to size-1 and index 3
		// becomes 2.
		if (mPhotoIndex-- <= 0)
			mPhotoIndex = mAlbumList.size() - 1;

		getNewImage();
	}

	private void gotoNext() {
		// The old index is compared before the increment; in a 5-photo album, index 4 wraps to 0
		// and index 2 becomes 3.
		if (mPhotoIndex++ >= mAlbumList.size() - 1)
			mPhotoIndex = 0;

		getNewImage();
	}

	private void getNewImage() {
		// The counter updates at once, even when the image itself still loads in the background.
		txtIndex.setText((mPhotoIndex + 1) + " / " + mAlbumList.size());
		GalleryItem item = mAlbumList.get(mPhotoIndex);
		String strMD5 = StringUtil.getMD5(item.getLocation() + "_"
				+ item.getSize() + "_" + item.getPath());
		File file = null;
		// A cached picture under the same MD5 key as in loadListICON is decoded right here on the
		// UI thread; when none exists, loadListICON fetches it in the background.
		if (FileManager.hasExternalStoragePrivatePicture(mContext, strMD5)) {
			file = FileManager.getExternalStoragePrivatePicture(mContext,
					strMD5);
		} else {
			loadListICON(item);
		}
		if (null != file && file.length() > 0) {
			try {
				InputStream in = getContentResolver().openInputStream(
						Uri.fromFile(file));
				try {
					// tempBmp is replaced before updateICON is posted, because that runnable shows
					// whatever tempBmp holds.
					tempBmp = BitmapFactory.decodeStream(in);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				handler_UpdateICON.removeCallbacks(updateICON);
				handler_UpdateICON.postDelayed(updateICON, 0);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			CThumbnailDBCacheDB.SOURCE_TYPE source_type;
			if (item.getLocation().equals("2")
					|| item.getLocation().equals("3")) {
				source_type = CThumbnailDBCacheDB.SOURCE_TYPE.LOCAL;
			} else {
				source_type = CThumbnailDBCacheDB.SOURCE_TYPE.SCOTTI;
			}
			// Marks the cache entry as used, for the matching local or drive source type.
			mThumbnailCacheDB.access_cache(source_type, item.getPath());
		}
	}

	private void setWallpaper() {
		// The scaling and setBitmap run on a worker thread; both result toasts are sent back
		// through runOnUiThread.
		final WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(this);
		if (wallpaperManager != null) {
			new Thread(new Runnable() {
				public void run() {
					boolean isSuccess = false;
					// With no decoded bitmap yet, isSuccess stays false and the failure toast
					// shows.
					if (tempBmp != null) {
						Bitmap bitmap = null;
						bitmap = BitmapUtil.getWallpaperBitmap(tempBmp,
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
							public void run() {
								ToastMessage.showTost(mContext,
										getLayoutInflater(),
										getString(R.string.photo_play_screen_finish_setting_up));
							}
						});
					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								ToastMessage.showTost(mContext,
										getLayoutInflater(),
										getString(R.string.photo_play_screen_unable_to_finish_setting_up));
							}
						});
					}
				}
			}).start();
		} else {
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.photo_play_screen_unable_to_finish_setting_up));
		}
	}

	private int getRotateLeft() {
		// Gives 270, 180, 90, then 0; from 0 it first jumps to 360, so the next value is 270, and
		// from 90 it gives 0.
		if (nowRotate <= 0)
			nowRotate = 360;
		nowRotate -= 90;
		return nowRotate;
	}

	private int getRotateRight() {
		// Gives 90, 180, 270, 360; at 360 it restarts from 0, so the next value is 90 again.
		if (nowRotate >= 360)
			nowRotate = 0;
		nowRotate += 90;
		return nowRotate;
	}

	private void gotoCrop() {
		// Cropping needs writable external storage; the crop screen gets the path, location and
		// current rotation as extras.
		if (true == FileManager.mExternalStorageWriteable) {
			Intent intent = new Intent();
			intent.setClass(mContext, PhotoCropScreen.class);
			intent.putExtra("photo_path", mAlbumList.get(mPhotoIndex).getPath());
			intent.putExtra("photo_location",
					mAlbumList.get(mPhotoIndex).getLocation());
			intent.putExtra("photo_rotate", nowRotate);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		} else {
			ToastMessage.showTost(mContext, getLayoutInflater(),
					getString(R.string.download_insertsdcard));
		}
	}

	@SuppressLint("NewApi")
	private void deleteFile() {
		// Builds a one-item list for the current photo, marked as a drive file for locations "0"
		// and "1".
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		boolean isDIR = false;
		boolean isNimbus = false;
		if (mAlbumList.get(mPhotoIndex).getLocation().equals("0")
				|| mAlbumList.get(mPhotoIndex).getLocation().equals("1")) {
			isNimbus = true;
		}
		String path = mAlbumList.get(mPhotoIndex).getPath();
		deleteList.add(new CopyItem(isDIR, isNimbus, path));
		// The same list goes to FileManager.Delete and then to DeleteAsyncTask.
		FileManager.Delete(mContext, deleteList, 0, 0);
		DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, deleteList);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			deleteTask.execute();
		} else {
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Shows deleted and total counts in the shared completion message.
	 */
	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";
		String sMsgFormat = getResources().getString(
				R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(
				R.string.upload_dialog_complete_msg_deleted);
		String sMsg = String.format(sMsgFormat, addToCount, totalCount,
				sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);
		// 刪除成功
		if (addToCount > 0) {
			// 所有圖片相簿需要更新資料
			mAlbumList.remove(mPhotoIndex);
			PhotoUtil.isUpdateAlbumPhoto = true;
			// 依來源更新對應的圖片相簿資料
			if (mLocation == 1) {
				PhotoUtil.isUpdateMobileAlbum = true;
				PhotoUtil.isUpdateMobileList = true;
				FilesUtil.isUpdateMobileFile = true;
			} else {
				PhotoUtil.isUpdateNimbusAlbum = true;
				PhotoUtil.isUpdateNimbusList = true;
				FilesUtil.isUpdateNimbusFile = true;
			}
			// 如果元素為空值,回到Album Screen
			if (mAlbumList.size() <= 0) {
				closePhotoPlayer();
			} else {
				gotoPrev();
			}
		}
	}

	private void closePhotoPlayer() {
		// The slideshow is stopped first, so no pending advance runs after finish.
		stopSlideShow();

		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
}
