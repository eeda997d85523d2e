/*
 * Shows two paged album lists, one fetched from the remote device through NimbusAPI and one read
 * from local media through MusicUtil, and shows one of them at a time according to deviceID (0 for
 * remote, anything else for local). Each list is filled by a worker thread that fetches one page
 * and then posts a Runnable to the main thread; that Runnable appends the page, rebinds the
 * adapter, updates visibility and starts the next page while full pages keep arriving. Item clicks
 * either toggle upload checks or open the album's songs, and long presses open a popup whose
 * actions all expand the album at cActionPosition into songs through getMusicListForAction. The
 * "1"/"0" check flags on each AlbumItem are the shared selection state read by the upload, copy,
 * download, delete and share list builders. Both lists reload on every onResume unless the
 * activity is returning from playlist creation, and onPause stops any loading in progress.
 */
package com.valtalix.scotti.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.ArtistItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Implementing MusicUtil.Defs is what makes the unqualified NEW_PLAYLIST request code in
 * onActivityResult and optionListClick_handler resolve.
 */
public class MusicAlbumsActivity extends Activity implements MusicUtil.Defs{

	/** Debug */
    private static final String TAG = MusicAlbumsActivity.class.getSimpleName();
	private Context mContext = this;
	
	/**
	 * Set to true when a remote reload starts and cleared by the first page's update, so showList
	 * keeps the list hidden and the progress dialog up until that first page is applied.
	 */
	private boolean isGetNimbusList;		//DEVICE_NIMBUS Flag
	private boolean isGetMobileList;		//DEVICE_LOCAL  Flag
	/**
	 * Copied from the host's current tab in getDeviceID and setList, and changed in changeList;
	 * every method that picks a list tests for 0 and treats any other value as the local list.
	 */
	private int deviceID;			//0:DEVICE_NIMBUS, 1:DEVICE_LOCAL
	/**
	 * These list fields are replaced with new lists on every reload, so the Runnables and handlers
	 * read the field each time rather than keeping a reference.
	 */
	private ArrayList<AlbumItem> nimbusList = new ArrayList<AlbumItem>();
	private ArrayList<AlbumItem> mobileList = new ArrayList<AlbumItem>();
	private TextView nimbusTxtEmpty;
	private TextView mobileTxtEmpty;

	private ListView nimbusListView;
	private ListView mobileListView;
	private RelativeLayout nimbus_rlayout;
	private RelativeLayout mobile_rlayout;
	private MusicAlbumsAdapter nimbusAdapter;
	private MusicAlbumsAdapter mobileAdapter;
	
	/**
	 * Row index saved by the long press; the popup actions, the playlist dialog, the delete dialog
	 * and onActivityResult all use it as an index into the list of the current deviceID.
	 */
	private int cActionPosition;
	/**
	 * Entry 0 is always the "new playlist" item and the remaining entries are playlist names, so a
	 * click position in the playlist dialog indexes this list directly.
	 */
	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();
	private TextView txtCancel, txtOK;
	
	private TextView tvLongPressOption1, tvLongPressOption2;
	private TextView tvLongPressOption3, tvLongPressOption4, tvLongPressOption5;
	private TextView tvAddToPlayListCancel;
	private ListView lvAddToPlayListMenu;
 	
	/**
	 * True while a list is still paging; cleared by stopBackgroundLoading, by a short or failed
	 * page, or when the page limit is reached.
	 */
	private boolean isLoadingNimbusList = false;
	private boolean isLoadingMobileList = false;
	/**
	 * Both handlers are created during construction on the main thread, so the update Runnables
	 * posted from worker threads run on the UI thread.
	 */
	private Handler handler_Nimbus_UpdateList = new Handler();
	private Handler handler_Mobile_UpdateList = new Handler();
	
	private Thread nimbusThread = null;
	private Thread mobileThread = null;
	/**
	 * Index of the next page to fetch; it advances only after a fetch that was not interrupted.
	 */
	private int nowNimbusPage = 0;
	private int nowMobilePage = 0;
	/**
	 * Holds the most recently fetched page, handed from the worker thread to updateNimbusList or
	 * updateMobileList.
	 */
	private ArrayList<AlbumItem> nimbusPartialList = new ArrayList<AlbumItem>();
	private ArrayList<AlbumItem> mobilePartialList = new ArrayList<AlbumItem>();
	
	/**
	 * Number of checked rows in the current list, pushed to MusicUtil.setUploadSelectCount after
	 * every change.
	 */
	private int uploadSelectCount = 0;
	
	private LocalyticsSession localyticsSession;
    
	//For gotoLongPressPlay
    private Handler handler_GetMusicSongsListByAlbumCompleted = new Handler();
   
    /**
     * Runs on the main thread once per fetched page: appends it, binds the adapter, clears the
     * first-page flag, refreshes visibility when the remote tab is showing and then decides
     * whether to request the next page.
     */
    private Runnable updateNimbusList = new Runnable(){
    	public void run(){
    		// When the fetch threw, nimbusPartialList is still the empty list created before the
    		// call, so nothing is appended and the size test below ends the paging.
    		nimbusList.addAll(nimbusPartialList);
    		
    		// The empty view is left blank while the first page is loading, so "empty" only
    		// appears once a page has actually been applied.
    		if(nimbusTxtEmpty.getText().equals(""))
    			nimbusTxtEmpty.setText(getString(R.string.public_empty));
    		
    		// getNimbusList drops the old adapter, so the first page after a reload builds a new
    		// one around the new list; later pages only hand the same list to the existing
    		// adapter.
    		if(nimbusAdapter == null) {
    			nimbusAdapter = new MusicAlbumsAdapter(mContext);
    			nimbusAdapter.setList(nimbusList);
    			nimbusListView.setAdapter(nimbusAdapter);
    		} else {
    			nimbusAdapter.setList(nimbusList);
    		}

        	if(isGetNimbusList)
        		isGetNimbusList = false;
   	
    		if(deviceID == 0)
    			showList();    		

    		// Keep paging while full pages come back
    		if(isLoadingNimbusList && (nimbusPartialList.size() >= NimbusConstants.PAGE_COUNT) && (nowNimbusPage < NimbusConstants.LIMIT_PAGE))
    			getNimbusPageList();
    		else
    			isLoadingNimbusList = false;
    	}
    };
    
    private Runnable updateMobileList = new Runnable(){
    	public void run(){
    		mobileList.addAll(mobilePartialList);
    		
    		if(mobileTxtEmpty.getText().equals(""))
    			mobileTxtEmpty.setText(getString(R.string.public_empty));
    		
    		if(mobileAdapter == null) {
    			mobileAdapter = new MusicAlbumsAdapter(mContext);
    			mobileAdapter.setList(mobileList);
    			mobileListView.setAdapter(mobileAdapter);
    		} else {
    			mobileAdapter.setList(mobileList);
    		}

    		if(isGetMobileList)
        		isGetMobileList = false;
    		
    		// By precedence this reads as (remote tab and not connected) or local tab, so the
    		// local list also refreshes the view when the remote tab is selected but no remote
    		// device is connected.
    		if( (deviceID == 0) && (!NimbusAPI.mNimbusConnectFlag ) || 
    				(deviceID == 1))
    			showList();    		

    		// Keep paging while full pages come back
    		if(isLoadingMobileList && (mobilePartialList.size() >= NimbusConstants.PAGE_COUNT ) && (nowMobilePage < NimbusConstants.LIMIT_PAGE))
    			getMobilePageList();
    		else
    			isLoadingMobileList = false;
    	}
    };
    
	/**
	 * changeList sets deviceID before this fires, so showList at the end of the disappear
	 * animation reveals the layout of the newly chosen tab.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener(){
    	public void onAnimationEnd(Animation animation){
    		showList();    	
     	}
    	public void onAnimationRepeat(Animation animation){
    	}
    	public void onAnimationStart(Animation animation){
    	}
    };
    
	@Override
    protected void onResume() {
        super.onResume();
        
        // The flag is set just before CreatePlaylist is launched, so returning from it skips the
        // reload and keeps cActionPosition pointing at the same album for onActivityResult;
        // clearing the flag makes the next resume reload as usual.
        if(MusicUtil.IsAddToNewPlaylist)
        	MusicUtil.IsAddToNewPlaylist = false;
        else {
        	MusicUtil.setSegmentText(true);
        	setList();
        }
        
        // The analytics session is opened here and closed in onPause so each visible period is
        // recorded as its own session.
        localyticsSession.open(LocalyticsConstants.getCustomDimension());
        localyticsSession.upload();
    }
	
    @Override
    protected void onPause() {
    	super.onPause();

    	// Stops paging before the activity goes to the background so worker threads stop posting
    	// list updates while it is paused.
    	stopBackgroundLoading();   
    	
    	localyticsSession.close(LocalyticsConstants.getCustomDimension());
        localyticsSession.upload();
    }

    /**
     * The loading flags are cleared first so an update Runnable that is already queued will not
     * request another page; interrupting a worker stops it from fetching, storing the page or
     * posting, since its Runnable checks the interrupt before the fetch, after it and in finally.
     */
    public void stopBackgroundLoading() {
    	isLoadingNimbusList = false;
    	isLoadingMobileList = false;
    	
    	if(nimbusThread != null && (nimbusThread.isAlive())) {
    		nimbusThread.interrupt();
    	}
		if(mobileThread != null && (mobileThread.isAlive())) {
			mobileThread.interrupt();
		}
		
    	if(nimbusAdapter != null)
    		nimbusAdapter.cancelTask();
    	if(mobileAdapter != null)
    		mobileAdapter.cancelTask();
    	
    }
    /**
     * A first back press closes any open upload or option popup and leaves upload mode; only a
     * back press with no popup showing finishes the activity.
     */
    @Override
    public void onBackPressed() {
    	if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) ||
    			(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) ||
    			(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) ||
    			(MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())) {
    		MusicUtil.closeAllPopupMenu();
    		MusicUtil.setIsUpload(false);
    	} else {
    		finish();
    		MusicUtil.Flag_in_out = false;
    	}
    }
    
	/**
	 * findView must run before getDeviceID and setListener because they rely on the views it looks
	 * up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_album_list);
		
		findView();
		getDeviceID();
		setListener();
		
		// Empty adapters are bound here so both ListViews have an adapter before loading begins;
		// the scroll listener is attached only here, and it stays on the ListView when a reload
		// replaces the adapter.
		if(nimbusAdapter == null) {
			nimbusAdapter = new MusicAlbumsAdapter(mContext);
			nimbusAdapter.setList(nimbusList);
			nimbusListView.setAdapter(nimbusAdapter);
			nimbusListView.setOnScrollListener(listScroll_handler);
		}
		
		if(mobileAdapter == null) {
			mobileAdapter = new MusicAlbumsAdapter(mContext);
			mobileAdapter.setList(mobileList);
			mobileListView.setAdapter(mobileAdapter);
			mobileListView.setOnScrollListener(listScroll_handler);
		}
		
		localyticsSession = new LocalyticsSession(getApplicationContext()); 
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("MusicAlbumsActivity");
		
		// The connected device's MAC address is used as the analytics customer id, and only when a
		// remote device is connected.
		if(NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);  		
		
		localyticsSession.upload();
	}
	
	/**
	 * Both layouts start hidden and become visible only through showList.
	 */
	private void findView() {
		nimbus_rlayout = (RelativeLayout) findViewById(R.id.nimbus_rlayout);
		mobile_rlayout = (RelativeLayout) findViewById(R.id.mobile_rlayout);
		nimbusTxtEmpty = (TextView) findViewById(R.id.nimbus_txtEmpty);
		mobileTxtEmpty = (TextView) findViewById(R.id.mobile_txtEmpty);
		nimbusListView = (ListView) findViewById(R.id.nimbus_list);
		mobileListView = (ListView) findViewById(R.id.mobile_list);
		
		nimbus_rlayout.setVisibility(View.INVISIBLE);
		mobile_rlayout.setVisibility(View.INVISIBLE);
		
		// When connected, the empty text stays blank until the first remote page arrives;
		// otherwise the "not found" message stays, because refreshList never loads the remote list
		// in that case.
		if(NimbusAPI.mNimbusConnectFlag) {
			nimbusTxtEmpty.setText("");
			nimbusTxtEmpty.setGravity(Gravity.CENTER);
		} else {
			nimbusTxtEmpty.setText(getString(R.string.public_scotti_is_not_found));
			nimbusTxtEmpty.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		nimbusListView.setEmptyView(nimbusTxtEmpty);
		
		mobileTxtEmpty.setText("");
		mobileListView.setEmptyView(mobileTxtEmpty);
		
	}
	
	/**
	 * Reads the tab currently selected in the host screen held statically by MusicUtil.musicMain.
	 */
	private void getDeviceID(){
		deviceID = MusicUtil.musicMain.getDeviceId();
	}
	
	private void setListener() {
		nimbusListView.setOnItemClickListener(listClick_handler);
		mobileListView.setOnItemClickListener(listClick_handler);
		nimbusListView.setOnItemLongClickListener(longClick_handler);
		mobileListView.setOnItemLongClickListener(longClick_handler);
	}
	
	/**
	 * Called from onResume: brings deviceID back in line with the host's tab, shows the progress
	 * dialog and reloads both lists.
	 */
	public void setList() {
		if(deviceID != MusicUtil.musicMain.getDeviceId())
			deviceID = MusicUtil.musicMain.getDeviceId();
		
		MusicUtil.musicMain.showProgressDialog();
		
		refreshList();
	}
	
	/**
	 * Resets paging to page 0, cancels and drops the old adapter's task, and starts over with a
	 * new empty list; the null adapter makes updateNimbusList build a new one for the first page.
	 */
	private void getNimbusList() {
		nimbusListView.setVisibility(View.INVISIBLE);
		isGetNimbusList = true;
		isLoadingNimbusList = true;
		nowNimbusPage = 0;

		if(nimbusList != null )
			nimbusList = null;
		
		if(nimbusAdapter != null){
			nimbusAdapter.cancelTask();
			nimbusAdapter = null;
		}
		
		if(nimbusList == null )
			nimbusList = new ArrayList<AlbumItem>();
		
		getNimbusPageList();
	}

	/**
	 * Each call starts a new thread for page nowNimbusPage; the next call comes only from
	 * updateNimbusList on the main thread, so pages are fetched one at a time and in order.
	 */
	private void getNimbusPageList () {
		nimbusThread = new Thread( new Runnable() {
			public void run() {
				try {
					if(!Thread.currentThread().isInterrupted()) {
						if(nimbusPartialList != null )
							nimbusPartialList = null;
						
						// Starting from an empty page means a fetch that throws still delivers an
						// empty page, which ends paging in updateNimbusList.
						nimbusPartialList = new  ArrayList<AlbumItem>();       	
						ArrayList<AlbumItem> page = NimbusAPI.getMusicAlbumsPageList(mContext, nowNimbusPage);
						// Checked again after the network call so a page that arrives after a stop
						// is thrown away and the page counter does not move.
						if(!Thread.currentThread().isInterrupted()) {
							nimbusPartialList = page;
							nowNimbusPage = nowNimbusPage + 1 ;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					// Posting from finally means the UI leaves the loading state even after an
					// exception; an interrupted thread posts nothing.
					if(!Thread.currentThread().isInterrupted()) {
						// Any update still queued is removed before the new one is posted, so each
						// page is applied by one run only.
						handler_Nimbus_UpdateList.removeCallbacks(updateNimbusList);
						handler_Nimbus_UpdateList.postDelayed(updateNimbusList, 0);
					}
				}
			}
		});
		
		nimbusThread.start();
    }
	
	/**
	 * Same reset as getNimbusList but for the local list; it runs on every refresh whatever the
	 * remote connection state.
	 */
	private void getMobileList() {
		mobileListView.setVisibility(View.INVISIBLE);
		isGetMobileList = true;
		isLoadingMobileList = true;
		nowMobilePage = 0;
		
		if(mobileList != null )
			mobileList = null;

		if(mobileAdapter != null){
			mobileAdapter.cancelTask();
			mobileAdapter = null;
		}
		
		if(mobileList == null )
			mobileList = new  ArrayList<AlbumItem>();
		
		getMobilePageList();
	}
	/**
	 * Same one-page-per-thread pattern as getNimbusPageList, with pages read through
	 * MusicUtil.getAlbumPageList.
	 */
	private void getMobilePageList() {
		mobileThread = new Thread(new Runnable(){
			public void run(){
				try {
					if(!Thread.currentThread().isInterrupted()) {
						if(mobilePartialList != null )
							mobilePartialList = null;
						
				    	mobilePartialList = new ArrayList<AlbumItem>();     
				    	ArrayList<AlbumItem> page = MusicUtil.getAlbumPageList(mContext, nowMobilePage);
				    	if(!Thread.currentThread().isInterrupted()) {
				    		mobilePartialList = page;
				    		nowMobilePage = nowMobilePage + 1;
				    	}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					if(!Thread.currentThread().isInterrupted()) {
						handler_Mobile_UpdateList.removeCallbacks(updateMobileList);
						handler_Mobile_UpdateList.postDelayed(updateMobileList, 0);
					}
				}
			}
    	});
		
		mobileThread.start();
	}
	
	/**
	 * Shows only the current tab's layout; while that tab's first page is still pending, its list
	 * stays hidden and the progress dialog stays up, otherwise the dialog is closed and the list
	 * shown.
	 */
	public void showList(){
		if(deviceID == 0) {
			nimbus_rlayout.setVisibility(View.VISIBLE);
			mobile_rlayout.setVisibility(View.INVISIBLE);
			if(isGetNimbusList){
				nimbusListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			} else {
				MusicUtil.musicMain.closeProgressDialog();
				nimbusListView.setVisibility(View.VISIBLE);
			}
		} else {
			nimbus_rlayout.setVisibility(View.INVISIBLE);
			mobile_rlayout.setVisibility(View.VISIBLE);
			if(isGetMobileList){
				mobileListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			} else {
				MusicUtil.musicMain.closeProgressDialog();
				mobileListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Does nothing when the requested tab is already current; otherwise it animates the visible
	 * list out and switches deviceID at once, and animationListener shows the new layout when the
	 * animation ends.
	 */
	public void changeList(int index){
		
		if(index !=  deviceID){
			Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
	    	disappearAnimation.setAnimationListener(animationListener);
	    	
	    	if(deviceID == 0) {
	    		localyticsSession.tagScreen("Music - Albums (Remote)");
	    		nimbusListView.startAnimation(disappearAnimation);
	    	}
	    	else {
	    		localyticsSession.tagScreen("Music - Albums (Local)");
	    		mobileListView.startAnimation(disappearAnimation);
	    	}
	    	
            deviceID = index;
		}
	}
	
	/**
	 * Shared by the play and add-to-playlist threads, each of which replaces it with a freshly
	 * expanded song list.
	 */
	private ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
	
	/**
	 * Expands the long-pressed album into songs on a worker thread and then posts
	 * gotoLongPressPlayComplete to the main thread, which opens the player with the result.
	 */
	private void gotoLongPressPlay(){
		
		MusicUtil.musicMain.showProgressDialog();
		
		Thread thread = new Thread(new Runnable(){
			public void run(){
				musicList.clear();
				musicList = getMusicListForAction(cActionPosition);
				handler_GetMusicSongsListByAlbumCompleted.removeCallbacks(gotoLongPressPlayComplete);
				handler_GetMusicSongsListByAlbumCompleted.postDelayed(gotoLongPressPlayComplete, 0);
			}
    	});
		thread.start();
	}
	
	/**
	 * Runs on the main thread after musicList has been filled, so the progress dialog is closed
	 * before the play screen is opened.
	 */
	private Runnable gotoLongPressPlayComplete = new Runnable(){
		public void run(){
			MusicUtil.musicMain.closeProgressDialog();
			
			localyticsSession.tagScreen("Individual Song");
			
			MusicUtil.gotoPlayScreen(mContext, true, 0, musicList);
			
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	};

	/**
	 * While either upload popup is showing, a tap toggles that row's check; otherwise the tap
	 * opens the album's songs screen.
	 */
	private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) ||
					(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) {
				
				AlbumItem selectItem;
				if(deviceID == 0) 
				{
					selectItem = nimbusList.get(position);
					// Toggling keeps uploadSelectCount in step: with 2 rows checked, tapping a
					// checked row sets it to "0" and the count drops to 1.
					if(selectItem.getCheck().equals("1")){
						nimbusList.get(position).setCheck("0");
						uploadSelectCount --;
					} else {
						nimbusList.get(position).setCheck("1");
						uploadSelectCount ++;
					}
					nimbusAdapter.updateList();
				}
				else
				{
					selectItem = mobileList.get(position);
					if(selectItem.getCheck().equals("1")){
						mobileList.get(position).setCheck("0");
						uploadSelectCount --;
					} else {
						mobileList.get(position).setCheck("1");
						uploadSelectCount ++;
					}
					mobileAdapter.updateList();
				}
				MusicUtil.setUploadSelectCount(uploadSelectCount);
				
            } else {
            	Intent intent = new Intent(mContext, MusicAlbumSongsActivity.class);
            	intent.putExtra("ALBUM_TYPE", NimbusConstants.ALBUM_TYPE_NORMAL);
            	
            	if(deviceID == 0) {
                    // The AlbumItem is passed whole as an extra, so MusicAlbumSongsActivity
                    // receives the album's own data.
                    intent.putExtra("ALBUM_ITEM", (AlbumItem)nimbusAdapter.getItem(position));
                } else {
                    intent.putExtra("ALBUM_ITEM", (AlbumItem)mobileAdapter.getItem(position));
                }
                
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
		}
    };
    
    /**
     * Opens the long-press menu only when neither upload popup is showing and no swipe is in
     * progress; it always returns true, consuming the long press so no click follows it.
     */
    private AdapterView.OnItemLongClickListener longClick_handler = new AdapterView.OnItemLongClickListener(){
	   	 public boolean onItemLongClick(AdapterView<?> parent, View view,
	                 int position, long id) {
	   		 if( ((MusicUtil.popupWindowUploadTop == null) || 
					 ( (MusicUtil.popupWindowUploadTop != null) && 
							 (!MusicUtil.popupWindowUploadTop.isShowing())) ) &&
				( (MusicUtil.popupWindowUploadBottom == null) || 
	        			( (MusicUtil.popupWindowUploadBottom != null) && 
	        					(!MusicUtil.popupWindowUploadBottom.isShowing())) ) &&
	        		(!MusicUtil.bIsSwipe)) {
						
						cActionPosition = position;
				 		showOptionMenuLongPress();
				 	}
	   		return true;
	   	 }
     };
     
     /**
      * One listener is shared by both ListViews, so these counters carry over between the two
      * lists; each callback casts the view's adapter to MusicAlbumsAdapter.
      */
     private AbsListView.OnScrollListener listScroll_handler = new AbsListView.OnScrollListener(){
    	 private int OLD_firstVisibleItem = 0;
    	 private int onScrollCnt = 1;
    	 private boolean isFling = false;
    	 private int onScrollStopCnt = 0;
    	 private int onScrollStopCancelCnt = 0;

    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	    	Log.i(TAG, "*** onSCROLL ***");
    	    	
    	    	// Rows moved since the last callback; for example, first visible item 10 then 14
    	    	// gives 4.
    	    	int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);
    	    	
    	    	if(scrollViewCnt == 0)
    	    		onScrollCnt++;
    	    	else
    	    		onScrollCnt = 1;
    	    	
    	    	// onScrollCnt is reset to 1 whenever the list moved, so this quotient equals
    	    	// scrollViewCnt: 4 rows moved gives speed 4, and a callback with no movement gives
    	    	// 0.
    	    	int scrollSpeed = (scrollViewCnt/onScrollCnt);
    	    	Log.i(TAG, "scrollSpeed --> " + scrollSpeed);
    	    	OLD_firstVisibleItem = firstVisibleItem;

    	    	MusicAlbumsAdapter mAdapter = (MusicAlbumsAdapter)view.getAdapter();
    	    	
    	    	// Outside a fling nothing else happens here; a fast step of 2 or more rows
    	    	// restarts the stop count.
    	    	if(scrollSpeed > 1 || !isFling) {			//Scroll Speed --> Fast

    	    		if(scrollSpeed >= 2)
    	    			onScrollStopCnt = 0;
    	    		
    	    	} else {																//Scroll Speed --> Slowed or Stop
    	    		if(scrollSpeed > 0) {
    	    			 if( scrollSpeed <= 1) {		//Scroll Speed --> Rescroll
    	    				 // The post-increment compares the old value, so this first succeeds
    	    				 // on the third slow step it counts.
    	    				 if(onScrollStopCancelCnt++ > 1) {
    	    					 onScrollStopCnt = 0;
    	    				 }
    	    			 }	
    	    		}
    	    		else if(onScrollStopCnt++ > 1){		//Scroll Speed --> Stopped
    	    			Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
    	    			onScrollStopCnt = 0;
    	    			isFling = false;
    	    			mAdapter.setFlingFlag(false);
    	    		}
    	    	}
    	    }

    	    // Passes the scroll state on to the adapter: touch scrolling sets its scroll flag, a
    	    // fling sets its fling flag, and idle clears both.
    	    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	    	MusicAlbumsAdapter mAdapter = (MusicAlbumsAdapter)view.getAdapter();
    	    	
    	        switch (scrollState) {
    	        	 case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
    	        		 Log.i(TAG, "*** SCROLL_STATE_IDLE ***");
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
    	        }
    	    }
     };
     
     private Runnable updateAdapter = new Runnable() {
    		public void run() {
    			System.gc();
    			if(deviceID == 0) {
    				if(nimbusAdapter != null)
                     nimbusAdapter.updateList();
    			} else {
    				if(mobileAdapter != null)
    					mobileAdapter.updateList();
    			}
    		}
    };
    
    /**
     * The popup is stored in MusicUtil.pwOptionMenuLongPress so that closeAllPopupMenu and
     * onBackPressed can find and close it.
     */
    public void showOptionMenuLongPress() {
    	View popupView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_long_press_s1, null);
    	
    	tvLongPressOption1 = (TextView) popupView.findViewById(R.id.tvLongPressOption1);
    	tvLongPressOption2 = (TextView) popupView.findViewById(R.id.tvLongPressOption2);
    	tvLongPressOption3 = (TextView) popupView.findViewById(R.id.tvLongPressOption3);
    	tvLongPressOption4 = (TextView) popupView.findViewById(R.id.tvLongPressOption4);
    	tvLongPressOption5 = (TextView) popupView.findViewById(R.id.tvLongPressOption5);
    	
    	tvLongPressOption1.setOnClickListener(onClick_Handler);
    	tvLongPressOption2.setOnClickListener(onClick_Handler);
    	tvLongPressOption3.setOnClickListener(onClick_Handler);
    	tvLongPressOption4.setOnClickListener(onClick_Handler);
    	tvLongPressOption5.setOnClickListener(onClick_Handler);
    	
    	// Zero measure specs mean UNSPECIFIED, so the wrap-content view is measured before the
    	// PopupWindow is built.
    	popupView.measure(0, 0);
    	MusicUtil.pwOptionMenuLongPress = new PopupWindow(popupView,
    			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	MusicUtil.pwOptionMenuLongPress.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Makes the long-pressed album the only checked row, then lets the host show its upload menu
     * for that single selection.
     */
    public void uploadItem(int cPosition) {
    	unselectAllItems();
    	if(deviceID == 0) {
    		nimbusList.get(cPosition).setCheck("1");
    	} else {
    		mobileList.get(cPosition).setCheck("1");
    	}
 		MusicUtil.musicMain.showUploadMenu();
    }
    
    /**
     * Checks the long-pressed row first so that the host's checkUnselect sees a selection; the
     * dialog opens only when something is checked, and Cancel clears the checks again.
     */
    private void showDeleteDialog(){
    	if(deviceID == 0)
    		nimbusList.get(cActionPosition).setCheck("1");
        else
        	mobileList.get(cActionPosition).setCheck("1");
        
        if(!MusicUtil.musicMain.checkUnselect()) {
        	showDialog(FileManager.DIALOG_DELETE);
        }
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		default:
			super.onPrepareDialog(id, dialog);
		}
    }
    
	/**
	 * removeDialog is called after each use of both dialogs, so these builders run again on every
	 * showDialog and the playlist names are re-read each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case FileManager.DIALOG_DELETE:
			dialog = createDialog_Delete();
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

	/**
	 * Builds the playlist picker: the "new playlist" entry first, then one entry per row of the
	 * "Playlist" column.
	 */
	private Dialog createDialog_AddToPlaylist() {
		localyticsSession.tagScreen("Add Playlist Prompt");
		
		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));

		Cursor cursor = MusicUtil.getPlaylistList(this);
		// With no playlists, the cursor is already after the last row, so only the "new playlist"
		// entry is shown.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String playlist = cursor.getString(cursor
					.getColumnIndexOrThrow("Playlist"));
			OptionMenuPlaylist.add(playlist);

			cursor.moveToNext();
		}
		cursor.close();

		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.music_option_menu_add_to_playlist, null);

		lvAddToPlayListMenu = (ListView) contentView
				.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext,
				OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);

		tvAddToPlayListCancel = (TextView) contentView
				.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);

		Dialog dialogPlaylist = new Dialog(mContext,R.style.dialog);
		dialogPlaylist.setContentView(contentView);
		dialogPlaylist.setCanceledOnTouchOutside(true);

		return dialogPlaylist;
	}
	
	/**
	 * Position indexes OptionMenuPlaylist, which has the "new playlist" entry at 0, so callers
	 * pass only positions of 1 or more; the album expansion and adds run on a worker thread.
	 */
	private void optionListExistPlayClick(final int position) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String playlist = OptionMenuPlaylist.get(position);
				musicList.clear();
				musicList = getMusicListForAction(cActionPosition);
				
				for(int i = 0; i < musicList.size(); i++)
					MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
			}
		});
		thread.start();
	}
	
	/**
	 * CreatePlaylist returns the new name in the "MUSIC_NEW_PLAYLIST" extra; every song of the
	 * album at cActionPosition is then added to it on a worker thread, and nothing is added when
	 * the name is null.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case NEW_PLAYLIST:
			if (resultCode == RESULT_OK) {
				final String playlist = intent.getExtras().getString(
						"MUSIC_NEW_PLAYLIST");

				Thread thread = new Thread(new Runnable() {
					public void run() {
						musicList.clear();
						musicList = getMusicListForAction(cActionPosition);
						
						if (playlist != null){
							for(int i = 0; i < musicList.size(); i++)
								MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
				        }
					}
				});
				thread.start();
			}

			break;
		}
	}
	
	/**
	 * Expands the album at cPosition of the current list into songs: remote albums through
	 * NimbusAPI by album and artist, local ones by reading every row of the song cursor into a
	 * MusicItem.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int cPosition) {
		ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
		
		if(deviceID == 0) {
			musicList = NimbusAPI.getMusicSongsListByAlbum(mContext, nimbusList.get(cPosition).getAlbum(), nimbusList.get(cPosition).getArtist());
		} else {
			Cursor cursor;
			cursor = MusicUtil.getAllSongListByAlbum(mContext, mobileList.get(cPosition).getAlbum(), mobileList.get(cPosition).getArtist());
			cursor.moveToFirst();
			// Rows are read until the position equals the count, so every row is visited once
			// before the cursor is closed.
			while(cursor.getPosition() != cursor.getCount()) {
				String path 	= cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
				String album_id = cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM_ID));
				String title 	= cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
				String artist 	= cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
				String album 	= cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM));
				int duration 	= cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION));
				
				musicList.add(new MusicItem("0", "2", path, album_id, title, artist, album, duration));
				
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return musicList;
	}
	

    /**
     * Position 0 launches CreatePlaylist for a result and sets IsAddToNewPlaylist so onResume does
     * not reload; any other position adds the album's songs to that existing playlist. The dialog
     * is removed in both cases.
     */
    private AdapterView.OnItemClickListener optionListClick_handler = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        	if(position == 0) {
                MusicUtil.IsAddToNewPlaylist = true;
                
                Intent intent = new Intent(mContext, CreatePlaylist.class);
                startActivityForResult(intent, NEW_PLAYLIST);
                
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            } else {
            	optionListExistPlayClick(position);
        	}
        	removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
        }
    };
	
	/**
	 * Builds the confirm dialog whose two buttons are handled by dialogDeleteTXT_clickHandler.
	 */
	private Dialog createDialog_Delete(){
		localyticsSession.tagScreen("Delete Prompt");
		
		 Dialog dialogDelete = new Dialog(mContext,R.style.dialog);
		 dialogDelete.setContentView(R.layout.upload_dialog_delete);  
		 
		 txtCancel = (TextView)dialogDelete.findViewById(R.id.txtCancel);
		 txtOK = (TextView)dialogDelete.findViewById(R.id.txtOK);
		 txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		 txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		 
		 return dialogDelete;
	}
	
	/**
	 * Shared by the five long-press options and the playlist dialog's cancel; each option
	 * highlights itself, closes the popups and then acts on cActionPosition.
	 */
	private View.OnClickListener onClick_Handler = new View.OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.tvPlayListCancel:
					removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				case R.id.tvLongPressOption1:
					tvLongPressOption1.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();
					gotoLongPressPlay();
					
					break;
				case R.id.tvLongPressOption2:
					tvLongPressOption2.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				case R.id.tvLongPressOption3:
					tvLongPressOption3.setBackgroundColor(-14520175);
					
					MusicUtil.closeAllPopupMenu();
					// Opens the artist screen with an ArtistItem built from the long-pressed
					// album's location and artist.
					Intent intent = new Intent(mContext, MusicMoreByArtistActivity.class);
					if(deviceID == 0) {
						ArtistItem artistItem = new ArtistItem("0",
								nimbusList.get(cActionPosition).getLocation(),
								nimbusList.get(cActionPosition).getArtist(), 0);
						intent.putExtra("ARTIST_ITEM", artistItem);
					} else {
						ArtistItem artistItem = new ArtistItem("0",
								mobileList.get(cActionPosition).getLocation(),
								mobileList.get(cActionPosition).getArtist(), 0);
						intent.putExtra("ARTIST_ITEM", artistItem);
					}
					
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.tvLongPressOption4:
					tvLongPressOption4.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();
					uploadItem(cActionPosition);
					break;
				case R.id.tvLongPressOption5:
					tvLongPressOption5.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();
					showDeleteDialog();
					break;
				default:
					break;
			}
		}
    };
    
    /**
     * Cancel clears every check, including the one showDeleteDialog set; OK starts deleting the
     * album at cActionPosition before the dialog is removed.
     */
    private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.txtCancel:
					txtCancel.setBackgroundColor(-14520175);
					unselectAllItems();
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				case R.id.txtOK:
					deleteItem(cActionPosition);
					txtOK.setBackgroundColor(-14520175);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				default:
					break;
			}
		}
    };

    private Handler handler_DeleteStart = new Handler();
    /**
     * Runs on the main thread and starts DeleteAsyncTask on FileManager.getDeleteList(); from API
     * 11 it uses the thread pool executor because plain execute is serial there.
     */
    private Runnable deleteStart = new Runnable(){
	    @SuppressLint("NewApi")
		public void run(){
	    	
	       DeleteAsyncTask deleteTask = new DeleteAsyncTask(MusicUtil.musicMain, FileManager.getDeleteList());
	       if(Build.VERSION.SDK_INT < 11)
	   		deleteTask.execute(new Void[0]);
	       else
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	    }
    };
    
    /**
     * On a worker thread, expands the album into songs, builds one file entry per song and passes
     * the list to FileManager.Delete; deleteStart is posted only after that call returns.
     */
    public void deleteItem(final int cPosition) {
    	Thread thread = new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				
				ArrayList<MusicItem>  musicList = getMusicListForAction(cPosition);

				boolean isDIR = false;
				boolean isNimbus = true;
				
				for(int i = 0; i < musicList.size(); i++) {
					String path = musicList.get(i).getPath();
					
                    // Location "0" or "1" marks a song as remote; any other value marks it as
                    // local.
                    if(musicList.get(i).getLocation().equals("0") || musicList.get(i).getLocation().equals("1")){
                        isNimbus = true;
                        } else {
                            isNimbus = false;
                        }

					deleteList.add(new CopyItem(isDIR, isNimbus, path));
				}
				
				FileManager.Delete(mContext, deleteList, NimbusConstants.DELETE_TYPE_FILE, 0);
				
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
    	});
    	thread.start();
    }
    
    /**
     * The remote list is loaded only when a remote device is connected; the local list is always
     * loaded.
     */
    public void refreshList() {
    	if(NimbusAPI.mNimbusConnectFlag)
			getNimbusList();
		getMobileList();
    }
    
    /**
     * Sets the upload flag on the current tab's adapter only; entering upload mode recounts rows
     * that are already checked.
     */
    public void setIsUpload(boolean isUpload) {
    	if(deviceID == 0) {
    		nimbusAdapter.setUploadFlag(isUpload);
    		nimbusAdapter.updateList();
		} else {
			mobileAdapter.setUploadFlag(isUpload);
			mobileAdapter.updateList();
		}
    	
    	if(isUpload)
    		checkUploadSelectCount();
    }
    
    /**
     * Publishes 0 first, then counts the checked rows of the current list and publishes that
     * total.
     */
    public void checkUploadSelectCount() {
    	uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);

		if(deviceID == 0) {
			int size = nimbusList.size();
    		for(int i = 0; i < size; i++) {
    			if( nimbusList.get(i).getCheck().equals("1")) {
    				uploadSelectCount ++;
            	}
    		}    
    	} else {
    		int size = mobileList.size();
    		for(int i = 0; i < size; i++) {
    			if( mobileList.get(i).getCheck().equals("1")) {
    				uploadSelectCount ++;
            	}
    		}  
        }
    	
    	MusicUtil.setUploadSelectCount(uploadSelectCount);
    }
    
    /**
     * Select-all toggle: if every row is checked it clears them all, otherwise it checks them all;
     * with 2 of 3 rows checked the result is all 3 checked and a count of 3, and an empty list
     * goes to the clear branch.
     */
    public void checkSelectItems() {
        boolean unselectFlag = true;
        
        if(deviceID == 0) {
        	int size = nimbusList.size(); 
        	for(int i = 0; i < size; i++) {
        		if( nimbusList.get(i).getCheck().equals("0")){
                    unselectFlag = false;
                    break;
            	}
        	}
        	
        	if(unselectFlag) {
        		unselectAllItems();
        	} else {
        		selectAllItems();
        	}
        	nimbusAdapter.updateList();
        }
        else{
        	int size = mobileList.size(); 
        	for(int i = 0; i < size; i++) {
        		if( mobileList.get(i).getCheck().equals("0")){
                    unselectFlag = false;
                    break;
            	}
        	}
        	
        	if(unselectFlag) {
        		unselectAllItems();
        	} else {
        		selectAllItems();
        	}
        	mobileAdapter.updateList();
        }
    }
    
    /**
     * Checks every row of the current list and sets the count to its size.
     */
    public void selectAllItems() {
    	int size = 0;
    	if(deviceID == 0) {
    		size = nimbusList.size();
    		for(int i = 0; i < size; i++) {
    			nimbusList.get(i).setCheck("1");
            }
    	} else {
    		size = mobileList.size();
    		for(int i = 0; i < size; i++) {
    			mobileList.get(i).setCheck("1");
            }
        }
    	
    	uploadSelectCount = size;
    	MusicUtil.setUploadSelectCount(uploadSelectCount);
    }
    
    /**
     * Clears every check in the current list and sets the count to 0.
     */
    public void unselectAllItems() {
    	int size = 0;
    	
    	if(deviceID == 0){
    		size = nimbusList.size();
    		for(int i = 0; i < size; i++) {
    			nimbusList.get(i).setCheck("0");
    		}
    	} else {
    		size = mobileList.size();
    		for(int i = 0; i < size; i++) {
    			mobileList.get(i).setCheck("0");
            }
        }
    	
    	uploadSelectCount = 0;
    	MusicUtil.setUploadSelectCount(uploadSelectCount);
    }
    
    /**
     * Returns true when no row in the current list is checked, including when the list is empty.
     */
    public boolean checkUnselect() {
        boolean unselectFlag = true;
        int size = 0;
        
        if(deviceID == 0) {
        	size = nimbusList.size();
          	for(int i = 0; i < size; i++) {
	        	if(nimbusList.get(i).getCheck().equals("1")){
	                unselectFlag = false;
	                return unselectFlag;
	        	}
          	}
        }
        else{
        	size = mobileList.size();
        	for(int i = 0; i < size; i++) {
	        	if( mobileList.get(i).getCheck().equals("1")){
	                unselectFlag = false;
	                break;
	        	}
        	}
        }
        return unselectFlag;
    }
    
    /**
     * Expands each checked album into songs and returns one file entry per song, marked remote or
     * local by the current tab; remote albums also pass their location to
     * UploadAddToUtil.checkLocation.
     */
    public ArrayList<CopyItem> addToList() {
    	ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
    	
        if(deviceID == 0) {
        	int size = nimbusList.size();
        	for(int i = 0; i < size; i++) {
        		if( nimbusList.get(i).getCheck().equals("1")) {
        			String location = nimbusList.get(i).getLocation();
        			UploadAddToUtil.checkLocation(location);
        			
        			boolean isDIR = false;
        			boolean isNimbus = true;
        			ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
        			musicList = getMusicListForAction(i);

        			for(int j = 0; j < musicList.size(); j++) {
                        String path = musicList.get(j).getPath();
                        
                        addToList.add(new CopyItem(isDIR, isNimbus, path));
                    }
        		}
            }
        }
        else {
        	int size = mobileList.size();
        	for(int i = 0; i < size; i++) {
        		if( mobileList.get(i).getCheck().equals("1")) {
        			boolean isDIR = false;
	                boolean isNimbus = false;
					ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
	                musicList = getMusicListForAction(i);

					for(int j = 0; j < musicList.size(); j++) {
                        String path = musicList.get(j).getPath();
                        
                        addToList.add(new CopyItem(isDIR, isNimbus, path));
                    }
				}
            }
        }
        
    	return addToList;
    }
    
    /**
     * Only the local tab yields Uris; on the remote tab the result is empty. Each song path of
     * every checked album is turned into file Uris.
     */
    public ArrayList<Uri> getSelectUri() {
    	ArrayList<Uri> shareUris = new ArrayList<Uri>();
    	
    	if(deviceID == 1) 
    	{
			int listSize = mobileList.size();
			for (int i = 0; i < listSize; i++) {
				if (mobileList.get(i).getCheck().equals("1")) {
					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

					for (int j = 0; j < musicList.size(); j++)
					{
						File file = new File(musicList.get(j).getPath());
						shareUris.addAll(getSelectUri(file));
					}
				}
			}
    	}
    	return shareUris;
    }
    
    /**
     * Directories are walked recursively so that only file Uris are returned.
     */
    private ArrayList<Uri> getSelectUri(File file)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (file.isDirectory())
		{
			File[] sChildren = file.listFiles();
			for (int i = 0; i < sChildren.length; i++)
			{
				uris.addAll( getSelectUri(sChildren[i]));
			}
		}
		else
		{
			uris.add(Uri.fromFile(file));
		}

		return uris;
	}
    
    /**
     * Only remote albums can be downloaded, so on the local tab this returns an empty list.
     */
    public ArrayList<CopyItem> getDownloadList() {
    	ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
    	
    	int listSize = 0;
    	
    	if(deviceID == 0) {
    		listSize = nimbusList.size();
    		
    		for(int i = 0; i < listSize; i++) 
    		{
    			if( nimbusList.get(i).getCheck().equals("1")) 
    			{
    				boolean isDIR = false;
            		boolean isNimbus = true;
    				ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
    				musicList = getMusicListForAction(i);

    				for(int j = 0; j < musicList.size(); j++) 
    				{
                        String path = musicList.get(j).getPath();
                        downloadList.add(new CopyItem(isDIR, isNimbus, path));
                    }
    			}
    		}
    	}
    	
    	return downloadList;
    }
    
    /**
     * Same expansion as addToList, marking entries remote or local by the current tab, without the
     * location check.
     */
    public ArrayList<CopyItem> getCopyList() {
    	ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
    	
    	int listSize = 0;
    	
        if(deviceID == 0) {
        	listSize = nimbusList.size();
        	for(int i = 0; i < listSize; i++) {
        		if( nimbusList.get(i).getCheck().equals("1")) {
        			boolean isDIR = false;
        			boolean isNimbus = true;
					ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
        			musicList = getMusicListForAction(i);
        			
        			for(int j = 0; j < musicList.size(); j++) {
                        String path = musicList.get(j).getPath();
                        copyList.add(new CopyItem(isDIR, isNimbus, path));
                    }
				}
            }
        }
        else{
        	listSize = mobileList.size();
        	for(int i = 0; i < listSize; i++) {
        		if( mobileList.get(i).getCheck().equals("1")) {
        			boolean isDIR = false;
	                boolean isNimbus = false;
					ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
	                musicList = getMusicListForAction(i);
	                
	                for(int j = 0; j < musicList.size(); j++) {
                        String path = musicList.get(j).getPath();
                        copyList.add(new CopyItem(isDIR, isNimbus, path));
                    }
				}
            }
        }
        
        return copyList;
    }
    
    /**
     * Same expansion as getCopyList, producing the file entries for a delete of every checked
     * album.
     */
    public ArrayList<CopyItem> getDeleteList() {
    	ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
    	
    	int listSize = 0;
    	
        if(deviceID == 0) {
        	listSize = nimbusList.size();
        	for(int i = 0; i < listSize; i++) {
        		if( nimbusList.get(i).getCheck().equals("1")) {
        			boolean isDIR = false;
        			boolean isNimbus = true;
					ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
        			musicList = getMusicListForAction(i);
        			
        			for(int j = 0; j < musicList.size(); j++) {
                        String path = musicList.get(j).getPath();
                        deleteList.add(new CopyItem(isDIR, isNimbus, path));
                    }
				}
            }
        }
        else{
        	listSize = mobileList.size();
        	for(int i = 0; i < listSize; i++) {
        		if( mobileList.get(i).getCheck().equals("1")) {
        			boolean isDIR = false;
	                boolean isNimbus = false;
					ArrayList<MusicItem>  musicList = new ArrayList<MusicItem>();
	                musicList = getMusicListForAction(i);
	                
	                for(int j = 0; j < musicList.size(); j++) {
                        String path = musicList.get(j).getPath();
                        deleteList.add(new CopyItem(isDIR, isNimbus, path));
                    }
				}
            }
        }
        
        return deleteList;
    }
    
    /**
     * Reports only the remote list's paging state.
     */
    public boolean checkLoadingStatus() {
		return isLoadingNimbusList;
	}
    
    /**
     * Expands every album of the current list into one song list, in list order, but only when
     * play-all or shuffle-all is set; otherwise the loop stops at once and the result is empty.
     */
    public ArrayList<MusicItem> getAllSong() {
    	ArrayList<MusicItem> allSongList = new ArrayList<MusicItem>();
    	
    	int listSize = 0;
    	
    	if(deviceID == 0)
    		listSize = nimbusList.size();
    	else
    		listSize = mobileList.size();
    	
    	for(int i = 0; i < listSize; i++) {
    		if(MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll){
    			 ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
    			 musicList = getMusicListForAction(i);
    			 allSongList.addAll(musicList);
    		} else {
    			break;
    		}
    	}
    	return allSongList;
    }
}
