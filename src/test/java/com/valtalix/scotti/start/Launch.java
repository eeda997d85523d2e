package com.valtalix.scotti.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.host.AppHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start area's steps of a run: a drive folder, the launch up to the splash, and what a user reads and taps. */
final class Launch {

	private Launch() {
	}

	/** A drive folder with two photos (64 x 48), a song and a video, and the given drive settings. */
	static File folder(TemporaryFolder tmp, String... settings) throws IOException {
		File folder = tmp.newFolder();
		for (String name : new String[] {"Photos/a.jpg", "Photos/b.jpg", "Music/song.mp3", "Videos/clip.mp4"}) {
			File file = new File(folder, "storage/" + name);
			file.getParentFile().mkdirs();
			if (name.endsWith(".jpg"))
				ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
			else
				new FileOutputStream(file).close();
		}
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		try (FileOutputStream out = new FileOutputStream(new File(folder, ".drive.properties"))) {
			p.store(out, null);
		}
		return folder;
	}

	/** One of the drive's settings as it keeps them. */
	static String state(File folder, String key) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(folder, ".drive.properties"))) {
			p.load(in);
		}
		return p.getProperty(key, "");
	}

	/** The home screen the splash opens, once its tiles are filled; the finished splash is paused as the system would. */
	static HomeScreen home(final SplashScreen splash) throws Exception {
		until(() -> splash.isFinishing());
		new Instrumentation().callActivityOnPause(splash);
		final HomeScreen home = AppHost.follow(splash, HomeScreen.class);
		until(() -> text(home, R.id.txt_PhotoContant).length() > 0);
		return home;
	}

	static void until(Callable<Boolean> condition) throws Exception {
		if (!AppHost.waitUntil(condition, 30000))
			throw new AssertionError("waited in vain");
	}

	/** A managed dialog of the activity, once it is shown. */
	static Dialog dialog(final Activity activity, final int id) throws Exception {
		until(() -> shadowOf(activity).getDialogById(id) != null);
		return shadowOf(activity).getDialogById(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the given view in each row of the list. */
	static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(id) != null)
				rows.add(text(row, id));
		}
		return rows;
	}

	/** Taps the row of the list whose view id shows the text. */
	static void tapRow(ListView list, int id, String shown) {
		int i = rows(list, id).indexOf(shown);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The phone's Wi-Fi reports a (new) connection, as the system broadcasts it. */
	static void connected() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
						android.net.wifi.WifiManager.EXTRA_NETWORK_INFO, info));
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
