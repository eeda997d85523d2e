package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * A host mend, not an app one: Robolectric's Activity.removeDialog only forgets the managed dialog,
 * while the framework's also dismisses it. The settings screen takes its busy dialog down with
 * removeDialog, so without this it never leaves the screen.
 */
@Implements(Activity.class)
public class RemoveDialogShadow extends ShadowActivity {
	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			dialog.dismiss();
		super.removeDialog(id);
	}
}
