package com.valtalix.scotti.setting;

import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.host.HostShadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.drive.StandInDrive;

/** A stand-in drive on a fresh folder, with the settings a test names, and the phone on its Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.ManagedDialogs.class)
public abstract class SettingCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File folder;
	protected StandInDrive drive;

	/** The drive's settings for this test, as key, value, key, value... */
	protected String[] driveSettings() {
		return new String[0];
	}

	@Before
	public void startDrive() throws Exception {
		SettingRun.resetApp();
		folder = tmp.newFolder("drive");
		String[] kv = driveSettings();
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		try (OutputStream out = new FileOutputStream(new File(folder, ".drive.properties"))) {
			p.store(out, null);
		}
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
	}

	@After
	public void stopDrive() {
		drive.stop();
	}

	/** One of the drive's settings as it holds them now. */
	protected String state(String key) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(folder, ".drive.properties"))) {
			p.load(in);
		}
		return p.getProperty(key, "");
	}
}
