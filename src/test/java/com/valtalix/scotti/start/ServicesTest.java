package com.valtalix.scotti.start;

import static com.valtalix.scotti.start.Launch.string;
import static com.valtalix.scotti.start.Launch.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.cache.CThumbnailDBCacheDB.SOURCE_TYPE;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.service.NimbusEvent;
import com.valtalix.scotti.service.RemoveImageCache;
import com.valtalix.scotti.service.WiFiDetect;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.drive.StandInDrive;

/** The services the home screen starts, and the call listener the splash sets. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * A fresh folder per test, from which Launch.folder prepares the drive's content.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private HomeScreen home;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The host Wi-Fi address is set to the address the drive is started on, before the splash
		// begins its search.
		AppHost.wifi("127.0.0.1");
		drive = StandInDrive.start(Launch.folder(tmp), "127.0.0.1");
		home = Launch.home(AppHost.splash());
		app = home.getApplication();
	}

	@After
	public void tearDown() {
		// audioIsPlaying is static and outlives a test; the call tests set it directly, so it is
		// cleared here.
		MusicUtil.audioIsPlaying = false;
		// Null when a test has already stopped the drive itself.
		if (drive != null)
			drive.stop();
	}

	/** The service the home screen started, created by the host as the system would. */
	private <T extends Service> ServiceController<T> started(final Class<T> service) throws Exception {
		// A one-element array lets the lambda given to until record the match, since a lambda may
		// only capture effectively final locals.
		final Intent[] intent = new Intent[1];
		until(() -> {
			// Each poll drains queued start requests until one names the requested class; requests
			// for other services taken before it are dropped, and those queued after the match
			// stay for a later call.
			for (Intent next = shadowOf(app).getNextStartedService(); next != null && intent[0] == null;
					next = shadowOf(app).getNextStartedService()) {
				if (next.getComponent().getClassName().equals(service.getName()))
					intent[0] = next;
			}
			return intent[0] != null;
		});
		// startCommand(0, 1) delivers flags 0 and start id 1 after onCreate, as a system start
		// would.
		return Robolectric.buildService(service, intent[0]).create().startCommand(0, 1);
	}

	/** The messages of the drive-event dialogs shown so far. */
	private static List<String> events() {
		List<String> shown = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs whose layout has rlayout_Title count as drive-event dialogs; other
			// dialogs shown by the app are skipped.
			if (dialog.findViewById(R.id.rlayout_Title) != null)
				shown.add(((TextView) dialog.findViewById(R.id.txt_Message)).getText().toString());
		}
		return shown;
	}

	@Test
	public void nimbusEventShowsTheDrivesEventsAndALowBatteryOnlyAt10PercentOrLess() throws Exception {
		ServiceController<NimbusEvent> service = started(NimbusEvent.class);
		((GlobalVariable) app).startNimbusEvent();
		// Four events go in but three dialogs are expected: battery life 11 shows nothing, while 8
		// is within the 10 percent bound, so the list is the 8 message, then mount, then MSCEnter,
		// in posting order.
		drive.postEvent("battery_life", "11");
		drive.postEvent("battery_life", "8");
		drive.postEvent("mount", "/mnt/sdcard");
		drive.postEvent("MSCEnter", "usb");
		// The events reach their dialogs asynchronously, so the count is awaited before the
		// contents are compared.
		until(() -> events().size() == 3);
		assertEquals(Arrays.asList(String.format(string(R.string.event_battery_life_message), "8"),
				string(R.string.event_mount_message), string(R.string.event_msc_enter_message)), events());
		service.destroy();
	}

	@Test
	public void nimbusEventSurvivesADriveThatStopsAnsweringAfterAnEvent() throws Exception {
		ServiceController<NimbusEvent> service = started(NimbusEvent.class);
		((GlobalVariable) app).startNimbusEvent();
		AppHost.idle(10);
		drive.postEvent("MSCEnter", "usb");
		// the event is in: the service's handler holds it; then the drive goes quiet
		long end = System.currentTimeMillis() + 10000;
		// isIdle turns false once a message is queued on the main looper; the 20 ms sleeps and the
		// 10 s deadline bound the wait if nothing arrives.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		drive.stop();
		// Cleared so tearDown does not stop the drive a second time.
		drive = null;
		// The service must notice the silent drive and clear the static connect flag, and the one
		// event dialog must still be the only one shown.
		until(() -> !NimbusAPI.mNimbusConnectFlag);
		assertEquals(Arrays.asList(string(R.string.event_msc_enter_message)), events());
		service.destroy();
	}

	@Test
	public void wifiDetectKeepsTheSameDriveAndSendsHomeBackToTheSplashForAnother() throws Exception {
		ServiceController<WiFiDetect> service = started(WiFiDetect.class);
		// The first connection primes the detector with the current drive; its broadcasts are then
		// cleared so the wait below sees only those of the second connection to the same address.
		Launch.connected();
		AppHost.idle(10);
		shadowOf(app).clearBroadcastIntents();
		Launch.connected();
		// the drive answered again: its events go on
		until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "SetNimbusEvent".equals(i.getAction())));
		// A reconnection to the same drive must resend SetNimbusEvent without starting a discovery
		// refresh.
		assertFalse(DiscoveryUtil.isRunRefresh());

		drive.stop();
		drive = StandInDrive.start(Launch.folder(tmp), "127.0.0.2");
		AppHost.wifi("127.0.0.2");
		Launch.connected();
		until(() -> DiscoveryUtil.isRunRefresh());
		assertTrue(ShadowToast.showedToast(string(R.string.public_wifi_is_changed)));
		// Pausing and resuming home lets it act on the change; following it to the splash and on
		// to a new home must leave the app joined to 127.0.0.2.
		new Instrumentation().callActivityOnPause(home);
		new Instrumentation().callActivityOnResume(home);
		Launch.home(AppHost.follow(home, SplashScreen.class));
		assertEquals("127.0.0.2", NimbusAPI.mNimbusIP);
		service.destroy();
	}

	@Test
	public void removeImageCacheTrimsTheOldestThumbnailsToTheLimit() throws Exception {
		final GlobalVariable global = (GlobalVariable) app;
		// The cache database is created asynchronously, so inserts wait for it.
		until(() -> global.mCacheDB != null);
		File dir = home.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		final File old = new File(dir, "old"), recent = new File(dir, "recent");
		for (File file : new File[] {old, recent}) {
			try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
				// setLength sizes each file at 30L << 20 = 31,457,280 bytes without writing
				// content, so together they hold 60 MiB.
				sparse.setLength(30L << 20);
			}
		}
		// Old is recorded before recent; the service must delete the first inserted and keep the
		// second.
		global.mCacheDB.insert_cache(SOURCE_TYPE.SCOTTI, "/storage/Old/a.jpg", old.getPath());
		global.mCacheDB.insert_cache(SOURCE_TYPE.SCOTTI, "/storage/New/b.jpg", recent.getPath());
		ServiceController<RemoveImageCache> service = started(RemoveImageCache.class);
		until(() -> !old.exists());
		assertTrue(recent.exists());
		service.destroy();
	}

	@Test
	public void aCallPausesTheMusicPlayingAndResumesItAfterwardsButStartsNoneThatWasNotPlaying() throws Exception {
		// setCallState on the shadow TelephonyManager delivers the new state to its registered
		// listeners.
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		MusicUtil.audioIsPlaying = true;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Playing when the call rings but not when it ends, so the command at idle must follow
		// what was playing at the ring.
		MusicUtil.audioIsPlaying = false;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Exactly two commands: 4 at the ring and 2 at idle.
		assertEquals(Arrays.asList(4, 2), audioCommands());

		// A second call with nothing playing must add no command; the recorded broadcasts
		// accumulate, so the list stays [4, 2].
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Arrays.asList(4, 2), audioCommands());
	}

	@Test
	public void musicTheUserStoppedAfterACallIsNotResumedAfterALaterOutgoingCall() throws Exception {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		MusicUtil.audioIsPlaying = true;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The user stops the music after the first call, so the later outgoing call, OFFHOOK then
		// IDLE, must add nothing to the two commands of the first.
		MusicUtil.audioIsPlaying = false;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Arrays.asList(4, 2), audioCommands());
	}

	/** The CMD of each command broadcast to the music service. */
	private List<Integer> audioCommands() {
		// Idles first so queued broadcasts are sent, then reads every SetCMD broadcast recorded so
		// far, in order, using -1 where CMD is missing.
		AppHost.idle(10);
		List<Integer> commands = new ArrayList<Integer>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("SetCMD".equals(intent.getAction()))
				commands.add(intent.getIntExtra("CMD", -1));
		}
		return commands;
	}
}
