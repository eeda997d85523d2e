/*
 * Searches files by name from the file browser's search box, using a StandInDrive on the loopback
 * interface that serves a temporary folder holding two report files, a picture and a summary, plus
 * a phone storage folder and a PDF viewer offered for ACTION_VIEW. Each test types a key, follows
 * the started SearchResult screen and then acts on its rows: opening with the viewer, copying to
 * the phone, deleting on the drive, or opening a folder as a SearchView. setUp must start the
 * drive and report Wi-Fi before any screen opens, and tearDown stops the drive and calls leave().
 */
package com.valtalix.scotti.search;

import static com.valtalix.scotti.files.FilesHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.files.FilesUtil;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.host.HostShadows;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.drive.StandInDrive;

/** Search by name from the file browser's search box, its results and a result's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.ManagedDialogs.class, HostShadows.Scanner.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	// A fresh folder per test, so files created or deleted by one test never reach another.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File disk, sdcard;
	private ComponentName viewer;

	@Before
	public void setUp() throws Exception {
		disk = tmp.newFolder("drive");
		// Three of the four paths contain "report" in some case, so a search for "report" is
		// expected to match those three and not summary.pdf.
		put(disk, "storage/Docs/report.pdf", "PDF report");
		put(disk, "storage/Docs/report-old.txt", "old report");
		put(disk, "storage/Reports/x.jpg", null);
		put(disk, "storage/Reports/summary.pdf", "PDF summary");
		// The drive serves disk, so every check on disk below sees what the app changed through
		// the drive.
		drive = StandInDrive.start(disk, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		sdcard = phone(tmp.newFolder("mnt"));
		// Registers the component that the PDF results must resolve to when tapped; the tests
		// compare the started intent against it.
		viewer = offer("Viewer", filter(Intent.ACTION_VIEW, "application/pdf"));
	}

	@After
	public void tearDown() {
		drive.stop();
		leave();
	}

	/** Types the key in the browser's search box and taps search. */
	private static SearchResult search(Files files, String key) throws Exception {
		((EditText) files.findViewById(R.id.edit_Search)).setText(key);
		// Tapping the button starts the result screen, which follow() returns as the running
		// activity.
		files.findViewById(R.id.imgbtn_Search).performClick();
		return AppHost.follow(files, SearchResult.class);
	}

	@Test
	public void driveResultsTapLongPressSelectionAndFolderView() throws Exception {
		SearchResult result = search(open(AppHost.toHome()), "report");
		showing(result, "report.pdf");
		// The folder Reports matches although its name is capitalised, and it is listed before the
		// two files.
		assertEquals("Reports;report-old.txt;report.pdf;", names(result));
		tap(result, "report.pdf");
		Intent open = started(result);
		assertEquals(viewer, open.getComponent());
		assertEquals("application/pdf", open.getType());
		longPress(result, "report-old.txt");
		popup(R.id.txt_Transfer);
		choose(string(R.string.upload_addto_menu_mobilereceived));
		message();
		// A copy to the phone lands under Gallery in the folder that setUp returned as sdcard,
		// with the drive file's text.
		assertEquals("old report", read(new File(sdcard, "Gallery/report-old.txt")));
		result.findViewById(R.id.imgbtnUpload).performClick();
		tap(result, "report-old.txt");
		popup(R.id.imgbtnDelete);
		dialog(R.id.txtOK);
		// After the delete is confirmed, the deleted file must also be gone from the drive's
		// folder, as the next line checks.
		finished(result, "Reports");
		assertFalse(new File(disk, "storage/Docs/report-old.txt").exists());
		tap(result, "Reports");
		// Tapping a folder result opens a SearchView on that folder, not another search.
		final SearchView folder = next(result, SearchView.class);
		final FileItem picture = showing(folder, "x.jpg");
		// The picture's preview is checked by its MD5 and may be produced in the background, so
		// the test polls for up to 20 seconds.
		assertTrue(AppHost.waitUntil(() -> FileManager.hasExternalStoragePrivatePicture(folder, picture.getMD5()), 20000));
		tap(folder, "summary.pdf");
		assertEquals("application/pdf", started(folder).getType());
		longPress(folder, "summary.pdf");
		popup(R.id.txt_Transfer);
		choose(string(R.string.upload_addto_menu_mobilereceived));
		// A single file copied from the folder view reports one of one.
		assertEquals("1 of 1 files copied.", message());
		assertEquals("PDF summary", read(new File(sdcard, "Gallery/summary.pdf")));
	}

	@Test
	public void phoneResultOpensWithOfferedApp() throws Exception {
		File notes = put(sdcard, "Download/notes.pdf", "PDF notes");
		Files files = open(AppHost.toHome());
		press(files, R.id.btn_Switch_Local, "sdcard");
		((EditText) files.findViewById(R.id.edit_Search)).setText("NOTES");
		files.findViewById(R.id.imgbtn_Search).performClick();
		// The phone's mount root in the host is the test's folder, not the machine's /mnt.
		ActivityController<SearchResult> controller = Robolectric.buildActivity(SearchResult.class,
				shadowOf(files).getNextStartedActivity()).create();
		// create() alone has run at this point, so the field is overwritten before start() and
		// resume() use it.
		ReflectionHelpers.setField(controller.get(), "mMobileHomePath", FilesUtil.mobileHomePath);
		SearchResult result = controller.start().resume().visible().get();
		tap(result, "notes.pdf");
		Intent open = started(result);
		// The viewer gets the file's own path on the phone, not a copy.
		assertEquals(notes.getPath(), open.getData().getPath());
		assertEquals("application/pdf", open.getType());
	}
}
