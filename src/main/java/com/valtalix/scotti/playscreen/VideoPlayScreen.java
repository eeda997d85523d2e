package com.valtalix.scotti.playscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.VideoOpenInAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.component.SandiskVideoView;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.OpenDocumentItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.DownloadDocumentAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.OpenDocumentUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VideoPlayScreen extends Activity implements GestureDetector.OnGestureListener {
	private static final String TAG = VideoPlayScreen.class.getSimpleName();

	private Context mContext;

	private SandiskVideoView mVideoView;
	private AudioManager mAudioManager;
	private GestureDetector gestureDetector;

	private RelativeLayout rlayout_top_bar;
	private RelativeLayout rlayout_bottom_bar;
	private LinearLayout llayout_leftback;
	private ImageView img_upload, img_camera;

	private ImageView video_play_pause;
	private TextView video_title;
	private TextView txt_nowtime, txt_totaltime;
	private SeekBar video_seekbar;

	/**
	 * Both handlers are created with the activity, so their runnables run on the UI thread; this
	 * one carries the five-second auto-hide of the control bars.
	 */
	private Handler handler_CloseControlBar = new Handler();
	private Handler handler_UpdateVideoSeekBar = new Handler();

	private VideoItem videoItem;
	/**
	 * Formats a millisecond count as a clock time; findView sets the zone to GMT so that 0 prints
	 * as 00:00:00 and 125000 prints as 00:02:05, with no local offset added.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	/**
	 * Position saved by onPause and restored by onResume; -1 means nothing is waiting to be
	 * restored.
	 */
	private int mPositionWhenPaused = -1;
	/**
	 * True when music was playing at onStart, so that closeVideoPlayScreen asks the audio service
	 * to prepare it again.
	 */
	private boolean closeToRunAudio = false;
	/**
	 * Read by onPrepared to decide whether to start playback; onPause sets it from whether the
	 * video was playing at that moment.
	 */
	private boolean startToRunVideo = true;

	/**
	 * Apps that can open the video, filled by gotoOpenStreaming and shown by the chooser grid.
	 */
	private ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();
	private OpenDocumentItem mDocumentItem;
	private TextView btnCancel;
	private GridView gridOpenDocument;
	private Handler handler_ShowOpenDocumentMenu = new Handler();
	/**
	 * Set while a DownloadDocumentAsyncTask runs, and cleared in downloadDocumentComplete;
	 * mNowDialog holds that task's dialog.
	 */
	private boolean isRunDialog = false;
	private Dialog mNowDialog = null;
	/**
	 * URI given to the chosen app: the stream URL or a file URI, replaced by the downloaded file's
	 * URI once a download succeeds.
	 */
	private Uri uriDocument;
	// Localytics
	private LocalyticsSession localyticsSession;
	private long startTime = 0L;

	/**
	 * Attached to the progress dialog, so cancelling the loading dialog leaves the player rather
	 * than leaving a blank screen.
	 */
	private DialogInterface.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			closeVideoPlayScreen();
		}

	};

	private Runnable closeControlBar = new Runnable() {

		@Override
		public void run() {
			closeControlBar();
		}

	};

	private Runnable updateVideoSeekBar = new Runnable() {

		@Override
		public void run() {
			// Re-posts itself every second. onPrepared, onError and closeVideoPlayScreen remove it.
			txt_nowtime.setText(dateFormat.format(mVideoView.getCurrentPosition()));

			video_seekbar.setProgress(mVideoView.getCurrentPosition());

			// The seek bar's max is the duration in milliseconds, so the buffer percentage is
			// scaled to that range; with max 200000 and 40% buffered, the secondary progress is
			// 80000.
			video_seekbar.setSecondaryProgress(mVideoView.getBufferPercentage() * video_seekbar.getMax() / 100);

			handler_UpdateVideoSeekBar.postDelayed(this, 1000);
		}

	};

	private MediaPlayer.OnPreparedListener mediaPlayerPrepared_handler = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.i("VideoPlayer", "onPrepared");

			removeDialog(FileManager.DIALOG_PROGRESS);

			txt_nowtime.setText(dateFormat.format(0));
			txt_totaltime.setText(dateFormat.format(mp.getDuration()));

			video_seekbar.setProgress(0);
			// With max equal to the duration, a progress value is a position in milliseconds,
			// which is what updateVideoSeekBar writes from getCurrentPosition.
			video_seekbar.setMax(mp.getDuration());

			// Localytics
			startTime = System.currentTimeMillis();
			NimbusAPI.playVideoCount++;

			// Stays false if the activity was paused while the video was paused, so a re-prepared
			// video stays paused.
			if (startToRunVideo) {
				mp.start();
				video_play_pause.setImageResource(R.drawable.sandisk_video_seekbar_pause);
			}

			// Removing before posting keeps a single refresh loop when onPrepared runs again after
			// a later onStart sets the URI anew.
			handler_UpdateVideoSeekBar.removeCallbacks(updateVideoSeekBar);
			handler_UpdateVideoSeekBar.postDelayed(updateVideoSeekBar, 0);
		}

	};

	private MediaPlayer.OnErrorListener mediaPlayerError_handler = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.i("VideoPlayer", "onError");

			// Returning true tells MediaPlayer the error is handled, so the completion listener is
			// not also called and the screen stays open for the open-in flow.
			handler_UpdateVideoSeekBar.removeCallbacks(updateVideoSeekBar);
			removeDialog(FileManager.DIALOG_PROGRESS);
			gotoOpenStreaming(videoItem);
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener mediaPlayerCompletion_handler = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.i("VideoPlayer", "onCompletion");

			closeVideoPlayScreen();
		}

	};

	private SeekBar.OnSeekBarChangeListener seekbar_changeHandler = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// Double division keeps the fraction from being truncated to zero; with progress
				// 30000, max 120000 and duration 120000 it seeks to 0.25 × 120000 = 30000 ms.
				mVideoView.seekTo((int) ((double) progress / seekBar.getMax() * mVideoView.getDuration()));
				seekBar.setProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the auto-hide while the user drags; onStopTrackingTouch sets it again for five
			// seconds.
			handler_CloseControlBar.removeCallbacks(closeControlBar);

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			handler_CloseControlBar.postDelayed(closeControlBar, 5000);

		}

	};

	private View.OnClickListener btn_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.llayout_leftback:
					closeVideoPlayScreen();
					break;
				case R.id.video_play_pause:
					changePlayPause();
					break;

				default:
					break;
			}

		}

	};

	/**
	 * Swaps the progress dialog for the chooser; onPrepareDialog binds the grid to
	 * mOpenDocumentMenu before it is shown.
	 */
	private Runnable showOpenDocumentMenu = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_OPEN_DOCUMENT);
		}
	};

	private View.OnClickListener dialogOpenTXT_clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnCancel:
					// Any click on this listener removes the chooser and closes the player; the
					// cancel button only changes its background first.
					btnCancel.setBackgroundColor(0xFF227091);
					break;
				default:
					break;
			}
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
			closeVideoPlayScreen();
		}
	};

	private AdapterView.OnItemClickListener gridOpenDocumentClick_handler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_OPEN_DOCUMENT);
			mDocumentItem = mOpenDocumentMenu.get(position);
			// No application can open the document.
			if ((position == (mOpenDocumentMenu.size() - 1)) && (mDocumentItem.mTitle.equals(getString(R.string.app_name)))) {
				ShowErrorDialog();
			}
			else {
				// Download
				if (FileManager.getDownloadList().size() > 0) {
					handler_ShowOpenDocumentMenu.removeCallbacks(downloadDocument);
					// A zero delay still defers the work until this click callback has returned
					// and the chooser has been removed.
					handler_ShowOpenDocumentMenu.postDelayed(downloadDocument, 0);
				}
				else {
					handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
					handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
				}
			}
		}
	};

	private Runnable downloadDocument = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			// Without writable external storage no download is started and only a toast is shown.
			if (FileManager.mExternalStorageWriteable) {
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache");
				isRunDialog = true;
				DownloadDocumentAsyncTask downloadTask = new DownloadDocumentAsyncTask(mContext, FileManager.getDownloadList());
				mNowDialog = downloadTask.getDialog();
				// From API 11 plain execute runs tasks one at a time; the thread-pool executor
				// lets this download run without waiting behind other AsyncTasks.
				if(Build.VERSION.SDK_INT<11){
					downloadTask.execute();
				}else{
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
			}
		}
	};

	private Runnable showOpenDocumentFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.allfiles_opendocument_fail));
		}
	};

	private Runnable openDocumentAPP = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			// The chosen app's intent gets the stream or file URI, and the player closes right
			// after launching it.
			mDocumentItem.mAppIntent.setData(uriDocument);
			startActivity(mDocumentItem.mAppIntent);
			closeVideoPlayScreen();

			// Localytics
			Map<String, String> values = new HashMap<>();
			String appName = mDocumentItem.getTitle().toString();
			values.put("Open In - Video", appName);
			if (!values.isEmpty() && values.size() > 0) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play_screen);

		// Keeps the display on during playback; closeVideoPlayScreen clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findView();
		setListener();
		// Must run before onStart, which reads videoItem; getTitle is called on it here, so it has
		// to be non-null.
		getBoudleData();
		// Localytics
		startTime = 0L;

		// The session is opened here and again in onResume, and closed in onPause.
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		// Send a screen event
		localyticsSession.tagScreen("VideoPlayScreen");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}

	@Override
	public void onStart() {
		((GlobalVariable) mContext.getApplicationContext()).sendServicePauseAudio();
		// Once set, the flag stays set until the screen closes, because a later onStart sees the
		// music already paused.
		if (MusicUtil.audioIsPlaying) {
			closeToRunAudio = true;
		}

		String playURL;

		// Locations "0" and "1" are streamed from the device, others are local paths
		if (videoItem.getLocation().equals("0") || videoItem.getLocation().equals("1")) {
			// Play counts and timers are only kept for streamed items; onPause stops both timers.
			LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_PLAYED_RAW++;
			LocalyticsConstants.VIDEOS_SUMMARY_VALUE.startTimer();
			LocalyticsConstants.TIME_SPENT_ON_VIDEO_PLAYER_VALUE.startTimer();
			playURL = NimbusAPI.getNimbusUrl();
			// Only the item path is URL-encoded before being appended to the base URL.
			playURL += StringUtil.urlEncode(videoItem.getPath());
		}
		else {
			playURL = videoItem.getPath();
		}
		Log.i("VideoViewer", "onStart=>setVideoURI::Path->" + Uri.parse(playURL));
		// Stays up until onPrepared or onError removes it; cancelling it closes the screen.
		showDialog(FileManager.DIALOG_PROGRESS);

		// onStart runs again on each return to the foreground, so the URI is set again and
		// onPrepared fires again, reading startToRunVideo as set by onPause.
		mVideoView.setVideoURI(Uri.parse(playURL));
		super.onStart();
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Apptentive.onStop(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			Apptentive.engage(this, "video_playback");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When DiscoveryUtil.isRunRefresh() is true the player closes instead of restoring its
		// position.
		if (DiscoveryUtil.isRunRefresh()) {
			closeVideoPlayScreen();
		}
		else {
			DialogAlert.setContext(mContext);
			// Seeks back to where onPause left off and then clears the saved value, so a position
			// is restored only once.
			if (mPositionWhenPaused >= 0) {
				mVideoView.seekTo(mPositionWhenPaused);
				mPositionWhenPaused = -1;
			}
		}
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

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
		// The top bar's visibility stands for all three controls, which openControlBar and
		// closeControlBar always change together.
		if (rlayout_top_bar.getVisibility() == View.INVISIBLE) {
			openControlBar();
		}
		else {
			closeControlBar();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Set gesture detector to activity
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The framework calls onCreateDialog before this, so gridOpenDocument is set by the time
		// the adapter is bound to the current menu list.
		switch (id) {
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
		// Managed dialogs are cached by id until removeDialog; this screen removes them after each
		// use, so each showDialog builds a new one.
		Dialog dialog = null;
		switch (id) {
			case FileManager.DIALOG_PROGRESS:
				dialog = createDialog_Progress();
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

	@Override
	public void onPause() {
		// Localytics
		LocalyticsConstants.VIDEOS_SUMMARY_VALUE.stopTimer();
		LocalyticsConstants.TIME_SPENT_ON_VIDEO_PLAYER_VALUE.stopTimer();

		// The position is saved whether or not the video is playing, so onResume can seek back in
		// both cases.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			video_play_pause.setImageResource(R.drawable.sandisk_video_seekbar_play);
			startToRunVideo = true;
		}
		else {
			startToRunVideo = false;
		}
		super.onPause();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		closeVideoPlayScreen();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are consumed here so the default handling does not change the volume a
		// second time; other keys go to the superclass.
		boolean bool = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {

			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_UP) {
					// Flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears;
					// raising acts on key release and lowering acts on key press.
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 1);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 1);
				}
				break;
			default:
				bool = super.dispatchKeyEvent(event);
				break;
		}
		return bool;
	}

	private void findView() {
		// mContext is set here first, and the other methods and runnables use it from then on.
		mContext = VideoPlayScreen.this;
		mVideoView = (SandiskVideoView) findViewById(R.id.surface_view);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		rlayout_top_bar = (RelativeLayout) findViewById(R.id.rlayout_top_bar);
		rlayout_bottom_bar = (RelativeLayout) findViewById(R.id.rlayout_bottom_bar);
		video_play_pause = (ImageView) findViewById(R.id.video_play_pause);
		llayout_leftback = (LinearLayout) findViewById(R.id.llayout_leftback);
		img_upload = (ImageView) findViewById(R.id.img_upload);
		img_camera = (ImageView) findViewById(R.id.img_camera);
		video_title = (TextView) findViewById(R.id.video_title);
		txt_nowtime = (TextView) findViewById(R.id.txt_nowtime);
		txt_totaltime = (TextView) findViewById(R.id.txt_totaltime);
		video_seekbar = (SeekBar) findViewById(R.id.video_seekbar);

		// The activity itself is the gesture listener.
		gestureDetector = new GestureDetector(this);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private void setListener() {
		video_seekbar.setOnSeekBarChangeListener(seekbar_changeHandler);
		llayout_leftback.setOnClickListener(btn_clickHandler);
		video_play_pause.setOnClickListener(btn_clickHandler);
		img_upload.setOnClickListener(btn_clickHandler);
		img_camera.setOnClickListener(btn_clickHandler);

		// These three listeners drive loading, fallback and exit; without them the progress dialog
		// would never be removed.
		mVideoView.setOnPreparedListener(mediaPlayerPrepared_handler);
		mVideoView.setOnErrorListener(mediaPlayerError_handler);
		mVideoView.setOnCompletionListener(mediaPlayerCompletion_handler);
	}

	private void getBoudleData() {
		videoItem = PlayScreenUtil.videoItem;

		video_title.setText(videoItem.getTitle());
	}

	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		// Tapping outside or pressing back on the loading dialog closes the player through
		// dialog_cancelListener.
		dialogProgress.setOnCancelListener(dialog_cancelListener);
		return dialogProgress;
	}

	private Dialog createDialog_OpenDocument() {
		Dialog dialogOpenDocument = new Dialog(mContext, R.style.dialog);
		dialogOpenDocument.setContentView(R.layout.videoplayer_dialog_openin);
		gridOpenDocument = (GridView) dialogOpenDocument.findViewById(R.id.list);

		gridOpenDocument.setOnItemClickListener(gridOpenDocumentClick_handler);
		btnCancel = (TextView) dialogOpenDocument.findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(dialogOpenTXT_clickHandler);

		// The chooser cannot be dismissed with back; it closes only through its cancel button or a
		// grid item.
		dialogOpenDocument.setCancelable(false);

		return dialogOpenDocument;
	}

	private void prepareDialog_OpenDocument() {
		gridOpenDocument.setAdapter(new VideoOpenInAdapter(mContext, mOpenDocumentMenu));
	}

	private void openControlBar() {
		video_play_pause.setVisibility(View.VISIBLE);
		rlayout_top_bar.setVisibility(View.VISIBLE);
		rlayout_bottom_bar.setVisibility(View.VISIBLE);

		handler_CloseControlBar.removeCallbacks(closeControlBar);
		// Removing before posting restarts the five-second countdown instead of adding a second
		// one.
		handler_CloseControlBar.postDelayed(closeControlBar, 5000);

	}

	private void closeControlBar() {
		video_play_pause.setVisibility(View.INVISIBLE);
		rlayout_top_bar.setVisibility(View.INVISIBLE);
		rlayout_bottom_bar.setVisibility(View.INVISIBLE);

		// Cancels any pending auto-hide so that a manual close does not leave a stale callback.
		handler_CloseControlBar.removeCallbacks(closeControlBar);

	}

	private void closeVideoPlayScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler_UpdateVideoSeekBar.removeCallbacks(updateVideoSeekBar);
		// stopPlayback is called only while playing.
		if (mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
		}
		// Restarts background music only if onStart found it playing.
		if (closeToRunAudio) {
			((GlobalVariable) mContext.getApplicationContext()).sendServicePrepareAudio();
		}
		finish();
		overridePendingTransition(R.anim.zoom_in ,R.anim.zoom_out);
	}

	private void changePlayPause() {

		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			video_play_pause.setImageResource(R.drawable.sandisk_video_seekbar_play);
		}
		else {
			mVideoView.start();
			video_play_pause.setImageResource(R.drawable.sandisk_video_seekbar_pause);
		}

		// Any play or pause press restarts the five-second auto-hide.
		handler_CloseControlBar.removeCallbacks(closeControlBar);
		handler_CloseControlBar.postDelayed(closeControlBar, 5000);
	}

	public void ShowErrorDialog() {
		Log.e(TAG, "ShowErrorDialog");
		// Both the dismiss button and cancelling the alert close the player, so the user always
		// leaves a video that cannot be played.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.video_cannot_play_title);
		dialog.setMessage(R.string.media_cannot_play);
		dialog.setPositiveButton(R.string.media_dismiss_btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeVideoPlayScreen();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				closeVideoPlayScreen();
			}
		});
		dialog.show();
	}

	private void gotoOpenStreaming(VideoItem item) {
		Log.e(TAG, "Unsupported video");
		// Localytics
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("Unsupported Video");

		localyticsSession.upload();

		showDialog(FileManager.DIALOG_PROGRESS);
		ArrayList<CopyItem> documentDownload = new ArrayList<CopyItem>();
		FileManager.Download(mContext, documentDownload);
		// Locations "2" and "3" are opened as local files; every other location gets the stream
		// URL.
		if (!item.getLocation().equals("2") && !item.getLocation().equals("3")) {
			String sPath = NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(item.getPath());
			uriDocument = Uri.parse(sPath);
		}
		else {
			uriDocument = Uri.fromFile(new File(item.getPath()));
		}

		mOpenDocumentMenu = OpenDocumentUtil.getOpenStreamingMenu(mContext, item);
		// Show
		if (mOpenDocumentMenu.size() > 1) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentMenu);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentMenu, 0);
		}
		else if (mOpenDocumentMenu.size() == 1) {
			mDocumentItem = mOpenDocumentMenu.get(0);
			handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
			handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
		}
		else {
			removeDialog(FileManager.DIALOG_PROGRESS);
			ShowErrorDialog();
		}
	}

	/**
	 * An empty target shows the failure toast; any other path is opened as a file. Posting through
	 * the handler runs this UI work on the activity's main thread, whatever thread calls this
	 * method.
	 */
	public void downloadDocumentComplete(String downloadTarget) {
		isRunDialog = false;
		if (downloadTarget.equals("")) {
			handler_ShowOpenDocumentMenu.removeCallbacks(showOpenDocumentFail);
			handler_ShowOpenDocumentMenu.postDelayed(showOpenDocumentFail, 0);
		}
		else {
			uriDocument = Uri.fromFile(new File(downloadTarget));
			handler_ShowOpenDocumentMenu.removeCallbacks(openDocumentAPP);
			handler_ShowOpenDocumentMenu.postDelayed(openDocumentAPP, 0);
		}
	}

}
