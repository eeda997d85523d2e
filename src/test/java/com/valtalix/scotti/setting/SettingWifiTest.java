/*
 * Changes the drive's name and then its own network through the settings screen, and checks the
 * drive's stored settings after each step. changeNetwork() logs in, types the SSID and picks a
 * security from the popup. It fills both password fields when a password is given and then accepts
 * the reconnect message.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.valtalix.scotti.R;

import org.junit.Test;

public class SettingWifiTest extends SettingCase {

	@Test
	public void deviceNameThenDriveNetworkWithEachSecurity() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.tap(s, R.id.llayoutDeviceName);
		final Dialog name = SettingRun.dialog();
		SettingRun.type(name, R.id.editDeviceName, "Kitchen phone");
		assertEquals("The drive name was changed.", SettingRun.toastOf(() -> SettingRun.tap(name, R.id.txtOK)));
		assertEquals("Kitchen phone", SettingRun.text(s, R.id.textDeviceName));
		assertEquals("Kitchen phone", state("user.name"));

		// WEP with a 5-character key, then WPA with a 9-character one, then no security with no
		// password.
		changeNetwork(s, "Den", R.id.textWep, "abcde");
		assertEquals("Den", state("ssid"));
		assertEquals("wep", state("security"));
		assertEquals("abcde", state("wifi.password"));
		changeNetwork(s, "Den", R.id.textWpa, "longpass1");
		assertEquals("wpa", state("security"));
		assertEquals("longpass1", state("wifi.password"));
		changeNetwork(s, "Open Den", R.id.textNone, null);
		assertEquals("Open Den", state("ssid"));
		assertEquals("none", state("security"));
	}

	/** Each change ends the admin session, so each one logs in first. */
	private void changeNetwork(SettingMain s, String ssid, int security, String password) throws Exception {
		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textChangeSSIDPW);
		// The dialog is filled by the app's work, so this waits for the SSID field instead of
		// taking the latest dialog at once.
		Dialog d = SettingRun.dialogWith(R.id.editSSID);
		SettingRun.type(d, R.id.editSSID, ssid);
		SettingRun.tap(d, R.id.llayout_Change_ssid_security);
		SettingRun.tapInPopup(security);
		if (password != null) {
			SettingRun.type(d, R.id.editPassword_ssid, password);
			SettingRun.type(d, R.id.editConfirmPassword_ssid, password);
		}
		SettingRun.tap(d, R.id.txtOK);
		assertEquals("The Wi-Fi settings were changed. Reconnect your phone to the drive.", SettingRun.message());
		// The message dialog is closed so the next change starts without it.
		SettingRun.tap(SettingRun.dialog(), R.id.txt_OK);
	}
}
