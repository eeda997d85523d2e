/*
 * Shows the recently played albums in two lists, one for the remote device (location "0") and one
 * for the phone (location "2"), and lets the user play, add to a playlist, upload, copy or delete
 * the songs of an album. onResume calls setList, which calls refreshList; that starts background
 * threads that read the recent-album cursors and post runnables back to the UI thread, where the
 * new lists are bound to fresh adapters. deviceID picks which list the user sees, and showList,
 * changeList and every selection helper act only on that list. The check flag on each AlbumItem
 * ("1" means selected) is the selection state. The main music screen reads that state through the
 * public list builders and the select helpers.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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

public class MusicRecentActivity extends Activity implements MusicUtil.Defs{
	private final static String TAG = MusicRecentActivity.class.getSimpleName();
	private Context mContext = this;
	/**
	 * Album list bound to the remote adapter; updateNimbusList replaces it with nimbusLoadedList
	 * each time a load finishes.
	 */
	private ArrayList<AlbumItem> nimbusList = new ArrayList<AlbumItem>();
	private ArrayList<AlbumItem> mobileList = new ArrayList<AlbumItem>();
	/**
	 * Written by the loader thread and read by the update runnable on the UI thread; the two lists
	 * are handed over by swapping references, not by copying.
	 */
	private ArrayList<AlbumItem> nimbusLoadedList = new ArrayList<AlbumItem>();
	private ArrayList<AlbumItem> mobileLoadedList = new ArrayList<AlbumItem>();

	private RelativeLayout nimbus_rlayout, mobile_rlayout;
	private ListView nimbusListView, mobileListView;
	private MusicRecentAdapter nimbusAdapter, mobileAdapter;
	private TextView nimbusTxtEmpty, mobileTxtEmpty;
	
	/**
	 * True while a loader thread is running; showList keeps the progress dialog up and the list
	 * hidden for the active side while its flag is set.
	 */
	private boolean isGetNimbusList, isGetMobileList;
	/**
	 * 0 selects the remote list and any other value the mobile list; it mirrors the device chosen
	 * on the main music screen.
	 */
	private int deviceID;
	/**
	 * Row index of the last long-press; the option menu, the playlist dialog, onActivityResult and
	 * the delete dialog all act on this row.
	 */
	private int cActionPosition;
	/**
	 * Entry 0 is the "new playlist" item and the rest are playlist names, so a dialog row position
	 * indexes this list directly.
	 */
	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();
	
	private LocalyticsSession localyticsSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_recent_list);
		findView();
		getDeviceID();
		setListener();
		if(nimbusAdapter == null){
			nimbusAdapter = new MusicRecentAdapter(mContext);
			nimbusAdapter.setList(nimbusList);
			nimbusListView.setAdapter(nimbusAdapter);
		}
		if(mobileAdapter == null){
			mobileAdapter = new MusicRecentAdapter(mContext);
			mobileAdapter.setList(mobileList);
			mobileListView.setAdapter(mobileAdapter);
		}
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("MusicRecentActivity");
		// A customer id is attached to the analytics session only while the remote device is
		// connected.
		if (NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MusicUtil.IsAddToNewPlaylist){
			MusicUtil.IsAddToNewPlaylist = false;
		} else {
			MusicUtil.setSegmentText(true);
			setList();
		}
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	public void onBackPressed() {
		if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())
				|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) 
				|| (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing())
				|| (MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())){
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
		}else{
			finish();
			MusicUtil.Flag_in_out = false;
		}
	}

	/**
	 * Both list layouts start invisible; showList reveals one of them once data arrives.
	 */
	private void findView(){
		nimbus_rlayout = (RelativeLayout)findViewById(R.id.nimbus_rlayout);
		mobile_rlayout = (RelativeLayout)findViewById(R.id.mobile_rlayout);
		nimbusTxtEmpty = (TextView)findViewById(R.id.nimbus_txtEmpty);
		mobileTxtEmpty = (TextView)findViewById(R.id.mobile_txtEmpty);
		nimbusListView = (ListView)findViewById(R.id.nimbus_list);
		mobileListView = (ListView)findViewById(R.id.mobile_list);
		nimbus_rlayout.setVisibility(View.INVISIBLE);
		mobile_rlayout.setVisibility(View.INVISIBLE);

		// When connected, the empty view starts blank so nothing shows during loading, and
		// updateNimbusList later fills in the empty text; when disconnected, the not-found message
		// is kept because it is not blank.
		if (NimbusAPI.mNimbusConnectFlag){
			nimbusTxtEmpty.setText("");
			nimbusTxtEmpty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}else{
			nimbusTxtEmpty.setText(getString(R.string.public_scotti_is_not_found));
			nimbusTxtEmpty.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		nimbusListView.setEmptyView(nimbusTxtEmpty);
		mobileTxtEmpty.setText("");
		mobileListView.setEmptyView(mobileTxtEmpty);
	}

	private void getDeviceID(){
		deviceID = MusicUtil.musicMain.getDeviceId();
	}

	private void setListener(){
		nimbusListView.setOnItemClickListener(listClick_handler);
		mobileListView.setOnItemClickListener(listClick_handler);
		nimbusListView.setOnItemLongClickListener(longClick_handler);
		mobileListView.setOnItemLongClickListener(longClick_handler);
	}
	
	/**
	 * Syncs deviceID with the main screen's current device before it shows the progress dialog and
	 * starts the loaders.
	 */
	public void setList(){
		if(deviceID != MusicUtil.musicMain.getDeviceId())
			deviceID = MusicUtil.musicMain.getDeviceId();

		MusicUtil.musicMain.showProgressDialog();
		refreshList();
	}
	
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * loader threads run on the UI thread.
	 */
	private Handler handler_Nimbus_UpdateList = new Handler();
	/**
	 * Loads the remote recent albums on a worker thread and publishes them through
	 * updateNimbusList; the list view stays hidden until showList reveals it.
	 */
	private void getNimbusList(){	
		nimbusListView.setVisibility(View.INVISIBLE);
		new Thread(new Runnable(){                 
		      public void run(){
				ArrayList<AlbumItem> loadedList = new ArrayList<AlbumItem>();
				try{
					// Set before the query so that a showList call during the load keeps the
					// progress dialog up.
					isGetNimbusList = true;
					Cursor cursor = MusicUtil.getRecentList(mContext, "0");
					// Walk the cursor backwards so the newest entries come first
					cursor.moveToLast();
					// moveToPrevious from the first row leaves the position at -1, which ends the
					// loop; on an empty cursor moveToLast also leaves -1, so no row is read. With
					// three rows the items come out in the order 2, 1, 0.
					while (!(cursor.getPosition() < 0)) {
						String Album = cursor.getString(cursor.getColumnIndexOrThrow("Album"));
						String Artist = cursor.getString(cursor.getColumnIndexOrThrow("Artist"));
						String AlbumArtPath = cursor.getString(cursor.getColumnIndexOrThrow("AlbumArtPath"));
						AlbumItem nimbusAlbumItem = new AlbumItem("0", "0", Album, Artist, AlbumArtPath);
						loadedList.add(nimbusAlbumItem);
						cursor.moveToPrevious();
					}
					cursor.close();
				}catch(Exception e){
					// On a failure the rows read so far are still published by the finally block.
					Log.e(TAG, e.getMessage(), e);
				}finally{
					// Runs on success and on failure, so the UI always receives a list and the
					// loading flag is always cleared; removeCallbacks keeps at most one update
					// queued.
					nimbusLoadedList = loadedList;
					handler_Nimbus_UpdateList.removeCallbacks(updateNimbusList);
					handler_Nimbus_UpdateList.postDelayed(updateNimbusList, 0);
				}       
		      }  	
	    }).start();
	}
	
	private Handler handler_Mobile_UpdateList = new Handler();
	/**
	 * Same flow as getNimbusList, for location "2"; each item carries that location, which
	 * getMusicListForAction later uses to query the songs.
	 */
	private void getMobileList(){
		mobileListView.setVisibility(View.INVISIBLE);
		new Thread(new Runnable(){                 
		      public void run(){
				ArrayList<AlbumItem> loadedList = new ArrayList<AlbumItem>();
				try{
					isGetMobileList = true;
					String location = "2";
					
					Cursor cursor = MusicUtil.getRecentList(mContext, location);
					cursor.moveToLast();
					while (!(cursor.getPosition() < 0)) {
						String Album = cursor.getString(cursor.getColumnIndexOrThrow("Album"));
						String Artist = cursor.getString(cursor.getColumnIndexOrThrow("Artist"));
						String AlbumArtPath = cursor.getString(cursor.getColumnIndexOrThrow("AlbumArtPath"));
						AlbumItem mobileAlbumItem = new AlbumItem("0", location, Album, Artist, AlbumArtPath);
						loadedList.add(mobileAlbumItem);
						cursor.moveToPrevious();
					}
					cursor.close();
				}catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}finally{
					mobileLoadedList = loadedList;
					handler_Mobile_UpdateList.removeCallbacks(updateMobileList);
					handler_Mobile_UpdateList.postDelayed(updateMobileList, 0);
				}       
		      }  	
			}).start();
	}

	/**
	 * Shows the layout for deviceID and hides the other; the progress dialog stays up only while
	 * that side's loader flag is set.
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
	 * Runs on the UI thread after a remote load: it swaps in the loaded list, rebuilds the
	 * adapter, clears the loading flag and redraws if the remote list is showing.
	 */
	private Runnable updateNimbusList = new Runnable(){
        public void run(){
				if(nimbusList != null)
					nimbusList = null;
				// Dropping the adapter makes this runnable build a fresh one bound to the
				// new list object.
				if(nimbusAdapter != null)
					nimbusAdapter = null;
				nimbusList = nimbusLoadedList;
        		// A blank empty view means the first load has now finished, so the empty message
        		// is shown only from this point on.
        		if(nimbusTxtEmpty.getText().equals("")){
    				nimbusTxtEmpty.setText(getString(R.string.public_empty));
    				
    			}

				if(nimbusAdapter == null){
					nimbusAdapter = new MusicRecentAdapter(mContext);
					nimbusAdapter.setList(nimbusList);
					nimbusListView.setAdapter(nimbusAdapter);
				}else{
					nimbusAdapter.setList(nimbusList);
					nimbusAdapter.notifyDataSetChanged();
				}
				
				if(isGetNimbusList)
					isGetNimbusList = false;
				// Only the visible side calls showList, so a remote load finishing while the
				// mobile list shows does not touch the progress dialog.
				if(deviceID == 0)
					showList();
        }
    };
    
    /**
     * Mobile counterpart of updateNimbusList.
     */
    private Runnable updateMobileList = new Runnable(){
        public void run(){
				if(mobileList != null)
					mobileList = null;
				if(mobileAdapter != null)
					mobileAdapter = null;
				mobileList = mobileLoadedList;
        		if(mobileTxtEmpty.getText().equals("")){
    				mobileTxtEmpty.setText(getString(R.string.public_empty));
    			}
    
				if(mobileAdapter == null){
					mobileAdapter = new MusicRecentAdapter(mContext);
					mobileAdapter.setList(mobileList);
					mobileListView.setAdapter(mobileAdapter);
				}else{
					mobileAdapter.setList(mobileList);
					mobileAdapter.notifyDataSetChanged();
				}
				
				if(isGetMobileList)
					isGetMobileList = false;
				// When the remote device is not connected, no remote load runs, so this update
				// must call showList for deviceID 0 as well; otherwise the progress dialog opened
				// by setList would stay up.
				if((deviceID == 0 && !NimbusAPI.mNimbusConnectFlag) || deviceID == 1)
					showList();
        }
    };
	
    /**
     * Called when the fade-out started by changeList ends; by then deviceID already names the new
     * side, so showList reveals it.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener(){  
        public void onAnimationStart(Animation animation){
        }  
        
        public void onAnimationRepeat(Animation animation){
        }  

        public void onAnimationEnd(Animation animation){ 
        	showList();
        }
    };
    
	/**
	 * Ignores a repeated index. Otherwise it fades out the list being left, tags the screen by
	 * that list, and switches deviceID right away; the listener's showList call reveals the new
	 * list.
	 */
	public void changeList(int index){
		if(index != deviceID){			
			Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
			disappearAnimation.setAnimationListener(animationListener);
			if(deviceID == 0){
				localyticsSession.tagScreen("Music - Recent (Remote)");
				nimbusListView.startAnimation(disappearAnimation);
			}else{
				localyticsSession.tagScreen("Music - Recent (Local)");
				mobileListView.startAnimation(disappearAnimation);
			}
			deviceID = index;
		}
	}
	
	private AdapterView.OnItemClickListener listClick_handler=new AdapterView.OnItemClickListener(){
		// While an upload popup is open, a tap toggles the row's check flag and keeps
		// uploadSelectCount in step; otherwise it opens the album's songs as a recent album.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) || (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())){
				if(deviceID == 0){
					AlbumItem selectItem = nimbusList.get(position);
					String checkFlag = selectItem.getCheck();
					if(checkFlag.equals("1")){
						nimbusList.get(position).setCheck("0");
						// For example, with two rows checked, unchecking one turns the count from
						// 2 to 1, and that value is pushed to MusicUtil below.
						uploadSelectCount--;
					}
					else{
						nimbusList.get(position).setCheck("1");
						uploadSelectCount++;
					}
					nimbusAdapter.notifyDataSetChanged();
				}else{
					AlbumItem selectItem = mobileList.get(position);
					String checkFlag = selectItem.getCheck();
					if(checkFlag.equals("1")){
						mobileList.get(position).setCheck("0");
						uploadSelectCount--;
					}else{
						mobileList.get(position).setCheck("1");
						uploadSelectCount++;
					}
					mobileAdapter.notifyDataSetChanged();
				}
				MusicUtil.setUploadSelectCount(uploadSelectCount);
			}else{
				Intent intent = new Intent(mContext, MusicAlbumSongsActivity.class);
				intent.putExtra("ALBUM_TYPE", NimbusConstants.ALBUM_TYPE_RECENT);
				if(deviceID == 0)
					intent.putExtra("ALBUM_ITEM", nimbusList.get(position));
				else
					intent.putExtra("ALBUM_ITEM", mobileList.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener longClick_handler=new AdapterView.OnItemLongClickListener(){
		// The menu opens only outside upload mode and when no swipe is in progress; returning true
		// consumes the long press in every case.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
			if((MusicUtil.popupWindowUploadTop == null || !MusicUtil.popupWindowUploadTop.isShowing()) && (MusicUtil.popupWindowUploadBottom == null || !MusicUtil.popupWindowUploadBottom.isShowing()) && !MusicUtil.bIsSwipe){
				cActionPosition = position;
				showOptionMenuLongPress();
			}
			return true;
		}
	};

	private TextView tvLongPressOption1, tvLongPressOption2, tvLongPressOption3, tvLongPressOption4, tvLongPressOption5;
	/**
	 * Builds the five-option menu and wires each option to onClick_Handler. The popup is stored in
	 * a shared MusicUtil field, so closeAllPopupMenu and onBackPressed can find and close it.
	 */
	public void showOptionMenuLongPress(){
		View longPressView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_long_press_s1, null);
		tvLongPressOption1 = (TextView) longPressView.findViewById(R.id.tvLongPressOption1);
		tvLongPressOption2 = (TextView) longPressView.findViewById(R.id.tvLongPressOption2);
		tvLongPressOption3 = (TextView) longPressView.findViewById(R.id.tvLongPressOption3);
		tvLongPressOption4 = (TextView) longPressView.findViewById(R.id.tvLongPressOption4);
		tvLongPressOption5 = (TextView) longPressView.findViewById(R.id.tvLongPressOption5);

		tvLongPressOption1.setOnClickListener(onClick_Handler);
		tvLongPressOption2.setOnClickListener(onClick_Handler);
		tvLongPressOption3.setOnClickListener(onClick_Handler);
		tvLongPressOption4.setOnClickListener(onClick_Handler);
		tvLongPressOption5.setOnClickListener(onClick_Handler);

		longPressView.measure(0, 0);
		MusicUtil.pwOptionMenuLongPress = new PopupWindow(longPressView, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		MusicUtil.pwOptionMenuLongPress.showAtLocation(longPressView, Gravity.CENTER, 0, 0);		
	}

	private View.OnClickListener onClick_Handler = new View.OnClickListener(){
		// Shared by the long-press options and the Cancel button of the playlist dialog; each
		// option paints its own background and then closes all menus before acting.
		public void onClick(View v){
			ArrayList<MusicItem> musicListOption = new ArrayList<MusicItem>();
			ArtistItem artistItem;
			switch(v.getId()){
				case R.id.tvPlayListCancel:
					removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				case R.id.tvLongPressOption1:
					tvLongPressOption1.setBackgroundColor(0xff227091);
					MusicUtil.closeAllPopupMenu();
					// Collects the songs of the pressed album and starts playback at index 0.
					musicListOption = getMusicListForAction(cActionPosition);
					localyticsSession.tagScreen("Individual Song");
					MusicUtil.gotoPlayScreen(mContext, true, 0, musicListOption);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.tvLongPressOption2:
					tvLongPressOption2.setBackgroundColor(0xff227091);
					MusicUtil.closeAllPopupMenu();
					// onCreateDialog builds the dialog; because every exit path calls
					// removeDialog, the playlist names are read again on each show.
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
					break;
				case R.id.tvLongPressOption3:
					tvLongPressOption3.setBackgroundColor(0xff227091);
					MusicUtil.closeAllPopupMenu();
					Intent intent = new Intent(mContext, MusicMoreByArtistActivity.class);
					if(deviceID == 0){
						// The artist item takes the location of the pressed row, so the artist
						// screen searches the same device.
						artistItem = new ArtistItem("0", nimbusList.get(cActionPosition).getLocation(), nimbusList.get(cActionPosition).getArtist(), 0);
						intent.putExtra("ARTIST_ITEM", artistItem);
					}else{
						artistItem= new ArtistItem("0", mobileList.get(cActionPosition).getLocation(), mobileList.get(cActionPosition).getArtist(), 0);
						intent.putExtra("ARTIST_ITEM", artistItem);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;
				case R.id.tvLongPressOption4:
					tvLongPressOption4.setBackgroundColor(0xff227091);
					MusicUtil.closeAllPopupMenu();
					uploadItem(cActionPosition);
					break;
				case R.id.tvLongPressOption5:
					tvLongPressOption5.setBackgroundColor(0xff227091);
					MusicUtil.closeAllPopupMenu();
					showDeleteDialog();
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener optionListClick_handler=new AdapterView.OnItemClickListener(){
		// Dialog rows match OptionMenuPlaylist positions; any position other than 0 adds every
		// song of the pressed album to the playlist with that name.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if(position == 0){	
				// First entry creates a new playlist; the songs are added in onActivityResult
				MusicUtil.IsAddToNewPlaylist = true;
				
				Intent intent = new Intent(mContext, CreatePlaylist.class);
				startActivityForResult(intent, NEW_PLAYLIST);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			} else {
				String playlist = OptionMenuPlaylist.get(position);	
				ArrayList<MusicItem> musicListOption = new ArrayList<MusicItem>();
				musicListOption = getMusicListForAction(cActionPosition);

				int cSize = musicListOption.size();
				for (int i = 0; i < cSize; i++) {
					MusicUtil.addToPlaylist(mContext, playlist, musicListOption.get(i));		
				}			
			}
			// removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog
			// again and picks up new playlists.
			removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
		}
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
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

	private ListView lvAddToPlayListMenu;
	private TextView tvAddToPlayListCancel;
	/**
	 * Reads the playlist names into OptionMenuPlaylist after the "new playlist" entry; with an
	 * empty cursor the dialog offers only that entry.
	 */
	private Dialog createDialog_AddToPlaylist(){
		localyticsSession.tagScreen("Add Playlist Prompt");
		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));
		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String playlist = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
			OptionMenuPlaylist.add(playlist);
			cursor.moveToNext();
		}
		cursor.close();

		View dialogPlaylistView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_add_to_playlist, null);
		lvAddToPlayListMenu = (ListView) dialogPlaylistView.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext, OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);
		tvAddToPlayListCancel = (TextView) dialogPlaylistView.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);

		Dialog dialogPlaylist = new Dialog(mContext, R.style.dialog);
		dialogPlaylist.setContentView(dialogPlaylistView);
		dialogPlaylist.setCanceledOnTouchOutside(true);
		return dialogPlaylist;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		ArrayList<MusicItem> musicListOption = new ArrayList<MusicItem>();
		String playlist;
		switch(requestCode){
			case NEW_PLAYLIST:
				if (resultCode == RESULT_OK){
					playlist = intent.getExtras().getString("MUSIC_NEW_PLAYLIST");
					musicListOption = getMusicListForAction(cActionPosition);
	
					if(playlist != null){
						int cSize = musicListOption.size();
						for (int i = 0; i < cSize; i++) {
							MusicUtil.addToPlaylist(mContext, playlist, musicListOption.get(i));		
						}
					}
				}
				break;
		}
	}

	/**
	 * Expands one album row of the visible list into its songs by querying the recent songs for
	 * that album and device location ("0" remote, "2" mobile). Each MusicItem carries that
	 * location, which deleteItem reads back.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int cPosition){
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		String location = "";
		String album = "";
				
		if(deviceID == 0){
			location = "0";
			album = nimbusList.get(cPosition).getAlbum();
		}else{
			location = "2";
			album = mobileList.get(cPosition).getAlbum();
		}
		Cursor cursor = MusicUtil.getRecentSongListByAlbum(mContext, location, album);
		cursor.moveToFirst();
		// The loop stops when the position reaches the row count, which is where moveToNext lands
		// after the last row; for an empty cursor moveToFirst already puts it there. With 3 songs,
		// positions 0, 1 and 2 are read and position 3 stops the loop.
		while (cursor.getPosition() != cursor.getCount()) {			
			String path = cursor.getString(cursor.getColumnIndexOrThrow("Path"));
			String albumArt = cursor.getString(cursor.getColumnIndexOrThrow("AlbumArtPath"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
			String artist = cursor.getString(cursor.getColumnIndexOrThrow("Artist"));
			String _album = cursor.getString(cursor.getColumnIndexOrThrow("Album"));
			int DURATION = cursor.getInt(cursor.getColumnIndexOrThrow("Duration"));
				
			MusicItem musicitem = new MusicItem("0", location, path, albumArt, title, artist, _album, DURATION);	
			musicList.add(musicitem);
			cursor.moveToNext();
		}
		cursor.close();
		return musicList;
	}

	private TextView txtCancel, txtOK;
	/**
	 * The delete confirmation dialog; both buttons share dialogDeleteTXT_clickHandler.
	 */
	private Dialog createDialog_Delete(){
		localyticsSession.tagScreen("Delete Prompt");
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);
		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);
		return dialogDelete;
	}

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener(){
		// Cancel clears every check, including the one showDeleteDialog set on the pressed row; OK
		// deletes the songs of the row at cActionPosition.
		public void onClick(View v){
			switch(v.getId()){
				case R.id.txtCancel:
					txtCancel.setBackgroundColor(0xff227091);
					unselectAllItems();
					removeDialog(FileManager.DIALOG_DELETE);
					break;
				case R.id.txtOK:
					deleteItem(cActionPosition);
					txtOK.setBackgroundColor(0xff227091);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
			}
		}
	};
	
	private Handler handler_DeleteStart = new Handler();
	/**
	 * Posted by deleteItem so that the delete task is built and started on the UI thread. Below
	 * API 11 it uses plain execute; from API 11 on it goes to THREAD_POOL_EXECUTOR through
	 * executeOnExecutor, the call the lint suppression covers.
	 */
	private Runnable deleteStart = new Runnable(){
		@SuppressLint("NewApi")
        public void run(){
			DeleteAsyncTask deleteTask = new DeleteAsyncTask(MusicUtil.musicMain, FileManager.getDeleteList());
			if (Build.VERSION.SDK_INT < 11)   
				deleteTask.execute();	
			else
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

	/**
	 * Runs on a worker thread because expanding the album queries the database. Each song becomes
	 * a CopyItem whose remote flag is true for location "0" or "1". After FileManager.Delete, the
	 * delete task is started through the UI handler.
	 */
	public void deleteItem(final int cPosition){
		new Thread(new Runnable(){             	
		      public void run(){
	    		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(cPosition);
				
				boolean isDIR = false;
				boolean isNimbus = false;
		    	int cSize = musicList.size();
				for(int i = 0; i < cSize; i++){
					String path = musicList.get(i).getPath();
					
					if(musicList.get(i).getLocation().equals("0") || musicList.get(i).getLocation().equals("1"))
						isNimbus = true;
					else
						isNimbus = false;
					
					deleteList.add(new CopyItem(isDIR, isNimbus, path));
				}
				FileManager.Delete(MusicRecentActivity.this.mContext, deleteList, NimbusConstants.DELETE_TYPE_RECENT, 0);
				
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
		      }
		}).start();
	}
	
	/**
	 * The remote list loads only while connected; the mobile list loads every time.
	 */
	public void refreshList(){
		if(NimbusAPI.mNimbusConnectFlag)
			getNimbusList();
		getMobileList();
	}
	
	/**
	 * Clears every check first, so the upload menu opened next sees exactly the pressed row as
	 * selected.
	 */
	public void uploadItem(int cPosition){
		unselectAllItems();

		if(deviceID == 0)
			nimbusList.get(cPosition).setCheck("1");
		else
			mobileList.get(cPosition).setCheck("1");
		MusicUtil.musicMain.showUploadMenu();
	}

	/**
	 * Marks the pressed row, then asks the main screen whether anything is selected; the
	 * confirmation opens only when checkUnselect there reports a selection.
	 */
	private void showDeleteDialog(){
		if(deviceID == 0)
			nimbusList.get(cActionPosition).setCheck("1");
		else
			mobileList.get(cActionPosition).setCheck("1");
		
		if(!MusicUtil.musicMain.checkUnselect())
			showDialog(FileManager.DIALOG_DELETE);
	}

	/**
	 * Applies upload mode to the visible list's adapter only; entering the mode also recounts the
	 * checked rows.
	 */
	public void setIsUpload(boolean isUpload){
		if(deviceID == 0){
			nimbusAdapter.isUpload = isUpload;
			nimbusAdapter.notifyDataSetChanged();
		}else{
			mobileAdapter.isUpload = isUpload;
			mobileAdapter.notifyDataSetChanged();
		}

		if(isUpload)
			checkUploadSelectCount();
	}

	private int uploadSelectCount = 0;
	/**
	 * Publishes 0 first, then recounts the visible list and publishes the total; with five rows of
	 * which two are checked, the final value is 2.
	 */
	public void checkUploadSelectCount(){
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);
		int cSize = 0;
		if(deviceID == 0){			
			cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("1"))
					uploadSelectCount++;
			}
		}else{
			cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("1"))
					uploadSelectCount++;
			}
		}
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	/**
	 * Works like select-all: if every row is already checked, it unchecks all; otherwise it checks
	 * all. An empty list counts as all checked, so unselectAllItems runs.
	 */
	public void checkSelectItems(){
		int cSize = 0;
		boolean unselectFlag = true;
		if(deviceID == 0){
			cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("0")){
					unselectFlag = false;
					break;
				}
			}
			
			if(unselectFlag)
				unselectAllItems();
			else
				selectAllItems();
			nimbusAdapter.notifyDataSetChanged();
		}else{
			cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("0")){
					unselectFlag = false;
					break;
				}
			}
			
			if(unselectFlag)
				unselectAllItems();
			else
				selectAllItems();
			mobileAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * After this, the selection count equals the list size, for example 4 for four albums.
	 */
	public void selectAllItems(){
		int cSize = 0;
		if(deviceID == 0){
			cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				nimbusList.get(i).setCheck("1");
			}
		}else{
			cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				mobileList.get(i).setCheck("1");
			}
		}
		uploadSelectCount = cSize; 
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Clears the check flag on each row of the visible list and resets the published count to 0.
	 */
	public void unselectAllItems(){
		int cSize = 0;
		if(deviceID == 0){
			cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				nimbusList.get(i).setCheck("0");
			}
		}else{
			cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				mobileList.get(i).setCheck("0");
			}
		}
		uploadSelectCount = 0; 
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Returns true when no row of the visible list is checked, which includes an empty list.
	 */
	public boolean checkUnselect(){
		int cSize = 0;
		boolean unselectFlag = true;
		if(deviceID == 0){
			cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("1"))
					return false;
			}
		}else{
			cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("1")){
					unselectFlag = false;
					break;
				}
			}
		}
		return unselectFlag;
	}

	/**
	 * Expands each checked album of the visible list into one CopyItem per song path; remote rows
	 * are marked remote and also go through UploadAddToUtil.checkLocation. For example, two
	 * checked albums with 3 and 4 songs give 7 items.
	 */
	public ArrayList<CopyItem> addToList(){
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		
		if(deviceID == 0){
			int cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("1")){
					UploadAddToUtil.checkLocation(nimbusList.get(i).getLocation());
					
					boolean isDIR = false;
					boolean isNimbus = true;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
				    	addToList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    	
				}
			}	
		}else{
			int cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("1")){
					boolean isDIR = false;
					boolean isNimbus = false;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
				    	addToList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    					
				}
			}
		}
		return addToList;
	}

	/**
	 * Only the mobile list can be shared; for deviceID 0 the result is empty. Each song path of
	 * each checked album becomes a file Uri.
	 */
	public ArrayList<Uri> getSelectUri(){
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		if(deviceID == 1){			
			int cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("1")){
					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						File file = new File(musicList.get(j).getPath());
						shareUris.addAll(getSelectUri(file));
					}		    	
				}
			}
		}
		return shareUris;
	}
	
	/**
	 * A directory is expanded recursively into the Uris of all files below it; a plain path gives
	 * a single Uri.
	 */
	private ArrayList<Uri> getSelectUri(File file){
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if(file.isDirectory()){
			File[] sChildren = file.listFiles();
			for(int i=0; i<sChildren.length; i++){
               	uris.addAll(getSelectUri(sChildren[i]));
            }
		}else
			uris.add(Uri.fromFile(file));
		return uris;
	}

	/**
	 * Only remote albums can be downloaded, so with the mobile list visible the result is empty.
	 */
	public ArrayList<CopyItem> getDownloadList(){
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		if(deviceID == 0){
			int cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("1")){
					boolean isDIR = false;
					boolean isNimbus = true;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
						downloadList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    	
				}
			}
		}
		return downloadList;
	}
	
	/**
	 * Same expansion as addToList, with no location check; the remote flag follows the visible
	 * list.
	 */
	public ArrayList<CopyItem> getCopyList(){
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		
		if(deviceID == 0){
			int cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("1")){
					boolean isDIR = false;
					boolean isNimbus = true;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
				    	copyList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    	
				}
			}	
		}else{
			int cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("1")){
					boolean isDIR = false;
					boolean isNimbus = false;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
				    	copyList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    					
				}
			}
		}
		return copyList;
	}
	
	/**
	 * Builds the selection-based delete list for the visible list; deleteItem builds its own list
	 * for the single long-pressed row instead.
	 */
	public ArrayList<CopyItem> getDeleteList(){
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		
		if(deviceID == 0){
			int cSize = nimbusList.size();
			for(int i = 0; i < cSize; i++){
				if(nimbusList.get(i).getCheck().equals("1")){
					boolean isDIR = false;
					boolean isNimbus = true;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
				    	deleteList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    	
				}
			}	
		}else{
			int cSize = mobileList.size();
			for(int i = 0; i < cSize; i++){
				if(mobileList.get(i).getCheck().equals("1")){
					boolean isDIR = false;
					boolean isNimbus = false;

					ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
					musicList = getMusicListForAction(i);

			    	int musicSize = musicList.size();
					for(int j = 0; j < musicSize; j++){
						String Path = musicList.get(j).getPath();
				    	deleteList.add(new CopyItem(isDIR, isNimbus, Path));
					}		    					
				}
			}
		}
		return deleteList;
	}
	
	/**
	 * Concatenates the songs of every album in list order. The loop condition is checked before
	 * each album, so the loop stops as soon as both the play-all and shuffle-all flags are false;
	 * if both are false at the start, the result is empty.
	 */
	public ArrayList<MusicItem> getAllSong(){
		ArrayList<MusicItem> allSongList = new ArrayList<MusicItem>();
		int cSize = 0;
		if(deviceID == 0)
			cSize = nimbusList.size();
		else
			cSize = mobileList.size();

		for(int i = 0; i < cSize && (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll); i++){
			ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
			musicList = getMusicListForAction(i);
			allSongList.addAll(musicList); 
		}	
		return allSongList;
	}
}
