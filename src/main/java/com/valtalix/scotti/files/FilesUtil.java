/*
 * Holds process-wide static state for two file browsers, a Nimbus side and a mobile side: a home
 * path, a current path, an update flag and a cached item list for each, plus the active switch id.
 */
package com.valtalix.scotti.files;

import com.valtalix.scotti.construct.FileItem;

import java.util.ArrayList;

public class FilesUtil {

	public static final String PREF_FILE = "PREF_FILE";
	public static final String PREF_FILE_DEVICE = "PREF_FILE_DEVICE";

	/**
	 * SaveAttachment reads 1 here to choose the "uploaded" wording for its no-target toast; any
	 * other value picks the "downloaded" wording.
	 */
	public static int nowSwitchID = 0;

	public static String homePath = "/";
	public static String nimbusHomePath = "/";
	public static String mobileHomePath = "/mnt";
	public static String parentPath = "";

	public static boolean isUpdateNimbusFile = true;
	/**
	 * Copied from nimbusHomePath when the class loads, so later assignments to the home path do
	 * not move this value.
	 */
	public static String nowNimbusPath = nimbusHomePath;
	public static ArrayList<FileItem> mTotalNimbusFile = new ArrayList<FileItem>();

	public static boolean isUpdateMobileFile = true;
	public static String nowMobilePath = mobileHomePath;
	public static ArrayList<FileItem> mTotalMobileFile = new ArrayList<FileItem>();

}
