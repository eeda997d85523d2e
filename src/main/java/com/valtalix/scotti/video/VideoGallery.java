/*
 * Shows videos in a three-column grid and loads the list through VideoUtil after each resume. Taps
 * either open a player or, while an upload popup in VideoUtil is showing, tick items for
 * selection. Selection lives in each VideoItem's check string ("1" ticked, "0" not) in the
 * adapter's list, and uploadSelectCount mirrors the ticked total, pushed to VideoUtil after each
 * change. The public get...List methods turn ticked items into CopyItem or Uri lists for callers.
 * A scroll listener estimates fling speed and tells the adapter when a fling has effectively
 * stopped.
 */
package com.valtalix.scotti.video;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.VideoGridAdapter;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.File;
import java.util.ArrayList;

public class VideoGallery extends Activity {
	private static final String TAG = VideoGallery.class.getSimpleName();
	
	private Context mContext;
	private TextView txt_Empty;
	private GridView list_Content;
	private VideoGridAdapter mAdapter = null;
	
	private Handler handler_GetList = new Handler();
	
	private ProgressBar progress;
	
	/**
	 * Running count of ticked items, kept in step with VideoUtil.setUploadSelectCount; click
	 * handling adjusts it by one, while checkUploadSelectCount rebuilds it from the list.
	 */
	private int uploadSelectCount = 0;
	private VideoItem selectVideo = new VideoItem();
	/**
	 * Grid position recorded by the last long click; selectItem ticks the item at this index.
	 */
	private int selectFilePos = 0;
	
	/**
	 * Lets updateVideoList keep the empty text blank on the first empty result instead of showing
	 * a "not found" or "empty" message.
	 */
	private boolean isFirstRun = true;
	/**
	 * Guards against opening the player twice from repeated taps; it is cleared again in onResume.
	 */
	private boolean isGotoPlaying = false;
	
	private TextView txtPlay;
	private TextView txtTransfer;
	private TextView txtDelete;
	
	private LocalyticsSession localyticsSession;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_grid);
		
		// Order matters: findView creates the adapter and list views that setListener and
		// setItemDimension then use.
		findView();
		setListener();
		setItemDimension();
		
		// Localytics: Session Open Event
		localyticsSession = new LocalyticsSession(this.getApplicationContext());	// Context used to access device resources
		localyticsSession.open(LocalyticsConstants.getCustomDimension());			// Set Dimension
		localyticsSession.tagScreen("VideoGallery");
		// A customer ID is set only when the connection flag is up, so unconnected sessions upload
		// without one.
		if(NimbusAPI.mNimbusConnectFlag){
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);// set customer ID for current user
		}
		localyticsSession.upload();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isGotoPlaying = false;
		// Clears the grid so stale items are not shown during the delay before getList runs.
		mAdapter.setList(new ArrayList<VideoItem>());
		// The load is posted with a 500 ms delay rather than run inline; onPause removes it, so
		// leaving quickly never starts a load.
		handler_GetList.postDelayed(getList, 500);
		
		// Localytics: Session Open Event
		localyticsSession.open(LocalyticsConstants.getCustomDimension());			// Set Dimension
		localyticsSession.upload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Dropping the pending getList first keeps it from resuming the list thread after it is
		// stopped below.
		handler_GetList.removeCallbacks(getList);
		VideoUtil.stopGetVideoListThread();
		mAdapter.setPause(true);
		
		// Localytics: Session Close Event
		localyticsSession.close(LocalyticsConstants.getCustomDimension());			// Set Dimension
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		VideoUtil.closeGetVideoListThread();
		// Closes the list thread and cancels the adapter's work so neither outlives the activity;
		// System.gc only requests a collection.
		mAdapter.cancelTask();
		System.gc();
	}

	@Override
	public void onBackPressed(){
		// Back closes any open popup first; only when none of the four popups is showing does it
		// finish this screen and pass back to the parent activity.
		if((VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing()) ||
		   (VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing()) ||
		   (VideoUtil.popupWindowSort != null && VideoUtil.popupWindowSort.isShowing()) ||
		   (VideoUtil.popupWindowLongPressMenu_Media != null && VideoUtil.popupWindowLongPressMenu_Media.isShowing())){
			VideoUtil.closeAllPopupMenu();
		}else{
			finish();
			getParent().onBackPressed();
		}
	}
	
	private void findView() {
		mContext = this;
		
		txt_Empty = (TextView) findViewById(R.id.txt_Empty);
		list_Content = (GridView) findViewById(R.id.list_Content);
		
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		
		mAdapter = new VideoGridAdapter(mContext);
	}

	private void setListener() {
		list_Content.setEmptyView(txt_Empty);
		list_Content.setAdapter(mAdapter);
		list_Content.setOnItemClickListener(listClick_handler);
		list_Content.setOnItemLongClickListener(listLongClick_handler);
		list_Content.setOnScrollListener(listScroll_handler);
	}
	
	private void setItemDimension(){
		// Splits the display width into three equal columns after 2 px; for example, a width of
		// 720 gives (720 - 2) / 3 = 239 with integer division.
		VideoUtil.gridSize = (Dimension.displayWidth - 2) / 3;
		list_Content.setColumnWidth(VideoUtil.gridSize);
	}
	
	private Runnable getList = new Runnable(){
		public void run() {
			// On the first run the flag is cleared and a fresh list fetch starts; on later resumes
			// the paused fetch thread resumes and the adapter is unpaused.
			if(VideoUtil.getVideoListFlag){
				VideoUtil.getVideoListFlag = false;
				VideoUtil.getVideoList(true);
			}else{
				VideoUtil.resumeGetVideoListThread();
				mAdapter.setPause(false);
			}
		}
	};
	
	/**
	 * Hides the spinner and shows the list for the current device, where nowDeviceID 0 selects
	 * nimbusVideoList and any other value selects mobileVideoList.
	 */
	public void updateVideoList(){
		progress.setVisibility(View.GONE);
		if(VideoUtil.nowDeviceID == 0){
			mAdapter.setList(VideoUtil.nimbusVideoList);
		}else{
			mAdapter.setList(VideoUtil.mobileVideoList);
		}
		if(mAdapter.getList().size() <= 0){
			if(isFirstRun){
				isFirstRun = false;
				txt_Empty.setText("");
			}else{
				// An empty list while on device 0 and not connected shows the "not found" text,
				// left aligned; any other empty list shows the centred "empty" text.
				if(VideoUtil.nowDeviceID == 0 && !NimbusAPI.mNimbusConnectFlag){
					txt_Empty.setText(R.string.public_scotti_is_not_found);
					txt_Empty.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
				}else{
					txt_Empty.setText(R.string.public_empty);
					txt_Empty.setGravity(Gravity.CENTER);
				}
			}
		}else{
			txt_Empty.setText("");
		}
	}
	
	/**
	 * Switches the adapter into or out of tick mode and redraws; entering tick mode recounts the
	 * ticks already present.
	 */
	public void setIsUpload(boolean isUpload){
		mAdapter.setUploadFlag(isUpload);
		mAdapter.updateList();
		
		if(isUpload){
			checkUploadSelectCount();
		}
	}
	
	/**
	 * Rebuilds the count from the list itself instead of trusting the incremental counter;
	 * VideoUtil is set to 0 first, then to the final total.
	 */
	public void checkUploadSelectCount(){
		uploadSelectCount = 0;
		VideoUtil.setUploadSelectCount(0);
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			if(mAdapter.getList().get(i).getCheck().equals("1")){
				uploadSelectCount++;
			}
		}
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	private OnItemClickListener listClick_handler = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The item is read before the mode check because both the tick branch and the play
			// branch use it.
			selectVideo = mAdapter.getList().get(position);
			if((VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing()) ||
			   (VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing())){
				// Toggles the tick and moves the counter by one; the screen is tagged only when
				// the count reaches exactly 2, so going 1 to 2 tags and 3 to 2 does not.
				if(selectVideo.getCheck().equals("1")){
					mAdapter.setCheck(position, "0");
					uploadSelectCount--;
				}else{
					mAdapter.setCheck(position, "1");
					uploadSelectCount++;
					
					if(uploadSelectCount == 2){
						localyticsSession.tagScreen("Select Multiple (Videos)");
					}
				}
				mAdapter.updateList();
				VideoUtil.setUploadSelectCount(uploadSelectCount);
			}else{
				// Opens the player once; later taps are ignored until onResume clears
				// isGotoPlaying.
				if(!isGotoPlaying){
					localyticsSession.tagScreen("Individual Video");
					isGotoPlaying = true;
					VideoUtil.gotoPlayerScreen(selectVideo);
				}
			}
		}
	};

	private OnItemLongClickListener listLongClick_handler = new OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if((VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing()) ||
			   (VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing())){
				// Returning false in tick mode leaves the long press unconsumed.
				return false;
			}else{
				// Saves the position and item for later menu actions, then hands the item to
				// VideoUtil.setOpenItem. Returning true consumes the press, so no ordinary click
				// follows.
				selectFilePos = position;
				selectVideo = mAdapter.getList().get(position);
				VideoUtil.closeAllPopupMenu();
				VideoUtil.setOpenItem(selectVideo);
				return true;
			}
		}
	};
	
	private View.OnClickListener OnClick_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each menu entry highlights its own view, closes all popups and then hands
			// selectVideo, from the last click or long click, to the matching VideoUtil action.
			switch (v.getId()) {
				case R.id.txt_Play:
					localyticsSession.tagScreen("Individual Video");
					
					txtPlay.setBackgroundColor(0xFF227091);
					
					VideoUtil.closeAllPopupMenu();
		        	VideoUtil.gotoPlayerScreen(selectVideo);
					break;
				case R.id.txt_Transfer:
					txtTransfer.setBackgroundColor(0xFF227091);
					
		        	VideoUtil.closeAllPopupMenu();
					VideoUtil.setTransferItem(selectVideo);
					break;
				case R.id.txt_Delete:
					txtDelete.setBackgroundColor(0xFF227091);
					
		        	VideoUtil.closeAllPopupMenu();
		        	VideoUtil.setDeleteItem(selectVideo);
					break;
			}
		}
	};
	
	private void showLongPressMenu_Media(){
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_media, null);
		
		txtPlay = (TextView) popupView.findViewById(R.id.txt_Play);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);
		txtPlay.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);
		
		// Measuring with unspecified sizes before building the popup lets the WRAP_CONTENT window
		// size itself to the inflated layout.
		popupView.measure(0, 0);
		VideoUtil.popupWindowLongPressMenu_Media = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		VideoUtil.popupWindowLongPressMenu_Media.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Acts as a toggle: if no item is unticked (all ticked, or the list is empty) everything is
	 * unticked, otherwise everything is ticked.
	 */
	public void checkSelectItems(){
		boolean unselectFlag = true;
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			if(mAdapter.getList().get(i).getCheck().equals("0")){
				unselectFlag = false;
				break;
			}
		}
		
		if(unselectFlag){
			unselectAllItems();
		}else{
			selectAllItems();
		}
		mAdapter.updateList();
	}
	
	public void selectAllItems(){
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			mAdapter.getList().get(i).setCheck("1");
		}
		// The count is set straight to the list size, since every item is now ticked.
		uploadSelectCount = listSize;
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	public void unselectAllItems(){
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			mAdapter.getList().get(i).setCheck("0");
		}
		uploadSelectCount = 0;
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	public void selectItem(){
		// Uses selectFilePos from the last long click and raises the count by one without reading
		// the item's previous state.
		mAdapter.getList().get(selectFilePos).setCheck("1");
		uploadSelectCount++;
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	/**
	 * True when no item is ticked, which includes an empty list.
	 */
	public boolean checkUnselect(){
		boolean unselectFlag = true;
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			if(mAdapter.getList().get(i).getCheck().equals("1")){
				unselectFlag = false;
				break;
			}
		}
		return unselectFlag;
	}
	
	public ArrayList<CopyItem> getAddToList(){
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			VideoItem item = mAdapter.getList().get(i);
			
			if(item.getCheck().equals("1")){
				// Each ticked item's location goes through UploadAddToUtil.checkLocation before
				// its CopyItem is built.
				UploadAddToUtil.checkLocation(item.getLocation());
				
				boolean isDIR = false;
				boolean isNimbus = false;
				
				String path = item.getPath();
				// Locations "0" and "1" are marked isNimbus; any other value, including null, is
				// not. Entries are never directories here.
				if("0".equals(item.getLocation()) || "1".equals(item.getLocation())){
					isNimbus = true;
				}else{
					isNimbus = false;
				}
				
				addToList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}
		return addToList;
	}
	
	public ArrayList<Uri> getSelectUri(){
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			VideoItem item = mAdapter.getList().get(i);
			if(item.getCheck().equals("1")){
				// Each ticked path becomes a File, and every Uri that UploadShareToUtil returns
				// for it is appended, so one item may add more than one Uri.
				File file = new File(item.getPath());
				shareUris.addAll(UploadShareToUtil.getSelectUri(file));
			}
		}
		return shareUris;
	}
	
	public ArrayList<CopyItem> getDownloadList(){
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			VideoItem item = mAdapter.getList().get(i);
			if(item.getCheck().equals("1")){
				boolean isDIR = false;
				// Unlike the copy, delete and add-to lists, every ticked item is marked isNimbus
				// whatever its location.
				boolean isNimbus = true;
				String path = item.getPath();
				downloadList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}
		return downloadList;
	}
	
	public ArrayList<CopyItem> getCopyList(){
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			VideoItem item = mAdapter.getList().get(i);
			if(item.getCheck().equals("1")){
				boolean isDIR = false;
				boolean isNimbus = false;
				String path = item.getPath();
				// Same rule as getAddToList: locations "0" and "1" give isNimbus true, and no
				// location check is called.
				if("0".equals(item.getLocation()) || "1".equals(item.getLocation())){
					isNimbus = true;
				}else{
					isNimbus = false;
				}
				copyList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}
		return copyList;
	}
	
	public ArrayList<CopyItem> getDeleteList(){
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		
		int listSize = mAdapter.getList().size();
		for(int i = 0 ; i < listSize ; i++){
			VideoItem item = mAdapter.getList().get(i);
			if(item.getCheck().equals("1")){
				boolean isDIR = false;
				boolean isNimbus = false;
				String path = item.getPath();
				// Builds the same CopyItem list as getCopyList; only the caller's use of it
				// differs.
				if("0".equals(item.getLocation()) || "1".equals(item.getLocation())){
					isNimbus = true;
				}else{
					isNimbus = false;
				}
				deleteList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}
		return deleteList;
	}
	
	
	
	/*************************
	 * Fling Scroll Function *
	 *************************/
	private AbsListView.OnScrollListener listScroll_handler = new AbsListView.OnScrollListener() {
		// Listener-local state: the previous first visible position, how many calls in a row saw
		// no movement, and counters that decide when a fling counts as stopped.
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private boolean isFling = false;
		private int onScrollStopCnt = 0;
		private int onScrollStopCancelCnt = 0;
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
			Log.i(TAG, "*** onSCROLL ***");
			// The distance moved in grid positions since the last call; a repeat of the same
			// position raises onScrollCnt, which divides the speed further.
			int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);	 // 計算scroll的總數
			if(scrollViewCnt == 0){	// 重複相同位置
				onScrollCnt++;
			}else{
				onScrollCnt = 1;
			}
			// Integer speed estimate: a jump of 9 positions on a fresh move gives (9 / 3) / 1 = 3,
			// while 5 positions gives 1 and no movement gives 0.
			int scrollSpeed = (scrollViewCnt/3) / onScrollCnt;				 // 計算scroll速度
			Log.i(TAG, "scrollSpeed --> " + scrollSpeed);
			
			OLD_firstVisibleItem = firstVisibleItem;
			
			if(scrollSpeed <= 1 && isFling == true){
				if(scrollSpeed <= 0){
					// Post-increment compares the old count, so the fling ends on the call where
					// the stop counter first exceeds FileManager.ANDROID_SCROLL_STOP_CNT, and the
					// adapter's fling flag is then cleared.
					if(onScrollStopCnt++ > FileManager.ANDROID_SCROLL_STOP_CNT){
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(false);
					}
				}else if(scrollSpeed <= 1){
					// A speed of 1 resets the stop counter once this counter passes 3; it is never
					// reset here, so after the fourth such call every speed-1 call resets it.
					if(onScrollStopCancelCnt++ > 3){
						onScrollStopCnt = 0;		// Scolling speed變快時重置停止scoll累計cnt
					}
				}
			}else if(scrollSpeed >= 2){
				// A speed of 2 or more resets the stop counter whether or not a fling is active.
				onScrollStopCnt = 0;				// Scolling speed變快時重置停止scoll累計cnt
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 滾動停止
				Log.i(TAG, "*** SCROLL_STATE_IDLE ***");
				// Idle clears both the scroll and fling flags in the adapter, which also ends any
				// fling the speed check had not yet stopped.
				mAdapter.setScrollFlag(false);
				
				isFling = false;
				mAdapter.setFlingFlag(false);
				
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 觸控移動
				Log.i(TAG, "*** SCROLL_STATE_TOUCH_SCROLL ***");
				mAdapter.setScrollFlag(true);
				
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 甩動滾動
				Log.i(TAG, "*** SCROLL_STATE_FLING ***");
				// Only the fling state sets isFling, which enables the speed-based stop check in
				// onScroll.
				isFling = true;
				mAdapter.setFlingFlag(true);
				
				break;
			}
		}
	};
}
