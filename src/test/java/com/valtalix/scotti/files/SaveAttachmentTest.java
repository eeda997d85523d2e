/*
 * Tests SaveAttachment, the screen that other apps send files to with SEND or SEND_MULTIPLE.
 * share() builds it with such an intent and follows it to the splash screen it starts for a
 * result. Once the splash finishes, share() hands back a cancelled result and picks the menu entry
 * that stores files on the drive. The files must arrive in the drive's "storage/Media Drive
 * Upload", and the message counts how many were copied. As in FilesTest, each test gets a fresh
 * drive and phone, and tearDown stops the drive and restores the mount root.
 */
package com.valtalix.scotti.files;

import static com.valtalix.scotti.files.FilesHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.intent.SaveAttachment;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.host.HostShadows;

import java.io.File;
import java.nio.file.Files;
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

import standin.drive.StandInDrive;

/** Another app shares files to this one (SEND, SEND_MULTIPLE): they are stored on the drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.ManagedDialogs.class, HostShadows.Scanner.class })
public class SaveAttachmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File disk, sdcard;

	@Before
	public void setUp() throws Exception {
		disk = tmp.newFolder("drive");
		put(disk, "storage/Docs/report.pdf", "PDF report");
		drive = StandInDrive.start(disk, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		// No phone files are written here; each test puts the ones it shares.
		sdcard = phone(tmp.newFolder("mnt"));
	}

	@After
	public void tearDown() {
		drive.stop();
		leave();
	}

	/** Starts the share as another app does, lets the splash connect and hands its result back. */
	private SaveAttachment share(Intent intent) throws Exception {
		// The intent is made explicit, as a system chooser would deliver it to this screen.
		intent.setClass(RuntimeEnvironment.getApplication(), SaveAttachment.class);
		SaveAttachment save = Robolectric.buildActivity(SaveAttachment.class, intent).setup().get();
		// The splash is started for a result and carries isFromSaveAttachment.
		Intent toSplash = shadowOf(save).peekNextStartedActivityForResult().intent;
		assertTrue(toSplash.getBooleanExtra("isFromSaveAttachment", false));
		final SplashScreen splash = AppHost.follow(save, SplashScreen.class);
		// The splash finishing is the sign that it has done its work; this waits up to 30 s.
		assertTrue(AppHost.waitUntil(() -> splash.isFinishing(), 30000));
		// The result given back is RESULT_CANCELED with no data, and the destination menu is still
		// expected after it.
		shadowOf(save).receiveResult(toSplash, Activity.RESULT_CANCELED, null);
		choose(string(R.string.upload_addto_menu_scottireceived));
		return save;
	}

	@Test
	public void fileUriSharedWhileConnected() throws Exception {
		File text = put(sdcard, "Download/b.txt", "phone text");
		// Unlike the next test, the home screen is reached before the share starts.
		AppHost.toHome();
		SaveAttachment save = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
		assertEquals("1 of 1 files copied.", message());
		assertEquals("phone text", read(new File(disk, "storage/Media Drive Upload/b.txt")));
		// The share screen closes itself after the message.
		assertTrue(save.isFinishing());
	}

	@Test
	public void contentUrisSharedBeforeTheAppConnected() throws Exception {
		// The connect flag is cleared first; the assert below shows the share flow sets it again.
		NimbusAPI.mNimbusConnectFlag = false;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(picture("a.jpg", "picture a"));
		uris.add(picture("b.jpg", "picture b"));
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals("2 of 2 files copied.", message());
		assertTrue(NimbusAPI.mNimbusConnectFlag);
		// Both media-store pictures arrive on the drive; only their number is checked, not their
		// names.
		assertEquals(2, new File(disk, "storage/Media Drive Upload").list().length);
	}

	@Test
	public void uriWithNoDataColumnIsSkippedAndTheRestCopied() throws Exception {
		// Registers the provider under the authority used by the second URI below.
		Robolectric.setupContentProvider(NoDataColumn.class, "mail.attachments");
		File text = put(sdcard, "Download/b.txt", "phone text");
		AppHost.toHome();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(text));
		uris.add(Uri.parse("content://mail.attachments/1"));
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		// Two URIs go in but the count is "1 of 1": the URI whose query fails is left out of both
		// numbers.
		assertEquals("1 of 1 files copied.", message());
		assertEquals("phone text", read(new File(disk, "storage/Media Drive Upload/b.txt")));
	}

	/** A sharing app's provider that, like many, has no "_data" column and refuses to be asked for one. */
	public static class NoDataColumn extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query throws, naming the first column it was asked for.
			throw new IllegalArgumentException("Invalid column " + projection[0]);
		}
		@Override public String getType(Uri uri) { return "application/octet-stream"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A picture another app put in the phone's media store. */
	private Uri picture(String name, String content) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Display name and relative path are the only values given; the media store assigns the
		// file's path.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The DATA column reads back the path that was assigned, so the content can be written to
		// that file.
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			row.moveToFirst();
			File file = new File(row.getString(0));
			// The parent folders may not exist yet, so they are created before writing.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes("UTF-8"));
		}
		return uri;
	}
}
