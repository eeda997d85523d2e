package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicAlbumSongsTest extends MusicRun {

	/** The album screen the given one started, once its songs are listed. */
	static MusicAlbumSongsActivity album(Activity from) throws Exception {
		MusicAlbumSongsActivity album = AppHost.follow(from, MusicAlbumSongsActivity.class);
		ListView list = (ListView) album.findViewById(R.id.lvList);
		AppHost.waitUntil(() -> list.getAdapter() != null, 10000);
		return album;
	}

	/** The songs an album screen lists, once the screen that tapped it has started it. */
	static List<String> songs(Activity from) throws Exception {
		return titles((ListView) album(from).findViewById(R.id.lvList));
	}

	/** The More by artist screen the given one started, once its albums are listed. */
	static MusicMoreByArtistActivity more(Activity from) throws Exception {
		MusicMoreByArtistActivity more = AppHost.follow(from, MusicMoreByArtistActivity.class);
		ListView list = (ListView) more.findViewById(R.id.lvList);
		AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
		return more;
	}

	/** Opens group g of an expandable tab list and taps its first album. */
	static void openFirstChild(Activity tab, int g) throws Exception {
		AdapterView<?> list = list(tab);
		int before = list.getAdapter().getCount();
		tap(list, g);
		AppHost.waitUntil(() -> list.getAdapter().getCount() > before, 10000);
		tap(list, g + 1);
	}

	@Test
	public void albumsOpenFromAlbumsArtistsGenresAndMoreByArtist() throws Exception {
		MusicHost.mp3(new File(folder, "sdcard/Music"), "o.mp3", "Omega", "Otis Brand", "Zulu", "Soul");
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		List<String> first = Arrays.asList("Alpha", "Beta");

		Activity albums = tab(main, 2);
		tap(list(albums), 0);
		assertEquals(first, songs(albums));

		Activity artists = tab(main, 1);
		openFirstChild(artists, 0);
		assertEquals(first, songs(artists));

		press(list(artists), 0);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption3);
		MusicMoreByArtistActivity more = more(artists);
		ListView moreList = (ListView) more.findViewById(R.id.lvList);
		assertEquals("Ann", ((TextView) more.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(Arrays.asList("First"), titles(moreList));
		tap(moreList, 0);
		assertEquals(first, songs(more));

		// a song on the drive's card: More by artist from the Songs tab and from its album
		Activity songs = tab(main, 3);
		press(list(songs), titles(list(songs)).indexOf("Omega"));
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption3);
		assertEquals(Arrays.asList("Zulu"), titles((ListView) more(songs).findViewById(R.id.lvList)));
		tap(list(tab(main, 2)), 2);
		MusicAlbumSongsActivity zulu = album(albums);
		press((ListView) zulu.findViewById(R.id.lvList), 0);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption3);
		ListView otis = (ListView) more(zulu).findViewById(R.id.lvList);
		assertEquals(Arrays.asList("Zulu"), titles(otis));
		// deleting his album there deletes his song on the card
		press(otis, 0);
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption5);
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		assertTrue(AppHost.waitUntil(() -> !new File(folder, "sdcard/Music/o.mp3").exists(), 10000));

		Activity genres = tab(main, 5);
		openFirstChild(genres, 1);
		assertEquals(first, songs(genres));

		main.findViewById(R.id.btn_Switch_Local).performClick();
		tap(list(tab(main, 2)), 0);
		assertEquals(Arrays.asList("Delta"), songs(main));
	}
}
