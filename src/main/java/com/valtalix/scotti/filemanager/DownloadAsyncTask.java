/*
 * Downloads a list of remote files and folders into the local download folder on a background
 * thread, while a dialog shows per-file and overall progress. Before the work starts it takes a
 * wake lock and pauses Nimbus events. Each top-level item is copied recursively, with folders
 * listed through NimbusAPI and files streamed over HTTP GET. On completion or cancellation it
 * releases the wake lock, restarts Nimbus events and calls downloadComplete or cancelDownload on
 * the launching activity, found by its exact class name. Cancellation comes from the user
 * cancelling the dialog or from DiscoveryUtil reporting a refresh, which is checked before each
 * item and each read.
 */
package com.valtalix.scotti.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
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
import com.valtalix.scotti.search.SearchResult;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.video.VideoMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadAsyncTask extends AsyncTask<Void, Integer, Void> {
	private final static String TAG = DownloadAsyncTask.class.getSimpleName();
	private Context mContext;
	private ArrayList<CopyItem> mDownloadList;
	private Dialog mDialogDownload;
	private Dialog mDialogProgress;
	private ProgressBar progressFile;
	private TextView txtFileName;
	private ProgressBar progressTotalFile;
	private TextView txtTotalFile;
	protected long uploadTotalSize = 0;
	/**
	 * Static, so every instance shares it; the background thread writes it and onProgressUpdate
	 * shows it.
	 */
	private static String nowDownloadName = "";
	/**
	 * Counts finished files for the overall bar and label; downloadFiles advances it, capped at
	 * one below FileManager's total.
	 */
	private int nowDownloadIndex = 0;

    public Dialog getDialog() {
        return mDialogDownload;
    }


	public DownloadAsyncTask(Context context, ArrayList<CopyItem> downloadList) {
		this.mContext = context;
		this.mDownloadList = downloadList;
		// The share cache folder under external storage is cleared before anything else, and both
		// dialogs are built here, so the task has to be constructed on a thread that can create
		// dialogs, normally the UI thread.
		FileManager.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath().toString()+"/Media Drive/.Cache/.share"));
		createUIInterface();
		createProgressLayout();
	}

	private void createUIInterface() {

		mDialogDownload = new Dialog(mContext, R.style.dialog);
		mDialogDownload.setContentView(R.layout.paste_progress_dialog);

		ImageView imgTitle = (ImageView) mDialogDownload
				.findViewById(R.id.imgTitle);
		TextView txtTitle = (TextView) mDialogDownload
				.findViewById(R.id.txtTitle);
		this.progressFile = (ProgressBar) mDialogDownload
				.findViewById(R.id.progressFile);
		this.txtFileName = (TextView) mDialogDownload
				.findViewById(R.id.txtFileName);
		this.progressTotalFile = (ProgressBar) mDialogDownload
				.findViewById(R.id.progressTotalFile);
		this.txtTotalFile = (TextView) mDialogDownload
				.findViewById(R.id.txtTotalFile);

		imgTitle.setImageResource(R.drawable.sandisk_copy);
		txtTitle.setText(R.string.upload_dialog_title_downloading);
		// Cancelling the dialog (back key) cancels the task, which sends control to onCancelled
		// instead of onPostExecute.
		mDialogDownload.setCancelable(true);
		mDialogDownload.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
	}

	private void createProgressLayout() {
		mDialogProgress = new Dialog(mContext, R.style.dialog);
		mDialogProgress.setContentView(R.layout.progress_dialog);
		// Not cancelable, so the user cannot dismiss it while cancellation is being handled.
		mDialogProgress.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		// Resets the shared scan counter and takes a wake lock, which refreshList or
		// cancelDownload releases on a normal or a cancelled end.
		MediaScannerUtil.nowScanCount = 0;
		((GlobalVariable)mContext.getApplicationContext()).acquireWakeLock(mContext);
		initialize();
		// The width comes from Dimension.displayWidth, which stays at its 480 default unless
		// Dimension.getDimension ran earlier.
		mDialogDownload.getWindow().setLayout(Dimension.displayWidth, mDialogDownload.getWindow().getAttributes().height);
		mDialogDownload.getWindow().setGravity(Gravity.CENTER);
		mDialogDownload.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... voids) {
		nowDownloadIndex = 0;
		for (int i = 0; i < mDownloadList.size(); i++) {
			// A refresh started elsewhere cancels the whole batch; this check runs before each
			// top-level item and again for each block inside downloadFiles.
			if (DiscoveryUtil.isRunRefresh() && isCancelled() == false) {
				cancel();
			}
			if (isCancelled()) {
				break;
			}
			// Resets the per-file bar to zero for the new item.
			publishProgress(0);
			// Every top-level item goes into the same download folder.
			copyNimbus2Mobile(mDownloadList.get(i), new File(
					FileManager.getDownloadPath()));
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is a percent for the current file, while the name and index come from the
		// fields the background thread sets.
		progressFile.setProgress(progress[0]);
		txtFileName.setText(nowDownloadName);
		progressTotalFile.setProgress(nowDownloadIndex);
		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		txtTotalFile.setText(String.format(strTotal,mContext.getString(R.string.upload_dialog_msg_downloading),
						(nowDownloadIndex + 1),
						FileManager.getTotalDownloadCount(),
						mContext.getString(R.string.allfiles_files_l)));
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(Void voids) {
		if (mDialogDownload != null)
			mDialogDownload.dismiss();
		// refreshList releases the wake lock and notifies the activity, and restarting Nimbus
		// events afterwards balances the stopNimbusEvent call in initialize.
		refreshList();
		((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();
		super.onPostExecute(voids);
	}

	@Override
	protected void onCancelled() {
		// The progress dialog is shown before cancelDownload, which dismisses it after releasing
		// the wake lock and before telling the activity.
		mDialogProgress.show();
		cancelDownload();
		((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();
		super.onCancelled();
	}

	/**
	 * The cancel handling (progress dialog, wake lock release, activity callback) runs later in
	 * onCancelled on the main thread.
	 */
	protected void cancel() {
		cancel(true);
	}

	/** UI Function **/
	private void initialize() {
		progressFile.setProgress(0);
		// Reads the first entry of FileManager's shared download list, not mDownloadList, so that
		// list must be non-empty when the task starts or get(0) throws.
		txtFileName
				.setText(FileManager.getFileNameFromPath(FileManager
						.getDownloadList().get(0).getFilePath()));
		// The overall bar's max is FileManager's total count, the same bound that caps
		// nowDownloadIndex.
		progressTotalFile.setMax(FileManager.getTotalDownloadCount());
		progressTotalFile.setProgress(0);
		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		txtTotalFile.setText(String.format(strTotal,mContext.getString(R.string.upload_dialog_msg_downloading),
						(nowDownloadIndex + 1),
						FileManager.getTotalDownloadCount(),
						mContext.getString(R.string.allfiles_files_l)));

		((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
	}

	/** Core Function **/
	private void copyNimbus2Mobile(CopyItem copyItem, File tFile) {

		String file_path = copyItem.getFilePath();
		// The name is the text after the last slash, so "/a/b/song.mp3" gives "song.mp3"; a path
		// with no slash leaves the previous name in place, and that name then also names the
		// target file.
		if (file_path.lastIndexOf("/") >= 0) {
			nowDownloadName = file_path.substring(
					file_path.lastIndexOf("/") + 1, file_path.length());
		}
		// folder
		if (copyItem.isDIR() == true) {
			// For a folder, its children are fetched from NimbusAPI and copied recursively into
			// tFile itself, not into a subfolder named after it; if tFile is missing and
			// createFolder fails, the folder's contents are skipped.
			if (tFile.exists() == true) {
				// get child list
				ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext,copyItem.getFilePath());
				for (int i = 0; i < sChildren.size(); i++) {
					copyNimbus2Mobile(sChildren.get(i), tFile);
				}
			} else {
				if (FileManager.createFolder(tFile)) {
					ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext,copyItem.getFilePath());
					for (int i = 0; i < sChildren.size(); i++) {
						copyNimbus2Mobile(sChildren.get(i), tFile);
					}
				}
			}
		}
		// file
		else {
			// The target file comes from FileManager.getTargetFile in the destination folder,
			// using the current name.
			File file = FileManager.getTargetFile(false, tFile.getAbsolutePath(), nowDownloadName, 1);
			downloadFiles(copyItem.getFilePath(), file.getAbsolutePath());
		}
	}

	private boolean downloadFiles(String source, String target) {
		int count = 0;
		long total = 0;
		int progress_counter = 0;
		
		
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// The source path is URL-encoded and appended to the NimbusAPI base URL.
			URL url = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(source));
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();

			in = urlConnection.getInputStream();
			out = new FileOutputStream(new File(target));

			// The Content-Length header, when present, is the divisor for the percentage below.
			String lengthHeader = urlConnection.getHeaderField("Content-Length");
			long lengthOfFile = lengthHeader != null ? Long.parseLong(lengthHeader) : -1;
			byte data[] = new byte[1024];
			
			// read returns -1 at the end of the stream, which ends the loop, and each block holds
			// at most 1024 bytes.
			while ((count = in.read(data)) > 0) {
				// run refresh
				if (DiscoveryUtil.isRunRefresh() && isCancelled() == false) {
					cancel();
				}
				if (isCancelled() == true) {
					break;
				}
				out.write(data, 0, count);
				total += count;

				// update percent, only about every hundred blocks
				while(progress_counter++ > 100){
					if (lengthOfFile > 0) {
						// Example: 512000 of 1024000 bytes gives 50, with 100L keeping the product
						// in long arithmetic; with a missing or zero length no percentage is sent.
						publishProgress((int) (100L * total / lengthOfFile));
					}
					progress_counter = 0;
				}
				
			}

			in.close();
			out.close();

			return true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			// A file cut short by the error is removed, so it is not shared as if complete.
			FileManager.closeQuietly(out);
			new File(target).delete();
		} finally {			
			FileManager.closeQuietly(in);
			FileManager.closeQuietly(out);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Runs after every file, whether it succeeded or failed, setting the file bar near
			// full and advancing the file count; with a total of 3 the index goes 0, 1, 2 and then
			// stays at 2, so the label never exceeds the total.
			publishProgress(99);
			if(nowDownloadIndex < (FileManager.getTotalDownloadCount() -1)){
				nowDownloadIndex++;				
			}
		}

		return false;
	}

	private void refreshList() {
		Log.e(TAG,"refreshList");
		
		((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
		
		// Dispatch is by exact runtime class name, so a subclass or any other Context gets no
		// callback, though the wake lock is still released.
		String className = mContext.getClass().getName();
		if (className
				.equals("com.valtalix.scotti.search.SearchResult")) {
			((SearchResult) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.files.Files")) {
			((Files) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.photo.PhotoMain")) {
			((PhotoMain) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.photo.PhotoListMain")) {
			((PhotoListMain) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.photo.PhotoAlbumGrid")) {
			((PhotoAlbumGrid) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.video.VideoMain")) {
			((VideoMain) mContext).downloadComplete();
		} else if (className
				.equals("com.valtalix.scotti.playscreen.PhotoPlayScreen")) {
			((PhotoPlayScreen) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.music.MusicMainActivity")) {
			((MusicMainActivity) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.music.MusicAlbumSongsActivity")) {
			((MusicAlbumSongsActivity) mContext).downloadComplete();
		} else if (className.equals("com.valtalix.scotti.music.MusicMoreByArtistActivity")) {
			((MusicMoreByArtistActivity) mContext).downloadComplete();
		}
	}

	private void cancelDownload() {
		((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
		
		mDialogProgress.dismiss();

		// Uses the same exact-name match as refreshList, but calls each activity's cancelDownload
		// instead.
		String className = mContext.getClass().getName();
		if (className.equals("com.valtalix.scotti.search.SearchResult")) {
			((SearchResult) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.files.Files")) {
			((Files) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.photo.PhotoMain")) {
			((PhotoMain) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.photo.PhotoListMain")) {
			((PhotoListMain) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.video.VideoMain")) {
			((VideoMain) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.playscreen.PhotoPlayScreen")) {
			((PhotoPlayScreen) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.music.MusicMainActivity")) {
			((MusicMainActivity) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.music.MusicAlbumSongsActivity")) {
			((MusicAlbumSongsActivity) mContext).cancelDownload();
		} else if (className.equals("com.valtalix.scotti.music.MusicMoreByArtistActivity")) {
			((MusicMoreByArtistActivity) mContext).cancelDownload();
		}
	}
}
