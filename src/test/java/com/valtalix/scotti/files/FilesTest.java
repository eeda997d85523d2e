package com.valtalix.scotti.files;

import static com.valtalix.scotti.files.FilesHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.host.HostShadows;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.drive.StandInDrive;

/** The file browser from the home screen's files tile, on the stand-in drive and the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.ManagedDialogs.class, HostShadows.Scanner.class })
public class FilesTest {
	// Every test gets fresh folders, so the copies and deletes made by one test never show up in
	// another.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	// disk's "storage" folder is what the drive lists at its top level (Docs, Photos, Videos);
	// sdcard is the phone's external storage.
	private File disk, sdcard;

	@Before
	public void setUp() throws Exception {
		disk = tmp.newFolder("drive");
		put(disk, "storage/Docs/report.pdf", "PDF report");
		put(disk, "storage/Docs/notes.txt", "notes");
		// A null text is fine here, because put writes an 8x8 image for a .jpg path and never
		// reads the text.
		put(disk, "storage/Photos/a.jpg", null);
		put(disk, "storage/Videos/clip.mp4", "MP4");
		drive = StandInDrive.start(disk, "127.0.0.1");
		// The app is given the same address that the drive was just started on.
		AppHost.wifi("127.0.0.1");
		// phone() makes "mnt" the mount root and returns its "sdcard", so the phone's files can
		// only be written after this call.
		sdcard = phone(tmp.newFolder("mnt"));
		put(sdcard, "Download/b.txt", "phone text");
		put(sdcard, "Download/c.txt", "phone text 2");
	}

	@After
	public void tearDown() {
		drive.stop();
		// phone() changed the static FilesUtil.mobileHomePath, and leave() puts it back to "/mnt".
		leave();
	}

	@Test
	public void browseDriveAndPhoneOpenBackSortAndSwitch() throws Exception {
		Files files = open(AppHost.toHome());
		// Waiting for the last row makes sure the whole listing has arrived before the names are
		// compared.
		showing(files, "Videos");
		// The default order is ascending by name; the descending sort below reverses it.
		assertEquals("Docs;Photos;Videos;", names(files));
		enter(files, "Docs", "report.pdf");
		assertEquals("Docs", ((TextView) files.findViewById(R.id.txt_Title)).getText().toString());
		// "Photos" appears only at the top level, so seeing it proves that going back left Docs.
		press(files, R.id.llayout_LeftBack, "Photos");
		files.findViewById(R.id.imgbtn_Sort).performClick();
		popup(R.id.llayout_Descend);
		assertEquals("Videos;Photos;Docs;", names(files));
		// On the phone side the top level is the mount root, whose only entry here is "sdcard".
		press(files, R.id.btn_Switch_Local, "sdcard");
		enter(files, "sdcard", "Download");
		enter(files, "Download", "b.txt");
		press(files, R.id.llayout_LeftBack, "Download");
		press(files, R.id.btn_Switch_Drive, "Docs");
	}

	/** Share menu's last entry "Copy" puts the selection on the clipboard. */
	private static void copy(Files files, String... names) throws Exception {
		// This button starts selection mode, where tapping a row selects it instead of opening it.
		files.findViewById(R.id.imgbtn_Upload).performClick();
		for (String name : names)
			tap(files, name);
		popup(R.id.imgbtn_Share);
		choose(string(R.string.upload_share_menu_copy));
		// Waits until no progress dialog of the screen is showing, so the clipboard is filled
		// before the next step.
		settle(files);
	}

	/** Option menu, Paste, OK; returns the completion message once the folder shows the new row. */
	private static String paste(Files files, String row) throws Exception {
		files.findViewById(R.id.imgbtn_Option).performClick();
		popup(R.id.txt_Paste);
		// Confirms the paste; finished then returns the message once the new row is listed.
		dialog(R.id.txtOK);
		return finished(files, row);
	}

	@Test
	public void copyPasteEachWayWithNameClash() throws Exception {
		put(disk, "storage/Videos/report.pdf", "older");
		put(sdcard, "Other/b.txt", "older");
		put(disk, "storage/Videos/b.txt", "older");
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "report.pdf");
		copy(files, "report.pdf");
		press(files, R.id.llayout_LeftBack, "Videos");
		enter(files, "Videos", "clip.mp4");
		// Videos already holds a report.pdf, so the copy is named "report (2).pdf" and the older
		// file keeps its text.
		assertEquals("1 of 1 files copied.", paste(files, "report (2).pdf"));
		assertEquals("PDF report", read(new File(disk, "storage/Videos/report (2).pdf")));
		assertEquals("older", read(new File(disk, "storage/Videos/report.pdf")));
		press(files, R.id.btn_Switch_Local, "sdcard");
		enter(files, "sdcard", "Other");
		enter(files, "Other", "b.txt");
		// The same clipboard is pasted a second time, now into the phone's Other folder; there is
		// no clash there, so the name is kept.
		paste(files, "report.pdf");
		assertEquals("PDF report", read(new File(sdcard, "Other/report.pdf")));
		press(files, R.id.llayout_LeftBack, "Download");
		enter(files, "Download", "b.txt");
		copy(files, "b.txt");
		press(files, R.id.llayout_LeftBack, "Other");
		enter(files, "Other", "b.txt");
		// Other already holds b.txt, so the phone-to-phone copy becomes "b (2).txt".
		paste(files, "b (2).txt");
		assertEquals("phone text", read(new File(sdcard, "Other/b (2).txt")));
		// The drive side comes back in Videos, the folder it was in before the switch, which is
		// why clip.mp4 is the row waited for.
		press(files, R.id.btn_Switch_Drive, "clip.mp4");
		paste(files, "b (2).txt");
		assertEquals("phone text", read(new File(disk, "storage/Videos/b (2).txt")));
		assertEquals("older", read(new File(disk, "storage/Videos/b.txt")));
	}

	@Test
	public void transferBothWaysThenDeleteFileAndFolder() throws Exception {
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "report.pdf");
		// A long press opens the row's own popup; Transfer then AddTo leads to the menu of
		// destinations.
		longPress(files, "report.pdf");
		popup(R.id.txt_Transfer);
		popup(R.id.imgbtn_AddTo);
		choose(string(R.string.upload_addto_menu_mobilereceived));
		// The "mobile received" entry puts the drive file into the phone's "Gallery" folder.
		assertEquals("1 of 1 files copied.", finished(files, "report.pdf"));
		assertEquals("PDF report", read(new File(sdcard, "Gallery/report.pdf")));
		press(files, R.id.btn_Switch_Local, "sdcard");
		enter(files, "sdcard", "Download");
		enter(files, "Download", "b.txt");
		files.findViewById(R.id.imgbtn_Upload).performClick();
		tap(files, "b.txt");
		popup(R.id.imgbtn_AddTo);
		choose(string(R.string.upload_addto_menu_scottireceived));
		finished(files, "b.txt");
		assertEquals("phone text", read(new File(disk, "storage/Media Drive Upload/b.txt")));
		longPress(files, "b.txt");
		popup(R.id.txt_Delete);
		dialog(R.id.txtOK);
		// b.txt is gone after the delete, so c.txt is the row waited for.
		assertEquals("1 of 1 files deleted.", finished(files, "c.txt"));
		assertFalse(new File(sdcard, "Download/b.txt").exists());
		press(files, R.id.btn_Switch_Drive, "notes.txt");
		press(files, R.id.llayout_LeftBack, "Photos");
		files.findViewById(R.id.imgbtn_Upload).performClick();
		// A folder is selected here; deleting it removes the folder together with its contents.
		tap(files, "Photos");
		popup(R.id.imgbtn_Delete);
		dialog(R.id.txtOK);
		finished(files, "Docs");
		assertFalse(new File(disk, "storage/Photos").exists());
	}

	@Test
	public void openDocumentAndStreamVideoWithOfferedApps() throws Exception {
		offer("Reader", filter(Intent.ACTION_VIEW, "application/pdf"));
		// Two apps handle PDF, so tapping the file shows a menu to pick one from.
		ComponentName viewer = offer("Viewer", filter(Intent.ACTION_VIEW, "application/pdf"));
		// "http:" adds a data scheme, so this filter matches only http video URIs.
		ComponentName player = offer("Player", filter(Intent.ACTION_VIEW, "http:video/*"));
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "report.pdf");
		tap(files, "report.pdf");
		choose("Viewer");
		Intent open = started(files);
		assertEquals(viewer, open.getComponent());
		assertEquals("application/pdf", open.getType());
		assertEquals("PDF report", read(new File(open.getData().getPath())));
		// The file is first downloaded to the phone's "Media Drive/.Cache" and opened from there.
		assertEquals(new File(sdcard, "Media Drive/.Cache/report.pdf").getPath(), open.getData().getPath());
		press(files, R.id.llayout_LeftBack, "Videos");
		enter(files, "Videos", "clip.mp4");
		longPress(files, "clip.mp4");
		// Here no menu entry is chosen; the long press leads straight to an intent that plays the
		// video from the drive's http address, not from a downloaded copy.
		Intent stream = started(files);
		assertEquals(player, stream.getComponent());
		assertEquals("http://127.0.0.1/storage/Videos/clip.mp4", stream.getDataString());
		assertEquals("video/mp4", stream.getType());
	}

	@Test
	public void shareDriveFileDownloadsItFirst() throws Exception {
		ComponentName mail = offer("Mail", filter(Intent.ACTION_SEND, "*/*"));
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "report.pdf");
		files.findViewById(R.id.imgbtn_Upload).performClick();
		tap(files, "report.pdf");
		popup(R.id.imgbtn_Share);
		choose("Mail");
		Intent share = started(files);
		assertEquals(mail, share.getComponent());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// Files shared from the drive are downloaded into ".Cache/.share" first, and the app
		// receives that local file.
		assertEquals(new File(sdcard, "Media Drive/.Cache/.share/report.pdf").getPath(), stream.getPath());
		assertEquals("PDF report", read(new File(stream.getPath())));
	}

	/** Whether the option menu offers Paste here (white) or not (grey); the menu is closed again. */
	private static boolean pasteOffered(Files files) {
		files.findViewById(R.id.imgbtn_Option).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Paste counts as offered only when its text is white; any other colour means it is
		// refused.
		boolean offered = ((TextView) menu.findViewById(R.id.txt_Paste)).getCurrentTextColor() == Color.WHITE;
		// A second click closes the popup again, so the next step starts with no menu open.
		files.findViewById(R.id.imgbtn_Option).performClick();
		return offered;
	}

	@Test
	public void pasteRefusedInItsOwnFolderAndBelowAndFoldersCopyWhole() throws Exception {
		put(disk, "storage/Docs/Sub/deep.txt", "deep");
		put(disk, "storage/Docs2/other.txt", "other");
		Files files = open(AppHost.toHome());
		// The Docs folder is copied from the top level, and the copy is refused back in that same
		// folder.
		copy(files, "Docs");
		assertFalse(pasteOffered(files));
		enter(files, "Docs", "Sub");
		enter(files, "Sub", "deep.txt");
		// Docs/Sub lies below the copied folder, so pasting there is refused too.
		assertFalse(pasteOffered(files));
		press(files, R.id.llayout_LeftBack, "notes.txt");
		press(files, R.id.llayout_LeftBack, "Videos");
		// Docs2 is a sibling whose name starts with "Docs", so the refusal is not a plain match on
		// the start of the path.
		enter(files, "Docs2", "other.txt");
		assertTrue(pasteOffered(files));
		press(files, R.id.llayout_LeftBack, "Videos");
		enter(files, "Videos", "clip.mp4");
		assertTrue(pasteOffered(files));
		// A folder is copied as a whole, down to Sub/deep.txt.
		paste(files, "Docs");
		assertEquals("deep", read(new File(disk, "storage/Videos/Docs/Sub/deep.txt")));
		press(files, R.id.btn_Switch_Local, "sdcard");
		// Only sdcard is entered here, and Download is just the row waited for, so the paste lands
		// in sdcard itself.
		enter(files, "sdcard", "Download");
		paste(files, "Docs");
		assertEquals("deep", read(new File(sdcard, "Docs/Sub/deep.txt")));
		assertEquals("PDF report", read(new File(sdcard, "Docs/report.pdf")));
	}

	/** The worker of a drive-to-drive paste starts only once its progress dialog is laid out. */
	@Test
	public void driveToDrivePasteAfterItsDialogIsLaidOutCountsItems() throws Exception {
		put(disk, "storage/Docs/Sub/one.txt", "one");
		put(disk, "storage/Docs/Sub/two.txt", "two");
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "Sub");
		// The copy is made from inside Docs: the folder Sub, holding two files, plus notes.txt.
		copy(files, "Sub", "notes.txt");
		press(files, R.id.llayout_LeftBack, "Videos");
		enter(files, "Videos", "clip.mp4");
		files.findViewById(R.id.imgbtn_Option).performClick();
		popup(R.id.txt_Paste);
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// The task's runnables are collected here instead of run, so no worker starts before the
		// dialog exists.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		dialog(R.id.txtOK);
		// This gives the main looper time to show and lay out the progress dialog.
		AppHost.idle(500);
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable worker : held)
			new Thread(worker).start();
		// The count is 2 of 2: the two selected entries, not the three files inside them.
		assertEquals("2 of 2 files copied.", finished(files, "Sub"));
		assertEquals("two", read(new File(disk, "storage/Videos/Sub/two.txt")));
		assertEquals("notes", read(new File(disk, "storage/Videos/notes.txt")));
	}

	@Test
	public void driveWithOneFolderInStorageShowsIt() throws Exception {
		// Only files one level down are removed, which is enough because setUp's folders hold only
		// plain files. A folder still holding files would not be deleted.
		for (File folder : new File(disk, "storage").listFiles()) {
			for (File file : folder.listFiles())
				file.delete();
			folder.delete();
		}
		put(disk, "storage/Only/one.txt", "one");
		Files files = open(AppHost.toHome());
		assertEquals("Only;", names(files));
		enter(files, "Only", "one.txt");
	}

	@Test
	public void documentNoAppOpensGetsTheUnsupportedDialog() throws Exception {
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "notes.txt");
		tap(files, "notes.txt");
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(string(R.string.video_cannot_play_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Besides the dialog, no activity may be started.
		assertNull(shadowOf(files).getNextStartedActivity());
	}

	@Test
	public void severalPhoneFilesShareAtOnce() throws Exception {
		ComponentName mail = offer("Mail", filter(Intent.ACTION_SEND_MULTIPLE, "*/*"));
		Files files = open(AppHost.toHome());
		press(files, R.id.btn_Switch_Local, "sdcard");
		enter(files, "sdcard", "Download");
		enter(files, "Download", "b.txt");
		files.findViewById(R.id.imgbtn_Upload).performClick();
		tap(files, "b.txt");
		tap(files, "c.txt");
		popup(R.id.imgbtn_Share);
		choose("Mail");
		Intent share = started(files);
		assertEquals(mail, share.getComponent());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		// Phone files are shared as file URIs of their own paths, with no cached copy.
		assertTrue(streams.contains(Uri.fromFile(new File(sdcard, "Download/c.txt"))));
	}
}
