/*
 * Checks the rows of the six music tabs on the drive and, after the switch, on the phone, and
 * checks that the music home, resumed while DiscoveryUtil's refresh flag is set, is finishing
 * after its next pause.
 */
package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtalix.scotti.R;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.host.AppHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTabsTest extends MusicRun {

	@Test
	public void theTabsListTheDrivesSongsAndThePhonesAfterTheSwitch() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		// Tabs 0 and 4 show no rows on either side; the other tabs list the three drive songs'
		// artists, albums, titles and genres in alphabetical order.
		List<List<String>> drive = Arrays.asList(Arrays.<String>asList(), Arrays.asList("Ann", "Bob"), Arrays.asList("First", "Second"),
				Arrays.asList("Alpha", "Beta", "Gamma"), Arrays.<String>asList(), Arrays.asList("Jazz", "Rock"));
		for (int i = 0; i < 6; i++) {
			assertEquals("tab " + i, drive.get(i), titles(list(tab(main, i))));
		}
		main.findViewById(R.id.btn_Switch_Local).performClick();
		List<List<String>> phone = Arrays.asList(Arrays.<String>asList(), Arrays.asList("Cat"), Arrays.asList("Third"),
				Arrays.asList("Delta"), Arrays.<String>asList(), Arrays.asList("Pop"));
		// The phone pass starts at tab 5, the tab the drive pass left current, and goes down to
		// tab 0.
		for (int i = 5; i >= 0; i--) {
			assertEquals("tab " + i, phone.get(i), titles(list(tab(main, i))));
		}
	}

	@Test
	public void theMusicHomeResumedDuringAWifiChangeClosesWithoutACrash() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		system().callActivityOnPause(main);
		// The flag is set only across the resume and cleared before the next pause.
		DiscoveryUtil.setRunRefresh(true);
		system().callActivityOnResume(main);
		DiscoveryUtil.setRunRefresh(false);
		system().callActivityOnPause(main);
		// The pause that follows that resume leaves the home finishing.
		assertTrue(main.isFinishing());
	}
}
