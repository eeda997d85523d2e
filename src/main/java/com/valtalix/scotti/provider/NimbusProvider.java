/*
 * Serves a SQLite database named nimbus.db through Android's ContentProvider interface. Each URI
 * under the com.valtalix.scotti authority is routed to one of six tables: files, cloud, memory,
 * hash, music_recent or music_playlist. The static UriMatcher turns a URI into a match code, and
 * each operation switches on that code to pick a table; for the /# routes it limits the work to
 * the row whose _id is the second path segment. Insert, update and delete share the static
 * mUpdateTimer, which lets at most one change notification through every two seconds, while
 * bulkInsert notifies once per batch. The media_scanner route uses no table and only sets, reads
 * or clears the in-memory mMediaScannerVolume string.
 */
package com.valtalix.scotti.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Android calls onCreate before any other method; the open helper built there is what every data
 * method below uses.
 */
public class NimbusProvider extends ContentProvider {
	private final static String	TAG								= NimbusProvider.class.getSimpleName();

	/**
	 * Name and schema version handed to SQLiteOpenHelper; raising DB_VERSION makes onUpgrade drop
	 * and rebuild every table, which loses all stored rows.
	 */
	private final static String	DB_NAME							= "nimbus.db";
	private final static int	DB_VERSION						= 1;
	private final static String	DB_TABLE						= "files";
	private final static String	DB_CLOUD_TABLE					= "cloud";
	private final static String	DB_MEMORY_TABLE					= "memory";
	private final static String	DB_HASH_TABLE					= "hash";
	private final static String	DB_MUSIC_RECENT_TABLE			= "music_recent";
	private final static String	DB_MUSIC_PLAYLIST_TABLE			= "music_playlist";

	/**
	 * Maps URIs to the integer codes below; with NO_MATCH, an unknown URI yields -1, which query
	 * checks for.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Each table gets a list code for table/ and an item code for table/#, plus a dir and an item
	 * MIME type that getType returns.
	 */
	private final static int	FILES							= 1;
	private final static int	FILE_ID							= 2;
	private final static String FILES_LIST_TYPE					= "vnd.android.cursor.dir/com.valtalix.scotti.files";
	private final static String	FILES_TYPE						= "vnd.android.cursor.item/com.valtalix.scotti.files";

	private final static int	CLOUDFILES						= 3;
	private final static int	CLOUDFILE_ID					= 4;
	private final static String CLOUD_LIST_TYPE					= "vnd.android.cursor.dir/com.valtalix.scotti.cloudfiles";
	private final static String CLOUD_FILE_TYPE					= "vnd.android.cursor.item/com.valtalix.scotti.cloudfiles";
	
	private final static int	MEMORY_INFO					= 5;
	private final static int	MEMORY_INFO_ID				= 6;
	private final static String MEMORY_LIST_TYPE			= "vnd.android.cursor.dir/com.valtalix.scotti.memory";
	private final static String MEMORY_TYPE					= "vnd.android.cursor.item/com.valtalix.scotti.memory";
	
	private final static int	HASH_INFO					= 7;
	private final static int	HASH_INFO_ID				= 8;
	private final static String HASH_LIST_TYPE				= "vnd.android.cursor.dir/com.valtalix.scotti.hash";
	private final static String HASH_TYPE					= "vnd.android.cursor.item/com.valtalix.scotti.hash";
	
	private final static int	MUSIC_RECENT					= 9;
	private final static int	MUSIC_RECENT_ID					= 10;
	private final static String	MUSIC_RECENT_LIST_TYPE			= "vnd.android.cursor.dir/com.valtalix.scotti.music_recent";
	private final static String	MUSIC_RECENT_TYPE				= "vnd.android.cursor.item/com.valtalix.scotti.music_recent";

	private final static int	MUSIC_PLAYLIST					= 11;
	private final static int	MUSIC_PLAYLIST_ID				= 12;
	private final static String	MUSIC_PLAYLIST_LIST_TYPE		= "vnd.android.cursor.dir/com.valtalix.scotti.music_playlist";
	private final static String	MUSIC_PLAYLIST_TYPE				= "vnd.android.cursor.item/com.valtalix.scotti.music_playlist";
	
	/**
	 * Route for the scan status kept in mMediaScannerVolume; it has no table behind it and no MIME
	 * type in getType.
	 */
	private final static int	FILE_SCANNER					= 500;

	static {
		// The # wildcard matches only a numeric segment, so for every item route
		// getPathSegments().get(1) is a string of digits, e.g. files/42 gives 42.
		sURIMatcher.addURI("com.valtalix.scotti", "files", FILES);
		sURIMatcher.addURI("com.valtalix.scotti", "files/#", FILE_ID);		
		sURIMatcher.addURI("com.valtalix.scotti", "cloudfiles", CLOUDFILES);
		sURIMatcher.addURI("com.valtalix.scotti", "cloudfiles/#", CLOUDFILE_ID);
		sURIMatcher.addURI("com.valtalix.scotti", "memory", MEMORY_INFO);
		sURIMatcher.addURI("com.valtalix.scotti", "memory/#", MEMORY_INFO_ID);
		sURIMatcher.addURI("com.valtalix.scotti", "hash", HASH_INFO);
	    sURIMatcher.addURI("com.valtalix.scotti", "hash/#", HASH_INFO_ID);
	    sURIMatcher.addURI("com.valtalix.scotti", "music_recent", MUSIC_RECENT);
	    sURIMatcher.addURI("com.valtalix.scotti", "music_recent/#", MUSIC_RECENT_ID);
	    sURIMatcher.addURI("com.valtalix.scotti", "music_playlist", MUSIC_PLAYLIST);
	    sURIMatcher.addURI("com.valtalix.scotti", "music_playlist/#", MUSIC_PLAYLIST_ID);
	
	    sURIMatcher.addURI("com.valtalix.scotti", "media_scanner", FILE_SCANNER);
	}
	
	/**
	 * Volume string set by an insert on media_scanner, returned by query as a one-column cursor
	 * and cleared by delete; it is held only in memory, so it is gone when the process ends.
	 */
	private String mMediaScannerVolume;	

	/**
	 * Static, so it is shared by all instances and replaced each time onCreate runs.
	 */
	private static SQLiteOpenHelper mOpenHelper  = null;

	/**
	 * Builds all six tables and two indexes with IF NOT EXISTS, so it can run on a database that
	 * already has some of them; oldV decides whether the extra memory column is added.
	 */
	private void createTable(SQLiteDatabase db, int oldV, int newV) {
		try {
			// fullpath is UNIQUE here, so a second insert with the same path fails and
			// insertInternal returns null for it.
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "category INTEGER" + ", "
					+ "fullpath TEXT NOT NULL UNIQUE"
					+ ", " + "Title TEXT"
					+ ", " + "MimeType TEXT"
					+ ", " + "MMMFileType INTEGER"
					+ ", " + "last_modif BIGINT"
					+ ", " + "TotalBytes BIGINT"
					+ ", " + "Description  TEXT"
					+ ", " + "lock INTEGER NOT NULL "
					+ ");");

			// Unlike files, cloud allows the same fullpath under different categories; only the
			// (category, fullpath) pair must be unique.
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_CLOUD_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "category INTEGER NOT NULL" + ", "
					+ "cloudId TEXT"
					+ ", " + "fullpath TEXT NOT NULL"
					+ ", " + "Title TEXT"
					+ ", " + "MimeType TEXT"
					+ ", " + "MMMFileType INTEGER"
					+ ", " + "last_modif BIGINT"
					+ ", " + "TotalBytes BIGINT"
					+ ", " + "Description  TEXT"
					+ ", " + "thumbnail TEXT"
					+ ", " + "lock INTEGER"
					+ ", " + "UNIQUE (category, fullpath) "
					+ ");");
			
			// Per-category counts and byte totals; the UpdatedTime column is added separately
			// below.
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_MEMORY_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "category INTEGER" + ", "
					+ "Title TEXT"
					+ ", " + "TotalBytes BIGINT"
					+ ", " + "UsedBytes BIGINT"
					+ ", " + "NumOfMusic INTEGER"
					+ ", " + "NumOfVideo INTEGER"
					+ ", " + "NumOfImage INTEGER"
					+ ", " + "NumOfDocs INTEGER"
					+ ", " + "NumOfApps INTEGER"                    
					+ ", " + "NumOfOther INTEGER"
					+ ", " + "MusicBytes BIGINT"
					+ ", " + "VideoBytes BIGINT"
					+ ", " + "ImageBytes BIGINT"
					+ ", " + "DocsBytes BIGINT"
					+ ", " + "AppsBytes BIGINT"
					+ ", " + "OtherBytes BIGINT"
					+ ", " + "Added INTEGER"
					+ ");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_HASH_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "category INTEGER" + ", "
					+ "GroupID TEXT"
					+ ", " + "Hash TEXT"
					+ ");");
			
			// music_recent and music_playlist share every column but the last, PlayedTime versus
			// Playlist.
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_MUSIC_RECENT_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "Location TEXT" + ", " 
					+ "Path TEXT"
					+ ", " + "AlbumArtPath TEXT"
					+ ", " + "Title TEXT"
					+ ", " + "Artist TEXT"
					+ ", " + "Album TEXT"
					+ ", " + "Duration TEXT"
					+ ", " + "PlayedTime TEXT"
					+ ");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS  " + DB_MUSIC_PLAYLIST_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "Location TEXT" + ", "
					+ "Path TEXT"
					+ ", " + "AlbumArtPath TEXT"
					+ ", " + "Title TEXT"
					+ ", " + "Artist TEXT"
					+ ", " + "Album TEXT"
					+ ", " + "Duration TEXT"
					+ ", " + "Playlist TEXT"
					+ ");");
			
			// Indexes cover the same columns as the unique rules on files and cloud.
			db.execSQL("CREATE INDEX IF NOT EXISTS fullpath_index on files (fullpath);");
			db.execSQL("CREATE INDEX IF NOT EXISTS cloud_fullpath_index on cloud (category, fullpath);");
			// onCreate passes 0 and onUpgrade drops the memory table first, so for oldV up to 10
			// the column is added to a freshly created table; for oldV above 10 the rebuilt memory
			// table gets no UpdatedTime.
			if(oldV <= 10){
				db.execSQL("ALTER TABLE " + DB_MEMORY_TABLE + " ADD COLUMN UpdatedTime BIGINT ");
			}
		}
		catch (SQLException ex) {
			// The exception is rethrown after logging, so the failure reaches whoever opened the
			// database.
			Log.e(TAG, "couldn't create table in downloads database");
			throw ex;
		}
	}

	/**
	 * Removes both indexes and all six tables; called only from onUpgrade, right before
	 * createTable rebuilds them.
	 */
	private void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL("DROP INDEX IF EXISTS cloud_fullpath_index");
			db.execSQL("DROP INDEX IF EXISTS fullpath_index");
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DB_CLOUD_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DB_MEMORY_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DB_HASH_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DB_MUSIC_RECENT_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DB_MUSIC_PLAYLIST_TABLE);
		}
		catch (SQLException ex) {
			Log.e(TAG, "couldn't drop table in downloads database");
			throw ex;
		}
	}
	
	/**
	 * Non-static inner class, so its callbacks can reach the provider's createTable and dropTable.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
		Context mContext;
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Fresh database: oldV 0 means the UpdatedTime column is always added.
			createTable(db, 0, 1);
		}

		/**
		 * Any version change discards all data rather than migrating: tables are dropped, then
		 * recreated with the old version passed on.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			Log.i(TAG, "Upgrading database from version " + oldV + " to "
					+ newV + ", which will destroy all old data");
			dropTable(db);
			createTable(db, oldV, newV);
		}
	}

	/**
	 * Only builds the helper; the database file is opened lazily by the first getReadableDatabase
	 * or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return (mOpenHelper != null);
	}

	@Override
	public String getType(Uri uri) {
		// Every table code maps to its dir or item type; media_scanner and unknown URIs reach the
		// default branch.
		int match = sURIMatcher.match(uri);
		switch (match) {
		case FILES:
			return FILES_LIST_TYPE;
		case FILE_ID:
			return FILES_TYPE;
		case CLOUDFILES:
			return CLOUD_LIST_TYPE;
		case CLOUDFILE_ID:
			return CLOUD_FILE_TYPE;
		case MEMORY_INFO:
			return MEMORY_LIST_TYPE;
		case MEMORY_INFO_ID:
			return MEMORY_TYPE;
		case HASH_INFO:
			return HASH_LIST_TYPE;
		case HASH_INFO_ID:
			return HASH_TYPE;
		case MUSIC_RECENT:
			return MUSIC_RECENT_LIST_TYPE;
		case MUSIC_RECENT_ID:
			return MUSIC_RECENT_TYPE;
		case MUSIC_PLAYLIST:
			return MUSIC_PLAYLIST_LIST_TYPE;
		case MUSIC_PLAYLIST_ID:
			return MUSIC_PLAYLIST_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Primary key column shared by all six tables, used to build the _id=n filters.
	 */
	private String getIdColumnName() {
		return "_id";
	}
	
	
	/**
	 * Time in milliseconds of the last throttled notification, shared by insert, delete and
	 * update; 0 means none has been sent yet. Example: a change at 1000 ms notifies and stores
	 * 1000; one at 2500 ms (1500 later) is not announced; one at 3100 ms (2100 later) is announced
	 * and stores 3100.
	 */
	public static long mUpdateTimer = 0;
	/**
	 * Minimum gap in milliseconds between throttled notifications; the test is strictly greater,
	 * so a change exactly 2000 ms later is not announced.
	 */
	private final static int UPDATE_DURATION = 2000;
	@Override
	public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = insertInternal(uri, values);
        // Notifies only when a row was inserted or the scan route was hit, since insertInternal
        // returns null on failure.
        if(newUri != null) {
            long currentTime = System.currentTimeMillis();
            if(mUpdateTimer == 0 || currentTime - mUpdateTimer > UPDATE_DURATION) {
                mUpdateTimer = currentTime;
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return newUri;
	}

	/**
	 * Does the insert work without notifying; bulkInsert calls it for each row and notifies once
	 * at the end. Item (/#) routes have no case, so an insert to files/5 returns null.
	 */
	private Uri insertInternal(Uri uri, ContentValues initialValues) {
		int match = sURIMatcher.match(uri);
		Uri newRow = null;
		// The scan route reads the "scanning" value and returns a fixed URI; initialValues must
		// not be null here, because getAsString is called on it directly.
		if(match == FILE_SCANNER){
			mMediaScannerVolume = initialValues.getAsString("scanning");
			newRow = ProviderConstants.CONTENT_URI_SCANNING;
		}else {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// Polls every 10 ms until no other thread holds the database lock; an interrupt is
			// printed and the wait goes on. The same loop guards bulkInsert, delete and update.
			while (db.isDbLockedByOtherThreads()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ContentValues values;
			// Copies the caller's values into a new ContentValues; a null argument becomes an
			// empty set.
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
            try {
            	long rowID = 0;
                switch (match) {
	                case FILES:
	                    rowID = db.insert(DB_TABLE, null, values);
	                    // SQLiteDatabase.insert returns -1 on failure such as a duplicate
	                    // fullpath, so only a positive id produces a row URI, e.g. files plus id
	                    // 42 gives files/42.
	                    if (rowID > 0) {
	                        newRow = ContentUris.withAppendedId(uri, rowID);
	                    }
	                    break;                
	                case CLOUDFILES:
	                    rowID = db.insert(DB_CLOUD_TABLE, null, values);
	                    if (rowID > 0) {
	                        newRow = ContentUris.withAppendedId(uri, rowID);
	                    }
	                    break; 
	                case MEMORY_INFO:
	                    rowID = db.insert(DB_MEMORY_TABLE, null, values);
	                    if (rowID > 0) {
	                        newRow = ContentUris.withAppendedId(uri, rowID);
	                    }
	                    break;
	                case HASH_INFO:
	                	rowID = db.insert(DB_HASH_TABLE, null, values);
	                    if (rowID > 0) {
	                        newRow = ContentUris.withAppendedId(uri, rowID);
	                    }
	                    break;
	                case MUSIC_RECENT:
	                	rowID = db.insert(DB_MUSIC_RECENT_TABLE, null, values);
	                    if (rowID > 0) {
	                        newRow = ContentUris.withAppendedId(uri, rowID);
	                    }
	                    break;
	                case MUSIC_PLAYLIST:
	                	rowID = db.insert(DB_MUSIC_PLAYLIST_TABLE, null, values);
	                    if (rowID > 0) {
	                        newRow = ContentUris.withAppendedId(uri, rowID);
	                    }
	                    break;
                }
            }catch (SQLiteConstraintException e) {
                // A constraint exception reaching here is logged at debug level and the method
                // returns null.
                Log.d(TAG, e.getMessage());
            }
		}
		return newRow;
	}

	/**
	 * Runs insertInternal for each entry inside one transaction, counts the non-null results, then
	 * notifies once without the throttle.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		while (db.isDbLockedByOtherThreads()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// endTransaction commits only if setTransactionSuccessful was reached, so an exception
		// thrown mid-loop rolls back the rows inserted so far.
		db.beginTransaction();
		int numInserted = 0;
		try {
			final int len = values.length;
			for (int i = 0; i < len; i++) {
				// A null entry ends the loop: with five entries and a null at index 2, only
				// indices 0 and 1 are inserted and the rest are ignored.
				if(values[i] == null)
					break;
				// Rows that fail, such as duplicates, give null and are simply not counted; the
				// loop goes on.
				Uri newUri = insertInternal(uri, values[i]);
				if(newUri != null)
					numInserted++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Sent even when nothing was inserted.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return numInserted;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Number of rows removed; stays 0 for routes with no case below.
		int count = 0;
		int match = sURIMatcher.match(uri);
        // Clearing the scan status counts as one deleted row if a volume was set, else zero; this
        // branch sends no notification.
        if (match == FILE_SCANNER) {
            if(mMediaScannerVolume == null) {
                count = 0;
            } else {
                count = 1;
                mMediaScannerVolume = null;
            }
        } else {
		    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		    while (db.isDbLockedByOtherThreads()) {
		    	try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }

		    switch (match) {
		    case FILES:
		        count = db.delete(DB_TABLE, selection, selectionArgs);
		        break;

		    case FILE_ID:
		        // For files/42 this is 42; with a selection such as category=? the clause becomes
		        // _id=42 AND (category=?), and without one it is just _id=42.
		        String segment = uri.getPathSegments().get(1);
		        count = db.delete(DB_TABLE, getIdColumnName() + "=" + segment
		                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
		                selectionArgs);
		        break;
		        
		    case CLOUDFILES:
		        count = db.delete(DB_CLOUD_TABLE, selection, selectionArgs);
		        break;
		        
		    case CLOUDFILE_ID:
		        segment = uri.getPathSegments().get(1);
		        count = db.delete(DB_CLOUD_TABLE, getIdColumnName() + "=" + segment
		                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
		                selectionArgs);
		        break;
		        
		    case MEMORY_INFO:
		        count = db.delete(DB_MEMORY_TABLE, selection, selectionArgs);
		        break;
		        
		    case MEMORY_INFO_ID:
		        segment = uri.getPathSegments().get(1);
		        count = db.delete(DB_MEMORY_TABLE, getIdColumnName() + "=" + segment
		                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
		                selectionArgs);
		        break;
		        
		    case HASH_INFO:
	            count = db.delete(DB_HASH_TABLE, selection, selectionArgs);
	            break;
	            
		    case HASH_INFO_ID:
		        segment = uri.getPathSegments().get(1);
		        count = db.delete(DB_HASH_TABLE, getIdColumnName() + "=" + segment
		                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
		                selectionArgs);
		        break;
		        
		    case MUSIC_RECENT:
	            count = db.delete(DB_MUSIC_RECENT_TABLE, selection, selectionArgs);
	            break;
		        
		    case MUSIC_RECENT_ID:
		        segment = uri.getPathSegments().get(1);
		        count = db.delete(DB_MUSIC_RECENT_TABLE, getIdColumnName() + "=" + segment
		                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
		                selectionArgs);
		        break;
		        
		    case MUSIC_PLAYLIST:
	            count = db.delete(DB_MUSIC_PLAYLIST_TABLE, selection, selectionArgs);
	            break;
	            
		    case MUSIC_PLAYLIST_ID:
		        segment = uri.getPathSegments().get(1);
		        count = db.delete(DB_MUSIC_PLAYLIST_TABLE, getIdColumnName() + "=" + segment
		                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
		                selectionArgs);
		        break;
		        
		    default:
		        break;
		    }		
            // Same two-second throttle as insert, applied even when count is 0.
            long currentTime = System.currentTimeMillis();
            if(mUpdateTimer == 0 || currentTime - mUpdateTimer > UPDATE_DURATION) {
                mUpdateTimer = currentTime;
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

		return count;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		int table = sURIMatcher.match(uri);
		// UriMatcher.NO_MATCH is -1, so an unknown URI is logged and null is returned instead of a
		// cursor.
		if(table < 0) {
	        Log.d(TAG, "query uri = " + uri.toString());
	        return null;
	    }

        // Returns null when no scan is recorded, otherwise a one-row cursor whose single column,
        // scanning, holds the volume string.
        if(table == FILE_SCANNER){
            Cursor finalCursor = null;
            if(mMediaScannerVolume == null) {
                finalCursor = null;
            } else {
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"scanning"});
                finalCursor =  matrixCursor;
                matrixCursor.addRow(new String[] { mMediaScannerVolume });
            }
            return finalCursor;
        }
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();		

			// Optional limit query parameter passed to the query as-is; when absent, no limit is
			// applied.
			String limit = uri.getQueryParameter("limit");
			switch (table) {
			case FILES:
				qb.setTables(DB_TABLE);
				// Only the presence of distinct is checked, so any value, even an empty one, turns
				// on SELECT DISTINCT.
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				break;
			case FILE_ID:
				qb.setTables(DB_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				// SQLiteQueryBuilder ANDs this clause with the caller's selection, so files/42
				// with selection Title=? returns at most the row with _id 42 whose Title matches.
				qb.appendWhere(getIdColumnName() + " = " + uri.getPathSegments().get(1));
				break;
			case CLOUDFILES:
				qb.setTables(DB_CLOUD_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				break;
			case CLOUDFILE_ID:
				qb.setTables(DB_CLOUD_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				qb.appendWhere(getIdColumnName() + " = " + uri.getPathSegments().get(1));
				break;
			case MEMORY_INFO:
				qb.setTables(DB_MEMORY_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				break;
			case MEMORY_INFO_ID:
				qb.setTables(DB_MEMORY_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				qb.appendWhere(getIdColumnName() + " = " + uri.getPathSegments().get(1));
				break;
			case HASH_INFO:
				qb.setTables(DB_HASH_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				break;
			case HASH_INFO_ID:
				qb.setTables(DB_HASH_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				qb.appendWhere(getIdColumnName() + " = " + uri.getPathSegments().get(1));
				break;
			case MUSIC_RECENT:
				qb.setTables(DB_MUSIC_RECENT_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				break;
			case MUSIC_RECENT_ID:
				qb.setTables(DB_MUSIC_RECENT_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				qb.appendWhere(getIdColumnName() + " = " + uri.getPathSegments().get(1));
				break;
			case MUSIC_PLAYLIST:
				qb.setTables(DB_MUSIC_PLAYLIST_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				break;
			case MUSIC_PLAYLIST_ID:
				qb.setTables(DB_MUSIC_PLAYLIST_TABLE);
				if (uri.getQueryParameter("distinct") != null) {
					qb.setDistinct(true);
				}
				qb.appendWhere(getIdColumnName() + " = " + uri.getPathSegments().get(1));
				break;
			default:
				break;
			}
			
			// An empty sortOrder is passed as null, so no ORDER BY is added.
			String orderBy = null;
			if (!TextUtils.isEmpty(sortOrder)) {
				orderBy = sortOrder;
			}
			
			// No GROUP BY or HAVING is applied.
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, limit);
			
			if (cursor != null) {
				// Registers the cursor for changes on this URI, so notifyChange calls from insert,
				// update, delete and bulkInsert reach its observers.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
        catch (SQLiteException e) {
            // A query error, such as an unknown column in the projection, is logged and the method
            // returns null.
            Log.e(TAG, e.getMessage());
        }		

		return cursor;
	}

	/**
	 * Applies values to the matched table; unlike insert and delete, update has no media_scanner
	 * branch.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		String segment = null;
		int match = sURIMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		while (db.isDbLockedByOtherThreads()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Unknown codes, media_scanner included, hit default and update nothing, leaving count 0.
		switch (match) {
		case FILES:
			count = db.update(DB_TABLE, values, selection, selectionArgs);
			break;
		case FILE_ID:
			segment = uri.getPathSegments().get(1);
			// The row id and optional selection are joined as in delete: _id=n AND (selection).
			count = db.update(DB_TABLE, values, getIdColumnName() + "=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		case CLOUDFILES:
			count = db.update(DB_CLOUD_TABLE, values, selection, selectionArgs);
			break;
		case CLOUDFILE_ID:
			segment = uri.getPathSegments().get(1);
			count = db.update(DB_CLOUD_TABLE, values, getIdColumnName() + "=" + segment 
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		case MEMORY_INFO:
			count = db.update(DB_MEMORY_TABLE, values, selection, selectionArgs);
			break;
		case MEMORY_INFO_ID:
			segment = uri.getPathSegments().get(1);
			count = db.update(DB_MEMORY_TABLE, values, getIdColumnName() + "=" + segment 
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		case HASH_INFO:
			count = db.update(DB_HASH_TABLE, values, selection, selectionArgs);
			break;
		case HASH_INFO_ID:
			segment = uri.getPathSegments().get(1);
			count = db.update(DB_HASH_TABLE, values, getIdColumnName() + "=" + segment 
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		case MUSIC_RECENT:
			count = db.update(DB_MUSIC_RECENT_TABLE, values, selection, selectionArgs);
			break;
		case MUSIC_RECENT_ID:
			segment = uri.getPathSegments().get(1);
			count = db.update(DB_MUSIC_RECENT_TABLE, values, getIdColumnName() + "=" + segment 
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		case MUSIC_PLAYLIST:
			count = db.update(DB_MUSIC_PLAYLIST_TABLE, values, selection, selectionArgs);
			break;
		case MUSIC_PLAYLIST_ID:
			segment = uri.getPathSegments().get(1);
			count = db.update(DB_MUSIC_PLAYLIST_TABLE, values, getIdColumnName() + "=" + segment 
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		default:
			break;
		}
        // Throttled like insert and delete; a notification can go out even when no row changed.
        long currentTime = System.currentTimeMillis();
        if(mUpdateTimer == 0 || currentTime - mUpdateTimer > UPDATE_DURATION) {
            mUpdateTimer = currentTime;
            getContext().getContentResolver().notifyChange(uri, null);
        }
		return count;
	}
}
