/*
 * Tests of a playlist's life through the music screens: it is created from a song's
 * add-to-playlist menu, filled from an album, opened, renamed, emptied of a song and deleted, each
 * step checked on the Playlists tab. A second test holds the song removal's AsyncTask, cancels its
 * dialog before the worker runs and checks that exactly one message dialog appears. The helpers
 * long-press a row for the playlist dialog and fill in a playlist name screen; name is shared by
 * the create and rename screens and by MusicFaultTest.
 */
package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.util.MusicUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MusicPlaylistTest extends MusicRun {

	/** Long-press row i, choose "add to playlist", and the playlists offered. */
	static ListView addToPlaylist(Activity tab, int i) {
		press(list(tab), i);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption2);
		// Row 0 of this list is the new-playlist entry and the existing playlists follow, as the
		// assertion on the offered rows shows.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPlayListMenu);
	}

	static void name(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.playlist)).setText(name);
		// The name is typed before create is clicked, since the click reads the field.
		screen.findViewById(R.id.create).performClick();
	}

	@Test
	public void aPlaylistIsCreatedFilledRenamedEmptiedAndDeleted() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		tap(addToPlaylist(tab(main, 3), 0), 0);
		forResult(main, CreatePlaylist.class, c -> name(c, "Mix"));
		ListView offered = addToPlaylist(tab(main, 2), 1);
		assertEquals(Arrays.asList(main.getString(R.string.music_option_item_new_playlist), "Mix"), MusicHost.rows(offered));
		// Tapping row 1 picks Mix, which then holds the first song and the second album's song,
		// asserted as Alpha and Gamma.
		tap(offered, 1);

		Activity playlists = tab(main, 4);
		assertEquals(Arrays.asList("Mix"), titles(list(playlists)));
		tap(list(playlists), 0);
		away(main, playlists, MusicAlbumSongsActivity.class, a -> {
			ListView songs = (ListView) a.findViewById(R.id.lvList);
			AppHost.waitUntil(() -> songs.getAdapter() != null, 5000);
			assertEquals(Arrays.asList("Alpha", "Gamma"), titles(songs));
		});

		press(list(playlists), 0);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption2);
		forResult(main, RenamePlaylist.class, r -> name(r, "Road"));
		assertEquals(Arrays.asList("Road"), titles(list(shown(main))));

		tap(list(playlists), 0);
		away(main, playlists, MusicAlbumSongsActivity.class, a -> {
			ListView songs = (ListView) a.findViewById(R.id.lvList);
			AppHost.waitUntil(() -> songs.getAdapter() != null, 5000);
			press(songs, 0);
			menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption5);
			ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
			AppHost.waitUntil(() -> titles(songs).equals(Arrays.asList("Gamma")), 5000);
			// The wait returns false on timeout without failing, so the assertion after it makes a
			// missed removal fail the test.
			assertEquals(Arrays.asList("Gamma"), titles(songs));
		});
		// Removing its last song but one leaves the playlist on the tab under its new name.
		assertEquals(Arrays.asList("Road"), titles(list(shown(main))));

		press(list(playlists), 0);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption4);
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		// Option 4 deletes the whole playlist once OK is clicked; the tab's list then empties.
		AppHost.waitUntil(() -> titles(list(playlists)).isEmpty(), 5000);
		assertEquals(Collections.emptyList(), titles(list(playlists)));
	}

	/** The removal's dialog cancelled before its worker runs: one report, not one per cancel path. */
	@Test
	public void aRemovalCancelledWhileItRunsReportsOnce() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		tap(addToPlaylist(tab(main, 3), 0), 0);
		forResult(main, CreatePlaylist.class, c -> name(c, "Mix"));
		Activity playlists = tab(main, 4);
		tap(list(playlists), 0);
		away(main, playlists, MusicAlbumSongsActivity.class, a -> {
			ListView songs = (ListView) a.findViewById(R.id.lvList);
			AppHost.waitUntil(() -> songs.getAdapter() != null, 5000);
			press(songs, 0);
			menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption5);
			long reports = reports();
			ArrayList<Runnable> held = new ArrayList<Runnable>();
			// The task's runnable is added to held instead of run, so the dialog can be cancelled
			// before any work happens.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
			AppHost.waitUntil(() -> !held.isEmpty(), 5000);
			// The override is lifted once the task is held, before the cancel and the held workers
			// run.
			ShadowPausedAsyncTask.overrideExecutor(null);
			ShadowDialog.getLatestDialog().cancel();
			for (Runnable worker : held)
				worker.run();
			// The held workers run on the test thread; half a second of idling lets what they post
			// reach the main looper before counting.
			AppHost.idle(500);
			assertEquals(reports + 1, reports());
		});
	}

	/** Message dialogs shown so far. */
	private static long reports() {
		// Counts every dialog shown so far that has a message text view, so the count before and
		// after brackets one removal.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.txt_Message) != null).count();
	}
}
