package com.valtalix.scotti.start;

import static com.valtalix.scotti.start.Launch.text;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.drive.StandInDrive;

/**
 * The README's start command, not a test of the suite:
 * mvn test -Dtest=AppLauncher -Ddrive.folder=/path/to/folder
 * serves the folder as the stand-in drive on 127.0.0.1, starts the app in its host from LogoScreen
 * through the splash to the home screen, and prints each tile's label and count.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("drive.folder");
		Assume.assumeTrue("no -Ddrive.folder given", folder != null);
		StandInDrive drive = StandInDrive.start(new File(folder), "127.0.0.1");
		try {
			AppHost.wifi("127.0.0.1");
			HomeScreen home = Launch.home(AppHost.splash());
			System.out.println("Home screen of the drive " + new File(folder).getAbsolutePath() + ":");
			System.out.println("  " + text(home, R.id.txt_Video) + ": " + text(home, R.id.txt_VideoContant));
			System.out.println("  " + text(home, R.id.txt_Music) + ": " + text(home, R.id.txt_MusicContant));
			System.out.println("  " + text(home, R.id.txt_Photo) + ": " + text(home, R.id.txt_PhotoContant));
			System.out.println("  " + text(home, R.id.txt_File));
		} finally {
			drive.stop();
		}
	}
}
