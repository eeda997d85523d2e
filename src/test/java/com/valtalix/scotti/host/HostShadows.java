package com.valtalix.scotti.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadows of the host, not of the app: Robolectric's own TabActivity, TabHost and TabSpec shadows
 * never start the tab activities, and at SDK 35 a child activity's launch asks the package manager
 * for the SDK sandbox, which Robolectric does not serve. These let the real framework code run.
 */
public final class HostShadows {

	private HostShadows() {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Managed dialogs as the platform keeps them: Robolectric's Activity shadow neither dismisses
	 * a dialog on removeDialog nor prepares it again on each showDialog.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		protected void showDialog(int id) {
			reflector(Platform.class, mActivity).showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Platform.class, mActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Platform.class, mActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Platform.class, mActivity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Platform {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	/** The media scanner reports each file done, as the platform's does; Robolectric's never does. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner extends ShadowMediaScannerConnection {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types,
				MediaScannerConnection.OnScanCompletedListener listener) {
			for (String path : paths)
				listener.onScanCompleted(path, null);
		}
	}
}
