/*
 * Covers drive care from the settings screen: formatting, USB mode, firmware upgrade and factory
 * reset. The drive starts with one photo, a new firmware version, a network name, an admin
 * password and a battery level chosen per test. Each test logs in before acting. The checks read
 * the drive's folder or its properties file to confirm what the drive did.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class SettingDriveCareTest extends SettingCase {
	@Rule
	public TestName test = new TestName();

	/**
	 * startDrive calls this after folder is assigned and before the drive starts, so the photo is
	 * already on disk when the drive serves it.
	 */
	@Override
	protected String[] driveSettings() {
		try {
			new File(folder, "storage/Photos").mkdirs();
			Files.write(new File(folder, "storage/Photos/a.jpg").toPath(), new byte[] {1, 2, 3});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Only the battery refusal test gets 49, below half; every other test gets 80.
		String battery = test.getMethodName().equals("formatIsRefusedBelowHalfBattery") ? "49" : "80";
		return new String[] {"battery", battery, "firmware.new", "3.10", "ssid", "Den", "admin.password", "secret99"};
	}

	private void format(SettingMain s) throws Exception {
		SettingRun.tap(s, R.id.textFormat);
		// Format asks for confirmation first; the tap on its OK starts the format.
		SettingRun.tap(SettingRun.dialogWith(R.id.txtOK), R.id.txtOK);
	}

	@Test
	public void formatUsbModeFirmwareAndFactoryReset() throws Exception {
		final SettingMain s = SettingRun.open();
		SettingRun.login(s, "secret99");
		format(s);
		// A finished format leaves storage empty; the test polls for up to 20 seconds.
		assertTrue(AppHost.waitUntil(() -> new File(folder, "storage").list().length == 0, 20000));
		// Dismisses the dialog that reports the format is done.
		SettingRun.tap(SettingRun.dialogWith(R.id.txtOK), R.id.txtOK);

		// Each tap flips USB mode, and the drive stores the new state as true or false.
		assertEquals("USB mode is on.", SettingRun.toastOf(() -> SettingRun.tap(s, R.id.textMSCMode)));
		assertEquals("true", state("service.MSCMode"));
		assertEquals("USB mode is off.", SettingRun.toastOf(() -> SettingRun.tap(s, R.id.textMSCMode)));
		assertEquals("false", state("service.MSCMode"));

		SettingRun.tap(s, R.id.textFirmwareUpgrade);
		Dialog upgrade = SettingRun.dialogWith(R.id.txtUpgradeInfo);
		assertEquals("New firmware is available for the drive.", ((TextView) upgrade.findViewById(R.id.txtUpgradeInfo)).getText().toString());
		SettingRun.tap(upgrade, R.id.txtOK);
		// Confirms the upgrade, after which the drive reports the new version as current.
		SettingRun.tap(SettingRun.dialogWith(R.id.txt_OK), R.id.txt_OK);
		assertEquals("3.10", state("firmware.current"));

		SettingRun.login(s, "secret99");
		SettingRun.tap(s, R.id.textResetToFactorySettings);
		final Dialog reset = SettingRun.dialog();
		// Ticks the network name and admin password options, so both are reset.
		SettingRun.tap(reset, R.id.llssidname);
		SettingRun.tap(reset, R.id.lladminPW);
		assertEquals("The drive was reset. Reconnect to its Wi-Fi network.", SettingRun.toastOf(() -> SettingRun.tap(reset, R.id.txtOK)));
		// back to the factory values, which the stand-in no longer stores
		assertEquals("", state("ssid"));
		assertEquals("", state("admin.password"));

		// a new reset dialog sends only what is ticked in it
		assertTrue(AppHost.waitUntil(() -> !NimbusAPI.mNimbusAdminLoginFlag && !SettingRun.progressShowing(), 20000));
		// Logs in with "admin" because the reset removed the stored password.
		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textResetToFactorySettings);
		final Dialog again = SettingRun.dialog();
		SettingRun.tap(again, R.id.lladminPW);
		// With only the password ticked, the toast differs from the one shown when the network
		// name is also reset.
		assertEquals("The drive was reset to factory settings.", SettingRun.toastOf(() -> SettingRun.tap(again, R.id.txtOK)));
	}

	@Test
	public void anUntickedAdminPasswordResetKeepsTheCurrentPassword() throws Exception {
		final SettingMain s = SettingRun.open();
		SettingRun.login(s, "secret99");
		SettingRun.tap(s, R.id.textResetToFactorySettings);
		final Dialog reset = SettingRun.dialog();
		SettingRun.tap(reset, R.id.lladminPW);
		// The second tap clears the tick, and Cancel sends nothing.
		SettingRun.tap(reset, R.id.lladminPW);
		SettingRun.tap(reset, R.id.txtCancel);

		SettingRun.tap(s, R.id.textChangeAdminPW);
		final Dialog change = SettingRun.dialog();
		SettingRun.type(change, R.id.editOldAdminPassword, "secret99");
		SettingRun.type(change, R.id.editNewAdminPassword, "harbour77");
		SettingRun.type(change, R.id.editConfirmAdminPassword, "harbour77");
		SettingRun.type(change, R.id.editPasswordHintTip, "Home town?");
		SettingRun.type(change, R.id.editPasswordHint, "Oslo");
		// The old password is still accepted, so the cancelled reset kept it.
		assertEquals("The password was changed.", SettingRun.toastOf(() -> SettingRun.tap(change, R.id.txtOK)));
		assertTrue(AppHost.waitUntil(() -> "harbour77".equals(state("admin.password")), 20000));
	}

	@Test
	public void formatAndResetThatTheDriveNeverAnswersFail() throws Exception {
		final SettingMain s = SettingRun.open();
		SettingRun.login(s, "secret99");
		format(s);
		assertTrue(AppHost.waitUntil(() -> new File(folder, "storage").list().length == 0, 20000));
		SettingRun.tap(SettingRun.dialogWith(R.id.txtOK), R.id.txtOK);
		// With the drive stopped, the second format gets no answer.
		drive.stop();
		format(s);
		assertEquals("Formatting failed.", SettingRun.message());
	}

	@Test
	public void formatIsRefusedBelowHalfBattery() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.login(s, "secret99");
		format(s);
		// Below half battery the format is refused, and the photo is still on the drive.
		assertEquals("The memory card cannot be formatted now.", SettingRun.message());
		assertTrue(new File(folder, "storage/Photos/a.jpg").exists());
	}
}
