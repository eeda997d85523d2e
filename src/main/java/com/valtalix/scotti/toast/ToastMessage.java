/*
 * Shows a custom, vertically centered short toast built from the toast_main layout, and drops any
 * further call for 2000 ms afterwards: isShowToast is set on show and cleared by cancelShowToast,
 * which is posted on a static Handler. For example, calls at 0 ms and 1500 ms show one toast; a
 * call at 2100 ms shows a second.
 */
package com.valtalix.scotti.toast;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.scotti.R;

public class ToastMessage {
	private static boolean isShowToast = false;
	/**
	 * Created without a Looper argument, so it binds to the thread that first loads this class,
	 * which must have a Looper.
	 */
	private static Handler handler_CancelShowToast = new Handler();
	private static Runnable cancelShowToast = new Runnable(){
		@Override
		public void run() {
			isShowToast = false;
		}
	};
	
	public static void showTost(Context context, LayoutInflater layoutinflater, String strMSG){
		if(!isShowToast){
			isShowToast = true;
			View layout = layoutinflater.inflate(R.layout.toast_main, null, false);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);
			
			TextView txt_ToastString = (TextView)layout.findViewById(R.id.txt_ToastString);
			txt_ToastString.setText(strMSG);
			
			Toast toast = new Toast(context);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
			
			handler_CancelShowToast.removeCallbacks(cancelShowToast);
			handler_CancelShowToast.postDelayed(cancelShowToast, 2000L);
		}
	}
}
