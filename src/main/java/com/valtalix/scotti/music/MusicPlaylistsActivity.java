/*
 * Lists the device's local music playlists, loading them on a worker thread and handing the result
 * to the UI thread through the volatile loadedMobileList field and a runnable posted on a Handler.
 * Each row's AlbumItem carries a "0"/"1" check flag. That flag is shared by the long-press
 * actions, the upload selection mode and the bulk builders (addToList, getSelectUri,
 * getDownloadList, getCopyList, getDeleteList). Each builder expands every checked playlist into
 * its songs through getMusicListForAction. Popup windows live in static MusicUtil fields. A
 * long-press stores its row in cActionPosition, which the option menu, the delete dialog and the
 * rename result read later, so those steps must follow a long-press.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.PlaylistItem;
import com.valtalix.scotti.filemanager.DeletePlaylistAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Implementing MusicUtil.Defs brings in the RENAME_PLAYLIST request code that is used unqualified
 * in the rename flow.
 */
public class MusicPlaylistsActivity extends Activity implements MusicUtil.Defs {

	private static final String TAG = MusicPlaylistsActivity.class.getSimpleName();

	/**
	 * A field initializer can capture the activity itself, so the anonymous listeners and threads
	 * below share this one context reference.
	 */
	private Context mContext = this;

	/** UI **/
	private LocalyticsSession localyticsSession;

	private ListView mobileListView;
	private TextView mobileTxtEmpty;
	/** Popup Menu **/
	private TextView tvLongPressOption1, tvLongPressOption2, tvLongPressOption3, tvLongPressOption4;
	/** Dialog **/
	private TextView txtCancel, txtOK;

	/** Song **/
	private ArrayList<AlbumItem> mobileList = new ArrayList<AlbumItem>();
	/**
	 * Built once in onCreate; updateMobileList also builds it if it is still null, so either path
	 * leaves the list with an adapter.
	 */
	private MusicPlaylistsAdapter mobileAdapter;
	/**
	 * Set by the loader thread and cleared by updateMobileList on the UI thread; showList reads it
	 * to choose between the progress dialog and the visible list.
	 */
	private boolean isGetMobileList;
	/**
	 * One-shot handoff slot: the loader writes a finished list here and updateMobileList takes it
	 * and sets it back to null. If loading throws, the slot stays null and the previous mobileList
	 * is kept.
	 */
	private volatile ArrayList<AlbumItem> loadedMobileList;

	/**
	 * Row index saved by the last long-press; read later by the option menu, the delete dialog and
	 * onActivityResult, so a stale value points at whatever row now sits there.
	 */
	private int cActionPosition;

	/**
	 * Both handlers are created with the activity, so the runnables posted from worker threads run
	 * on that thread and may touch views.
	 */
	private Handler handler_Mobile_UpdateList = new Handler();
	private Handler handler_DeleteStart = new Handler();

	/**
	 * Mirrors the number of rows whose check flag is "1" and is published through
	 * MusicUtil.setUploadSelectCount after every change.
	 */
	private int uploadSelectCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_playlist_list);

		findView();
		setListener();

		// mobileList is still empty here, so the list starts blank until the first load from
		// onResume fills it.
		if (mobileAdapter == null) {
			mobileAdapter = new MusicPlaylistsAdapter(mContext);
			mobileAdapter.setList(mobileList);
			mobileListView.setAdapter(mobileAdapter);
		}

		/** localytics **/
		localyticsSession = new LocalyticsSession(getApplicationContext());
		// Opens the analytics session and tags this screen; the customer id is attached only while
		// MusicUtil reports a device connection.
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("Music - Playlists (Local)");
		if (NimbusAPI.mNimbusConnectFlag)
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		localyticsSession.upload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MusicUtil.setSegmentText(false);
		// Reloads on every resume, so renames and deletions made from other screens or from the
		// rename activity show up on return.
		setList();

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
		// Back first dismisses any open upload or option popup and leaves upload mode; only when
		// none is showing does it leave the screen.
		if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) || (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing()) ||
				(MusicUtil.pwOptionMenuMain != null && MusicUtil.pwOptionMenuMain.isShowing()) || (MusicUtil.pwOptionMenuLongPress != null && MusicUtil.pwOptionMenuLongPress.isShowing())) {
			MusicUtil.closeAllPopupMenu();
			MusicUtil.setIsUpload(false);
		} else {
			finish();
			MusicUtil.Flag_in_out = false;
		}
	}

	private void findView() {
		mobileTxtEmpty = (TextView) findViewById(R.id.mobile_txtEmpty);
		mobileListView = (ListView) findViewById(R.id.mobile_list);

		// Starts with blank empty-view text so no "empty" message flashes before the first load;
		// updateMobileList fills in the real text.
		mobileTxtEmpty.setText("");
		mobileListView.setEmptyView(mobileTxtEmpty);
	}

	private void setListener() {
		mobileListView.setOnItemClickListener(listClick_handler);
		mobileListView.setOnItemLongClickListener(longClick_handler);
	}

	public void setList() {
		MusicUtil.musicMain.showProgressDialog();
		getMobileList();
	}

	/*
	 * Not In GUI Thread
	 * */
	private void getMobileList() {
		// Kept invisible until updateMobileList calls showList after the load finishes.
		mobileListView.setVisibility(View.INVISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					isGetMobileList = true;
					ArrayList<AlbumItem> newList = new ArrayList<AlbumItem>();

					Cursor cursor = MusicUtil.getPlaylistList(mContext);
					// The loop ends once moveToNext steps past the last row and the position
					// equals the count: with three rows it visits 0, 1 and 2 and stops at 3.
					cursor.moveToFirst();
					while (cursor.getPosition() != cursor.getCount()) {
						String album = cursor.getString(cursor.getColumnIndexOrThrow("Playlist"));
						String albumThumbnail = null;
						String artist = getString(R.string.music_playlist);

						// Each playlist becomes a row whose album field is the playlist name and
						// whose artist field is the localized playlist label, with no thumbnail.
						newList.add(new AlbumItem("0", "2", album, artist, albumThumbnail));
						cursor.moveToNext();
					}
					cursor.close();
					loadedMobileList = newList;

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);

				} finally {
					// Posting from finally means the UI update runs even after a failure, so the
					// flag is cleared and the progress dialog closed. Removing any pending copy
					// first keeps two quick loads from queuing two updates.
					handler_Mobile_UpdateList.removeCallbacks(updateMobileList);
					handler_Mobile_UpdateList.postDelayed(updateMobileList, 0);
				}
			}

		}).start();
	}

	public void showList() {
		// The progress dialog stays up while a load is in flight; otherwise it is closed and the
		// list revealed.
		if (isGetMobileList) {
			mobileListView.setVisibility(View.INVISIBLE);
			MusicUtil.musicMain.showProgressDialog();

		} else {
			MusicUtil.musicMain.closeProgressDialog();
			mobileListView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * In GUI Thread
	 * */
	private Runnable updateMobileList = new Runnable() {

		@Override
		public void run() {
			// Set only on the first update, once a load has finished, so "empty" appears only
			// after a real result.
			if (mobileTxtEmpty.getText().equals("")) {
				mobileTxtEmpty.setText(getString(R.string.public_empty));
			}

			// Read once into a local, because the loader thread may write the field again at any
			// moment.
			ArrayList<AlbumItem> newList = loadedMobileList;
			if (newList != null) {
				loadedMobileList = null;
				mobileList = newList;
			}

			if (mobileAdapter == null) {
				mobileAdapter = new MusicPlaylistsAdapter(mContext);
				mobileAdapter.setList(mobileList);
				mobileListView.setAdapter(mobileAdapter);
			} else {
				mobileAdapter.setList(mobileList);
				mobileAdapter.notifyDataSetChanged();
			}

			// Clearing the flag before showList makes showList close the progress dialog and show
			// the list.
			if (isGetMobileList) {
				isGetMobileList = false;
			}
			showList();
		}
	};

	private AdapterView.OnItemClickListener listClick_handler = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// While an upload popup is open a tap toggles the row's check instead of opening it:
			// with the count at 2, tapping a checked row sets it to "0" and publishes 1.
			if ((MusicUtil.popupWindowUploadTop != null && MusicUtil.popupWindowUploadTop.isShowing()) || (MusicUtil.popupWindowUploadBottom != null && MusicUtil.popupWindowUploadBottom.isShowing())) {
				AlbumItem selectItem = mobileList.get(position);

				if (selectItem.getCheck().equals("1")) {
					mobileList.get(position).setCheck("0");
					uploadSelectCount--;
				} else {
					mobileList.get(position).setCheck("1");
					uploadSelectCount++;
				}

				mobileAdapter.notifyDataSetChanged();
				MusicUtil.setUploadSelectCount(uploadSelectCount);

			} else {
				// Outside upload mode a tap opens the playlist's songs, passing the AlbumItem as a
				// Parcelable.
				Intent intent = new Intent(mContext, MusicAlbumSongsActivity.class);
				intent.putExtra("ALBUM_TYPE", NimbusConstants.ALBUM_TYPE_PLAYLIST);
				intent.putExtra("ALBUM_ITEM", (Parcelable) mobileList.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}

		}
	};

	private AdapterView.OnItemLongClickListener longClick_handler = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Long-press opens the option menu only outside upload mode and while no swipe is in
			// progress. It always returns true so the press is consumed and the click listener
			// does not also fire.
			if ((MusicUtil.popupWindowUploadTop == null || !MusicUtil.popupWindowUploadTop.isShowing()) && (MusicUtil.popupWindowUploadBottom == null || !MusicUtil.popupWindowUploadBottom.isShowing())) {
				if (!MusicUtil.bIsSwipe) {
					cActionPosition = position;
					showOptionMenuLongPress();
				}
			}
			return true;
		}
	};

	private View.OnClickListener onClick_Handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// popup menu long press
				case R.id.tvLongPressOption1:
					tvLongPressOption1.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();

					ArrayList<MusicItem> selectList = new ArrayList<MusicItem>();
					// Plays every song of the long-pressed playlist, starting from index 0.
					selectList = getMusicListForAction(cActionPosition);

					localyticsSession.tagScreen("Individual Song");
					MusicUtil.gotoPlayScreen(mContext, true, 0, selectList);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;

				case R.id.tvLongPressOption2:
					tvLongPressOption2.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();

					// The rename activity receives the current name; the new name returns through
					// onActivityResult, which looks up the old name again by cActionPosition.
					Intent rename_intent = new Intent();
					rename_intent.setClass(mContext, RenamePlaylist.class);
					rename_intent.putExtra("rename", mobileList.get(cActionPosition).getAlbum());
					startActivityForResult(rename_intent, RENAME_PLAYLIST);
					overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					break;

				case R.id.tvLongPressOption3:
					tvLongPressOption3.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();

					// Shares the single-item path that checks only this row before the upload menu
					// opens.
					uploadItem(cActionPosition);
					break;

				case R.id.tvLongPressOption4:
					tvLongPressOption4.setBackgroundColor(-14520175);
					MusicUtil.closeAllPopupMenu();
					// Checks the long-pressed row and may open the delete confirmation.
					showDeleteDialog();
					break;
			}
		}
	};

	private View.OnClickListener dialogDeleteTXT_clickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.txtCancel:
					// Cancel clears every check so the row marked by showDeleteDialog does not
					// linger. removeDialog discards the dialog so onCreateDialog builds it and its
					// views again next time.
					txtCancel.setBackgroundColor(-14520175);
					unselectAllItems();
					removeDialog(FileManager.DIALOG_DELETE);
					break;

				case R.id.txtOK:
					// OK deletes the playlist at cActionPosition, whatever the other check flags
					// are.
					deleteItem(cActionPosition);
					txtOK.setBackgroundColor(-14520175);
					removeDialog(FileManager.DIALOG_DELETE);
					break;
			}
		}
	};

	public void showOptionMenuLongPress() {
		// The menu views are inflated fresh on each long-press, so the option fields always point
		// at the popup being shown.
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.music_option_menu_long_press_s2, null);
		tvLongPressOption1 = (TextView) popupView.findViewById(R.id.tvLongPressOption1);
		tvLongPressOption2 = (TextView) popupView.findViewById(R.id.tvLongPressOption2);
		tvLongPressOption3 = (TextView) popupView.findViewById(R.id.tvLongPressOption3);
		tvLongPressOption4 = (TextView) popupView.findViewById(R.id.tvLongPressOption4);

		tvLongPressOption1.setOnClickListener(onClick_Handler);
		tvLongPressOption2.setOnClickListener(onClick_Handler);
		tvLongPressOption3.setOnClickListener(onClick_Handler);
		tvLongPressOption4.setOnClickListener(onClick_Handler);

		// Measured before the popup is built so the WRAP_CONTENT popup gets a size.
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		MusicUtil.pwOptionMenuLongPress = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		MusicUtil.pwOptionMenuLongPress.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Clears every check and marks only the given row, so the upload menu acts on that single
	 * playlist.
	 */
	public void uploadItem(int cPosition) {
		unselectAllItems();

		mobileList.get(cPosition).setCheck("1");
		MusicUtil.musicMain.showUploadMenu();
	}

	private void showDeleteDialog() {
		// The row is checked before musicMain.checkUnselect is asked; the dialog opens only when
		// that call returns false.
		mobileList.get(cActionPosition).setCheck("1");
		if (!MusicUtil.musicMain.checkUnselect()) {
			showDialog(FileManager.DIALOG_DELETE);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case FileManager.DIALOG_DELETE:
				dialog = createDialog_Delete();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private Dialog createDialog_Delete() {
		localyticsSession.tagScreen("Delete Prompt");
		// Also stores the dialog's two buttons in fields so the shared click handler can recolor
		// them.
		Dialog dialogDelete = new Dialog(mContext, R.style.dialog);
		dialogDelete.setContentView(R.layout.upload_dialog_delete);

		txtCancel = (TextView) dialogDelete.findViewById(R.id.txtCancel);
		txtOK = (TextView) dialogDelete.findViewById(R.id.txtOK);

		txtCancel.setOnClickListener(dialogDeleteTXT_clickHandler);
		txtOK.setOnClickListener(dialogDeleteTXT_clickHandler);

		return dialogDelete;
	}

	/*
	 * Not In GUI Thread
	 * */
	public void deleteItem(final int cPosition) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<PlaylistItem> deleteList = new ArrayList<PlaylistItem>();
				ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

				musicList = getMusicListForAction(cPosition);
				String playlist = mobileList.get(cPosition).getAlbum();

				for (int i = 0; i < musicList.size(); i++) {
					String from = musicList.get(i).getLocation();
					String path = musicList.get(i).getPath();

					deleteList.add(new PlaylistItem(from, path, playlist));
				}

				FileManager.Delete_Playlist(mContext, deleteList, NimbusConstants.DELETE_TYPE_PLAYLIST, 0);

				handler_DeleteStart.removeCallbacks(deleteStart);
				handler_DeleteStart.postDelayed(deleteStart, 0);
			}

		}).start();
	}

	@SuppressLint("NewApi")
	private Runnable deleteStart = new Runnable() {

		@Override
		public void run() {
			// Starts a DeletePlaylistAsyncTask on FileManager's playlist delete list. From API 11
			// plain execute runs tasks one at a time, so the thread-pool executor lets this task
			// run alongside others.
			DeletePlaylistAsyncTask deleteTask = new DeletePlaylistAsyncTask(MusicUtil.musicMain, FileManager.getDeleteList_Playlist());
			if (Build.VERSION.SDK_INT < 11) {
				deleteTask.execute();
			} else {
				deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RENAME_PLAYLIST:
				if (resultCode == RESULT_OK) {
					String oldName = mobileList.get(cActionPosition).getAlbum();
					String newName = data.getExtras().getString("MUSIC_RENAME_PLAYLIST");
					MusicUtil.renamePlaylist(mContext, oldName, newName);
				}
				break;
		}
	}

	/**
	 * Queries the songs of the playlist at the given row and copies each into a MusicItem with a
	 * check value of "0"; the cursor loop ends when its position reaches the count.
	 */
	private ArrayList<MusicItem> getMusicListForAction(int cPosition) {
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		Cursor cursor = MusicUtil.getSongListByPlaylist(mContext, mobileList.get(cPosition).getAlbum());

		cursor.moveToFirst();
		while (cursor.getPosition() != cursor.getCount()) {
			String location = cursor.getString(cursor.getColumnIndexOrThrow("Location"));
			String path = cursor.getString(cursor.getColumnIndexOrThrow("Path"));
			String albumArtPath = cursor.getString(cursor.getColumnIndexOrThrow("AlbumArtPath"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
			String artist = cursor.getString(cursor.getColumnIndexOrThrow("Artist"));
			String album = cursor.getString(cursor.getColumnIndexOrThrow("Album"));
			int duration = cursor.getInt(cursor.getColumnIndexOrThrow("Duration"));

			// Songs stored under the connected device's MAC address are renamed by path: a path
			// containing "storage" becomes location "0", any other becomes "1". Every other
			// location value passes through unchanged.
			if (location.equals(NimbusAPI.mNimbusMACAddress)) {
				if (path.contains("storage")) {
					location = "0";
				} else {
					location = "1";
				}
			}

			musicList.add(new MusicItem("0",
					location, path, albumArtPath, title, artist, album, duration));
			cursor.moveToNext();
		}

		cursor.close();

		return musicList;
	}

	public void refreshList() {
		getMobileList();
	}

	public void setIsUpload(boolean isUpload) {
		mobileAdapter.isUpload = isUpload;
		mobileAdapter.notifyDataSetChanged();
		if (isUpload) {
			checkUploadSelectCount();
		}
	}

	public void checkUploadSelectCount() {
		// Publishes 0 before recounting, then publishes the real count of "1" flags: two checked
		// rows out of five publish 0, then 2.
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);

		for (int i = 0, size = mobileList.size(); i < size; i++) {
			if (mobileList.get(i).getCheck().equals("1"))
				uploadSelectCount++;
		}
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	public void checkSelectItems() {
		// Works as a select-all toggle. If no row is unchecked, which includes an empty list,
		// every check is cleared; otherwise every row is checked.
		boolean unselectFlag = true;
		for (int i = 0, size = mobileList.size(); i < size; i++) {
			if (mobileList.get(i).getCheck().equals("0")) {
				unselectFlag = false;
				break;
			}
		}

		if (unselectFlag)
			unselectAllItems();
		else
			selectAllItems();

		mobileAdapter.notifyDataSetChanged();
	}

	public void selectAllItems() {
		for (int i = 0, size = mobileList.size(); i < size; i++) {
			mobileList.get(i).setCheck("1");
		}
		// The count equals the list size because every row was just checked.
		uploadSelectCount = mobileList.size();
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	public void unselectAllItems() {
		for (int i = 0, size = mobileList.size(); i < size; i++) {
			mobileList.get(i).setCheck("0");
		}
		uploadSelectCount = 0;
		MusicUtil.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Returns true when no row is checked, including when the list is empty.
	 */
	public boolean checkUnselect() {
		boolean unselectFlag = true;
		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (mobileList.get(i).getCheck().equals("1")) {
				unselectFlag = false;
				break;
			}
		}
		return unselectFlag;
	}

	/**
	 * Builds one non-directory CopyItem for each song of each checked playlist, marked isNimbus
	 * when the song's location is "0" or "1". UploadAddToUtil.checkLocation is called with each
	 * song's location first.
	 */
	public ArrayList<CopyItem> addToList() {
		boolean isDIR = false;
		boolean isNimbus = false;

		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (mobileList.get(i).getCheck().equals("1")) {
				musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);

				for (int j = 0; j < musicList.size(); j++) {
					UploadAddToUtil.checkLocation(musicList.get(j).getLocation());
					String from = musicList.get(j).getLocation();
					isNimbus = (from.equals("0") || from.equals("1"));

					String path =  musicList.get(j).getPath();
					addToList.add(new CopyItem(isDIR, isNimbus, path));
				}
			}
		}

		return addToList;
	}

	/**
	 * Collects file URIs only for songs whose location is "2" or "3", across every checked
	 * playlist.
	 */
	public ArrayList<Uri> getSelectUri() {
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (mobileList.get(i).getCheck().equals("1")) {
				musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);

				for (int j = 0; j < musicList.size(); j++) {
					if (musicList.get(j).getLocation().equals("2") || musicList.get(j).getLocation().equals("3")) {
						File file = new File(musicList.get(j).getPath());
						shareUris.addAll(getSelectUri(file));
					}
				}
			}
		}

		return shareUris;
	}

	/**
	 * Walks a directory depth-first and returns one URI per regular file; a plain file yields a
	 * single URI.
	 */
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
	 * Keeps only songs located at "0" or "1", each as a non-directory CopyItem with isNimbus true.
	 */
	public ArrayList<CopyItem> getDownloadList() {
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (mobileList.get(i).getCheck().equals("1")) {
				musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);

				for (int j = 0; j < musicList.size(); j++) {
					boolean isDIR = false;
					boolean isNimbus = true;

					if (musicList.get(j).getLocation().equals("0") || musicList.get(j).getLocation().equals("1")) {
						String path = musicList.get(j).getPath();
						downloadList.add(new CopyItem(isDIR, isNimbus, path));
					}
				}
			}
		}

		return downloadList;
	}

	/**
	 * Same expansion as addToList without the checkLocation call: every song of each checked
	 * playlist becomes a CopyItem, with isNimbus true only for locations "0" and "1".
	 */
	public ArrayList<CopyItem> getCopyList() {
		boolean isDIR = false;
		boolean isNimbus = false;
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (mobileList.get(i).getCheck().equals("1")) {
				musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);

				for (int j = 0; j < musicList.size(); j++) {
					String from = musicList.get(j).getLocation();
					isNimbus = (from.equals("0") || from.equals("1"));

					String path =  musicList.get(j).getPath();
					copyList.add(new CopyItem(isDIR, isNimbus, path));
				}
			}
		}

		return copyList;
	}

	/**
	 * Produces one PlaylistItem per song, tagged with its playlist name, for every checked
	 * playlist; this is the same shape deleteItem builds for a single row.
	 */
	public ArrayList<PlaylistItem> getDeleteList() {
		ArrayList<PlaylistItem> deleteList = new ArrayList<PlaylistItem>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		String from, path, playlist;
		PlaylistItem tmpPlaylistItem;

		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (mobileList.get(i).getCheck().equals("1")) {
				musicList = new ArrayList<MusicItem>();
				musicList = getMusicListForAction(i);

				if (musicList != null) {
					playlist = mobileList.get(i).getAlbum();

					for (int j = 0; j < musicList.size(); j++) {
						from = musicList.get(j).getLocation();
						path = musicList.get(j).getPath();

						tmpPlaylistItem = new PlaylistItem(from, path, playlist);
						deleteList.add(tmpPlaylistItem);
					}
				}
			}
		}

		return deleteList;
	}

	/**
	 * Concatenates the songs of every playlist, checked or not. The flag test sits inside the
	 * loop, so when neither play-all nor shuffle-all is set the result is empty.
	 */
	public ArrayList<MusicItem> getAllSong() {
		ArrayList<MusicItem> allSongList = new ArrayList<MusicItem>();
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();

		int listSize = mobileList.size();
		for (int i = 0; i < listSize; i++) {
			if (!MusicUtil.IsPlayAll && !MusicUtil.IsShuffleAll)
				break;

			musicList = new ArrayList<MusicItem>();
			musicList = getMusicListForAction(i);

			allSongList.addAll(musicList);
		}

		return allSongList;
	}

}
