/*
 * Runs a music playback screen that controls a separate player only through broadcasts. User
 * actions (buttons, swipes, seek bar, back key) become "SetCMD" intents carrying a "CMD" extra.
 * Six receivers, registered in onResume and removed in onPause, bring back position, play state,
 * errors, current index, list and prepared events, and these updates drive the views. Track data
 * comes from worker threads through getMusicItem, which locks the activity, and each worker then
 * posts a Runnable to a main-thread Handler that fills the views. Album art is cached by MD5 in a
 * bounded map, repeat and shuffle persist in preferences, and an option popup leads to the
 * add-to-playlist and add-to copy dialogs.
 */
package com.valtalix.scotti.playscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.music.CreatePlaylist;
import com.valtalix.scotti.music.MusicOptionMenuAdapter;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.BitmapUtil;
import com.valtalix.scotti.util.MusicUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the gesture callbacks so that the GestureDetector built in onCreate can report to the
 * activity itself. The request code NEW_PLAYLIST is used here without a qualifier.
 */
public class AudioPlayScreen extends Activity  implements GestureDetector.OnGestureListener,MusicUtil.Defs{

	private String TAG = AudioPlayScreen.class.getSimpleName();
	private Context mContext= this;

	//Media
	private int musicIndex;
	/**
	 * Number of tracks in the active list. loadPlayScreen does nothing while this is 0. It is set
	 * in init on the new-player path and in AudioNowListReceiver otherwise.
	 */
	private int totalFiles = 0;
	/**
	 * Playback position, formatted with simpleDateFormat as milliseconds: 185000 shows as "03:05".
	 */
	private int curTime=0;
	private int totalTime=0;
	/**
	 * Cycles 0, 1, 2 in toggleRepeat. It is restored from and stored to the "PREF_AUDIO"
	 * preferences.
	 */
	private int repeatMode;
	/**
	 * Turning shuffle on while repeatMode is 2 also drops repeatMode to 1.
	 */
	private boolean shuffle;
	/**
	 * Copied from MusicUtil.bundleIsNewPlayer. When true, init hands the service a new list and
	 * starts playback at musicIndex. When false, init asks the service for the list it is already
	 * playing.
	 */
	private boolean isNewPlayer=false;
	/**
	 * Sent with the prepare command and cleared when pause is tapped.
	 */
	private boolean isNewPlay=false;
	/**
	 * Error count reported by AudioPlayErrorReceiver. Once it reaches the list size, the screen
	 * stops playback and closes.
	 */
	private int totalErrorAudio=0;
	
	private final Handler handler_AudioPlayError = new Handler();
	/**
	 * Locale.US keeps the digits of the "mm:ss" labels ASCII whatever the device locale is.
	 */
	private SimpleDateFormat simpleDateFormat= new SimpleDateFormat("mm:ss",Locale.US);
	/**
	 * Replaced on a worker thread by setAddToList. It is read on the main thread by
	 * prepareDialog_AddTo and by the add-to item click.
	 */
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private Handler handler_ShowAddToMenu = new Handler();
	private Handler handler_UpdateAlbumArt = new Handler();
	/**
	 * Album-art cache from track MD5 to bitmap. mIconsNo maps a slot number (as a string) to the
	 * MD5 stored in that slot. Both maps are only touched inside synchronized(mIcons).
	 */
	private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
	private HashMap<String, String> mIconsNo	= new HashMap<String, String >();
	/**
	 * Next slot number for mIconsNo. It wraps to 0 once it passes 150.
	 */
	private int mNo=0;
	/**
	 * Set by onConfigurationChanged before the screen is reloaded, and cleared at the end of
	 * getLoadPlayScreen.
	 */
	private boolean isOrientationChange=false;
	
	//DB Query
	private boolean mDBSourceList=false;
	/**
	 * Used only when mDBSourceList is true. The track list then comes from this provider instead
	 * of musicList.
	 */
	private DataListProvider mDataListProvider = null;
	/**
	 * Query state passed to the provider for each position. It is cleared whenever a new player is
	 * started.
	 */
	private ProviderQueryData<MusicItem> mMusicQuery= new ProviderQueryData<MusicItem>();
	
	
	//Add-to source location (1: local, 0: Nimbus)
	private int mLocation = 1;
	
	//Media List
	private ArrayList<MusicItem> musicList;
	/**
	 * Updated by AudioIsPlayingReceiver. onBackPressed uses it to choose between stopping playback
	 * and leaving it running in the background.
	 */
	private boolean IsAudioPlaying=false;
	
	private LinearLayout llBack;
	private RelativeLayout rlayoutSB;
	private TextView tvTitle;
	private ImageButton ibtnOption;
	
	private ImageView ivAlbumArt;
	private TextView tvInfoTitle;
	private TextView tvInfoArtist;
	private TextView tvInfoAlbum;
	
	private SeekBar sbMusic;
	private TextView tvCurTime;
	private TextView tvTotalTime;
	private ImageButton ibtnShuffleOff;
	private ImageButton ibtnShuffle;
	private ImageButton ibtnPrev;
	private ImageButton ibtnPlay;
	private ImageButton ibtnPause;
	private ImageButton ibtnNext;
	private ImageButton ibtnRepeatOff;
	private ImageButton ibtnRepeatAll;
	private ImageButton ibtnRepeatOne;
	
	//Gesture
	private GestureDetector gestureScanner;
	
	/**
	 * Main-thread handler. Worker threads post their view-filling Runnables here after fetching
	 * musicItem.
	 */
	private Handler handler_GetMusicItemCompleted = new Handler();
	/**
	 * Written by worker threads while they hold the activity lock. Read by the Runnables those
	 * workers post afterwards.
	 */
	private MusicItem musicItem=null;
	/**
	 * Clears the title, artist and album fields and zeroes the seek bar and both time labels. The
	 * generic thumbnail is shown until the new track is prepared.
	 */
	private Runnable getResetPlayScreen = new Runnable() {
		public void run() {
			//Album Art
			ivAlbumArt.setImageResource(musicItem.getThumbGenID());
        	
        	tvInfoTitle.setText("");
        	tvInfoArtist.setText("");
        	tvInfoAlbum.setText("");
        	
			sbMusic.setProgress(0);
			sbMusic.setSecondaryProgress(0);
			tvCurTime.setText(simpleDateFormat.format(0));
			tvTotalTime.setText(simpleDateFormat.format(0));
        }
	};
	
	private Runnable getLoadPlayScreen = new Runnable() {
		public void run() {
			//Album Art
			synchronized(mIcons){
			// Both halves of this test require a cached bitmap for the current MD5. A hit is shown
			// directly. A miss shows the generic thumbnail and starts loadAlbumArt, which later
			// triggers updateAlbumArt.
			if((isOrientationChange==true && mIcons.get(musicItem.getMD5())!=null) || (!mIcons.isEmpty() && mIcons.get(musicItem.getMD5())!=null)){
				ivAlbumArt.setImageBitmap(mIcons.get(musicItem.getMD5()));
			}
			else{
				ivAlbumArt.setImageResource(musicItem.getThumbGenID());
				loadAlbumArt(musicItem);
			}
			}
			
        	//Basic Info
			
			if(musicItem.getAlbum().equals(""))
				tvTitle.setText(mContext.getString(R.string.audio_unknown));
			else
				tvTitle.setText(musicItem.getAlbum());
			
        	// Any empty metadata field shows the "unknown" string. Note that the title bar shows
        	// the album name, not the track title.
        	if(musicItem.getTitle().equals(""))
        		tvInfoTitle.setText(mContext.getString(R.string.audio_unknown));
        	else	
        		tvInfoTitle.setText(musicItem.getTitle());
        	
        	if(musicItem.getArtist().equals(""))
        		tvInfoArtist.setText(mContext.getString(R.string.audio_unknown));
        	else
        		tvInfoArtist.setText(musicItem.getArtist());
        	
        	if(musicItem.getAlbum().equals(""))
        		tvInfoAlbum.setText(mContext.getString(R.string.audio_unknown));
        	else
        		tvInfoAlbum.setText(musicItem.getAlbum());
        	
        	//SeekBar
        	sbMusic.setMax(totalTime);
        	// The seek bar's range and position come from totalTime and curTime, as last reported
        	// by the service's broadcasts.
        	sbMusic.setProgress(curTime);
        	tvCurTime.setText(simpleDateFormat.format(curTime));
        	tvTotalTime.setText(simpleDateFormat.format(totalTime));
		        
            //Shuffle
        	if(shuffle){
        		// Each toggle is a pair of stacked buttons and only the one matching the state is
        		// visible. A tap therefore reaches the case in onClick_Handler for the current
        		// state.
        		ibtnShuffle.setVisibility(View.VISIBLE);
        		ibtnShuffleOff.setVisibility(View.INVISIBLE);
        	}
        	else{
        		ibtnShuffle.setVisibility(View.INVISIBLE);
        		ibtnShuffleOff.setVisibility(View.VISIBLE);
        	}
        	
        	//Repeat (0: off, 1: all, 2: one)
        	switch(repeatMode){
        		case 0:
        			ibtnRepeatOff.setVisibility(View.VISIBLE);
            		ibtnRepeatAll.setVisibility(View.INVISIBLE);
            		ibtnRepeatOne.setVisibility(View.INVISIBLE);
        		break;
        		case 1:
        			ibtnRepeatOff.setVisibility(View.INVISIBLE);
            		ibtnRepeatAll.setVisibility(View.VISIBLE);
            		ibtnRepeatOne.setVisibility(View.INVISIBLE);
        		break;
        		case 2:
        			ibtnRepeatOff.setVisibility(View.INVISIBLE);
            		ibtnRepeatAll.setVisibility(View.INVISIBLE);
            		ibtnRepeatOne.setVisibility(View.VISIBLE);
        		break;
        	}
        	
        	// The flag is reset so that later loads do not carry the orientation state.
        	if(isOrientationChange==true){
        		isOrientationChange=false;
        	}
        }
	};
	
	/**
	 * Posted 100 ms after loadAlbumArt caches a bitmap. It refetches the current track on a worker
	 * thread, then shows the cached bitmap for that track's MD5.
	 */
	private Runnable updateAlbumArt = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
			    public void run() { 
					// Locking the activity keeps this write to musicItem from interleaving with
					// the other loaders. getMusicItem takes the same monitor, and Java monitors
					// are reentrant.
					synchronized(AudioPlayScreen.this){
					musicItem = getMusicItem(musicIndex);
					// Removing before posting leaves at most one pending copy of this Runnable.
					handler_GetMusicItemCompleted.removeCallbacks(getUpdateAlbumArt);
					handler_GetMusicItemCompleted.postDelayed(getUpdateAlbumArt, 0);
					}
			    }
			}).start();
        }
	};
	
	private Runnable getUpdateAlbumArt = new Runnable() {
		public void run() {
			//Album Art
			synchronized(mIcons){
			ivAlbumArt.setImageBitmap(mIcons.get(musicItem.getMD5()));
			}
        }
	};
	
	/**
	 * While the user drags, the shared MusicUtil.setSeekBarFlag makes AudioSeekBarReceiver stop
	 * moving the thumb, so the drag is not overwritten.
	 */
	private SeekBar.OnSeekBarChangeListener seekbar_touchHandler = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {
			MusicUtil.setSeekBarFlag=true;
		}
		
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The position under the thumb when the finger lifts becomes the new position, and it
			// is sent to the service as a seek.
			curTime = seekBar.getProgress();
			sendServiceSetSeekbarProgress(curTime);
			tvCurTime.setText(simpleDateFormat.format(curTime));
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The time label follows the drag only within the track length.
			if(progress<=totalTime){
				tvCurTime.setText(simpleDateFormat.format(progress));
			}
		}
	};
	
	//Handler
	private Runnable runAudioPlayError = new Runnable() {
		// Runs one second after repeated playback errors. It stops audio and closes the screen.
		public void run() {
			runCloseAudio();
			handler_AudioPlayError.removeCallbacks(runAudioPlayError);
        }
	};
	
	//Receiver
	private AudioSeekBarReceiver receiver1;
	private AudioIsPlayingReceiver receiver2;
	private AudioPlayErrorReceiver receiver3;
	private AudioPlayingReceiver receiver4;
	private AudioNowListReceiver receiver5;
	private AudioIsPreparedReceiver receiver6;
	
	//localytics
	private LocalyticsSession localyticsSession;
	
	
	/**
	 * Consumes the touch when it closes a popup, so the tap does not also reach the view
	 * underneath.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		if(MusicUtil.pwOptionMenuMain!=null && MusicUtil.pwOptionMenuMain.isShowing()){
			int dip2px = Dimension.dip2px(mContext,48);
			// The touch closes the main menu unless it lands in the top 48 dp strip within 34 dp
			// of the right edge, where the option button sits. For example, with a 480 px display
			// and density 1.5, 48 dp is 72 px and 34 dp is 51 px. A touch at (460, 30) returns
			// false and reaches the button, which then toggles the menu itself.
			if(e.getY()>dip2px || (e.getY()<dip2px && e.getX()<Dimension.displayWidth-Dimension.dip2px(mContext,34))){
				MusicUtil.pwOptionMenuMain.dismiss();
				return true;
			}
			return false;
		}
		else if(MusicUtil.pwOptionMenuPlaylist!=null && MusicUtil.pwOptionMenuPlaylist.isShowing()){
			MusicUtil.pwOptionMenuPlaylist.dismiss();
			return true;
		}
		else{
			return false;
		}
	}


	/**
	 * Maps horizontal swipes to next or previous track, except when they start in the controls
	 * area.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			int[] location = new int [2] ;  
	        rlayoutSB.getLocationOnScreen(location);
	        Log.i("onFling", "e1 x="+e1.getX()+" e1 y="+e1.getY());
	        Log.i("onFling", "location x="+location[0]+" location y="+location[1]);
	        // Orientation value 1 is portrait. There the whole region below the top of rlayoutSB
	        // is excluded; in landscape, only the area that is also to its right is excluded.
	        if(getResources().getConfiguration().orientation==1){
	        	if(e1.getY()>location[1]){
	        		Log.i("onFling", "Control Area");
		        	return false;
		        }
	        }
	        else{
	        	if(e1.getX()>location[0] && e1.getY()>location[1]){
	        		Log.i("onFling", "Control Area");
	        		return false;
	        	}
	        }
	        
			// A swipe that drifts too far vertically is not treated as a horizontal fling.
			if(Math.abs(e1.getY() - e2.getY()) > NimbusConstants.SWIPE_MAX_OFF_PATH)
				return false;
	
			// right to left swipe      
			if(e1.getX() - e2.getX() > NimbusConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > NimbusConstants.SWIPE_THRESHOLD_VELOCITY) {
	        	// A right-to-left swipe longer than SWIPE_MIN_DISTANCE and faster than the
	        	// threshold moves to the next track. The mirror case at 336 moves to the previous
	        	// one.
	        	sendServiceNextAudio();
	        	return true;
	        }  
			else if (e2.getX() - e1.getX() > NimbusConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > NimbusConstants.SWIPE_THRESHOLD_VELOCITY) {
				sendServicePrevAudio();
				return true;
	        }
		} 
		catch (Exception e) {
			
		}
		// Reached on a slow, short or excluded gesture, and also when any step above threw. In
		// those cases the gesture is not consumed.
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
		return false;
	}
	
	/**
	 * A single listener serves the top bar, the control buttons and the two popup options,
	 * dispatching on the view id.
	 */
	private View.OnClickListener onClick_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()){
				//Top Area
				case R.id.llBack:
					closeActivity();
				break;
				case R.id.ibtnOption:
					if(MusicUtil.pwOptionMenuMain!=null && MusicUtil.pwOptionMenuMain.isShowing()){
						MusicUtil.pwOptionMenuMain.dismiss();
					}
					else{
						showOptionMenu();
					}
				break;
				case R.id.tvOption1:
					// The tapped option is highlighted before the popup closes.
					tvOption1.setBackgroundColor(0xff227091);
					closeOptionMenu();
					// The managed dialog is built through onCreateDialog with this id.
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
				break;
				case R.id.tvOption2:
					tvOption2.setBackgroundColor(0xff227091);
					closeOptionMenu();
					setAddToList();
				break;
				//Control Area
				case R.id.ibtnShuffleOff:
					toggleShuffle();
					sendServiceSetShuffleMode();
				break;
				case R.id.ibtnShuffle:
					toggleShuffle();
					sendServiceSetShuffleMode();
				break;
				case R.id.ibtnPrev:
					// The button stays disabled until AudioIsPreparedReceiver or
					// AudioPlayErrorReceiver re-enables it. ibtnNext works the same way.
					ibtnPrev.setEnabled(false);
					sendServicePrevAudio();
				break;
				case R.id.ibtnPlay:
					
					// The icons swap before the service answers. AudioIsPlayingReceiver later sets
					// them from the real play state.
					ibtnPlay.setVisibility(View.INVISIBLE);
					ibtnPause.setVisibility(View.VISIBLE);
					sendServicePrepareAudio();
				break;
				case R.id.ibtnPause:
					ibtnPlay.setVisibility(View.VISIBLE);
					ibtnPause.setVisibility(View.INVISIBLE);
					
					if(isNewPlay==true)
						isNewPlay=false;
					
					sendServicePauseAudio();
				break;
				case R.id.ibtnNext:
					ibtnNext.setEnabled(false);
					sendServiceNextAudio();
				break;
				case R.id.ibtnRepeatOff:
					toggleRepeat();
					sendServiceSetRepeatMode();
				break;
				case R.id.ibtnRepeatAll:
					toggleRepeat();
					sendServiceSetRepeatMode();
				break;
				case R.id.ibtnRepeatOne:
					toggleRepeat();
					sendServiceSetRepeatMode();
				break;
			}
		}
	};
	
	/**
	 * Row 0 is the "new playlist" entry that createDialog_AddToPlaylist inserts first. It opens
	 * CreatePlaylist, and onActivityResult adds the track to the new list. Any other row names an
	 * existing playlist.
	 */
	private AdapterView.OnItemClickListener optionListClick_handler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			if(position==0){
	    		Intent intent = new Intent(mContext,CreatePlaylist.class);
	    		startActivityForResult(intent, NEW_PLAYLIST);
	    		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);  
		    }
			else{
				final String playlist = OptionMenuPlaylist.get(position);
	    		// The track is fetched and added off the main thread because getMusicItem may
	    		// query the media provider.
	    		new Thread(new Runnable() {
	    		    public void run() {        	
	    		    	MusicItem musicItem = getMusicItem(musicIndex);
	    		    	MusicUtil.addToPlaylist(mContext,playlist,musicItem);
	    		    }
	    		}).start();
			}
			
    		// Removing the dialog, not just dismissing it, makes the next open rebuild the
    		// playlist rows in onCreateDialog.
    		removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
		}
	};
	
	/**
	 * Shown when no add-to destination exists. The message names upload for a local track
	 * (mLocation 1) and download for a Nimbus track.
	 */
	private Runnable showAddToMenuFail = new Runnable() {
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			
			String strTotal = mContext.getString(R.string.upload_no_target);
			if(mLocation==1)
				ToastMessage.showTost(mContext, getLayoutInflater() , String.format(strTotal, mContext.getString(R.string.public_menu_upload)));
			else
				ToastMessage.showTost(mContext, getLayoutInflater() , String.format(strTotal, mContext.getString(R.string.public_menu_download)));
        }
	};
	
	/**
	 * Replaces the progress dialog with the destination chooser, once setAddToList's worker has
	 * found at least one target.
	 */
	private Runnable showAddToMenu = new Runnable() {
		public void run() {
			closeProgressDialog();
			showDialog(FileManager.DIALOG_ADDTO);
        }
	};
	
	/**
	 * Records the chosen destination through FileManager.setPaste, then copies the pending add-to
	 * list on an AsyncTask.
	 */
	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeDialog(FileManager.DIALOG_ADDTO);
	    	
	    	FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(),mAddToMenu.get(position).getFolderPath());
	    	
	    	AddToAsyncTask addToTask = new AddToAsyncTask(mContext, FileManager.getAddToList());
	    	
	    	// From API 11, execute() runs tasks one at a time, so the thread-pool executor is
	    	// chosen there to let this copy run alongside other tasks.
	    	if (Build.VERSION.SDK_INT < 11){
	    		addToTask.execute();
	    	}else{
	    			addToTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	}
		}
    };
    
    /**
     * No layout is set here. onResume and onConfigurationChanged set it and bind the views each
     * time.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//DB provider
	    mDataListProvider = ((GlobalVariable) getApplicationContext()).mDataProvider;
        //Gesture
		gestureScanner = new GestureDetector(this);
		
		//localytics
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		// The analytics session opened here is closed in onPause and reopened in onResume.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
	    localyticsSession.tagScreen("AudioPlayScreen");
	    // The customer id is set only while a Nimbus connection is flagged.
	    if(NimbusAPI.mNimbusConnectFlag)
	    	localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
	    localyticsSession.upload();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//apptentive
	    Apptentive.onStart(this); 
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    Apptentive.onStop(this);
	}
	
	/**
	 * Saves repeat/shuffle and drops the receivers, undoing what onResume registered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		storePreferences();
		unRegisterReceiver();
		
		//localytics
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
	    localyticsSession.upload();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While a discovery refresh is running, the screen finishes without building its UI.
		if(DiscoveryUtil.isRunRefresh()){
			closeActivity();
		}
		else{
			//Dialog set context
            DialogAlert.setContext(mContext);
			
			// A 320x480 display gets its own layout in each orientation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){  
				if (Dimension.displayWidth == 320 && Dimension.displayHeight == 480){
					setContentView(R.layout.music_play_screen_320_480_p);
				}else{
					setContentView(R.layout.music_play_screen_p);
				}
	        }else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	        	if (Dimension.displayWidth == 320 && Dimension.displayHeight == 480){
	        		setContentView(R.layout.music_play_screen_320_480);
				}else{
					setContentView(R.layout.music_play_screen);
				}
	        }
			
			//Find View
			findView();
			
			// Registration follows findView because the receivers write to the views.
			registerReceiver();
			
			//Set Listener
			setListener();
			
			//Restore Preferences
			restorePreferences();
			
			// This must run before init, which branches on the isNewPlayer value it sets.
			// restorePreferences runs first so the service gets repeat and shuffle before playback
			// starts.
			getBoudleData();
			
			//Init
			init();
		}
		
		//localytics
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
	    localyticsSession.upload();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		if( (MusicUtil.popupWindowUploadTop!=null && MusicUtil.popupWindowUploadTop.isShowing())						
		|| (MusicUtil.popupWindowUploadBottom!=null && MusicUtil.popupWindowUploadBottom.isShowing())
		|| (MusicUtil.pwOptionMenuMain!=null && MusicUtil.pwOptionMenuMain.isShowing())){
			MusicUtil.closeAllPopupMenu();
		}else{
			if(IsAudioPlaying == false)
				runCloseAudio();
			else
				runBackgroundAudio();
		}
		
    }
	
	private void closeActivity(){
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);  
	}
	
	/**
	 * Rebuilds the layout for the new orientation, rebinds views and listeners, and reloads the
	 * track display.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
        	if (Dimension.displayWidth == 320 && Dimension.displayHeight == 480){
        		setContentView(R.layout.music_play_screen_320_480_p);
			}else{
				setContentView(R.layout.music_play_screen_p);
			}
        }
        else if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
        	if (Dimension.displayWidth == 320 && Dimension.displayHeight == 480){
        		setContentView(R.layout.music_play_screen_320_480);
			}else{
				setContentView(R.layout.music_play_screen);
			}
        }
    
        //Find View
		findView();
		
		//Set Listener
		setListener();
		
		// Set before loadPlayScreen so getLoadPlayScreen runs with the flag on.
		isOrientationChange=true;
		//Load Play Screen
		loadPlayScreen();
		
		// The popup is anchored to a button from the old layout, so it is dismissed.
		if(MusicUtil.pwOptionMenuMain!=null && MusicUtil.pwOptionMenuMain.isShowing()){
			MusicUtil.pwOptionMenuMain.dismiss();
		}
    }
	
	/**
	 * Defaults are repeat off and shuffle off. Both values are pushed to the service right away.
	 */
	private void restorePreferences(){
		SharedPreferences settings = getSharedPreferences("PREF_AUDIO", MODE_PRIVATE);  
		repeatMode = settings.getInt("PREF_AUDIO_REPEAT", 0);
		shuffle = settings.getBoolean("PREF_AUDIO_SHUFFLE", false);
		
		sendServiceSetRepeatMode();
		sendServiceSetShuffleMode();
	}
		
	private void storePreferences(){
		SharedPreferences settings = getSharedPreferences("PREF_AUDIO", MODE_PRIVATE);
		// commit writes synchronously, so the values are on disk before onPause returns.
		settings.edit().	
		putInt("PREF_AUDIO_REPEAT", repeatMode).
		putBoolean("PREF_AUDIO_SHUFFLE", shuffle).
		commit(); 
	}
	
	/**
	 * Reads the launch parameters from static MusicUtil fields rather than from the intent.
	 */
	private void getBoudleData(){
		isNewPlayer = MusicUtil.bundleIsNewPlayer;
		if(isNewPlayer==true){
			musicIndex = MusicUtil.bundleMusicIndex;
			mDBSourceList = MusicUtil.isDBSource();
			if(mDBSourceList){				
				musicList = null;
			}
			else{
				musicList = MusicUtil.bundleMusicList;
				// A list-based launch with an empty list closes the screen.
				if(musicList.size()<=0)
					closeActivity();
			}
			mMusicQuery.Clear();
		}
		// Resetting the flag means a later onResume, such as after returning from CreatePlaylist,
		// takes the sendServiceGetAudioList path and does not restart playback.
		MusicUtil.bundleIsNewPlayer = false;
	}
	
	private void findView(){
		//Top Area
		llBack = (LinearLayout)findViewById(R.id.llBack);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		ibtnOption = (ImageButton)findViewById(R.id.ibtnOption);
		
		//Middle Area
		ivAlbumArt = (ImageView)findViewById(R.id.ivAlbumArt);
		tvInfoTitle = (TextView)findViewById(R.id.tvInfoTitle);
		tvInfoArtist = (TextView)findViewById(R.id.tvInfoArtist);
		tvInfoAlbum = (TextView)findViewById(R.id.tvInfoAlbum);
		
		//Control Area	
		rlayoutSB = (RelativeLayout)findViewById(R.id.rlayoutSB);
		sbMusic = (SeekBar)findViewById(R.id.sbMusic);
		tvCurTime = (TextView)findViewById(R.id.tvCurTime);
		tvTotalTime = (TextView)findViewById(R.id.tvTotalTime);
		
		ibtnShuffleOff = (ImageButton)findViewById(R.id.ibtnShuffleOff);
		ibtnShuffle = (ImageButton)findViewById(R.id.ibtnShuffle);
		ibtnPrev = (ImageButton)findViewById(R.id.ibtnPrev);
		ibtnPlay = (ImageButton)findViewById(R.id.ibtnPlay);
		ibtnPause = (ImageButton)findViewById(R.id.ibtnPause);
		ibtnNext = (ImageButton)findViewById(R.id.ibtnNext);
		
		ibtnRepeatOff = (ImageButton)findViewById(R.id.ibtnRepeatOff);
		ibtnRepeatAll = (ImageButton)findViewById(R.id.ibtnRepeatAll);
		ibtnRepeatOne = (ImageButton)findViewById(R.id.ibtnRepeatOne);
		
	}
	
	private void setListener(){
		sbMusic.setOnSeekBarChangeListener(seekbar_touchHandler);
		
		llBack.setOnClickListener(onClick_Handler);
    	ibtnOption.setOnClickListener(onClick_Handler); 
    	
    	ibtnShuffleOff.setOnClickListener(onClick_Handler);
		ibtnShuffle.setOnClickListener(onClick_Handler);
		ibtnPrev.setOnClickListener(onClick_Handler);
		ibtnPlay.setOnClickListener(onClick_Handler);
		ibtnPause.setOnClickListener(onClick_Handler);
		ibtnNext.setOnClickListener(onClick_Handler);
		
		ibtnRepeatOff.setOnClickListener(onClick_Handler);
		ibtnRepeatAll.setOnClickListener(onClick_Handler);
		ibtnRepeatOne.setOnClickListener(onClick_Handler);
	}
	
	/**
	 * DB mode asks the provider for the row at Position. List mode returns that element only when
	 * it is in range. Otherwise an empty MusicItem comes back, and its fields are then treated as
	 * empty.
	 */
	private MusicItem getMusicItemFormList(int Position){
		MusicItem musicItem = new MusicItem();
		if(mDBSourceList){		
			musicItem = mDataListProvider.GetMusicPlayerData(mMusicQuery,Position);
		}
		else{
			if(musicList!=null && musicList.size()>0 && Position<musicList.size()){
			 musicItem = musicList.get(Position);
			}
		}
		
		return musicItem;
	}
	
	/**
	 * When album, album-art path and artist are all empty, the track is looked up again through
	 * MusicUtil.getMusicItem by location and path. The result is used only if it has a path and
	 * some metadata and the source is not the DB. It is then written back into musicList, so the
	 * next call finds it directly.
	 */
	private synchronized MusicItem getMusicItem(int Position){
		MusicItem musicItem = new MusicItem();
		musicItem = getMusicItemFormList(Position);		
		
		if(musicItem.getAlbum().equals("") && musicItem.getAlbumArtPath().equals("") && musicItem.getArtist().equals("") ){
			//Get MusicItem from Media Provider
			MusicItem tempMusicItem = new MusicItem();
			tempMusicItem = MusicUtil.getMusicItem(mContext,musicItem.getLocation(),musicItem.getPath());
			
			if (tempMusicItem==null || tempMusicItem.getPath()==null || tempMusicItem.getPath().equals("")||
				(tempMusicItem.getAlbum().equals("") && tempMusicItem.getAlbumArtPath().equals("") && tempMusicItem.getArtist().equals("")) ||
				mDBSourceList==true){
			}
			else{
				musicItem=tempMusicItem;
				musicList.set(Position, musicItem);
			}
		}
		
		return musicItem;
	}
	
	/**
	 * Returns the provider's total in DB mode, otherwise the list size. It returns 0 when the list
	 * is null.
	 */
	private int getMusicItemSize(){
		int size = 0;
		if(mDBSourceList)
			size = mDataListProvider.GetMusicPlayerTotalCount();
		else{
			if(musicList!=null )
				size = musicList.size();
		}
		return size;
	}
	
	/**
	 * Marks the player dialog as open with the service, then chooses between starting the new list
	 * and resuming the service's current one.
	 */
	private void init(){
		//Open Service Dialog
		sendServiceOpenDialog(true);
		
		//Apptentive
		Apptentive.engage(this, "music_playback");
		
		// On the new-player path the screen resets, the list is handed over, the count is taken,
		// and play starts at musicIndex. On the other path, AudioNowListReceiver is what later
		// fills musicIndex, the times, the list and totalFiles.
		if(isNewPlayer){
			mDBSourceList = MusicUtil.isDBSource();
			
			//Reset Play Screen
			resetPlayScreen();
			
			//Send Service Play Audio
			sendServiceSetAudioList();
			totalFiles = getMusicItemSize();
			sendServicePlayAudio();
		}
		else{
			sendServiceGetAudioList();
		}
	}
	
	/**
	 * Fetches the current track off the main thread, then posts getResetPlayScreen to show its
	 * placeholder art.
	 */
	private void resetPlayScreen(){
		new Thread(new Runnable() {
		    public void run() { 
				synchronized(AudioPlayScreen.this){
				musicItem = getMusicItem(musicIndex);
				handler_GetMusicItemCompleted.removeCallbacks(getResetPlayScreen);
				handler_GetMusicItemCompleted.postDelayed(getResetPlayScreen, 0);
				}
		    }
		}).start();
	}
	
	/**
	 * Fetches the current track off the main thread and posts getLoadPlayScreen to fill the
	 * screen. It does nothing while totalFiles is 0.
	 */
	private void loadPlayScreen(){
		if(totalFiles > 0){
			new Thread(new Runnable() {
			    public void run() { 
			    	synchronized(AudioPlayScreen.this){
			    	musicItem = getMusicItem(musicIndex);
					handler_GetMusicItemCompleted.removeCallbacks(getLoadPlayScreen);
					handler_GetMusicItemCompleted.postDelayed(getLoadPlayScreen, 0);
			    	}
			    }
			}).start();
		}
	}

	/**
	 * Decodes album art on a new thread. Locations "0" and "1" are fetched by URL and counted in
	 * the analytics total. Any other location is read through the content resolver, and only when
	 * an art path exists.
	 */
	void loadAlbumArt(final MusicItem item) {
		new Thread(new Runnable() {
			public void run() {
				Context mContext = AudioPlayScreen.this;
				ContentResolver mContentResolver = mContext.getContentResolver();
			
				Bitmap bitmap = null;
				// Art is requested as a 129 dp square.
				int imgSize = Dimension.dip2px(mContext,129);
				
				if(item.getLocation().equals("0") || item.getLocation().equals("1")){
					LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_PLAYED_RAW++;
					bitmap = BitmapUtil.getUrlBitmap(	mContext,item.getAlbumArtPath(),	imgSize, imgSize,false);
				}
				else{
					if(!item.getAlbumArtPath().equals("")){
						bitmap = BitmapUtil.getAlbumArtQuery(mContentResolver, item.getAlbumArtPath(),imgSize);
					}
				}
				
				if(bitmap!=null){
					synchronized(mIcons){
					// The cache holds at most 151 distinct keys. Slots 0 to 149 fill first. The
					// 151st insert finds no slot 150 to evict and takes slot 150. The 152nd sees
					// mNo=151, wraps mNo to 0, evicts slot 0's entry and reuses slot 0, and so on
					// round the slots.
					if(mIcons.size()+1>150 || mNo>150){
					
						if(mNo>150)
							mNo=0;
						
						//Clear Image
						mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
						mIconsNo.remove(String.valueOf(mNo));
					}
				
					//Save On HashMap
					mIcons.put(item.getMD5(), bitmap);
					mIconsNo.put(String.valueOf(mNo++), item.getMD5());
					}
					
					// A burst of loads collapses into one refresh, 100 ms after the latest bitmap
					// arrives.
					handler_UpdateAlbumArt.removeCallbacks(updateAlbumArt);
					handler_UpdateAlbumArt.postDelayed(updateAlbumArt, 100);			
				}
			}
		}).start();
	}
	
	/**
	 * Enabling shuffle while repeatMode is 2 switches repeat to all and tells the service. The
	 * caller then sends the new shuffle value.
	 */
	private void toggleShuffle(){
		if(shuffle){
			shuffle = false;
			ibtnShuffle.setVisibility(View.INVISIBLE);
			ibtnShuffleOff.setVisibility(View.VISIBLE);
		}
		else{
			shuffle = true;
			ibtnShuffle.setVisibility(View.VISIBLE);
			ibtnShuffleOff.setVisibility(View.INVISIBLE);
			
			if(repeatMode == 2){
				repeatMode = 1;
				ibtnRepeatOff.setVisibility(View.INVISIBLE);
	    		ibtnRepeatAll.setVisibility(View.VISIBLE);
	    		ibtnRepeatOne.setVisibility(View.INVISIBLE);
	    		sendServiceSetRepeatMode();
			}
		}
	}
	
	/**
	 * Repeat cycles off, all, one, off. Entering repeat-one turns shuffle off. Together with
	 * toggleShuffle, these taps keep shuffle and repeat-one from being on at once.
	 */
	private void toggleRepeat(){
		if(repeatMode == 0){
			repeatMode = 1;
			ibtnRepeatOff.setVisibility(View.INVISIBLE);
    		ibtnRepeatAll.setVisibility(View.VISIBLE);
    		ibtnRepeatOne.setVisibility(View.INVISIBLE);
		}
		else if(repeatMode == 1){
			repeatMode = 2;
			ibtnRepeatOff.setVisibility(View.INVISIBLE);
    		ibtnRepeatAll.setVisibility(View.INVISIBLE);
    		ibtnRepeatOne.setVisibility(View.VISIBLE);
    		
    		if(shuffle){
    			shuffle = false;
    			ibtnShuffle.setVisibility(View.INVISIBLE);
    			ibtnShuffleOff.setVisibility(View.VISIBLE);
    			sendServiceSetShuffleMode();
    		}
		}
		else if(repeatMode == 2){
			repeatMode = 0;
			ibtnRepeatOff.setVisibility(View.VISIBLE);
    		ibtnRepeatAll.setVisibility(View.INVISIBLE);
    		ibtnRepeatOne.setVisibility(View.INVISIBLE);
		}
	}
	
	//Close Activity
	private void runBackgroundAudio() {
		//Close OpenDialog
    	sendServiceOpenDialog(false);
		// This result code tells the caller that playback continues. Unlike runCloseAudio, no stop
		// command is sent.
		setResult(NimbusConstants.RESULT_CODE_AUDIO_BGPLAY);
		//Close Activity
		closeActivity();
	}
	
	/**
	 * Stops playback, marks the player dialog as closed, and finishes with RESULT_CODE_CLOSE.
	 */
	private void runCloseAudio() {
		//Stop Audio
		sendServiceStopAudio();
		//Close OpenDialog
		sendServiceOpenDialog(false);
		setResult(NimbusConstants.RESULT_CODE_CLOSE);
		//Close Activity
		closeActivity();
	}
	
	//Receiver
	private void registerReceiver(){
		// Each receiver listens for one action string. The six are registered together here and
		// removed together in unRegisterReceiver.
		receiver1 = new AudioSeekBarReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("AudioNowSeekBar");
        registerReceiver(receiver1, filter1);
        
        receiver2 = new AudioIsPlayingReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("AudioIsPlaying");
        registerReceiver(receiver2, filter2);
        
        receiver3 = new AudioPlayErrorReceiver();
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("AudioPlayErrorMSG");
        registerReceiver(receiver3, filter3);
        
        receiver4 = new AudioPlayingReceiver();
        IntentFilter filter4 = new IntentFilter();
        filter4.addAction("AudioPlayingMSG");
        registerReceiver(receiver4, filter4);
        
        receiver5 = new AudioNowListReceiver();
        IntentFilter filter5 = new IntentFilter();
        filter5.addAction("AudioNowList");
        registerReceiver(receiver5, filter5);
        
        receiver6 = new AudioIsPreparedReceiver();
        IntentFilter filter6 = new IntentFilter();
        filter6.addAction("AudioIsPrepared");
        registerReceiver(receiver6, filter6);
	}
	
	/**
	 * receiver1 stands in for all six. Nulling it makes a second call do nothing until
	 * registerReceiver runs again.
	 */
	private void unRegisterReceiver(){
		if(receiver1!=null){
			unregisterReceiver(receiver1);
			unregisterReceiver(receiver2);
			unregisterReceiver(receiver3);
			unregisterReceiver(receiver4);
			unregisterReceiver(receiver5);
			unregisterReceiver(receiver6);
			receiver1 = null;
		}
	}
	
	//Service
	private void sendServiceOpenDialog(boolean openDialog){
		// Every command uses the action "SetCMD" and a "CMD" extra. setPackage limits delivery to
		// receivers in this app's package. This one is sent with true from init and with false
		// when the screen is left.
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_OPEN_DIALOG);
		intent.putExtra("openDialog", openDialog);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Carries isNewPlay alongside the prepare command.
	 */
	private void sendServicePrepareAudio(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_PREPARE_AUDIO);
		intent.putExtra("isNewPlay", isNewPlay);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Carries the list position to start from.
	 */
	private void sendServicePlayAudio(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_PLAY_AUDIO);
		intent.putExtra("musicIndex", musicIndex);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendServicePauseAudio(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_PAUSE_AUDIO);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Stop is sent with audioStopFlag set to true.
	 */
	private void sendServiceStopAudio(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_STOP_AUDIO);
		intent.putExtra("audioStopFlag", true);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Logs an Apptentive engagement before asking for the previous track. Next does the same.
	 */
	private void sendServicePrevAudio(){
		//Apptentive
		Apptentive.engage(this, "music_playback");
		
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_PREV_AUDIO);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendServiceNextAudio(){
		//Apptentive
		Apptentive.engage(this, "music_playback");
		
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_NEXT_AUDIO);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Sends only which kind of list is active, DB or in-memory. The intent carries no list data
	 * itself.
	 */
	private void sendServiceSetAudioList(){
		Intent intent = new Intent();
		if(mDBSourceList)
			intent.putExtra("CMD", NimbusConstants.CMD_SET_AUDIO_DB_LIST);
		else
			intent.putExtra("CMD", NimbusConstants.CMD_SET_AUDIO_LIST);
		
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * The position is in the same millisecond units that the seek bar and time labels use.
	 */
	private void sendServiceSetSeekbarProgress(int progress){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_SET_SEEKBAR_PROGRESS);
		intent.putExtra("seekBarProgress", progress);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendServiceSetRepeatMode(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_SET_REPEAT_MODE);
		intent.putExtra("repeatMode", repeatMode);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendServiceSetShuffleMode(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_SET_SHUFFLE_MODE);
		intent.putExtra("shuffle", shuffle);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	/**
	 * Sent by init when the screen reopens onto running playback.
	 */
	private void sendServiceGetAudioList(){
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_GET_AUDIO_LIST);
		intent.setAction("SetCMD");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	//Gesture
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector first. When it consumes the event, for instance
		// a popup-closing onDown or a track-changing fling, the views never see it.
		if (gestureScanner != null) {		
			if (gestureScanner.onTouchEvent(ev))			
				return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean onTouchEvent(MotionEvent me){
		return gestureScanner.onTouchEvent(me);	
	}
	
	//Option Menu
	private ListView lvAddToPlayListMenu;
	/**
	 * Row 0 is the "new playlist" entry; later rows are names read from the playlist cursor.
	 */
	private ArrayList<String> OptionMenuPlaylist;
	private TextView tvOption1;
	private TextView tvOption2;
	
	/**
	 * The popup is kept in the static MusicUtil.pwOptionMenuMain, where onDown, onBackPressed and
	 * closeOptionMenu look for it.
	 */
	public void showOptionMenu( ){
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_main_s3, null);
		tvOption1 = (TextView)popupView.findViewById(R.id.tvOption1);
		tvOption2 = (TextView)popupView.findViewById(R.id.tvOption2);
		
		tvOption1.setOnClickListener(onClick_Handler);
		tvOption2.setOnClickListener(onClick_Handler);

		// Measuring with unspecified specs gives the popup's size before it is shown, which the
		// offsets below need.
		popupView.measure(0, 0);

		MusicUtil.pwOptionMenuMain = new PopupWindow(popupView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); 
        
		// The x offset of −width+40 dp pulls the menu left so its right edge sits near the option
		// button. The y offset is height−90 dp.
		MusicUtil.pwOptionMenuMain.showAsDropDown(ibtnOption,-popupView.getMeasuredWidth()+Dimension.dip2px(mContext, 40),popupView.getMeasuredHeight()-Dimension.dip2px(mContext, 90));
	}
	
	public void closeOptionMenu(){
		if(MusicUtil.pwOptionMenuMain!=null && MusicUtil.pwOptionMenuMain.isShowing())
			MusicUtil.pwOptionMenuMain.dismiss();
	}
	
	//Dialog IDs: 0 progress, 5 add to, 7 add to playlist
	protected void onPrepareDialog(int id,Dialog dialog){
		// The add-to dialog is refilled on every show because mAddToMenu is rebuilt for each
		// request.
		switch(id){
			case FileManager.DIALOG_ADDTO:
				prepareDialog_AddTo();
				break;
			default:
				break;
		}
		
		super.onPrepareDialog(id,dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
			// Each dialog id gets its own builder; unknown ids fall through to the base class.
			case FileManager.DIALOG_PROGRESS:
				dialog = createDialog_Progress(); 
			break;
			case FileManager.DIALOG_ADD_TO_PLAYLIST:
				dialog = createDialog_AddToPlaylist();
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
	
	private Dialog createDialog_AddToPlaylist(){
		//localytics
			localyticsSession.tagScreen("Add Playlist Prompt");
			
			OptionMenuPlaylist = new ArrayList<String>();
			OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));
			
			// Reads every playlist name from the "Playlist" column. getColumnIndexOrThrow throws
			// if that column is missing.
			Cursor cursor = MusicUtil.getPlaylistList(mContext);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {	
				String playlistName = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
				OptionMenuPlaylist.add(playlistName);	  
				cursor.moveToNext();
			}
			cursor.close();
			
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_add_to_playlist,null);
			
			lvAddToPlayListMenu = (ListView)contentView.findViewById(R.id.lvPlayListMenu);		
			lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext,OptionMenuPlaylist));  
			lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);
	
			// The dialog is closed by touching outside it, or by a row click, which removes it.
			Dialog dialogPlaylist = new Dialog(mContext,R.style.dialog);
			dialogPlaylist.setContentView(contentView);
			dialogPlaylist.setCanceledOnTouchOutside(true);
			
			return dialogPlaylist;
	}
	
	protected void onActivityResult(int requestCode, int resultCode,final Intent intent){
		switch(requestCode){
			case NEW_PLAYLIST:
				if(resultCode==RESULT_OK){
					// On RESULT_OK the new playlist's name is read from the returned extras. The
					// track is then added to it on a worker thread.
					final String playlist = intent.getExtras().getString("MUSIC_NEW_PLAYLIST");
					if(playlist!=null){			    	   		
						new Thread(new Runnable() {
				    		    public void run() { 
				    		    	MusicItem musicItem = getMusicItem(musicIndex);
				    		    	MusicUtil.addToPlaylist(mContext,playlist,musicItem);
				    		    }
				    		}).start();
					}
				}
			break;
		}
	}
	
	public void showProgressDialog(){
		showDialog(FileManager.DIALOG_PROGRESS);
	}
	
	/**
	 * Removing the dialog, not just dismissing it, discards it so the next show builds it fresh.
	 */
	public void closeProgressDialog(){
		removeDialog(FileManager.DIALOG_PROGRESS);
	}
	
	private Dialog createDialog_Progress(){		
		Dialog dialog =	new Dialog(mContext,R.style.dialog);
		dialog.setContentView(R.layout.progress_dialog);		
		return dialog;
	}
    
	/**
	 * Binds txtAddToTitle and listAddTo, which prepareDialog_AddTo fills. The framework creates a
	 * managed dialog before it prepares it, so they are set by then.
	 */
	private Dialog createDialog_AddTo() {
		localyticsSession.tagScreen("Add Menu");
		
		Dialog dialog = new Dialog(mContext,R.style.dialog);
		dialog.setContentView(R.layout.upload_dialog_addto);

		txtAddToTitle = (TextView) dialog.findViewById(R.id.txt_Title);
		listAddTo = (ListView) dialog.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);
		
		return dialog;
    }
    
    private void prepareDialog_AddTo() {
    	// The singular or plural title is chosen by whether more than one destination exists.
    	if(mAddToMenu.size() > 1 ){
    		txtAddToTitle.setText(R.string.upload_dialog_title);
    	}else{
    		txtAddToTitle.setText(R.string.upload_dialog_title_1);
    	}
    	
    	listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
    }
    
    private TextView txtAddToTitle;
	private ListView listAddTo;
	
	/**
	 * Shows the progress dialog, then builds the add-to request and its destination menu on a
	 * worker thread. The worker posts either the chooser or the no-target message back to the main
	 * thread.
	 */
	private void setAddToList(){		
		showProgressDialog();
		
		new Thread(new Runnable() {
		    public void run() { 
		    	ArrayList<CopyItem> AddToList = new ArrayList<CopyItem>();  
		    	UploadAddToUtil.menuInitialize();
		    	AddToList = addToList();  
		    	FileManager.AddTo(mContext,AddToList);
		    		    	
		    	// The source side is taken from the only item addToList returns: 1 for local, 0
		    	// for Nimbus.
		    	mLocation = 1;
		    	if(AddToList.get(0).isNimbusFile())
		    		mLocation = 0;
		    	
		    	mAddToMenu = UploadAddToUtil.getAddToMenu(mContext,mLocation);
		    	
		    	if(mAddToMenu.size()>0){	    		
		    		handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
		    		handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
		    	}else{
		    		handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
		    		handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
		    	}
		    }
		}).start();
	}
	
	/**
	 * Reports a finished copy. A full disk shows the space warning. Otherwise a summary is
	 * formatted from the counts, for example addToCount 1 and totalCount 1 give "1" of "1" copied.
	 */
	public void addToComplete(	int totalCount, 	int addToCount,	boolean	isFreeSpaceFull) {		
		if(isFreeSpaceFull){
			DialogAlert.showNimbusEvent("",getResources().getString(R.string.not_enough_space));
		}else{
			//Apptentive
			Apptentive.engage(this, "transfer_completed");
			String sTitle = "";			
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount,sMsgCopied);			
			DialogAlert.showNimbusEvent(sTitle, sMsg);
			
			switch(FileManager.getAddToCase()){
				default:
				break;
			}
		}

		//Close Menu
		closeOptionMenu();
	}
	
	/**
	 * Builds a one-item request for the current track, marked as a file, not a directory.
	 */
	public ArrayList<CopyItem> addToList(){
		ArrayList<CopyItem> AddToList = new ArrayList<CopyItem>();  
		
		boolean isDIR = false;
		boolean isNimbus = false;
		String path="";
		
		MusicItem musicItem = getMusicItem(musicIndex);
		
		UploadAddToUtil.checkLocation(musicItem.getLocation());
		// Locations "0" and "1" both count as Nimbus files. Every other location is treated as
		// local.
		if(musicItem.getLocation().equals("0"))
			isNimbus = true;
		else if(musicItem.getLocation().equals("1"))
			isNimbus = true;
		else
			isNimbus = false;
		
		path = musicItem.getPath();
    	AddToList.add(new CopyItem(isDIR,isNimbus, path));
		
		return AddToList;
	}

	//Audio Service Message
	public class AudioSeekBarReceiver extends BroadcastReceiver{
		/**
		 * Follows the service's position updates unless the user is dragging the seek bar.
		 */
		public void onReceive(final Context context, final Intent intent) {
			if(!MusicUtil.setSeekBarFlag){
				Bundle bundle = intent.getExtras();		
				if (bundle != null) {			
					curTime  = bundle.getInt("curTime");
					// Positions past the end are clamped. With curTime 200000 and totalTime
					// 195000, the bar sits at 195000 and the label shows "03:15".
					if(curTime<totalTime){
						sbMusic.setProgress(curTime);
						tvCurTime.setText(simpleDateFormat.format(curTime));
					}else{
						sbMusic.setProgress(totalTime);
						tvCurTime.setText(simpleDateFormat.format(totalTime));
					}
					//Debug
					Log.i("AudioSeekBarReceiver", "curTime="+curTime+" totalTime="+totalTime);
				}
			}	
		}
	};
	
	public class AudioIsPlayingReceiver extends BroadcastReceiver{
		/**
		 * Sets the play/pause icons from the real play state, overriding the optimistic swap done
		 * in onClick_Handler.
		 */
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();		
			if (bundle != null) {			
				IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
				Log.i(TAG, "AudioIsPlayingReceiver IsAudioPlaying="+IsAudioPlaying);
				if(IsAudioPlaying){
					ibtnPlay.setVisibility(View.INVISIBLE);
					ibtnPause.setVisibility(View.VISIBLE);
				}
				else{
					ibtnPlay.setVisibility(View.VISIBLE);
					ibtnPause.setVisibility(View.INVISIBLE);
				}
			}	
		}
	};
	
	public class AudioPlayErrorReceiver extends BroadcastReceiver{
		/**
		 * Re-enables prev/next, which the buttons disabled, and shows the service's error text.
		 */
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();		
			if (bundle != null) {	
				if(!ibtnPrev.isEnabled()) 	ibtnPrev.setEnabled(true);
				if(!ibtnNext.isEnabled()) 	ibtnNext.setEnabled(true);
				
				String errorMSG = bundle.getString("errorMSG");
				ToastMessage.showTost(mContext,getLayoutInflater(),errorMSG);
				
				totalErrorAudio = bundle.getInt("totalErrorAudio");
				// When every track has failed, for example the third error in a three-track list,
				// the screen stops audio and closes one second later. Removing first leaves a
				// single pending close.
				if(totalErrorAudio>=getMusicItemSize()){
					handler_AudioPlayError.removeCallbacks(runAudioPlayError);
					handler_AudioPlayError.postDelayed(runAudioPlayError,1000);
				}
			}	
		}
	};
	
	public class AudioPlayingReceiver extends BroadcastReceiver{
		/**
		 * Only the index changes here; the display waits for the prepared event.
		 */
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();		
			if (bundle != null) {	
				musicIndex = bundle.getInt("musicIndex");
			}	
		}
	};
	
	public class AudioNowListReceiver extends BroadcastReceiver{
		/**
		 * Takes over the service's current list, index and times after reopening the screen. An
		 * in-memory list is read from the static MusicUtil.bundleMusicList.
		 */
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();		
			if (bundle != null) {	
				mDBSourceList = bundle.getBoolean("isDBSource");
				if(mDBSourceList)
					musicList = null;
				else
					musicList = MusicUtil.bundleMusicList;
				
				musicIndex = bundle.getInt("musicIndex");
				curTime = bundle.getInt("curTime");
				totalTime = bundle.getInt("totalTime");	
				
				// totalFiles is recomputed first because loadPlayScreen returns early while it is
				// 0.
				totalFiles = getMusicItemSize();
				loadPlayScreen();
			}	
		}
	};
	
	public class AudioIsPreparedReceiver extends BroadcastReceiver{
		/**
		 * A track is ready. This re-enables prev/next, takes its index and length, and redraws the
		 * screen for it.
		 */
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();		
			if (bundle != null) {	
				if(!ibtnPrev.isEnabled()) 	ibtnPrev.setEnabled(true);
				if(!ibtnNext.isEnabled()) 	ibtnNext.setEnabled(true);
				
				musicIndex = bundle.getInt("musicIndex");
				totalTime = bundle.getInt("totalTime");	
				loadPlayScreen();
			}	
		}
	};
	
}
