package com.valtalix.scotti.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import android.widget.TextView;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.SplashScreen;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.welcome.LogoScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's side of a run: the phone's Wi-Fi and storage as the app expects them, and the
 * hand-over from one started activity to the next, as the system would do it.
 */
public final class AppHost {

	private AppHost() {
	}

	/**
	 * Wi-Fi on and connected, with the stand-in drive's loopback address as the gateway. The
	 * drive address that the app falls back to points at it too, never at the one the code names.
	 * The phone has an ANDROID_ID (the admin login sends it; the host leaves it unset), and no toast
	 * of an earlier test holds back the next one (the app lets one through per 2 s and clears that
	 * with a posted task, which the host drops with its looper between tests).
	 */
	public static void wifi(String gateway) throws Exception {
		NimbusAPI.mNimbusDefaultIP = gateway;
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"0123456789abcdef");
		Field toastShown = ToastMessage.class.getDeclaredField("isShowToast");
		toastShown.setAccessible(true);
		toastShown.setBoolean(null, false);
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"DriveNet\"");
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wifiManager).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		dhcp.gateway = toDhcp(gateway);
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static int toDhcp(String address) {
		String[] part = address.split("\\.");
		int value = 0;
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | Integer.parseInt(part[i]);
		}
		return value;
	}

	/** Runs the main looper for a while of the host's clock. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper while the app's worker threads work, until the condition holds. */
	public static boolean waitUntil(Callable<Boolean> condition, long realMillis) throws Exception {
		long end = System.currentTimeMillis() + realMillis;
		while (System.currentTimeMillis() < end) {
			idle(100);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Launches the app from LogoScreen after its first run, lets the splash find the drive (or
	 * none) and returns the home screen once its tiles are filled.
	 */
	public static HomeScreen toHome() throws Exception {
		final SplashScreen splash = splash();
		if (!waitUntil(() -> splash.isFinishing(), 30000)) {
			throw new AssertionError("the splash screen did not close");
		}
		final HomeScreen home = follow(splash, HomeScreen.class);
		if (!waitUntil(() -> ((TextView) home.findViewById(R.id.txt_PhotoContant)).getText().length() > 0, 30000)) {
			throw new AssertionError("the home screen's tiles were not filled");
		}
		return home;
	}

	/** The launcher after its first run, up to the splash screen. */
	public static SplashScreen splash() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstIn", false).commit();
		LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().get();
		idle(10);
		return follow(logo, SplashScreen.class);
	}

	/** Creates and shows the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
