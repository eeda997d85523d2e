/*
 * Imports a vCard from the drive's storage/Contacts folder: the screen lists the folder's files,
 * downloads the one that is tapped, and starts ACTION_VIEW on it with type text/x-vcard for a
 * contacts app. setUp creates the folder, starts a StandInDrive that serves it, reports Wi-Fi,
 * clears the login statics and registers free space for external storage. toImport then walks to
 * the import screen and waits until the expected number of files is listed.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.drive.StandInDrive;

@RunWith(RobolectricTestRunner.class)
public class ContactImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File contacts;

	@Before
	public void setUp() throws Exception {
		File folder = tmp.newFolder("drive");
		contacts = new File(folder, "storage/Contacts");
		// Created here so that tests can write files into it before the drive is started.
		contacts.mkdirs();
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		ContactSteps.reset();
		// the host's StatFs reports no free space where nothing is registered
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	/**
	 * files is the row count to wait for, for up to 20 seconds; the test fails if it is never
	 * reached.
	 */
	private ImportContact toImport(final int files) throws Exception {
		Contact contact = ContactSteps.toContact();
		contact.findViewById(R.id.rlayoutImport).performClick();
		ImportContact screen = AppHost.follow(contact, ImportContact.class);
		final ListView list = screen.findViewById(R.id.list_contacts);
		assertTrue(AppHost.waitUntil(() -> list.getAdapter().getCount() == files, 20000));
		return screen;
	}

	@Test
	public void pickedVCardIsDownloadedAndHandedToTheContactsApp() throws Exception {
		byte[] card = ContactStandInProvider.vCard("Ada Lovelace").getBytes(StandardCharsets.UTF_8);
		Files.write(new File(contacts, "Contacts_2024-05-01_10-00-00.vcf").toPath(), card);
		// Of the three files, only the first is a visible .vcf, and toImport(1) below requires
		// that the text file and the dot-file are not listed.
		Files.write(new File(contacts, "notes.txt").toPath(), card);
		Files.write(new File(contacts, ".hidden.vcf").toPath(), card);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName app = new ComponentName("org.host.contacts", "org.host.contacts.ImportActivity");
		shadowOf(pm).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/x-vcard");
		// The filter accepts ACTION_VIEW with text/x-vcard, so the resolveActivity check further
		// down proves that the started intent matches it.
		shadowOf(pm).addIntentFilterForActivity(app, filter);

		ImportContact screen = toImport(1);
		((ListView) screen.findViewById(R.id.list_contacts)).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_OK).performClick();
		// The download runs in the background, so the test polls until an activity is started.
		assertTrue(AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals("text/x-vcard", view.getType());
		assertEquals(app, pm.resolveActivity(view, 0).activityInfo.getComponentName());
		// The intent points at a local copy whose bytes must equal the card on the drive.
		assertArrayEquals(card, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void filesBeyondTheFirstPageOfAHundredAreListedToo() throws Exception {
		// 101 files is one more than a hundred, so the last file can only be listed if more than
		// one page is read.
		for (int i = 0; i < 101; i++)
			Files.write(new File(contacts, "c" + i + ".vcf").toPath(), new byte[] { 1 });
		toImport(101);
	}
}
