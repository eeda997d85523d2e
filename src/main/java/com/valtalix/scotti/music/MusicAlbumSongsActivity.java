/*
 * Shows the songs of one album, genre album, recent album or playlist passed in the launching
 * Intent, and lets the user play them, add them to playlists, and add to, share, copy or delete
 * checked songs. Songs load on a worker thread from NimbusAPI or from a Cursor, and art loads on
 * further threads into the shared mIcons cache. Workers never touch views: they post Runnables to
 * Handlers built on the UI thread. Popups are held in static MusicUtil fields, so back presses,
 * touches and menu actions can all close them. Each MusicItem's check flag ("1" or "0") holds the
 * selection, and uploadSelectCount mirrors the count shown in the selection top bar.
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
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.valtalix.scotti.construct.PlaylistItem;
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
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own GestureDetector listener: every touch goes through dispatchTouchEvent
 * into gestureScanner, so onDown can close open popups before the touch reaches any view.
 */
public class MusicAlbumSongsActivity extends Activity implements GestureDetector.OnGestureListener,MusicUtil.Defs{

	/**
	 * Holds a value only while registered: registerReceiver sets it and unRegisterReceiver clears
	 * it, so the null check there prevents unregistering twice or unregistering something never
	 * registered.
	 */
	private AudioIsPlayingReceiver receiver1;
	/**
	 * Used as the Context everywhere, including on worker threads, for content resolvers, strings
	 * and FileManager or MusicUtil calls.
	 */
	private Context mContext = this;
	private GestureDetector gestureScanner;

	private static final String TAG = MusicAlbumSongsActivity.class.getSimpleName();
	/**
	 * Set true when setList's worker starts and reset to false in updateList on the UI thread, so
	 * it is true exactly while a load is in progress.
	 */
	private boolean isGetList;
	/**
	 * One of the NimbusConstants.ALBUM_TYPE_* values. It selects where songs load from, the header
	 * art, the add-to menu mode, the share source and the delete type.
	 */
	private int albumType;
	private AlbumItem albumItem;
	/**
	 * Read from the extras only for genre albums and used only by the genre queries in setList.
	 */
	private String albumGenre;
	private MusicAlbumSongsAdapter musicAdapter;
	/**
	 * Replaced by setList's worker on every load; updateList then builds a new adapter over it.
	 * Positions from list clicks index straight into it, and each item's check flag is the
	 * selection.
	 */
	private ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

	/**
	 * Last item received in an AudioIsPlaying broadcast. loadNowPlayingView may swap it for a
	 * fuller item fetched by MusicUtil.getMusicItem.
	 */
	private MusicItem nowPlayingMusicItem;
	private RelativeLayout rlTopBar;
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageButton ibtnOption;
	private ImageView ivAlbumArt;
	private TextView tvInfo1;
	private TextView tvInfo2;
	private TextView tvInfo3;
	private ListView lvList;
	private LinearLayout llNowPlaying;
	private ImageView ivNowPlaying;
	private TextView tvNowPlayingTitle;
	private TextView tvNowPlayingArtist;

	/**
	 * Last IsAudioPlaying value received by the receiver, which chooses whether the now-playing
	 * bar is shown or hidden.
	 */
	private boolean IsAudioPlaying = false;

	private TextView tvAddToPlayListCancel;
	private ListView lvAddToPlayListMenu;
	private TextView tvLongPressOption1;
	private TextView tvLongPressOption2;
	private TextView tvLongPressOption3;
	private TextView tvLongPressOption4;
	private TextView tvLongPressOption5;
	private TextView tvOption1;
	private TextView tvOption2;
	private TextView tvOption3;
	private TextView tvOption4;
	/**
	 * Rows of the add-to-playlist dialog: index 0 is always the "new playlist" entry and the rest
	 * are playlist names. optionListClick_handler relies on that layout when it maps positions.
	 */
	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();

	/**
	 * Built on the setAddToList worker by UploadAddToUtil.getAddToMenu and bound to the list in
	 * prepareDialog_AddTo; row positions index into it in listAddToClick_handler.
	 */
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	/**
	 * Built on the setShareList worker and bound in prepareDialog_Share. listShareClick_handler
	 * treats the last entry as the copy action when its title matches.
	 */
	private ArrayList<ShareMenuItem> mShareToMenu = new ArrayList<ShareMenuItem>();

	/**
	 * These Handlers are created while the activity is constructed on the main thread, so every
	 * Runnable posted to them from a worker runs on the UI thread and may touch views.
	 */
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_ShowShareMenu = new Handler();
	private Handler handler_CopyComplete = new Handler();
	private Handler handler_DeleteStart = new Handler();
	private Handler handler_UploadCompleteUpdateList = new Handler();
	private Handler handler_UpdateList = new Handler();
	private Handler handler_UpdateAlbumArt = new Handler();
	private Handler handler_UpdateNowPlaying = new Handler();
	/**
	 * Art cache keyed by MD5 and capped at 150 bitmaps. mIconsNo maps a slot number (as a string)
	 * to the key stored in that slot, and mNo is the next slot, so eviction goes round-robin. Both
	 * art loaders change all three only while holding the mIcons lock.
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	private HashMap<String, String> mIconsNo = new HashMap<String, String>();
	/**
	 * Next slot to fill. Example: once 150 bitmaps are cached mNo is 150, so the next insert
	 * resets it to 0, evicts the key in slot "0", stores the new key there and leaves mNo at 1.
	 */
	private int mNo = 0;

	/**
	 * Row of the last long press, or -1 after "add all to playlist" from the option menu; -1 tells
	 * both the playlist menu and onActivityResult to add every song in musicList.
	 */
	private int cActionPosition;

	private LocalyticsSession localyticsSession;

	/**
	 * Number of checked songs. It is adjusted by taps in selection mode and recomputed by
	 * checkUploadSelectCount, selectAllItems and unselectAllItems.
	 */
	private int uploadSelectCount = 0;

	private Handler handler_GetMusicItemCompleted = new Handler();
	/**
	 * Posted by loadAlbumArt after it caches a bitmap. It reads the cache under the same lock the
	 * loader writes with.
	 */
	private Runnable updateAlbumArt = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized(mIcons){
			ivAlbumArt.setImageBitmap(mIcons.get(albumItem.getMD5()));
			}
		}
	};

	/**
	 * Always posted from setList's finally block, so the progress dialog closes even when loading
	 * throws. A new adapter is built each time because setList replaces musicList with a new list
	 * object. Example: 12 loaded songs show "12 Songs".
	 */
	private Runnable updateList = new Runnable()
	{
		@Override
		public void run()
		{
			musicAdapter = new MusicAlbumSongsAdapter(mContext,musicList);
			lvList.setAdapter(musicAdapter);

			tvInfo3.setText(musicList.size() + " Songs");

			// Close Dialog
			removeDialog(FileManager.DIALOG_PROGRESS);
			isGetList = false;
		}
	};

	/**
	 * Runs after loadNowPlayingView's worker. A cached bitmap is shown at once; otherwise the
	 * item's placeholder resource is shown and loadNowPlayingICON starts, which later posts
	 * updateNowPlaying with the real art.
	 */
	private Runnable getLoadNowPlayingView = new Runnable()
	{
		@Override
		public void run()
		{
			if(!mIcons.isEmpty() && mIcons.get(nowPlayingMusicItem.getMD5()) != null)
			{
				ivNowPlaying.setImageBitmap(mIcons.get(nowPlayingMusicItem.getMD5()));
			    ivNowPlaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else
			{
				ivNowPlaying.setImageResource(nowPlayingMusicItem.getThumbGenID());
				ivNowPlaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadNowPlayingICON(nowPlayingMusicItem);
			}
			tvNowPlayingTitle.setText(nowPlayingMusicItem.getTitle());
			tvNowPlayingArtist.setText(nowPlayingMusicItem.getArtist());
		}
	};

	/**
	 * Posted by loadNowPlayingICON once the bitmap for nowPlayingMusicItem is in the cache; the
	 * cache is read under its lock.
	 */
	private Runnable updateNowPlaying= new Runnable()
	{
		@Override
		public void run()
		{
			synchronized(mIcons){
			ivNowPlaying.setImageBitmap(mIcons.get(nowPlayingMusicItem.getMD5()));
			}
			ivNowPlaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the extras give albumType and albumItem, findView binds the views, and
		// only then can setAlbumInfo fill the header, because it needs both.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.music_album_songs);

		// The activity is the listener; dispatchTouchEvent feeds this detector every touch.
		gestureScanner = new GestureDetector(this);

		getBoudleData();
		findView();
		setListener();
		setAlbumInfo();

		// Localytics init()
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		// Localytics @1. open session
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		// The customer id is set only while NimbusAPI reports a connection, and then holds
		// NimbusAPI.mNimbusMACAddress.
		localyticsSession.tagScreen("Song List");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		// Localytics @2. upload the session
		localyticsSession.upload();
	}

	@Override
	protected void onPause() {
		// Stops the GlobalVariable event, unregisters the playback receiver so broadcasts stop
		// changing this screen's views while it is paused, then closes and uploads the Localytics
		// session.
		super.onPause();
		((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
		unRegisterReceiver();
		// Localytics @ pause session
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		// Localytics @2. upload the session
		localyticsSession.upload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();


		// While a discovery refresh runs, the screen closes instead of reloading. The receiver is
		// not registered in that case, and unRegisterReceiver skips an unregistered receiver.
		if(DiscoveryUtil.isRunRefresh())
		{
			closeActivity();
		}
		else
		{

			((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();

			DialogAlert.setContext(mContext);

			DiscoveryUtil.setContext(mContext);

			// Register Receiver
			registerReceiver();

			// optionListClick_handler sets this flag before it opens CreatePlaylist, so coming
			// back from that screen skips exactly one reload of the list and clears the flag; any
			// other resume reloads the songs.
			if(MusicUtil.IsAddToNewPlaylist)
				MusicUtil.IsAddToNewPlaylist = false;
			else
				setList();
		}
		// Localytics @ open session
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		// Localytics @2. upload the session
		localyticsSession.upload();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes any open popup: the two selection bars, the option menu or the
		// long-press menu. The activity finishes only when none of them is showing.
		if(((MusicUtil.popupWindowUploadTop != null&&MusicUtil.popupWindowUploadTop.isShowing())||(MusicUtil.popupWindowUploadBottom != null&&MusicUtil.popupWindowUploadBottom.isShowing()))||(MusicUtil.pwOptionMenuMain != null&&MusicUtil.pwOptionMenuMain.isShowing())||(MusicUtil.pwOptionMenuLongPress != null&&MusicUtil.pwOptionMenuLongPress.isShowing()))
		{
			// Leaving the selection bars must also leave selection mode and remove the bottom
			// margin that showUploadMenu added under the list for the bottom bar.
			if((MusicUtil.popupWindowUploadTop != null&&MusicUtil.popupWindowUploadTop.isShowing())||(MusicUtil.popupWindowUploadBottom != null&&MusicUtil.popupWindowUploadBottom.isShowing()))
			{
				// Leave List Select
				setIsUpload(false);
				// Drop List Margin
				LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0, 0, 0, 0);
				lvList.setLayoutParams(params);
			}
			MusicUtil.closeAllPopupMenu();
		}
		else
		{
			closeActivity();
		}
	}

	private void closeActivity()
	{
		// Finishes with the same zoom animation this screen uses when it opens other screens.
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	/* Main methods */
	private void getBoudleData()
	{
		// ALBUM_TYPE and ALBUM_ITEM are always read, and ALBUM_GENRE only for the genre type. With
		// no extras at all the activity finishes.
		Bundle extra = getIntent().getExtras();
		if (extra != null)
		{
			albumType = extra.getInt("ALBUM_TYPE");
			albumItem = extra.getParcelable("ALBUM_ITEM");
			if(albumType == NimbusConstants.ALBUM_TYPE_GENRE){
				albumGenre = extra.getString("ALBUM_GENRE");
			}
		}
		else
		{
			closeActivity();
		}
	}

	private void findView()
	{
		// Binds the layout views. It must run before setListener and setAlbumInfo, which use these
		// fields.
		rlTopBar = (RelativeLayout)findViewById(R.id.rlTopBar);
		llBack = (LinearLayout)findViewById(R.id.llBack);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		ibtnOption = (ImageButton)findViewById(R.id.ibtnOption);

		ivAlbumArt = (ImageView)findViewById(R.id.ivAlbumArt);
		tvInfo1 = (TextView)findViewById(R.id.tvInfo1);
		tvInfo2 = (TextView)findViewById(R.id.tvInfo2);
		tvInfo3 = (TextView)findViewById(R.id.tvInfo3);

		lvList = (ListView)findViewById(R.id.lvList);

		llNowPlaying = (LinearLayout)findViewById(R.id.llNowPlaying);
		ivNowPlaying = (ImageView)findViewById(R.id.ivNowPlaying);
		tvNowPlayingTitle = (TextView)findViewById(R.id.tvNowPlayingTitle);
		tvNowPlayingArtist = (TextView)findViewById(R.id.tvNowPlayingArtist);
	}

	private void setListener()
	{
		// One shared handler serves every clickable view on this screen and in its popups, and
		// chooses the action by view id.
		llBack.setOnClickListener(onClick_Handler);
		ibtnOption.setOnClickListener(onClick_Handler);

		lvList.setOnItemClickListener(listClick_handler);
		lvList.setOnItemLongClickListener(longClick_handler);

		llNowPlaying.setOnClickListener(onClick_Handler);
	}

	private void setAlbumInfo()
	{
        // Playlists get a bundled thumbnail that ThumbnailUtil picks from the album name joined to
        // itself (a playlist "Road" uses the key "RoadRoad"). Other types use cached art, or a
        // placeholder while loadAlbumArt fetches the real image.
        if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
        	ivAlbumArt.setImageResource(ThumbnailUtil.getResourceID(albumItem.getAlbum()+albumItem.getAlbum()));
        	}
		else
		{
		    if(!mIcons.isEmpty() && mIcons.get(albumItem.getMD5()) != null){
				ivAlbumArt.setImageBitmap(mIcons.get(albumItem.getMD5()));
		    }
			else
			{
				ivAlbumArt.setImageResource(albumItem.getThumbGenID());
				loadAlbumArt(albumItem);
		    }
		}
		// The title and the first info line both show the album name; an empty album or artist
		// name shows the "unknown" string.
		if(albumItem.getAlbum().equals("")){
			tvTitle.setText(mContext.getString(R.string.audio_unknown));
		}else{
			tvTitle.setText(albumItem.getAlbum());
		}
		if(albumItem.getAlbum().equals("")){
			tvInfo1.setText(mContext.getString(R.string.audio_unknown));
		}else{
			tvInfo1.setText(albumItem.getAlbum());
		}
		if(albumItem.getArtist().equals("")){
			tvInfo2.setText(mContext.getString(R.string.audio_unknown));
		}else{
			tvInfo2.setText(albumItem.getArtist());
		}
	}

	/**
	 * Runs on its own thread. The target size is 129dp converted to pixels. Items at location "0"
	 * or "1" load through BitmapUtil.getUrlBitmap and all others through a content-resolver query;
	 * for cursor-loaded songs the art path holds the album_id column. A null bitmap changes
	 * nothing, so the placeholder stays.
	 */
	void loadAlbumArt(final AlbumItem item){
	    new Thread(new Runnable() {
	        public void run() {
	        	ContentResolver mContentResolver = mContext.getContentResolver();
	        	int imgSize = Dimension.dip2px(mContext,129.0F);
	        	Bitmap bitmap = null;
	        	if(item.getLocation().equals("0")||item.getLocation().equals("1")){
	    			bitmap = BitmapUtil.getUrlBitmap(mContext,item.getAlbumArtPath(),imgSize, imgSize, false);
	    		}
	    		else{
	    			bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(),imgSize);
	    		}
	        	if(bitmap!=null){
            		synchronized(mIcons){
            		// The cap check runs before the insert: once 150 entries are cached, the slot
            		// at mNo (wrapped to 0 when it reaches 150) is evicted first, so the cache
            		// holds at most 150 bitmaps.
            		if(mIcons.size()+1>150){
            			if(mNo>=150)
            				mNo=0;
            		    mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
            		    mIconsNo.remove(String.valueOf(mNo));
            		}
            		mIcons.put(item.getMD5(), bitmap);
            		mIconsNo.put(String.valueOf(mNo++), item.getMD5());
            		}
            		// Removing the pending callback before posting it again merges art that
            		// arrives close together into one redraw 100 ms later.
            		handler_UpdateAlbumArt.removeCallbacks(updateAlbumArt);
        			handler_UpdateAlbumArt.postDelayed(updateAlbumArt, 100);
        		}
	        }
	    }).start();
	}

	private void setList()
	{
		// The dialog is shown on the UI thread before the worker starts; updateList removes it.
		showDialog(FileManager.DIALOG_PROGRESS);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					isGetList = true;

					// A new empty list is assigned before loading, so a load that throws leaves an
					// empty list rather than the previous songs.
					if(musicList!=null)
						musicList  = null;
					musicList = new ArrayList<MusicItem>();

					// Normal and genre albums at location "0" or "1" come as ready lists from
					// NimbusAPI. Every other combination, including all recent and playlist types,
					// is read from a Cursor below.
					if(albumType == NimbusConstants.ALBUM_TYPE_NORMAL && (albumItem.getLocation().equals("0")||albumItem.getLocation().equals("1")))
					{
						musicList = NimbusAPI.getMusicSongsListByAlbum(mContext,albumItem.getAlbum(),albumItem.getArtist());
					}
					else if(albumType == NimbusConstants.ALBUM_TYPE_GENRE && (albumItem.getLocation().equals("0")||albumItem.getLocation().equals("1")))
					{
						musicList = NimbusAPI.getMusicSongsListByAlbumGenre(mContext,albumItem.getAlbum(),albumItem.getArtist(),albumGenre);
					}
					else{
					Cursor cursor;
					if(albumType == NimbusConstants.ALBUM_TYPE_RECENT){
						cursor = MusicUtil.getRecentSongListByAlbum(mContext,albumItem.getLocation(),albumItem.getAlbum());
					}else if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
						cursor = MusicUtil.getSongListByPlaylist(mContext,albumItem.getAlbum());
					}else if(albumType == NimbusConstants.ALBUM_TYPE_GENRE){
						cursor = MusicUtil.getSongListByAlbumGenre(mContext,albumItem.getAlbum(), albumItem.getArtist(), albumGenre);
					}else {
						cursor = MusicUtil.getAllSongListByAlbum(mContext,albumItem.getAlbum(),albumItem.getArtist());
					}

					// Loops until the position equals the row count, which moveToNext reaches
					// after the last row.
					cursor.moveToFirst();
					while (cursor.getPosition() != cursor.getCount())
					{
						String path,location,album_art_path,title,artist,album;
						int duration;
						// Recent and playlist cursors have capitalized columns and carry each
						// row's own location. The other cursors use lowercase columns, including
						// _data and album_id, and take their location from the album.
						if(albumType == NimbusConstants.ALBUM_TYPE_RECENT){
							location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
							path= cursor.getString(cursor.getColumnIndexOrThrow("Path"));
							album_art_path= cursor.getString(cursor.getColumnIndexOrThrow("AlbumArtPath"));
							title= cursor.getString(cursor.getColumnIndexOrThrow("Title"));
							artist= cursor.getString(cursor.getColumnIndexOrThrow("Artist"));
							album= cursor.getString(cursor.getColumnIndexOrThrow("Album"));
							duration= cursor.getInt(cursor.getColumnIndexOrThrow("Duration"));
						}else if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
							location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
							path= cursor.getString(cursor.getColumnIndexOrThrow("Path"));
							album_art_path= cursor.getString(cursor.getColumnIndexOrThrow("AlbumArtPath"));
							title= cursor.getString(cursor.getColumnIndexOrThrow("Title"));
							artist= cursor.getString(cursor.getColumnIndexOrThrow("Artist"));
							album= cursor.getString(cursor.getColumnIndexOrThrow("Album"));
							duration= cursor.getInt(cursor.getColumnIndexOrThrow("Duration"));
						}else{
							location = albumItem.getLocation();
							path= cursor.getString(cursor.getColumnIndexOrThrow("_data"));
							album_art_path= cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
							title= cursor.getString(cursor.getColumnIndexOrThrow("title"));
							artist= cursor.getString(cursor.getColumnIndexOrThrow("artist"));
							album= cursor.getString(cursor.getColumnIndexOrThrow("album"));
							duration= cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
						}

	                // Rows whose location equals the NimbusAPI MAC address are given a numeric
	                // location: a path containing "storage" becomes "0" and any other path becomes
	                // "1". Example: "/storage/a.mp3" becomes "0".
	                if(location.equals(NimbusAPI.mNimbusMACAddress))
	                {
	                	if(path.contains("storage"))
	                		location = "0";
	                	else
	                		location = "1";
	                }

					musicList.add(new MusicItem("0",location,path,album_art_path,title,artist,album,duration));
					cursor.moveToNext();
					}
					// The cursor is closed only on the normal path; any exception is logged, and
					// the finally block still posts updateList.
					cursor.close();
					}
				}
				catch (Exception exc)
				{
					Log.e(TAG, exc.getMessage(), exc);
				}
				finally
				{
					// Posted in finally, so the UI always leaves the loading state whatever
					// happened above.
					handler_UpdateList.postDelayed(updateList, 0);
				}
			}
		}).start();
	}

	/* BroadcastReceiver */
	private void registerReceiver()
	{
		// A new receiver is registered on each resume, listening only for the "AudioIsPlaying"
		// action.
		receiver1 = new AudioIsPlayingReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("AudioIsPlaying");
		mContext.registerReceiver(receiver1, filter);
	}

	private void unRegisterReceiver()
	{
		// Unregistering happens only when registration was done.
		if(receiver1 != null){
			mContext.unregisterReceiver(receiver1);
			receiver1 = null;
		}
	}

	/**
	 * Handles playback broadcasts. The now-playing view reloads only when the path differs from
	 * the current item, and the bar and list margin change only when visibility actually changes,
	 * so repeated broadcasts for the same song do little.
	 */
	public class AudioIsPlayingReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			// Reads the extras without a null check, so every broadcast on this action is expected
			// to carry them.
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");

			if(IsAudioPlaying)
			{
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");

					if( nowPlayingMusicItem == null || !musicItem.getPath().equals(nowPlayingMusicItem.getPath()) )
					{
						nowPlayingMusicItem = musicItem;
						loadNowPlayingView();
					}

				// 顯示出來
				if(llNowPlaying.getVisibility() == View.INVISIBLE)
				{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					// The list's bottom margin equals the bar's height, so the bar does not cover
					// the last rows.
					params.setMargins(0, 0, 0, llNowPlaying.getLayoutParams().height);
					lvList.setLayoutParams(params);

					llNowPlaying.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// 隱藏起來
				if(llNowPlaying.getVisibility() == View.VISIBLE)
				{
					LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 0, 0, 0);
					lvList.setLayoutParams(params);

					llNowPlaying.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void loadNowPlayingView()
	{
		// An item with an empty art path is replaced by MusicUtil.getMusicItem's lookup, but only
		// when that lookup returns an item with a non-null path. The view update then goes back to
		// the UI thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(nowPlayingMusicItem.getAlbumArtPath().equals(""))
				{
				MusicItem mItem = MusicUtil.getMusicItem(mContext, nowPlayingMusicItem.getLocation(), nowPlayingMusicItem.getPath());
				if(mItem != null)
					if(mItem.getPath() != null) nowPlayingMusicItem = mItem;
				}
				handler_GetMusicItemCompleted.removeCallbacks(getLoadNowPlayingView);
				handler_GetMusicItemCompleted.postDelayed(getLoadNowPlayingView, 0);
			}
		}).start();
	}

	/**
	 * Same loading and cache rules as loadAlbumArt, with the same size, location split and
	 * round-robin eviction, but it posts updateNowPlaying instead of the album header update.
	 */
	void loadNowPlayingICON(final MusicItem item){
	    new Thread(new Runnable() {
	        public void run() {
	        	ContentResolver mContentResolver = mContext.getContentResolver();
	        	int imgSize = Dimension.dip2px(mContext,129.0F);
	        	Bitmap bitmap = null;
	        	if(item.getLocation().equals("0")||item.getLocation().equals("1")){
	    			bitmap = BitmapUtil.getUrlBitmap(mContext,item.getAlbumArtPath(),imgSize, imgSize, false);
	    		}
	    		else{
	    			bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(),imgSize);
	    		}
	        	if(bitmap!=null){
            		synchronized(mIcons){
            		// Shares the 150-entry cap and the mNo slot counter with loadAlbumArt, so art
            		// for the header and for the now-playing bar evicts from one pool.
            		if(mIcons.size()+1>150){
            			if(mNo>=150)
            				mNo=0;
            		    mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
            		    mIconsNo.remove(String.valueOf(mNo));
            		}
            		mIcons.put(item.getMD5(), bitmap);
            		mIconsNo.put(String.valueOf(mNo++), item.getMD5());
            		}
            		handler_UpdateNowPlaying.removeCallbacks(updateNowPlaying);
        			handler_UpdateNowPlaying.postDelayed(updateNowPlaying, 100);
        		}
	        }
	    }).start();
	}

	/* Listener */
	private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// While a selection bar is showing, a tap toggles the row's check and the count (a
			// checked row goes "1" to "0" and a count of 3 becomes 2). Otherwise it plays the
			// whole list starting at the tapped row.
			if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())||(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()))
			{
				MusicItem selectItem = musicList.get(position);
				if( selectItem.getCheck().equals("1") )
				{
					musicList.get(position).setCheck("0");
					uploadSelectCount--;
				}
				else
				{
					musicList.get(position).setCheck("1");
					uploadSelectCount++;
				}
				musicAdapter.notifyDataSetChanged();
				setUploadSelectCount(uploadSelectCount);
			}
			else
			{
				// For albums at location "0" or "1", NimbusAPI.isMSCMode() blocks playback with a
				// toast; the empty branch just lets playback go ahead.
				if(albumItem.getLocation().equals("0")||albumItem.getLocation().equals("1")){
					if (!NimbusAPI.isMSCMode()) {
		            } else {
		            	DialogAlert.showMSCToast();
		            	return;
		            }
				}
				localyticsSession.tagScreen("Individual Song");
				MusicUtil.gotoPlayScreen(mContext, true, position, musicList);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		}
	};

	private AdapterView.OnItemLongClickListener longClick_handler = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Long press opens the row menu only outside selection mode, and always returns true
			// so no click follows the long press.
			if((MusicUtil.popupWindowUploadTop == null || !MusicUtil.popupWindowUploadTop.isShowing())&&(MusicUtil.popupWindowUploadBottom == null || !MusicUtil.popupWindowUploadBottom.isShowing()))
			{
				cActionPosition = position;
				showOptionMenuLongPress();
			}
			return true;
		}
	};

	private View.OnClickListener onClick_Handler = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.llBack:
					closeActivity();
					break;
				case R.id.ibtnOption:
					if(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing())
						MusicUtil.pwOptionMenuMain.dismiss();
					else
						showOptionMenu();
					break;
				case R.id.llNowPlaying:
					localyticsSession.tagScreen("Individual Song");
					MusicUtil.gotoPlayScreen(mContext, false, 0, null);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				// removeDialog rather than dismiss, so the next showDialog goes through
				// onCreateDialog again and reads the current playlists.
				case R.id.tvPlayListCancel:
					removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				// Plays only the long-pressed song, as a one-item list starting at index 0, with
				// the same isMSCMode check as a normal tap.
				case R.id.tvLongPressOption1:
					tvLongPressOption1.setBackgroundColor(0xFF227091);

					MusicUtil.closeAllPopupMenu();
					if(albumItem.getLocation().equals("0")||albumItem.getLocation().equals("1")){
						if (!NimbusAPI.isMSCMode()) {
			            } else {
			            	DialogAlert.showMSCToast();
			            	return;
			            }
					}
					ArrayList<MusicItem> list = new ArrayList<MusicItem>();
					list.add(musicList.get(cActionPosition));
					localyticsSession.tagScreen("Individual Song");
					MusicUtil.gotoPlayScreen(mContext, true, 0, list);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

					break;
				// cActionPosition still holds the pressed row, so the playlist dialog adds just
				// that song.
				case R.id.tvLongPressOption2:
					tvLongPressOption2.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				case R.id.tvLongPressOption3:
					tvLongPressOption3.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();

					// Opens the artist screen with an ArtistItem built from this song's location
					// and artist.
					Intent intent = new Intent(mContext, MusicMoreByArtistActivity.class);
					ArtistItem artistItem = new ArtistItem("0", musicList.get(cActionPosition).getLocation(),musicList.get(cActionPosition).getArtist(),0);
					intent.putExtra("ARTIST_ITEM", artistItem);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.tvLongPressOption4:
					tvLongPressOption4.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					// Clears every check, checks only the pressed song and opens the selection
					// bars; showUploadMenu's setIsUpload(true) then recounts the selection to 1.
					unselectAllItems();
					musicList.get(cActionPosition).setCheck("1");
					showUploadMenu();
					break;
				case R.id.tvLongPressOption5:
					tvLongPressOption5.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					// Other checks are not cleared here, so the delete list also includes any song
					// that is still checked.
					musicList.get(cActionPosition).setCheck("1");
					showDeleteDialog();
					break;
				case R.id.tvOption1:
					tvOption1.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					playAll();
					break;
				case R.id.tvOption2:
					tvOption2.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					shuffleAll();
					break;
				case R.id.tvOption3:
					tvOption3.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					if(musicList  != null && musicList.size()>0){
					// -1 tells optionListClick_handler and onActivityResult to add every song in
					// musicList.
					cActionPosition =-1;
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					}else
					ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.music_no_file_for_action));
					break;
				case R.id.tvOption4:
					tvOption4.setBackgroundColor(0xFF227091);
					closeOptionMenu();
					// Toggles the selection bars: they close if showing and open otherwise.
					showUploadMenu();
					break;
				case R.id.imgbtn_AddTo:
					setAddToList();
					break;
				case R.id.imgbtn_Share:
					setShareList();
					break;
				case R.id.imgbtn_Delete:
					showDeleteDialog();
					break;
				case R.id.imgbtn_SelectAll:
					// Checks every row, or clears every row if all were already checked.
					checkSelectItems();
					break;
				case R.id.llayout_uploadLeftback:
					// The back area in the selection top bar finishes the whole screen, not only
					// selection mode.
					closeActivity();
					break;
			}
		}
	};

	/* Option Menu */
	public void playAll()
	{
		// Saves repeat as 0 and shuffle as false under PREF_AUDIO before opening the player at
		// index 0. An empty list shows a toast instead.
		if(musicList  != null&&musicList.size()>0)
		{
		SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
		settings.edit().putInt("PREF_AUDIO_REPEAT", 0).putBoolean("PREF_AUDIO_SHUFFLE", false).commit();

		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, true, 0, musicList);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out); }
		else
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.music_no_file_for_action));
	}

	public void shuffleAll()
	{
		// Like playAll but saves shuffle as true and also sets MusicUtil.IsShuffleAll before
		// opening the player.
		if(musicList  != null&&musicList.size()>0){
		SharedPreferences settings = getSharedPreferences("PREF_AUDIO", 0);
		settings.edit().putInt("PREF_AUDIO_REPEAT", 0).putBoolean("PREF_AUDIO_SHUFFLE", true).commit();
		MusicUtil.IsShuffleAll = true;

		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, true, 0, musicList);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out); }
		else
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.music_no_file_for_action));
	}

	public void showOptionMenu()
	{
		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
		// The option views are kept in fields so onClick_Handler can recolour the tapped one.
		View popupView = mLayoutInflater.inflate(R.layout.music_option_menu_main_s2, null);
		tvOption1 = (TextView)popupView.findViewById(R.id.tvOption1);
		tvOption2 = (TextView)popupView.findViewById(R.id.tvOption2);
		tvOption3 = (TextView)popupView.findViewById(R.id.tvOption3);
		tvOption4 = (TextView)popupView.findViewById(R.id.tvOption4);

		tvOption1.setOnClickListener(onClick_Handler);
		tvOption2.setOnClickListener(onClick_Handler);
		tvOption3.setOnClickListener(onClick_Handler);
		tvOption4.setOnClickListener(onClick_Handler);

		// Measuring first gives the popup's size before it is shown, which the offset below needs.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		MusicUtil.pwOptionMenuMain = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Offset x = -width + 40dp and y = height - 90dp place the popup relative to the option
		// button. Example at 2 px per dp with a 300x200 px popup: x = -220 and y = 20.
		MusicUtil.pwOptionMenuMain.showAsDropDown(ibtnOption, -popupView.getMeasuredWidth()+Dimension.dip2px(mContext, 40), popupView.getMeasuredHeight()-Dimension.dip2px(mContext, 90));
	}

	public void closeOptionMenu()
	{
		if(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing())
			MusicUtil.pwOptionMenuMain.dismiss();
	}

	public void showOptionMenuLongPress()
	{
		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
		View popupView = mLayoutInflater.inflate(R.layout.music_option_menu_long_press_s1, null);

		tvLongPressOption1 = (TextView)popupView.findViewById(R.id.tvLongPressOption1);
		tvLongPressOption2 = (TextView)popupView.findViewById(R.id.tvLongPressOption2);
		tvLongPressOption3 = (TextView)popupView.findViewById(R.id.tvLongPressOption3);
		tvLongPressOption4 = (TextView)popupView.findViewById(R.id.tvLongPressOption4);
		tvLongPressOption5 = (TextView)popupView.findViewById(R.id.tvLongPressOption5);

		tvLongPressOption1.setOnClickListener(onClick_Handler);
		tvLongPressOption2.setOnClickListener(onClick_Handler);
		tvLongPressOption3.setOnClickListener(onClick_Handler);
		tvLongPressOption4.setOnClickListener(onClick_Handler);
		tvLongPressOption5.setOnClickListener(onClick_Handler);

		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Stored in MusicUtil so onDown, onBackPressed and closeAllPopupMenu can dismiss it;
		// unlike the option menu it is centred on screen.
		MusicUtil.pwOptionMenuLongPress = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		MusicUtil.pwOptionMenuLongPress.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs on every showDialog, while onCreateDialog runs only once per id until
		// removeDialog, so the share and add-to lists are bound here to the latest menus built by
		// the workers.
		switch (id) {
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
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Each dialog id maps to its builder; any other id falls back to the Activity default.
		switch (id)
		{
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
		case FileManager.DIALOG_ADD_TO_PLAYLIST:
			dialog = createDialog_AddToPlaylist();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog createDialog_AddToPlaylist()
	{
		// Localytics @3. tag screen visit
		localyticsSession.tagScreen("Add Playlist Prompt");

		// Rebuilt on every creation: first the "new playlist" entry, then each stored playlist
		// name.
		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));

		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			String playlist = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
			// A playlist is not offered as a target for its own songs
			if (((albumType != NimbusConstants.ALBUM_TYPE_PLAYLIST)) || (!albumItem.getAlbum().equals(playlist)))
			{
				OptionMenuPlaylist.add(playlist);
			}
			cursor.moveToNext();
		}
		cursor.close();

		LayoutInflater mlayoutInflater = null;
		mlayoutInflater = LayoutInflater.from(mContext);
		View contentView = mlayoutInflater.inflate(R.layout.music_option_menu_add_to_playlist, null);
		lvAddToPlayListMenu = (ListView)contentView.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext, OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);

		tvAddToPlayListCancel = (TextView)contentView.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);

		Dialog dialogPlaylist = new Dialog(mContext, R.style.dialog);
		dialogPlaylist.setContentView(contentView);
		dialogPlaylist.setCanceledOnTouchOutside(true);

		return dialogPlaylist;
	}

	private AdapterView.OnItemClickListener optionListClick_handler = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Row 0 opens CreatePlaylist for a result, and the songs are added in onActivityResult
			// once the new name returns. Other rows add either the pressed song or, when
			// cActionPosition is -1, every song.
			if (position == 0)
			{
				MusicUtil.IsAddToNewPlaylist = true;
				Intent intent = new Intent(mContext, CreatePlaylist.class);
				startActivityForResult(intent, NEW_PLAYLIST);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
			else
			{
				String playlist = OptionMenuPlaylist.get(position);

				if(cActionPosition == -1){
					for(int i = 0;i<musicList.size();i++)
						MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
				}else
					MusicUtil.addToPlaylist(mContext, playlist, musicList.get(cActionPosition));
			}
			removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// NEW_PLAYLIST adds songs to the returned name using the same cActionPosition rule as the
		// playlist dialog. SHARE_APP, after the share target returns, clears the selection, closes
		// popups and leaves selection mode.
		switch (requestCode) {
		case NEW_PLAYLIST:
			if (resultCode == Activity.RESULT_OK) {
				String playlist = intent.getExtras().getString("MUSIC_NEW_PLAYLIST");
				if (playlist != null){
					if(cActionPosition == -1){
						for(int i = 0;i<musicList.size();i++)
							MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
					}else
					MusicUtil.addToPlaylist(mContext, playlist, musicList.get(cActionPosition));
				}
			}
			break;
		case SHARE_APP:
			unselectAllItems();
			MusicUtil.closeAllPopupMenu();
			setIsUpload(false);
			break;
		}
	}

	// Open Progress Dialog
	public void showProgressDialog(){
		showDialog(FileManager.DIALOG_PROGRESS);
	}
	// Close Progress Dialog
	public void closeProgressDialog(){
		removeDialog(FileManager.DIALOG_PROGRESS);
	}

	private DialogInterface.OnCancelListener dialogProgress_cancelHandler = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog){
			// Cancelling the loading dialog, for example with back, finishes the screen instead of
			// leaving an empty list.
			closeActivity();
		}
	};

	private Dialog createDialog_Progress(){
		Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		dialogProgress.setOnCancelListener(dialogProgress_cancelHandler);

		return dialogProgress;
	}

	private Dialog createDialog_Delete(){
		localyticsSession.tagScreen("Delete Prompt");
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		// txtCancel and txtOK are shared with the copy dialog, so they point into whichever of the
		// two was created last.
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch(v.getId()){
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// The delete worker starts before the dialog is removed; its results arrive later
				// through deleteComplete.
				deleteFile();
				txtOK.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}
	};

	private Dialog createDialog_Copy(){
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_copy);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogCopyTXT_clickHandler);
		txtOK.setOnClickListener(dialogCopyTXT_clickHandler);

		return dialogDelete;
	}

	private View.OnClickListener dialogCopyTXT_clickHandler = new View.OnClickListener(){
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v){
			switch(v.getId()){
			case R.id.txtCancel:
				txtCancel.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_COPY);
				break;
			case R.id.txtOK:
				txtOK.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_COPY);
				ArrayList<CopyItem> copySourceList = null;
				ProviderQueryData<MusicItem> copyQueryData = null;
				CopyAsyncTask pasteTask = null;
				// A FileManager copy list takes precedence over copy query data; when neither
				// exists no task is started.
				copySourceList = FileManager.getCopyList();
				copyQueryData = FileManager.getCopyQueryData();
				if(copySourceList != null){
					pasteTask = new CopyAsyncTask(mContext, copySourceList);
				}else if(copyQueryData != null){
					pasteTask = new CopyAsyncTask(mContext, FileManager.getCopyQuerySourceType(), copyQueryData);
				}
				if(pasteTask != null){
					// executeOnExecutor exists only from API 11, so older versions fall back to
					// execute().
					if(Build.VERSION.SDK_INT < 11)
						pasteTask.execute();
					else
						pasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			}
		}
	};

	private Dialog createDialog_Share(){
		localyticsSession.tagScreen("Share Menu");
		// 建立 Dialog 視窗
		Dialog dialogShare = new Dialog(mContext, R.style.dialog);
		dialogShare.setContentView(R.layout.upload_dialog_share);
		// Only the list view and click handler are set here; prepareDialog_Share fills the adapter
		// each time the dialog is shown.
		listShare = (ListView) dialogShare.findViewById(R.id.list);
		listShare.setOnItemClickListener(listShareClick_handler);
		return dialogShare;
	}

	private void prepareDialog_Share() {
		listShare.setAdapter(new ShareMenuAdapter(mContext, mShareToMenu));
	}

	private Dialog createDialog_AddTo(){
		localyticsSession.tagScreen("Add Menu");
		// 建立 Dialog 視窗
		Dialog dialogAddTo = new Dialog(mContext, R.style.dialog);
		dialogAddTo.setContentView(R.layout.upload_dialog_addto);
		txtAddToTitle = (TextView) dialogAddTo.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialogAddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);
		return dialogAddTo;
	}

	private void prepareDialog_AddTo() {

		// The plural title is used when more than one target is offered, the singular one
		// otherwise.
		if(mAddToMenu.size()>1)
			txtAddToTitle.setText(R.string.upload_dialog_title);
		else
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}

	/* Upload Variables */
	private LinearLayout llayout_uploadLeftback;
	private TextView txt_SelectCount;
	private ImageButton imgbtn_SelectAll;
	/**
	 * Shared by the delete and copy dialogs, each of which rebinds them when created.
	 */
	private TextView txtCancel;
	private TextView txtOK;
	private ListView listAddTo;
	private TextView txtAddToTitle;
	private ListView listShare;

	public void showUploadMenu(){
		// Toggle: if either bar shows, both are dismissed. Otherwise other popups close, two 50dp
		// bars are built, the list gets a bottom margin equal to the bottom bar's height, and
		// selection mode starts.
		if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())||(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())){
			MusicUtil.popupWindowUploadTop.dismiss();
			MusicUtil.popupWindowUploadBottom.dismiss();
		}else{
			MusicUtil.closeAllPopupMenu();
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			View popupViewTop = mInflater.inflate(R.layout.mvp_upload_menu_top, null);
			MusicUtil.popupWindowUploadTop = new PopupWindow(popupViewTop, LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50.0F));

			llayout_uploadLeftback = (LinearLayout) popupViewTop.findViewById(R.id.llayout_uploadLeftback);
			imgbtn_SelectAll = (ImageButton) popupViewTop.findViewById(R.id.imgbtn_SelectAll);
			txt_SelectCount = (TextView) popupViewTop.findViewById(R.id.txt_uploadTitle);

			View popupViewBottom = mInflater.inflate(R.layout.mvp_upload_menu_bottom, null);
			MusicUtil.popupWindowUploadBottom = new PopupWindow(popupViewBottom, LayoutParams.MATCH_PARENT, Dimension.dip2px(mContext, 50.0F));

			ImageButton imgbtn_AddTo = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_AddTo);
			ImageButton imgbtn_Share = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Share);
			ImageButton imgbtn_Delete = (ImageButton) popupViewBottom.findViewById(R.id.imgbtn_Delete);

			llayout_uploadLeftback.setOnClickListener(onClick_Handler);
			imgbtn_SelectAll.setOnClickListener(onClick_Handler);
			imgbtn_AddTo.setOnClickListener(onClick_Handler);
			imgbtn_Share.setOnClickListener(onClick_Handler);
			imgbtn_Delete.setOnClickListener(onClick_Handler);

			// Drop List Margin
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, MusicUtil.popupWindowUploadBottom.getHeight());
			lvList.setLayoutParams(params);

			// The add-to icon shows the direction: an upload icon for playlists, a download icon
			// for albums at location "0" or "1", and an upload icon otherwise.
			if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
    			imgbtn_AddTo.setImageResource(R.drawable.sandisk_upload);
            }else{
			if(albumItem.getLocation().equals("0")||albumItem.getLocation().equals("1"))
				imgbtn_AddTo.setImageResource(R.drawable.sandisk_addto_download);
			else
				imgbtn_AddTo.setImageResource(R.drawable.sandisk_addto_upload);
            }

			// The top bar is shown 48dp above the bottom of rlTopBar so it covers the screen's own
			// top bar; the bottom bar sits at the screen's bottom.
			MusicUtil.popupWindowUploadTop.showAsDropDown(rlTopBar, 0, -Dimension.dip2px(mContext, 48));
			MusicUtil.popupWindowUploadBottom.showAtLocation(popupViewBottom, Gravity.BOTTOM, 0, 0);

			setIsUpload(true);
		}
	}

	public void refreshList(){
		MusicUtil.closeAllPopupMenu();
		setIsUpload(false);
	}

	public void setUploadSelectCount(int uploadSelectCount){
        // Does nothing until showUploadMenu has created the label. A count of 0 shows the prompt
        // text, any other count fills the count format, and the Localytics tag fires only when the
        // count is exactly 2.
        if(txt_SelectCount != null){
        	if(uploadSelectCount == 0){
        		txt_SelectCount.setText(R.string.upload_top_bar_selectitems);
        	}else{
        		if(uploadSelectCount == 2)
        			localyticsSession.tagScreen("Select Multiple (Music)");
        		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
        		txt_SelectCount.setText(String.format(strTotal, uploadSelectCount , getString(R.string.allfiles_files_l)));
        	}
        }
	}

	public boolean checkUnselect(){
		// Returns true, and shows a toast, when no song is checked; callers go ahead only on
		// false.
		boolean unselectFlag = true;
		int listSize = musicList.size();
		for(int i=0;i<listSize;i++){
			if (musicList.get(i).getCheck().equals("1")) {
				unselectFlag = false;
				break;
			}
		}
		if(unselectFlag){
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}
		return unselectFlag;
	}

	// Add To
	private void setAddToList(){
		// On a worker thread: resets the add-to menu, registers the checked songs with
		// FileManager, then builds targets with mode -1 for playlists, 0 for albums at location
		// "0" or "1", and 1 otherwise. An empty menu posts the failure toast.
		if(!checkUnselect()){
			showProgressDialog();
			// Thread
			new Thread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
					// Create Add To Menu
					UploadAddToUtil.menuInitialize();
					addToList = addToList();
					FileManager.AddTo(mContext, addToList);
					if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,-1);
					}else if(albumItem.getLocation().equals("0")||albumItem.getLocation().equals("1")){
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,0);
					}else{
						mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,1);
					}
					if(mAddToMenu.size() > 0){
						handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
						handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
					}else{
						handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
						handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
					}
				}
			}).start();
		}
	}

	private Runnable showAddToMenuFail = new Runnable() {
		@Override
		public void run() {

			removeDialog(FileManager.DIALOG_PROGRESS);

			String strTotal = mContext.getString(R.string.upload_no_target);
			// The "no target" message gets the uploaded wording for location "2" or "3" and the
			// downloaded wording for any other location.
			if(albumItem.getLocation().equals("2")||albumItem.getLocation().equals("3")){
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));
			}else{
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));
			}
		}
	};

	private Runnable showAddToMenu = new Runnable() {
		@Override
		public void run() {
			closeProgressDialog();
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};

	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener(){
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			removeDialog(FileManager.DIALOG_ADDTO);
			// Sets the chosen row as the paste target, then runs the add-to task over the list
			// that setAddToList registered with FileManager.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());
			AddToAsyncTask addToTask;
			addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
			if(Build.VERSION.SDK_INT < 11)
				addToTask.execute();
			else
				addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull){
		// When space runs out only that message is shown; otherwise a count message such as 3 of 5
		// plus an Apptentive event. Either way the selection clears, selection mode ends and the
		// list reloads once scanning finishes.
		if(isFreeSpaceFull)
			DialogAlert.showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		else{
			Apptentive.engage(this, "transfer_completed");
			String sTitle = "";
			String sMsg;
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			sMsg = String.format(sMsgFormat,addToCount,totalCount,sMsgCopied);
			DialogAlert.showNimbusEvent(sTitle,sMsg);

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

	// Share To
	private void setShareList(){
		// On a worker thread. Playlists may mix locations, so they collect downloads for "0"/"1"
		// songs and direct file Uris for "2"/"3" songs. Albums at "0"/"1" only download and other
		// albums only share Uris. Nothing collected posts the failure toast.
		if(!checkUnselect()){
			showProgressDialog();
			new Thread(new Runnable(){
				@Override
				public void run(){
					UploadShareToUtil.mShareToUris = new ArrayList<Uri>();
					ArrayList<CopyItem> shareDownload_ShareToUris = new ArrayList<CopyItem>();
					if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
						shareDownload_ShareToUris.addAll(getDownloadList());
						UploadShareToUtil.mShareToUris.addAll(getSelectUri());
					}else if(!albumItem.getLocation().equals("0")&&!albumItem.getLocation().equals("1")){
						UploadShareToUtil.mShareToUris.addAll(getSelectUri());
					}else{
						shareDownload_ShareToUris.addAll(getDownloadList());
					}
					if(UploadShareToUtil.mShareToUris.size() < 1&&shareDownload_ShareToUris.size() < 1){
						handler_ShowShareMenu.removeCallbacks(showShareFail);
						handler_ShowShareMenu.postDelayed(showShareFail, 0);
					}else{
						FileManager.Download(mContext, shareDownload_ShareToUris);
						mShareToMenu = UploadShareToUtil.getShareToMenu(mContext);
						handler_ShowShareMenu.removeCallbacks(showShareMenu);
						handler_ShowShareMenu.postDelayed(showShareMenu, 0);
					}
				}
			}).start();
		}
	}

	private Runnable showShareFail = new Runnable(){
		@Override
		public void run(){
			closeProgressDialog();
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_share_item_fail));
		}
	};

	private Runnable showShareMenu = new Runnable(){
		@Override
		public void run(){
			closeProgressDialog();
			showDialog(FileManager.DIALOG_SHARE);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// begin Apptentive engagement
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// end Apptentive engagement
		Apptentive.onStop(this);
	}

	private AdapterView.OnItemClickListener listShareClick_handler = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			removeDialog(FileManager.DIALOG_SHARE);
			mShareItem = mShareToMenu.get(position);
			// Only a last row titled with the copy string starts the copy flow; any other row
			// downloads pending remote files first when there are any, or opens the chosen app
			// directly.
			if(position == mShareToMenu.size()-1&&mShareItem.mTitle.equals(getString(R.string.upload_share_menu_copy))){
				setCopyPath();
			}else{
				if(FileManager.getDownloadList().size() > 0){
					handler_ShowShareMenu.removeCallbacks(downloadFiles);
					handler_ShowShareMenu.postDelayed(downloadFiles, 0);
				}else{
					handler_ShowShareMenu.removeCallbacks(openAPP);
					handler_ShowShareMenu.postDelayed(openAPP, 0);
				}
			}
		}
	};

	private ShareMenuItem mShareItem;

	private Runnable downloadFiles = new Runnable()
	{
		@SuppressLint("NewApi")
		@Override
		public void run()
		{
			// The share cache folder is deleted and recreated so it holds only this share's
			// downloads. Without writable external storage only a toast is shown.
			if(FileManager.mExternalStorageWriteable)
			{
				FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share"));
				FileManager.createFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share"));
				FileManager.setDownloadPath(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share");
				DownloadAsyncTask downloadTask;
				downloadTask = new DownloadAsyncTask(mContext, FileManager.getDownloadList());
				if(Build.VERSION.SDK_INT < 11)
					downloadTask.execute();
				else
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else
				ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.download_insertsdcard));
		}
	};

	public void downloadComplete(){
		// Adds every file under the cache folder, searched recursively, to the Uris already
		// collected, then opens the app or reports failure if none exist.
		File file = new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share");
		UploadShareToUtil.mShareToUris.addAll(UploadShareToUtil.getSelectUri(file));
		if(UploadShareToUtil.mShareToUris.size() < 1){
			handler_ShowShareMenu.removeCallbacks(showShareFail);
			handler_ShowShareMenu.postDelayed(showShareFail, 0);
		}else{
			handler_ShowShareMenu.removeCallbacks(openAPP);
			handler_ShowShareMenu.postDelayed(openAPP, 0);
		}
	}

	public void cancelDownload(){
		// Resets to the normal list state by clearing checks, closing popups and leaving selection
		// mode.
		unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		setIsUpload(false);
	}

	private Runnable openAPP = new Runnable()
	{
		@Override
		public void run()
		{
			// SEND carries a single stream, so only the first Uri is attached; any other action
			// gets the whole list. The SHARE_APP result later resets the selection.
			if(mShareItem.mAppIntent.getAction().equals("android.intent.action.SEND"))
			{
				mShareItem.mAppIntent.putExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris.get(0));
			}
			else
			{
				mShareItem.mAppIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, UploadShareToUtil.mShareToUris);
			}
			startActivityForResult(mShareItem.mAppIntent, SHARE_APP);
		}
	};

	// Copy
	private void setCopyPath(){
		if(!checkUnselect()){
			// Builds the list of checked songs on a worker, hands it to FileManager.Copy, then
			// posts copyComplete, which clears the selection and shows the copied count.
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

	private Runnable copyComplete = new Runnable(){
		@Override
		public void run(){
			unselectAllItems();
			MusicUtil.closeAllPopupMenu();
			setIsUpload(false);
			String strTotal = String.format(getString(R.string.upload_copy_item_counts), FileManager.getTotalCopyCount());
			ToastMessage.showTost(mContext, getLayoutInflater(), strTotal);
		}
	};

	// Delete
	private void showDeleteDialog(){
		// The delete prompt opens only when at least one song is checked.
		if(!checkUnselect())
			showDialog(FileManager.DIALOG_DELETE);
	}

	private void deleteFile(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				ArrayList<PlaylistItem> deleteList_Playlist = new ArrayList<PlaylistItem>();
				int deleteType=NimbusConstants.DELETE_TYPE_FILE;
				// Recent albums use the recent delete type, playlists the playlist delete type,
				// and everything else deletes files. Playlists build PlaylistItem entries and
				// other types build CopyItem entries, both registered with FileManager before
				// deleteStart runs.
				if(albumType == NimbusConstants.ALBUM_TYPE_RECENT){
					deleteType = NimbusConstants.DELETE_TYPE_RECENT;
				}else if(albumType == NimbusConstants.ALBUM_TYPE_PLAYLIST){
					deleteType = NimbusConstants.DELETE_TYPE_PLAYLIST;
				}
				if(deleteType==NimbusConstants.DELETE_TYPE_PLAYLIST){
					deleteList_Playlist = getDeleteList_Playlist();
					FileManager.Delete_Playlist(mContext, deleteList_Playlist, deleteType, 0);
				}else{
					deleteList = getDeleteList();
					FileManager.Delete(mContext, deleteList, deleteType, 0);
				}
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}

	private Runnable deleteStart = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// The task is chosen from the delete type FileManager stored in deleteFile, so it
			// always matches the list that was registered.
			if(FileManager.getDeleteType() == NimbusConstants.DELETE_TYPE_PLAYLIST){
				DeletePlaylistAsyncTask deleteTask;
				deleteTask = new DeletePlaylistAsyncTask(mContext, FileManager.getDeleteList_Playlist());
				if(Build.VERSION.SDK_INT < 11)
					deleteTask.execute();
				else
					deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				DeleteAsyncTask deleteTask;
				deleteTask = new DeleteAsyncTask(mContext, FileManager.getDeleteList());
				if(Build.VERSION.SDK_INT < 11)
					deleteTask.execute();
				else
					deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	public void deleteComplete(int totalCount, int addToCount){
		// Shows the same count message as add-to with the "deleted" word, resets the selection UI,
		// and reloads after scanning ends.
		String sTitle = "";
		String sMsg;
		String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
		String sMsgDeleted = getResources().getString(R.string.upload_dialog_complete_msg_deleted);
		sMsg = String.format(sMsgFormat,addToCount,totalCount,sMsgDeleted);
		DialogAlert.showNimbusEvent(sTitle,sMsg);
		unselectAllItems();
		MusicUtil.closeAllPopupMenu();
		setIsUpload(false);
		handler_UploadCompleteUpdateList.removeCallbacks(uploadCompleteUpdateList);
		handler_UploadCompleteUpdateList.postDelayed(uploadCompleteUpdateList, 0);
	}

	// Reload the list once the media scanner has finished
	private Runnable uploadCompleteUpdateList = new Runnable(){
		@Override
		public void run(){
			// Polls every 1000 ms while MediaScannerUtil.nowScanCount is 1 or more. Once below 1
			// it resets the count to 0 and reloads; with a count of 2 this keeps waiting until the
			// count drops.
			if(MediaScannerUtil.nowScanCount < 1){
				MediaScannerUtil.nowScanCount = 0;
				setList();
			}else{
				handler_UploadCompleteUpdateList.postDelayed(this, 1000);
			}
		}
	};

	public void setIsUpload(boolean isUpload){
        // Needs musicAdapter, which exists only after updateList has run. Entering selection mode
        // also recounts the checks for the top bar.
        this.musicAdapter.isUpload = isUpload;
        this.musicAdapter.notifyDataSetChanged();
        if(isUpload)
        	checkUploadSelectCount();
	}

	public void checkUploadSelectCount(){
		// The label is reset to the prompt first, then the checks are counted and the label
		// updated with the total.
		uploadSelectCount = 0;
		setUploadSelectCount(0);
		int size = musicList.size();
		for(int i=0;i<size;i++)
			if(musicList.get(i).getCheck().equals( "1" ))
				uploadSelectCount++;
		setUploadSelectCount(uploadSelectCount);
	}

	public void checkSelectItems()
	{
		// If no row is unchecked, every row is cleared; otherwise every row is checked. An empty
		// list counts as all checked and is cleared.
		boolean unselectFlag = true;
		int size = musicList.size();
		for(int i=0;i<size;i++)
		{
			if (musicList.get(i).getCheck().equals("0")) 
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
		musicAdapter.notifyDataSetChanged();
	}

	public void selectAllItems(){
		int size = musicList.size();
		for(int i=0;i<size;i++)
			musicList.get(i).setCheck( "1" );
		// The count equals the list size because every row is now checked.
		uploadSelectCount = size;
		setUploadSelectCount(uploadSelectCount);
	}

	public void unselectAllItems(){
		int size = musicList.size();
		for(int i=0;i<size;i++)
			musicList.get(i).setCheck( "0" );
		uploadSelectCount = 0;
		setUploadSelectCount(uploadSelectCount);
	}

	public ArrayList<CopyItem> addToList(){
		// Each checked song becomes a file CopyItem, marked as NimbusAPI content when at location
		// "0" or "1", and its location is also passed to UploadAddToUtil.checkLocation before
		// setAddToList builds the menu.
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		boolean isDIR;
		boolean isNimbus;
		int listSize = musicList.size();
		for(int i=0;i<listSize;i++){

			if(musicList.get(i).getCheck().equals("1")){
				if(musicList.get(i).getLocation().equals("0")||musicList.get(i).getLocation().equals("1")){
					isNimbus = true;
				}else{
					isNimbus = false;
				}
				String path = musicList.get(i).getPath();
				UploadAddToUtil.checkLocation(musicList.get(i).getLocation());
				isDIR = false;
				addToList.add(new CopyItem(isDIR,isNimbus,path));
			}
		}
		return addToList;
	}

	public ArrayList<Uri> getSelectUri(){
		ArrayList<Uri> ShareToUris = new ArrayList<Uri>();
		int listSize = musicList.size();
		for(int i=0;i<listSize;i++){
			// Only checked songs at location "2" or "3" give Uris; each path is expanded by the
			// File overload.
			if(musicList.get(i).getCheck().equals("1") && (musicList.get(i).getLocation().equals("2") || musicList.get(i).getLocation().equals("3"))){
				File file = new File(musicList.get(i).getPath());
				ShareToUris.addAll(getSelectUri(file));
			}
		}
		return ShareToUris;
	}

	private ArrayList<Uri> getSelectUri(File file){
		ArrayList<Uri> ShareToUris = new ArrayList<Uri>();
		// Directories are walked recursively to every file inside them; a plain file gives one
		// file Uri.
		if(file.isDirectory()){
			File[] sChildren = file.listFiles();
			for(int i = 0; i<sChildren.length; i++){
				ShareToUris.addAll(getSelectUri(sChildren[i]));
			}
		}else{
			ShareToUris.add(Uri.fromFile(file));
		}
		return ShareToUris;
	}

	public ArrayList<CopyItem> getDownloadList(){
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		boolean isDIR;
		boolean isNimbus;
		int listSize = musicList.size();
		for(int i=0;i<listSize;i++){
			// Only checked songs at location "0" or "1" are downloaded; they are always marked as
			// NimbusAPI files and never as directories.
			if(musicList.get(i).getCheck().equals("1") && (musicList.get(i).getLocation().equals("0")||musicList.get(i).getLocation().equals("1"))){
				isNimbus = true;
				String path = musicList.get(i).getPath();
				isDIR = false;
				downloadList.add(new CopyItem(isDIR,isNimbus,path));
			}
		}
		return downloadList;
	}

	public ArrayList<CopyItem> getCopyList(){
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		boolean isDIR;
		boolean isNimbus;
		String path;
		int listSize = musicList.size();
		for(int i=0;i<listSize;i++){
			// Every checked song is included, with the NimbusAPI flag set from its location and
			// the directory flag always false.
			if(musicList.get(i).getCheck().equals("1")){
				if(musicList.get(i).getLocation().equals("0")||musicList.get(i).getLocation().equals("1")){
					isNimbus = true;
				}else{
					isNimbus = false;
				}
				path = musicList.get(i).getPath();
				isDIR = false;
				copyList.add(new CopyItem(isDIR,isNimbus,path));
			}
		}
		return copyList;
	}

	public ArrayList<CopyItem> getDeleteList(){
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		boolean isDIR;
		boolean isNimbus;
		String path;
		int listSize = musicList.size();
		for(int i=0;i<listSize;i++){
			// Same selection and flag rules as getCopyList, used for every delete type except
			// playlists.
			if(musicList.get(i).getCheck().equals("1")){
				if(musicList.get(i).getLocation().equals("0")||musicList.get(i).getLocation().equals("1")){
					isNimbus = true;
				}else{
					isNimbus = false;
				}
				path = musicList.get(i).getPath();
				isDIR = false;
				deleteList.add(new CopyItem(isDIR,isNimbus,path));
			}
		}
		return deleteList;
	}

	public ArrayList<PlaylistItem> getDeleteList_Playlist(){
		ArrayList<PlaylistItem> deleteList = new ArrayList<PlaylistItem>();
		int listSize = musicList.size();
		// Every entry names the playlist shown on this screen, taken from the album field of
		// albumItem.
		String playlist = albumItem.getAlbum();
		for(int i=0;i<listSize;i++){
			if(musicList.get(i).getCheck().equals("1")){
				String location = musicList.get(i).getLocation();
				String path = musicList.get(i).getPath();
				deleteList.add(new PlaylistItem(location,path,playlist));
			}
		}
		return deleteList;
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The detector sees every touch before any view does; when onDown consumes it by closing a
        // popup, the event stops here, so that tap does not also hit the list.
        if (gestureScanner != null) {
            if (gestureScanner.onTouchEvent(ev))
                return true;
        }

        return super.dispatchTouchEvent(ev);

    }

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Touches that no view handled also go to the detector.
		return gestureScanner.onTouchEvent(me);
	}

	@Override
    public boolean onDown(MotionEvent e) {
        // A touch closes the main option menu unless it falls in the top 48dp and within the
        // rightmost 34dp, the button area; there false is returned so the button's own click
        // closes it. Example at 3 px per dp on a 1080 px wide screen: x from 978 and y under 144
        // pass through.
        if(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()){
        	// Touches on the option button area are left to the button
        	if(e.getY()>Dimension.dip2px(mContext, 48) || (e.getY()<Dimension.dip2px(mContext, 48) && e.getX()<Dimension.displayWidth - Dimension.dip2px(mContext, 34))){
        		MusicUtil.pwOptionMenuMain.dismiss();
        		return true;
        	}else{
        		return false;
        	}
    	}else if(MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing()){
    		MusicUtil.pwOptionMenuLongPress.dismiss();
    		return true;
    	}else if(MusicUtil.pwOptionMenuPlaylist != null && MusicUtil.pwOptionMenuPlaylist.isShowing()){
    		MusicUtil.pwOptionMenuPlaylist.dismiss();
    		return true;
    	}
		return false;
    }

    /**
     * The remaining gesture callbacks do nothing, and the ones that return a value return false,
     * so these gestures always reach the views.
     */
    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {// 在螢幕上快速滑動
        return false;
    }
}
