/*
 * Checks the rules the settings dialogs apply to passwords by typing values and reading the toast
 * that each refusal shows. tryPassword() fills fields from alternating id and text arguments and
 * taps the dialog's confirm button. The same dialog is reused, so fields that are not retyped keep
 * their earlier text. Each test ends by checking that the drive's stored password or connection
 * did not change.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.valtalix.scotti.R;

import org.junit.Test;

public class SettingPasswordRulesTest extends SettingCase {

	@Override
	protected String[] driveSettings() {
		return new String[] {"admin.password", "admin", "ssid", "Den", "wifi.password", "mediadrive",
				"aps.HomeNetwork", "72,wpa2,homenet2024", "aps.Cafe", "40,wep,abcde"};
	}

	/**
	 * Arguments alternate a view id, as text, and the text to type: (pw, "a", again, "b") fills
	 * two fields, and an odd count fails on fieldText[i + 1]. The settings dialogs confirm with
	 * txtOK and the Internet dialog with txtConnect.
	 */
	private static String tryPassword(final Dialog d, String... fieldText) throws Exception {
		for (int i = 0; i < fieldText.length; i += 2)
			SettingRun.type(d, Integer.parseInt(fieldText[i]), fieldText[i + 1]);
		return SettingRun.toastOf(() -> SettingRun.tap(d, d.findViewById(R.id.txtOK) != null ? R.id.txtOK : R.id.txtConnect));
	}

	/**
	 * Turns a view id into text so it can share the String varargs of tryPassword.
	 */
	private static String id(int id) {
		return String.valueOf(id);
	}

	@Test
	public void adminPasswordNeedsLengthMatchOldPasswordAndHint() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textChangeAdminPW);
		Dialog d = SettingRun.dialog();
		String old = id(R.id.editOldAdminPassword), pw = id(R.id.editNewAdminPassword), again = id(R.id.editConfirmAdminPassword);
		assertEquals("The password could not be changed.", tryPassword(d, old, "admin", pw, "short1", again, "short1",
				id(R.id.editPasswordHintTip), "Home town?", id(R.id.editPasswordHint), "Oslo"));
		assertEquals("The passwords do not match.", tryPassword(d, pw, "harbour77", again, "harbour78"));
		// The new and confirm fields both hold harbour77 now, so the wrong current password is the
		// only fault left.
		assertEquals("The current password is not correct.", tryPassword(d, old, "admin1", again, "harbour77"));
		// With the current password right again, the cleared hint is the only fault.
		assertEquals("Enter a password hint.", tryPassword(d, old, "admin", id(R.id.editPasswordHint), ""));
		assertEquals("admin", state("admin.password"));
	}

	@Test
	public void wifiPasswordsNeedTheirSecuritysLength() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textChangeSSIDPW);
		Dialog d = SettingRun.dialogWith(R.id.editSSID);
		String pw = id(R.id.editPassword_ssid), again = id(R.id.editConfirmPassword_ssid);
		assertEquals("The password must have at least 8 characters.", tryPassword(d, pw, "short", again, "short"));
		assertEquals("The passwords do not match.", tryPassword(d, pw, "longpass1", again, "longpass2"));
		SettingRun.tap(d, R.id.llayout_Change_ssid_security);
		SettingRun.tapInPopup(R.id.textWep);
		// Switching to WEP changes the length rule: abcdef has 6 characters, neither 5 nor 13.
		assertEquals("The WEP key must have 5 or 13 characters.", tryPassword(d, pw, "abcdef", again, "abcdef"));
		SettingRun.tap(d, R.id.txtCancel);
		assertEquals("mediadrive", state("wifi.password"));

		SettingRun.tap(s, R.id.rlayoutConnectToInternet);
		d = SettingRun.dialogWith(R.id.txtConnect);
		SettingRun.pickAp(d, "HomeNetwork");
		assertEquals("Could not connect. Check the WPA password.", tryPassword(d, id(R.id.editPassword), "short"));
		SettingRun.pickAp(d, "Cafe");
		// The Cafe entry is WEP, so a 4-character key gets the WEP message rather than the WPA one
		// above.
		assertEquals("Could not connect. Check the WEP key.", tryPassword(d, id(R.id.editPassword), "abcd"));
		assertEquals("", state("ap.connected"));
	}
}
