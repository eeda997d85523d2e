package com.valtalix.scotti.photo;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AbsListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's and the drive's pictures for the photo tests, and the host's taps on lists. */
final class PhotoHost {

	private PhotoHost() {
	}

	/** A real 40x30 picture of one colour, JPEG or PNG by the file's name. */
	static File image(File file, int rgb) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				picture.setRGB(x, y, rgb);
		ImageIO.write(picture, file.getName().endsWith(".png") ? "png" : "jpg", file);
		return file;
	}

	/** A picture in the phone's media store, in the album (bucket) of its folder; returns its file. */
	static File phonePhoto(String folder, String name, int rgb) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File file;
		try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			file = image(new File(cursor.getString(0)), rgb);
		}
		// the fake provider leaves the bucket to the media scanner: set it as the scanner would
		values.clear();
		values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		values.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L);
		values.put(MediaStore.Images.Media.SIZE, file.length());
		resolver.update(uri, values, null, null);
		return file;
	}

	/** An app of the host that takes the given actions (on data of the type, when one is given). */
	static ComponentName offer(String name, String type, String... actions) {
		ComponentName app = new ComponentName("org.host." + name.toLowerCase(), "org.host." + name);
		ActivityInfo info = new ActivityInfo();
		info.packageName = app.getPackageName();
		info.name = app.getClassName();
		info.nonLocalizedLabel = name;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = app.getPackageName();
		info.applicationInfo.nonLocalizedLabel = name;
		info.exported = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		for (String action : actions) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory("android.intent.category.DEFAULT");
			try {
				if (type != null)
					filter.addDataType(type);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		}
		return app;
	}

	/** Taps the row (or cell) at the position, as the user does. */
	static void tap(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	/** Presses the row (or cell) at the position long. */
	static void press(AbsListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
				position, list.getItemIdAtPosition(position));
	}

	/**
	 * The host's wallpaper: Robolectric 4.18.1's own shadow of WallpaperManager names a class that
	 * SDK 35 does not have (android.app.wallpaper.WallpaperDescription) and fails to load there.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		static Bitmap shown;

		@Implementation
		protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
			shown = bitmap;
			return 1;
		}

		@Implementation
		protected int getDesiredMinimumWidth() {
			return 320;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return 480;
		}
	}
}
