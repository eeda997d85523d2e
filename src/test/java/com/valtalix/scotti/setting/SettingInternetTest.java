/*
 * Drives the Internet dialog of the settings screen against a drive that lists three access
 * points, and checks the drive's own ap.connected setting after each step. internet() opens the
 * dialog and waits for it to be filled. connected() accepts the success message and checks which
 * network the drive joined. One test joins, disconnects, rejoins without a password and joins a
 * network typed by name; the other shows that a failed join keeps the earlier connection.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;

import org.junit.Test;

public class SettingInternetTest extends SettingCase {

	@Override
	protected String[] driveSettings() {
		// The HomeNetwork and Office entries end in a password and CoffeeShop's in none, which
		// decides whether a join below types one.
		return new String[] {"aps.HomeNetwork", "72,wpa2,homenet2024", "aps.CoffeeShop", "35,none,",
				"aps.Office", "50,wpa,officepass"};
	}

	private Dialog internet(SettingMain s) throws Exception {
		SettingRun.tap(s, R.id.rlayoutConnectToInternet);
		return SettingRun.dialogWith(R.id.txtConnect);
	}

	/**
	 * The message dialog is dismissed here because later lookups take the latest dialog.
	 */
	private void connected(String ssid) throws Exception {
		assertEquals("The drive is connected to the Internet.", SettingRun.message());
		SettingRun.tap(SettingRun.dialog(), R.id.txt_OK);
		assertEquals(ssid, state("ap.connected"));
	}

	@Test
	public void joinDisconnectReconnectAndOtherNetwork() throws Exception {
		final SettingMain s = SettingRun.open();
		Dialog d = internet(s);
		SettingRun.pickAp(d, "HomeNetwork");
		// The drive's wpa2 entry is shown as WPA.
		assertEquals("WPA", ((android.widget.TextView) d.findViewById(R.id.text_ApList_Security)).getText().toString());
		SettingRun.type(d, R.id.editPassword, "homenet2024");
		SettingRun.tap(d, R.id.txtConnect);
		connected("HomeNetwork");

		// the screen shows the drive's access point again after the next refresh (here the login's)
		SettingRun.login(s, "admin");
		assertEquals("HomeNetwork", SettingRun.text(s, R.id.textCurrentAP));
		final Dialog current = internet(s);
		assertEquals("Disconnect", ((android.widget.TextView) current.findViewById(R.id.txtConnect)).getText().toString());
		SettingRun.toastOf(() -> SettingRun.tap(current, R.id.txtConnect));
		// Disconnecting is asynchronous, so this waits up to 20 seconds; the assertion below fails
		// if the wait ran out.
		AppHost.waitUntil(() -> state("ap.connected").isEmpty(), 20000);
		assertEquals("", state("ap.connected"));

		d = internet(s);
		SettingRun.pickAp(d, "HomeNetwork");
		// HomeNetwork is marked as joined before, so the join below types no password.
		assertEquals(true, SettingRun.shown(d.findViewById(R.id.textWasconnected)));
		SettingRun.tap(d, R.id.txtConnect);
		connected("HomeNetwork");

		// A null SSID taps the other-network row, which opens a separate join dialog.
		SettingRun.pickAp(internet(s), null);
		Dialog other = SettingRun.dialogWith(R.id.text_otherwifi_join);
		SettingRun.type(other, R.id.edit_otherwifi_name, "CoffeeShop");
		SettingRun.tap(other, R.id.llayout_otherwifi_select_security);
		SettingRun.tapInPopup(R.id.textNone_other);
		SettingRun.tap(other, R.id.text_otherwifi_join);
		connected("CoffeeShop");
	}

	@Test
	public void aFailedJoinAfterASuccessfulOneIsReportedAsFailed() throws Exception {
		final SettingMain s = SettingRun.open();
		Dialog d = internet(s);
		SettingRun.pickAp(d, "CoffeeShop");
		SettingRun.tap(d, R.id.txtConnect);
		connected("CoffeeShop");

		final Dialog again = internet(s);
		SettingRun.pickAp(again, "Office");
		SettingRun.type(again, R.id.editPassword, "notthepass");
		assertEquals("Could not connect to the network.", SettingRun.toastOf(() -> SettingRun.tap(again, R.id.txtConnect)));
		assertEquals("CoffeeShop", state("ap.connected"));
	}
}
