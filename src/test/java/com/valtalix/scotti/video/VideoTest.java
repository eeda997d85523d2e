/*
 * Runs the video screens end to end with native graphics against a StandInDrive serving
 * storage/Videos and two videos in the phone's media store. setUp gives Beach.mp4 the bytes of a
 * 32 by 24 JPEG and Alps.avi three bytes, adds phone videos Zoo.mp4 without a thumbnail and
 * Kite.mp4 with one, and resets static VideoUtil state that would otherwise carry from test to
 * test. The private helpers act on the current tab as a user would: reading names, measuring a
 * row's picture width, sorting through the option popup, long-pressing, tapping a row to play,
 * selecting, and reading the dialogs a transfer leaves. The config installs HostShadows for tabs,
 * SDK sandbox and scanning, and VideoHost.PlayingVideoView, so the play screen runs a
 * ShadowMediaPlayer whose timing the tests set with MediaInfo.
 */
package com.valtalix.scotti.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.files.FilesUtil;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.host.HostShadows;
import com.valtalix.scotti.playscreen.VideoPlayScreen;
import com.valtalix.scotti.service.AudioService;
import com.valtalix.scotti.util.MusicUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.drive.StandInDrive;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostShadows.RealTabActivity.class, HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
		HostShadows.NoSdkSandbox.class, VideoHost.PlayingVideoView.class, HostShadows.Scanner.class })
public class VideoTest {
	// The URL the app gives for the drive's Beach.mp4; player data sources and intents are
	// compared with it.
	private static final String BEACH = "http://127.0.0.1/storage/Videos/Beach.mp4";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File videos;
	private File kite;

	@Before
	public void setUp() throws Exception {
		videos = new File(tmp.newFolder("drive"), "storage/Videos");
		videos.mkdirs();
		// a video's bytes may be anything: Beach's are a picture, so the drive can make its thumbnail
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The image is 32 wide, the width picture() checks for a loaded thumbnail.
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Files.write(new File(videos, "Beach.mp4").toPath(), jpeg.toByteArray());
		Files.write(new File(videos, "Alps.avi").toPath(), new byte[] { 1, 2, 3 });
		// The drive's root is the folder two levels above videos, so its paths start with
		// /storage/Videos.
		drive = StandInDrive.start(videos.getParentFile().getParentFile(), "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		VideoHost.phoneVideo("Zoo.mp4", new byte[] { 4, 5 }, null);
		kite = VideoHost.phoneVideo("Kite.mp4", new byte[] { 6 }, jpeg.toByteArray());
		MusicUtil.audioIsPlaying = false;
		// The popups are static fields, set again only when null, so each test starts with none.
		VideoUtil.popupWindowUploadTop = VideoUtil.popupWindowUploadBottom = VideoUtil.popupWindowSort = null;
		// as a new start of the app holds it: no drive's list has been loaded
		ReflectionHelpers.setStaticField(VideoUtil.class, "runSorting", false);
	}

	@After
	public void tearDown() {
		if (drive != null)
			drive.stop();
	}

	private static AbsListView list(VideoMain main) {
		return (AbsListView) VideoHost.tab(main).findViewById(R.id.list_Content);
	}

	private static List<String> shown(VideoMain main) {
		List<String> names = new ArrayList<String>();
		// Names in adapter order, which is the order shown.
		for (int i = 0; i < list(main).getAdapter().getCount(); i++)
			names.add(((VideoItem) list(main).getAdapter().getItem(i)).getName());
		return names;
	}

	/** The width of the picture shown at position: the thumbnails here are 32 wide, the placeholders 64. */
	private static int picture(VideoMain main, int position) {
		// getChildAt takes a child index, which equals the position here since the two-row lists
		// are not scrolled; titles and gallery rows use different image ids.
		ImageView icon = (ImageView) list(main).getChildAt(position).findViewById(
				VideoHost.tab(main) instanceof VideoTitles ? R.id.list_row_thumb_image : R.id.grid_item_thumb_image);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
	}

	private static void sort(VideoMain main, int entry) {
		main.findViewById(R.id.imgbtnOption).performClick();
		// The sort popup is a static field the option button fills; the entry id picks the order.
		VideoUtil.popupWindowSort.getContentView().findViewById(entry).performClick();
		AppHost.idle(100);
	}

	private static void tap(VideoMain main, int id) {
		main.findViewById(id).performClick();
		AppHost.idle(100);
	}

	private static void longPress(VideoMain main, int position) {
		View row = list(main).getChildAt(position);
		// Touches the row's centre and holds for 1000 ms of idle, longer than the platform's
		// long-press timeout, before lifting.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list(main).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		AppHost.idle(1000);
		list(main).dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle(100);
	}

	private static VideoPlayScreen play(VideoMain main, int position) throws Exception {
		// The item id passed is the position.
		list(main).performItemClick(list(main).getChildAt(position), position, position);
		VideoPlayScreen play = AppHost.follow(main, VideoPlayScreen.class);
		AppHost.idle(100);
		return play;
	}

	/** The player behind the screen's video view. */
	private static android.media.MediaPlayer player(VideoPlayScreen play) {
		// Shadow.extract returns the PlayingVideoView that the config installs for the view.
		return ((VideoHost.PlayingVideoView) Shadow.extract(play.findViewById(R.id.surface_view))).getPlayer();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void titlesAndGalleryShowDriveAndPhoneVideosWithThumbnailsAndSort() throws Exception {
		VideoMain main = VideoHost.open(AppHost.toHome());
		assertTrue(VideoHost.tab(main) instanceof VideoTitles);
		// The drive's list comes first, Alps then Beach; Beach at 1 gets its 32-wide thumbnail,
		// while Alps keeps the 64-wide placeholder.
		assertEquals(Arrays.asList("Alps.avi", "Beach.mp4"), shown(main));
		assertTrue(AppHost.waitUntil(() -> picture(main, 1) == 32, 10000));
		assertEquals(64, picture(main, 0));
		sort(main, R.id.textSortByZA);
		assertEquals(Arrays.asList("Beach.mp4", "Alps.avi"), shown(main));

		// Tab 1 is the gallery; it keeps the Z to A order chosen on the titles tab.
		main.getTabWidget().getChildTabViewAt(1).performClick();
		AppHost.idle(600);
		assertTrue(VideoHost.tab(main) instanceof VideoGallery);
		assertEquals(Arrays.asList("Beach.mp4", "Alps.avi"), shown(main));
		tap(main, R.id.img_mobile);
		// img_mobile switches to the phone's videos; Kite at 1 gets its thumbnail through
		// PhoneMedia.
		assertEquals(Arrays.asList("Zoo.mp4", "Kite.mp4"), shown(main));
		assertTrue(AppHost.waitUntil(() -> picture(main, 1) == 32, 10000));
		sort(main, R.id.textSortByAZ);
		assertEquals(Arrays.asList("Kite.mp4", "Zoo.mp4"), shown(main));
	}

	@Test
	public void aTabChangeWhileTheListReloadsKeepsTheReloadedVideos() throws Exception {
		VideoMain main = VideoHost.open(AppHost.toHome());
		// a reload, as a finished transfer starts it: its pages wait for the main thread while the tab changes
		VideoUtil.getVideoList(false);
		long end = System.currentTimeMillis() + 10000;
		// Polls until both load flags clear, at most 10 s, then changes tab before the reload is
		// applied.
		while ((VideoUtil.isGetNimbusVideoListFlag || VideoUtil.isGetMobileVideoListFlag) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		main.getTabWidget().getChildTabViewAt(1).performClick();
		AppHost.idle(600);
		// Both drive videos must still be listed after the tab change.
		assertEquals(Arrays.asList("Alps.avi", "Beach.mp4"), shown(main));
	}

	@Test
	public void withoutADriveThePhonesVideosSortInBothTabs() throws Exception {
		drive.stop();
		drive = null;
		// the host's native graphics abort when app workers are the first to use them (here the home
		// screen's icon loaders, which have no drive to wait for): the main thread uses them first
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// no drive answers: the splash offers its Wi-Fi picker, whose Cancel opens home with the phone's media
		SplashScreen splash = AppHost.splash();
		// Dialog 1 is the picker; the splash may search up to 30 s before it shows.
		assertTrue(AppHost.waitUntil(() -> shadowOf(splash).getDialogById(1) != null, 30000));
		shadowOf(splash).getDialogById(1).findViewById(R.id.txt_Cancel).performClick();
		// Home is followed only once the splash is finishing.
		assertTrue(AppHost.waitUntil(() -> splash.isFinishing(), 10000));
		VideoMain main = VideoHost.open(AppHost.follow(splash, HomeScreen.class));
		// Z to A on the titles tab, then A to Z on the gallery, each over the phone's two videos.
		sort(main, R.id.textSortByZA);
		assertEquals(Arrays.asList("Zoo.mp4", "Kite.mp4"), shown(main));
		main.getTabWidget().getChildTabViewAt(1).performClick();
		AppHost.idle(600);
		sort(main, R.id.textSortByAZ);
		assertEquals(Arrays.asList("Kite.mp4", "Zoo.mp4"), shown(main));
	}

	@Test
	public void aTappedVideoPlaysWhileMusicPausesAndMusicResumesAfter() throws Exception {
		new File(videos.getParentFile(), "Music").mkdirs();
		// Song.mp3 is one byte on the drive; MediaInfo gives it 600000 ms and Beach 60000 ms, each
		// with a 10 ms preparation delay.
		Files.write(new File(videos.getParentFile(), "Music/Song.mp3").toPath(), new byte[] { 7 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/storage/Music/Song.mp3"), new MediaInfo(600000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BEACH), new MediaInfo(60000, 10));
		VideoMain main = VideoHost.open(AppHost.toHome());
		// the host runs the music service that the home screen starts; music starts by the commands its player screen sends
		Robolectric.buildService(AudioService.class).create();
		MusicUtil.bundleMusicList = new ArrayList<MusicItem>(Arrays.asList(new MusicItem("0", "0", "/storage/Music/Song.mp3", "", "Song", "", "", 0)));
		// CMD 8 and then CMD 3 with index 0 must leave the service playing within 5 s.
		main.sendBroadcast(new Intent("SetCMD").putExtra("CMD", 8));
		main.sendBroadcast(new Intent("SetCMD").putExtra("CMD", 3).putExtra("musicIndex", 0));
		assertTrue(AppHost.waitUntil(() -> MusicUtil.audioIsPlaying, 5000));

		// Position 1 is Beach; while it plays, music must stop, and its 60000 ms shows as
		// 00:01:00.
		VideoPlayScreen play = play(main, 1);
		assertEquals(DataSource.toDataSource(BEACH), shadowOf(player(play)).getDataSource());
		assertTrue(player(play).isPlaying());
		assertFalse(MusicUtil.audioIsPlaying);
		assertEquals("00:01:00", text(play.findViewById(R.id.txt_totaltime)));
		// 3000 ms of idle advances playback, so the position reads 00:00:03.
		AppHost.idle(3000);
		assertEquals("00:00:03", text(play.findViewById(R.id.txt_nowtime)));
		play.findViewById(R.id.video_play_pause).performClick();
		assertFalse(player(play).isPlaying());
		play.findViewById(R.id.video_play_pause).performClick();
		assertTrue(player(play).isPlaying());
		// a tap in the middle of the seek bar
		View seek = play.findViewById(R.id.video_seekbar);
		// The middle of the track inside the padding is half of 60000 ms, so after a 1000 ms idle
		// the time starts with 00:00:3.
		float middle = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, middle, 5, 0));
		AppHost.idle(1000);
		assertTrue(text(play.findViewById(R.id.txt_nowtime)).startsWith("00:00:3"));
		// From about 31 s, 31000 ms more passes the 60 s end; completion must finish the screen
		// and resume music.
		AppHost.idle(31000);
		assertTrue(play.isFinishing());
		assertTrue(MusicUtil.audioIsPlaying);
	}

	@Test
	public void openInListsTheHostsAppsAndGivesThePickedOneTheVideosUrl() throws Exception {
		VideoHost.offerApp("StreamViewer", Intent.ACTION_VIEW, "http", "video/*");
		ComponentName player = VideoHost.offerApp("MoviePlayer", Intent.ACTION_VIEW, "http", "video/*");
		VideoMain main = VideoHost.open(AppHost.toHome());
		// Row 1 is Beach; both offered apps take http video, so a chooser lists two.
		longPress(main, 1);
		AbsListView apps = dialogList();
		assertEquals(2, apps.getCount());
		// Row 0 must be MoviePlayer, the second app offered, and it receives the drive URL.
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		AppHost.idle(100);
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(player, open.getComponent());
		assertEquals(BEACH, open.getDataString());
	}

	/** Select mode on the shown list, the video at position checked, then a button of the bottom bar. */
	private static void select(VideoMain main, int position, int button) {
		// imgbtnUpload enters select mode; tapping a row then checks it, and the bottom popup
		// holds the actions.
		main.findViewById(R.id.imgbtnUpload).performClick();
		list(main).performItemClick(list(main).getChildAt(position), position, position);
		VideoUtil.popupWindowUploadBottom.getContentView().findViewById(button).performClick();
	}

	private static AbsListView dialogList() throws Exception {
		// Waits up to 5 s; the result is not checked, so a missing list fails where the caller
		// uses it.
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.list) != null, 5000);
		return (AbsListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	/** The message at a transfer's end, once the lists have loaded again after it. */
	private static String done() throws Exception {
		// The message shows before the lists reload, so both are awaited in turn.
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_Message) != null, 10000));
		assertTrue(AppHost.waitUntil(() -> !VideoUtil.isGetNimbusVideoListFlag && !VideoUtil.isGetMobileVideoListFlag, 10000));
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_Message));
	}

	/** The intent that the screen starts for a result in the app, once it does. */
	private static Intent started(Activity screen, ComponentName app) throws Exception {
		Intent[] found = new Intent[1];
		AppHost.waitUntil(() -> {
			// Drains every start-for-result request, keeping the last one for the app and dropping
			// the rest.
			for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null;)
				found[0] = app.equals(next.intent.getComponent()) ? next.intent : found[0];
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	@Test
	public void selectModeAddsToTheOtherSideSharesDeletesAndCopiesForAPaste() throws Exception {
		ComponentName messenger = VideoHost.offerApp("Messenger", Intent.ACTION_SEND, null, "video/*");
		// Registers 100000 total, 50000 free and 50000 available blocks for external storage.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		HomeScreen home = AppHost.toHome();
		VideoMain main = VideoHost.open(home);
		File beach = new File(videos, "Beach.mp4");
		// add to: a drive video down to the phone, a phone video up to the drive
		select(main, 1, R.id.imgbtn_AddTo);
		// The first add-to entry is taken; Beach lands in Gallery under the phone's internal path
		// at its full length.
		dialogList().performItemClick(null, 0, 0);
		assertEquals("1 of 1 files copied.", done());
		assertEquals(beach.length(), new File(FileManager.ANDROID_INTERNAL_PATH, "Gallery/Beach.mp4").length());
		tap(main, R.id.img_mobile);
		select(main, 0, R.id.imgbtn_AddTo);
		dialogList().performItemClick(null, 0, 0);
		assertEquals("1 of 1 files copied.", done());
		// Kite goes up to the drive's Media Drive Upload folder and then shows in the drive list.
		assertEquals(kite.length(), new File(videos.getParentFile(), "Media Drive Upload/" + kite.getName()).length());
		tap(main, R.id.img_nimbus);
		assertTrue(shown(main).contains(kite.getName()));

		// share: the drive video is fetched, then handed to the app picked
		select(main, shown(main).indexOf("Beach.mp4"), R.id.imgbtn_Share);
		dialogList().performItemClick(null, 0, 0);
		Intent share = started(main, messenger);
		File sent = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(Arrays.equals(Files.readAllBytes(beach.toPath()), Files.readAllBytes(sent.toPath())));
		// Returning RESULT_OK ends the share the screen waits on.
		shadowOf((Activity) main).receiveResult(share, Activity.RESULT_OK, null);

		select(main, shown(main).indexOf("Alps.avi"), R.id.imgbtn_Delete);
		// txtOK confirms the delete; the file must leave both the drive and the list.
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		assertEquals("1 of 1 files deleted.", done());
		assertFalse(new File(videos, "Alps.avi").exists() || shown(main).contains("Alps.avi"));

		// copy (the share menu's last entry), then back home and paste in the files screen
		select(main, shown(main).indexOf("Beach.mp4"), R.id.imgbtn_Share);
		AbsListView menu = dialogList();
		// The last entry of the share menu is taken by position, menu.getCount() - 1.
		menu.performItemClick(null, menu.getCount() - 1, 0);
		AppHost.idle(100);
		main.onBackPressed();
		Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pausing and resuming home makes it current again before the files tile is tapped.
		system.callActivityOnPause(home);
		system.callActivityOnResume(home);
		home.findViewById(R.id.lly_File).performClick();
		Activity files = AppHost.follow(home, com.valtalix.scotti.files.Files.class);
		// The paste waits until the files screen has loaded more than one drive entry.
		assertTrue(AppHost.waitUntil(() -> FilesUtil.mTotalNimbusFile.size() > 1, 10000));
		files.findViewById(R.id.imgbtn_Option).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_Paste).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		// The pasted copy lands in the drive's root at Beach's length.
		assertTrue(AppHost.waitUntil(() -> new File(videos.getParentFile(), "Beach.mp4").length() == beach.length(), 10000));
	}

	@Test
	public void phoneVideosGoByTheirPathAndTheOnlyAppOffersOpensDirectly() throws Exception {
		// Viewer is the only app for file video, so the long press opens it directly, with no
		// chooser, using the file URI.
		ComponentName viewer = VideoHost.offerApp("Viewer", Intent.ACTION_VIEW, "file", "video/*");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kite.getPath()), new MediaInfo(5000, 10));
		VideoMain main = VideoHost.open(AppHost.toHome());
		tap(main, R.id.img_mobile);
		longPress(main, 0);
		AppHost.idle(100);
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(viewer, open.getComponent());
		assertEquals(Uri.fromFile(kite), open.getData());
		// Played from the phone, the player's source is the file path.
		assertEquals(DataSource.toDataSource(kite.getPath()), shadowOf(player(play(main, 0))).getDataSource());
	}

	@Test
	public void aVideoThatCannotBeOpenedIsReportedAndItsScreenCloses() throws Exception {
		// addException makes setDataSource throw for Beach, so the view's error listener reports
		// media_cannot_play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BEACH), new IOException("no decoder"));
		VideoPlayScreen play = play(VideoHost.open(AppHost.toHome()), 1);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(play.getString(R.string.media_cannot_play), shadowOf(report).getMessage().toString());
		// The positive button must close the play screen.
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertTrue(play.isFinishing());
	}

	@Test
	public void selectAllChecksEveryVideoThenNoneAndWithNoneNoActionStarts() throws Exception {
		VideoMain main = VideoHost.open(AppHost.toHome());
		tap(main, R.id.imgbtnUpload);
		View selectAll = VideoUtil.popupWindowUploadTop.getContentView().findViewById(R.id.imgbtn_SelectAll);
		// The first press checks both videos, the second clears them; with none checked Delete
		// must show no confirm dialog.
		selectAll.performClick();
		assertEquals("2 videos selected", text(VideoUtil.popupWindowUploadTop.getContentView().findViewById(R.id.txt_uploadTitle)));
		selectAll.performClick();
		assertEquals("Select items", text(VideoUtil.popupWindowUploadTop.getContentView().findViewById(R.id.txt_uploadTitle)));
		VideoUtil.popupWindowUploadBottom.getContentView().findViewById(R.id.imgbtn_Delete).performClick();
		AppHost.idle(500);
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
			assertEquals(null, shown.findViewById(R.id.txtOK));
	}
}
