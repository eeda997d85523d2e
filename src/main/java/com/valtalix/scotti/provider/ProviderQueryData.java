/*
 * Caches up to 50 results keyed by source type and position, beside an optional cursor and
 * descriptive SQL and check strings. Inserts and updates add to the end of an insertion-ordered
 * map and drop the oldest entries once over the cap, and every map access locks on mDataArray.
 */
package com.valtalix.scotti.provider;

import android.database.Cursor;

import java.util.LinkedHashMap;

public class ProviderQueryData<T> 
{
	private final int	MAX_ARRAY_SIZE	= 50;				// Max Data Container in mDataArray
	public LinkedHashMap<String,T> mDataArray 	= null;		// Map which stores current Data
	public Cursor	mCursor = null;
	public long	mBeginPosition	= -1;					// Specify mDataArray's first Data Position in mCursor
	public String mSQLCommand;								// Command which made this query
	public String mCheckValue;							// The Tail ID in this Folder, use to check dirty item

	/**
	 * Joins type and position with a dash, e.g. type 1 and position 42 give "1-42".
	 */
	private String getHashKeyValue( int SourceType, long Position) {
		return  SourceType + "-" + Position;
    }
	
	public ProviderQueryData() 
	{
		mDataArray	= new LinkedHashMap<String,T>();		// Map which stores current Data
		mCursor = null;
		mBeginPosition	= -1;							// Specify mDataArray's first Data Position in mCursor
	}

	/**
	 * Clear runs first and closes this object's own cursor; the source's cursor and strings are
	 * not copied.
	 */
	public void CopyFrom( ProviderQueryData<T> SourceData) 
	{
		Clear();
		synchronized (mDataArray) 
		{
			mBeginPosition	= SourceData.mBeginPosition;
			mDataArray.putAll( SourceData.mDataArray);
		}
	}
	
	public void Clear() 
	{
		synchronized (mDataArray)
		{
			if (mCursor != null)
			{
				if( mCursor.isClosed() == false)
				{
					mCursor.close();
				}
			}
			// Resets to 0, whereas a new object starts at -1.
			mBeginPosition	= 0;
			mDataArray.clear();
		}
	}
	
	public T GetDataFromArray( int SourceType, long Position)
	{
		String IdentifyStr = getHashKeyValue( SourceType, Position);
		synchronized (mDataArray)
		{
			return mDataArray.get(IdentifyStr);
		}
	}

	public void InsertDataToArray( int SourceType, long Position, T Data)
	{
		String IdentifyStr = getHashKeyValue( SourceType, Position);
		synchronized (mDataArray)
		{
			// A key already present keeps its old value and the new Data is dropped.
			if (mDataArray.get(IdentifyStr) != null)
				return;
			mDataArray.put(IdentifyStr, Data);
			while (mDataArray.size() > MAX_ARRAY_SIZE) 
			{
				// The first key in iteration order is the oldest inserted, so the 51st distinct
				// entry pushes out the first.
				mDataArray.remove(mDataArray.keySet().iterator().next());
			}
		}
	}
	
	public void updateDataToArray( int SourceType, long Position, T Data)
	{
		String IdentifyStr = getHashKeyValue( SourceType, Position);
		synchronized (mDataArray)
		{
			// Removing before putting moves the key to the newest end, so an updated entry is
			// evicted last.
			if (mDataArray.get(IdentifyStr) != null)
				mDataArray.remove(IdentifyStr);
			mDataArray.put(IdentifyStr, Data);
			while (mDataArray.size() > MAX_ARRAY_SIZE) 
			{
				mDataArray.remove(mDataArray.keySet().iterator().next());
			}
		}
	}
	
	public void RemoveDataToArray( int SourceType, long Position, T Data)
	{
		String IdentifyStr = getHashKeyValue( SourceType, Position);
		synchronized (mDataArray)
		{
			if (mDataArray.get(IdentifyStr) != null)
				mDataArray.remove(IdentifyStr);
		}
	}
}
