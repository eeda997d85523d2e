/*
 * Shows the albums of one artist, passed in as the ARTIST_ITEM extra, and runs play, playlist,
 * share, copy, add-to and delete actions on them. Album lists, song lists and file lists are built
 * on worker threads, and the results are posted back to the main thread through Handler fields and
 * Runnables that update the views or open dialogs. The location string of the artist selects the
 * source. Locations "0" and "1" go through NimbusAPI, and the others use media cursors from
 * MusicUtil. Selection mode shares popup windows and flags stored in MusicUtil with other screens,
 * marks albums by setting their check flag to "1", and expands each checked album into its songs
 * through getMusicListForAction before handing the files to FileManager tasks. A broadcast
 * receiver keeps a now-playing bar in step with playback and fills it with album art from a small
 * bounded cache.
 */
package com.valtalix.scotti.music;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.adapter.ShareMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.ArtistItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.ShareMenuItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.CopyAsyncTask;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.DeletePlaylistAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.DownloadAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the gesture listener so that dispatchTouchEvent can let onDown dismiss open popups
 * before any view sees the touch. The constants NEW_PLAYLIST and SHARE_APP are used as request
 * codes for startActivityForResult.
 */
public class MusicMoreByArtistActivity extends Activity implements GestureDetector.OnGestureListener, MusicUtil.Defs {
	private static final String TAG = MusicMoreByArtistActivity.class.getSimpleName();
	/**
	 * Every helper call and every worker thread in this class uses this reference to the activity
	 * as its Context.
	 */
	private Context mContext = this;

	// gesture detector
	private GestureDetector gestureScanner;

	// UI
	private RelativeLayout rlTopBar;
	private LinearLayout llBack, llNowPlaying;
	private TextView tvTitle, tvNowPlayingTitle, tvNowPlayingArtist;
	private ImageButton ibtnOption;
	private ListView lvList;
	private ImageView ivNowPlaying;
	private MusicMoreByArtistAdapter albumAdapter;

	// data
	private ArtistItem artistItem;
	private ArrayList<AlbumItem> albumList = new ArrayList<AlbumItem>();
	private ArrayList<MusicItem> songList = new ArrayList<MusicItem>();
	/**
	 * The receiver sets IsAudioPlaying from each broadcast. isGetList is set true when a list load
	 * starts and false once updateList has applied the result.
	 */
	private boolean IsAudioPlaying = false, isGetList;
	private AudioIsPlayingReceiver receiver1;
	/**
	 * The album index that the long-press actions work on. The value -1, set by the third main
	 * menu option, makes both playlist handlers add the songs of every album.
	 */
	private int cActionPosition;
	/**
	 * Holds the last track that was reported. The receiver compares it by path so that a repeated
	 * broadcast for the same song does not reload the bar.
	 */
	private MusicItem nowPlayingMusicItem;
	
	private LocalyticsSession localyticsSession;

	// //*** Option Menu Main *** //////////////////////////////////////////////
	private TextView tvOption1, tvOption2, tvOption3, tvOption4;// option menu 1

	// //*** Option Menu Long Press *** ////////////////////////////////////////
	private TextView tvLongPressOption1, tvLongPressOption2,
			tvLongPressOption4, tvLongPressOption5; // Option menu Long Press

	// //*** Option Menu ADD Playlist Dialog *** ////////////////////////////////////////
	private TextView tvAddToPlayListCancel;
	private ListView lvAddToPlayListMenu;
	/**
	 * Row 0 is always the new-playlist entry and the remaining rows are playlist names in cursor
	 * order, so the item click handler can test the position against 0.
	 */
	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();

	// //*** Upload Dialog ***//////////////////////////////////////////////////
	private TextView txt_SelectCount;
	private TextView txtCancel, txtOK, txtAddToTitle;
	private ListView listShare, listAddTo;
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();
	/**
	 * The share target picked in the share dialog, which openAPP reads after any download has
	 * finished.
	 */
	private ShareMenuItem mShareItem;

	// //*** handler *** ///////////////////////////////////////////////////////
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();
	private Handler handler_UpdateList = new Handler();
	private Handler handler_UpdateNowPlaying = new Handler();
	private Handler handler_UpdateSongList = new Handler();

	/**
	 * mIcons and mIconsNo form a ring of at most 150 album-art bitmaps. mIconsNo maps a slot
	 * number, held as a string, to an MD5 key in mIcons, and mNo is the next slot to write.
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	private int mNo = 0;

	/**
	 * The number of checked albums while selection mode is on. Item taps, select all and unselect
	 * all keep it current, and checkUploadSelectCount recounts it from the check flags.
	 */
	private int uploadSelectCount = 0;

	/**
	 * Both threads are kept so that cancelling the progress dialog can interrupt them through
	 * stopBackgroundLoading.
	 */
	private Thread playAllThread = null;
	private Thread shuffleAllThread = null;

	// ***Lifecycle***//////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_more_by_artist_list);

		gestureScanner = new GestureDetector(this);

		// getBoudleData has to run first because setArtistInfo and setList read artistItem.
		// findView has to run before setListener, which binds listeners to the views that findView
		// looked up.
		getBoudleData();
		findView();
		setListener();
		setArtistInfo();
		
		
		// The analytics session is opened here, closed in onPause and opened again in onResume,
		// and queued data is uploaded at each of those steps.
		localyticsSession = new LocalyticsSession(this.getApplicationContext());	// Context used to access device resources
		localyticsSession.open(LocalyticsConstants.getCustomDimension());						// open the session
		localyticsSession.tagScreen("MusicMoreByArtistActivity");
		// A customer id is attached only while NimbusAPI reports a connection.
		if(NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();	
	}

	@Override
	protected void onPause() {
		super.onPause();
		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
		unRegisterReceiver();
		
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a discovery refresh runs, the screen closes instead of registering anything.
		// unRegisterReceiver unregisters only a receiver that was registered, so registration and
		// unregistration stay paired.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
			DialogAlert.setContext(mContext);
			DiscoveryUtil.setContext(mContext);
			registerReceiver();

			// The flag is set just before CreatePlaylist is launched. Returning from that screen
			// skips one reload and clears the flag, while every other resume reloads the album
			// list so that changes made on other screens show up.
			if (MusicUtil.IsAddToNewPlaylist) {
				MusicUtil.IsAddToNewPlaylist = false;
			} else {
				setList();
			}
		}
		localyticsSession.open(LocalyticsConstants.getCustomDimension());					// open the session
		localyticsSession.upload();	// upload any data

	}

	@Override
	public void onBackPressed() {
		// Back first closes any of the four shared popups, and the activity finishes only when
		// none of them is showing.
		if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())
				|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())
				|| (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing())
				|| (MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())) {
			if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())
					|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) {
				// Leaving selection mode clears the adapter flag, and the list gets back the
				// bottom margin that showUploadMenu reserved for the lower bar.
				this.setIsUpload(false);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				params.setMargins(0, 0, 0, 0);
				lvList.setLayoutParams(params);
			}
			MusicUtil.closeAllPopupMenu();
		} else {
			closeActivity();
		}
	}

	/**
	 * Finishes with the same zoom animation pair that this screen uses when it opens other
	 * screens.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private void getBoudleData() {
		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			artistItem = (ArtistItem) extra.getParcelable("ARTIST_ITEM");
		} else {
			finish();
		}
	}
	
	/**
	 * Each loader thread tests its interrupt flag once, at the start. After that, getAllSong stops
	 * between albums once the cancel handler has cleared the play-all and shuffle-all flags.
	 */
	public void stopBackgroundLoading(){
		if(playAllThread !=null && playAllThread.isAlive())
			playAllThread.interrupt();
		if(shuffleAllThread !=null && shuffleAllThread.isAlive())
			shuffleAllThread.interrupt();
	}
	// ***Init***//////////////////////////////////////////////////////////////////
	private void findView() {
		rlTopBar = (RelativeLayout) this.findViewById(R.id.rlTopBar);
		llBack = (LinearLayout) this.findViewById(R.id.llBack);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		ibtnOption = (ImageButton) this.findViewById(R.id.ibtnOption);
		lvList = (ListView) this.findViewById(R.id.lvList);
		llNowPlaying = (LinearLayout) this.findViewById(R.id.llNowPlaying);
		ivNowPlaying = (ImageView) this.findViewById(R.id.ivNowPlaying);
		tvNowPlayingTitle = (TextView) this.findViewById(R.id.tvNowPlayingTitle);
		tvNowPlayingArtist = (TextView) this.findViewById(R.id.tvNowPlayingArtist);
	}

	private void setListener() {
		llBack.setOnClickListener(onClick_Handler);
		ibtnOption.setOnClickListener(onClick_Handler);
		lvList.setOnItemClickListener(listClick_handler);
		lvList.setOnItemLongClickListener(longClick_handler);
		llNowPlaying.setOnClickListener(onClick_Handler);
	}

	// ***UI***//////////////////////////////////////////////////////////////////
	private void setArtistInfo() {
		// An artist name that is the empty string is shown with the localized unknown label.
		if (artistItem.getArtist().equals("")) {
			tvTitle.setText(mContext.getString(R.string.audio_unknown));
		} else {
			tvTitle.setText(artistItem.getArtist());
		}
	}

	// ***Data***//////////////////////////////////////////////////////////////////
	private void setList() {
		// Locations "0" and "1" list albums through NimbusAPI. Every other location uses the local
		// album cursor.
		if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1")) {
			getNimbusList();
		} else {
			getMobileList();
		}
	}

	/**
	 * The progress dialog is shown on the main thread before the worker starts. The finally block
	 * always posts updateList, so the dialog is removed and the adapter is rebuilt even when the
	 * fetch throws, and in that case albumList stays the empty list created just before the call.
	 */
	private void getNimbusList() {
		this.showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					isGetList = true;
					if (albumList != null) {
						albumList = null;
					}
					albumList = new ArrayList<AlbumItem>();
					albumList = NimbusAPI.getMusicAlbumsListByArtist(mContext, artistItem.getArtist());

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					handler_UpdateList.postDelayed(updateList, 0);
				}
			}
		}).start();
	}

	/**
	 * Reads the local album cursor for the artist on a worker thread. Each row becomes an
	 * AlbumItem built with "0" and "2" as its first two arguments and with album_id stored as the
	 * art path. If a row fails, the albums added so far are kept, and updateList is posted from
	 * the finally block.
	 */
	private void getMobileList() {
		this.showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					isGetList = true;
					if (albumList != null) {
						albumList = null;
					}
					albumList = new ArrayList<AlbumItem>();
					String artist = artistItem.getArtist();
					Cursor cursor = MusicUtil.getAlbumListByArtist(mContext, artist);
					cursor.moveToFirst();
					// The loop ends once moveToNext has stepped past the last row, which is when
					// getPosition equals getCount.
					while (cursor.getPosition() != cursor.getCount()) {
						String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
						String albumArtPath = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
						albumList.add(new AlbumItem("0", "2", album, artist, albumArtPath));
						cursor.moveToNext();
					}
					cursor.close();

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					handler_UpdateList.postDelayed(updateList, 0);
				}
			}
		}).start();
	}

	/**
	 * A new receiver for the "AudioIsPlaying" action is registered on every resume, and onPause
	 * unregisters it through unRegisterReceiver.
	 */
	private void registerReceiver() {
		receiver1 = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		mContext.registerReceiver(receiver1, filter1);
	}

	private void unRegisterReceiver() {
		// The receiver is registered only when no refresh was running, so only a registered
		// receiver is unregistered.
		if (receiver1 != null) {
			mContext.unregisterReceiver(receiver1);
			receiver1 = null;
		}
	}

	/**
	 * A broadcast with no extras is ignored. While audio plays, the bar is filled in and shown,
	 * and the list gets a bottom margin equal to the bar height. When playback stops, the bar is
	 * hidden and the margin goes back to zero.
	 */
	public class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
				if (IsAudioPlaying) {
					MusicItem musicItem = (MusicItem) bundle.getParcelable("MUSIC_ITEM");
					if (nowPlayingMusicItem == null || !musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
						nowPlayingMusicItem = musicItem;
						loadNowPlayingView();
					}

					// The visibility test lets the layout change run only when the state actually
					// flips, not on every broadcast.
					if (llNowPlaying.getVisibility() == LinearLayout.INVISIBLE) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						params.setMargins(0, 0, 0, llNowPlaying.getLayoutParams().height);
						lvList.setLayoutParams(params);
						llNowPlaying.setVisibility(LinearLayout.VISIBLE);
					}
				} else {
					if (llNowPlaying.getVisibility() == LinearLayout.VISIBLE) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						params.setMargins(0, 0, 0, 0);
						lvList.setLayoutParams(params);
						llNowPlaying.setVisibility(LinearLayout.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * When the reported item has an empty album art path, the full item is looked up by location
	 * and path. The old item is kept if that lookup returns nothing or has no path. Any pending
	 * view update is removed before the new one is posted, so only one is queued.
	 */
	private void loadNowPlayingView() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				if (nowPlayingMusicItem.getAlbumArtPath().equals("")) {
					MusicItem mItem = MusicUtil.getMusicItem(mContext, nowPlayingMusicItem.getLocation(), nowPlayingMusicItem.getPath());
					if (mItem != null && mItem.getPath() != null)
						nowPlayingMusicItem = mItem;
				}

				handler_GetMusicItemCompleted.removeCallbacks(getLoadNowPlayingView);
				handler_GetMusicItemCompleted.postDelayed(getLoadNowPlayingView, 0);
			}

		}).start();
	}

	/**
	 * Decodes a square image of 129 dp. Locations "0" and "1" load it from the item's art URL, and
	 * the others query local album art with the stored art path. If no bitmap comes back, nothing
	 * is posted and the bar keeps its placeholder thumbnail.
	 */
	void loadNowPlayingICON(final MusicItem item) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				ContentResolver mContentResolver = mContext.getContentResolver();
				int imgSize = Dimension.dip2px(mContext, 129);
				if (item.getLocation().equals("0") || item.getLocation().equals("1")) {
					bitmap = BitmapUtil.getUrlBitmap(mContext, item.getAlbumArtPath(), imgSize, imgSize, false);
				} else {
					bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(), imgSize);
				}
				if (bitmap != null) {
					// Cache writes happen on worker threads, so they lock mIcons, the same object
					// that getCachedIcon locks to read.
					synchronized (mIcons) {
					// Example: with 150 icons stored and mNo at 150, mNo wraps to 0, the entry
					// recorded in slot "0" is evicted, the new icon takes slot "0", and mNo
					// becomes 1.
					if (mIcons.size() + 1 > 150) {
						if (mNo >= 150) {
							mNo = 0;
						}
						mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
						mIconsNo.remove(String.valueOf(mNo));
					}
					mIcons.put(item.getMD5(), bitmap);
					mIconsNo.put(String.valueOf(mNo++), item.getMD5());
					}

					// A 100 ms delay is used, and any update still pending is dropped so that one
					// redraw covers quick successive loads.
					handler_UpdateNowPlaying.removeCallbacks(updateNowPlaying);
					handler_UpdateNowPlaying.postDelayed(updateNowPlaying, 100);
				}
			}

		}).start();
	}

	// ***MULTI-BUTTON gesture***//////////////////////////////////////////////////////////////////
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes through the gesture detector first. When onDown consumes it because a
		// popup was dismissed, the touch does not reach the list or buttons underneath, so closing
		// a menu does not also click an item.
		if (gestureScanner != null) {
			if (gestureScanner.onTouchEvent(ev)) {
				return true;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean consumed = false;
		if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
			// The main menu closes for any touch below the 48 dp top band and for any touch in
			// that band left of the last 34 dp of the screen width. A touch on the option button
			// area is not consumed, so the button's click handler can toggle the menu itself.
			if (e.getY() > Dimension.dip2px(mContext, 48) || (e.getY() < Dimension.dip2px(mContext, 48) && e.getX() < (Dimension.displayWidth - Dimension.dip2px(mContext, 34)))) {
				MusicUtil.pwOptionMenuMain.dismiss();
				consumed = true;
			}
		} else if (MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing()) {
			MusicUtil.pwOptionMenuLongPress.dismiss();
			consumed = true;
		} else if (MusicUtil.pwOptionMenuPlaylist != null && MusicUtil.pwOptionMenuPlaylist.isShowing()) {
			MusicUtil.pwOptionMenuPlaylist.dismiss();
			consumed = true;
		}
		return consumed;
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

	// **// Runnable *** /////////////////////////////////////////////////////
	private Runnable gotoLongPressPlayComplete = new Runnable() {
		@Override
		public void run() {
			MusicUtil.musicMain.closeProgressDialog();

			localyticsSession.tagScreen("Individual Song");
			MusicUtil.gotoPlayScreen(mContext, true, 0, musicList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	};
	private Handler handler_GetMusicSongsListByAlbumCompleted = new Handler();
	private Handler handler_GetMusicItemCompleted = new Handler();

	/**
	 * Applies a freshly loaded album list by building a new adapter. While a play-all or
	 * shuffle-all run is active, the progress dialog is left open because updateSongList removes
	 * it when that run finishes.
	 */
	private Runnable updateList = new Runnable() {
		@Override
		public void run() {
			albumAdapter = new MusicMoreByArtistAdapter(mContext, albumList);
			lvList.setAdapter(albumAdapter);

			if (!MusicUtil.IsPlayAll && !MusicUtil.IsShuffleAll) {
				removeDialog(FileManager.DIALOG_PROGRESS);
			}

			isGetList = false;
		}
	};
	
	/**
	 * Removes the progress dialog, then opens the player on the collected songs. When no songs
	 * were found, both run flags are cleared and a no-files toast is shown.
	 */
	private Runnable updateSongList = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);

			if (songList.size() > 0) {
				localyticsSession.tagScreen("Individual Song");
				MusicUtil.gotoPlayScreen(mContext, true, 0, songList);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			} else {
				MusicUtil.IsPlayAll = false;
				MusicUtil.IsShuffleAll = false;
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.music_no_file_for_action));
			}
		}
	};
	
	/**
	 * Shows the cached art for the current track if it is there. Otherwise it shows the item's
	 * placeholder resource and starts a load, and updateNowPlaying swaps the bitmap in later.
	 */
	private Runnable getLoadNowPlayingView = new Runnable() {
		@Override
		public void run() {
			if (!mIcons.isEmpty() && getCachedIcon(nowPlayingMusicItem.getMD5()) != null) {
				ivNowPlaying.setImageBitmap(getCachedIcon(nowPlayingMusicItem.getMD5()));
				ivNowPlaying.setScaleType(ScaleType.CENTER_CROP);

			} else {
				ivNowPlaying.setImageResource(nowPlayingMusicItem.getThumbGenID());
				ivNowPlaying.setScaleType(ScaleType.CENTER_CROP);
				loadNowPlayingICON(nowPlayingMusicItem);
			}
			tvNowPlayingTitle.setText(nowPlayingMusicItem.getTitle());
			tvNowPlayingArtist.setText(nowPlayingMusicItem.getArtist());
		}
	};

	private Runnable updateNowPlaying = new Runnable() {
		@Override
		public void run() {
			ivNowPlaying.setImageBitmap(getCachedIcon(nowPlayingMusicItem.getMD5()));
			ivNowPlaying.setScaleType(ScaleType.CENTER_CROP);
		}
	};

	/**
	 * Reads under the same lock as the worker threads that fill the cache.
	 */
	private Bitmap getCachedIcon(String md5) {
		synchronized (mIcons) {
			return mIcons.get(md5);
		}
	}

	// **// Listener *** /////////////////////////////////////////////////////
	private OnItemClickListener listClick_handler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In selection mode a tap toggles the album's check flag between "1" and "0" and moves
			// the selected count with it. Otherwise the tap opens the album's song screen with the
			// normal album type.
			if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())
					|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) {
				AlbumItem selectItem = albumList.get(position);
				if (selectItem.getCheck().equals("1")) {
					albumList.get(position).setCheck("0");
					uploadSelectCount--;
				} else {
					albumList.get(position).setCheck("1");
					uploadSelectCount++;
				}
				albumAdapter.notifyDataSetChanged();

				setUploadSelectCount(uploadSelectCount);
			} else {
				Intent intent = new Intent(mContext, MusicAlbumSongsActivity.class);
				intent.putExtra("ALBUM_TYPE", NimbusConstants.ALBUM_TYPE_NORMAL);
				intent.putExtra("ALBUM_ITEM", (Parcelable) albumList.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}

		}

	};

	private OnItemLongClickListener longClick_handler = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Long presses are ignored while the selection bars are showing, but the handler still
			// returns true, so no click follows the long press.
			if ((MusicUtil.popupWindowUploadTop == null || !MusicUtil.popupWindowUploadTop.isShowing())
					&& (MusicUtil.popupWindowUploadBottom == null || !MusicUtil.popupWindowUploadBottom.isShowing())) {
				// The pressed index is saved before the menu opens because the menu's handlers act
				// on this index later.
				cActionPosition = position;
				showOptionMenuLongPress();
			}

			return true;
		}

	};

	private OnClickListener onClick_Handler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// One handler serves the screen views and also the popup and dialog views that are
			// inflated later, all told apart by view id.
			switch (v.getId()) {

			// **TOP BAR**/
				// left back button
				case R.id.llBack: {
					closeActivity();
					break;
				}
				// right OPTION Button
				case R.id.ibtnOption: {
					// ***Option Menu Main***/
					if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
						MusicUtil.pwOptionMenuMain.dismiss();
					} else {
						showOptionMenu();
					}

					break;
				}
				case R.id.llNowPlaying: {
					localyticsSession.tagScreen("Individual Song");
					MusicUtil.gotoPlayScreen(mContext, false, 0, null);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				}
				case R.id.tvPlayListCancel: {
					removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				}

				// ***LONG PRESS Option Menu***/
				case R.id.tvLongPressOption1: {
					// Each menu entry is painted in the pressed colour before the menus close and
					// the action starts.
					tvLongPressOption1.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					gotoLongPressPlay();
					break;
				}
				case R.id.tvLongPressOption2: {
					tvLongPressOption2.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				}
				case R.id.tvLongPressOption4: {
					tvLongPressOption4.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					// Any earlier checks are cleared so that only the long-pressed album is
					// selected. showUploadMenu then turns on selection mode, and the recount finds
					// exactly one album.
					unselectAllItems();
					albumList.get(cActionPosition).setCheck("1");
					showUploadMenu();
					break;
				}
				case R.id.tvLongPressOption5: {
					tvLongPressOption5.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					// Checking the album first lets showDeleteDialog pass its checkUnselect test.
					albumList.get(cActionPosition).setCheck("1");
					showDeleteDialog();
					break;
				}

				// ***Option Menu 1***/
				case R.id.tvOption1: {
					tvOption1.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					playAll();
					break;
				}
				// ***Option Menu 2***/
				case R.id.tvOption2: {
					tvOption2.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					shuffleAll();
					break;
				}
				// ***Option Menu 3***/
				case R.id.tvOption3: {
					tvOption3.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					// With no albums there is nothing to add, so only a toast is shown. Otherwise
					// -1 tells the playlist handlers to use every album.
					if (albumList.size() > 0) {
						cActionPosition = -1;
						showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					} else {
						ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.music_no_file_for_action));
					}
					break;
				}
				// ***Option Menu 4***/
				case R.id.tvOption4: {
					tvOption4.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					showUploadMenu();
					break;
				}

				// ***Upload Bars***///////////////////////////////////////
				case R.id.imgbtn_AddTo: {
					setAddToList();
					break;
				}

				case R.id.imgbtn_Share: {
					setShareList();
					break;
				}

				case R.id.imgbtn_Delete: {
					showDeleteDialog();
					break;
				}
				// select all items Button
				case R.id.imgbtn_SelectAll: {
					checkSelectItems();
					break;
				}
				// upload left back button
				case R.id.llayout_uploadLeftback: {
					closeActivity();
					break;
				}
				default:
					break;
			}
		}
	};

	// ***ACTION for MULTI-player***//////////////////////////////////////////////////////////////////
	private ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

	/**
	 * Builds the song list of the long-pressed album on a worker thread and posts the step that
	 * opens the player. A completion still pending is removed first.
	 */
	private void gotoLongPressPlay() {
		MusicUtil.musicMain.showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				musicList.clear();
				musicList = getMusicListForAction(cActionPosition);

				handler_GetMusicSongsListByAlbumCompleted.removeCallbacks(gotoLongPressPlayComplete);
				handler_GetMusicSongsListByAlbumCompleted.postDelayed(gotoLongPressPlayComplete, 0);
			}
		}).start();
	}

	/**
	 * Only location "0" asks NimbusAPI for the album's songs. Every other location reads the local
	 * song cursor, and each row becomes a MusicItem built with "0" and "2", the _data path and
	 * album_id as the art path. The artist is taken from the AlbumItem, not from the row. Every
	 * caller in this class runs this on a worker thread.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int cPosition) {
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		String album = albumList.get(cPosition).getAlbum();
		String artist = albumList.get(cPosition).getArtist();
		if (albumList.get(cPosition).getLocation().equals("0")) {
			musicList = NimbusAPI.getMusicSongsListByAlbum(mContext, album, artist);
		} else {
			Cursor cursor = MusicUtil.getSongListByAlbum(mContext, album, artist);
			cursor.moveToFirst();
			while (cursor.getPosition() != cursor.getCount()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				String albumArtPath = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				String albumName = cursor.getString(cursor.getColumnIndexOrThrow("album"));
				int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
				musicList.add(new MusicItem("0", "2", path, albumArtPath, title, artist, albumName, duration));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return musicList;
	}

	/**
	 * Joins the songs of all albums in list order. The loop condition rechecks the run flags
	 * before each album, so clearing them from the cancel handler ends the walk early and returns
	 * only the songs collected so far.
	 */
	public ArrayList<MusicItem> getAllSong() {
		ArrayList<MusicItem> allSongList = new ArrayList<MusicItem>();
		for (int i = 0; i < albumList.size() && (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll); i++) {
			ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
			musicList = getMusicListForAction(i);
			allSongList.addAll(musicList);
		}
		return allSongList;
	}

	/**
	 * Sets IsPlayAll, rebuilds songList and stores repeat 0 with shuffle off, but only when the
	 * run is still flagged and found songs. The finally block posts updateSongList only while
	 * IsPlayAll is still set, so a cancelled run posts nothing and an exception with the flag
	 * still set ends in the empty-list toast.
	 */
	public void playAll() {
		this.showDialog(FileManager.DIALOG_PROGRESS);
		playAllThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(!playAllThread.isInterrupted()) {
						MusicUtil.IsPlayAll = true;
	
						if (songList != null) {
							songList.removeAll(songList);
						}
	
						songList = new ArrayList<MusicItem>();
						songList = getAllSong();
	
						if (MusicUtil.IsPlayAll && songList.size() > 0) {
							SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
							settings.edit().putInt("PREF_AUDIO_REPEAT", 0).putBoolean("PREF_AUDIO_SHUFFLE", false).commit();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					if (MusicUtil.IsPlayAll) {
						handler_UpdateSongList.removeCallbacks(updateSongList);
						handler_UpdateSongList.postDelayed(updateSongList, 0);
					}
				}
			}
		});
		
		playAllThread.start();
	}

	/**
	 * Works the same way as playAll but uses IsShuffleAll and stores shuffle as on.
	 */
	public void shuffleAll() {
		this.showDialog(FileManager.DIALOG_PROGRESS);
		shuffleAllThread =  new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(!shuffleAllThread.isInterrupted()) {
						MusicUtil.IsShuffleAll = true;
	
						if (songList != null) {
							songList.removeAll(songList);
						}
	
						songList = new ArrayList<MusicItem>();
						songList = getAllSong();
	
						if (MusicUtil.IsShuffleAll && songList.size() > 0) {
							SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
							settings.edit().putInt("PREF_AUDIO_REPEAT", 0).putBoolean("PREF_AUDIO_SHUFFLE", true).commit();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					if (MusicUtil.IsShuffleAll) {
						handler_UpdateSongList.removeCallbacks(updateSongList);
						handler_UpdateSongList.postDelayed(updateSongList, 0);
					}
				}
			}
		});
		
		shuffleAllThread.start();
	}

	// ***pw. Option Menu main***//////////////////////////////////////////////////////////////////
	public void showOptionMenu() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View popupView = inflater.inflate(R.layout.music_option_menu_main_s2, null);
		tvOption1 = (TextView) popupView.findViewById(R.id.tvOption1);
		tvOption2 = (TextView) popupView.findViewById(R.id.tvOption2);
		tvOption3 = (TextView) popupView.findViewById(R.id.tvOption3);
		tvOption4 = (TextView) popupView.findViewById(R.id.tvOption4);

		tvOption1.setOnClickListener(onClick_Handler);
		tvOption2.setOnClickListener(onClick_Handler);
		tvOption3.setOnClickListener(onClick_Handler);
		tvOption4.setOnClickListener(onClick_Handler);

		// The content is measured first so that the drop-down offsets can use its size. The x
		// offset is minus its width plus 40 dp, and the y offset is its height minus 90 dp, which
		// puts the menu left of and near the option button.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		MusicUtil.pwOptionMenuMain = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		MusicUtil.pwOptionMenuMain.showAsDropDown(ibtnOption, -popupView.getMeasuredWidth()
				+ Dimension.dip2px(mContext, 40), popupView.getMeasuredHeight() - Dimension.dip2px(mContext, 90));
	}

	public void closeOptionMenu() {
		if (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) {
			MusicUtil.pwOptionMenuMain.dismiss();
		}
	}

	// ***pw. Option Menu long press***//////////////////////////////////////////////////////////////////
	public void showOptionMenuLongPress() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View popupView = inflater.inflate(R.layout.music_option_menu_long_press_s3, null);

		tvLongPressOption1 = (TextView) popupView.findViewById(R.id.tvLongPressOption1);
		tvLongPressOption2 = (TextView) popupView.findViewById(R.id.tvLongPressOption2);
		tvLongPressOption4 = (TextView) popupView.findViewById(R.id.tvLongPressOption4);
		tvLongPressOption5 = (TextView) popupView.findViewById(R.id.tvLongPressOption5);

		tvLongPressOption1.setOnClickListener(onClick_Handler);
		tvLongPressOption2.setOnClickListener(onClick_Handler);
		tvLongPressOption4.setOnClickListener(onClick_Handler);
		tvLongPressOption5.setOnClickListener(onClick_Handler);

		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		MusicUtil.pwOptionMenuLongPress = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		MusicUtil.pwOptionMenuLongPress.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	// ***Dialog***//////////////////////////////////////////////////////////////////
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case FileManager.DIALOG_SHARE: {
				prepareDialog_Share();
				break;
			}
			case FileManager.DIALOG_ADDTO: {
				prepareDialog_AddTo();
				break;
			}

		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// **local alert**/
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
			case FileManager.DIALOG_ADD_TO_PLAYLIST: {
				dialog = createDialog_AddToPlaylist();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The dialog is removed after each use, so this runs again each time and picks up playlists
	 * created since the last use.
	 */
	private Dialog createDialog_AddToPlaylist() {
		localyticsSession.tagScreen("Add Playlist Prompt");

		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));

		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String playlistName = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
			OptionMenuPlaylist.add(playlistName);
			cursor.moveToNext();
		}
		cursor.close();

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View contentView = inflater.inflate(R.layout.music_option_menu_add_to_playlist, null);

		lvAddToPlayListMenu = (ListView) contentView.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext, OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);

		tvAddToPlayListCancel = (TextView) contentView.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);

		Dialog dialogPlaylist = new Dialog(mContext, R.style.dialog);
		dialogPlaylist.setContentView(contentView);
		dialogPlaylist.setCanceledOnTouchOutside(true);

		return dialogPlaylist;
	}

	/**
	 * Row 0 sets IsAddToNewPlaylist, which makes the next onResume skip its reload, and starts
	 * CreatePlaylist for a result. Any other row adds the chosen songs to the named playlist on a
	 * worker thread. The dialog is removed in both cases.
	 */
	private OnItemClickListener optionListClick_handler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				MusicUtil.IsAddToNewPlaylist = true;
				Intent intent = new Intent(mContext, CreatePlaylist.class);
				startActivityForResult(intent, NEW_PLAYLIST);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			} else {
				final String playlist = OptionMenuPlaylist.get(position);
				new Thread(new Runnable() {
					@Override
					public void run() {
				// all music
				if (cActionPosition == -1) {
					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					for (int i = 0; i < albumList.size(); i++)
						musicList.addAll(getMusicListForAction(i));
					for (int i = 0; i < musicList.size(); i++) {
						MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
					}
				} // one album
				else {
					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(cActionPosition);
					for (int i = 0; i < musicList.size(); i++) {
						MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
					}
				}
					}
				}).start();

			}
			removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
		}
	};

	/**
	 * For NEW_PLAYLIST, only a RESULT_OK reply with a non-null playlist name adds songs, following
	 * the same all-albums or one-album rule as the picker. When the share app returns, SHARE_APP
	 * clears the selection and leaves selection mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case NEW_PLAYLIST: {
				if (resultCode == RESULT_OK) {
					final String playlist = intent.getExtras().getString("MUSIC_NEW_PLAYLIST");
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (playlist != null) {
								// all music
								if (cActionPosition == -1) {
									ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
									for (int i = 0; i < albumList.size(); i++)
										musicList.addAll(getMusicListForAction(i));
									for (int i = 0; i < musicList.size(); i++) {
										MusicUtil.addToPlaylist(mContext, playlist,
												musicList.get(i));
									}
								} // one album
								else {
									ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
									musicList = getMusicListForAction(cActionPosition);
									for (int i = 0; i < musicList.size(); i++) {
										MusicUtil.addToPlaylist(mContext, playlist,
												musicList.get(i));
									}
								}
							}
						}
					}).start();
				}
				break;
			}
			case SHARE_APP: {
				unselectAllItems();
				MusicUtil.closeAllPopupMenu();
				this.setIsUpload(false);
				break;
			}
		}
	}

	public void showProgressDialog() {
		this.showDialog(FileManager.DIALOG_PROGRESS);
	}

	public void closeProgressDialog() {
		this.removeDialog(FileManager.DIALOG_PROGRESS);
	}

	/**
	 * The cancel listener is what lets the user stop a play-all or shuffle-all load.
	 */
	private Dialog createDialog_Progress() {
		Dialog dialogProgress;
		dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		dialogProgress.setOnCancelListener(dialogProgress_cancelHandler);

		return dialogProgress;
	}

	private DialogInterface.OnCancelListener dialogProgress_cancelHandler = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// The threads are interrupted and both flags are cleared, so getAllSong stops and the
			// runners post nothing afterwards.
			if(MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll) {
				stopBackgroundLoading();
				MusicUtil.IsPlayAll = false;
				MusicUtil.IsShuffleAll = false;
			}
		}
	};

	/**
	 * The delete and copy dialogs write to the same txtCancel and txtOK fields, so the dialog
	 * created most recently owns them.
	 */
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

	private Dialog createDialog_Copy() {
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_copy);

		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);

		return dialogDelete;
	}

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
		if (mAddToMenu.size() > 1) {
			txtAddToTitle.setText(R.string.upload_dialog_title);
		} else {
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	// ***ACTION***//////////////////////////////////////////////////////////////////

	private OnClickListener dialogDeleteTXT_clickHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.txtCancel: {
					txtCancel.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				}
				case R.id.txtOK: {
					// deleteFile only starts a worker, so the dialog can be removed right after.
					deleteFile();
					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				}
				default:
					break;
			}
		}
	};

	private OnClickListener dialogCopyTXT_clickHandler = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.txtCancel: {
					txtCancel.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_COPY);
					break;
				}
				// The stored copy list is used first and the stored query data second. When
				// FileManager holds neither, no task is started. Below SDK 11 the task runs with
				// execute, and from 11 on it runs on the thread pool executor.
				case R.id.txtOK: {
					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_COPY);
					CopyAsyncTask pasteTask = null;
					ArrayList<CopyItem> copySourceList = FileManager.getCopyList();
					ProviderQueryData<MusicItem> copyQueryData = FileManager.getCopyQueryData();
					if (copySourceList != null) {
						pasteTask = new CopyAsyncTask(mContext, copySourceList);
					} else if (copyQueryData != null) {
						pasteTask = new CopyAsyncTask(mContext, FileManager.getCopyQuerySourceType(), copyQueryData);
					}
					if (pasteTask != null) {
						if (Build.VERSION.SDK_INT < 11) {
							pasteTask.execute();
						} else {
							pasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Removes the progress dialog and chooses the message wording by the artist's location, "2" or
	 * "3" against every other value.
	 */
	private Runnable showAddToMenuFail = new Runnable() {
		@Override
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			String strTotal = mContext.getString(R.string.upload_no_target);
			if (artistItem.getLocation().equals("2") || artistItem.getLocation().equals("3")) {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};

	/**
	 * Posted by setAddToList once its worker has built a non-empty target menu.
	 */
	private Runnable showAddToMenu = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};

	/**
	 * The chosen target becomes the paste destination, and the add-to task then works on the list
	 * that FileManager.AddTo received in setAddToList.
	 */
	private OnItemClickListener listAddToClick_handler = new OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_ADDTO);
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			AddToAsyncTask addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			if (Build.VERSION.SDK_INT < 11) {
				addToTask.execute();
			} else {
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	private Runnable showShareFail = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_share_item_fail));
		}
	};

	private Runnable showShareMenu = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			showDialog(FileManager.DIALOG_SHARE);
		}
	};

	private OnItemClickListener listShareClick_handler = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);
			// The copy entry is recognised only when it is the last row and its title matches the
			// copy label. Other targets download first when FileManager holds a download list, and
			// otherwise go straight to openAPP.
			if ((position == (mShareToMenu.size() - 1)) && mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))) {
				setCopyPath();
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

	/**
	 * Needs writable external storage. The share cache folder is deleted and made again so that
	 * only this download ends up in it, and then the download task runs. Without writable storage
	 * a toast asks for a card.
	 */
	private Runnable downloadFiles = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if (FileManager.mExternalStorageWriteable) {
				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString() + "/Media Drive/.Cache/.share");
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				if (Build.VERSION.SDK_INT < 11) {
					downloadTask.execute();
				} else {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
			}
		}
	};

	/**
	 * Every file under the share folder is collected, directories included, through the recursive
	 * getSelectUri. If none are found the share fails, and otherwise the chosen app is opened.
	 */
	public void downloadComplete() {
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
		MusicUtil.closeAllPopupMenu();
		this.setIsUpload(false);
	}

	/**
	 * An ACTION_SEND intent gets only the first URI as its stream, and any other action gets the
	 * whole list. Starting it for SHARE_APP makes onActivityResult reset selection mode on return.
	 */
	private Runnable openAPP = new Runnable() {
		@Override
		public void run() {
			if (mShareItem.mAppIntent.getAction().equals(Intent.ACTION_SEND)) {
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			} else {
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			startActivityForResult(mShareItem.mAppIntent, SHARE_APP);
		}
	};

	/**
	 * Does nothing when no album is checked, since checkUnselect has already shown a toast.
	 * Otherwise the song list is built on a worker and passed to FileManager.Copy, and the total
	 * count is then shown on the main thread.
	 */
	private void setCopyPath() {
		if (!checkUnselect()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
					copyList = getCopyList();
					FileManager.Copy(mContext, copyList, false, 0);
					handler_CopyComplete.removeCallbacks(copyComplete);
					handler_CopyComplete.postDelayed(copyComplete, 0);
				}
			}).start();
		}
	}

	private Runnable copyComplete = new Runnable() {
		@Override
		public void run() {
			MusicUtil.closeAllPopupMenu();
			setIsUpload(false);
			unselectAllItems();
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), FileManager.getTotalCopyCount());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};

	private void showDeleteDialog() {
		if (!checkUnselect()) {
			showDialog(FileManager.DIALOG_DELETE);
		}
	}

	/**
	 * The song paths are built on a worker thread and registered with FileManager.Delete as file
	 * deletes. deleteStart then chooses the task class by the type FileManager reports.
	 */
	private void deleteFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				deleteList = getDeleteList();
				FileManager.Delete(mContext, deleteList, NimbusConstants.DELETE_TYPE_FILE, 0);
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	private Runnable deleteStart = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if (FileManager.getDeleteType() == NimbusConstants.DELETE_TYPE_PLAYLIST) {
				DeletePlaylistAsyncTask deleteTask = new DeletePlaylistAsyncTask(mContext, FileManager.getDeleteList_Playlist());
				if (Build.VERSION.SDK_INT < 11) {
					deleteTask.execute();
				} else {
					deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				DeleteAsyncTask deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
				if (Build.VERSION.SDK_INT < 11) {
					deleteTask.execute();
				} else {
					deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	/**
	 * Waits for media scanning before reloading. For example, with nowScanCount at 2 it re-posts
	 * itself every 1000 ms until the count drops below 1, resets the count to 0 and calls setList.
	 */
	private Runnable uploadCompleteUpdateList = new Runnable() {
		@Override
		public void run() {
			if (MediaScannerUtil.nowScanCount < 1) {
				MediaScannerUtil.nowScanCount = 0;
				setList();
			} else {
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * Shows a completion message from the counts, clears the selection, leaves selection mode and
	 * schedules the reload that waits for scanning.
	 */
	public void deleteComplete(int totalCount, int addToCount) {
		String sTitle = "";
		String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle, sMsg);
		unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		setIsUpload(false);
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	// ***Upload Action***//////////////////////////////////////////////////////////////////

	public void showUploadMenu() {
		// Acts as a toggle. When either selection bar is showing, both are dismissed. Otherwise
		// any other popup is closed and the top and bottom bars, each 50 dp high, are built and
		// shown.
		if (((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) || (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()))) {
			MusicUtil.popupWindowUploadTop.dismiss();
			MusicUtil.popupWindowUploadBottom.dismiss();
		} else {
			MusicUtil.closeAllPopupMenu();
			// ***top bar***///////////////////////////////////////////////
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			View popupViewTop = mInflater.inflate(R.layout.mvp_upload_menu_top, null);

			MusicUtil.popupWindowUploadTop = new PopupWindow(popupViewTop, LayoutParams.FILL_PARENT,
					Dimension.dip2px(mContext, 50));
			LinearLayout llayout_uploadLeftback = (LinearLayout) popupViewTop
					.findViewById(R.id.llayout_uploadLeftback);
			ImageButton imgbtnSelectAll = (ImageButton) popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txt_SelectCount = (TextView) popupViewTop.findViewById(R.id.txt_uploadTitle);

			// ***bottom bar***///////////////////////////////////////////
			View popupViewBottom = mInflater.inflate(R.layout.mvp_upload_menu_bottom, null);

			MusicUtil.popupWindowUploadBottom = new PopupWindow(popupViewBottom,
					LayoutParams.FILL_PARENT, Dimension.dip2px(mContext, 50));
			ImageButton imgbtnAddTo = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtnShare = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtnDelete = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Delete);

			llayout_uploadLeftback.setOnClickListener(onClick_Handler);
			imgbtnSelectAll.setOnClickListener(onClick_Handler);
			imgbtnAddTo.setOnClickListener(onClick_Handler);
			imgbtnShare.setOnClickListener(onClick_Handler);
			imgbtnDelete.setOnClickListener(onClick_Handler);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// The list's bottom margin equals the bottom bar's height so that the last rows are
			// not hidden under the bar.
			params.setMargins(0, 0, 0, MusicUtil.popupWindowUploadBottom.getHeight());
			lvList.setLayoutParams(params);
			
			if(artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1"))
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_download);
			else
				imgbtnAddTo.setImageResource(R.drawable.sandisk_addto_upload);

			// The top bar is dropped over the screen's own top bar and shifted up by 48 dp so that
			// it covers it.
			MusicUtil.popupWindowUploadTop.showAsDropDown(rlTopBar, 0, -Dimension.dip2px(mContext, 48));
			MusicUtil.popupWindowUploadBottom.showAtLocation(popupViewBottom, Gravity.BOTTOM, 0, 0);

			// Turning on selection mode here also recounts the albums already checked, which the
			// long-press upload path relies on.
			this.setIsUpload(true);
		}
	}

	public void refreshList() {
		MusicUtil.closeAllPopupMenu();
		this.setIsUpload(false);
	}

	public void setUploadSelectCount(int uploadSelectCount) {
		// The count text exists only after showUploadMenu has run, so earlier calls change
		// nothing.
		if (txt_SelectCount != null) {
			if (uploadSelectCount == 0) {
				txt_SelectCount.setText(R.string.upload_top_bar_selectitems);
			} else {
				// The analytics tag fires only at the moment the count reaches exactly 2.
				if(uploadSelectCount == 2){
					localyticsSession.tagScreen("Select Multiple (Music)");
				}
				String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
				txt_SelectCount.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allfiles_files_l)));
			}
		}
	}

	/**
	 * Returns true and shows a toast when no album has its check flag set to "1", including when
	 * the list is empty. Every caller goes ahead only on false.
	 */
	public boolean checkUnselect() {
		boolean unselectFlag = true;
		int listSize = albumList.size();
		for (int i = 0; i < listSize; i++) {
			if (albumList.get(i).getCheck().equals("1")) {
				unselectFlag = false;
				break;
			}
		}
		if (unselectFlag)
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));

		return unselectFlag;
	}

	private void setAddToList() {
		if (!checkUnselect()) {
			this.showProgressDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
					// The menu state is reset before addToList runs, because addToList calls
					// checkLocation for each checked album.
					UploadAddToUtil.menuInitialize();
					addToList = addToList();
					FileManager.AddTo(mContext, addToList);
					// Locations "0" and "1" ask for menu type 0, and all others ask for type 1. An
					// empty menu leads to the no-target toast instead of the dialog.
					if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1"))
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, 0);
					else
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, 1);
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

	/**
	 * A full target shows only the space message. Otherwise the completion message is shown with
	 * the counts. Either way the selection is cleared, selection mode ends and a reload is
	 * scheduled after scanning.
	 */
	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {
		if (isFreeSpaceFull) {
			DialogAlert.showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		}
		else {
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
		unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		setIsUpload(false);
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	private void setShareList() {
		if (!checkUnselect()) {
			this.showProgressDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The shared URI list is replaced before each share so that URIs from an
					// earlier share are not sent again.
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload = new ArrayList<CopyItem>();
					// Locations "0" and "1" share by first downloading the songs. Other locations
					// share local file URIs built by getSelectUri.
					if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1"))
						shareDownload.addAll(getDownloadList());
					else
						UploadShareToUtil.mShareToUris.addAll(getSelectUri());

					// The share fails only when there are no local URIs and nothing to download.
					// Otherwise the download list, which is empty for local locations, is handed
					// to FileManager before the share menu is built.
					if (UploadShareToUtil.mShareToUris.size() < 1 && shareDownload.size() < 1) {
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					} else {
						FileManager.Download(mContext, shareDownload);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						handler_ShowShareMenu.removeCallbacks(showShareMenu);
						handler_ShowShareMenu.postDelayed(showShareMenu, 0);
					}
				}
			}).start();

		}
	}

	/**
	 * Shows the empty-selection text first, then counts the albums whose check flag is "1" and
	 * shows that total.
	 */
	public void checkUploadSelectCount() {
		uploadSelectCount = 0;
		setUploadSelectCount(uploadSelectCount);

		int size = albumList.size();

		for (int i = 0; i < size; i++) {
			if (albumList.get(i).getCheck().equals("1")) {
				uploadSelectCount++;
			}
		}
		setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * If every album is already checked, or the list is empty, all checks are cleared. Otherwise
	 * all albums are checked. Example: with 3 albums and 2 checked, the unchecked one is found,
	 * select all runs and the count becomes 3.
	 */
	public void checkSelectItems() {
		boolean unselectFlag = true;

		int size = albumList.size();

		for (int i = 0; i < size; i++) {
			if (albumList.get(i).getCheck().equals("0")) {
				unselectFlag = false;
				break;
			}
		}

		if (unselectFlag) {
			unselectAllItems();
		} else {
			selectAllItems();
		}

		albumAdapter.notifyDataSetChanged();
	}

	/**
	 * The count is set straight to the list size because every album is now checked.
	 */
	public void selectAllItems() {
		int size = albumList.size();

		for (int i = 0; i < size; i++) {
			albumList.get(i).setCheck("1");
		}
		uploadSelectCount = size;
		setUploadSelectCount(uploadSelectCount);
	}

	public void unselectAllItems() {
		int size = albumList.size();

		for (int i = 0; i < size; i++) {
			albumList.get(i).setCheck("0");
		}

		uploadSelectCount = 0;
		setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Adds one file entry per song of each checked album and marks it as remote for locations "0"
	 * and "1". checkLocation is told the location of each checked album.
	 */
	public ArrayList<CopyItem> addToList() {
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		boolean isDIR = false;
		boolean isNimbus = true;
		String path = "";

		if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1"))
			isNimbus = true;
		else
			isNimbus = false;

		int listSize = albumList.size();

		for (int i = 0; i < listSize; i++) {
			if (albumList.get(i).getCheck().equals("1")) {
				UploadAddToUtil.checkLocation(albumList.get(i).getLocation());
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);
				for (int j = 0; j < musicList.size(); j++) {
					path = musicList.get(j).getPath();
					addToList.add(new CopyItem(isDIR, isNimbus, path));
				}
			}
		}

		return addToList;
	}

	/**
	 * Only locations "2" and "3" produce URIs. For any other location an empty list comes back, so
	 * sharing from there depends on getDownloadList.
	 */
	public ArrayList<Uri> getSelectUri() {
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		File file = null;
		if (artistItem.getLocation().equals("2") || artistItem.getLocation().equals("3")) {
			int listSize = albumList.size();
			for (int i = 0; i < listSize; i++) {
				if (albumList.get(i).getCheck().equals("1")) {
					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);
					for (int j = 0; j < musicList.size(); j++) {
						file = new File(musicList.get(j).getPath());
						shareUris.addAll(getSelectUri(file));
					}
				}
			}
		}

		return shareUris;
	}

	/**
	 * A directory adds the URIs of every file beneath it, found by recursion, and a plain file
	 * adds its own URI.
	 */
	private ArrayList<Uri> getSelectUri(File file) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (file.isDirectory()) {
			File[] sChildren = file.listFiles();
			for (int i = 0; i < sChildren.length; i++) {
				uris.addAll(getSelectUri(sChildren[i]));
			}
		} else {
			uris.add(Uri.fromFile(file));
		}

		return uris;
	}

	/**
	 * Builds entries only for locations "0" and "1", so local albums give an empty list and are
	 * shared through URIs instead.
	 */
	public ArrayList<CopyItem> getDownloadList() {
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();

		if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1")) {
			boolean isDIR = false;
			boolean isNimbus = true;
			String path = "";
			int listSize = albumList.size();
			for (int i = 0; i < listSize; i++) {
				if (albumList.get(i).getCheck().equals("1")) {
					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);
					for (int j = 0; j < musicList.size(); j++) {
						path = musicList.get(j).getPath();
						downloadList.add(new CopyItem(isDIR, isNimbus, path));
					}
				}
			}
		}

		return downloadList;
	}

	/**
	 * Builds one copy entry per song of each checked album, marked remote for locations "0" and
	 * "1".
	 */
	public ArrayList<CopyItem> getCopyList() {
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		boolean isDIR = false;
		boolean isNimbus = true;
		String path = "";

		if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1"))
			isNimbus = true;
		else
			isNimbus = false;

		int listSize = albumList.size();

		for (int i = 0; i < listSize; i++) {
			if (albumList.get(i).getCheck().equals("1")) {
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);
				for (int j = 0; j < musicList.size(); j++) {
					path = musicList.get(j).getPath();
					copyList.add(new CopyItem(isDIR, isNimbus, path));
				}
			}
		}

		return copyList;
	}

	/**
	 * Builds the same per-song entries for the delete worker, so deleting an album deletes each of
	 * its song files.
	 */
	public ArrayList<CopyItem> getDeleteList() {
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		boolean isDIR = false;
		boolean isNimbus = true;
		String path = "";

		if (artistItem.getLocation().equals("0") || artistItem.getLocation().equals("1"))
			isNimbus = true;
		else
			isNimbus = false;

		int listSize = albumList.size();

		for (int i = 0; i < listSize; i++) {
			if (albumList.get(i).getCheck().equals("1")) {
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);
				for (int j = 0; j < musicList.size(); j++) {
					path = musicList.get(j).getPath();
					deleteList.add(new CopyItem(isDIR, isNimbus, path));
				}
			}
		}
		return deleteList;
	}

	/**
	 * The adapter redraws with or without check boxes. Entering selection mode also recounts the
	 * checked albums so that the top bar text is right from the start.
	 */
	public void setIsUpload(boolean isUpload) {
		albumAdapter.isUpload = isUpload;
		albumAdapter.notifyDataSetChanged();

		if (isUpload) {
			checkUploadSelectCount();
		}

	}

}
