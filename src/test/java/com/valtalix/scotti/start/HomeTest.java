package com.valtalix.scotti.start;

import static com.valtalix.scotti.start.Launch.dialog;
import static com.valtalix.scotti.start.Launch.rows;
import static com.valtalix.scotti.start.Launch.state;
import static com.valtalix.scotti.start.Launch.string;
import static com.valtalix.scotti.start.Launch.text;
import static com.valtalix.scotti.start.Launch.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.music.MusicMainActivity;
import com.valtalix.scotti.photo.PhotoListMain;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.setting.SettingMain;
import com.valtalix.scotti.video.VideoMain;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.drive.StandInDrive;

/** The home screen joined to the drive: its tiles, the drive's Internet connection and its prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Gives each test its own folder, so drive settings never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInDrive drive;
	private File folder;

	@Before
	public void setUp() throws Exception {
		AppHost.wifi("127.0.0.1");
	}

	@After
	public void tearDown() {
		// The spinner test stops the drive itself and clears this field, so the drive is not
		// stopped twice.
		if (drive != null)
			drive.stop();
	}

	private HomeScreen home(boolean feedbackPrompt, String... settings) throws Exception {
		// Written before the splash starts, so the app launches with the chosen value; commit()
		// writes it synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DEVICE_NAME", 0).edit()
				.putBoolean("PREF_SHOW_SHARE_FEEDBACK", feedbackPrompt).commit();
		folder = Launch.folder(tmp, settings);
		drive = StandInDrive.start(folder, "127.0.0.1");
		return Launch.home(AppHost.splash());
	}

	@Test
	public void eachTileAndTheSettingsButtonOpenTheirScreen() throws Exception {
		HomeScreen home = home(false);
		// The two arrays pair up by index: the i-th button must start the i-th screen.
		int[] buttons = {R.id.lly_Video, R.id.lly_Music, R.id.lly_Photo, R.id.lly_File, R.id.imgbtn_Setting};
		Class<?>[] screens = {VideoMain.class, MusicMainActivity.class, PhotoListMain.class, Files.class, SettingMain.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Each started intent is taken off the queue, so the next loop pass reads only its
			// own.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			// back from that screen
			new Instrumentation().callActivityOnPause(home);
			new Instrumentation().callActivityOnResume(home);
		}
	}

	@Test
	public void theInternetDialogShowsTheCurrentNetworkAndDisconnectsConnectsReconnectsAndJoinsAnother() throws Exception {
		HomeScreen home = home(false, "ap.connected", "CoffeeShop", "ap.known", "CoffeeShop");
		Dialog internet = internet(home);
		assertEquals("CoffeeShop", text(internet, R.id.text_ApList_SSID));
		assertEquals(string(R.string.setting_dialog_connecttointernet_disconnect), text(internet, R.id.txtConnect));
		internet.findViewById(R.id.txtConnect).performClick();
		// Waits up to 30 seconds for the drive to clear the connection; until() fails the test if
		// it never does.
		until(() -> state(folder, "ap.connected").isEmpty());

		internet = internet(home);
		ListView aps = apList(internet);
		// rows() counts only rows that have an SSID view, so the other-network row is left out.
		assertEquals(Arrays.asList("CoffeeShop", "HomeNetwork"), rows(aps, R.id.text_ApList_SSID));
		Launch.tapRow(aps, R.id.text_ApList_SSID, "HomeNetwork");
		assertEquals("WPA", text(internet, R.id.text_ApList_Security));
		((EditText) internet.findViewById(R.id.editPassword)).setText("homenet2024");
		internet.findViewById(R.id.txtConnect).performClick();
		until(() -> state(folder, "ap.connected").equals("HomeNetwork"));

		internet = internet(home);
		assertEquals("HomeNetwork", text(internet, R.id.text_ApList_SSID));
		Launch.tapRow(apList(internet), R.id.text_ApList_SSID, "CoffeeShop");
		// CoffeeShop was joined before, so the marker shows and the join below types no password.
		assertEquals(View.VISIBLE, internet.findViewById(R.id.textWasconnected).getVisibility());
		internet.findViewById(R.id.txtConnect).performClick();
		until(() -> state(folder, "ap.connected").equals("CoffeeShop"));

		internet = internet(home);
		// The other-network entry is found in the list itself and opens dialog 15.
		apList(internet).findViewById(R.id.text_Other_NetWork).performClick();
		Dialog other = dialog(home, 15);
		((EditText) other.findViewById(R.id.edit_otherwifi_name)).setText("HomeNetwork");
		other.findViewById(R.id.llayout_otherwifi_select_security).performClick();
		popup().getContentView().findViewById(R.id.textWpa_other).performClick();
		((EditText) other.findViewById(R.id.edit_otherwifi_password)).setText("homenet2024");
		other.findViewById(R.id.text_otherwifi_join).performClick();
		until(() -> state(folder, "ap.connected").equals("HomeNetwork"));
	}

	@Test
	public void aShortWpaPasswordIsRefusedAndTheSpinnerStaysUntilTheDriveListsAccessPoints() throws Exception {
		HomeScreen home = home(false);
		Dialog internet = internet(home);
		Launch.tapRow(apList(internet), R.id.text_ApList_SSID, "HomeNetwork");
		((EditText) internet.findViewById(R.id.editPassword)).setText("short");
		internet.findViewById(R.id.txtConnect).performClick();
		// The refusal is checked at once, without waiting for it.
		assertTrue(ShadowToast.showedCustomToast(string(R.string.setting_connecttointernetlogin_fail_wpa), R.id.txt_ToastString));
		assertEquals("", state(folder, "ap.connected"));

		drive.stop();
		drive = null;
		// With the drive stopped, the access-point list is requested again and cannot be filled.
		internet.findViewById(R.id.llayout_ApList_SSID).performClick();
		// A condition that is never true makes this let two seconds of app work pass, after which
		// dialog 0 must still be up.
		AppHost.waitUntil(() -> false, 2000);
		assertNotNull(shadowOf(home).getDialogById(0));
	}

	@Test
	public void aNewerFirmwareIsOfferedAndInstalledAfterTheAdminLogin() throws Exception {
		// Only firmware.new is set, and the test expects firmware.current to read 3.05 once the
		// upgrade is done.
		home(false, "firmware.new", "3.05");
		Dialog prompt = shown(R.id.text_fwinfo);
		assertEquals(string(R.string.setting_dialog_firmware_upgrade_have_newversion), text(prompt, R.id.text_fwinfo));
		prompt.findViewById(R.id.txt_OK).performClick();
		Dialog login = shown(R.id.editAdminPassword);
		((EditText) login.findViewById(R.id.editAdminPassword)).setText("admin");
		login.findViewById(R.id.txtOK).performClick();
		assertEquals(string(R.string.setting_dialog_firmware_upgrade_tip), text(shown(R.id.txt_firmwareupgrade_tip),
				R.id.txt_firmwareupgrade_tip));
		assertEquals("3.05", state(folder, "firmware.current"));
	}

	@Test
	public void aFirmwareTooOldWithNoUpdateOnTheDriveOnlySendsToTheSupportSite() throws Exception {
		// Current and new firmware are equal, so the prompt offers no install and its Cancel
		// button is hidden.
		home(false, "firmware.current", "3.02", "firmware.new", "3.02");
		Dialog prompt = shown(R.id.text_fwinfo);
		assertEquals(string(R.string.setting_dialog_firmware_upgrade_go_to_sandisk), text(prompt, R.id.text_fwinfo));
		assertEquals(View.GONE, prompt.findViewById(R.id.txt_Cancel).getVisibility());
		prompt.findViewById(R.id.txt_OK).performClick();
		// After a short idle the prompt must still be the latest dialog, so OK opened no login or
		// upgrade dialog.
		AppHost.idle(100);
		assertEquals(prompt, ShadowDialog.getLatestDialog());
		assertEquals("3.02", state(folder, "firmware.current"));
	}

	@Test
	public void theSharingFeedbackPromptIsAskedOnce() throws Exception {
		HomeScreen home = home(true);
		// The preference written by home(true) brings up dialog 9.
		Dialog prompt = dialog(home, 9);
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.txt_OK).performClick();
		assertTrue(NimbusAPI.isSharingFeedback);
		new Instrumentation().callActivityOnPause(home);

		HomeScreen again = Launch.home(AppHost.splash());
		// The second launch must not bring the prompt back.
		assertNull(shadowOf(again).getDialogById(9));
	}

	/** Taps the Internet button once the last Internet dialog is gone. */
	private Dialog internet(final HomeScreen home) throws Exception {
		// Waiting for dialog 11 to go keeps dialog(home, 11) below from returning the old dialog.
		until(() -> shadowOf(home).getDialogById(11) == null);
		home.findViewById(R.id.imgbtn_Internet).performClick();
		return dialog(home, 11);
	}

	/** Opens the popup of the access points the drive sees (and "other network" below them). */
	private ListView apList(Dialog internet) throws Exception {
		internet.findViewById(R.id.llayout_ApList_SSID).performClick();
		final ListView aps = (ListView) popup().getContentView().findViewById(R.id.listAllAp);
		// Waits for the popup to list the drive's two access points before any row is tapped.
		until(() -> rows(aps, R.id.text_ApList_SSID).size() == 2);
		return aps;
	}

	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The last dialog shown, once it is the one holding the view. */
	private Dialog shown(final int view) throws Exception {
		// Checks that the latest dialog holds the view and is showing, because prompts follow each
		// other and an earlier one may still be the latest.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(view) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}
}
