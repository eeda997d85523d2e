/*
 * Checks the information screens reached from settings. The About screen shows the version and
 * opens the privacy page as ACTION_VIEW; it also opens Legal, which loads EULA.html from the app's
 * assets. Help loads its getting started page and opens online support as ACTION_VIEW. The welcome
 * tour must finish without starting anything. A second test starts About while DiscoveryUtil's
 * refresh flag is set, and the screen must close and be torn down without an error.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.help.HelpMain;
import com.valtalix.scotti.help.HelpMainWebKit;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.welcome.WelcomeScreen;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingInfoTest extends SettingCase {

	/**
	 * Takes the next activity that from started, requires it to be an ACTION_VIEW, and returns its
	 * data URL.
	 */
	private static String browsed(android.app.Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void aboutLegalHelpAndWelcomeTour() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.tap(s, R.id.textAbout);
		About about = AppHost.follow(s, About.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.txt_Version)).getText().toString());
		about.findViewById(R.id.rlayoutPolicy).performClick();
		assertEquals("https://www.example.com/privacy", browsed(about));
		about.findViewById(R.id.rlayoutAPPLegal).performClick();
		Legal legal = AppHost.follow(about, Legal.class);
		assertEquals("file:///android_asset/EULA.html", shadowOf((WebView) legal.findViewById(R.id.webLegal)).getLastLoadedUrl());
		// Guards the loaded URL by checking that the asset really ships with the app.
		assertTrue(Arrays.asList(legal.getAssets().list("")).contains("EULA.html"));

		SettingRun.tap(s, R.id.textHelp);
		HelpMain help = AppHost.follow(s, HelpMain.class);
		help.findViewById(R.id.textGettingStarted).performClick();
		HelpMainWebKit started = AppHost.follow(help, HelpMainWebKit.class);
		// The help page is loaded as inline HTML with a base URL, not from a URL, so its data is
		// searched for a heading.
		assertTrue(shadowOf((WebView) started.findViewById(R.id.webviewHelp)).getLastLoadDataWithBaseURL().data.contains("<h3>"));
		help.findViewById(R.id.textOnlineSupport).performClick();
		assertEquals("https://www.example.com/support", browsed(help));

		SettingRun.tap(s, R.id.textWelcome);
		WelcomeScreen tour = AppHost.follow(s, WelcomeScreen.class);
		// Caps the number of Next taps at ten, so a tour that never finishes fails the assertion
		// instead of looping forever.
		for (int i = 0; i < 10 && !tour.isFinishing(); i++)
			tour.findViewById(R.id.txt_Next).performClick();
		assertTrue(tour.isFinishing());
		// Finishing the tour opens no other screen.
		assertNull(shadowOf(tour).getNextStartedActivity());
	}

	@Test
	public void aboutOpenedDuringAWifiRefreshClosesWithoutCrashingAfterTheRefreshEnds() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.tap(s, R.id.textAbout);
		Intent intent = shadowOf(s).getNextStartedActivity();
		try {
			DiscoveryUtil.setRunRefresh(true);
			// With the refresh flag set, About finishes during its own setup.
			ActivityController<About> about = Robolectric.buildActivity(About.class, intent).setup();
			assertTrue(about.get().isFinishing());
			DiscoveryUtil.setRunRefresh(false);
			// The flag is cleared before teardown, so pause, stop and destroy run after the
			// refresh has ended.
			about.pause().stop().destroy();
		} finally {
			// The flag is static and would affect later tests, so it is cleared even when an
			// assertion fails.
			DiscoveryUtil.setRunRefresh(false);
		}
	}
}
