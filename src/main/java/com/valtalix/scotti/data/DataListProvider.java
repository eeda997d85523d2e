/*
 * Keeps music lists in one SQLite database with three tables of the same shape: a main list split
 * by source type, a player list and a copy list. Reads fetch one item by position.
 * getMusicDataFromDatabase keeps a cursor over a page of up to 100 rows inside the caller's
 * ProviderQueryData, together with the page start, SQL text and check value. It reuses that cursor
 * while the request still fits and otherwise queries again from the page start. Public readers
 * lock on that ProviderQueryData, so callers sharing one must pass the same object. Writers insert
 * items in transactions of 50, set check values and copy chosen main-list rows into the player or
 * copy table.
 */
package com.valtalix.scotti.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.provider.ProviderQueryData;

import java.io.File;
import java.util.ArrayList;

/**
 * Every instance opens the same database file, because the name and version are fixed constants,
 * and all three tables live in that file.
 */
public class DataListProvider
{
    /**
     * Must equal the literal LIMIT 100 in both query strings, because the page start is derived
     * from this value while the row count comes from the SQL; for Position 250 the page starts at
     * 200 and the row is index 50 in the cursor.
     */
    private final int QUERY_PAGE_SIZE=100;
    
    //Database version
    private final int DATABASE_VERSION=9;
    //Database name
    private final String DATABASE_NAME="DataProvider.db";
    
    //The Columns order of Music in Cursor
    private final int MUSIC_QUERY_COLUMN_ID=0;
    /**
     * These indexes follow the order of the SELECT list in both query strings, so any column added
     * or moved there must be renumbered here.
     */
    private final int MUSIC_QUERY_COLUMN_TYPE=1;
    private final int MUSIC_QUERY_COLUMN_LOCATION=2;
    private final int MUSIC_QUERY_COLUMN_PATH=3;
    private final int MUSIC_QUERY_COLUMN_FILENAME=4;
    private final int MUSIC_QUERY_COLUMN_ALBUMARTPATH=5;
    private final int MUSIC_QUERY_COLUMN_TITLE=6;
    private final int MUSIC_QUERY_COLUMN_ARTIST=7;
    private final int MUSIC_QUERY_COLUMN_ALBUM=8;
    private final int MUSIC_QUERY_COLUMN_DURATION=9;
    private final int MUSIC_QUERY_COLUMN_CHECK=10;
    
    /**
     * Gates every call of printDBsize, which reads the file size and logs timing on each query,
     * insert, delete and clone.
     */
    private final boolean DEBUG_MESSAGE=true;
    
    /**
     * Table names cannot be bound as parameters, so #TABLE_NAME# is replaced as text, while stype
     * and the offset are bound. ORDER BY music_id keeps page boundaries stable between queries,
     * which the offset paging needs.
     */
    private final String MUSIC_QUERY_SQL="SELECT music_id ," +
                    "stype ," +
                    "location ," +
                    "path ," +
                    "file_name ," +
                    "album_art ," +
                    "title ," +
                    "artist ," +
                    "album ," +
                    "duration ," +
                    "check_value " +
                    "FROM #TABLE_NAME#  WHERE stype=?  ORDER BY music_id LIMIT 100 OFFSET ?";
    /**
     * Bind order is stype, then check value, then offset, and the argument array in
     * getMusicDataFromDatabase must keep that order.
     */
    private final String CHECKED_MUSIC_QUERY_SQL="SELECT music_id ," +
                    "stype ," +
                    "location ," +
                    "path ," +
                    "file_name ," +
                    "album_art ," +
                    "title ," +
                    "artist ," +
                    "album ," +
                    "duration ," +
                    "check_value " +
                    "FROM #TABLE_NAME#  WHERE stype=? AND check_value=?  ORDER BY music_id LIMIT 100 OFFSET ?";
    /**
     * Used only by printDBsize to locate the database file.
     */
    private Context mParentContext=null;
    
    /**
     * One helper per provider; every method fetches its database from it with getWritableDatabase.
     */
    private DataListDB mDataListDB=null;
    
    /**
     * Building the helper does not open the database; SQLiteOpenHelper opens or creates it on the
     * first getWritableDatabase call.
     */
    public DataListProvider(Context ParentContext)
    {
        mParentContext=ParentContext;
        mDataListDB=new DataListDB(mParentContext);
        
    }
    
    /**
     * Reads DATABASE_NAME and DATABASE_VERSION from the enclosing provider.
     */
    private class DataListDB extends SQLiteOpenHelper
    {
        public DataListDB(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A stored path is split into a directory column and a file_name column, and readers
            // join the two with a slash.
            String createMusicTableSql=
                            "CREATE TABLE IF NOT EXISTS MusicTB (" +
                            "music_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
                            "stype INT NOT NULL," +
                            "location VARCHAR NOT NULL," +
                            "path VARCHAR NOT NULL," +
                            "file_name VARCHAR NOT NULL," +
                            "album_art VARCHAR,"+
                            "title VARCHAR ," +
                            "artist VARCHAR ," +
                            "album VARCHAR ," +
                            "duration INT ," +
                            "check_value VARCHAR " +
                            " )";
            // Only MusicTB gets the indexes; the player and copy tables are read by stype without
            // one.
            String createMusicIndexSql=
                            "CREATE UNIQUE INDEX IF NOT EXISTS mid_index ON MusicTB (music_id)";
            String createTypeIndexSql=
                            "CREATE INDEX IF NOT EXISTS stype_index ON MusicTB (stype)";
            // The player and copy tables reuse the main CREATE statement with only the table name
            // swapped, so all three tables keep identical columns and the same column indexes work
            // for each.
            String createMusicPlayerTableSql=createMusicTableSql;
            createMusicPlayerTableSql=createMusicPlayerTableSql.replace("MusicTB", "MPlayerTB");
            String createMusicCopyTableSql=createMusicTableSql;
            createMusicCopyTableSql=createMusicCopyTableSql.replace("MusicTB", "MCopyTB");
            //Set encoding
            try
            {
                // Runs before any table is created, since SQLite cannot change a database's
                // encoding once it has content; if it fails, the failure is logged and table
                // creation still goes on.
                db.execSQL("PRAGMA encoding=\"UTF-8\"");
            }
            catch (Exception ex)
            {
                Log.e("DataListProvider", "Set encoding exception,"+ex.getMessage());
            }
            // All five statements share one try, so a failure stops the remaining statements and
            // is only logged; callers then find missing tables on their first query.
            try
            {
                db.execSQL(createMusicTableSql);
                db.execSQL(createMusicIndexSql);
                db.execSQL(createTypeIndexSql);
                db.execSQL(createMusicPlayerTableSql);
                db.execSQL(createMusicCopyTableSql);
            }
            catch (Exception ex)
            {
                Log.e("DataListProvider", "Can't create table and index exception,"+ex.getMessage());
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change takes this path, discarding every row. The sfile_index drop is
            // harmless when that index does not exist because of IF EXISTS.
            try
            {
                db.execSQL("DROP INDEX IF EXISTS sfile_index");
                db.execSQL("DROP INDEX IF EXISTS stype_index");
                db.execSQL("DROP INDEX IF EXISTS mid_index");
                db.execSQL("DROP TABLE IF EXISTS MusicTB");
                db.execSQL("DROP TABLE IF EXISTS MPlayerTB");
                db.execSQL("DROP TABLE IF EXISTS MCopyTB");
            }
            catch (Exception ex)
            {
                Log.e("DataListProvider", "Can't create table and index exception,"+ex.getMessage());
            }
            // Rebuilds the empty schema so the database is usable right after the drop.
            onCreate(db);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db)
        {
            //Set Synchronous to speed up re-write
            try
            {
                // Writes no longer wait for the disk to sync, so they run faster, but commits made
                // just before a power loss can be lost.
                db.execSQL("PRAGMA synchronous=OFF");
            }
            catch (Exception ex)
            {
                Log.w("DataListProvider", "Set synchronous exception,"+ex.getMessage());
            }
        }
        
        /**
         * Same drops as onUpgrade, without recreating anything; the Clean methods call onCreate
         * right after it.
         */
        public void RemoveAll(SQLiteDatabase db)
        {
            //Drop all indexes and tables
            try
            {
                db.execSQL("DROP INDEX IF EXISTS sfile_index");
                db.execSQL("DROP INDEX IF EXISTS stype_index");
                db.execSQL("DROP INDEX IF EXISTS mid_index");
                db.execSQL("DROP TABLE IF EXISTS MusicTB");
                db.execSQL("DROP TABLE IF EXISTS MPlayerTB");
                db.execSQL("DROP TABLE IF EXISTS MCopyTB");
            }
            catch (Exception ex)
            {
                Log.w("DataListProvider", "RemoveAll exception,"+ex.getMessage());
            }
        }
    }
    
    /**
     * Returns the row at a zero-based Position among rows of SourceType (and of CheckedValue when
     * one is given), ordered by music_id, or null when Position is past the last row. The returned
     * null is the end-of-list signal for GetAllMusicCheckedData.
     */
    private MusicItem getMusicDataFromDatabase(ProviderQueryData<MusicItem> QueryData, String TableName, int SourceType, long Position,
                    String CheckedValue)
    {
        MusicItem returnItem=null;
        String sqlStr=null;
        long useTime;
        useTime=System.currentTimeMillis();
        //Generate query sql
        if (CheckedValue==null)
        {
            // The finished SQL text is kept in QueryData so a later call can tell whether the held
            // cursor came from the same table and filter.
            sqlStr=MUSIC_QUERY_SQL;
            sqlStr=sqlStr.replace("#TABLE_NAME#", TableName);
        }
        else
        {
            sqlStr=CHECKED_MUSIC_QUERY_SQL;
            sqlStr=sqlStr.replace("#TABLE_NAME#", TableName);
        }
        //Try to get the item from the current cursor
        if (QueryData.mCursor!=null)
        {
            // A held cursor from a different table, filter or check value is not reused;
            // QueryData.Clear resets it first.
            if (CheckedValue==null)
            {
                //Check cursor looks correct
                if (!QueryData.mSQLCommand.equals(sqlStr))
                {
                    QueryData.Clear();
                }
            }
            else
            {
                //Check cursor looks correct
                if (!(QueryData.mSQLCommand.equals(sqlStr)
                                &&QueryData.mCheckValue.equals(CheckedValue)))
                {
                    QueryData.Clear();
                }
            }
            //Follow cursor to get data
            if ((!QueryData.mCursor.isClosed())
                            &&(Position>=QueryData.mBeginPosition)
                            &&(QueryData.mBeginPosition<(QueryData.mCursor.getCount()+QueryData.mBeginPosition))
                            &&QueryData.mCursor.moveToPosition((int)(Position-QueryData.mBeginPosition)))
            {
                // Reached only when the held cursor is open, Position is not before the page
                // start, the cursor has rows and moveToPosition finds the row; for a page starting
                // at 200 with 100 rows, Position 250 reads index 50, while Position 300 fails and
                // falls through to a new query.
                returnItem=new MusicItem(QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_CHECK),
                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_LOCATION),
                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_PATH)+"/"+
                                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_FILENAME),
                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_ALBUMARTPATH),
                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_TITLE),
                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_ARTIST),
                                QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_ALBUM),
                                QueryData.mCursor.getInt(MUSIC_QUERY_COLUMN_DURATION));
                //Set check string to empty string if is null
                if (returnItem.getCheck()==null)
                {
                    // Callers get a non-null check string even when check_value is NULL in the
                    // table.
                    returnItem.setCheck("");
                }
                return returnItem;
            }
        }
        // Cache miss: a new page is queried and replaces the held cursor.
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        //Close old Cursor
        if ((QueryData.mCursor!=null)&&!QueryData.mCursor.isClosed())
        {
            // The replaced cursor is closed here because QueryData keeps only one cursor.
            QueryData.mCursor.close();
        }
        //Get position at the begin of page
        QueryData.mBeginPosition=Position-(Position%QUERY_PAGE_SIZE);
        if (CheckedValue==null)
        {
            // A null check value is stored so a later filtered call sees a mismatch and does not
            // reuse this cursor.
            QueryData.mCheckValue=null;
            QueryData.mSQLCommand=sqlStr;
            // The SQL text, check value and cursor are stored together so the next call can check
            // all of them before reusing the cursor.
            QueryData.mCursor=db.rawQuery(sqlStr,
                            new String[] {Integer.toString(SourceType), Long.toString(QueryData.mBeginPosition)});
        }
        else
        {
            // Saved so a later call with a different check value is detected and queries again.
            QueryData.mCheckValue=CheckedValue;
            QueryData.mSQLCommand=sqlStr;
            QueryData.mCursor=db.rawQuery(sqlStr,
                            new String[] {Integer.toString(SourceType), CheckedValue, Long.toString(QueryData.mBeginPosition)});
        }
        //Query cursor and return data
        if (QueryData.mCursor.moveToPosition((int)(Position-QueryData.mBeginPosition)))
        {
            // moveToPosition fails when the page has fewer rows than Position minus the page
            // start, leaving returnItem null; for 230 matching rows, Position 230 queries offset
            // 200, finds 30 rows and returns null.
            returnItem=new MusicItem(QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_CHECK),
                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_LOCATION),
                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_PATH)+"/"+
                                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_FILENAME),
                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_ALBUMARTPATH),
                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_TITLE),
                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_ARTIST),
                            QueryData.mCursor.getString(MUSIC_QUERY_COLUMN_ALBUM),
                            QueryData.mCursor.getInt(MUSIC_QUERY_COLUMN_DURATION));
            //Set check string to empty string if is null
            if (returnItem.getCheck()==null)
            {
                returnItem.setCheck("");
            }
        }
        // Timing covers both cache hits that fell through and the new query; cursor hits return
        // early and are not logged.
        useTime=System.currentTimeMillis()-useTime;
        printDBsize("getMusicDataFromDatabase-query db", useTime, 1);
        return returnItem;
    }
    
    /**
     * Counts rows in the given table, optionally restricted to one source type.
     */
    private int getMusicTotalCount(int SourceType, String TableName)
    {
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        String countSql="SELECT COUNT(*) as tal_count FROM "+TableName;
        int totalCount=0;
        // A negative SourceType counts the whole table; the player and copy tables pass -1.
        if (SourceType>=0)
        {
            // SourceType is an int, so concatenating it into the SQL cannot inject text.
            countSql=countSql+" WHERE stype="+Integer.toString(SourceType);
        }
        // The count query always returns exactly one row, so moveToFirst normally succeeds; 0 is
        // kept only if it does not.
        Cursor countCursor=db.rawQuery(countSql, null);
        if (countCursor.moveToFirst())
        {
            totalCount=countCursor.getInt(0);
        }
        countCursor.close();
        return totalCount;
    }
    
    /**
     * Logs the database file size in whole KB (integer division) and the time spent, plus an
     * average of UseTime divided by Count. A Count of 0 divides a double by zero, so the average
     * prints as Infinity or NaN instead of throwing.
     */
    private void printDBsize(String FunctionName, long UseTime, long Count)
    {
        if (DEBUG_MESSAGE)
        {
            File dbFile=mParentContext.getDatabasePath(DATABASE_NAME);
            // Skips logging when the file does not exist yet.
            if (!(dbFile.exists()&&dbFile.isFile()))
            {
                return;
            }
            Log.i("DataListProvider",
                            FunctionName+","+
                            "database size="+dbFile.length()/1024+"KB"+
                            ", use time="+UseTime+" ms/"+
                            "AVR:"+String.format("%.3f", UseTime/(double)Count)+"ms");
        }
    }
    
    /**
     * Removes only the rows of one source type from the main table.
     */
    public void CleanAllMusicData(int SourceType)
    {
        long useTime=System.currentTimeMillis();
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        try
        {
            db.execSQL("DELETE FROM MusicTB WHERE stype="+SourceType);
        }
        catch (Exception ex)
        {
            Log.e("DataListProvider", "CleanAllMusicData , exception,"+ex.getMessage());
            try
            {
                // If the delete fails, all three tables are dropped and recreated, which empties
                // every source type as well as the player and copy lists.
                mDataListDB.RemoveAll(db);
                mDataListDB.onCreate(db);
            }
            catch (Exception ex2)
            {
                Log.e("DataListProvider", "CleanAllMusicData , exception,"+ex2.getMessage());
            }
        }
        useTime=System.currentTimeMillis()-useTime;
        printDBsize("CleanAllMusicData", useTime, 1);
    }
    
    /**
     * Inserts items into the main table under SourceType and returns how many were counted in
     * batches that reached setTransactionSuccessful; a null array returns 0 and logs nothing.
     */
    public int InsertMusicFromArray(int SourceType, ArrayList<MusicItem> MusicItemArray)
    {
        long useTime=System.currentTimeMillis();
        int returnValue=0;
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        if (MusicItemArray!=null)
        {
            int index=0;
            while (index<MusicItemArray.size())
            {
                try
                {
                    db.beginTransaction();
                    int batchCount=0;
                    // Up to 50 rows go into each transaction. For 120 items the outer loop runs
                    // three times with batches of 50, 50 and 20, and index carries over between
                    // batches.
                    for (int tranIndex=0; (tranIndex<50)&&(index<MusicItemArray.size()); index++, tranIndex++)
                    {
                        MusicItem item=MusicItemArray.get(index);
                        String pathDataStr=item.getPath();
                        
                        // Splits at the last slash: "a/b/c.mp3" gives directory "a/b" and name
                        // "c.mp3", while "c.mp3" gives an empty directory and the whole string as
                        // the name.
                        int pos=pathDataStr.lastIndexOf("/");
                        String dirStr=null;
                        String fileNameStr=null;
                        if (pos<0)
                        {
                            dirStr="";
                            fileNameStr=pathDataStr;
                        }
                        else
                        {
                            dirStr=pathDataStr.substring(0, pos);
                            fileNameStr=pathDataStr.substring(pos+1);
                        }
                        
                        // Column names must match the MusicTB schema; music_id is left out so
                        // AUTOINCREMENT assigns it, which fixes the order readers page by.
                        ContentValues insertValue=new ContentValues();
                        insertValue.put("stype", SourceType);
                        insertValue.put("location", item.getLocation());
                        insertValue.put("path", dirStr);
                        insertValue.put("file_name", fileNameStr);
                        insertValue.put("album_art", item.getAlbumArtPath());
                        insertValue.put("title", item.getTitle());
                        insertValue.put("artist", item.getArtist());
                        insertValue.put("album", item.getAlbum());
                        insertValue.put("duration", item.getDuration());
                        insertValue.put("check_value", item.getCheck());
                        db.insert("MusicTB", null, insertValue);
                        
                        batchCount++;
                    }
                    // Marks the batch for commit; endTransaction below then commits it.
                    db.setTransactionSuccessful();
                    returnValue+=batchCount;
                }
                catch (Exception ex)
                {
                    // A failing batch is rolled back by endTransaction without
                    // setTransactionSuccessful, so only committed batches are counted, and later
                    // batches still run.
                    Log.e("DataListProvider", "InsertMusicItemData , exception,"+ex.getMessage());
                }
                // Outside the try so every beginTransaction is ended, whether the batch committed
                // or was rolled back.
                db.endTransaction();
            }
            useTime=System.currentTimeMillis()-useTime;
            // The average logged is time per item across the whole array.
            printDBsize("InsertMusicFromArray", useTime, MusicItemArray.size());
        }
        return returnValue;
    }
    
    /**
     * Looks in the in-memory array held by QueryData first and only goes to the database on a
     * miss, storing what it read back into that array.
     */
    public MusicItem GetMusicData(ProviderQueryData<MusicItem> QueryData, int SourceType, long Position)
    {
        MusicItem returnItem=null;
        // Holding the QueryData lock keeps the array lookup, cursor use and array insert together
        // against other callers sharing it.
        synchronized (QueryData)
        {
            //Get data from saved_data
            returnItem=QueryData.GetDataFromArray(SourceType, Position);
            
            //Get data from database
            if (returnItem==null)
            {
                returnItem=getMusicDataFromDatabase(QueryData, "MusicTB", SourceType, Position, null);
                //Insert to data-array
                QueryData.InsertDataToArray(SourceType, Position, returnItem);
            }
            return returnItem;
        }
    }
    
    public int GetMusicTotalCount(int SourceType)
    {
        // Counts only the main table rows of this source type.
        return getMusicTotalCount(SourceType, "MusicTB");
    }
    
    /**
     * Reads the item at Position, then writes CheckValue to every main-table row with the same
     * stype, directory and file name. Rows that share a path therefore share the check value. The
     * lock is released between the read and the write.
     */
    public MusicItem SetMusicCheckValue(ProviderQueryData<MusicItem> QueryData, int SourceType, long Position, String CheckValue)
    {
        MusicItem returnItem=null;
        synchronized (QueryData)
        {
            //Get music detail info
            returnItem=getMusicDataFromDatabase(QueryData, "MusicTB", SourceType, Position, null);
        }
        //Update data to db and array
        if (returnItem!=null)
        {
            SQLiteDatabase db=mDataListDB.getWritableDatabase();
            // The returned item carries the new check value as well as the row in the table.
            returnItem.setCheck(CheckValue);
            String updateSql="UPDATE  MusicTB SET check_value=? WHERE stype="+
                            Integer.toString(SourceType)+
                            " AND path=? AND file_name=?";
            //Split path into directory and file name
            int pos=returnItem.getPath().lastIndexOf("/");
            // Split at the last slash the same way as in InsertMusicFromArray, so the WHERE clause
            // matches how the row was stored.
            String pathStr=null;
            String filenameStr=null;
            if (pos<0)
            {
                pathStr="";
                filenameStr=returnItem.getPath();
            }
            else
            {
                pathStr=returnItem.getPath().substring(0, pos);
                filenameStr=returnItem.getPath().substring(pos+1);
            }
            //Update data to db and array
            synchronized (QueryData)
            {
                // The database update and the array update run under the lock together, so other
                // holders of QueryData see both or neither.
                db.execSQL(updateSql, new String[] {CheckValue, pathStr, filenameStr});
                QueryData.updateDataToArray(SourceType, Position, returnItem);
            }
        }
        else   //Clear data array is changed
        {
            synchronized (QueryData)
            {
                // No row at Position, so the held cursor and array are reset and the next read
                // starts fresh.
                QueryData.Clear();
            }
        }
        return returnItem;
    }
    
    /**
     * Sets the check value on every row of one source type in the main table.
     */
    public void SetAllMusicCheckValue(ProviderQueryData<MusicItem> QueryData, int SourceType, String CheckValue)
    {
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        String updateSql="UPDATE  MusicTB SET check_value=? WHERE stype="+
                        Integer.toString(SourceType);
        synchronized (QueryData)
        {
            db.execSQL(updateSql, new String[] {CheckValue});
            // The held cursor and array hold old check values, so they are cleared and later reads
            // query again.
            QueryData.Clear();
        }
    }
    
    /**
     * Walks positions from 0 until getMusicDataFromDatabase returns null, so the page cursor is
     * re-queried every 100 rows; 230 matching rows need queries at offsets 0, 100 and 200 plus one
     * more at 200 that ends the loop.
     */
    public ArrayList<MusicItem> GetAllMusicCheckedData(ProviderQueryData<MusicItem> QueryData, int SourceType, String CheckedValue)
    {
        MusicItem musicItem=null;
        ArrayList<MusicItem> returnArray=new ArrayList<MusicItem>();
        int index=0;
        synchronized (QueryData)
        {
            // Held across the whole walk so no other caller can move the shared cursor between
            // pages.
            do
            {
                //Get music detail info from DB
                musicItem=getMusicDataFromDatabase(QueryData, "MusicTB", SourceType, index, CheckedValue);
                index++;
                if (musicItem!=null)
                {
                    // Each result is copied field by field into a new MusicItem before it is
                    // added.
                    returnArray.add(new MusicItem(musicItem.getCheck(),
                                    musicItem.getLocation(),
                                    musicItem.getPath(),
                                    musicItem.getAlbumArtPath(),
                                    musicItem.getTitle(),
                                    musicItem.getArtist(),
                                    musicItem.getAlbum(),
                                    musicItem.getDuration()));
                }
            }
            while (musicItem!=null);
            return returnArray;
        }
    }
    
    /**
     * Counts main-table rows of one source type whose check_value equals CheckedValue, which is
     * bound as a parameter.
     */
    public int GetMusicCheckedItemTotalCount(int SourceType, String CheckedValue)
    {
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        String countSql="SELECT COUNT(*) as tal_count FROM MusicTB"+
                        " WHERE stype="+Integer.toString(SourceType)+" AND check_value=?";
        int totalCount=0;
        Cursor countCursor=db.rawQuery(countSql, new String[] {CheckedValue});
        if (countCursor.moveToFirst())
        {
            totalCount=countCursor.getInt(0);
        }
        countCursor.close();
        return totalCount;
    }
    
    public MusicItem GetMusicCheckedData(ProviderQueryData<MusicItem> QueryData, int SourceType, long Position, String CheckedValue)
    {
        synchronized (QueryData)
        {
            // A non-null CheckedValue selects the filtered query, so Position counts only matching
            // rows.
            return getMusicDataFromDatabase(QueryData, "MusicTB", SourceType, Position, CheckedValue);
        }
    }
    
    /**
     * MusicPlayer list function
     */
    public MusicItem GetMusicPlayerData(ProviderQueryData<MusicItem> QueryData, long Position)
    {
        synchronized (QueryData)
        {
            // Reads with stype 0, because CloneListToMusicPlayer rewrites every copied row to
            // stype 0.
            return getMusicDataFromDatabase(QueryData, "MPlayerTB", 0, Position, null);
        }
    }
    
    public int GetMusicPlayerTotalCount()
    {
        // -1 counts the whole player table.
        return getMusicTotalCount(-1, "MPlayerTB");
    }
    
    public void CleanAllMusicPlayerData()
    {
        long useTime=System.currentTimeMillis();
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        try
        {
            // Empties the player table; on failure the fallback below rebuilds all three tables,
            // as in CleanAllMusicData.
            db.execSQL("DELETE FROM MPlayerTB");
        }
        catch (Exception ex)
        {
            Log.e("DataListProvider", "CleanAllMusicPlayerData , exception,"+ex.getMessage());
            try
            {
                mDataListDB.RemoveAll(db);
                mDataListDB.onCreate(db);
            }
            catch (Exception ex2)
            {
                Log.e("DataListProvider", "CleanAllMusicPlayerData , exception,"+ex2.getMessage());
            }
        }
        useTime=System.currentTimeMillis()-useTime;
        printDBsize("CleanAllMusicPlayerData", useTime, 1);
    }
    
    /**
     * Replaces the player list with the main-list rows of SourceType in music_id order. New ids
     * come from AUTOINCREMENT in insert order, so player paging keeps the source order. Every
     * copied row gets check value 0, and all rows are then set to stype 0 for GetMusicPlayerData.
     */
    public void CloneListToMusicPlayer(int SourceType)
    {
        long useTime=System.currentTimeMillis();
        // Clearing first leaves the player table holding only the rows copied below.
        CleanAllMusicPlayerData();
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        // The copy runs as one INSERT ... SELECT followed by a separate UPDATE, with no
        // transaction around the pair.
        String updateSql="INSERT INTO MPlayerTB("+
                        "stype ," +
                        "location ," +
                        "path ," +
                        "file_name ," +
                        "album_art ," +
                        "title ," +
                        "artist ," +
                        "album ," +
                        "duration ," +
                        "check_value) "+
                        "SELECT "+
                        "stype ," +
                        "location ," +
                        "path ," +
                        "file_name ," +
                        "album_art ," +
                        "title ," +
                        "artist ," +
                        "album ," +
                        "duration ," +
                        "0 AS check_value "+
                        "FROM MusicTB WHERE stype="+SourceType+" ORDER BY music_id";
        //Insert data
        db.execSQL(updateSql);
        //Update stype to 0
        db.execSQL("UPDATE MPlayerTB SET stype=0");
        // The time covers the clear, copy and stype update together.
        useTime=System.currentTimeMillis()-useTime;
        printDBsize("CloneListToMusicPlayer", useTime, 1);
    }
    
    /**
     * MusicCopy list function
     */
    public MusicItem GetMusicCopyData(ProviderQueryData<MusicItem> QueryData, long Position)
    {
        synchronized (QueryData)
        {
            // Reads the copy table with stype 0.
            return getMusicDataFromDatabase(QueryData, "MCopyTB", 0, Position, null);
        }
    }
    
    public MusicItem GetMusicCopyCheckedData(ProviderQueryData<MusicItem> QueryData, int SourceType, long Position, String CheckedValue)
    {
        synchronized (QueryData)
        {
            // Unlike GetMusicCopyData, this passes the caller's SourceType and check value to the
            // filtered query.
            return getMusicDataFromDatabase(QueryData, "MCopyTB", SourceType, Position, CheckedValue);
        }
    }
    
    public int GetMusicCopyTotalCount()
    {
        // -1 counts the whole copy table.
        return getMusicTotalCount(-1, "MCopyTB");
    }
    
    public int GetMusicCopyCheckedItemTotalCount(int SourceType, String CheckedValue)
    {
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        // Same count as GetMusicCheckedItemTotalCount, but over the copy table.
        String countSql="SELECT COUNT(*) as tal_count FROM MCopyTB"+
                        " WHERE stype="+Integer.toString(SourceType)+" AND check_value=?";
        int totalCount=0;
        Cursor countCursor=db.rawQuery(countSql, new String[] {CheckedValue});
        if (countCursor.moveToFirst())
        {
            totalCount=countCursor.getInt(0);
        }
        countCursor.close();
        return totalCount;
    }
    
    public void CleanAllMusicCopyData()
    {
        long useTime=System.currentTimeMillis();
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        try
        {
            // Empties the copy table; on failure the fallback drops and recreates all three
            // tables.
            db.execSQL("DELETE FROM MCopyTB");
        }
        catch (Exception ex)
        {
            Log.e("DataListProvider", "CleanAllMusicCopyData , exception,"+ex.getMessage());
            try
            {
                mDataListDB.RemoveAll(db);
                mDataListDB.onCreate(db);
            }
            catch (Exception ex2)
            {
                Log.e("DataListProvider", "CleanAllMusicCopyData , exception,"+ex2.getMessage());
            }
        }
        useTime=System.currentTimeMillis()-useTime;
        printDBsize("CleanAllMusicCopyData", useTime, 1);
    }
    
    /**
     * Replaces the copy list with the main-list rows of SourceType whose check_value is 1, keeping
     * their stype and check value and their music_id order.
     */
    public void CloneListToMusicCopy(int SourceType)
    {
        long useTime=System.currentTimeMillis();
        // Clearing first leaves the copy table holding only the rows copied below.
        CleanAllMusicCopyData();
        SQLiteDatabase db=mDataListDB.getWritableDatabase();
        String updateSql="INSERT INTO MCopyTB("+
                        "stype ," +
                        "location ," +
                        "path ," +
                        "file_name ," +
                        "album_art ," +
                        "title ," +
                        "artist ," +
                        "album ," +
                        "duration ," +
                        "check_value) "+
                        "SELECT "+
                        "stype ," +
                        "location ," +
                        "path ," +
                        "file_name ," +
                        "album_art ," +
                        "title ," +
                        "artist ," +
                        "album ," +
                        "duration ," +
                        "check_value "+
                        "FROM MusicTB WHERE stype="+SourceType+" AND check_value=1 ORDER BY music_id";
        //Insert data
        db.execSQL(updateSql);
        // The time covers both the clear and the copy.
        useTime=System.currentTimeMillis()-useTime;
        printDBsize("CloneListToMusicCopy", useTime, 1);
    }
}
