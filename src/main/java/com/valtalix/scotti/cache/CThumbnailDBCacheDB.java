/*
 * Keeps a SQLite index of thumbnail files that sit under a cache directory. Each source file's
 * folder gets a path_info row keyed by source type and path, and each file gets a cache_info row
 * that points to its hashed cache file and records its size. Callers derive names with
 * get_cache_filename, record them with insert_cache and look them up with access_cache, which also
 * drops rows whose file is gone and updates the folder's reference count and access time. Every
 * tenth successful insert wakes a background thread, started by CreateRemoveCacheThread, that runs
 * maintain_cache to delete files from the least recently accessed folders until the recorded total
 * falls below the limit. Path ids are held in a small in-memory map, and the last accessed folder
 * is shared between calls under its own lock.
 */
package com.valtalix.scotti.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

public class CThumbnailDBCacheDB {

	private final static String DATABASE_FILE_NAME = "ThumbnailCache.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and from any old
	 * version except 9 both tables are dropped and rebuilt empty.
	 */
	private static final int CACHE_DATABASE_VERSION = 10;
	/**
	 * Bound for mPathIDMap: once it holds more than 100 entries, one entry is evicted before each
	 * put, so the map stays at or below 101 entries.
	 */
	private static final int MAX_MEMORY_PATH_ARRAY_SIZE = 100;

  // Thread related variables
	private static Long mRemoveCacheMaxCacheSize = Long.valueOf(0);
	/**
	 * While true, the maintenance thread sleeps in 500 ms steps and does no checks; it is static,
	 * so pausing affects the threads of every instance.
	 */
	private static Boolean mRemoveCachePauseFlag = false;
  /**
   * Wall-clock time in ms at which the maintenance thread should next run maintain_cache; 0 means
   * no run is pending, because the thread acts only when the value is positive and has been
   * reached.
   */
  private static Long mRemovethreadNextcheckTime = Long.valueOf(0);
  /**
   * Counts successful insert_cache calls across all instances; each multiple of 10 requests a
   * maintenance run.
   */
  private static Long mInsertCacheCount = Long.valueOf(0);
	/**
	 * Read at the top of each loop pass of the maintenance thread; only CloseRemoveCacheThread
	 * sets it, and nothing clears it.
	 */
	private volatile boolean mRemoveCacheStopFlag = false;
	/**
	 * Non-null while this instance owns a maintenance thread; CreateRemoveCacheThread uses it to
	 * avoid starting a second one.
	 */
	private Thread mRemoveCacheThread = null;
  private static final Object mRemovethreadNextcheckTimeLock = new Object();
  private static final Object mInsertCacheCountLock = new Object();

  // Databae operation variables
	private CCacheDBOpenHelp mCacheDatabaseOpenHelp = null;
	/**
	 * One writable connection, used both by caller threads and by the maintenance thread.
	 */
	private SQLiteDatabase mCacheDatabase = null;
	/**
	 * Root directory for hashed cache files; after construction it ends with '/'.
	 */
	private String mCachePath = null;
	/**
	 * Directory part given to the most recent get_path_id call; a folder reference is counted only
	 * when this changes, and maintain_cache checks only whether it has been set.
	 */
	private String mLastAccessFolder = "";
	private final Object mLastAccessFolderLock = new Object();
  /**
   * Maps the key "ordinal,path" to path_id so that repeat lookups skip the query; it is guarded by
   * synchronizing on the map itself.
   */
  private HashMap<String, Long> mPathIDMap = null;
  
  
	/**
	 * The ordinal is stored in the database and mixed into the hashed name, so reordering
	 * constants or inserting new ones before existing ones breaks the match with rows and files
	 * already written.
	 */
	public static enum SOURCE_TYPE {
	  SCOTTI,
    LOCAL,
	}

	/**
	 * Opening the writable database here can run onCreate, onUpgrade and onOpen on the
	 * constructing thread before any other method is used.
	 */
	public CThumbnailDBCacheDB(Context context, String cache_path)
	{
	  // Open database
		mCacheDatabaseOpenHelp = new CCacheDBOpenHelp(context);
		mCacheDatabase = mCacheDatabaseOpenHelp.getWritableDatabase();
		mPathIDMap = new HashMap<String, Long>();
		
		// Get cache path and make sure it ends with '/'
		mCachePath = new String(cache_path);
		// Appends '/' only when it is missing, for example "/sdcard/thumb" becomes
		// "/sdcard/thumb/"; for an empty string lastIndexOf gives -1, which equals length-1, so
		// nothing is appended.
		if (mCachePath.lastIndexOf("/") != (mCachePath.length() - 1))
		  mCachePath = mCachePath.concat("/");
	}
  

	/**
	 * Hashes "ordinal,size,mtime,path" with MD5 over the platform-default bytes and turns the
	 * digest into 32 lowercase hex characters. For example, LOCAL, 2048, 12345 and "/a/b.jpg" hash
	 * the string "1,2048,12345,/a/b.jpg". A digest whose hex starts with 3f gives cachePath +
	 * "3f/3f…". The subdirectory is not created here.
	 */
	public String get_cache_filename(SOURCE_TYPE Type, String SourceFile, long Size, long Mtime)
	{
	  
    String cacheStr = Integer.toString(Type.ordinal()) + "," + Long.toString(Size) + "," + Long.toString(Mtime) + "," + SourceFile;

    byte[] md5result = null;

    // Any failure leaves md5result null, so the method returns null and callers must handle that
    // case.
    try {
      md5result = MessageDigest.getInstance("MD5").digest(cacheStr.getBytes());
    } catch (Exception e) {
    }
	  
    String s = null;
    if (md5result != null)
    {
      
      StringBuilder hexStr = new StringBuilder(md5result.length * 2);
      
      for (byte md5element : md5result) {
          // Masking with 0xFF maps a negative byte to 0..255, so (byte)-1 gives "ff". The leading
          // "0" keeps every byte at two characters, because toHexString(0x0a) alone is "a".
          if ((md5element & 0xFF) < 0x10)
            hexStr.append("0");
          hexStr.append(Integer.toHexString(0xFF & md5element));
      }
      
      s = hexStr.toString();
      // The two-character prefix spreads cache files over at most 256 subdirectories.
      s = mCachePath + s.substring(0, 2) + "/" +s;
    }
    
    return s;
	}
	
	
  /**
   * Builds the same key string and path layout as get_cache_filename, so both return identical
   * names for identical arguments, including null when MD5 is unavailable.
   */
  public String get_CacheFilename(SOURCE_TYPE type, String SourceFile, long size, long mtime) 
  {
      String cacheStr = Integer.toString(type.ordinal()) + "," + Long.toString(size) + "," + Long.toString(mtime) + "," + SourceFile;

      
      byte[] md5Result = null;

      try 
      {
        md5Result = MessageDigest.getInstance("MD5").digest(cacheStr.getBytes());
      } 
      catch (Exception e) 
      {
      }
      
      String s = null;
      
      if (md5Result != null)
      {
        StringBuilder hexStr = new StringBuilder(md5Result.length * 2);

        for (byte md5element : md5Result) 
        {
            if ((md5element & 0xFF) < 0x10)
              hexStr.append("0");
            hexStr.append(Integer.toHexString(0xFF & md5element));
        }

        s = hexStr.toString();
        s = mCachePath + s.substring(0, 2) + "/" +s;
      }

      return s;
  }

  /**
   * The key format matches the map in get_path_id; for example, LOCAL with path "" gives "1,".
   */
  private String get_cache_path_hash_key(String PathStr, SOURCE_TYPE Type)
  {
    return Integer.toString(Type.ordinal()) + "," + PathStr;
  }
	
	/**
	 * Resolves the path_id for (Type, Path), first from the map and then from path_info, and
	 * inserts a new row when append_flag is set and none exists. It always records Path as the
	 * last accessed folder. With UpdatePathReferenceFlag set, it raises path_ref and access_time,
	 * but only when the folder differs from the previous call's. It returns -1 when the path is
	 * absent and not appended, or on any exception.
	 */
	private long get_path_id(String Path, SOURCE_TYPE Type, boolean append_flag, boolean UpdatePathReferenceFlag)
	{
	  long pathID = -1;
	  
	  boolean updateFlag = false;
	  
	  String l_haspmap_key = get_cache_path_hash_key(Path, Type);
	  
    try
    {
      // Get from hash table first
      Long pathIDObj = null; 
      
      synchronized (mPathIDMap)
      {
        pathIDObj = mPathIDMap.get(l_haspmap_key);
      }

      
      if (pathIDObj == null)
      {
        String sqlStr = "SELECT path_id, source_type, path  FROM path_info WHERE source_type=? AND path=?";

        // Get path id
        Cursor l_path_cursor = mCacheDatabase.rawQuery(sqlStr, new String[] {Integer.toString(Type.ordinal()), Path});

        // Check if path is exist
        if (l_path_cursor != null)
        {
          if (l_path_cursor.moveToFirst()) 
          {
            pathID = l_path_cursor.getInt(0);
            // Only a database hit or a fresh insert refreshes the map; a map hit leaves it
            // untouched.
            updateFlag = true;
          }
          
          l_path_cursor.close();
        }
        
      }
      else
      {
        pathID = pathIDObj;
      }
      
      
      
      // If path is not exist, insert new data
      if (append_flag && pathID < 0)
      {
        ContentValues l_insert_values = new ContentValues ();
        l_insert_values.put("source_type",Type.ordinal());
        l_insert_values.put("path",Path);
        l_insert_values.put("path_ref",0);
        l_insert_values.put("access_time", System.currentTimeMillis()/1000);
        
        // SQLiteDatabase.insert returns the new row id, or -1 on error; the unique path_index
        // rejects a duplicate (source_type, path).
        pathID = mCacheDatabase.insert("path_info", null, l_insert_values);
        updateFlag=true;
      }
      
      
      // If pathID changed, update this information to hash map
      if (updateFlag)
      {
        synchronized (mPathIDMap)
        {
          // Evicts whichever key the HashMap iterator yields first, which is not necessarily the
          // oldest entry.
          if (mPathIDMap.size() > MAX_MEMORY_PATH_ARRAY_SIZE)
            mPathIDMap.remove(mPathIDMap.keySet().iterator().next());
          
          mPathIDMap.put(l_haspmap_key, pathID);
        }
      }
      
      
      
      String l_last_dir = null;
      
      // Update last reference time
      synchronized (mLastAccessFolderLock)
      {
        // The old value is copied and the new one set inside one lock, so two threads cannot both
        // read the same previous folder.
        l_last_dir = new String(mLastAccessFolder);
        mLastAccessFolder=Path;
      }
      
      
      // If last reference folder is differnet than this
      if (UpdatePathReferenceFlag && (pathID > 0) && (l_last_dir.compareTo(mLastAccessFolder)!=0))
      {

        // access_time is in seconds since the epoch, the same unit used when the row is inserted.
        String sqlStr = "UPDATE path_info SET path_ref=path_ref+1, access_time="+Long.toString(System.currentTimeMillis()/1000)+" WHERE path_id=" + Long.toString(pathID);

        
        
        mCacheDatabase.execSQL(sqlStr);
      }
        
    }
    catch (Exception e)
    {
      // Get exception
      Log.w("CThumbnailDBCacheDB", "get_path_id, exception," + e.getMessage());
      pathID=-1;
    }
    

    
    return pathID;
  }

  
 
	
	/**
	 * Records CacheFile as the cache of SourceFile, creating the folder's path_info row if needed.
	 * cache_size is read from the file on disk at call time, so the file should be fully written
	 * first; File.length gives 0 for a missing file. Returns true when a row was inserted or
	 * updated.
	 */
	public boolean insert_cache(SOURCE_TYPE Type, String SourceFile, String CacheFile)
	{
	  boolean resultValue = false;
	  
    
	  try
    {
      String pathStr=null;
      String fileNameStr=null;
      
      // Splits at the last '/': "/sd/pic/a.jpg" gives path "/sd/pic" and name "a.jpg", while
      // "a.jpg" and "/a.jpg" both give path "".
      int pos = SourceFile.lastIndexOf("/");
      if (pos < 0)
      {
        pathStr = "";
        fileNameStr = SourceFile;
      }
      else
      {
        pathStr = SourceFile.substring(0, pos);
        fileNameStr = SourceFile.substring(pos+1);
      }
      
      
      File file_obj = new File(CacheFile);
      
      
      long cacheSize = file_obj.length();
      boolean cacheFlag = false;
      String oldCacheFile = null;
      
      
      // The path row is created if absent, and no folder reference is counted for an insert.
      long pathID = get_path_id(pathStr, Type, true, false);
      
      if (pathID >= 0)
      {
        String sqlStr = "SELECT cache_id, md5_fname FROM cache_info WHERE path_id=? and s_fname=?";
        
        Cursor cacheCursor = mCacheDatabase.rawQuery(sqlStr, new String[] {Long.toString(pathID), fileNameStr});
        
        if (cacheCursor != null)
        {
          cacheFlag = cacheCursor.moveToFirst();
          if (cacheFlag)
            oldCacheFile = cacheCursor.getString(1);
        }
        cacheCursor.close();
        
        // cache_index is not unique; this check is what keeps one row per (path_id, s_fname). An
        // existing row is updated to the new md5_fname and cache_size.
        if (cacheFlag == false)
        {
          ContentValues l_cache_insert_values = new ContentValues ();

          l_cache_insert_values.put("path_id",pathID);
          l_cache_insert_values.put("s_fname",fileNameStr);
          l_cache_insert_values.put("md5_fname",CacheFile);
          l_cache_insert_values.put("cache_size",cacheSize);
          l_cache_insert_values.put("cache_ref",0);
          
          mCacheDatabase.insert("cache_info", null, l_cache_insert_values);
        }
        else
        {
          ContentValues l_cache_update_values = new ContentValues ();

          l_cache_update_values.put("md5_fname",CacheFile);
          l_cache_update_values.put("cache_size",cacheSize);

          mCacheDatabase.update("cache_info", l_cache_update_values, "path_id=? and s_fname=?", new String[] {Long.toString(pathID), fileNameStr});

          // When the source now maps to a different hashed name, for example after its size or
          // mtime changed, the previous file is deleted, because no row would point to it any
          // more.
          if ((oldCacheFile != null) && !oldCacheFile.equals(CacheFile))
            new File(oldCacheFile).delete();
        }
        
        resultValue=true;
      }
      
    }
    catch (Exception e)
    {
      Log.e("CThumbnailDBCacheDB", "insert_thumbnail: insert exception," + e.getMessage());	
      resultValue=false;
    }
    
	  // Check if need to remove old cache file 
    if (resultValue)
    {
      long insertCount;
      
      synchronized(mInsertCacheCountLock)
      {
        mInsertCacheCount++;
        insertCount = mInsertCacheCount;
      }
      
      // The 10th, 20th, 30th and later successful inserts move the next check time to now; this
      // has an effect only while a maintenance thread is running.
      if ((insertCount % 10) == 0)
      {
        NotifyToRemoveCacheFile();
      }
    }

	  return resultValue;
	}
	
	
	/**
	 * Looks the file up without creating a path row. If the path is unknown, pathID is -1, and
	 * since AUTOINCREMENT ids start at 1 the query finds nothing. It returns md5_fname only when
	 * that names an existing regular file; otherwise it deletes the row and returns null.
	 */
	private String get_cache_file_from_db(SOURCE_TYPE Type, String SourceFile, boolean UpdatePathReferenceFlag)
	{
	  String cacheFile = null;
	  
	  try
    {
      String pathStr=null;
      String filename_str=null;
      
      
      int pos = SourceFile.lastIndexOf("/");
      if (pos < 0)
      {
        pathStr = "";
        filename_str = SourceFile;
      }
      else
      {
        pathStr = SourceFile.substring(0, pos);
        filename_str = SourceFile.substring(pos+1);
      }
      
	    
      long pathID = get_path_id(pathStr, Type, false, UpdatePathReferenceFlag);
      
      Cursor dbCursor = mCacheDatabase.rawQuery("SELECT cache_id, md5_fname FROM cache_info WHERE path_id=? and s_fname=?", new String[] {Long.toString(pathID), filename_str});
      long cacheID=-1;
      
      if (dbCursor != null)
      {
        // Only the first matching row is used.
        if (dbCursor.moveToNext() != false)
        {
          cacheID = dbCursor.getLong(0);
          cacheFile = dbCursor.getString(1);
        }
        else
        {
          cacheFile = null;
        }

        dbCursor.close();
        
        // Check if cache file exist
        if (cacheFile != null)
        {
          File file = new File(cacheFile);
          
          if ((file.exists() == false) || (file.isFile() == false))
          {
            cacheFile = null;
            
            if (cacheID > 0)
              mCacheDatabase.execSQL("DELETE FROM cache_info WHERE cache_id="+Long.toString(cacheID));

          }
        }
      }
    }
    catch (Exception e)
    {
      cacheFile = null;
      Log.e("CThumbnailDBCacheDB", "get_cache_file_from_db : exception," + e.getMessage());
    }
    
		return cacheFile;
	}

  /**
   * Database lookup that also counts a folder reference; null means there is no usable cache file.
   */
  public String access_cache(SOURCE_TYPE Type, String SourceFile)
  {
    return get_cache_file_from_db(Type, SourceFile, true);
  }

	/**
	 * In the hash branch the returned name may point to a file that does not exist, so a non-null
	 * result does not prove a hit. In the lookup branch get_cache_file_from_db already called
	 * get_path_id with the same folder, so the second call below finds the folder unchanged and
	 * does not count it twice.
	 */
	public String access_cache(String SourceFile, SOURCE_TYPE Type, long Size, long Mtime)
	{
	  String cacheFile = null;
    // When Size or Mtime is given, the name is derived from the hash of them, so a changed source
    // gets a new name; otherwise it is looked up. A hashed name with no file then deletes any row
    // that points to it.
    if ((Size > 0) || (Mtime > 0))
      cacheFile = get_cache_filename(Type, SourceFile, Size, Mtime);
    else
      cacheFile = get_cache_file_from_db(Type, SourceFile, true);
	  
	  String pathStr=null;
	  
    int pos = SourceFile.lastIndexOf("/");
    if (pos < 0)
      pathStr = "";
    else
      pathStr = SourceFile.substring(0, pos);
    
	  if (cacheFile != null)
	  {
      File file = new File(cacheFile);
	     
      if ((file.exists() == true) && (file.isFile() == true))
      {
        // Exist, update path reference
        get_path_id(pathStr, Type, false, true);

      }
      else
      {
        // Not exist, remove this record
        try
        {
          // Uses md5fname_index; the row is removed whichever branch produced the name.
          mCacheDatabase.execSQL("DELETE FROM cache_info WHERE md5_fname=?", new String[] {cacheFile});
        }
        catch (Exception e)
        {
          Log.e("CThumbnailDBCacheDB", "access_cache : remove record exception," + e.getMessage());
        }
      }
	  }

	  return cacheFile;
	}
	

	/**
	 * Sums the sizes recorded at insert time, not the live size on disk; it returns -1 on error or
	 * when no result row comes back.
	 */
	private long get_total_cache_size() 
	{
	  long totalSize = 0;

	  Cursor sumCursor = null;
	  
	  try
	  {

	    
	    // Get current cache size
	    sumCursor = mCacheDatabase.rawQuery("SELECT SUM(cache_size) as tol_size FROM cache_info", null);

      if (sumCursor.moveToFirst())
        totalSize = sumCursor.getLong(0);
      else
        totalSize = -1;
	    
	  }
	  catch (Exception e)
    {
      Log.e("CThumbnailDBCacheDB", "get_total_cache_size : exception," + e.getMessage());
      totalSize = -1;
    }
	  
	  if (sumCursor != null)
	    sumCursor.close();

	  return totalSize;
	}
	
  /**
   * Time limit for each maintain_cache run started by the maintenance thread.
   */
  private static final int MAINTAIN_CACHE_TIME_OUT_MS = 5 * 1000;
  /**
   * Rows fetched per query; the loop queries again when a batch runs out.
   */
  private static final int MAINTAIN_CACHE_READ_BATCH_COUNT = 50;

  /**
   * Runs only when the recorded total is strictly above MaxCacheSize. It aims to remove the excess
   * plus 5% of the limit: with a limit of 100 MB and a total of 120 MB, reduceSize is 20 + 5 = 25
   * MB. It returns the new recorded total, or the starting total if an exception escapes the loop.
   */
  public long maintain_cache(long MaxCacheSize, int TimeoutMS)
	{
	  // Founction: Delete old cache file if need
	  // Limit operation time to TimeoutMS as maximum value
	  
	  long totalSize = get_total_cache_size();
	  
	  if (totalSize > MaxCacheSize)
	  {
	    Cursor dbCursor = null;
	    try
	    {
        // Remove path information which do not have any thumnail file link on
        mCacheDatabase.execSQL("DELETE FROM path_info WHERE path_id NOT IN (SELECT path_id FROM cache_info GROUP BY path_id)");
        

        
        String lastFolder;
        
        synchronized(mLastAccessFolderLock)
        {
          lastFolder = mLastAccessFolder;
        }

        long reduceSize = totalSize - MaxCacheSize + (long) (MaxCacheSize * 0.05);      
        String sqlStr;
        
        // Choose which records to remove
        if ((totalSize < (MaxCacheSize*1.1)) && (lastFolder != ""))
        {
          // Check file except in last referene folder
          sqlStr = "SELECT path_info.path_id, path_info.source_type, path_info.path, cache_info.cache_id, cache_info.s_fname, " +
                " cache_info.md5_fname, " +
                " cache_info.cache_size, path_info.path_ref, cache_info.cache_ref, path_info.access_time " + 
                " FROM cache_info INNER JOIN path_info ON cache_info.path_id = path_info.path_id " +
                " WHERE path_info.access_time < (SELECT max(access_time) FROM path_info) " +
                " ORDER BY path_info.access_time, path_info.path_ref, path_info.path_id " + 
                "LIMIT " + Integer.toString(MAINTAIN_CACHE_READ_BATCH_COUNT);
        }
        else
        {
          sqlStr = "SELECT path_info.path_id, path_info.source_type, path_info.path, cache_info.cache_id, cache_info.s_fname, " +
              " cache_info.md5_fname, " +
              " cache_info.cache_size, path_info.path_ref, cache_info.cache_ref, path_info.access_time " + 
              " FROM cache_info INNER JOIN path_info ON cache_info.path_id = path_info.path_id " +
              " ORDER BY path_info.access_time, path_info.path_ref, path_info.path_id " + 
              "LIMIT " + Integer.toString(MAINTAIN_CACHE_READ_BATCH_COUNT);
        }

 
        dbCursor = mCacheDatabase.rawQuery(sqlStr, null);
        
        // Check if need to remove file
        boolean dbMoveNext = dbCursor.moveToNext();
        
        long useTime = System.currentTimeMillis();
        
        // Stop iterating when 
        //    * time out
        //    * reduse cache size achieved
        //    * no more records
        while ((dbMoveNext != false) && (reduceSize > 0))
        {
          // A TimeoutMS of zero or less means no time limit.
          if ((TimeoutMS > 0) && (TimeoutMS < (System.currentTimeMillis() - useTime)))
          {
            break;
          }
          
          
          try
          {
            long cacheID = dbCursor.getLong(3);

            String md5File = dbCursor.getString(5);

            String sourceFileName = dbCursor.getString(2) + "/" + dbCursor.getString(4);
            
            File file = new File(md5File);
            
            // Remove file in disk
            try
            {
              if (file.exists())
              {
                // reduceSize drops by the file's real length; a missing file removes its row
                // without reducing the target.
                reduceSize = reduceSize - file.length();
                file.delete();
              }
              
              // Remove record from database
              try
              {
                // The row is deleted whether or not the file existed, so each pass shrinks the
                // candidate set and the next query moves on.
                mCacheDatabase.execSQL("DELETE FROM cache_info WHERE cache_id=?", new String[] {Long.toString(cacheID)});
              }
              catch (Exception e)
              {
                Log.e("CThumbnailDBCacheDB", "maintain_cache : Remove " + sourceFileName + " FAIL!! exception," + e.getMessage());
              }
            }
            catch (Exception e)
            {
              Log.e("CThumbnailDBCacheDB", "maintain_cache : exception," + e.getMessage());
            }
          }
          catch (Exception e)
          {
            Log.e("CThumbnailDBCacheDB", "maintain_cache : exception," + e.getMessage());
          }

          
          dbMoveNext = dbCursor.moveToNext();
          
          // If need to read more record, query again
          if (dbMoveNext == false)
          {
            dbCursor.close();
            // Because the processed rows are gone, the same query returns the next batch; the loop
            // ends when it returns nothing.
            dbCursor = mCacheDatabase.rawQuery(sqlStr, null);
            dbMoveNext = dbCursor.moveToNext();
          }
        }
          
      
        // Close cursor
        dbCursor.close();
        dbCursor=null;
        
        // Remove path information which do not have any thumnail file link on
        mCacheDatabase.execSQL("DELETE FROM path_info WHERE path_id NOT IN (SELECT path_id FROM cache_info GROUP BY path_id)");

        
        totalSize = get_total_cache_size();
	    }
	    catch (Exception e)
	    {
	      Log.e("CThumbnailDBCacheDB", "maintain_cache : exception," + e.getMessage());
	    }
	  }
    else
    {
      totalSize = get_total_cache_size();
    }

	  return totalSize;
	}
	
	
  /**
   * Reconciles the database with the disk by deleting each cache_info row whose file is missing or
   * not a regular file, and then any path_info rows left without files. Files on disk that have no
   * row are left in place.
   */
  public void scan_cache_folder()
  {
    Cursor cacheCursor=null;
    
    try
    {
      cacheCursor = mCacheDatabase.rawQuery("SELECT cache_id, md5_fname FROM cache_info", null);
      
      if (cacheCursor == null)
      {
        Log.e("CThumbnailDBCacheDB", "scan_cache_folder : Can't query database");
        throw new Exception("Can't query database, may need to rebuild database.");
      }
      
      while (cacheCursor.moveToNext() != false)

      {
        try
        {
          long cacheID = cacheCursor.getLong(0);

          String cacheFile = cacheCursor.getString(1);
          File file = new File (cacheFile);
          
          try
          {
            if ((file.exists() == false) || (file.isFile() == false))
            {
              mCacheDatabase.execSQL("DELETE FROM cache_info WHERE cache_id="+Long.toString(cacheID));
              continue;
            }
          }
          catch (Exception e)
          {
            Log.e("CThumbnailDBCacheDB", "scan_cache_folder : Read data or delete file Eexception," + e.getMessage());
          }
        }
        catch (Exception e)
        {
          Log.e("CThumbnailDBCacheDB", "scan_cache_folder : Read data or delete file Eexception," + e.getMessage());
        }
          
      }
      
    
      // Remove path information which do not have any thumnail file link on
      mCacheDatabase.execSQL("DELETE FROM path_info WHERE path_id NOT IN (SELECT path_id FROM cache_info GROUP BY path_id)");
      
    }
    catch (Exception e)
    {
      Log.e("CThumbnailDBCacheDB", "scan_cache_folder : exception," + e.getMessage());
    }
    
    if (cacheCursor != null)
      cacheCursor.close();
  }

  
  /**
   * Loop body of the maintenance thread. When paused it sleeps 500 ms. Otherwise it runs
   * maintain_cache once the next check time is positive and reached, unless the last run was under
   * 5 s ago and the size is below 95% of the limit. After a run it schedules the next check 3
   * minutes ahead if the size is within the limit, and 100 ms ahead otherwise, so trimming
   * continues across timeouts.
   */
  private void maintain_cache_thread_function() 
  {
    try
    {
      
      long previousLaunchTime = 0;
      
      synchronized (mRemovethreadNextcheckTimeLock)
      {
        // Startup requests an immediate check.
        mRemovethreadNextcheckTime = System.currentTimeMillis();
      }
      
      // Get current cache size
      long currentCachesize = get_total_cache_size();
      
      while (mRemoveCacheStopFlag == false)
      {
        boolean pauseThread;
        
        synchronized (mRemoveCachePauseFlag)
        {
          pauseThread = mRemoveCachePauseFlag;
        }
        
        if (pauseThread)
        {
          
          try 
          {
            Thread.sleep(500);
          } 
          catch (InterruptedException e) 
          {
            e.printStackTrace();
          }

          continue;
        }
        
        long nextCheckTime;
        
        synchronized (mRemovethreadNextcheckTimeLock)
        {
          nextCheckTime = mRemovethreadNextcheckTime;
        }
        
        long maxCacheSize;
        
        synchronized(mRemoveCacheMaxCacheSize)
        {
          maxCacheSize=mRemoveCacheMaxCacheSize;
        }
        
        // If the last run was less than 5 seconds ago
        //   AND current cache size is below 95% of maximum size
        //   then not do anything
        boolean skipFlag = ( ((System.currentTimeMillis()-previousLaunchTime) < 5000) && (currentCachesize<(maxCacheSize*0.95)));
        
        // if need to do something
        if ( (System.currentTimeMillis() >= nextCheckTime) 
            && 
             (nextCheckTime > 0)
            &&
             !skipFlag)
        {
          try 
          {
            
            synchronized (mRemovethreadNextcheckTimeLock)
            {
              // Cleared before the run, so a notify that arrives during maintain_cache leaves a
              // positive value and the check below schedules a 100 ms retry instead of 3 minutes.
              mRemovethreadNextcheckTime = Long.valueOf(0);
            }
            

            currentCachesize = maintain_cache(maxCacheSize, MAINTAIN_CACHE_TIME_OUT_MS);
            
            previousLaunchTime = Long.valueOf(System.currentTimeMillis());
          }
          catch (Exception e)
          {
            // -1 fails the size test below and forces the 100 ms retry.
            currentCachesize = -1;
          }

          
          synchronized(mRemoveCacheMaxCacheSize)
          {
            maxCacheSize=mRemoveCacheMaxCacheSize;
          }

          synchronized (mRemovethreadNextcheckTimeLock)
          {
            // If current cache size is less eqaul maximum size
            //  and cache size can achieve
            
            if ( (currentCachesize <= maxCacheSize) && (currentCachesize >= 0) && (mRemovethreadNextcheckTime <= 0) )
              mRemovethreadNextcheckTime = System.currentTimeMillis() + 3 * 1000*60;
            else
              // Do the same work again later
              mRemovethreadNextcheckTime = System.currentTimeMillis() + 100;
          }
          
        }
        else
        {
          // Sleeps at most 1000 ms, so a notify is seen within about a second; a past or zero next
          // check time gives 100 ms.
          long sleepTime = nextCheckTime - System.currentTimeMillis();

          try 
          {
            if (sleepTime >= 1000)
              Thread.sleep(1000);
            else if (sleepTime < 100)
              Thread.sleep(100);
            else
              Thread.sleep(sleepTime);
          } 
          catch (InterruptedException e) 
          {
            e.printStackTrace();
          }

        }
      }
  

    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Starts a thread only if this instance has none, and stores the shared size limit first so the
   * thread reads it on its first pass; the priority is set after start.
   */
  public synchronized void CreateRemoveCacheThread(long MaxSizeCacheFiles, int ThreadPriority) 
  {
    if (mRemoveCacheThread == null)
    {
      
      synchronized(mRemoveCacheMaxCacheSize)
      {
        mRemoveCacheMaxCacheSize = Long.valueOf(MaxSizeCacheFiles);
      }
      
      mRemoveCacheThread = new Thread(new Runnable() 
      {
        public void run()
        {
          maintain_cache_thread_function();
        }
      });
      
      mRemoveCacheThread.start();
      mRemoveCacheThread.setPriority(ThreadPriority);
    }
  }
  
  
  /**
   * Waits up to 5 s for the loop to see the stop flag; a maintain_cache run in progress can last
   * about as long, and the reference is cleared either way.
   */
  public synchronized void CloseRemoveCacheThread()
  {
    if (mRemoveCacheThread != null)
    {
      mRemoveCacheStopFlag = true;
      try 
      {
        mRemoveCacheThread.join(5000);
      } 
      catch (InterruptedException e) 
      {
        e.printStackTrace();
      }
      mRemoveCacheThread = null;
    }
  }
  
  
  /**
   * Moves the next check time to now; a sleeping maintenance thread notices it within about a
   * second.
   */
  public synchronized void NotifyToRemoveCacheFile()
  {
    synchronized(mRemovethreadNextcheckTimeLock)
    {
      mRemovethreadNextcheckTime = System.currentTimeMillis();
    }
  }

  
  /**
   * Stores the inverse as the pause flag, so passing false pauses the maintenance thread.
   */
  public void SetRemoveCacheEnable(boolean Enabledthread)
  {
    synchronized(mRemoveCachePauseFlag)
    {
      mRemoveCachePauseFlag=!Boolean.valueOf(Enabledthread);
    }
  }

  
  
  public boolean GetRemoveCacheEnable()
  {
    boolean returnValue;
    
    synchronized(mRemoveCachePauseFlag)
    {
      // Returns the inverse of the pause flag, so the result is true when removal is enabled.
      returnValue = !mRemoveCachePauseFlag;
    }
    
    return returnValue;
  }
  
  /**
   * The thread reads the limit at each pass and again after each run, so a change applies from the
   * next check.
   */
  public synchronized void SetRemoveCacheMaxSize(long MaxSizeCacheSize)
  {
    synchronized(mRemoveCacheMaxCacheSize)
    {
      mRemoveCacheMaxCacheSize = Long.valueOf(MaxSizeCacheSize);
    }
  }

  
	private class CCacheDBOpenHelp extends SQLiteOpenHelper {
		public CCacheDBOpenHelp(Context context) {
			super(context, DATABASE_FILE_NAME, null, CACHE_DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String pathTableCreateSQL = "CREATE TABLE IF NOT EXISTS path_info ("
					+ "path_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," + "source_type INT,"
					+ "path VARCHAR NOT NULL," + "path_ref INT," + "access_time INT" + ")";

			// Unique, so one path_info row exists per (source_type, path); this supports the
			// lookup in get_path_id.
			String pathIndexSQL = "CREATE UNIQUE INDEX IF NOT EXISTS path_index ON path_info (source_type, path)";
			
			String cacheTableCreateSQL = "CREATE TABLE IF NOT EXISTS cache_info ("
				  + "cache_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," + "path_id INT," + "s_fname VARCHAR NOT NULL,"
				  + "md5_fname VARCHAR NOT NULL," + "cache_size  INT," + "cache_ref   INT"+ ")";

      String cacheIndexSQL = "CREATE INDEX IF NOT EXISTS cache_index ON cache_info (path_id,s_fname)";
      // Supports the DELETE by md5_fname in access_cache.
      String md5fnameIndexSQL = "CREATE INDEX IF NOT EXISTS md5fname_index ON cache_info (md5_fname)";
      
      
      try
      {
        // Change encoding to UTF-8
        db.execSQL("PRAGMA encoding=\"UTF-8\"");
      }
      catch (Exception e)
      {
        Log.e("CThumbnailDBCacheDB", "Set encoding exception," + e.getMessage());
      }
      

			try
			{
			  db.execSQL(pathTableCreateSQL);
			  db.execSQL(pathIndexSQL);
			  db.execSQL(cacheTableCreateSQL);
			  db.execSQL(cacheIndexSQL);
			  db.execSQL(md5fnameIndexSQL);
			}
			catch (Exception e)
			{
			  Log.e("CThumbnailDBCacheDB", "Can't create table and index exception," + e.getMessage());
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		  try
			{
		    // An upgrade from version 9 keeps all data, and the IF NOT EXISTS statements in
		    // onCreate add any missing index; any other old version drops everything.
		    if (oldVersion != 9)
		    {
		      db.execSQL("DROP INDEX IF EXISTS cache_index");			
		      db.execSQL("DROP INDEX IF EXISTS pathid_index");			
		      db.execSQL("DROP TABLE IF EXISTS cache_info");			
		      db.execSQL("DROP INDEX IF EXISTS path_index");			
		      db.execSQL("DROP INDEX IF EXISTS path_ref_index");
		      db.execSQL("DROP INDEX IF EXISTS md5fname_index");
		      db.execSQL("DROP TABLE IF EXISTS path_info");
		    }
			}
      catch (Exception e)
      {
        Log.e("CThumbnailDBCacheDB", "DB upgrade exception," + e.getMessage());
      }
			
    	// Runs on both paths, recreating the tables that were dropped or adding missing indexes.
    	onCreate(db);

		}
		
		@Override
		public void onOpen(SQLiteDatabase db)
		{
		  try
      {
        // SQLite then returns from commits without waiting for data to reach storage, which gives
        // faster writes at the cost of durability if the device loses power.
        db.execSQL("PRAGMA synchronous=OFF");
      }
      catch (Exception e)
      {
        Log.w("CThumbnailDBCacheDB", "Set synchronous exception," + e.getMessage());
      }
		}
	}
}
