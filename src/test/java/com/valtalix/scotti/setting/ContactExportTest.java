/*
 * Exports ticked phone contacts as one vCard into the drive's storage/Contacts folder.
 * ContactStandInProvider serves three contacts, and ContactSteps resets the admin login statics
 * and then walks from home through settings and the admin login to the contact screen. toExport
 * builds the export screen and waits until all three contacts are listed. export then taps Export,
 * confirms, and waits for the file and for the "Copy completed" title. The tests cover ticked
 * rows, a screen brought back to the front, an empty selection and a filtered selection.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.drive.StandInDrive;

@RunWith(RobolectricTestRunner.class)
public class ContactExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File contacts;

	@Before
	public void setUp() throws Exception {
		// The drive serves this folder, so the contacts folder path is where an exported vCard
		// must appear.
		File folder = tmp.newFolder("drive");
		contacts = new File(folder, "storage/Contacts");
		drive = StandInDrive.start(folder, "127.0.0.1");
		AppHost.wifi("127.0.0.1");
		// The login flags are static and outlive a test, so they are cleared before the next login
		// is attempted.
		ContactSteps.reset();
		ContactStandInProvider.serve("Ada Lovelace", "Bob Baker", "Carl Clay");
	}

	@After
	public void tearDown() {
		drive.stop();
	}

	/** From "transfer contacts" to the export screen, kept as a controller, with the phone's contacts listed. */
	private ActivityController<ExportContact> toExport() throws Exception {
		Contact contact = ContactSteps.toContact();
		contact.findViewById(R.id.rlayoutExport).performClick();
		Intent intent = shadowOf(contact).getNextStartedActivity();
		assertEquals(ExportContact.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume; the controller is kept so that a test can drive
		// later lifecycle steps.
		ActivityController<ExportContact> controller = Robolectric.buildActivity(ExportContact.class, intent).setup();
		ListView list = controller.get().findViewById(R.id.list_contacts);
		// The list fills after the screen is shown, so the test polls until it has three rows,
		// giving up after 10 seconds.
		assertTrue(AppHost.waitUntil(() -> list.getAdapter().getCount() == 3, 10000));
		return controller;
	}

	/** Taps Export, confirms, and returns the vCard that lands in the drive's contacts folder. */
	private String export(ExportContact export) throws Exception {
		export.findViewById(R.id.txt_Export).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_OK).performClick();
		// The contacts folder does not exist until the export writes it, so list() may return null
		// before the count is read.
		assertTrue(AppHost.waitUntil(() -> contacts.list() != null && contacts.list().length == 1, 20000));
		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.txt_import_export_title);
		assertTrue(AppHost.waitUntil(() -> "Copy completed".equals(title.getText().toString()), 5000));
		File vCard = contacts.listFiles()[0];
		// The file name is Contacts_ followed by a date and a time, with dashes inside each and an
		// underscore between them, and a .vcf ending.
		assertTrue(vCard.getName().matches("Contacts_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.vcf"));
		return new String(Files.readAllBytes(vCard.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void tickedContactsAreSavedAsOneVCardInTheDrivesContactsFolder() throws Exception {
		ExportContact export = toExport().get();
		ListView list = export.findViewById(R.id.list_contacts);
		// Positions 0 and 2 are Ada Lovelace and Carl Clay, the first and third names given to
		// serve().
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		// Both cards end up in one file, in list order, with nothing between them.
		assertEquals(ContactStandInProvider.vCard("Ada Lovelace") + ContactStandInProvider.vCard("Carl Clay"), export(export));
	}

	@Test
	public void eachContactIsListedOnceAfterTheScreenComesBackToTheFront() throws Exception {
		ActivityController<ExportContact> controller = toExport();
		// Walks the screen out of and back to the front, which would add the three contacts a
		// second time if they were loaded again without clearing the list.
		controller.pause().stop().restart().start().resume();
		// Waits and then idles so that any reload started on resume has finished before the rows
		// are counted.
		Thread.sleep(1000);
		AppHost.idle(100);
		assertEquals(3, ((ListView) controller.get().findViewById(R.id.list_contacts)).getAdapter().getCount());
	}

	@Test
	public void onlyTheTickedContactsOfTheSearchResultAreExported() throws Exception {
		ExportContact export = toExport().get();
		AppHost.idle(2000);
		// Counts the shown dialogs first, so the test can prove that Export with nothing ticked
		// opens no confirmation.
		int dialogs = ShadowDialog.getShownDialogs().size();
		export.findViewById(R.id.txt_Export).performClick();
		assertEquals("No item is selected.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_ToastString)).getText().toString());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		EditText search = export.findViewById(R.id.edit_Search);
		search.setText("bo");
		// The search runs on the keyboard's search action, not on a button.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		export.findViewById(R.id.imgbtn_SelectAll).performClick();
		// "bo" matches Bob Baker and neither other name, so Select all ticks only that one row.
		assertEquals(1, ((ListView) export.findViewById(R.id.list_contacts)).getAdapter().getCount());
		assertEquals(ContactStandInProvider.vCard("Bob Baker"), export(export));
	}
}
