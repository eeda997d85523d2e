/*
 * Walks the photo features from the home screen's photo tile through the album list, an album's
 * grid, the viewer and the crop screen. It runs against a drive folder served by StandInDrive,
 * holding a red a.jpg and a green b.png in storage/Photos, and against a blue p.jpg in the phone's
 * DCIM/Camera album. The helpers chain: albums opens the list, grid taps an album, and viewer taps
 * a photo and waits until it is loaded; each screen they open is recorded so tearDown can destroy
 * it. popup, menu and row tap the popups and dialogs the screens show, and handedTo takes the
 * intent a screen hands to another app. The Wallpaper shadow and the Contacts provider keep static
 * results, cleared before each test, that the tests read back.
 */
package com.valtalix.scotti.photo;

import static com.valtalix.scotti.photo.PhotoHost.image;
import static com.valtalix.scotti.photo.PhotoHost.phonePhoto;
import static com.valtalix.scotti.photo.PhotoHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.PhotoAlbumGridAdapter;
import com.valtalix.scotti.adapter.PhotoListAlbumAdapter;
import com.valtalix.scotti.component.imageview.ImageViewTouch;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.files.FilesHost;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.host.HostShadows;
import com.valtalix.scotti.playscreen.PhotoCropScreen;
import com.valtalix.scotti.playscreen.PhotoPlayScreen;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.drive.StandInDrive;

/** The photo jobs, each from the home screen's photo tile, against the stand-in drive and the phone's media store. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhotoHost.Wallpaper.class, HostShadows.ManagedDialogs.class})
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	// Holds the drive's files; each test gets a new folder.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File folder;
	private File phone;
	// Static so a test can go back to the home screen after the photo screens, as
	// aCopiedPhotoIsPastedIntoADriveFolder does.
	private static HomeScreen home;
	// the screens a test opened, the last first
	private static final ArrayList<Activity> screens = new ArrayList<Activity>();

	@Before
	public void setUp() throws Exception {
		// Both statics outlive a test, so they are cleared here; some tests check them against
		// null.
		PhotoHost.Wallpaper.shown = null;
		Contacts.written = null;
		FileManager.Download(RuntimeEnvironment.getApplication(), new ArrayList<CopyItem>());
		folder = tmp.newFolder("drive");
		// The drive has one album, Photos, with two 40x30 pictures: a.jpg all red and b.png all
		// green.
		image(new File(folder, "storage/Photos/a.jpg"), 0xff0000);
		image(new File(folder, "storage/Photos/b.png"), 0x00ff00);
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		// The phone has one picture, a blue p.jpg, in the Camera album of DCIM.
		phone = phonePhoto("DCIM/Camera", "p.jpg", 0x0000ff);
	}

	@After
	public void tearDown() {
		// the system destroys the screens the user leaves; their endless loaders of pictures stop then
		for (Activity screen : screens)
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
		// Cleared so the next test starts with no screens to destroy.
		screens.clear();
		// drive is still null when setUp failed before starting it.
		if (drive != null)
			drive.stop();
	}

	// Waits up to 20 seconds until the list has laid out at least count child views, so getChildAt
	// finds the wanted row; callers pass position + 1 for a tap at position.
	private static <T extends AbsListView> T filled(Activity screen, int id, int count) throws Exception {
		T list = screen.findViewById(id);
		assertTrue(AppHost.waitUntil(() -> list.getChildCount() >= count, 20000));
		return list;
	}

	// Inserting at index 0 keeps the newest screen first, so tearDown destroys screens in the
	// reverse order of opening.
	private static <T extends Activity> T opened(T screen) {
		screens.add(0, screen);
		return screen;
	}

	/** The screen that the given one started, shown as the system does. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
		// Follows the start of the given class from the screen and records the result for
		// tearDown.
		return opened(AppHost.follow(from, screen));
	}

	// Also stores the home screen in the static home field.
	private static PhotoListMain albums() throws Exception {
		home = opened(AppHost.toHome());
		home.findViewById(R.id.lly_Photo).performClick();
		return open(home, PhotoListMain.class);
	}

	private static PhotoAlbumGrid grid(PhotoListMain albums, int position) throws Exception {
		tap(filled(albums, R.id.list_Albums, position + 1), position);
		return open(albums, PhotoAlbumGrid.class);
	}

	private static PhotoPlayScreen viewer(PhotoAlbumGrid grid, int position) throws Exception {
		tap(filled(grid, R.id.grid_Photos, position + 1), position);
		// The grid starts the viewer only after work of its own, so the started activity is
		// awaited before it is followed.
		assertTrue(AppHost.waitUntil(() -> shadowOf(grid).peekNextStartedActivity() != null, 10000));
		PhotoPlayScreen viewer = open(grid, PhotoPlayScreen.class);
		shown(viewer);
		return viewer;
	}

	/** Waits until the viewer has loaded its photo. */
	private static void shown(PhotoPlayScreen viewer) throws Exception {
		// 0 is View.VISIBLE; the wait ends once the loading bar is hidden or gone.
		assertTrue(AppHost.waitUntil(() -> viewer.findViewById(R.id.progressbar_Loading).getVisibility() != 0, 10000));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// Searches the window's decor view, so any view of the window is found.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static GalleryList album(ListView list) {
		// Each side has one album in these tests, so the first entry of the adapter's list is that
		// album.
		return ((PhotoListAlbumAdapter) list.getAdapter()).getList().get(0);
	}

	private static boolean thumbnail(Activity screen, String md5) {
		// A thumbnail counts as made once the app's private picture store has a file for the md5.
		return FileManager.hasExternalStoragePrivatePicture(screen, md5);
	}

	@Test
	public void albumsOfTheDriveAndThePhoneWithTheSwitchAndTheirThumbnails() throws Exception {
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		assertEquals("Photos", text(list.getChildAt(0), R.id.txt_Name));
		// The size text begins with 2, matching the album's two pictures.
		assertTrue(text(list.getChildAt(0), R.id.txt_Size).startsWith("2"));
		GalleryList driveAlbum = album(list);
		assertTrue(AppHost.waitUntil(() -> thumbnail(main, driveAlbum.getMD5()), 10000));

		main.findViewById(R.id.btn_Switch_Local).performClick();
		// The same list view is reused by the switch; waiting for one album with location "3", as
		// the phone's album has here, separates the phone's load from the drive list shown before.
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getLocation().equals("3"), 10000));
		GalleryList phoneAlbum = album(list);
		assertEquals("Camera", phoneAlbum.getAlbumName());
		// The album path is the folder p.jpg was written into.
		assertEquals(phone.getParent(), phoneAlbum.getAlbumPath());
		assertTrue(AppHost.waitUntil(() -> thumbnail(main, phoneAlbum.getMD5()), 10000));

		main.findViewById(R.id.btn_Switch_Drive).performClick();
		// Switching back shows the drive's Photos album again.
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getAlbumName().equals("Photos"), 10000));
	}

	@Test
	public void anAlbumOpensAsAGridOfItsPhotosWithThumbnails() throws Exception {
		PhotoAlbumGrid grid = grid(albums(), 0);
		assertEquals("Photos", text(grid, R.id.txt_Title));
		GridView photos = filled(grid, R.id.grid_Photos, 2);
		assertEquals(2, photos.getCount());
		// The grid lists a.jpg before b.png, the order the viewer tests rely on.
		assertEquals("a.jpg", text(photos.getChildAt(0), R.id.txt_PhotoName));
		assertEquals("b.png", text(photos.getChildAt(1), R.id.txt_PhotoName));
		for (int i = 0; i < 2; i++) {
			GalleryItem item = ((PhotoAlbumGridAdapter) photos.getAdapter()).getList().get(i);
			assertTrue(AppHost.waitUntil(() -> thumbnail(grid, item.getMD5()), 10000));
		}
	}

	// A horizontal drag at y 500 made of three events 20 ms apart, fed to the screen as a touch
	// would be.
	private static void swipe(Activity screen, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 500, 0));
	}

	@Test
	public void theViewerShowsTheTappedPhotoSwipesZoomsSlidesRotatesAndTellsDetails() throws Exception {
		// Grid position 1 is b.png, so the index reads 2 / 2.
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 1);
		ImageViewTouch photo = viewer.findViewById(R.id.imgPhoto);
		assertEquals("2 / 2", text(viewer, R.id.txtIndex));
		assertEquals(40, photo.getDrawable().getIntrinsicWidth());

		// The drag from x 600 to 100 moves from 2 / 2 to 1 / 2; that photo is waited for before
		// the drag back from 100 to 600 returns to 2 / 2.
		swipe(viewer, 600, 100);
		assertEquals("1 / 2", text(viewer, R.id.txtIndex));
		shown(viewer);
		swipe(viewer, 100, 600);
		assertEquals("2 / 2", text(viewer, R.id.txtIndex));

		viewer.findViewById(R.id.imgbtnZoomIn).performClick();
		// One zoom-in step gives a scale of 1.25, and one zoom-out step brings it back to 1.
		assertEquals(1.25f, photo.getCurrentScale(), 0.01f);
		viewer.findViewById(R.id.imgbtnZoomOut).performClick();
		assertEquals(1f, photo.getCurrentScale(), 0.01f);

		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textSlideShow);
		// The slide show, started on the last photo, goes on to 1 / 2.
		assertTrue(AppHost.waitUntil(() -> text(viewer, R.id.txtIndex).equals("1 / 2"), 10000));
		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textRotateRight);
		float[] m = new float[9];
		photo.getImageMatrix().getValues(m);
		// After a quarter turn to the right, the matrix's x scale entry is cos 90°, that is 0.
		assertEquals(0f, m[Matrix.MSCALE_X], 0.001f);

		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textDetail);
		// The details name a.jpg, the photo the slide show left current.
		assertEquals("a.jpg", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.photo_name));
	}

	/** Taps a view of the popup shown last (the bottom bar of select mode, a long-press menu, options). */
	private static void popup(int id) {
		// Uses the popup the application showed last, so it must follow the tap that opens the
		// wanted popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Taps the entry of the menu dialog (add to, share) shown last. */
	private static void menu(String title) throws Exception {
		ListView list = menu();
		tap(list, row(list, title));
	}

	private static ListView menu() throws Exception {
		// Waits until the latest dialog has its list with at least one row laid out, since row
		// only searches laid-out rows.
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getChildCount() > 0, 10000));
		return ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	/** The position of the shown row that reads the text. */
	private static int row(AbsListView list, String text) {
		// Scans the laid-out rows; a match in child i is adapter position first visible position +
		// i, so with position 3 first visible a match in child 1 returns 4.
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<View>();
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty())
				return list.getFirstVisiblePosition() + i;
		}
		// No shown row with the text fails the test.
		throw new AssertionError("no row " + text);
	}

	@Test
	public void addToUploadsAPhoneAlbumToTheDriveAndDownloadsADrivePhotoToThePhone() throws Exception {
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		main.findViewById(R.id.btn_Switch_Local).performClick();
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getLocation().equals("3"), 10000));
		// imgbtn_Upload enters select mode, and the tap on row 0 then checks the Camera album.
		main.findViewById(R.id.imgbtn_Upload).performClick();
		tap(list, 0);
		popup(R.id.imgbtn_AddTo);
		// Drive is the add-to target offered from the phone side.
		menu("Drive");
		// the upload's end (its message) marks the drive's albums stale, so the switch below reloads them
		FilesHost.message();
		// The uploaded file keeps the phone file's name.
		assertTrue(new File(folder, "storage/Media Drive Upload/" + phone.getName()).isFile());

		// the phone's list reloads after the upload; a tap meanwhile asks to wait, so tap again
		assertTrue(AppHost.waitUntil(() -> main.findViewById(R.id.btn_Switch_Drive).performClick() && list.getCount() == 2, 10000));
		// After the upload the drive has two albums; position 1 is Photos, since its first photo
		// is the a.jpg downloaded below.
		PhotoAlbumGrid grid = grid(main, 1);
		GridView photos = filled(grid, R.id.grid_Photos, 2);
		PhotoHost.press(photos, 0);
		// The Transfer entry of the long-press menu shows another popup, which holds the add-to
		// button.
		popup(R.id.txt_Transfer);
		popup(R.id.imgbtn_AddTo);
		// the host's StatFs reports no free space where nothing is registered
		ShadowStatFs.registerStats(FileManager.ANDROID_INTERNAL_PATH, 100000, 100000, 100000);
		menu("Phone");
		File downloaded = new File(FileManager.ANDROID_INTERNAL_PATH, "Gallery/a.jpg");
		// Downloads from the drive go to Gallery under the app's internal path; the job is done
		// once the lengths match.
		assertTrue(AppHost.waitUntil(() -> downloaded.length() == new File(folder, "storage/Photos/a.jpg").length(), 10000));
	}

	/** The app that the screen started last for a result, with the pictures it was handed. */
	private static Intent handedTo(Activity screen) throws Exception {
		// getNextStartedActivity takes the intent off the queue, so a later call waits for the
		// next start.
		assertTrue(AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void shareHandsDrivePhotosToThePickedAppOnceDownloaded() throws Exception {
		ComponentName gallery = PhotoHost.offer("Gallery", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		main.findViewById(R.id.imgbtn_Upload).performClick();
		tap(list, 0);
		popup(R.id.imgbtn_Share);
		menu("Gallery");
		Intent shared = handedTo(main);
		assertEquals(gallery, shared.getComponent());
		// An album of two pictures goes out as one ACTION_SEND_MULTIPLE with two streams, each a
		// file already on the phone.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
		ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		for (Uri stream : streams)
			assertTrue(new File(stream.getPath()).isFile());
		// The result is delivered back to the list screen before the same album is opened.
		shadowOf(main).receiveResult(shared, Activity.RESULT_OK, null);

		PhotoPlayScreen viewer = viewer(grid(main, 0), 0);
		viewer.findViewById(R.id.imgbtnShare).performClick();
		menu("Gallery");
		shared = handedTo(viewer);
		// A single photo shared from the viewer goes out as ACTION_SEND with a.jpg as its one
		// stream.
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("a.jpg", new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName());
	}

	/** Confirms the delete dialog shown last. */
	private static void confirmDelete() {
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
	}

	@Test
	public void deleteRemovesTheViewedDrivePhotoAndALongPressedPhoneAlbum() throws Exception {
		PhotoListMain main = albums();
		// Position 1 is b.png; after its delete the index goes from 2 / 2 to 1 / 1 and a.jpg
		// stays.
		PhotoPlayScreen viewer = viewer(grid(main, 0), 1);
		viewer.findViewById(R.id.imgbtnDelete).performClick();
		confirmDelete();
		File b = new File(folder, "storage/Photos/b.png");
		assertTrue(AppHost.waitUntil(() -> !b.exists(), 10000));
		assertTrue(AppHost.waitUntil(() -> text(viewer, R.id.txtIndex).equals("1 / 1"), 10000));
		assertTrue(new File(folder, "storage/Photos/a.jpg").isFile());

		// saved.jpg is written straight into storage and never inserted into the media store.
		File saved = image(new File(Environment.getExternalStorageDirectory(), "Download/saved.jpg"), 0x00ff00);
		ListView list = main.findViewById(R.id.list_Albums);
		main.findViewById(R.id.btn_Switch_Local).performClick();
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getLocation().equals("3"), 10000));
		// The long press on the phone's one album opens its menu, whose Delete removes p.jpg once
		// confirmed.
		PhotoHost.press(list, 0);
		popup(R.id.txt_Delete);
		confirmDelete();
		assertTrue(AppHost.waitUntil(() -> !phone.exists(), 10000));
		// the phone's scan after the delete reaches a picture saved outside the app too
		assertTrue(AppHost.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()), 10000));
	}

	@Test
	public void aCopiedPhotoIsPastedIntoADriveFolder() throws Exception {
		// Backup is made on the drive before the app lists it, to serve as the paste target.
		new File(folder, "storage/Backup").mkdirs();
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 0);
		viewer.findViewById(R.id.imgbtnShare).performClick();
		// Copy in the viewer's share dialog takes a.jpg, grid position 0, for the later paste.
		menu("Copy");

		// The list screen's result reaches home and home resumes, as when the user goes back,
		// before the file tile is tapped.
		shadowOf(home).receiveResult(new Intent(home, PhotoListMain.class), Activity.RESULT_OK, null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
		home.findViewById(R.id.lly_File).performClick();
		Files files = open(home, Files.class);
		ListView list = filled(files, R.id.list_files, 1);
		// The long press on the Backup row, found by its text, opens the menu holding Paste; OK
		// then confirms the paste.
		PhotoHost.press(list, row(list, "Backup"));
		popup(R.id.txt_Paste);
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		File pasted = new File(folder, "storage/Backup/a.jpg");
		assertTrue(AppHost.waitUntil(() -> pasted.isFile(), 10000));
		// The copied picture also stays in Photos.
		assertTrue(new File(folder, "storage/Photos/a.jpg").isFile());
	}

	/** The host's contacts: one contact (12, whose raw contact is 34), and the data rows written to it. */
	public static class Contacts extends ContentProvider {
		/**
		 * The values of the last insert, for the tests to read; null while nothing was inserted.
		 */
		static ContentValues written;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
			// A raw-contacts query returns 34 only when the first argument is 12, a Data query
			// returns no rows, and any other query returns contact 12.
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				if ("12".equals(args[0]))
					cursor.addRow(new Object[] {34});
			} else if (!uri.equals(ContactsContract.Data.CONTENT_URI))
				cursor.addRow(new Object[] {12});
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			written = values;
			// The returned URI is the given one with 1 appended.
			return Uri.withAppendedPath(uri, "1");
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void theCropAppsCutIsSetAsContactPhotoAndWallpaperSharedAndAddedToTheDrive() throws Exception {
		// The host gets a cropper for the crop action, a contact picker for ACTION_PICK on any
		// data, and a gallery to share to; Contacts serves the contacts authority.
		PhotoHost.offer("Cropper", "image/*", "com.android.camera.action.CROP");
		PhotoHost.offer("People", null, Intent.ACTION_PICK);
		ComponentName gallery = PhotoHost.offer("Gallery", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 0);
		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textCrop);
		PhotoCropScreen crop = open(viewer, PhotoCropScreen.class);
		// The crop screen hands the picture to Cropper as a file on the phone.
		Intent cropping = handedTo(crop);
		assertEquals("org.host.Cropper", cropping.getComponent().getClassName());
		assertTrue(new File(cropping.getData().getPath()).isFile());
		// Plays the cropper's part: a yellow 40x30 picture is written where EXTRA_OUTPUT points,
		// and an empty OK result comes back, after which the crop screen shows it 40 wide.
		File cut = image(new File(((Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xffff00);
		shadowOf(crop).receiveResult(cropping, Activity.RESULT_OK, new Intent());
		assertEquals(40, ((ImageView) crop.findViewById(R.id.imgPhoto)).getDrawable().getIntrinsicWidth());

		crop.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textSetAsContact);
		Intent picking = handedTo(crop);
		assertEquals(Intent.ACTION_PICK, picking.getAction());
		// The picked contact is 12; the photo is then written as a Photo data row of its raw
		// contact 34, carrying the picture's bytes.
		shadowOf(crop).receiveResult(picking, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "12")));
		assertEquals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, Contacts.written.getAsString(ContactsContract.Data.MIMETYPE));
		assertEquals(34L, (long) Contacts.written.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
		assertTrue(Contacts.written.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO).length > 0);

		crop.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textSetAsWallpaper);
		// The Wallpaper shadow records the bitmap passed to setBitmap.
		assertTrue(AppHost.waitUntil(() -> PhotoHost.Wallpaper.shown != null, 10000));

		crop.findViewById(R.id.imgbtnShare).performClick();
		menu("Gallery");
		Intent shared = handedTo(crop);
		assertEquals(gallery, shared.getComponent());
		// The shared stream is the cut file itself.
		assertEquals(cut.getPath(), ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		crop.findViewById(R.id.imgbtnAddTo).performClick();
		menu("Drive");
		// The cut goes to the drive's Media Drive Upload folder under its own name.
		File added = new File(folder, "storage/Media Drive Upload/" + cut.getName());
		assertTrue(AppHost.waitUntil(() -> added.isFile(), 10000));
	}

	@Test
	public void theCameraFromTheViewerUploadsThePictureIntoTheDrivesPhotoSession() throws Exception {
		// With PREF_PHOTO_SESSION true in the PREF_DEVICE_NAME preferences, the camera's picture
		// is uploaded to the drive.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DEVICE_NAME", 0).edit().putBoolean("PREF_PHOTO_SESSION", true).commit();
		// Without the camera feature the camera button starts nothing, as the last test shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		PhotoHost.offer("Camera", null, MediaStore.ACTION_IMAGE_CAPTURE);
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 0);
		viewer.findViewById(R.id.imgbtnCamera).performClick();
		Intent capture = handedTo(viewer);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera writes its picture into the folder it is given, and makes no folder
		File picture = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Plays the camera's part by copying p.jpg to the output path.
		java.nio.file.Files.copy(phone.toPath(), picture.toPath());
		shadowOf(viewer).receiveResult(capture, Activity.RESULT_OK, null);
		// The dialog shown after the capture is confirmed with txt_OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_OK).performClick();
		File uploaded = new File(folder, "storage/upload/" + picture.getName());
		// The picture lands in the drive's storage/upload at full length, and a toast then names
		// it.
		assertTrue(AppHost.waitUntil(() -> uploaded.isFile() && uploaded.length() == picture.length(), 10000));
		assertTrue(AppHost.waitUntil(() -> (picture.getName() + " was uploaded.").equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	// ---- rules and error paths the jobs rest on

	private static String toast() {
		// The app's toasts carry their own view; the text is read from its txt_ToastString.
		return text(ShadowToast.getLatestToast().getView(), R.id.txt_ToastString);
	}

	@Test
	public void aDriveAlbumThatCannotBeDownloadedIsNotSharedButToldSo() throws Exception {
		PhotoHost.offer("Gallery", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		main.findViewById(R.id.imgbtn_Upload).performClick();
		tap(list, 0);
		popup(R.id.imgbtn_Share);
		ListView apps = menu();
		// Both drive files are removed after the app list is up and before an app is picked, so
		// the downloads for the share fail.
		new File(folder, "storage/Photos/a.jpg").delete();
		new File(folder, "storage/Photos/b.png").delete();
		tap(apps, row(apps, "Gallery"));
		assertTrue(AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 10000));
		assertEquals("These items cannot be shared.", toast());
		// No intent was started for the share.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theSelectModeActionsWithNothingCheckedOnlyAskForASelection() throws Exception {
		PhotoListMain main = albums();
		filled(main, R.id.list_Albums, 1);
		// Select mode with no row checked: the share button only shows a toast.
		main.findViewById(R.id.imgbtn_Upload).performClick();
		popup(R.id.imgbtn_Share);
		AppHost.idle(500);
		assertEquals("No item is selected.", toast());
		// The latest dialog is not showing, so no app list opened.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPhonePhotoIsShownFromItsFileAndSharedWithoutADownload() throws Exception {
		PhotoHost.offer("Gallery", "image/*", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		main.findViewById(R.id.btn_Switch_Local).performClick();
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getLocation().equals("3"), 10000));
		PhotoPlayScreen viewer = viewer(grid(main, 0), 0);
		// The viewer shows p.jpg, 40 wide.
		assertEquals(40, ((ImageView) viewer.findViewById(R.id.imgPhoto)).getDrawable().getIntrinsicWidth());
		viewer.findViewById(R.id.imgbtnShare).performClick();
		menu("Gallery");
		Intent shared = handedTo(viewer);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The stream is the phone file's own URI, not a downloaded copy.
		assertEquals(Uri.fromFile(phone), shared.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theCropScreenClosesWhenTheHostHasNoCropAppOrTheCropIsCancelled() throws Exception {
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 0);
		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textCrop);
		PhotoCropScreen crop = open(viewer, PhotoCropScreen.class);
		// With no app for the crop action the crop screen finishes and shows a toast.
		assertTrue(AppHost.waitUntil(() -> crop.isFinishing(), 10000));
		assertEquals("No app was found to crop the picture.", toast());

		PhotoHost.offer("Cropper", "image/*", "com.android.camera.action.CROP");
		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textCrop);
		PhotoCropScreen again = open(viewer, PhotoCropScreen.class);
		// A cancelled crop also finishes the crop screen.
		shadowOf(again).receiveResult(handedTo(again), Activity.RESULT_CANCELED, null);
		assertTrue(again.isFinishing());
	}

	@Test
	public void aDamagedCachedCopyOfAPhotoIsFetchedAgainWhenSwipedTo() throws Exception {
		PhotoAlbumGrid grid = grid(albums(), 0);
		GalleryItem a = ((PhotoAlbumGridAdapter) ((GridView) filled(grid, R.id.grid_Photos, 2)).getAdapter()).getList().get(0);
		// The cache file of a.jpg is named by the MD5 of its location, size and path joined by
		// underscores.
		File cached = FileManager.getExternalStoragePrivatePicture(grid,
				StringUtil.getMD5(a.getLocation() + "_" + a.getSize() + "_" + a.getPath()));
		cached.getParentFile().mkdirs();
		// Text bytes make the cached copy unreadable as a picture.
		java.nio.file.Files.write(cached.toPath(), "not a picture".getBytes());
		// The viewer opens on b.png, and the swipe goes to a.jpg, the damaged one.
		PhotoPlayScreen viewer = viewer(grid, 1);
		swipe(viewer, 600, 100);
		assertEquals("1 / 2", text(viewer, R.id.txtIndex));
		// The pixel at 20, 15 is the middle of the 40x30 picture; a red value above 200 means
		// a.jpg was fetched again.
		ImageView photo = viewer.findViewById(R.id.imgPhoto);
		// a.jpg is red, b.png green
		assertTrue(AppHost.waitUntil(() -> Color.red(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 15)) > 200, 10000));
	}

	@Test
	public void aCropThatGivesBackNoPictureNeitherCrashesNorSetsAContactPhoto() throws Exception {
		PhotoHost.offer("Cropper", "image/*", "com.android.camera.action.CROP");
		PhotoHost.offer("People", null, Intent.ACTION_PICK);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 0);
		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textCrop);
		PhotoCropScreen crop = open(viewer, PhotoCropScreen.class);
		// An OK result with no intent and nothing written at the output path: no picture comes
		// back.
		shadowOf(crop).receiveResult(handedTo(crop), Activity.RESULT_OK, null);
		crop.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textSetAsContact);
		shadowOf(crop).receiveResult(handedTo(crop), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "12")));
		// No data row was inserted into the contacts.
		assertEquals(null, Contacts.written);
	}

	@Test
	public void withoutThePhotoSessionTheCameraOnlyTakesAPictureAndWithoutACameraNothingOpens() throws Exception {
		// Camera takes only the still image action here, and this test sets no photo session
		// preference.
		PhotoHost.offer("Camera", null, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 0);
		viewer.findViewById(R.id.imgbtnCamera).performClick();
		AppHost.idle(500);
		// Without the camera feature the button starts nothing.
		assertEquals(null, shadowOf(viewer).getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		viewer.findViewById(R.id.imgbtnCamera).performClick();
		Intent camera = handedTo(viewer);
		// With a camera and no photo session the still image camera is opened, not a capture into
		// a given file.
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
		shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, null);
		AppHost.idle(500);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// After the camera's result no dialog is showing and no upload folder was made on the
		// drive.
		assertTrue(!new File(folder, "storage/upload").exists());
	}
}
