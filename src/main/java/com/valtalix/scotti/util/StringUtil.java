/*
 * Static string helpers: two path encoders, a digit-only check and parser, and an MD5 hex digest.
 * Each returns a fallback instead of throwing: an empty string or 0.
 */
package com.valtalix.scotti.util;

import java.net.URLEncoder;
import java.security.MessageDigest;

public class StringUtil {

	public static String urlEncode(String url) {
		
		String result = "";
		
		if (url != null) {
			
			try {
				
				// Only input containing '/' is encoded; anything else, and any encoding failure,
				// returns the empty result.
				if (url.indexOf("/") != -1) {

					String[] folders = url.split("/");

					StringBuffer temp = new StringBuffer();
					
					temp.append("/");
					for (int i = 0; i < folders.length; i++) {
						// Empty segments from leading or doubled slashes are skipped, so "a//b"
						// becomes "/a/b".
						if (!"".equals(folders[i])) {
							temp.append(URLEncoder.encode(folders[i], "UTF-8"));

							if (i != (folders.length - 1))
								temp.append("/");
						}
					}

					result = temp.toString();
					// URLEncoder uses form encoding, which turns spaces into '+'; this converts
					// them to "%20", so "music/My Song.mp3" gives "/music/My%20Song.mp3".
					result = result.replaceAll("\\+", "%20");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 *  Check the string is number
	 */
	public static boolean isNumber(String arg) {
		boolean result = false;

		// Rejects null, the literal text "null" and empty input; otherwise only the ASCII digits
		// 0-9 pass, so "-5" and " 7" are false.
		if (arg != null && !"null".equals(arg) && 0 != arg.length()) {
			result = true;
			int len = arg.length();
			for (int i = 0; i < len; i++) {
				if (arg.charAt(i) < '0' || arg.charAt(i) > '9') {
					result = false;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 *  Convert string to integer
	 */
	public static int convertToInt(String str){
		
		int result = 0;
		
		if (str != null && !"".equals(str)) {
			
			String s = str.trim();
			
			if (isNumber(s)) {
				try {
					// Signs are already rejected, so only overflow can fail here: "99999999999" is
					// all digits but exceeds int range, giving 0.
					result = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					result = 0;
				}
			}
		}
		
		return result;
	}
	
	public static String pathEncode(String path){
		
		String result = "";
		
		if (path != null) {
			
			try {
				
				if (path.indexOf("/") != -1) {

					String[] folders = path.split("/");

					StringBuffer temp = new StringBuffer();
					
					temp.append("_");
					for (int i = 0; i < folders.length; i++) {
						if (!"".equals(folders[i])) {
							temp.append(URLEncoder.encode(folders[i], "UTF-8"));

							if (i != (folders.length - 1))
								temp.append("_");
						}
					}

					result = temp.toString();
					// Same splitting as urlEncode but with '_' separators, and dots become 'D', so
					// "/music/a.mp3" gives "_music_aDmp3".
					result = result.replace(".", "D");
					result = result.replaceAll("\\+", "%20");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	public static String getMD5(String str) {

		String strReturn = "";
		
		try {
			
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset; any failure leaves the empty string.
	        msgDigest.update(str.getBytes());
	        byte messageDigest[] = msgDigest.digest();
	 
	        StringBuffer strBuffer = new StringBuffer();
	        
	        for (int i = 0; i < messageDigest.length; i++) {
	        	String strAppend = Integer.toHexString(0xFF & messageDigest[i]);
	        	
	        	strBuffer.append(strAppend);
	        }
		        
	        strReturn = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
}
