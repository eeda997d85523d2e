/*
 * Lists the contact vCard files found under "/storage/Contacts" on the connected device, loading
 * them one page at a time. It downloads the picked file into a cache folder on external storage
 * and opens it with a viewer that handles "text/x-vcard". A background thread fetches each page
 * while holding a lock and posts updateTotalFile to the UI thread. That runnable appends the page,
 * refreshes the adapter and re-enables the next fetch, so the two alternate strictly. A receiver
 * registered in onResume and removed in onPause shows or hides a now-playing bar, and a Localytics
 * session follows the same lifecycle.
 */
package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.ContactFileAdapter;
import com.valtalix.scotti.construct.ContactFile;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImportContact extends Activity {
	private static final String TAG = ImportContact.class.getSimpleName();
	/**
	 * Dialog ids for showDialog and onCreateDialog; the progress dialog uses the literal id 0
	 * instead of a constant.
	 */
	private static final int DIALOG_CHECK_IMPORT = 1;
	private static final int DIALOG_IMPORTING = 2;
	private Context mContext;

	// widget
	private ImageView imgbtnBackLeft;
	private TextView txtTitle;
	private TextView txt_Empty;
	private ListView list_contacts;
	private LinearLayout llayoutNowPlaying;
	// ICON,Song name,Artist
	private ImageView imgNowplaying;
	private TextView txtSongName;
	private TextView txtArtistName;
	// Import/Export Dialog
	private TextView txt_import_export_title;
	private TextView txt_import_export_msg;
	private LinearLayout lly_Progress;
	private ProgressBar progressBar;
	private TextView txt_TotalCount;
	private View v_Line;
	private TextView txt_OK;
	private TextView txt_Cancel;
	// adapter
	private ContactFileAdapter mAdapter;
	// localytics
	private LocalyticsSession localyticsSession;
	// is audio is playing
	private boolean IsAudioPlaying = false;
	/**
	 * Last item drawn in the now-playing bar; its path is compared with each broadcast's item to
	 * decide whether the icon must be redrawn.
	 */
	private MusicItem nowPlayingMusicItem = new MusicItem();
	/**
	 * While true, setNowPlayingView redraws the bar; it is cleared only once a real icon is shown,
	 * so a placeholder is retried on later broadcasts.
	 */
	private boolean isUpdateNowPlayingICON = true;
	// save now select postion
	private int iSelectedPOS = 0;
	// get file List
	private final Lock reentrantLock = new ReentrantLock();
	/**
	 * True while a fetch thread is loading pages, so onResume does not start a second load over
	 * the first.
	 */
	private boolean isUpdateNow = false;
	private Thread td_getNimbusContactFile = null;
	/**
	 * Fetch-enable flag read by the worker loop; when false the loop sleeps instead of calling the
	 * server.
	 */
	private boolean td_getNimbusContactFile_Run = true;
	private int nowPage = 0;
	/**
	 * Handshake between threads: the worker clears it after fetching a page and updateTotalFile
	 * sets it after merging, so a page is not replaced before the UI thread has copied it.
	 */
	private boolean isTotalContactFileUpdate = true;
	private ArrayList<ContactFile> ContactFileTotalList = new ArrayList<ContactFile>();
	private ArrayList<ContactFile> ContactFilePartialList = new ArrayList<ContactFile>();
	private Handler handler_UpdateTotalFileList = new Handler();
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
	//Import contact vCard
	private File vfile = null;

	/**
	 * findView must run before setListener because the listeners attach to the views it looks up;
	 * it also sets mContext, which receiver registration needs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_import_contact);
		findView();
		setListener();
		// localytics
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // open
																			// session
		localyticsSession.tagScreen("ImportContact");
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		localyticsSession.upload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If a discovery refresh is running the screen closes at once, and neither the fetch nor
		// the receiver is started.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
		} else {
			if (!isUpdateNow) {
				// Each resume without a running fetch reloads the list from page 0, because
				// getContactFiles clears the total list.
				getContactFiles();
			}
			registerReceiver();
		}
		localyticsSession.open(LocalyticsConstants.getCustomDimension()); // Open
																			// session
		localyticsSession.upload(); // Upload data to Localytics
									// servers
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
		localyticsSession.close(LocalyticsConstants.getCustomDimension()); // Close
																			// session
		localyticsSession.upload(); // Upload data to Localytics
									// servers
	}

	@Override
	protected void onDestroy() {
		// Removing the pending merge keeps updateTotalFile from touching views after the activity
		// is gone.
		closeGetFileThread();
		handler_UpdateTotalFileList.removeCallbacks(updateTotalFile);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 0 is the plain progress dialog shown while the first page loads.
		case 0:
			dialog = createDialog_Progress();
			break;
		case DIALOG_IMPORTING:
			dialog = createDialog_ImportingContact();
			break;
		case DIALOG_CHECK_IMPORT:
			dialog = createDialog_CheckImportContact();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	/**
	 * Listens for the "AudioIsPlaying" broadcast that carries the play state and the current
	 * MusicItem.
	 */
	private void registerReceiver() {
		// in order to get now play item
		mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("AudioIsPlaying");
		this.mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);

	}

	private void unregisterReceiver() {
		// onResume skips registering while a discovery refresh runs, so only a registered receiver is removed.
		if (mReceiverAudioIsPlaying != null) {
			this.mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
	}

	// AudioIsPlayingReceiver
	public class AudioIsPlayingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
			if (IsAudioPlaying) {
				MusicItem musicItem = bundle.getParcelable("MUSIC_ITEM");
				if (musicItem != null) {
					// A different path means a new track, so the icon is redrawn even if an
					// earlier icon had been set.
					if (!musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
						isUpdateNowPlayingICON = true;
					}
					setNowPlayingView(musicItem);
				}
				if (llayoutNowPlaying.getVisibility() == View.GONE) {
					llayoutNowPlaying.setVisibility(View.VISIBLE);
				}
			} else {
				if (llayoutNowPlaying.getVisibility() == View.VISIBLE) {
					llayoutNowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Looks for the icon by the item's MD5, first in the in-memory MusicUtil.mIcons map and then
	 * in a private picture file. If neither has it, loadNowPlayingICON is asked to fetch one.
	 * While the flag is false the whole method does nothing, including the title and artist text.
	 */
	private void setNowPlayingView(MusicItem musicItem) {
		if (isUpdateNowPlayingICON) {
			Bitmap icon = null;
			if (!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(musicItem.getMD5()) != null) {
				icon = MusicUtil.mIcons.get(musicItem.getMD5());
			} else if (FileManager.hasExternalStoragePrivatePicture(this.mContext, musicItem.getMD5())) {
				File ICONFile = FileManager.getExternalStoragePrivatePicture(this.mContext, musicItem.getMD5());
				if (ICONFile != null && ICONFile.length() > 0) {
					icon = BitmapFactory.decodeFile(ICONFile.getAbsolutePath(), null);
				}
			} else {
				MusicUtil.loadNowPlayingICON(mContext, musicItem);
			}
			if (icon != null) {
				imgNowplaying.setImageBitmap(icon);
				imgNowplaying.setScaleType(ScaleType.CENTER_CROP);
				isUpdateNowPlayingICON = false;
			} else {
				// Random index 0 to 47 picks a placeholder through ThumbnailUtil; the flag stays
				// true, so a later broadcast can replace it with the real icon.
				Random rand = new Random();
				int i = rand.nextInt(48);
				imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
						ThumbnailUtil.getResourceID(i)));
				imgNowplaying.setScaleType(ScaleType.CENTER_CROP);
			}
			txtSongName.setText(musicItem.getTitle());
			txtArtistName.setText(musicItem.getArtist());
			nowPlayingMusicItem = musicItem;
		}
	}

	private void setListener() {
		imgbtnBackLeft.setOnClickListener(imgbtn_Handler);
		txtTitle.setOnClickListener(imgbtn_Handler);
		llayoutNowPlaying.setOnClickListener(imgbtn_Handler);

		list_contacts.setOnItemClickListener(OnItemClick_Listener);
	}

	/**
	 * The title and the back button both go back, and tapping the now-playing bar opens the
	 * player.
	 */
	private OnClickListener imgbtn_Handler = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llayout_NowPlaying:
				gotoPlayScreen();
				break;
			case R.id.txtTitle:
				onBackPressed();
				break;
			case R.id.imgbtnBackLeft:
				onBackPressed();
				break;
			}
		}
	};

	private void findView() {
		mContext = this;
		imgbtnBackLeft = (ImageView) this.findViewById(R.id.imgbtnBackLeft);
		txtTitle = (TextView) this.findViewById(R.id.txtTitle);

		txt_Empty = (TextView) this.findViewById(R.id.txt_Empty);
		list_contacts = (ListView) this.findViewById(R.id.list_contacts);

		// NowPlaying
		llayoutNowPlaying = (LinearLayout) this.findViewById(R.id.llayout_NowPlaying);
		imgNowplaying = (ImageView) this.findViewById(R.id.img_Nowplaying);
		txtSongName = (TextView) this.findViewById(R.id.txt_SongName);
		txtArtistName = (TextView) this.findViewById(R.id.txt_ArtistName);

		// The empty-text view shows while the adapter has no rows; updateTotalFile sets its text
		// only after the first page arrives.
		list_contacts.setEmptyView(txt_Empty);
		mAdapter = new ContactFileAdapter(mContext);
		list_contacts.setAdapter(mAdapter);
	}

	private void gotoPlayScreen() {
		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(this.mContext, false, 0, null);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	/*
	 * define update file list
	 */
	private void stopGetFileThread() {
		// Only clears the flag; the thread keeps running, sleeping one second per pass, until it
		// is interrupted or its end check fails.
		if (td_getNimbusContactFile_Run) {
			td_getNimbusContactFile_Run = false;
		}
	}

	/**
	 * Interrupting ends a sleep via InterruptedException, or makes a fetch return after its
	 * current page without posting it.
	 */
	private void closeGetFileThread() {
		stopGetFileThread();
		if (td_getNimbusContactFile != null) {
			if (td_getNimbusContactFile.isAlive()) {
				td_getNimbusContactFile.interrupt();
			}
		}
	}

	/**
	 * Order matters: any old worker is stopped, the progress dialog shown, isUpdateNow set and the
	 * total list cleared before the new worker starts.
	 */
	private void getContactFiles() {
		closeGetFileThread();
		showDialog(0);
		isUpdateNow = true;
		ContactFileTotalList.clear();
		td_getNimbusContactFile = new Thread(new Runnable() {
			public void run() {
				nowPage = 0;
				// Set inside the thread, which undoes the stopGetFileThread call made by
				// closeGetFileThread just before.
				td_getNimbusContactFile_Run = true;
				ContactFilePartialList.clear();
				while (!Thread.currentThread().isInterrupted()) {
					// A page is fetched only when fetching is enabled and the previous page has
					// already been merged by updateTotalFile.
					if (td_getNimbusContactFile_Run && isTotalContactFileUpdate) {
						ContactFilePartialList.clear();
						final String todayDateS = FileManager.dateFormat.format(new Date());
						Log.i(TAG, "getNimbusPageFile-->Start : " + todayDateS);
						// The lock covers replacing the partial-list reference so updateTotalFile
						// never copies it halfway through a swap.
						reentrantLock.lock();
						ContactFilePartialList = NimbusAPI.getContactFilesPageList(mContext, "/storage/Contacts",
								nowPage);
						reentrantLock.unlock();
						final String todayDateF = FileManager.dateFormat.format(new Date());
						Log.i(TAG, "getNimbusPageFile-->Stop : " + todayDateF);
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						isTotalContactFileUpdate = false;
						// Posts the merge to the UI thread; nowPage then advances, so the next
						// fetch asks for the following page.
						handler_UpdateTotalFileList.postDelayed(updateTotalFile, 0);
						nowPage++;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
					// a full page of 100 means more pages may follow
					if (ContactFilePartialList.size() == 100 && nowPage < 100000) {
					} else {
						// Reached when the last page held fewer than 100 entries. For example, 230
						// contacts arrive as pages of 100, 100 and 30, and after the 30 the loop
						// ends. The last merge was already posted, so those entries still reach
						// the list.
						isUpdateNow = false;
						break;
					}
				}
			}
		});
		td_getNimbusContactFile.start();
	}

	/**
	 * Runs on the UI thread. Removing dialog 0 after later pages is harmless once it is gone.
	 */
	private Runnable updateTotalFile = new Runnable() {
		public void run() {
			reentrantLock.lock();
			ContactFileTotalList.addAll(ContactFilePartialList);
			reentrantLock.unlock();
			isTotalContactFileUpdate = true;
			mAdapter.setList(ContactFileTotalList);
			txt_Empty.setText(R.string.public_empty);
			removeDialog(0);
		}
	};

	/**
	 * Only records the row and asks for confirmation; downloadVCard later reads the row through
	 * iSelectedPOS.
	 */
	private OnItemClickListener OnItemClick_Listener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mAdapter.getList().size() >= position) {
				iSelectedPOS = position;
				showDialog(DIALOG_CHECK_IMPORT);
			}
		}
	};

	private Dialog createDialog_Progress() {
		Dialog dialogProgress = new Dialog(this.mContext, R.style.dialog);
		dialogProgress.setContentView(R.layout.progress_dialog);
		dialogProgress.setCancelable(true);

		return dialogProgress;
	}

	/**
	 * Rebinds the shared dialog widget fields to this dialog's views, so the click handlers and
	 * setProgressBar act on whichever dialog was built last; the progress section is hidden here.
	 */
	private Dialog createDialog_CheckImportContact() {
		Dialog dialog = new Dialog(this.mContext, R.style.dialog);
		dialog.setContentView(R.layout.contact_import_export_dialog);

		txt_import_export_title = (TextView) dialog.findViewById(R.id.txt_import_export_title);
		txt_import_export_msg = (TextView) dialog.findViewById(R.id.txt_import_export_msg);
		lly_Progress = (LinearLayout) dialog.findViewById(R.id.lly_Progress);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		txt_TotalCount = (TextView) dialog.findViewById(R.id.txt_TotalCount);
		txt_Cancel = (TextView) dialog.findViewById(R.id.txt_Cancel);
		v_Line = dialog.findViewById(R.id.v_Line);
		txt_OK = (TextView) dialog.findViewById(R.id.txt_OK);

		txt_Cancel.setOnClickListener(dialogCheckImportContactTXT_clickHandler);
		txt_OK.setOnClickListener(dialogCheckImportContactTXT_clickHandler);

		txt_import_export_title.setText(R.string.setting_dialog_import_contact_title);
		txt_import_export_msg.setText(R.string.setting_dialog_import_contact_msg);
		lly_Progress.setVisibility(View.GONE);
		return dialog;
	}

	/**
	 * Same layout set up as a progress view: count text at 0 of 0, the OK button and divider
	 * hidden, and only Cancel left.
	 */
	private Dialog createDialog_ImportingContact() {
		Dialog dialog = new Dialog(this.mContext, R.style.dialog);
		dialog.setContentView(R.layout.contact_import_export_dialog);

		txt_import_export_title = (TextView) dialog.findViewById(R.id.txt_import_export_title);
		txt_import_export_msg = (TextView) dialog.findViewById(R.id.txt_import_export_msg);
		lly_Progress = (LinearLayout) dialog.findViewById(R.id.lly_Progress);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		txt_TotalCount = (TextView) dialog.findViewById(R.id.txt_TotalCount);
		txt_Cancel = (TextView) dialog.findViewById(R.id.txt_Cancel);
		v_Line = dialog.findViewById(R.id.v_Line);
		txt_OK = (TextView) dialog.findViewById(R.id.txt_OK);

		txt_Cancel.setOnClickListener(dialogImportingContactTXT_clickHandler);
		String sTitleFormat = getResources().getString(R.string.setting_dialog_copied_count_title);
		int preCount = 0;
		int totalCount = 0;
		String sTitle = String.format(sTitleFormat, preCount, totalCount);
		setProgressBar(0, 0);

		txt_import_export_title.setText(R.string.setting_dialog_import_contact_title);
		txt_import_export_msg.setText(R.string.setting_dialog_importing_contact_msg);
		lly_Progress.setVisibility(View.VISIBLE);
		txt_TotalCount.setText(sTitle);
		v_Line.setVisibility(View.GONE);
		txt_OK.setVisibility(View.GONE);
		txt_Cancel.setText(R.string.setting_dialog_cancel_btn);
		return dialog;
	}

	/**
	 * Fills the copied-count format with the two numbers; for example, 3 and 10 gives a bar with
	 * max 10 and progress 3.
	 */
	private void setProgressBar(int count, int totalCount) {
		String sTitleFormat = getResources().getString(R.string.setting_dialog_copied_count_title);
		String sTitle = String.format(sTitleFormat, count, totalCount);
		txt_TotalCount.setText(sTitle);
		progressBar.setMax(totalCount);
		progressBar.setProgress(count);
	}

	private OnClickListener dialogCheckImportContactTXT_clickHandler = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_Cancel:
				txt_Cancel.setBackgroundColor(-14520175);
				removeDialog(DIALOG_CHECK_IMPORT);
				break;
			case R.id.txt_OK:
				txt_OK.setBackgroundColor(-14520175);
				removeDialog(DIALOG_CHECK_IMPORT);
				// The confirmation is dismissed before the download starts; the download itself
				// runs on a separate thread.
				downloadVCard();
				break;
			}
		}
	};
	
	/**
	 * The target folder is "Media Drive/.Cache" under the external storage root, created if
	 * missing, and the file keeps the listed item's name.
	 */
	private void downloadVCard() {
		final ContactFile item = mAdapter.getList().get(iSelectedPOS);
		File vPath = new File(Environment.getExternalStorageDirectory().toString() + "/Media Drive/.Cache");
		if(!vPath.exists()){
			FileManager.createFolder(vPath);
		}
		File target = new File(vPath, item.getName());
		// A name such as "../x.vcf" resolves outside the cache folder, so the method returns
		// without downloading.
		if (!isInsideFolder(vPath, target)) {
			return;
		}
		vfile = target;
		new Thread(new Runnable() {
			public void run() {
				if (downloadFiles(item.getPath(), vfile.getAbsolutePath())) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The viewer is started from the download thread, and only after downloadFiles
					// reports a complete copy.
					intent.setDataAndType(Uri.fromFile(vfile), "text/x-vcard");
					startActivity(intent);
				}
			}
		}).start();
	}
	
	/**
	 * Canonical paths resolve ".." segments and links before comparing. The added separator
	 * rejects a sibling such as ".Cache2/x" that shares the text prefix, and also rejects the
	 * folder itself. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	private OnClickListener dialogImportingContactTXT_clickHandler = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_Cancel:
				txt_Cancel.setBackgroundColor(-14520175);
				removeDialog(DIALOG_IMPORTING);
				break;
			}
		}
	};

	/**
	 * Builds the URL from NimbusAPI.getNimbusUrl plus the URL-encoded source path and sends a GET.
	 * Returns true only when the copy loop finishes; an IOException is logged and yields false.
	 * The finally block closes both streams and disconnects in every case.
	 */
	private boolean downloadFiles(String strUrl_src,String strFile_target) {
		boolean isDownSuccess = false;
		File tFile = new File(strFile_target);
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URL nimbusURL = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(strUrl_src));
			urlConnection = (HttpURLConnection) nimbusURL.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			in = urlConnection.getInputStream();
			// The output file is created before the space check, so it exists even when the copy
			// is skipped.
			out = new FileOutputStream(tFile);
			// The file is only copied when free space at the target is at least the size the
			// server reports, if it reports one.
			String contentLength = urlConnection.getHeaderField("Content-Length");
			// A missing header gives 0, which passes for any free space. A reported 2048 bytes
			// with 1000 free skips the copy and returns false.
			long fileSize = contentLength != null ? Long.parseLong(contentLength) : 0;
			long availableSpace = FileManager.getStorageFreeSpace(tFile.getPath());
			if (availableSpace >= fileSize) {
				byte[] buffer = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				isDownSuccess = true;
			}
			in.close();
			out.close();
			return isDownSuccess;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			FileManager.closeQuietly(in);
			FileManager.closeQuietly(out);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}
}
