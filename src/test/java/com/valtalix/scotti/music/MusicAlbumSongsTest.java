package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.util.MusicUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		MusicMoreByArtistActivity more = AppHost.follow(artists, MusicMoreByArtistActivity.class);
		ListView moreList = (ListView) more.findViewById(R.id.lvList);
		AppHost.waitUntil(() -> moreList.getAdapter() != null && moreList.getAdapter().getCount() > 0, 10000);
		assertEquals("Ann", ((TextView) more.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(Arrays.asList("First"), titles(moreList));
		tap(moreList, 0);
		assertEquals(first, songs(more));

		Activity genres = tab(main, 5);
		openFirstChild(genres, 1);
		assertEquals(first, songs(genres));

		main.findViewById(R.id.btn_Switch_Local).performClick();
		tap(list(tab(main, 2)), 0);
		assertEquals(Arrays.asList("Delta"), songs(main));
	}
}
