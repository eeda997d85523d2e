/*
 * Application subclass that serves as a shared hub for the app. It broadcasts "SetNimbusEvent"
 * intents to switch event handling on or off, and "SetCMD" intents to prepare or pause audio. It
 * pauses audio while a phone call rings or is off-hook, and prepares it again when the call ends.
 * At construction it picks random thumbnail ids. It also pairs a partial wake lock with
 * keep-screen-on on an activity window, so acquireWakeLock and releaseWakeLock are meant to be
 * called as a pair.
 */
package com.valtalix.scotti.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;

import java.util.Random;

/**
 * The purpose of GlobalVariable is :
 *      1. Save applications useful variables.
 * 
 */

public class GlobalVariable extends Application {

	/**
	 * Registers a new PhoneState on each call, and each listener keeps its own playing flag.
	 */
	public void setTelephonyListen() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(new PhoneState(), PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void startNimbusEvent() {
		// The start broadcast goes out only while the Nimbus connection flag is set, whereas
		// stopNimbusEvent sends its off command every time.
		if (NimbusAPI.mNimbusConnectFlag) {
			Intent intent = new Intent();
			intent.putExtra("CMD", 1);
			intent.putExtra("isRun", true);
			intent.setAction("SetNimbusEvent");
			sendBroadcast(intent);
		}		
	}
	
	public void stopNimbusEvent() {
		Intent intent = new Intent();
		intent.putExtra("CMD", 0);
		intent.putExtra("isRun", false);
		intent.setAction("SetNimbusEvent");
		sendBroadcast(intent);		
	}
	
	/**
	 * PhoneState sends this when a call goes idle, to restore audio it paused.
	 */
	public void sendServicePrepareAudio() {
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_PREPARE_AUDIO);
		intent.putExtra("isNewPlay", false);
		intent.setAction("SetCMD");
		sendBroadcast(intent);
	}
	
	public void sendServicePauseAudio()	{
		Intent intent = new Intent();
		intent.putExtra("CMD", NimbusConstants.CMD_PAUSE_AUDIO);
		intent.setAction("SetCMD");
		sendBroadcast(intent);
	}
	
	public class PhoneState extends PhoneStateListener {
		/**
		 * Records whether this listener did the pausing, so that going idle only re-prepares audio
		 * this listener stopped.
		 */
		private boolean isPlayingFlag = false;
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				System.out.println("CALL_STATE_IDLE");
				if (isPlayingFlag) {
					sendServicePrepareAudio();
					isPlayingFlag = false;
				}
				
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				System.out.println("CALL_STATE_OFFHOOK");
				if (MusicUtil.audioIsPlaying) {
					sendServicePauseAudio();
					isPlayingFlag = true;
				}
				
				break;
			// Example: audio plays and a call rings, so audio is paused and the flag is set. On
			// answering, OFFHOOK sees no audio playing and leaves the flag set. On hang-up, IDLE
			// prepares the audio and clears the flag. Ringing while nothing plays clears the flag
			// instead.
			case TelephonyManager.CALL_STATE_RINGING:
				System.out.println("CALL_STATE_RINGING");
				if (MusicUtil.audioIsPlaying) {
					sendServicePauseAudio();
					isPlayingFlag = true;
				}
				else {
					isPlayingFlag = false;
				}
				
				break;

			default:
				break;
			}

		}
	}
	
	//---------------------------------------------------------
	
	public DataListProvider mDataProvider = null;
	public CThumbnailDBCacheDB mCacheDB = null;
	
	public int thumbnailID_Photo = 0;
	public int thumbnailID_Audio = 0;
	public int thumbnailID_Video = 0;
	
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * nextInt(48) gives each of the three ids an independent value from 0 to 47.
	 */
	public GlobalVariable() {
		Random rand = new Random();
		thumbnailID_Photo = rand.nextInt(48);
		thumbnailID_Audio = rand.nextInt(48);
		thumbnailID_Video = rand.nextInt(48);
	}
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The wake lock keeps
	 * the CPU running, and the window flag keeps the screen on.
	 */
	public void acquireWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Each call overwrites the field with a new lock, so pair every acquire with one
		// releaseWakeLock.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
		
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		
		Activity activity = (Activity) context;
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	public void releaseWakeLock(Context context) {
		// The null check and reset let release run more than once without touching the lock again,
		// while the screen flag is still cleared each time.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		Activity activity = (Activity) context;
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
}
