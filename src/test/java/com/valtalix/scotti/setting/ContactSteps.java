package com.valtalix.scotti.setting;

import android.app.Dialog;
import android.widget.EditText;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.SettingUtil;


import org.robolectric.shadows.ShadowDialog;

/** The user's way to "transfer contacts": home's settings button, the admin login (the stand-in drive's default password), then the menu item. */
final class ContactSteps {

	private ContactSteps() {
	}

	/** Statics that outlive a test: the admin login. */
	static void reset() throws Exception {
		NimbusAPI.mNimbusAdminLoginFlag = false;
		NimbusAPI.mNimbusAdminToken = "";
		SettingUtil.realPW = "";
	}

	static Contact toContact() throws Exception {
		HomeScreen home = AppHost.toHome();
		home.findViewById(R.id.imgbtn_Setting).performClick();
		final SettingMain settings = AppHost.follow(home, SettingMain.class);
		// the screen's own refresh (progress dialog, then a login with the stored password) ends first
		AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
		settings.findViewById(R.id.textAdminLonin).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.editAdminPassword)).setText("admin");
		login.findViewById(R.id.txtOK).performClick();
		if (!AppHost.waitUntil(() -> NimbusAPI.mNimbusAdminLoginFlag, 20000))
			throw new AssertionError("the admin login failed");
		settings.findViewById(R.id.textTransferContacts).performClick();
		return AppHost.follow(settings, Contact.class);
	}
}
