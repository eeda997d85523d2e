// A plain stand-in for the outside feedback SDK: it has only the members the app calls, shows
// nothing and never has unread messages.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;

public class Apptentive {

	public static void engage(Activity activity, String event) {
	}

	public static int getUnreadMessageCount(Context context) {
		return 0;
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void showMessageCenter(Activity activity) {
	}
}
