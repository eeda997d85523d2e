/*
 * Builds XML requests for a remote device's HTTP API, posts them, and hands the parsed replies to
 * NimbusXmlParser. Each public operation loads a template from the app's assets with getAsset and
 * replaces its #...# placeholders with the API version, an operation name and arguments escaped by
 * escapeXml. It then sends the text through one of the private httpClientRequest helpers, which
 * return a DOM Document or null (or a Bitmap, stream or saved path for thumbnails). Every helper
 * reads mNimbusIP and mNimbusAdminToken at call time, so both should be set before requests that
 * need them. List methods either fetch one page or loop in batches of 100, and several methods
 * also store their result in the public static fields declared here.
 */
package com.valtalix.scotti.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.construct.AllFileItem;
import com.valtalix.scotti.construct.AllUserState;
import com.valtalix.scotti.construct.ArtistItem;
import com.valtalix.scotti.construct.ContactFile;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.construct.GenreItem;
import com.valtalix.scotti.construct.HomeAlbum;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.util.ErrorMSGUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * All members are static and no instance is ever needed; the state shared between calls is the set
 * of public static fields below, which the request methods read and, in several cases, overwrite.
 */
public class NimbusAPI {

	// Tag
	private static final String TAG = NimbusAPI.class.getSimpleName();

	// Resolves every external entity to empty content
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		// Each HTTP helper installs this resolver on its DocumentBuilder before parsing, so a
		// DOCTYPE in a reply that names an external DTD or entity is read as an empty string
		// instead of opening whatever its systemId points to.
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	// Nimbus Default Value
	public static String mNimbusMACAddress 			= "00:00:00:00:00:00";
	public static boolean mNimbusConnectFlag 		= false;	
	/**
	 * Fallback host: getNimbusUrl copies it into mNimbusIP whenever mNimbusIP holds 0.0.0.0.
	 */
	public static String mNimbusDefaultIP 			= "192.168.11.1";
	/**
	 * Host part of every request URL. getNimbusUrl and getNimbusApiUrl return an empty string when
	 * it is null or empty, and getNimbusUrl may overwrite it with mNimbusDefaultIP.
	 */
	public static String mNimbusIP 					= "192.168.11.1";
	public static String mNimbusSSID 				= "";
	/**
	 * Sent as the Token header by every HTTP helper, read fresh on each call. setAdminLogin only
	 * returns the token parsed from its reply; nothing in this class assigns this field, so the
	 * caller must store the token here for later requests to carry it.
	 */
	public static String mNimbusAdminToken 			= "";
	public static boolean mNimbusAdminLoginFlag 	= false;
	/**
	 * Kept private and reached only through setMSCMode and isMSCMode; none of the request methods
	 * in this class read it.
	 */
	private static boolean mNimbusIsMSCMode			= false;
	
	public static void setMSCMode(boolean isMSCMode){
		mNimbusIsMSCMode = isMSCMode;
	}
	
	public static boolean isMSCMode(){
		return mNimbusIsMSCMode;
	}
	
	// Photo Info
	public static boolean mPhotoSessionFlag 		= false;
	/**
	 * Starts out equal to NIMBUS_UPLOAD_PATH.
	 */
	public static String mPhotoSessionPath 			= "/storage/upload";
	public static String mNimbusLoginPW				= "";
	public static String mDeviceName 				= "";
	public static String mBatteryLevel 				= "";
	public static String mCurrentVersion 			= "";
	public static String mNewVersion 				= "";
	public static int mAppfw 						= 304;
	public static boolean isShowNewFW				= true;
	/**
	 * isUpgrade, isFormat, isUseService and isResetNimbus are each cleared to false just before
	 * their request and then set from the parser's result, so after a failed request they read
	 * false rather than keeping an earlier true.
	 */
	public static boolean isUpgrade 				= false;
	public static boolean isFormat 					= false;
	public static boolean sdcardExist 				= false;
	public static boolean isUseService 				= false;
	public static boolean isResetNimbus 			= false;
	public static boolean isShowSharingFeedback 	= true;
	public static boolean isSharingFeedback 		= false;
	
	// Service Info
	public static long mlStorageFreeSize			= 0;
	public static long mlStorageTotalSize			= 0;
	
	public static long mlSDCardFreeSize				= 0;
	public static long mlSDCardTotalSize			= 0;	
	
	public static String mInternetAP				= "";
	public static String mMSCMode					= "";
	public static String mDNLA						= "";
	public static String mFTP						= "";
	public static String mBonjour					= "";

	public static String mSSID						= "";
	public static String mSSIDSecurity				= "";
	public static String mpassword 					= "";
	public static String mhint 						= "";
	public static String mhintanswer 				= "";
	public static String merrmsg 					= "";
	
	public static String current_SSID 				= "";
	public static String current_Snr 				= "";
	public static String current_Security 			= "";
	public static String current_Status 			= "";
	/**
	 * isConnect is written by both setConnectAp and setDisconnectAp, isReconnect by
	 * setReconnectAp; each method resets its flag to false before sending.
	 */
	public static boolean isConnect 				= false;
	public static boolean isReconnect 				= false;
	public static int playVideoCount 				= 0;
	
	/**
	 * Checked only by getSearchList: when false, that method returns an empty list without sending
	 * anything.
	 */
	public static boolean isRunAPI 					= true;

	// Nimbus API Setting
	public static final int NIMBUS_API_PORT 		= 10101;
	public static final String NIMBUS_API_ENDPOINT_URL = "NimbusAPI";
	/**
	 * Substituted for #NIMBUS_API_VERSION# in every template before it is sent.
	 */
	public static final String NIMBUS_API_VERSION 	= "1.0";

	// Nimbus API Method
	public static final String RESET_NIMBUS			= "resetNimbus";
	public static final String GET_DIR 				= "getDir";
	public static final String GET_INFO 			= "getInfo";
	public static final String COPY_FILE 			= "copy";
	public static final String DELETE_FILE 			= "delete";
	public static final String GET_THUMBNAIL 		= "getThumbnail";
	public static final String CREATE_FOLDER 		= "mkdir";
	public static final String GET_MEDIA_LIST 		= "getMediaList";
	public static final String GET_CATEGORY_LIST 	= "getCategoryList";
	public static final String GET_CATEGORY_THUMBNAIL_LIST 	= "getCategoryThumbnailList";
	public static final String OPEN_SESSION 		= "openSession";
	public static final String CLOSE_SESSION 		= "closeSession";
	public static final String IS_SESSION_OPENED 	= "isSessionOpened";
	public static final String ADMIN_LOGIN 			= "AdminLogin";
	public static final String ADMIN_LOGOUT 		= "AdminLogout";
	public static final String CHANGE_DEVICE_NAME	= "changeDeviceName";
	public static final String CHANGE_ADMIN_PASSWORD= "updateAdminInfo";
	public static final String GET_DEVICE_NAME	 	= "getDeviceName";
	public static final String SET_SSID 			= "setSSID";
	public static final String GET_SSID 			= "getSSID";
	public static final String UPGRADE_INFORMATION 	= "getFirmwareInfo";
	public static final String DO_FIRMWARE_UPGRADE 	= "upgradeFirmware";
	public static final String FORMAT_NIMBUS 		= "formatNimbus";
	public static final String GET_ADMIN_INFO 		= "getAdminInfo";
	public static final String WAIT_NOTIFY	 		= "waitNotify";
	public static final String SET_USE_SERVICE	 	= "setUseServices";
	public static final String GET_USE_SERVICE	 	= "getUseServices";
	public static final String SET_TO_CONNECT_AP 	= "connectAP";
	public static final String GET_AP_DEVICES_LIST 	= "getAPList";
	public static final String GET_CONNECTED_AP_INFO = "getConnectedAPInfo";
	public static final String SET_TO_RECONNECT_AP	= "reConnectAP";
	public static final String GET_SEARCH_LIST_REQ 		= "find";
	public static final String GET_SEARCH_MEDIA_LIST 	= "searchMediaList";
	public static final String DISCONNECT_NIMBUS 		= "disconnectNimbus";
	public static final String CONNECTED_DEVISES 		= "getConnectedDevices";
	public static final String BATTERY_LEVEL 			= "getBatteryLevel";
	public static final String SET_NIMBUS_TIME 			= "setNimbusTime";
	public static final String GET_NIMBUS_INFO 			= "getNimbusInfo";
	

	// Media Types
	public static final String MEDIA_TYPE_IMAGES 	= "images";
	public static final String MEDIA_TYPE_MUSIC 	= "music";
	public static final String MEDIA_TYPE_VIDEO 	= "video";

	// Category
	public static final String CATEGORY_ALBUM 		= "album";
	public static final String CATEGORY_ALBUM_ID 	= "album_id";
	public static final String CATEGORY_ARTIST 		= "Artist";
	public static final String CATEGORY_GENRE 		= "Genre";
	public static final String CATEGORY_PATH 		= "path";
	public static final String CATEGORY_TITLE 		= "title";

	// Sort by
	public static final String SORT_BY_ASC 			= "asc";
	public static final String SORT_BY_DESC 		= "desc";
	
	// Nimbus Path
	public static final String NIMBUS_HOME_PATH 		= "/";
	public static final String NIMBUS_ROOT_PATH 		= "/storage";
	public static final String NIMBUS_PRIVATE_PATH 		= NIMBUS_ROOT_PATH + "/private";
	public static final String NIMBUS_UPLOAD_PATH 		= NIMBUS_ROOT_PATH + "/upload";
	public static final String NIMBUS_PERSONAL_PATH 	= NIMBUS_ROOT_PATH + "/Personal";
	public static final String NIMBUS_RECEIVED_PATH 	= NIMBUS_ROOT_PATH + "/Media Drive Upload";
	public static final String NIMBUS_CARD_RECEIVED_PATH= "/sdcard" + "/Media Drive Card Upload";
	public static final String NIMBUS_CARD_ROOT_PATH 	= "/sdcard";
	public static final String NIMBUS_CONATCT_PATH 		= NIMBUS_ROOT_PATH + "/Contacts";
	
	// Asset Path
	public static final String ASSET_SIMPLE_REQ 				= "simple_req.xml";
	public static final String ASSET_SET_TIME_REQ 				= "set_time_req.xml";
	public static final String ASSET_SET_PATH_REQ 				= "set_path_req.xml";
	public static final String ASSET_SIMPLE_SET_PATH_REQ 		= "simple_set_path_req.xml";
	public static final String ASSET_COPY_FILE_REQ 				= "copy_file_req.xml";
	public static final String ASSET_DELETE_FILE_REQ 			= "delete_file_req.xml";
	public static final String ASSET_GET_INFO_REQ 				= "get_info_req.xml";
	public static final String ASSET_GET_MEDIA_LIST_COUNT_REQ	= "get_media_list_count_req.xml";
	public static final String ASSET_GET_MEDIA_LIST_REQ 		= "get_media_list_req.xml";
	public static final String ASSET_GET_CATE_LIST_REQ 			= "get_cate_list_req.xml";
	public static final String ASSET_GET_CATE_COLUMN_LIST_REQ 	= "get_cate_column_list_req.xml";
	public static final String ASSET_GET_CATE_FILTER_LIST_REQ 	= "get_cate_filter_list_req.xml";
	public static final String ASSET_GET_MEDIA_FILTER_LIST_REQ 	= "get_media_filter_list_req.xml";
	public static final String ASSET_GET_MEDIA_2_FILTER_LIST_REQ= "get_media_2_filter_list_req.xml";
	public static final String ASSET_GET_MEDIA_3_FILTER_LIST_REQ = "get_media_3_filter_list_req.xml";
	public static final String ASSET_ADMIN_LOGIN_REQ 			= "admin_login_req.xml";
	public static final String ASSET_ADMIN_LOGOUT_REQ 			= "admin_logout_req.xml";
	public static final String ASSET_CHANGE_ADMIN_PASSWORD 		= "change_admin_password.xml";
	public static final String ASSET_CHANGE_DEVICE_NAME 		= "change_device_name.xml";
	public static final String ASSET_GET_DEVICE_NAME 			= "get_device_name.xml";
	public static final String ASSET_GET_BATTERY_LEVEL 			= "get_battery_level.xml";
	public static final String ASSET_SET_SSID 					= "set_ssid.xml";
	public static final String ASSET_SET_SSID_NONE 				= "set_ssidnone.xml";
	public static final String ASSET_GET_SSID 					= "get_ssid.xml";
	public static final String ASSET_GET_UPGRADE_INFORMATION	= "get_upgrade_information.xml";
	public static final String ASSET_DO_FIRMWARE_UPGRADE 		= "do_firmware_upgrade.xml";
	public static final String ASSET_FORMAT_NIMBUS 				= "format_nimbus.xml";
	public static final String ASSET_GET_ADMIN_INFO 			= "get_admin_info.xml";
	public static final String ASSET_SET_USE_SERVICE 			= "set_use_service.xml";
	public static final String ASSET_SET_INTERNET_SERVICE 		= "set_internet_service.xml";
	public static final String ASSET_GET_USE_SERVICE 			= "get_use_service.xml";
	public static final String ASSET_SET_TO_CONNECT_AP 			= "set_to_connect_ap.xml";
	public static final String ASSET_GET_AP_DEVICES_LIST 		= "get_ap_devices_list.xml";
	public static final String ASSET_GET_CURRENT_AP_INFO 		= "get_current_connected_ap_info.xml";
	public static final String ASSET_SET_TO_RECONNECT_AP		= "set_to_reconnect_ap.xml";
	public static final String ASSET_GET_SEARCH_LIST_REQ		= "get_search_list_req.xml";
	public static final String ASSET_DISCONNECT_NIMBUS 			= "disconnect_nimbus.xml";
	public static final String ASSET_GET_CONNECTED_DEVICES_LIST	= "get_connected_devices_list.xml";
	public static final String ASSET_RESET_NIMBUS 				= "reset_nimbus.xml";
	
    /**
     * Turns a dotted version string into major*100 + minor: 3.4 gives 300 + 4 = 304, and 1.12
     * gives 100 + 12 = 112. The string must be non-null and contain a dot, because the first
     * substring call runs outside any try block.
     */
    public static int getIntVersion(String strVersion) {
    	String tmp = strVersion.substring(0, strVersion.indexOf("."));
    	String s;
    	
		int v = 0;		
		try {
			// If the major part does not parse, v stays 0, so x.7 returns 7 from the minor alone.
			v = Integer.valueOf(tmp)*100;
		} catch (Exception e) {
			v = v + 0;
		}		

		// Everything after the first dot is the minor part, so a third component makes its parse
		// fail and adds 0: 1.5.2 returns 100 because 5.2 is not an integer.
		s = strVersion.substring(strVersion.indexOf(".") + 1,		
				strVersion.length());
		
		try {
			v = v + Integer.valueOf(s);
		} catch (Exception e) {
			v = v + 0;
		}

		return v;
	}
    
	public static String getNimbusUrl() {
		String nimbusAPIURL = "";
		if (mNimbusIP == null || mNimbusIP.equals("")){
			return nimbusAPIURL;
		}
		if(mNimbusIP.equals("0.0.0.0")){
			mNimbusIP = mNimbusDefaultIP;
		}			
		nimbusAPIURL = "http://" + mNimbusIP;
		return nimbusAPIURL;
	}

	/**
	 * The empty check runs before calling getNimbusUrl, so an unset IP gives an empty URL instead
	 * of the bare relative path /NimbusAPI.
	 */
	public static String getNimbusApiUrl() {
		String nimbusAPIURL = "";
		if (mNimbusIP == null || mNimbusIP.equals("")){
			return nimbusAPIURL;
		}
		nimbusAPIURL = getNimbusUrl() + "/" + NIMBUS_API_ENDPOINT_URL;
		return nimbusAPIURL;
	}

	/**
	 * Reads an asset as UTF-8 text, sizing the byte array from available() and filling it with one
	 * read call. Any exception, such as a missing asset, is printed and produces an empty string,
	 * and callers then fill and send that empty string without checking it.
	 */
	public static String getAsset(Context context, String assetFileName) {
		String s = "";
		try {
			AssetManager assets = context.getAssets();
			InputStream is = assets.open(assetFileName);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			s = new String(bytes, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * TextUtils.htmlEncode replaces <, >, &, ' and " with entity references, so A&B becomes
	 * A&amp;B and argument text is inserted as character data. Every caller-supplied string passes
	 * through here; booleans and numbers are inserted without escaping.
	 */
	private static String escapeXml(String value) {
		return TextUtils.htmlEncode(value);
	}

	/**
	 * Sends the phone clock as whole seconds since the epoch: a getTime() of 12,345,678 ms becomes
	 * 12345 after the integer division. Returns the parser's verdict, or false when no document
	 * came back.
	 */
	public static boolean setTimeToNimbus(Context context){
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_SET_TIME_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_NIMBUS_TIME);
		requestXml = requestXml.replace("#TIME#", String.valueOf(new Date().getTime() / 1000));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			successFlag = NimbusXmlParser.setTimeToNimbus(document);
		}
		return successFlag;
	}
	
	/**
	 * Uses the general helper with 20-second timeouts, so a connection error may show the failure
	 * toast if context is an Activity. The result is whatever getNimbusInfoXML returns, or false
	 * without a document.
	 */
	public static boolean getNimbusInfo(Context context){
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_SIMPLE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_NIMBUS_INFO);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			successFlag = NimbusXmlParser.getNimbusInfoXML(document);
		}
		return successFlag;
	}
	
	/**
	 * Same request as getNimbusInfo with 2-second connect and read timeouts. context only loads
	 * the template; the helper receives null, so a failure never shows the toast.
	 */
	public static boolean getNimbusInfoFast(Context context){
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_SIMPLE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_NIMBUS_INFO);
		Document document = httpClientRequest_SetTimeout(null, requestXml, 2000);
		if (document != null) {
			successFlag = NimbusXmlParser.getNimbusInfoXML(document);
		}
		return successFlag;
	}

	/**
	 * Returns null without any request when currentPath is empty; otherwise the reply is decoded
	 * into a Bitmap, which is also null on a non-200 status or any error. currentPath must not be
	 * null, since equals is called on it first.
	 */
	public static Bitmap getThumbnail(Context context, String currentPath, int size) {
		Bitmap bitmap = null; 	
		if (!currentPath.equals("")) {
			String requestXml = getAsset(context, ASSET_SIMPLE_SET_PATH_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
					.replace("#OPERATION#", GET_THUMBNAIL)
					.replace("#PATH#", escapeXml(currentPath));			
			bitmap = httpClientRequest_getThumbnail(context, requestXml);
		}
		return bitmap;
	}
	
	/**
	 * Returns the thumbnail bytes as a stream held in memory, readable after the HTTP client has
	 * shut down; the caller owns the stream and should close it. null for an empty path, a non-200
	 * status or an error.
	 */
	public static InputStream getThumbnailIS(Context context, String currentPath) {
		InputStream is = null; 	
		if (!currentPath.equals("")) {
			String requestXml = getAsset(context, ASSET_SIMPLE_SET_PATH_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
					.replace("#OPERATION#", GET_THUMBNAIL)
					.replace("#PATH#", escapeXml(currentPath));			
			is = httpClientRequest_getThumbnailIS(context, requestXml);
		}
		return is;
	}

	/**
	 * Downloads the thumbnail to local storage through FileManager, passing MD5 along, and returns
	 * the saved path, or an empty string when the path is empty or the download fails.
	 */
	public static String getThumbnail(Context context, String currentPath, String MD5) {
		String savePath = ""; 
		
		if (!currentPath.equals("")) {
			String requestXml = getAsset(context, ASSET_SIMPLE_SET_PATH_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
					.replace("#OPERATION#", GET_THUMBNAIL)
					.replace("#PATH#", escapeXml(currentPath));
			savePath = httpClientRequest_getThumbnail(context, requestXml, MD5);
		}
		return savePath;
	}
			
	/**
	 * Copies sourcePath to targetPath on the device; isDir is caller-supplied text placed in
	 * #IS_DIR#. A timeout of 0 means HttpClient waits without limit for both connect and read, so
	 * this call blocks until the device answers or the connection breaks.
	 */
	public static boolean copyFile(Context context, String isDir, String sourcePath, String targetPath) {
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_COPY_FILE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", COPY_FILE)
				.replace("#IS_DIR#", escapeXml(isDir))
				.replace("#SOURCE#", escapeXml(sourcePath))
				.replace("#TARGET#", escapeXml(targetPath));		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 0);		
		if (document != null) {
			successFlag = NimbusXmlParser.getCopyXML(document);
		}
		return successFlag;
	}

	/**
	 * force is caller-supplied text placed in #FORCE#. Returns false on a failed request as well
	 * as when the parser rejects the reply.
	 */
	public static boolean deleteFile(Context context, String force, String path) {
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_DELETE_FILE_REQ)
					.replace("#NIMBUS_API_VERSION#",NIMBUS_API_VERSION)
					.replace("#OPERATION#", DELETE_FILE)
					.replace("#FORCE#", escapeXml(force))
					.replace("#PATH#",escapeXml(path));
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			successFlag = NimbusXmlParser.getDeleteXML(document);
		}
		return successFlag;
	}

	/**
	 * Sends getInfo for one path and returns only the parser's boolean, false when no document
	 * came back.
	 */
	public static boolean getFileInfo(Context context, String currentPath) {
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_GET_INFO_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_INFO)
				.replace("#PATH#", escapeXml(currentPath));
		Document document = httpClientRequest(context, requestXml);	
		if (document != null) {
			successFlag = NimbusXmlParser.getFileInfo(document);
		}
		return successFlag;
	}
	
	/**
	 * Same getInfo request as getFileInfo, returning the size the parser reads from the reply; a
	 * failed request returns 0, which cannot be told apart from an empty file.
	 */
	public static long getFileSize(Context context, String currentPath) {
		long lSize = 0;
		String requestXml = getAsset(context, ASSET_GET_INFO_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_INFO)
				.replace("#PATH#", escapeXml(currentPath));
		Document document = httpClientRequest(context, requestXml);	
		if (document != null) {
			lSize = NimbusXmlParser.getFileSize(document);
		}
		return lSize;
	}
	
	/**
	 * Reuses the getNimbusInfo operation; the parser picks the SD card or the internal storage
	 * figure according to bIsSDcard. Returns 0 when the request fails.
	 */
	public static long getFreeSpace(Context context, boolean bIsSDcard) {
		long lSize = 0;
		String requestXml = getAsset(context, ASSET_SIMPLE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_NIMBUS_INFO);
		Document document = httpClientRequest(context, requestXml);	
		if (document != null) {
			lSize = NimbusXmlParser.getFreeSpace(document,bIsSDcard);
		}		
		return lSize;
	}
	
	/**
	 * Fetches a whole directory by paging: requests start at 1, 101, 201 and so on, 100 entries
	 * each, with 60-second timeouts. A folder of 250 entries takes three requests returning 100,
	 * 100 and 50. A failed request yields an empty batch, which also ends the loop, so the result
	 * can be partial with no error reported.
	 */
	public static ArrayList<AllFileItem> getFileList(Context context, String currentPath) {
		ArrayList<AllFileItem> list = new ArrayList<AllFileItem>();
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {		
			ArrayList<AllFileItem> nowList = new ArrayList<AllFileItem>();
			// The template is reloaded and refilled on every pass because the filled string no
			// longer contains the placeholders needed for the next start value.
			String requestXml = getAsset(context, ASSET_SET_PATH_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
					.replace("#OPERATION#", GET_DIR)
					.replace("#PATH#", escapeXml(currentPath));
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
			Log.i(TAG, "getFileList-->Index : "+ startNo + " - " + FileManager.dateFormat.format(new Date()));
			Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
			if (document != null) {
				nowList = NimbusXmlParser.getDirXML(document, currentPath);				
			}
			list.addAll(nowList);
			// Only a batch shorter than count ends the loop, so a folder of exactly 200 entries
			// costs a third request that comes back empty.
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}
		}
		return list;
	}
	
	public static ArrayList<FileItem> getFilesPageList(Context context, String currentPath, int page) {
		ArrayList<FileItem> nowList = new ArrayList<FileItem>();
		int count	= 100;
		// page is zero-based: start = page*100 + 1 gives 1 for page 0 and 201 for page 2. An empty
		// list means either the end of the folder or a failed request.
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
		
		String requestXml = getAsset(context, ASSET_SET_PATH_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_DIR)
				.replace("#PATH#", escapeXml(currentPath));
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			nowList = NimbusXmlParser.getDirPageXML(document, currentPath);				
		}		
		return nowList;
	}
	
	/**
	 * Same page arithmetic and getDir request as getFilesPageList; only the parser differs,
	 * producing ContactFile entries through getDirContactPageXML.
	 */
	public static ArrayList<ContactFile> getContactFilesPageList(Context context, String currentPath, int page) {
		ArrayList<ContactFile> nowList = new ArrayList<ContactFile>();
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
		
		String requestXml = getAsset(context, ASSET_SET_PATH_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_DIR)
				.replace("#PATH#", escapeXml(currentPath));
		
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			nowList = NimbusXmlParser.getDirContactPageXML(document, currentPath);				
		}		
		return nowList;
	}
		
	/**
	 * Lists currentPath with start and count both 0 instead of paging, then gives the reply and
	 * searchKey to getSearchXML, which builds the returned list. Returns an empty list without any
	 * request when isRunAPI is false.
	 */
	public static ArrayList<AllFileItem> getSearchList(Context context, String currentPath, String searchKey) {
		Log.i("getSearchNimbusList", "currentPath : "+currentPath + "\n" +
				"searchKey : "+searchKey);
		ArrayList<AllFileItem> list = new ArrayList<AllFileItem>();
		if(NimbusAPI.isRunAPI){
			String requestXml = getAsset(context, ASSET_SET_PATH_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
					.replace("#OPERATION#", GET_DIR)
					.replace("#PATH#", escapeXml(currentPath))
					.replace("#START#", "0")
					.replace("#COUNT#", "0");		
			Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);	
			if (document != null) {
				list = NimbusXmlParser.getSearchXML(context, document, currentPath, searchKey);
			}
		}
		return list;
	}
							
	/**
	 * Same batch loop as getFileList, but each batch is parsed with getFolderListXML into CopyItem
	 * entries. The stop test uses the size of the parsed list, not the number of entries the
	 * device sent.
	 */
	public static ArrayList<CopyItem> getFolderList(Context context, String currentPath) {
		ArrayList<CopyItem> list = new ArrayList<CopyItem>();
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {		
			ArrayList<CopyItem> nowList = new ArrayList<CopyItem>();
			String requestXml = getAsset(context, ASSET_SET_PATH_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
					.replace("#OPERATION#", GET_DIR)
					.replace("#PATH#", escapeXml(currentPath));
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
			Log.i(TAG, "getFileList-->Index : "+ startNo + " - " + FileManager.dateFormat.format(new Date()));
			Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
			if (document != null) {
				nowList = NimbusXmlParser.getFolderListXML(document, currentPath);				
			}
			list.addAll(nowList);
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}
		}
		return list;
	}

	/**
	 * Requests the listing with start and count 0 and returns the count worked out by
	 * getFolderCountXML, or 0 when the request fails.
	 */
	public static int getFolderCount(Context context, String currentPath) {
		int count = 0;
		String requestXml = getAsset(context, ASSET_SET_PATH_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_DIR)
				.replace("#PATH#", escapeXml(currentPath))
				.replace("#START#", "0")
				.replace("#COUNT#", "0");
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			count = NimbusXmlParser.getFolderCountXML(context, document, currentPath);
		}		
		return count;
	}

	/**
	 * Sends mkdir for currentPath and returns the parser's verdict, false when no document came
	 * back.
	 */
	public static boolean createFolder(Context context, String currentPath) {
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_SIMPLE_SET_PATH_REQ)			
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", CREATE_FOLDER)
				.replace("#PATH#", escapeXml(currentPath));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			successFlag = NimbusXmlParser.getCreateFolderXML(document);
		}		
		return successFlag;
	}

	/**
	 * Lists all image albums in one request (start and count 0), with album in both the category
	 * and the sort placeholder, and parses them into AddToItem entries.
	 */
	public static ArrayList<AddToItem> getAddToAlbumList(Context context) {
		ArrayList<AddToItem> list = new ArrayList<AddToItem>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM)
				.replace("#SORT#", CATEGORY_ALBUM);
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			list = NimbusXmlParser.getAddToAlbumXML(context, document);
		}
		return list;		
	}
	
	/**
	 * Asks for just the first image (start 1, count 1) of the album named albumName and returns
	 * the path the parser reads from it, or an empty string. It uses the context-free helper, so a
	 * connection error shows no toast.
	 */
	public static String getAlbumPath(Context context, String albumName) {
		String strPath = ""; 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "1")
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM)
				.replace("#CATEGORY_NAME#", escapeXml(albumName));
		Document document = httpClientRequest(requestXml);		
		if (document != null) {			
			strPath = NimbusXmlParser.getAlbumPathXML(document);
		}
		return strPath;		
	}

	/**
	 * Requests every image album grouped by album_id, with the album name and its path as the two
	 * columns, sorted ascending by album name.
	 */
	public static ArrayList<GalleryAlbum> getPhotoAlbumList(Context context) {
		ArrayList<GalleryAlbum> list = new ArrayList<GalleryAlbum>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_COLUMN_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM_ID)
				.replace("#COLUMN1#", CATEGORY_ALBUM)
				.replace("#COLUMN2#", CATEGORY_PATH)
				.replace("#ASC#", SORT_BY_ASC)
				.replace("#SORTBY#", CATEGORY_ALBUM);
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			list = NimbusXmlParser.getPhotoAlbumXML(context, document);
		}
		return list;		
	}
	
	public static ArrayList<GalleryAlbum> getPhotoAlbumPageList(Context context, int page) {
		ArrayList<GalleryAlbum> list = new ArrayList<GalleryAlbum>();
		// Albums come 15 per page, not 100: page 0 starts at 1 and page 3 at 3*15 + 1 = 46.
		int count	= 15;
		int start	= page * count + 1;
		
		String requestXml = getAsset(context, ASSET_GET_CATE_COLUMN_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		requestXml = requestXml.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM_ID)
				.replace("#COLUMN1#", CATEGORY_ALBUM)
				.replace("#COLUMN2#", CATEGORY_PATH)
				.replace("#ASC#", SORT_BY_ASC)
				.replace("#SORTBY#", CATEGORY_ALBUM);
		
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			list = NimbusXmlParser.getPhotoAlbumXML(context, document);
		}
		return list;		
	}
	
	/**
	 * Same request and paging as getPhotoAlbumPageList; the reply is parsed by getPhotoAlbumONEXML
	 * into GalleryList entries instead of GalleryAlbum.
	 */
	public static ArrayList<GalleryList> getPhotoAlbumONEList(Context context, int page) {
		ArrayList<GalleryList> list = new ArrayList<GalleryList>();
		int count	= 15;
		int start	= page * count + 1;
		
		String requestXml = getAsset(context, ASSET_GET_CATE_COLUMN_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		requestXml = requestXml.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM_ID)
				.replace("#COLUMN1#", CATEGORY_ALBUM)
				.replace("#COLUMN2#", CATEGORY_PATH)
				.replace("#ASC#", SORT_BY_ASC)
				.replace("#SORTBY#", CATEGORY_ALBUM);
		
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			list = NimbusXmlParser.getPhotoAlbumONEXML(context, document);
		}
		return list;		
	}
	
	/**
	 * Requests up to three thumbnail entries for one album id through the context-free helper. On
	 * failure the result is the three empty strings set up here, never null from this method
	 * itself.
	 */
	public static String[] getPhotoAlbumThumbnailPath(Context context, String albumID) {
		String[] path = {"", "", ""}; 
		
		String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "3")
				.replace("#OPERATION#", GET_CATEGORY_THUMBNAIL_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM_ID)
				.replace("#CATEGORY_NAME#", escapeXml(albumID));
		Document document = httpClientRequest(requestXml);		
		if (document != null) {			
			path = NimbusXmlParser.getPhotoAlbumThumbnailXML(document);
		}
		return path;		
	}
	
	/**
	 * One-thumbnail form of getPhotoAlbumThumbnailPath: count 1, returning a single path or an
	 * empty string.
	 */
	public static String getPhotoAlbumONEThumbnailPath(Context context, String albumID) {
		String path = ""; 
		
		String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "1")
				.replace("#OPERATION#", GET_CATEGORY_THUMBNAIL_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
				.replace("#CATEGORY#", CATEGORY_ALBUM_ID)
				.replace("#CATEGORY_NAME#", escapeXml(albumID));
		Document document = httpClientRequest(requestXml);		
		if (document != null) {			
			path = NimbusXmlParser.getPhotoAlbumONEThumbnailXML(document);
		}
		return path;		
	}
	
	/**
	 * Collects every image with the given album_id in batches of 100, using the default 20-second
	 * timeouts per request, and stops at the first batch holding fewer than 100 parsed items.
	 */
	public static ArrayList<GalleryItem> getPhotoList(Context context, String albumID) {
		ArrayList<GalleryItem> list = new ArrayList<GalleryItem>(); 
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {
			ArrayList<GalleryItem> nowList = new ArrayList<GalleryItem>();
			String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
					.replace("#OPERATION#", GET_MEDIA_LIST)
					.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
					.replace("#CATEGORY#", CATEGORY_ALBUM_ID)
					.replace("#CATEGORY_NAME#", escapeXml(albumID));
			Document document = httpClientRequest(context, requestXml);
			if (document != null) {
				nowList = NimbusXmlParser.getPhotoXML(document);				
			}
			list.addAll(nowList);
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}			
		}
		return list;		
	}
	
	/**
	 * One page of 100 images of an album id; page 1 starts at 101. The four log calls timestamp
	 * the start and end of the request and of the parse, to tell network time from parsing time.
	 */
	public static ArrayList<GalleryItem> getPhotosPageList(Context context, String albumID, int page) {
		ArrayList<GalleryItem> list = new ArrayList<GalleryItem>();
		int count		= 100;
		int start		= page * count + 1;

		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
			
		String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
		
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		requestXml = requestXml.replace("#OPERATION#", GET_MEDIA_LIST);
		requestXml = requestXml.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES);
		requestXml = requestXml.replace("#CATEGORY#", CATEGORY_ALBUM_ID);
		requestXml = requestXml.replace("#CATEGORY_NAME#", escapeXml(albumID));
		
		Log.i(TAG, "getPhotosPageList_Request-->Start : "+ FileManager.dateFormat.format(new Date()));

		Document document = httpClientRequest(context, requestXml);
		
		Log.i(TAG, "getPhotosPageList_Request-->End : "+ FileManager.dateFormat.format(new Date()));
		
		if (document != null) {
			
			Log.i(TAG, "getPhotosPageList_Parser-->Start : "+ FileManager.dateFormat.format(new Date()));
			
			list = NimbusXmlParser.getPhotoXML(document);
			
			Log.i(TAG, "getPhotosPageList_Parser-->End : "+ FileManager.dateFormat.format(new Date()));
			
		}
		return list;		
	}

	/**
	 * Collects every image of the album named albumName, but unlike the other loops it stops only
	 * on an empty batch: 250 images take four requests of 100, 100, 50 and a final empty one. A
	 * failed request also gives an empty batch and ends the loop.
	 */
	public static ArrayList<CopyItem> getCopyPhotoList(Context context, String albumName) {
		ArrayList<CopyItem> list = new ArrayList<CopyItem>(); 
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {
			ArrayList<CopyItem> nowList = new ArrayList<CopyItem>();
			String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
					.replace("#OPERATION#", GET_MEDIA_LIST)
					.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
					.replace("#CATEGORY#", CATEGORY_ALBUM)
					.replace("#CATEGORY_NAME#", escapeXml(albumName));
			Document document = httpClientRequest(context, requestXml);
			if (document != null) {
				nowList = NimbusXmlParser.getCopyPhotoXML(document);
			}
			if(nowList.size() == 0){
				getFlag = false;
			}
			else{
				list.addAll(nowList);
				startNo += count;
			}			
		}
		return list;		
	}
	
	/**
	 * Builds the home grid from three context-free thumbnail requests asking for 4 images, 4 music
	 * items and 3 videos. Each list shorter than its quota is padded with blank HomeAlbum entries
	 * carrying 1, 2 or 3 for the image, music and video block, and the result holds images first,
	 * then music, then videos.
	 */
	public static ArrayList<HomeAlbum> getHomeThumbnailPath(Context context) {
		ArrayList<HomeAlbum> list = new ArrayList<HomeAlbum>(); 
		ArrayList<HomeAlbum> plist = new ArrayList<HomeAlbum>(); 
		ArrayList<HomeAlbum> mlist = new ArrayList<HomeAlbum>(); 
		ArrayList<HomeAlbum> vlist = new ArrayList<HomeAlbum>(); 
		Document document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "4")
				.replace("#OPERATION#", GET_CATEGORY_THUMBNAIL_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES));
		if (document != null) {
			plist = NimbusXmlParser.getHomeThumbnailXML(document);
		}
		document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "4")
				.replace("#OPERATION#", GET_CATEGORY_THUMBNAIL_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC));
		if (document != null) {
			mlist = NimbusXmlParser.getHomeThumbnailXML(document);
		}
		document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "3")
				.replace("#OPERATION#", GET_CATEGORY_THUMBNAIL_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_VIDEO));
		if (document != null) {
			vlist = NimbusXmlParser.getHomeThumbnailXML(document);
		}
		// listSize is taken before padding because each add grows the list; with 1 image returned
		// the loop runs 4 - 1 = 3 times. A list that already holds its quota or more is left as
		// is, so the result has at least 11 entries.
		int listSize = plist.size();
		if(listSize < 4){
			for(int i=0; i < 4 - listSize; i++){
				plist.add(new HomeAlbum("", "1", "0"));
			}
						
		}
		list.addAll(plist);
		listSize = mlist.size();
		if(mlist.size() < 4){
			for(int i=0; i < 4 - listSize; i++){
				mlist.add(new HomeAlbum("", "2", "0"));
			}			
		}
		list.addAll(mlist);
		listSize = vlist.size();
		if(listSize < 3){
			for(int i=0; i < 3 - listSize; i++){
				vlist.add(new HomeAlbum("", "3", "0"));
			}			
		}
		list.addAll(vlist);
		return list;	
	}
	
	/**
	 * Returns three count strings in fixed order, images, music, video, each from its own count
	 * request through the context-free helper; a failed request leaves that slot as 0.
	 */
	public static ArrayList<String> getHomeMediaSize(Context context) {
		ArrayList<String> aSize = new ArrayList<String>(); 
		String pSize = "0",mSize = "0",vSize = "0";
		
		Document document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_LIST_COUNT_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES));
		if (document != null) {
			pSize = NimbusXmlParser.getHomeMediaSizeXML(document);
		}
		
		document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_LIST_COUNT_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC));
		if (document != null) {
			mSize = NimbusXmlParser.getHomeMediaSizeXML(document);
		}
		
		document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_LIST_COUNT_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_VIDEO));
		if (document != null) {
			vSize = NimbusXmlParser.getHomeMediaSizeXML(document);
		}		
		aSize.add(pSize);
		aSize.add(mSize);
		aSize.add(vSize);		
		return aSize;		
	}
	
	/**
	 * Sends openSession and returns the session path from the reply, or an empty string on
	 * failure.
	 */
	public static String openPhotoSession(Context context) {
		String sessionPath = ""; 
		String requestXml = getAsset(context, ASSET_SIMPLE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", OPEN_SESSION);		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			sessionPath = NimbusXmlParser.openPhotoSessionXML(document);
		}		
		return sessionPath;		
	}
	
	/**
	 * Sends closeSession and returns the parser's verdict, false without a document.
	 */
	public static boolean closePhotoSession(Context context) {
		boolean successFlag = false;
		String requestXml = getAsset(context, ASSET_SIMPLE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", CLOSE_SESSION);
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			successFlag = NimbusXmlParser.closePhotoSessionXML(document);
		}		
		return successFlag;		
	}
	
	/**
	 * Sends isSessionOpened and returns the session path the parser reads, or an empty string on
	 * failure.
	 */
	public static String getPhotoSessionPath(Context context) {
		String sessionPath = ""; 
		String requestXml = getAsset(context, ASSET_SIMPLE_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", IS_SESSION_OPENED);
		Document document = httpClientRequest(context, requestXml);		
		if (document != null) {
			sessionPath = NimbusXmlParser.getPhotoSessionPathXML(document);
		}		
		return sessionPath;		
	}
	
	/**
	 * Requests one music entry (count 1) filtered by the path category with currentPath as its
	 * value. On failure it returns the empty MusicItem created here, never null from this method
	 * itself.
	 */
	public static MusicItem getMusicItem(Context context, String currentPath) {
		MusicItem item = new MusicItem(); 
		Document document = httpClientRequest(getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "1")
				.replace("#COUNT#", "1")
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_PATH)
				.replace("#CATEGORY_NAME#", escapeXml(currentPath)));
		if (document != null) {
			item = NimbusXmlParser.getMusicItem(document);
		}
		return item;		
	}
	
	/**
	 * All artists in one request (start and count 0), with the Artist category also used for
	 * sorting.
	 */
	public static ArrayList<ArtistItem> getMusicArtistsList(Context context) {
		ArrayList<ArtistItem> list = new ArrayList<ArtistItem>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ARTIST)
				.replace("#SORT#", CATEGORY_ARTIST);
		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicArtistsXML(document);
		}
		return list;		
	}
	
	/**
	 * One page of 100 artists with 20-second timeouts; page 0 starts at 1 and page 1 at 101.
	 */
	public static ArrayList<ArtistItem> getMusicArtistsPageList(Context context, int page) {
		ArrayList<ArtistItem> list = new ArrayList<ArtistItem>();
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
		
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		requestXml = requestXml.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ARTIST)
				.replace("#SORT#", CATEGORY_ARTIST);
		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
		if (document != null) {
			list = NimbusXmlParser.getMusicArtistsXML(document);
		}
		return list;		
	}
	
	/**
	 * Albums of one artist: the filter template asks for album rows filtered on the Artist
	 * category with the escaped artist text as its value.
	 */
	public static ArrayList<AlbumItem> getMusicAlbumsListByArtist(Context context, String artist) {
		ArrayList<AlbumItem> list = new ArrayList<AlbumItem>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ALBUM)
				.replace("#FILTER_CATEGORY#", CATEGORY_ARTIST)
				.replace("#FILTER#", escapeXml(artist));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicAlbumsXML(document);
		}
		return list;		
	}

	/**
	 * All music albums in one request (start and count 0), sorted by album.
	 */
	public static ArrayList<AlbumItem> getMusicAlbumsList(Context context) {
		Log.e(TAG, "getMusicAlbumsList");
		ArrayList<AlbumItem> list = new ArrayList<AlbumItem>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ALBUM)
				.replace("#SORT#", CATEGORY_ALBUM);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicAlbumsXML(document);
		}
		return list;		
	}

	/**
	 * One page of 100 albums with 20-second timeouts; it is the only request here that also sets
	 * #ALBUMVIEW# to yes, a replace that changes nothing if the template lacks that token.
	 */
	public static ArrayList<AlbumItem> getMusicAlbumsPageList(Context context, int page) {
		ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
		
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		requestXml = requestXml.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ALBUM)
				.replace("#SORT#", CATEGORY_ALBUM)
				.replace("#ALBUMVIEW#", "yes");
		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
		if (document != null) {
			list = NimbusXmlParser.getMusicAlbumsXML(document);
		}
		return list;		
	}
	
	/**
	 * All songs in one request (start and count 0) with default timeouts.
	 */
	public static ArrayList<MusicItem> getMusicSongsList(Context context) {
		ArrayList<MusicItem> list = new ArrayList<MusicItem>(); 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicSongsXML(document);
		}
		return list;		
	}
	
	/**
	 * One page of 100 songs with default timeouts; page 2 starts at 201.
	 */
	public static ArrayList<MusicItem> getMusicSongsPageList(Context context, int page) {
		ArrayList<MusicItem> list = new ArrayList<MusicItem>(); 
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
			
		String requestXml = getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC);
		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicSongsXML(document);
		}
		return list;		
	}
	
	/**
	 * Songs filtered on both album name and artist through the two-filter template, so albums of
	 * the same name by different artists give different results.
	 */
	public static ArrayList<MusicItem> getMusicSongsListByAlbum(Context context, String albumName, String artist) {
		ArrayList<MusicItem> list = new ArrayList<MusicItem>(); 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_2_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY1#", CATEGORY_ALBUM)
				.replace("#CATEGORY1_NAME#", escapeXml(albumName))
				.replace("#CATEGORY2#", CATEGORY_ARTIST)
				.replace("#CATEGORY2_NAME#", escapeXml(artist));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicSongsXML(document);
		}
		return list;		
	}
	
	/**
	 * Songs filtered on the Artist category alone, all in one request.
	 */
	public static ArrayList<MusicItem> getMusicSongsListByArtist(Context context, String artist) {
		ArrayList<MusicItem> list = new ArrayList<MusicItem>(); 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ARTIST)
				.replace("#CATEGORY_NAME#", escapeXml(artist));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicSongsXML(document);
		}
		return list;		
	}
	
	/**
	 * All genres in one request, sorted by genre.
	 */
	public static ArrayList<GenreItem> getMusicGenresList(Context context) {
		ArrayList<GenreItem> list = new ArrayList<GenreItem>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_GENRE)
				.replace("#SORT#", CATEGORY_GENRE);
		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicGenresXML(document);
		}
		return list;		
	}

	/**
	 * One page of 100 genres with 20-second timeouts.
	 */
	public static ArrayList<GenreItem> getMusicGenresPageList(Context context, int page) {
		ArrayList<GenreItem> list = new ArrayList<GenreItem>();
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
		
		String requestXml = getAsset(context, ASSET_GET_CATE_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count));
		requestXml = requestXml.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_GENRE)
				.replace("#SORT#", CATEGORY_GENRE);
		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
		if (document != null) {
			list = NimbusXmlParser.getMusicGenresXML(document);
		}
		return list;		
	}
	
	/**
	 * Albums filtered on one genre, parsed by the same parser as the artist filter.
	 */
	public static ArrayList<AlbumItem> getMusicAlbumsListByGenre(Context context, String genre) {
		ArrayList<AlbumItem> list = new ArrayList<AlbumItem>(); 
		String requestXml = getAsset(context, ASSET_GET_CATE_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CATEGORY_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_ALBUM)
				.replace("#FILTER_CATEGORY#", CATEGORY_GENRE)
				.replace("#FILTER#", escapeXml(genre));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicAlbumsXML(document);
		}
		return list;		
	}
	
	/**
	 * Songs filtered on one genre, all in one request.
	 */
	public static ArrayList<MusicItem> getMusicSongsListByGenre(Context context, String genre) {
		ArrayList<MusicItem> list = new ArrayList<MusicItem>(); 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY#", CATEGORY_GENRE)
				.replace("#CATEGORY_NAME#", escapeXml(genre));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicSongsXML(document);
		}
		return list;		
	}
	
	/**
	 * Songs filtered on album, artist and genre together through the three-filter template.
	 */
	public static ArrayList<MusicItem> getMusicSongsListByAlbumGenre(Context context, String albumName, String artist, String genre) {
		ArrayList<MusicItem> list = new ArrayList<MusicItem>(); 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_3_FILTER_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
				.replace("#CATEGORY1#", CATEGORY_ALBUM)
				.replace("#CATEGORY1_NAME#", escapeXml(albumName))
				.replace("#CATEGORY2#", CATEGORY_ARTIST)
				.replace("#CATEGORY2_NAME#", escapeXml(artist))
				.replace("#CATEGORY3#", CATEGORY_GENRE)
				.replace("#CATEGORY3_NAME#", escapeXml(genre));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getMusicSongsXML(document);
		}
		return list;		
	}
	
	/**
	 * All videos in one request (start and count 0).
	 */
	public static ArrayList<VideoItem> getVideosList(Context context) {
		ArrayList<VideoItem> list = new ArrayList<VideoItem>(); 
		String requestXml = getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST)
				.replace("#START#", "0")
				.replace("#COUNT#", "0")
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_VIDEO);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getVideosXML(document);
		}
		return list;		
	}
	
	/**
	 * One page of 100 videos sent through httpClientRequest_getVideoPageList, which has the same
	 * 20-second timeouts and failure toast as the general helper.
	 */
	public static ArrayList<VideoItem> getVideosPageList(Context context, int page) {
		ArrayList<VideoItem> list = new ArrayList<VideoItem>(); 
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
			
		String requestXml = getAsset(context, ASSET_GET_MEDIA_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_MEDIA_LIST);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
				.replace("#MEDIA_TYPE#", MEDIA_TYPE_VIDEO);
		
		Document document = httpClientRequest_getVideoPageList(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getVideosXML(document);
		}
		return list;		
	}
		
	/**
	 * Sends the escaped password and Unique value and returns the token parsed from the reply, or
	 * an empty string when the request fails; the caller must put the token into mNimbusAdminToken
	 * for later requests to send it.
	 */
	public static String setAdminLogin(Context context, String PW, String Unique) {
		String token = "";
		String requestXml = getAsset(context, ASSET_ADMIN_LOGIN_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", ADMIN_LOGIN)
				.replace("#PASSWORD#", escapeXml(PW))
				.replace("#UNIQUE#", escapeXml(Unique));		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			token = NimbusXmlParser.getTokenXML(document);
		}
		return token;
	}
	
	/**
	 * True only when the parser returns exactly Success; a failed request leaves errmsg empty,
	 * which gives false.
	 */
	public static boolean setAdminLogout(Context context) {
		String errmsg = "";
		String requestXml = getAsset(context, ASSET_ADMIN_LOGOUT_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", ADMIN_LOGOUT);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			errmsg = NimbusXmlParser.setAdminLogoutXML(document);
		}
		return errmsg.equals("Success");
	}
	
	/**
	 * The parser's result is discarded, so the caller learns nothing of success; a connection
	 * error only shows the helper's toast.
	 */
	public static void disconnectNimbus(Context context) {
		String requestXml = getAsset(context, ASSET_DISCONNECT_NIMBUS)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", DISCONNECT_NIMBUS);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			NimbusXmlParser.disconnectNimbusXML(document);
		}
	}

	/**
	 * Uses the context-free helper, so a connection error shows no toast; context is only needed
	 * to load the template.
	 */
	public static boolean changeDeviceName(Context context, String name){
		boolean isChangeDeviceName = false;
		
		Document document = httpClientRequest(getAsset(context, ASSET_CHANGE_DEVICE_NAME)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", CHANGE_DEVICE_NAME)
				.replace("#NAME#", escapeXml(name)));
		
		if (document != null) {
			isChangeDeviceName = NimbusXmlParser.changeDeviceNameXML(document);
		}
		return isChangeDeviceName;		
	}
	
	/**
	 * Returns nothing; whatever the reply holds is handled inside getDeviceNameXML.
	 */
	public static void getDeviceName(Context context){
		String requestXml = getAsset(context, ASSET_GET_DEVICE_NAME)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_DEVICE_NAME);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			NimbusXmlParser.getDeviceNameXML(document);
		}
	}
	
	/**
	 * Returns the parser's string for the reply rather than a boolean, or an empty string when the
	 * request fails.
	 */
	public static String changeAdminPW(Context context, String PW, String Hint, String HintAnswer) {
		String isChangePW = "";
		String requestXml = getAsset(context, ASSET_CHANGE_ADMIN_PASSWORD)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", CHANGE_ADMIN_PASSWORD)
				.replace("#PASSWORD#", escapeXml(PW))
				.replace("#HINT#", escapeXml(Hint))
				.replace("#HINTANSWER#", escapeXml(HintAnswer));		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			isChangePW = NimbusXmlParser.changeAdminPWXML(document);
		}
		return isChangePW;
	}
	
	/**
	 * SSID name, security and password are escaped into the set_ssid template; false when no
	 * document came back.
	 */
	public static boolean setSSID(Context context, String SSIDName, String Security, String SSIDPassword) {
		boolean isSetSSID = false;
		String requestXml = getAsset(context, ASSET_SET_SSID)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_SSID)
				.replace("#SSIDNAME#", escapeXml(SSIDName))
				.replace("#SECURITY#", escapeXml(Security))
				.replace("#SSIDPASSWORD#", escapeXml(SSIDPassword));		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			isSetSSID = NimbusXmlParser.setSSIDXML(document);
		}
		return isSetSSID;
	}
	
	/**
	 * Same operation as setSSID sent through its own template, with #SSIDPASSWORD# replaced by an
	 * empty string.
	 */
	public static boolean setSSIDNONE(Context context, String SSIDName, String Security) {
		boolean isSetSSIDNONE = false;
		String requestXml = getAsset(context, ASSET_SET_SSID_NONE)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_SSID)
				.replace("#SSIDNAME#", escapeXml(SSIDName))
				.replace("#SECURITY#", escapeXml(Security))
				.replace("#SSIDPASSWORD#", "");		
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			isSetSSIDNONE = NimbusXmlParser.setSSIDNONEXML(document);
		}
		return isSetSSIDNONE;
	}
			
	/**
	 * Returns the battery text the parser reads, or an empty string when the request fails.
	 */
	public static String getBatteryLevel(Context context) {
		String battery = "";
		String requestXml = getAsset(context, ASSET_GET_BATTERY_LEVEL)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", BATTERY_LEVEL);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			battery = NimbusXmlParser.getBatteryLevelXML(document);
		}
		return battery;	
	}
		
	public static String getSSID(Context context) {
		String requestXml = getAsset(context, ASSET_GET_SSID)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_SSID);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			// mSSID is assigned only when a document arrived, so on failure this method returns
			// the value left in mSSID by an earlier call.
			mSSID = NimbusXmlParser.getSSIDXML(document);
		}		
		return mSSID;
	}
	
	public static void getCurrentApInfo(Context context) {		
		String requestXml = getAsset(context, ASSET_GET_CURRENT_AP_INFO)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_CONNECTED_AP_INFO);
		// Connect and read timeouts of 120000 ms, that is two minutes; the parsed values stay with
		// getCurrentApInfoXML.
		Document document = httpClientRequest_SetTimeout(context, requestXml, 120000);
		if (document != null) {
			NimbusXmlParser.getCurrentApInfoXML(document);
		}
	}
	
	public static String getUpgradeInformation(Context context) {
		String upgradeinfo = "";
		String requestXml = getAsset(context, ASSET_GET_UPGRADE_INFORMATION)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", UPGRADE_INFORMATION);
		// Sends getFirmwareInfo with two-minute timeouts and passes the reply to
		// getUpgradeInformationXML.
		Document document = httpClientRequest_SetTimeout(context, requestXml, 120000);
		if (document != null) {
			NimbusXmlParser.getUpgradeInformationXML(document);
		}
		return upgradeinfo;
	}
	
	public static boolean doFirmwareUpgrade(Context context) {	
		String requestXml = getAsset(context, ASSET_DO_FIRMWARE_UPGRADE)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", DO_FIRMWARE_UPGRADE);
		// Cleared before sending so a timeout or error leaves isUpgrade false; the request may
		// wait up to 120 seconds.
		isUpgrade = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 120000);
		if (document != null) {
			isUpgrade = NimbusXmlParser.doFirmwareUpgradeXML(document);
		}
		return isUpgrade;
	}
	
	public static boolean FormatNimbus(Context context, boolean internalFormat, boolean sdcardFormat) {	
		String requestXml = getAsset(context, ASSET_FORMAT_NIMBUS)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", FORMAT_NIMBUS);
		// The two flags are written as the text true or false; isFormat then follows the same
		// clear-then-set pattern with two-minute timeouts.
		requestXml = requestXml.replace("#INTERNALFORMAT#", String.valueOf(internalFormat));
		requestXml = requestXml.replace("#SDCARDFORMAT#", String.valueOf(sdcardFormat));
		
		isFormat = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 120000);
		if (document != null) {
			isFormat = NimbusXmlParser.FormatNimbusXML(document);
		}	
		return isFormat;
	}
	
	/**
	 * Sends getAdminInfo with the escaped hint answer; getAdminInfo_hint sends the identical
	 * request and differs only in the parser method that reads the reply.
	 */
	public static void getAdminInfo(Context context, String hintAnswer) {
		String requestXml = getAsset(context, ASSET_GET_ADMIN_INFO)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_ADMIN_INFO)
				.replace("#HINTANSWER#", escapeXml(hintAnswer));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			NimbusXmlParser.getAdminInfoXML(document);
		}
	}
	
	/**
	 * Identical request to getAdminInfo; the reply goes to getAdminInfo_hintXML instead.
	 */
	public static void getAdminInfo_hint(Context context, String hintAnswer) {
		String requestXml = getAsset(context, ASSET_GET_ADMIN_INFO)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_ADMIN_INFO)
				.replace("#HINTANSWER#", escapeXml(hintAnswer));
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			NimbusXmlParser.getAdminInfo_hintXML(document);
		}
	}
	
	public static boolean setUseService(Context context, boolean internetAP, boolean MSCMode, boolean DNLA, boolean FTP, boolean Bonjour) {
		
		String requestXml = getAsset(context, ASSET_SET_USE_SERVICE)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_USE_SERVICE);
		// Each service switch is written as the text true or false; the request waits up to 60
		// seconds.
		requestXml = requestXml.replace("#INTERNETAP#", String.valueOf(internetAP));
		requestXml = requestXml.replace("#MSCMODE#", String.valueOf(MSCMode));
		requestXml = requestXml.replace("#DNLA#", String.valueOf(DNLA));
		requestXml = requestXml.replace("#FTP#", String.valueOf(FTP));
		requestXml = requestXml.replace("#BONJOUR#", String.valueOf(Bonjour));
		isUseService = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			isUseService = NimbusXmlParser.setUseServiceNimbusXML(document);
		}	
		return isUseService;
	}
	
	/**
	 * Uses a separate template in which only #INTERNETAP# is filled, always with true, and writes
	 * the same isUseService flag as setUseService.
	 */
	public static boolean setInternetService(Context context) {		
		String requestXml = getAsset(context, ASSET_SET_INTERNET_SERVICE)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_USE_SERVICE)
				.replace("#INTERNETAP#", "true");
		isUseService = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			isUseService = NimbusXmlParser.setUseServiceNimbusXML(document);
		}	
		return isUseService;
	}
	
	/**
	 * Returns nothing; the reply is handled inside getUseServiceXML.
	 */
	public static void getUseService(Context context) {
		String requestXml = getAsset(context, ASSET_GET_USE_SERVICE)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_USE_SERVICE);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			NimbusXmlParser.getUseServiceXML(document);
		}
	}
	
	public static boolean resetNimbus(Context context, boolean ssidName, boolean ssidPassword, boolean adminPassword, boolean deleteAllAPlist) {
		String requestXml = getAsset(context, ASSET_RESET_NIMBUS)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", RESET_NIMBUS);
		// The four booleans choose what the reset covers and are written as text; unlike format
		// and upgrade, this uses the default 20-second timeouts.
		requestXml = requestXml.replace("#SSIDNAME#", String.valueOf(ssidName));
		requestXml = requestXml.replace("#SSIDPASSWORD#", String.valueOf(ssidPassword));
		requestXml = requestXml.replace("#ADMINPASSWORD#", String.valueOf(adminPassword));
		requestXml = requestXml.replace("#DELETEALLAPLIST#", String.valueOf(deleteAllAPlist));
		isResetNimbus = false;
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			isResetNimbus = NimbusXmlParser.resetNimbusXML(document);
		}
		return isResetNimbus;
	}
	
	/**
	 * Sends the escaped network name, security and password with 60-second timeouts; isConnect
	 * ends up true only if the parser accepts the reply.
	 */
	public static boolean setConnectAp(Context context,String name , String security, String password) {
		String requestXml = getAsset(context, ASSET_SET_TO_CONNECT_AP)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_TO_CONNECT_AP)
				.replace("#NAME#", escapeXml(name))
				.replace("#SECURITY#", escapeXml(security))
				.replace("#PASSWORD#", escapeXml(password));
		isConnect = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			isConnect = NimbusXmlParser.setConnectApXML(document);
		}
		return isConnect;
	}
	
	/**
	 * Sends exactly the same connectAP request as setConnectAp, with a 20-second timeout instead
	 * of 60, and writes the same isConnect flag.
	 */
	public static boolean setDisconnectAp(Context context,String name , String security, String password) {
		String requestXml = getAsset(context, ASSET_SET_TO_CONNECT_AP)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_TO_CONNECT_AP)
				.replace("#NAME#", escapeXml(name))
				.replace("#SECURITY#", escapeXml(security))
				.replace("#PASSWORD#", escapeXml(password));
		isConnect = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
		if (document != null) {
			isConnect = NimbusXmlParser
					.setConnectApXML(document);
		}
		return isConnect;
	}
	
	/**
	 * Sends reConnectAP for the escaped network name with 60-second timeouts, clearing isReconnect
	 * first.
	 */
	public static boolean setReconnectAp(Context context, String name) {
		String requestXml = getAsset(context, ASSET_SET_TO_RECONNECT_AP)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", SET_TO_RECONNECT_AP)
				.replace("#NAME#", escapeXml(name));
		isReconnect = false;
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			isReconnect = NimbusXmlParser.setReconnectApXML(document);
		}
		return isReconnect;
	}
	
	/**
	 * Lists the devices attached to the device, or an empty list on failure.
	 */
	public static ArrayList<AllUserState> getConnectedDevices(Context context) {
		ArrayList<AllUserState> list = new ArrayList<AllUserState>();
		String requestXml = getAsset(context, ASSET_GET_CONNECTED_DEVICES_LIST)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", CONNECTED_DEVISES);
		Document document = httpClientRequest(context, requestXml);
		if (document != null) {
			list = NimbusXmlParser.getConnectedDevicesXML(document);
		}		
		return list;		
	}
	
	/**
	 * Lists access points with 60-second timeouts, or an empty list on failure.
	 */
	public static ArrayList<AllApDevices> getApDevicesList(Context context) {
		ArrayList<AllApDevices> list = new ArrayList<AllApDevices>(); 
		String requestXml = getAsset(context, ASSET_GET_AP_DEVICES_LIST)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION)
				.replace("#OPERATION#", GET_AP_DEVICES_LIST);		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			list = NimbusXmlParser.getApDevicesListXML(document);
		}
		return list;		
	}
	
	/**
	 * One page of 100 find results under path for keyword, with 60-second timeouts; page 0 starts
	 * at 1.
	 */
	public static ArrayList<FileItem> getGlobalSearchPageList(Context context, String path, String keyword, int page) {
		ArrayList<FileItem> nowList = new ArrayList<FileItem>();
		int count	= 100;
		int start	= page * count + 1;
		
		Log.i(TAG, "PAGE : "+ page + 
				"\nSTART : "+ start);
		
		String requestXml = getAsset(context, ASSET_GET_SEARCH_LIST_REQ)
				.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
		requestXml = requestXml.replace("#START#", String.valueOf(start));
		requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
				.replace("#OPERATION#", GET_SEARCH_LIST_REQ)
				.replace("#PATH#", escapeXml(path))
				.replace("#KEYWORD#", escapeXml(keyword));
		
		Document document = httpClientRequest_SetTimeout(context, requestXml, 60000);
		if (document != null) {
			nowList = NimbusXmlParser.getFindListXML(document, path, keyword);				
		}		
		return nowList;
	}
	
	/**
	 * Loops the find operation in batches of 100 like getFileList, but with the default 20-second
	 * timeouts, stopping at the first batch with fewer than 100 parsed items.
	 */
	public static ArrayList<FileItem> getFindList(Context context, String path, String keyword) {
		ArrayList<FileItem> list = new ArrayList<FileItem>();		
		int startNo		= 1;		
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {
			ArrayList<FileItem> nowList = new ArrayList<FileItem>();
			String requestXml = getAsset(context, ASSET_GET_SEARCH_LIST_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
					.replace("#OPERATION#", GET_SEARCH_LIST_REQ)
					.replace("#PATH#", escapeXml(path))
					.replace("#KEYWORD#", escapeXml(keyword));
			Document document = httpClientRequest(context, requestXml);
			if (document != null) {
				nowList = NimbusXmlParser.getFindListXML(document, path, keyword);
			}
			list.addAll(nowList);
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}			
		}
		return list;		
	}
	
	/**
	 * Searches image titles for keyword through searchMediaList in batches of 100 with 20-second
	 * timeouts; path is not sent and only reaches the parser.
	 */
	public static ArrayList<FileItem> getImageSearchList(Context context, String path, String keyword) {
		ArrayList<FileItem> list = new ArrayList<FileItem>(); 
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {
			ArrayList<FileItem> nowList = new ArrayList<FileItem>();
			String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
					.replace("#OPERATION#", GET_SEARCH_MEDIA_LIST)
					.replace("#MEDIA_TYPE#", MEDIA_TYPE_IMAGES)
					.replace("#CATEGORY#", CATEGORY_TITLE)
					.replace("#CATEGORY_NAME#", escapeXml(keyword));
			Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
			if (document != null) {
				nowList = NimbusXmlParser.getImageSearchListXML(document, path, keyword);				
			}
			list.addAll(nowList);
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}			
		}
		return list;		
	}
	
	/**
	 * Same title search and loop as getImageSearchList, for music, parsed by
	 * getMusicSearchListXML.
	 */
	public static ArrayList<FileItem> getMusicSearchList(Context context, String path, String keyword) {
		ArrayList<FileItem> list = new ArrayList<FileItem>(); 
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {
			ArrayList<FileItem> nowList = new ArrayList<FileItem>();
			String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
					.replace("#OPERATION#", GET_SEARCH_MEDIA_LIST)
					.replace("#MEDIA_TYPE#", MEDIA_TYPE_MUSIC)
					.replace("#CATEGORY#", CATEGORY_TITLE)
					.replace("#CATEGORY_NAME#", escapeXml(keyword));
			Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
			if (document != null) {
				nowList = NimbusXmlParser.getMusicSearchListXML(document, path, keyword);				
			}
			list.addAll(nowList);
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}			
		}
		return list;		
	}
	
	/**
	 * Same title search and loop as getImageSearchList, for video, parsed by
	 * getVideoSearchListXML.
	 */
	public static ArrayList<FileItem> getVideoSearchList(Context context, String path, String keyword) {
		ArrayList<FileItem> list = new ArrayList<FileItem>(); 
		int startNo		= 1;
		int count		= 100;
		boolean getFlag	= true;
		while (getFlag) {
			ArrayList<FileItem> nowList = new ArrayList<FileItem>();
			String requestXml = getAsset(context, ASSET_GET_MEDIA_FILTER_LIST_REQ)
					.replace("#NIMBUS_API_VERSION#", NIMBUS_API_VERSION);
			requestXml = requestXml.replace("#START#", String.valueOf(startNo));
			requestXml = requestXml.replace("#COUNT#", String.valueOf(count))
					.replace("#OPERATION#", GET_SEARCH_MEDIA_LIST)
					.replace("#MEDIA_TYPE#", MEDIA_TYPE_VIDEO)
					.replace("#CATEGORY#", CATEGORY_TITLE)
					.replace("#CATEGORY_NAME#", escapeXml(keyword));
			Document document = httpClientRequest_SetTimeout(context, requestXml, 20000);
			if (document != null) {
				nowList = NimbusXmlParser.getVideoSearchListXML(document, path, keyword);				
			}
			list.addAll(nowList);
			if(nowList.size() < count){
				getFlag = false;
			}
			else{
				startNo += count;
			}			
		}
		return list;		
	}
			
	/**
	 * Context-free helper: posts requestXml as UTF-8 text/xml to getNimbusApiUrl with 20-second
	 * connect and read timeouts and returns a Document only for HTTP 200. Any other status, 401
	 * included, is logged and gives null, and so does any exception, which is logged but never
	 * shown to the user. A new client is built for every call and shut down afterwards, so no
	 * connection is pooled.
	 */
	private static Document httpClientRequest(String requestXml) {
		Document document 			= null;
		DefaultHttpClient httpClient= null;
		try {			
			HttpParams http_Params = new BasicHttpParams();
			// HTTP/1.1 plus the Connection: close header asks the device to close the socket after
			// each reply, matching the one-client-per-call pattern.
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
			HttpConnectionParams.setSoTimeout(http_Params, 20000);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			// Read on every call, so a token stored after login applies to the next request;
			// before that the header carries whatever the field holds.
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
			
			switch(http_Response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				// The body is parsed while the client is still open, so it is fully read before
				// shutdown closes the connection.
				document = docBuilder.parse(http_Response.getEntity().getContent());
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// Placed after the try and catch rather than in finally; it still runs on success and
		// after any caught exception.
		if (httpClient!=null) {
			httpClient.getConnectionManager().shutdown();
        }

		return document;
	}
		
	/**
	 * Same request as the context-free helper, with two differences: shutdown runs in finally, and
	 * an exception shows a connection-failure toast when context is an Activity. A null or
	 * non-Activity context, such as an application context, skips the toast.
	 */
	private static Document httpClientRequest(final Context context, String requestXml) {
		Document document 			= null;
		DefaultHttpClient httpClient= null;
		try{
			HttpParams http_Params = new BasicHttpParams();
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
			HttpConnectionParams.setSoTimeout(http_Params, 20000);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
			
			switch(http_Response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				document = docBuilder.parse(http_Response.getEntity().getContent());
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}						
		} catch(Exception e){			
			Log.e(TAG, e.getMessage(), e);
			// runOnUiThread lets this helper run on a background thread while the toast is posted
			// to the UI thread.
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						ErrorMSGUtil.showToast_NimbusConnection_Fail(context);
					}
				});				
			}			
		} finally{
			if (httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
	        }
		}
		return document;
	}
			
	/**
	 * Same as the context helper but with caller-chosen connect and read timeouts in milliseconds;
	 * callers pass 0, 2000, 20000, 60000 or 120000, and 0 means HttpClient waits without limit.
	 */
	private static Document httpClientRequest_SetTimeout(final Context context, String requestXml, int timeout) {
		Document document 			= null;
		DefaultHttpClient httpClient= null;
		try {			
			HttpParams http_Params = new BasicHttpParams();
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, timeout);
			HttpConnectionParams.setSoTimeout(http_Params, timeout);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
			
			switch(http_Response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				document = docBuilder.parse(http_Response.getEntity().getContent());
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}
			
		} catch(Exception e){			
			Log.e(TAG, e.getMessage(), e);
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						ErrorMSGUtil.showToast_NimbusConnection_Fail(context);
					}
				});
			}
		} finally{
			if (httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
	        }
		}
		return document;
	}
	
	/**
	 * Identical to the context helper with fixed 20-second timeouts, except that shutdown follows
	 * the try block instead of a finally.
	 */
	private static Document httpClientRequest_getVideoPageList(final Context context, String requestXml) {
		Document document 			= null;
		DefaultHttpClient httpClient= null;
		try{
			HttpParams http_Params = new BasicHttpParams();
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
			HttpConnectionParams.setSoTimeout(http_Params, 20000);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());			
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
			
			switch(http_Response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				docBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
				document = docBuilder.parse(http_Response.getEntity().getContent());
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}
			
		} catch(Exception e){			
			Log.e(TAG, e.getMessage(), e);
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						ErrorMSGUtil.showToast_NimbusConnection_Fail(context);
					}
				});
			}
		}
		
		if (httpClient!=null) {
			httpClient.getConnectionManager().shutdown();
        }

		return document;
	}
		
	/**
	 * Posts the thumbnail request and decodes a 200 reply into a Bitmap; errors and other statuses
	 * are logged and give null, with no toast.
	 */
	private static Bitmap httpClientRequest_getThumbnail(Context context, String requestXml) {
		Bitmap bitmap 				= null; 
		System.gc();
		DefaultHttpClient httpClient= null;
		try {			
			HttpParams http_Params = new BasicHttpParams();
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
			HttpConnectionParams.setSoTimeout(http_Params, 20000);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");			
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
			
			switch(http_Response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				// BufferedHttpEntity reads the whole body into memory before decoding, so the
				// decode does not depend on the live connection.
				InputStream is = new BufferedHttpEntity(http_Response.getEntity()).getContent();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds			= false;
				options.inPurgeable					= true;	
				options.inInputShareable			= true;
				options.inPreferredConfig			= Bitmap.Config.ARGB_8888;
				options.inSampleSize				= 2;
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally{
			if (httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
	        }
		}

		return bitmap;
	}
	
	/**
	 * Returns the body wrapped by BufferedHttpEntity and does not close it; the caller receives a
	 * stream it must close, or null on a non-200 status or an error.
	 */
	private static InputStream httpClientRequest_getThumbnailIS(Context context, String requestXml) {
	    InputStream is 				= null;
		DefaultHttpClient httpClient= null;
		try {			
			HttpParams http_Params = new BasicHttpParams();
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
			HttpConnectionParams.setSoTimeout(http_Params, 20000);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");		
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
		
			switch(http_Response.getStatusLine().getStatusCode()){
			// Buffering is what keeps this stream readable after finally shuts the connection
			// manager down; the raw entity stream would belong to the closed connection.
			case HttpStatus.SC_OK:
				is = new BufferedHttpEntity(http_Response.getEntity()).getContent();
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}
		
		} catch(Exception e){			
			Log.e(TAG, e.getMessage(), e);
		} finally{
			if (httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	
		return is;
	}
	
	/**
	 * Streams a 200 reply straight into FileManager.createExternalStoragePrivatePicture together
	 * with MD5 and returns the path it gives back. An empty string means a non-200 status or an
	 * error.
	 */
	private static String httpClientRequest_getThumbnail(Context context, String requestXml, String MD5) {
		String savePath 			= ""; 
		DefaultHttpClient httpClient= null;
		try {			
			HttpParams http_Params = new BasicHttpParams();
			http_Params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
			HttpConnectionParams.setSoTimeout(http_Params, 20000);
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");			
			StringEntity entity = new StringEntity(requestXml, HTTP.UTF_8);
			entity.setContentType("text/xml");
			http_Post.setEntity(entity);
			HttpResponse http_Response = httpClient.execute(http_Post);
			
			switch(http_Response.getStatusLine().getStatusCode()){
			case HttpStatus.SC_OK:
				// No buffering is needed here because the copy to storage finishes before finally
				// shuts the client down.
				InputStream is = http_Response.getEntity().getContent();
				if (is!=null) {
					savePath = FileManager.createExternalStoragePrivatePicture(context, MD5, is);
				}
				is.close();		
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Log.i(TAG, "return code : "+HttpStatus.SC_UNAUTHORIZED);
				break;
			default:
				Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
				break;
			}
			
		} catch(Exception e){			
			Log.e(TAG, e.getMessage(), e);
		} finally{
			if (httpClient!=null) {
				httpClient.getConnectionManager().shutdown();
	        }
		}
				
		return savePath;
	}

}
