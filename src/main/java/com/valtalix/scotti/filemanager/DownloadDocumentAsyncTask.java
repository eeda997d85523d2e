/*
 * Downloads a list of files and folders from the Nimbus server into the device's download folder,
 * on a background thread, while a dialog shows per-file and overall progress. The constructor
 * builds both dialogs. onPreExecute takes a wake lock, pauses Nimbus events and shows the download
 * dialog. doInBackground walks the list through copyNimbus2Mobile, which recurses into folders and
 * streams each file over HTTP in downloadFiles. The name, index and target fields are written on
 * the worker thread and read on the UI thread in onProgressUpdate. The run ends in either
 * onPostExecute, which notifies the calling screen, or onCancelled; both release the wake lock and
 * restart Nimbus events.
 */
package com.valtalix.scotti.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.search.SearchResult;
import com.valtalix.scotti.search.SearchView;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadDocumentAsyncTask extends AsyncTask<Void, Integer, Void> {

    private final static String TAG = DownloadDocumentAsyncTask.class.getSimpleName();

    private Context mContext;

    private ArrayList<CopyItem> mDownloadList;

    /**
     * mDialogDownload is the cancelable progress dialog; mDialogProgress is a non-cancelable
     * dialog shown only while a cancel is being handled.
     */
    private Dialog mDialogDownload, mDialogProgress;

    protected long uploadTotalSize = 0;

    private ProgressBar progressFile, progressTotalFile;
    private TextView txtFileName;
    private TextView txtTotalFile;

    /**
     * Static, so every instance of this task shares these fields. downloadTarget ends up holding
     * the path of the last file that downloaded, or "" if the last file failed.
     */
    private static String nowDownloadName = "";
    private static String downloadTarget = "";

    /**
     * Index of the current file for the "n of total" text. It is advanced after each file and
     * never goes past total - 1.
     */
    private int nowDownloadIndex = 0;


    public DownloadDocumentAsyncTask(Context context, ArrayList<CopyItem> list) {
        mContext = context;
        mDownloadList = list;

    	// The views must exist before onPreExecute, because initialize() writes to them.
    	createUIInterface();
    	createProgressLayout();
    }

    private void createUIInterface() {
    	mDialogDownload = new Dialog(mContext, R.style.dialog);
    	mDialogDownload.setContentView(R.layout.paste_progress_dialog);

        ImageView imgTitle = (ImageView)mDialogDownload.findViewById(R.id.imgTitle);
        TextView txtTitle = (TextView)mDialogDownload.findViewById(R.id.txtTitle);
        progressFile = (ProgressBar)mDialogDownload.findViewById(R.id.progressFile);
        txtFileName = (TextView)mDialogDownload.findViewById(R.id.txtFileName);
        progressTotalFile = (ProgressBar)mDialogDownload.findViewById(R.id.progressTotalFile);
        txtTotalFile = (TextView)mDialogDownload.findViewById(R.id.txtTotalFile);

        imgTitle.setImageResource(R.drawable.sandisk_copy);
        txtTitle.setText(R.string.upload_dialog_title_downloading);

        mDialogDownload.setCancelable(true);
        mDialogDownload.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the dialog cancels the task with interruption.
                DownloadDocumentAsyncTask.this.cancel();
            }

        });
    }

    private void createProgressLayout() {
		mDialogProgress = new Dialog(mContext, R.style.dialog);
		mDialogProgress.setContentView(R.layout.progress_dialog);
		mDialogProgress.setCancelable(false);
    }

    public Dialog getDialog() {
    	return mDialogDownload;
    }

    @Override
    protected void onPreExecute() {

    	// Resets a shared scan counter before the new batch of files is written.
    	MediaScannerUtil.nowScanCount = 0;

        ((GlobalVariable)mContext.getApplicationContext()).acquireWakeLock(mContext);

        // initialize() reads FileManager.getDownloadList().get(0), so that list must not be empty
        // here. It also stops Nimbus events, which onPostExecute restarts.
        initialize();
    	// Widens the dialog to the display width and keeps its current height.
    	mDialogDownload.getWindow().setLayout(Dimension.displayWidth, mDialogDownload.getWindow().getAttributes().height);
    	mDialogDownload.getWindow().setGravity(Gravity.CENTER);
    	mDialogDownload.show();

        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... items) {

        nowDownloadIndex = 0;

        // Cancellation is checked only between top-level items, so a folder that is already being
        // copied keeps recursing until it is done.
        for (int i = 0; i < mDownloadList.size() && !isCancelled(); i++) {

            // Clears the per-file bar before each top-level item.
            publishProgress(0);

            // Every top-level item targets the same download folder.
            copyNimbus2Mobile(mDownloadList.get(i), new File(FileManager.getDownloadPath()));

        }

        return null;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is a per-file percentage from 0 to 100. The name and index come from fields
        // that the worker thread updates.
        progressFile.setProgress(values[0]);
        txtFileName.setText(nowDownloadName);

        // The bar uses the 0-based index and the text shows index + 1. For example, with index 2
        // and a total of 3, the text reads "3 of 3".
        progressTotalFile.setProgress(nowDownloadIndex);
        String strTotal = mContext.getString(R.string.upload_addto_total_count);
        txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_downloading),
                (nowDownloadIndex + 1), FileManager.getTotalDownloadCount(),
                mContext.getString(R.string.allfiles_files_l)));
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
    	// onPostExecute runs only if the task was not cancelled.
    	if ( mDialogDownload != null ) mDialogDownload.dismiss();

    	// Passes the last successful file path, or "", to the screen that started the task.
    	refreshList();

    	((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // cancelDownload dismisses this dialog straight away, on the same UI-thread call.
        mDialogProgress.show();

        cancelDownload();

        ((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();

        super.onCancelled();
    }

    protected void cancel() {
    	cancel(true);
    	// After cancel(true), AsyncTask itself calls onCancelled() instead of onPostExecute once
    	// doInBackground returns.
    }

    private void initialize() {
        progressFile.setProgress(0);
        // Shows the first queued name before any download starts. nowDownloadIndex is still 0
        // here.
        txtFileName.setText(FileManager.getFileNameFromPath(FileManager.getDownloadList().get(0).getFilePath()));

        // The overall bar's maximum is the total from FileManager, not the size of mDownloadList.
        progressTotalFile.setMax(FileManager.getTotalDownloadCount());
        progressTotalFile.setProgress(0);
        String strTotal = mContext.getString(R.string.upload_addto_total_count);
        txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_downloading),
                (nowDownloadIndex + 1), FileManager.getTotalDownloadCount(),
                mContext.getString(R.string.allfiles_files_l)));

    	((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
    }

    private void copyNimbus2Mobile(CopyItem item, File tFile) {
        String filePath = item.getFilePath();
        // Takes the last path segment, so "/docs/a.pdf" gives "a.pdf". A path with no "/" keeps
        // the previous name.
        if (filePath.lastIndexOf("/") >= 0) {
            nowDownloadName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        }

        // Folder children are copied into tFile itself and not into a subfolder, so a nested tree
        // ends up flat in the download folder.
        if (item.isDIR()) {
            if (tFile.exists()) {
                ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, item.getFilePath());
                for (int i = 0; i < sChildren.size(); i++) {
                    copyNimbus2Mobile(sChildren.get(i), tFile);
                }
            } else if (FileManager.createFolder(tFile)) {
                ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, item.getFilePath());
                for (int i = 0; i < sChildren.size(); i++) {
                    copyNimbus2Mobile(sChildren.get(i), tFile);
                }
            }
        } else {
            // The local file name comes from nowDownloadName as just set, inside directory tFile.
            File file = FileManager.getTargetFile(false, tFile.getAbsolutePath(), nowDownloadName, 1);

            // A failed download deletes the partly written file.
            if (!downloadFiles(item.getFilePath(), file.getAbsolutePath())) {
                file.delete();
            }
        }
    }

    private boolean downloadFiles(String source, String target) {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        try {
            // The file URL is the Nimbus base URL followed by the URL-encoded remote path.
            URL url = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(source));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            in = urlConnection.getInputStream();
            out = new FileOutputStream(new File(target));

            // A missing, non-numeric or zero length header leaves totalSize at -1 or 0, and no
            // percentage is reported for that file.
            long totalSize = -1;
            try {
                totalSize = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
            } catch (NumberFormatException ignored) {
            }
            long copySize = 0;

            byte[] buf = new byte[1024];
            int len;

            int z = 0;

            // Streams the body in reads of up to 1024 bytes and counts the bytes written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);

                copySize = copySize + len;
                // report progress only after every ~100 chunks
                while (z++ > 100) {
                    // z counts reads. The first report comes on the 102nd read and the next ones
                    // come every 101 reads after that. The percentage is bytes so far over
                    // Content-Length, for example 512000 of 1024000 gives 50.
                    if (totalSize > 0) publishProgress((int) (100*copySize/totalSize));
                    z = 0;
                }

            }

            in.close();
            out.close();

            // Set only after both streams close without error.
            downloadTarget = target;

            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            downloadTarget = "";
            return false;
        } finally {
            // Runs for both success and failure, so the bar jumps to 99 and the index moves on for
            // each file tried, including files inside folders.
            publishProgress(99);
            if ((nowDownloadIndex)<(FileManager.getTotalDownloadCount() - 1) ) nowDownloadIndex++;
            if (in != null) try { in.close(); } catch (IOException ignored) { }
            if (out != null) try { out.close(); } catch (IOException ignored) { }
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    private void refreshList(){
    	((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
		String className = (mContext).getClass().getName();

		// Matches the exact runtime class name of the context, so a subclass or any other context
		// gets no callback. The wake lock is still released.
		if ( className.equals("com.valtalix.scotti.search.SearchResult") ) {
			((SearchResult)mContext).downloadDocumentComplete(downloadTarget);
		} else if ( className.equals("com.valtalix.scotti.search.SearchView") ) {
			((SearchView)mContext).downloadDocumentComplete(downloadTarget);
		} else if ( className.equals("com.valtalix.scotti.files.Files") ){
            ((Files) mContext).downloadDocumentComplete(downloadTarget);
        }

    }

    private void cancelDownload() {
    	((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
    	// The wake lock is released here because onPostExecute, and so refreshList, does not run
    	// after a cancel.
    	mDialogProgress.dismiss();

		String className = (mContext).getClass().getName();

		if ( className.equals("com.valtalix.scotti.search.SearchResult") || className.equals("com.valtalix.scotti.search.SearchView") ) {
		} else if ( className.equals("com.valtalix.scotti.files.Files") ){
		}
    }

}
