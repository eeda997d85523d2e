/*
 * Prepares the host side of the video tests: phone videos in the media store, activities that
 * accept intents, the way into the video screen, and a VideoView that plays. phoneVideo inserts a
 * store row, writes the file at the DATA path the store assigns, records its size, and for a
 * thumbnail writes a picture beside it and registers it with PhoneMedia. PhoneMedia replaces the
 * provider under the media authority on first use and forwards every call to the one it replaced,
 * except video thumbnail queries, which it answers from its own map. PlayingVideoView keeps the
 * listeners set on the view and gives them to a new MediaPlayer on each setVideoURI, so they must
 * be set before the URI.
 */
package com.valtalix.scotti.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's side of the video tests: the phone's media, the apps it offers, and a VideoView that plays. */
final class VideoHost {

	private VideoHost() {
	}

	/** A video in the phone's media store, with its file and, if given, its thumbnail picture; returns the file. */
	static File phoneVideo(String name, byte[] bytes, byte[] thumbnail) throws IOException {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
		Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		// The store picks the file's path; it is read back from DATA before anything is written
		// there.
		try (Cursor c = cr.query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			File file = new File(c.getString(0));
			// The directory under that path may not exist yet.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
			ContentValues size = new ContentValues();
			size.put(MediaStore.Video.Media.SIZE, bytes.length);
			// The row was inserted before the file had content, so its SIZE is set afterwards from
			// the byte count.
			cr.update(uri, size, null, null);
			if (thumbnail != null) {
				// The thumbnail sits beside the video as .thumb-NAME.jpg and is keyed by the row
				// id, the last path segment of the inserted URI, e.g. a URI ending in /7 is keyed
				// 7.
				File thumb = new File(file.getParentFile(), ".thumb-" + name + ".jpg");
				Files.write(thumb.toPath(), thumbnail);
				PhoneMedia.get().mThumbnails.put(uri.getLastPathSegment(), thumb.getPath());
			}
			return file;
		}
	}

	/** The phone's media store: Robolectric's fake one, plus the video thumbnails table that it lacks. */
	public static class PhoneMedia extends ContentProvider {
		/**
		 * Row id to thumbnail file path, filled by phoneVideo.
		 */
		private final Map<String, String> mThumbnails = new HashMap<String, String>();
		private ContentProvider mMedia;

		static PhoneMedia get() {
			// After the first call the provider found here is this class, so later calls reuse one
			// instance and its map.
			ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			if (media instanceof PhoneMedia)
				return (PhoneMedia) media;
			// setupContentProvider registers a new PhoneMedia under MediaStore.AUTHORITY; the
			// provider it replaces keeps serving every other call.
			PhoneMedia phone = Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
			phone.mMedia = media;
			return phone;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Paths without /video/thumbnails go to the wrapped provider; thumbnail queries get a
			// cursor with the caller's projection and at most one row, matched on the first
			// selection argument.
			if (!uri.getPath().contains("/video/thumbnails"))
				return mMedia.query(uri, projection, selection, args, order);
			MatrixCursor cursor = new MatrixCursor(projection);
			if (mThumbnails.containsKey(args[0]))
				cursor.addRow(new Object[] { args[0], mThumbnails.get(args[0]) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return mMedia.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return mMedia.insert(uri, values);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return mMedia.delete(uri, selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return mMedia.update(uri, values, selection, args);
		}
	}

	/** An app of the host's that takes ACTION for the scheme and type. */
	static ComponentName offerApp(String name, String action, String scheme, String type) throws Exception {
		// E.g. MoviePlayer gets package org.host.movieplayer and class org.host.MoviePlayer,
		// labelled with the name as given.
		ComponentName app = new ComponentName("org.host." + name.toLowerCase(), "org.host." + name);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = name;
		IntentFilter filter = new IntentFilter(action);
		// An implicit startActivity resolves only to activities whose filter has the DEFAULT
		// category.
		filter.addCategory("android.intent.category.DEFAULT");
		// A null scheme gives a filter that matches on type alone, as used for ACTION_SEND.
		if (scheme != null)
			filter.addDataScheme(scheme);
		filter.addDataType(type);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	/** From the home screen's video tile to the video screen, with its first list shown. */
	static VideoMain open(HomeScreen home) throws Exception {
		home.findViewById(R.id.lly_Video).performClick();
		VideoMain main = AppHost.follow(home, VideoMain.class);
		// All three static load flags must clear within 20 s, or the test fails here; then 600 ms
		// more of idle run before the tab is used.
		if (!AppHost.waitUntil(() -> !VideoUtil.isGetNimbusVideoListFlag && !VideoUtil.isGetMobileVideoListFlag
				&& VideoUtil.getVideoListFlag == false, 20000))
			throw new AssertionError("the video lists did not load");
		AppHost.idle(600);
		return main;
	}

	static Activity tab(VideoMain main) {
		// The current tab's activity, from the tab host's LocalActivityManager.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The host's VideoView: it plays through a MediaPlayer, as the platform's does, without a surface. */
	@Implements(VideoView.class)
	public static class PlayingVideoView extends ShadowSurfaceView {
		@RealObject
		private VideoView view;
		private MediaPlayer player;
		private MediaPlayer.OnPreparedListener prepared;
		private MediaPlayer.OnCompletionListener completion;
		private MediaPlayer.OnErrorListener error;

		/**
		 * Listeners are only kept here; setVideoURI hands them to each new player.
		 */
		@Implementation
		protected void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
			prepared = l;
		}

		@Implementation
		protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
			completion = l;
		}

		@Implementation
		protected void setOnErrorListener(MediaPlayer.OnErrorListener l) {
			error = l;
		}

		@Implementation
		protected void setVideoURI(Uri uri) {
			// A previous player is released before a new source replaces it.
			stopPlayback();
			player = new MediaPlayer();
			player.setOnPreparedListener(prepared);
			player.setOnCompletionListener(completion);
			player.setOnErrorListener(error);
			// A source registered with ShadowMediaPlayer.addException makes setDataSource throw,
			// which the catch turns into a call of the error listener.
			try {
				player.setDataSource(view.getContext(), uri);
				player.prepareAsync();
			} catch (IOException e) {
				// as the platform's VideoView does with a source it cannot open
				error.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}

		@Implementation
		protected void start() {
			// start, pause and seekTo use the player that setVideoURI created, so a source must be
			// set first.
			player.start();
		}

		@Implementation
		protected void pause() {
			player.pause();
		}

		@Implementation
		protected boolean isPlaying() {
			// False before a source is set, until preparation completes, and after stopPlayback.
			return player != null && shadowOf(player).isPrepared() && player.isPlaying();
		}

		@Implementation
		protected void seekTo(int msec) {
			player.seekTo(msec);
		}

		@Implementation
		protected int getCurrentPosition() {
			// Zero until a prepared player exists.
			return player != null && shadowOf(player).isPrepared() ? player.getCurrentPosition() : 0;
		}

		@Implementation
		protected int getDuration() {
			// -1 until a prepared player exists.
			return player != null && shadowOf(player).isPrepared() ? player.getDuration() : -1;
		}

		@Implementation
		protected void stopPlayback() {
			if (player != null)
				player.release();
			// Cleared so the queries above report no player after release.
			player = null;
		}

		/**
		 * Lets tests reach the player through Shadow.extract on the view.
		 */
		public MediaPlayer getPlayer() {
			return player;
		}
	}
}
