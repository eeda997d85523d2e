/*
 * Deletes a set of items on a background thread while a cancellable progress dialog is shown. The
 * items come either from a caller-supplied list or from the music rows the shared data provider
 * marks as checked. onPreExecute fills the dialog, takes a wake lock and stops Nimbus events.
 * doInBackground walks the items by index and picks a strategy from FileManager.getDeleteType().
 * The delete helpers update nowDeleteIndex, nowDeleteName and deleteCount and call
 * publishProgress, which onProgressUpdate reads on the UI thread. When the task finishes or is
 * cancelled, deleteComplete releases the wake lock and reports the total and success counts to the
 * launching activity, and Nimbus events restart.
 */
package com.valtalix.scotti.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.music.MusicAlbumSongsActivity;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.music.MusicMoreByArtistActivity;
import com.valtalix.scotti.photo.PhotoAlbumGrid;
import com.valtalix.scotti.photo.PhotoListMain;
import com.valtalix.scotti.photo.PhotoMain;
import com.valtalix.scotti.playscreen.PhotoPlayScreen;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.search.SearchResult;
import com.valtalix.scotti.search.SearchView;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.video.VideoMain;

import java.io.File;
import java.util.ArrayList;

public class DeleteAsyncTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = DeleteAsyncTask.class.getSimpleName();

	private ProgressBar progressFile, progressTotalFile;
	private TextView txtFileName, txtTotalFile;
	private Context mContext;
	private Dialog mDialogDelete;
	private ArrayList<CopyItem> mDeleteList;
	private Dialog mDialogProgress;
	/**
	 * Zero-based position shown in the dialog as nowDeleteIndex + 1; the helpers never push it
	 * past total - 1.
	 */
	private int nowDeleteIndex = 0;
	private int totalCount = 0;
	/**
	 * Successful deletions, including nested files and folders, so deleteComplete clamps it to
	 * totalCount before reporting.
	 */
	private int deleteCount = 0;
	/**
	 * Static, so every instance shares it; the helpers write it on the worker thread and
	 * onProgressUpdate reads it on the UI thread.
	 */
	private static String nowDeleteName = "";
	/**
	 * When this is non-null, items are read from the provider query and mDeleteList is ignored.
	 */
	private DataListProvider mDataListProvider = null;
	private ProviderQueryData<MusicItem> mMusicDeleteQuery = null;
	private int mQuerySourceType = 0;

	/**
	 * Provider mode: items are the checked music rows for SourceType, wrapped in new CopyItems one
	 * at a time by getCopyItem.
	 */
	public DeleteAsyncTask(Context c, int SourceType, ProviderQueryData<MusicItem> MusicCopyQuery) {
		this.mContext = c;
		mMusicDeleteQuery = MusicCopyQuery;
		mDataListProvider = ((GlobalVariable) mContext.getApplicationContext()).mDataProvider;
		mQuerySourceType = SourceType;
		mDeleteList = null;
		totalCount = FileManager.getTotalDeleteCount();

		createUIInterface();
		createProgressLayout();
	}

	public DeleteAsyncTask(Context c, ArrayList<CopyItem> deleteList) {
		this.mContext = c;
		this.mDeleteList = deleteList;
		totalCount = FileManager.getTotalDeleteCount();
		mMusicDeleteQuery = null;
		mDataListProvider = null;
		mQuerySourceType = 0;

		createUIInterface();
		createProgressLayout();
	}

	/**
	 * Returns null when the list is absent or too short, or when the provider has no row at
	 * Position.
	 */
	private CopyItem getCopyItem(int Position) {
		CopyItem item = null;

		if (mDataListProvider != null) {
			MusicItem musicItem = mDataListProvider.GetMusicCheckedData(mMusicDeleteQuery, mQuerySourceType, Position, "1");
			if (musicItem != null) {
				// The second flag is true only when the source type is 0.
				item = new CopyItem(false, (mQuerySourceType == 0) ? true : false, musicItem.getPath());
			}
		} else {
			if (mDeleteList != null && mDeleteList.size() > Position) {
				item = mDeleteList.get(Position);
			}
		}
		return item;
	}

	/**
	 * doInBackground re-reads this on every loop pass, so in provider mode the bound follows the
	 * provider's current count.
	 */
	private int getArraySize() {
		if (mDataListProvider != null) {
			return mDataListProvider.GetMusicCheckedItemTotalCount(mQuerySourceType, "1");
		} else if (mDeleteList != null) {
			return mDeleteList.size();
		} else {
			return 0;
		}
	}

	private void createUIInterface() {
		mDialogDelete = new Dialog(mContext, R.style.dialog);
		mDialogDelete.setContentView(R.layout.paste_progress_dialog);

		ImageView imgTitle = (ImageView) mDialogDelete.findViewById(R.id.imgTitle);
		TextView txtTitle = (TextView) mDialogDelete.findViewById(R.id.txtTitle);

		progressFile = (ProgressBar) mDialogDelete.findViewById(R.id.progressFile);
		txtFileName = (TextView) mDialogDelete.findViewById(R.id.txtFileName);
		progressTotalFile = (ProgressBar) mDialogDelete.findViewById(R.id.progressTotalFile);
		txtTotalFile = (TextView) mDialogDelete.findViewById(R.id.txtTotalFile);

		imgTitle.setImageResource(R.drawable.sandisk_delete);
		txtTitle.setText(R.string.upload_dialog_title_deleting);

		// Cancelling the dialog calls cancel(), which interrupts the task; the loop and the
		// gallery helpers poll isCancelled().
		mDialogDelete.setCancelable(true);
		mDialogDelete.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
	}

	/**
	 * This dialog cannot be cancelled; onCancelled shows it and deleteComplete dismisses it.
	 */
	private void createProgressLayout() {
		mDialogProgress = new Dialog(mContext, R.style.dialog);
		mDialogProgress.setContentView(R.layout.progress_dialog);
		mDialogProgress.setCancelable(false);
	}

	public Dialog getDialog() {
		return mDialogDelete;
	}

	@Override
	protected void onPreExecute() {
		MediaScannerUtil.nowScanCount = 0;
		((GlobalVariable) mContext.getApplicationContext()).acquireWakeLock(mContext);
		initialize();
		mDialogDelete.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mDialogDelete.show();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... items) {
		CopyItem deleteItem;
		nowDeleteIndex = 0;
		deleteCount = 0;

		// Cancellation is checked only between items here; the gallery helpers also check it
		// between the children of a folder.
		for (int i = 0; i < getArraySize(); i++) {
			if (isCancelled())
				break;

			deleteItem = getCopyItem(i);
			// Type 1 removes only type-"1" files inside folders. Type 0 deletes whole items and
			// then drops them from the recent list and from all playlists, even if the delete
			// failed. Type 2 only removes items from the recent list.
			if (FileManager.getDeleteType() == 1) {
				if (deleteItem.isNimbusFile()) {
					deleteGalleryNimbusFile(deleteItem);
				} else {
					deleteGalleryMobileFile(deleteItem.getFilePath());
				}
			} else if (FileManager.getDeleteType() == 0) {
				if (deleteItem.isNimbusFile()) {
					deleteNimbusFile(deleteItem);
				} else {
					deleteMobileFile(deleteItem.getFilePath());
				}
				MusicUtil.deleteFromRecentList(mContext, deleteItem);
				MusicUtil.deleteFromAllPlaylist(mContext, deleteItem);
			} else if (FileManager.getDeleteType() == 2) {
				int ret = MusicUtil.deleteFromRecentList(mContext, deleteItem);
				// deleteFromRecentList returning 1 counts as a success.
				if (ret == 1) {
					deleteCount++;
				}
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		progressFile.setProgress(values[0]);
		txtFileName.setText(nowDeleteName);
		progressTotalFile.setProgress(nowDeleteIndex);

		// For 98 the total becomes the number of top-level items; otherwise it is FileManager's
		// file count.
		if (values[0] == 98) {
			totalCount = getArraySize();
		} else {
			totalCount = FileManager.getTotalDeleteCount();
		}

		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		// With nowDeleteIndex 1 and a total of 3, the counter shows 2 of 3.
		txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_deleting), (nowDeleteIndex + 1), totalCount,
				mContext.getString(R.string.allfiles_files_l)));
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mDialogDelete != null) {
			mDialogDelete.dismiss();
		}
		// Reporting follows the dismiss; Nimbus events stopped in initialize are restarted
		// afterwards.
		deleteComplete();
		((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		mDialogProgress.show();
		deleteComplete();
		((GlobalVariable) mContext.getApplicationContext()).startNimbusEvent();
		super.onCancelled();
	}

	/**
	 * cancel(true) may interrupt the worker thread; AsyncTask then calls onCancelled instead of
	 * onPostExecute.
	 */
	protected void cancel() {
		cancel(true);
	}

	private void initialize() {
		progressFile.setProgress(0);
		// On an empty selection getCopyItem returns null and the file name stays blank.
		if (getCopyItem(0) != null) {
			txtFileName.setText(FileManager.getFileNameFromPath(getCopyItem(0).getFilePath()));
		}
		// The overall bar's maximum is FileManager's count, the same bound that caps
		// nowDeleteIndex in the local helpers.
		progressTotalFile.setMax(FileManager.getTotalDeleteCount());
		progressTotalFile.setProgress(0);

		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_deleting), (nowDeleteIndex + 1),
				FileManager.getTotalDeleteCount(), mContext.getString(R.string.allfiles_files_l)));

		((GlobalVariable) mContext.getApplicationContext()).stopNimbusEvent();
	}

	/**
	 * Deletes depth first: a directory's children are removed before the directory. Only plain
	 * files publish progress, count as successes and advance the index, so a folder holding 3
	 * files adds 3 to deleteCount. A failed delete is only logged.
	 */
	private void deleteMobileFile(String source) {
		File sFile = new File(source);
		nowDeleteName = sFile.getName();
		if (sFile.isDirectory()) {
			// list() returns null when the directory cannot be read; the directory delete is still
			// attempted.
			String[] sChildren = sFile.list();
			if (sChildren != null) {
				for (int i = 0; i < sChildren.length; i++) {
					deleteMobileFile(sFile.getAbsolutePath() + File.separator + sChildren[i]);
				}
			}
			if (!sFile.delete()) {
				Log.i(TAG, "Delete Folder Fail : " + sFile.getName());
			}
		} else {
			publishProgress(0);
			if (!sFile.delete()) {
				Log.i(TAG, "Delete File Fail : " + sFile.getName());
			} else {
				MediaScannerUtil.RemoveFile(mContext, sFile);
				deleteCount++;
			}
			publishProgress(99);
			// With a total of 5 the index stops at 4, so the counter never passes 5 of 5.
			if (nowDeleteIndex < FileManager.getTotalDeleteCount() - 1)
				nowDeleteIndex++;
		}
	}

	/**
	 * One remote call per item, with "true" for directories; a whole folder counts as a single
	 * success.
	 */
	private void deleteNimbusFile(CopyItem item) {
		totalCount = getArraySize();
		if (item.isDIR()) {
			if (!NimbusAPI.deleteFile(mContext, "true", item.getFilePath())) {
				Log.i(TAG, "Delete Fail : " + "\n Source : " + item.getFilePath());
			} else {
				deleteCount++;
			}
		} else {
			if (!NimbusAPI.deleteFile(mContext, "false", item.getFilePath())) {
				Log.i(TAG, "Delete Fail : " + "\n Source : " + item.getFilePath());
			} else {
				deleteCount++;
			}
		}

		publishProgress(98);
		if (nowDeleteIndex < getArraySize() - 1)
			nowDeleteIndex++;
	}

	/**
	 * Clamping example: two folders yielding 7 deleted files against a totalCount of 5 are
	 * reported as 5 of 5. Dispatch matches the exact runtime class name, so other contexts,
	 * subclasses included, get no callback.
	 */
	private void deleteComplete() {
		((GlobalVariable) mContext.getApplicationContext()).releaseWakeLock(mContext);

		mDialogProgress.dismiss();

		/* total count, success count */
		String className = mContext.getClass().getName();

		if (deleteCount > totalCount) {
			deleteCount = totalCount;
		}
		if (className.equals("com.valtalix.scotti.files.Files")) {
			((Files) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.playscreen.PhotoPlayScreen")) {
			((PhotoPlayScreen) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.photo.PhotoMain")) {
			((PhotoMain) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.photo.PhotoListMain")) {
			((PhotoListMain) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.photo.PhotoAlbumGrid")) {
			((PhotoAlbumGrid) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.search.SearchResult")) {
			((SearchResult) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.search.SearchView")) {
			((SearchView) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.video.VideoMain")) {
			((VideoMain) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.music.MusicMainActivity")) {
			((MusicMainActivity) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.music.MusicAlbumSongsActivity")) {
			((MusicAlbumSongsActivity) mContext).deleteComplete(totalCount, deleteCount);
		} else if (className.equals("com.valtalix.scotti.music.MusicMoreByArtistActivity")) {
			((MusicMoreByArtistActivity) mContext).deleteComplete(totalCount, deleteCount);
		}
	}

	/**
	 * Does not recurse: only the direct children of type "1" are deleted, and the folder goes only
	 * if every child matched and the task was not cancelled. A non-directory path is not deleted
	 * from disk; it is handed to MediaScannerUtil.RemoveGallery.
	 */
	private void deleteGalleryMobileFile(String source) {
		File sFile = new File(source);
		File tFile;
		nowDeleteName = sFile.getName();
		if (sFile.isDirectory()) {
			String[] sChildren = sFile.list();
			boolean isAllPhoto = true;
			for (int i = 0; sChildren != null && i < sChildren.length; i++) {
				Log.i("deleteGalleryMobile", "Delete : " + sFile.getAbsolutePath() + File.separator + sChildren[i]);
				if (isCancelled()) {
					return;
				}
				if (FileManager.getFileType(sChildren[i], false).equals("1")) {
					tFile = new File(sFile.getAbsolutePath() + File.separator + sChildren[i]);
					publishProgress(0);
					if (!tFile.delete()) {
						Log.i(TAG, "Delete Fail : " + tFile.getName());
					} else {
						MediaScannerUtil.RemoveFile(mContext, tFile);
						deleteCount++;
					}
					publishProgress(99);
					// Same cap as in deleteMobileFile, applied once for each deleted child.
					if (nowDeleteIndex < FileManager.getTotalDeleteCount() - 1)
						nowDeleteIndex++;
				} else {
					isAllPhoto = false;
				}

			}
			if (isAllPhoto) { // Every child was a photo, delete the folder.
				if (!isCancelled()) {
					if (!sFile.delete()) {
						Log.i(TAG, "Delete Fail : " + sFile.getName());
					}
				}
			}

		} else {
			MediaScannerUtil.RemoveGallery(mContext, sFile);
		}
	}

	/**
	 * Lists the folder remotely and deletes its type-"1" children, taking each child's name from
	 * the text after its last "/". Progress 99 is published for every child, skipped ones
	 * included. A successful folder delete also adds to deleteCount, and a non-directory item is
	 * left untouched.
	 */
	private void deleteGalleryNimbusFile(CopyItem item) {
		if (item.isDIR()) {
			ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, item.getFilePath());
			boolean isAllPhoto = true;
			for (int i = 0; i < sChildren.size(); i++) {
				Log.i("deleteGalleryNimbus", "Delete : " + sChildren.get(i).getFilePath());

				if (isCancelled()) {
					return;
				}

				String filePath = sChildren.get(i).getFilePath();
				if (filePath.lastIndexOf("/") >= 0) {
					nowDeleteName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
				}

				if (FileManager.getFileType(nowDeleteName, false).equals("1")) {
					if (!NimbusAPI.deleteFile(mContext, "false", sChildren.get(i).getFilePath())) {
						Log.i(TAG, "Delete Fail : " + "\nSource : " + sChildren.get(i).getFilePath());
					} else {
						deleteCount++;
					}
				} else {
					isAllPhoto = false;
				}
				publishProgress(99);
				if (nowDeleteIndex < FileManager.getTotalDeleteCount() - 1)
					nowDeleteIndex++;
			}
			if (isAllPhoto) { // Every child was a photo, delete the folder.
				if (!isCancelled()) {
					if (!NimbusAPI.deleteFile(mContext, "true", item.getFilePath())) {
						Log.i(TAG, "Delete Fail : " + "\nSource : " + item.getFilePath());
					} else {
						deleteCount++;
					}
				}

			}
		}
	}
}
