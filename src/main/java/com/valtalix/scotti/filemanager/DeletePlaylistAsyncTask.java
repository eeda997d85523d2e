/*
 * Removes a list of playlist entries through MusicUtil on a background thread behind a cancellable
 * progress dialog. Afterwards it reports the list size and the number of entries whose removal
 * returned 1 to the launching music activity. The constructor builds the dialog, onPreExecute
 * fills it in and sizes it, and both completion and cancellation go through deleteComplete.
 */
package com.valtalix.scotti.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.PlaylistItem;
import com.valtalix.scotti.music.MusicAlbumSongsActivity;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.util.MusicUtil;

import java.util.ArrayList;

public class DeletePlaylistAsyncTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = DeletePlaylistAsyncTask.class.getSimpleName();
	
	private ProgressBar progressFile, progressTotalFile;
	private TextView txtFileName, txtTotalFile;
	private Context mContext;
	private Dialog mDialogDelete;
	private ArrayList<PlaylistItem> mDeleteList;	
	private int nowDeleteIndex = 0;	
	private int totalCount = 0;
	/**
	 * Counts the entries for which deleteFromPlaylist returned 1.
	 */
	private int addToCount = 0;
	private static String nowDeleteName = "";
	
	public DeletePlaylistAsyncTask(Context c, ArrayList<PlaylistItem> deleteList) {
		this.mContext = c;
		this.mDeleteList = deleteList;
		// The list must be non-null; initialize also reads element 0, so it must hold at least one
		// entry.
		totalCount = mDeleteList.size();
		
		mDialogDelete = new Dialog(c, R.style.dialog);
		mDialogDelete.setContentView(R.layout.paste_progress_dialog);
	
		ImageView imgTitle = (ImageView) mDialogDelete.findViewById(R.id.imgTitle);
		TextView txtTitle = (TextView) mDialogDelete.findViewById(R.id.txtTitle);
		
		progressFile = (ProgressBar) mDialogDelete.findViewById(R.id.progressFile);
		txtFileName = (TextView) mDialogDelete.findViewById(R.id.txtFileName);
		progressTotalFile = (ProgressBar) mDialogDelete.findViewById(R.id.progressTotalFile);
		txtTotalFile = (TextView) mDialogDelete.findViewById(R.id.txtTotalFile);
		
		imgTitle.setImageResource(R.drawable.sandisk_delete);
		txtTitle.setText(R.string.upload_dialog_title_deleting);
		
		// Cancelling the dialog routes to cancel(true) through the listener below.
		mDialogDelete.setCancelable(true);
		mDialogDelete.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});	
	}
	
	public Dialog getDialog() {
		return mDialogDelete;
	}
	
	@Override
	protected void onPreExecute() {
		initialize();
		// Width comes from Dimension.displayWidth; the height keeps the window's current value.
		mDialogDelete.getWindow().setLayout(Dimension.displayWidth, mDialogDelete.getWindow().getAttributes().height);
		mDialogDelete.show();

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... items) {
		nowDeleteIndex = 0;
		addToCount = 0;
		// Cancellation is checked before each entry; an entry already being removed finishes
		// first.
		for (int i = 0; i < mDeleteList.size() ; i++) {
			if (isCancelled())
				break;
			int ret = MusicUtil.deleteFromPlaylist(mContext, mDeleteList.get(i));	
			if (ret == 1) {
				addToCount++;
			}			
		}
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		progressFile.setProgress(values[0]);
		txtFileName.setText(nowDeleteName);
		progressTotalFile.setProgress(nowDeleteIndex);		
		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		// The total shown comes from FileManager.getTotalDeleteCount(), not from the list size.
		txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_deleting), (nowDeleteIndex+1),
							FileManager.getTotalDeleteCount(), mContext.getString(R.string.allfiles_files_l)));	
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(mDialogDelete != null) {
			mDialogDelete.dismiss();
		}
		deleteComplete();
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask runs either onPostExecute or onCancelled, so deleteComplete runs once per
		// execution, here with the partial count.
		deleteComplete();		
		super.onCancelled();
	}
	
	protected void cancel() {
		cancel(true);
		// AsyncTask itself calls onCancelled() once doInBackground returns.
	}
	
	private void initialize() {
		progressFile.setProgress(0);
		txtFileName.setText(FileManager.getFileNameFromPath(mDeleteList.get(0).getPath()));
		// The bar's maximum is FileManager's delete count rather than mDeleteList.size().
		progressTotalFile.setMax(FileManager.getTotalDeleteCount());
		progressTotalFile.setProgress(0);		
		String strTotal = mContext.getString(R.string.upload_addto_total_count);
		txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_deleting), (nowDeleteIndex+1),
							FileManager.getTotalDeleteCount(), mContext.getString(R.string.allfiles_files_l)));	
	}
	
	/**
	 * Only these two activities, matched by exact runtime class name, receive the counts; any
	 * other context gets no callback.
	 */
	private void deleteComplete() {
		String className = mContext.getClass().getName();
		
		Log.i(TAG, "Class Name : " + className);
		if (className.equals("com.valtalix.scotti.music.MusicMainActivity")) {
			((MusicMainActivity)mContext).deleteComplete(totalCount, addToCount);			
		} else if (className.equals("com.valtalix.scotti.music.MusicAlbumSongsActivity")) {	
			((MusicAlbumSongsActivity)mContext).deleteComplete(totalCount, addToCount);
		} 
	}
}
