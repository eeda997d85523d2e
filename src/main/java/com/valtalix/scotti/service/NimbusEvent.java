/*
 * Runs a long-polling loop that waits for event notifications from the device API and shows an
 * alert for each one. Broadcasts with the "SetNimbusEvent" action control the loop through a "CMD"
 * extra: 0 only records the isRun flag, 1 records it and starts a wait, and 2 stops the service.
 * waitNotify starts a worker thread that blocks in an HTTP POST with 30-minute timeouts and parses
 * the XML reply into an {event name, event message} pair. The thread then posts getNotify to the
 * main-thread handler, which shows the alert, refreshes device info on another thread and starts
 * the next wait while isRun holds. A failed request clears isRun, so the loop ends after that
 * wait.
 */
package com.valtalix.scotti.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valtalix.scotti.R;
import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.protocol.NimbusXmlParser;

import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;

public class NimbusEvent extends Service {
	private final String TAG = NimbusEvent.class.getSimpleName();
	private CMDReceiver receiverCMD = new CMDReceiver();
	private Context mContext;
	/**
	 * Last received {event name, event message}. The wait thread replaces it and getNotify reads
	 * it on the handler thread.
	 */
	private String[] notify = {"", ""};
	/**
	 * isRun keeps the polling loop going. isRunWaitNotify is true while a wait thread is pending,
	 * so waitNotify does not start a second one.
	 */
	private boolean isRun = false, isRunWaitNotify = false;
	/**
	 * Created while the service is constructed, so getNotify runs on the service's main thread.
	 */
	private Handler handler_GetNotify = new Handler();
	private Thread td_WaitNotify = null;
	/**
	 * Holds the latest request's client so that onDestroy can shut it down while a request is
	 * blocked.
	 */
	private DefaultHttpClient httpClient = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mContext = this;
		receiverCMD = new CMDReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("SetNimbusEvent");
		mContext.registerReceiver(receiverCMD, filter);

		Log.d(TAG, "Service_NimbusEvent --> onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(isRun)
			waitNotify();
		
		Log.d(TAG, "Service_NimbusEvent --> onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cleared before the interrupt so that a finishing wait thread's getNotify does not
		// schedule another wait.
		isRun = false;
		
		if(td_WaitNotify != null)
			td_WaitNotify.interrupt();
		
		// Shutting down the connection manager closes the open connection, since a blocking socket
		// read does not react to the thread interrupt.
		if(httpClient != null) httpClient.getConnectionManager().shutdown();
		
		mContext.unregisterReceiver(receiverCMD);
		Log.d(TAG, "Service_NimbusEvent --> onDestroy");
	}

	private void stopService(){
		stopSelf();
	}
	
	private void waitNotify(){
		if(isRun && !isRunWaitNotify){
			isRunWaitNotify = true;
			td_WaitNotify = new Thread(new Runnable() {
				@Override
				public void run() {
					// Calls the Context overload, which blocks for up to 30 minutes.
					notify = waitNotify(mContext);
					
					Log.i(TAG,
						"Event Name : " + notify[0] + "\n"
						+"Event Message : " + notify[1] + "\n"
						+"Time : " + FileManager.dateFormat.format(new Date())
					);
					
					// The flag is cleared before the post so that getNotify's call to waitNotify
					// can start the next thread. removeCallbacks drops any earlier pending post.
					isRunWaitNotify = false;
					handler_GetNotify.removeCallbacks(getNotify);
					handler_GetNotify.postDelayed(getNotify, 0);
				}
			});
			td_WaitNotify.start();
		}
	}
	
	private void sendWaitNotify(){
		final String sTitle, sMessage;
		if(notify[0].equals("battery_life")){
			// The message is parsed as an integer and only levels of 10 or below alert, e.g. "8"
			// shows a dialog and "25" shows nothing. A non-numeric message throws
			// NumberFormatException.
			if(Integer.valueOf(notify[1]).intValue() <= 10){
				sTitle = mContext.getString(R.string.event_battery_life);
				sMessage = String.format(mContext.getString(R.string.event_battery_life_message), notify[1]);
				
				DialogAlert.showNimbusEvent(sTitle, sMessage);
			}
		}else if(notify[0].equals("mount")){
			sTitle = mContext.getString(R.string.event_mount_title);
			sMessage = mContext.getString(R.string.event_mount_message);
			DialogAlert.showNimbusEvent(sTitle, sMessage);
		}else if(notify[0].equals("unmount")){

		}else if(notify[0].equals("MSCEnter")){
			sTitle = mContext.getString(R.string.event_title);
			sMessage = mContext.getString(R.string.event_msc_enter_message);
			DialogAlert.showNimbusEvent(sTitle, sMessage);
		}else if(notify[0].equals("MSCExit")){

		}else if(notify[0].equals("FWDownComplete")){
			
		}else{
			// Event names not matched above show their raw name and message; unmount, MSCExit and
			// FWDownComplete are matched and show nothing.
			DialogAlert.showNimbusEvent(notify[0], notify[1]);
		}
	}
	
	private void getNimbusInfo(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread because getNimbusInfo performs network I/O.
				NimbusAPI.mNimbusConnectFlag = NimbusAPI.getNimbusInfo(mContext);
			}
		}).start();
	}
	
	/**
	 * Runs on the handler thread after each wait. It re-arms the wait only while isRun is still
	 * true.
	 */
	private Runnable getNotify = new Runnable() {
		@Override
		public void run() {
			if(notify[0] != ""){
				sendWaitNotify();
				getNimbusInfo();
			}
			if(isRun)
				waitNotify();
		}
	};

	public class CMDReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// getInt returns 0 when "CMD" is absent, so such a broadcast is handled as case 0.
			int CMD = bundle.getInt("CMD");
			switch (CMD) {
			case 0:
				// Only records the flag. A pending wait still completes, and getNotify then stops
				// re-arming if the flag is false.
				isRun = bundle.getBoolean("isRun");
				break;

			case 1:
				isRun = bundle.getBoolean("isRun");
				if(isRun) waitNotify();
				break;

			case 2:
				// Drops a queued getNotify so that it cannot start a new wait after the service is
				// asked to stop.
				handler_GetNotify.removeCallbacks(getNotify);
				stopService();
				break;
			}
		}
	}
	

	/**
	  * <pre>
	  * NIMBUS API : waitNotify
	  *       < Request Format >
	  *        
	  *       "simple_req.xml"
	  * </pre>	
	 * @param context
	 * @return event name and event message
	 */
	public String[] waitNotify(Context context){
		String sAssets = "simple_req.xml"; 
		String[] notify = {"", ""};
		String sRequestBody = NimbusAPI.getAsset(context, sAssets).replace("#NIMBUS_API_VERSION#", "1.0").replace("#OPERATION#", "waitNotify");
		// 60 * 30 * 1000 = 1,800,000 ms, i.e. 30 minutes, used for both the connect and read
		// timeouts so that the server can hold the request open.
		Document doc = httpClientRequest_WaitNotify(context, sRequestBody, 60 * 30 * 1000);
		// With no parsed document the result stays {"", ""}.
		if(doc != null)	notify = NimbusXmlParser.waitNotify(doc);
		
		return notify;	
	}
	
	private Document httpClientRequest_WaitNotify(Context context, String requestBody, int timeout){
		Document xmlDoc = null;
		try{
			HttpParams http_Params = new BasicHttpParams();
			HttpProtocolParams.setVersion(http_Params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_Params, timeout);
			HttpConnectionParams.setSoTimeout(http_Params, timeout);	
			
			//HttpPost set parameter
			httpClient = new DefaultHttpClient(http_Params);
			HttpPost http_Post = new HttpPost(NimbusAPI.getNimbusApiUrl());
			http_Post.addHeader("Connection", "close");
			http_Post.addHeader("Token", NimbusAPI.mNimbusAdminToken);
			http_Post.addHeader("Cache-Control", "Public");
			StringEntity data = new StringEntity(requestBody, "UTF-8");
			data.setContentType("text/xml");
			http_Post.setEntity(data);

			//Response 
			HttpResponse http_Response = httpClient.execute(http_Post);
    		
			switch(http_Response.getStatusLine().getStatusCode()){
				case HttpStatus.SC_OK:
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					try{
						// Rejects DOCTYPE declarations in the reply. If the parser lacks this
						// feature, the exception is ignored and parsing uses default settings.
						docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}catch(ParserConfigurationException e){
						// parser does not support this feature
					}
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					xmlDoc = docBuilder.parse(http_Response.getEntity().getContent());
					break;
				// For 401 and every other non-200 code, only the code is logged and null is
				// returned.
				case HttpStatus.SC_UNAUTHORIZED:
					Log.i(TAG, "return code : "+Integer.toString(HttpStatus.SC_UNAUTHORIZED));
					break;
				default:
					Log.i(TAG, "return code : " + http_Response.getStatusLine().getStatusCode());
					break;
			}
			
		}catch(Exception err){
			// Any failure (timeout, network error, bad XML) lands here and stops the loop after
			// this wait.
			Log.w(TAG, err.getMessage(), err);
			if(isRun)
				isRun = false;
		}finally{
			if(httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		
		return xmlDoc;
	}
	
}
