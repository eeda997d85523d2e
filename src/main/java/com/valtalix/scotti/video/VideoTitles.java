/*
 * Shows a list of videos and lets the user play them, or check several for transfer, copy, share
 * and delete. VideoUtil.nowDeviceID picks the source: 0 uses VideoUtil.nimbusVideoList and any
 * other value uses mobileVideoList. onResume empties the adapter and posts getList 500 ms later;
 * getList either starts a fresh fetch or resumes the paused fetch thread. The static popups in
 * VideoUtil are shared state. While an upload popup is showing, a tap toggles an item's check
 * string between "1" and "0" instead of opening the player. uploadSelectCount tracks the checked
 * items and is mirrored to VideoUtil, and the get*List methods turn the checked items into
 * CopyItem lists.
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
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.VideoListAdapter;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.filemanager.UploadShareToUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.File;
import java.util.ArrayList;

public class VideoTitles extends Activity
{
	private static final String TAG = VideoTitles.class.getSimpleName();
	private Context mContext;
	private TextView txt_Empty;
	private ListView list_Content;
	private ProgressBar progress;
	private VideoListAdapter mAdapter = null;
	private Handler handler_GetList = new Handler();
	private TextView txtPlay, txtTransfer, txtDelete;
	
	/**
	 * Number of items whose check is "1". The tap handler adjusts it by one per tap, so it must
	 * match the adapter's list; checkUploadSelectCount rebuilds it from scratch.
	 */
	private int uploadSelectCount = 0;
	private VideoItem selectVideo = new VideoItem();
	private int selectFilePos = 0;
	/**
	 * The first empty list after creation leaves the empty view blank; later empty lists show one
	 * of two messages in updateVideoList.
	 */
	private boolean isFirstRun = true;
	/**
	 * Set when a tap opens the player, so further taps do nothing until onResume clears it.
	 */
	private boolean isGotoPlaying = false;
	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		
		findView();
		setListener();

		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("VideoTitles");

		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}

		localyticsSession.upload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isGotoPlaying = false;
		// Empties the list so old entries are not shown while the delayed fetch is pending.
		mAdapter.setList(new ArrayList<VideoItem>());
		handler_GetList.postDelayed(getList, 500);
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops a fetch still waiting from onResume and pauses the thread and adapter; the else
		// branch of getList undoes both.
		handler_GetList.removeCallbacks(getList);
		VideoUtil.stopGetVideoListThread();
		mAdapter.setPause(true);
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		VideoUtil.closeGetVideoListThread();
		mAdapter.cancelTask();

		System.gc();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes any of the four shared popups that is showing. Only when none is
		// showing does the activity finish and pass the press on to its parent activity.
		if ((VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing()) || (VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing()) || (VideoUtil.popupWindowSort != null && VideoUtil.popupWindowSort.isShowing()) || (VideoUtil.popupWindowLongPressMenu_Media != null && VideoUtil.popupWindowLongPressMenu_Media.isShowing()))
		{
			VideoUtil.closeAllPopupMenu();
		}
		else
		{
			finish();
			getParent().onBackPressed();
		}
	}

	private void findView()
	{
		mContext = this;
		txt_Empty = (TextView) findViewById(R.id.txt_Empty);
		list_Content = (ListView) findViewById(R.id.list_Content);
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		// The adapter is created here, before setListener attaches it, and onResume and onPause
		// use it; findView must therefore run first in onCreate.
		mAdapter = new VideoListAdapter(mContext);
	}

	private void setListener()
	{
		list_Content.setEmptyView(txt_Empty);
		list_Content.setAdapter(mAdapter);
		list_Content.setOnItemClickListener(listClick_handler);
		list_Content.setOnItemLongClickListener(listLongClick_handler);
		list_Content.setOnScrollListener(listScroll_handler);
	}

	public void updateVideoList()
	{
		progress.setVisibility(View.GONE);
		// Device id 0 selects the Nimbus list; any other id selects the mobile list.
		if (VideoUtil.nowDeviceID == 0) {
			mAdapter.setList(VideoUtil.nimbusVideoList);
		}
		else {
			mAdapter.setList(VideoUtil.mobileVideoList);
		}

		// An empty list has three outcomes. On the first run the text is blank. With device 0 and
		// no connection, the not-found message is shown aligned left. Otherwise the generic empty
		// message is centred.
		if (mAdapter.getList().size() <= 0)
		{
			if (isFirstRun)
			{
				isFirstRun = false;
				txt_Empty.setText("");
			}
			else if (VideoUtil.nowDeviceID == 0 && !NimbusAPI.mNimbusConnectFlag) {
				txt_Empty.setText(R.string.public_scotti_is_not_found);
				txt_Empty.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
			else
			{
				txt_Empty.setText(R.string.public_empty);
				txt_Empty.setGravity(Gravity.CENTER);
			}
		}
		else
		{
			txt_Empty.setText("");
		}
	}
	
	/**
	 * Counts are rebuilt only when entering upload mode; leaving it only refreshes the adapter.
	 */
	public void setIsUpload(boolean isUpload)
	{
		mAdapter.setUploadFlag(isUpload);
		mAdapter.updateList();
		if (isUpload)
			checkUploadSelectCount();
	}
	
	public void checkUploadSelectCount()
	{
		uploadSelectCount = 0;
		VideoUtil.setUploadSelectCount(0);
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			if (mAdapter.getList().get(index).getCheck().equals("1"))
				uploadSelectCount++;
		}
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	/**
	 * getListFlag works as a one-shot. The first run clears it and calls getVideoList(true). Later
	 * resumes find it false, so they only resume the existing thread and unpause the adapter.
	 */
	private Runnable getList = new Runnable()
	{
		public void run()
		{
			if (VideoUtil.getVideoListFlag)
			{
				VideoUtil.getVideoListFlag = false;
				VideoUtil.getVideoList(true);
			}
			else 
			{
				VideoUtil.resumeGetVideoListThread();
				mAdapter.setPause(false);
			}
		}
	};
	
	private OnItemClickListener listClick_handler = new OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			selectVideo = mAdapter.getList().get(position);
			// With either upload popup showing, the tap toggles the item's check and adjusts the
			// count by one. Otherwise it opens the player once.
			if ((VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing()) || (VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing())) {
				if (selectVideo.getCheck().equals("1"))
				{
					mAdapter.setCheck(position, "0");
					uploadSelectCount--;
				}
				else
				{
					mAdapter.setCheck(position, "1");
					uploadSelectCount++;

					// Fires when the count reaches exactly 2. Going from 2 to 3 does not tag
					// again, but dropping to 1 and rising back to 2 does.
					if (uploadSelectCount == 2) {
						localyticsSession.tagScreen("Select Multiple (Videos)");
					}
				}
				
				mAdapter.updateList();
				VideoUtil.setUploadSelectCount(uploadSelectCount);
			}
			else {
				if (!isGotoPlaying) {
					localyticsSession.tagScreen("Individual Video");
					isGotoPlaying = true;
					VideoUtil.gotoPlayerScreen(selectVideo);
				}
			}
		}
	};

	private OnItemLongClickListener listLongClick_handler = new OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// In upload mode the long press returns false, leaving the event unconsumed. Otherwise
			// it stores the position for selectItem and the item for the menu actions, then passes
			// the item to VideoUtil.setOpenItem.
			if ((VideoUtil.popupWindowUploadTop != null && VideoUtil.popupWindowUploadTop.isShowing()) || (VideoUtil.popupWindowUploadBottom != null && VideoUtil.popupWindowUploadBottom.isShowing())) {
				return false;
			} else {
				selectFilePos = position;
				selectVideo = mAdapter.getList().get(position);
				VideoUtil.closeAllPopupMenu();
				VideoUtil.setOpenItem(selectVideo);
				return true;
			}
		}
	};
	
	private OnClickListener OnClick_Listener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each action highlights the tapped entry, closes all popups and hands the item saved
			// by the last tap or long press to VideoUtil.
			switch (v.getId())
			{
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

	private AbsListView.OnScrollListener listScroll_handler = new AbsListView.OnScrollListener()
	{
		// OLD_firstVisibleItem holds the previous top row. onScrollCnt counts consecutive
		// callbacks in which the top row did not move. The two stop counters decide when a fling
		// is considered over.
		private int OLD_firstVisibleItem = 0;
		private int onScrollCnt = 1;
		private boolean isFling = false;
		private int onScrollStopCnt = 0;
		private int onScrollStopCancelCnt = 0;

		// The fling flag is set for the adapter here and cleared at idle; onScroll may clear it
		// sooner.
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
				case OnScrollListener.SCROLL_STATE_FLING:
					Log.i(TAG, "*** SCROLL_STATE_FLING ***");
					isFling = true;
					mAdapter.setFlingFlag(true);
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Log.i(TAG, "*** SCROLL_STATE_TOUCH_SCROLL ***");
					mAdapter.setScrollFlag(true);
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					Log.i(TAG, "*** SCROLL_STATE_IDLE ***");
					mAdapter.setScrollFlag(false);
					isFling = false;
					mAdapter.setFlingFlag(false);
					break;
			}
		}

		// Treats a fling as finished once the scroll speed stays at zero for enough callbacks
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			Log.i(TAG, "*** onSCROLL ***");
			int scrollViewCnt = Math.abs(firstVisibleItem - OLD_firstVisibleItem);
			if (scrollViewCnt == 0) {
				onScrollCnt++;
			}
			else {
				onScrollCnt = 1;
			}
			// When the top row moved, onScrollCnt is 1, so the speed equals the rows moved. For
			// example, a top row going from 10 to 13 gives 3, and staying at 13 gives 0.
			int ScrollSpeed = scrollViewCnt / onScrollCnt;
			Log.i(TAG, "scrollSpeed --> " + ScrollSpeed);
			OLD_firstVisibleItem = firstVisibleItem;
			if (ScrollSpeed <= 1 && isFling) {
				if (ScrollSpeed <= 0) {
					// Because of the post-increment, the fling is declared stopped on the
					// (ANDROID_SCROLL_STOP_CNT + 2)th zero-speed callback since the last reset.
					if (onScrollStopCnt++ > FileManager.ANDROID_SCROLL_STOP_CNT) {
						Log.i(TAG, "*** SCROLL_STATE_FLING_STOP ***");
						onScrollStopCnt = 0;
						isFling = false;
						mAdapter.setFlingFlag(false);
					}
				} else if (ScrollSpeed <= 1) {
					// onScrollStopCancelCnt is not reset here, so from the third speed-1 callback
					// onward each one restarts the stop count.
					if (onScrollStopCancelCnt++ > 1) {
						onScrollStopCnt = 0;
					}
				}
			}
			else if (ScrollSpeed >= 2) {
				onScrollStopCnt = 0;
			}
		}
	};

	/**
	 * Works as a select-all toggle. If any item is unchecked, all items are checked. If every item
	 * is checked, or the list is empty, all are unchecked.
	 */
	public void checkSelectItems()
	{
		boolean unselectFlag = true;
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			if (mAdapter.getList().get(index).getCheck().equals("0"))
			{
				unselectFlag = false;
				break;
			}
		}
		
		if (unselectFlag)
		{
			unselectAllItems();
		}
		else
		{
			selectAllItems();
		}
		
		mAdapter.updateList();
	}
	
	public void selectAllItems()
	{
		int size = mAdapter.getList().size();
		for (int index = 0; index < size; index++)
		{
			mAdapter.getList().get(index).setCheck("1");
		}
		// The count is set straight to the list size rather than counted.
		uploadSelectCount = size;
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	public void unselectAllItems()
	{
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			mAdapter.getList().get(index).setCheck("0");
		}
		
		uploadSelectCount = 0;
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	/**
	 * Uses the position saved by the last long press, so it assumes one has happened on the
	 * current list.
	 */
	public void selectItem()
	{
		mAdapter.getList().get(selectFilePos).setCheck("1");
		uploadSelectCount++;
		VideoUtil.setUploadSelectCount(uploadSelectCount);
	}
	
	/**
	 * The TextViews are kept in fields so the menu handler can recolour them. The popup is stored
	 * in VideoUtil so that onBackPressed and closeAllPopupMenu can find and close it.
	 */
	private void showLongPressMenu_Media()
	{
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.files_menu_long_press_media, null);
		txtPlay = (TextView) popupView.findViewById(R.id.txt_Play);
		txtTransfer = (TextView) popupView.findViewById(R.id.txt_Transfer);
		txtDelete = (TextView) popupView.findViewById(R.id.txt_Delete);

		txtPlay.setOnClickListener(OnClick_Listener);
		txtTransfer.setOnClickListener(OnClick_Listener);
		txtDelete.setOnClickListener(OnClick_Listener);

		popupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		VideoUtil.popupWindowLongPressMenu_Media = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		VideoUtil.popupWindowLongPressMenu_Media.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Returns true when no item is checked, including when the list is empty.
	 */
	public boolean checkUnselect()
	{
		boolean unselectFlag = true;
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			if (mAdapter.getList().get(index).getCheck().equals("1"))
			{
				unselectFlag = false;
				break;
			}
		}
		return unselectFlag;
	}
	
	/**
	 * Only checked items are included, and none is marked as a directory. A location of "0" or "1"
	 * marks the item as Nimbus; for example, location "2" gives isNimbus false.
	 */
	public ArrayList<CopyItem> getAddToList() {
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();

		for (int index = 0, size = mAdapter.getList().size(); index < size; index++) {
			VideoItem item = mAdapter.getList().get(index);
			if (item.getCheck().equals("1"))
			{
				boolean isDIR = false;
				
				UploadAddToUtil.checkLocation(item.getLocation());
				 
				boolean isNimbus = false;
				if ("0".equals(item.getLocation()) || "1".equals(item.getLocation())) {
					isNimbus = true;
				}
				
				String path = item.getPath();
				
				addToList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}
		
		return addToList;
	}
	
	/**
	 * Each checked path is wrapped in a File, and every Uri that UploadShareToUtil returns for it
	 * is appended to the list.
	 */
	public ArrayList<Uri> getSelectUri()
	{
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			VideoItem item = mAdapter.getList().get(index);
			if (item.getCheck().equals("1"))
			{
				File file = new File(item.getPath());
				shareUris.addAll(UploadShareToUtil.getSelectUri(file));
			}
		}
		
		return shareUris;
	}
	
	/**
	 * Every checked item is marked as Nimbus, whatever its location.
	 */
	public ArrayList<CopyItem> getDownloadList()
	{
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		for (int i = 0, size = mAdapter.getList().size(); i < size; i++)
		{
			VideoItem item = mAdapter.getList().get(i);
			if (item.getCheck().equals("1"))
			{
				downloadList.add(new CopyItem(false, true, item.getPath()));
			}
		}
		
		return downloadList;
	}
	
	/**
	 * Same selection and Nimbus rule as getAddToList, without the checkLocation call.
	 */
	public ArrayList<CopyItem> getCopyList()
	{
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			VideoItem item = mAdapter.getList().get(index);
			if (item.getCheck().equals("1"))
			{
				boolean isDIR = false;
				
				boolean isNimbus = false;
				if ("0".equals(item.getLocation()) || "1".equals(item.getLocation())) {
					isNimbus = true;
				}
				
				String path = item.getPath();
				copyList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}
		
		return copyList;
	}
	
	/**
	 * Builds the same CopyItem entries as getCopyList, using the Nimbus rule of location "0" or
	 * "1".
	 */
	public ArrayList<CopyItem> getDeleteList()
	{
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		for (int index = 0, size = mAdapter.getList().size(); index < size; index++)
		{
			VideoItem item = mAdapter.getList().get(index);
			if (item.getCheck().equals("1"))
			{
				boolean isDIR = false;
				
				boolean isNimbus = false;
				if ("0".equals(item.getLocation()) || "1".equals(item.getLocation())) {
					isNimbus = true;
				}
				
				String path = item.getPath();
				deleteList.add(new CopyItem(isDIR, isNimbus, path));
			}
		}

		return deleteList;
	}
}
