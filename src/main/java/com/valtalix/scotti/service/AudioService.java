/*
 * Plays a list of music tracks in a background service that is controlled by broadcasts: the
 * "SetCMD" receiver sets the list, index, repeat and shuffle state and triggers play, pause, stop,
 * previous and next. All playback goes through one MediaPlayer. runPlayAudio stops it, then a
 * worker thread resolves the track, resets the player and prepares it, and onPrepared starts it
 * and posts the ongoing notification. A handler loop broadcasts the play state and seek position
 * every 200 ms. The completion and error callbacks move through the list according to repeatMode
 * and shuffle. Tracks come from MusicUtil.bundleMusicList or from DataListProvider, chosen by
 * mDBSourceList, and totalFiles is only set by the two list commands, so one of them has to arrive
 * before playback.
 */
package com.valtalix.scotti.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.playscreen.AudioPlayScreen;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.util.MusicUtil;
import com.valtalix.scotti.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AudioService extends Service {

	/**
	 * The same ID is passed to notify and to cancel, so a new notification replaces the earlier
	 * one and cancel removes it.
	 */
	protected static final int NOTIFICATION_ID = 8825252;

	private String TAG = AudioService.class.getSimpleName();

	/**
	 * Track currently loaded; the play worker thread assigns it, and the notification, the error
	 * messages and the AudioIsPlaying broadcast read it.
	 */
	private MusicItem curMusicItem;
	private NotificationManager notificationManager;
	private Notification notification;

	/**
	 * Posts updateAudioIsPlaying repeatedly; removeCallbacks is always called before a new post,
	 * so only one copy of the loop is queued.
	 */
	private final Handler handler_UpdateAudioIsPlaying = new Handler();
	private CMDReceiver receiverCMD;
	private MediaPlayer player;
	/**
	 * musicIndex is a position in the active source; in shuffle mode it is taken from shuffleList,
	 * a random permutation of 0..totalFiles-1, at position shuffleIndex.
	 */
	private int musicIndex = 0;
	private int totalFiles = 0;
	private int curTime = 0;
	private int totalTime = 0;
	private int secondaryProgressPercent = 0;
	/**
	 * When true, runPlayAudio broadcasts the new index before it loads the track.
	 */
	private boolean openDialog = false;
	/**
	 * 2 repeats the current track, 0 stops after the last track, and any other value wraps around
	 * to the start of the list.
	 */
	private int repeatMode = 0;
	private boolean shuffle = false;
	private ArrayList<Integer> shuffleList = new ArrayList<Integer>();
	private int shuffleIndex;
	private ArrayList<MusicItem> musicList;
	/**
	 * While true, runNextPlayAudio does nothing and the play thread reports no errors; play,
	 * previous and next clear it.
	 */
	private boolean audioStopFlag = false;
	private static String mMACAddress = "00:00:00:00:00:00";

	/**
	 * Count of tracks that failed; once it reaches the list size, runNextPlayAudio stops
	 * advancing, so a list where every track fails does not cycle forever.
	 */
	private int totalErrorAudio = 0;

	/**
	 * Selects the track source: DataListProvider when true, musicList when false.
	 */
	private boolean mDBSourceList = false;
	private DataListProvider mDataListProvider = new DataListProvider(this);
	private ProviderQueryData<MusicItem> mMusicQuery = new ProviderQueryData<MusicItem>();

	/**
	 * Localytics
	 */
	private LocalyticsSession localyticsSession;

	/**
	 * In list mode, returns a new empty MusicItem when the list is null or empty or Position is
	 * past its end.
	 */
	private MusicItem getMusicItemFormList(int Position) {
		MusicItem musicItemData = new MusicItem();
		if (mDBSourceList) {
			musicItemData = mDataListProvider.GetMusicPlayerData(mMusicQuery, Position);
		} else {
			if (musicList != null && musicList.size() > 0 && Position < musicList.size()) {
				musicItemData = musicList.get(Position);
			}
		}
		return musicItemData;
	}

	/*
	 * Get MusicItem from Music List
	 */
	private MusicItem getMusicItem(int Position) {
		MusicItem musicItemData = new MusicItem();
		musicItemData = getMusicItemFormList(Position);
		// When album, art path and artist are all empty, the metadata is looked up by location and
		// path. The result is kept only in list mode, only when it has a non-empty path and at
		// least one of those fields, and it is written back into musicList so that position is not
		// looked up again.
		if (musicItemData.getAlbum().equals("") && musicItemData.getAlbumArtPath().equals("") && musicItemData.getArtist().equals("")) {
			MusicItem tempMusicItemData = MusicUtil.getMusicItem(AudioService.this, musicItemData.getLocation(),
					musicItemData.getPath());
			if (tempMusicItemData != null && tempMusicItemData.getPath() != null && !tempMusicItemData.getPath().equals("")
					&& ((!tempMusicItemData.getAlbum().equals("") || !tempMusicItemData.getAlbumArtPath().equals("") || !tempMusicItemData
							.getArtist().equals(""))) && !mDBSourceList) {
				musicItemData = tempMusicItemData;
				musicList.set(Position, musicItemData);
			}
		}
		return musicItemData;
	}

	/**
	 * Returns 0 in list mode when no list has been set.
	 */
	private int getMusicItemSize() {
		int size = 0;
		if (mDBSourceList) {
			size = mDataListProvider.GetMusicPlayerTotalCount();
		} else {
			if (musicList != null)
				size = musicList.size();
		}
		return size;
	}

	/*
	 * NotificationManager
	 */
	private void sendNotification() {
		// Relies on notificationManager having been assigned by closeNotification, which onCreate
		// calls; this method never fetches it.
		if (curMusicItem != null) {

			/* Icon */
			int icon = R.drawable.stat_notify_musicplayer;
			/* create notification */
			notification = new Notification(icon, getString(R.string.public_now_playing) + ": " + curMusicItem.getTitle(), 0);

			/* Ongoing notification */
			notification.flags = Notification.FLAG_ONGOING_EVENT;

			/* Intent Activity */
			Intent notificationIntent = new Intent(this, AudioPlayScreen.class);
			// Tapping the notification opens AudioPlayScreen with isNewPlayer set to false.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNewPlayer", false);
			notificationIntent.putExtras(bundle);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(this, curMusicItem.getTitle(), getString(R.string.audio_notification_text), contentIntent);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private void closeNotification() {
		// Fetches the manager on every call, and this is the field that sendNotification later
		// reuses.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/*
	 * StopService
	 */
	private void stopService() {
		// The polling loop is removed first so it cannot call getCurrentPosition on the player
		// after release. The receiver is unregistered so no command arrives during teardown. The
		// player is stopped before it is released.
		handler_UpdateAudioIsPlaying.removeCallbacks(updateAudioIsPlaying);

		unregisterReceiver(receiverCMD);
		runStopAudio();

		player.release();
		stopSelf();

	}

	/**
	 * Binding is not supported; clients control the service only through the "SetCMD" broadcast
	 * and its int extra "CMD".
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		/*
		 * Register command receiver
		 */
		receiverCMD = new CMDReceiver();
		IntentFilter filterCMD = new IntentFilter();
		filterCMD.addAction("SetCMD");
		registerReceiver(receiverCMD, filterCMD);

		/* OnListener */
		player = new MediaPlayer();
		player.setOnBufferingUpdateListener(playerUpdate_handler);
		player.setOnCompletionListener(playerCompletion_handler);
		player.setOnErrorListener(playerError_handler);
		player.setOnPreparedListener(playerPrepared_handler);

		// Clears any notification left from an earlier run and assigns notificationManager.
		closeNotification();

		handler_UpdateAudioIsPlaying.removeCallbacks(updateAudioIsPlaying);
		handler_UpdateAudioIsPlaying.postDelayed(updateAudioIsPlaying, 0);

		Log.e(TAG, "Service_AudioService --> onCreate");

		// Starts the per-session time counter at zero; onDestroy reports it.
		LocalyticsConstants.TIME_SPENT_ON_MUSIC_PLAYER_VALUE.TIME_SPENT = 0;

		/**
		 * Open Localytics session
		 */
		localyticsSession = new LocalyticsSession(getApplicationContext()); // Context used to access device resources

		localyticsSession.open(LocalyticsConstants.getCustomDimension());
		localyticsSession.upload();

	}

	@Override
	public void onDestroy() {
		// TIME_SPENT is divided by 1000 to get seconds, e.g. 95500 becomes 95, which is then
		// bucketed. The event is tagged only when the value is non-zero and the bucket is
		// non-empty.
		int time = (int) (LocalyticsConstants.TIME_SPENT_ON_MUSIC_PLAYER_VALUE.TIME_SPENT / 1000);
		String timeSpentOnMusicPlayer = LocalyticsConstants.getTimeBucket(time);

		Log.e(TAG, "timeSpentOnMusicPlayer raw = " + time);
		Log.e(TAG, "timeSpentOnMusicPlayer = " + timeSpentOnMusicPlayer);

		if (time != 0 && !timeSpentOnMusicPlayer.equals("")) {
			Log.e(TAG, "Tagging TIME_SPENT_ON_MUSIC_PLAYER");
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("Time Spent (Seconds)", timeSpentOnMusicPlayer);
			attributes.put("Time Spent (Seconds) - Raw", time + "");
			localyticsSession.tagEvent("Time spent on Music Player Per Session", attributes);
		}

		localyticsSession.close(LocalyticsConstants.getCustomDimension());

		closeNotification();

		stopService();

		Log.e(TAG, "Service_AudioService --> onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startID) {
		handler_UpdateAudioIsPlaying.removeCallbacks(updateAudioIsPlaying);
		handler_UpdateAudioIsPlaying.postDelayed(updateAudioIsPlaying, 0);
		Log.e(TAG, "Service_AudioService --> onStart");
	}

	/**
	 * The position is read only while playing and while MusicUtil.setSeekBarFlag is false;
	 * CMD_SET_SEEKBAR_PROGRESS clears that flag after it seeks.
	 */
	private Runnable updateAudioIsPlaying = new Runnable() {
		public void run() {
			/*
			 * Audio Seek Bar
			 */
			if (MusicUtil.audioIsPlaying) {
				if (!MusicUtil.setSeekBarFlag) {
					curTime = player.getCurrentPosition();
					sendAudioSeekBar();
				}
			}

			/*
			 * Now is Playing
			 */
			sendAudioIsPlaying();

			// Re-posts itself, which gives five updates a second until stopService removes it.
			handler_UpdateAudioIsPlaying.postDelayed(this, 200);
		}
	};

	/*
	 * Audio Functions
	 */
	private void runPrepareAudio() {

		// Called from onPrepared and from CMD_PREPARE_AUDIO to resume playback. It starts only if
		// not already playing, copies the real state into MusicUtil.audioIsPlaying and shows the
		// notification.
		if (!player.isPlaying()) {
			player.start();
		}

		MusicUtil.audioIsPlaying = player.isPlaying();

		sendNotification();

	}

	private void runPauseAudio() {
		if (player.isPlaying())
			player.pause();

		MusicUtil.audioIsPlaying = player.isPlaying();

		closeNotification();
	}

	private void runStopAudio() {
		if (player.isPlaying())
			player.stop();

		MusicUtil.audioIsPlaying = player.isPlaying();

		closeNotification();
	}

	/**
	 * State 0 moves to the previous track, 1 to the next, and any other value replays musicIndex
	 * unchanged. Without shuffle and with 4 tracks, next from index 3 wraps to 0 and resets the
	 * error count, and previous from 0 wraps to 3.
	 */
	private void runNextPlayAudio(int state) {
		if (!audioStopFlag) {
			if (totalErrorAudio < getMusicItemSize()) {
				if (state == 0) {
					if (shuffle) {
						shuffleIndex--;
						if (shuffleIndex < 0) {
							// Going back past the start builds a new permutation and moves to its
							// last slot; this overrides the 0 that makeAutoShuffleList sets.
							makeAutoShuffleList();
							shuffleIndex = totalFiles - 1;
						}

						musicIndex = shuffleList.get(shuffleIndex);
						Log.i("shuffleIndex", "shuffleIndex=" + shuffleIndex);
						Log.i("musicIndex", "musicIndex=" + musicIndex);
					} else {
						musicIndex--;
						if (musicIndex < 0) {
							musicIndex = totalFiles - 1;
						}
					}

				} else if (state == 1) {
					if (shuffle) {
						shuffleIndex++;
						if (shuffleIndex > (totalFiles - 1)) {
							shuffleIndex = 0;
							// Going forward past the end builds a new permutation, which starts
							// again at slot 0.
							makeAutoShuffleList();
						}

						musicIndex = shuffleList.get(shuffleIndex);
						Log.i("shuffleIndex", "shuffleIndex=" + shuffleIndex);
						Log.i("musicIndex", "musicIndex=" + musicIndex);

					} else {
						musicIndex++;
						if (musicIndex > (totalFiles - 1)) {
							musicIndex = 0;
							totalErrorAudio = 0;
						}
					}
				}
				runPlayAudio(state);
			}
		}
	}

	/**
	 * Stops the player synchronously, then resolves the track and runs the blocking prepare() on a
	 * new thread; onPrepared starts playback. Failures go to sendErrorMSG, which may start the
	 * next track from this worker thread.
	 */
	private void runPlayAudio(final int state) {

		/*
		 * player set DataSource
		 */
		runStopAudio();

		// Broadcasts the index the caller has already chosen.
		if (openDialog) {
			sendAudioPlaying();
		}

		Thread runPlayThread = new Thread(new Runnable() {
			public void run() {

				// curMusicItem changes only after runPlayAudio has returned, on the worker thread.
				curMusicItem = getMusicItem(musicIndex);

				try {

					String filePath = "";
					if (curMusicItem != null) {
						// Locations "0" and "1" are streamed from the device
						if (curMusicItem.getLocation().equals("0")
								|| curMusicItem.getLocation().equals("1")) {
							// The device base URL plus the URL-encoded path; other locations pass
							// the path straight to setDataSource.
							filePath = NimbusAPI.getNimbusUrl();
							filePath += StringUtil.urlEncode(curMusicItem.getPath());
						} else {
							filePath = curMusicItem.getPath();
						}
					}
					// One play thread at a time resets and prepares the player, so a quick
					// second next waits for the first instead of preparing over it.
					synchronized (player) {
						player.reset();
						player.setDataSource(filePath);
						player.prepare();
					}

				} catch (IllegalArgumentException e) {
					// Each failure is reported unless a stop was requested; sendErrorMSG counts
					// the failure and may advance.
					Log.e("===MediaPlayerSetErrorArgument===", "\nMSG:" + e.getMessage());
					if (!audioStopFlag) {

						String strTotal = getString(R.string.public_cannot_be_played);
						sendErrorMSG(String.format(strTotal, curMusicItem.getTitle()));

					}
				} catch (IllegalStateException e) {
					Log.e("===MediaPlayerSetErrorState===", "\nMSG:" + e.getMessage());
					if (!audioStopFlag) {

						String strTotal = getString(R.string.public_cannot_be_played);
						sendErrorMSG(String.format(strTotal, curMusicItem.getTitle()));

					}
				} catch (SecurityException e) {
					Log.e("===MediaPlayerSetErrorSecurity===", "\nMSG:" + e.getMessage());
					if (!audioStopFlag) {

						String strTotal = getString(R.string.public_cannot_be_played);
						sendErrorMSG(String.format(strTotal, curMusicItem.getTitle()));

					}
				} catch (IOException e) {
					Log.e("===MediaPlayerSetIOException===", "\nMSG:" + e.getMessage());
					if (!audioStopFlag) {

						String strTotal = getString(R.string.public_cannot_be_played);
						sendErrorMSG(String.format(strTotal, curMusicItem.getTitle()));

					}
				}

			}
		});

		runPlayThread.start();
	}

	/*
	 * Audio Listener
	 */
	private MediaPlayer.OnBufferingUpdateListener playerUpdate_handler = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			secondaryProgressPercent = percent;
		}
	};

	private MediaPlayer.OnCompletionListener playerCompletion_handler = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "playerCompletion_handler");

			// Stops first, then picks what to play next with the same rules as sendErrorMSG; in
			// MSC mode nothing is played automatically.
			runStopAudio();

			if (!NimbusAPI.isMSCMode()) {
				// repeat one
				if (repeatMode == 2) {
					runPlayAudio(1);
				} else if (shuffle) {
					// Repeat is off and this is the last slot of the shuffle order, so playback
					// ends here.
					if (repeatMode == 0 && shuffleIndex == (totalFiles - 1)) {

					} else {
						runNextPlayAudio(1);
					}
				} else {
					if (repeatMode == 0 && musicIndex == (totalFiles - 1)) {

					} else {
						runNextPlayAudio(1);
					}
				}
			}
		}
	};

	private MediaPlayer.OnErrorListener playerError_handler = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

			Log.d(TAG, "playerError_handler");

			// The failed item is dropped from the recent list. If there is no device connection,
			// or the device is the one the list was set for, one track is reported as unplayable.
			// Otherwise the device changed, so the count is set to the list size, which stops any
			// further track from being tried.
			MusicUtil.removeDeletedNimbusRecentList(AudioService.this, curMusicItem);

			if (!NimbusAPI.mNimbusConnectFlag || mMACAddress.equals(NimbusAPI.mNimbusMACAddress)) {
				if (!audioStopFlag) {
					String strTotal = getString(R.string.public_cannot_be_played);
					sendErrorMSG(String.format(strTotal, curMusicItem.getTitle()));
				}
			} else {
				// With 10 tracks the count becomes 10, sendErrorMSG raises it to 11, and the 11 <
				// 10 check in runNextPlayAudio fails.
				totalErrorAudio = getMusicItemSize();
				sendErrorMSG(getString(R.string.public_scotti_is_not_respond));
			}

			MusicUtil.audioIsPlaying = player.isPlaying();

			// Handled: sendErrorMSG has already moved on, so no completion call may follow.
			return true;
		}
	};

	private MediaPlayer.OnPreparedListener playerPrepared_handler = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.e(TAG, "OnPreparedListener");

			// Duration in milliseconds, broadcast before playback starts.
			totalTime = mp.getDuration();

			sendAudioIsPrepared();

			runPrepareAudio();
		}
	};

	/*
	 * Broadcast Receiver For Service
	 */
	public class CMDReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// The int extra "CMD" selects the action; the other extras carry each command's
			// arguments.
			int CMD = b.getInt("CMD");

			switch (CMD) {
			case NimbusConstants.CMD_STOP_SERVICE:
				Log.e(TAG, "CMD_STOP_SERVICE");
				// stopSelf leads to onDestroy, which does the cleanup.
				stopSelf();
				break;

			case NimbusConstants.CMD_OPEN_DIALOG:
				Log.e(TAG, "CMD_OPEN_DIALOG");
				openDialog = b.getBoolean("openDialog");
				break;

			case NimbusConstants.CMD_PREPARE_AUDIO:
				Log.e(TAG, "CMD_PREPARE_AUDIO");
				boolean isNewPlay = b.getBoolean("isNewPlay");
				// true loads musicIndex from scratch; false only resumes the player that is
				// already prepared.
				if (isNewPlay) {
					runPlayAudio(1);
					Log.e(TAG, "isNewPlay True");
				} else {
					runPrepareAudio();
					Log.e(TAG, "isNewPlay False");
				}
				break;

			case NimbusConstants.CMD_PLAY_AUDIO:
				//Reset the TIME_SPENT_ON_MUSIC_PLAYER for new song
				LocalyticsConstants.TIME_SPENT_ON_MUSIC_PLAYER_VALUE.stopTimer();
				LocalyticsConstants.TIME_SPENT_ON_MUSIC_PLAYER_VALUE.startTimer();
				Log.e(TAG, "CMD_PLAY_AUDIO");

				musicIndex = b.getInt("musicIndex");
				audioStopFlag = false;

				if (MusicUtil.IsPlayAll) {
					MusicUtil.IsPlayAll = false;
				}

				// The requested index is replaced by the current slot of the shuffle order, which
				// is slot 0 right after a list command.
				if (MusicUtil.IsShuffleAll) {
					musicIndex = shuffleList.get(shuffleIndex);
					MusicUtil.IsShuffleAll = false;
				}
				runPlayAudio(1);
				break;

			case NimbusConstants.CMD_PAUSE_AUDIO:
				Log.e(TAG, "CMD_PAUSE_AUDIO");
				runPauseAudio();
				break;

			case NimbusConstants.CMD_STOP_AUDIO:
				Log.e(TAG, "CMD_STOP_AUDIO");

				//TIME_SPENT_ON_MUSIC_PLAYER Time Ticket should be stop
				LocalyticsConstants.TIME_SPENT_ON_MUSIC_PLAYER_VALUE.stopTimer();

				// A true value also clears the error count and blocks auto-advance; a false value
				// only stops the current track.
				audioStopFlag = b.getBoolean("audioStopFlag");
				if (audioStopFlag)
					totalErrorAudio = 0;
				runStopAudio();

				break;

			case NimbusConstants.CMD_PREV_AUDIO:
				Log.e(TAG, "CMD_PREV_AUDIO");
				audioStopFlag = false;
				runNextPlayAudio(0);
				break;

			case NimbusConstants.CMD_NEXT_AUDIO:
				Log.e(TAG, "CMD_NEXT_AUDIO");
				audioStopFlag = false;
				runNextPlayAudio(1);
				break;

			case NimbusConstants.CMD_SET_AUDIO_LIST:
				Log.e(TAG, "CMD_SET_AUDIO_LIST");
				// Records the device the list belongs to, so onError can tell whether the device
				// changed. musicList holds the same list object as MusicUtil.bundleMusicList, so
				// the metadata written back by getMusicItem goes into that shared list.
				mMACAddress = NimbusAPI.mNimbusMACAddress;
				mDBSourceList = false;
				musicList = MusicUtil.bundleMusicList;
				totalFiles = getMusicItemSize();
				makeAutoShuffleList();

				break;

			case NimbusConstants.CMD_SET_SEEKBAR_PROGRESS:
				Log.e(TAG, "CMD_SET_SEEKBAR_PROGRESS");

				int seekBarProgress = b.getInt("seekBarProgress");
				// Seeks to the given millisecond position and lets the polling loop report the
				// position again.
				player.seekTo(seekBarProgress);
				MusicUtil.setSeekBarFlag = false;

				break;

			case NimbusConstants.CMD_SET_REPEAT_MODE:
				Log.e(TAG, "CMD_SET_REPEAT_MODE");

				repeatMode = b.getInt("repeatMode");
				// In repeat-one mode, looping makes the player restart the track itself.
				if (repeatMode == 2) {
					player.setLooping(true);
				} else {
					player.setLooping(false);
				}

				break;

			case NimbusConstants.CMD_SET_SHUFFLE_MODE:
				Log.e(TAG, "CMD_SET_SHUFFLE_MODE");

				// Only the flag changes; shuffleList and shuffleIndex keep their current values.
				shuffle = b.getBoolean("shuffle");

				break;

			case NimbusConstants.CMD_GET_AUDIO_LIST:
				Log.e(TAG, "CMD_GET_AUDIO_LIST");

				sendAudioList();

				break;

			case NimbusConstants.CMD_SET_AUDIO_DB_LIST:
				Log.e(TAG, "CMD_SET_AUDIO_DB_LIST");
				mMACAddress = NimbusAPI.mNimbusMACAddress;
				mDBSourceList = true;
				// Resets the query and drops the in-memory list; the size now comes from the
				// provider.
				mMusicQuery.Clear();
				musicList = null;
				totalFiles = getMusicItemSize();
				makeAutoShuffleList();

				break;
			default:
				break;
			}

		}
	}

	private void sendAudioSeekBar() {
		Intent intent = new Intent();
		intent.putExtra("curTime", curTime);
		intent.setAction("AudioNowSeekBar");
		sendBroadcast(intent);
	}

	private void sendAudioIsPlaying() {
		Intent intent = new Intent();
		intent.putExtra("IsAudioPlaying", MusicUtil.audioIsPlaying);
		intent.putExtra("shuffle", shuffle);
		// The track is attached only while playing.
		if (MusicUtil.audioIsPlaying) {
			intent.putExtra("MUSIC_ITEM", curMusicItem);
		}
		intent.setAction("AudioIsPlaying");
		sendBroadcast(intent);
	}

	private void sendErrorMSG(String errorMSG) {

		// In MSC mode the count is set to the list size, which ends auto-advance; otherwise it
		// goes up by one. With 5 tracks, repeatMode 1 and two earlier failures, the count becomes
		// 3 and the next track is tried.
		if (NimbusAPI.isMSCMode()) {
			totalErrorAudio = getMusicItemSize();
		} else {
			totalErrorAudio++;
		}

		Intent intent = new Intent();
		intent.putExtra("errorMSG", errorMSG);
		intent.putExtra("totalErrorAudio", totalErrorAudio);
		intent.setAction("AudioPlayErrorMSG");
		sendBroadcast(intent);

		if (!NimbusAPI.isMSCMode()) {
			if (repeatMode == 2) {
				// Repeat-one retries the same track until the failures reach the list size.
				if (totalErrorAudio < getMusicItemSize())
					runPlayAudio(1);
			} else if (shuffle) {
				if (repeatMode == 0 && shuffleIndex == (totalFiles - 1)) {

				} else {
					runNextPlayAudio(1);
				}
			} else {
				if (repeatMode == 0 && musicIndex == (totalFiles - 1)) {

				} else {
					runNextPlayAudio(1);
				}
			}
		}
	}

	private void sendAudioPlaying() {
		Intent intent = new Intent();
		intent.putExtra("musicIndex", musicIndex);
		intent.setAction("AudioPlayingMSG");
		sendBroadcast(intent);
	}

	private void sendAudioList() {
		Intent intent = new Intent();
		// Reports the source, position and times, not the tracks themselves.
		intent.putExtra("isDBSource", mDBSourceList);
		intent.putExtra("musicIndex", musicIndex);
		intent.putExtra("curTime", curTime);
		intent.putExtra("totalTime", totalTime);
		intent.setAction("AudioNowList");
		sendBroadcast(intent);
	}

	private void sendAudioIsPrepared() {
		Intent intent = new Intent();
		intent.putExtra("musicIndex", musicIndex);
		intent.putExtra("totalTime", totalTime);
		intent.setAction("AudioIsPrepared");
		sendBroadcast(intent);

		// The track goes into the recent list only after the prepared broadcast.
		MusicUtil.addToRecentList(AudioService.this, curMusicItem);
	}

	private void makeAutoShuffleList() {
		// Rebuilds the identity list 0..totalFiles-1 and shuffles it with a Random seeded from
		// nanoTime, e.g. 4 tracks gives something like [2,0,3,1]. With 0 tracks the list stays
		// empty. shuffleIndex goes back to 0.
		if (!shuffleList.isEmpty()) {
			shuffleList.clear();
		}

		for (int c = 0; c < totalFiles; c++) {
			shuffleList.add(c);
		}

		long seed = System.nanoTime();
		Log.i("seed", "seed=" + seed);
		Collections.shuffle(shuffleList, new Random(seed));
		shuffleIndex = 0;
	}

}
