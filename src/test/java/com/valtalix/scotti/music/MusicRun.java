package com.valtalix.scotti.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.host.HostShadows;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.drive.StandInDrive;

/**
 * A run of the music screens: the stand-in drive with three tagged songs in two albums, one song
 * on the phone, and the app started up to its home screen.
 */
@Config(shadows = { HostShadows.RealTabActivity.class, HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
		HostShadows.NoSdkSandbox.class })
abstract class MusicRun {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StandInDrive drive;
	File folder;
	String phonePath;
	ShadowMediaPlayer player;
	static final String A = "http://127.0.0.1/storage/Music/First/a.mp3", B = "http://127.0.0.1/storage/Music/First/b.mp3",
			C = "http://127.0.0.1/storage/Music/c.mp3";

	@Before
	public void startDrive() throws Exception {
		folder = tmp.newFolder("drive");
		MusicHost.mp3(new File(folder, "storage/Music/First"), "a.mp3", "Alpha", "Ann", "First", "Rock");
		MusicHost.mp3(new File(folder, "storage/Music/First"), "b.mp3", "Beta", "Ann", "First", "Rock");
		MusicHost.mp3(new File(folder, "storage/Music"), "c.mp3", "Gamma", "Bob", "Second", "Jazz");
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		phonePath = MusicHost.phoneSong("Delta", "Cat", "Third", "Pop", 7);
		MusicHost.playable();
		MusicUtil.audioIsPlaying = false;
		MusicUtil.IsPlayAll = false;
		MusicUtil.IsShuffleAll = false;
		MusicUtil.closeAllPopupMenu();
	}

	@After
	public void stopDrive() {
		drive.stop();
	}

	/** The home screen, with the background player it started running and watched. */
	HomeScreen homeWithPlayer() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		HomeScreen home = AppHost.toHome();
		MusicHost.audioService();
		player = players.get(players.size() - 1);
		return home;
	}

	/** Waits until the background player plays the given source. */
	void plays(String source) throws Exception {
		assertTrue("plays " + source, AppHost.waitUntil(
				() -> DataSource.toDataSource(source).equals(player.getDataSource()) && playing(), 10000));
	}

	boolean playing() {
		return player.getState() == ShadowMediaPlayer.State.STARTED;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.idle(100);
	}

	/** Taps tab i of the music home and waits until its shown list is loaded. */
	static Activity tab(MusicMainActivity main, int i) throws Exception {
		main.getTabWidget().getChildTabViewAt(i).performClick();
		return shown(main);
	}

	/** The current tab, once its shown list is loaded and no load (the progress dialog) runs. */
	static Activity shown(MusicMainActivity main) throws Exception {
		AppHost.waitUntil(() -> {
			View list = list(main.getLocalActivityManager().getCurrentActivity());
			return list != null && list.getVisibility() == View.VISIBLE && shadowOf((Activity) main).getDialogById(0) == null;
		}, 10000);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The list of the side (drive or phone) a tab shows. */
	static AdapterView<?> list(Activity tab) {
		View drive = tab.findViewById(R.id.nimbus_rlayout);
		int id = drive != null && drive.getVisibility() == View.VISIBLE ? R.id.nimbus_list : R.id.mobile_list;
		return (AdapterView<?>) tab.findViewById(id);
	}

	/** The titles in rows of a list, as shown. */
	static List<String> titles(AdapterView<?> list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.list_row_title)).getText().toString());
		}
		return titles;
	}

	/** A tap on row i of a list (in an expandable list, a flat position: a group opens on a tap). */
	static void tap(AdapterView<?> list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
	}

	/** A long press on row i, as the list reports it. */
	static void press(AdapterView<?> list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		long id = list instanceof ExpandableListView ? ((ExpandableListView) list).getExpandableListPosition(i) : i;
		list.getOnItemLongClickListener().onItemLongClick(list, row, i, id);
	}

	/** The item of a popup menu that is showing. */
	static void menu(PopupWindow popup, int id) {
		popup.getContentView().findViewById(id).performClick();
	}

	/** The activity that a screen starts after some work of its own, once started. */
	static <T extends Activity> T started(Activity from, Class<T> expected) throws Exception {
		AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
		return AppHost.follow(from, expected);
	}

	/** The system's side of activity lifecycles. */
	static Instrumentation system() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** A screen the user works in, given the screen itself. */
	interface Use<T> {
		void on(T screen) throws Exception;
	}

	/**
	 * Runs the screen the current tab started for a result as the system would: the music home
	 * pauses, the screen runs, its result goes back to the tab, and the home resumes.
	 */
	static <T extends Activity> void forResult(MusicMainActivity main, Class<T> cls, Use<T> use) throws Exception {
		IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
		system().callActivityOnPause(main);
		T screen = Robolectric.buildActivity(cls, started.intent).setup().get();
		use.on(screen);
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, main.getTabHost().getCurrentTabTag()), ClassParameter.from(int.class, started.requestCode),
				ClassParameter.from(int.class, shadowOf(screen).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(screen).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "host"));
		system().callActivityOnResume(main);
		AppHost.idle(300);
	}

	/** Runs a screen started from the music home (or a tab), the home paused meanwhile. */
	static <T extends Activity> void away(MusicMainActivity main, Activity from, Class<T> cls, Use<T> use) throws Exception {
		system().callActivityOnPause(main);
		use.on(started(from, cls));
		system().callActivityOnResume(main);
		AppHost.idle(300);
	}
}
