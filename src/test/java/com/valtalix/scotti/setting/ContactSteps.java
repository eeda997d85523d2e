package com.valtalix.scotti.setting;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.EditText;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.host.AppHost;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.SettingUtil;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user's way to "transfer contacts": home's settings button, the admin login (the stand-in drive's default password), then the menu item. */
final class ContactSteps {

	private ContactSteps() {
	}

	/**
	 * Statics that outlive a test: the admin login, and the toast gate whose reopening the host drops
	 * with the looper's queue; and the phone's ANDROID_ID, which the host leaves unset.
	 */
	static void reset() throws Exception {
		Field toast = ToastMessage.class.getDeclaredField("isShowToast");
		toast.setAccessible(true);
		toast.setBoolean(null, false);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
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
