/*
 * Loads video lists from two sources on background threads: a Nimbus device, fetched page by page
 * through NimbusAPI, and the phone's MediaStore, read row by row. Each worker puts a batch in its
 * partial list, clears that source's pending flag and posts a runnable to the Handler. The
 * runnable merges the batch into the public list under the lock, sets the flag back so the worker
 * can continue, and asks the current tab activity to redraw. The other methods forward selection,
 * upload and list requests to the current tab activity, VideoTitles on tab 0 or VideoGallery on
 * tab 1. They all go through videoMainActivity without a null check, so it must be set before any
 * of them is called.
 */
package com.valtalix.scotti.video;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.SortArrayList;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.playscreen.PlayScreenUtil;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoUtil {

	/**
	 * Guards the hand-off of batches between the worker threads and the Handler thread: workers
	 * store or append batches under it, and the update runnables copy them into the shown lists
	 * under it.
	 */
	private static final Lock reentrantLock = new ReentrantLock();

	/**
	 * Host activity. Its local activity manager supplies the current tab activity for every
	 * forwarding method.
	 */
	public static VideoMain videoMainActivity = null;
	public static PopupWindow popupWindowSort = null;
	public static PopupWindow popupWindowUploadTop = null;
	public static PopupWindow popupWindowUploadBottom = null;
	public static PopupWindow popupWindowLongPressMenu_Media = null;

	/**
	 * 0 selects VideoTitles and 1 selects VideoGallery. With any other value, the forwarding
	 * methods do nothing and return their default values.
	 */
	public static int nowCurrentTab = 0;
	/**
	 * 0 shows the Nimbus list and 1 the phone list. getVideoList switches to 1 when Nimbus is not
	 * connected.
	 */
	public static int nowDeviceID = 0;
	/**
	 * Index of the next Nimbus page to request. getNimbusVideoList resets it to 0.
	 */
	private static int nowPage = 0;
	/**
	 * Counts the phone batches of 100 published since getMobileVideoList reset it.
	 */
	private static int nowMobilePage = 0;
	public static int sortBy = 0;
	public static boolean sortAscending = true;
	public static boolean getVideoListFlag = true;
	public static boolean isGetNimbusVideoListFlag = false;
	public static boolean isGetMobileVideoListFlag = false;
	public static boolean isGetNimbusFirstPageListFlag = false;
	/**
	 * Handshake flag: true lets the Nimbus worker fetch the next page, and false means a page is
	 * waiting in nimbusPartialVideoList for the runnable. It is volatile because both threads
	 * write it.
	 */
	private static volatile boolean isUpdateNimbusPartialVideoList = false;
	public static boolean isGetMobileFirstPageListFlag = false;
	private static volatile boolean isUpdateMobilePartialVideoList = false;
	private static Thread td_getNimbusVideoList = null;
	private static Thread td_getMobileVideoList = null;
	/**
	 * Pause switches. While one is false, its worker keeps looping with 10 ms sleeps without
	 * fetching, and the thread stays alive.
	 */
	private static volatile boolean td_getNimbusVideoList_Run = true;
	private static volatile boolean td_getMobileVideoList_Run = true;
	/**
	 * The Nimbus worker sets this to true when the last fetched page held fewer than 100 items,
	 * meaning the list is complete. setSort reads it.
	 */
	private static boolean runSorting = false;
	/**
	 * Bound to the looper of the thread that first initializes this class, so both update
	 * runnables run on that thread.
	 */
	private static Handler handler_UpdateVideoList = new Handler();
	/**
	 * Each partial list holds one pending batch. The two public lists below accumulate all merged
	 * batches and are what the tabs display.
	 */
	private static ArrayList<VideoItem> nimbusPartialVideoList = new ArrayList<VideoItem>();
	private static ArrayList<VideoItem> mobilePartialVideoList = new ArrayList<VideoItem>();
	public static ArrayList<VideoItem> nimbusVideoList = new ArrayList<VideoItem>();
	public static ArrayList<VideoItem> mobileVideoList = new ArrayList<VideoItem>();
	private static boolean isUpdateChange = false;
	/**
	 * Number of columns in the gallery grid.
	 */
	public static final int GALLERY_COLUMN_COUNT = 3;
	public static int gridSize = 100;

	/**
	 * Runs on the Handler thread. It redraws the tab and closes the progress dialog only while
	 * Nimbus is the shown device, so a phone-side view is left untouched.
	 */
	private static Runnable updateNimbusVideoList = new Runnable() {
		public void run() {
			// When no page is pending (isUpdateNimbusPartialVideoList is true), this run only
			// redraws. Merging is skipped because nimbusPartialVideoList is never cleared here, and
			// merging again would append the same page twice.
			if (isUpdateNimbusPartialVideoList != true) {
				if (isGetNimbusFirstPageListFlag == true)
					isGetNimbusFirstPageListFlag = false;
				reentrantLock.lock();
				nimbusVideoList.addAll(nimbusPartialVideoList);
				reentrantLock.unlock();
				isUpdateNimbusPartialVideoList = true;
			}
			// The cast below depends on nowCurrentTab matching the class of the current activity.
			// A mismatch throws ClassCastException.
			Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
			if (nowDeviceID == 0) {
				if (nowCurrentTab == 0) {
					VideoTitles Act = (VideoTitles) currentAct;
					Act.updateVideoList();
				} else if (nowCurrentTab == 1) {
					VideoGallery Act = (VideoGallery) currentAct;
					Act.updateVideoList();
				}
				videoMainActivity.closeProgressDialog();
			}
		}
	};
	
	/**
	 * Clearing after the merge is needed because the phone worker appends row by row into this
	 * same list instead of replacing it. Without the clear, the next batch would carry the earlier
	 * items again.
	 */
	private static Runnable updateMobileVideoList = new Runnable() {
		public void run() {
			if (isUpdateMobilePartialVideoList != true) {
				if (isGetMobileFirstPageListFlag)
					isGetMobileFirstPageListFlag = false;
				reentrantLock.lock();
				mobileVideoList.addAll(mobilePartialVideoList);
				mobilePartialVideoList.clear();
				reentrantLock.unlock();
				isUpdateMobilePartialVideoList = true;
			}

			Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
			if (nowDeviceID == 1) {
				if (nowCurrentTab == 0) {
					VideoTitles Act = (VideoTitles) currentAct;
					Act.updateVideoList();
				} else if (nowCurrentTab == 1) {
					VideoGallery Act = (VideoGallery) currentAct;
					Act.updateVideoList();
				}
				videoMainActivity.closeProgressDialog();
			}
		}
	};

	/**
	 * Closing first interrupts any live worker and resets its flag, so both branches below start a
	 * fresh load. Without a Nimbus connection, the view switches to the phone source instead of
	 * fetching.
	 */
	public static void getVideoList(boolean isShowProgress) {
		closeGetVideoListThread();
		if (isGetNimbusVideoListFlag == false) {
			if(NimbusAPI.mNimbusConnectFlag == true){
				getNimbusVideoList(isShowProgress);
			} else {
				nowDeviceID = 1;
				videoMainActivity.setSwitchChange();
			}
		}
		if (isGetMobileVideoListFlag == false) {
			getMobileVideoList(isShowProgress);
		}
	}

	/**
	 * Only lifts a pause. It does not restart a thread that has finished or been interrupted.
	 */
	public static void resumeGetVideoListThread() {
		if (td_getNimbusVideoList_Run == false)
			td_getNimbusVideoList_Run = true;
		if (td_getMobileVideoList_Run == false)
			td_getMobileVideoList_Run = true;
	}

	public static void stopGetVideoListThread() {
		if (td_getNimbusVideoList_Run == true)
			td_getNimbusVideoList_Run = false;
		if (td_getMobileVideoList_Run == true)
			td_getMobileVideoList_Run = false;
	}

	/**
	 * Pausing first keeps a worker from starting a new fetch. The interrupt then ends its loop at
	 * the next check or during its sleep. Flags are reset only for live threads, because a
	 * finished thread has already set its own flag to false.
	 */
	public static void closeGetVideoListThread() {
		stopGetVideoListThread();

		if (td_getNimbusVideoList != null && td_getNimbusVideoList.isAlive()) {
			td_getNimbusVideoList.interrupt();
			isGetNimbusVideoListFlag = false;
		}
		if (td_getMobileVideoList != null && td_getMobileVideoList.isAlive()) {
			td_getMobileVideoList.interrupt();
			isGetMobileVideoListFlag = false;
		}
	}

	/**
	 * The pending flag starts true, so the worker's first iteration fetches page 0 at once.
	 */
	public static void getNimbusVideoList(boolean isShow) {
		if(isShow)
			videoMainActivity.showProgressDialog();
		isGetNimbusVideoListFlag = true;
		isGetNimbusFirstPageListFlag = true;
		td_getNimbusVideoList_Run = true;
		isUpdateNimbusPartialVideoList = true;
		nimbusVideoList.clear();
		nimbusPartialVideoList.clear();
		nowPage = 0;

		td_getNimbusVideoList = new Thread(new Runnable() {
			public void run() {

				// Fetches when not paused and the previous page has been merged; otherwise it
				// polls every 10 ms.
				while (!Thread.currentThread().isInterrupted()) {

					if (td_getNimbusVideoList_Run && isUpdateNimbusPartialVideoList) {
						nimbusPartialVideoList.clear();
						ArrayList<VideoItem> pageList = NimbusAPI.getVideosPageList(videoMainActivity, nowPage);
						reentrantLock.lock();
						// The whole list reference is replaced under the lock, so the runnable
						// copies either the old page or the new one.
						nimbusPartialVideoList = pageList;
						reentrantLock.unlock();

						// The network call may take time. An interrupt during it means
						// getVideoList has started a newer load, and returning here keeps this
						// stale page from being posted.
						if (Thread.currentThread().isInterrupted()) {
							return;
						}

						// A full page (100 items) means more pages may follow
						if (nimbusPartialVideoList.size() == 100)
							runSorting = false;
						else
							runSorting = true;
						
						// Blocks further fetching until updateNimbusVideoList has merged this page
						// and set the flag back to true.
						isUpdateNimbusPartialVideoList = false;
						isUpdateChange = false;
						handler_UpdateVideoList.postDelayed(updateNimbusVideoList, 0);
						nowPage++;
						
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
					// This check also runs after a sleep and then reads the previous page's size,
					// so a wait after a full page continues the loop. Example: pages of 100, 100
					// and 37 items take three fetches and end with nowPage at 3; the page cap of
					// 100000 also stops the loop.
					if (nimbusPartialVideoList.size() != 100 || nowPage >= 100000) {
						isGetNimbusVideoListFlag = false;
						break;
					}
				}
			}
		});
		td_getNimbusVideoList.start();
	}

	/**
	 * Resets the phone-side state the same way as the Nimbus load, then scans MediaStore on a new
	 * thread.
	 */
	public static void getMobileVideoList(boolean isShow) {
		if(isShow)
			videoMainActivity.showProgressDialog();
		isGetMobileVideoListFlag = true;
		isGetMobileFirstPageListFlag = true;
		td_getMobileVideoList_Run = true;
		isUpdateMobilePartialVideoList = true;
		mobileVideoList.clear();
		mobilePartialVideoList.clear();
		nowMobilePage = 0;

		td_getMobileVideoList = new Thread(new Runnable() {
			public void run() {
				Uri sig = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String[] thumbColumns = { MediaStore.Video.Media._ID,
						MediaStore.Video.VideoColumns.DATA,
						MediaStore.Video.VideoColumns.DISPLAY_NAME,
						MediaStore.Video.VideoColumns.SIZE,
						MediaStore.Video.VideoColumns.DATE_TAKEN,
						MediaStore.Video.VideoColumns.TITLE,
						MediaStore.Video.VideoColumns.DESCRIPTION,
						MediaStore.Video.VideoColumns.DURATION };
				String selection = null;
				String[] selectionArgs = null;
				// Rows come back ordered by display name.
				String sortOrder = thumbColumns[2];

				// A null cursor skips straight to the final publish, which then merges an empty
				// batch.
				Cursor origCursor = videoMainActivity.getContentResolver().query(sig, thumbColumns, selection, selectionArgs, sortOrder);
				if (origCursor != null) {
					if (origCursor.getCount() > 0) {
						origCursor.moveToFirst();
						do {

							if (Thread.currentThread().isInterrupted()) {
								origCursor.close();
								return;
							}
							
							// When paused or waiting for a merge, the cursor stays on the same
							// row, and that row is read after a 10 ms sleep.
							if (td_getMobileVideoList_Run && isUpdateMobilePartialVideoList) {
								// Phone items get location "3". gotoPlayerScreen maps every
								// location other than "0" and "1" to player location 1.
								String location = "3";
								String display_name = origCursor.getString(origCursor.getColumnIndexOrThrow(thumbColumns[2]));
								String path = origCursor.getString(origCursor.getColumnIndexOrThrow(thumbColumns[1]));
								String size = String.valueOf(origCursor.getLong(origCursor.getColumnIndexOrThrow(thumbColumns[3])));
								String datetaken = String.valueOf(origCursor.getLong(origCursor.getColumnIndexOrThrow(thumbColumns[4])));
								String title = origCursor.getString(origCursor.getColumnIndexOrThrow(thumbColumns[5]));
								String description = origCursor.getString(origCursor.getColumnIndexOrThrow(thumbColumns[6]));
								String duration = Dimension.getDurationFormat(origCursor.getLong(origCursor.getColumnIndexOrThrow(thumbColumns[7])));

								// Falls back to a name derived from the file path when MediaStore
								// gives no display name.
								if (display_name == null) {
									display_name = FileManager.getFileNameFromPath(path);
								}

								reentrantLock.lock();
								mobilePartialVideoList.add(new VideoItem(
										location,
										display_name,
										path,
										size,
										datetaken,
										title,
										description,
										duration,
										"",
										"0"));
								reentrantLock.unlock();

								origCursor.moveToNext();
								// Publish the collected items every 100 entries
								if (mobilePartialVideoList.size() % 100 == 0) {
									// Because the runnable empties the partial list, its size
									// counts only rows added since the last merge. Example: 250
									// rows publish 100 and 100 here, and the last 50 are published
									// after the loop.
									isUpdateMobilePartialVideoList = false;
									isUpdateChange = false;
									handler_UpdateVideoList.postDelayed(updateMobileVideoList, 0);
									nowMobilePage++;
								}
							} else {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
									origCursor.close();
									return;
								}
							}

							// After moveToNext steps past the last row, the position equals the
							// count and the loop ends. The while condition itself stays true for a
							// non-null cursor.
							if (origCursor.getPosition() == origCursor.getCount()) {
								break;
							}
						} while (origCursor != null);
					}
					
					origCursor.close();
				}

				// Publishes the leftover rows, fewer than 100 and possibly none, even when the
				// cursor was null or empty. The flag is cleared so that the runnable merges them.
				isUpdateChange = false;
				isUpdateMobilePartialVideoList = false;
				handler_UpdateVideoList.postDelayed(updateMobileVideoList, 0);
				isGetMobileVideoListFlag = false;
			}
		});
		td_getMobileVideoList.start();
	}

	public static void updateVideoList(){
		// The next run merges only a page that is still pending, otherwise it only redraws.
		// Removing a queued copy first keeps a single pending run per source.
		isUpdateChange = true;
		if (nowDeviceID == 0) {
			handler_UpdateVideoList.removeCallbacks(updateNimbusVideoList);
			handler_UpdateVideoList.postDelayed(updateNimbusVideoList, 0);
		}else{
			handler_UpdateVideoList.removeCallbacks(updateMobileVideoList);
			handler_UpdateVideoList.postDelayed(updateMobileVideoList, 0);
		}
	}
	
	/**
	 * Dismisses only the popups that are showing. Closing the bottom upload popup also turns off
	 * upload mode on the current tab.
	 */
	public static void closeAllPopupMenu() {
		if (popupWindowSort != null && popupWindowSort.isShowing()) {
			popupWindowSort.dismiss();
		}
		if(popupWindowUploadTop != null && popupWindowUploadTop.isShowing()) {
			popupWindowUploadTop.dismiss();
		}
		if(popupWindowUploadBottom != null && popupWindowUploadBottom.isShowing()) {
			popupWindowUploadBottom.dismiss();
			setIsUpload(false);
		}
		if (popupWindowLongPressMenu_Media != null && popupWindowLongPressMenu_Media.isShowing()) {
			popupWindowLongPressMenu_Media.dismiss();
		}
	}
	
	/**
	 * Does nothing when nowCurrentTab is neither 0 nor 1.
	 */
	public static void setIsUpload(boolean isUpload) {
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			Act.setIsUpload(isUpload);
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			Act.setIsUpload(isUpload);
		}
	}
	public static void setUploadSelectCount(int uploadSelectCount) {
		videoMainActivity.setUploadSelectCount(uploadSelectCount);
	}

	public static void setSort() {
		// The Nimbus list sorts only once fetching has ended and its last page was short, the phone
		// list once its own loading has ended. Otherwise, rows appended later would land unsorted.
		if (isGetNimbusVideoListFlag == false && runSorting == true)
			nimbusVideoList = SortArrayList.videoSortBy(nimbusVideoList, sortAscending, sortBy);
		if (isGetMobileVideoListFlag == false)
			mobileVideoList = SortArrayList.videoSortBy(mobileVideoList, sortAscending, sortBy);
		
		// Sorting replaces the list references with the lists SortArrayList returns, then the tab
		// is redrawn.
		updateVideoList();
	}

	public static void checkSelectItems() {
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			Act.checkSelectItems();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			Act.checkSelectItems();
		}
	}

	public static void unselectAllItems() {
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			Act.unselectAllItems();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			Act.unselectAllItems();
		}
	}
	
	public static void selectItem() {
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			Act.selectItem();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			Act.selectItem();
		}
	}
	
	/**
	 * Returns true when nowCurrentTab is neither 0 nor 1.
	 */
	public static boolean checkUnselect() {
		boolean unselectFlag = true;
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			unselectFlag = Act.checkUnselect();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			unselectFlag = Act.checkUnselect();
		}
		return unselectFlag;
	}
	
	/**
	 * Sets up the UploadAddToUtil menu before collecting. An empty list is returned for any other
	 * tab value.
	 */
	public static ArrayList<CopyItem> getAddToList(){
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		UploadAddToUtil.menuInitialize();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			addToList = Act.getAddToList();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			addToList = Act.getAddToList();
		}
		return addToList;
	}
	
	/**
	 * Returns share URIs for the current tab's selection, or an empty list for any other tab
	 * value.
	 */
	public static ArrayList<Uri> getSelectUri(){
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			shareUris = Act.getSelectUri();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			shareUris = Act.getSelectUri();
		}
		return shareUris;
	}
	
	/**
	 * Collects the current tab's download list, or returns an empty list for any other tab value.
	 */
	public static ArrayList<CopyItem> getSelectList(){
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			downloadList = Act.getDownloadList();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			downloadList = Act.getDownloadList();
		}
		return downloadList;
	}
	
	public static ArrayList<CopyItem> getCopyList(){
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			copyList = Act.getCopyList();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			copyList = Act.getCopyList();
		}
		return copyList;
	}
	
	public static ArrayList<CopyItem> getDeleteList(){
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();
		Activity currentAct = videoMainActivity.getLocalActivityManager().getCurrentActivity();
		if(nowCurrentTab == 0) {
			VideoTitles Act = (VideoTitles) currentAct;
			deleteList = Act.getDeleteList();
		}else if(nowCurrentTab == 1) {
			VideoGallery Act = (VideoGallery) currentAct;
			deleteList = Act.getDeleteList();
		}
		return deleteList;
	}
	
	/**
	 * Locations "0" and "1" map to player location 0, and every other value maps to 1. For
	 * example, a phone item with "3" opens with location 1.
	 */
	public static void gotoPlayerScreen(VideoItem i){
		int mLocation = 1;
		if(i.getLocation().equals("0") || i.getLocation().equals("1")) {
			mLocation = 0;
		}
		PlayScreenUtil.gotoVideoPlayScreen(videoMainActivity, mLocation, i);
	}

	/**
	 * Forwards the item to the host activity, as the two setters below do.
	 */
	public static void setOpenItem(VideoItem item) {
		videoMainActivity.setOpenItem(item);
	}

	public static void setTransferItem(VideoItem item) {
		videoMainActivity.setTransferItem(item);
	}

	public static void setDeleteItem(VideoItem item) {
		videoMainActivity.setDeleteItem(item);
	}
}
