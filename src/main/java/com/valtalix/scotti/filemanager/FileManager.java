/*
 * Holds the app-wide state and helpers for moving files between the phone's storage and the Nimbus
 * side. Static fields record the current copy, paste, delete, upload, download and add-to
 * selections: callers set them with Copy, Delete, Upload, Download, AddTo, setPaste or checkPaste
 * and read them back through the getters. For list-based selections, a background thread walks
 * folders (NimbusAPI for Nimbus paths, java.io.File for phone paths) and adds their file counts to
 * the running totals, so a total can still grow after the setter returns; bCancelUpload stops
 * those walks. Other helpers find phone mount points from the vold config and /proc/mounts, and
 * keep a JPEG cache under the app's external Pictures folder, which needs
 * checkMobileExternalStorage to have run first. The rest classify files into numeric type codes,
 * pick target names that do not collide and format byte sizes in 1024-based units.
 */
package com.valtalix.scotti.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.PlaylistItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * All fields and methods are static, so only one selection of each kind exists at a time, and a
 * new Copy, Delete or similar call replaces the previous one for every caller.
 */
public class FileManager {
	
	//File Manager Final Varibles
	public static final int FILE_SORT_BY_NAME = 0;
	public static final int FILE_SORT_BY_DATE = 1;
	public static final int FILE_SORT_BY_TYPE = 2;
	public static final int FILE_SORT_BY_SIZE = 3;
	
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_DELETE = 1;
	public static final int DIALOG_PHOTO_INFO = 2;
	public static final int DIALOG_COPY = 3;
	public static final int DIALOG_SHARE = 4;
	public static final int DIALOG_ADDTO = 5;
	public static final int DIALOG_NOTIFY = 6;
	public static final int DIALOG_ADD_TO_PLAYLIST = 7;
	public static final int DIALOG_OPEN_DOCUMENT = 8;
	public static final int DIALOG_SHARE_FEEDBACK = 9;
	
	public static final int RESULT_CODE_NOTHING = 0;
	public static final int RESULT_CODE_UPDATE = 1;
	
	public static final int REQUEST_CODE_SHARE_APP = 0;
	public static final int REQUEST_CODE_TAKE_PICTURE = 1;
	public static final int REQUEST_CODE_SETTING = 2;
	public static final int REQUEST_CODE_CROP_FROM_APP = 3;
	public static final int REQUEST_CODE_CROP_PICK_CONTACT = 4;
	
	
	/**
	 * checkPaste compares the copy query's source type with NIMBUS to build each CopyItem.
	 */
	public static final int NIMBUS = 0;
	public static final int MOBILE = 1;
	
	public static final int MOBILE_TO_MOBILE = 0;
	public static final int MOBILE_TO_NIMBUS = 1;
	public static final int NIMBUS_TO_MOBILE = 2;
	public static final int NIMBUS_TO_NIMBUS = 3;
	
	/**
	 * The getFileType methods return these same numbers as strings, for example "5" for a Word
	 * document and "0" for a folder.
	 */
	public static final int FILE_TYPE_FOLDER = 0;
	public static final int FILE_TYPE_PHOTO = 1;
	public static final int FILE_TYPE_AUDIO = 2;
	public static final int FILE_TYPE_VIDEO = 3;
	public static final int FILE_TYPE_DOCUMENT = 4;
	public static final int FILE_TYPE_WORD = 5;
	public static final int FILE_TYPE_EXCEL = 6;
	public static final int FILE_TYPE_PPT = 7;
	public static final int FILE_TYPE_PDF = 8;
	public static final int FILE_TYPE_TXT = 9;
	
	public static final String ANDROID_PACKAGE = "com.valtalix.scotti";
	
	/**
	 * getFilePrivate returns PUBLIC for a readable file and PRIVATE otherwise; CHECK is the flag
	 * passed to the data provider to count and fetch checked music items.
	 */
	public static final String PRIVATE = "1";
	public static final String PUBLIC = "0";
	public static final String CHECK = "1";
	public static final String UNCHECK = "0";
	
	/**
	 * getFileLocation returns LOCATION_MOBILE or LOCATION_MOBILE_CARD, while AddTo and Copy treat
	 * either Nimbus value as the Nimbus side.
	 */
	public static final String LOCATION_NIMBUS = "0";
	public static final String LOCATION_NIMBUS_CARD = "1";
	public static final String LOCATION_MOBILE = "2";
	public static final String LOCATION_MOBILE_CARD = "3";
	
	public static final int CANCEL_DIALOG_NOTHING = 0;
	public static final int CANCEL_DIALOG_FINISH = 1;
	public static final int CANCEL_DIALOG_ADDTO = 2;
	public static final int CANCEL_DIALOG_SHARETO = 3;
	public static final int CANCEL_DIALOG_COPY = 4;
	public static final int CANCEL_DIALOG_DELETE = 5;
	public static final int CANCEL_DIALOG_GOTOPHOTOPLAYER = 6;
	public static final int CANCEL_DIALOG_GOTOAUDIOPLAYER = 7;
	public static final int CANCEL_DIALOG_GOTOVIDEOPLAYER = 8;
	public static final int CANCEL_DIALOG_GOTOOPENDOCUMENT = 9;
	
	public static final int NIMBUS_EVENT_START = 1;
	public static final int NIMBUS_EVENT_STOP = 0;
	public static final int NIMBUS_EVENT_CLOSE = 2;
	
	public static final String NIMBUS_ROOT_PATH = "/Media Drive";
	public static final String NIMBUS_THUMBNAIL_PATH = "/Media Drive/.Cache/.thumbnail";
	public static final String NIMBUS_SHARE_PATH = "/Media Drive/.Cache/.share";
	public static final String NIMBUS_PCITURE_PATH = "/Media Drive/.Cache/.picture";
	public static final String NIMBUS_CACHE_PATH = "/Media Drive/.Cache";
	public static final String NIMBUS_CAMERA_PATH = "/Media Drive/Camera";
	public static final String NIMBUS_RECEIVED_PATH = "/Gallery";
	
	/**
	 * 50 * 1024 * 1024 is 52,428,800 bytes.
	 */
	public static final int MAX_CACHE_SIZE = 50 * 1024 * 1024;
	
	private static final String TAG = FileManager.class.getSimpleName();
	
	public static String mLastMACAddress = "00:00:00:00:00:00";
	public static String mPhysicalMACAddress = "00:00:00:00:00:00";
	public static String mPhysicalIP = "192.168.1.1";
	public static String mPhysicalSSID = "";
	/**
	 * Every AddTo, Copy, Delete, Delete_Playlist, Upload and Download call sets this, and the
	 * Nimbus folder walk and checkPaste's music branch read it, so they use the context of the
	 * latest such call.
	 */
	private static Context mContext;
	
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hh:mm:ss-SSS", Locale.US);
	
	//External Storage State
	public static boolean mExternalStorageAvailable = false;
	/**
	 * These flags start false and change only through checkMobileExternalStorage and, for the SD
	 * card flag, getOtherAndroidStoragePath; until then the picture cache methods write and find
	 * nothing.
	 */
	public static boolean mExternalStorageWriteable = false;
	public static boolean mExternalSDCardAvailable = false;
	
	/**
	 * Only deleteExternalStoragePrivatePicture assigns and reads this.
	 */
	private static File mCachePath = null;
	
	//Android Path
	public static String ANDROID_DEVICE = "OTHER";
	/**
	 * "/" here means not found; getOtherAndroidStoragePath resets and fills these, and
	 * getFileLocation and checkQueryPath read them.
	 */
	public static String ANDROID_INTERNAL_PATH = "/";
	public static String ANDROID_EXTERNAL_PATH = "/";
	public static String ANDROID_EXTERNAL_PATH2 = "/";
	public static final String ANDROID_DATA_PATH = "/Android/data/com.valtalix.scotti";
	
	public static int ANDROID_SCROLL_STOP_CNT = 1;
	
	//Paste Variables
	private static String mPastePath = "";
	/**
	 * Set by setPaste or checkPaste; together with mCopyPath_isNimbus this flag decides the case
	 * getCopyCase and getAddToCase return.
	 */
	private static boolean mPastePath_isNimbus = false;
	
	//Copy Variables
	private static int mTotalCopyFile = 0;
	/**
	 * mCopyPath_isNimbus is shared by copy and add-to selections, and Copy, AddTo and setCopy all
	 * overwrite it, so the last of them decides both getCopyCase and getAddToCase.
	 */
	private static boolean mCopyPath_isNimbus = false;
	private static boolean mCopyPath_isGallery = false;
	/**
	 * Null while a music-query copy is current; checkPaste and getCopyPathSize branch on that.
	 */
	private static ArrayList<CopyItem> mCopyList = new ArrayList<CopyItem>();
	
	//Delete Variables
	private static int mDeleteType = 0;
	private static int mTotalDeleteFile = 0;
	private static ArrayList<CopyItem> mDeleteList = new ArrayList<CopyItem>();
	private static ArrayList<PlaylistItem> mDeleteList_Playlist = new ArrayList<PlaylistItem>();
	
	//Upload Variables
	private static String mUploadPath = "";
	private static int mTotalUploadFile = 0;
	private static ArrayList<CopyItem> mUploadList = new ArrayList<CopyItem>();
	
	//Download Variables
	private static String mDownloadPath = "";
	private static int mTotalDownloadFile = 0;
	private static ArrayList<CopyItem> mDownloadList = new ArrayList<CopyItem>();
	
	//AddTo Variables
	private static int mTotalAddToFile = 0;
	private static ArrayList<CopyItem> mAddToList = new ArrayList<CopyItem>();
	/**
	 * Both folder counters check this before each entry; while it is true every count, running or
	 * later, stops early, and this class never sets it back.
	 */
	public static boolean bCancelUpload = false;
	
	//Music AddTo Variables
	private static ProviderQueryData<MusicItem> mMusicAddToQuery = null;
	private static int mAddToSourceType = 0;
	
	//Music Delete Variables
	private static ProviderQueryData<MusicItem> mMusicDeleteQuery = null;
	private static int mDeleteSourceType = 0;
	
	//Music Copy Variables
	private static ProviderQueryData<MusicItem> mMusicCopyQuery = null;
	private static int mCopySourceType = 0;
	
	//Nimbus
	public static boolean isNimbusCard = false;
	
	public static long getStorageTotalSpace(String sPath) {
		
		// Casting to long before multiplying keeps volumes of 2 GB or more from overflowing int.
		StatFs stat = new StatFs(sPath);
		stat.restat(sPath);
		return ((long) stat.getBlockSize()) * ((long) stat.getBlockCount());
	}
	
	public static long getStorageFreeSpace(String sPath) {
		
		// Uses the blocks available to applications rather than the total block count.
		StatFs stat = new StatFs(sPath);
		stat.restat(sPath);
		return ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
	}
	
	public static void checkMobileExternalStorage() {
		
		// Run this before the picture cache methods and before getAndroidStoragePath, because they
		// test mExternalStorageAvailable.
		String sState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(sState)) {
			//If it is all ready have authority to read and write.
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sState)) {
			//If it has only read-only access
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			//To make things easy, lets assume it cannot be read or write
			mExternalStorageAvailable = false;
			mExternalStorageWriteable = false;
		}
	}
	
	/**
	 * Returns the written path, or "" when the name is shorter than 3 characters, storage is
	 * unavailable or writing fails.
	 */
	public static String createExternalStoragePrivatePicture(Context context, String fName, Bitmap bMap) {
		
		String sPath = "";
		
		if ((!fName.equals(""))&&(fName.length() >= 3)) {
			if(mExternalStorageAvailable) {
				File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				
				// Sub-folder named after half of the file name's leading hex byte
				String sSub = String.format("%2x", (Integer.parseInt(fName.substring(0, 2), 16) / 2));
				
				// All four cache methods build the same sub-folder, so a picture is found again
				// under the name it was saved with; for a name starting "a4", 0xa4 = 164, half is
				// 82, and "%2x" gives "52", while "0f" gives 7, padded to " 7" with a leading
				// space.
				File subFolder = new File(folder, sSub);
				createFolder(subFolder);
				
				File file = new File(subFolder, fName);
				
				try {
					OutputStream os = new FileOutputStream(file);
					// Quality 100 is the highest JPEG setting Bitmap.compress accepts.
					bMap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
					os.close();
					sPath = file.getPath();
					
				} catch (IOException e) {
					Log.e(TAG, "Fail::Write Path --> " + file, e);
				}
			}
		}
		
		return sPath;
	}
	
	/**
	 * Callers must pass a name whose first two characters are hex digits, because they are parsed
	 * to choose the sub-folder; the bytes are copied unchanged, so the file keeps whatever format
	 * the stream held.
	 */
	public static String createExternalStoragePrivatePicture(Context context, String fName, InputStream iStream) {
		
		String sPath = "";
		
		if(mExternalStorageAvailable) {
			File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			
			String sSub = String.format("%2x", (Integer.parseInt(fName.substring(0, 2), 16) / 2));
			
			File subFolder = new File(folder, sSub);
			createFolder(subFolder);
			
			File file = new File(subFolder, fName);
			
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
				// Copies 1024-byte chunks until read returns -1 at the end of the stream.
				byte[] buf = new byte[1024];
				int len;
				while ((len = iStream.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				// The input stream is closed after a full copy; both streams are also closed in
				// finally when an IOException is thrown.
				iStream.close();
				os.flush();
				os.close();
				// sPath is set only after both streams are closed, so "" means the copy did not
				// finish.
				sPath = file.getPath();
			} catch (IOException e) {
				Log.e(TAG, "Fail::Write Path --> " + file, e);
			} finally {
				try {
					iStream.close();
				} catch (IOException e) {
				}
				try {
					if(os != null)
						os.close();
				} catch (IOException e) {
				}
			}
		}
		
		return sPath;
	}
	
	public static void deleteExternalStoragePrivatePicture(Context context) {
		
		if(mExternalStorageAvailable) {
			
			// Renaming the Pictures folder to a sibling ending in "_d" frees the cache path at
			// once, and the slow recursive delete then runs on its own thread; if the rename
			// fails, nothing is deleted.
			mCachePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			final File delFolder = (mCachePath != null) ? new File(mCachePath.getAbsoluteFile() + "_d") : null;
			
			if(mCachePath != null && mCachePath.renameTo(delFolder)) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						deleteTree(delFolder);
					}
				}).start();
			}
		}
	}
	
	/**
	 *  Checks if the cached picture exists and is readable.
	 */
	public static boolean hasExternalStoragePrivatePicture(Context context, String fName) {
		
		boolean hasPicture = false;
		
		// Returns false without touching the disk when storage is unavailable.
		if(mExternalStorageAvailable) {
			
			File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			
			String sSub = String.format("%2x", (Integer.parseInt(fName.substring(0, 2), 16) / 2));
			
			File subFolder = new File(folder, sSub);
			
			File file = new File(subFolder, fName);
			
			if((file.exists())&&(file.canRead()))
				hasPicture = true;
		}
		
		return hasPicture;
	}
	
	/**
	 * Builds the same path as the create methods without checking that the file exists; the result
	 * is null only when storage is unavailable, so pair it with hasExternalStoragePrivatePicture.
	 */
	public static File getExternalStoragePrivatePicture(Context context, String fName) {
		
		File file = null;
		
		if(mExternalStorageAvailable) {
			
			File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			
			String sSub = String.format("%2x", (Integer.parseInt(fName.substring(0, 2), 16) / 2));
			
			File subFolder = new File(folder, sSub);
			
			file = new File(subFolder, fName);
		}
		
		return file;
	}
	
	/**
	 * Fills the ANDROID_*_PATH fields and logs them; call it after checkMobileExternalStorage so
	 * the no-card branch can see the storage state.
	 */
	public static void getAndroidStoragePath() {
		
		checkAndroidDevice();
		Log.d(TAG, "Internal : " + ANDROID_INTERNAL_PATH);
		Log.d(TAG, "External : " + ANDROID_EXTERNAL_PATH);
		Log.d(TAG, "External2 : " + ANDROID_EXTERNAL_PATH2);
	}
	
	private static void checkAndroidDevice() {
		
		Log.d(TAG, "MANUFACTURER :: " + Build.MANUFACTURER);
		Log.d(TAG, "MODEL :: " + Build.MODEL);
		Log.d(TAG, "DEVICE :: " + Build.DEVICE);
		
		getOtherAndroidStoragePath();
	}
	
	/**
	 * All three paths are reset to "/" first, so a repeat call keeps nothing from an earlier run.
	 */
	private static void getOtherAndroidStoragePath() {
		
		ArrayList<String> mountList = getStorageDirectories();
		
		ANDROID_INTERNAL_PATH = "/";
		ANDROID_EXTERNAL_PATH = "/";
		ANDROID_EXTERNAL_PATH2 = "/";
		
		// With at least one mount, the primary external storage directory becomes the internal
		// path and the first mount becomes the card.
		if(mountList.size() > 0) {
			
			//External SDCard Available
			mExternalSDCardAvailable = true;
			
			ANDROID_INTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			ANDROID_EXTERNAL_PATH = mountList.get(0).toString();
			if(mountList.size() > 1) {
				
				ANDROID_EXTERNAL_PATH2 = mountList.get(1).toString();	
			} else {
				
				// When the single mount equals the internal path, API 10 and 15 treat it as no
				// card; other levels set the internal path to "/" and keep the mount as the card.
				if(ANDROID_INTERNAL_PATH.equals(ANDROID_EXTERNAL_PATH)) {
					
					if(Build.VERSION.SDK_INT == 10 || Build.VERSION.SDK_INT == 15) {
						
						ANDROID_EXTERNAL_PATH = "/";
						mExternalSDCardAvailable = false;
						
					} else {
						ANDROID_INTERNAL_PATH = "/";
					}
					
				}
				
			}
			
			// A first mount of /mnt/emmc swaps the roles: /mnt/emmc becomes internal and the
			// primary external directory becomes the card.
			if(ANDROID_EXTERNAL_PATH.equals("/mnt/emmc")) {
				
				ANDROID_INTERNAL_PATH = "/mnt/emmc";
				ANDROID_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			
		} else {
			
			//No External SDCard
			mExternalSDCardAvailable = false;
			
			// With no mounts and no usable storage, the internal path stays "/".
			if(mExternalStorageAvailable) {
				
				ANDROID_INTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			
		}
	}
	
	/**
	 * Example: "/mnt/sdcard/Music/a.mp3" becomes ANDROID_INTERNAL_PATH + "/Music/a.mp3"; every
	 * occurrence is replaced, and paths without "/mnt/sdcard" come back unchanged.
	 */
	public static String checkQueryPath(String sPath) {
		
		String sQuery = sPath;
		
		if(sPath.contains("/mnt/sdcard")) {
			
			sQuery = sPath.replace("/mnt/sdcard", ANDROID_INTERNAL_PATH);
		}
		
		return sQuery;
	}
	
	/**
	 * Returns the mount points of removable volumes, possibly none; on any exception the trace is
	 * printed and whatever was collected so far is returned.
	 */
	public static ArrayList<String> getStorageDirectories() {
		
		ArrayList<String> confList = new ArrayList<String>();
		ArrayList<String> mountList = new ArrayList<String>();
		Scanner scanner = null;
		
		try {
			
			// Mount points listed in vold.fstab, or in svold.fstab when the first file is absent,
			// become a filter for /proc/mounts.
			File mountconf = new File("/etc/vold.fstab");
			
			if(mountconf.exists()) {
				
				scanner = new Scanner(mountconf);
				while (scanner.hasNext()) {
					
					String line = scanner.nextLine();
					if(line.startsWith("dev_mount")) {
						
						String[] tokens = line.split("\\s+");
						// The third whitespace-separated field of a dev_mount line is the mount point.
						if(tokens.length > 2) {
							String element = tokens[2];
							confList.add(element);
						}
					}
				}
				scanner.close();
				
			} else {
				
				mountconf = new File("/etc/svold.fstab");
				
				if(mountconf.exists()) {
					
					scanner = new Scanner(mountconf);
					while (scanner.hasNext()) {
						
						String line = scanner.nextLine();
						if(line.startsWith("dev_mount")) {
							
							String[] tokens = line.split("\\s+");
							if(tokens.length > 2) {
								String element = tokens[2];
								confList.add(element);
							}
						}
					}
					scanner.close();
				}
			}
			
			File mountfile = new File("/proc/mounts");
			
			if(mountfile.exists()) {
				
				scanner = new Scanner(mountfile);
				while (scanner.hasNext()) {
					
					String line = scanner.nextLine();
					
					// Only FUSE and vold block devices are considered; in /proc/mounts the second
					// space-separated field is the mount point.
					if(line.startsWith("/dev/fuse") || line.startsWith("/dev/block/vold/")) {
						String[] tokens = line.split(" ");
						String element = tokens[1];
						
						// With a config list, a mount is kept only when it matches a listed mount
						// point exactly.
						if(confList.size() > 0) {
							
							for(int i = 0; i < confList.size(); i ++) {
								
								if(element.equals(confList.get(i))) {
									
									mountList.add(element);
									break;
								}
							}
							
						} else {
							
							// With no config list, emulated storage is skipped and any other
							// readable mount is kept.
							if(element.contains("/emulated"))
								continue;
							
							File checkFile = new File(element);
							if(checkFile.canRead()) {
								mountList.add(element);
							}
						}
					}
				}
				scanner.close();
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			
			// Closes the last scanner if an exception left it open; Scanner.close does nothing on
			// a scanner already closed.
			if(scanner != null)
				scanner.close();
		}
		
		return mountList;
	}
	
	/**
	 * Sets up an add-to from the checked music items: mAddToList becomes null to mark query mode,
	 * the total comes straight from the data provider, and the first item's location sets
	 * mCopyPath_isNimbus. Unlike the list overload, all work runs on the calling thread.
	 */
	public static void AddTo(Context context, int SourceType, ProviderQueryData<MusicItem> MusicAddToQuery) {
		mContext = context;
		mAddToList = null;
		mMusicAddToQuery = MusicAddToQuery;
		mAddToSourceType = SourceType;
		
		DataListProvider dataListProvider = ((GlobalVariable)context.getApplicationContext()).mDataProvider;
		mTotalAddToFile = dataListProvider.GetMusicCheckedItemTotalCount(mAddToSourceType, CHECK);
			
		if(mTotalAddToFile > 0) {
			MusicItem music = dataListProvider.GetMusicCheckedData(mMusicAddToQuery, mAddToSourceType, 0, CHECK);
			// Both Nimbus locations, card or not, count as the Nimbus side.
			mCopyPath_isNimbus = (music.getLocation().equals(FileManager.LOCATION_NIMBUS_CARD))||(music.getLocation().equals(FileManager.LOCATION_NIMBUS));
		}
		
		for(int i = 0; i < mTotalAddToFile; i ++) {
			MusicItem music = dataListProvider.GetMusicCheckedData(mMusicAddToQuery, mAddToSourceType, i, CHECK);
			UploadAddToUtil.checkLocation(music.getLocation());
		}
	}
	
	public static ProviderQueryData<MusicItem> getAddToQueryData() {
		
		return mMusicAddToQuery;
	}
	
	public static int getAddToQuerySourceType() {
		
		return mAddToSourceType;
	}
	
	/**
	 * mCopyPath_isNimbus and isNimbusCard come from the first item only; the total starts at 0 and
	 * rises as the background walk proceeds. An empty list leaves both flags as they were and
	 * starts no thread.
	 */
	public static void AddTo(Context context, ArrayList<CopyItem> AddToList) {
		mContext = context;
		mAddToList = AddToList;
		mMusicAddToQuery = null;
		mAddToSourceType = 0;
		mTotalAddToFile = 0;
		
		if(mAddToList.size() > 0) {
			
			mCopyPath_isNimbus = mAddToList.get(0).isNimbusFile();
			
			// Any "/sdcard" in the first item's path marks the source as a card.
			if(mAddToList.get(0).getFilePath().contains("/sdcard")) {
				
				isNimbusCard = true;
			} else {
				
				isNimbusCard = false;
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					calculate_AddToFileCount();
				}
			}).start();
		}
	}
	
	/**
	 * Each file adds 1 and each folder adds its nested file count: a file plus a folder holding
	 * three files, one of them in a subfolder, gives 1 + 3 = 4.
	 */
	private static void calculate_AddToFileCount() {
		
		for(int i = 0; i < mAddToList.size(); i ++) {
			
			if(mAddToList.get(i).isDIR()) {
				
				if(mAddToList.get(i).isNimbusFile()) {
					
					mTotalAddToFile += calculate_NimbusFolderCount(mAddToList.get(i).getFilePath());
					
				} else {
					
					mTotalAddToFile += calculate_MobileFolderCount(mAddToList.get(i).getFilePath());
				}
				
			} else {
					
				mTotalAddToFile ++;
			}
		}
	}
	
	public static ArrayList<CopyItem> getAddToList() {
		
		return mAddToList;
	}
	
	public static int getTotalAddToCount() {
		
		return mTotalAddToFile;
	}
	
	/**
	 * Example: a Nimbus source with a phone target gives NIMBUS_TO_MOBILE (2).
	 */
	public static int getAddToCase() {
		
		if(mCopyPath_isNimbus && mPastePath_isNimbus) {
			
			return NIMBUS_TO_NIMBUS;
			
		} else if(mCopyPath_isNimbus && !mPastePath_isNimbus) {
			
			return NIMBUS_TO_MOBILE;
			
		} else if(!mCopyPath_isNimbus && mPastePath_isNimbus) {
			
			return MOBILE_TO_NIMBUS;
			
		} else {
			
			return MOBILE_TO_MOBILE;
			
		}
	}
	
	/**
	 * Replaces the list, resets the total to 0 and, for a non-empty list, counts on a background
	 * thread like the other list setups.
	 */
	public static void Download(Context context, ArrayList<CopyItem> DownloadList) {
		mContext = context;
		mDownloadList = DownloadList;
		mTotalDownloadFile = 0;
		
		if(mDownloadList.size() > 0) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					calculate_DownloadFileCount();
				}
			}).start();
		}
	}
	
	private static void calculate_DownloadFileCount() {
		
		for(int i = 0; i < mDownloadList.size(); i ++) {
			
			if(mDownloadList.get(i).isDIR()) {
				
				if(mDownloadList.get(i).isNimbusFile()) {
					
					mTotalDownloadFile += calculate_NimbusFolderCount(mDownloadList.get(i).getFilePath());
					
				} else {
					
					mTotalDownloadFile += calculate_MobileFolderCount(mDownloadList.get(i).getFilePath());
				}
				
			} else {
				
				mTotalDownloadFile ++;
			}
		}
	}
	
	public static ArrayList<CopyItem> getDownloadList() {
		
		return mDownloadList;
	}
	
	/**
	 * Returns the larger of the list size and the counted total, so the result covers at least the
	 * chosen items even before the background walk has added anything.
	 */
	public static int getTotalDownloadCount() {
		
		if(mDownloadList.size() > mTotalDownloadFile)
			return mDownloadList.size();
		else
			return mTotalDownloadFile;
	}
	
	public static void setDownloadPath(String sPath) {
		
		mDownloadPath = sPath;
	}
	
	public static String getDownloadPath() {
		
		return mDownloadPath;
	}
	
	/**
	 * Replaces the list, resets the total to 0 and, for a non-empty list, counts files on a
	 * background thread.
	 */
	public static void Upload(Context context, ArrayList<CopyItem> UploadList) {
		mContext = context;
		mUploadList = UploadList;
		mTotalUploadFile = 0;
		
		if(mUploadList.size() > 0) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					calculate_UploadFileCount();
				}
			}).start();
		}
	}
	
	private static void calculate_UploadFileCount() {
		
		for(int i = 0; i < mUploadList.size(); i ++) {
			
			if(mUploadList.get(i).isDIR()) {
				
				if(mUploadList.get(i).isNimbusFile()) {
					
					mTotalUploadFile += calculate_NimbusFolderCount(mUploadList.get(i).getFilePath());
					
				} else {
					
					mTotalUploadFile += calculate_MobileFolderCount(mUploadList.get(i).getFilePath());
				}
				
			} else {
				
				mTotalUploadFile ++;
			}
		}
	}
	
	public static ArrayList<CopyItem> getUploadList() {
		
		return mUploadList;
	}
	
	public static int getTotalUploadCount() {
		
		return mTotalUploadFile;
	}
	
	public static void setUploadPath(String sPath) {
		
		mUploadPath = sPath;
	}
	
	public static String getUploadPath() {
		
		return mUploadPath;
	}
	
	/**
	 * Query-mode copy: mCopyList becomes null, the total is the data provider's checked count and
	 * no background walk runs.
	 */
	public static void Copy(Context context, int SourceType, ProviderQueryData<MusicItem> MusicCopyQuery, boolean isGallery, int TotalCount) {
		mContext = context;
		mCopyList = null;
		mCopyPath_isGallery = isGallery;
		mMusicCopyQuery = MusicCopyQuery;
		mCopySourceType = SourceType;
		
		DataListProvider dataListProvider = ((GlobalVariable)context.getApplicationContext()).mDataProvider;
		mTotalCopyFile = dataListProvider.GetMusicCheckedItemTotalCount(mCopySourceType, CHECK);
			
		if(mTotalCopyFile > 0) {
			MusicItem music = dataListProvider.GetMusicCheckedData(mMusicCopyQuery, mCopySourceType, 0, CHECK);
			mCopyPath_isNimbus = (music.getLocation().equals(FileManager.LOCATION_NIMBUS_CARD))||(music.getLocation().equals(FileManager.LOCATION_NIMBUS));
		}
	}
	
	public static ProviderQueryData<MusicItem> getCopyQueryData() {
		
		return mMusicCopyQuery;
	}
	
	public static int getCopyQuerySourceType() {
		
		return mCopySourceType;
	}
	
	/**
	 * mTotalCopyFile starts at TotalCount, and for a non-gallery copy the background walk adds
	 * every item's count on top of it, so TotalCount 0 with one file and one folder of five files
	 * ends at 6; a gallery copy keeps TotalCount unchanged.
	 */
	public static void Copy(Context context, ArrayList<CopyItem> CopyList, boolean isGallery, int TotalCount) {
		mContext = context;
		mCopyList = CopyList;
		mCopyPath_isGallery = isGallery;
		mMusicCopyQuery = null;
		mCopySourceType = 0;
		mTotalCopyFile = TotalCount;
		
		if(mCopyList.size() > 0) {
			
			mCopyPath_isNimbus = mCopyList.get(0).isNimbusFile();
			
			if(!mCopyPath_isGallery) {
				
				// The thread gets its own reference so calculate_CopyFileCount can tell when a
				// later Copy has replaced mCopyList.
				final ArrayList<CopyItem> copyList = mCopyList;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						calculate_CopyFileCount(copyList);
					}
				}).start();
			}
		}
	}
	
	public static boolean getIsCopyGallery() {
		
		return mCopyPath_isGallery;
	}
	
	/**
	 * In query mode mCopyList is null, so the checked-item total is returned instead.
	 */
	public static int getCopyPathSize() {
		
		if(mCopyList != null) {
			
			return mCopyList.size();
			
		} else {
			
			return mTotalCopyFile;
		}
	}
	
	public static ArrayList<CopyItem> getCopyList() {
		
		return mCopyList;
	}
	
	/**
	 * Empties in place the list object the caller passed to Copy.
	 */
	public static void CopyListClear() {
		
		if(mCopyList != null)
			mCopyList.clear();
	}
	
	public static int getTotalCopyCount() {
		
		return mTotalCopyFile;
	}
	
	public static String getTargetPath() {
		
		return mPastePath;
	}
	
	public static void setCopy(boolean isNimbus) {
		
		//Copy Setup
		mCopyPath_isNimbus = isNimbus;
	}
	
	/**
	 * Reads the same two flags as getAddToCase: a phone source with a Nimbus target gives
	 * MOBILE_TO_NIMBUS (1).
	 */
	public static int getCopyCase() {
		
		if(mCopyPath_isNimbus && mPastePath_isNimbus) {
			
			return NIMBUS_TO_NIMBUS;
			
		} else if(mCopyPath_isNimbus && !mPastePath_isNimbus) {
			
			return NIMBUS_TO_MOBILE;
			
		} else if(!mCopyPath_isNimbus && mPastePath_isNimbus) {
			
			return MOBILE_TO_NIMBUS;
			
		} else {
			
			return MOBILE_TO_MOBILE;
			
		}
	}
	
	/**
	 * Example: "/a/b.txt" gives "b.txt", "/a/" gives "", and a path with no slash or a null path
	 * gives "".
	 */
	public static String getFileNameFromPath(String path) {
		
		String name = "";
		if((path != null)&&(path.lastIndexOf("/") >= 0)) {
			name = path.substring(path.lastIndexOf("/") + 1, path.length());
		}
		return name;
	}
	
	/**
	 * Stores the target without any of checkPaste's checks.
	 */
	public static void setPaste(boolean isNimbus, String desDir) {
		
		//Paste Setup
		mPastePath_isNimbus = isNimbus;
		mPastePath = desDir;
	}
	
	/**
	 * The paste target is stored even when the result is false. Root "/" is always refused. Within
	 * one side, pasting is refused into an item's own parent folder, into a folder itself and into
	 * any folder below it.
	 */
	public static boolean checkPaste(boolean isNimbus, String desDir) {
		
		boolean checkFlag = false;
		
		// Root is refused before the target is stored, so a "/" request keeps the previous target;
		// an empty selection likewise returns false without storing anything.
		if(desDir.equals("/")) {
			
			return checkFlag;
			
		} else if(getCopyPathSize() > 0) {
			
			mPastePath_isNimbus = isNimbus;
			mPastePath = desDir;
			
			if(mCopyPath_isNimbus == mPastePath_isNimbus) {
				
				if(mCopyList != null) {
					
					// The result is true only when every item passes, because any failing item
					// breaks out with false, and an empty list keeps the initial false.
					for(int i = 0; i < mCopyList.size(); i ++) {
						
						String sCopyItem = mCopyList.get(i).getFilePath();
						String sCopyParentPath = "";
						if(sCopyItem.lastIndexOf("/") >= 0) {
							
							sCopyParentPath = sCopyItem.substring(0, sCopyItem.lastIndexOf("/"));
						}
						
						if(sCopyParentPath.equals("")) {
							
							sCopyParentPath = "/";
						}
						
						// Example: copying "/a/b" refuses "/a" as its parent and "/a/b/c" because
						// "/a/b/c/" starts with "/a/b/"; "/a/bc" passes because the added slashes
						// stop a plain prefix match.
						if(desDir.equals(sCopyParentPath)) {
							checkFlag = false;
							break;
						} else if((desDir + "/").startsWith(sCopyItem + "/")) {
							//Can't Paste to sub-folder
							checkFlag = false;
							break;
						}
						
						checkFlag = true;
					}
					
				} else {
					
					// In music-query mode a null item counts as passing, and with neither a list
					// nor a query the result stays false.
					if(mMusicCopyQuery != null) {
						
						DataListProvider mDataListProvider = ((GlobalVariable)mContext.getApplicationContext()).mDataProvider;
						int mItemCount = mDataListProvider.GetMusicCopyCheckedItemTotalCount(getCopyQuerySourceType(), CHECK);
						
						for(int i = 0; i < mItemCount; i ++) {
							MusicItem item = mDataListProvider.GetMusicCopyCheckedData(mMusicCopyQuery, getCopyQuerySourceType(), i, CHECK);
							
							if(item == null) {
								
								checkFlag = true;
								
							} else {
								
								// The item path goes through CopyItem.getFilePath before the same
								// parent and sub-folder checks as the list branch.
								String sCopyItem = (new CopyItem(false, getCopyQuerySourceType()==NIMBUS, item.getPath())).getFilePath();
								String sCopyParentPath = "";
								if(sCopyItem.lastIndexOf("/") >= 0) {
									
									sCopyParentPath = sCopyItem.substring(0, sCopyItem.lastIndexOf("/"));
								}
								
								if(sCopyParentPath.equals("")) {
									
									sCopyParentPath = "/";
								}
								
								if(desDir.equals(sCopyParentPath)) {
									checkFlag = false;
									break;
								} else if((desDir + "/").startsWith(sCopyItem + "/")) {
									//Can't Paste to sub-folder
									checkFlag = false;
									break;
								}
								
								checkFlag = true;
							}
						}
						
					}
				}
			} else {
				
				//Pasting between Nimbus and mobile is always allowed
				checkFlag = true;
			}
		}
		
		return checkFlag;
	}
	
	/**
	 * The identity check comes after each item is counted, so a count that finishes after a newer
	 * Copy has reset the total is dropped instead of being added to it.
	 */
	private static void calculate_CopyFileCount(ArrayList<CopyItem> copyList) {
		
		for(int i = 0; i < copyList.size(); i ++) {
			
			int count = 1;
			if(copyList.get(i).isDIR()) {
				
				if(copyList.get(i).isNimbusFile()) {
					
					count = calculate_NimbusFolderCount(copyList.get(i).getFilePath());
					
				} else {
					
					count = calculate_MobileFolderCount(copyList.get(i).getFilePath());
				}
			}
			
			// A newer Copy call has replaced the list and reset the total.
			if(copyList != mCopyList)
				break;
			mTotalCopyFile += count;
		}
	}
	
	/**
	 * Walks the Nimbus tree breadth first with totalFolderList as a queue: the head is removed
	 * after its children are appended, and only non-folder entries add to the count, so a folder
	 * with two files and one subfolder holding one file gives 3. A cancel returns the partial
	 * count.
	 */
	private static int calculate_NimbusFolderCount(String str_folder) {
		
		int count = 0;
		ArrayList<CopyItem> folder_list = new ArrayList<CopyItem>();
		ArrayList<CopyItem> totalFolderList = NimbusAPI.getFolderList(mContext, str_folder);
		
		while(totalFolderList.size() > 0) {
			
			if(bCancelUpload) {
				break;
			} else {
				
				CopyItem currentItem = totalFolderList.get(0);
				
				if(currentItem.isDIR()) {
					
					folder_list = NimbusAPI.getFolderList(mContext, currentItem.getFilePath());
					totalFolderList.addAll(folder_list);
					
				} else {
					
					count ++;
				}
				
				totalFolderList.remove(0);
			}
		}
		
		return count;
	}
	
	/**
	 * Counts readable regular files depth first; names starting with "." are skipped together with
	 * everything inside them, and a cancel returns the partial count.
	 */
	private static int calculate_MobileFolderCount(String str_folder) {
		
		File root_dir = new File(str_folder);
		int count = 0;
		
		String[] filesString = root_dir.list();
		if(filesString != null) {
			if(root_dir.canRead()) {
				for (int i = 0; i < filesString.length; i++) {
					if(bCancelUpload) {
						break;
					} else {
						String filePath = "";
						// Avoids a double slash when listing the root.
						if(str_folder.equals("/")) {
							filePath = "/" + filesString[i];
						} else {
							filePath = str_folder + "/" + filesString[i];
						}
						
						File file = new File(filePath);
						
						if(file.getName().indexOf(".") == 0) {
							continue;
						} else if(file.canRead()) {
							
							if(file.isDirectory()) {
								// Folders directly under "/" are not entered, so counting "/"
								// gives only its top-level files.
								if(!str_folder.equals("/"))
									count += calculate_MobileFolderCount(file.getAbsolutePath());
							} else {
								if(file.isFile()) {
									count ++;
								}
							}
						}
					}
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Returns true only when mkdirs created the folder in this call; an existing folder gives
	 * false, so false does not mean the folder is missing.
	 */
	public static boolean createFolder(File folder) {
		
		boolean checkFlag = false;
		
		if((!folder.exists())||(folder.isFile())) {
			
			if(folder.mkdirs()) {
				
				checkFlag = true;
				
			} else {
				
				Log.e(TAG, "createFolder :: mkdirs Path --> " + folder.getAbsolutePath());
			}
		}
		
		return checkFlag;
	}
	
	/**
	 * mDeleteList becomes null to mark query mode; itemCount is the starting total, and for
	 * deleteType 0 the checked music count is added to it on the calling thread.
	 */
	public static void Delete(Context context, int SourceType, ProviderQueryData<MusicItem> MusicDeleteQuery, int deleteType, int itemCount) {
		mContext = context;
		mDeleteList = null;
		mDeleteType = deleteType;
		mMusicDeleteQuery = MusicDeleteQuery;
		mDeleteSourceType = SourceType;
		mTotalDeleteFile = itemCount;
		
		if(mDeleteType == 0) {
			DataListProvider dataListProvider = ((GlobalVariable)context.getApplicationContext()).mDataProvider;
			mTotalDeleteFile += dataListProvider.GetMusicCheckedItemTotalCount(mDeleteSourceType, CHECK);
		}
	}
	
	public static ProviderQueryData<MusicItem> getDeleteQueryData() {
		
		return mMusicDeleteQuery;
	}
	
	public static int getDeleteQuerySourceType() {
		
		return mDeleteSourceType;
	}
	
	/**
	 * Counts in the background only for delete types 0 and 2; any other type keeps itemCount as
	 * the total.
	 */
	public static void Delete(Context context, ArrayList<CopyItem> DeleteList, int deleteType, int itemCount) {
		mContext = context;
		mDeleteList = DeleteList;
		mDeleteType = deleteType;
		mTotalDeleteFile = itemCount;
		
		if((mDeleteList.size() > 0)&&((mDeleteType == 0)||(mDeleteType == 2))) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					calculate_DeleteFileCount();
				}
			}).start();
		}
	}
	
	/**
	 * Only stores the playlist list and the total; no counting runs, and mDeleteList stays as it
	 * was.
	 */
	public static void Delete_Playlist(Context context, ArrayList<PlaylistItem> DeleteList, int deleteType, int itemCount) {
		mContext = context;
		mDeleteList_Playlist = DeleteList;
		mDeleteType = deleteType;
		mTotalDeleteFile = itemCount;
	}
	
	/**
	 * Adds to the itemCount passed to Delete: 1 for each file and the nested file count for each
	 * folder.
	 */
	private static void calculate_DeleteFileCount() {
		
		for(int i = 0; i < mDeleteList.size(); i ++) {
			
			if(mDeleteList.get(i).isDIR()) {
				
				if(mDeleteList.get(i).isNimbusFile()) {
					
					mTotalDeleteFile += calculate_NimbusFolderCount(mDeleteList.get(i).getFilePath());
					
				} else {
					
					mTotalDeleteFile += calculate_MobileFolderCount(mDeleteList.get(i).getFilePath());
				}
				
			} else {
				
				mTotalDeleteFile ++;
			}
		}
	}
	
	/**
	 * Deletes a file, or a folder after everything in it, unlike deleteFolder.
	 */
	private static void deleteTree(File folder) {
		
		// A null listing, as for a plain file, goes straight to deleting the entry itself.
		File[] files = folder.listFiles();
		if(files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteTree(files[i]);
			}
		}
		folder.delete();
	}
	
	/**
	 * Closes a stream left open by a failed transfer; a failure to close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * For a directory it recurses into every entry and deletes files at every depth, but the
	 * directory entries stay and the result is false; true means the argument was a file and was
	 * deleted.
	 */
	public static boolean deleteFolder(File fileOrDirectory) {
		
		boolean checkFlag = false;
		if(fileOrDirectory.exists()) {
			
			if(fileOrDirectory.isDirectory()) {
				
				File[] files = fileOrDirectory.listFiles();
				if(files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteFolder(files[i]);
					}
				}
				
			} else {
				
				if(fileOrDirectory.delete()) {
					
					checkFlag = true;
					
				} else {
					
					Log.e(TAG, "deleteFolder :: Path --> " + fileOrDirectory.getAbsolutePath());
				}
			}
		}
		
		return checkFlag;
	}
	
	public static int getDeleteType() {
		
		return mDeleteType;
	}
	
	public static ArrayList<CopyItem> getDeleteList() {
		
		return mDeleteList;
	}
	
	public static ArrayList<PlaylistItem> getDeleteList_Playlist() {
		
		return mDeleteList_Playlist;
	}
	
	public static int getTotalDeleteCount() {
		
		return mTotalDeleteFile;
	}
	
	/**
	 * Finds the first free name by recursion: a count below 2 tries the plain name, and higher
	 * counts insert " (count)" before the last dot. With "song.mp3" and "song (2).mp3" present,
	 * count 1 returns "song (3).mp3"; folders skip the existence check and always get the plain
	 * name.
	 */
	public static File getTargetFile(boolean isDir, String folder, String file_e, int count) {
		
		File fileCheck;
		
		if((count < 2)||(isDir)) {
			
			fileCheck = new File(folder, file_e);
			
		} else {
			
			// A name with no dot gets the suffix at the end, so "notes" becomes "notes (2)", and a
			// name starting with a dot such as ".cfg" becomes " (2).cfg".
			if(file_e.lastIndexOf(".") >= 0) {
				
				String filename = file_e.substring(0, file_e.lastIndexOf("."));
				String foldername = file_e.substring(file_e.lastIndexOf("."), file_e.length());
				
				fileCheck = new File(folder, filename + " (" + count + ")" + foldername);
				
			} else {
				
				fileCheck = new File(folder, file_e + " (" + count + ")");
			}
		}
		
		if((fileCheck.exists())&&(!isDir)) {
			
			fileCheck = getTargetFile(isDir, folder, file_e, count+1);
		}
		
		return fileCheck;
	}
	
	public static String getFilePrivate(File file) {
		
		String strPrivate;
		if(file.canRead()) {
			strPrivate = PUBLIC;
		} else {
			strPrivate = PRIVATE;
		}
		
		return strPrivate;
	}
	
	public static String getFileLocation(String filePath) {
		
		String strLocation;
		// When no card was found ANDROID_EXTERNAL_PATH is "/", which every absolute path contains,
		// so that value is not treated as a card.
		if(!FileManager.ANDROID_EXTERNAL_PATH.equals("/") && filePath.contains(FileManager.ANDROID_EXTERNAL_PATH)) {
			strLocation = LOCATION_MOBILE_CARD;
		} else {
			strLocation = LOCATION_MOBILE;
		}
		
		return strLocation;
	}
	
	/**
	 * Folders get "1" and everything else, missing paths included, gets "2".
	 */
	public static String getSection(File file) {
		
		String strSection = "2";
		if(file.isDirectory())
			strSection = "1";
		
		return strSection;
	}
	
	/**
	 * Returns the name of the parent folder: "/x/y/z.jpg" gives "y", while "z.jpg" and "/z.jpg"
	 * both give "".
	 */
	public static String getBucket(String filePath) {
		
		String strFolder = "";
		if(filePath.lastIndexOf("/") >= 0) {
			
			String sParentPath = filePath.substring(0, filePath.lastIndexOf("/"));
			strFolder = filePath.substring(sParentPath.lastIndexOf("/") + 1, sParentPath.length());
		}
		
		return strFolder;
	}
	
	/**
	 * Returns null when no extension is found or MimeTypeMap has no match for it.
	 */
	public static String getMimeType(String url) {
		
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		
		return type;
	}
	
	/**
	 * Maps a file to a FILE_TYPE_* code as a string. The system FileNameMap is asked first; if it
	 * gives nothing, the extension table in getFileType(String) is used, and a name neither of
	 * them knows gives "4". For example, if the map does not know "report.docx", the fallback
	 * "document/msword" has subtype "msword" and yields "5".
	 */
	public static String getFileType(File file) {
		
		String strType = "4";
		if(file.isDirectory()) {
			
			// Judge is Folder or not
			strType = "0";
			
		} else {
			
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			String contentType = "";
			try {
				
				contentType = fileNameMap.getContentTypeFor(file.getName());
				
			} catch (Exception e) {
				Log.e(TAG, "getContentType :: FileName --> " + file.getName());
			}
			
			if((contentType == null)||(contentType.equals(""))) {
				
				contentType = getFileType(file.getName());
				
				if(contentType.equals("")) {
					
					return strType;
				}
			}
			
			String contentMimeType = "";
			String contentPrefix = "";
			// A type with no slash leaves prefix and subtype empty and ends as "4".
			if(contentType.lastIndexOf("/") >= 0) {
				
				contentPrefix = contentType.substring(0, contentType.lastIndexOf("/"));
				contentMimeType = contentType.substring(contentType.lastIndexOf("/") + 1, contentType.length());
			}
			
			if(contentPrefix.equals("image")) {
				
				strType = "1";
				
			} else if(contentPrefix.equals("audio") || contentType.equals("application/x-flac") || contentType.equals("application/ogg")) {
				
				strType = "2";
				
			} else if(contentPrefix.equals("video")) {
				
				strType = "3";
				
			} else if(contentPrefix.equals("text")) {
				
				strType = "4";
				
				if(contentMimeType.equals("plain")) {
					
					strType = "9";
				}
				
			} else {
				
				strType = "4";
				
				if((contentMimeType.equals("msword"))||(contentMimeType.equals("vnd.openxmlformats-officedocument.wordprocessingml.document"))) {
					
					// Judge is Word or not
					strType = "5";
					
				} else if((contentMimeType.equals("vnd.ms-excel"))||(contentMimeType.equals("vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
					
					// Judge is Excel or not
					strType = "6";
					
				} else if((contentMimeType.equals("vnd.ms-powerpoint"))||(contentMimeType.equals("vnd.openxmlformats-officedocument.presentationml.presentation"))) {
					
					// Judge is Powerpoint or not
					strType = "7";
					
				} else if(contentMimeType.equals("pdf")) {
					
					// Judge is PDF or not
					strType = "8";
				}
			}
		}
		
		return strType;
	}
	
	/**
	 * Same classification as the File overload, but from a name and an explicit folder flag, so
	 * the file need not exist.
	 */
	public static String getFileType(String name, boolean isFolder) {
		
		String strType = "4";
		if(isFolder) {
			
			// Judge is Folder or not
			strType = "0";
			
		} else {
			
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			String contentType = "";
			try {
				
				contentType = fileNameMap.getContentTypeFor(name);
				
			} catch (Exception e) {
				Log.e(TAG, "getContentType :: FileName --> " + name);
			}
			
			if((contentType == null)||(contentType.equals(""))) {
				
				contentType = getFileType(name);
				
				if(contentType.equals("")) {
					
					return strType;
				}
			}
			
			String contentMimeType = "";
			String contentPrefix = "";
			if(contentType.lastIndexOf("/") >= 0) {
				
				contentPrefix = contentType.substring(0, contentType.lastIndexOf("/"));
				contentMimeType = contentType.substring(contentType.lastIndexOf("/") + 1, contentType.length());
			}
			
			if(contentPrefix.equals("image")) {
				
				strType = "1";
				
			} else if(contentPrefix.equals("audio") || contentType.equals("application/x-flac") || contentType.equals("application/ogg")) {
				
				strType = "2";
				
			} else if(contentPrefix.equals("video")) {
				
				strType = "3";
				
			} else if(contentPrefix.equals("text")) {
				
				strType = "4";
				
				if(contentMimeType.equals("plain")) {
					
					strType = "9";
				}
				
			} else {
				
				strType = "4";
				
				if((contentMimeType.equals("msword"))||(contentMimeType.equals("vnd.openxmlformats-officedocument.wordprocessingml.document"))) {
					
					// Judge is Word or not
					strType = "5";
					
				} else if((contentMimeType.equals("vnd.ms-excel"))||(contentMimeType.equals("vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
					
					// Judge is Excel or not
					strType = "6";
					
				} else if((contentMimeType.equals("vnd.ms-powerpoint"))||(contentMimeType.equals("vnd.openxmlformats-officedocument.presentationml.presentation"))) {
					
					// Judge is Powerpoint or not
					strType = "7";
					
				} else if(contentMimeType.equals("pdf")) {
					
					// Judge is PDF or not
					strType = "8";
				}
			}
		}
		
		return strType;
	}
	
	/**
	 * The default is kept only when the lookup throws; otherwise the map's answer is returned as
	 * it is.
	 */
	public static String getMimeType(File file) {
		
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String contentType = "application/binary";
		
		try {
			
			contentType = fileNameMap.getContentTypeFor(file.getName());
			
		} catch (Exception e) {
			Log.e(TAG, "getContentType :: FileName --> " + file.getName());
		}
		
		return contentType;
	}
	
	/**
	 * Builds a type from the lower-cased extension, so "Photo.JPG" gives "image/jpg", and returns
	 * "" when there is no dot or the extension is not listed.
	 */
	public static String getFileType(String fileName) {
		
		String fileType = "";
		
		if(fileName.lastIndexOf(".") >= 0) {
			String fName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase(Locale.US);
			
			if ((fName.equals("jpg")) ||
				(fName.equals("jpeg")) ||
				(fName.equals("tif")) ||
				(fName.equals("tiff")) ||
				(fName.equals("png")) ||
				(fName.equals("bmp")) ||
				(fName.equals("gif")) ||
				(fName.equals("pcx"))) {
				
				fileType = "image/" + fName;
				
			} else if ((fName.equals("mp3")) ||
					   (fName.equals("wav")) ||
					   (fName.equals("m4a")) ||
					   (fName.equals("flac")) ||
					   (fName.equals("wma")) ||
					   (fName.equals("mpga")) ||
					   (fName.equals("ape")) ||
					   (fName.equals("wave")) ||
					   (fName.equals("aac")) ||
					   (fName.equals("ogg")) ||
					   (fName.equals("oga")) ||
					   (fName.equals("aif")) ||
					   (fName.equals("ief")) ||
					   (fName.equals("ac3"))) {
				
				fileType = "audio/" + fName;
				
			} else if ((fName.equals("avi")) ||
					   (fName.equals("mp4")) ||
					   (fName.equals("mpg")) ||
					   (fName.equals("mpeg")) ||
					   (fName.equals("m4v")) ||
					   (fName.equals("mp4v")) ||
					   (fName.equals("divx")) ||
					   (fName.equals("xvid")) ||
					   (fName.equals("mkv")) ||
					   (fName.equals("3gp")) ||
					   (fName.equals("3g2")) ||
					   (fName.equals("mov")) ||
					   (fName.equals("wmv")) ||
					   (fName.equals("skm")) ||
					   (fName.equals("asf")) ||
					   (fName.equals("flv")) ||
					   (fName.equals("ogv")) ||
					   (fName.equals("webm")) ||
					   (fName.equals("dv")) ||
					   (fName.equals("mxf")) ||
					   (fName.equals("nsc")) ||
					   (fName.equals("nsv")) ||
					   (fName.equals("nut")) ||
					   (fName.equals("ogm")) ||
					   (fName.equals("rm")) ||
					   (fName.equals("rmvb")) ||
					   (fName.equals("rv")) ||
					   (fName.equals("ts")) ||
					   (fName.equals("ty")) ||
					   (fName.equals("vid"))) {
				
				fileType = "video/" + fName;
				
			} else if (fName.equals("pdf")) {
					
				fileType = "document/pdf";
			} else if ((fName.equals("ppt")) || (fName.equals("pptx"))) {
						
				fileType = "document/vnd.ms-powerpoint";
			} else if ((fName.equals("xls")) || (fName.equals("xlsx"))) {
							
				fileType = "document/vnd.ms-excel";
			} else if ((fName.equals("doc")) || (fName.equals("docx"))) {
								
				fileType = "document/msword";
			}
		}
		
		return fileType;
	}
	
	/**
	 * Only .avi and .mov, in any letter case, give false; names without an extension give true.
	 */
	public static boolean isCanPlay(String fileName) {
		
		boolean isPlay = true;
		
		if(fileName.lastIndexOf(".") >= 0) {
			String fName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase(Locale.US);
			
			if((fName.equals("avi"))||(fName.equals("mov"))) {
				isPlay = false;
			}
		}
		
		return isPlay;
	}
	
	/**
	 * digitGroups is the whole part of the base-1024 logarithm: 5,000,000 gives 2.22, so 2, and
	 * 5,000,000 / 1,048,576 = 4.77 truncates to 4; zero or negative values give 0.
	 */
	public static int FileSizeFormatNum(long value) {
		
		int iSize = 0;
		
		if(value <= 0) {
			
			iSize = 0;
			
		} else {
			
			final int UNIT = 1024;
			
			int digitGroups = (int) (Math.log10(value)/Math.log10(UNIT));
			
			String sSize = new DecimalFormat("#,##0.#").format(value/Math.pow(UNIT, digitGroups));
			
			try {
				
				// The scaled value is truncated to a whole number: 2048 gives 2, 1536 gives 1 and
				// 1023 gives 1023.
				iSize = (int) (value/Math.pow(UNIT, digitGroups));
				
			} catch (NumberFormatException e) {
				
			}
		}
		
		return iSize;
	}
	
	/**
	 * Same scaling, rounded to at most one decimal with grouping: 1536 gives "1.5" and 5,000,000
	 * gives "4.8"; separators follow the device's default locale.
	 */
	public static String FileSizeFormatNumStr(long value) {
		
		String sSize = "";
		
		if(value <= 0) {
			
			sSize = "0";
			
		} else {
			
			final int UNIT = 1024;
			
			int digitGroups = (int) (Math.log10(value)/Math.log10(UNIT));
			
			sSize = new DecimalFormat("#,##0.#").format(value/Math.pow(UNIT, digitGroups));
		}
		
		return sSize;
	}
	
	/**
	 * Uses the same digitGroups as an index into B, KB, MB, GB and TB, so 1536 gives "KB", which
	 * pairs with FileSizeFormatNumStr to make "1.5 KB".
	 */
	public static String FileSizeFormatUnit(long value) {
		
		String sSize = "";
		
		if(value <= 0) {
			
			sSize = "B";
			
		} else {
			
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			final int UNIT = 1024;
			
			int digitGroups = (int) (Math.log10(value)/Math.log10(UNIT));
			
			sSize = units[digitGroups];
		}
		
		return sSize;
	}
}
