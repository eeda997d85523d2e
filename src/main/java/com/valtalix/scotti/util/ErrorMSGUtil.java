/*
 * Lets any thread show the "not responding" toast. showToast_NimbusConnection_Fail stores the
 * application context in a static field and sends a message to a Handler on the main looper. That
 * Handler's handleMessage then builds the toast on the UI thread, reading the stored context.
 */
package com.valtalix.scotti.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valtalix.scotti.R;

public class ErrorMSGUtil {
	/*---------------------------------------------------------------------
	|  Variable															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private static final int NIMBUS_CONNECTION_FAIL = 0;
	private static Context mContext = null;
	/*---------------------------------------------------------------------
	|  Method															  |
	|									            					  |
	---------------------------------------------------------------------*/
	public static void showToast_NimbusConnection_Fail(Context context){
		// The application context is kept instead of the caller's, so the static field never holds
		// on to an Activity; each call overwrites it.
		mContext = context.getApplicationContext();
		mHandler.sendEmptyMessage(NIMBUS_CONNECTION_FAIL);
	}
	/*---------------------------------------------------------------------
	|  Handler															  |
	|									            					  |
	---------------------------------------------------------------------*/
	private static Handler mHandler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NIMBUS_CONNECTION_FAIL:
				Toast.makeText(mContext, mContext.getString(R.string.public_scotti_is_not_respond), 
						   	   Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
