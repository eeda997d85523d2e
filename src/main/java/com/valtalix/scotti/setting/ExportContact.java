/*
 * Shows the device's contacts in a searchable, multi-select list and exports the checked ones as
 * one .vcf file that is uploaded over HTTP to the connected device's "/storage/Contacts" folder. A
 * background thread reads the contacts provider and stages rows in contactPartialList under
 * reentrantLock. A handler runnable then moves them into contactList and the adapter on the UI
 * thread, and a generation counter stops superseded loaders. On export, a worker thread appends
 * each checked contact's vCard to a cached file, posts progress and result runnables to the shared
 * dialog views, and picks one of two upload paths by file size. A broadcast receiver keeps the
 * now-playing bar in step with audio playback.
 */
package com.valtalix.scotti.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.ContactListAdapter;
import com.valtalix.scotti.component.SearchEditText;
import com.valtalix.scotti.construct.ContactItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.upload.UploadMultiPartEntity;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
import org.mozilla.universalchardet.UniversalDetector;

public class ExportContact extends Activity {
	
	private static final String TAG = ExportContact.class.getSimpleName();
	
	private Context 				mContext;
	private LinearLayout 			llayoutNowPlaying, lly_Progress;
	private ImageView 				imgbtnBackLeft, imgNowplaying;
	private View 					v_Line;
	private SearchEditText 			editSearch;
	private ImageButton 			imgbtn_SelectAll, imgbtnSearch;
	private TextView 				txtTitle, txtSongName, txtArtistName, txt_Empty, txt_Export, txt_Cancel, txt_OK,
									txt_TotalCount, txt_import_export_title, txt_import_export_msg;
	private ProgressBar				progressBar;
	private ListView 				list_contacts;
	private ContactListAdapter 		mAdapter;
	
	/**
	 * Guards contactPartialList and contactLoadGeneration, which the loader thread and the
	 * UI-thread updateContactList runnable both touch.
	 */
	private final Lock 				reentrantLock 				= new ReentrantLock();
	/**
	 * isUpdateNowPlayingICON is cleared once real artwork is shown, so later broadcasts for the
	 * same track skip setNowPlayingView's work. A track with a different path sets it again.
	 */
	private boolean 				isUpdateNowPlayingICON 		= true,
									IsAudioPlaying 				= false;
	private MusicItem 				nowPlayingMusicItem 		= new MusicItem();
	
	/**
	 * uploadSelectCount is the number of checked rows, kept in step by the click, select-all and
	 * unselect-all paths. nowCount is advanced by the export thread, and setProgressBar reads both
	 * on the UI thread.
	 */
	private int 					uploadSelectCount 			= 0,
									nowCount 					= 0;
	/**
	 * Posts export progress, completion and failure runnables from the worker thread onto the UI
	 * thread.
	 */
	private Handler 				handler_UpdateCount			= new Handler();
	
	/**
	 * Builds the export file name. "hh" is the 12-hour clock and the pattern has no AM/PM field.
	 */
	private final SimpleDateFormat 	dateFormat 					= new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss", Locale.US);
	
	/**
	 * Volatile because the cancel button writes it on the UI thread while the export thread polls
	 * it before each item.
	 */
	private volatile boolean 		isCancel 					= false;
	/**
	 * contactList holds every loaded contact and is touched only on the UI thread.
	 * contactPartialList is the staging area that the loader thread fills and updateContactList
	 * drains.
	 */
	private ArrayList<ContactItem>	contactList 				= new ArrayList<ContactItem>(),
									contactPartialList 			= new ArrayList<ContactItem>();
	private Handler 				handler_UpdateContact 		= new Handler();
	
	/**
	 * Dialog ids for the managed showDialog/onCreateDialog pair. One is the export confirmation
	 * and the other is the progress dialog.
	 */
	private static final int DIALOG_CHECK_EXPORT				= 1;
	private static final int DIALOG_EXPORTING					= 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_export_contact); 
		
		// findView must run first, since setListener attaches handlers to the views it looks up,
		// and it also sets mContext.
		findView();
		setListener();
		
		// The session is reopened in onResume and closed in onPause. Each of those steps is
		// followed by upload().
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.tagScreen("ExportContact");
		
		if (NimbusAPI.mNimbusConnectFlag) {
			localyticsSession.setCustomerId(NimbusAPI.mNimbusMACAddress);
		}
		
		localyticsSession.upload();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When DiscoveryUtil reports a refresh in progress, the screen closes without loading or
		// registering. Otherwise the contacts are reloaded on every resume, which drops any
		// earlier selection.
		if (DiscoveryUtil.isRunRefresh()) {
			closeActivity();
			
		} else {
			getContacts();
	        
	        registerReceiver();
		}
        
        localyticsSession.open(LocalyticsConstants.getCustomDimension());
        localyticsSession.upload();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Paired with the registration in onResume. The helper skips the call when nothing was
		// registered.
		unregisterReceiver();
		
		localyticsSession.close(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}
	
	/**
	 * Dialogs are dismissed with removeDialog, so every showDialog builds a fresh dialog here and
	 * rebinds the dialog view fields shared by both builders.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case DIALOG_CHECK_EXPORT:
				dialog = createDialog_CheckExportContact();
				break;
				
			case DIALOG_EXPORTING:
				dialog = createDialog_ExportingContact();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	private void closeActivity() {
		finish(); 
		// Uses the same zoom transition as the play screen.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	private AudioIsPlayingReceiver mReceiverAudioIsPlaying;
    
    /**
     * Reads the "IsAudioPlaying" flag and, when it is set, the "MUSIC_ITEM" parcelable from the
     * broadcast. It then shows or hides the now-playing bar to match.
     */
    public class AudioIsPlayingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            IsAudioPlaying = bundle.getBoolean("IsAudioPlaying");
            if (IsAudioPlaying) {
                MusicItem musicItem = (MusicItem) bundle.getParcelable("MUSIC_ITEM");
                if (musicItem != null) {
                    // A different path marks the artwork stale. setNowPlayingView is still called
                    // for the same track but does nothing while the flag is false.
                    if (!musicItem.getPath().equals(nowPlayingMusicItem.getPath())) {
                    	isUpdateNowPlayingICON = true;
                    }
                    setNowPlayingView(musicItem);
                }
                if (llayoutNowPlaying.getVisibility() == View.GONE) {
                	llayoutNowPlaying.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (llayoutNowPlaying.getVisibility() == View.VISIBLE) {
                	llayoutNowPlaying.setVisibility(View.GONE);
                }
            }
        }
    }
	
	private void registerReceiver() {
        // A new receiver is built on each resume for the "AudioIsPlaying" action. It is released
        // in onPause.
        mReceiverAudioIsPlaying = new AudioIsPlayingReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("AudioIsPlaying");
        mContext.registerReceiver(mReceiverAudioIsPlaying, filter1);
    }
	
	private void unregisterReceiver() {
		// The receiver is unregistered only when onResume actually registered it.
		if (mReceiverAudioIsPlaying != null) {
			mContext.unregisterReceiver(mReceiverAudioIsPlaying);
			mReceiverAudioIsPlaying = null;
		}
    }
	
	private void setNowPlayingView(MusicItem item) {
        
        // Artwork is looked up in three places, in this order: the in-memory MusicUtil.mIcons map
        // keyed by MD5, then a cached private picture file, and otherwise a load request to
        // MusicUtil.
        if (isUpdateNowPlayingICON) {
            Bitmap bitmap = null;
            
            if (!MusicUtil.mIcons.isEmpty() && MusicUtil.mIcons.get(item.getMD5()) != null) {
                bitmap = MusicUtil.mIcons.get(item.getMD5());
            } else if (FileManager.hasExternalStoragePrivatePicture(mContext, item.getMD5())) {
                File file = FileManager.getExternalStoragePrivatePicture(mContext, item.getMD5());
                if (file != null && file.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
                }
            } else {
                // This branch leaves bitmap null, so a placeholder is shown and the flag stays
                // set. A later broadcast can then pick up the loaded artwork.
                MusicUtil.loadNowPlayingICON(mContext, item);
            }
            
            if (bitmap != null) {
                imgNowplaying.setImageBitmap(bitmap);
                imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
                
                isUpdateNowPlayingICON = false;
            } else {
                // The placeholder is chosen from index 0 to 47 passed to
                // ThumbnailUtil.getResourceID. A new one is chosen each time this branch runs.
                Random rand = new Random();
                imgNowplaying.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), ThumbnailUtil.getResourceID(rand.nextInt(48))));
                imgNowplaying.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            
            txtSongName.setText(item.getTitle());
            txtArtistName.setText(item.getArtist());
            
            // The path of this item is what the receiver compares against to detect a track
            // change.
            nowPlayingMusicItem = item;
        }
    }
	
	private void setListener() {
		imgbtnBackLeft.setOnClickListener(imgbtn_Handler);
		// Tapping the title works the same as the back arrow.
		txtTitle.setOnClickListener(imgbtn_Handler);
		imgbtn_SelectAll.setOnClickListener(imgbtn_Handler);
    	llayoutNowPlaying.setOnClickListener(imgbtn_Handler);
    	editSearch.addTextChangedListener(editorTextWatcher_Handler);
    	editSearch.setOnEditorActionListener(editorAction_Handler);
    	imgbtnSearch.setOnClickListener(imgbtn_Handler);
    	txt_Export.setOnClickListener(imgbtn_Handler);
    	list_contacts.setOnItemClickListener(OnItemClick_Listener);
    }

    private void findView() {
    	// Set before the adapter is built, because the adapter and later helpers take it as their
    	// context.
    	mContext = this;
    	
    	imgbtnBackLeft = (ImageView) findViewById(R.id.imgbtnBackLeft);
    	txtTitle = (TextView) findViewById(R.id.txtTitle);
    	imgbtn_SelectAll = (ImageButton) findViewById(R.id.imgbtn_SelectAll);
    	editSearch = (SearchEditText) findViewById(R.id.edit_Search);
    	imgbtnSearch = (ImageButton) findViewById(R.id.imgbtn_Search);
    	txt_Empty = (TextView) findViewById(R.id.txt_Empty);
    	list_contacts = (ListView) findViewById(R.id.list_contacts);
    	txt_Export = (TextView) findViewById(R.id.txt_Export);
    	
    	llayoutNowPlaying = (LinearLayout) findViewById(R.id.llayout_NowPlaying);
    	imgNowplaying = (ImageView) findViewById(R.id.img_Nowplaying);
    	txtSongName = (TextView) findViewById(R.id.txt_SongName);
    	txtArtistName = (TextView) findViewById(R.id.txt_ArtistName);
    	
    	// The empty view stands in for the list until updateContactList supplies rows.
    	list_contacts.setEmptyView(txt_Empty);
    	mAdapter = new ContactListAdapter(mContext);
		list_contacts.setAdapter(mAdapter);
    }
    
    private void gotoPlayScreen() {
		localyticsSession.tagScreen("Individual Song");
		MusicUtil.gotoPlayScreen(mContext, false, 0, null);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
    
    private void closeSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);   
    }
    
    /**
     * Clears every visible check and the count first, then filters by case-insensitive substring
     * match on the name. For example, the key "an" keeps "Anna" and "Dan". An empty key or an
     * empty contactList leaves the adapter's list as it is.
     */
    private void gotoSearchResult() {
    	unselectAllItems();
    	
    	ArrayList<ContactItem> list = new ArrayList<ContactItem>();
    	String searchKey = editSearch.getText().toString().toLowerCase(Locale.US);
    	if (!searchKey.equals("") && contactList.size() > 0) {
    		for (int i = 0; i < contactList.size(); i++) {
				ContactItem item = contactList.get(i);
				if (item.getName().toLowerCase(Locale.US).contains(searchKey)) {
					list.add(item);
				}
    		}
    		mAdapter.setList(list);
    	}
    }
    
    private TextWatcher editorTextWatcher_Handler = new TextWatcher() {
        // Typing does not filter live. Only clearing the field restores the full list, and
        // searching waits for the IME action or the search button.
        public void afterTextChanged(Editable s) {
        	if (editSearch.getText().toString().equals("")) {
        		mAdapter.setList(contactList);
        	}
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
     
        }

    };
    
    private OnEditorActionListener editorAction_Handler = new OnEditorActionListener() {
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		if (actionId == EditorInfo.IME_ACTION_DONE ||
	    		actionId == EditorInfo.IME_ACTION_GO ||
	    		actionId == EditorInfo.IME_ACTION_SEARCH ) {
    			closeSoftKeyBoard();
    			gotoSearchResult();
    		}
    		// Returning false lets the default IME handling for the action proceed as well.
    		return false;
    	}
    };
	
    private OnClickListener imgbtn_Handler = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgbtn_Search:
					closeSoftKeyBoard();
					gotoSearchResult();
					break;
					
				case R.id.llayout_NowPlaying:
					gotoPlayScreen();
					break;
					
				case R.id.imgbtn_SelectAll:
					checkSelectItems();
					break;
					
				case R.id.txtTitle:
				case R.id.imgbtnBackLeft:
					onBackPressed();
					break;
					
				case R.id.txt_Export:
					// Export needs at least one checked row, which checkUnselect enforces with a
					// toast, and a live connection flag on NimbusAPI. Without the flag it shows a
					// "not found" toast.
					if (!checkUnselect()) {
						if (NimbusAPI.mNimbusConnectFlag) {
							showDialog(DIALOG_CHECK_EXPORT);
						} else {
							ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.public_scotti_is_not_found));
						}
					}
					break;
					
				default:
					break;
			}
		}
    };
    
    /**
     * Runs on the UI thread. It moves the staged rows into contactList under the lock. When the
     * search field has text, it re-applies the filter, which also clears the current selection.
     */
    private Runnable updateContactList = new Runnable() {
		public void run() {
			reentrantLock.lock();
			contactList.addAll(contactPartialList);
			contactPartialList.clear();
			
			if (!editSearch.getText().toString().toLowerCase(Locale.US).equals("")) {
				gotoSearchResult();
			} else {
				mAdapter.setList(contactList);
			}
			reentrantLock.unlock();
			
			// The empty view's text is only set once a batch has been applied.
			txt_Empty.setText(R.string.public_empty);
		}
	};
    
    private OnItemClickListener OnItemClick_Listener = new OnItemClickListener() {
        // Toggles the row's flag between "1" and "0" and moves uploadSelectCount with it. The
        // title shows the export heading at zero and a formatted selected count otherwise.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (mAdapter.getList().size() >= position) {
				ContactItem item = mAdapter.getList().get(position);
								
				if (item.getCheck().equals("1")) {
					mAdapter.setCheckFlag(position, "0");
				
					--uploadSelectCount;
				} else {
					mAdapter.setCheckFlag(position, "1");
					
					++uploadSelectCount;
				}
				
				if (uploadSelectCount == 0) {
					txtTitle.setText(R.string.setting_dialog_contact_export);
				} else {
					String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
					txtTitle.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allfiles_files_l)));
				}
			}
        }

    };
    
	/**
	 * Restarts loading from scratch. Bumping the generation under the lock makes any loader still
	 * running from an earlier call see a mismatch and stop adding rows.
	 */
	private void getContacts() {
		contactList.clear();
		unselectAllItems();
		reentrantLock.lock();
		final int loadGeneration = ++contactLoadGeneration;
		contactPartialList.clear();
		reentrantLock.unlock();
		
		new Thread(new Runnable() {
			@SuppressLint("InlinedApi")
			public void run() {
				String SORT_ORDER;
				
				// SORT_KEY_PRIMARY exists only from API 11. Older releases sort by display name.
				if (Build.VERSION.SDK_INT >= 11){
					SORT_ORDER = Contacts.SORT_KEY_PRIMARY; // sort_key
				} else {
					SORT_ORDER = Contacts.DISPLAY_NAME;  // display_name
				}
				
				Cursor curContacts = mContext.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, SORT_ORDER);
				
				// An empty or null cursor skips the loop, but the final post still runs, so the
				// empty view gets its text.
				if (curContacts != null && curContacts.getCount() > 0) {
					curContacts.moveToFirst();
					
					contactPartialList.clear();
					
					for (int i = 0; i < curContacts.getCount(); i++) {
						String id = curContacts.getString(curContacts.getColumnIndex(Contacts._ID));
						String name = null;
						
						if(Build.VERSION.SDK_INT >= 11){
							name = curContacts.getString(curContacts.getColumnIndex(Contacts.DISPLAY_NAME));
						} else {
							name = curContacts.getString(curContacts.getColumnIndex(Contacts.DISPLAY_NAME));
						}
						
						reentrantLock.lock();
						
						// A mismatch means a newer getContacts call has started. This loader
						// breaks out and only posts its final drain.
						if (loadGeneration != contactLoadGeneration) {
							reentrantLock.unlock();
							break;
						}
						contactPartialList.add(new ContactItem("0", id, name));
							
						reentrantLock.unlock();
						
						// Posts a drain when the staging size reaches a multiple of 50.
						// removeCallbacks first collapses any pending post into one. For example,
						// with 120 contacts and no drain in between, posts fire at 50 and 100, and
						// the post after the loop delivers the rest.
						if ((contactPartialList.size() % 50) == 0) {
							handler_UpdateContact.removeCallbacks(updateContactList);
							handler_UpdateContact.postDelayed(updateContactList, 0);
						}

						curContacts.moveToNext();
					}
				}
				if (curContacts != null) {
					curContacts.close();
				}
				
				// The final post flushes whatever is left after the loop, including a batch
				// smaller than 50.
				handler_UpdateContact.removeCallbacks(updateContactList);
				handler_UpdateContact.postDelayed(updateContactList, 0);
			}
	    }).start();
	}
    
    /**
     * Shows nowCount against uploadSelectCount in both the label and the bar. It resets the bar's
     * maximum each time, since the count can change between exports.
     */
    private Runnable setProgressBar = new Runnable() {
    	public void run() {
    		String sTitleFormat = getResources().getString(R.string.setting_dialog_copied_count_title);
        	String sTitle = String.format(sTitleFormat, nowCount, uploadSelectCount);
        	txt_TotalCount.setText(sTitle);
        	progressBar.setMax(uploadSelectCount);
        	progressBar.setProgress(nowCount);
    	}
    };
    
    /**
     * Reuses the dialog's cancel label as the OK button. It releases the wake lock taken in
     * saveVCard.
     */
    private Runnable setExportComplete = new Runnable() {
    	public void run() {
    		txt_import_export_title.setText(R.string.setting_dialog_copy_completed_title);
    		txt_import_export_msg.setText(R.string.setting_dialog_export_contact_msg);
    		txt_Cancel.setText(R.string.setting_dialog_ok_btn);
    		
    		((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
    	}
    };
    
    /**
     * Hides the progress widgets and releases the wake lock taken in saveVCard.
     */
    private Runnable setExportFailed = new Runnable() {
    	public void run() {
    		txt_import_export_title.setText(R.string.setting_dialog_copy_failed_title);
    		txt_import_export_msg.setText(R.string.setting_dialog_export_contact_failed_msg);
    		progressBar.setVisibility(View.GONE);
    		txt_TotalCount.setVisibility(View.GONE);
    		txt_Cancel.setText(R.string.setting_dialog_cancel_btn);
    		
    		((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
    	}
    };
    
    @SuppressLint("InlinedApi")
	private void saveVCard() {
    	((GlobalVariable)mContext.getApplicationContext()).acquireWakeLock(mContext);
    	
    	// Snapshots the adapter's rows, with their check flags, on the UI thread. The worker then
    	// reads a list that later taps or searches do not change.
    	final ArrayList<ContactItem> exportList = new ArrayList<ContactItem>();
    	for (int i = 0; i < mAdapter.getList().size(); i++) {
    		ContactItem listItem = mAdapter.getList().get(i);
    		exportList.add(new ContactItem(listItem.getCheck(), listItem.getID(), listItem.getName()));
    	}
    	
    	new Thread(new Runnable() {
			public void run() {
				// Reset here on the worker thread, since each export run reuses the same fields.
				isCancel = false;
				nowCount = 0;
				
				File vPath = new File(Environment.getExternalStorageDirectory().toString() + "/Media Drive/.Cache");
				if (!vPath.exists()) {
					FileManager.createFolder(vPath);
				}
				
				// Each checked contact's vCard is appended to this single file.
				File vfile = new File(vPath,"Contacts_" + dateFormat.format(new Date().getTime()) + ".vcf");
				
				// Walks a copy of the adapter's list, so only contacts visible under the active
				// search are exported. Cancel or loss of the connection is checked before each
				// item. Either one posts the failure runnable and stops, leaving whatever was
				// already written in the file.
				for (int i = 0; i < exportList.size(); i++) {
					if (isCancel || !NimbusAPI.mNimbusConnectFlag) {
						handler_UpdateCount.removeCallbacks(setExportFailed);
						handler_UpdateCount.postDelayed(setExportFailed, 0);
						
						return;
					} else {
						ContactItem item = exportList.get(i);
						
						if (item.getCheck().equals("1")) {
							// Counted before the query, so a contact whose lookup returns no row
							// still advances the progress but adds nothing to the file.
							nowCount++;
							handler_UpdateCount.removeCallbacks(setProgressBar);
							handler_UpdateCount.postDelayed(setProgressBar, 0);
							
							String selection = Contacts._ID  + "=?";
							String[] selectionArgs = { item.getID() };
							String sortOrder = null;
							if (Build.VERSION.SDK_INT >= 11) {
								sortOrder = Contacts.SORT_KEY_PRIMARY;
							} else {
								sortOrder = Contacts.DISPLAY_NAME;
							}
							
							// Fetches only this contact's row, to obtain its LOOKUP_KEY. That key
							// addresses its vCard under CONTENT_VCARD_URI.
							Cursor curContacts = getContentResolver().query(Contacts.CONTENT_URI,
																  		  null,
																  		  selection,
																  		  selectionArgs,
																  		  sortOrder);
							
							if (curContacts != null && curContacts.getCount() > 0) {
								curContacts.moveToFirst();
								String lookupKey = curContacts.getString(curContacts.getColumnIndex(Contacts.LOOKUP_KEY));
								
								Uri uriContact = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
								
								AssetFileDescriptor fd;
								try {
									fd = getContentResolver().openAssetFileDescriptor(uriContact, "r");
									FileInputStream fis = fd.createInputStream();
									// The buffer is sized to the descriptor's declared length and
									// filled with a single read. An exception for one contact is
									// printed and the export is reported as failed.
									byte[] buf = new byte[(int) fd.getDeclaredLength()];
									fis.read(buf);
									// Opened in append mode, so each vCard is added after the
									// previous ones.
									FileOutputStream fos = new FileOutputStream(vfile, true);
									fos.write(buf);
									fos.flush();
									fis.close();
									fos.close();
									
								} catch (Exception e) {
									e.printStackTrace();
									curContacts.close();
									handler_UpdateCount.removeCallbacks(setExportFailed);
									handler_UpdateCount.postDelayed(setExportFailed, 0);
									
									return;
								}
							
							}
							
							if (curContacts != null) {
								curContacts.close();
							}
						}
					}
				}
				
				// If no vCard was written the file never exists, and the export reports failure.
				if (vfile.exists()) {
					// Files above 10,000,000 bytes go through uploadFiles, which checks free space
					// first and sends a FileBody through HttpClient. Smaller files are streamed by
					// uploadFile over HttpURLConnection.
					if (vfile.length() > 10000000L) {
						if (uploadFiles(vfile.getAbsolutePath(), "/storage/Contacts")) {
							handler_UpdateCount.removeCallbacks(setExportComplete);
							handler_UpdateCount.postDelayed(setExportComplete, 0);
						} else {
							handler_UpdateCount.removeCallbacks(setExportFailed);
							handler_UpdateCount.postDelayed(setExportFailed, 0);
						}
						
					} else {
						if (uploadFile(vfile.getAbsolutePath(), "/storage/Contacts")) {
							handler_UpdateCount.removeCallbacks(setExportComplete);
							handler_UpdateCount.postDelayed(setExportComplete, 0);
						} else {
							handler_UpdateCount.removeCallbacks(setExportFailed);
							handler_UpdateCount.postDelayed(setExportFailed, 0);
						}
						
					}
					
				} else {
					handler_UpdateCount.removeCallbacks(setExportFailed);
					handler_UpdateCount.postDelayed(setExportFailed, 0);
				}
			}
	    }).start();
    }
    
    /**
     * Acts as a toggle. If every visible row is checked, or the list is empty, it clears them all.
     * Otherwise it checks them all, so three rows with one unchecked become all checked.
     */
    private void checkSelectItems() {
    	boolean unselectFlag = true;
		final int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			ContactItem item = mAdapter.getList().get(i);
			if (item.getCheck().equals("0")) {
				unselectFlag = false;
				
				break;
			}
		}
		if (unselectFlag) {
			unselectAllItems();
		} else {
			selectAllItems();
		}
    }
    
    /**
     * Only rows in the adapter's current list are reset. Rows hidden by a search keep their flags,
     * although the count drops to zero.
     */
    private void unselectAllItems() {
    	final int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			ContactItem item = mAdapter.getList().get(i);
			
			item.setCheck("0");
		}
		
		uploadSelectCount = 0;
		
		txtTitle.setText(R.string.setting_dialog_contact_export);
		mAdapter.notifyDataSetChanged();
		
    }
    
    private void selectAllItems() {
    	final int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			ContactItem item = mAdapter.getList().get(i);
			
			item.setCheck("1");
		}
		
		// The count becomes the number of visible rows, matching the rows just checked.
		uploadSelectCount = size;
		
		String strTotal = mContext.getString(R.string.upload_top_bar_selected_file_counts);
		txtTitle.setText(String.format(strTotal, uploadSelectCount, getString(R.string.allfiles_files_l)));
		mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Returns true when no visible row is checked, after showing a toast. Callers treat true as
     * "do not export".
     */
    private boolean checkUnselect() {
    	boolean unselectFlag = true;
		final int size = mAdapter.getList().size();
		for (int i = 0; i < size; i++) {
			ContactItem item = mAdapter.getList().get(i);
			if (item.getCheck().equals("1")) {
				unselectFlag = false;
				
				break;
			}
		}
		
		if (unselectFlag) {
			ToastMessage.showTost(mContext, getLayoutInflater(), getString(R.string.upload_unselected_item));
		}
		
		return unselectFlag;
    }
    
    /**
     * Both dialog builders inflate the same layout and overwrite the shared dialog view fields.
     * The progress runnables write into whichever dialog was built last. This confirmation dialog
     * keeps its progress block hidden.
     */
    private Dialog createDialog_CheckExportContact() {
		Dialog dialogCheckExportContact = new Dialog(mContext, R.style.dialog);
		dialogCheckExportContact.setContentView(R.layout.contact_import_export_dialog);
		
		txt_import_export_title = (TextView) dialogCheckExportContact.findViewById(R.id.txt_import_export_title);
		txt_import_export_msg = (TextView) dialogCheckExportContact.findViewById(R.id.txt_import_export_msg);
		
		lly_Progress = (LinearLayout) dialogCheckExportContact.findViewById(R.id.lly_Progress);
		progressBar = (ProgressBar) dialogCheckExportContact.findViewById(R.id.progressBar);
		txt_TotalCount = (TextView) dialogCheckExportContact.findViewById(R.id.txt_TotalCount);
		
		txt_Cancel = (TextView) dialogCheckExportContact.findViewById(R.id.txt_Cancel);
		
		v_Line = dialogCheckExportContact.findViewById(R.id.v_Line);
		txt_OK = (TextView) dialogCheckExportContact.findViewById(R.id.txt_OK);
		
		txt_Cancel.setOnClickListener(dialogCheckExportContactTXT_clickHandler);
		txt_OK.setOnClickListener(dialogCheckExportContactTXT_clickHandler);
		
		txt_import_export_title.setText(R.string.setting_dialog_export_contact_title);
		txt_import_export_msg.setText(R.string.setting_dialog_export_contact_msg);
		
		lly_Progress.setVisibility(View.GONE);
		
		return dialogCheckExportContact;
	}
	
    /**
     * Leaves only the cancel label as a button by hiding OK and its divider. The posted
     * setProgressBar fills the label and bar with the current counts once it runs.
     */
    private Dialog createDialog_ExportingContact() {
		Dialog dialogExportingContact = new Dialog(mContext, R.style.dialog);
		dialogExportingContact.setContentView(R.layout.contact_import_export_dialog);
		
		txt_import_export_title = (TextView) dialogExportingContact.findViewById(R.id.txt_import_export_title);
		txt_import_export_msg = (TextView) dialogExportingContact.findViewById(R.id.txt_import_export_msg);
		
		lly_Progress = (LinearLayout) dialogExportingContact.findViewById(R.id.lly_Progress);
		progressBar = (ProgressBar) dialogExportingContact.findViewById(R.id.progressBar);
		txt_TotalCount = (TextView) dialogExportingContact.findViewById(R.id.txt_TotalCount);

		txt_Cancel = (TextView) dialogExportingContact.findViewById(R.id.txt_Cancel);
		
		v_Line = dialogExportingContact.findViewById(R.id.v_Line);
		txt_OK = (TextView) dialogExportingContact.findViewById(R.id.txt_OK);
		
		txt_Cancel.setOnClickListener(dialogExportingContactTXT_clickHandler);
		
    	String sTitleFormat = getResources().getString(R.string.setting_dialog_copied_count_title);
    	// Formats the same count title with zero for both values as the initial label.
    	String sTitle = String.format(sTitleFormat, 0, 0);
    	handler_UpdateCount.removeCallbacks(setProgressBar);
		handler_UpdateCount.postDelayed(setProgressBar, 0);
		
		txt_import_export_title.setText(R.string.setting_dialog_exporting_contact_title);
		txt_import_export_msg.setText(R.string.setting_dialog_exporting_contact_msg);
		
		lly_Progress.setVisibility(View.VISIBLE);
		txt_TotalCount.setText(sTitle);
		
		v_Line.setVisibility(View.GONE);
		txt_OK.setVisibility(View.GONE);
		
		txt_Cancel.setText(R.string.setting_dialog_cancel_btn);
		
		return dialogExportingContact;
	}
    
    private OnClickListener dialogCheckExportContactTXT_clickHandler = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.txt_Cancel:
					// Sets an opaque background color on the pressed label as press feedback.
					txt_Cancel.setBackgroundColor(0xff227091);
					
					removeDialog(DIALOG_CHECK_EXPORT);
					
					break;
					
				case R.id.txt_OK:
					txt_OK.setBackgroundColor(0xff227091);
					
					// The confirmation is removed and the progress dialog shown before saveVCard
					// starts. That way the dialog view fields point at the progress dialog before
					// the worker posts updates to them.
					removeDialog(DIALOG_CHECK_EXPORT);
					
					showDialog(DIALOG_EXPORTING);
					
					saveVCard();
					
					break;
					
				default:
					break;
			}
		}
	};
	
	private OnClickListener dialogExportingContactTXT_clickHandler = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.txt_Cancel:
					// The worker sees this flag only at its next item check, so a contact already
					// being read still finishes. The complete and failed runnables only relabel
					// this button, so it also closes the dialog after the export ends.
					isCancel = true;
					
					txt_Cancel.setBackgroundColor(0xff227091);
					
					unselectAllItems();
					removeDialog(DIALOG_EXPORTING);
					
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Sends the file only when NimbusAPI.getFreeSpace reports at least the file's size. Otherwise
	 * it returns false without a request. It posts a multipart "file" part with 20-second connect
	 * and read timeouts. Only status 200 counts as success, and any exception is logged and yields
	 * false.
	 */
	private boolean uploadFiles(String source, String target) {
		Log.i("VCard Upload", "Source : " + source + "\n" + "Target : " + target);
		
		boolean successFlag = false;
		File sFile = new File(source);
		long sFileSize = sFile.length();
		long freeSpace = NimbusAPI.getFreeSpace(mContext, false);
		if (freeSpace >= sFileSize) {
			String nimbusApiUrl = NimbusAPI.getNimbusApiUrl();
				
			try {
				HttpParams http_Params = new BasicHttpParams();
				
				HttpProtocolParams.setVersion(http_Params, HttpVersion.HTTP_1_1);
	            
	            final int HTTP_TIMEOUT = 20 * 1000;
	            HttpConnectionParams.setConnectionTimeout(http_Params, HTTP_TIMEOUT);
	            HttpConnectionParams.setSoTimeout(http_Params, HTTP_TIMEOUT);
	            
	            // Stored in the field so the shutdown below can release it once the request
	            // finishes or fails.
	            http_Client = new DefaultHttpClient(http_Params);
		
		  		HttpPost http_Post = new HttpPost(nimbusApiUrl + "/upload?rn&dest=" + StringUtil.urlEncode(target));

		        UploadMultiPartEntity entity = new UploadMultiPartEntity(
						new UploadMultiPartEntity.ProgressListener() {
							@Override
							public void getTransferred(long num) {
								
							}
						});
		        
				FileBody fileBody = new FileBody(sFile, sFile.getName(), "application/octet-stream", "UTF-8");
		        entity.addPart("file", fileBody);
		        http_Post.setEntity(entity);
		        
		        http_Post.addHeader("Accept-Charset", "UTF-8");
		        http_Post.addHeader("Nimbus-Api-Version", "1.0");
		        http_Post.addHeader("Upload-Time", Dimension.getNowUploadTimeFormat());
		        
		        HttpResponse http_Response = http_Client.execute(http_Post);
			    
			    switch(http_Response.getStatusLine().getStatusCode()) {
			    	case 200:
			    		successFlag = true;
			    		break;
			    		
			    	case 401:
			    		Log.i(TAG, "return code : 401");
			    		break;
			    		
			    	default:
			    		Log.i(TAG, "return code : " + http_Response.getStatusLine().getStatusCode());
			    		break;
			    }
			    
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
		    }
			
			if (http_Client != null) {
				http_Client.getConnectionManager().shutdown();
			}
		}
		
		return successFlag;
	}
	
	/**
	 * Builds the multipart body by hand. It writes the boundary line, part headers and a blank
	 * line, then the file bytes and the closing boundary with trailing "--". Only status 200
	 * returns true, and any exception returns false after the finally block closes the streams and
	 * disconnects.
	 */
	private boolean uploadFile(String source, String target) {
		Log.i("VCard Upload", "Source : " + source + "\n" + "Target : " + target);
		
		File sFile = new File(source);
		String urlServer = NimbusAPI.getNimbusApiUrl() + "/upload?rn&dest=" + StringUtil.urlEncode(target);

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "Boundary+0xAbCdEfGbOuNdArY";

		int maxBufferSize = 1024;

		FileInputStream fileInputStream = null;
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;

		try {
			fileInputStream = new FileInputStream(sFile);

			URL url = new URL(urlServer);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			outputStream = new DataOutputStream( connection.getOutputStream() );
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + sFile.getName() + "\"" + lineEnd);
			outputStream.writeBytes("Content-Type: " + "application/binary" + lineEnd);
			outputStream.writeBytes(lineEnd);

			// Chunks are capped at 1024 bytes and at what available() reports. Reading zero bytes,
			// once available() drops to zero, ends the loop.
			int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

			long lNowSize = bytesRead;
			long lTotalSize = sFile.length();
			int percent = 0;

			while (bytesRead > 0) {
				try {
					outputStream.write(buffer, 0, bufferSize);
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					break;
				}
				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				lNowSize = lNowSize + bufferSize;

				// Logged only. For example, a 2500-byte file reads 1024, 1024 and 452 bytes,
				// logging 81 and then 100 percent.
				percent = (int)((100*lNowSize)/lTotalSize);

				Log.i(TAG, "Upload % : " + percent
						+ "\nNowSize : " + lNowSize
						+ "\nTotalSize : " + lTotalSize
						);
			}

			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Response code from the server
			int serverResponseCode = connection.getResponseCode();
			boolean isSuccess = false;
			switch(serverResponseCode) {
				case 200:
					isSuccess = true;

					break;

				case 401:
					Log.i(TAG, "return code : 401");
					isSuccess = false;

					break;

				default:
					Log.i(TAG, "return code : " + serverResponseCode);
					isSuccess = false;

					break;
			}

			fileInputStream.close();
			outputStream.flush();
			outputStream.close();

			return isSuccess;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return false;
	}
	
	/**
	 * Runs UniversalDetector over the whole buffer in one call. It returns the detected charset
	 * name, or null when none is found.
	 */
	private String getEncoding(byte[] buf) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);
        int nread;
        nread = buf.length;
        detector.handleData(buf, 0, nread);
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            System.out.println("Detected encoding = " + encoding);
        } else {
            System.out.println("No encoding detected.");
        }

        detector.reset();

        return encoding;
    }
    
	/**
	 * Created for each uploadFiles call and shut down at its end.
	 */
	private HttpClient http_Client = null;
	
	private LocalyticsSession localyticsSession;
	
	/**
	 * Incremented under reentrantLock each time contacts are reloaded; an older loader stops adding.
	 */
	private int contactLoadGeneration = 0;

}
