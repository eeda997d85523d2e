package com.valtalix.scotti.files;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

/** Small steps of the file screens as a user takes them, and the drive and phone they work on. */
public final class FilesHost {

	private FilesHost() {
	}

	/**
	 * The host's managed dialogs as the platform keeps them: Robolectric's own Activity shadow
	 * neither dismisses a dialog on removeDialog nor prepares it again on each showDialog.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		protected void showDialog(int id) {
			reflector(Platform.class, mActivity).showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, android.os.Bundle args) {
			return reflector(Platform.class, mActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Platform.class, mActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Platform.class, mActivity).removeDialog(id);
		}
	}

	/** The host's media scanner reports each file done, as the platform's does; Robolectric's never does. */
	@Implements(android.media.MediaScannerConnection.class)
	public static class Scanner extends ShadowMediaScannerConnection {
		@Implementation
		protected static void scanFile(android.content.Context context, String[] paths, String[] types,
				android.media.MediaScannerConnection.OnScanCompletedListener listener) {
			for (String path : paths)
				listener.onScanCompleted(path, null);
		}
	}

	@ForType(Activity.class)
	interface Platform {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, android.os.Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	/** Writes text (or a small JPEG for .jpg) at folder/path. */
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
	 * The phone's storage in the host: its mount root (the app's "/mnt") and the external storage
	 * "sdcard" under it, in a folder of the test's, with free space.
	 */
	public static File phone(File root) {
		File sdcard = new File(root, "sdcard");
		sdcard.mkdirs();
		ShadowStatFs.registerStats(root, 100000, 100000, 100000);
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		FilesUtil.mobileHomePath = root.getAbsolutePath();
		return sdcard;
	}

	/** A filter of action and type (a "scheme/type" pair names the scheme as well). */
	public static IntentFilter filter(String action, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (type.indexOf(':') > 0) {
			filter.addDataScheme(type.substring(0, type.indexOf(':')));
			type = type.substring(type.indexOf(':') + 1);
		}
		filter.addDataType(type);
		return filter;
	}

	/** An app of another package that the host offers for the filter. */
	public static ComponentName offer(String name, IntentFilter filter) {
		ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	/** Taps the files tile and waits for the first listing. */
	public static com.valtalix.scotti.files.Files open(HomeScreen home) throws Exception {
		home.findViewById(R.id.lly_File).performClick();
		com.valtalix.scotti.files.Files files = AppHost.follow(home, com.valtalix.scotti.files.Files.class);
		showing(files, null);
		return files;
	}

	/** Waits for the screen to start another and shows it. */
	public static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
		AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		return AppHost.follow(from, expected);
	}

	/** Waits for the screen to start another app's activity and returns its intent. */
	public static android.content.Intent started(final Activity from) throws Exception {
		AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		return shadowOf(from).getNextStartedActivity();
	}

	public static ArrayList<FileItem> rows(Activity screen) {
		ListAdapter adapter = list(screen).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return ((FilesListAdapter) adapter).getList();
	}

	public static ListView list(Activity screen) {
		View list = screen.findViewById(R.id.list_files);
		return (ListView) (list != null ? list : screen.findViewById(R.id.list));
	}

	/** Waits until the screen's list holds a row of that name (any row for null) and no progress shows. */
	public static FileItem showing(final Activity screen, final String name) throws Exception {
		if (!AppHost.waitUntil(() -> row(screen, name) >= 0 && !busy(screen), 20000))
			throw new AssertionError("no row " + name + " in " + names(screen) + dialogs());
		return rows(screen).get(row(screen, name));
	}

	static String dialogs() {
		StringBuilder b = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			b.append(" [" + d.isShowing() + " " + d.getOwnerActivity() + " " + text(d.getWindow().getDecorView()) + "]");
		return b.toString();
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

	/** Waits while a progress dialog of the screen shows. */
	public static void settle(final Activity screen) throws Exception {
		AppHost.idle(10);
		if (!AppHost.waitUntil(() -> !busy(screen), 20000))
			throw new AssertionError("still busy" + dialogs());
	}

	/** A progress dialog of the screen shows. */
	public static boolean busy(Activity screen) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.getOwnerActivity() == screen && dialog.findViewById(R.id.txt_Title) == null
					&& dialog.findViewById(R.id.txtOK) == null && dialog.findViewById(R.id.list) == null)
				return true;
		}
		return false;
	}

	private static int position(Activity screen, String name) {
		ListView list = list(screen);
		return row(screen, name) + list.getHeaderViewsCount();
	}

	public static void tap(Activity screen, String name) throws Exception {
		showing(screen, name);
		ListView list = list(screen);
		int position = position(screen, name);
		list.performItemClick(null, position, position);
		AppHost.idle(10);
	}

	/** Taps a folder and waits for a row of it. */
	public static void enter(Activity screen, String folder, String row) throws Exception {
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

	public static void longPress(Activity screen, String name) throws Exception {
		showing(screen, name);
		ListView list = list(screen);
		int position = position(screen, name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AppHost.idle(10);
	}

	/** Taps the view of that id in the latest popup window. */
	public static void popup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
				.performClick();
		AppHost.idle(10);
	}

	/** Taps the view of that id in the latest dialog. */
	public static void dialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		AppHost.idle(10);
	}

	/** Waits for the latest dialog to be a list (menu) and taps its entry with that title. */
	public static void choose(final String title) throws Exception {
		if (!AppHost.waitUntil(() -> entry(title) >= 0, 20000))
			throw new AssertionError("no menu entry " + title);
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) ShadowDialog.getLatestDialog()
				.findViewById(R.id.list);
		int i = entry(title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		AppHost.idle(10);
	}

	private static int entry(String title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.list) == null)
			return -1;
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) dialog.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ((";" + text(row)).contains(";" + title + ";"))
				return i;
		}
		return -1;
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
			throw new AssertionError("no message" + dialogs());
		String message = ((android.widget.TextView) shown[0].findViewById(R.id.txt_Message)).getText().toString();
		shown[0].findViewById(R.id.txt_OK).performClick();
		AppHost.idle(10);
		return message;
	}

	/** The message of a finished task, once the screen has listed its folder again with that row. */
	public static String finished(Activity screen, String row) throws Exception {
		String message = message();
		showing(screen, row);
		return message;
	}

	/** The app's string of that id. */
	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(View view) {
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText().toString() + ";";
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				text.append(text(((android.view.ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}
}
