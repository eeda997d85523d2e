/*
 * Lists the devices connected to the drive. The drive's settings name a Tablet, and the list shows
 * the phone's own entry as admin and the Tablet as guest. After the list is closed and the
 * settings screen resumes and refreshes, which logs the phone in again, the list must still hold
 * two rows.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

public class SettingConnectedDevicesTest extends SettingCase {

	@Override
	protected String[] driveSettings() {
		return new String[] {"devices", "Tablet:0"};
	}

	/** A row as shown: name, and which of admin / guest is marked. */
	private static String row(ListView list, int i) {
		// Builds the row view straight from the adapter, so no layout pass is needed.
		View row = list.getAdapter().getView(i, null, list);
		// Reads the resource that the admin image was created from, which tells the two radio
		// states apart.
		int admin = shadowOf(((ImageView) row.findViewById(R.id.imageadmin)).getDrawable()).getCreatedFromResId();
		return ((TextView) row.findViewById(R.id.txtUserName)).getText() + (admin == R.drawable.sandisk_radio_button_on ? " admin" : " guest");
	}

	@Test
	public void listsTheDevicesTheDriveReports() throws Exception {
		final SettingMain s = SettingRun.open();
		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textConnectedDevice);
		ConnectedDevices devices = AppHost.follow(s, ConnectedDevices.class);
		ListView list = (ListView) devices.findViewById(R.id.listConnectedDevices);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("0123456789abcdef admin", row(list, 0));
		assertEquals("Tablet guest", row(list, 1));
		// back on settings, its refresh logs the phone in again: still one row for it
		devices.finish();
		// Resuming settings starts its refresh and the login that comes with it.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(s);
		AppHost.idle(100);
		// The progress dialog closes when the refresh ends; the list is only opened after that.
		if (!AppHost.waitUntil(() -> !SettingRun.progressShowing(), 20000))
			throw new AssertionError("the settings screen was not refreshed");
		SettingRun.tap(s, R.id.textConnectedDevice);
		list = (ListView) AppHost.follow(s, ConnectedDevices.class).findViewById(R.id.listConnectedDevices);
		// Two rows again, so the second login did not add the phone a second time.
		assertEquals(2, list.getAdapter().getCount());
	}
}
