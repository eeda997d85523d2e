package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.playscreen.AudioPlayScreen;
import com.valtalix.scotti.util.MusicUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayTest extends MusicRun {
	/** A horizontal swipe over the top of a screen. */
	static void fling(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
		for (int i = 1; i <= 3; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 5, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 5, 0));
		AppHost.idle(100);
	}

	@Test
	public void aTappedSongPlaysAndTheControlsDriveTheBackgroundPlayer() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(homeWithPlayer());
		Activity songs = tab(main, 3);

		// Gamma (album Second) is played first, Beta (album First) last, so First is the newer in Recent
		tap(list(songs), 2);
		AudioPlayScreen play = AppHost.follow(songs, AudioPlayScreen.class);
		plays(C);
		click(play, R.id.ibtnPrev);
		plays(B);
		TextView title = (TextView) play.findViewById(R.id.tvInfoTitle);
		assertTrue(AppHost.waitUntil(() -> title.getText().toString().equals("Beta"), 5000));
		click(play, R.id.ibtnPause);
		assertFalse(playing());
		click(play, R.id.ibtnPlay);
		plays(B);
		click(play, R.id.ibtnNext);
		plays(C);
		fling(play, 250, 50);
		plays(A);
		fling(play, 50, 250);
		plays(C);

		SeekBar seek = (SeekBar) play.findViewById(R.id.sbMusic);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(12000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		AppHost.idle(100);
		assertEquals(12000, player.getCurrentPositionRaw(), 300);

		// at the last song: repeat off stops, repeat all goes round, repeat one plays it again
		player.invokeCompletionListener();
		AppHost.idle(300);
		assertFalse(playing());
		click(play, R.id.ibtnPlay);
		click(play, R.id.ibtnRepeatOff);
		player.invokeCompletionListener();
		plays(A);
		click(play, R.id.ibtnPrev);
		plays(C);
		click(play, R.id.ibtnRepeatAll);
		assertEquals(View.VISIBLE, play.findViewById(R.id.ibtnRepeatOne).getVisibility());
		player.invokeCompletionListener();
		plays(C);
		click(play, R.id.ibtnRepeatOne);
		click(play, R.id.ibtnPrev);
		plays(B);
		AppHost.idle(300);

		// back with the song playing: the music home shows it in its now-playing bar, and Recent the albums, newest first
		play.onBackPressed();
		assertTrue(play.isFinishing());
		assertTrue(AppHost.waitUntil(() -> main.findViewById(R.id.nowplaying_layout).getVisibility() == View.VISIBLE
				&& ((TextView) main.findViewById(R.id.nowplaying_title_tv)).getText().toString().equals("Beta"), 5000));
		assertEquals(Arrays.asList("First", "Second"), titles(list(tab(main, 0))));
		tap(list(tab(main, 0)), 1);
		MusicAlbumSongsActivity album = MusicAlbumSongsTest.album(main);
		assertEquals(Arrays.asList("Gamma"), titles((ListView) album.findViewById(R.id.lvList)));
		assertTrue(AppHost.waitUntil(() -> album.findViewById(R.id.llNowPlaying).getVisibility() == View.VISIBLE
				&& ((TextView) album.findViewById(R.id.tvNowPlayingTitle)).getText().toString().equals("Beta"), 5000));

		// the bar opens the player on the same song; with shuffle on, next plays other songs of the list
		click(main, R.id.nowplaying_layout);
		play = AppHost.follow(main, AudioPlayScreen.class);
		TextView again = (TextView) play.findViewById(R.id.tvInfoTitle);
		assertTrue(AppHost.waitUntil(() -> again.getText().toString().equals("Beta"), 5000));
		click(play, R.id.ibtnShuffleOff);
		assertEquals(View.VISIBLE, play.findViewById(R.id.ibtnShuffle).getVisibility());
		List<DataSource> order = new ArrayList<DataSource>();
		for (int i = 0; i < 2; i++) {
			click(play, R.id.ibtnNext);
			AppHost.waitUntil(() -> playing(), 10000);
			order.add(player.getDataSource());
		}
		assertTrue(!order.get(0).equals(order.get(1)));
		click(play, R.id.ibtnShuffle);
		AppHost.idle(300);
		play.onBackPressed();

		// Play all on the albums tab starts at the first album's first song; Shuffle all plays with shuffle on
		tab(main, 2);
		click(main, R.id.imgbtnOptions);
		menu(MusicUtil.pwOptionMenuMain, R.id.tvOption1);
		play = started(main, AudioPlayScreen.class);
		plays(A);
		AppHost.idle(300);
		play.onBackPressed();
		click(main, R.id.imgbtnOptions);
		menu(MusicUtil.pwOptionMenuMain, R.id.tvOption2);
		play = started(main, AudioPlayScreen.class);
		assertTrue(AppHost.waitUntil(() -> playing(), 10000));
		assertEquals(View.VISIBLE, play.findViewById(R.id.ibtnShuffle).getVisibility());

		// a phone song plays from its path
		main.findViewById(R.id.btn_Switch_Local).performClick();
		songs = tab(main, 3);
		tap(list(songs), 0);
		AppHost.follow(songs, AudioPlayScreen.class);
		plays(phonePath);
	}
}
