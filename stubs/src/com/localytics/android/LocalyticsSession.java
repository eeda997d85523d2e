// A plain stand-in for the outside analytics SDK: it has only the members the app calls and
// records nothing, locally or remotely.
package com.localytics.android;

import android.content.Context;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
	private Context mContext;

	public LocalyticsSession(Context context) {
		mContext = context;
	}

	public void open() {
	}

	public void open(List<String> customDimensions) {
	}

	public void close() {
	}

	public void close(List<String> customDimensions) {
	}

	public void tagScreen(String screen) {
	}

	public void tagEvent(String event, Map<String, String> attributes) {
	}

	public void setCustomerId(String customerId) {
	}

	public void upload() {
	}
}
