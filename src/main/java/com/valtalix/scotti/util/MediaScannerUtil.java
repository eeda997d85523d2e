/*
 * Keeps the phone's media index (MediaStore) in step with the files this app writes or deletes:
 * new files are handed to the media scanner, deleted files lose their media rows.
 */
package com.valtalix.scotti.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.valtalix.scotti.filemanager.UploadShareToUtil;

import java.io.File;
import java.util.ArrayList;

public class MediaScannerUtil {

	private static final String TAG = MediaScannerUtil.class.getSimpleName();

	/**
	 * Scans asked for by fileScan and not yet completed. The screens poll it after a copy or delete
	 * and reload their lists once it is below 1; the tasks reset it to 0 when they start.
	 */
	public static int nowScanCount = 0;

	public static void fileScan(Context context, File file) {
		fileScan(context, file.getAbsolutePath());
	}

	/**
	 * Hands one written file to the media scanner. The count goes up now and down when the scanner
	 * reports the file done.
	 */
	public static void fileScan(Context context, String path) {
		synchronized (MediaScannerUtil.class) {
			nowScanCount++;
		}

		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i(TAG, "Scan completed : " + path);
						synchronized (MediaScannerUtil.class) {
							nowScanCount--;
						}
					}
				});
	}

	/**
	 * Drops the media row of a file that has already been deleted from storage.
	 */
	public static void RemoveFile(Context context, File file) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external");
		String where = MediaStore.MediaColumns.DATA + " = ?";
		String[] args = new String[] { file.getAbsolutePath() };

		// Each matching row is deleted through its own item URI.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns._ID }, where, args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				resolver.delete(ContentUris.withAppendedId(uri, cursor.getLong(0)), null, null);
			}
			cursor.close();
		}
	}

	/**
	 * Deletes a gallery file from storage, then its media rows.
	 */
	public static void RemoveGallery(Context context, File file) {
		if (file.delete()) {
			RemoveFile(context, file);
		} else {
			Log.i(TAG, "Delete Fail : " + file.getName());
		}
	}

	/**
	 * Scans the whole phone storage again, off the UI thread, so the media lists show copies and
	 * deletes made outside fileScan and RemoveFile: every file is handed to the media scanner (a
	 * scan request for the folder itself would not scan what it holds), and the rows of files
	 * that are gone are dropped.
	 */
	public static void systemScan(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<Uri> files = UploadShareToUtil.getSelectUri(Environment.getExternalStorageDirectory());
				String[] paths = new String[files.size()];
				for (int i = 0; i < paths.length; i++) {
					paths[i] = files.get(i).getPath();
				}
				MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);

				Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(0);
						if (path != null && !new File(path).exists()) {
							RemoveFile(context, new File(path));
						}
					}
					cursor.close();
				}
			}
		}).start();
	}
}
