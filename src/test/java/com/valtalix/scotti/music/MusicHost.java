package com.valtalix.scotti.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.service.AudioService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Songs for the drive and the phone, and the way into the music screens. */
final class MusicHost {

	private MusicHost() {
	}

	/** A small .mp3 with an ID3v2.3 tag (title, artist, album, genre) and a few silent frames. */
	static File mp3(File dir, String name, String title, String artist, String album, String genre) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[][] tags = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album }, { "TCON", genre } };
		for (String[] tag : tags) {
			byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
			frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
			int size = text.length + 1;
			frames.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
			frames.write(text);
		}
		int n = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f) });
		frames.writeTo(out);
		for (int i = 0; i < 4; i++) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0 });
			out.write(new byte[413]);
		}
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/** A song in the phone's media store, with its file; returns the file's path. */
	static String phoneSong(String title, String artist, String album, String genre, long albumId) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
		values.put(MediaStore.Audio.Media.DURATION, 30000);
		// the host's media store keeps genres in the same table: a row's genre name is its NAME
		values.put(MediaStore.Audio.Genres.NAME, genre);
		Application app = RuntimeEnvironment.getApplication();
		Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			File file = new File(c.getString(0));
			mp3(file.getParentFile(), file.getName(), title, artist, album, genre);
			return file.getPath();
		}
	}

	/** Every data source plays 30 s and prepares at once. */
	static void playable() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	/** The background player the home screen started, running as the system would run it. */
	static AudioService audioService() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				ServiceController<AudioService> c = Robolectric.buildService(AudioService.class, intent);
				return c.create().startCommand(0, 1).get();
			}
		}
		throw new AssertionError("the home screen did not start the audio service");
	}

	/** The first text of each of a list's rows. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = text(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** From the home screen's music tile to the music home. */
	static MusicMainActivity toMusic(HomeScreen home) throws Exception {
		home.findViewById(R.id.lly_Music).performClick();
		MusicMainActivity main = AppHost.follow(home, MusicMainActivity.class);
		AppHost.idle(300);
		return main;
	}
}
