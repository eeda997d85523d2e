package com.valtalix.scotti.files;

import static com.valtalix.scotti.files.FilesHost.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.drive.StandInDrive;

/** The file browser from the home screen's files tile, on the stand-in drive and the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ManagedDialogs.class, Scanner.class })
public class FilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File disk, sdcard;

	@Before
	public void setUp() throws Exception {
		disk = tmp.newFolder("drive");
		put(disk, "storage/Docs/report.pdf", "PDF report");
		put(disk, "storage/Docs/notes.txt", "notes");
		put(disk, "storage/Photos/a.jpg", null);
		put(disk, "storage/Videos/clip.mp4", "MP4");
		drive = StandInDrive.start(disk, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		sdcard = phone(tmp.newFolder("mnt"));
		put(sdcard, "Download/b.txt", "phone text");
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	@Test
	public void browseDriveAndPhoneOpenBackSortAndSwitch() throws Exception {
		Files files = open(AppHost.toHome());
		showing(files, "Videos");
		assertEquals("Docs;Photos;Videos;", names(files));
		enter(files, "Docs", "report.pdf");
		assertEquals("Docs", ((TextView) files.findViewById(R.id.txt_Title)).getText().toString());
		press(files, R.id.llayout_LeftBack, "Photos");
		files.findViewById(R.id.imgbtn_Sort).performClick();
		popup(R.id.llayout_Descend);
		assertEquals("Videos;Photos;Docs;", names(files));
		press(files, R.id.btn_Switch_Local, "sdcard");
		enter(files, "sdcard", "Download");
		enter(files, "Download", "b.txt");
		press(files, R.id.llayout_LeftBack, "Download");
		press(files, R.id.btn_Switch_Drive, "Docs");
	}

	/** Share menu's last entry "Copy" puts the selection on the clipboard. */
	private static void copy(Files files, String name) throws Exception {
		files.findViewById(R.id.imgbtn_Upload).performClick();
		tap(files, name);
		popup(R.id.imgbtn_Share);
		choose(string(R.string.upload_share_menu_copy));
		settle(files);
	}

	/** Option menu, Paste, OK; returns the completion message once the folder shows the new row. */
	private static String paste(Files files, String row) throws Exception {
		files.findViewById(R.id.imgbtn_Option).performClick();
		popup(R.id.txt_Paste);
		dialog(R.id.txtOK);
		String message = message();
		showing(files, row);
		return message;
	}

	@Test
	public void copyPasteEachWayWithNameClash() throws Exception {
		put(disk, "storage/Videos/report.pdf", "older");
		put(sdcard, "Other/b.txt", "older");
		Files files = open(AppHost.toHome());
		enter(files, "Docs", "report.pdf");
		copy(files, "report.pdf");
		press(files, R.id.llayout_LeftBack, "Videos");
		enter(files, "Videos", "clip.mp4");
		assertEquals("1 of 1 files copied.", paste(files, "report (2).pdf"));
		assertEquals("PDF report", read(new File(disk, "storage/Videos/report (2).pdf")));
		assertEquals("older", read(new File(disk, "storage/Videos/report.pdf")));
		press(files, R.id.btn_Switch_Local, "sdcard");
		enter(files, "sdcard", "Other");
		enter(files, "Other", "b.txt");
		paste(files, "report.pdf");
		assertEquals("PDF report", read(new File(sdcard, "Other/report.pdf")));
		press(files, R.id.llayout_LeftBack, "Download");
		enter(files, "Download", "b.txt");
		copy(files, "b.txt");
		press(files, R.id.llayout_LeftBack, "Other");
		enter(files, "Other", "b.txt");
		paste(files, "b (2).txt");
		assertEquals("phone text", read(new File(sdcard, "Other/b (2).txt")));
		press(files, R.id.btn_Switch_Drive, "clip.mp4");
		paste(files, "b.txt");
		assertEquals("phone text", read(new File(disk, "storage/Videos/b.txt")));
	}
}
