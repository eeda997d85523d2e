/*
 * Runs the app's home screen. It shows four tiles (videos, music, photos, files), each with
 * thumbnails and item counts, taken from the connected drive through NimbusAPI when
 * NimbusAPI.mNimbusConnectFlag is set and from the phone's MediaStore otherwise. onCreate restores
 * preferences, shows a progress dialog and starts worker threads; those threads hand their results
 * back through main-thread Handlers to setIcons, which draws the tiles and removes the progress
 * dialog. The same activity hosts the dialogs that join the drive to a Wi-Fi network and the
 * firmware notice, and it records usage events in a LocalyticsSession. Most shared state is static
 * fields on NimbusAPI, SettingUtil and LocalyticsConstants, read and written from both the main
 * thread and worker threads.
 */
package com.valtalix.scotti;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.enrique.stackblur.StackBlurManager;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.adapter.SettingApDeviceListAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB.SOURCE_TYPE;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.construct.HomeAlbum;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.help.HelpMain;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.photo.PhotoListMain;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.service.AudioService;
import com.valtalix.scotti.service.NimbusEvent;
import com.valtalix.scotti.service.RemoveImageCache;
import com.valtalix.scotti.service.WiFiDetect;
import com.valtalix.scotti.setting.SettingMain;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.SettingUtil;
import com.valtalix.scotti.util.ThumbnailUtil;
import com.valtalix.scotti.video.VideoMain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Instance fields here are touched by the main thread and by the worker threads started below.
 * Only mIcons, mIconsNo and mNo are guarded, each time by synchronizing on mIcons.
 */
public class HomeScreen extends Activity {

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds a dialog the first time
     * its id is shown, and onPrepareDialog runs before every show. removeDialog throws the built
     * instance away, so the next showDialog with that id builds it again from scratch.
     */
    protected static final int DIALOG_OTHER_WIFI = 15;
    protected static final int DIALOG_CONNECT_TO_INTERNET = 11;
    private static final int DIALOG_PROGRESS = 0;
    private static final int DIALOG_NOTIFY = 6;
    private static final int DIALOG_SHARING_FEEDBACK = 9;
    private static final String TAG = HomeScreen.class.getSimpleName();
    /**
     * This name serves twice: as the SharedPreferences file name in restorePreferences and
     * storePreferences, and as the key under which the device name is stored inside that file.
     */
    private static final String PREF_DEVICE_NAME = "PREF_DEVICE_NAME";
    private static final String PREF_PHOTO_SESSION = "PREF_PHOTO_SESSION";
    private static final String PREF_SHOW_FW_UPGRADE = "PREF_SHOW_FW_UPGRADE";
    private static final String PREF_SHOW_SHARE_FEEDBACK = "PREF_SHOW_SHARE_FEEDBACK";
    private static final String PREF_SHARE_FEEDBACK = "PREF_SHARE_FEEDBACK";

    /**
     * Title and body for the notify dialog. createDialog_Notify and prepareDialog_Notify copy
     * these strings into its text views each time it is built or shown.
     */
    private String evtName = "";
    private String evtMessage = "";

    // Localytics Objects
    private LocalyticsSession localyticsSession;

    // Views

    private Context mContext;

    private View v_Top, v_Bottom;
    private LinearLayout lly_Video, lly_Music, lly_Photo, lly_File;
    private TextView txt_Video, txt_Music, txt_Photo, txt_File, txt_VideoContant, txt_MusicContant, txt_PhotoContant;
    private ImageButton imgbtn_Setting, imgbtn_Internet;
    private RelativeLayout rly_Video, rly_Music, rly_Photo, rly_File;
    /**
     * In each tile, the view ending in 1 holds the front thumbnail and the view ending in 2 holds
     * the blurred background that setIcons builds from other thumbnails. getHomeIconSize sets the
     * widths of these views and of the rly_ containers at startup.
     */
    private ImageView img_Video1, img_Video2, img_VideoPlay, img_Music1, img_Music2, img_Photo1, img_Photo2, img_File1,
            img_File2;
    /**
     * Badge for unread Apptentive messages. onResume refreshes it each time the screen comes back.
     */
    private TextView msgBadge;

    /**
     * Thumbnail entries for the tiles, replaced as a whole by an icon-list worker. setIcons reads
     * fixed positions: 0, 2 and 3 for photos, 4 to 7 for music and 8 to 10 for videos. The local
     * list from getHomeThumbnailPath is padded to exactly 11 entries so these positions exist.
     */
    private ArrayList<HomeAlbum> mList = new ArrayList<HomeAlbum>();
    /**
     * Media counts as decimal strings, in the order photos, music, videos. setMediaCount reads
     * position 2 for videos, 1 for music and 0 for photos.
     */
    private ArrayList<String> mSize = new ArrayList<String>();

    /**
     * These Handlers are created while the activity is constructed on the main thread, so anything
     * a worker thread posts to them runs on the main thread, where views may be changed.
     */
    private Handler handler_SetIcons = new Handler();
    private Handler handler_StartNimbusEvent = new Handler();

    /**
     * Prevents a second icon-list worker from starting while one runs. The worker clears it when
     * it finishes, and updateView clears it before each fetch.
     */
    private boolean isUpdateList = false;
    /**
     * References to the icon-list workers are kept so that closeThread can interrupt them on
     * cancel and on destroy.
     */
    private Thread td_getNimbusIconsList = null;
    private Thread td_getMobileIconsList = null;

    /**
     * In-memory bitmap cache keyed by icon path. mIconsNo maps a slot number, as a string, to the
     * path stored in that slot. mNo is the next slot to fill. loadAlbumICON uses them together to
     * replace old entries in slot order once the map is full.
     */
    private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
    private HashMap<String, String> mIconsNo = new HashMap<String, String>();
    private int mNo = 0;

    private Handler handler_getUpgradeinfo = new Handler();
    /**
     * Version numbers parsed by getUpgradeInformationdone. CurrentVersion_int is also written by
     * the setAdminLogin worker thread.
     */
    public int NewVersion_int = 0;
    public int CurrentVersion_int = 0;

    /**
     * Blocks a second launch while a child screen is opening. The goto methods set it and onResume
     * clears it. onPause also reads it: when a child screen was launched, its summary is tagged
     * later in onActivityResult and not in onPause.
     */
    private boolean isClickItem = false;

    /**
     * Assigned by the setInitial worker only when external storage is writable, so it can still be
     * null when icons load or draw. Every use below checks for null first.
     */
    private CThumbnailDBCacheDB mThumbnailCacheDB = null;
    private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
    /**
     * Set by AudioIsPlayingReceiver from broadcasts. onDestroy leaves AudioService running when
     * the last broadcast reported true.
     */
    private boolean IsAudioPlaying = false;

    private StackBlurManager stackBlurManager = new StackBlurManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. findView sets mContext, which everything after it uses, and
        // restorePreferences must run before initialize because initialize reads
        // NimbusAPI.isShowSharingFeedback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main_new);

        Log.w(TAG, "onCreate");

        // Setup Localytics Session
        localyticsSession = new LocalyticsSession(getApplicationContext());
        // The session is opened with the custom dimensions from LocalyticsConstants, and the
        // screen is tagged before anything is uploaded.
        localyticsSession.open(LocalyticsConstants.getCustomDimension());
        localyticsSession.tagScreen("HomeScreen");
        // The customer id is set to the drive's MAC address only when a drive is connected at
        // creation time.
        if (NimbusAPI.mNimbusConnectFlag) {
            localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
        }
        localyticsSession.upload();

        // Must run first: it assigns mContext = this, which the next calls and setContext on
        // DialogAlert and DiscoveryUtil depend on.
        findView();
        setListener();

        DialogAlert.setContext(mContext);
        DiscoveryUtil.setContext(mContext);

        restorePreferences();
        // The progress dialog stays up until setIcons removes it after the tiles are drawn. The
        // user can also cancel it, which interrupts the icon workers.
        showDialog(DIALOG_PROGRESS);
        initialize();
        // Starts the drive event service one second after creation through the main-thread
        // handler. onResume and updateView also start it again.
        handler_StartNimbusEvent.postDelayed(startNimbusEvent, 1000);

        // The local summary runs MediaStore queries. Any exception is swallowed so that an
        // analytics failure cannot stop the activity from starting.
        try {
            tagLocalyticsLocalSummary();
        } catch (Exception e) {

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Engages the Apptentive event each time the window gains focus, which can happen many
        // times in one visit, for example after every dialog closes.
        if (hasFocus) {
            Apptentive.engage(this, "home_screen");
        }
    }

    /**
     * When DiscoveryUtil reports a refresh, the activity hands over to the splash screen and skips
     * receiver registration. unregisterReceiver in onPause removes only a receiver that was
     * registered.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.w(TAG, "onResume\n" + "isRunRefresh : " + DiscoveryUtil.isRunRefresh());

        // gotoSplashScreen starts the splash screen and finishes this activity, but the badge,
        // settings-button and session code after this if/else still runs in that case.
        if (DiscoveryUtil.isRunRefresh()) {
            gotoSplashScreen();

            Log.w(TAG, "Change Wi-Fi & go to Splash Screen");
        }
        else {
            ((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();

            DialogAlert.setContext(mContext);
            DiscoveryUtil.setContext(mContext);

            // The receiver is registered before updateView, and onPause unregisters it.
            registerReceiver();
            updateView();

            // Cleared so the tiles can be clicked again after returning from a child screen.
            isClickItem = false;
        }

        // Show Apptentive Badge
        int msgCount = Apptentive.getUnreadMessageCount(this);
        // A positive count is written into the badge and shown. Zero or less hides it entirely.
        if (msgCount > 0) {
            if (msgBadge != null) {
                msgBadge.setText("" + msgCount);
                msgBadge.setVisibility(View.VISIBLE);
            }
        }
        else
            msgBadge.setVisibility(View.GONE);

        // The settings button is made visible on every resume, even before setIcons has run.
        imgbtn_Setting.setVisibility(View.VISIBLE);

        // Setup Localytics Session
        localyticsSession.open(LocalyticsConstants.getCustomDimension());
        // The reopened session is uploaded at once so that resume data is sent.
        localyticsSession.upload();
    }

    /**
     * Chooses the data source for the tiles. With a drive connected it keeps the event service
     * running and fetches from the drive. Otherwise it stops the event service and reads local
     * media, but only when external storage is writable; if it is not, the tiles keep whatever was
     * last drawn.
     */
    public void updateView() {
        // Clearing the flag here lets the fetch below start even while an earlier worker is still
        // running.
        isUpdateList = false;

        if (NimbusAPI.mNimbusConnectFlag) {
            ((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
            getNimbusIconsList();
        }
        else {
            ((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

            if (FileManager.mExternalStorageWriteable) {
                getMobileIconsList();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly. onDestroy then disconnects the drive and stops the background
        // services.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w(TAG, "onPause");

        ((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();

        // Pairs with registerReceiver in onResume. The null check inside makes a second call do
        // nothing.
        unregisterReceiver();
        // Preferences are written on every pause, so flags changed on this screen survive if the
        // process is killed.
        storePreferences();

        // The session is closed before the tags below. The events are still tagged on the object
        // and uploaded at the end of onPause.
        localyticsSession.close(LocalyticsConstants.getCustomDimension());

        // Storage utilization is tagged on every pause, whether or not a drive is connected. The
        // drive and card parts depend on the drive totals being non-zero.
        tagLocalyticsUtilization();

        // Drive-only analytics. The four media summaries are tagged here only if none was tagged
        // successfully before and no child screen was just launched.
        if (NimbusAPI.mNimbusConnectFlag) {
            tagLocalyticsTimeSpentOnPlayer();
            tagLocalyticsConnectedToInternet();

            // Summaries of a screen launched from here are tagged in onActivityResult.
            if (!isClickItem) {
                // Once a summary has been tagged successfully, its flag stays true for the life of
                // this activity, so onPause does not tag it again. onActivityResult still tags it
                // after each child screen.
                if (!IS_VIDEOS_SUMMARY_TAGGED) {
                    tagLocalyticsVideosSummary();
                }
                if (!IS_MUSIC_SUMMARY_TAGGED) {
                    tagLocalyticsMusicSummary();
                }
                if (!IS_PHOTOS_SUMMARY_TAGGED) {
                    tagLocalyticsPhotosSummary();
                }
                if (!IS_FILES_SUMMARY_TAGGED) {
                    tagLocalyticsFilesSummary();
                }
                // The settings summary has no "tagged" flag, so it is tagged on every qualifying
                // pause. tagLocalyticsSettingsSummary itself skips the event when the time spent
                // is zero.
                tagLocalyticsSettingsSummary();
            }
        }

        // A final upload covers events that the helpers tagged without uploading.
        localyticsSession.upload();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Apptentive Commands
        Apptentive.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Apptentive Commands
        Apptentive.onStop(this);
    }

    @Override
    protected void onDestroy() {

        Log.w(TAG, "onDestroy");

        // Interrupts the icon workers and, when connected, disconnects the drive on a new thread,
        // so the network call does not block destroy.
        setDisconnectNimbus();

        stopService(new Intent(mContext, NimbusEvent.class));
        stopService(new Intent(mContext, WiFiDetect.class));
        stopService(new Intent(mContext, RemoveImageCache.class));

        // The audio service is kept running only when a broadcast last reported playback, so music
        // can continue after this screen is gone.
        if (!IsAudioPlaying) {
            stopService(new Intent(mContext, AudioService.class));
        }

        // Removes the thumbnail cache folder that setInitial created under external storage,
        // including its .picture subfolder.
        if (FileManager.mExternalStorageWriteable) {
            FileManager
                    .deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache"));
        }

        super.onDestroy();
    }

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to match the returning
     * screen to its summary event.
     */
    private int REQUEST_CODE_VIDEOS = 101, REQUEST_CODE_PHOTOS = 102, REQUEST_CODE_MUSIC = 103,
            REQUEST_CODE_FILES = 104, REQUEST_CODE_SETTINGS = 105;
    /**
     * Set to true when the matching summary is tagged successfully. onPause reads them to avoid
     * tagging the same summary again.
     */
    private boolean IS_PHOTOS_SUMMARY_TAGGED = false, IS_MUSIC_SUMMARY_TAGGED = false,
            IS_VIDEOS_SUMMARY_TAGGED = false, IS_FILES_SUMMARY_TAGGED = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each child screen's summary is tagged when that screen returns, whatever its result
        // code. Tagging stops the timer that imgbtn_Handler started when the tile was clicked.
        Log.e(TAG, "onActivityResult requestCode = " + requestCode);

        if (requestCode == REQUEST_CODE_VIDEOS) {
            tagLocalyticsVideosSummary();
        }
        else if (requestCode == REQUEST_CODE_MUSIC) {
            tagLocalyticsMusicSummary();
        }
        else if (requestCode == REQUEST_CODE_PHOTOS) {
            tagLocalyticsPhotosSummary();
        }
        else if (requestCode == REQUEST_CODE_FILES) {
            tagLocalyticsFilesSummary();
        }
        else if (requestCode == REQUEST_CODE_SETTINGS) {
            tagLocalyticsSettingsSummary();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tags the phone's own photo and video counts and total sizes, turned into buckets by
     * LocalyticsConstants. It runs once, from onCreate, inside a try block that discards any
     * exception.
     */
    private void tagLocalyticsLocalSummary() {
        int noOfPhotos = calculateTotalNoOfPhotosLocal();
        int noOfVideos = calculateTotalNoOfVideosLocal();
        long sizePhotos = calculateTotalSizeOfPhotosLocal();

        // A negative sum is turned positive before it is converted to gigabytes.
        if (sizePhotos < 0) {
            sizePhotos *= -1;
        }

        long sizeVideos = calculateTotalSizeOfVideosLocal();

        if (sizeVideos < 0) {
            sizeVideos *= -1;
        }

        // Bytes to gigabytes with 1024-based units. For example, 3221225472 bytes / 1073741824
        // gives 3.0.
        float sizePhotos_GB = sizePhotos / (1024f * 1024f * 1024f);
        float sizeVideos_GB = sizeVideos / (1024f * 1024f * 1024f);

        String noOfPhotos_bucket = LocalyticsConstants.getPhotoOrMusicBucket(noOfPhotos);
        String noOfVideos_bucket = LocalyticsConstants.getVideoBucket(noOfVideos);
        String sizePhotos_bucket = LocalyticsConstants.getTotalSizeBucket(sizePhotos_GB);
        String sizeVideos_bucket = LocalyticsConstants.getTotalSizeBucket(sizeVideos_GB);

        // The event is tagged only when all four bucket helpers return a non-empty string. An
        // empty result from any one of them drops the whole event, raw counts included.
        if (!noOfPhotos_bucket.equals("") && !noOfVideos_bucket.equals("") && !sizePhotos_bucket.equals("")
                && !sizeVideos_bucket.equals("")) {
            Map<String, String> values_local = new HashMap<String, String>();
            values_local.put("# of Photos", noOfPhotos_bucket);
            values_local.put("# of Photos - Raw", noOfPhotos + "");
            values_local.put("# of Videos", noOfVideos_bucket);
            values_local.put("# of Videos - Raw", noOfVideos + "");
            values_local.put("Total Size - Photos(GB)", sizePhotos_bucket);
            values_local.put("Total Size - Videos(GB)", sizeVideos_bucket + "");
            localyticsSession.tagEvent("Media Summary - Local", values_local);
            localyticsSession.upload();
        }
    }

    /**
     * Counts images by asking MediaStore for one column and reading the row count. The rows
     * themselves are not read.
     */
    private int calculateTotalNoOfPhotosLocal() {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.DATA };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        // There is no null check on the returned cursor here, unlike in getHomeThumbnailPath.
        Cursor mCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        int noOfPhotos = mCursor.getCount();
        mCursor.close();

        return noOfPhotos;
    }

    private int calculateTotalNoOfVideosLocal() {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.Media.DATA };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor mCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        int noOfVideos = mCursor.getCount();
        mCursor.close();

        return noOfVideos;
    }

    /**
     * Adds up image sizes in the provider with a sum() projection, so only one row comes back.
     * moveToFirst must come before getLong(0).
     */
    private long calculateTotalSizeOfPhotosLocal() {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { "sum(" + MediaStore.Images.Media.SIZE + ")" };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor mCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        mCursor.moveToFirst();

        long columnSum = mCursor.getLong(0);
        mCursor.close();

        return columnSum;
    }

    /**
     * Same aggregate query as the photo version, run against the video table.
     */
    private long calculateTotalSizeOfVideosLocal() {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { "sum(" + MediaStore.Video.Media.SIZE + ")" };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor mCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        mCursor.moveToFirst();

        long columnSum = mCursor.getLong(0);
        mCursor.close();

        return columnSum;
    }

    /**
     * Sends the drive's internet-connection state stored in
     * LocalyticsConstants.IS_DRIVE_CONNECTED_TO_INTERNET, without checking it.
     */
    private void tagLocalyticsConnectedToInternet() {
        Log.e(TAG, "DRIVE_CONNECTED_TO_INTERNET");
        Log.e(TAG, "IS_DRIVE_CONNECTED_TO_INTERNET = " + LocalyticsConstants.IS_DRIVE_CONNECTED_TO_INTERNET);

        Map<String, String> values = new HashMap<String, String>();
        values.put("Connected", LocalyticsConstants.IS_DRIVE_CONNECTED_TO_INTERNET);
        localyticsSession.tagEvent("Drive Connected to Internet", values);
        localyticsSession.upload();
    }

    /**
     * Stops the settings timer that imgbtn_Handler started. It then tags the whole seconds spent,
     * as a bucket.
     */
    private void tagLocalyticsSettingsSummary() {
        LocalyticsConstants.SETTINGS_SUMMARY_VALUE.stopTimer();

        // Milliseconds to whole seconds by integer division. For example, 65400 ms gives 65.
        int timeSpent = (int) (LocalyticsConstants.SETTINGS_SUMMARY_VALUE.TIME_SPENT / 1000);
        String timeSpentBucket = LocalyticsConstants.getTimeBucket(timeSpent);

        Log.e(TAG, "timeSpentBucket = " + timeSpentBucket);

        // A visit shorter than one second gives 0, and then no event is sent. An upload still
        // happens below.
        if (timeSpent != 0 && !timeSpentBucket.equals("")) {
            Log.e(TAG, "Tagging SETTINGS_SUMMARY");

            Map<String, String> values = new HashMap<String, String>();
            values.put("Time Spent (Seconds)", timeSpentBucket);
            localyticsSession.tagEvent("Settings Summary", values);
        }

        localyticsSession.upload();
    }

    /**
     * Reports total and used space for the drive, its card and the phone. Drive and card figures
     * come from static totals kept in NimbusAPI; phone figures come from StatFs on the data
     * directory.
     */
    private void tagLocalyticsUtilization() {
        long totalMemoryDrive_Bytes = NimbusAPI.mlStorageTotalSize;
        long usedMemoryDrive_Bytes = NimbusAPI.mlStorageTotalSize - NimbusAPI.mlStorageFreeSize;

        float totalMemoryDrive_GB = totalMemoryDrive_Bytes / (1024f * 1024f * 1024f);
        float usedMemoryDrive_GB = usedMemoryDrive_Bytes / (1024f * 1024f * 1024f);

        String totalMemoryDrive_GB_Bucket = LocalyticsConstants.getTotalMemoryBucket(totalMemoryDrive_GB);
        String usedMemoryDrive_GB_Bucket = LocalyticsConstants.getUsedMemoryBucket(usedMemoryDrive_GB);

        // The drive and card events are skipped when the drive total is 0. Both events need all
        // four buckets to be non-empty, so one empty bucket drops both.
        if (totalMemoryDrive_Bytes != 0) {
            long totalMemoryCard_Bytes = NimbusAPI.mlSDCardTotalSize;
            long usedMemoryCard_Bytes = NimbusAPI.mlSDCardTotalSize - NimbusAPI.mlSDCardFreeSize;

            float totalMemoryCard_GB = totalMemoryCard_Bytes / (1024f * 1024f * 1024f);
            float usedMemoryCard_GB = usedMemoryCard_Bytes / (1024f * 1024f * 1024f);

            String totalMemoryCard_GB_Bucket = LocalyticsConstants.getTotalMemoryBucket(totalMemoryCard_GB);
            String usedMemoryCard_GB_Bucket = LocalyticsConstants.getUsedMemoryBucket(usedMemoryCard_GB);

            if (!totalMemoryDrive_GB_Bucket.equals("") && !usedMemoryDrive_GB_Bucket.equals("")
                    && !totalMemoryCard_GB_Bucket.equals("") && !usedMemoryCard_GB_Bucket.equals("")) {
                Map<String, String> values_drive = new HashMap<String, String>();
                values_drive.put("Memory - Total (GB)", totalMemoryDrive_GB_Bucket);
                values_drive.put("Memory - Used (GB)", usedMemoryDrive_GB_Bucket);
                localyticsSession.tagEvent("Remote Utilization - Drive", values_drive);
                localyticsSession.upload();

                Map<String, String> values_card = new HashMap<String, String>();
                values_card.put("Memory - Total (GB)", totalMemoryCard_GB_Bucket);
                values_card.put("Memory - Used (GB)", usedMemoryCard_GB_Bucket);
                localyticsSession.tagEvent("Remote Utilization - Card", values_card);
                localyticsSession.upload();
            }
        }

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long totalMemoryPhone_Bytes;
        long usedMemoryPhone_Bytes;

        // Before API level 18 only the int getters exist, so each one is cast to long before
        // multiplying. This keeps large storage from overflowing int: 4096-byte blocks × 3,000,000
        // blocks = 12,288,000,000 bytes, far above the int maximum.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            totalMemoryPhone_Bytes = (long) stat.getBlockSize() * (long) stat.getBlockCount();
            usedMemoryPhone_Bytes = (long) stat.getBlockSize() * ((long) stat.getBlockCount() - (long) stat.getAvailableBlocks());
        }
        else {
            totalMemoryPhone_Bytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
            usedMemoryPhone_Bytes = stat.getBlockSizeLong() * (stat.getBlockCountLong() - stat.getAvailableBlocksLong());
        }

        // Converted with 1024-based units. For example, 12,288,000,000 bytes is about 11.44.
        float totalMemoryPhone_GB = totalMemoryPhone_Bytes / (1024f * 1024f * 1024f);
        float usedMemoryPhone_GB = usedMemoryPhone_Bytes / (1024f * 1024f * 1024f);

        String totalMemoryPhone_GB_Bucket = LocalyticsConstants.getTotalMemoryBucket(totalMemoryPhone_GB);
        String usedMemoryPhone_GB_Bucket = LocalyticsConstants.getUsedMemoryBucket(usedMemoryPhone_GB);

        if (!totalMemoryPhone_GB_Bucket.equals("") && !usedMemoryPhone_GB_Bucket.equals("")) {
            Log.e(TAG, "totalMemoryPhone =  " + totalMemoryPhone_GB_Bucket);
            Log.e(TAG, "usedMemoryPhone =  " + usedMemoryPhone_GB_Bucket);
            Map<String, String> values_phone = new HashMap<String, String>();
            values_phone.put("Memory - Total (GB)", totalMemoryPhone_GB_Bucket);
            values_phone.put("Memory - Used (GB)", usedMemoryPhone_GB_Bucket);
            localyticsSession.tagEvent("Local Utilization - Phone", values_phone);
            localyticsSession.upload();
        }
    }

    /**
     * Tags how long the video player and photo viewer were used, in whole seconds taken from the
     * millisecond totals kept in LocalyticsConstants. These timers are not stopped here.
     */
    private void tagLocalyticsTimeSpentOnPlayer() {
        int timeSpentOnVideoPlayerRaw = (int) (LocalyticsConstants.TIME_SPENT_ON_VIDEO_PLAYER_VALUE.TIME_SPENT / 1000);
        int timeSpentOnPhotoViewerRaw = (int) (LocalyticsConstants.TIME_SPENT_ON_PHOTO_VIEWER_VALUE.TIME_SPENT / 1000);

        String timeSpentOnVideoPlayer = LocalyticsConstants.getTimeBucket(timeSpentOnVideoPlayerRaw);
        String timeSpentOnPhotoViewer = LocalyticsConstants.getTimeBucket(timeSpentOnPhotoViewerRaw);

        Log.e(TAG, "timeSpentOnVideoPlayerRaw = " + timeSpentOnVideoPlayerRaw);
        Log.e(TAG, "timeSpentOnPhotoViewerRaw = " + timeSpentOnPhotoViewerRaw);
        Log.e(TAG, "timeSpentOnVideoPlayer = " + timeSpentOnVideoPlayer);
        Log.e(TAG, "timeSpentOnPhotoViewer = " + timeSpentOnPhotoViewer);

        // Each player is tagged on its own. Zero seconds, or no bucket for the value, skips only
        // that player's event.
        if (timeSpentOnVideoPlayerRaw != 0 && !timeSpentOnVideoPlayer.equals("")) {
            Log.e(TAG, "Tagging TIME_SPENT_ON_VIDEO_PLAYER");

            Map<String, String> values = new HashMap<String, String>();
            values.put("Time Spent (Seconds)", timeSpentOnVideoPlayer);
            values.put("Time Spent (Seconds) - Raw", timeSpentOnVideoPlayerRaw + "");
            localyticsSession.tagEvent("Time spent on Video Player Per Session", values);
        }

        if (timeSpentOnPhotoViewerRaw != 0 && !timeSpentOnPhotoViewer.equals("")) {
            Log.e(TAG, "Tagging TIME_SPENT_ON_PHOTO_VIEWER");

            Map<String, String> values = new HashMap<String, String>();
            values.put("Time Spent (Seconds)", timeSpentOnPhotoViewer);
            values.put("Time Spent (Seconds) - Raw", timeSpentOnPhotoViewerRaw + "");
            localyticsSession.tagEvent("Time spent on Photo Viewer Per Session", values);
        }

        // A single upload sends whichever of the two events was tagged.
        localyticsSession.upload();
    }

    /**
     * Stops the videos timer first, so TIME_SPENT covers the time up to now. It then tags
     * available and played counts and the time, each both as a bucket and as the raw number.
     */
    private void tagLocalyticsVideosSummary() {
        LocalyticsConstants.VIDEOS_SUMMARY_VALUE.stopTimer();

        int timeSpentRaw = (int) (LocalyticsConstants.VIDEOS_SUMMARY_VALUE.TIME_SPENT / 1000);
        int noOfVideosAvailableRaw = LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_AVAILABLE_RAW;
        int noOfVideosPlayedRaw = LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_PLAYED_RAW;

        String timeSpent = LocalyticsConstants.getTimeBucket(timeSpentRaw);
        String noOfVideosAvailable = LocalyticsConstants.getVideoBucket(noOfVideosAvailableRaw);
        String noOfVideosPlayed = LocalyticsConstants.getVideoBucket(noOfVideosPlayedRaw);

        Log.e(TAG, "timeSpentRaw = " + timeSpentRaw);
        Log.e(TAG, "noOfVideosAvailableRaw = " + noOfVideosAvailableRaw);
        Log.e(TAG, "noOfVideosPlayedRaw = " + noOfVideosPlayedRaw);

        Log.e(TAG, "timeSpent = " + timeSpent);
        Log.e(TAG, "noOfVideosAvailable = " + noOfVideosAvailable);
        Log.e(TAG, "noOfVideosPlayed = " + noOfVideosPlayed);

        // Unlike the settings summary, zero seconds is not excluded here; only an empty bucket
        // prevents the event.
        if (!noOfVideosAvailable.equals("") && !noOfVideosPlayed.equals("") && !timeSpent.equals("")) {
            Log.e(TAG, "Tagging VIDEOS_SUMMARY_DRIVE");

            Map<String, String> values = new HashMap<String, String>();
            values.put("# of Videos - Available", noOfVideosAvailable);
            values.put("# of Videos - Available - Raw", noOfVideosAvailableRaw + "");
            values.put("# of Videos - Played", noOfVideosPlayed);
            values.put("# of Videos - Played - Raw", noOfVideosPlayedRaw + "");
            values.put("Time Spent (Seconds)", timeSpent);
            values.put("Time Spent (Seconds) - Raw", timeSpentRaw + "");
            localyticsSession.tagEvent("Videos Summary - Drive", values);
            localyticsSession.upload();

            // Recorded only on success, so onPause will try again later if this attempt was
            // skipped.
            IS_VIDEOS_SUMMARY_TAGGED = true;
        }
        else {
            Log.e(TAG, "Not Tagging VIDEOS_SUMMARY_DRIVE because of error");
        }
    }

    /**
     * Music summary. The available count uses the photo/music bucket helper, while the played
     * count uses the video bucket helper.
     */
    private void tagLocalyticsMusicSummary() {
        LocalyticsConstants.MUSIC_SUMMARY_VALUE.stopTimer();

        int timeSpentRaw = (int) (LocalyticsConstants.MUSIC_SUMMARY_VALUE.TIME_SPENT / 1000);
        int noOfMusicAvailableRaw = LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_AVAILABLE_RAW;
        int noOfMusicPlayedRaw = LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_PLAYED_RAW;

        String timeSpent = LocalyticsConstants.getTimeBucket(timeSpentRaw);
        String noOfMusicAvailable = LocalyticsConstants.getPhotoOrMusicBucket(noOfMusicAvailableRaw);
        String noOfMusicPlayed = LocalyticsConstants.getVideoBucket(noOfMusicPlayedRaw);

        Log.e(TAG, "timeSpentRaw = " + timeSpentRaw);
        Log.e(TAG, "noOfMusicAvailableRaw = " + noOfMusicAvailableRaw);
        Log.e(TAG, "noOfMusicPlayedRaw = " + noOfMusicPlayedRaw);

        Log.e(TAG, "timeSpent = " + timeSpent);
        Log.e(TAG, "noOfMusicAvailable = " + noOfMusicAvailable);
        Log.e(TAG, "noOfMusicPlayed = " + noOfMusicPlayed);

        if (!noOfMusicAvailable.equals("") && !noOfMusicPlayed.equals("") && !timeSpent.equals("")) {
            Log.e(TAG, "Tagging MUSIC_SUMMARY_DRIVE");

            Map<String, String> values = new HashMap<String, String>();
            values.put("# of Music - Available", noOfMusicAvailable);
            values.put("# of Music - Available - Raw", noOfMusicAvailableRaw + "");
            values.put("# of Music - Played", noOfMusicPlayed);
            values.put("# of Music - Played - Raw", noOfMusicPlayedRaw + "");
            values.put("Time Spent (Seconds)", timeSpent);
            values.put("Time Spent (Seconds) - Raw", timeSpentRaw + "");
            localyticsSession.tagEvent("Music Summary - Drive", values);
            localyticsSession.upload();

            // A successful tag stops onPause from sending this summary again.
            IS_MUSIC_SUMMARY_TAGGED = true;
        }
        else {
            Log.e(TAG, "Not Tagging VIDEOS_SUMMARY_DRIVE because of error");
        }
    }

    /**
     * Photos summary. The available count is bucketed with the photo/music helper, and the viewed
     * count with the video helper.
     */
    private void tagLocalyticsPhotosSummary() {
        LocalyticsConstants.PHOTOS_SUMMARY_VALUE.stopTimer();

        int timeSpentRaw = (int) (LocalyticsConstants.PHOTOS_SUMMARY_VALUE.TIME_SPENT / 1000);
        int noOfPhotosAvailableRaw = LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_AVAILABLE_RAW;
        int noOfPhotosViewedRaw = LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_VIEWED_RAW;

        String timeSpent = LocalyticsConstants.getTimeBucket(timeSpentRaw);
        String noOfPhotosAvailable = LocalyticsConstants.getPhotoOrMusicBucket(noOfPhotosAvailableRaw);
        String noOfPhotosViewed = LocalyticsConstants.getVideoBucket(noOfPhotosViewedRaw);

        Log.e(TAG, "timeSpentRaw = " + timeSpentRaw);
        Log.e(TAG, "noOfPhotosAvailableRaw = " + noOfPhotosAvailableRaw);
        Log.e(TAG, "noOfPhotosViewedRaw = " + noOfPhotosViewedRaw);

        Log.e(TAG, "timeSpent = " + timeSpent);
        Log.e(TAG, "noOfPhotosAvailable = " + noOfPhotosAvailable);
        Log.e(TAG, "noOfPhotosViewed = " + noOfPhotosViewed);

        if (!noOfPhotosAvailable.equals("") && !noOfPhotosViewed.equals("") && !timeSpent.equals("")) {
            Log.e(TAG, "Tagging PHOTOS_SUMMARY_DRIVE");

            Map<String, String> values = new HashMap<String, String>();
            values.put("# of Photos - Available", noOfPhotosAvailable);
            values.put("# of Photos - Available - Raw", noOfPhotosAvailableRaw + "");
            values.put("# of Photos - Viewed", noOfPhotosViewed);
            values.put("# of Photos - Viewed - Raw", noOfPhotosViewedRaw + "");
            values.put("Time Spent (Seconds)", timeSpent);
            values.put("Time Spent (Seconds) - Raw", timeSpentRaw + "");
            localyticsSession.tagEvent("Photos Summary - Drive", values);
            localyticsSession.upload();

            // Set only after a successful tag, which onPause checks.
            IS_PHOTOS_SUMMARY_TAGGED = true;
        }
        else {
            Log.e(TAG, "Not Tagging PHOTOS_SUMMARY_DRIVE because of error");
        }
    }

    /**
     * The files summary has no "available" count. It tags the files viewed and the time spent.
     */
    private void tagLocalyticsFilesSummary() {
        LocalyticsConstants.FILES_SUMMARY_VALUE.stopTimer();

        int timeSpentRaw = (int) (LocalyticsConstants.FILES_SUMMARY_VALUE.TIME_SPENT / 1000);
        int noOfFilesViewedRaw = LocalyticsConstants.FILES_SUMMARY_VALUE.NO_OF_FILES_VIEWED_RAW;

        String timeSpent = LocalyticsConstants.getTimeBucket(timeSpentRaw);
        String noOfFilesViewed = LocalyticsConstants.getVideoBucket(noOfFilesViewedRaw);

        Log.e(TAG, "timeSpentRaw = " + timeSpentRaw);
        Log.e(TAG, "noOfFilesViewedRaw = " + noOfFilesViewedRaw);

        Log.e(TAG, "timeSpent = " + timeSpent);
        Log.e(TAG, "noOfFilesViewed = " + noOfFilesViewed);

        if (!noOfFilesViewed.equals("") && !timeSpent.equals("")) {
            Log.e(TAG, "Tagging FILES_SUMMARY_DRIVE");

            Map<String, String> values = new HashMap<String, String>();
            values.put("# of Files - Viewed", noOfFilesViewed);
            values.put("# of Files - Viewed - Raw", noOfFilesViewedRaw + "");
            values.put("Time Spent (Seconds)", timeSpent);
            values.put("Time Spent (Seconds) - Raw", timeSpentRaw + "");
            localyticsSession.tagEvent("Files Summary - Drive", values);
            localyticsSession.upload();

            // Marks the files summary as sent for onPause.
            IS_FILES_SUMMARY_TAGGED = true;
        }
        else {
            Log.e(TAG, "Not Tagging FILES_SUMMARY_DRIVE because of error");
        }
    }

    /**
     * Starts the splash screen and finishes this activity. overridePendingTransition comes after
     * both calls so the zoom animation applies to this switch.
     */
    private void gotoSplashScreen() {
        Intent intent = new Intent();
        intent.setClass(mContext, SplashScreen.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    /**
     * A new receiver object is made on every call, for the "AudioIsPlaying" action. Registration
     * errors are caught and logged, so onResume carries on.
     */
    private void registerReceiver() {
        mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("AudioIsPlaying");

        try {
            mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
        }
        catch (Exception e) {
            Log.e(TAG, "Are you missing a call to unregisterReceiver()");
        }
    }

    /**
     * After unregistering, the field is set to null, so a second call without a new
     * registerReceiver does nothing.
     */
    private void unregisterReceiver() {
        if (mReceiverAudioIsPlaying != null) {
            mContext.unregisterReceiver(mReceiverAudioIsPlaying);
            mReceiverAudioIsPlaying = null;
        }
    }

    /**
     * Interrupts the icon workers first. Then, only if a drive is connected, the disconnect runs
     * on its own thread so the network call stays off the main thread.
     */
    private void setDisconnectNimbus() {
        closeThread();

        if (NimbusAPI.mNimbusConnectFlag) {
            new Thread(new Runnable() {
                public void run() {
                    NimbusAPI.disconnectNimbus(mContext);
                }
            }).start();
        }
    }

    /**
     * interrupt() only sets each thread's interrupt flag. A worker stops early only if the code it
     * is running checks that flag.
     */
    private void closeThread() {
        if (td_getNimbusIconsList != null) {
            td_getNimbusIconsList.interrupt();
        }

        if (td_getMobileIconsList != null) {
            td_getMobileIconsList.interrupt();
        }
    }

    /**
     * Reads the persisted flags back into static fields. The defaults mean a fresh install shows
     * the firmware notice and the sharing-feedback question, and starts with admin login and
     * sharing turned off.
     */
    private void restorePreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences(PREF_DEVICE_NAME, 0);
        NimbusAPI.mPhotoSessionFlag = settings.getBoolean(PREF_PHOTO_SESSION, false);

        SettingUtil.nowDeviceName = settings.getString(PREF_DEVICE_NAME, "");

        NimbusAPI.mNimbusAdminLoginFlag = settings.getBoolean(SettingUtil.PREF_LOGIN_STATUS, false);
        SettingUtil.realPW = settings.getString(SettingUtil.PREF_REAL_PW, "");
        NimbusAPI.isShowNewFW = settings.getBoolean(PREF_SHOW_FW_UPGRADE, true);

        NimbusAPI.isShowSharingFeedback = settings.getBoolean(PREF_SHOW_SHARE_FEEDBACK, true);
        NimbusAPI.isSharingFeedback = settings.getBoolean(PREF_SHARE_FEEDBACK, false);

        // With no saved name, the device model from Build.MODEL is used as the device name.
        if (SettingUtil.nowDeviceName.equals("")) {
            SettingUtil.nowDeviceName = Build.MODEL;
        }
    }

    /**
     * Writes, key for key, the same values restorePreferences reads. commit() writes synchronously
     * before onPause continues.
     */
    private void storePreferences() {
        SharedPreferences settings = getSharedPreferences(PREF_DEVICE_NAME, 0);
        settings.edit().putBoolean(PREF_PHOTO_SESSION, NimbusAPI.mPhotoSessionFlag)
                .putString(PREF_DEVICE_NAME, SettingUtil.nowDeviceName)
                .putBoolean(SettingUtil.PREF_LOGIN_STATUS, NimbusAPI.mNimbusAdminLoginFlag)
                .putString(SettingUtil.PREF_REAL_PW, SettingUtil.realPW).putBoolean(PREF_SHOW_FW_UPGRADE, NimbusAPI.isShowNewFW)
                .putBoolean(PREF_SHOW_SHARE_FEEDBACK, NimbusAPI.isShowSharingFeedback)
                .putBoolean(PREF_SHARE_FEEDBACK, NimbusAPI.isSharingFeedback).commit();
    }

    // Dialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of an already built dialog, so the notify and connect dialogs are
        // refilled with the current values each time.
        switch (id) {
        case DIALOG_NOTIFY:
            prepareDialog_Notify();
            break;
        case DIALOG_CONNECT_TO_INTERNET:
            prepareDialog_ConnectToInternet();
            break;
        case DIALOG_OTHER_WIFI:

            // The other-Wi-Fi prepare step runs only while admin login is active.
            if (NimbusAPI.mNimbusAdminLoginFlag) {
                prepareDialog_OtherWiFi();
            }

            break;

        default:
            break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds a dialog the first time its id is shown, or again after removeDialog. Unknown ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_PROGRESS:
            dialog = createDialog_Progress();
            break;
        case DIALOG_NOTIFY:
            dialog = createDialog_Notify();
            break;
        case DIALOG_SHARING_FEEDBACK:
            dialog = createDialog_SharingFeedback();
            break;
        case DIALOG_CONNECT_TO_INTERNET:
            dialog = createDialog_ConnectToInternet();
            break;
        case DIALOG_OTHER_WIFI:
            dialog = createDialog_OtherWiFi();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Views of the notify and sharing-feedback dialogs. txt_OK is shared: it points to the OK
     * button of whichever of these two dialogs was built last.
     */
    private TextView txt_Name, txt_Message;
    private TextView txt_OK, txt_Cancel;

    /**
     * Cancelling the progress dialog, for example with the back key, interrupts the icon-list
     * workers.
     */
    private DialogInterface.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            closeThread();
        }
    };

    /**
     * Progress dialog with the app's dialog style. Its cancel listener ties it to closeThread.
     */
    private Dialog createDialog_Progress() {
        Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
        dialogProgress.setContentView(R.layout.progress_dialog);
        dialogProgress.setOnCancelListener(dialog_cancelListener);

        return dialogProgress;
    }

    /**
     * The listener goes on txt_OK right after it is found, before the other dialog can reassign
     * the shared field.
     */
    private Dialog createDialog_Notify() {
        Dialog dialogNotify = new Dialog(mContext, R.style.dialog);
        dialogNotify.setContentView(R.layout.notify_dialog);

        txt_Name = (TextView) dialogNotify.findViewById(R.id.txt_Name);
        txt_Message = (TextView) dialogNotify.findViewById(R.id.txt_Message);
        txt_OK = (TextView) dialogNotify.findViewById(R.id.txt_OK);
        txt_OK.setOnClickListener(dialogNotifyTXT_clickHandler);

        txt_Name.setText(evtName);
        txt_Message.setText(evtMessage);

        return dialogNotify;
    }

    /**
     * Refills the text on every show, because onCreateDialog does not run again for a dialog that
     * is still built.
     */
    private void prepareDialog_Notify() {
        txt_Name.setText(evtName);
        txt_Message.setText(evtMessage);
    }

    /**
     * Yes/no dialog for sharing feedback. Both buttons use one listener that tells them apart by
     * view id.
     */
    private Dialog createDialog_SharingFeedback() {
        Dialog dialogSharingFeedback = new Dialog(mContext, R.style.dialog);
        dialogSharingFeedback.setContentView(R.layout.sharing_feedback_dialog);

        txt_Cancel = (TextView) dialogSharingFeedback.findViewById(R.id.txt_Cancel);
        txt_OK = (TextView) dialogSharingFeedback.findViewById(R.id.txt_OK);

        txt_Cancel.setOnClickListener(dialogSharingFeedbackTXT_clickHandler);
        txt_OK.setOnClickListener(dialogSharingFeedbackTXT_clickHandler);

        return dialogSharingFeedback;
    }

    /**
     * flag_connect_to_internet is true while the connect dialog exists; each path that removes the
     * dialog clears it. chkShowPWFlag is the show-password state shared by both Wi-Fi dialogs, and
     * each dialog's create method resets it.
     */
    private boolean flag_connect_to_internet = false;
    private boolean chkShowPWFlag = false;

    /**
     * Back or an outside touch closes the connect dialog. Clearing flag_aplist stops the
     * background access-point refresh at its next check.
     */
    private DialogInterface.OnCancelListener dialogConnectToInternetBTN_cancelHandler = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            flag_aplist = false;
            removeDialog(DIALOG_CONNECT_TO_INTERNET);
            flag_connect_to_internet = false;

            tagAction(actionSpentTime(false));
        }
    };

    private View.OnClickListener dialogConnectToInternetBTN_clickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            // Cancel clears the refresh flag and removes the dialog, so the next open builds it
            // again.
            case R.id.txtCancel:
                txtCancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                flag_aplist = false;
                removeDialog(DIALOG_CONNECT_TO_INTERNET);
                flag_connect_to_internet = false;

                tagAction(actionSpentTime(false));
                break;
            // The action is chosen from the security label and the SSID shown. The network that is
            // currently connected gets a disconnect. A network whose "was connected" text is
            // visible gets a reconnect without a password. Any other network gets a new connect.
            case R.id.txtConnect:
                txtConnect.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                if (text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("none")) {
                    if (text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID)
                            && NimbusAPI.current_Status.equals("connected")) {
                        doDisConnect(mContext, "", "", "");
                    }
                    else if (textWasconnected.getVisibility() == View.VISIBLE) {
                        doReConnect(mContext, text_ApList_SSID.getText().toString());
                    }
                    else {
                        doConnect(mContext, text_ApList_SSID.getText().toString(), text_ApList_Security.getText()
                                .toString(), "");
                    }
                }
                else if (text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("wpa")) {
                    if (text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID)
                            && NimbusAPI.current_Status.equals("connected")) {
                        doDisConnect(mContext, "", "", "");
                    }
                    else if (textWasconnected.getVisibility() == View.VISIBLE) {
                        doReConnect(mContext, text_ApList_SSID.getText().toString());
                    }
                    else if (editPassword.getText().toString().length() >= 8) {
                        doConnect(mContext, text_ApList_SSID.getText().toString(), text_ApList_Security.getText()
                                .toString(), editPassword.getText().toString());
                    }
                    else {
                        ToastMessage.showTost(mContext, getLayoutInflater(),
                                getString(R.string.setting_connecttointernetlogin_fail_wpa));

                        txtConnect.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                else if (text_ApList_Security.getText().toString().toLowerCase(Locale.US).equals("wep")) {
                    if (text_ApList_SSID.getText().toString().equals(NimbusAPI.current_SSID)
                            && NimbusAPI.current_Status.equals("connected")) {
                        doDisConnect(mContext, "", "", "");
                    }
                    else if (textWasconnected.getVisibility() == View.VISIBLE) {
                        doReConnect(mContext, text_ApList_SSID.getText().toString());
                    }
                    else if (editPassword.getText().toString().length() == 5 || editPassword.getText().toString().length() == 13) {
                        doConnect(mContext, text_ApList_SSID.getText().toString(), text_ApList_Security.getText()
                                .toString(), editPassword.getText().toString());
                    }
                    else {
                        ToastMessage.showTost(mContext, getLayoutInflater(),
                                getString(R.string.setting_connecttointernetlogin_fail_wep));

                        txtConnect.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                else {
                    // A security label that is none of none, wpa or wep gets the generic failure
                    // toast.
                    ToastMessage.showTost(mContext, getLayoutInflater(),
                            getString(R.string.setting_connecttointernetlogin_fail_none));
                }

                // Whatever branch ran, the access-point refresh loop is stopped.
                flag_aplist = false;
                break;
            // Toggles the password field between masked (PasswordTransformationMethod) and plain
            // text (HideReturnsTransformationMethod), and swaps the checkbox image to match.
            case R.id.llShowChangePassword:
                if (chkShowPWFlag) {
                    chkShowPWFlag = false;
                    chkShowConnectToInternetPW.setImageResource(R.drawable.sandisk_checkbox_normal);
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else {
                    chkShowPWFlag = true;
                    chkShowConnectToInternetPW.setImageResource(R.drawable.sandisk_checkbox_checked);
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            // Tapping the SSID row fetches the list, opens the popup and starts the repeating
            // background refresh. flag_aplist must be true before getApListBackGround runs, or the
            // loop stops at once.
            case R.id.llayout_ApList_SSID:

                getApList();
                showApList();
                flag_aplist = true;
                getApListBackGround();

                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs on the main thread after setDisconnectAp returns. Whatever the outcome, the connect and
     * progress dialogs are removed and flag_connect_to_internet is cleared.
     */
    private Runnable doDisConnectdone = new Runnable() {
        public void run() {
            if (NimbusAPI.isConnect) {
                ToastMessage.showTost(mContext, getLayoutInflater(),
                        getString(R.string.setting_dialog_connecttointernet_disconnect_tip));

                removeDialog(DIALOG_CONNECT_TO_INTERNET);

                // The stored SSID is cleared only when NimbusAPI.isConnect is true after the call.
                // The label is then emptied too.
                NimbusAPI.current_SSID = "";
                text_ApList_SSID.setText(NimbusAPI.current_SSID);
            }

            // Removal is repeated here so the dialog closes on every outcome.
            removeDialog(DIALOG_CONNECT_TO_INTERNET);
            flag_connect_to_internet = false;
            removeDialog(DIALOG_PROGRESS);

            // Hands the whole seconds since the start mark set in runConnectInternet to tagAction.
            tagAction(actionSpentTime(false));
        }
    };

    /**
     * Runs on the main thread after setReconnectAp returns. On success the admin token and login
     * flag are cleared, so admin login has to be done again.
     */
    private Runnable doReConnectdone = new Runnable() {
        public void run() {
            if (NimbusAPI.isReconnect) {
                removeDialog(DIALOG_CONNECT_TO_INTERNET);

                NimbusAPI.mNimbusAdminToken = "";
                NimbusAPI.mNimbusAdminLoginFlag = false;
                flag_connect_to_internet = false;

                DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
            }
            else {
                ToastMessage.showTost(mContext, getLayoutInflater(),
                        getString(R.string.setting_connecttointernetlogin_fail_none));

                // On failure the connect button's highlight is reset, so it looks clickable again.
                txtConnect.setBackgroundColor(Color.TRANSPARENT);
            }

            // Repeats the cleanup so both the connect dialog and the progress dialog close
            // whatever the outcome.
            removeDialog(DIALOG_CONNECT_TO_INTERNET);
            flag_connect_to_internet = false;
            removeDialog(DIALOG_PROGRESS);

            tagAction(actionSpentTime(false));
        }
    };

    /**
     * Runs on the main thread after setConnectAp returns. On success it clears admin login state
     * like the reconnect path; in every case it closes the connect and progress dialogs.
     */
    private Runnable doConnectdone = new Runnable() {
        public void run() {
            if (NimbusAPI.isConnect) {
                NimbusAPI.mNimbusAdminToken = "";
                NimbusAPI.mNimbusAdminLoginFlag = false;

                DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
            }
            else {
                ToastMessage.showTost(mContext, getLayoutInflater(),
                        getString(R.string.setting_connecttointernetlogin_fail_none));

                txtConnect.setBackgroundColor(Color.TRANSPARENT);
            }

            removeDialog(DIALOG_CONNECT_TO_INTERNET);
            flag_connect_to_internet = false;
            removeDialog(DIALOG_PROGRESS);

            tagAction(actionSpentTime(false));
        }
    };

    /**
     * While true, getApListBackGround keeps refetching. Cancel, connect, picking a list item, the
     * back key and a closed popup all set it to false.
     */
    private boolean flag_aplist = false;

    /**
     * Fills the connect dialog from the drive's current network. The raw security values
     * "wep"/"wep2" and "wpa"/"wpa2" are matched without regard to case and replaced by label
     * strings. Any other value is shown as it is, and the visibility of the other views is left
     * unchanged.
     */
    private void prepareDialog_ConnectToInternet() {
        text_ApList_SSID.setText(NimbusAPI.current_SSID);
        text_ApList_Security.setText(NimbusAPI.current_Security);

        if (NimbusAPI.current_Security.toLowerCase(Locale.US).equals("wep")
                || NimbusAPI.current_Security.toLowerCase(Locale.US).equals("wep2")) {
            text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wep);

            // When the current network is connected, the button reads "disconnect" and the
            // password views are hidden. Otherwise the password entry is shown.
            if (NimbusAPI.current_Status.equals("connected")) {
                txtConnect.setText(R.string.setting_dialog_connecttointernet_disconnect);
                textWasconnected.setVisibility(View.VISIBLE);
                txtpassword.setVisibility(View.GONE);
                editPassword.setVisibility(View.GONE);
                llShowChangePassword.setVisibility(View.GONE);
            }
            else {
                txtConnect.setText(R.string.setting_dialog_connecttointernet_connect);
                textWasconnected.setVisibility(View.GONE);
                txtpassword.setVisibility(View.VISIBLE);
                editPassword.setVisibility(View.VISIBLE);
                llShowChangePassword.setVisibility(View.VISIBLE);
            }

        }
        else if (NimbusAPI.current_Security.toLowerCase(Locale.US).equals("wpa")
                || NimbusAPI.current_Security.toLowerCase(Locale.US).equals("wpa2")) {
            text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wpa);

            if (NimbusAPI.current_Status.equals("connected")) {
                txtConnect.setText(R.string.setting_dialog_connecttointernet_disconnect);
                textWasconnected.setVisibility(View.VISIBLE);
                txtpassword.setVisibility(View.GONE);
                editPassword.setVisibility(View.GONE);
                llShowChangePassword.setVisibility(View.GONE);
            }
            else {
                txtConnect.setText(R.string.setting_dialog_connecttointernet_connect);
                textWasconnected.setVisibility(View.GONE);
                txtpassword.setVisibility(View.VISIBLE);
                editPassword.setVisibility(View.VISIBLE);
                llShowChangePassword.setVisibility(View.VISIBLE);
            }

        }
        else if (NimbusAPI.current_Security.toLowerCase(Locale.US).equals("none")) {
            // An open network never shows password views. Only the button text and the "was
            // connected" text depend on the status.
            text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_none);

            txtpassword.setVisibility(View.GONE);
            editPassword.setVisibility(View.GONE);
            llShowChangePassword.setVisibility(View.GONE);

            if (NimbusAPI.current_Status.equals("connected")) {
                txtConnect.setText(R.string.setting_dialog_connecttointernet_disconnect);
                textWasconnected.setVisibility(View.VISIBLE);
            }
            else {
                txtConnect.setText(R.string.setting_dialog_connecttointernet_connect);
                textWasconnected.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows progress, then calls the drive on a worker thread. removeCallbacks drops a completion
     * still queued from an earlier call, so doDisConnectdone runs only once for this call. A delay
     * of 0 makes postDelayed behave like post.
     */
    private void doDisConnect(Context context, final String ssid, final String security, final String password) {
        showDialog(DIALOG_PROGRESS);

        new Thread(new Runnable() {
            public void run() {
                NimbusAPI.setDisconnectAp(context, ssid, security, password);

                handler_doConnect.removeCallbacks(doDisConnectdone);
                handler_doConnect.postDelayed(doDisConnectdone, 0);
            };
        }).start();
    }

    /**
     * Asks the drive to rejoin a known network by SSID alone. The result is read in
     * doReConnectdone on the main thread.
     */
    private void doReConnect(Context context, final String ssid) {
        showDialog(DIALOG_PROGRESS);

        new Thread(new Runnable() {
            public void run() {
                NimbusAPI.setReconnectAp(context, ssid);

                handler_doConnect.removeCallbacks(doReConnectdone);
                handler_doConnect.postDelayed(doReConnectdone, 0);
            };
        }).start();
    }

    /**
     * Main-thread handler used by all the Wi-Fi completion runnables.
     */
    private Handler handler_doConnect = new Handler();

    /**
     * The password is passed through exactly as typed. The length checks are done by the click
     * handler before this call.
     */
    private void doConnect(Context context, final String ssid, final String security, final String password) {
        showDialog(DIALOG_PROGRESS);

        new Thread(new Runnable() {
            public void run() {
                NimbusAPI.setConnectAp(context, ssid, security, password);

                handler_doConnect.removeCallbacks(doConnectdone);
                handler_doConnect.postDelayed(doConnectdone, 0);
            };
        }).start();
    }

    private EditText editPassword, edit_otherwifi_name, edit_otherwifi_password;
    private TextView txtConnect, txtCancel, txtpassword, textWasconnected, textWep_other, textNone_other, textWpa_other,
            text_otherwifi_password, text_otherwifi_join, text_otherwifi_cancel, text_otherwifi_securityselect;
    private LinearLayout llayout_adminpw, llShowChangePassword, llShowOtherwifiPassword, llayout_ApList_SSID,
            llayout_otherwifi_select_security;
    private ImageView chkShowConnectToInternetPW, chkItem;

    /**
     * Builds the connect dialog and stores its views in fields that
     * prepareDialog_ConnectToInternet and the list handlers later update. It is cancelable, so
     * back fires dialogConnectToInternetBTN_cancelHandler. It marks the dialog as present and
     * resets show-password to off.
     */
    private Dialog createDialog_ConnectToInternet() {
        Dialog dialogConnectToInternet = new Dialog(mContext, R.style.dialog);
        dialogConnectToInternet.setContentView(R.layout.setting_dialog_connecttointernet);

        llayout_adminpw = (LinearLayout) dialogConnectToInternet.findViewById(R.id.llayout_adminpw);
        txtpassword = (TextView) dialogConnectToInternet.findViewById(R.id.txtpassword);
        textWasconnected = (TextView) dialogConnectToInternet.findViewById(R.id.textWasconnected);
        editPassword = (EditText) dialogConnectToInternet.findViewById(R.id.editPassword);
        llShowChangePassword = (LinearLayout) dialogConnectToInternet.findViewById(R.id.llShowChangePassword);
        // The checkbox image has the id chkItem, the same id used in the other-Wi-Fi layout.
        chkShowConnectToInternetPW = (ImageView) dialogConnectToInternet.findViewById(R.id.chkItem);
        txtConnect = (TextView) dialogConnectToInternet.findViewById(R.id.txtConnect);
        txtCancel = (TextView) dialogConnectToInternet.findViewById(R.id.txtCancel);
        llayout_ApList_SSID = (LinearLayout) dialogConnectToInternet.findViewById(R.id.llayout_ApList_SSID);
        text_ApList_SSID = (TextView) dialogConnectToInternet.findViewById(R.id.text_ApList_SSID);
        text_ApList_Security = (TextView) dialogConnectToInternet.findViewById(R.id.text_ApList_Security);

        dialogConnectToInternet.setCancelable(true);
        dialogConnectToInternet.setOnCancelListener(dialogConnectToInternetBTN_cancelHandler);

        llShowChangePassword.setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        llayout_ApList_SSID.setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        txtConnect.setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        txtCancel.setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        flag_connect_to_internet = true;

        chkShowPWFlag = false;

        chkShowConnectToInternetPW.setImageResource(R.drawable.sandisk_checkbox_normal);

        return dialogConnectToInternet;
    }

    private Handler handler_showDialog = new Handler();
    /**
     * Lets the worker thread in runConnectInternet open the connect dialog on the main thread.
     */
    private Runnable showDialogConnect2Internet = new Runnable() {
        public void run() {
            showDialog(DIALOG_CONNECT_TO_INTERNET);
        };
    };

    /**
     * OK removes the notify dialog, so the next show builds it again from evtName and evtMessage.
     */
    private View.OnClickListener dialogNotifyTXT_clickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.txt_OK:
                txt_OK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                removeDialog(DIALOG_NOTIFY);

                break;
            default:
                break;
            }
        }
    };

    /**
     * Both buttons store the sharing choice, which storePreferences saves on pause. When a drive
     * is connected, both then run the admin login and the upgrade check that initialize skipped
     * while this dialog was showing.
     */
    private View.OnClickListener dialogSharingFeedbackTXT_clickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.txt_Cancel:
                txt_Cancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                NimbusAPI.isSharingFeedback = false;

                removeDialog(DIALOG_SHARING_FEEDBACK);

                if (NimbusAPI.mNimbusConnectFlag) {
                    setAdminLogin();
                    getUpgradeInformation();
                }

                break;
            case R.id.txt_OK:
                txt_OK.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                NimbusAPI.isSharingFeedback = true;

                removeDialog(DIALOG_SHARING_FEEDBACK);

                if (NimbusAPI.mNimbusConnectFlag) {
                    setAdminLogin();
                    getUpgradeInformation();
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs on the main thread after the upgrade query. Empty version strings count as 0, and all
     * prompts depend on NimbusAPI.isShowNewFW.
     */
    private Runnable getUpgradeInformationdone = new Runnable() {

        @Override
        public void run() {
            // 判斷目前 SCOTTI 狀態
            if (!NimbusAPI.mCurrentVersion.equals("")) {
                // getIntVersion turns the drive's version string into a number that can be
                // compared.
                CurrentVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mCurrentVersion);
            }
            else {
                CurrentVersion_int = 0;
            }

            if (!NimbusAPI.mNewVersion.equals("")) {
                NewVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mNewVersion);
            }
            else {
                NewVersion_int = 0;
            }

            // 判斷目前 FW 狀態
            if (NimbusAPI.mAppfw > CurrentVersion_int) {
                // FW required.

                if (NewVersion_int > CurrentVersion_int) {
                    // Newer FW available
                    if (NimbusAPI.isShowNewFW == true) {
                        // Example: mAppfw 120, current 110, new 115 means the app needs newer
                        // firmware and a newer one exists, so the two-button dialog is shown.
                        DialogAlert.showFWinfo(R.string.setting_dialog_firmware_upgrade_have_newversion);
                    }
                }
                else {
                    // No FW for this scotti.
                    if (NimbusAPI.isShowNewFW == true) {
                        // Example: mAppfw 120, current 110, new 110 means no newer firmware is
                        // offered, so the one-button dialog is shown.
                        DialogAlert.showFWinfo_onebtn(R.string.setting_dialog_firmware_upgrade_go_to_sandisk);
                    }
                }
            }
            else {
                // No FW required.

                if (NewVersion_int > CurrentVersion_int) {
                    // Newer FW available
                    if (NimbusAPI.isShowNewFW == true) {
                        // When the app's requirement is already met, a newer firmware still gets
                        // the two-button dialog. Equal versions show nothing.
                        DialogAlert.showFWinfo(R.string.setting_dialog_firmware_upgrade_have_newversion);
                    }
                }
            }
        }
    };

    /**
     * Handles the other-Wi-Fi dialog: the security picker, the show-password toggle, join and
     * cancel.
     */
    private View.OnClickListener dialogOtherWiFiBTN_clickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.llayout_otherwifi_select_security:
                showOtherWiFiSecurityList();
                break;
            case R.id.llShowOtherwifiPassword:

                if (chkShowPWFlag) {
                    chkShowPWFlag = false;
                    chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);

                    edit_otherwifi_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else {
                    chkShowPWFlag = true;
                    chkItem.setImageResource(R.drawable.sandisk_checkbox_checked);
                    edit_otherwifi_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                break;

            // The SSID typed by the user is joined with the chosen security. Unlike the connect
            // dialog, no password length is checked; open networks send an empty password.
            case R.id.text_otherwifi_join:

                text_otherwifi_join.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                if (text_otherwifi_securityselect.getText().toString().toLowerCase(Locale.US).equals("none")) {
                    doJoinOtherWiFi(mContext, edit_otherwifi_name.getText().toString(), text_otherwifi_securityselect
                            .getText().toString(), "");
                }
                else if (text_otherwifi_securityselect.getText().toString().toLowerCase(Locale.US).equals("wpa")) {
                    doJoinOtherWiFi(mContext, edit_otherwifi_name.getText().toString(), text_otherwifi_securityselect
                            .getText().toString(), edit_otherwifi_password.getText().toString());
                }
                else if (text_otherwifi_securityselect.getText().toString().toLowerCase(Locale.US).equals("wep")) {
                    doJoinOtherWiFi(mContext, edit_otherwifi_name.getText().toString(), text_otherwifi_securityselect
                            .getText().toString(), edit_otherwifi_password.getText().toString());
                }
                else {
                    // If no security has been chosen and the label still reads anything other than
                    // none, wpa or wep, a failure toast is shown and nothing is sent.
                    ToastMessage.showTost(
                            mContext,
                            getLayoutInflater(),
                            getString(R.string.setting_dialog_otherwifi_connnect_fail));
                }

                break;
            // Cancel removes the dialog and hands the elapsed seconds to tagAction.
            case R.id.text_otherwifi_cancel:
                text_otherwifi_cancel.setBackgroundColor(getResources().getColor(R.color.sandisk_style));

                removeDialog(DIALOG_OTHER_WIFI);

                tagAction(actionSpentTime(false));
                break;
            default:
                break;

            }

        }
    };

    /**
     * Runs on the main thread after doJoinOtherWiFi's call returns. Success clears admin login
     * state. Either way the join button highlight is reset and both dialogs close.
     */
    private Runnable doJoinOtherWiFidone = new Runnable() {
        public void run() {
            if (NimbusAPI.isConnect) {
                NimbusAPI.mNimbusAdminToken = "";
                NimbusAPI.mNimbusAdminLoginFlag = false;

                DialogAlert.showSettingMsg(getString(R.string.setting_connecttointernetlogin_success));
            }
            else {
                ToastMessage.showTost(mContext, getLayoutInflater(),
                        getString(R.string.setting_connecttointernetlogin_fail_none));
            }
            text_otherwifi_join.setBackgroundColor(Color.TRANSPARENT);
            removeDialog(DIALOG_OTHER_WIFI);
            removeDialog(DIALOG_PROGRESS);

            tagAction(actionSpentTime(false));
        }
    };

    /**
     * Builds the dialog for joining a network typed by hand. All four controls share one listener,
     * and show-password starts off.
     */
    private Dialog createDialog_OtherWiFi() {
        Dialog dialogOtherWiFi = new Dialog(mContext, R.style.dialog);
        dialogOtherWiFi.setContentView(R.layout.setting_dialog_other_wifi_network);

        edit_otherwifi_name = (EditText) dialogOtherWiFi.findViewById(R.id.edit_otherwifi_name);

        llayout_otherwifi_select_security = (LinearLayout) dialogOtherWiFi
                .findViewById(R.id.llayout_otherwifi_select_security);
        text_otherwifi_securityselect = (TextView) dialogOtherWiFi.findViewById(R.id.text_otherwifi_securityselect);
        text_otherwifi_password = (TextView) dialogOtherWiFi.findViewById(R.id.text_otherwifi_password);
        edit_otherwifi_password = (EditText) dialogOtherWiFi.findViewById(R.id.edit_otherwifi_password);
        llShowOtherwifiPassword = (LinearLayout) dialogOtherWiFi.findViewById(R.id.llShowOtherwifiPassword);
        text_otherwifi_join = (TextView) dialogOtherWiFi.findViewById(R.id.text_otherwifi_join);
        text_otherwifi_cancel = (TextView) dialogOtherWiFi.findViewById(R.id.text_otherwifi_cancel);

        chkItem = (ImageView) dialogOtherWiFi.findViewById(R.id.chkItem);

        llayout_otherwifi_select_security.setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        llShowOtherwifiPassword.setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        text_otherwifi_join.setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        text_otherwifi_cancel.setOnClickListener(dialogOtherWiFiBTN_clickHandler);

        // OtherWiFi
        chkShowPWFlag = false;
        chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);

        return dialogOtherWiFi;
    }

    private void prepareDialog_OtherWiFi() {
    }

    private PopupWindow popupOtherSecurityList = null;

    /**
     * A second tap on the security row closes the open popup. Otherwise any other popup is closed
     * first and a new 200 dp wide list opens below the name field, offset by 40 dp and 10 dp.
     */
    private void showOtherWiFiSecurityList() {
        if (popupOtherSecurityList != null && popupOtherSecurityList.isShowing()) {
            popupOtherSecurityList.dismiss();
        }
        else {
            closeAllPopupMenu();

            LayoutInflater mInflater = LayoutInflater.from(mContext);
            View popupView = mInflater.inflate(R.layout.settings_other_security_list, null);

            popupOtherSecurityList = new PopupWindow(popupView, Dimension.dip2px(mContext, 200), LayoutParams.WRAP_CONTENT);

            textWep_other = (TextView) popupView.findViewById(R.id.textWep_other);
            textWpa_other = (TextView) popupView.findViewById(R.id.textWpa_other);
            textNone_other = (TextView) popupView.findViewById(R.id.textNone_other);

            textWep_other.setOnClickListener(text_Handler);
            textWpa_other.setOnClickListener(text_Handler);
            textNone_other.setOnClickListener(text_Handler);

            popupView.measure(0, 0);

            popupOtherSecurityList.showAsDropDown(edit_otherwifi_name, Dimension.dip2px(mContext, 40),
                    Dimension.dip2px(mContext, 10));
        }
    }

    /**
     * Uses the same drive call as doConnect, but finishes through doJoinOtherWiFidone, which
     * closes the other-Wi-Fi dialog.
     */
    private void doJoinOtherWiFi(Context context, final String ssid, final String security, final String password) {
        showDialog(DIALOG_PROGRESS);

        new Thread(new Runnable() {
            public void run() {
                NimbusAPI.setConnectAp(context, ssid, security, password);

                handler_doConnect.removeCallbacks(doJoinOtherWiFidone);
                handler_doConnect.postDelayed(doJoinOtherWiFidone, 0);
            };
        }).start();

    }

    /**
     * Replaced by worker threads and read on the main thread by the adapter and the done
     * runnables.
     */
    private ArrayList<AllApDevices> mApList = new ArrayList<AllApDevices>();

    private PopupWindow popupApList = null;
    private SettingApDeviceListAdapter mAdapter;
    private TextView text_ApList_SSID, text_ApList_Security;
    private ListView listList;

    /**
     * Dismisses whichever of the two popups is open, so only one is on screen at a time.
     */
    private void closeAllPopupMenu() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);

        if (popupApList != null && popupApList.isShowing()) {
            popupApList.dismiss();
        }

        if (popupOtherSecurityList != null && popupOtherSecurityList.isShowing()) {
            popupOtherSecurityList.dismiss();
        }

    }

    private Handler handler_UpdateList = new Handler();

    /**
     * Fetches the drive's access points on a worker thread. A null result leaves mApList null and
     * skips getApListdone.
     */
    private void getApList() {
        showDialog(DIALOG_PROGRESS);

        new Thread(new Runnable() {
            public void run() {
                mApList = new ArrayList<AllApDevices>();

                mApList = NimbusAPI.getApDevicesList(mContext);

                if (mApList != null) {
                    handler_UpdateList.removeCallbacks(getApListdone);
                    handler_UpdateList.postDelayed(getApListdone, 0);
                }
                else {
                    removeDialog(DIALOG_PROGRESS);
                }
            };
        }).start();
    }

    private View viewOther;
    private TextView text_Other_NetWork;

    /**
     * The "other network" footer closes the connect dialog and any popup, stops the refresh loop
     * and opens the other-Wi-Fi dialog instead.
     */
    private View.OnClickListener viewOther_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.text_Other_NetWork:
                removeDialog(DIALOG_CONNECT_TO_INTERNET);
                flag_connect_to_internet = false;

                closeAllPopupMenu();
                flag_aplist = false;
                showDialog(DIALOG_OTHER_WIFI);
                break;
            default:
                break;
            }

        }
    };

    /**
     * Rebinds the list only if the popup is still open, then marks the refresh as active. The
     * progress dialog closes only when at least one network was found; an empty list leaves it up
     * until a later refresh finds one.
     */
    private Runnable getApListdone = new Runnable() {
        public void run() {
            if (popupApList != null && popupApList.isShowing()) {
                mAdapter = new SettingApDeviceListAdapter(mContext);
                mAdapter.setList(mApList);
                listList.setAdapter(mAdapter);

                popupApList.update();
            }

            flag_aplist = true;

            if (mApList.size() > 0) {
                removeDialog(DIALOG_PROGRESS);
            }
        }
    };

    /**
     * Copies the chosen network into the connect dialog and sets the button text and password
     * views to match. The position check skips taps at or beyond the list size, such as the footer
     * row.
     */
    private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            flag_aplist = false;

            if (position < mAdapter.mList.size()) {
                AllApDevices selectItem = mAdapter.mList.get(position);

                text_ApList_SSID.setText(selectItem.getSSID());
                text_ApList_Security.setText(selectItem.getSecurity());

                // The button reads "disconnect" only for the network the drive is connected to
                // now.
                if (selectItem.getSSID().equals(NimbusAPI.current_SSID) && NimbusAPI.current_Status.equals("connected")) {
                    txtConnect.setText(R.string.setting_dialog_connecttointernet_disconnect);
                }
                else {
                    txtConnect.setText(R.string.setting_dialog_connecttointernet_connect);
                }

                if (selectItem.getSecurity().toLowerCase(Locale.US).equals("wep")
                        || selectItem.getSecurity().toLowerCase(Locale.US).equals("wep2")) {
                    text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wep);

                    // wasConnected is compared with the string "true". A network joined before
                    // hides the password entry, because connect will then go through doReConnect.
                    if (selectItem.getWasConnected().equals("true")) {
                        textWasconnected.setVisibility(View.VISIBLE);
                        txtpassword.setVisibility(View.GONE);
                        editPassword.setVisibility(View.GONE);
                        llShowChangePassword.setVisibility(View.GONE);
                    }
                    else {
                        textWasconnected.setVisibility(View.GONE);
                        txtpassword.setVisibility(View.VISIBLE);
                        editPassword.setVisibility(View.VISIBLE);
                        llShowChangePassword.setVisibility(View.VISIBLE);
                    }
                }
                else if (selectItem.getSecurity().toLowerCase(Locale.US).equals("wpa")
                        || selectItem.getSecurity().toLowerCase(Locale.US).equals("wpa2")) {
                    text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_wpa);

                    txtpassword.setVisibility(View.VISIBLE);
                    editPassword.setVisibility(View.VISIBLE);
                    llShowChangePassword.setVisibility(View.VISIBLE);

                    if (selectItem.getWasConnected().equals("true")) {
                        textWasconnected.setVisibility(View.VISIBLE);
                        txtpassword.setVisibility(View.GONE);
                        editPassword.setVisibility(View.GONE);
                        llShowChangePassword.setVisibility(View.GONE);
                    }
                    else {
                        textWasconnected.setVisibility(View.GONE);
                        txtpassword.setVisibility(View.VISIBLE);
                        editPassword.setVisibility(View.VISIBLE);
                        llShowChangePassword.setVisibility(View.VISIBLE);
                    }
                }
                else if (selectItem.getSecurity().toLowerCase(Locale.US).equals("none")) {
                    text_ApList_Security.setText(R.string.setting_dialog_changessid_ssid_none);

                    txtpassword.setVisibility(View.GONE);
                    editPassword.setVisibility(View.GONE);
                    llShowChangePassword.setVisibility(View.GONE);

                    if (selectItem.getWasConnected().equals("true")) {
                        textWasconnected.setVisibility(View.VISIBLE);
                    }
                    else {
                        textWasconnected.setVisibility(View.GONE);
                    }
                }

                // Closing the popup stops the refresh loop at its next pass, because
                // getApListBackGround clears flag_aplist when the popup is not showing.
                closeAllPopupMenu();
            }
        }
    };

    /**
     * Runs 3 s after each background fetch. flag_aplist is checked again here, so a loop stopped
     * in the meantime does not rebind the list or schedule another fetch.
     */
    private Runnable getApListBackGrounddone = new Runnable() {
        public void run() {
            if (flag_aplist) {
                if (popupApList != null && popupApList.isShowing()) {
                    mAdapter = new SettingApDeviceListAdapter(mContext);
                    mAdapter.setList(mApList);
                    listList.setAdapter(mAdapter);

                    popupApList.update();
                }

                if (mApList.size() > 0) {
                    removeDialog(DIALOG_PROGRESS);
                }

                getApListBackGround();
            }
        }
    };

    /**
     * A second tap closes the list. Otherwise it builds a popup as wide as the SSID row, adds the
     * "other network" footer before setAdapter (older Android versions require this order), and
     * shows it 2 dp below the row.
     */
    private void showApList() {
        if (popupApList != null && popupApList.isShowing()) {
            popupApList.dismiss();
        }
        else {
            closeAllPopupMenu();

            LayoutInflater mInflater = LayoutInflater.from(mContext);
            View popupView = mInflater.inflate(R.layout.setting_ap_list, null);

            listList = (ListView) popupView.findViewById(R.id.listAllAp);
            listList.setOnItemClickListener(listClick_handler);

            mAdapter = new SettingApDeviceListAdapter(mContext);
            mAdapter.setList(mApList);

            viewOther = mInflater.inflate(R.layout.setting_aplist_other, null);
            text_Other_NetWork = (TextView) viewOther.findViewById(R.id.text_Other_NetWork);
            text_Other_NetWork.setOnClickListener(viewOther_OnClickListener);

            listList.addFooterView(viewOther);
            listList.setAdapter(mAdapter);

            popupView.measure(0, 0);

            // The fourth argument makes the popup focusable, so it receives key events such as
            // back.
            popupApList = new PopupWindow(popupView, llayout_ApList_SSID.getWidth(), LayoutParams.WRAP_CONTENT, true);
            popupApList.showAsDropDown(llayout_ApList_SSID, Dimension.dip2px(mContext, 0), Dimension.dip2px(mContext, 2));
            popupApList.setOutsideTouchable(true);

            // Back stops the refresh and closes the popup. The listener returns true for every
            // key, so the list consumes all key events.
            listList.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && popupApList != null && popupApList.isShowing()) {
                        flag_aplist = false;
                        popupApList.dismiss();
                    }
                    return true;
                }
            });

            popupApList.update();
        }
    }

    // Keeps refreshing the access point list every 3 seconds while the popup stays open
    private void getApListBackGround() {
        new Thread(new Runnable() {
            public void run() {
                // Checked on the worker thread before each fetch. A closed popup ends the loop and
                // the progress dialog.
                if (!popupApList.isShowing()) {
                    flag_aplist = false;
                    removeDialog(DIALOG_PROGRESS);
                }

                if (flag_aplist) {
                    // A null result ends the loop, because nothing is posted.
                    mApList = NimbusAPI.getApDevicesList(mContext);

                    if (mApList != null) {
                        handler_UpdateList.removeCallbacks(getApListBackGrounddone);
                        handler_UpdateList.postDelayed(getApListBackGrounddone, 3000);
                    }
                }
            }
        }).start();
    }

    /**
     * Sets the other-Wi-Fi security label. WEP and WPA show the password entry; none hides it.
     */
    private View.OnClickListener text_Handler = new View.OnClickListener() {
        public void onClick(View v) {
            closeAllPopupMenu();
            switch (v.getId()) {
            case R.id.textWep_other:
                text_otherwifi_securityselect.setText(R.string.setting_dialog_changessid_ssid_wep);
                text_otherwifi_password.setVisibility(View.VISIBLE);
                edit_otherwifi_password.setVisibility(View.VISIBLE);
                llShowOtherwifiPassword.setVisibility(View.VISIBLE);

                break;
            case R.id.textWpa_other:
                text_otherwifi_securityselect.setText(R.string.setting_dialog_changessid_ssid_wpa);
                text_otherwifi_password.setVisibility(View.VISIBLE);
                edit_otherwifi_password.setVisibility(View.VISIBLE);
                llShowOtherwifiPassword.setVisibility(View.VISIBLE);
                break;
            case R.id.textNone_other:
                text_otherwifi_securityselect.setText(R.string.setting_dialog_changessid_ssid_none);
                text_otherwifi_password.setVisibility(View.GONE);
                edit_otherwifi_password.setVisibility(View.GONE);
                llShowOtherwifiPassword.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Each tile starts its analytics timer before launching its screen. The matching tag*Summary
     * method stops it when the screen returns.
     */
    private View.OnClickListener imgbtn_Handler = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.imgbtn_Setting:
                LocalyticsConstants.SETTINGS_SUMMARY_VALUE.initializeTimer();
                gotoSetting();
                break;

            case R.id.lly_Video:
                LocalyticsConstants.VIDEOS_SUMMARY_VALUE.initializeTimer();
                gotoVideos();
                break;

            case R.id.lly_Music:
                LocalyticsConstants.MUSIC_SUMMARY_VALUE.initializeTimer();
                gotoMusic();
                break;

            case R.id.lly_Photo:
                LocalyticsConstants.PHOTOS_SUMMARY_VALUE.initializeTimer();
                gotoPhotos();
                break;

            case R.id.lly_File:
                LocalyticsConstants.FILES_SUMMARY_VALUE.initializeTimer();
                gotoFiles();
                break;

            case R.id.imgbtn_Internet:
                // The internet dialog opens only with a drive connected; otherwise a toast is
                // shown.
                if (NimbusAPI.mNimbusConnectFlag) {
                    runConnectInternet();
                }
                else
                    ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.public_scotti_is_not_found));
                break;
            default:
                break;

            }
        }
    };

    private Runnable startNimbusEvent = new Runnable() {
        public void run() {
            ((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
        };
    };

    /**
     * Sets mContext and screen metrics before any view lookup. Dimension.getDimension must run
     * before getHomeIconSize uses displayHeight and statusBarHeight.
     */
    private void findView() {
        mContext = this;

        Dimension.getDimension(mContext);

        v_Top = findViewById(R.id.v_Top);
        v_Bottom = findViewById(R.id.v_Bottom);

        lly_Video = (LinearLayout) findViewById(R.id.lly_Video);
        img_Video1 = (ImageView) findViewById(R.id.img_Video1);
        img_VideoPlay = (ImageView) findViewById(R.id.img_VideoPlay);
        rly_Video = (RelativeLayout) findViewById(R.id.rly_Video);
        img_Video2 = (ImageView) findViewById(R.id.img_Video2);
        txt_Video = (TextView) findViewById(R.id.txt_Video);
        txt_VideoContant = (TextView) findViewById(R.id.txt_VideoContant);

        lly_Music = (LinearLayout) findViewById(R.id.lly_Music);
        img_Music1 = (ImageView) findViewById(R.id.img_Music1);
        rly_Music = (RelativeLayout) findViewById(R.id.rly_Music);
        img_Music2 = (ImageView) findViewById(R.id.img_Music2);
        txt_Music = (TextView) findViewById(R.id.txt_Music);
        txt_MusicContant = (TextView) findViewById(R.id.txt_MusicContant);

        lly_Photo = (LinearLayout) findViewById(R.id.lly_Photo);
        img_Photo1 = (ImageView) findViewById(R.id.img_Photo1);
        rly_Photo = (RelativeLayout) findViewById(R.id.rly_Photo);
        img_Photo2 = (ImageView) findViewById(R.id.img_Photo2);
        txt_Photo = (TextView) findViewById(R.id.txt_Photo);
        txt_PhotoContant = (TextView) findViewById(R.id.txt_PhotoContant);

        lly_File = (LinearLayout) findViewById(R.id.lly_File);
        img_File1 = (ImageView) findViewById(R.id.img_File1);
        rly_File = (RelativeLayout) findViewById(R.id.rly_File);
        img_File2 = (ImageView) findViewById(R.id.img_File2);
        txt_File = (TextView) findViewById(R.id.txt_File);

        imgbtn_Setting = (ImageButton) findViewById(R.id.imgbtn_Setting);
        imgbtn_Internet = (ImageButton) findViewById(R.id.imgbtn_Internet);

        msgBadge = (TextView) findViewById(R.id.msgBadge);

        createDialog_Progress();
    }

    /**
     * All six controls share imgbtn_Handler, which tells them apart by view id.
     */
    private void setListener() {
        lly_Video.setOnClickListener(imgbtn_Handler);
        lly_Music.setOnClickListener(imgbtn_Handler);
        lly_Photo.setOnClickListener(imgbtn_Handler);
        lly_File.setOnClickListener(imgbtn_Handler);

        imgbtn_Setting.setOnClickListener(imgbtn_Handler);
        imgbtn_Internet.setOnClickListener(imgbtn_Handler);
    }

    /**
     * Clears admin login state, starts the background setup, sizes the tiles and applies the font.
     * It then either asks the sharing question or, with a drive connected, goes straight to admin
     * login and the upgrade check.
     */
    private void initialize() {
        NimbusAPI.mNimbusAdminToken = "";
        NimbusAPI.mNimbusAdminLoginFlag = false;

        DialogAlert.setContext(mContext);

        setInitial();
        getHomeIconSize();

        Typeface type = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
        txt_Video.setTypeface(type);
        txt_VideoContant.setTypeface(type);
        txt_Music.setTypeface(type);
        txt_MusicContant.setTypeface(type);
        txt_Photo.setTypeface(type);
        txt_PhotoContant.setTypeface(type);
        txt_File.setTypeface(type);

        // The flag is cleared before the dialog is shown, and storePreferences saves it on pause,
        // so the question appears once.
        if (NimbusAPI.isShowSharingFeedback) {
            NimbusAPI.isShowSharingFeedback = false;
            showDialog(DIALOG_SHARING_FEEDBACK);
        }
        else {
            if (NimbusAPI.mNimbusConnectFlag) {
                localyticsSession.tagScreen("Media Remote");

                setAdminLogin();
                getUpgradeInformation();
            }
        }
    }

    /**
     * Tile height is 5/23 of the screen height left after a 100 dp margin and the status bar; the
     * width is 1.33 times that. Example: height 1920, margin 300 px, status bar 75 px gives (1545
     * × 5) / 23 = 335 and 335 × 133 / 100 = 445.
     */
    private void getHomeIconSize() {
        int imgH = (Dimension.displayHeight - Dimension.dip2px(mContext, 100) - Dimension.statusBarHeight) * 5 / 23;
        int imgW = imgH * 133 / 100;

        // Video and photo tiles use a wide front image (445 in the example) and a background twice
        // that (890). Music and file tiles use a square front (335), and music uses a background
        // three times that (1005).
        img_Video1.getLayoutParams().width = imgW;
        rly_Video.getLayoutParams().width = imgW * 2;
        img_Video2.getLayoutParams().width = imgW * 2;

        img_Music1.getLayoutParams().width = imgH;
        rly_Music.getLayoutParams().width = imgH * 3;
        img_Music2.getLayoutParams().width = imgH * 3;

        img_Photo1.getLayoutParams().width = imgW;
        rly_Photo.getLayoutParams().width = imgW * 2;
        img_Photo2.getLayoutParams().width = imgW * 2;

        img_File1.getLayoutParams().width = imgH;

        // Both text sizes come from the tile height, so the labels scale with the screen.
        int fontSize = Dimension.adjustFontSize(imgH);
        int countFontSize = Dimension.adjustFontSize2(imgH);
        txt_Video.setTextSize(fontSize);
        txt_VideoContant.setTextSize(countFontSize);
        txt_Music.setTextSize(fontSize);
        txt_MusicContant.setTextSize(countFontSize);
        txt_Photo.setTextSize(fontSize);
        txt_PhotoContant.setTextSize(countFontSize);
        txt_File.setTextSize(fontSize);
    }

    /**
     * The network query runs on a worker thread. getUpgradeInformationdone then decides on the
     * main thread whether to show a firmware prompt.
     */
    private void getUpgradeInformation() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                NimbusAPI.getUpgradeInformation(mContext);

                handler_getUpgradeinfo.removeCallbacks(getUpgradeInformationdone);
                handler_getUpgradeinfo.postDelayed(getUpgradeInformationdone, 0);
            }
        }).start();
    }

    /**
     * Loads thumbnail entries and counts from the drive on a worker thread, then starts the icon
     * loads.
     */
    private void getNimbusIconsList() {
        if (!isUpdateList) {
            isUpdateList = true;

            td_getNimbusIconsList = new Thread(new Runnable() {
                public void run() {
                    mList = NimbusAPI.getHomeThumbnailPath(mContext);
                    mSize = NimbusAPI.getHomeMediaSize(mContext);
                    getIcons();

                    isUpdateList = false;
                }
            });
            td_getNimbusIconsList.start();
        }
    }

    /**
     * Same flow as getNimbusIconsList, but the entries and counts come from the phone's
     * MediaStore.
     */
    private void getMobileIconsList() {
        if (!isUpdateList) {
            isUpdateList = true;

            td_getMobileIconsList = new Thread(new Runnable() {
                public void run() {
                    mList = getHomeThumbnailPath();
                    mSize = getHomeMediaSize();
                    getIcons();

                    isUpdateList = false;
                }
            });
            td_getMobileIconsList.start();
        }
    }

    /**
     * Starts one loadAlbumICON thread for each entry whose thumbnail file is not yet saved (looked
     * up by MD5). Each of those threads posts setIcons 1 s after it finishes, and removeCallbacks
     * merges posts that arrive close together into one redraw.
     */
    private void getIcons() {
        boolean isGetICON = false;

        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                if (!FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(i).getMD5())) {
                    loadAlbumICON(mList.get(i), i);
                    isGetICON = true;
                }

            }
        }

        // When every thumbnail is already saved, or there are no entries, the tiles are drawn
        // immediately.
        if (!isGetICON) {
            handler_SetIcons.removeCallbacks(setIcons);
            handler_SetIcons.postDelayed(setIcons, 0);
        }

    }

    /**
     * Inserts thousands separators, working from the right so that inserting one comma does not
     * shift the positions still to be used. Example: "1234567" has l = 7, r = 1, c = 2; commas go
     * at 4 and then 1, giving "1,234,567". "123456" gives c = 1 and a comma at 3, giving
     * "123,456".
     */
    private String addCommaInString(String str) {
        String commaStr = str;
        int l = str.length();

        if (l > 3) {
            int r = l % 3;
            int d = l / 3;
            StringBuffer s = new StringBuffer(str);
            String strInsert = ",";
            int c = ((r == 0) ? d - 1 : d);

            for (int i = c; i > 0; i--) {
                int a = ((r == 0) ? i * 3 : r + (i - 1) * 3);
                s.insert(a, strInsert);
            }

            commaStr = String.valueOf(s);
        }

        return commaStr;
    }

    /**
     * Runs each time the tiles are drawn. It resets the played and viewed counters and, when
     * connected, stores the available counts for the summaries. It then writes the count text for
     * each tile.
     */
    private void setMediaCount() {
        LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_PLAYED_RAW = 0;
        LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_VIEWED_RAW = 0;
        LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_PLAYED_RAW = 0;
        LocalyticsConstants.FILES_SUMMARY_VALUE.NO_OF_FILES_VIEWED_RAW = 0;

        String strTotal;

        if (NimbusAPI.mNimbusConnectFlag) {
            // The count strings are parsed as integers for the summaries. Positions are 2 for
            // videos, 1 for music and 0 for photos.
            LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_AVAILABLE_RAW = Integer.valueOf(mSize.get(2));
            LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_AVAILABLE_RAW = Integer.valueOf(mSize.get(1));
            LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_AVAILABLE_RAW = Integer.valueOf(mSize.get(0));

            strTotal = mContext.getString(R.string.home_media_contant_count);
        }
        else {
            LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_AVAILABLE_RAW = 0;
            LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_AVAILABLE_RAW = 0;
            LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_AVAILABLE_RAW = 0;

            strTotal = mContext.getString(R.string.home_media_contant_count_local);
        }

        Log.e(TAG, "Locale = " + Locale.getDefault().getDisplayLanguage());
        Log.e(TAG, "Locale getLanguage = " + Locale.getDefault().getLanguage());

        String language = Locale.getDefault().getLanguage();

        // Both locale constants give the same language code, "ja". Japanese uses one format string
        // per media type with the count as its only argument.
        if (language.equals(Locale.JAPANESE.getLanguage()) || language.equals(Locale.JAPAN.getLanguage())) {
            Log.e(TAG, "Locale = JAPANESE");

            String video;
            String music;
            String photo;

            if (NimbusAPI.mNimbusConnectFlag) {
                video = mContext.getString(R.string.home_media_contant_count_videos_japan);
                music = mContext.getString(R.string.home_media_contant_count_music_japan);
                photo = mContext.getString(R.string.home_media_contant_count_photos_japan);
            }
            else {
                video = mContext.getString(R.string.home_media_contant_count_local_videos_japan);
                music = mContext.getString(R.string.home_media_contant_count_local_music_japan);
                photo = mContext.getString(R.string.home_media_contant_count_local_photos_japan);
            }

            txt_VideoContant.setText(String.format(video, addCommaInString(mSize.get(2))));
            txt_MusicContant.setText(String.format(music, addCommaInString(mSize.get(1))));
            txt_PhotoContant.setText(String.format(photo, addCommaInString(mSize.get(0))));
        }
        else {
            // Other languages share one format string that takes the count and the media type
            // name.
            txt_VideoContant.setText(String.format(strTotal, addCommaInString(mSize.get(2)),
                    mContext.getString(R.string.home_videos)));
            txt_MusicContant.setText(String.format(strTotal, addCommaInString(mSize.get(1)),
                    mContext.getString(R.string.home_music)));
            txt_PhotoContant
                    .setText(String.format(strTotal, addCommaInString(mSize.get(0)), mContext.getString(R.string.home_photos)));
        }
    }

    /**
     * Runs on the main thread. Holding the mIcons lock keeps loadAlbumICON workers from changing
     * the map while it is read. Each tile takes thumbnails from memory, or from the saved file,
     * and falls back to random built-in images where they are missing.
     */
    private Runnable setIcons = new Runnable() {
        // These bitmap fields are reused across runs and are reset before each tile section.
        Bitmap bitmap1 = null, bitmap2 = null, bitmap3 = null, bitmap4 = null;
        Random rand = new Random();

        @Override
        public void run() {
            synchronized (mIcons) {
            setMediaCount();

            bitmap1 = null;
            bitmap2 = null;
            bitmap3 = null;
            bitmap4 = null;

            // Photo
            if (mList != null && mList.size() > 0 && !mList.get(0).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(0).getIconPath()) != null) {
                    bitmap1 = mIcons.get(mList.get(0).getIconPath());
                }
                else {
                    // On a memory miss the saved file is decoded, and the access is recorded in
                    // the thumbnail DB. Locations "2" and "3" count as LOCAL and all others as
                    // SCOTTI.
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(0).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(0).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap1 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(0).getLocation().equals("2") || mList.get(0).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(0).getIconPath());
                            }
                        }
                    }
                }
            }

            // Position 1 is not read by the photo tile.
            if (mList != null && mList.size() > 2 && !mList.get(2).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(2).getIconPath()) != null) {
                    bitmap2 = mIcons.get(mList.get(2).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(2).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(2).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap2 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(2).getLocation().equals("2") || mList.get(2).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(2).getIconPath());
                            }
                        }
                    }
                }
            }

            if (mList != null && mList.size() > 3 && !mList.get(3).getIconPath().equals("")) {
                bitmap3 = null;

                if (!mIcons.isEmpty() && mIcons.get(mList.get(3).getIconPath()) != null) {
                    bitmap3 = mIcons.get(mList.get(3).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(3).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(3).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap3 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(3).getLocation().equals("2") || mList.get(3).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(3).getIconPath());
                            }
                        }
                    }
                }
            }

            // The first thumbnail found becomes the front image. The other two make up the blurred
            // background; any that are missing are replaced by one of 48 built-in images, since
            // rand.nextInt(48) returns 0 to 47.
            if (bitmap1 != null) {
                img_Photo1.setImageBitmap(bitmap1);

                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap2, bitmap3 };
                // The two background bitmaps are combined by BitmapUtil.combineBitmaps and
                // blurred. The same arguments are used for the photo, video and music tiles.
                img_Photo2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }
            else if (bitmap2 != null) {
                img_Photo1.setImageBitmap(bitmap2);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap3 };
                img_Photo2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }
            else if (bitmap3 != null) {
                img_Photo1.setImageBitmap(bitmap3);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap2 };
                img_Photo2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }
            else {
                // With no thumbnail at all, the front and both background images are random
                // built-in images.
                bitmap1 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap2 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap3 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));

                img_Photo1.setImageBitmap(bitmap1);

                Bitmap[] backgroundBitmaps = { bitmap2, bitmap3 };
                img_Photo2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }

            // Video

            bitmap1 = null;
            bitmap2 = null;
            bitmap3 = null;
            bitmap4 = null;

            // The video tile uses positions 8, 9 and 10, with the same memory, file and
            // placeholder order as the photo tile.
            if (mList != null && mList.size() > 8 && !mList.get(8).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(8).getIconPath()) != null) {
                    bitmap1 = mIcons.get(mList.get(8).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(8).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(8).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap1 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(8).getLocation().equals("2") || mList.get(8).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(8).getIconPath());
                            }
                        }
                    }
                }
            }

            if (mList != null && mList.size() > 9 && !mList.get(9).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(9).getIconPath()) != null) {
                    bitmap2 = mIcons.get(mList.get(9).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(9).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(9).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap2 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(9).getLocation().equals("2") || mList.get(9).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(9).getIconPath());
                            }
                        }
                    }
                }
            }

            if (mList != null && mList.size() > 10 && !mList.get(10).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(10).getIconPath()) != null) {
                    bitmap3 = mIcons.get(mList.get(10).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(10).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(10).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap3 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(10).getLocation().equals("2") || mList.get(10)
                                    .getLocation().equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(10).getIconPath());
                            }
                        }
                    }
                }
            }

            // The first video thumbnail found goes in front. Missing ones are filled with random
            // placeholders before the blur.
            if (bitmap1 != null) {
                img_Video1.setImageBitmap(bitmap1);

                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap2, bitmap3 };
                img_Video2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }
            else if (bitmap2 != null) {
                img_Video1.setImageBitmap(bitmap2);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap3 };
                img_Video2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }
            else if (bitmap3 != null) {
                img_Video1.setImageBitmap(bitmap3);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap2 };
                img_Video2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }
            else {
                bitmap1 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap2 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap3 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));

                img_Video1.setImageBitmap(bitmap1);

                Bitmap[] backgroundBitmaps = { bitmap2, bitmap3 };
                img_Video2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(2, backgroundBitmaps), 10, 100));
            }

            // Music
            bitmap1 = null;
            bitmap2 = null;
            bitmap3 = null;
            bitmap4 = null;

            // The music tile uses four positions, 4 to 7: one front image and three combined into
            // the background.
            if (mList != null && mList.size() > 4 && !mList.get(4).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(4).getIconPath()) != null) {
                    bitmap1 = mIcons.get(mList.get(4).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(4).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(4).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap1 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(4).getLocation().equals("2") || mList.get(4).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(4).getIconPath());
                            }
                        }
                    }
                }
            }

            if (mList != null && mList.size() > 5 && !mList.get(5).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(5).getIconPath()) != null) {
                    bitmap2 = mIcons.get(mList.get(5).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(5).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(5).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap2 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(5).getLocation().equals("2") || mList.get(5).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(5).getIconPath());
                            }
                        }
                    }
                }
            }

            if (mList != null && mList.size() > 6 && !mList.get(6).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(6).getIconPath()) != null) {
                    bitmap3 = mIcons.get(mList.get(6).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(6).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(6).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap3 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(6).getLocation().equals("2") || mList.get(6).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(6).getIconPath());
                            }
                        }
                    }
                }
            }

            if (mList != null && mList.size() > 7 && !mList.get(7).getIconPath().equals("")) {
                if (!mIcons.isEmpty() && mIcons.get(mList.get(7).getIconPath()) != null) {
                    bitmap4 = mIcons.get(mList.get(7).getIconPath());
                }
                else {
                    if (FileManager.hasExternalStoragePrivatePicture(mContext, mList.get(7).getMD5())) {
                        File pictureFile = FileManager.getExternalStoragePrivatePicture(mContext, mList.get(7).getMD5());

                        if (pictureFile != null && pictureFile.length() > 0) {
                            bitmap4 = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), null);

                            SOURCE_TYPE source_type = (mList.get(7).getLocation().equals("2") || mList.get(7).getLocation()
                                    .equals("3")) ? SOURCE_TYPE.LOCAL : SOURCE_TYPE.SCOTTI;
                            if (mThumbnailCacheDB != null) {
                                mThumbnailCacheDB.access_cache(source_type, mList.get(7).getIconPath());
                            }
                        }
                    }
                }
            }

            // The first of the four found goes in front, and the other three are combined with a
            // count of 3.
            if (bitmap1 != null) {
                img_Music1.setImageBitmap(bitmap1);

                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap4 == null) {
                    bitmap4 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap2, bitmap3, bitmap4 };
                img_Music2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(3, backgroundBitmaps), 10, 100));
            }
            else if (bitmap2 != null) {
                img_Music1.setImageBitmap(bitmap2);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap4 == null) {
                    bitmap4 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap3, bitmap4 };
                img_Music2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(3, backgroundBitmaps), 10, 100));
            }
            else if (bitmap3 != null) {
                img_Music1.setImageBitmap(bitmap3);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap4 == null) {
                    bitmap4 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap2, bitmap4 };
                img_Music2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(3, backgroundBitmaps), 10, 100));
            }
            else if (bitmap4 != null) {
                img_Music1.setImageBitmap(bitmap4);

                if (bitmap1 == null) {
                    bitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap2 == null) {
                    bitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }
                if (bitmap3 == null) {
                    bitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            ThumbnailUtil.getResourceID(rand.nextInt(48)));
                }

                Bitmap[] backgroundBitmaps = { bitmap1, bitmap2, bitmap3 };
                img_Music2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(3, backgroundBitmaps), 10, 100));
            }
            else {
                bitmap1 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap2 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap3 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));
                bitmap4 = BitmapFactory
                        .decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48)));

                img_Music1.setImageBitmap(bitmap1);

                Bitmap[] backgroundBitmaps = { bitmap2, bitmap3, bitmap4 };
                img_Music2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(BitmapUtil.combineBitmaps(3, backgroundBitmaps), 10, 100));
            }

            // File

            bitmap1 = null;
            bitmap2 = null;
            bitmap3 = null;
            bitmap4 = null;

            // The file tile always uses fixed drawables, blurred with a radius argument of 20
            // instead of 10.
            img_File1.setImageResource(R.drawable.sandisk_home_folder_2);

            bitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_home_folder_3);
            img_File2.setImageBitmap(stackBlurManager.returnBlurWhiteImage(bitmap2, 20, 100));

            // The tiles and buttons become visible only here, after the first draw.
            lly_Video.setVisibility(View.VISIBLE);
            lly_Music.setVisibility(View.VISIBLE);
            lly_Photo.setVisibility(View.VISIBLE);
            lly_File.setVisibility(View.VISIBLE);

            imgbtn_Setting.setVisibility(View.VISIBLE);
            imgbtn_Internet.setVisibility(View.VISIBLE);

            // Ends the startup progress dialog that onCreate showed.
            removeDialog(DIALOG_PROGRESS);
            }
        }
    };

    /**
     * Opens settings for a result so onActivityResult can tag the settings summary. Unlike the
     * media launchers, it leaves SettingUtil.isFirstTimeRunSetting unchanged.
     */
    private void gotoSetting() {
        if (!isClickItem) {
            isClickItem = true;

            Intent intent = new Intent();
            intent.setClass(mContext, SettingMain.class);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }

    /**
     * isClickItem blocks a second launch until onResume clears it. The request code lets
     * onActivityResult tag the photos summary.
     */
    private void gotoPhotos() {
        if (!isClickItem) {
            SettingUtil.isFirstTimeRunSetting = false;

            isClickItem = true;

            Intent intent = new Intent();
            intent.setClass(mContext, PhotoListMain.class);
            startActivityForResult(intent, REQUEST_CODE_PHOTOS);
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }

    /**
     * Same guard and flow as gotoPhotos, with REQUEST_CODE_VIDEOS.
     */
    private void gotoVideos() {
        if (!isClickItem) {
            SettingUtil.isFirstTimeRunSetting = false;

            isClickItem = true;

            Intent intent = new Intent();
            intent.setClass(mContext, VideoMain.class);
            startActivityForResult(intent, REQUEST_CODE_VIDEOS);
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }

    /**
     * Same guard and flow, with REQUEST_CODE_MUSIC.
     */
    private void gotoMusic() {
        if (!isClickItem) {
            SettingUtil.isFirstTimeRunSetting = false;

            isClickItem = true;

            Intent intent = new Intent();
            intent.setClass(mContext, MusicMainActivity.class);
            startActivityForResult(intent, REQUEST_CODE_MUSIC);
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }

    /**
     * Same guard and flow, with REQUEST_CODE_FILES.
     */
    private void gotoFiles() {
        if (!isClickItem) {
            SettingUtil.isFirstTimeRunSetting = false;

            isClickItem = true;

            Intent intent = new Intent();
            intent.setClass(mContext, Files.class);
            startActivityForResult(intent, REQUEST_CODE_FILES);
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }

    /**
     * Started without a result, so no summary is tagged when help returns.
     */
    private void gotoHelp() {
        if (!isClickItem) {
            SettingUtil.isFirstTimeRunSetting = false;

            isClickItem = true;

            Intent intent = new Intent();
            intent.setClass(mContext, HelpMain.class);
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }

    /**
     * The start time for actionSpentTime is set off the main thread before the service call, and
     * the drive's current network is read after it. The dialog is then shown by posting to
     * handler_showDialog.
     */
    private void runConnectInternet() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                SettingUtil.isFirstTimeRunSetting = false;

                actionSpentTime(true);
                NimbusAPI.setInternetService(mContext);
                NimbusAPI.getCurrentApInfo(mContext);
                // The dialog is shown through the main-thread handler, because this code runs on a
                // worker thread.
                handler_showDialog.postDelayed(showDialogConnect2Internet, 0);
            }
        }).start();
    }

    /**
     * Builds exactly 11 local entries: up to 4 images, 4 audio files and 3 videos, taken from the
     * first rows MediaStore returns. Each group is padded with empty-path entries, so the
     * positions setIcons reads always exist.
     */
    private ArrayList<HomeAlbum> getHomeThumbnailPath() {

        ArrayList<HomeAlbum> list = new ArrayList<HomeAlbum>();

        ArrayList<HomeAlbum> plist = new ArrayList<HomeAlbum>();
        ArrayList<HomeAlbum> mlist = new ArrayList<HomeAlbum>();
        ArrayList<HomeAlbum> vlist = new ArrayList<HomeAlbum>();

        Cursor cursorImageMedia = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);
        if (cursorImageMedia != null && cursorImageMedia.getCount() > 0) {
            cursorImageMedia.moveToFirst();

            while (!cursorImageMedia.isAfterLast()) {
                // The position check stops after 4 rows. For example, 10 images still produce only
                // 4 entries.
                if (cursorImageMedia.getPosition() >= 4) {
                    break;
                }
                String path = cursorImageMedia
                        .getString(cursorImageMedia.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                plist.add(new HomeAlbum(path, "1", "3"));
                cursorImageMedia.moveToNext();
            }
        }
        cursorImageMedia.close();

        Cursor cursorMusicMedia = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }, null, null, null);
        if (cursorMusicMedia != null && cursorMusicMedia.getCount() > 0) {
            cursorMusicMedia.moveToFirst();

            while (!cursorMusicMedia.isAfterLast()) {
                if (cursorMusicMedia.getPosition() >= 4) {
                    break;
                }
                String path = cursorMusicMedia.getString(cursorMusicMedia.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                mlist.add(new HomeAlbum(path, "2", "3"));
                cursorMusicMedia.moveToNext();
            }
        }
        cursorMusicMedia.close();

        Cursor cursorVideoMedia = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, null, null, null);
        if (cursorVideoMedia != null && cursorVideoMedia.getCount() > 0) {
            cursorVideoMedia.moveToFirst();

            while (!cursorVideoMedia.isAfterLast()) {
                if (cursorVideoMedia.getPosition() >= 3) {
                    break;
                }
                String path = cursorVideoMedia.getString(cursorVideoMedia.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                vlist.add(new HomeAlbum(path, "3", "3"));
                cursorVideoMedia.moveToNext();
            }
        }
        cursorVideoMedia.close();

        // Padding: if 1 image was found, 3 empty entries are added so the music group still starts
        // at position 4.
        int listSize = plist.size();
        if (listSize < 4) {
            for (int i = 0; i < (4 - listSize); i++) {
                plist.add(new HomeAlbum("", "1", "3"));
            }
        }
        list.addAll(plist);

        listSize = mlist.size();
        if (listSize < 4) {
            for (int i = 0; i < (4 - listSize); i++) {
                mlist.add(new HomeAlbum("", "2", "3"));
            }
        }
        list.addAll(mlist);

        listSize = vlist.size();
        // Videos are padded to 3, so the video group fills positions 8 to 10.
        if (vlist.size() < 3) {
            for (int i = 0; i < (3 - listSize); i++) {
                vlist.add(new HomeAlbum("", "3", "3"));
            }
        }
        list.addAll(vlist);

        return list;
    }

    /**
     * Counts local images, audio and videos as strings, with "0" when a query finds nothing. The
     * order photos, music, videos matches the positions setMediaCount reads. The local mSize
     * shadows the field of the same name.
     */
    private ArrayList<String> getHomeMediaSize() {

        ArrayList<String> size = new ArrayList<String>();

        String pSize = "0";
        String mSize = "0";
        String vSize = "0";

        Cursor cursorImageMedia = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);
        if (cursorImageMedia != null && cursorImageMedia.getCount() > 0) {
            pSize = String.valueOf(cursorImageMedia.getCount());
        }
        cursorImageMedia.close();

        Cursor cursorMusicMedia = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }, null, null, null);
        if (cursorMusicMedia != null && cursorMusicMedia.getCount() > 0) {
            mSize = String.valueOf(cursorMusicMedia.getCount());

        }
        cursorMusicMedia.close();

        Cursor cursorVideoMedia = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, null, null, null);
        if (cursorVideoMedia != null && cursorVideoMedia.getCount() > 0) {
            vSize = String.valueOf(cursorVideoMedia.getCount());

        }
        cursorVideoMedia.close();

        size.add(pSize);
        size.add(mSize);
        size.add(vSize);

        return size;
    }

    /**
     * Loads one thumbnail on its own thread. Locations "0" and "1" are fetched from a URL on the
     * drive; anything else is read from the phone by icon type. The bitmap is saved under its MD5,
     * added to the memory cache and recorded in the thumbnail DB. setIcons is then posted whether
     * or not a bitmap was obtained.
     */
    private void loadAlbumICON(final HomeAlbum item, final int i) {
        new Thread(new Runnable() {
            public void run() {
                if (item != null) {
                    Bitmap bitmap = null;
                    String thumbnail_cache_file = "";
                    SOURCE_TYPE source_type;

                    if (item.getLocation().equals("0") || item.getLocation().equals("1")) {
                        bitmap = BitmapUtil.getUrlBitmap(item.getIconPath(), Dimension.imageCacheSize,
                                Dimension.imageCacheSize);
                        source_type = SOURCE_TYPE.SCOTTI;
                    }
                    else {
                        // Icon types: 1 is read as an image, 2 as audio and 3 as video. Any other
                        // type leaves the bitmap null.
                        switch (Integer.valueOf(item.getIconType())) {
                        case 1:
                            bitmap = BitmapUtil.getImageQuery(mContext, mContext.getContentResolver(), item.getIconPath(),
                                    Dimension.imageCacheSize);
                            break;
                        case 2:
                            bitmap = BitmapUtil.getAudioQuery(mContext.getContentResolver(), item.getIconPath(),
                                    Dimension.imageCacheSize);
                            break;
                        case 3:
                            bitmap = BitmapUtil.getVideoQuery(mContext, mContext.getContentResolver(), item.getIconPath(),
                                    Dimension.imageCacheSize);
                            break;

                        default:
                            break;
                        }

                        source_type = SOURCE_TYPE.LOCAL;
                    }

                    if (bitmap != null) {
                        thumbnail_cache_file = FileManager.createExternalStoragePrivatePicture(mContext, item.getMD5(), bitmap);

                        synchronized (mIcons) {
                            // Replacement: the 51st insert finds no slot "50" to drop, so the map
                            // grows to 51 entries. The 52nd insert resets mNo to 0 and drops the
                            // bitmap stored in slot 0, and later inserts keep replacing slots in
                            // order.
                            if (mIcons.size() + 1 > 50 || mNo > 50) {
                                if (mNo > 50) {
                                    mNo = 0;
                                }
                                mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
                                mIconsNo.remove(String.valueOf(mNo));
                            }

                            mIcons.put(item.getIconPath(), bitmap);
                            mIconsNo.put(String.valueOf(mNo++), item.getIconPath());
                        }
                    }

                    // The DB entry is written only when the file was saved and the DB exists.
                    if (!thumbnail_cache_file.equals("") && mThumbnailCacheDB != null) {
                        mThumbnailCacheDB.insert_cache(source_type, item.getIconPath(), thumbnail_cache_file);
                    }
                }

                handler_SetIcons.removeCallbacks(setIcons);
                handler_SetIcons.postDelayed(setIcons, 1000);
            }
        }).start();
    }

    /**
     * Background setup. It stops the services, builds the thumbnail cache DB and the data
     * provider, creates the cache folders, and restarts the services. Stopping first means each
     * service starts again from a clean state.
     */
    private void setInitial() {
        new Thread(new Runnable() {
            public void run() {
                stopService(new Intent(mContext, NimbusEvent.class));
                stopService(new Intent(mContext, WiFiDetect.class));
                stopService(new Intent(mContext, RemoveImageCache.class));

                if (!MusicUtil.audioIsPlaying) {
                    stopService(new Intent(mContext, AudioService.class));
                }

                // The cache DB lives in the app's external pictures directory. Any exception,
                // including a null directory, is logged and the DB stays unset.
                try {
                    // 創建 CThumbnailDBCacheDB 資料
                    ((GlobalVariable) mContext.getApplicationContext()).mCacheDB = new CThumbnailDBCacheDB(
                            mContext.getApplicationContext(),
                            mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
                }
                catch (Exception e) {
                    Log.w("CThumbnailDBCacheDB", "Error creating !!", e);
                }

                try {
                    // Create Files Provider
                    ((GlobalVariable) mContext.getApplicationContext()).mDataProvider = new DataListProvider(mContext);
                }
                catch (Exception e) {
                    Log.w("DataListProvider", "Error creating !!", e);
                }

                FileManager.CopyListClear();

                // Folders and the cache DB field are set up only with writable external storage.
                // onDestroy deletes the .Cache folder created here.
                if (FileManager.mExternalStorageWriteable) {
                    File file = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                    if (file != null && !file.exists()) {
                        FileManager.createFolder(file);
                    }

                    FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
                            + "/Media Drive"));
                    FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
                            + "/Media Drive/.Cache"));
                    FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()
                            + "/Media Drive/.Cache/.picture"));

                    startService(new Intent(mContext, RemoveImageCache.class));

                    mThumbnailCacheDB = ((GlobalVariable) mContext.getApplicationContext()).mCacheDB;

                    try {
                        mThumbnailCacheDB.scan_cache_folder();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Fail::thumbnailCacheDB.scan_cache_folder", e);
                    }
                }

                // These three services are started whether or not storage was writable.
                startService(new Intent(mContext, NimbusEvent.class));
                startService(new Intent(mContext, WiFiDetect.class));
                startService(new Intent(mContext, AudioService.class));
            }
        }).start();
    }

    /**
     * Logs in as admin on a worker thread, using the stored password and the device's ANDROID_ID.
     * An empty token marks login as failed; any other token sets the login flag.
     */
    private void setAdminLogin() {
        new Thread(new Runnable() {
            public void run() {
                if (!NimbusAPI.mCurrentVersion.equals("")) {
                    CurrentVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mCurrentVersion);
                }

                NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext, SettingUtil.realPW,
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

                if (NimbusAPI.mNimbusAdminToken.equals("")) {
                    NimbusAPI.mNimbusAdminLoginFlag = false;
                }
                else {
                    NimbusAPI.mNimbusAdminLoginFlag = true;

                    localyticsSession.tagScreen("Settings - Admin Enabled");
                }
            }
        }).start();
    }

    /**
     * Records the "IsAudioPlaying" extra from each broadcast. An absent key reads as false.
     */
    private class AudioIsPlayingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
        }
    };

    private long actionStartTime;

    /**
     * With true, records the current time and returns 0. With false, returns the whole seconds
     * since that mark; for example, 12.7 s gives 12.
     */
    private int actionSpentTime(boolean isStart) {
        int spentTime = 0;

        if (isStart)
            actionStartTime = System.currentTimeMillis();
        else {
            long endTime = System.currentTimeMillis();
            spentTime = (int) ((endTime - actionStartTime) / 1000);
        }

        return spentTime;
    }

    private void tagAction(int actionSpenttime) {
        int[] Pages_SpentTime = { 1, 6, 11, 16, 21, 31, 41 };
        Map<String, String> values = new HashMap<String, String>();
    }
}
