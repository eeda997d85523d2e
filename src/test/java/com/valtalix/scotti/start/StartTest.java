package com.valtalix.scotti.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	@Test
	public void oneDriveAnsweringDiscoveryIsConnectedAndHomeShowsIt() throws Exception {
		HomeScreen home = AppHost.toHome();
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		assertEquals("127.0.0.1", NimbusAPI.mNimbusIP);
		assertTrue(((TextView) home.findViewById(R.id.txt_PhotoContant)).getText().toString().startsWith("1 "));
	}
}
