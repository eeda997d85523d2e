/*
 * Static helpers for the music screens. They read the device audio library through MediaStore,
 * keep the app's own recent-play and playlist tables through ProviderConstants' content URIs, and
 * forward tab actions to whichever tab activity is current. Items whose location is "0" or "1" are
 * stored in those tables under NimbusAPI.mNimbusMACAddress, and the local queries match locations
 * "2" or "3", so most table queries test either that address or the two local values. Several
 * queries close the provider's WHERE parenthesis inside the selection to add a GROUP BY, which
 * gives one row per artist, album or playlist. Most tab dispatch methods call
 * musicMain.checkNowStatus() with no null check before they read the shared fields nowCurrentAct
 * and nowCurrentTab, so musicMain must be set before they run.
 */
package com.valtalix.scotti.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.PopupWindow;

import com.valtalix.scotti.com.NimbusConstants;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.PlaylistItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.music.MusicAlbumsActivity;
import com.valtalix.scotti.music.MusicArtistsActivity;
import com.valtalix.scotti.music.MusicGenresActivity;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.music.MusicPlaylistsActivity;
import com.valtalix.scotti.music.MusicRecentActivity;
import com.valtalix.scotti.music.MusicSongsActivity;
import com.valtalix.scotti.playscreen.AudioPlayScreen;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderConstants;
import com.valtalix.scotti.provider.ProviderQueryData;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicUtil {

    private static final String TAG = MusicUtil.class.getSimpleName();

	public static boolean audioIsPlaying = false;
	
	/**
	 * Playback arguments written by gotoPlayScreen and gotoPlayScreenDB just before they start
	 * AudioPlayScreen; the index and list change only when a new player is requested.
	 */
	public static boolean bundleIsNewPlayer;
	public static int bundleMusicIndex;
	public static ArrayList<MusicItem> bundleMusicList;
	
	public static boolean setSeekBarFlag = false;
	
	public static boolean IsPlayAll = false;
	public static boolean IsShuffleAll = false;
	public static boolean IsAddToNewPlaylist = false;
	public static boolean Flag_in_out = true;
	/**
	 * Main music activity that owns the tabs. refreshRecentList and removeDeletedNimbusRecentList
	 * do nothing while it is null, and the other dispatch methods call it directly.
	 */
	public static MusicMainActivity musicMain = null;

	/**
	 * Upload popup pair. closeAllPopupMenu dismisses the two only together, and only when both are
	 * showing.
	 */
	public static PopupWindow popupWindowUploadTop = null;
	public static PopupWindow popupWindowUploadBottom = null;
	/**
	 * Activity of the visible tab. Dispatch methods cast it to the activity class that matches
	 * nowCurrentTab, so the two must agree or the cast throws ClassCastException.
	 */
	public static Activity nowCurrentAct = null;
	// Tab index: 0 recent, 1 artists, 2 albums, 3 songs, 4 playlists, 5 genres
	public static int nowCurrentTab = 0;
	public static int nowDeviceID = 0;
	public static boolean bIsSwipe = false;
	
	/**
	 * True after gotoPlayScreenDB and false after gotoPlayScreen; isDBSource reports it.
	 */
	private static boolean mSourceDBFlag = false;

	/**
	 * Cache of album icon
	 */
	public static HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();

	/**
	 * Maps a slot number, written as a string, to the MD5 key held in mIcons, so
	 * loadNowPlayingICON can find which icon to evict when it reuses a slot.
	 */
	private static HashMap<String, String> mIconsNo = new HashMap<String, String>();

	/**
	 * Next slot number for mIconsNo; loadNowPlayingICON wraps it back to 0 once it passes 10.
	 */
	private static int mNo = 0;

	/**
	 * Option popups tracked so closeAllPopupMenu can dismiss whichever of them is showing.
	 */
	public static PopupWindow pwOptionMenuMain = null;
	public static PopupWindow pwOptionMenuLongPress = null;
	public static PopupWindow pwOptionMenuPlaylist = null;

	public interface Defs {
		public static final int NEW_PLAYLIST = 0;
		public static final int RENAME_PLAYLIST = 1;
		public static final int CHILD_MENU_BASE = 2;
		public static final int SHARE_APP = 3;
		public static final int SETTING_HELP = 4;
		public static final int SETTING_ABOUT = 5;
		public static final int SETTING_CONTACT = 6;
	}

	/**
	 * Builds a MusicItem for one file. Locations other than "0" and "1" look the path up in
	 * MediaStore by an exact match on the DATA column, and they return an empty MusicItem when no
	 * row matches; "0" and "1" ask NimbusAPI instead. For MediaStore hits the album art field
	 * holds the ALBUM_ID value, which loadNowPlayingICON later passes to
	 * BitmapUtil.getAlbumArtQuery.
	 */
	public static MusicItem getMusicItem(Context context, String location, String currentPath) {
		MusicItem mItem = new MusicItem();

		// Locations "0" and "1" are served by the Nimbus device
		if (!location.equals("0") && !location.equals("1")) {

			// The path goes through FileManager.checkQueryPath first because the match below is an
			// exact string comparison on DATA.
			currentPath = FileManager.checkQueryPath(currentPath);

			String where = MediaStore.Audio.Media.DATA + " = ?";
			String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION };
			String[] whereArg = new String[] { currentPath };

			final Cursor cursorAudioMedia = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where,
					whereArg, null);

			// Only the first matching row is read; any other rows with the same path are ignored.
			if (cursorAudioMedia.moveToFirst()) {
				String path = cursorAudioMedia.getString(cursorAudioMedia.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				// ALBUM_ID goes into the album art slot, not a file path.
				String albumArtPath = cursorAudioMedia
						.getString(cursorAudioMedia.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

				String title = cursorAudioMedia
						.getString(cursorAudioMedia.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String artist = cursorAudioMedia.getString(cursorAudioMedia
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				String album = cursorAudioMedia.getString(cursorAudioMedia
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				int Duration = cursorAudioMedia.getInt(cursorAudioMedia
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

				mItem = new MusicItem("0", location, path,
						albumArtPath, title, artist, album, Duration);
			} else {
				Log.i("getAudioQuery", "cursorAudioMedia.moveToFirst()::FAIL");
			}
			cursorAudioMedia.close();
		} else {
			mItem = NimbusAPI.getMusicItem(context, currentPath);
		}
		return mItem;
	}

	/* Music Recent List */
	public static int addToRecentList(Context context, MusicItem musicItem) {
		// Upserts one play into the recent table and then trims the table. The method returns 1
		// for any non-null item, even if the lookup failed and was only logged, and -1 only for
		// null.
		int bRet = -1;

		if (musicItem != null) {
			Uri uri = null;

			String[] projection = new String[] { "_id", "Location", "Path", "PlayedTime" };

			String location = musicItem.getLocation();

			// Items from locations "0" and "1" are keyed by the current
			// NimbusAPI.mNimbusMACAddress, so the same path stored under another address counts as
			// a different row.
			if (location.equals("0") || location.equals("1")) {
				location = NimbusAPI.mNimbusMACAddress;
			}

			String where = "Location = ? AND Path = ? ";
			String[] whereArg = new String[] { location, musicItem.getPath() };

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_RECENT, projection, where,
						whereArg, null);

				// A row with the same location and path means the song was played before. Its id
				// URI is kept so that row is updated instead of a second one being inserted.
				if (cursor != null && cursor.moveToFirst()) {
					int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_RECENT + "/" + rowId);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			ContentValues values = new ContentValues();
			values.put("Location", location);
			values.put("Path", musicItem.getPath());
			values.put("AlbumArtPath", musicItem.getAlbumArtPath());
			values.put("Title", musicItem.getTitle());
			values.put("Artist", musicItem.getArtist());
			values.put("Album", musicItem.getAlbum());
			values.put("Duration", musicItem.getDuration());
			// PlayedTime is wall-clock milliseconds. The trim below and getRecentList order by it,
			// so an update moves a replayed song to the newest end.
			values.put("PlayedTime", System.currentTimeMillis());

			if (uri != null) {
				context.getContentResolver().update(uri, values, null, null);
			} else {
				context.getContentResolver().insert(ProviderConstants.CONTENT_URI_MUSIC_RECENT, values);
			}

			// The trim counts the Nimbus address and locations "2" and "3" together, so the limit
			// applies to their combined total.
			String where1 = "Location = ? OR Location = ? OR Location = ? ";
			String[] whereArg1 = new String[] {
					NimbusAPI.mNimbusMACAddress,
					"2",
					"3"
			};
			// Sorted by projection[3], which is PlayedTime, in ascending order, so the oldest
			// plays come first.
			Cursor cr1 = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_RECENT, projection, where1,
					whereArg1, projection[3]);

			// Keep only the 50 most recently played entries
			int recentCount = cr1.getCount();
			if (recentCount > NimbusConstants.MUSIC_RECENT_COUNT) {
				// Example: with 53 rows and a limit of 50, deleteCount is 3, and the loop removes
				// the rows at positions 0, 1 and 2, which are the three oldest plays.
				int deleteCount = recentCount - NimbusConstants.MUSIC_RECENT_COUNT;
				cr1.moveToFirst();
				// The loop ends on the cursor position, so after deleteCount steps only the newest
				// rows are left.
				while (cr1.getPosition() < deleteCount) {
					int rowId = cr1.getInt(cr1.getColumnIndexOrThrow("_id"));
					uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_RECENT + "/" + rowId);
					context.getContentResolver().delete(uri, null, null);
					cr1.moveToNext();
				}
			}
			cr1.close();

			bRet = 1;
		}

		return bRet;
	}

	/**
	 * Removes a file's row from the recent table. Nimbus files are matched under the current
	 * device address and other files under locations "2" or "3", and only the first matching row
	 * is deleted. The result is 1 for any non-null item, whether or not a row was found, and -1
	 * for null.
	 */
	public static int deleteFromRecentList(Context context, CopyItem deleteItem) {
		int bRet = -1;

		if (deleteItem != null) {
			String[] projection = new String[] { "_id", "Location", "Path" };
			Cursor cursor = null;
			try {

				String where;
				String[] whereArg;

				// The branch is chosen by CopyItem.isNimbusFile rather than a location string, but
				// the stored key is still the current device address.
				if (deleteItem.isNimbusFile()) {
					String location = NimbusAPI.mNimbusMACAddress;
					where = "Location = ? AND Path = ? ";
					whereArg = new String[] { location, deleteItem.getFilePath() };
					cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_RECENT, projection, where,
							whereArg, null);

				} else {
					where = "(Location = ? OR Location = ? ) AND Path = ? ";
					whereArg = new String[] { "2", "3",
							deleteItem.getFilePath() };
					cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_RECENT, projection, where,
							whereArg, null);

				}

				if (cursor != null && cursor.moveToFirst()) {
					int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

					Uri uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_RECENT + "/" + rowId);
					context.getContentResolver().delete(uri, null, null);

				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			bRet = 1;
		}
		return bRet;
	}

	/**
	 * Deletes a Nimbus song's recent row, but only while musicMain is set, a tab activity is
	 * current and the recent tab (0) is showing. It returns 1 whenever a tab activity is current,
	 * even if another tab is showing, and -1 otherwise.
	 */
	public static int removeDeletedNimbusRecentList(Context context, MusicItem musicItem) {
		int bRet = -1;

		if (musicMain != null) {
			musicMain.checkNowStatus();
			if (MusicUtil.nowCurrentAct != null) {

				if (MusicUtil.nowCurrentTab == 0) {
					if (musicItem != null) {
						String[] projection = new String[] { "_id", "Location", "Path" };
						Cursor cursor = null;
						try {

							String location = musicItem.getLocation();

							// Only locations "0" and "1" build a query. For any other location the
							// cursor stays null, so the check below skips the delete.
							if (location.equals("0") || location.equals("1")) {
								location = NimbusAPI.mNimbusMACAddress;
								String where = "Location = ? AND Path = ? ";
								String[] whereArg = new String[] { location, musicItem.getPath() };
								cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_RECENT, projection,
										where, whereArg, null);
							}

							if (cursor != null && cursor.moveToFirst()) {
								int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
								Uri uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_RECENT + "/" + rowId);
								context.getContentResolver().delete(uri, null, null);
							}
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
				bRet = 1;
			}
		}

		return bRet;

	}

	/**
	 * Returns one row per album from the recent table, either for the Nimbus device or for the
	 * local locations, by each album's latest play, oldest first, and at most 50 rows. Returns
	 * null when there is no resolver or the provider throws UnsupportedOperationException.
	 */
	public static Cursor getRecentList(Context context, String location) {
		Cursor cursor = null;

		Uri uri = ProviderConstants.CONTENT_URI_MUSIC_RECENT;

		String[] projection = new String[] { "_id", "Location", "Path", "AlbumArtPath", "Title", "Artist", "Album",
				"Duration", "PlayedTime" };
		String selection = "";
		String[] selectionArgs = null;
		String sortOrder = "max(PlayedTime)";
		int limit = 50;

		try {
			ContentResolver res = context.getContentResolver();
			if (res == null) {
				cursor = null;
			} else {
				if (limit > 0) {
					// The row cap is passed as a "limit" query parameter on the URI, the same way
					// the shared query method does it.
					uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
				}
				// The selection closes the provider's WHERE parenthesis to append a GROUP BY clause;
				// the provider's closing parenthesis then closes "(Album", so the ORDER BY and
				// LIMIT that follow on the same line still apply.
				if (location.equals("0") || location.equals("1")) {
					// Nimbus rows are stored under the device MAC address, so they are matched by
					// that value and never by "0" or "1". One row is left per album.
					selection = "Location=?) group by (Album";
					selectionArgs = new String[] {
						NimbusAPI.mNimbusMACAddress
					};
				} else {
					// The inner parentheses group the two OR terms, so the extra closing
					// parenthesis that follows ends the provider's WHERE group.
					selection = "(Location = ? OR Location = ? )) group by (Album";
		             selectionArgs = new String[] { "2", "3" };
				}
				cursor = res.query(uri, projection, selection, selectionArgs, sortOrder);
			}
		} catch (UnsupportedOperationException ex) {
		}

		return cursor;
	}

	/**
	 * Lists the recent rows of one album. Nimbus rows come sorted by Title, and local rows by
	 * PlayedTime with the oldest first. Returns null when there is no resolver or the provider
	 * throws UnsupportedOperationException.
	 */
	public static Cursor getRecentSongListByAlbum(Context context, String location, String album) {
		Cursor cursor = null;

		Uri uri = ProviderConstants.CONTENT_URI_MUSIC_RECENT;

		String[] projection = new String[] { "_id", "Location", "Path", "AlbumArtPath", "Title", "Artist", "Album",
				"Duration", "PlayedTime" };
		String selection;
		String[] selectionArgs;
		String sortOrder;

		try {
			ContentResolver resolver = context.getContentResolver();

			if (resolver == null) {
				cursor = null;
			} else {
				if (location.equals("0") || location.equals("1")) {
					selection = "Location = ? AND Album = ? ";
					selectionArgs = new String[] { NimbusAPI.mNimbusMACAddress, album };
					sortOrder = "Title";

					cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
				} else {
					selection = "(Location = ? OR Location = ? ) AND Album = ? ";
					selectionArgs = new String[] { "2", "3", album };
					sortOrder = "PlayedTime";

					cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
				}
			}
		} catch (UnsupportedOperationException ex) {
		}

		return cursor;
	}

	/*
	 * End of Music Recent List
	 */

	public static void refreshRecentList() {
		// Reloads the recent tab only when it is the current tab. With no main activity, no
		// current activity or another tab showing, it does nothing.
		if (musicMain != null) {
			musicMain.checkNowStatus();
			if (MusicUtil.nowCurrentAct != null) {
				if (MusicUtil.nowCurrentTab == 0) {
					MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
					Act.refreshList();
				}
			}
		}
	}

	/**
	 * Returns one MediaStore audio row per artist, sorted by artist name. Once the provider wraps
	 * the selection in parentheses it reads WHERE (0==0) group by (artist), so every row passes
	 * and rows are grouped by artist. The album columns then come from one row of each group.
	 */
	public static Cursor getArtistList(Context context) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST };
		String selection = "0==0) group by (artist";
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Audio.Media.ARTIST;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns the albums of one artist, one row each, with ALBUM_ID as the requested sort. The ")"
	 * in the selection closes the provider's opening parenthesis, and "--" turns the rest of that
	 * line, including the provider's closing parenthesis, into an SQL comment.
	 */
	public static Cursor getAlbumListByArtist(Context context, String artist) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST };
		String selection = "artist=?) group by album -- (";
		String[] selectionArgs = new String[] { artist };
		String sortOrder = projection[2];
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns one row per album name across the whole library, sorted by album, using the same
	 * GROUP BY selection as getArtistList. Albums with the same name by different artists fall
	 * into one group.
	 */
	public static Cursor getAlbumList(Context context) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST };
		String selection = "0==0) group by (album";
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Audio.Media.ALBUM;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns one page of getAlbumList's grouped rows as AlbumItem objects. Page numbers start at
	 * 0, and the last page holds whatever rows remain. Each item takes its album art field from
	 * ALBUM_ID.
	 */
	public static ArrayList<AlbumItem> getAlbumPageList(Context context, int page) {

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST };
		String selection = "0==0) group by (album";
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Audio.Media.ALBUM;

		Cursor cursor = query(context, uri, projection, selection, selectionArgs,
				sortOrder);
		ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();

		// Pages hold 100 entries
		int start = page * NimbusConstants.PAGE_COUNT;
		int fetchCount;

		Log.i(TAG, "PAGE : " + page + "\nSTART : " + start);

		int totalCount = cursor.getCount();
		// When start is at or past the end, fetchCount is zero or negative, so the loop does not
		// run and the list comes back empty.
		if (start + NimbusConstants.PAGE_COUNT > totalCount) {
			fetchCount = totalCount - start;
		} else {
			fetchCount = NimbusConstants.PAGE_COUNT;
		}

		// The cursor is placed on the page's first row, and each loop step reads one row and then
		// advances.
		cursor.moveToPosition(start);
		for (int i = 0; i < fetchCount; i++) {

			String album = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
			String artist = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			String albumArtPath = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			list.add(new AlbumItem("0", "2", album, artist, albumArtPath));

			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns all MediaStore audio rows, one per file, sorted by title. There is no selection, so
	 * nothing is filtered out.
	 */
	public static Cursor getSongList(Context context) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Audio.Media.TITLE;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Pages over getSongList's rows the same way getAlbumPageList does, building MusicItem objects
	 * with location "2" and the ALBUM_ID value in the album art slot. Example: page 0 with 30
	 * songs reads rows 0 to 29.
	 */
	public static ArrayList<MusicItem> getSongPageList(Context context, int page) {

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Audio.Media.TITLE;

		Cursor cursor = query(context, uri, projection, selection, selectionArgs,
				sortOrder);
		ArrayList<MusicItem> list = new ArrayList<MusicItem>();

		// Pages hold 100 entries
		int start = page * NimbusConstants.PAGE_COUNT;
		int fetchCount;

		Log.i(TAG, "PAGE : " + page + "\nSTART : " + start);

		int totalCount = cursor.getCount();
		if (start + NimbusConstants.PAGE_COUNT > totalCount) {
			fetchCount = totalCount - start;
		} else {
			fetchCount = NimbusConstants.PAGE_COUNT;
		}

		cursor.moveToPosition(start);
		for (int i = 0; i < fetchCount; i++) {

			String path = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			String albumArtPath = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
			String title = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			String artist = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			String album = cursor
					.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
			int Duration = cursor
					.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

			list.add(new MusicItem("0", "2", path,
					albumArtPath, title, artist, album, Duration));

			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns songs whose album and artist both match exactly, sorted by title;
	 * getAllSongListByAlbum drops the artist test.
	 */
	public static Cursor getSongListByAlbum(Context context, String album, String artist) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
		String selection = MediaStore.Audio.Media.ALBUM + " = ? AND " + MediaStore.Audio.Media.ARTIST
				+ " = ? ";
		String[] selectionArgs = new String[] { album, artist };
		String sortOrder = MediaStore.Audio.Media.TITLE;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns the songs of every artist under one album name, sorted by title, so same-named
	 * albums by different artists are merged.
	 */
	public static Cursor getAllSongListByAlbum(Context context, String album, String artist) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
		String selection = MediaStore.Audio.Media.ALBUM + " = ?";
		String[] selectionArgs = new String[] { album };
		String sortOrder = MediaStore.Audio.Media.TITLE;

		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns songs with an exact artist match, sorted by title.
	 */
	public static Cursor getSongListByArtist(Context context, String artist) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
		String selection = MediaStore.Audio.Media.ARTIST + "=?";
		String[] selectionArgs = new String[] { artist };
		String sortOrder = MediaStore.Audio.Media.TITLE;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Inserts one row for the song under the given playlist name, with Nimbus items stored under
	 * NimbusAPI.mNimbusMACAddress. It inserts without looking for an existing row. Returns 1, or
	 * -1 for a null item.
	 */
	public static int addToPlaylist(Context context, String playlist, MusicItem musicItem) {
		int bRet = -1;

		if (musicItem != null) {
			String location = musicItem.getLocation();

			if (location.equals("0") || location.equals("1")) {
				location = NimbusAPI.mNimbusMACAddress;
			}

			ContentValues values = new ContentValues();
			values.put("Location", location);
			values.put("Path", musicItem.getPath());
			values.put("AlbumArtPath", musicItem.getAlbumArtPath());
			values.put("Title", musicItem.getTitle());
			values.put("Artist", musicItem.getArtist());
			values.put("Album", musicItem.getAlbum());
			values.put("Duration", musicItem.getDuration());
			values.put("Playlist", playlist);

			context.getContentResolver().insert(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, values);
			bRet = 1;
		}

		return bRet;
	}

	/**
	 * Removes one song from one playlist by matching location, path and playlist name. Only the
	 * first matching row is deleted, so if the song had two rows, one stays. Returns 1 for any
	 * non-null item and -1 for null.
	 */
	public static int deleteFromPlaylist(Context context, PlaylistItem deleteItem) {
		int bRet = -1;

		if (deleteItem != null) {
			String[] projection = new String[] { "_id", "Location", "Path", "Playlist" };
			Cursor cursor = null;
			try {
				String location = deleteItem.getLocation();

				String where;
				String[] whereArg;

				if ((location.equals("0") || location.equals("1"))) {
					location = NimbusAPI.mNimbusMACAddress;
					where = "Location = ? AND Path = ? AND Playlist = ? ";
					whereArg = new String[] { location, deleteItem.getPath(), deleteItem.getPlaylist() };
					cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, projection, where,
							whereArg, null);

				} else {
					where = "(Location = ? OR Location = ? ) AND Path = ? AND Playlist = ? ";
					whereArg = new String[] { "2", "3",
							deleteItem.getPath(), deleteItem.getPlaylist() };
					cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, projection, where,
							whereArg, null);

				}

				if (cursor != null && cursor.moveToFirst()) {
					int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

					Uri uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST + "/" + rowId);
					context.getContentResolver().delete(uri, null, null);

				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			bRet = 1;
		}

		return bRet;
	}

	/**
	 * Removes a file from every playlist by deleting each matching row through its id; the
	 * playlist name is not part of the match.
	 */
	public static int deleteFromAllPlaylist(Context context, CopyItem deleteItem) {
		int bRet = -1;

		if (deleteItem != null) {
			String[] projection = new String[] { "_id", "Location", "Path" };
			Cursor cursor = null;
			try {

				String where;
				String[] whereArg;

				if (deleteItem.isNimbusFile()) {
					String location = NimbusAPI.mNimbusMACAddress;
					where = "Location = ? AND Path = ? ";
					whereArg = new String[] { location, deleteItem.getFilePath() };
					cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, projection, where,
							whereArg, null);

				} else {
					where = "(Location = ? OR Location = ? ) AND Path = ? ";
					whereArg = new String[] { "2", "3",
							deleteItem.getFilePath() };
					cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, projection, where,
							whereArg, null);

				}

				if (cursor != null && cursor.moveToFirst()) {
					// moveToNext past the last row leaves the position equal to getCount(), which
					// ends the loop. With 3 rows it deletes positions 0, 1 and 2.
					while (cursor.getPosition() != cursor.getCount()) {
						int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						Uri uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST + "/" + rowId);
						context.getContentResolver().delete(uri, null, null);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			bRet = 1;
		}
		return bRet;
	}

	/*
	 * Play List
	 */
	public static Cursor getPlaylistList(Context context) {
		// Builds one row per playlist name from the app's playlist table, covering Nimbus and
		// local rows, sorted by name. The selection closes the WHERE parenthesis, adds GROUP BY
		// Playlist, and comments out the rest of the line with "--". Returns null when there is no
		// resolver or the provider throws UnsupportedOperationException.
		Uri uri = ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST;

		String[] projection = new String[] { "_id", "Location", "Playlist" };
		String selection = "(Location = ? OR Location = ? OR Location = ? )) group by Playlist -- (";
		String[] selectionArgs = new String[] { NimbusAPI.mNimbusMACAddress, "2", "3" };
		String sortOrder = projection[2];

		Cursor cursor = null;
		try {
			ContentResolver res = context.getContentResolver();

			if (res == null) {
				cursor = null;
			} else {
				cursor = res.query(uri, projection, selection, selectionArgs, sortOrder);
			}
		} catch (UnsupportedOperationException ex) {
		}

		return cursor;
	}

	/**
	 * Deletes every row of a playlist whose location is the current Nimbus address, "2" or "3",
	 * one id at a time. Rows stored under another address are left in place. An exception is
	 * logged and stops the loop.
	 */
	public static void clearPlaylist(Context context, String playlist) {
		String[] projection = new String[] { "_id", "Location", "Playlist" };
		String where = "(Location = ? OR Location = ? OR Location = ? ) AND Playlist = ? ";
		String[] whereArg = new String[] { NimbusAPI.mNimbusMACAddress, "2", "3", playlist };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, projection, where,
					whereArg, null);

			if (cursor != null && cursor.moveToFirst()) {
				while (cursor.getPosition() != cursor.getCount()) {
					int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					Uri uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST + "/" + rowId);
					context.getContentResolver().delete(uri, null, null);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Moves every song of oldName to newName. The target name is cleared first, so an existing
	 * playlist named newName is replaced, not merged. For example, renaming A to B when B exists
	 * deletes B's songs and then relabels A's. Equal names return at once, which keeps
	 * clearPlaylist from emptying the playlist being renamed.
	 */
	public static void renamePlaylist(Context context, String oldName, String newName) {
		if (!oldName.equals(newName)) {

			clearPlaylist(context, newName);

			String[] projection = new String[] { "_id", "Location", "Playlist" };
			String where = "(Location = ? OR Location = ? OR Location = ? ) AND Playlist = ? ";
			String[] whereArg = new String[] { NimbusAPI.mNimbusMACAddress,
					"2", "3", oldName };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST, projection,
						where, whereArg, null);

				if (cursor != null && cursor.moveToFirst()) {
					while (cursor.getPosition() != cursor.getCount()) {
						int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						Uri uri = Uri.parse(ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST + "/" + rowId);
						// Each row is updated through its id URI, and only the Playlist column
						// changes.
						ContentValues values = new ContentValues(1);
						values.put("Playlist", newName);
						context.getContentResolver().update(uri, values, null, null);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Returns the songs of one playlist sorted by title, covering Nimbus rows under the current
	 * device address and local rows under "2" or "3".
	 */
	public static Cursor getSongListByPlaylist(Context context, String playlist) {
		Uri uri = ProviderConstants.CONTENT_URI_MUSIC_PLAYLIST;

		String[] projection = new String[] { "_id", "Location", "Path", "AlbumArtPath", "Title", "Artist", "Album",
				"Duration", "Playlist" };
		String selection = "(Location = ? OR Location = ? OR Location = ? ) AND Playlist = ? ";
		String[] selectionArgs = new String[] { NimbusAPI.mNimbusMACAddress, "2", "3", playlist };
		String sortOrder = "Title";
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/*
	 * End of Play List
	 */
	public static Cursor getGenreList(Context context) {
		// Returns every MediaStore genre row with its id and name, sorted by projection[1], which
		// is the name.
		Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = projection[1];
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns the albums among a genre's member songs, grouped by album with the same selection as
	 * getAlbumList. sortOrder is null, so the provider's default order applies.
	 */
	public static Cursor getAlbumListByGenre(Context context, String genre) {
		Uri uri = makeGenreUri(genre);
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST };
		String selection = "0==0) group by (album";
		String[] selectionArgs = null;
		String sortOrder = null;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns the songs of one album and artist, limited to the given genre by querying that
	 * genre's members URI.
	 */
	public static Cursor getSongListByAlbumGenre(Context context, String album, String artist, String genre) {
		Uri uri = makeGenreUri(genre);
		String[] projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
		String selection = MediaStore.Audio.Media.ALBUM + " = ? AND " + MediaStore.Audio.Media.ARTIST
				+ " = ? ";
		String[] selectionArgs = new String[] { album, artist };
		String sortOrder = MediaStore.Audio.Media.TITLE;
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Appends the genre value and "members" to the genres content URI. In MediaStore that segment
	 * is a genre row id, such as the _ID column from getGenreList.
	 */
	public static Uri makeGenreUri(String genre) {
		Uri ret = null;
		String CONTENTDIR = "members";
		ret = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString() + "/" + genre + "/"
				+ CONTENTDIR);
		return ret;
	}

	/**
	 * Shared query path. A limit above 0 is added to the URI as a "limit" parameter, and 0 or less
	 * leaves the URI unchanged. Returns null when getContentResolver gives null or the provider
	 * throws UnsupportedOperationException; any other exception propagates.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, int limit) {
		Cursor c = null;

		try {
			ContentResolver res = context.getContentResolver();
			if (res == null) {
				c = null;
			} else {
				if (limit > 0) {
					uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
				}
				c = res.query(uri, projection, selection, selectionArgs, sortOrder);
			}
		} catch (UnsupportedOperationException ex) {
		}

		return c;
	}

	/**
	 * Same query with no row cap, passing a limit of 0.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
	}

	/**
	 * Dismisses each tracked popup that exists and is showing. The two upload popups are dismissed
	 * only when both are showing, so one shown on its own stays up.
	 */
	public static void closeAllPopupMenu() {
		if (pwOptionMenuMain != null && pwOptionMenuMain.isShowing()) {
			pwOptionMenuMain.dismiss();
		}

		if (pwOptionMenuLongPress != null && pwOptionMenuLongPress.isShowing()) {
			pwOptionMenuLongPress.dismiss();
		}

		if (pwOptionMenuPlaylist != null && pwOptionMenuPlaylist.isShowing()) {
			pwOptionMenuPlaylist.dismiss();
		}

		if (popupWindowUploadTop != null && popupWindowUploadTop.isShowing() && popupWindowUploadBottom != null
				&& popupWindowUploadBottom.isShowing()) {
			popupWindowUploadTop.dismiss();
			popupWindowUploadBottom.dismiss();
		}
	}

	/**
	 * Shows a one-button alert. The Ok listener is empty because AlertDialog dismisses itself when
	 * a button is pressed. The context must be able to show a window, such as an Activity.
	 */
	public static void musicAlertDialog(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Forwards the count to musicMain with no null check, so musicMain must be set before this
	 * runs.
	 */
	public static void setUploadSelectCount(int uploadSelectCount) {
		musicMain.setUploadSelectCount(uploadSelectCount);
	}

	/**
	 * Like setUploadSelectCount, this forwards the flag straight to musicMain.
	 */
	public static void setSegmentText(boolean enable) {
		musicMain.setSegmentText(enable);
	}

	/*
	 * Action Mode
	 */

	public static boolean checkUnselect() {
		// Starts as true, so the answer is true when no tab activity is current or the tab index
		// is outside 0 to 5; otherwise the current tab's own checkUnselect decides.
		boolean unselectFlag = true;

		// checkNowStatus runs before nowCurrentAct and nowCurrentTab are read, and each branch
		// casts nowCurrentAct to the activity class for that tab index.
		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {

			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				unselectFlag = Act.checkUnselect();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				unselectFlag = Act.checkUnselect();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				unselectFlag = Act.checkUnselect();
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				unselectFlag = Act.checkUnselect();
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				unselectFlag = Act.checkUnselect();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				unselectFlag = Act.checkUnselect();
			}
		}
		return unselectFlag;
	}

	/**
	 * Tells the current tab activity to clear its selection. It does nothing when no activity is
	 * current or the tab index is outside 0 to 5.
	 */
	public static void unselectAllItems() {
		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				Act.unselectAllItems();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				Act.unselectAllItems();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				Act.unselectAllItems();
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				Act.unselectAllItems();
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				Act.unselectAllItems();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				Act.unselectAllItems();
			}
		}
	}

	/**
	 * Asks the current tab activity to re-check its selected items, using the same tab-to-class
	 * casts as unselectAllItems.
	 */
	public static void checkSelectItems() {
		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				Act.checkSelectItems();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				Act.checkSelectItems();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				Act.checkSelectItems();
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				Act.checkSelectItems();
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				Act.checkSelectItems();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				Act.checkSelectItems();
			}
		}
	}

	/**
	 * Passes the upload mode flag to the current tab activity, if there is one.
	 */
	public static void setIsUpload(boolean isUpload) {
		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				Act.setIsUpload(isUpload);
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				Act.setIsUpload(isUpload);
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				Act.setIsUpload(isUpload);
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				Act.setIsUpload(isUpload);
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				Act.setIsUpload(isUpload);
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				Act.setIsUpload(isUpload);
			}
		}
	}

	/**
	 * Returns the songs tab's query data when tab 3 is current, and null for every other tab.
	 */
	public static ProviderQueryData<MusicItem> transferQueryData() {
		musicMain.checkNowStatus();
		ProviderQueryData<MusicItem> data = null;
		if (MusicUtil.nowCurrentTab == 3) {
			MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
			data = Act.GetMusicQueryData();
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Returns the songs tab's query data type, or -1 when another tab is current.
	 */
	public static int transferQueryDataType() {
		musicMain.checkNowStatus();
		int i = -1;
		if (MusicUtil.nowCurrentTab == 3) {
			MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;

			i = Act.GetMusicQueryDataType();

		} else {
			i = -1;
		}

		return i;
	}

	/**
	 * Collects the current tab's items to add to a list. The result is an empty list when no tab
	 * activity is current, null for the songs tab (3), and otherwise whatever that tab's addToList
	 * returns. Callers must handle both the empty and the null result.
	 */
	public static ArrayList<CopyItem> addToList() {
		ArrayList<CopyItem> addToList = new ArrayList<CopyItem>();

		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				addToList = Act.addToList();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				addToList = Act.addToList();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				addToList = Act.addToList();
			} else if (MusicUtil.nowCurrentTab == 3) {
				addToList = null;
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				addToList = Act.addToList();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				addToList = Act.addToList();
			}
		}

		return addToList;
	}

	/**
	 * Collects the URIs selected in the current tab for all six tabs; the list is empty when no
	 * tab activity is current.
	 */
	public static ArrayList<Uri> getSelectUri() {
		ArrayList<Uri> shareUris = new ArrayList<Uri>();
		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				shareUris = Act.getSelectUri();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				shareUris = Act.getSelectUri();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				shareUris = Act.getSelectUri();
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				shareUris = Act.getSelectUri();
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				shareUris = Act.getSelectUri();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				shareUris = Act.getSelectUri();
			}
		}

		return shareUris;
	}

	/**
	 * Collects the current tab's items to download for all six tabs; the list is empty when no tab
	 * activity is current.
	 */
	public static ArrayList<CopyItem> getDownloadList() {
		ArrayList<CopyItem> downloadList = new ArrayList<CopyItem>();

		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				downloadList = Act.getDownloadList();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				downloadList = Act.getDownloadList();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				downloadList = Act.getDownloadList();
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				downloadList = Act.getDownloadList();
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				downloadList = Act.getDownloadList();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				downloadList = Act.getDownloadList();
			}
		}

		return downloadList;
	}

	/**
	 * Uses the same dispatch as addToList: an empty list with no current activity, null for the
	 * songs tab, and otherwise the tab's own copy list.
	 */
	public static ArrayList<CopyItem> getCopyList() {
		ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();

		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				copyList = Act.getCopyList();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				copyList = Act.getCopyList();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				copyList = Act.getCopyList();
			} else if (MusicUtil.nowCurrentTab == 3) {
				copyList = null;
			} else if (MusicUtil.nowCurrentTab == 4) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				copyList = Act.getCopyList();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				copyList = Act.getCopyList();
			}
		}

		return copyList;
	}

	/**
	 * Collects items to delete from the current tab. Tab 3 gives null, and tab 4 has no branch
	 * here, so it gives the empty list; playlist rows are collected as PlaylistItem objects by
	 * getDeleteList_Playlist instead.
	 */
	public static ArrayList<CopyItem> getDeleteList() {
		ArrayList<CopyItem> deleteList = new ArrayList<CopyItem>();

		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {
			if (MusicUtil.nowCurrentTab == 0) {
				MusicRecentActivity Act = (MusicRecentActivity) MusicUtil.nowCurrentAct;
				deleteList = Act.getDeleteList();
			} else if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				deleteList = Act.getDeleteList();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				deleteList = Act.getDeleteList();
			} else if (MusicUtil.nowCurrentTab == 3) {
				deleteList = null;
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				deleteList = Act.getDeleteList();
			}
		}

		return deleteList;
	}

	/**
	 * Returns the playlists tab's selected PlaylistItem rows when tab 4 is current and an activity
	 * is set; otherwise it returns an empty list.
	 */
	public static ArrayList<PlaylistItem> getDeleteList_Playlist() {
		ArrayList<PlaylistItem> deleteList = new ArrayList<PlaylistItem>();

		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentTab == 4) {
			if (MusicUtil.nowCurrentAct != null) {
				MusicPlaylistsActivity Act = (MusicPlaylistsActivity) MusicUtil.nowCurrentAct;
				deleteList = Act.getDeleteList();
			}
		}

		return deleteList;
	}

	/**
	 * Playback arguments travel in static fields rather than Intent extras. They are set before
	 * startActivity so AudioPlayScreen finds them when it starts. When isNewPlayer is false,
	 * bundleMusicIndex and bundleMusicList keep their previous values.
	 */
	public static void gotoPlayScreen(Context context, boolean isNewPlayer, int index, ArrayList<MusicItem> musicList) {
	    // Cleared so that isDBSource reports a start from a passed-in list.
	    mSourceDBFlag = false;
	    
		Intent intent = new Intent(context, AudioPlayScreen.class);

		MusicUtil.bundleIsNewPlayer = isNewPlayer;
		if (isNewPlayer) {
			MusicUtil.bundleMusicIndex = index;
			MusicUtil.bundleMusicList = musicList;
		}
		context.startActivity(intent);
	}
	
	/**
	 * This works like gotoPlayScreen but leaves bundleMusicList untouched, and isDBSource returns
	 * true afterwards.
	 */
	public static void gotoPlayScreenDB(Context context, boolean isNewPlayer, int index) {
        mSourceDBFlag = true;
        
        Intent intent = new Intent(context, AudioPlayScreen.class);

        MusicUtil.bundleIsNewPlayer = isNewPlayer;
        if (isNewPlayer) {
            MusicUtil.bundleMusicIndex = index;
        }
        context.startActivity(intent);
    }
	
	/**
	 * Reports which launcher ran last: true after gotoPlayScreenDB, and false after gotoPlayScreen
	 * or before either has run.
	 */
	public static boolean isDBSource() {
	    return mSourceDBFlag;
	}
	
	/**
	 * Returns the current tab's loading state. The recent (0) and playlists (4) tabs have no
	 * branch, so they give false, as does the case with no current activity.
	 */
	public static boolean checkLoadingStatus() {
		boolean loadingFlag = false;
		musicMain.checkNowStatus();
		if (MusicUtil.nowCurrentAct != null) {

			if (MusicUtil.nowCurrentTab == 1) {
				MusicArtistsActivity Act = (MusicArtistsActivity) MusicUtil.nowCurrentAct;
				loadingFlag = Act.checkLoadingStatus();
			} else if (MusicUtil.nowCurrentTab == 2) {
				MusicAlbumsActivity Act = (MusicAlbumsActivity) MusicUtil.nowCurrentAct;
				loadingFlag = Act.checkLoadingStatus();
			} else if (MusicUtil.nowCurrentTab == 3) {
				MusicSongsActivity Act = (MusicSongsActivity) MusicUtil.nowCurrentAct;
				loadingFlag = Act.checkLoadingStatus();
			} else if (MusicUtil.nowCurrentTab == 5) {
				MusicGenresActivity Act = (MusicGenresActivity) MusicUtil.nowCurrentAct;
				loadingFlag = Act.checkLoadingStatus();
			}
		}
		return loadingFlag;
	}

	/**
	 * Set while an icon load is in progress. Calls that arrive in the meantime return at once and
	 * are not queued.
	 */
	private static boolean isLoadICON = false;

	/**
	 * Loads the album art of the playing item unless a stored picture for item.getMD5() already
	 * exists in external private storage. If not, a background thread fetches the art, from a URL
	 * for locations "0" and "1" or by album id from MediaStore for other locations, then saves it
	 * to storage and puts it in mIcons.
	 */
	public static void loadNowPlayingICON(final Context context, final MusicItem item) {

		if (!isLoadICON) {

			// Set before the thread starts, so a second call during the load is ignored.
			isLoadICON = true;

			if (!FileManager.hasExternalStoragePrivatePicture(context, item.getMD5())) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = null;

						if (item.getLocation().equals("0") || item.getLocation().equals("1")) {
							bitmap = BitmapUtil.getUrlBitmap(context, item.getAlbumArtPath(), Dimension.imageCacheSize,
									Dimension.imageCacheSize, false);
						} else {
							// Local items whose art value equals the empty string get no bitmap,
							// so nothing is saved or cached for them.
							if (!item.getAlbumArtPath().equals(""))
								bitmap = BitmapUtil.getAlbumArtQuery(context.getContentResolver(),
										item.getAlbumArtPath(), Dimension.imageCacheSize);
						}

						if (bitmap != null) {

							// The picture is saved before it is cached, so later calls can find it
							// through hasExternalStoragePrivatePicture and skip the load.
							FileManager.createExternalStoragePrivatePicture(context, item.getMD5(), bitmap);

							// Keep at most about 10 icons in memory, evicting in rotation
							if ((mIcons.size() + 1 > 10) || mNo > 10) {
								if (mNo > 10) {
									mNo = 0;
								}
								mIcons.remove(mIconsNo.get(String.valueOf(mNo)));
								mIconsNo.remove(String.valueOf(mNo));
							}
							mIcons.put(item.getMD5(), bitmap);
							// mNo advances after each insert, so the next load uses the following
							// slot.
							mIconsNo.put(String.valueOf(mNo++), item.getMD5());
						}
						// Cleared at the end of the thread, or at once when no thread starts,
						// which lets the next call start a load.
						isLoadICON = false;
					}

				}).start();

			} else {
				// No thread starts when the picture is already stored, so the flag is cleared here
				// to let the next call proceed.
				isLoadICON = false;
			}
		}
	}

}
