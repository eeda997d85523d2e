/*
 * Shows music genres as expandable lists with albums as children: one list for the remote Nimbus
 * device (deviceID 0) and one for the phone's own media (any other deviceID), with changeList
 * switching between them. Remote genres arrive page by page from NimbusAPI on worker threads, and
 * local genres come from a MediaStore cursor. Each loader posts a runnable through a main-thread
 * Handler that rebinds the adapter and calls showList. A long press records the group and child
 * positions, and every later popup action (play, add to playlist, more by artist, upload, delete)
 * reads them back. Upload mode marks albums with a "1"/"0" check flag, and the public list
 * builders expand checked albums into song paths for copy, delete, download and share lists.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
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
import com.valtalix.scotti.construct.GenreItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements MusicUtil.Defs, from which the NEW_PLAYLIST request code used with
 * startActivityForResult is taken.
 */
public class MusicGenresActivity extends Activity implements MusicUtil.Defs{
	private static final String TAG = MusicGenresActivity.class.getSimpleName();
	private Context mContext = this;
	private RelativeLayout nimbus_rlayout,mobile_rlayout;
	private TextView nimbusTxtEmpty,mobileTxtEmpty;
	private ExpandableListView nimbusListView,mobileListView;
	private MusicGenresAdapter nimbusAdapter,mobileAdapter;
	/**
	 * Genre groups and, per group index, album children for each list. A child list is indexed by
	 * the same group position as its genre list, and a slot may be null, which the loops below
	 * skip.
	 */
	private ArrayList<GenreItem> nimbusGList = new ArrayList<GenreItem>();
	private ArrayList<GenreItem> mobileGList = new ArrayList<GenreItem>();
	private ArrayList<ArrayList<AlbumItem>> nimbusCList = new ArrayList<ArrayList<AlbumItem>>();
	private ArrayList<ArrayList<AlbumItem>> mobileCList = new ArrayList<ArrayList<AlbumItem>>();
	/**
	 * Entries of the add-to-playlist dialog: index 0 is the new-playlist item and the rest are
	 * existing playlist names, so a clicked position maps directly to a name.
	 */
	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();
	private ListView lvAddToPlayListMenu;
	private TextView txtCancel,txtOK,tvAddToPlayListCancel,tvLongPressOption1,tvLongPressOption2,tvLongPressOption3,tvLongPressOption4,tvLongPressOption5;
	/**
	 * isGetNimbusList and isGetMobileList stay true until the first result of a load is bound,
	 * which makes showList keep the progress dialog up. isLoadingNimbusList stays true while
	 * remote pages are still being requested.
	 */
	private boolean isGetNimbusList,isGetMobileList,isLoadingNimbusList = false;
	/**
	 * deviceID 0 selects the remote list and any other value the local one. gActionPosition and
	 * cActionPosition hold the last long-pressed group and child, with child -1 meaning the group
	 * row itself. nowPage is the next remote page to fetch, and uploadSelectCount is the number of
	 * checked albums reported to MusicUtil.
	 */
	private int deviceID,gActionPosition,cActionPosition,nowPage=0,uploadSelectCount = 0;
	/**
	 * Each Handler is created while the activity is constructed on the main thread, so it binds to
	 * the main looper and the runnables posted from worker threads touch views on the main thread.
	 */
	private Handler handler_Nimbus_UpdateList = new Handler(),handler_Mobile_UpdateList = new Handler(),handler_DeleteStart = new Handler(),handler_GetMoreByArtistCompleted = new Handler();
	/**
	 * Latest remote page thread. Page updates posted by any other thread are dropped, and
	 * stopBackgroundLoading interrupts this one.
	 */
	private Thread nimbusThread = null;
	/**
	 * Last page received, handed from the page thread's post to updateNimbusList.
	 */
	private ArrayList<GenreItem> nimbusPartialList= new ArrayList<GenreItem>();
	private LocalyticsSession localyticsSession;
	/**
	 * Binds both list views to adapters over the initial empty genre lists, so the views have
	 * adapters before any load finishes. The lists themselves are filled in onResume through
	 * setList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_genre_expandable_list);
		findView();
		getDeviceID();
		setListener();
		if(nimbusAdapter == null){
			nimbusAdapter = new MusicGenresAdapter(mContext);
			nimbusAdapter.setList(nimbusGList);
			nimbusListView.setAdapter(nimbusAdapter);
		}
		if(mobileAdapter == null){
			mobileAdapter = new MusicGenresAdapter(mContext);
			mobileAdapter.setList(mobileGList);
			mobileListView.setAdapter(mobileAdapter);
		}
		
		// Opens an analytics session tagged with this screen. It is closed in onPause and reopened
		// in onResume.
		localyticsSession = new LocalyticsSession(getApplicationContext());
    	localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("MusicGenresActivity");
		if(NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the create-playlist screen skips the reload once and clears the flag, so
		// the list and its positions survive the round trip. Any other resume reloads both lists.
		if(MusicUtil.IsAddToNewPlaylist)
			MusicUtil.IsAddToNewPlaylist = false;
		else{
			MusicUtil.setSegmentText(true);
			setList();
		}
    	localyticsSession.open(LocalyticsConstants.getCustomDimension());
    	localyticsSession.upload();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops remote paging so no further pages are requested while the screen is paused.
		stopBackgroundLoading();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	/**
	 * Clearing isLoadingNimbusList ends paging at the next update even if the page thread has
	 * already finished its fetch. The interrupt is seen by the page thread's check before its
	 * fetch, so a thread that has not started fetching skips the request.
	 */
	public void stopBackgroundLoading(){
		isLoadingNimbusList = false;
		if(nimbusThread != null){
			if(nimbusThread.isAlive())
				nimbusThread.interrupt();
		}
	}
	@Override
	public void onBackPressed() {
		// Back first closes any open upload or option popup and leaves upload mode. Only when none
		// is showing does it finish the activity.
		if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())||(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())||
				(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) ||(MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())){
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
		}else{
			finish();
			MusicUtil.Flag_in_out = false;
		}
	}
	private void findView(){
		nimbus_rlayout = (RelativeLayout)findViewById(R.id.nimbus_rlayout);
		mobile_rlayout = (RelativeLayout)findViewById(R.id.mobile_rlayout);
		nimbusTxtEmpty = (TextView)findViewById(R.id.nimbus_txtEmpty);
		mobileTxtEmpty = (TextView)findViewById(R.id.mobile_txtEmpty);
		nimbusListView = (ExpandableListView)findViewById(R.id.nimbus_list);
		mobileListView = (ExpandableListView)findViewById(R.id.mobile_list);
		// Both containers start invisible until showList picks one.
		nimbus_rlayout.setVisibility(View.INVISIBLE);
		mobile_rlayout.setVisibility(View.INVISIBLE);
		// When connected, the remote empty text is blank, so nothing shows while pages load, and
		// updateNimbusList swaps in the empty message after the first page. When not connected,
		// the remote empty view shows the device-not-found message instead.
		if(NimbusAPI.mNimbusConnectFlag){
			nimbusTxtEmpty.setText("");
			nimbusTxtEmpty.setGravity(Gravity.CENTER);
		}else{
			nimbusTxtEmpty.setText(getString(R.string.public_scotti_is_not_found));
			nimbusTxtEmpty.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		nimbusListView.setEmptyView(nimbusTxtEmpty);
		mobileTxtEmpty.setText("");
		mobileListView.setEmptyView(mobileTxtEmpty);
	}
	private void getDeviceID(){
		deviceID = MusicUtil.musicMain.getDeviceId();
	}
	private void setListener(){
		// Both lists share the same handlers. The handlers branch on deviceID rather than on which
		// list fired the event.
		nimbusListView.setOnChildClickListener(childClick_handler);
		mobileListView.setOnChildClickListener(childClick_handler);
		nimbusListView.setOnItemLongClickListener(longClick_handler);
		mobileListView.setOnItemLongClickListener(longClick_handler);
	}
	/**
	 * In upload mode (either upload popup showing), a tap toggles the album's check flag and moves
	 * uploadSelectCount by one. Otherwise it opens the album's songs. Only the adapter for the
	 * current deviceID is read.
	 */
	private ExpandableListView.OnChildClickListener childClick_handler = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())){
				AlbumItem selectItem;
				if(deviceID == 0){
					selectItem = (AlbumItem)nimbusAdapter.getChild(groupPosition, childPosition);
					// Example: an unchecked album ("0") becomes "1" and the count goes from 2 to
					// 3. A second tap restores "0" and 2.
					if(selectItem.getCheck().equals("1")){
						((AlbumItem)nimbusAdapter.getChild(groupPosition, childPosition)).setCheck("0");
						uploadSelectCount--;	
					}else{
						((AlbumItem)nimbusAdapter.getChild(groupPosition, childPosition)).setCheck("1");
						uploadSelectCount++;
					}
					nimbusAdapter.notifyDataSetChanged();
				}else{
					selectItem = (AlbumItem)mobileAdapter.getChild(groupPosition, childPosition);
					if(selectItem.getCheck().equals("1")){
						((AlbumItem)mobileAdapter.getChild(groupPosition, childPosition)).setCheck("0");
						uploadSelectCount--;	
					}else{
						((AlbumItem)mobileAdapter.getChild(groupPosition, childPosition)).setCheck("1");
						uploadSelectCount++;
					}
					mobileAdapter.notifyDataSetChanged();
				}
				MusicUtil.setUploadSelectCount(uploadSelectCount);
			}else{
				Intent intent = new Intent(mContext,MusicAlbumSongsActivity.class);
				intent.putExtra("ALBUM_TYPE", NimbusConstants.ALBUM_TYPE_GENRE);
				// The remote songs screen is given the genre name and the local one the MediaStore
				// genre id, both under the same extra key.
				if(deviceID == 0){
					String genre = nimbusGList.get(groupPosition).getGenre();
					intent.putExtra("ALBUM_GENRE", genre);
					intent.putExtra("ALBUM_ITEM", (AlbumItem)nimbusAdapter.getChild(groupPosition, childPosition));
				}else{
					String genreId = mobileGList.get(groupPosition).getGenreId();
					intent.putExtra("ALBUM_GENRE", genreId);
					intent.putExtra("ALBUM_ITEM", (AlbumItem)mobileAdapter.getChild(groupPosition, childPosition));
				}
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
			return true;
		}
	};
	private AdapterView.OnItemLongClickListener longClick_handler = new AdapterView.OnItemLongClickListener() {	
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Long presses are ignored while an upload popup is showing or a swipe is in progress.
			if(!(MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) && !(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) && !MusicUtil.bIsSwipe){
				gActionPosition = ExpandableListView.getPackedPositionGroup(id);
				// For a group row getPackedPositionChild returns -1, which later makes each action
				// cover every album of that genre.
				cActionPosition = ExpandableListView.getPackedPositionChild(id);
				// Takes the adapter's child lists for this group into the field that the actions
				// index by group and child position.
				if(deviceID == 0)
					nimbusCList = nimbusAdapter.getChildList(gActionPosition);
				else
					mobileCList = mobileAdapter.getChildList(gActionPosition);
				showOptionMenuLongPress();
			}
			return true;
		}
	};
	/**
	 * Refreshes deviceID from musicMain and shows the progress dialog. showList closes the dialog
	 * once the visible list's first result is bound.
	 */
	public void setList(){
		if(deviceID!= MusicUtil.musicMain.getDeviceId())
			deviceID= MusicUtil.musicMain.getDeviceId();
		MusicUtil.musicMain.showProgressDialog();
		refreshList();
	}
	/**
	 * Starts a fresh remote load from page 0 with new lists. Dropping the adapter makes the first
	 * update create a new adapter and bind it to the new list.
	 */
	private void getNimbusList(){
		nimbusListView.setVisibility(View.INVISIBLE);
		isGetNimbusList = true;
		isLoadingNimbusList = true;
		nowPage = 0;
		
		if(nimbusGList!= null)
			nimbusGList = null;
		if(nimbusCList!= null)
			nimbusCList = null;
		if(nimbusAdapter != null)
			nimbusAdapter = null;
		nimbusGList = new ArrayList<GenreItem>();
		nimbusCList = new ArrayList<ArrayList<AlbumItem>>();
		getNimbusPageList();
	}
	/**
	 * Runs on the main thread once per page. It appends the page, rebinds the adapter, shows the
	 * list if remote is current, and then decides whether to fetch another page.
	 */
	private Runnable updateNimbusList = new Runnable() {
		public void run() {
			nimbusGList.addAll(nimbusPartialList);
			
			// Replaces the blank loading text with the empty message once a result has arrived.
			if(nimbusTxtEmpty.getText().equals(""))
				nimbusTxtEmpty.setText(getString(R.string.public_empty));
			
			if(nimbusAdapter == null){
				nimbusAdapter = new MusicGenresAdapter(mContext);
				nimbusAdapter.setList(nimbusGList);
				nimbusListView.setAdapter(nimbusAdapter);
			}else{
				nimbusAdapter.setList(nimbusGList);
				nimbusAdapter.notifyDataSetChanged();
			}
			// Clearing the flag after the first page lets showList close the progress dialog and
			// reveal the list while later pages are still loading.
			if(isGetNimbusList)
				isGetNimbusList = false;
			
			// Paging stops when a page holds fewer than PAGE_COUNT genres, when nowPage reaches
			// LIMIT_PAGE, or when stopBackgroundLoading has cleared the flag. A failed fetch
			// yields an empty page and so also stops.
			if(deviceID == 0)
				showList();
			// keep paging while full pages keep arriving
			if(isLoadingNimbusList&&nimbusPartialList.size()>=NimbusConstants.PAGE_COUNT&&nowPage<NimbusConstants.LIMIT_PAGE)
				getNimbusPageList();
			else
				isLoadingNimbusList = false;
		}
	};
	/**
	 * Starts one page fetch on a worker thread. nowPage advances only after a fetch returns, so it
	 * always names the next page to request. If the fetch throws, the page list is still the
	 * empty list created just before the call, so the update adds nothing and paging ends. The
	 * update is posted in every case, so the loading flags and the progress dialog are always
	 * settled.
	 */
	private void getNimbusPageList(){
		// The page number is captured before the thread starts, so the fetch and the posted update
		// both use it.
		final int page = nowPage;
		nimbusThread = new Thread(new Runnable() {
			public void run() {
				ArrayList<GenreItem> partialList = new ArrayList<GenreItem>();
				boolean fetched = false;
				try{
					// A thread interrupted before it starts fetching skips the request. fetched
					// stays false, so nowPage does not advance, and the empty page ends paging.
					if(!Thread.currentThread().isInterrupted()){
						partialList = NimbusAPI.getMusicGenresPageList(mContext,page);
						fetched = true;
					}
				}
				catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}finally{
					// An update from a thread that is no longer the current load is dropped.
					final Thread self = Thread.currentThread();
					final ArrayList<GenreItem> result = partialList;
					final boolean advance = fetched;
					handler_Nimbus_UpdateList.post(new Runnable() {
						public void run() {
							if(nimbusThread != self)
								return;
							// Example: page 0 returns a full page, nowPage becomes 1, and
							// updateNimbusList requests page 1.
							nimbusPartialList = result;
							if(advance)
								nowPage = page + 1;
							updateNimbusList.run();
						}
					});
				}
			}
		});
		nimbusThread.start();
	}
	
	/**
	 * Reads every MediaStore genre on a worker thread into new lists and then posts
	 * updateMobileList. The post sits in finally, so the list is rebound and the progress settled
	 * even when the query throws.
	 */
	private void getMobileList(){
		mobileListView.setVisibility(View.INVISIBLE);
		new Thread(new Runnable() {
			public void run() {
		        Cursor gCursor;
				try{
					isGetMobileList = true;
					if(mobileGList!= null)
						mobileGList = null;
					if(mobileCList!= null)
						mobileCList = null;
					if(mobileAdapter != null)
						mobileAdapter = null;
					mobileGList = new ArrayList<GenreItem>();
					mobileCList = new ArrayList<ArrayList<AlbumItem>>();
					gCursor = MusicUtil.getGenreList(mContext);
			        gCursor.moveToFirst();
					while (!gCursor.isAfterLast()){
				        String genre = gCursor.getString(gCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
				        String genreId = gCursor.getString(gCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
						// Local genres keep the MediaStore genre id, which the album and song
						// queries in getMusicListForAction filter by.
						mobileGList.add(new GenreItem("0","2",genre,genreId,0));
						gCursor.moveToNext();
					}
					gCursor.close();
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}finally{
					// Removing any still-pending post of the same runnable means only one rebind
					// runs, and it reads the newest lists.
					handler_Mobile_UpdateList.removeCallbacks(updateMobileList);
					handler_Mobile_UpdateList.postDelayed(updateMobileList, 0);
				}
			}
		}).start();
	}
	private Runnable updateMobileList = new Runnable() {
		public void run() {
			if(mobileTxtEmpty.getText().equals(""))
				mobileTxtEmpty.setText(getString(R.string.public_empty));
			if(mobileAdapter == null){
				mobileAdapter = new MusicGenresAdapter(mContext);
				mobileAdapter.setList(mobileGList);
				mobileListView.setAdapter(mobileAdapter);
			}else{
				mobileAdapter.setList(mobileGList);
				mobileAdapter.notifyDataSetChanged();
			}
			if(isGetMobileList)
				isGetMobileList = false;
			
			// Shows the list when local is current. It also does so when remote is current but not
			// connected: no remote load runs then, so this update is the only one that reveals the
			// remote container with its not-found text and closes the progress dialog.
			if((deviceID == 0 && !NimbusAPI.mNimbusConnectFlag)||deviceID == 1)
					showList();
		}
	};
	/**
	 * Makes the current list's container visible and hides the other one. While that list's first
	 * result is still pending, it keeps the progress dialog up and the list hidden.
	 */
	public void showList(){
		if(deviceID == 0){
			nimbus_rlayout.setVisibility(View.VISIBLE);
			mobile_rlayout.setVisibility(View.INVISIBLE);
			if(isGetNimbusList){
				nimbusListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			}else{
				MusicUtil.musicMain.closeProgressDialog();
				nimbusListView.setVisibility(View.VISIBLE);
			}
		}else{
			nimbus_rlayout.setVisibility(View.INVISIBLE);
			mobile_rlayout.setVisibility(View.VISIBLE);
			if(isGetMobileList){
				mobileListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			}else{
				MusicUtil.musicMain.closeProgressDialog();
				mobileListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fades out the list that is showing and switches deviceID at once. The animation listener
	 * then calls showList, which by that time sees the new deviceID. Passing the current id does
	 * nothing.
	 */
	public void changeList(int deviceId){
		if(deviceId != deviceID){
			Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
			disappearAnimation.setAnimationListener(animationListener);
			if(deviceID == 0){
				localyticsSession.tagScreen("Music - Genres (Remote)");
				nimbusListView.startAnimation(disappearAnimation);
			}else{
				localyticsSession.tagScreen("Music - Genres (Local)");
				mobileListView.startAnimation(disappearAnimation);
			}
			deviceID = deviceId;
		}
	}
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			showList();
		}
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
	};
	
	//---以下為Popup選單
	public void showOptionMenuLongPress(){
		// A group row (child -1) gets the layout without option 3, the artist action, which needs
		// a single album's artist. An album row gets all five options. Every option routes to
		// onClick_Handler, and the popup is kept in MusicUtil so closeAllPopupMenu can dismiss it.
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View popupView;

		if(cActionPosition == -1){
			popupView = mInflater.inflate(R.layout.music_option_menu_long_press_s3, null);
			tvLongPressOption1 = (TextView)popupView.findViewById(R.id.tvLongPressOption1);
			tvLongPressOption2 = (TextView)popupView.findViewById(R.id.tvLongPressOption2);
			tvLongPressOption4 = (TextView)popupView.findViewById(R.id.tvLongPressOption4);
			tvLongPressOption5 = (TextView)popupView.findViewById(R.id.tvLongPressOption5);
			tvLongPressOption1.setOnClickListener(onClick_Handler);
			tvLongPressOption2.setOnClickListener(onClick_Handler);
			tvLongPressOption4.setOnClickListener(onClick_Handler);
			tvLongPressOption5.setOnClickListener(onClick_Handler);
		}else {
			popupView = mInflater.inflate(R.layout.music_option_menu_long_press_s1, null);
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
		}
		popupView.measure(0, 0);
	    MusicUtil.pwOptionMenuLongPress = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		MusicUtil.pwOptionMenuLongPress.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}
	private View.OnClickListener onClick_Handler = new View.OnClickListener() {	
		public void onClick(View v) {
			gotoOnClick(v);
		}
	};
	/**
	 * Songs for the pending action. They are filled on a worker thread and read by
	 * gotoOnClickComplete on the main thread.
	 */
	private ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
	/**
	 * Every popup option and the playlist dialog's cancel come here. The clicked view is
	 * remembered, the songs for the stored positions are fetched off the main thread, and
	 * gotoOnClickComplete is posted to act on them.
	 */
	private void gotoOnClick(View v){
		clickView = v;
		MusicUtil.musicMain.showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				musicList.clear();
				musicList = getMusicListForAction(gActionPosition,cActionPosition);
				handler_GetMoreByArtistCompleted.removeCallbacks(gotoOnClickComplete);
				handler_GetMoreByArtistCompleted.postDelayed(gotoOnClickComplete, 0);
			}
		}).start();
	}
	/**
	 * Set before the worker starts, so gotoOnClickComplete dispatches on the view that started the
	 * fetch.
	 */
	private View clickView = null;
	private Runnable gotoOnClickComplete = new Runnable() {                
		@SuppressWarnings("deprecation")
		public void run() {
			MusicUtil.musicMain.closeProgressDialog();
			// Each option highlights itself, closes the popups and acts on the stored positions.
			// Options 1 and 2 show a toast instead when the fetch found no songs.
			switch(clickView.getId()){
				case R.id.tvPlayListCancel:
					removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				case R.id.tvLongPressOption1:
					tvLongPressOption1.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					if(musicList != null && musicList.size() >0){
						localyticsSession.tagScreen("Individual Song");
						MusicUtil.gotoPlayScreen(mContext,true,0,musicList);
						overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					}else
						ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.music_no_file_for_action));
					break;
				case R.id.tvLongPressOption2:
					tvLongPressOption2.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					if(musicList != null && musicList.size() >0)
						showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					else
						ToastMessage.showTost(mContext,getLayoutInflater(), getString(R.string.music_no_file_for_action));
					break;
				case R.id.tvLongPressOption3:
					tvLongPressOption3.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					// The artist is read from the album at the stored group and child positions of
					// the current list's child lists.
					Intent intent = new Intent(mContext,MusicMoreByArtistActivity.class);
					if(deviceID == 0){
						ArtistItem artistItem = new ArtistItem("0","0",nimbusCList.get(gActionPosition).get(cActionPosition).getArtist(),0);
						intent.putExtra("ARTIST_ITEM", artistItem);
					}else{
						ArtistItem artistItem = new ArtistItem("0","2",mobileCList.get(gActionPosition).get(cActionPosition).getArtist(),0);
						intent.putExtra("ARTIST_ITEM", artistItem);
					} 
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.tvLongPressOption4:
					tvLongPressOption4.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					uploadItem(gActionPosition,cActionPosition);
					break;
				case R.id.tvLongPressOption5:
					tvLongPressOption5.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					showDeleteDialog();
					break;
			}
		}
	};
	/**
	 * Clears every check first so the upload covers only the long-pressed target. Child -1 checks
	 * all albums of the group, and any other value checks just that album. Then musicMain shows
	 * the upload menu.
	 */
	public void uploadItem(int gPosition,int cPosition) {
		unselectAllItems();
		if(deviceID == 0){
			if(cPosition == -1){
				if(nimbusCList.get(gPosition) != null){
					for(int i=0;i<nimbusCList.get(gPosition).size();i++)
						nimbusCList.get(gPosition).get(i).setCheck("1");
				}
			}else{
				if(nimbusCList.get(gPosition) != null)	
					nimbusCList.get(gPosition).get(cPosition).setCheck("1");
			}
		}else{
			if(cPosition == -1){
				if(mobileCList.get(gPosition) != null){
					for(int i=0;i<mobileCList.get(gPosition).size();i++)
						mobileCList.get(gPosition).get(i).setCheck("1");
				}
			}else{
				if(mobileCList.get(gPosition) != null)
					mobileCList.get(gPosition).get(cPosition).setCheck("1");
			}
		}
		MusicUtil.musicMain.showUploadMenu();
	}
	/**
	 * Checks the long-pressed group's albums or the single album without clearing other checks
	 * first. It opens the delete dialog only when musicMain.checkUnselect() returns false.
	 */
	private void showDeleteDialog() {
		if(deviceID == 0){
			if(cActionPosition == -1){
				if(nimbusCList.get(gActionPosition) != null){
					for(int i=0;i<nimbusCList.get(gActionPosition).size();i++)
						nimbusCList.get(gActionPosition).get(i).setCheck("1");
				}
			}else{
				if(nimbusCList.get(gActionPosition) != null)	
					nimbusCList.get(gActionPosition).get(cActionPosition).setCheck("1");
			}
		}else{
			if(cActionPosition == -1){
				if(mobileCList.get(gActionPosition) != null){
					for(int i=0;i<mobileCList.get(gActionPosition).size();i++)
						mobileCList.get(gActionPosition).get(i).setCheck("1");
				}
			}else{
				if(mobileCList.get(gActionPosition) != null)
					mobileCList.get(gActionPosition).get(cActionPosition).setCheck("1");
			}
		}
		if(!MusicUtil.musicMain.checkUnselect())
			showDialog(FileManager.DIALOG_DELETE);
	}
	@Override
    protected void onPrepareDialog(int id, Dialog plDialog){
        switch(id) {  
            default:
            	super.onPrepareDialog(id,plDialog);
        }  
    }   
	/**
	 * Builds the two dialogs opened through showDialog. They are dismissed with removeDialog, so
	 * each opening builds a fresh dialog and the playlist names are read again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
       Dialog dialog;
	   switch (id) {
		   case FileManager.DIALOG_ADD_TO_PLAYLIST:
				dialog = createDialog_AddToPlaylist();
				break;
				case FileManager.DIALOG_DELETE:
					dialog = createDialog_Delete();
					break;
				default:
					dialog = super.onCreateDialog(id);
					break;
		   }
		   return dialog;
	}
	private Dialog createDialog_AddToPlaylist() {
		localyticsSession.tagScreen("Add Playlist Prompt");
		// Index 0 is always the new-playlist entry, which shifts every stored playlist name up by
		// one position.
		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));
		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
	  	// The loop ends once moveToNext steps past the last row, where the cursor position equals
	  	// its count.
	  	while(cursor.getPosition() != cursor.getCount()){
	   		String playlistName = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
	   		OptionMenuPlaylist.add(playlistName);
	   		cursor.moveToNext();
	 	}
	  	cursor.close();

	  	LayoutInflater factory = LayoutInflater.from(mContext);
		final View DialogView = factory.inflate(R.layout.music_option_menu_add_to_playlist, null);
		lvAddToPlayListMenu = (ListView)DialogView.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext,OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);
		tvAddToPlayListCancel = (TextView)DialogView.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);
		Dialog dialogPlaylist = new Dialog(mContext,R.style.dialog);
		dialogPlaylist.setContentView(DialogView);
		dialogPlaylist.setCanceledOnTouchOutside(true);
		return dialogPlaylist;
	}
	private AdapterView.OnItemClickListener optionListClick_handler = new AdapterView.OnItemClickListener() {	
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Position 0 opens the create-playlist screen for a result and sets IsAddToNewPlaylist
			// so onResume skips its reload. Any other position adds the songs to the playlist
			// named at that position.
			if(position == 0){
				MusicUtil.IsAddToNewPlaylist = true;
				Intent intent = new Intent(mContext,CreatePlaylist.class);
				startActivityForResult(intent,NEW_PLAYLIST);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}else
				optionListExistPlayClick(position);
			// The dialog is removed in both cases, so the next opening lists playlists again,
			// including any newly created one.
			removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
		}
	};
	/**
	 * Builds the song list for the stored positions on a worker thread and adds each song to the
	 * chosen playlist in list order.
	 */
	private void optionListExistPlayClick(final int position) {
		new Thread(new Runnable() {
			public void run() {
				String playlist = OptionMenuPlaylist.get(position);
				musicList.clear();
				musicList = getMusicListForAction(gActionPosition,cActionPosition);
				for(int i=0;i<musicList.size();i++)
					MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
			}
		}).start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case NEW_PLAYLIST:
			if (resultCode == Activity.RESULT_OK) {
				String playlist = intent.getExtras().getString("MUSIC_NEW_PLAYLIST");
				onActivityResultList(playlist);
			} 
			break;
		default:
			break;
		}
	}
	/**
	 * Rebuilds the song list for the positions stored by the long press and adds each song to the
	 * new playlist, unless no name was returned.
	 */
	private void onActivityResultList(final String playlist){
		new Thread(new Runnable() {
			public void run() {
				musicList.clear();
				musicList = getMusicListForAction(gActionPosition,cActionPosition);
				if(playlist != null){
					for(int i=0;i<musicList.size();i++)
						MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
				}
			}
		}).start();
	}
	/**
	 * Expands a group or album position of the current list into songs. Child -1 means every album
	 * of the genre, and any other child means that one album. It may query NimbusAPI or
	 * MediaStore, so callers run it off the main thread.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int gPosition,int cPosition){
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 0){
			// The remote side filters by genre name, because its albums and songs are requested
			// per album, artist and genre.
			String genre = nimbusGList.get(gPosition).getGenre();
			if(cPosition == -1){
				ArrayList<AlbumItem> albumList = new ArrayList<AlbumItem>();
				// For a whole genre, the albums are fetched first, and then each album's songs are
				// fetched and appended in album order.
				albumList = NimbusAPI.getMusicAlbumsListByGenre(mContext,genre);
				for(int i=0;i<albumList.size();i++){
					String album = albumList.get(i).getAlbum();
					String artist = albumList.get(i).getArtist();
					musicList.addAll(NimbusAPI.getMusicSongsListByAlbumGenre(mContext, album, artist, genre));
				}
			}else{
				// A null child-list slot leaves the result empty.
				if(nimbusCList.get(gPosition) != null)
					musicList = NimbusAPI.getMusicSongsListByAlbumGenre(mContext, nimbusCList.get(gPosition).get(cPosition).getAlbum(), nimbusCList.get(gPosition).get(cPosition).getArtist(), genre);
			}
		}else{
			// The local side filters by the MediaStore genre id kept in each GenreItem.
			String genreId = mobileGList.get(gPosition).getGenreId();
			if(cPosition == -1){
				// Nested cursors: one over the genre's albums and, per album row, one over its
				// songs. Each song cursor is closed before moving to the next album.
				Cursor gCursor = MusicUtil.getAlbumListByGenre(mContext, genreId);
				gCursor.moveToFirst();
				while (!gCursor.isAfterLast()){
					String album = gCursor.getString(gCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM));
			        String artist = gCursor.getString(gCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ARTIST));
			        Cursor cCursor = MusicUtil.getSongListByAlbumGenre(mContext,album,artist,genreId);
					cCursor.moveToFirst();
					while (!cCursor.isAfterLast()){
						String path = cCursor.getString(cCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
						// The album id column is stored in the item's album art slot.
						String albumArtPath =  cCursor.getString(cCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
						String title = cCursor.getString(cCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
						String albumName = cCursor.getString(cCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
						int duration = cCursor.getInt(cCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
						musicList.add(new MusicItem("0","2",path,albumArtPath,title,artist,albumName,duration));
						cCursor.moveToNext();
					}
					cCursor.close();
			        gCursor.moveToNext();
				}
				gCursor.close();
			}else{
				if(mobileCList.get(gPosition) != null){
					Cursor cursor = MusicUtil.getSongListByAlbumGenre(mContext,mobileCList.get(gPosition).get(cPosition).getAlbum(),mobileCList.get(gPosition).get(cPosition).getArtist(),genreId);
					cursor.moveToFirst();
					// The loop ends when the cursor position reaches its count, so an empty cursor
					// adds nothing.
					while(cursor.getPosition() != cursor.getCount()){
						String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
						String albumArtPath =  cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
						String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
						String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
						String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
						int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
						musicList.add(new MusicItem("0","2",path,albumArtPath,title,artist,album,duration));
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		}
		return musicList;
	}
	/**
	 * The delete dialog's two buttons share one handler that branches on the view id.
	 */
	private Dialog createDialog_Delete() {
		localyticsSession.tagScreen("Delete Prompt");
		Dialog dialogDelete = new Dialog(mContext,R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		
		txtCancel = (TextView)dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView)dialogDelete.findViewById(R.id.txtOK);
		
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		return dialogDelete;
	}
	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {		
		public void onClick(View v) {
			switch(v.getId()){
				// Cancel clears every check, including those set by showDeleteDialog. OK deletes
				// the songs at the stored long-press positions.
				case R.id.txtCancel:
					txtCancel.setBackgroundColor(0xFF227091);
					unselectAllItems();
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				case R.id.txtOK:
					deleteItem(gActionPosition,cActionPosition);
					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
			}
		}
	};
	@SuppressWarnings("deprecation")
	public void deleteItem(final int gPosition,final int cPosition) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
				String path;
				boolean isNimbus,isDIR = false;
				musicList = getMusicListForAction(gPosition,cPosition);
				for(int i=0;i<musicList.size();i++){
					path = musicList.get(i).getPath();
					isNimbus = false;
					// Songs whose location is "0" or "1" are marked as remote for the delete, and
					// all others as local. isDIR is never changed from false.
					if(musicList.get(i).getLocation().equals("0")||musicList.get(i).getLocation().equals("1"))
						isNimbus = true;
					deleteList.add(new CopyItem(isDIR, isNimbus, path));
				}
				FileManager.Delete(mContext,deleteList, NimbusConstants.DELETE_TYPE_FILE,0);
				// deleteStart reads FileManager.getDeleteList(), so it is posted only after
				// FileManager.Delete has been given the list.
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		}).start();
	}
	private Runnable deleteStart = new Runnable() {                
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
		// thread pool executor is chosen there so this delete can run alongside other tasks.
		@SuppressLint("NewApi")
		public void run() {
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(MusicUtil.musicMain,FileManager.getDeleteList());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				deleteTask.execute();
			else
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
	/**
	 * The remote list loads only while connected. The local list always loads.
	 */
	public void refreshList(){
		if(NimbusAPI.mNimbusConnectFlag)
			getNimbusList();
		getMobileList();
	}
	
	/*----------------------Upload function start---------------------------------*/
	public void setIsUpload(boolean isUpload){
		// Switches only the current list's adapter into or out of upload mode. Entering upload
		// mode recounts the checked albums.
		if(deviceID == 0){
			if(nimbusAdapter != null){
				nimbusAdapter.isUpload = isUpload;
				nimbusAdapter.notifyDataSetChanged();
			}
		}else{
			if(mobileAdapter != null){
				mobileAdapter.isUpload = isUpload;
				mobileAdapter.notifyDataSetChanged();
			}
		}
		if(isUpload)
			checkUploadSelectCount();
	}
	/**
	 * Recounts checked albums of the current list from scratch and reports the count. Example: two
	 * groups with 3 and 2 albums, having 1 and 2 checked, give 3.
	 */
	public void checkUploadSelectCount(){
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(0);
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				// The size check covers a child-list field that is still the empty list created by
				// a fresh load.
				if(nimbusCList.size() >0 && nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						if(nimbusCList.get(i).get(j).getCheck().equals("1")){
							uploadSelectCount ++;	
						}
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.size() >0 && mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("1")){
							uploadSelectCount ++;	
						}
					}
				}
			}
		}
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}
	/**
	 * Toggles the whole current list: if every album is already checked it clears them all, and
	 * otherwise it checks them all. Example: 4 of 5 checked gives 5 checked, and 5 of 5 gives
	 * none.
	 */
	public void checkSelectItems(){
		boolean unselectFlag = true;
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						// The break leaves only the inner loop. Later groups are still scanned,
						// but the flag can only stay false.
						if(nimbusCList.get(i).get(j).getCheck().equals("0")){
							unselectFlag = false;
							break;
						}
					}
				}
			}
			if(unselectFlag){
				unselectAllItems();
			}else{
				selectAllItems();
			}
			nimbusAdapter.notifyDataSetChanged();
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("0")){
							unselectFlag = false;
							break;
						}
					}
				}
			}
			if(unselectFlag){
				unselectAllItems();
			}else{
				selectAllItems();
			}
			mobileAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Checks every album of the current list and sets the count to the number of albums visited.
	 */
	public void selectAllItems(){
		int size = 0;
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						nimbusCList.get(i).get(j).setCheck("1");
						size++;
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						mobileCList.get(i).get(j).setCheck("1");
						size++;
					}
				}
			}	
		}
		uploadSelectCount = size;
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}
	/**
	 * Clears every album's check in the current list and resets the reported count to 0.
	 */
	public void unselectAllItems(){
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++)
						nimbusCList.get(i).get(j).setCheck("0");
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++)
						mobileCList.get(i).get(j).setCheck("0");
				}
			}	
		}
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}
	/**
	 * Returns true when no album of the current list is checked, including when the list is empty.
	 */
	public boolean checkUnselect(){
		boolean unselectFlag = true;
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						if(nimbusCList.get(i).get(j).getCheck().equals("1")){
							unselectFlag = false;
							break;
						}
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("1")){
							unselectFlag = false;
							break;
						}
					}
				}
			}
		}
		return unselectFlag;
	}
	/**
	 * Expands each checked album of the current list into its songs and returns one file entry per
	 * song path. Remote entries are marked as Nimbus, and local ones are not.
	 */
	public ArrayList<CopyItem> addToList(){
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		boolean isNimbus,isDIR;
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						if(nimbusCList.get(i).get(j).getCheck().equals("1")){
							// Each checked remote album's location is passed to
							// UploadAddToUtil.checkLocation before its songs are collected.
							UploadAddToUtil.checkLocation(nimbusCList.get(i).get(j).getLocation());
							isNimbus = true;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								String path = musicList.get(k).getPath();
								addToList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("1")){
							isNimbus = false;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								String path = musicList.get(k).getPath();
								addToList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}	
		}
		return addToList;
	}
	/**
	 * Returns file URIs for the songs of checked albums, for the local list only. On the remote
	 * list the result is empty.
	 */
	public ArrayList<Uri> getSelectUri(){
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 1){
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("1")){
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								File file = new File(musicList.get(k).getPath());
								shareUris.addAll(getSelectUri(file));
							}
						}
					}
				}
			}	
		}
		return shareUris;
	}
	/**
	 * A directory is expanded recursively into the URIs of the files under it. A plain file gives
	 * its own URI.
	 */
	private ArrayList<Uri> getSelectUri(File file){
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if(file.isDirectory()){
			File [] sChildren = file.listFiles();
			for(int i=0;i<sChildren.length;i++){
				uris.addAll(getSelectUri(sChildren[i]));
			}
		}else{
			uris.add(Uri.fromFile(file));
		}
		return uris;
	}
	/**
	 * Builds the download list from checked remote albums only. On the local list it returns an
	 * empty list.
	 */
	public ArrayList<CopyItem> getDownloadList(){
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		String path;
		boolean isNimbus,isDIR;
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						if(nimbusCList.get(i).get(j).getCheck().equals("1")){
							isNimbus = true;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								path = musicList.get(k).getPath();
								downloadList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		}
		return downloadList;
	}
	/**
	 * Builds the copy list from checked albums of either list, marking the entries as remote or
	 * local by the list they come from.
	 */
	public ArrayList<CopyItem> getCopyList(){
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		String path;
		boolean isNimbus,isDIR;
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						if(nimbusCList.get(i).get(j).getCheck().equals("1")){
							isNimbus = true;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								path = musicList.get(k).getPath();
								copyList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("1")){
							isNimbus = false;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								path = musicList.get(k).getPath();
								copyList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}	
		}
		return copyList;
	}
	/**
	 * Builds the delete list from checked albums, marking entries as remote or local by the
	 * current list rather than by each song's location as deleteItem does.
	 */
	public ArrayList<CopyItem> getDeleteList(){
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		String path;
		boolean isNimbus,isDIR;
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size();i++){
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size();j++){
						if(nimbusCList.get(i).get(j).getCheck().equals("1")){
							isNimbus = true;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								path = musicList.get(k).getPath();
								deleteList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size();i++){
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size();j++){
						if(mobileCList.get(i).get(j).getCheck().equals("1")){
							isNimbus = false;isDIR = false;
							musicList = getMusicListForAction(i,j);
							for(int k=0;k<musicList.size();k++){
								path = musicList.get(k).getPath();
								deleteList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}	
		}
		return deleteList;
	}
	/**
	 * True while remote pages are still being requested.
	 */
	public boolean checkLoadingStatus(){
		return isLoadingNimbusList;
	}
	/*----------------------Upload function end---------------------------------*/
	public void getChildList(){
		// Replaces the current child-list field with the adapter's child lists for all groups,
		// requested with index -1.
		if(deviceID == 0)
			nimbusCList = nimbusAdapter.getChildListSelectedAll(-1);
		else
			mobileCList = mobileAdapter.getChildListSelectedAll(-1);
	}
	/**
	 * Collects every song of the current list, genre by genre and album by album. Both loops keep
	 * running only while MusicUtil.IsPlayAll or IsShuffleAll stays set, so clearing both flags
	 * ends the collection early with the songs gathered so far.
	 */
	public ArrayList<MusicItem> getAllSong(){
		ArrayList<MusicItem> allSongList = new ArrayList<MusicItem>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if(deviceID == 0){
			for(int i=0;i<nimbusGList.size()&&(MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll);i++){
				// When the child lists are still empty, or this group's slot is null, the
				// adapter's child lists for group i are fetched first.
				if((nimbusCList.size() == 0) || (nimbusCList.get(i) == null))
					nimbusCList = nimbusAdapter.getChildListSelectedAll(i);
				if(nimbusCList.get(i) != null){
					for(int j=0;j<nimbusCList.get(i).size()&&(MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll);j++){
						musicList = getMusicListForAction(i,j);
						allSongList.addAll(musicList);
					}
				}
			}
		}else{
			for(int i=0;i<mobileGList.size()&&(MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll);i++){
				if((mobileCList.size() == 0) || (mobileCList.get(i) == null))
					mobileCList = mobileAdapter.getChildListSelectedAll(i);
				if(mobileCList.get(i) != null){
					for(int j=0;j<mobileCList.get(i).size()&&(MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll);j++){
						musicList = getMusicListForAction(i,j);
						allSongList.addAll(musicList);
					}
				}
			}	
		}
		return allSongList;
	}
}
