/*
 * Takes the app from the splash to the home screen in each way it finds a drive: one discovery
 * reply, a choice between two, a probe of the gateway when discovery is silent, and the Wi-Fi
 * picker when nothing answers. Each test starts zero, one or two StandInDrive instances on
 * loopback addresses, opens the splash through AppHost, and asserts the static connection state in
 * NimbusAPI and the home screen's counts. pickerWith fills the shadow WifiManager's scan results
 * before the splash starts, so the picker has its rows, and join sets the connection info a later
 * search finds. The last test checks that TestLogin starts the splash only for the accepted
 * password.
 */
package com.valtalix.scotti.start;

import static com.valtalix.scotti.start.Launch.dialog;
import static com.valtalix.scotti.start.Launch.rows;
import static com.valtalix.scotti.start.Launch.string;
import static com.valtalix.scotti.start.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.TestLogin;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.drive.StandInDrive;

/** Finding and joining the drive, from the launcher to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * second is set only by the two-drive test; tearDown stops each one that is non-null.
	 */
	private StandInDrive drive, second;
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		AppHost.wifi("127.0.0.1");
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@After
	public void tearDown() {
		for (StandInDrive d : new StandInDrive[] {drive, second}) {
			if (d != null)
				d.stop();
		}
	}

	@Test
	public void oneDriveAnsweringDiscoveryIsJoinedAndHomeShowsItsMedia() throws Exception {
		drive = StandInDrive.start(Launch.folder(tmp), "127.0.0.1");
		HomeScreen home = Launch.home(AppHost.splash());
		// The connect flag, address and MAC are static fields of NimbusAPI; the counts are those
		// of the folder Launch.folder prepares: 2 photos, 1 song, 1 video.
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		assertEquals("02:00:7F:00:00:01", NimbusAPI.mNimbusMACAddress);
		assertEquals("2 photos", text(home, R.id.txt_PhotoContant));
		assertEquals("1 songs", text(home, R.id.txt_MusicContant));
		assertEquals("1 videos", text(home, R.id.txt_VideoContant));
		// The first photo tile is awaited until it holds a bitmap 64 wide; the second tile of each
		// kind only needs some drawable.
		Launch.until(() -> ((ImageView) home.findViewById(R.id.img_Photo1)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) home.findViewById(R.id.img_Photo1)).getDrawable()).getBitmap().getWidth() == 64);
		for (int blurred : new int[] {R.id.img_Photo2, R.id.img_Music2, R.id.img_Video2, R.id.img_File2})
			assertNotNull(((ImageView) home.findViewById(blurred)).getDrawable());
	}

	@Test
	public void twoDrivesAnsweringAreListedAndTheOnePickedIsJoined() throws Exception {
		drive = StandInDrive.start(Launch.folder(tmp), "127.0.0.1");
		second = StandInDrive.start(Launch.folder(tmp), "127.0.0.2");
		SplashScreen splash = AppHost.splash();
		// Dialog 0 lists the drives that replied; rows are compared as a set, so reply order does
		// not matter.
		ListView list = (ListView) dialog(splash, 0).findViewById(R.id.list);
		assertEquals(new HashSet<String>(Arrays.asList("127.0.0.1", "127.0.0.2")), new HashSet<String>(rows(list, R.id.txt_IP)));
		Launch.tapRow(list, R.id.txt_IP, "127.0.0.2");
		Launch.home(splash);
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		assertEquals("127.0.0.2", NimbusAPI.mNimbusIP);
		assertEquals("02:00:7F:00:00:02", NimbusAPI.mNimbusMACAddress);
	}

	@Test
	public void withNoDiscoveryReplyTheGatewayIsProbedAndJoined() throws Exception {
		drive = StandInDrive.start(Launch.folder(tmp), "127.0.0.1");
		// stopDiscovery keeps the drive serving but silent to discovery, so the splash must reach
		// it at the gateway address, and the MAC it records differs from the discovery case.
		drive.stopDiscovery();
		HomeScreen home = Launch.home(AppHost.splash());
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		assertEquals("127.0.0.1", NimbusAPI.mNimbusIP);
		assertEquals("02:00:00:00:00:01", NimbusAPI.mNimbusMACAddress);
		assertEquals("2 photos", text(home, R.id.txt_PhotoContant));
	}

	@Test
	public void withNoDriveTheWifiPickerJoinsTheNetworkPickedAndFindsTheDriveThere() throws Exception {
		// Cafe is open, with only [ESS], and MediaDrive uses WPA2-PSK, so the join dialog for
		// MediaDrive shows WPA and a visible password field.
		SplashScreen splash = pickerWith("Cafe", "[ESS]", "MediaDrive", "[WPA2-PSK-CCMP][ESS]");
		Launch.tapRow((ListView) dialog(splash, 1).findViewById(R.id.list), R.id.txt_SSID, "MediaDrive");
		Dialog join = dialog(splash, 2);
		assertEquals("MediaDrive", text(join, R.id.txt_SSID));
		assertEquals("WPA", text(join, R.id.txt_Security));
		assertEquals(View.VISIBLE, join.findViewById(R.id.llayout_Password).getVisibility());
		((EditText) join.findViewById(R.id.edit_Password)).setText("mediadrive");
		join.findViewById(R.id.txt_OK).performClick();
		// getLastEnabledNetwork().first is the id of the network OK enabled; WifiConfiguration
		// keeps the SSID and key in quotes.
		WifiConfiguration added = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"MediaDrive\"", added.SSID);
		assertEquals("\"mediadrive\"", added.preSharedKey);

		// the phone joins it; the drive answers there
		join("MediaDrive", "02:00:00:00:01:01");
		// The drive starts only after join reports the connection, so the splash finds it through
		// connected() and not in its first search.
		drive = StandInDrive.start(Launch.folder(tmp), "127.0.0.1");
		Launch.connected();
		Launch.home(splash);
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		assertEquals("127.0.0.1", NimbusAPI.mNimbusIP);
	}

	@Test
	public void cancelInThePickerOpensHomeWithThePhonesMedia() throws Exception {
		// One photo row in the media store makes home read 1 phone photo after Cancel.
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "p.jpg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		SplashScreen splash = pickerWith("Cafe", "[ESS]");
		dialog(splash, 1).findViewById(R.id.txt_Cancel).performClick();
		HomeScreen home = Launch.home(splash);
		assertFalse(NimbusAPI.mNimbusConnectFlag);
		assertEquals("1 photos on this phone", text(home, R.id.txt_PhotoContant));
	}

	@Test
	public void aJoinThatNeverConnectsGivesUpAfter15sAndOpensHomeWithoutDrive() throws Exception {
		// Cafe needs no password, and no connection info is ever set, so after 15000 ms of idle
		// the splash gives up with the failure toast and still opens home unconnected.
		SplashScreen splash = pickerWith("Cafe", "[ESS]");
		Launch.tapRow((ListView) dialog(splash, 1).findViewById(R.id.list), R.id.txt_SSID, "Cafe");
		Dialog join = dialog(splash, 2);
		assertEquals(View.GONE, join.findViewById(R.id.llayout_Password).getVisibility());
		join.findViewById(R.id.txt_OK).performClick();
		AppHost.idle(15000);
		assertTrue(ShadowToast.showedCustomToast(string(R.string.setting_dialog_otherwifi_connnect_fail), R.id.txt_ToastString));
		Launch.home(splash);
		assertFalse(NimbusAPI.mNimbusConnectFlag);
	}

	@Test
	public void theTestLoginOpensTheSplashOnlyForItsPassword() throws Exception {
		TestLogin login = Robolectric.buildActivity(TestLogin.class).setup().get();
		EditText password = (EditText) login.findViewById(R.id.edt_Password);
		password.setText("guess");
		login.findViewById(R.id.btn_OK).performClick();
		assertTrue(ShadowToast.showedCustomToast(string(R.string.test_password_incorrect), R.id.txt_ToastString));
		assertNull(shadowOf(login).getNextStartedActivity());

		// The wrong guess shows a toast and starts nothing; the password read from TestLogin's
		// private field must then finish the login and start the splash.
		Field right = TestLogin.class.getDeclaredField("TEST_LOGIN_PASSWORD");
		right.setAccessible(true);
		password.setText((String) right.get(login));
		login.findViewById(R.id.btn_OK).performClick();
		assertTrue(login.isFinishing());
		assertEquals(SplashScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** No drive answers at all: the splash shows the picker with the host's scan results. */
	private SplashScreen pickerWith(String... ssidAndCapabilities) throws Exception {
		// Takes pairs of SSID and capabilities; pair i/2 gets a BSSID ending in 0 then its index,
		// e.g. the second pair gets 02:00:00:00:01:01, with level -50 and frequency 2412.
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < ssidAndCapabilities.length; i += 2)
			results.add(ShadowScanResult.newInstance(ssidAndCapabilities[i], "02:00:00:00:01:0" + i / 2,
					ssidAndCapabilities[i + 1], -50, 2412));
		shadowOf(wifi).setScanResults(results);
		SplashScreen splash = AppHost.splash();
		// Dialog 1 is the picker; it is ready once its adapter holds one row per scan result.
		final ListView list = (ListView) dialog(splash, 1).findViewById(R.id.list);
		Launch.until(() -> list.getAdapter().getCount() == results.size());
		return splash;
	}

	/**
	 * Makes the shadow WifiManager report this SSID and BSSID as the current connection; the test
	 * passes MediaDrive's BSSID from its scan entry.
	 */
	private void join(String ssid, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(wifi).setConnectionInfo(info);
	}
}
