/*
 * Activity that loads one photo, hands it to an external crop app, shows the cropped result and
 * then lets the user add it to a storage target, share or copy it, set it as a contact photo or
 * set it as the wallpaper. onCreate reads the intent extras and shows a progress dialog. A worker
 * thread then resolves a local file, downloading it first for some locations and rotating it into
 * a cache file when a rotation is given. A main-thread Handler posts back to runCrop, which
 * launches the crop app with startActivityForResult, and onActivityResult displays the output.
 * Later actions read the cropped file through mImageCropUri and the bitmap through tempCrop, so
 * they depend on the crop step having finished.
 */
package com.valtalix.scotti.playscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.GestureDetector;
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
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.IntentOptionAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.IntentOptionItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Photo Crop screen
 * 
 * @file_name PhotoCropScreen.java
 */
public class PhotoCropScreen extends Activity implements GestureDetector.OnGestureListener {

	// Dialog ids
	private static final int SHOW_DIALOG_PROGRESS = 0;
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog, and
	 * onPrepareDialog rebinds the share and add-to lists before every show.
	 */
	private static final int SHOW_DIALOG_SHARE = 4;
	private static final int SHOW_DIALOG_ADDTO = 5;

	// Request codes
	private static final int REQUEST_CODE_COPYTO = 0;
	/**
	 * openAPP launches share targets with request code 0, the same value as REQUEST_CODE_COPYTO,
	 * so returning from a share app takes the COPYTO branch of onActivityResult and only closes
	 * popups.
	 */
	private static final int REQUEST_CODE_CROP_IMAGE = 3;
	private static final int REQUEST_CODE_CONTACT = 4;

	private String TAG = PhotoCropScreen.class.getSimpleName();

	// Layout
	private LinearLayout llayout_leftback;
	private TextView txtAddToTitle;
	private TextView textSetAsContact;
	private TextView textSetAsWallpaper;
	private ImageButton imgbtnAddTo;
	private ImageButton imgbtnShare;
	private ImageButton imgbtnOption;
	private ListView listAddTo;
	private ListView listShare;
	private ImageView imgPhoto;

	// popupWindow
	private PopupWindow popupWindowOption;
	private PopupWindow popupWindowShare;

	// Localytics
	private LocalyticsSession localyticsSession;

	// Local variable
	private Uri mImageCaptureUri;
	/**
	 * Output file the crop app is told to write, named per run in runCrop; add-to, share, copy and
	 * wallpaper all read the cropped image from this path. mImageCaptureUri above is the crop
	 * source, either the original file or the rotated cache copy.
	 */
	private Uri mImageCropUri;
	/**
	 * Share entry chosen in listShareClick_handler and read afterwards by openAPP when it runs on
	 * the main thread.
	 */
	private ShareMenuItem mShareItem;

	/**
	 * Receives every touch through dispatchTouchEvent, so onDown can dismiss popups wherever the
	 * user touches.
	 */
	private GestureDetector gestureDetector;
	private Context mContext;

	// Thread
	private Handler handler_GetCropImageComplete = new Handler();
	/**
	 * These handlers are created in field initializers while the activity is constructed on the
	 * main thread, so worker threads use them to run UI work such as dialogs and toasts on that
	 * thread.
	 */
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();

	// value
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	/**
	 * Worker threads replace these lists as a whole before posting the show runnables; the prepare
	 * methods then wrap the current list in a new adapter.
	 */
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();

	// Bundle data
	private String mPhotoPath = "";
	/**
	 * These defaults hold only until getBoudleData runs; getStringExtra returns null for a missing
	 * extra, so a missing extra leaves the String fields null.
	 */
	private String mPhotoLocation = "0";
	/**
	 * Degrees handed to Matrix.postRotate in runRotate; 0 skips rotation entirely.
	 */
	private int mPhotoRotate = 0;

	// Photo
	private Bitmap tempCrop = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be found before listeners are attached, and the extras must be read before
		// getCropImage's thread uses them; the progress dialog stays up until getCropImageComplete
		// removes it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_crop_screen);
		findView();
		setListener();
		getBoudleData();
		showDialog(SHOW_DIALOG_PROGRESS);
		getCropImage();

		// Opens an analytics session and tags the screen; a customer id is attached only while
		// NimbusAPI.mNimbusConnectFlag is set.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("PhotoCropScreen");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When a discovery refresh is pending the screen closes instead of resuming; otherwise the
		// shared alert helper is pointed at this activity so its dialogs appear here.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			// set the NimbusAlertDialog
			DialogAlert.setContext(mContext);
		}

		// Reopened on every resume to match the close in onPause.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Popups are positioned from view sizes when they open, so they are dismissed on a
		// configuration change; reopening the option menu recomputes its offsets.
		closeSubMenu();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// gestureDetector is created in findView; until then touches go straight to default
		// dispatch.
		if (null == gestureDetector) {
			return super.dispatchTouchEvent(ev);
		}
		// Every gesture callback in this class returns false, so normal dispatch still runs after
		// the detector's side effects, such as onDown closing popups.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}

	/** onDown **/
	@Override
	public boolean onDown(MotionEvent e) {
		// Any touch-down anywhere dismisses open popups; returning false leaves the touch to the
		// views underneath.
		closeSubMenu();
		return false;
	}

	/** onFling **/
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/** onLongPress **/
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/** onScroll **/
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/** onSingleTapUp **/
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	public void onBackPressed() {
		// && binds tighter than ||, so this is true when either popup exists and is showing; back
		// then closes the popups instead of the screen.
		if (popupWindowOption != null && popupWindowOption.isShowing() || popupWindowShare != null
				&& popupWindowShare.isShowing()) {
			closeSubMenu();
		} else {
			closeActivity();
		}
	}

	private void closeActivity() {
		// The finish is paired with a zoom exit animation; every close path in this class goes
		// through here.
		PhotoCropScreen.this.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show, so the share and add-to lists always reflect the latest menu
		// built by the worker threads.
		switch (id) {
		case SHOW_DIALOG_SHARE:
			prepareDialog_Share();
			break;
		case SHOW_DIALOG_ADDTO:
			prepareDialog_AddTo();
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_DIALOG_PROGRESS:
			dialog = createDialog_Progress();
			break;
		case SHOW_DIALOG_SHARE:
			dialog = createDialog_Share();
			break;
		case SHOW_DIALOG_ADDTO:
			dialog = createDialog_AddTo();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog createDialog_Progress() {
		// The progress dialog cannot be cancelled by the user; only the removeDialog calls in the
		// completion runnables close it.
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		dialogProgress.setCancelable(false);

		return dialogProgress;
	}

	private Dialog createDialog_Share() {
		// The click handler removes this dialog with removeDialog, so each reopen recreates it,
		// tags the screen again and rebinds listShare to the new dialog's list.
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
		// showAddToMenu is posted only when the menu is non-empty, so the else branch covers
		// exactly one target and more than one picks the other title.
		if (mAddToMenu.size() > 1)
			txtAddToTitle.setText(R.string.upload_dialog_title);
		else
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	// Convert Bitmap to Byte
	private byte[] Bitmap2Bytes(Bitmap bm) {
		// PNG is lossless, so the quality value 100 has no effect; the bytes become the contact
		// photo blob.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	// Store the contact photo
	private void setContactPhoto(ContentResolver c, byte[] bytes, long personId) {
		// Finds an existing photo data row for the raw contact, then updates that row or inserts a
		// new one; only the insert is wrapped, so an update failure is not turned into the failure
		// toast.
		ContentValues values = new ContentValues();
		// Stays -1 when the query finds no photo row, which selects the insert branch below.
		int photoRow = -1;
		// Build insert/update query
		String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + personId + " AND "
				+ ContactsContract.Data.MIMETYPE + "==" + "'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
				+ "'";
		// Select existing photo
		Cursor cursor = c.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
		// Remember the row of an existing photo
		if (cursor.moveToFirst()) {
			photoRow = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
		}
		cursor.close();

		// Add photo to content provider
		values.put(ContactsContract.Data.RAW_CONTACT_ID, personId);
		// IS_SUPER_PRIMARY 1 makes this photo the default one for the aggregated contact.
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		
		// If a person already has a photo, update it
		if (photoRow >= 0) {
			// Updates only the row found above by its _ID, replacing the photo while keeping the
			// same data row.
			c.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_play_screen_finish_setting_up));
		} else {
			try {
				c.insert(ContactsContract.Data.CONTENT_URI, values);
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_play_screen_finish_setting_up));
			} catch (Exception e) {
				e.printStackTrace();
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_crop_screen_contact_setting_fail));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_COPYTO:
			closeSubMenu();
			break;
		case REQUEST_CODE_CROP_IMAGE:
			// A cancelled or failed crop closes the screen, because nothing has been shown yet.
			if (resultCode != Activity.RESULT_OK) {
				closeActivity();
				break;
			}

			// The crop app was asked to write to mImageCropUri; the file is loaded at display size
			// first, and a null result falls back to the bitmap returned in the intent.
			tempCrop = BitmapUtil.getRotateBitmap(mContext, mImageCropUri.getPath(), Dimension.displayWidth,
					Dimension.displayHeight);
			if (tempCrop != null) {
				imgPhoto.setImageBitmap(tempCrop);
			} else {
				// Fall back to the bitmap returned in the result and save it to the crop file
				Bundle extras = data != null ? data.getExtras() : null;
				if (null != extras) {
					tempCrop = extras.getParcelable("data");
					imgPhoto.setImageBitmap(tempCrop);
					if (tempCrop != null) {
						try {
							// Writing the returned bitmap to the crop path lets later actions that
							// read mImageCropUri find the file even when the crop app did not
							// write it.
							File fileURI = new File(mImageCropUri.getPath());
							FileOutputStream fileOutput = new FileOutputStream(fileURI);
							tempCrop.compress(Bitmap.CompressFormat.JPEG, 100, fileOutput);
							fileOutput.flush();
							fileOutput.close();
						} catch (IOException e) {
							e.printStackTrace();
							// If the fallback file cannot be written, the screen closes, since
							// later actions would find no file.
							closeActivity();
						}
					}
				}
			}
			break;
		case REQUEST_CODE_CONTACT:
			if (resultCode == RESULT_OK) { // Choose the contact succeed
				// The picked contact's URI is queried for its Contacts._ID, which is then used to
				// find a matching raw contact.
				Uri contactData = data.getData();
				Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
				if (cursor.moveToFirst()) {
					String contactID = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					// The photo row belongs to a raw contact of the picked contact, whose id differs
					// from the contact's. The photo is taken from tempCrop, so it relies on the crop
					// result having set it.
					Cursor raw = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
							ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { contactID }, null);
					if (tempCrop != null && raw.moveToFirst())
						setContactPhoto(getContentResolver(), Bitmap2Bytes(tempCrop), raw.getLong(raw.getColumnIndexOrThrow(ContactsContract.RawContacts._ID)));
					raw.close();
				}
				cursor.close();
			}
			break;
		default:
			break;
		}
	}

	private void findView() {
		// mContext is assigned first because dialogs, toasts and adapters built later all use it.
		mContext = this;
		gestureDetector = new GestureDetector(this);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		imgbtnAddTo = (ImageButton) findViewById(R.id.imgbtnAddTo);
		imgbtnShare = (ImageButton) findViewById(R.id.imgbtnShare);
		imgbtnOption = (ImageButton) findViewById(R.id.imgbtnOption);

		// Creates the cache folder that runRotate and runCrop write into; the writes there assume
		// the folder exists.
		FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
				+ "/Media Drive/.Cache/.picture"));
	}

	private void setListener() {
		llayout_leftback.setOnClickListener(OnClick_Handler);
		imgbtnAddTo.setOnClickListener(OnClick_Handler);
		imgbtnShare.setOnClickListener(OnClick_Handler);
		imgbtnOption.setOnClickListener(OnClick_Handler);
	}

	private void getBoudleData() {
		Intent intent = getIntent();
		// Path, location code and rotation come from the launching intent; the rotation defaults
		// to 0 when absent.
		mPhotoPath = intent.getStringExtra("photo_path");
		mPhotoLocation = intent.getStringExtra("photo_location");
		mPhotoRotate = intent.getIntExtra("photo_rotate", 0);
	}

	private void getCropImage() {
		// Runs off the main thread because getting the source may download a file; results reach
		// the UI only through handler_GetCropImageComplete.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locations "2" and "3" are read from the path directly, others are downloaded first
				if (mPhotoLocation.equals("2") || mPhotoLocation.equals("3")) {
					mImageCaptureUri = Uri.fromFile(new File(mPhotoPath));
				} else {
					// The file reported by BitmapUtil.getDownloadFile after the download call
					// becomes the crop source.
					BitmapUtil.getDownloadBitmap(mPhotoPath, false);
					mImageCaptureUri = Uri.fromFile(BitmapUtil.getDownloadFile());
				}
				// Rotation runs on the same worker thread and may swap mImageCaptureUri to the
				// rotated copy before the crop starts.
				if (mPhotoRotate != 0) {
					runRotate();
				}

				// Removing any pending instance before posting keeps at most one queued; the 0
				// delay just queues it on the main thread.
				handler_GetCropImageComplete.removeCallbacks(getCropImageComplete);
				handler_GetCropImageComplete.postDelayed(getCropImageComplete, 0);
			}
		}).start();
	}

	private Runnable getCropImageComplete = new Runnable() {
		@Override
		public void run() {
			// Closes the progress dialog before the crop chooser or crop app appears.
			removeDialog(SHOW_DIALOG_PROGRESS);
			runCrop();
		}
	};

	private void runRotate() {
		// Uses one fixed file name, so each rotation overwrites the previous rotated copy.
		File fileURI = new File(Environment.getExternalStorageDirectory()
				+ "/Media Drive/.Cache/.picture/c_RotateImage.jpg");

		// Decodes the full-size source; null (an undecodable file) skips both the rotation and the
		// write, leaving the source URI unchanged.
		Bitmap bitmap = BitmapFactory.decodeFile(mImageCaptureUri.getPath());
		if (bitmap != null) {
			Matrix m = new Matrix();
			m.postRotate(mPhotoRotate);
			// Rotates the whole bitmap with filtering; for example, 90 degrees turns a 4000x3000
			// image into 3000x4000.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		if (bitmap != null) {
			try {
				FileOutputStream fOS = new FileOutputStream(fileURI);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOS);
				fOS.flush();
				fOS.close();
				// After a successful write the crop source points at the rotated cache file, not
				// the original path.
				mImageCaptureUri = Uri.fromFile(fileURI);
			} catch (Exception e) {
				// A failed write leaves mImageCaptureUri on the unrotated source, so the crop
				// proceeds with the original.
				e.printStackTrace();
			}
		}
	}

	private void runCrop() {
		final ArrayList<IntentOptionItem> cropOptionItems = new ArrayList<IntentOptionItem>();
		// Lists every activity that answers the crop action for images: none shows a toast and
		// closes the screen, one is launched directly and several are offered in a chooser.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		List<ResolveInfo> rilist = getPackageManager().queryIntentActivities(intent, 0);
		int listSize = rilist.size();
		if (listSize != 0) {
			// The timestamp gives each crop run its own output name, down to the second.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hh_mm_ss", Locale.US);
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File fileURI = new File(SDCardRoot + "/Media Drive/.Cache/.picture/c_CropImage_"
					+ dateFormat.format(new Date()) + ".jpg");
			mImageCropUri = Uri.fromFile(fileURI);
			intent.setData(mImageCaptureUri);
			intent.putExtra("crop", "true");
			// Asks for a 1:1 aspect and 300x300 output, both returned as the "data" extra and
			// written to EXTRA_OUTPUT; onActivityResult reads the file first and uses the extra as
			// a fallback.
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("return-data", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCropUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);

			if (listSize != 1) {
				for (ResolveInfo resInfo : rilist) {
					IntentOptionItem cropItem = new IntentOptionItem();
					cropItem.mTitle = getPackageManager().getApplicationLabel(resInfo.activityInfo.applicationInfo);
					cropItem.mIcon = getPackageManager().getApplicationIcon(resInfo.activityInfo.applicationInfo);
					// Each entry gets its own copy of the intent so that setting its component
					// does not affect the other entries.
					cropItem.mAppIntent = new Intent(intent);
					cropItem.mAppIntent.setComponent(new ComponentName(resInfo.activityInfo.packageName,
							resInfo.activityInfo.name));
					cropOptionItems.add(cropItem);
				}
				IntentOptionAdapter iOptionAdapter = new IntentOptionAdapter(getApplicationContext(), cropOptionItems);
				iOptionAdapter.setTextColor(Color.GRAY);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.photo_crop_screen_choosecropcpp);
				builder.setAdapter(iOptionAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						startActivityForResult(cropOptionItems.get(item).mAppIntent, REQUEST_CODE_CROP_IMAGE);
					}
				});
				// The chooser cannot be dismissed without a choice, so the flow always continues
				// into a crop app from here.
				builder.setCancelable(false);
				AlertDialog cropOptionDialog = builder.create();
				cropOptionDialog.show();
			} else {
				Intent i = new Intent(intent);
				ResolveInfo resInfo = rilist.get(0);
				// With exactly one crop app, its component is set explicitly and the system
				// chooser is skipped.
				i.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
				startActivityForResult(i, REQUEST_CODE_CROP_IMAGE);
			}
		} else {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_crop_screen_cannotfindimagecropapps));
			closeActivity();
		}
	}

	private void closeSubMenu() {
		// Dismisses whichever popups are open; null or hidden popups are ignored, so this can be
		// called at any time.
		if (popupWindowOption != null && popupWindowOption.isShowing()) {
			popupWindowOption.dismiss();
		}

		if (popupWindowShare != null && popupWindowShare.isShowing()) {
			popupWindowShare.dismiss();
		}
	}

	private void setAddToList() {
		// Progress stays up until showAddToMenu or showAddToMenuFail removes it on the main
		// thread.
		showDialog(SHOW_DIALOG_PROGRESS);

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
				UploadAddToUtil.menuInitialize();
				// The crop file is the only item; FileManager.AddTo registers it, and the click
				// handler later sends that registered list to AddToAsyncTask.
				addToList.add(new CopyItem(false, false, mImageCropUri.getPath()));
				FileManager.AddTo(mContext, addToList);

				UploadAddToUtil.checkLocation("2");
				mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, 1);

				// An empty target list posts a toast instead of the dialog, so the add-to dialog
				// never shows with no entries.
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
		@Override
		public void run() {
			removeDialog(SHOW_DIALOG_PROGRESS);
			// The format string is filled with a second resource string before being shown.
			String strTotal = mContext.getString(R.string.upload_no_target);
			ToastMessage.showTost(mContext, getLayoutInflater(),
					String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
		}
	};

	private Runnable showAddToMenu = new Runnable() {
		@Override
		public void run() {
			removeDialog(SHOW_DIALOG_PROGRESS);
			showDialog(SHOW_DIALOG_ADDTO);
		}
	};
	/** Add the cropped photo to the chosen target **/
	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Removing rather than dismissing the dialog makes the next show recreate it with a
			// fresh title and list.
			removeDialog(SHOW_DIALOG_ADDTO);

			// Records the chosen target's folder and its isNimbusFile flag in FileManager before
			// the task runs; the task takes the list built earlier by FileManager.AddTo in
			// setAddToList.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());

			AddToAsyncTask addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			// Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on, execute
			// is serial, so the thread pool executor is named explicitly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private void setShareList() {
		showDialog(SHOW_DIALOG_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Replaces the shared static URI list with the single crop URI; openAPP reads it
				// back when the user picks an app.
				UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
				UploadShareToUtil.mShareToUris.add(mImageCropUri);

				mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);

				handler_ShowShareMenu.removeCallbacks(showShareMenu);
				handler_ShowShareMenu.postDelayed(showShareMenu, 0);
			}
		}).start();
	}

	private Runnable showShareMenu = new Runnable() {
		@Override
		public void run() {
			removeDialog(SHOW_DIALOG_PROGRESS);
			showDialog(SHOW_DIALOG_SHARE);
		}
	};

	/** Share the cropped photo with the chosen app, or copy it when the last "copy" entry is chosen **/
	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(SHOW_DIALOG_SHARE);

			mShareItem = mShareToMenu.get(position);
			// The copy action is recognised only when it is the last entry and its title matches
			// the copy string; any other entry launches an app.
			if (position == (mShareToMenu.size() - 1) && mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyPath();
			} else {
				handler_ShowShareMenu.removeCallbacks(openAPP);
				handler_ShowShareMenu.postDelayed(openAPP, 0);
			}
		}
	};

	private Runnable openAPP = new Runnable() {
		@Override
		public void run() {
			// ACTION_SEND receives the single URI as a stream extra; other actions receive the
			// whole list, which here holds one URI.
			if (mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)) {
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			} else {
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			// Request code 0 makes the return land in the REQUEST_CODE_COPYTO branch, which closes
			// any open popups.
			startActivityForResult(mShareItem.mAppIntent, 0);
		}
	};

	private Runnable copyComplete = new Runnable() {
		@Override
		public void run() {
			removeDialog(SHOW_DIALOG_PROGRESS);
			// The count shown comes from FileManager.getCopyPathSize after the copy has run on the
			// worker thread.
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), FileManager.getCopyPathSize());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};

	private void setCopyPath() {
		showDialog(SHOW_DIALOG_PROGRESS);

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
				// Copies only the cropped file, read from mImageCropUri, so the copy works only
				// once the crop has produced that file.
				copyList.add(new CopyItem(false, false, mImageCropUri.getPath()));

				FileManager.Copy(mContext, copyList, false, 0);
				handler_CopyComplete.removeCallbacks(copyComplete);
				handler_CopyComplete.postDelayed(copyComplete, 0);
			}
		}).start();
	}

	private void showOptionMenu() {
		closeSubMenu();

		View popupView = LayoutInflater.from(mContext).inflate(R.layout.photo_crop_screen_options, null);
		// The popup is 200dp wide; the matching 205dp in the offset below aligns its right edge
		// with the option button.
		popupWindowOption = new PopupWindow(popupView, Dimension.dip2px(mContext, 200), LayoutParams.WRAP_CONTENT);
		textSetAsContact = (TextView) popupView.findViewById(R.id.textSetAsContact);
		textSetAsWallpaper = (TextView) popupView.findViewById(R.id.textSetAsWallpaper);
		textSetAsContact.setOnClickListener(OnClick_Handler);
		// On the two listed device names, the wallpaper entry is greyed out and gets no click
		// listener, so tapping it does nothing.
		if(FileManager.ANDROID_DEVICE.equals("Amazon Kindle File") || FileManager.ANDROID_DEVICE.equals("Amazon Kindle File HD") ){
			textSetAsWallpaper.setTextColor(Color.GRAY);
		}else{
			textSetAsWallpaper.setTextColor(Color.WHITE);
			textSetAsWallpaper.setOnClickListener(OnClick_Handler);
		}
		// Measuring with UNSPECIFIED gives the popup's natural height, which the vertical offset
		// below needs before the popup is shown.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The popup's left edge is placed at the anchor's left minus 205dp plus the button width,
		// which puts its right edge 5dp inside the button's right edge (for a 48dp button the x
		// offset is -157dp). The y offset lifts it by its own height plus 55dp, so it sits above
		// the button.
		popupWindowOption.showAsDropDown(imgbtnOption, -Dimension.dip2px(mContext, 205) + imgbtnOption.getWidth(), -popupView.getMeasuredHeight()
				- Dimension.dip2px(mContext, 55));
	}

	private void setContact() {
		// The picked contact comes back under REQUEST_CODE_CONTACT, where the stored tempCrop
		// bitmap is written as that contact's photo.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CODE_CONTACT);
	}

	private void setWallpaper() {
		final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		// Decoding and resizing run on a worker thread; the toast for each outcome is sent back
		// with runOnUiThread because mContext is this activity.
		if (wallpaperManager != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isSuccess = false;
					Bitmap bitmap = BitmapFactory.decodeFile(mImageCropUri.getPath());
					if (bitmap != null) {
						// The bitmap is fitted to the wallpaper manager's desired minimum size
						// before being set; an undecodable file counts as a failure.
						bitmap = BitmapUtil.getWallpaperBitmap(bitmap, wallpaperManager.getDesiredMinimumWidth(),
								wallpaperManager.getDesiredMinimumHeight());
						try {
							wallpaperManager.setBitmap(bitmap);
							isSuccess = true;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (isSuccess) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_play_screen_finish_setting_up));
							}
						});
					} else {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_play_screen_unable_to_finish_setting_up));
							}
						});
					}
				}
			}).start();
		} else {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.photo_play_screen_unable_to_finish_setting_up));
		}
	}

	private View.OnClickListener OnClick_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_leftback:
				closeActivity();
				break;
			case R.id.imgbtnAddTo:
				setAddToList();
				break;
			case R.id.imgbtnShare:
				setShareList();
				break;
			case R.id.imgbtnOption:
				showOptionMenu();
				break;
			case R.id.textSetAsContact:
				// Highlights the tapped option before the popup closes and the contact picker
				// opens.
				textSetAsContact.setBackgroundColor(0xFF227091);
				closeSubMenu();
				setContact();
				break;
			case R.id.textSetAsWallpaper:
				textSetAsWallpaper.setBackgroundColor(0xFF227091);
				closeSubMenu();
				setWallpaper();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Apptentive is started and stopped together with the activity's visible lifecycle.
		Apptentive.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Apptentive.onStop(this);
	}

	/**
	 * Reports the result of an add-to transfer: a full-space flag shows only the space alert, and
	 * otherwise the message is filled with the added count, the total count and the copied word.
	 * Open popups are closed in both cases.
	 */
	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {
		if (isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		} else {
			Apptentive.engage(this, "transfer_completed");
			String sTitle = "";
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle, sMsg);

			switch (FileManager.getAddToCase()) {
			default:
				break;
			}
		}
		closeSubMenu();
	}
}
