package com.valtalix.scotti.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.welcome.LogoScreen;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.drive.StandInDrive;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;

	@Before
	public void setUp() throws Exception {
		File folder = tmp.newFolder("drive");
		File photos = new File(folder, "storage/Photos");
		photos.mkdirs();
		Files.write(new File(photos, "a.jpg").toPath(), new byte[] { 1, 2, 3 });
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstIn", false).commit();
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	@Test
	public void oneDriveAnsweringDiscoveryIsConnectedAndHomeShowsIt() throws Exception {
		LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().get();
		AppHost.idle(10);
		final SplashScreen splash = AppHost.follow(logo, SplashScreen.class);
		assertTrue(AppHost.waitUntil(() -> splash.isFinishing(), 30000));
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		assertEquals("127.0.0.1", NimbusAPI.mNimbusIP);
		final HomeScreen home = AppHost.follow(splash, HomeScreen.class);
		assertTrue(AppHost.waitUntil(() -> ((TextView) home.findViewById(R.id.txt_PhotoContant)).getText().toString().startsWith("1 "), 20000));
	}
}
