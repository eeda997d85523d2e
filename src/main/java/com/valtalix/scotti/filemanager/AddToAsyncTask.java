/*
 * Copies a batch of selected items on a background thread between local storage and remote storage
 * reached through NimbusAPI, in the direction FileManager.getAddToCase() gives, while a dialog
 * shows per-file and overall progress. Items come either from a CopyItem list or from checked rows
 * of a music query in DataListProvider. doInBackground takes them one by one and hands each to a
 * per-direction routine that recurses through folders and streams single files. The streaming
 * routines record the target they write in mTargetFile, clear it on success and advance
 * nowCopyIndex, so a cancel can delete a half-written target. The run ends in addToComplete,
 * called from onPostExecute or, after a cancel, from the cleanup runnable; it reports analytics,
 * releases the wake lock and calls back into the launching screen.
 */
package com.valtalix.scotti.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.intent.SaveAttachment;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.music.MusicAlbumSongsActivity;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.music.MusicMoreByArtistActivity;
import com.valtalix.scotti.photo.PhotoAlbumGrid;
import com.valtalix.scotti.photo.PhotoListMain;
import com.valtalix.scotti.photo.PhotoMain;
import com.valtalix.scotti.playscreen.AudioPlayScreen;
import com.valtalix.scotti.playscreen.PhotoCropScreen;
import com.valtalix.scotti.playscreen.PhotoPlayScreen;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.search.SearchResult;
import com.valtalix.scotti.search.SearchView;
import com.valtalix.scotti.upload.UploadMultiPartEntity;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.video.VideoMain;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Runs with no parameters; each Integer progress value is the percent done of the file being
 * transferred.
 */
public class AddToAsyncTask extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = AddToAsyncTask.class.getSimpleName();

	private Context mContext;
	private ArrayList<CopyItem> mCopyList;
	/**
	 * Progress dialog shown during the copy; cancelling it also cancels the task.
	 */
	private Dialog mDialogPaste;
	/**
	 * Non-cancelable dialog shown from onCancelled until addToComplete dismisses it.
	 */
	private Dialog mDialogProgress;
	private ProgressBar progressBar;
	private ProgressBar progressFile;
	private TextView txtFileName;
	private ProgressBar progressTotalFile;
	private TextView txtTotalFile;
	/**
	 * Length of the multipart body being sent by uploadFiles; the upload listener divides by it to
	 * get a percent.
	 */
	protected long uploadTotalSize = 0;
	/**
	 * Name shown in the dialog for the item being copied; being static, it is shared by all
	 * instances of this task.
	 */
	private static String nowCopyName = "";
	/**
	 * Zero-based position of the current item within the FileManager total, shown to the user as
	 * position plus one.
	 */
	private int nowCopyIndex = 0;
	private int totalCount = 0;
	/**
	 * Number of items that finished; reported to the caller and used as the analytics file count.
	 */
	private int addToCount = 0;
	private HttpClient http_Client = null;
	/**
	 * Path of the target being written, local or remote; the streaming routines empty it on
	 * success, so after a cancel a non-empty value names the target left unfinished.
	 */
	private String mTargetFile = "";
	/**
	 * Tells deleteNimbusFile whether that target is a folder; only copyNimbus2Nimbus sets it true.
	 */
	private boolean mTargetFileIsFolder = false;
	/**
	 * Created in a field initializer, so it is bound to the thread that constructed the task, and
	 * the cancel cleanup runs there.
	 */
	private Handler handler_DeleteTargetFile = new Handler();
	private boolean isNimbusCopyToNimbus = false;
	/**
	 * Set when a file was skipped for lack of space at the destination; passed to the caller's
	 * completion method.
	 */
	private boolean isFreeSpaceFull = false;
	private LocalyticsSession localyticsSession;
	private long startTime = 0;
	/**
	 * Bytes of every file started, summed for the analytics size bucket.
	 */
	private long totalTransferSize = 0;
	private int totalNoOfFiles = 0;
	private int noOfPhotos = 0;
	private int noOfVideos = 0;
	private int noOfMusic = 0;
	private int noOfOtherFiles = 0;
	/**
	 * Direction labels of the most recent item, read by addToComplete; an empty label suppresses
	 * the event.
	 */
	private String fileOrigin = "";
	private String fileDestination = "";
	private DataListProvider mDataListProvider = null;
	private ProviderQueryData<MusicItem> mMusicCopyQuery = null;
	/**
	 * Query source passed to the provider when reading checked music rows.
	 */
	private int mQuerySourceType = 0;
	private int otherFileCount = 0;

	/**
	 * Music-query constructor: items are read by position from the data provider instead of a
	 * list, so getCopyItem and getArraySize query the provider each time they are called. Both
	 * constructors build the dialogs up front, so getDialog works before execute.
	 */
	public AddToAsyncTask(Context context, int SourceType,
			ProviderQueryData<MusicItem> MusicCopyQuery) {
		mContext = context;
		mMusicCopyQuery = MusicCopyQuery;
		// The context's application object must be GlobalVariable, or this cast throws
		// ClassCastException.
		mDataListProvider = ((GlobalVariable) mContext.getApplicationContext()).mDataProvider;
		mQuerySourceType = SourceType;
		mCopyList = null;
		// Seeds the overall count; onProgressUpdate and copyNimbus2Nimbus overwrite it later.
		totalCount = FileManager.getTotalAddToCount();
		createUIInterface();
		createProgressLayout();
	}

	/**
	 * Leaving the provider and query null makes getCopyItem and getArraySize fall through to
	 * mCopyList.
	 */
	public AddToAsyncTask(Context context, ArrayList<CopyItem> list) {
		mContext = context;
		mMusicCopyQuery = null;
		mDataListProvider = null;
		mQuerySourceType = 0;
		mCopyList = list;
		totalCount = FileManager.getTotalAddToCount();
		createUIInterface();
		createProgressLayout();
	}

	/**
	 * Returns the item at Position from whichever source this task was built with, or null when
	 * the provider has no checked row there or the index is past the list's end; callers skip null
	 * items. A music row's path is wrapped in a new CopyItem whose second flag is true only when
	 * mQuerySourceType is 0.
	 */
	private CopyItem getCopyItem(int Position) {
		CopyItem item = null;
		if (mDataListProvider != null && mMusicCopyQuery != null) {
			MusicItem musicItem = mDataListProvider.GetMusicCheckedData(
					mMusicCopyQuery, mQuerySourceType, Position, "1");
			if (musicItem != null) {
				item = new CopyItem(false, (mQuerySourceType == 0), musicItem
						.getPath());
			}
		} else if (mCopyList != null && mCopyList.size() > Position) {
			item = mCopyList.get(Position);
		}
		return item;
	}

	/**
	 * Counts the checked rows of the music query or the list size; with neither set it gives 0,
	 * and doInBackground then copies nothing.
	 */
	private int getArraySize() {
		int size = 0;
		if (mDataListProvider != null && mMusicCopyQuery != null) {
			size = mDataListProvider
					.GetMusicCheckedItemTotalCount(mQuerySourceType, "1");
		} else if (mCopyList != null) {
			size = mCopyList.size();
		}
		return size;
	}

	/**
	 * Builds the cancelable progress dialog and keeps its widgets for onProgressUpdate; dismissing
	 * the dialog by cancel routes through cancel(), which stops the task.
	 */
	private void createUIInterface() {
		// Progress Window
		mDialogPaste = new Dialog(mContext, R.style.dialog);
		mDialogPaste.setContentView(R.layout.paste_progress_dialog);
		ImageView imgTitle = (ImageView) mDialogPaste.findViewById(R.id.imgTitle);
		TextView txtTitle = (TextView) mDialogPaste.findViewById(R.id.txtTitle);
		progressBar = (ProgressBar) mDialogPaste.findViewById(R.id.progressBar);
		progressFile = (ProgressBar) mDialogPaste.findViewById(R.id.progressFile);
		txtFileName = (TextView) mDialogPaste.findViewById(R.id.txtFileName);
		progressTotalFile = (ProgressBar) mDialogPaste.findViewById(R.id.progressTotalFile);
		txtTotalFile = (TextView) mDialogPaste.findViewById(R.id.txtTotalFile);

		imgTitle.setImageResource(R.drawable.sandisk_copy);
		txtTitle.setText(R.string.upload_dialog_title_copying);
		mDialogPaste.setCancelable(true);
		mDialogPaste.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
	}

	/**
	 * Builds the blocking dialog used while a cancel is cleaned up, and opens the analytics
	 * session that addToComplete closes; the counters reset here feed that final report.
	 */
	private void createProgressLayout() {
		mDialogProgress = new Dialog(mContext, R.style.dialog);
		mDialogProgress.setContentView(R.layout.progress_dialog);
		mDialogProgress.setCancelable(false);

		localyticsSession = new LocalyticsSession(mContext
				.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
		startTime = System.currentTimeMillis();

		totalTransferSize = 0;
		totalNoOfFiles = 0;
		otherFileCount = 0;
	}

	/**
	 * Exposes the progress dialog so the caller can hold or dismiss it.
	 */
	public Dialog getDialog() {
		return mDialogPaste;
	}

	@Override
	protected void onPreExecute() {
		// Resets the shared scan counter and takes the wake lock that addToComplete releases, so
		// the device stays awake for the whole batch.
		MediaScannerUtil.nowScanCount = 0;
		((GlobalVariable)mContext.getApplicationContext()).acquireWakeLock(mContext);
		// Initial
		initialize();

		// Show Progress Window
		mDialogPaste.getWindow().setLayout(-1, -1);
		// The layout call above passes -1 for width and height, which is MATCH_PARENT, so the
		// dialog fills the window before it is centred and shown.
		mDialogPaste.getWindow().setGravity(Gravity.CENTER);
		mDialogPaste.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... items) {
		// Counters restart for each run; the loop re-reads getArraySize on every pass, so for a
		// music query the provider is asked each time.
		nowCopyIndex = 0;
		addToCount = 0;
		for (int i = 0; i < getArraySize(); i++) {
			// A refresh reported by DiscoveryUtil cancels the whole batch; the same check recurs
			// before each file and inside the local copy loop, the download loop and the multipart
			// upload listener.
			if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
				cancel();
			}
			if (isCancelled()) {
				break;
			}

			CopyItem fromCopyItem = getCopyItem(i);
			if (fromCopyItem != null) {
				// The item's remote flag is handed to FileManager before the direction is read;
				// publishing 0 resets the file bar for the new item.
				FileManager.setCopy(fromCopyItem.isNimbusFile());
				publishProgress(0);
				// Cases name the direction: 0 local to local, 1 local to remote, 2 remote to
				// local, 3 remote to remote. The labels set here are what addToComplete reports,
				// so the last item's direction is the one sent.
				switch (FileManager.getAddToCase()) {
				case 0:
					fileOrigin = "Local";
					fileDestination = "Local";
					copyMobile2Mobile(fromCopyItem.getFilePath(),
							FileManager.getTargetPath());
					break;
				case 1:
					fileOrigin = "Local";
					fileDestination = "Remote";
					copyMobile2Nimbus(fromCopyItem, FileManager.getTargetPath());
					break;
				case 2:
					fileOrigin = "Remote";
					fileDestination = "Local";
					copyNimbus2Mobile(fromCopyItem, FileManager.getTargetPath());
					break;
				case 3:
					fileOrigin = "Remote";
					fileDestination = "Remote";
					// Views may only be changed on the UI thread, so the bar's visibility change
					// is posted to it instead of made here.
					progressBar.post(() -> progressBar.setVisibility(View.VISIBLE));
					isNimbusCopyToNimbus = true;
					copyNimbus2Nimbus(fromCopyItem, FileManager.getTargetPath());
					break;
				}
			}

		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread. The overall label shows nowCopyIndex + 1 of the FileManager
		// total, read again on each update; for example index 1 of 3 reads as item 2 of 3.
		progressFile.setProgress(values[0]);
		txtFileName.setText(nowCopyName);
		progressTotalFile.setProgress(nowCopyIndex);
		totalCount = FileManager.getTotalAddToCount();
		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		txtTotalFile.setText(String.format(strTotal,
				mContext.getString(R.string.upload_dialog_msg_copying),
				(nowCopyIndex + 1), totalCount,
				mContext.getString(R.string.allfiles_files_l)));
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		// When the task is cancelled, onCancelled schedules addToComplete after cleanup instead,
		// so the completion runs once on either path.
		if (mDialogPaste != null) {
			mDialogPaste.dismiss();
		}
		if (!isCancelled()) {
			addToComplete();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// Removing pending callbacks first keeps at most one cleanup queued; the zero-delay post
		// runs it on the handler's thread after this method returns, with the blocking dialog
		// already up.
		handler_DeleteTargetFile.removeCallbacks(deleteTargetFile);
		handler_DeleteTargetFile.postDelayed(deleteTargetFile, 0);
		// Showing can fail when the activity window is gone; the failure is only logged, and
		// cleanup still runs.
		try {
			mDialogProgress.show();
		} catch (Exception ex) {
			Log.e(TAG,
					"robin -- > android.view.WindowManager$BadTokenException: Unable to add window");
		}

		super.onCancelled();
	}

	/**
	 * Dismisses the progress dialog and cancels with interrupt allowed. It is also called from the
	 * background thread when a refresh is seen, and the isCancelled guards at those call sites
	 * keep it from repeating.
	 */
	protected void cancel() {
		mDialogPaste.dismiss();
		cancel(true);
	}

	/**
	 * Cleanup after a cancel. An empty mTargetFile selects -1 and nothing is deleted; cases 0 and
	 * 2 wrote a local file and case 1 a remote one, while case 3 has no branch and deletes
	 * nothing. addToComplete runs in every case.
	 */
	private Runnable deleteTargetFile = new Runnable() {

		@Override
		public void run() {

			switch (mTargetFile.equals("") ? -1 : FileManager.getAddToCase()) {
			case 0:
			case 2:
				deleteLocalFile();
				break;
			case 1:
				deleteNimbusFile();
				break;
			}

			addToComplete();
		}
	};

	/**
	 * Runs the remote delete on a new thread so the thread running deleteTargetFile is not
	 * blocked. For a folder the call with "true" is made first, and the call with "false" follows
	 * only when that first call reports success.
	 */
	private void deleteNimbusFile() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (mTargetFileIsFolder) {
					// Delete the folder.
					if (!NimbusAPI.deleteFile(mContext, "true", mTargetFile)) {
						Log.i(TAG, "Delete Folder : \n Source : " + mTargetFile);
					}
					// Delete File
					else if (!NimbusAPI.deleteFile(mContext, "false",
							mTargetFile)) {
						Log.i(TAG, "Delete Folder : \n Source : " + mTargetFile);
					}
				} else {
					if (!NimbusAPI.deleteFile(mContext, "false", mTargetFile)) {
						Log.i(TAG, "Delete Fail : \n Source : " + mTargetFile);
					}
				}

			}
		}).start();
	}

	/**
	 * Removes the partial local target if it exists and passes it to MediaScannerUtil.RemoveFile.
	 */
	private void deleteLocalFile() {
		File f = new File(mTargetFile);
		if (f.exists()) {
			f.delete();
			MediaScannerUtil.RemoveFile(mContext, f);
		}
	}

	/**
	 * Fills the dialog before the first item: its name, a zeroed file bar and an overall bar whose
	 * maximum is the FileManager total. stopNimbusEvent here is paired with startNimbusEvent in
	 * addToComplete.
	 */
	private void initialize() {
		progressFile.setProgress(0);
		if (getCopyItem(0) != null) {
			txtFileName.setText(FileManager.getFileNameFromPath(getCopyItem(0)
					.getFilePath()));
		}

		progressTotalFile.setMax(FileManager.getTotalAddToCount());
		progressTotalFile.setProgress(0);
		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		txtTotalFile.setText(String.format(strTotal,
				mContext.getString(R.string.upload_dialog_msg_copying),
				(nowCopyIndex + 1), FileManager.getTotalAddToCount(),
				mContext.getString(R.string.allfiles_files_l)));

		// stop Nimbus event
		((GlobalVariable) mContext.getApplicationContext())
				.stopNimbusEvent();
	}

	// /// Mobile To Mobile ////
	private void copyMobile2Mobile(String source, String target) {
		// Recursively copies a local file or folder into the local target folder, with the target
		// named by FileManager.getTargetFile starting at number 1. An existing target folder is
		// merged into; a new one is created first, and if creation fails its contents are skipped.
		// Unreadable sources are skipped.
		File sFile = new File(source);
		nowCopyName = sFile.getName();

		File tFile = FileManager.getTargetFile(sFile.isDirectory(), target,
				nowCopyName, 1);
		if (sFile.canRead()) {
			if (sFile.isDirectory()) {
				if (tFile.exists()) {
					String[] sChildren = sFile.list();
					// Each child recurses with this target folder as its new parent, so nested
					// folders are copied depth first.
					for (int i = 0; i < sChildren.length; i++) {
						copyMobile2Mobile(sFile.getAbsolutePath()
								+ File.separator + sChildren[i], tFile
								.getAbsolutePath());
					}
				}
				// If not, create it.
				else {
					if (FileManager.createFolder(tFile)) {
						// create folder success
						String[] sChildren = sFile.list();
						for (int i = 0; i < sChildren.length; i++) {
							copyMobile2Mobile(sFile.getAbsolutePath()
									+ File.separator + sChildren[i], tFile
									.getAbsolutePath());
						}
					}
				}
			} else if (sFile.isFile()) {
				if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
					cancel();
				}
				if (isCancelled()) {
					return;
				}
				// Copy File to target
				copyFiles(sFile, tFile);
			}
		}
	}

	/**
	 * Streams one local file to the target in 1024-byte chunks and returns true only when it
	 * finished uncancelled. Whatever the outcome, the file bar goes to 99 and nowCopyIndex
	 * advances, capped at total minus one so the label never passes the total: with 3 items the
	 * index goes 0, 1, 2 and then stays at 2.
	 */
	private boolean copyFiles(File sFile, File tFile) {

		Log.i("copyMobile2Nimbus", "Source : " + sFile.getAbsolutePath()
				+ "\nTarget : " + tFile.getAbsolutePath());

		mTargetFile = tFile.getAbsolutePath();
		mTargetFileIsFolder = false;

		boolean successFlag = false;
		int BUFF_SIZE = 1024;
		InputStream in = null;
		OutputStream out = null;
		try {

			publishProgress(0);

			in = new FileInputStream(sFile);
			// Opening the output creates the target file, which is why the low-space branch
			// deletes it again.
			out = new FileOutputStream(tFile);

			long totalSize = sFile.length();
			long copySize = 0;
			int z = 0;

			// Space for the whole file is checked before any byte is written.
			long freeSpace = FileManager.getStorageFreeSpace(tFile.getPath());

			if (freeSpace >= totalSize) {

				// Size and type counts are added before copying, so they include a file that is
				// later cancelled or fails, while addToCount counts only finished files.
				totalTransferSize = totalTransferSize + totalSize;

				int fileType = LocalyticsConstants.getFileType(sFile
						.getAbsolutePath().toString());
				if (fileType == LocalyticsConstants.PHOTO) {
					++noOfPhotos;
				} else if (fileType == LocalyticsConstants.VIDEO) {
					++noOfVideos;
				} else if (fileType == LocalyticsConstants.MUSIC) {
					++noOfMusic;
				} else {
					++noOfOtherFiles;
				}

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[BUFF_SIZE];
				int len;
				while ((len = in.read(buf)) > 0) {
					if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
						cancel();
					}
					if (isCancelled()) {
						break;
					}

					out.write(buf, 0, len);
					copySize += len;

					// / Progress
					while (z++ > 100) {
						publishProgress((int) ((100 * copySize) / totalSize));
						z = 0;
					}
				}

				// A cancel breaks the loop and leaves mTargetFile set for deleteTargetFile; only a
				// complete copy is scanned, counted and cleared.
				if (!isCancelled()) {
					MediaScannerUtil.fileScan(mContext, tFile);
					successFlag = true;
					addToCount++;
					mTargetFile = "";
				}

				in.close();
				out.close();
			} else {
				// Not enough space: the flag reaches the caller through addToComplete, and the
				// empty target is removed.
				isFreeSpaceFull = true;
				out.close();
				tFile.delete();
			}

		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			FileManager.closeQuietly(in);
			FileManager.closeQuietly(out);
		}
		publishProgress(99);

		// increase the index of the copy file for next item
		if (nowCopyIndex < FileManager.getTotalAddToCount() - 1) {
			++nowCopyIndex;
		}

		return successFlag;
	}

	// ////// Mobile to Nimbus ////////////

	private void copyMobile2Nimbus(CopyItem item, String target) {
		// Uploads a local file, or a folder and its contents, to the remote target path. A folder
		// is first created remotely as target/name; files inside go to that path, and subfolders
		// recurse with it as their target. Files over 10000000 bytes use uploadFiles and the rest
		// uploadFile; a 12,000,000-byte video goes through uploadFiles.
		File sFile = new File(item.getFilePath());

		nowCopyName = sFile.getName();
		if (sFile.canRead()) {
			// Check if the file is a directory
			if (sFile.isDirectory()) {
				// Create the folder under Nimbus.
				NimbusAPI.createFolder(mContext, target + File.separator
						+ sFile.getName());

				String[] sChildren = sFile.list();
				for (int i = 0; i < sChildren.length; i++) {
					// The shown name follows each child so the dialog names the file being
					// uploaded.
					nowCopyName = sChildren[i];

					File subsFile = new File(sFile.getAbsolutePath()
							+ File.separator + sChildren[i]);
					if (subsFile.canRead()) {
						if (subsFile.isDirectory()) {
							CopyItem subItem = new CopyItem(true, false,
									subsFile.getAbsolutePath());
							copyMobile2Nimbus(subItem, target + File.separator
									+ sFile.getName());
						} else if (subsFile.isFile()) {
							if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
								cancel();
							}
							if (isCancelled()) {
								return;
							}
							// Upload File
							if (new File(sFile.getAbsolutePath()
									+ File.separator + sChildren[i]).length() > 10000000) {
								uploadFiles(sFile.getAbsolutePath()
										+ File.separator
										+ sChildren[i], target + File.separator
										+ sFile.getName());
							} else {
								uploadFile(sFile.getAbsolutePath()
										+ File.separator
										+ sChildren[i], target + File.separator
										+ sFile.getName());
							}
						}
					}
				}
			} else if (sFile.isFile()) {
				if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
					cancel();
				}
				if (isCancelled()) {
					return;
				}

				// Upload File
				if (sFile.length() > 10000000) {
					uploadFiles(item.getFilePath(), target);
				} else {
					uploadFile(item.getFilePath(), target);
				}
			}
		}
	}

	/**
	 * Uploads one file as a multipart POST through an HttpClient with 20-second connect and socket
	 * timeouts, taking progress from the entity's listener. mTargetFile is target plus the file
	 * name and is kept until a 200 reply; any other status or an exception leaves successFlag
	 * false. The client is shut down afterwards either way.
	 */
	private boolean uploadFiles(String source, String target) {

		Log.i("copyMobile2Nimbus", "Source : " + source + "\nTarget : "
				+ target);

		boolean successFlag = false;
		File sFile = new File(source);
		mTargetFile = target + File.separator + sFile.getName();
		mTargetFileIsFolder = false;

		long sFileSize = sFile.length();
		// Free space comes from NimbusAPI, with a flag for whether the target path contains
		// "/mnt/sdcard"; a larger file is skipped and reported through isFreeSpaceFull.
		long freeSpace = NimbusAPI.getFreeSpace(mContext,
				mTargetFile.contains("/mnt/sdcard"));

		if (freeSpace < sFileSize) {
			isFreeSpaceFull = true;
		} else {
			HttpResponse response;

			try {
				totalTransferSize = totalTransferSize + sFileSize;

				int fileType = LocalyticsConstants.getFileType(sFile
						.getAbsolutePath().toString());
				if (fileType == LocalyticsConstants.PHOTO) {
					++noOfPhotos;
				} else if (fileType == LocalyticsConstants.VIDEO) {
					++noOfVideos;
				} else if (fileType == LocalyticsConstants.MUSIC) {
					++noOfMusic;
				} else {
					++noOfOtherFiles;
				}
				HttpParams http_Params = new BasicHttpParams();
				HttpProtocolParams.setVersion(http_Params, HttpVersion.HTTP_1_1);
				// Set timeout
				HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
				HttpConnectionParams.setSoTimeout(http_Params, 20000);
				// Kept in a field so the progress listener can shut down its connection manager,
				// which aborts the running execute on cancel.
				http_Client = new DefaultHttpClient(http_Params);

				HttpPost http_Post = new HttpPost(
						NimbusAPI.getNimbusApiUrl()
								+ "/upload?rn&dest=" + StringUtil.urlEncode(target));

				UploadMultiPartEntity entity = new UploadMultiPartEntity(
						new UploadMultiPartEntity.ProgressListener() {

							@Override
							public void getTransferred(long number) {
								// Receives bytes written so far; the percent is against the whole
								// multipart body, so 5,000,000 of 10,000,000 gives 50.
								if (DiscoveryUtil.isRunRefresh()
										&& !isCancelled()) {
									cancel();
								}
								if (isCancelled()) {
									// close http client and interrupt
									// connection.
									http_Client.getConnectionManager()
											.shutdown();
								}
								publishProgress((int) ((100 * number) / uploadTotalSize));

							}
						});
				entity.addPart("file", new FileBody(sFile,
						sFile.getName(), "application/octet-stream", "UTF-8"));
				// Must be set before execute, because the listener divides by it.
				uploadTotalSize = entity.getContentLength();
				http_Post.setEntity(entity);
				http_Post.addHeader("Accept-Charset", "UTF-8");
				http_Post.addHeader("Nimbus-Api-Version", "1.0");
				http_Post.addHeader("Upload-Time", Dimension
						.getNowUploadTimeFormat());

				// Blocks until the reply arrives or a timeout or shutdown throws, which the catch
				// below logs.
				response = http_Client.execute(http_Post);

				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					// A cancel arriving after the server accepted still leaves the file uncounted
					// and mTargetFile set, so the cleanup deletes it remotely.
					if (!isCancelled()) {
						successFlag = true;
						addToCount++;
						mTargetFile = "";
					}
					break;
				case 401:
					Log.i(TAG, "return code : 401");
					break;
				default:
					Log.i(TAG,
							"return code : "
									+ response.getStatusLine().getStatusCode());
					break;
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
			if (http_Client != null) {
				http_Client.getConnectionManager().shutdown();
			}
		}

		publishProgress(99);

		// increase the index of the copy file for next item
		if (nowCopyIndex < FileManager.getTotalAddToCount() - 1) {
			++nowCopyIndex;
		}
		return successFlag;
	}

	/**
	 * Uploads one file by writing a multipart/form-data body by hand over HttpURLConnection with
	 * 2-second connect and read timeouts: boundary line, part headers, file bytes, then the
	 * closing boundary. Progress is lNowSize over the file length, so 512000 of 1024000 bytes
	 * gives 50.
	 */
	private boolean uploadFile(String source, String target) {
		Log.i(TAG, "Source : " + source + "\nTarget : " + target);

		boolean successFlag = false;
		File sFile = new File(source);
		mTargetFile = target + File.separator + sFile.getName();
		mTargetFileIsFolder = false;
		String urlServer = NimbusAPI.getNimbusApiUrl()
				+ "/upload?rn&dest=" + StringUtil.urlEncode(target);
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "Boundary+0xAbCdEfGbOuNdArY";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 1024;

		long lTotalSize = sFile.length();
		long lNowSize;
		long freeSpace = NimbusAPI.getFreeSpace(mContext,
				mTargetFile.contains("/mnt/sdcard"));
		boolean isTimedOut = false;
		FileInputStream fileInputStream = null;
		HttpURLConnection connection = null;

		if (freeSpace < lTotalSize) {
			isFreeSpaceFull = true;
		} else {

			try {
				totalTransferSize = totalTransferSize + lTotalSize;

				int fileType = LocalyticsConstants.getFileType(sFile
						.getAbsolutePath().toString());
				if (fileType == LocalyticsConstants.PHOTO) {
					++noOfPhotos;
				} else if (fileType == LocalyticsConstants.VIDEO) {
					++noOfVideos;
				} else if (fileType == LocalyticsConstants.MUSIC) {
					++noOfMusic;
				} else {
					++noOfOtherFiles;
				}

				fileInputStream = new FileInputStream(sFile);
				connection = (HttpURLConnection) new URL(
						urlServer).openConnection();

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setConnectTimeout(2000);// 2 seconds
				connection.setReadTimeout(2000);// 2 seconds

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				connection.connect();
				DataOutputStream outputStream = new DataOutputStream(connection
						.getOutputStream());

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.write(("Content-Disposition: form-data; name=\"file\";filename=\""
								+ sFile.getName() + "\"" + lineEnd).getBytes("UTF-8"));
				outputStream.writeBytes("Content-Type: application/octet-stream"
						+ lineEnd);

				outputStream.writeBytes(lineEnd);

				// Chunk size is available() capped at 1024 and is recomputed after each read; the
				// loop ends when a read returns 0 or -1.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				// read file and write it into form...
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				lNowSize = bytesRead;

				try {
					while (bytesRead > 0) {

						outputStream.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);

						lNowSize += bufferSize;

						int percent = (int) ((100 * lNowSize) / lTotalSize);
						publishProgress(percent);
						Log.i(TAG, "Upload % : " + percent + "\nNowSize : "
								+ lNowSize + "\nTotalSize : " + lTotalSize);

					}
				} catch (OutOfMemoryError eX) {
					eX.printStackTrace();
					throw new IOException(eX);
				}

				Log.i(TAG, "Upload File 1");

				// The closing boundary, with trailing hyphens, ends the body before the response
				// is read.
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens
						+ lineEnd);
				Log.i(TAG, "Upload File 2");

				// Stays 0 when getResponseCode throws, so a response that timed out or failed is
				// not counted as copied below. isTimedOut also keeps nowCopyIndex from advancing.
				int serverResponseCode = 0;

				try {
					serverResponseCode = connection.getResponseCode();
				} catch (Exception e) {
					Log.i(TAG, "Upload File Exception Timeout file = "
							+ sFile.getAbsolutePath());
					isTimedOut = true;
				}
				Log.i(TAG, "Upload File Timeout = " + isTimedOut);
				Log.i(TAG, "serverResponseCode = " + serverResponseCode);

				// Only 200 counts as copied and clears mTargetFile; a 0 left by a failed read
				// falls into default.
				switch (serverResponseCode) {
				case 200:
					successFlag = true;
					addToCount++;
					mTargetFile = "";
					break;
				case 401:
					Log.i(TAG, "return code : 401");
					break;
				default:
					Log.i(TAG, "return code : " + serverResponseCode);
					break;
				}

				// These closes are repeated in finally, which also covers paths where an exception
				// skipped them.
				connection.disconnect();
				Log.i(TAG, "Upload File 3");

				fileInputStream.close();
				outputStream.flush();
				outputStream.close();
				Log.i(TAG, "Upload File 4");

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				FileManager.closeQuietly(fileInputStream);
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		publishProgress(99);

		// increase the index of the copy file for next item
		if (nowCopyIndex < FileManager.getTotalAddToCount() - 1 && !isTimedOut) {
			++nowCopyIndex;
		}

		return successFlag;
	}

	// //////Nimbus to Local/////////

	private void copyNimbus2Mobile(CopyItem item, String target) {
		// Downloads a remote file, or a remote folder listed by NimbusAPI.getFolderList,
		// recursively into the local target. The local name is the text after the last "/" of the
		// remote path; a path with no "/" leaves nowCopyName holding the previous item's name.
		String filePath = item.getFilePath();
		if (filePath.lastIndexOf("/") >= 0) {
			nowCopyName = filePath.substring(filePath.lastIndexOf("/") + 1,
					filePath.length());
		}

		File tFile = FileManager.getTargetFile(item.isDIR(), target, nowCopyName, 1);
		if (item.isDIR()) {
			// An existing local folder is merged into; a new one must be created first, and a
			// failed creation skips the folder's contents.
			if (tFile.exists()) {
				// If folder exists.
				ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, item.getFilePath());
				for (int i = 0; i < sChildren.size(); i++) {
					copyNimbus2Mobile(sChildren.get(i), tFile.getAbsolutePath());
				}
				
			} else {
				if (FileManager.createFolder(tFile)) {
					// Create Folder
					ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, item.getFilePath());
					for (int i = 0; i < sChildren.size(); i++)
						copyNimbus2Mobile(sChildren.get(i), tFile.getAbsolutePath());
				}
			}
		} else {

			if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
				cancel();
			}
			if (isCancelled()) {
				return;
			}
			// Download from Nimbus to Mobile.
			downloadFiles(item.getFilePath(), tFile.getAbsolutePath());
		}
	}

	/**
	 * Downloads one remote file by GET into target in 1024-byte chunks, with the same space check,
	 * type counts, cancel checks and progress pattern as copyFiles. Here the 99 update and the
	 * index advance sit in finally, so they happen even when the connection or a stream throws.
	 */
	private boolean downloadFiles(String source, String target) {
		boolean successFlag = false;

		mTargetFile = target;
		mTargetFileIsFolder = false;

		int BUFF_SIZE = 1024;

		URL url;
		File tFile = new File(target);
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			url = new URL(NimbusAPI.getNimbusUrl()
					+ StringUtil.urlEncode(source));
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();

			in = urlConnection.getInputStream();
			out = new FileOutputStream(tFile);

			String contentLength = urlConnection.getHeaderField("Content-Length");
			// Without a Content-Length header the size is -1, which passes the free-space check
			// and adds 0 to the total through Math.max.
			long totalSize = (contentLength != null) ? Long.parseLong(contentLength) : -1;
			long copySize = 0;
			int z = 0;

			if (FileManager.getStorageFreeSpace(tFile.getPath()) >= totalSize) {

				totalTransferSize = totalTransferSize + Math.max(totalSize, 0);

				int fileType = LocalyticsConstants.getFileType(source);
				if (fileType == LocalyticsConstants.PHOTO) {
					++noOfPhotos;
				} else if (fileType == LocalyticsConstants.VIDEO) {
					++noOfVideos;
				} else if (fileType == LocalyticsConstants.MUSIC) {
					++noOfMusic;
				} else {
					++noOfOtherFiles;
				}

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[BUFF_SIZE];
				int len;
				while ((len = in.read(buf)) > 0) {
					if (DiscoveryUtil.isRunRefresh() && !isCancelled()) {
						cancel();
					}
					if (isCancelled()) {
						break;
					}
					out.write(buf, 0, len);
					copySize += len;

					// / Progress
					while (z++ > 100) {
						publishProgress((int) ((100 * copySize) / totalSize));
						z = 0;
					}
				}
				// As in copyFiles, only a complete, uncancelled download is scanned, counted and
				// cleared from mTargetFile.
				if (!isCancelled()) {
					MediaScannerUtil.fileScan(mContext, tFile);
					successFlag = true;
					addToCount++;
					mTargetFile = "";
				}
				in.close();
				out.close();
			} else {
				// Low space: the empty file created by opening the output is removed.
				isFreeSpaceFull = true;
				out.close();
				tFile.delete();
			}

		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			FileManager.closeQuietly(in);
			FileManager.closeQuietly(out);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			publishProgress(99);

			// increase the index of the copy file for next item
			if (nowCopyIndex < FileManager.getTotalAddToCount() - 1) {
				++nowCopyIndex;
			}
		}
		return successFlag;
	}

	// /// Get a target file that doesn't exist on Nimbus yet
	private File getTargetFile(boolean isDir, String target,
			String targetName, int no) {
		// Finds a remote name not yet taken. Number 1 keeps targetName; from 2 on, the number goes
		// before the extension, so "song.mp3" becomes "song (2).mp3" and "notes" becomes "notes
		// (2)". Each name NimbusAPI.getFileInfo reports as existing moves to the next number by
		// recursion; folders keep their name even if it exists.
		File targetFile;
		if ((no >= 2) && (!isDir)) {

			// Only the last dot splits name from extension, so "a.tar.gz" becomes "a.tar (2).gz".
			if (targetName.lastIndexOf(".") >= 0) {

				String name = targetName.substring(0, targetName
						.lastIndexOf("."));
				String extension = targetName.substring(targetName
						.lastIndexOf("."), targetName.length());
				targetFile = new File(target, name + " (" + no + ")"
						+ extension);
			} else {
				targetFile = new File(target, targetName + " (" + no + ")");
			}

		} else {
			targetFile = new File(target, targetName);
		}

		// check if Nimbus has the file existed.
		if (NimbusAPI.getFileInfo(mContext, targetFile.getAbsolutePath())) {
			if (!isDir) {
				targetFile = getTargetFile(isDir, target, targetName, (no + 1));
			}
		}
		return targetFile;

	}

	// ///// Nimbus to Nimbus ////
	private void copyNimbus2Nimbus(CopyItem item, String target) {
		// Copies a remote item to another remote path with one NimbusAPI.copyFile call, passing
		// "true" or "false" for folder. For a file, a GET is opened only to read Content-Length
		// and the type for the report; any error there is swallowed and the item adds nothing to
		// those totals. A taken target name is replaced by a numbered one.
		totalCount = getArraySize();

		String sISDIR = "";
		String sStr = "";
		String tStr = "";

		if (item.isDIR() == true) {
			sISDIR = "true";
			sStr = item.getFilePath();
			tStr = target;
		} else {

			String fileName = "";
			String filePath = item.getFilePath();
			try {
				URL url = new URL(NimbusAPI.getNimbusUrl()
						+ StringUtil.urlEncode(filePath));

				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();

				// Get File Size
				long totalSize = Long.parseLong(urlConnection
						.getHeaderField("Content-Length"));
				totalTransferSize = totalTransferSize + totalSize;

				int fileType = LocalyticsConstants.getFileType(filePath);
				if (fileType == LocalyticsConstants.PHOTO) {
					++noOfPhotos;
				} else if (fileType == LocalyticsConstants.VIDEO) {
					++noOfVideos;
				} else if (fileType == LocalyticsConstants.MUSIC) {
					++noOfMusic;
				} else {
					++noOfOtherFiles;
				}

				urlConnection.disconnect();
			} catch (Exception ex) {
			}

			if (filePath.lastIndexOf("/") >= 0) {
				fileName = filePath.substring(
						filePath.lastIndexOf("/") + 1, filePath.length());
			}

			sISDIR = "false";
			sStr = item.getFilePath();
			tStr = target + File.separator + fileName;

			// check if Nimbus has the file existed.
			if (NimbusAPI.getFileInfo(mContext, tStr)) {
				File tFile = getTargetFile(false, target, fileName, 1);
				tStr = tFile.getAbsolutePath();
			}
		}

		// The shown name is the text after the last "/"; with none, lastIndexOf gives -1 and the
		// whole path is used.
		nowCopyName = sStr.substring(sStr.lastIndexOf("/") + 1, sStr.length());

		// Unlike the streaming routines, this target is not cleared on success, and
		// deleteTargetFile has no branch for this direction.
		mTargetFile = tStr;
		if (sISDIR.equals("true")) {
			mTargetFileIsFolder = true;
		} else {
			mTargetFileIsFolder = false;
		}

		if (!NimbusAPI.copyFile(mContext, sISDIR, sStr, tStr)) {
			Log.i(TAG, "Copy Fail : " + "\n IsDir : " + sISDIR + "\n Source : "
					+ sStr + "\n Target : " + tStr);
		} else {
			if (!isCancelled()) {
				addToCount++;
			}
		}

		publishProgress(99);

		// increase the index of the copy file for next item
		if (nowCopyIndex < FileManager.getTotalAddToCount() - 1) {
			++nowCopyIndex;
		}

	}

	/**
	 * Final step after both normal and cancelled runs: sends the transfer event, dismisses the
	 * cleanup dialog, releases the wake lock, restarts remote events and reports totalCount,
	 * addToCount and isFreeSpaceFull to the launching screen. The screen is matched by the
	 * context's exact class name, so a subclass or any other context gets no callback; Files also
	 * gets otherFileCount, and SearchView gets pasteComplete instead.
	 */
	private void addToComplete() {
		// The file count covers finished items only, while the type and size totals were added as
		// each file began.
		totalNoOfFiles = addToCount;
		String totalNoOFFilesBucket = LocalyticsConstants
				.getNoOfFilesBucketTransfer(totalNoOfFiles);
		String totalNoOFPhotosBucket = LocalyticsConstants
				.getNoOfFilesBucketTransfer(noOfPhotos);
		String totalNoOFVideosBucket = LocalyticsConstants
				.getNoOfFilesBucketTransfer(noOfVideos);
		String totalNoOFMusicBucket = LocalyticsConstants
				.getNoOfFilesBucketTransfer(noOfMusic);
		String totalNoOFOtherFilesBucket = LocalyticsConstants
				.getNoOfFilesBucketTransfer(noOfOtherFiles);

		// Integer division drops the remainder: 1,572,864 bytes give 1 MB.
		long totalTransferSize_MB = totalTransferSize / (1024 * 1024);
		String totalTransferSize_MB_Bucket = LocalyticsConstants
				.getTotalMBBucketTransfer(totalTransferSize_MB);

		// The event is sent only when at least one item succeeded and a direction was recorded.
		// The session opened in createProgressLayout is closed in every case.
		if (totalNoOfFiles > 0 && !fileOrigin.equals("")
				&& !fileDestination.equals("")) {
			Log.e(TAG, "Tagging Localytics TRANSFER_COMPLETED event");
			Log.e(TAG, "totalNoOfFiles " + totalNoOfFiles);
			Log.e(TAG, "totalNoOFFilesBucket " + totalNoOFFilesBucket);
			Log.e(TAG, "noOfPhotos " + noOfPhotos);
			Log.e(TAG, "totalNoOFPhotosBucket " + totalNoOFPhotosBucket);
			Log.e(TAG, "noOfVideos " + noOfVideos);
			Log.e(TAG, "totalNoOFVideosBucket " + totalNoOFVideosBucket);
			Log.e(TAG, "noOfMusic " + noOfMusic);
			Log.e(TAG, "totalNoOFMusicBucket " + totalNoOFMusicBucket);
			Log.e(TAG, "noOfOtherFiles " + noOfOtherFiles);
			Log.e(TAG, "totalNoOFOtherFilesBucket " + totalNoOFOtherFilesBucket);
			Log.e(TAG, "totalTransferSize_MB " + totalTransferSize_MB);
			Log
					.e(TAG, "totalTransferSize_MB_Bucket "
							+ totalTransferSize_MB_Bucket);
			Log.e(TAG, "File Origin " + fileOrigin);
			Log.e(TAG, "File Destination " + fileDestination);

			Map<String, String> values = new HashMap<String, String>();
			values.put("Total # of Files",
					totalNoOFFilesBucket);
			values.put("Total # of Files - Raw", ""
					+ totalNoOfFiles);
			values.put("Total Size (MB)",
					totalTransferSize_MB_Bucket);
			values.put("Total Size (MB) - Raw", ""
					+ totalTransferSize_MB);
			values.put("# of Photos",
					totalNoOFPhotosBucket);
			values.put("# of Photos - Raw", ""
					+ noOfPhotos);
			values.put("# of Videos",
					totalNoOFVideosBucket);
			values.put("# of Videos - Raw", ""
					+ noOfVideos);
			values.put("# of Music", totalNoOFMusicBucket);
			values.put("# of Music - Raw", ""
					+ noOfMusic);
			values.put("# of Other Files",
					totalNoOFOtherFilesBucket);
			values.put("# of Other Files - Raw", ""
					+ noOfOtherFiles);
			values.put("File Origin", fileOrigin);
			values.put("File Destination",
					fileDestination);
			localyticsSession.tagEvent(
					"Transfer - Completed", values);
		}

		localyticsSession.close(LocalyticsConstants
				.getCustomDimension());
		localyticsSession.upload();

		// Closes the dialog shown by onCancelled; on a normal run it was never shown.
		mDialogProgress.dismiss();

		// release the wake lock
		((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
		// Start Nimbus event again
		((GlobalVariable) mContext.getApplicationContext())
				.startNimbusEvent();
		String className = mContext.getClass().getName();
		if (className.equals("com.valtalix.scotti.search.SearchResult")) {
			((SearchResult) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		} 
		else if (className.equals("com.valtalix.scotti.files.Files")) {
			((Files) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull, otherFileCount);
		}
		else if (className.equals("com.valtalix.scotti.photo.PhotoMain")) {
			((PhotoMain) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		} 
		else if (className.equals("com.valtalix.scotti.photo.PhotoListMain")) {
			((PhotoListMain) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		} 
		else if (className.equals("com.valtalix.scotti.photo.PhotoAlbumGrid")) {
			((PhotoAlbumGrid) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		}
		else if (className.equals("com.valtalix.scotti.playscreen.PhotoPlayScreen")) {
			((PhotoPlayScreen) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		}
		else if (className.equals("com.valtalix.scotti.playscreen.PhotoCropScreen")) {
			((PhotoCropScreen) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		}
			else if (className.equals("com.valtalix.scotti.music.MusicMainActivity")) {
			((MusicMainActivity) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
			}
			else if (className.equals("com.valtalix.scotti.music.MusicAlbumSongsActivity")) {
			((MusicAlbumSongsActivity) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
			}
			else if (className.equals("com.valtalix.scotti.music.MusicMoreByArtistActivity")) {
			((MusicMoreByArtistActivity) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
			}
			else if (className.equals("com.valtalix.scotti.playscreen.AudioPlayScreen")) {
			((AudioPlayScreen) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		}
		else if (className.equals("com.valtalix.scotti.video.VideoMain")) {
			((VideoMain) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		}
		else if (className.equals("com.valtalix.scotti.intent.SaveAttachment")) {
			((SaveAttachment) mContext).addToComplete(totalCount, addToCount, isFreeSpaceFull);
		}
		else if (className.equals("com.valtalix.scotti.search.SearchView")) {
			((SearchView) mContext).pasteComplete(totalCount, addToCount, isFreeSpaceFull);
		}
	}
}
