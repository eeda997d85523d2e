/*
 * Shows the user's music grouped by artist in two expandable lists: one for the connected remote
 * device, filled page by page through NimbusAPI, and one for the phone, read from MediaStore
 * cursors that MusicUtil returns. deviceID picks which list is visible, and every action and
 * selection method works on that list only (0 is the remote list, any other value is the phone
 * list). Loading runs on worker threads and posts results to main-thread Handlers, which update
 * the adapters and then call showList to swap containers and close the progress dialog. A long
 * press stores the group and child position and opens a popup menu with play, add to playlist,
 * more by artist, upload and delete. Each of these turns that position into songs through
 * getMusicListForAction. The public methods keep album check marks ("1" checked, "0" not) and
 * build CopyItem or Uri lists from the checked albums.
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
import android.os.Parcelable;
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
 * <P>
 * Define MusicArtistsActivity class.
 * </P>
 */
public class MusicArtistsActivity extends Activity implements MusicUtil.Defs {

	/**
	 * Log tag for the errors that the background loaders catch.
	 */
	private static final String TAG = MusicArtistsActivity.class.getSimpleName();

	/**
	 * The activity itself, kept in a field so the anonymous Runnables and listeners below can pass
	 * it where a Context is needed; inside those classes `this` would be the inner object.
	 */
	private Context				mContext					= this;
	private ExpandableListView	nimbusListView;
	private ExpandableListView	mobileListView;
	private TextView			nimbusTxtEmpty;
	private TextView			mobileTxtEmpty;
	/**
	 * Containers that showList toggles; findView makes both invisible, so neither list is seen
	 * until a load has finished or a list switch has run.
	 */
	private RelativeLayout		nimbus_rlayout;
	private RelativeLayout		mobile_rlayout;
	/**
	 * Artist rows of the remote list. getNimbusList replaces this with a new object on every
	 * reload, so an adapter only sees the new rows after updateNimbusList passes the list again
	 * with setList.
	 */
	private ArrayList<ArtistItem> nimbusGList					= new ArrayList<ArtistItem>();
	private ArrayList<ArtistItem> mobileGList					= new ArrayList<ArtistItem>();
	/**
	 * Album lists per artist, indexed by the same group position as nimbusGList. The loaders never
	 * fill it; it is taken from the adapter on a long press, in getChildList() or lazily in
	 * getAllSong, so the selection methods only see albums once one of those has run.
	 */
	private ArrayList<ArrayList<AlbumItem>> nimbusCList					= new ArrayList<ArrayList<AlbumItem>>();
	private ArrayList<ArrayList<AlbumItem>> mobileCList					= new ArrayList<ArrayList<AlbumItem>>();
	private MusicArtistsAdapter	nimbusAdapter;
	private MusicArtistsAdapter	mobileAdapter;

	/**
	 * Group and child position of the last long press. The child position is -1 when a group row
	 * was pressed, and every action reads that as "all albums of the artist".
	 */
	private int gActionPosition;
	private int cActionPosition;
	/**
	 * Cached copy of musicMain's device id; onCreate and setList refresh it, and changeList sets
	 * it when the user switches lists.
	 */
	private int deviceID;

	private TextView tvAddToPlayListCancel;
	private ListView lvAddToPlayListMenu;
	/**
	 * Rows of the add-to-playlist dialog: index 0 is the "new playlist" label, and the rest are
	 * playlist names in cursor order, so a clicked position indexes straight into this list.
	 */
	private ArrayList<String> OptionMenuPlaylist = new ArrayList<String>();
	/**
	 * These option views are bound again each time showOptionMenuLongPress inflates a new popup,
	 * so they always refer to the popup that is currently showing.
	 */
	private TextView tvLongPressOption1;
	private TextView tvLongPressOption2;
	private TextView tvLongPressOption3;
	private TextView tvLongPressOption4;
	private TextView tvLongPressOption5;

	/**
	 * True from the start of a remote reload until its first page has been applied; while it is
	 * set, showList keeps the remote list hidden and the progress dialog up.
	 */
	private boolean	isGetNimbusList;
	/**
	 * Same role for the phone list; the worker thread sets it and updateMobileList clears it on
	 * the UI thread.
	 */
	private boolean	isGetMobileList;
	
	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.music_artist_expandable_list);

		// findView must run before setListener, which attaches handlers to the views found there;
		// getDeviceID reads MusicUtil.musicMain, so that must already be set when this screen is
		// created.
		findView();
		getDeviceID();
		setListener();

		//Display the listView when the screen came from Music Artist that it has loaded the data already.
		if (nimbusAdapter == null) {
			// Empty adapters are attached here so both lists have an adapter before any load
			// finishes; each reload drops them and a new one is built when the data arrives.
			nimbusAdapter = new MusicArtistsAdapter(mContext);
			nimbusAdapter.setList(nimbusGList);
			nimbusListView.setAdapter(nimbusAdapter);
		} 
		if (mobileAdapter == null) {
			mobileAdapter = new MusicArtistsAdapter(mContext);
			mobileAdapter.setList(mobileGList);
			mobileListView.setAdapter(mobileAdapter);
		}
		
		//Begin Session. You can also define a custom dimension when you open your LocalyticsSession, primary a secondary are defined in LocalyticsConstants class.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("MusicArtistsActivity");
		
		// The customer id is only set while the remote device is connected.
		if(NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		//Upload all app data captured since the last upload the Localytics server.
		localyticsSession.upload();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// optionListClick_handler raises this flag just before it starts CreatePlaylist.
		// onActivityResult runs before onResume, so on that return the reload is skipped once and
		// the flag is cleared, and the positions and lists that onActivityResultList's thread
		// reads stay as they were.
		if (MusicUtil.IsAddToNewPlaylist) {
			MusicUtil.IsAddToNewPlaylist = false;
		} else {
			MusicUtil.setSegmentText(true);
			setList();
		}
		
		//Open your Localytics session. You can also define a custom dimension when you open your LocalyticsSession, primary and secondary are defined in LocalyticsConstants class.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		//Upload all app data captured since the last upload to the Localytics server.
		localyticsSession.upload();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen stops any further remote paging; a later onResume starts a new load
		// through setList.
		stopBackgroundLoading();
		
		//Close your Localytics session. You can also define a custom dimension when you open your LocalyticsSession, primary and secondary are defined in LocalyticsConstants class.
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		//Upload all app data captured since the last upload to the Localytics server.
		localyticsSession.upload();
	}

	/**
	 * Clearing the flag makes updateNimbusList stop chaining pages. The interrupt only skips the
	 * fetch if the thread has not yet reached its isInterrupted check. A fetch already in progress
	 * still posts its page, and that page is applied because nimbusThread still refers to it, but
	 * no next page is requested.
	 */
	public void stopBackgroundLoading() {
		isLoadingNimbusList = false;
		if (nimbusThread != null && nimbusThread.isAlive()) {
			nimbusThread.interrupt();
		}
	}
	
	@Override
	public void onBackPressed() {
		// When any of the four shared popups is showing, Back closes all of them and leaves upload
		// mode instead of finishing the activity.
		if(
			(MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) ||
			(MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) ||
			(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) ||
			(MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())
		){
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
		}else{
			finish();
			MusicUtil.Flag_in_out = false;
		}
	}
	
	/**
	 * <p>
	 * Find views and set the empty views of the lists.
	 * </p>
	 */
	private void findView() {
		nimbus_rlayout = (RelativeLayout)findViewById(R.id.nimbus_rlayout);
		mobile_rlayout = (RelativeLayout)findViewById(R.id.mobile_rlayout);
		nimbusTxtEmpty = (TextView)findViewById(R.id.nimbus_txtEmpty);
		mobileTxtEmpty = (TextView)findViewById(R.id.mobile_txtEmpty);
		nimbusListView = (ExpandableListView) findViewById(R.id.nimbus_list);
		mobileListView = (ExpandableListView) findViewById(R.id.mobile_list);

		// Both containers stay hidden until showList picks one of them.
		nimbus_rlayout.setVisibility(View.INVISIBLE);
		mobile_rlayout.setVisibility(View.INVISIBLE);
		// While connected, the empty view starts blank, so nothing shows during loading;
		// updateNimbusList puts in the "empty" text only after a page arrives. When not connected,
		// the not-found message is set here, and updateNimbusList keeps it because it only
		// replaces a blank text.
		if (NimbusAPI.mNimbusConnectFlag) {
			nimbusTxtEmpty.setText("");
			nimbusTxtEmpty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		} else {
			nimbusTxtEmpty.setText(getString(R.string.public_scotti_is_not_found));
			nimbusTxtEmpty.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		nimbusListView.setEmptyView(nimbusTxtEmpty);
		// Blank for the same reason as the remote list; updateMobileList fills it in once the
		// query has finished.
		mobileTxtEmpty.setText("");
		mobileListView.setEmptyView(mobileTxtEmpty);

	}

	/**
	 * <p>
	 * Get current DeviceID.
	 * </p>
	 */
	private void getDeviceID() {
		deviceID = MusicUtil.musicMain.getDeviceId();
	}

	/**
	 * <p>
	 * Set onClick, onItemLongClick Listener for this screen.
	 * </p>
	 */
	private void setListener() {
		// One shared handler serves both lists; it chooses the list by deviceID, not by the view
		// that fired the event.
		nimbusListView.setOnChildClickListener(childClick_handler);
		mobileListView.setOnChildClickListener(childClick_handler);
		nimbusListView.setOnItemLongClickListener(longClick_handler);
		mobileListView.setOnItemLongClickListener(longClick_handler);
	}

	/**
	 * <p>
	 * Check the changing of DeviceID, get Mobile list, Start getting Nimbus list.
	 * </p>
	 */
	public void setList() {
		// In effect this always copies musicMain's current id, so a device switch made elsewhere
		// is picked up before the lists are reloaded.
		if(deviceID != MusicUtil.musicMain.getDeviceId()){ // Check changing, if it changed.
			deviceID = MusicUtil.musicMain.getDeviceId(); // Set new DeviceID.
		}
		// The dialog shown here is closed by showList once the load for the visible list has
		// cleared its "getting" flag.
		MusicUtil.musicMain.showProgressDialog();
		refreshList();
	}

	/**
	 * <p>
	 * Start Getting Nimbus Music list and setting Adapter.
	 * </p>
	 */
	private void getNimbusList() {
		// The remote list stays hidden until showList runs after the first page.
		nimbusListView.setVisibility(View.INVISIBLE);
		isGetNimbusList = true;
		isLoadingNimbusList = true;
		// Paging starts again from page 0 on every reload.
		nowPage = 0;

		// The lists are replaced with new objects rather than cleared, and the adapter reference
		// is dropped, so the first page builds a new adapter. Until then the view keeps the old
		// adapter and the old rows.
		if (nimbusGList != null) {
			nimbusGList = null;
		}
		if (nimbusCList != null) {
			nimbusCList = null;
		}
		if (nimbusAdapter != null) {
			nimbusAdapter = null;
		}

		nimbusGList = new ArrayList<ArtistItem>();
		nimbusCList = new ArrayList<ArrayList<AlbumItem>>();

		getNimbusPageList();
	}
	
	/**
	 * True while remote pages are still being chained; checkLoadingStatus exposes it, and
	 * stopBackgroundLoading and updateNimbusList clear it.
	 */
	private boolean				isLoadingNimbusList			= false;
	/**
	 * Created while the activity is being built on the main thread, so every Runnable posted to
	 * these Handlers runs on the UI thread, where the adapters and views can be touched.
	 */
	private Handler				handler_Nimbus_UpdateList	= new Handler();
	private Handler				handler_Mobile_UpdateList	= new Handler();
	private Handler				handler_DeleteStart = new Handler();
	/**
	 * The most recent page-fetch thread; posted results from any other thread are ignored.
	 */
	private Thread				nimbusThread		= null;
	/**
	 * Index of the next page to fetch. It only advances on the UI thread, when a page result is
	 * accepted.
	 */
	private int					nowPage					= 0;
	/**
	 * The page that was accepted last; updateNimbusList appends it and uses its size to decide
	 * whether to fetch more.
	 */
	private ArrayList<ArtistItem>	nimbusPartialList		= new ArrayList<ArtistItem>();

	/**
	 * Number of checked albums, pushed to MusicUtil.setUploadSelectCount. Child taps in upload
	 * mode change it by one, and checkUploadSelectCount, selectAllItems and unselectAllItems set
	 * it outright.
	 */
	private int					uploadSelectCount	= 0;
	
	/**
	 * <p>
	 * Get Nimbus Partial list.
	 * </p>
	 */
	private void getNimbusPageList() {

		// The page index is copied to a final local so the worker fetches the page that was
		// current when it was started.
		final int pageToFetch = nowPage;
		nimbusThread = new Thread(new Runnable() {
			public void run() {
				ArrayList<ArtistItem> page = new ArrayList<ArtistItem>();
				try {
					// An interrupted thread skips the network call and posts an empty page.
					if (!Thread.currentThread().isInterrupted()) {
						page = NimbusAPI.getMusicArtistsPageList(mContext, pageToFetch);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					// finally always posts the update, even when the fetch threw. The list then
					// gets only the empty page made just before the call, its size 0 is under 100,
					// and paging stops. A page from a thread that is no longer the current fetch
					// is dropped on the UI thread.
					final Thread self = Thread.currentThread();
					final ArrayList<ArtistItem> result = page;
					handler_Nimbus_UpdateList.post(new Runnable() {
						public void run() {
							if (self != nimbusThread) {
								return;
							}
							nimbusPartialList = result;
							// nowPage is incremented before updateNimbusList checks it. Page k is
							// only requested when nowPage is k, which must be below LIMIT_PAGE, so
							// pages 0 to LIMIT_PAGE-1 are fetched at most.
							nowPage++;
							updateNimbusList.run();
						}
					});
				}
			}
		});
		nimbusThread.start();
	}

	private Runnable	updateNimbusList	= new Runnable() {
												public void run() {
													// Pages are appended, so the list grows in place
													// page after page.
													nimbusGList.addAll(nimbusPartialList);
													if(nimbusTxtEmpty.getText().equals(""))
														nimbusTxtEmpty.setText(getString(R.string.public_empty));
													// After a reload the adapter is null, so the first
													// page builds and attaches a new adapter; later
													// pages pass the grown list again and notify.
													if (nimbusAdapter == null) {
														nimbusAdapter = new MusicArtistsAdapter(mContext);
														nimbusAdapter.setList(nimbusGList);
														nimbusListView.setAdapter(nimbusAdapter);
													} else {
														nimbusAdapter.setList(nimbusGList);
														nimbusAdapter.notifyDataSetChanged();
													}

													if (isGetNimbusList) {
														isGetNimbusList = false;
													}

													// Only refresh visibility when the remote list is
													// the one selected; otherwise showList would switch
													// away from the phone list.
													if (deviceID == 0) {
														showList();
													}

													// The next page is requested only if loading has not
													// been stopped, the page just received was full
													// (PAGE_COUNT rows or more) and the page limit has
													// not been reached. A page shorter than PAGE_COUNT
													// is taken as the last one.
													if (isLoadingNimbusList && nimbusPartialList.size() >= NimbusConstants.PAGE_COUNT && nowPage < NimbusConstants.LIMIT_PAGE) {
														getNimbusPageList();
													} else {
														isLoadingNimbusList = false;
													}
										
												}
											};

	/**
	 * <p>
	 * Get Mobile list by ContentResolver.
	 * </p>
	 */
	private void getMobileList() {
		mobileListView.setVisibility(View.INVISIBLE);

		// The whole reset and query run on this worker thread; the UI only sees the result when
		// updateMobileList is posted.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					isGetMobileList = true;

					if (mobileGList != null) {
						mobileGList = null;
					}
					if (mobileCList != null) {
						mobileCList = null;
					}
					if (mobileAdapter != null) {
						mobileAdapter = null;
					}

					mobileGList = new ArrayList<ArtistItem>();
					mobileCList = new ArrayList<ArrayList<AlbumItem>>();

					// Each cursor row becomes one artist group row; no album child lists are built
					// here.
					Cursor gCursor = MusicUtil.getArtistList(mContext);
					gCursor.moveToFirst();

					while (!gCursor.isAfterLast()) {
						String artist = gCursor.getString(gCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
						
						//No filtering by file extension. If it has an audio tag then we can show it.
						
						mobileGList.add(new ArtistItem("0", "2", artist, 0));
						gCursor.moveToNext();
					}
					gCursor.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					// The update is posted even if the query throws, so the dialog still closes
					// and whatever rows were read are shown. removeCallbacks first makes sure at
					// most one update is pending.
					handler_Mobile_UpdateList.removeCallbacks(updateMobileList);
					handler_Mobile_UpdateList.postDelayed(updateMobileList, 0);
				}
			}
		});
		thread.start();
	}

	private Runnable	updateMobileList	= new Runnable() {
												public void run() {
													if(mobileTxtEmpty.getText().equals(""))
														mobileTxtEmpty.setText(getString(R.string.public_empty));
													if (mobileAdapter == null) {
														mobileAdapter = new MusicArtistsAdapter(mContext);
														mobileAdapter.setList(mobileGList);
														mobileListView.setAdapter(mobileAdapter);
													} else {
														mobileAdapter.setList(mobileGList);
														mobileAdapter.notifyDataSetChanged();
													}

													if (isGetMobileList) {
														isGetMobileList = false;
													}

													// The && binds first. The phone list is shown when
													// it is selected (deviceID 1), or when the remote
													// list is selected but not connected. In that second
													// case getNimbusList never ran, so showList finds
													// isGetNimbusList false, closes the dialog and shows
													// the remote list with its not-found text.
													if (deviceID == 0 && !NimbusAPI.mNimbusConnectFlag || deviceID == 1) {
														showList();
													}
												}
											};

	/**
	 * <p>
	 * Show Nimbus list or Mobile list.
	 * </p>
	 */
	public void showList() {
		// Only the selected container is made visible; its list stays hidden behind the progress
		// dialog while its "getting" flag is still set.
		if (deviceID == 0) { //Nimbus List
			nimbus_rlayout.setVisibility(View.VISIBLE);
			mobile_rlayout.setVisibility(View.INVISIBLE);
			if (isGetNimbusList) { // getting the Nimbus list.
				nimbusListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			} else {
				MusicUtil.musicMain.closeProgressDialog();
				nimbusListView.setVisibility(View.VISIBLE);
			}

		} else { //Mobile List
			nimbus_rlayout.setVisibility(View.INVISIBLE);
			mobile_rlayout.setVisibility(View.VISIBLE);
			if (isGetMobileList) { // getting the Mobile list.
				mobileListView.setVisibility(View.INVISIBLE);
				MusicUtil.musicMain.showProgressDialog();
			} else {
				MusicUtil.musicMain.closeProgressDialog();
				mobileListView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * <p>
	 * Change Nimbus list->Mobile list or Mobile->Nimbus list.
	 * </p>
	 * 
	 * @param index
	 */
	public void changeList(int index) {
		// Nothing happens when the requested list is already current. The fade-out runs on the
		// outgoing list, while deviceID is updated at once, so the showList call at animation end
		// shows the new list.
		if (index != deviceID) {
			Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
			disappearAnimation.setAnimationListener(animationListener);
			if (deviceID == 0) {
				localyticsSession.tagScreen("Music - Artists (Remote)");
				nimbusListView.startAnimation(disappearAnimation);
			} else {
				localyticsSession.tagScreen("Music - Artists (Local)");
				mobileListView.startAnimation(disappearAnimation);
			}
			deviceID = index;
		}
	}

	/**
	 * Shared by every switch; showList reads deviceID when the animation ends, not when it starts.
	 */
	private Animation.AnimationListener	animationListener	= new Animation.AnimationListener() {
																public void onAnimationEnd(Animation animation) {
																	showList();
																}

																public void onAnimationRepeat(Animation animation) {
																}

																public void onAnimationStart(Animation animation) {
																}
															};


	/**
	 * <p>
	 * Play MusicAlbumSongsActivity when click a Album.
	 * </p>
	 */
	private ExpandableListView.OnChildClickListener	childClick_handler	= new ExpandableListView.OnChildClickListener() 
	{

		public boolean onChildClick(ExpandableListView lv, View v, int gPosition, int cPosition, long id) 
		{
			// While an upload popup is showing, a child tap toggles that album's check and the
			// count instead of opening the album.
			if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) 
					|| (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) 
			{

				if(deviceID == 0 ) //Nimbus
				{
					AlbumItem selectItem = (AlbumItem)nimbusAdapter.getChild( gPosition, cPosition); 
					if(selectItem.getCheck().equals("1")){
						((AlbumItem) nimbusAdapter.getChild(gPosition, cPosition)).setCheck("0");
						uploadSelectCount--;
					}else{
						((AlbumItem) nimbusAdapter.getChild(gPosition, cPosition)).setCheck("1");
						uploadSelectCount++;
					}
					nimbusAdapter.notifyDataSetChanged();

				}else //Mobile
				{
					AlbumItem selectItem = (AlbumItem)mobileAdapter.getChild( gPosition, cPosition); 
					if(selectItem.getCheck().equals("1")){
						((AlbumItem) mobileAdapter.getChild(gPosition, cPosition)).setCheck("0");
						uploadSelectCount--;
					}else{
						((AlbumItem) mobileAdapter.getChild(gPosition, cPosition)).setCheck("1");
						uploadSelectCount++;
					}
					mobileAdapter.notifyDataSetChanged();
				}

				// The count is pushed after each tap so the upload popup can show how many albums
				// are selected.
				MusicUtil.setUploadSelectCount(uploadSelectCount);

			} else 
			{
				// Outside upload mode, the tapped AlbumItem is passed in the intent to the album
				// songs screen.
				Intent intent = new Intent(mContext, MusicAlbumSongsActivity.class);
				intent.putExtra("ALBUM_TYPE", NimbusConstants.ALBUM_TYPE_NORMAL);
				if (deviceID == 0) 
				{ // A child click of Nimbus list
					intent.putExtra("ALBUM_ITEM", (AlbumItem) nimbusAdapter.getChild(gPosition, cPosition));
				} else 
				{ // A child click of Mobile list
					intent.putExtra("ALBUM_ITEM", (AlbumItem) mobileAdapter.getChild(gPosition, cPosition));
				}
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
			// Returning true marks the click as handled in both modes.
			return true;
		}
	};

	private AdapterView.OnItemLongClickListener	longClick_handler	= new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			// Long presses are ignored in upload mode and while MusicUtil.bIsSwipe is set.
			if (
					(MusicUtil.popupWindowUploadTop == null || !MusicUtil.popupWindowUploadTop.isShowing()) && 
					(MusicUtil.popupWindowUploadBottom == null || !MusicUtil.popupWindowUploadBottom.isShowing()) && 
					MusicUtil.bIsSwipe == false
			)
			{
				// The id is treated as a packed position; getPackedPositionChild yields -1 for a
				// group row, and the actions then work on the whole artist.
				gActionPosition = ExpandableListView.getPackedPositionGroup(id);
				cActionPosition = ExpandableListView.getPackedPositionChild(id);

				if (deviceID == 0) {
					// The adapter's child lists are fetched right before the menu opens, because
					// every action indexes nimbusCList or mobileCList by gActionPosition.
					nimbusCList = nimbusAdapter.getChildList(gActionPosition);
				} else {
					mobileCList = mobileAdapter.getChildList(gActionPosition);
				}

				showOptionMenuLongPress();
				
			}

			// Always true, so the long press never also counts as a click.
			return true;
		}

	};
	
	/**
	 * <p>
	 * OnClick handler for the long press option menu (1~5) and the playlist cancel button. 
	 * </p>
	 */
	private android.view.View.OnClickListener onClick_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				// Cancel of the add-to-playlist dialog; removeDialog discards it, so the next
				// showDialog rebuilds it with fresh playlist names.
				case R.id.tvPlayListCancel: {
					removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST); // Add To Playlist dialog
				}
					break;

				case R.id.tvLongPressOption1: {
					// Each option highlights its row, closes all popups and then runs its action
					// with the stored long-press positions.
					tvLongPressOption1.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					gotoLongPressPlay();
				}
					break;

				case R.id.tvLongPressOption2: {
					tvLongPressOption2.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					// showDialog calls onCreateDialog, which builds the playlist chooser.
					showDialog(FileManager.DIALOG_ADD_TO_PLAYLIST); // Add To Playlist dialog
				}
					break;

				case R.id.tvLongPressOption3: {
					tvLongPressOption3.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					Intent moreByArtistIntent = new Intent(mContext, MusicMoreByArtistActivity.class);
					if (deviceID == 0) {
						// More-by-artist always passes the whole artist row, even if an album was
						// long-pressed.
						moreByArtistIntent.putExtra("ARTIST_ITEM", (Parcelable) nimbusGList.get(gActionPosition));
					}
					else {
						moreByArtistIntent.putExtra("ARTIST_ITEM", (Parcelable) mobileGList.get(gActionPosition));
					}
					
					startActivity(moreByArtistIntent);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				}
					break;

				case R.id.tvLongPressOption4: {
					tvLongPressOption4.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					uploadItem(gActionPosition, cActionPosition);
				}
					break;

				case R.id.tvLongPressOption5: {
					tvLongPressOption5.setBackgroundColor(0xFF227091);
					MusicUtil.closeAllPopupMenu();
					showDeleteDialog();
				}
					break;
			}
		}
	};
	
	/**
	 * Shared by the worker threads that expand a selection into songs. clear() empties the
	 * previous list object before the field is replaced with a new one, and
	 * gotoLongPressPlayComplete reads it on the UI thread.
	 */
	private ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
	private Runnable gotoLongPressPlayComplete = new Runnable() {
		public void run() {
			MusicUtil.musicMain.closeProgressDialog();
			localyticsSession.tagScreen("Individual Song");
			// Playback of the gathered songs starts at index 0.
			MusicUtil.gotoPlayScreen(mContext, true, 0, musicList);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		}
	};
	
	/**
	 * Expanding a selection can mean network calls or nested cursor queries, so it runs on a
	 * worker thread, and the play screen is opened from a post to the main-thread handler.
	 */
	private void gotoLongPressPlay() {
		MusicUtil.musicMain.showProgressDialog();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				musicList.clear();
				musicList = getMusicListForAction(gActionPosition, cActionPosition);
				handler_GetMoreByArtistCompleted.removeCallbacks(gotoLongPressPlayComplete);
				handler_GetMoreByArtistCompleted.postDelayed(gotoLongPressPlayComplete, 0);
			}
		});
		thread.start();
	}

	private Handler	handler_GetMoreByArtistCompleted	= new Handler();
	
	/**
	 * <p>
	 * Show the option menu for Music Artist screen.
	 * </p>
	 */
	public void showOptionMenuLongPress() {
		// A new popup is inflated on every long press, and the option fields are rebound to its
		// views.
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

		// measure(0, 0) measures the popup with unspecified size before it is wrapped in a
		// WRAP_CONTENT PopupWindow.
		popupView.measure(0, 0);
		// Stored in the static MusicUtil field so onBackPressed and closeAllPopupMenu can find and
		// dismiss it.
		MusicUtil.pwOptionMenuLongPress = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		MusicUtil.pwOptionMenuLongPress.showAtLocation(popupView, Gravity.CENTER, 0, 0);

	}

	/**
	 * <p>
	 * To upload a selected Music Artist item.
	 * </p>
	 * @param gPosition
	 * @param cPosition
	 */
	public void uploadItem(int gPosition, int cPosition) {
		// All checks are cleared first, so after this only the pressed album, or every album of
		// the pressed artist, is checked when the upload menu opens.
		unselectAllItems();
		if (deviceID == 0) { // Nimbus
			if (cPosition == -1) { // a group is selected
				if (nimbusCList.get(gPosition) != null) {
					for( int i = 0; i < nimbusCList.get(gPosition).size(); i++){
						nimbusCList.get(gPosition).get(i).setCheck("1");
					}
				}
			} else { // a child is selected
				if (nimbusCList.get(gPosition) != null) {
					nimbusCList.get(gPosition).get(cPosition).setCheck("1");
				}
			}
		} else { // Mobile
			if (cPosition == -1) { // that is a group is selected
				if (mobileCList.get(gPosition) != null) {
					for( int i = 0; i < mobileCList.get(gPosition).size(); i++){
						mobileCList.get(gPosition).get(i).setCheck("1");
					}
				}
				
			} else { // that is a child is selected
				if (mobileCList.get(gPosition) != null) {
					mobileCList.get(gPosition).get(cPosition).setCheck("1");
				}
			}
		}
		// The upload menu then acts on whatever albums are checked at that point.
		MusicUtil.musicMain.showUploadMenu();
	}
	
	/**
	 * <p>
	 * Show Delete dialog.
	 * </p>
	 */
	private void showDeleteDialog() {
		// Checks the pressed album or artist the same way uploadItem does, but without clearing
		// earlier checks first.
		if (deviceID == 0) { // Nimbus
			if (cActionPosition == -1) { // a group is selected
				if (nimbusCList.get(gActionPosition) != null) {
					for( int i = 0; i < nimbusCList.get(gActionPosition).size(); i++){
						nimbusCList.get(gActionPosition).get(i).setCheck("1");
					}
				}
			} else { // a child is selected
				if (nimbusCList.get(gActionPosition) != null) {
					nimbusCList.get(gActionPosition).get(cActionPosition).setCheck("1");
				}
			}
		} else { // Mobile
			if (cActionPosition == -1) { // that is a group is selected
				if (mobileCList.get(gActionPosition) != null) {
					for( int i = 0; i < mobileCList.get(gActionPosition).size(); i++){
						mobileCList.get(gActionPosition).get(i).setCheck("1");
					}
				}
				
			} else { // that is a child is selected
				if (mobileCList.get(gActionPosition) != null) {
					mobileCList.get(gActionPosition).get(cActionPosition).setCheck("1");
				}
			}
		}
		
		// The confirm dialog only opens when musicMain.checkUnselect() returns false, which means
		// at least one item is checked.
		if(!MusicUtil.musicMain.checkUnselect()){
			showDialog(FileManager.DIALOG_DELETE); // Delete dialog
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Dialog ids map to builders here; removeDialog elsewhere makes sure each showDialog
		// builds a new instance.
		switch (id) {
			case FileManager.DIALOG_ADD_TO_PLAYLIST: // Add To Playlist dialog
				dlg = createDialog_AddToPlaylist();
				break;

			case FileManager.DIALOG_DELETE: // Delete dialog
				dlg = createDialog_Delete();
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}
	
	/**
	 * <p>
	 * Create Dialog when selected "ADD TO PLAYLIST". 
	 * </p>
	 */
	private Dialog createDialog_AddToPlaylist() {

		localyticsSession.tagScreen("Add Playlist Prompt");
		
		// Rebuilt on each creation, so playlists added since the last time appear; index 0 is
		// always the "new playlist" row.
		OptionMenuPlaylist = new ArrayList<String>();
		OptionMenuPlaylist.add( getString(R.string.music_option_item_new_playlist) );
		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String playlistName = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
			OptionMenuPlaylist.add(playlistName);
			cursor.moveToNext();
		}
		cursor.close();
		
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_add_to_playlist, null);

		lvAddToPlayListMenu = (ListView) contentView.findViewById(R.id.lvPlayListMenu);
		lvAddToPlayListMenu.setAdapter(new MusicOptionMenuAdapter(mContext, OptionMenuPlaylist));
		lvAddToPlayListMenu.setOnItemClickListener(optionListClick_handler);

		tvAddToPlayListCancel = (TextView) contentView.findViewById(R.id.tvPlayListCancel);
		tvAddToPlayListCancel.setOnClickListener(onClick_Handler);

		Dialog dialogPlaylist = new Dialog(mContext, R.style.dialog);
		dialogPlaylist.setContentView(contentView);
		// Touching outside the dialog cancels it without choosing a playlist.
		dialogPlaylist.setCanceledOnTouchOutside(true);

		return dialogPlaylist;
	}
	
	/**
	 * <p>
	 * OnClick Handler for Add To Playlist menu.
	 * </p>
	 */
	private AdapterView.OnItemClickListener optionListClick_handler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Row 0 opens CreatePlaylist for a result and raises IsAddToNewPlaylist so onResume
			// skips the reload; the songs are added in onActivityResult once a name comes back.
			if (position == 0) // New Playlist
			{
				MusicUtil.IsAddToNewPlaylist = true;
				Intent intent = new Intent(mContext, CreatePlaylist.class);
				startActivityForResult(intent, NEW_PLAYLIST);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}else{
				// Any other row names an existing playlist at the same index in
				// OptionMenuPlaylist.
				optionListExistPlayClick(position);
			}
			
			// The dialog is removed in both cases, so it is rebuilt the next time.
			removeDialog(FileManager.DIALOG_ADD_TO_PLAYLIST); // Add To Playlist dialog
		}
	};
	
	/**
	 * Runs on a worker thread; the songs of the long-pressed album or artist are added one at a
	 * time, with no callback to the UI when it finishes.
	 */
	private void optionListExistPlayClick(final int position) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String playlist = OptionMenuPlaylist.get(position);
				musicList.clear();
				musicList = getMusicListForAction(gActionPosition, cActionPosition);
				for(int i=0;i<musicList.size();i++){
					MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
				}
			}
		});
		thread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only the NEW_PLAYLIST request is handled, and only on RESULT_OK; the playlist name comes
		// from the "MUSIC_NEW_PLAYLIST" extra.
		switch (requestCode) {
			case NEW_PLAYLIST:
				if (resultCode == RESULT_OK) {

					String playlist = intent.getExtras().getString("MUSIC_NEW_PLAYLIST");
					onActivityResultList(playlist);
				}
		}

	}

	private void onActivityResultList(final String playlist) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				musicList.clear();
				musicList = getMusicListForAction(gActionPosition, cActionPosition);
				// With a null name, the songs are still fetched but nothing is added.
				if(playlist != null){
					for(int i=0;i<musicList.size();i++){
						MusicUtil.addToPlaylist(mContext, playlist, musicList.get(i));
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Turns a group or child position of the current list into songs; the local musicList shadows
	 * the field, so this method never touches shared state. Example: a remote artist with two
	 * albums of 3 and 4 songs yields 7 items, the first album's songs first.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int gPosition, int cPosition) {
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		if (deviceID == 0) { // Nimbus
			if (cPosition == -1) { // that is a group is selected
				ArrayList<AlbumItem> cList = new ArrayList<AlbumItem>();
				// For a remote artist, the albums are fetched again from the API rather than taken
				// from nimbusCList, then the songs of each album are appended in album order.
				String artist = nimbusGList.get(gPosition).getArtist();
				cList = NimbusAPI.getMusicAlbumsListByArtist(mContext, artist);
				for(int i = 0; i < cList.size(); i++){
					String album = cList.get(i).getAlbum();
					musicList.addAll(NimbusAPI.getMusicSongsListByAlbum(mContext, album, artist));
				}
			} else { // that is a child is selected
				// For a remote album, the album and artist names come from nimbusCList, so it must
				// already hold that group's children.
				if (nimbusCList.get(gPosition) != null) {
					musicList = NimbusAPI.getMusicSongsListByAlbum(mContext, nimbusCList.get(gPosition).get(cPosition).getAlbum(), nimbusCList.get(gPosition).get(cPosition).getArtist());
				}
			}
		} else { // Mobile
			// For a phone artist, nested cursors walk each album of the artist and each song of
			// that album; the artist name comes from the group row, not from the song rows.
			if (cPosition == -1) { // that is a group is selected
				String artist = mobileGList.get(gPosition).getArtist();
				Cursor gCursor = MusicUtil.getAlbumListByArtist(mContext, artist);
				gCursor.moveToFirst();
				while (!gCursor.isAfterLast()) {
					String album = gCursor.getString(gCursor.getColumnIndexOrThrow("album"));
					Cursor cCursor = MusicUtil.getSongListByAlbum(mContext, album, artist);
					cCursor.moveToFirst();
					while (!cCursor.isAfterLast()) {
						String path = cCursor.getString(cCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						String albumArtPath = cCursor.getString(cCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ID));
						String title = cCursor.getString(cCursor.getColumnIndexOrThrow("title"));
						String albumName = cCursor.getString(cCursor.getColumnIndexOrThrow("album"));
						int duration = cCursor.getInt(cCursor.getColumnIndexOrThrow("duration"));
						musicList.add(new MusicItem("0", "2", path, albumArtPath, title, artist, albumName, duration));
						cCursor.moveToNext();
					}
					cCursor.close();
					gCursor.moveToNext();
				}
				gCursor.close();
			} else { // that is a child is selected
				// For a phone album, the artist comes from each song row; the loop runs until the
				// position reaches the count, the same stop point as isAfterLast.
				if (mobileCList.get(gPosition) != null) {
					Cursor cursor = MusicUtil.getSongListByAlbum(mContext, mobileCList.get(gPosition).get(cPosition).getAlbum(), mobileCList.get(gPosition).get(cPosition).getArtist());
					cursor.moveToFirst();
					while (cursor.getPosition() != cursor.getCount()) {
						String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						String albumArtPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ID));
						String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
						String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
						String albumName = cursor.getString(cursor.getColumnIndexOrThrow("album"));
						int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
						musicList.add(new MusicItem("0", "2", path, albumArtPath, title, artist, albumName, duration));
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		}
		return musicList;
	}
	
	/**
	 * <p>
	 * Create delete dialog. If clicked OK, The selected list will be deleted.
	 * </p>
	 */
	private TextView			txtCancel;
	private TextView			txtOK;
	
	/**
	 * The OK and Cancel views are kept in fields so the click handler can highlight them.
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
	
	/**
	 * <p>
	 * OnClick handler for Delete Dialog.
	 * </p>
	 */
	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				// Cancel undoes the checks that showDeleteDialog set, and also any other checks.
				case R.id.txtCancel:
					txtCancel.setBackgroundColor(0xFF227091);
					unselectAllItems();
					removeDialog(FileManager.DIALOG_DELETE); // Delete dialog
					break;

				case R.id.txtOK:
					// OK deletes by the stored long-press positions, not by the check marks.
					deleteItem(gActionPosition, cActionPosition);
					txtOK.setBackgroundColor(0xFF227091);
					removeDialog(FileManager.DIALOG_DELETE); // Delete dialog
					break;
			}
		}
	};
	
	/**
	 * <p>
	 * To start deleting selected list.
	 * </p>
	 */
	public void deleteItem(final int gPosition, final int cPosition) {
		// On a worker thread, the selection is expanded into songs and each song's path becomes a
		// file CopyItem; isNimbus is true when the song's location is "0" or "1".
		Thread thread = new Thread(new Runnable() {
			public void run() {
				boolean isDIR = false;
				ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(gPosition, cPosition);
				
				for(int i=0; i<musicList.size(); i++){
					String path = musicList.get(i).getPath();
					boolean isNimbus = musicList.get(i).getLocation().equals("0") || musicList.get(i).getLocation().equals("1");
					deleteList.add(new CopyItem(isDIR, isNimbus, path));
				}
				// deleteStart is only posted after FileManager.Delete has returned, and it builds
				// its task from FileManager.getDeleteList().
				FileManager.Delete(mContext, deleteList, NimbusConstants.DELETE_TYPE_FILE, 0);
				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}
		});
		thread.start();
	}
	
	private Runnable		deleteStart		= new Runnable() {
												@SuppressLint("NewApi")
												public void run() {
													DeleteAsyncTask deleteTask = new DeleteAsyncTask(MusicUtil.musicMain, FileManager.getDeleteList());
													// Before Honeycomb, execute() already runs tasks in
													// parallel; from Honeycomb on it runs them one at a
													// time, so the thread pool executor is named
													// explicitly. The version check is why the NewApi
													// lint warning is suppressed.
													if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
														deleteTask.execute();
													} else {
														deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
													}
												}
											};
	
	/**
	 * <p>
	 * Refresh the Nimbus list (when connected) and the Mobile list.
	 * </p>
	 */
	public void refreshList() {
		// The remote list is only reloaded while connected; the phone list is always reloaded.
		if (NimbusAPI.mNimbusConnectFlag){
			getNimbusList();
		}
		getMobileList();

	}

	/**
	 * <p>
	 * Change upload mode ON/OFF.
	 * </p>
	 */
	public void setIsUpload(boolean isUpload) {

		// Only the adapter of the visible list switches upload mode.
		if (deviceID == 0) {
			if ((nimbusAdapter) != null) {
				nimbusAdapter.isUpload = isUpload;
				nimbusAdapter.notifyDataSetChanged();
			}
		} else {
			if ((mobileAdapter) != null) {
				mobileAdapter.isUpload = isUpload;
				mobileAdapter.notifyDataSetChanged();
			}
		}
		// Entering upload mode recounts the checks, so the shown count matches marks left over
		// from earlier actions.
		if (isUpload)
			checkUploadSelectCount();

	}
	
	/**
	 * <p>
	 * check the count of selected items.
	 * </p>
	 */
	public void checkUploadSelectCount() {
		// The count is reset first; it counts albums, not songs, and groups whose child lists are
		// not loaded add nothing.
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(0);
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if ( nimbusCList.size() > 0 && nimbusCList.get(i) != null ) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("1")) {
							uploadSelectCount++;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if ( mobileCList.size() > 0 && mobileCList.get(i) != null ) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("1")) {
							uploadSelectCount++;
						}
					}
				}
			}
		}
		
		MusicUtil.setUploadSelectCount(uploadSelectCount);
		
	}

	/**
	 * <p>
	 * Check the selecting status of listitems.
	 * </p>
	 */
	public void checkSelectItems() {

		// Toggles select-all. If every loaded album is checked, everything is cleared; otherwise
		// everything is checked. Example: three albums with one unchecked means all three get
		// checked and the count becomes 3.
		boolean unselectFlag = true;

		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("0")) {
							unselectFlag = false;
							break;
						}
					}
				}
			}
			if (unselectFlag)
				unselectAllItems();
			else
				selectAllItems();
			nimbusAdapter.notifyDataSetChanged();

		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("0")) {
							unselectFlag = false;
							break;
						}
					}
				}
			}
			if (unselectFlag)
				unselectAllItems();
			else
				selectAllItems();
			mobileAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * <p>
	 * Select all listitems and set upload count.
	 * </p>
	 */
	public void selectAllItems() {
		// The count is the number of album rows that were checked.
		int size = 0;
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						nimbusCList.get(i).get(j).setCheck("1");
						size++;
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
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
	 * <p>
	 * Unselect all listitems and set upload count to zero.
	 * </p>
	 */
	public void unselectAllItems() {
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						nimbusCList.get(i).get(j).setCheck("0");
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						mobileCList.get(i).get(j).setCheck("0");
					}
				}
			}
		}
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Returns true when no loaded album of the current list is checked.
	 */
	public boolean checkUnselect() {
		boolean unselectFlag = true;
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("1")) {
							unselectFlag = false;
							break;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("1")) {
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
	 * Each checked album is expanded into its songs, and each song path becomes a file CopyItem
	 * marked with the list it came from.
	 */
	public ArrayList<CopyItem> addToList() {
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("1")) {
							UploadAddToUtil.checkLocation(nimbusCList.get(i).get(j).getLocation());
							boolean isDIR = false;
							boolean isNimbus = true;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
								String path = musicList.get(k).getPath();
								addToList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbus = false;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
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
	 * Only the phone list yields Uris; with the remote list selected, the result is empty.
	 */
	public ArrayList<Uri> getSelectUri() {
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		if (deviceID == 1) {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("1")) {
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k<musicList.size(); k++) {
								File file = new File(musicList.get(k).getPath());
								// Each song path goes through the recursive helper, which for a
								// plain file returns exactly one file Uri.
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
	 * <p>
	 * Receive uri file of selected artists in Music Artist screen. Use recursive to get all uri files.
	 * </p>
	 * @param file
	 * @return arraylist of uris.
	 */
	private ArrayList<Uri> getSelectUri(File file) {
		// Directories are walked depth-first in listFiles order, and only files produce Uris.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (file.isDirectory()) { //Check directory
			File[] sChildren = file.listFiles();
			for (int i = 0; i < sChildren.length; i++) {
				uris.addAll(getSelectUri(sChildren[i]));
			}
		} else {
			uris.add(Uri.fromFile(file)); //add uri file in the uris if it is a file not directory
		}
		return uris;
	}

	/**
	 * Only the remote list yields download items; with the phone list selected, the result is
	 * empty.
	 */
	public ArrayList<CopyItem> getDownloadList() {
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbus = true;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
								String path = musicList.get(k).getPath();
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
	 * Same expansion as addToList for either list, with isNimbus set by which list is selected.
	 */
	public ArrayList<CopyItem> getCopyList() {
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbus = true;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
								String path = musicList.get(k).getPath();
								copyList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbus = false;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
								String path = musicList.get(k).getPath();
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
	 * Built from the check marks with isNimbus set by list, unlike deleteItem, which uses the
	 * stored long-press positions and each song's location.
	 */
	public ArrayList<CopyItem> getDeleteList() {
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		if (deviceID == 0) {
			for (int i = 0; i < nimbusGList.size(); i++) {
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size(); j++) {
						if (nimbusCList.get(i).get(j).getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbus = true;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
								String path = musicList.get(k).getPath();
								deleteList.add(new CopyItem(isDIR, isNimbus, path));
							}
						}
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size(); i++) {
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size(); j++) {
						if (mobileCList.get(i).get(j).getCheck().equals("1")) {
							boolean isDIR = false;
							boolean isNimbus = false;
							ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
							musicList = getMusicListForAction(i, j);
							for (int k = 0; k < musicList.size(); k++) {
								String path = musicList.get(k).getPath();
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
	 * True while remote pages are still being fetched one after another.
	 */
	public boolean checkLoadingStatus() {
		return isLoadingNimbusList;
	}

	/**
	 * <p>
	 * Get all child lists of the current list from its adapter.
	 * </p>
	 */
	public void getChildList() {
		// Replaces the child lists of the current list with what its adapter returns for the
		// argument -1.
		if (deviceID == 0) {
			nimbusCList = nimbusAdapter.getChildListSelectedAll(-1);
		} else {
			mobileCList = mobileAdapter.getChildListSelectedAll(-1);
		}
	}

	public ArrayList<MusicItem> getAllSong() {

		ArrayList<MusicItem> allSongList = new ArrayList<MusicItem>();

		if (deviceID == 0) {
			// The loops check IsPlayAll and IsShuffleAll on every pass, so clearing both flags
			// elsewhere stops the gathering early, and the songs gathered so far are returned.
			for (int i = 0; i < nimbusGList.size() && (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll); i++) {
				// Child lists are taken from the adapter lazily when none are loaded yet, or when
				// the entry for group i is missing.
				if (nimbusCList.size() == 0 || nimbusCList.get(i) == null)
					nimbusCList = nimbusAdapter.getChildListSelectedAll(i);
				if (nimbusCList.get(i) != null) {
					for (int j = 0; j < nimbusCList.get(i).size() && (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll); j++) {
						ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
						musicList = getMusicListForAction(i, j);
						allSongList.addAll(musicList);
					}
				}
			}
		} else {
			for (int i = 0; i < mobileGList.size() && (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll); i++) {
				if (mobileCList.size() == 0 || mobileCList.get(i) == null)
					mobileCList = mobileAdapter.getChildListSelectedAll(i);
				if (mobileCList.get(i) != null) {
					for (int j = 0; j < mobileCList.get(i).size() && (MusicUtil.IsPlayAll || MusicUtil.IsShuffleAll); j++) {
						ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
						musicList = getMusicListForAction(i, j);
						allSongList.addAll(musicList);
					}
				}
			}

		}

		return allSongList;
	}

}
