/*
 * Robolectric tests that drive the music screens from the home screen: Add all to playlist on the
 * More by artist screen fills a new playlist with every album of that artist, a player error or an
 * unopenable song moves playback on by one song, and Shuffle all in an album covers each of its
 * songs. Each test walks the app's own start-activity chain through AppHost.follow and waits on
 * worker threads with AppHost.waitUntil, whose timeout only returns false, so the result is
 * asserted.
 */
package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.playscreen.AudioPlayScreen;
import com.valtalix.scotti.util.MusicUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicFaultTest extends MusicRun {

	/** The song titles a playlist holds. */
	static List<String> playlist(Activity a, String name) {
		List<String> titles = new ArrayList<String>();
		// The cursor is closed by try-with-resources even when the Title column lookup throws, and
		// each row adds its Title in cursor order.
		try (Cursor c = MusicUtil.getSongListByPlaylist(a, name)) {
			while (c.moveToNext()) {
				titles.add(c.getString(c.getColumnIndexOrThrow("Title")));
			}
		}
		return titles;
	}

	@Test
	public void addAllToPlaylistInMoreByArtistAddsEveryAlbumOfTheArtist() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		Activity artists = tab(main, 1);
		press(list(artists), 0);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption3);
		MusicMoreByArtistActivity more = AppHost.follow(artists, MusicMoreByArtistActivity.class);
		ListView albums = (ListView) more.findViewById(R.id.lvList);
		// The albums are listed by a worker, so the wait covers both an unset adapter and an empty
		// one before the option menu is used.
		AppHost.waitUntil(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0, 10000);

		more.findViewById(R.id.ibtnOption).performClick();
		menu(MusicUtil.pwOptionMenuMain, R.id.tvOption3);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPlayListMenu), 0);
		// The playlist screen is started for a result; the test builds it from the captured
		// intent, names the playlist, then hands its result code and data back to More by artist
		// as the system would.
		IntentForResult started = shadowOf(more).getNextStartedActivityForResult();
		CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, started.intent).setup().get();
		MusicPlaylistTest.name(create, "Ann");
		shadowOf(more).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		// The songs are added off the main thread, so the playlist is polled for up to 5 s until
		// it holds both songs in that order.
		assertTrue(AppHost.waitUntil(() -> playlist(more, "Ann").equals(Arrays.asList("Alpha", "Beta")), 5000));
	}

	@Test
	public void aSongThatFailsGivesWayToTheNextSongOnly() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(homeWithPlayer());
		Activity songs = tab(main, 3);
		tap(list(songs), 0);
		AppHost.follow(songs, AudioPlayScreen.class);
		plays(A);
		// an error while Alpha plays: Beta follows, not Gamma
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		plays(B);
		AppHost.idle(500);
		// After half a second on the host's clock the source is still the same, so the error
		// advanced playback by exactly one song.
		assertEquals(DataSource.toDataSource(B), player.getDataSource());
		// a song the player cannot open is passed over for the next one: back from Beta, Beta starts again
		ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("unreadable"));
		click(main, R.id.nowplaying_layout);
		AudioPlayScreen play = AppHost.follow(main, AudioPlayScreen.class);
		// Five seconds on the host's clock move the position along, so the later check for a
		// position under 1000 ms shows that the song restarted.
		AppHost.idle(5000);
		click(play, R.id.ibtnPrev);
		plays(B);
		assertTrue(player.getCurrentPositionRaw() < 1000);
	}

	@Test
	public void shuffleAllInAnAlbumPlaysEachOfItsSongsOnce() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(homeWithPlayer());
		tap(list(tab(main, 2)), 0);
		MusicAlbumSongsActivity album = MusicAlbumSongsTest.album(main);
		click(album, R.id.ibtnOption);
		menu(MusicUtil.pwOptionMenuMain, R.id.tvOption2);
		AudioPlayScreen play = AppHost.follow(album, AudioPlayScreen.class);
		// A set, so a song played twice leaves one entry and the equality with both sources fails.
		Set<DataSource> played = new HashSet<DataSource>();
		for (int i = 0; i < 2; i++) {
			assertTrue(AppHost.waitUntil(() -> playing(), 10000));
			played.add(player.getDataSource());
			click(play, R.id.ibtnNext);
		}
		assertEquals(new HashSet<DataSource>(Arrays.asList(DataSource.toDataSource(A), DataSource.toDataSource(B))), played);
	}
}
