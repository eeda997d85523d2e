/*
 * Holds the naming constants and small helpers used to build analytics data. The nested classes
 * hold screen names, event names, and attribute keys and values as String constants. It also keeps
 * static timers that add up wall-clock milliseconds for each feature, a custom-dimension list
 * seeded with the app version string, functions that map counts, sizes and times to fixed bucket
 * labels, and a classifier that maps a file extension to a type code. All state is static and
 * shared across the process, so each *_VALUE timer is shared by every caller. A timer is used as
 * initializeTimer or startTimer followed by stopTimer. Each bucket helper returns an empty string
 * for any input that none of its branches covers, such as a negative value.
 */
package com.valtalix.scotti.localytics;

import android.util.Log;

import com.valtalix.scotti.protocol.NimbusAPI;

import java.util.ArrayList;
import java.util.List;

public class LocalyticsConstants {

	/**
	 * GLOBAL
	 */

	public static List<String> custom_dimensions = new ArrayList<String>();

	/**
	 * A process-wide session value starting at 0; nothing in this class reads or changes it.
	 */
	public static int iSession = 0;
	private static boolean bFirstRun = true;

	/**
	 * FILE TYPES
	 */
	public static int PHOTO = 1, MUSIC = 2, VIDEO = 3, OTHER = 4;

	/**
	 * Screen names as compile-time String constants. Because they are constant expressions, they
	 * are legal in this non-static inner class and are read as SCREEN_NAME.X without any instance
	 * of the outer class.
	 */
	public class SCREEN_NAME {
		public static final String MEDIA_REMOTE = "Media Remote";
		public static final String DEVICES_LIST = "Devices List";
		public static final String FILES_FOLDER_VIEW_LOCAL = "Files Folder View (Local)";
		public static final String FILES_FOLDER_VIEW_REMOTE = "Files Folder View (Remote)";
		public static final String FILES_INDIVIDUAL_VIEW = "Files - Individual File View";
		public static final String FILES_SORT_METHOD = "Files - Sort Method";
		public static final String FILES_SEARCH = "Files - Search";

		public static final String PHOTOS_ALBUM_LIST_LOCAL = "Photos - Album List (Local)";
		public static final String PHOTOS_INDIVIDUAL_ALBUM = "Photos - Individual Album";
		public static final String PHOTOS_SEARCH = "Photos Search";
		public static final String INDIVIDUAL_PHOTO = "Individual Photo";
		public static final String SLIDE_SHOW_MODE = "Slide Show Mode";
		public static final String PHOTOS_ALBUM_LIST_REMOTE = "Photos - Album List (Remote)";
		public static final String EDIT_PHOTO = "Edit Photo";

		/**
		 * The music screens come in (Local) and (Remote) pairs that differ only in the suffix
		 * text. The other media groups follow the same pattern, so a new screen usually needs both
		 * strings.
		 */
		public static final String MUSIC_RECENT_LOCAL = "Music - Recent (Local)";
		public static final String MUSIC_ARTISTS_LOCAL = "Music - Artists (Local)";
		public static final String MUSIC_SONGS_LOCAL = "Music - Songs (Local)";
		public static final String MUSIC_ALBUMS_LOCAL = "Music - Albums (Local)";
		public static final String MUSIC_GENRES_LOCAL = "Music - Genres (Local)";
		public static final String SONG_LIST = "Song List";
		public static final String INDIVIDUAL_SONG = "Individual Song";
		public static final String MUSIC_RECENT_REMOTE = "Music - Recent (Remote)";
		public static final String MUSIC_ARTISTS_REMOTE = "Music - Artists (Remote)";
		public static final String MUSIC_SONGS_REMOTE = "Music - Songs (Remote)";
		public static final String MUSIC_ALBUMS_REMOTE = "Music - Albums (Remote)";
		public static final String MUSIC_GENRES_REMOTE = "Music - Genres (Remote)";

		public static final String VIDEO_LIST_LOCAL = "Video List (Local)";
		public static final String INDIVIDUAL_VIDEO = "Individual Video";
		public static final String VIDEO_LIST_REMOTE = "Video List (Remote)";

		public static final String ADD_MENU = "Add Menu";
		public static final String FILE_ACTION_MENU = "File Action Menu";
		public static final String PLAY_MENU = "Play Menu";
		public static final String SHARE_MENU = "Share Menu";

		public static final String UPLOAD_MENU = "Upload Menu";
		public static final String FILES_DOWNLOADING_PROMPT = "Files - Downloading Prompt";

		public static final String SETTINGS = "Settings";
		public static final String WIFI_SETTINGS = "Wi-Fi Settings";
		public static final String ADMIN_LOGIN_PROMPT = "Admin Login Prompt";
		public static final String FIRMWARE_UPGRADE_PROMPT = "Firmware Upgrade Prompt";
		public static final String RESTORE_FACTORY_SETTINGS_PROMPT = "Restore Factory Settings Prompt";
		public static final String FORMAT_REMOTE_PROMPT = "Format Remote Prompt";
		public static final String POWER_SAVE_TIMER_PROMPT = "Power Save Timer Prompt";
		public static final String ABOUT = "About";
		public static final String ABOUT_LEGAL = "About - Legal";
		public static final String ABOUT_LICENSE_AGREEMENT = "About - License Agreement";
		public static final String ABOUT_PRIVACY_POLICY = "About - Privacy Policy";
		public static final String CONNECT_TO_WIFI_PROMPT = "Connect to Wi-fi Prompt";
		public static final String DETAILS_REMOTE = "Details (Remote)";
		public static final String ADMIN_LOGOUT_PROMPT = "Admin Logout Prompt";
		public static final String CHANGE_ADMIN_PASSWORD = "Change Admin Password";
		public static final String CONNECT_TO_INTERNET = "Connect to Internet";
		public static final String SETTINGS_ADMIN_ENABLED = "Settings - Admin Enabled";

		public static final String ALL_SEARCH_LOCAL = "All Search - Local";
		public static final String ALL_SEARCH_REMOTE = "All Search - Remote";
		public static final String CREATE_ALBUM_PROMPT = "Create Album Prompt";
		public static final String ADD_PLAYLIST_PROMPT = "Add Playlist Prompt";
		public static final String HELP_GETTING_STARTED = "Help - Getting Started";
		public static final String HELP_ONLINE_SUPPORT = "Help - Online Support";
		public static final String HELP = "Help";
		public static final String SELECT_DESTINATION_PROMPT = "Select Destination Prompt";
		public static final String DELETE_PROMPT = "Delete Prompt";
		public static final String NEW_FOLDER_PROMPT = "New Folder Prompt";
		public static final String SELECT_MULTIPLE_FILES = "Select Multiple (Files)";
		public static final String SELECT_MULTIPLE_MUSIC = "Select Multiple (Music)";
		public static final String MUSIC_PLAYLISTS_REMOTE = "Music - Playlists (Remote)";
		public static final String MUSIC_PLAYLISTS_LOCAL = "Music - Playlists (Local)";
		public static final String SELECT_MULTIPLE_PHOTO = "Select Multiple (Photos)";
		public static final String SELECT_MULTIPLE_VIDEO = "Select Multiple (Videos)";
		public static final String TRANSFER_CONTACTS = "Transfer Contacts";
		public static final String VIDEO_EXPORT = "Video Export";
		public static final String SELECT_FILES_TO_UPLOAD = "Select Files to Upload";

	}

	/**
	 * EVENT_NAME
	 */
	public class EVENT_NAME {
		/**
		 * Event names as plain strings. Each one has a nested class further down with the same
		 * name, or the name without its " - Drive" suffix, that holds the attribute keys for that
		 * event.
		 */
		public static final String DRIVE_CONNECTED_TO_INTERNET = "Drive Connected to Internet";
		public static final String FILES_SUMMARY_DRIVE = "Files Summary - Drive";
		public static final String LOCAL_UTILIZATION_PHONE = "Local Utilization - Phone";
		public static final String MEDIA_SUMMARY_LOCAL = "Media Summary - Local";
		public static final String MUSIC_SUMMARY_DRIVE = "Music Summary - Drive";
		public static final String PHOTOS_SUMMARY_DRIVE = "Photos Summary - Drive";
		public static final String REMOTE_UTILIZATION_CARD = "Remote Utilization - Card";
		public static final String REMOTE_UTILIZATION_DRIVE = "Remote Utilization - Drive";
		public static final String SETTINGS_SUMMARY = "Settings Summary";
		public static final String TIME_SPENT_ON_MUSIC_PLAYER = "Time spent on Music Player Per Session";
		public static final String TIME_SPENT_ON_PHOTO_VIEWER = "Time spent on Photo Viewer Per Session";
		public static final String TIME_SPENT_ON_VIDEO_PLAYER = "Time spent on Video Player Per Session";
		public static final String TRANSFER_COMPLETED = "Transfer - Completed";
		public static final String VIDEOS_SUMMARY_DRIVE = "Videos Summary - Drive";
	}

	/**
	 * ATTRIBUTE_NAME : TRANSFER_COMPLETED
	 */

	public class TRANSFER_COMPLETED {

		public class ATTRIBUTE_NAME {
			/**
			 * Most keys here come in pairs: a plain name and the same name ending in " - Raw".
			 * FILE_ORIGIN and FILE_DESTINATION take their values from
			 * ATTRIBUTE_VALUE.FILE_ORIGIN_DESTINATION below.
			 */
			public static final String FILE_ORIGIN = "File Origin";
			public static final String FILE_DESTINATION = "File Destination";
			public static final String TOTAL_NO_OF_FILES = "Total # of Files";
			public static final String TOTAL_NO_OF_FILES_RAW = "Total # of Files - Raw";
			public static final String TOTAL_SIZE_MB = "Total Size (MB)";
			public static final String TOTAL_SIZE_MB_RAW = "Total Size (MB) - Raw";
			public static final String NO_OF_MUSIC = "# of Music";
			public static final String NO_OF_MUSIC_RAW = "# of Music - Raw";
			public static final String NO_OF_PHOTOS = "# of Photos";
			public static final String NO_OF_PHOTOS_RAW = "# of Photos - Raw";
			public static final String NO_OF_VIDEOS = "# of Videos";
			public static final String NO_OF_VIDEOS_RAW = "# of Videos - Raw";
			public static final String NO_OF_OTHER_FILES = "# of Other Files";
			public static final String NO_OF_OTHER_FILES_RAW = "# of Other Files - Raw";

		}

		/**
		 * ATTRIBUTE_VALUE : TRANSFER_COMPLETED
		 */

		public class ATTRIBUTE_VALUE {
			/**
			 * FILE_ORIGIN_DESTINATION : TRANSFER_COMPLETED
			 */
			public class FILE_ORIGIN_DESTINATION {
				/**
				 * The only two values defined for the origin and destination keys above. Each side
				 * is named independently, so Local to Local and Remote to Remote are as
				 * expressible as the mixed cases.
				 */
				public static final String LOCAL = "Local";
				public static final String REMOTE = "Remote";
			}
		}
	}

	/**
	 * ATTRIBUTE_NAME : FILES_SUMMARY
	 */
	public static class FILES_SUMMARY_VALUE {
		/**
		 * A counter that starts at 0 and is not changed anywhere in this class. initializeTimer
		 * clears only TIME_SPENT, so this count keeps its value across timer resets.
		 */
		public static int NO_OF_FILES_VIEWED_RAW = 0;
		/**
		 * The System.currentTimeMillis() value at which the running segment began. It is only
		 * meaningful while isTimerStarted is true; otherwise it holds the start of the last
		 * segment.
		 */
		public static long TIME_SPENT_START = 0;
		/**
		 * Running total in milliseconds over all start/stop segments since the last
		 * initializeTimer. For example, segments of 3,500 ms and 1,200 ms leave 4,700. The
		 * matching FILES_SUMMARY key text says seconds, but this field holds milliseconds.
		 */
		public static long TIME_SPENT = 0;
		/**
		 * True between startTimer and the next stopTimer. It is package-private, so other classes
		 * in this package can also read or set it.
		 */
		static boolean isTimerStarted = false;

		/**
		 * Marks a segment as running and records its start. If it is called again before
		 * stopTimer, the start moves to the new time, so the time since the earlier call is never
		 * added to TIME_SPENT.
		 */
		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		/**
		 * Adds the running segment's length to TIME_SPENT and clears the flag. For example, a
		 * start at 1,000 and a stop at 4,500 adds 3,500. Because of the flag, a second call
		 * without a new start only logs, so one segment is never counted twice.
		 */
		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				// Uses wall-clock time. If the device clock is changed between start and stop, the
				// amount added changes by the same offset, and it can be zero or negative.
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		/**
		 * Begins a new measurement: the total goes to 0 and a segment starts at once.
		 * TIME_SPENT_START is not cleared here because startTimer overwrites it. The counters in
		 * this class are left untouched.
		 */
		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Keys for the files summary event. TIME_SPENT and TIME_SPENT_RAW repeat the same strings used
	 * in the music, photos and videos summary classes, so keys alone do not tell these events
	 * apart.
	 */
	public class FILES_SUMMARY {

		public class ATTRIBUTE_NAME {
			public static final String NO_OF_FILES_VIEWED = "# of Files - Viewed";
			public static final String NO_OF_FILES_VIEWED_RAW = "# of Files - Viewed - Raw";
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : MUSIC_SUMMARY
	 */
	public static class MUSIC_SUMMARY_VALUE {
		/**
		 * Uses the same start/stop/initialize timer logic as FILES_SUMMARY_VALUE, but with its own
		 * static fields, so music timing runs independently of the other timers. Both counts stay
		 * 0 unless code outside this class changes them.
		 */
		public static int NO_OF_MUSIC_AVAILABLE_RAW = 0;
		public static int NO_OF_MUSIC_PLAYED_RAW = 0;
		public static long TIME_SPENT_START = 0;
		/**
		 * Milliseconds accumulated by stopTimer. It is cleared only by initializeTimer.
		 */
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Keys for the music summary event. Each count key has a " - Raw" partner, and the two time
	 * keys have the same text as in the other summary classes.
	 */
	public class MUSIC_SUMMARY {

		public class ATTRIBUTE_NAME {
			public static final String NO_OF_MUSIC_AVAILABLE = "# of Music - Available";
			public static final String NO_OF_MUSIC_AVAILABLE_RAW = "# of Music - Available - Raw";
			public static final String NO_OF_MUSIC_PLAYED = "# of Music - Played";
			public static final String NO_OF_MUSIC_PLAYED_RAW = "# of Music - Played - Raw";
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : PHOTOS_SUMMARY
	 */
	public static class PHOTOS_SUMMARY_VALUE {
		/**
		 * A separate copy of the timer and counters for photos. Calls on it never affect the
		 * music, video or files timers.
		 */
		public static int NO_OF_PHOTOS_AVAILABLE_RAW = 0;
		public static int NO_OF_PHOTOS_VIEWED_RAW = 0;
		public static long TIME_SPENT_START = 0;
		/**
		 * Milliseconds accumulated by stopTimer since the last initializeTimer.
		 */
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Keys for the photos summary event, laid out exactly like MUSIC_SUMMARY with "Photos" and
	 * "Viewed" in place of "Music" and "Played".
	 */
	public class PHOTOS_SUMMARY {

		public class ATTRIBUTE_NAME {
			public static final String NO_OF_PHOTOS_AVAILABLE = "# of Photos - Available";
			public static final String NO_OF_PHOTOS_AVAILABLE_RAW = "# of Photos - Available - Raw";
			public static final String NO_OF_PHOTOS_VIEWED = "# of Photos - Viewed";
			public static final String NO_OF_PHOTOS_VIEWED_RAW = "# of Photos - Viewed - Raw";
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : VIDEOS_SUMMARY
	 */
	public static class VIDEOS_SUMMARY_VALUE {
		/**
		 * A separate copy of the timer and counters for videos, with the same call order as the
		 * other *_VALUE classes.
		 */
		public static int NO_OF_VIDEOS_AVAILABLE_RAW = 0;
		public static int NO_OF_VIDEOS_PLAYED_RAW = 0;
		public static long TIME_SPENT_START = 0;
		/**
		 * Milliseconds accumulated by stopTimer since the last initializeTimer.
		 */
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Keys for the videos summary event, laid out like the music keys.
	 */
	public class VIDEOS_SUMMARY {

		public class ATTRIBUTE_NAME {
			public static final String NO_OF_VIDEOS_AVAILABLE = "# of Videos - Available";
			public static final String NO_OF_VIDEOS_AVAILABLE_RAW = "# of Videos - Available - Raw";
			public static final String NO_OF_VIDEOS_PLAYED = "# of Videos - Played";
			public static final String NO_OF_VIDEOS_PLAYED_RAW = "# of Videos - Played - Raw";
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : TIME_SPENT_ON_PHOTO_VIEWER
	 */
	public static class TIME_SPENT_ON_PHOTO_VIEWER_VALUE {
		/**
		 * A timer with no counters. Like the other timers, it stays separate from them.
		 */
		public static long TIME_SPENT_START = 0;
		/**
		 * Milliseconds accumulated by stopTimer. The key text in TIME_SPENT_ON_PHOTO_VIEWER below
		 * says seconds.
		 */
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Holds only the two time keys. They share their strings with the summary classes.
	 */
	public class TIME_SPENT_ON_PHOTO_VIEWER {

		public class ATTRIBUTE_NAME {
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : TIME_SPENT_ON_MUSIC_PLAYER
	 */
	public static class TIME_SPENT_ON_MUSIC_PLAYER_VALUE {
		/**
		 * A music-player timer separate from MUSIC_SUMMARY_VALUE, so the two can be running at the
		 * same time and hold different totals.
		 */
		public static long TIME_SPENT_START = 0;
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Keys for the music-player time event. The strings match those of the photo-viewer and
	 * video-player events.
	 */
	public class TIME_SPENT_ON_MUSIC_PLAYER {

		public class ATTRIBUTE_NAME {
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : TIME_SPENT_ON_VIDEO_PLAYER
	 */
	public static class TIME_SPENT_ON_VIDEO_PLAYER_VALUE {
		/**
		 * A video-player timer separate from VIDEOS_SUMMARY_VALUE. It follows the same start/stop
		 * rules.
		 */
		public static long TIME_SPENT_START = 0;
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Keys for the video-player time event.
	 */
	public class TIME_SPENT_ON_VIDEO_PLAYER {

		public class ATTRIBUTE_NAME {
			public static final String TIME_SPENT = "Time Spent (Seconds)";
			public static final String TIME_SPENT_RAW = "Time Spent (Seconds) - Raw";
		}
	}

	/**
	 * ATTRIBUTE_NAME : SETTINGS_SUMMARY
	 */
	public static class SETTINGS_SUMMARY_VALUE {
		/**
		 * A settings timer with no counters, kept separate from the other timers.
		 */
		public static long TIME_SPENT_START = 0;
		public static long TIME_SPENT = 0;
		static boolean isTimerStarted = false;

		public static void startTimer() {
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}

		public static void stopTimer() {
			if (isTimerStarted) {
				Log.e("", "stopTimer");
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				isTimerStarted = false;
			} else {
				Log.e("", "stopTimer already called");
			}
		}

		public static void initializeTimer() {
			TIME_SPENT = 0;
			startTimer();
		}
	}

	/**
	 * Unlike the other time events, this one has only the plain TIME_SPENT key and no " - Raw"
	 * partner.
	 */
	public class SETTINGS_SUMMARY {

		public class ATTRIBUTE_NAME {
			public static final String TIME_SPENT = "Time Spent (Seconds)";
		}
	}

	/**
	 * ATTRIBUTE_NAME : LOCAL_UTILIZATION_PHONE
	 */
	public class LOCAL_UTILIZATION_PHONE {

		public class ATTRIBUTE_NAME {
			/**
			 * The memory keys have the same text in all three utilization classes, so phone, card
			 * and drive use identical key strings.
			 */
			public static final String MEMORY_USED_GB = "Memory - Used (GB)";
			public static final String MEMORY_TOTAL_GB = "Memory - Total (GB)";
		}
	}

	/**
	 * ATTRIBUTE_NAME : REMOTE_UTILIZATION_CARD
	 */
	public class REMOTE_UTILIZATION_CARD {

		public class ATTRIBUTE_NAME {
			public static final String MEMORY_USED_GB = "Memory - Used (GB)";
			public static final String MEMORY_TOTAL_GB = "Memory - Total (GB)";
		}
	}

	/**
	 * ATTRIBUTE_NAME : REMOTE_UTILIZATION_DRIVE
	 */
	public class REMOTE_UTILIZATION_DRIVE {

		public class ATTRIBUTE_NAME {
			public static final String MEMORY_USED_GB = "Memory - Used (GB)";
			public static final String MEMORY_TOTAL_GB = "Memory - Total (GB)";
		}
	}

	/**
	 * ATTRIBUTE_VALUE : DRIVE_CONNECTED_TO_INTERNET
	 */
	public static String IS_DRIVE_CONNECTED_TO_INTERNET = "No";

	/**
	 * The key for this event. Its value lives in the mutable static
	 * IS_DRIVE_CONNECTED_TO_INTERNET, which starts as "No" and keeps whatever was last assigned,
	 * for the whole process.
	 */
	public class DRIVE_CONNECTED_TO_INTERNET {

		public class ATTRIBUTE_NAME {
			public static final String CONNECTED = "Connected";
		}
	}

	/**
	 * UNSUPPORTED_FORMAT
	 */
	public class UNSUPPORTED_FORMAT {

		public class ATTRIBUTE_NAME {
			/**
			 * These key names start with an underscore. The user-action and open-in keys come in
			 * audio, video and others variants.
			 */
			public static final String _TYPE = "Type (Gives no of occurrences per type)";

			public static final String _USER_ACTION_AUDIO = "User Action - Audio";

			public static final String _OPEN_IN_AUDIO = "Open In - Audio";

			public static final String _USER_ACTION_VIDEO = "User Action - Video";

			public static final String _OPEN_IN_VIDEO = "Open In - Video";

			public static final String _USER_ACTION_OTHERS = "User Action - Others";

			public static final String _OPEN_IN_OTHERS = "Open In - Others";
		}

		public class ATTRIBUTE_VALUE {

			/**
			 * VIEWS_USED : UNSUPPORTED_FORMAT
			 */
			public class VIEWS_USED {
				/**
				 * AUDIO, VIDEO and OTHERS match the suffixes of the user-action and open-in keys
				 * above. The remaining values are fixed strings defined alongside them.
				 */
				public static final String AUDIO = "Audio";
				public static final String VIDEO = "Video";
				public static final String OTHERS = "Others";
				public static final String DYNAMIC = "Dynamic ( Should specify which 3rd party app is used )";
				public static final String NOT_APPLICABLE = "Not Applicable";
				public static final String DECLINE = "Decline";
				public static final String DOWNLOAD = "Download";

			}
		}
	}

	/**
	 * ATTRIBUTE_NAME : MEDIA_SUMMARY_LOCAL
	 */
	public class MEDIA_SUMMARY_LOCAL {

		/**
		 * Photo and video counts come as plain and " - Raw" pairs, while the two size keys have no
		 * Raw form and label their unit as GB.
		 */
		public class ATTRIBUTE_NAME {
			public static final String NO_OF_PHOTOS = "# of Photos";
			public static final String NO_OF_PHOTOS_RAW = "# of Photos - Raw";
			public static final String NO_OF_VIDEOS = "# of Videos";
			public static final String NO_OF_VIDEOS_RAW = "# of Videos - Raw";
			public static final String TOTAL_SIZE_PHOTOS = "Total Size - Photos(GB)";
			public static final String TOTAL_SIZE_VIDEOS = "Total Size - Videos(GB)";
		}
	}
	
	/** All the custom dimensions======> */

	public static void initializeCustomDimensions() {
		// A new list is assigned rather than the old one being reused. Any list handed out earlier
		// by getCustomDimension keeps its old contents and does not see the new version.
		custom_dimensions = new ArrayList<String>();
		custom_dimensions.clear();
		// The list always ends up with exactly one entry: the version string from NimbusAPI when
		// it is not empty, otherwise "0.0".
		if (!NimbusAPI.mCurrentVersion.equals("")) {
			custom_dimensions.add(NimbusAPI.mCurrentVersion);
		}
		else {
			custom_dimensions.add("0.0");
		}
	}

	/**
	 * Builds the list lazily only if the field is null. The field starts as an empty list, so
	 * until initializeCustomDimensions runs, this returns that empty list, not a list holding a
	 * version.
	 */
	public static List<String> getCustomDimension() {
		// The field is public and can be set to null from outside; this check restores a one-entry
		// list in that case.
		if(custom_dimensions == null)
			initializeCustomDimensions();
		// Returns the shared list itself, so changes made by the caller are seen by every later
		// caller.
		return custom_dimensions;
	}

	/** Memory buckets=========> */
	public static String getTotalMemoryBucket(float total_size) {
		// Each label names the upper end of its range, and the upper bound is inclusive. For
		// example, 2.0 gives "<=02", 3.0 gives "04" and 6.0 gives "08". A negative value, NaN or
		// anything above 128 matches no branch and gives "".
		String local_utilization_phone_total_memory = "";
		// The only branch that includes 0, so a zero total is labeled "<=02".
		if (total_size >= 0 && total_size <= 2) {
			local_utilization_phone_total_memory = "<=02";
		}
		else if (total_size > 2 && total_size <= 4) {
			local_utilization_phone_total_memory = "04";
		}
		else if (total_size > 4 && total_size <= 8) {
			local_utilization_phone_total_memory = "08";
		}
		else if (total_size > 8 && total_size <= 16) {
			local_utilization_phone_total_memory = "16";
		}
		else if (total_size > 16 && total_size <= 32) {
			local_utilization_phone_total_memory = "32";
		}
		else if (total_size > 32 && total_size <= 64) {
			local_utilization_phone_total_memory = "64";
		}
		else if (total_size > 64 && total_size <= 128) {
			local_utilization_phone_total_memory = "128";
		}
		return local_utilization_phone_total_memory;
	}

	/**
	 * Maps a float to a range label whose upper bound is inclusive. For example, 0 gives "00", 1.5
	 * gives "<=02", 4.0 gives "02 to 04", 64.0 gives "48 to 64" and 64.1 gives "64+". A negative
	 * value or NaN gives "".
	 */
	public static String getUsedMemoryBucket(float used_memory) {
		String local_utilization_phone_used_memory = "";
		// Exact zero gets its own label, so any positive amount, however small, falls into "<=02"
		// instead.
		if (used_memory == 0) {
			local_utilization_phone_used_memory = "00";
		}
		else if (used_memory > 0 && used_memory <= 2) {
			local_utilization_phone_used_memory = "<=02";
		}
		else if (used_memory > 2 && used_memory <= 4) {
			local_utilization_phone_used_memory = "02 to 04";
		}
		else if (used_memory > 4 && used_memory <= 8) {
			local_utilization_phone_used_memory = "04 to 08";
		}
		else if (used_memory > 8 && used_memory <= 16) {
			local_utilization_phone_used_memory = "08 to 16";
		}
		else if (used_memory > 16 && used_memory <= 24) {
			local_utilization_phone_used_memory = "16 to 24";
		}
		else if (used_memory > 24 && used_memory <= 32) {
			local_utilization_phone_used_memory = "24 to 32";
		}
		else if (used_memory > 32 && used_memory <= 48) {
			local_utilization_phone_used_memory = "32 to 48";
		}
		else if (used_memory > 48 && used_memory <= 64) {
			local_utilization_phone_used_memory = "48 to 64";
		}
		else if (used_memory > 64) {
			local_utilization_phone_used_memory = "64+";
		}

		return local_utilization_phone_used_memory;
	}
	
	/** Buckets */
	
	public static String getTotalSizeBucket(float value) {
		
		// Unlike the two memory helpers, these ranges include their lower bound and exclude their
		// upper bound. So 4.0 gives "04 to 08" here but "02 to 04" from getUsedMemoryBucket.
		String sBucket = "";
		
		 // Exact zero is labeled "00". For example, 0.3 gives "< 0.5", 0.5 gives "0.5 to 01" and
		 // 3.99 gives "3.5 to 04".
		 if (value == 0) {
			sBucket = "00";
		}
		 else if (value > 0 && value < 0.5) {
			sBucket = "< 0.5";
		}
		 else if (value >= 0.5 && value < 1) {
			sBucket = "0.5 to 01";
		}
		 else if (value >= 1 && value < 1.5) {
			sBucket = "01 to 1.5";
		}
		 else if (value >= 1.5 && value < 2) {
			sBucket = "1.5 to 02";
		}
		 else if (value >= 2 && value < 2.5) {
			sBucket = "02 to 2.5";
		}
		 else if (value >= 2.5 && value < 3) {
			sBucket = "2.5 to 03";
		}
		 else if (value >= 3 && value < 3.5) {
			sBucket = "03 to 3.5";
		}
		 else if (value >= 3.5 && value < 4) {
			sBucket = "3.5 to 04";
		}

		 else if (value >= 4 && value < 8) {
			sBucket = "04 to 08";
		}
		 else if (value >= 8 && value < 16) {
			sBucket = "08 to 16";
		}
		 else if (value >= 16 && value < 24) {
			sBucket = "16 to 24";
		}
		 else if (value >= 24 && value < 32) {
			sBucket = "24 to 32";
		}
		 else if (value >= 32 && value < 48) {
			sBucket = "32 to 48";
		}
		 else if (value >= 48 && value < 64) {
			sBucket = "48 to 64";
		}
		 else if (value >= 64) {
			sBucket = "64+";
		}

		return sBucket;
	}
	
	/**
	 * Integer input, so the "> 0 && <= 10" and ">= 11" tests leave no gap. For example, 10 gives
	 * "001 to 010", 11 gives "011 to 025", 150 gives "101 to 150" and 151 gives "150+". Negative
	 * input gives "".
	 */
	public static String getVideoBucket(int value) {
		
		String sBucket = "";
		
		 // Zero gets its own three-digit label, matching the zero padding of the other labels.
		 if (value == 0) {
			sBucket = "000";
		}
		 else if (value > 0 && value <= 10) {
			sBucket = "001 to 010";
		}
		 else if (value >= 11 && value <= 25) {
			sBucket = "011 to 025";
		}
		 else if (value >= 26 && value <= 50) {
			sBucket = "026 to 050";
		}
		 else if (value >= 51 && value <= 100) {
			sBucket = "051 to 100";
		}
		 else if (value >= 101 && value <= 150) {
			sBucket = "101 to 150";
		}
		 else if (value >= 151) {
			sBucket = "150+";
		}

		return sBucket;
	}
	
	/**
	 * Same structure as getVideoBucket but with wider ranges and four-digit labels. For example,
	 * 25 gives "0001 to 0025", 5000 gives "1001 to 5000" and 5001 gives "5000+". Negative input
	 * gives "".
	 */
	public static String getPhotoOrMusicBucket(int value) {
		
		String sBucket = "";
		
		if (value == 0) {
			sBucket = "0000";
		}
		else if (value > 0 && value <= 25) {
			sBucket = "0001 to 0025";
		}
		else if (value >= 26 && value <= 50) {
			sBucket = "0026 to 0050";
		}
		else if (value >= 51 && value <= 100) {
			sBucket = "0051 to 0100";
		}
		else if (value >= 101 && value <= 250) {
			sBucket = "0101 to 0250";
		}
		else if (value >= 251 && value <= 500) {
			sBucket = "0251 to 0500";
		}
		else if (value >= 501 && value <= 1000) {
			sBucket = "0501 to 1000";
		}
		else if (value >= 1001 && value <= 5000) {
			sBucket = "1001 to 5000";
		}
		else if (value >= 5001) {
			sBucket = "5000+";
		}

		return sBucket;
	}
	
	/**
	 * Matches getVideoBucket up to 150, then adds two more ranges before the open end. For
	 * example, 200 gives "151 to 250", 500 gives "251 to 500" and 501 gives "500+". Negative input
	 * gives "".
	 */
	public static String getNoOfFilesBucketTransfer(int value) {
		String sBucket = "";
		if (value == 0) {
			sBucket = "000";
		}
		else if (value > 0 && value <= 10) {
			sBucket = "001 to 010";
		}
		else if (value >= 11 && value <= 25) {
			sBucket = "011 to 025";
		}
		else if (value >= 26 && value <= 50) {
			sBucket = "026 to 050";
		}
		else if (value >= 51 && value <= 100) {
			sBucket = "051 to 100";
		}
		else if (value >= 101 && value <= 150) {
			sBucket = "101 to 150";
		}
		else if (value >= 151 && value <= 250) {
			sBucket = "151 to 250";
		}
		else if (value >= 251 && value <= 500) {
			sBucket = "251 to 500";
		}
		else if (value >= 501) {
			sBucket = "500+";
		}
		return sBucket;
	}
	
	/**
	 * Takes a long, so totals beyond int range still reach the "5000+" branch. Ranges step by 100
	 * up to 500, then by 1000. For example, 100 gives "0001 to 0100", 101 gives "0101 to 0200" and
	 * 4500 gives "4001 to 5000". Negative input gives "".
	 */
	public static String getTotalMBBucketTransfer(long size) {
		String sBucket = "";

		if (size == 0) {
			sBucket = "0000";
		}
		else if (size > 0 && size <= 100) {
			sBucket = "0001 to 0100";
		}
		else if (size >= 101 && size <= 200) {
			sBucket = "0101 to 0200";
		}
		else if (size >= 201 && size <= 300) {
			sBucket = "0201 to 0300";
		}
		else if (size >= 301 && size <= 400) {
			sBucket = "0301 to 0400";
		}
		else if (size >= 401 && size <= 500) {
			sBucket = "0401 to 0500";
		}
		else if (size >= 501 && size <= 1000) {
			sBucket = "0501 to 1000";
		}
		else if (size >= 1001 && size <= 2000) {
			sBucket = "1001 to 2000";
		}
		else if (size >= 2001 && size <= 3000) {
			sBucket = "2001 to 3000";
		}

		else if (size >= 3001 && size <= 4000) {
			sBucket = "3001 to 4000";
		}
		else if (size >= 4001 && size <= 5000) {
			sBucket = "4001 to 5000";
		}

		else if (size >= 5001) {
			sBucket = "5000+";
		}
		return sBucket;
	}
	
	/**
	 * Bucket edges are at 30, 60, 120 and so on up to 7200, with inclusive upper bounds. For
	 * example, 45 gives "0031 to 0060", 7200 gives "3601 to 7200" and 7201 gives "7200+". Negative
	 * input gives "".
	 */
	public static String getTimeBucket(int time) {
		String sBucket = "";

		if (time == 0) {
			sBucket = "0000";
		}
		else if (time > 0 && time <= 30) {
			sBucket = "0001 to 0030";
		}
		else if (time >= 31 && time <= 60) {
			sBucket = "0031 to 0060";
		}
		else if (time >= 61 && time <= 120) {
			sBucket = "0061 to 0120";
		}
		else if (time >= 121 && time <= 180) {
			sBucket = "0121 to 0180";
		}
		else if (time >= 181 && time <= 240) {
			sBucket = "0181 to 0240";
		}
		else if (time >= 241 && time <= 300) {
			sBucket = "0241 to 0300";
		}
		else if (time >= 301 && time <= 600) {
			sBucket = "0301 to 0600";
		}
		else if (time >= 601 && time <= 1200) {
			sBucket = "0601 to 1200";
		}
		else if (time >= 1201 && time <= 1800) {
			sBucket = "1201 to 1800";
		}
		else if (time >= 1801 && time <= 3600) {
			sBucket = "1801 to 3600";
		}

		else if (time >= 3601 && time <= 7200) {
			sBucket = "3601 to 7200";
		}
		else if (time >= 7201) {
			sBucket = "7200+";
		}

		return sBucket;
	}
	
	/**
	 * Returns MUSIC, PHOTO or VIDEO when the extension, compared without regard to case, is in the
	 * matching list, and OTHER otherwise. For example, "/sdcard/IMG.JPG" yields "JPG", which gives
	 * PHOTO (1). A null path throws NullPointerException at the substring call.
	 */
	public static int getFileType(String fullpath) {

		// The default kept when no list matches, including when the extension is empty because the
		// path ends with a dot.
		int fileType = OTHER;

		// Takes everything after the last dot. With no dot, lastIndexOf returns -1, so the whole
		// path is used; "song" then matches nothing and gives OTHER. A dot only in a folder name,
		// as in "/a.b/file", yields "b/file" and also gives OTHER.
		String ext = fullpath.substring(fullpath.lastIndexOf(".") + 1);

		Log.e("", "fullpath = " + fullpath);
		Log.e("", "ext = " + ext);

		// The lists are checked in order (music, then photo, then video), and the first match
		// wins. No extension appears in more than one list, so the order does not change any
		// result here.
		if( ext.equalsIgnoreCase("wav") || 
				ext.equalsIgnoreCase("wave") ||
				ext.equalsIgnoreCase("aac") ||
				ext.equalsIgnoreCase("m4a") ||
				ext.equalsIgnoreCase("mp3") ||
				ext.equalsIgnoreCase("aa") ||
				ext.equalsIgnoreCase("ra")			)
		{
			fileType = MUSIC;
		}
		else if(ext.equalsIgnoreCase("tiff") ||
				ext.equalsIgnoreCase("bmp") || 
				ext.equalsIgnoreCase("gif") || 
				ext.equalsIgnoreCase("jpeg") ||
				ext.equalsIgnoreCase("jpg") ||
				ext.equalsIgnoreCase("png") ||
				ext.equalsIgnoreCase("tif"))
		{
			fileType = PHOTO;
		}
		else if(ext.equalsIgnoreCase("3gp") ||
				ext.equalsIgnoreCase("mjp") ||
				ext.equalsIgnoreCase("mov") ||
				ext.equalsIgnoreCase("mp4") ||
				ext.equalsIgnoreCase("m4v") ||
				ext.equalsIgnoreCase("avi") ||
				ext.equalsIgnoreCase("wmv") ||
				ext.equalsIgnoreCase("ts") ||
				ext.equalsIgnoreCase("asf") ||
				ext.equalsIgnoreCase("mkv") ||
				ext.equalsIgnoreCase("mpg") ||
				ext.equalsIgnoreCase("ogv") ||
				ext.equalsIgnoreCase("mov") ||
				ext.equalsIgnoreCase("m2ts") ||
				ext.equalsIgnoreCase("ogg")||
				ext.equalsIgnoreCase("flv"))
		{

			// Reached for every extension in the video list. This includes "ogg" and "ts", so an
			// .ogg file counts as VIDEO, not MUSIC.
			fileType = VIDEO;
		}
		
		// The result is one of the int codes declared under FILE TYPES. Those fields are not
		// final, so the returned number is whatever they hold at call time.
		return fileType;
	}
	

}
