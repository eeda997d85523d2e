package com.valtalix.scotti.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.FilesListAdapter;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.host.AppHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The drive's and phone's files for a test, and the steps a user takes on the file screens. */
public final class FilesHost {

	private FilesHost() {
	}

	/** Writes text (a small JPEG for .jpg) at folder/path. */
	public static File put(File folder, String path, String text) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		if (path.endsWith(".jpg"))
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		else
			Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * The phone's storage in the host, in a folder of the test's: its mount root (the app's
	 * "/mnt", put back by {@link #leave()}) holding the external storage "sdcard", with free space.
	 */
	public static File phone(File root) {
		File sdcard = new File(root, "sdcard");
		sdcard.mkdirs();
		ShadowStatFs.registerStats(root, 100000, 100000, 100000);
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		FilesUtil.mobileHomePath = root.getAbsolutePath();
		return sdcard;
	}

	public static void leave() {
		FilesUtil.mobileHomePath = "/mnt";
	}

	/** A filter of action and type; "scheme:type" names a scheme too. */
	public static IntentFilter filter(String action, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		int colon = type.indexOf(':');
		if (colon > 0)
			filter.addDataScheme(type.substring(0, colon));
		filter.addDataType(type.substring(colon + 1));
		return filter;
	}

	/** An app of another package, labelled name, that the host offers for the filter. */
	public static ComponentName offer(String name, IntentFilter filter) {
		ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the files tile and waits for the first listing. */
	public static com.valtalix.scotti.files.Files open(HomeScreen home) throws Exception {
		home.findViewById(R.id.lly_File).performClick();
		com.valtalix.scotti.files.Files files = AppHost.follow(home, com.valtalix.scotti.files.Files.class);
		showing(files, null);
		return files;
	}

	/** Waits for the screen to start the next one and shows it. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		started(from, false);
		return AppHost.follow(from, expected);
	}

	/** Waits for the screen to start another app and returns the intent. */
	public static Intent started(Activity from) throws Exception {
		return started(from, true);
	}

	private static Intent started(final Activity from, boolean take) throws Exception {
		AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		return take ? shadowOf(from).getNextStartedActivity() : null;
	}

	public static ListView list(Activity screen) {
		View list = screen.findViewById(R.id.list_files);
		return (ListView) (list != null ? list : screen.findViewById(R.id.list));
	}

	public static ArrayList<FileItem> rows(Activity screen) {
		ListAdapter adapter = list(screen).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return ((FilesListAdapter) adapter).getList();
	}

	public static String names(Activity screen) {
		StringBuilder names = new StringBuilder();
		for (FileItem item : rows(screen))
			names.append(item.getName()).append(';');
		return names.toString();
	}

	private static int row(Activity screen, String name) {
		ArrayList<FileItem> rows = rows(screen);
		for (int i = 0; i < rows.size(); i++) {
			if (name == null || rows.get(i).getName().equals(name))
				return i;
		}
		return -1;
	}

	/** Waits until the list holds a row of that name (any row for null) and no progress shows. */
	public static FileItem showing(final Activity screen, final String name) throws Exception {
		if (!AppHost.waitUntil(() -> row(screen, name) >= 0 && !busy(screen), 20000))
			throw new AssertionError("no row " + name + " in " + names(screen));
		return rows(screen).get(row(screen, name));
	}

	/** Waits while a progress dialog of the screen shows. */
	public static void settle(final Activity screen) throws Exception {
		AppHost.idle(10);
		if (!AppHost.waitUntil(() -> !busy(screen), 20000))
			throw new AssertionError("still busy");
	}

	private static boolean busy(Activity screen) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.getOwnerActivity() == screen && dialog.findViewById(R.id.txt_Title) == null
					&& dialog.findViewById(R.id.txtOK) == null && dialog.findViewById(R.id.list) == null)
				return true;
		}
		return false;
	}

	/** The list position of the row of that name, once it shows. */
	private static int position(Activity screen, String name) throws Exception {
		showing(screen, name);
		return row(screen, name) + list(screen).getHeaderViewsCount();
	}

	public static void tap(Activity screen, String name) throws Exception {
		int position = position(screen, name);
		list(screen).performItemClick(null, position, position);
		AppHost.idle(10);
	}

	public static void longPress(Activity screen, String name) throws Exception {
		int position = position(screen, name);
		list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
		AppHost.idle(10);
	}

	/** Taps a folder and waits for a row of it. */
	public static void enter(final Activity screen, final String folder, String row) throws Exception {
		tap(screen, folder);
		AppHost.waitUntil(() -> row(screen, folder) < 0, 20000);
		showing(screen, row);
	}

	/** Taps a view of the screen and waits for a row of the listing it leads to. */
	public static void press(Activity screen, int id, String row) throws Exception {
		screen.findViewById(id).performClick();
		AppHost.idle(10);
		showing(screen, row);
	}

	/** Taps the view of that id in the latest popup window. */
	public static void popup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		AppHost.idle(10);
	}

	/** Taps the view of that id in the latest dialog. */
	public static void dialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		AppHost.idle(10);
	}

	/** Waits for a menu dialog (a list) and taps its entry with that title. */
	public static void choose(final String title) throws Exception {
		if (!AppHost.waitUntil(() -> entry(title) >= 0, 20000))
			throw new AssertionError("no menu entry " + title);
		AdapterView<?> list = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		int i = entry(title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		AppHost.idle(10);
	}

	private static int entry(String title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.list) == null)
			return -1;
		AdapterView<?> list = (AdapterView<?>) dialog.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ((";" + text(list.getAdapter().getView(i, null, list))).contains(";" + title + ";"))
				return i;
		}
		return -1;
	}

	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + ";";
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text.append(text(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	/** Waits for the app's message dialog, taps its OK and returns the message. */
	public static String message() throws Exception {
		final Dialog[] shown = new Dialog[1];
		if (!AppHost.waitUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(R.id.txt_Message) != null)
					shown[0] = dialog;
			}
			return shown[0] != null;
		}, 30000))
			throw new AssertionError("no message");
		String message = ((TextView) shown[0].findViewById(R.id.txt_Message)).getText().toString();
		shown[0].findViewById(R.id.txt_OK).performClick();
		AppHost.idle(10);
		return message;
	}

	/** The message of a finished task, once the screen lists its folder again with that row. */
	public static String finished(Activity screen, String row) throws Exception {
		String message = message();
		showing(screen, row);
		return message;
	}
}
