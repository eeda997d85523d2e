/*
 * Holds the constants shared across the app: preference keys, intent extra keys, storage location
 * codes, paging sizes, album types, status values, main service command codes, delete types and
 * swipe thresholds. All values are compile-time constants, so code that uses them inlines the
 * literal.
 */
package com.valtalix.scotti.com;

public class NimbusConstants {

    public final static String PREF_AUDIO = "PREF_AUDIO";
    public final static String PREF_AUDIO_TAB_INDEX = "PREF_AUDIO_TAB_INDEX";
    public final static String PREF_AUDIO_SHUFFLE = "PREF_AUDIO_SHUFFLE";
    public final static String PREF_AUDIO_REPEAT = "PREF_AUDIO_REPEAT";
    public final static String PREF_AUDIO_DEVICE = "PREF_AUDIO_DEVICE";
    public final static String PREF_VIDEO = "PREF_VIDEO";
    public final static String PREF_VIDEO_TAB_INDEX = "PREF_VIDEO_TAB_INDEX";
    public final static String PREF_VIDEO_DEVICE = "PREF_VIDEO_DEVICE";
    public final static String PREF_GALLERY = "PREF_GALLERY";
    public final static String PREF_GALLERY_DEVICE = "PREF_GALLERY_DEVICE";

    /**
     * Activity result codes; the two values must stay distinct so a receiver can tell a
     * background-play return from a close.
     */
    public final static int RESULT_CODE_AUDIO_BGPLAY = 998;
    public final static int RESULT_CODE_CLOSE = 999;

    // intent parameter
    public final static String VIDEO_ITEM = "VIDEO_ITEM";
    /**
     * Keys for intent extras; the sender and receiver must use the same key for a value to arrive.
     */
    public final static String PHOTO_ITEM = "PHOTO_ITEM";
    public final static String ALBUM_ITEM = "ALBUM_ITEM";
    public final static String ALBUM_TYPE = "ALBUM_TYPE";
    public final static String ALBUM_GENRE = "ALBUM_GENRE";
    public final static String ARTIST_ITEM = "ARTIST_ITEM";
    public final static String MUSIC_INDEX = "MUSIC_INDEX";
    public final static String MUSIC_LIST = "MUSIC_LIST";
    public final static String MUSIC_RENAME_PLAYLIST = "MUSIC_RENAME_PLAYLIST";
    public final static String MUSIC_NEW_PLAYLIST = "MUSIC_NEW_PLAYLIST";

    /**
     * Location codes are strings, not ints, so they must be compared with equals rather than ==.
     */
    public final static String LOCATION_NIMBUS = "0";
    public final static String LOCATION_NIMBUS_CARD = "1";
    public final static String LOCATION_MOBILE = "2";
    public final static String LOCATION_MOBILE_CARD = "3";

    /**
     * Checked state is also stored as the strings "1" and "0".
     */
    public final static String CHECKED = "1";
    public final static String UNCHECKED = "0";

    /**
     * Items fetched per page; album pages are smaller at 15, and the grid uses 3 columns.
     */
    public final static int PAGE_COUNT = 100;
    public final static int LIST_PAGE_COUNT = 100;
    public final static int GRID_PAGE_COUNT = 100;
    public final static int ALBUM_PAGE_COUNT = 15;
    public final static int COLUMN_COUNT = 3;

    public final static int MUSIC_RECENT_COUNT = 50;

    /**
     * Upper bounds on paging, far above any single page size of 100.
     */
    public final static int LIMIT_PAGE = 100000;
    public final static int LIST_LIMIT_PAGE = 100000;
    public final static int GRID_LIMIT_PAGE = 100000;
    public final static int ALBUM_LIMIT_PAGE = 100000;

    /**
     * Album types run 0 to 3, and each value must stay unique.
     */
    public final static int ALBUM_TYPE_NORMAL = 0;
    public final static int ALBUM_TYPE_RECENT = 1;
    public final static int ALBUM_TYPE_PLAYLIST = 2;
    public final static int ALBUM_TYPE_GENRE = 3;

    /**
     * Failure is -1 and success is 1, so zero means neither.
     */
    public final static int STATUS_FAIL = -1;
    public final static int STATUS_OK = 1;

    public final static int TABLET_HOME_MENU_WIDTH = 320;
    public final static int TABLET_MUSIC_GRID_SIZE_BASE = 240;

    /*
     * Main service command
     */
    public final static int CMD_STOP_SERVICE = 0;
    /**
     * Service commands run consecutively from 0 to 13; a new command needs an unused number so it
     * does not collide with an existing one.
     */
    public final static int CMD_OPEN_DIALOG = 1;
    public final static int CMD_PREPARE_AUDIO = 2;
    public final static int CMD_PLAY_AUDIO = 3;
    public final static int CMD_PAUSE_AUDIO = 4;
    public final static int CMD_STOP_AUDIO = 5;
    public final static int CMD_PREV_AUDIO = 6;
    public final static int CMD_NEXT_AUDIO = 7;
    public final static int CMD_SET_AUDIO_LIST = 8;
    public final static int CMD_SET_SEEKBAR_PROGRESS = 9;
    public final static int CMD_SET_REPEAT_MODE = 10;
    public final static int CMD_SET_SHUFFLE_MODE = 11;
    public final static int CMD_GET_AUDIO_LIST = 12;
    public final static int CMD_SET_AUDIO_DB_LIST = 13;

    /**
     * Delete types run 0 to 3, one for each kind of item that can be removed.
     */
    public final static int DELETE_TYPE_FILE = 0;
    public final static int DELETE_TYPE_GALLERY = 1;
    public final static int DELETE_TYPE_RECENT = 2;
    public final static int DELETE_TYPE_PLAYLIST = 3;

    /*
     * Swipe command
     */
    public static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Swipe limits: the minimum travel distance, the maximum drift off the swipe path, and the
     * minimum velocity.
     */
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;

}
