package com.valtalix.scotti.photo;

import static com.valtalix.scotti.photo.PhotoHost.image;
import static com.valtalix.scotti.photo.PhotoHost.phonePhoto;
import static com.valtalix.scotti.photo.PhotoHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.adapter.PhotoAlbumGridAdapter;
import com.valtalix.scotti.adapter.PhotoListAlbumAdapter;
import com.valtalix.scotti.component.imageview.ImageViewTouch;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.playscreen.PhotoPlayScreen;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.drive.StandInDrive;

/** The photo jobs, each from the home screen's photo tile, against the stand-in drive and the phone's media store. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File folder;
	private File phone;

	@Before
	public void setUp() throws Exception {
		folder = tmp.newFolder("drive");
		image(new File(folder, "storage/Photos/a.jpg"), 0xff0000);
		image(new File(folder, "storage/Photos/b.png"), 0x00ff00);
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		phone = phonePhoto("DCIM/Camera", "p.jpg", 0x0000ff);
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	private static <T extends AbsListView> T filled(Activity screen, int id, int count) throws Exception {
		T list = screen.findViewById(id);
		assertTrue(AppHost.waitUntil(() -> list.getChildCount() >= count, 20000));
		return list;
	}

	private static PhotoListMain albums() throws Exception {
		HomeScreen home = AppHost.toHome();
		home.findViewById(R.id.lly_Photo).performClick();
		return AppHost.follow(home, PhotoListMain.class);
	}

	private static PhotoAlbumGrid grid(PhotoListMain albums, int position) throws Exception {
		tap(filled(albums, R.id.list_Albums, position + 1), position);
		return AppHost.follow(albums, PhotoAlbumGrid.class);
	}

	private static PhotoPlayScreen viewer(PhotoAlbumGrid grid, int position) throws Exception {
		tap(filled(grid, R.id.grid_Photos, 2), position);
		assertTrue(AppHost.waitUntil(() -> shadowOf(grid).peekNextStartedActivity() != null, 10000));
		PhotoPlayScreen viewer = AppHost.follow(grid, PhotoPlayScreen.class);
		shown(viewer);
		return viewer;
	}

	/** Waits until the viewer has loaded its photo. */
	private static void shown(PhotoPlayScreen viewer) throws Exception {
		assertTrue(AppHost.waitUntil(() -> viewer.findViewById(R.id.progressbar_Loading).getVisibility() != 0, 10000));
	}

	private static String text(Object view, int id) {
		return ((TextView) (view instanceof Activity ? ((Activity) view).findViewById(id) : ((android.view.View) view).findViewById(id)))
				.getText().toString();
	}

	private static GalleryList album(ListView list) {
		return ((PhotoListAlbumAdapter) list.getAdapter()).getList().get(0);
	}

	private static boolean thumbnail(Activity screen, String md5) {
		return FileManager.hasExternalStoragePrivatePicture(screen, md5);
	}

	@Test
	public void albumsOfTheDriveAndThePhoneWithTheSwitchAndTheirThumbnails() throws Exception {
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		assertEquals("Photos", text(list.getChildAt(0), R.id.txt_Name));
		assertTrue(text(list.getChildAt(0), R.id.txt_Size).startsWith("2"));
		GalleryList driveAlbum = album(list);
		assertTrue(AppHost.waitUntil(() -> thumbnail(main, driveAlbum.getMD5()), 10000));

		main.findViewById(R.id.btn_Switch_Local).performClick();
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getLocation().equals("3"), 10000));
		GalleryList phoneAlbum = album(list);
		assertEquals("Camera", phoneAlbum.getAlbumName());
		assertEquals(phone.getParent(), phoneAlbum.getAlbumPath());
		assertTrue(AppHost.waitUntil(() -> thumbnail(main, phoneAlbum.getMD5()), 10000));

		main.findViewById(R.id.btn_Switch_Drive).performClick();
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getAlbumName().equals("Photos"), 10000));
	}

	@Test
	public void anAlbumOpensAsAGridOfItsPhotosWithThumbnails() throws Exception {
		PhotoAlbumGrid grid = grid(albums(), 0);
		assertEquals("Photos", text(grid, R.id.txt_Title));
		GridView photos = filled(grid, R.id.grid_Photos, 2);
		assertEquals(2, photos.getCount());
		assertEquals("a.jpg", text(photos.getChildAt(0), R.id.txt_PhotoName));
		assertEquals("b.png", text(photos.getChildAt(1), R.id.txt_PhotoName));
		for (int i = 0; i < 2; i++) {
			GalleryItem item = ((PhotoAlbumGridAdapter) photos.getAdapter()).getList().get(i);
			assertTrue(AppHost.waitUntil(() -> thumbnail(grid, item.getMD5()), 10000));
		}
	}

	private static void swipe(Activity screen, float fromX, float toX) {
		long t = android.os.SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 500, 0));
	}

	@Test
	public void theViewerShowsTheTappedPhotoSwipesZoomsSlidesRotatesAndTellsDetails() throws Exception {
		PhotoPlayScreen viewer = viewer(grid(albums(), 0), 1);
		ImageViewTouch photo = viewer.findViewById(R.id.imgPhoto);
		assertEquals("2 / 2", text(viewer, R.id.txtIndex));
		assertEquals(40, photo.getDrawable().getIntrinsicWidth());

		swipe(viewer, 600, 100);
		assertEquals("1 / 2", text(viewer, R.id.txtIndex));
		shown(viewer);
		swipe(viewer, 100, 600);
		assertEquals("2 / 2", text(viewer, R.id.txtIndex));

		viewer.findViewById(R.id.imgbtnZoomIn).performClick();
		assertEquals(1.25f, photo.getCurrentScale(), 0.01f);
		viewer.findViewById(R.id.imgbtnZoomOut).performClick();
		assertEquals(1f, photo.getCurrentScale(), 0.01f);

		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textSlideShow);
		assertTrue(AppHost.waitUntil(() -> text(viewer, R.id.txtIndex).equals("1 / 2"), 10000));
		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textRotateRight);
		float[] m = new float[9];
		photo.getImageMatrix().getValues(m);
		assertEquals(0f, m[android.graphics.Matrix.MSCALE_X], 0.001f);

		viewer.findViewById(R.id.imgbtnOption).performClick();
		popup(R.id.textDetail);
		assertEquals("a.jpg", text(ShadowDialog.getLatestDialog().findViewById(R.id.photo_name), R.id.photo_name));
	}

	/** Taps a view of the popup shown last (the bottom bar of select mode, a long-press menu, options). */
	private static void popup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Taps the entry of the menu dialog (add to, share) shown last. */
	private static void menu(int nameId, String title) throws Exception {
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getChildCount() > 0, 10000));
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), nameId).equals(title)) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	@Test
	public void addToUploadsAPhoneAlbumToTheDriveAndDownloadsADrivePhotoToThePhone() throws Exception {
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		main.findViewById(R.id.btn_Switch_Local).performClick();
		assertTrue(AppHost.waitUntil(() -> list.getCount() == 1 && album(list).getLocation().equals("3"), 10000));
		main.findViewById(R.id.imgbtn_Upload).performClick();
		tap(list, 0);
		popup(R.id.imgbtn_AddTo);
		menu(R.id.txt_Name, "Drive");
		File uploaded = new File(folder, "storage/Media Drive Upload/" + phone.getName());
		assertTrue(AppHost.waitUntil(() -> uploaded.isFile(), 10000));

		main.findViewById(R.id.btn_Switch_Drive).performClick();
		PhotoAlbumGrid grid = grid(main, 1);
		GridView photos = filled(grid, R.id.grid_Photos, 2);
		PhotoHost.press(photos, 0);
		popup(R.id.txt_Transfer);
		popup(R.id.imgbtn_AddTo);
		menu(R.id.txt_Name, "Phone");
		File downloaded = new File(FileManager.ANDROID_INTERNAL_PATH, "Gallery/a.jpg");
		assertTrue(AppHost.waitUntil(() -> downloaded.isFile(), 10000));
	}

	/** The app that the screen started last for a result, with the pictures it was handed. */
	private static Intent handedTo(Activity screen) throws Exception {
		assertTrue(AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 10000));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void shareHandsDrivePhotosToThePickedAppOnceDownloaded() throws Exception {
		ComponentName gallery = PhotoHost.offer("Gallery", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		PhotoListMain main = albums();
		ListView list = filled(main, R.id.list_Albums, 1);
		main.findViewById(R.id.imgbtn_Upload).performClick();
		tap(list, 0);
		popup(R.id.imgbtn_Share);
		menu(R.id.tv_name, "Gallery");
		Intent shared = handedTo(main);
		assertEquals(gallery, shared.getComponent());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
		ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		for (Uri stream : streams)
			assertTrue(new File(stream.getPath()).isFile());
		shadowOf(main).receiveResult(shared, Activity.RESULT_OK, null);

		PhotoPlayScreen viewer = viewer(grid(main, 0), 0);
		viewer.findViewById(R.id.imgbtnShare).performClick();
		menu(R.id.tv_name, "Gallery");
		shared = handedTo(viewer);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("a.jpg", new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName());
	}
}
