/*
 * Shows two song lists in one screen: one read from the remote device (deviceID 0, through
 * NimbusAPI) and one read from the phone (deviceID 1, through MusicUtil). Each list has its own
 * ListView, MusicSongsAdapter and ProviderQueryData, and all of them share the application's
 * DataListProvider. A reload stops any running loaders, clears both sources and starts worker
 * threads that fetch one page at a time. Each page is posted to the main thread, where an update
 * runnable appends it, reveals the list and decides whether loading goes on. Checked state is
 * stored per item as "1" or "0" in the provider, and every tap, long-press action and list getter
 * reads or changes that state for the source picked by deviceID. The host screen in
 * MusicUtil.musicMain chooses the device and calls the public methods here.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.ArtistItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.filemanager.DeleteAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * NEW_PLAYLIST, used as the request code for the new-playlist screen, is not declared in this
 * class, so it comes from the implemented MusicUtil.Defs.
 */
public class MusicSongsActivity extends Activity implements MusicUtil.Defs {
	private static final String TAG = MusicSongsActivity.class.getSimpleName();
	private Context mContext = this;
	private DataListProvider mDataListProvider = null;
	/**
	 * Query holders passed both to the adapters and to every DataListProvider call, with source
	 * type 0 or 1; positions from the ListViews index into these.
	 */
	private ProviderQueryData<MusicItem> mNimbusQuery = new ProviderQueryData<MusicItem>();
	private ProviderQueryData<MusicItem> mMobileQuery = new ProviderQueryData<MusicItem>();

	private LocalyticsSession localyticsSession;

	private RelativeLayout nimbus_rlayout;
	private RelativeLayout mobile_rlayout;
	private TextView nimbusTxtEmpty;
	private TextView mobileTxtEmpty;
	private ListView nimbusListView;
	private ListView mobileListView;
	private MusicSongsAdapter nimbusAdapter;
	private MusicSongsAdapter mobileAdapter;
	private TextView tvLongPressOption1;
	private TextView tvLongPressOption2;
	private TextView tvLongPressOption3;
	private TextView tvLongPressOption4;
	private TextView tvLongPressOption5;
	private ListView lvAddToPlayListMenu;
	private TextView tvAddToPlayListCancel;
	private int cActionPosition;

	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();

	/**
	 * Every action, selection and list getter branches on this value, so it must match the tab the
	 * host is showing; setList and changeList keep it in step.
	 */
	private int deviceID; // 0=Nimbus, 1=Mobile
	/**
	 * True from the start of a fetch until the first page is appended; while it is set, showList
	 * keeps that ListView hidden and the host's progress dialog up.
	 */
	private boolean isGetNimbusList;
	private boolean isGetMobileList;
	/**
	 * Cleared by stopBackgroundLoading or by a fetch error; when false, the next page delivered
	 * stops the loader instead of letting it continue.
	 */
	private boolean isLoadingNimbusList=false;
	private boolean isLoadingMobileList=false;

	/**
	 * These Handlers are built during field initialisation on the main thread, so runnables that
	 * the worker threads post to them run on the UI thread and may touch views.
	 */
	private Handler handler_Nimbus_UpdateList = new Handler();
	private Handler handler_Mobile_UpdateList = new Handler();
	private Handler handler_DeleteStart = new Handler();

	/**
	 * Null means no loader is active; isRunning*Thread and the identity checks inside posted
	 * runnables both depend on stop*Thread setting these back to null.
	 */
	private NimbusThread nimbusThread=null;
	private MobileThread mobileThread=null;

	/**
	 * Index of the next page to request; the worker increments it after each fetch, so after the
	 * first page arrives it holds 1.
	 */
	private int nowNimbusPage=0;
	private int nowMobilePage=0;

	/**
	 * The most recent page handed from a worker to the UI thread, replaced on each post before the
	 * update runnable reads it.
	 */
	private ArrayList<MusicItem> nimbusPartialList = new ArrayList<MusicItem>();
	private ArrayList<MusicItem> mobilePartialList = new ArrayList<MusicItem>();
	
	/**
	 * Running count of checked items in the current source, pushed to MusicUtil whenever it
	 * changes.
	 */
	private int uploadSelectCount=0;

	/**
	 * Runs on the UI thread once per fetched remote page. It does nothing if the loader was
	 * already stopped, so a late page cannot be added after a reset.
	 */
	private Runnable updateNimbusList = new Runnable() {

		@Override
		public void run() {
			if(isRunningNimbusThread()){
				// findView leaves this text blank while connected so nothing reads as empty during
				// the first load; the first page sets the real empty message.
				if(nimbusTxtEmpty.getText().equals(""))
					nimbusTxtEmpty.setText(getString(R.string.public_empty));
				nimbusAdapter.appendList(nimbusPartialList);
				nimbusAdapter.notifyDataSetChanged();
				if (isGetNimbusList)
					isGetNimbusList = false;
				// The remote list is only revealed when the remote tab is the active one;
				// otherwise the page is just stored in the adapter.
				if (deviceID == 0)
					showList();

				// Loading goes on only while the flag is set, the page was full and the page limit
				// is not reached. A page shorter than PAGE_COUNT marks the end of the list. For
				// example, if PAGE_COUNT were 50 and the third page held 12 items, the loader
				// stops there.
				if(isLoadingNimbusList &&
						nimbusPartialList.size()>=NimbusConstants.PAGE_COUNT &&
						nowNimbusPage<NimbusConstants.LIMIT_PAGE){

				}else{
					stopNimbusThread();
				}
			}

		}
	};

	private Runnable updateMobileList = new Runnable() {

		@Override
		public void run() {
			if(isRunningMobileThread()){
				if(mobileTxtEmpty.getText().equals(""))
					mobileTxtEmpty.setText(getString(R.string.public_empty));
				mobileAdapter.appendList(mobilePartialList);
				mobileAdapter.notifyDataSetChanged();

				if (isGetMobileList)
					isGetMobileList = false;
				// The phone list is shown when the phone tab is active, or when the remote tab is
				// active but no remote device is connected.
				if ((deviceID == 0 && !NimbusAPI.mNimbusConnectFlag)
						|| deviceID == 1)
					showList();

				// Same continue rule as the remote list: a short page, a cleared flag or reaching
				// LIMIT_PAGE stops the phone loader.
				if(isLoadingMobileList &&
						mobilePartialList.size()>=NimbusConstants.PAGE_COUNT &&
						nowMobilePage<NimbusConstants.LIMIT_PAGE){
				}else{
					stopMobileThread();
				}

			}

		}
	};

	/**
	 * changeList sets deviceID right after starting the disappear animation, so by the time it
	 * ends, showList reveals the newly chosen list.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			showList();
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {

		}
	};

	private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// While either upload popup is showing, a tap toggles the item's check mark instead of
			// playing it.
			if (MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()
				 || MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) {
				MusicItem data;
				if (deviceID == 0) {
					data = mDataListProvider.GetMusicData(mNimbusQuery,
							0, position);
					// Toggle example: an item at "1" becomes "0" and the count drops by one; an
					// item at "0" becomes "1" and the count rises by one.
					if (data.getCheck().equals("1")) {
						mDataListProvider.SetMusicCheckValue(mNimbusQuery,
								0, position, "0");
						uploadSelectCount--;
					} else {
						mDataListProvider.SetMusicCheckValue(mNimbusQuery,
								0, position, "1");

						uploadSelectCount++;
					}
					nimbusAdapter.notifyDataSetChanged();
				} else {
					data = mDataListProvider.GetMusicData(mMobileQuery,
							1, position);
					if (data.getCheck().equals("1")) {
						mDataListProvider.SetMusicCheckValue(mMobileQuery,
								1, position, "0");
						uploadSelectCount--;
					} else {
						mDataListProvider.SetMusicCheckValue(mMobileQuery,
								1, position, "1");
						uploadSelectCount++;
					}
					mobileAdapter.notifyDataSetChanged();
				}
				// The host's selection counter is refreshed after every toggle so it matches
				// uploadSelectCount.
				MusicUtil.setUploadSelectCount(uploadSelectCount);
			} else {
				// In MSC mode, remote songs cannot be played, so a toast is shown instead of
				// opening the player.
				if (deviceID == 0 && NimbusAPI.isMSCMode()) {
					DialogAlert.showMSCToast();
				} else {
					gotoPlayScreenDB(mContext, true, position);

				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener longClick_handler = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Long presses are ignored in upload mode and while a swipe is in progress. Returning
			// true consumes the event in every case, so no click follows.
			if ((MusicUtil.popupWindowUploadTop == null || !MusicUtil.popupWindowUploadTop.isShowing())
					&& (MusicUtil.popupWindowUploadBottom == null || !MusicUtil
					.popupWindowUploadBottom.isShowing())
					&& !MusicUtil.bIsSwipe) {
				// The chosen row is remembered for the menu actions, the delete dialog and the
				// playlist result, which all run later.
				cActionPosition = position;
				showOptionMenuLongPress();
			}
			return true;
		}
	};

	private View.OnClickListener onClick_Handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvPlayListCancel:
				// The cancel view only exists after createDialog_AddToPlaylist has run;
				// removeDialog discards the dialog so the next showDialog rebuilds it with a fresh
				// playlist list.
				tvAddToPlayListCancel.setBackgroundColor(MusicSongsActivity.this.getResources().getColor(R.color.sandisk_style));
				removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
				break;
			case R.id.tvLongPressOption1:
				tvLongPressOption1.setBackgroundColor(0xFF227091);
				MusicUtil.closeAllPopupMenu();
				if (deviceID == 0) {
					if (NimbusAPI.isMSCMode()) {
						DialogAlert.showMSCToast();
						break;
					}
				}
				// Play: builds a one-song list from the remembered row and opens the player at its
				// first entry.
				ArrayList<MusicItem> playList = new ArrayList<MusicItem>();
				playList = getMusicListForAction(cActionPosition);
				
				localyticsSession.tagScreen("Individual Song");
				MusicUtil.gotoPlayScreen(mContext, true, 0, playList);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

				break;

			case R.id.tvLongPressOption2:
				tvLongPressOption2.setBackgroundColor(0xFF227091);
				MusicUtil.closeAllPopupMenu();
				showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
				break;

			case R.id.tvLongPressOption3:
				tvLongPressOption3.setBackgroundColor(0xFF227091);
				MusicUtil.closeAllPopupMenu();
				//goto more artist
				Intent moreArtistIntent = new Intent(mContext,
						MusicMoreByArtistActivity.class);
				// The ArtistItem is built from the chosen song's location and artist, so the
				// artist screen opens on the matching source.
				if (deviceID == 0) {
					MusicItem temp = mDataListProvider.GetMusicData(
							mNimbusQuery, 0,
							cActionPosition);
					ArtistItem data = new ArtistItem("0",
							temp.getLocation(), temp.getArtist(), 0);
					moreArtistIntent.putExtra("ARTIST_ITEM", data);
				} else { // mobile
					MusicItem temp = mDataListProvider.GetMusicData(
							mMobileQuery, 1,
							cActionPosition);
					ArtistItem data = new ArtistItem("0",
							temp.getLocation(), temp.getArtist(), 0);
					moreArtistIntent.putExtra("ARTIST_ITEM", data);
				}
				startActivity(moreArtistIntent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

				break;

			case R.id.tvLongPressOption4:
				tvLongPressOption4.setBackgroundColor(0xFF227091);
				MusicUtil.closeAllPopupMenu();
				// Upload: checks only this row and hands over to the host's upload menu.
				uploadItem(cActionPosition);
				break;

			case R.id.tvLongPressOption5:
				tvLongPressOption5.setBackgroundColor(0xFF227091);
				MusicUtil.closeAllPopupMenu();
				// Delete: checks the row first, then asks for confirmation.
				showDeleteDialog();
				break;
			}

		}

	};

	private AdapterView.OnItemClickListener optionListClick_handler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row 0 is the "new playlist" entry that createDialog_AddToPlaylist adds first; every
			// other row maps to the playlist name at the same index.
			if (position == 0) {
				// This flag makes onResume skip its list reload on return from CreatePlaylist, so
				// the row in cActionPosition still refers to the same song when onActivityResult
				// runs.
				MusicUtil.IsAddToNewPlaylist = true;
				Intent intent = new Intent(mContext, CreatePlaylist.class);
				startActivityForResult(intent, NEW_PLAYLIST);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);

			} else {
				String playlist = OptionMenuPlaylist.get(position);

				ArrayList<MusicItem> playList = new ArrayList<MusicItem>();
				playList = getMusicListForAction(cActionPosition);
				
				for (int i = 0; i < playList.size(); i++)
					MusicUtil.addToPlaylist(mContext, playlist,
							playList.get(i));
			}
			// The dialog is removed rather than dismissed so that its playlist list is read again
			// the next time it is opened.
			removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST);
		}
	};

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtCancel:
				// Cancel clears every check, including the one showDeleteDialog set on the chosen
				// row.
				txtCancel.setBackgroundColor(0xFF227091);
				unselectAllItems();
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			case R.id.txtOK:
				// Confirming deletes the remembered row; deleteItem does its work on its own
				// thread, so the dialog closes at once.
				deleteItem(cActionPosition);
				txtOK.setBackgroundColor(0xFF227091);
				removeDialog(FileManager.DIALOG_DELETE);
				break;
			}
		}
	};

	private TextView txtCancel;
	private TextView txtOK;

	/**
	 * Posted from the delete thread to a Handler bound to the main thread. It starts a
	 * DeleteAsyncTask on the host with the list from FileManager.getDeleteList(). From API 11, the
	 * task is put on the thread pool executor so it runs in parallel with other AsyncTasks; older
	 * versions use plain execute.
	 */
	private Runnable deleteStart = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			DeleteAsyncTask mDeleteTask = new DeleteAsyncTask(MusicUtil.musicMain,
					FileManager.getDeleteList());
			if (Build.VERSION.SDK_INT < 11) {
				mDeleteTask.execute(new Void[0]);
			} else {
				mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[0]);
			}
		}

	};


	/**
	 * Starts a loader only if none is registered, so repeated calls do not create a second remote
	 * loader.
	 */
	private void startNimbusThread() {
		if (nimbusThread==null) {
			nimbusThread = new NimbusThread();
			try{
				nimbusThread.start();
			} catch(Throwable ex){
				Log.e(TAG, "startNimbusThread:"+ex.toString());
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}

	}
	/**
	 * Sets the stop flag, interrupts any sleep and clears the field. Clearing the field makes
	 * already-posted page runnables see a different thread and drop their page.
	 */
	private void stopNimbusThread(){
		if (nimbusThread!=null) {
			try{
				nimbusThread.setStop(true);
				nimbusThread.interrupt();
				nimbusThread=null;
			} catch(Throwable ex){
				Log.e(TAG, "stopNimbusThread:"+ex.toString());
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	}

	/**
	 * A null field is the only test for whether the remote loader is treated as running.
	 */
	public synchronized boolean isRunningNimbusThread() {
		return (nimbusThread!=null);
	}

	private void startMobileThread() {
		if (mobileThread==null) {
			mobileThread = new MobileThread();
			try{
				mobileThread.start();
			} catch(Throwable ex){
				Log.e(TAG, "startMobileThread:"+ex.toString());
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}

	}
	/**
	 * Same stop sequence as for the remote loader: flag, interrupt, then clear the field.
	 */
	private void stopMobileThread(){
		if (mobileThread!=null) {
			try{
				mobileThread.setStop(true);
				mobileThread.interrupt();
				mobileThread=null;
			} catch(Throwable ex){
				Log.e(TAG, "stopMobileThread:"+ex.toString());
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	}

	public synchronized boolean isRunningMobileThread() {
		return (mobileThread!=null);
	}


	// ###################################################################################
	// 1. Managed Query: UI List 顯示 , ListView 綁定資料來源
	// 2. UI List 顯示 , 執行 Multithread 下載資料同時顯示 list item
	//
	// ###################################################################################
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataListProvider = ((GlobalVariable) getApplicationContext()).mDataProvider;
		setContentView(R.layout.music_song_list);

		findView();

		// The adapters are null on a new instance. Each one is bound to its own query holder and
		// source type (0 remote, 1 phone) before any loading starts.
		if (nimbusAdapter == null) {
			if (mNimbusQuery == null) {
				mNimbusQuery = new ProviderQueryData<MusicItem>();
			} else {
				mNimbusQuery.Clear();
			}
			nimbusAdapter = new MusicSongsAdapter(mContext, mNimbusQuery,
					0);
			nimbusListView.setAdapter(nimbusAdapter);
		}

		if (mobileAdapter == null) {
			if (mMobileQuery == null) {
				mMobileQuery = new ProviderQueryData<MusicItem>();
			} else {
				mMobileQuery.Clear();
			}
			mobileAdapter = new MusicSongsAdapter(mContext, mMobileQuery,
					1);
			mobileListView.setAdapter(mobileAdapter);
		}

		// deviceID is read from the host before the listeners are attached, because the click
		// handlers branch on it.
		getDeviceID();
		setListener();

		// Analytics session: it is opened here and again in onResume, closed in onPause, and
		// uploaded at each step.
		localyticsSession = new LocalyticsSession(getApplicationContext()); // Context used to access device resources
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.tagScreen("MusicSongsActivity");
		// The customer id is set only while a remote device is connected.
		if(NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A return from CreatePlaylist only clears the flag. Every other resume resets the segment
		// text and reloads both lists through setList.
		if (MusicUtil.IsAddToNewPlaylist){
			MusicUtil.IsAddToNewPlaylist = false;
		} else {
			MusicUtil.setSegmentText(true);
			setList();
		}

		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session

		localyticsSession.upload(); // upload any data		
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Loaders are stopped when the screen leaves the foreground; onResume restarts them
		// through setList.
		stopBackgroundLoading();

		localyticsSession.close(LocalyticsConstants.getCustomDimension()); // close the session
		localyticsSession.upload(); // upload any data
	}

	public void stopBackgroundLoading() {

		isLoadingNimbusList = false;
		isLoadingMobileList = false;

		if (nimbusThread!=null)
			stopNimbusThread();
		if (mobileThread!=null)
			stopMobileThread();
	}

	@Override
	public void onBackPressed() {
		// Back first closes any open popup and leaves upload mode. Only when nothing is open does
		// it finish the screen and clear Flag_in_out.
		if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing())
				|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())
				|| (MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing())
				|| (MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())) {
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
		} else {
			finish();
			MusicUtil.Flag_in_out=false;
		}
	}



	private void findView() {
		nimbus_rlayout = (RelativeLayout) findViewById(R.id.nimbus_rlayout);
		mobile_rlayout = (RelativeLayout) findViewById(R.id.mobile_rlayout);
		nimbusTxtEmpty = (TextView) findViewById(R.id.nimbus_txtEmpty);
		mobileTxtEmpty = (TextView) findViewById(R.id.mobile_txtEmpty);
		nimbusListView = (ListView) findViewById(R.id.nimbus_list);
		mobileListView = (ListView) findViewById(R.id.mobile_list);

		// Both containers start hidden; showList reveals the one that matches deviceID.
		nimbus_rlayout.setVisibility(View.INVISIBLE);
		mobile_rlayout.setVisibility(View.INVISIBLE);
		// While connected, the remote empty text starts blank and centred, and the first page sets
		// it. When not connected, it shows the not-found message aligned to the left.
		if (NimbusAPI.mNimbusConnectFlag) {
			nimbusTxtEmpty.setText("");
			nimbusTxtEmpty.setGravity(Gravity.CENTER);
		} else {
			nimbusTxtEmpty
					.setText(getString(R.string.public_scotti_is_not_found));
			nimbusTxtEmpty.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		nimbusListView.setEmptyView(nimbusTxtEmpty);
		mobileTxtEmpty.setText("");
		mobileListView.setEmptyView(mobileTxtEmpty);
	}

	private void getDeviceID() {
		deviceID = MusicUtil.musicMain.getDeviceId();

	}

	private void setListener() {
		nimbusListView.setOnItemClickListener(listClick_handler);
		mobileListView.setOnItemClickListener(listClick_handler);
		nimbusListView.setOnItemLongClickListener(longClick_handler);
		mobileListView.setOnItemLongClickListener(longClick_handler);
	}

	/**
	 * Syncs deviceID with the host's current choice, shows progress and reloads. The progress
	 * dialog is closed later by showList once a page has arrived.
	 */
	public void setList() {
		if (deviceID != MusicUtil.musicMain.getDeviceId())
			deviceID = MusicUtil.musicMain.getDeviceId();
		
		MusicUtil.musicMain.showProgressDialog();
		refreshList();
	}

	/**
	 * Order matters: the page index, adapter, provider data for source 0 and query holder are all
	 * reset before the thread starts, so the first page is appended to an empty list.
	 */
	private void getNimbusList() {
		nimbusListView.setVisibility(View.INVISIBLE);
		isGetNimbusList = true;
		isLoadingNimbusList = true;
		
		nowNimbusPage=0;
		nimbusAdapter.ClearData();
		mDataListProvider.CleanAllMusicData(0);

		if (mNimbusQuery == null) {
			mNimbusQuery = new ProviderQueryData<MusicItem>();
		} else {
			mNimbusQuery.Clear();
		}
		
		startNimbusThread();
	}

	/**
	 * Same reset-then-start sequence as getNimbusList, for source 1.
	 */
	private void getMobileList() {
		mobileListView.setVisibility(View.INVISIBLE);
		isGetMobileList = true;
		isLoadingMobileList = true;

		nowMobilePage=0;
		mobileAdapter.ClearData();
		mDataListProvider.CleanAllMusicData(1);
		if (mMobileQuery == null) {
			mMobileQuery = new ProviderQueryData<MusicItem>();
		} else {
			mMobileQuery.Clear();
		}
		
		startMobileThread();
	}

	/**
	 * Shows the container for the active source and hides the other. While that source is still
	 * waiting for its first page, its list stays hidden behind the progress dialog; otherwise the
	 * dialog closes and the list appears.
	 */
	public void showList() {
		if (deviceID == 0) {
			nimbus_rlayout.setVisibility(View.VISIBLE);
			mobile_rlayout.setVisibility(View.INVISIBLE);
			if (isGetNimbusList) {
				nimbusListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			} else {
				MusicUtil.musicMain.closeProgressDialog();
				nimbusListView.setVisibility(View.VISIBLE);
			}
		} else {
			nimbus_rlayout.setVisibility(View.INVISIBLE);
			mobile_rlayout.setVisibility(View.VISIBLE);
			if (isGetMobileList) {
				mobileListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			} else {
				MusicUtil.musicMain.closeProgressDialog();
				mobileListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Does nothing if the requested source is already active. Otherwise it fades out the current
	 * list and tags the screen being left; the listener then shows the new list.
	 */
	public void changeList(int index) {
		if (index != deviceID) {
			Animation disappear = AnimationUtils.loadAnimation(this,
					R.anim.disappear);

			disappear.setAnimationListener(animationListener);
			if (deviceID == 0) {

				localyticsSession.tagScreen("Music - Songs (Remote)");

				nimbusListView.startAnimation(disappear);
			} else {

				localyticsSession.tagScreen("Music - Songs (Local)");


				mobileListView.startAnimation(disappear);
			}
			deviceID = index;
		}
	}

	/**
	 * Broadcasts the stop-audio command with action "SetCMD" so any current playback stops before
	 * the player opens on a new list.
	 */
	private void sendServiceStopAudio() {
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_STOP_AUDIO);
		intent.putExtra("audioStopFlag", true);
		intent.setAction("SetCMD");
		sendBroadcast(intent);
	}

	/**
	 * The menu is inflated again on every long press and the option fields are reassigned, so
	 * onClick_Handler always colours the views of the popup currently shown.
	 */
	public void showOptionMenuLongPress() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.music_option_menu_long_press_s1, null);
		tvLongPressOption1 = (TextView) view
				.findViewById(R.id.tvLongPressOption1);
		tvLongPressOption2 = (TextView) view
				.findViewById(R.id.tvLongPressOption2);
		tvLongPressOption3 = (TextView) view
				.findViewById(R.id.tvLongPressOption3);
		tvLongPressOption4 = (TextView) view
				.findViewById(R.id.tvLongPressOption4);
		tvLongPressOption5 = (TextView) view
				.findViewById(R.id.tvLongPressOption5);
		tvLongPressOption1.setOnClickListener(onClick_Handler);
		tvLongPressOption2.setOnClickListener(onClick_Handler);
		tvLongPressOption3.setOnClickListener(onClick_Handler);
		tvLongPressOption4.setOnClickListener(onClick_Handler);
		tvLongPressOption5.setOnClickListener(onClick_Handler);
		// The view is measured before the popup is created so that WRAP_CONTENT has a size to work
		// from.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		MusicUtil.pwOptionMenuLongPress = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		MusicUtil.pwOptionMenuLongPress.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Clears all checks first so that only the pressed row is marked for upload, then lets the
	 * host show its upload menu.
	 */
	public void uploadItem(int cPosition) {
		unselectAllItems();
		if (deviceID == 0) {
			mDataListProvider.SetMusicCheckValue(mNimbusQuery,
					0, cPosition, "1");
		} else {
			mDataListProvider.SetMusicCheckValue(mMobileQuery,
					1, cPosition, "1");
		}
		MusicUtil.musicMain.showUploadMenu();
	}

	/**
	 * The row is checked before the host is asked whether anything is selected, so the
	 * confirmation dialog appears only when at least one item is checked.
	 */
	private void showDeleteDialog() {
		if (deviceID == 0)
			mDataListProvider.SetMusicCheckValue(mNimbusQuery,
					0, cActionPosition, "1");
		else
			mDataListProvider.SetMusicCheckValue(mMobileQuery,
					1, cActionPosition, "1");
		if (!MusicUtil.musicMain.checkUnselect())
			showDialog(FileManager.DIALOG_DELETE);
		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Managed dialogs: the Activity calls this on the first showDialog for an id. removeDialog
	 * makes the next call build a new dialog.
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
		Dialog dialogPlaylist;
		View addToPlayListView;
		
		localyticsSession.tagScreen("Add Playlist Prompt");


		// Index 0 is always the new-playlist entry, which keeps positions in
		// optionListClick_handler aligned with playlist names.
		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add(getString(R.string.music_option_item_new_playlist));
		Cursor mPlaylistCursor = MusicUtil.getPlaylistList(mContext);
		// With an empty cursor, moveToFirst leaves it after the last row, the loop is skipped, and
		// the menu holds only the new-playlist entry.
		mPlaylistCursor.moveToFirst();
		String playlist;
		while (!mPlaylistCursor.isAfterLast()) {
			playlist = mPlaylistCursor.getString(mPlaylistCursor
					.getColumnIndexOrThrow("Playlist"));
			OptionMenuPlaylist.add(playlist);
			mPlaylistCursor.moveToNext();
		}
		mPlaylistCursor.close();

		addToPlayListView = LayoutInflater.from(mContext).inflate(
				R.layout.music_option_menu_add_to_playlist, null);
		lvAddToPlayListMenu = (ListView) addToPlayListView.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext,OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);
		
		tvAddToPlayListCancel =(TextView)addToPlayListView.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);
		
		dialogPlaylist = new Dialog(mContext, R.style.dialog);
		dialogPlaylist.setContentView(addToPlayListView);
		dialogPlaylist.setCanceledOnTouchOutside(true);

		return dialogPlaylist;
	}

	/**
	 * Only a successful return from CreatePlaylist is acted on. The song comes from
	 * cActionPosition, which was saved before that screen was launched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case NEW_PLAYLIST:
			if (resultCode == RESULT_OK) {
				String playlist = intent.getExtras().getString(
						"MUSIC_NEW_PLAYLIST");

				ArrayList<MusicItem> playList = new ArrayList<MusicItem>();
				playList = getMusicListForAction(cActionPosition);

				// A null playlist name adds nothing.
				if (playlist != null) {
					for (int i = 0; i < playList.size(); i++)
						MusicUtil.addToPlaylist(mContext, playlist,
								playList.get(i));
				}
			}
			break;
		}
	}

	/**
	 * Always returns a one-item list holding the song at the given position in the current source.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int cPosition) {
		ArrayList<MusicItem> playList = new ArrayList<MusicItem>();
		if (deviceID == 0) {
			MusicItem temp = mDataListProvider.GetMusicData(mNimbusQuery,
					0, cPosition);
			playList.add(temp);
		} else {
			MusicItem temp = mDataListProvider.GetMusicData(mMobileQuery,
					1, cPosition);
			playList.add(temp);
		}
		return playList;
	}

	private Dialog createDialog_Delete() {
		Dialog dialogDelete;
		localyticsSession.tagScreen("Delete Prompt");
		dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);

		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);
		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	/**
	 * Builds the delete list on a separate thread. An item whose location is "0" or "1" is marked
	 * as remote. After FileManager.Delete, the delete task is posted to the main-thread handler;
	 * any pending post is removed first, so only one remains queued.
	 */
	public void deleteItem(final int cPosition) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				ArrayList<MusicItem> playList = new ArrayList<MusicItem>();

				boolean isDIR = false;

				playList = getMusicListForAction(cPosition);

				for (int i = 0; i < playList.size(); i++) {

					boolean isNimbus = false;
					String path = playList.get(i).getPath();
					if (playList.get(i).getLocation().equals("0")
							|| playList.get(i).getLocation()
									.equals("1")) {

						isNimbus = true;
					}
					deleteList.add(new CopyItem(isDIR, isNimbus, path));

				}

				FileManager.Delete(mContext, deleteList, NimbusConstants.DELETE_TYPE_FILE,
						0);

				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		});
		thread.start();

	}

	/**
	 * Stops both loaders, then restarts them: the remote list only while connected, the phone list
	 * always.
	 */
	public void refreshList() {
		stopBackgroundLoading();
		if (NimbusAPI.mNimbusConnectFlag)
			getNimbusList();
		getMobileList();
	}

	/**
	 * Changes upload mode only on the active source's adapter. On entering upload mode, the
	 * selection count is rebuilt from the provider.
	 */
	public void setIsUpload(boolean isUpload) {
		if (deviceID == 0) {
			nimbusAdapter.isUpload = isUpload;
			nimbusAdapter.notifyDataSetChanged();
		} else {
			mobileAdapter.isUpload = isUpload;
			mobileAdapter.notifyDataSetChanged();
		}
		if (isUpload)
			checkUploadSelectCount();
	}

	/**
	 * Zeroes the host counter first, then sets it to the provider's count of items checked "1" in
	 * the current source.
	 */
	public void checkUploadSelectCount() {
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(0);
		if (deviceID == 0) {
			uploadSelectCount = mDataListProvider.GetMusicCheckedItemTotalCount(
					0, "1");
		} else {
			uploadSelectCount = mDataListProvider.GetMusicCheckedItemTotalCount(
					1, "1");
		}
		MusicUtil.setUploadSelectCount(uploadSelectCount);
		
	}

	/**
	 * Acts as a select-all toggle: if nothing is checked, everything is checked; if anything is
	 * checked, everything is cleared.
	 */
	public void checkSelectItems() {
		if (checkUnselect())
			selectAllItems();
		else
			unselectAllItems();

		if (deviceID == 0)
			nimbusAdapter.notifyDataSetChanged();
		else
			mobileAdapter.notifyDataSetChanged();
	}

	/**
	 * After marking every item, the count is read back from the provider rather than computed
	 * here.
	 */
	public void selectAllItems() {
		if (deviceID == 0) {
			mDataListProvider.SetAllMusicCheckValue(mNimbusQuery,
					0, "1");
			uploadSelectCount = mDataListProvider
					.GetMusicCheckedItemTotalCount(0,
							"1");
		} else {
			mDataListProvider.SetAllMusicCheckValue(mMobileQuery,
					1, "1");
			uploadSelectCount = mDataListProvider
					.GetMusicCheckedItemTotalCount(1,
							"1");
		}
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Clears every check in the current source and resets the count to zero.
	 */
	public void unselectAllItems() {
		if (deviceID == 0) {
			mDataListProvider.SetAllMusicCheckValue(mNimbusQuery,
					0, "0");
		} else {
			mDataListProvider.SetAllMusicCheckValue(mMobileQuery,
					1, "0");
		}
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * True only when the provider reports zero items checked "1" in the current source.
	 */
	public boolean checkUnselect() {
		boolean isUnselectAll = true;
		int selectCount = 0;
		if (deviceID == 0) {
			selectCount = mDataListProvider.GetMusicCheckedItemTotalCount(
					0, "1");

		} else {

			selectCount = mDataListProvider.GetMusicCheckedItemTotalCount(
					1, "1");

		}
		if (selectCount != 0) {
			isUnselectAll = false;
		}
		return isUnselectAll;
	}

	/**
	 * Converts the checked items of the current source into file CopyItems. The remote flag
	 * follows the source, and the provider's list is cleared once the paths have been copied.
	 */
	public ArrayList<CopyItem> addToList() {
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		ArrayList<MusicItem> list;
		boolean isDIR;
		boolean isNimbus;
		if (deviceID == 0) {
			isDIR = false;
			isNimbus = true;
			list = mDataListProvider.GetAllMusicCheckedData(mNimbusQuery,
					0, "1");
		} else {
			isDIR = false;
			isNimbus = false;
			list = mDataListProvider.GetAllMusicCheckedData(mMobileQuery,
					1, "1");
		}
		for (MusicItem musicItem : list) {
			copyList.add(new CopyItem(isDIR, isNimbus, musicItem.getPath()));
		}
		list.clear();
		return copyList;
	}

	/**
	 * Returns URIs only for the phone source; for the remote source the list is empty. Each
	 * checked path is expanded through the recursive helper below.
	 */
	public ArrayList<Uri> getSelectUri() {
		ArrayList<MusicItem> list;
		ArrayList<Uri> uris = new ArrayList<Uri>();

		if (deviceID == 1) {

			list = mDataListProvider.GetAllMusicCheckedData(mMobileQuery,
					1, "1");

			for (MusicItem musicItem : list) {
				File file = new File(musicItem.getPath());
				uris.addAll(getSelectUri(file));
			}
			list.clear();
		}
		return uris;
	}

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
	 * Only the remote source has anything to download; on the phone tab the result is empty.
	 */
	public ArrayList<CopyItem> getDownloadList() {
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		boolean isNimbus;
		boolean isDIR;
		ArrayList<MusicItem> checkedList;
		if (deviceID == 0) {
			isDIR = false;
			isNimbus = true;
			checkedList = mDataListProvider.GetAllMusicCheckedData(
					mNimbusQuery, 0, "1");
			for (MusicItem musicItem : checkedList) {
				downloadList.add(new CopyItem(isDIR, isNimbus, musicItem
						.getPath()));
			}
			checkedList.clear();
		}
		return downloadList;
	}

	/**
	 * Same conversion as addToList: checked items of the active source become file CopyItems, with
	 * the remote flag following deviceID.
	 */
	public ArrayList<CopyItem> getCopyList() {
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		ArrayList<MusicItem> list;
		boolean isDIR;
		boolean isNimbus;
		if (deviceID == 0) {
			isDIR = false;
			isNimbus = true;
			list = mDataListProvider.GetAllMusicCheckedData(mNimbusQuery,
					0, "1");
		} else {
			isDIR = false;
			isNimbus = false;
			list = mDataListProvider.GetAllMusicCheckedData(mMobileQuery,
					1, "1");
		}
		for (MusicItem musicItem : list) {
			copyList.add(new CopyItem(isDIR, isNimbus, musicItem.getPath()));
		}
		list.clear();
		return copyList;
	}

	/**
	 * Builds the checked-item list used for deletion, in the same way as getCopyList.
	 */
	public ArrayList<CopyItem> getDeleteList() {
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		ArrayList<MusicItem> list;
		boolean isDIR;
		boolean isNimbus;
		if (deviceID == 0) {
			isDIR = false;
			isNimbus = true;
			list = mDataListProvider.GetAllMusicCheckedData(mNimbusQuery,
					0, "1");
		} else {
			isDIR = false;
			isNimbus = false;
			list = mDataListProvider.GetAllMusicCheckedData(mMobileQuery,
					1, "1");
		}
		for (MusicItem musicItem : list) {
			deleteList.add(new CopyItem(isDIR, isNimbus, musicItem.getPath()));
		}
		list.clear();
		return deleteList;
	}

	/**
	 * Reports only the remote loading flag; the phone loader's state is not included.
	 */
	public boolean checkLoadingStatus() {
		return isLoadingNimbusList;
	}

	public ProviderQueryData<MusicItem> GetMusicQueryData() {
		ProviderQueryData<MusicItem> data;
		if (deviceID == 0) {
			data = mNimbusQuery;
		} else {
			data = mMobileQuery;
		}
		return data;
	}

	/**
	 * Maps deviceID to a source type: 0 stays 0, and any other value gives 1.
	 */
	public int GetMusicQueryDataType() {
		int type;
		if (deviceID == 0) {
			type = 0;
		} else {
			type = 1;
		}
		return type;

	}

	/**
	 * Passes null as the check value instead of "1", then copies whatever the provider returns
	 * before clearing that list.
	 */
	public ArrayList<MusicItem> getAllSong() {

		ArrayList<MusicItem> songs = new ArrayList<MusicItem>();
		ArrayList<MusicItem> allList;

		if (deviceID == 0) {
			allList = mDataListProvider.GetAllMusicCheckedData(mNimbusQuery,
					0, null);
		} else {
			allList = mDataListProvider.GetAllMusicCheckedData(mMobileQuery,
					1, null);
		}
		songs.addAll(allList);
		allList.clear();

		return songs;
	}

	/**
	 * Stops current audio, copies the active source's list into the player, then opens the player
	 * at the tapped position.
	 */
	public void gotoPlayScreenDB(Context context, boolean isNewPlayer,
			int position) {
		localyticsSession.tagScreen("Individual Song");
		sendServiceStopAudio();
		if (deviceID == 0) {
			mDataListProvider.CloneListToMusicPlayer(0);
		} else {
			mDataListProvider.CloneListToMusicPlayer(1);
		}
		MusicUtil.gotoPlayScreenDB(mContext, true, position);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	/**
	 * Remote page loader. Each pass fetches one page, posts it to the UI thread and sleeps one
	 * second. An interrupt ends the loop; any other failure posts a reset and ends it.
	 */
	private class NimbusThread extends Thread {
        volatile boolean stop = false;
        
        public Boolean getStop() {
            return stop;
       }   
       
        public void setStop(Boolean stop) {
            this.stop = stop;
       }


		@Override
		public void run() {
    		while(!stop) {
    			try {
					Log.d(TAG, "NimbusThread run");
					// Blocking fetch of page nowNimbusPage, done on this worker thread and not on
					// the UI thread.
					final ArrayList<MusicItem> page = NimbusAPI.getMusicSongsPageList(mContext, nowNimbusPage);
					// Stop is checked again because the fetch may have taken long enough for the
					// loader to be cancelled meanwhile.
					if(!stop) {
						nowNimbusPage++;
						handler_Nimbus_UpdateList.post(new Runnable() {
							@Override
							public void run() {
								// A page from a loader that has since been stopped or replaced,
								// for example by refreshList, is dropped here.
								if (nimbusThread != NimbusThread.this)
									return;
								nimbusPartialList = page;
								updateNimbusList.run();
							}
						});
					}

            		// put a bit of sleep
            		sleep(1000);                    		

            	} catch (InterruptedException e) {
            		// stopNimbusThread interrupts the sleep, and that ends the loop.
            		Log.d(TAG, "NimbusThread.run: normal exit loop");
            		break;
            	} catch(Throwable ex){
    				// On any other failure, loading is marked finished, the loader is cleared and
    				// the list is shown, so the progress dialog closes instead of staying up.
    				Log.e(TAG, "NimbusThread.run:"+ex.toString());
    				if(!stop) {
    					handler_Nimbus_UpdateList.post(new Runnable() {
    						@Override
    						public void run() {
    							if (nimbusThread != NimbusThread.this)
    								return;
    							isGetNimbusList = false;
    							isLoadingNimbusList = false;
    							stopNimbusThread();
    							if (deviceID == 0)
    								showList();
    						}
    					});
    				}
    				break;
            	}

            }
			Log.d(TAG, "NimbusThread.run stop");
		}
	}

	/**
	 * Phone page loader, with the same fetch, post and sleep cycle as the remote one, reading
	 * pages through MusicUtil.
	 */
	private class MobileThread extends Thread {
        volatile boolean stop = false;
        
        public Boolean getStop() {
            return stop;
       }   
       
        public void setStop(Boolean stop) {
            this.stop = stop;
       }


		@Override
		public void run() {
    		while(!stop) {
    			try {
					Log.d(TAG, "MobileThread run");

					final ArrayList<MusicItem> page = MusicUtil.getSongPageList(mContext, nowMobilePage);
					if(!stop) {
						nowMobilePage++;
						handler_Mobile_UpdateList.post(new Runnable() {
							@Override
							public void run() {
								// As with the remote loader, pages from a stopped or replaced
								// loader are dropped.
								if (mobileThread != MobileThread.this)
									return;
								mobilePartialList = page;
								updateMobileList.run();
							}
						});
					}

            		// put a bit of sleep
            		sleep(1000);                    		

            	} catch (InterruptedException e) {
            		Log.d(TAG, "MobileThread.run: normal exit loop");
            		break;
            	} catch(Throwable ex){
    				// Unlike the remote loader, a failure here only ends the loop; nothing is
    				// posted, so the loading flags and mobileThread keep their values.
    				Log.e(TAG, "MobileThread.run:"+ex.toString());
    				break;
            	}

            }
			Log.d(TAG, "MobileThread.run stop");
		}
	}

}
