/*
 * Receives files shared from other apps and adds them to a chosen destination. onCreate stores the
 * shared URIs in static fileUris and starts SplashScreen for a result. onActivityResult continues
 * only if a Nimbus connection is up. setAddToList resolves each URI to a path on a worker thread
 * behind a progress dialog, passes the paths to FileManager.AddTo, and posts back either a
 * destination menu or a failure toast. Picking a destination starts an AddToAsyncTask, and
 * addToComplete shows the summary dialog whose OK button closes the activity. The cancel flag is
 * shared between the UI thread and the worker thread.
 */
package com.valtalix.scotti.intent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.adapter.AddToMenuAdapter;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.filemanager.AddToAsyncTask;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadAddToUtil;
import com.valtalix.scotti.files.FilesUtil;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;

import java.util.ArrayList;

public class SaveAttachment extends Activity {
	private Context mContext;

	/**
	 * Chooses how the progress dialog cancels: 0 makes it non-cancelable, 1 makes cancel close the
	 * activity, and 2 makes cancel stop the work. This class never assigns it, so it stays 0.
	 */
	private int cancelDialogIndex = 0;
	/**
	 * Written on the UI thread and polled by the worker thread in setAddToList; only cancel mode 2
	 * sets it true.
	 */
	private boolean cancelDialogFlag = false;
	
	/**
	 * Static, so the URIs outlive the trip through SplashScreen and are shared by every instance.
	 * A multiple send replaces the list object outright instead of filling it.
	 */
	private static ArrayList<Uri> fileUris = new ArrayList<Uri>();
	
	//------------ Dialog --------------
	
	// Dialog
	private Dialog mDialog;
	
	// AddTo Dialog Resource
	private TextView txt_OK;
	private TextView txtAddToTitle;
	private ListView listAddTo;
	private ArrayList<AddToItem> mAddToMenu = new ArrayList<AddToItem>();
	private Handler handler_ShowAddToMenu = new Handler();
	
	private LocalyticsSession localyticsSession;

	// ----------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("trace","SaveAttachment");
		mContext = this;
		// Clearing first keeps a single send from appending to URIs left over from an earlier
		// share.
		fileUris.clear();
		
		Intent intent = getIntent();
		String action = intent.getAction();

		Log.e("trace","SaveAttachment mNimbusConnectFlag FALSE");

        // A null stream extra closes at once. Otherwise the URIs wait in fileUris until the splash
        // screen returns.
        if (Intent.ACTION_SEND.equals(action)) {
        	Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				fileUris.add(uri);
				launchSplashScreen();
			} else {
				closeActivity();
			}
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
        	ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null) {
				fileUris = uris;
				launchSplashScreen();
			} else {
				closeActivity();
			}
        }
		
		// Localytics Tag -----------------------------------------------------
		localyticsSession = new LocalyticsSession(getApplicationContext()); // Context used to access device resources
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.tagScreen("SaveAttachment");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}		
		localyticsSession.upload(); // upload any data
		// --------------------------------------------------------------------	
        
	}
	
	private void launchSplashScreen() {
		Intent intent = new Intent(SaveAttachment.this, SplashScreen.class);
		intent.putExtra("isFromSaveAttachment", true);
		startActivityForResult(intent, 1111);		
	}
		
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("trace","onActivityResult");
		
		// Neither the request code nor the result code is checked; only the connection flag
		// decides whether to go on or close.
		if (NimbusAPI.mNimbusConnectFlag) {
			handleSendFileAfterSplash();
		}
		else {
			closeActivity();
		}		
	}

	@Override
	protected void onResume() {		
		super.onResume();

		// Localytics Tag -----------------------------------------------------
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open the session
		localyticsSession.upload(); // upload any data
		// --------------------------------------------------------------------
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Localytics Tag -----------------------------------------------------
		localyticsSession.close(LocalyticsConstants.getCustomDimension()); // close the session
		localyticsSession.upload(); // upload any data
		// --------------------------------------------------------------------
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case FileManager.DIALOG_PROGRESS:
			// Reset on every showing, so each progress pass starts uncancelled.
			cancelDialogFlag = false;

			break;
		case FileManager.DIALOG_ADDTO:
			// Runs on every show, so the title and adapter reflect the menu built by the latest
			// setAddToList.
			prepareDialog_AddTo();

			break;

		default:
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case FileManager.DIALOG_PROGRESS:
			dialog = createDialog_Progress();
			break;
		case FileManager.DIALOG_ADDTO:
			dialog = createDialog_AddTo();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	private Dialog createDialog_Progress() {
		Dialog dialog_progress = new Dialog(mContext, R.style.dialog);
		dialog_progress.setContentView(R.layout.progress_dialog);

		// Both cancel flags are cleared when the dialog is built. Because callers use
		// removeDialog, the dialog is built again, and the flags cleared again, on the next
		// showDialog.
		cancelDialogFlag = false;
		FileManager.bCancelUpload = false;
		
		// With cancelDialogIndex 0, back presses are ignored and the dialog leaves only when the
		// code removes it.
		if (cancelDialogIndex == 0) {
			dialog_progress.setCancelable(false);
		}
		else {
			dialog_progress.setCancelable(true);
			dialog_progress.setOnCancelListener(dialog_cancelListener);
		}
		
		return dialog_progress;
	}
	
	private Dialog createDialog_AddTo() {
		// Localytics Tag -----------------------------------------------------
		localyticsSession.tagScreen("Add Menu");
		// --------------------------------------------------------------------

		Dialog dialog_AddTo = new Dialog(mContext, R.style.dialog);
		dialog_AddTo.setContentView(R.layout.upload_dialog_addto);

		txtAddToTitle = (TextView) dialog_AddTo.findViewById(R.id.txt_Title);

		listAddTo = (ListView) dialog_AddTo.findViewById(R.id.list);
		listAddTo.setOnItemClickListener(listAddToClick_handler);

		return dialog_AddTo;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Apptentive.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Apptentive.onStop(this);
	}	
	
	/**
	 * removeDialog rather than dismiss, so a later showDialog builds a fresh dialog through
	 * createDialog_Progress.
	 */
	private DialogInterface.OnCancelListener dialog_cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			removeDialog(FileManager.DIALOG_PROGRESS);

			switch (cancelDialogIndex) {
			case 1:
				closeActivity();

				break;

			case 2:
				cancelDialogFlag = true;
				FileManager.bCancelUpload = true;
				
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * A full destination shows only the not-enough-space text. Otherwise, with addToCount 3 and
	 * totalCount 5, upload_dialog_complete_msg is formatted with 3, 5 and the "copied" string, in
	 * that order.
	 */
	public void addToComplete(int totalCount, int addToCount, boolean isFreeSpaceFull) {
		if (isFreeSpaceFull) {
			showNimbusEvent("", getResources().getString(R.string.not_enough_space));
		}
		else {
			Apptentive.engage(SaveAttachment.this, "transfer_completed");
			
			String sTitle = "";
			String sMsgFormat = getResources().getString(R.string.upload_dialog_complete_msg);
			String sMsgCopied = getResources().getString(R.string.upload_dialog_complete_msg_copied);
			String sMsg = String.format(sMsgFormat, addToCount, totalCount, sMsgCopied);
	
			showNimbusEvent(sTitle, sMsg);
		}		
	}
	
	/**
	 * Each call builds a new dialog into mDialog. An empty title hides the title row, cancel only
	 * dismisses, and OK dismisses and also finishes the activity.
	 */
	private void showNimbusEvent(String sTitle, String sMessage) {
		mDialog = new Dialog(mContext, R.style.dialog);
		mDialog.setContentView(R.layout.dialog_alert_notify);
		
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(dialog_OnCancelListener);

		RelativeLayout rlayout_Title = (RelativeLayout) mDialog.findViewById(R.id.rlayout_Title);
		TextView txt_Title = (TextView) mDialog.findViewById(R.id.txt_Title);
		TextView txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
		txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);

		if (sTitle.equals("")) {
			rlayout_Title.setVisibility(View.GONE);
		}
		else {
			rlayout_Title.setVisibility(View.VISIBLE);
			txt_Title.setText(sTitle);
		}

		txt_Message.setText(sMessage);
		txt_OK.setOnClickListener(NimbusEvent_OnClick_Listener);

		mDialog.show();
	}
	
	private DialogInterface.OnCancelListener dialog_OnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			mDialog.dismiss();
		}
	};

	private View.OnClickListener NimbusEvent_OnClick_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_OK:
				txt_OK.setBackgroundColor(0xFF227091);
				
				mDialog.dismiss();
				closeActivity();
				
				break;
			}
		}
	};
	
	private void prepareDialog_AddTo() {
		// More than one destination uses the plural title; one or none uses the singular title.
		if (mAddToMenu.size() > 1) {
			txtAddToTitle.setText(R.string.upload_dialog_title);
		}
		else {
			txtAddToTitle.setText(R.string.upload_dialog_title_1);
		}
	
		// Add Adapter to List
		listAddTo.setAdapter(new AddToMenuAdapter(mContext, mAddToMenu));
	}
	
	private AdapterView.OnItemClickListener listAddToClick_handler = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Removed rather than dismissed, so the next showDialog rebuilds it through
			// createDialog_AddTo and re-reads the views.
			removeDialog(FileManager.DIALOG_ADDTO);

			// Stores the chosen destination's Nimbus-or-local choice and folder in FileManager
			// before the task reads FileManager.getAddToList.
			FileManager.setPaste(mAddToMenu.get(position).isNimbusFile(), mAddToMenu.get(position).getFolderPath());

			AddToAsyncTask task = new AddToAsyncTask(mContext, FileManager.getAddToList());
			
			Log.e("trace","listAddToClick_handler");
			
			// Before Honeycomb, execute already runs tasks in parallel. From Honeycomb on, execute
			// is serial by default, so the thread pool executor is named explicitly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				task.execute();
			}
			else {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}			
		}
	};
	
	/**
	 * Goes straight to setAddToList with the intent's single stream, with no splash screen and no
	 * connection check in between.
	 */
	void handleSendFile(Intent intent) {
	    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (uri != null) {
	    	fileUris.add(uri);
	        setAddToList();
	    }
	    else {
	    	closeActivity();
	    }        
	}

	void handleSendMultipleFiles(Intent intent) {
	    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    if (uris != null) {
	    	fileUris = uris;
	        setAddToList();
	    }
	    else {
	    	closeActivity();
	    }		        
	}
	
	/**
	 * A null or empty list closes the activity, so a return from the splash screen with nothing to
	 * add ends quietly.
	 */
	void handleSendFileAfterSplash() {
		if (fileUris != null) {
			if (fileUris.size() > 0) {
				setAddToList();
			}
			else {
				closeActivity();
			}			
		}
		else {
			closeActivity();
		}		
	}
	
	/**
	 * The progress dialog is shown first on the UI thread. The worker then iterates a snapshot
	 * copy, so later changes to the static fileUris cannot disturb the loop.
	 */
	private void setAddToList() {
		showDialog(FileManager.DIALOG_PROGRESS);
		final ArrayList<Uri> uris = new ArrayList<Uri>(fileUris);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();
				UploadAddToUtil.menuInitialize();

				int size = uris.size();
				for (int i = 0; i < size; i++) {
					// Checked before each URI; a cancel returns before AddTo runs, and the cancel
					// listener has already removed the progress dialog.
					if (cancelDialogFlag) {
						return;
					}

					Uri uri = uris.get(i);
					
					String sPath = getPathFromURI(uri);
					
					// Null or empty paths are skipped: three shared URIs with one unresolvable
					// give two CopyItems.
					if (sPath != null && !sPath.equals("")) {
						addToList.add(new CopyItem(false, false, sPath));
					}
				}

				FileManager.AddTo(mContext, addToList);

				// Assigned on the worker thread before the post; the posted runnable then shows
				// the dialog that reads this list on the UI thread.
				mAddToMenu = UploadAddToUtil.getAddToMenu(mContext, -1);		

				if (!cancelDialogFlag) {
					if (mAddToMenu.size() > 0) {
						// The Handler was created along with the activity on the UI thread, so
						// both runnables run there. removeCallbacks drops any copy still pending
						// before posting again.
						handler_ShowAddToMenu.removeCallbacks(showAddToMenu);
						handler_ShowAddToMenu.postDelayed(showAddToMenu, 0);
					}
					else {
						handler_ShowAddToMenu.removeCallbacks(showAddToMenuFail);
						handler_ShowAddToMenu.postDelayed(showAddToMenuFail, 0);
					}
				}
				else {
					removeDialog(FileManager.DIALOG_PROGRESS);
				}
			}
		}).start();		
	}
	
	private Runnable showAddToMenuFail = new Runnable() { 
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);

			String strTotal = mContext.getString(R.string.upload_no_target);

			// The no-target format string is filled with the "uploaded" word when the switch id is
			// 1, and with the "downloaded" word otherwise.
			if (FilesUtil.nowSwitchID == 1) {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_uploaded)));								
			}
			else {
				ToastMessage.showTost(mContext, getLayoutInflater(), String.format(strTotal, mContext.getString(R.string.upload_no_target_downloaded)));					
			}
		}
	};
	
	private Runnable showAddToMenu = new Runnable() { 
		public void run() {
			removeDialog(FileManager.DIALOG_PROGRESS);
			showDialog(FileManager.DIALOG_ADDTO);
		}
	};
	
	/**
	 * A file URI is its own path. Otherwise reads the "_data" column of the first row. Returns ""
	 * when the query gives no cursor or no rows, and null when the column is null. The cursor is
	 * always closed.
	 */
	private String getPathFromURI(Uri uri){
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String sPath = "";
		ContentResolver cr = this.getApplicationContext().getContentResolver();
	    // Runtime exceptions from the query or the read become an empty path, which setAddToList
	    // then skips.
	    String[] projection = {"_data"};
	    Cursor metaCursor;
	    try {
	    	metaCursor = cr.query(uri, projection, null, null, null);
	    } catch (RuntimeException e) {
	    	return sPath;
	    }
	    if (metaCursor != null) {
	    	try {
	    		if (metaCursor.moveToFirst()) {
	    			sPath = metaCursor.getString(0);
	    		}
	    	} catch (RuntimeException e) {
	    		sPath = "";
	    	} finally {
	    		metaCursor.close();
	    	}
	    }	    
	    
		return sPath;
	}
	
	/**
	 * Shared exit for every path that ends the activity, so all of them use the same zoom
	 * transition.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}	

	// ----------------------------------------------------------------------------------------------------
	
}
