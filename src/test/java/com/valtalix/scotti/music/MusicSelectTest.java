/*
 * Runs the music select mode end to end on MusicRun's drive and phone songs: rows are checked on a
 * tab, and the mode's bar adds them to the other side, shares them or deletes them. Each step is
 * then checked against the real files on the drive folder and on the phone. select and bar are the
 * two steps every selection takes. select taps the upload button to enter the mode and checks one
 * row. bar taps a button of the mode's bottom popup and returns the list of the dialog that button
 * opens.
 */
package com.valtalix.scotti.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.util.MusicUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectTest extends MusicRun {

	/** Taps a button of the select-mode bar, and returns the list of the dialog it opens. */
	static ListView bar(int button) throws Exception {
		// The dialog shown before the tap is kept, so the wait below ends only on a new dialog and
		// not on one an earlier step left showing.
		Dialog before = ShadowDialog.getLatestDialog();
		MusicUtil.popupWindowUploadBottom.getContentView().findViewById(button).performClick();
		AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.list) != null, 10000);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	/** Enters select mode on a tab and checks row i. */
	static void select(MusicMainActivity main, Activity tab, int i) {
		// The idle lets the select-mode bar come up before the row is tapped, so the tap checks
		// the row.
		main.findViewById(R.id.imgbtnUpload).performClick();
		AppHost.idle(300);
		tap(list(tab), i);
	}

	@Test
	public void selectedSongsAreDownloadedUploadedSharedAndDeleted() throws Exception {
		ComponentName share = new ComponentName("org.example.share", "org.example.share.ShareTarget");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("audio/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
		// the phone's storage has room (the host's file system reports none by default)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());

		// Tab 2 lists the albums First and Second, so row 1 picks Second, which holds only c.mp3.
		Activity albums = tab(main, 2);
		select(main, albums, 1);
		ListView targets = bar(R.id.imgbtn_AddTo);
		// From the drive side the phone is the only target offered.
		assertEquals(Arrays.asList("Phone"), MusicHost.rows(targets));
		tap(targets, 0);
		File downloaded = new File(FileManager.ANDROID_INTERNAL_PATH + "/Gallery/c.mp3");
		// The download is finished once the copy under Gallery is as long as the drive's c.mp3.
		assertTrue(AppHost.waitUntil(() -> downloaded.length() == new File(folder, "storage/Music/c.mp3").length(), 10000));
		AppHost.idle(1000);

		main.findViewById(R.id.btn_Switch_Local).performClick();
		// On the phone side tab 3 lists only Delta, the phone's song, so row 0 is Delta here and
		// again below.
		Activity songs = tab(main, 3);
		select(main, songs, 0);
		targets = bar(R.id.imgbtn_AddTo);
		assertEquals(Arrays.asList("Drive"), MusicHost.rows(targets));
		tap(targets, 0);
		// Uploads land in the drive's Media Drive Upload folder under the phone file's name.
		File uploaded = new File(folder, "storage/Media Drive Upload/" + new File(phonePath).getName());
		assertTrue(AppHost.waitUntil(() -> uploaded.length() == new File(phonePath).length(), 10000));
		AppHost.idle(1000);

		select(main, songs, 0);
		ListView apps = bar(R.id.imgbtn_Share);
		assertEquals(share.getClassName(), MusicHost.rows(apps).get(0));
		tap(apps, 0);
		AppHost.waitUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null, 5000);
		Intent sent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(share, sent.getComponent());
		assertEquals(phonePath, ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The share's result is delivered back to the music home as the system would.
		shadowOf((Activity) main).receiveResult(sent, Activity.RESULT_OK, null);

		main.findViewById(R.id.btn_Switch_Drive).performClick();
		View driveSide = songs.findViewById(R.id.nimbus_rlayout);
		// The switch reloads the same songs tab on the drive side; the wait is for its drive
		// layout to become visible.
		AppHost.waitUntil(() -> driveSide.getVisibility() == View.VISIBLE, 5000);
		// Row 0 of the drive's songs is Alpha, that is a.mp3.
		select(main, songs, 0);
		MusicUtil.popupWindowUploadBottom.getContentView().findViewById(R.id.imgbtn_Delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		File deleted = new File(folder, "storage/Music/First/a.mp3");
		assertTrue(AppHost.waitUntil(() -> !deleted.exists(), 10000));
		Activity drive = songs;
		// The drive now holds Beta and Gamma plus Delta, which the upload above put there, so the
		// list reads Beta, Delta, Gamma.
		assertTrue(AppHost.waitUntil(() -> titles(list(drive)).equals(Arrays.asList("Beta", "Delta", "Gamma")), 10000));
	}

	@Test
	public void aCancelledDeleteLeavesTheArtistsAlbumsOutOfALaterSelection() throws Exception {
		MusicMainActivity main = MusicHost.toMusic(AppHost.toHome());
		Activity artists = tab(main, 1);
		ExpandableListView list = (ExpandableListView) list(artists);
		// A long press on row 0 (Ann) loads her albums as the children of group 0; the wait keeps
		// the menu from being used before they are there.
		press(list, 0);
		AppHost.waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0, 10000);
		// The option tvLongPressOption5 opens a confirmation dialog, which is cancelled.
		menu(MusicUtil.pwOptionMenuLongPress, R.id.tvLongPressOption5);
		ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();
		AppHost.idle(300);

		main.findViewById(R.id.imgbtnUpload).performClick();
		AppHost.idle(300);
		// Flat position 1 is Bob; the tap opens his group, so the list grows to three rows: Ann,
		// Bob and his album Second.
		tap(list, 1);
		AppHost.waitUntil(() -> list.getAdapter().getCount() == 3, 10000);
		// Row 2, the album Second, is checked and deleted, which removes c.mp3.
		tap(list, 2);
		MusicUtil.popupWindowUploadBottom.getContentView().findViewById(R.id.imgbtn_Delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txtOK).performClick();
		assertTrue(AppHost.waitUntil(() -> !new File(folder, "storage/Music/c.mp3").exists(), 10000));
		AppHost.idle(1000);
		// a.mp3, in Ann's album First, is still on the drive: the albums loaded for the cancelled
		// action did not join the later selection.
		assertTrue(new File(folder, "storage/Music/First/a.mp3").exists());
	}
}
