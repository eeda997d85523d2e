/*
 * Robolectric tests of the start-up flow. On a first launch, LogoScreen starts WelcomeScreen with
 * isFirstRun true once the main looper has run a second ahead. Finishing that tour starts
 * SplashScreen and stores isFirstIn false, so a later launch goes straight to SplashScreen. A tour
 * opened with isFirstRun false only closes.
 */
package com.valtalix.scotti.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoScreenTest {

	/**
	 * Creates, starts and resumes LogoScreen, then runs the paused main looper 1000 ms forward so
	 * delayed posts fire. It returns the activity start the shadow recorded, or null if none was
	 * started.
	 */
	private Intent launch() {
		LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return shadowOf(logo).getNextStartedActivity();
	}

	@Test
	public void firstRunGoesThroughTheTourToTheSplashAndLaterRunsSkipIt() {
		Intent toWelcome = launch();
		assertEquals(WelcomeScreen.class.getName(), toWelcome.getComponent().getClassName());
		assertTrue(toWelcome.getBooleanExtra("isFirstRun", false));

		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class, toWelcome).setup().get();
		// The loop stops at 10 clicks so a tour that never finishes still ends the loop, and the
		// assertion below then fails.
		for (int page = 0; page < 10 && !welcome.isFinishing(); page++) {
			welcome.findViewById(R.id.txt_Next).performClick();
		}
		assertTrue(welcome.isFinishing());
		assertEquals(SplashScreen.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
				.getBoolean("isFirstIn", true));

		// The preference written above stays in the same application, so this second launch skips
		// the tour.
		assertEquals(SplashScreen.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void backDuringTheFirstRunDelayOpensNoTour() {
		// The activity is destroyed before the looper runs, so the delayed start comes due only
		// after destruction, and the test requires that it does not happen.
		LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().pause().stop().destroy().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(null, shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void theTourOpenedFromSettingsJustCloses() {
		Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), WelcomeScreen.class).putExtra("isFirstRun", false);
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class, fromSettings).setup().get();
		welcome.findViewById(R.id.txt_Close).performClick();
		assertTrue(welcome.isFinishing());
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}
}
