/*
 * Walks through the admin login dialogs against a drive whose settings hold a password hint and
 * answer but no password, so the login relies on the drive's default password. The test tries a
 * wrong password, recovers the password through the hint, logs in, changes the password with a new
 * hint, and logs out again. Each change is checked against the drive's properties file.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;

import org.junit.Test;

public class SettingAdminTest extends SettingCase {

	@Override
	protected String[] driveSettings() {
		// Key and value pairs that startDrive writes into the drive's properties file before the
		// drive starts.
		return new String[] {"admin.hint", "First pet?", "admin.answer", "Rex"};
	}

	@Test
	public void loginHintPasswordChangeAndLogout() throws Exception {
		final SettingMain s = SettingRun.open();
		SettingRun.tap(s, R.id.textAdminLonin);
		final Dialog login = SettingRun.dialog();
		SettingRun.type(login, R.id.editAdminPassword, "guess");
		// A wrong password leaves the static login flag false.
		assertEquals("Wrong password.", SettingRun.toastOf(() -> SettingRun.tap(login, R.id.txtOK)));
		assertFalse(NimbusAPI.mNimbusAdminLoginFlag);

		SettingRun.tap(login, R.id.txtForgetPW);
		final Dialog forgot = SettingRun.dialogWith(R.id.editpasswordhintanswer);
		assertEquals("Hint: First pet?", ((android.widget.TextView) forgot.findViewById(R.id.textForgotPWHint)).getText().toString());
		SettingRun.type(forgot, R.id.editpasswordhintanswer, "Rex");
		// Answering the hint reveals the password that the drive holds, here "admin", since no
		// password was set.
		assertEquals("Your password is: admin", SettingRun.toastOf(() -> SettingRun.tap(forgot, R.id.txtOK)));

		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textChangeAdminPW);
		final Dialog change = SettingRun.dialog();
		SettingRun.type(change, R.id.editOldAdminPassword, "admin");
		SettingRun.type(change, R.id.editNewAdminPassword, "harbour77");
		SettingRun.type(change, R.id.editConfirmAdminPassword, "harbour77");
		SettingRun.type(change, R.id.editPasswordHintTip, "Home town?");
		SettingRun.type(change, R.id.editPasswordHint, "Oslo");
		assertEquals("The password was changed.", SettingRun.toastOf(() -> SettingRun.tap(change, R.id.txtOK)));
		// A password change ends the login, so the test waits for the flag to drop before logging
		// in with the new password.
		AppHost.waitUntil(() -> !NimbusAPI.mNimbusAdminLoginFlag, 20000);
		// state() reads the properties file again, so it sees the values the drive stored.
		assertEquals("harbour77", state("admin.password"));
		assertEquals("Home town?", state("admin.hint"));
		assertEquals("Oslo", state("admin.answer"));

		SettingRun.login(s, "harbour77");
		// While logged in, the same entry opens a logout dialog instead of the login.
		SettingRun.tap(s, R.id.textAdminLonin);
		final Dialog logout = SettingRun.dialog();
		assertEquals("You are logged out.", SettingRun.toastOf(() -> SettingRun.tap(logout, R.id.txtOK)));
		assertFalse(NimbusAPI.mNimbusAdminLoginFlag);
		assertEquals("Admin login", SettingRun.text(s, R.id.textAdminLonin));
	}
}
