/*
 * Toggles the check-box settings of the settings screen and checks both the app flag each one sets
 * and the drawable its box shows.
 */
package com.valtalix.scotti.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.protocol.NimbusAPI;

import org.junit.Test;

public class SettingSwitchesTest extends SettingCase {

	/**
	 * Reads the resource id the box's drawable was created from, so a state is compared by
	 * drawable resource rather than by pixels.
	 */
	private static int box(SettingMain s, int id) {
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void photoSessionSharingFeedbackAndFeedbackCentre() throws Exception {
		SettingMain s = SettingRun.open();
		SettingRun.tap(s, R.id.textPhotoSession);
		assertTrue(NimbusAPI.mPhotoSessionFlag);
		assertEquals(R.drawable.sandisk_checkbox_checked, box(s, R.id.PhotoSessionchkItem));
		// A second tap turns the setting back off.
		SettingRun.tap(s, R.id.textPhotoSession);
		assertFalse(NimbusAPI.mPhotoSessionFlag);
		assertEquals(R.drawable.sandisk_checkbox_normal, box(s, R.id.PhotoSessionchkItem));

		// sharing feedback is an admin setting
		SettingRun.tap(s, R.id.textSharingFeedback);
		// Without an admin login the tap leaves the flag off.
		assertFalse(NimbusAPI.isSharingFeedback);
		SettingRun.login(s, "admin");
		SettingRun.tap(s, R.id.textSharingFeedback);
		assertTrue(NimbusAPI.isSharingFeedback);
		assertEquals(R.drawable.sandisk_checkbox_checked, box(s, R.id.SharingFeedbackchkItem));

		SettingRun.tap(s, R.id.feedbackLayout);
		// Opening the feedback centre hides the message count badge.
		assertEquals(View.GONE, s.findViewById(R.id.messageCountBadge).getVisibility());
	}
}
