/*
 * Runs thumbnail cache cleanup as a service. It uses the cache database held by the application
 * object. Each start command asks that database to create its removal thread with fixed arguments,
 * and destroying the service closes the thread. If the application has no cache database, start
 * and destroy do nothing beyond logging.
 */
package com.valtalix.scotti.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valtalix.scotti.cache.CThumbnailDBCacheDB;
import com.valtalix.scotti.global.GlobalVariable;

public class RemoveImageCache extends Service {
	private String TAG = RemoveImageCache.class.getSimpleName();
	private Context mContext;
	private CThumbnailDBCacheDB mThumbnailCacheDB = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
		// Shares the application's single cache database instance rather than opening its own.
		mThumbnailCacheDB = ((GlobalVariable)mContext.getApplicationContext()).mCacheDB;
		
		Log.d(TAG, "Service_RemoveImageCache --> onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if(mThumbnailCacheDB != null)
			mThumbnailCacheDB.CreateRemoveCacheThread(52428800L, 2);
		
		Log.d(TAG, "Service_RemoveImageCache --> onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mThumbnailCacheDB != null)
			mThumbnailCacheDB.CloseRemoveCacheThread();
		
		Log.d(TAG, "Service_RemoveImageCache --> onDestroy");
	}

}
