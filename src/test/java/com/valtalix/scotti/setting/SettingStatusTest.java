/*
 * Checks the status area of the settings screen, filled from a drive with a battery level, a
 * connected access point and an sdcard folder.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;

import com.valtalix.scotti.R;
import com.valtalix.scotti.filemanager.FileManager;

import java.io.File;

import org.junit.Test;

public class SettingStatusTest extends SettingCase {

	@Override
	protected String[] driveSettings() {
		new File(folder, "sdcard").mkdirs();
		return new String[] {"battery", "64", "ap.connected", "CoffeeShop", "ap.known", "CoffeeShop"};
	}

	@Test
	public void statusShowsRingsBatteryAccessPointAndVersion() throws Exception {
		SettingMain s = SettingRun.open();
		assertEquals("64%", SettingRun.text(s, R.id.textProgressPercent));
		assertEquals("CoffeeShop", SettingRun.text(s, R.id.textCurrentAP));
		assertEquals("3.04", SettingRun.text(s, R.id.textV_X_XX));
		// The rings are expected to show the usable space of the storage folder as a number and
		// unit joined by a space, the way ring() joins its two texts; both rings are compared with
		// this one figure.
		long free = new File(folder, "storage").getUsableSpace();
		String shown = FileManager.FileSizeFormatNumStr(free) + " " + FileManager.FileSizeFormatUnit(free);
		assertEquals(shown, SettingRun.ring(s.findViewById(R.id.cpb_MediaDrive)));
		assertEquals(shown, SettingRun.ring(s.findViewById(R.id.cpb_SDCard)));
	}
}
