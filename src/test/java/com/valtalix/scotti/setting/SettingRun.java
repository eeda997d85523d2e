package com.valtalix.scotti.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.SettingUtil;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen reached as a user reaches it, and what the tests read from it. */
final class SettingRun {

	private SettingRun() {
	}

	/** App statics the settings jobs rely on, as a fresh start leaves them. */
	static void resetApp() throws Exception {
		NimbusAPI.mNimbusAdminToken = "";
		NimbusAPI.mNimbusAdminLoginFlag = false;
		NimbusAPI.mNimbusLoginPW = "";
		NimbusAPI.isConnect = false;
		NimbusAPI.isReconnect = false;
		NimbusAPI.isFormat = false;
		NimbusAPI.mPhotoSessionFlag = false;
		NimbusAPI.isSharingFeedback = false;
		NimbusAPI.current_SSID = "";
		NimbusAPI.current_Status = "";
		SettingUtil.realPW = "";
		SettingUtil.nowDeviceName = "";
	}

	/** From the home screen's settings button to a filled settings screen. */
	static SettingMain open() throws Exception {
		HomeScreen home = AppHost.toHome();
		home.findViewById(R.id.imgbtn_Setting).performClick();
		final SettingMain s = AppHost.follow(home, SettingMain.class);
		if (!AppHost.waitUntil(() -> text(s, R.id.textProgressPercent).endsWith("%") && !progressShowing(), 20000))
			throw new AssertionError("the settings screen was not filled");
		return s;
	}

	/** The busy dialog (the one dialog that cannot be cancelled) is up. */
	static boolean progressShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !shadowOf(d).isCancelable())
				return true;
		}
		return false;
	}

	static String text(SettingMain s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the app's work to bring up a dialog holding the view, and returns it. */
	static Dialog dialogWith(final int id) throws Exception {
		if (!AppHost.waitUntil(() -> !progressShowing() && dialog().isShowing() && dialog().findViewById(id) != null, 20000))
			throw new AssertionError("no dialog with " + id);
		return dialog();
	}

	/** The text of the app's message dialog (DialogAlert) once it shows. */
	static String message() throws Exception {
		return ((TextView) dialogWith(R.id.txt_Message).findViewById(R.id.txt_Message)).getText().toString();
	}

	/** Opens the access-point list of the Internet dialog and taps the row of the SSID (or "other"). */
	static void pickAp(Dialog internet, String ssid) throws Exception {
		tap(internet, R.id.llayout_ApList_SSID);
		final ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listAllAp);
		if (!AppHost.waitUntil(() -> !progressShowing() && list.getAdapter().getCount() > 1, 20000))
			throw new AssertionError("no access points listed");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(ssid == null ? R.id.text_Other_NetWork : R.id.text_ApList_SSID);
			if (name != null && (ssid == null || ssid.equals(name.getText().toString()))) {
				if (ssid == null)
					name.performClick();
				else
					list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(ssid + " not listed");
	}

	/** Taps an item of the popup list shown last (security choices). */
	static void tapInPopup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	static void tap(SettingMain s, int id) {
		s.findViewById(id).performClick();
	}

	/** Runs the action and waits for the toast it shows; returns its text. */
	static String toastOf(Runnable action) throws Exception {
		AppHost.idle(2100);
		ShadowToast.reset();
		action.run();
		if (!AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 20000))
			throw new AssertionError("no toast");
		Toast t = ShadowToast.getLatestToast();
		return ((TextView) t.getView().findViewById(R.id.txt_ToastString)).getText().toString();
	}

	/** Logs in as admin through the login dialog. */
	static void login(SettingMain s, String password) throws Exception {
		tap(s, R.id.textAdminLonin);
		Dialog d = dialog();
		type(d, R.id.editAdminPassword, password);
		tap(d, R.id.txtOK);
		if (!AppHost.waitUntil(() -> NimbusAPI.mNimbusAdminLoginFlag && !progressShowing(), 20000))
			throw new AssertionError("admin login failed");
	}

	/** The text a storage ring shows. */
	static String ring(View ring) throws Exception {
		Field m = ring.getClass().getDeclaredField("message");
		Field m2 = ring.getClass().getDeclaredField("message2");
		m.setAccessible(true);
		m2.setAccessible(true);
		return m.get(ring) + " " + m2.get(ring);
	}

	static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}
}
