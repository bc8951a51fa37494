/*
 * Drives the settings screen reached from the mine tab: the mobile-data and screen-on switches,
 * the two picture qualities, the gesture-password entry and the fingerprint switch. Each test
 * checks what the screen shows and what lands in AppSettings' preferences, which are read by
 * reflection from its preferences field. The screen is reopened to check that the stored values
 * are shown again. The fingerprint test enables device fingerprint support in the shadows between
 * two clicks, to see the switch refuse and then accept, and it resets the stored state in finally.
 */
package com.weldenex.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.activity.VerifyGesturePwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the settings screen stores its switches and picture qualities and shows them again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens a quality dialog from {@code row} and picks {@code option} in it. */
	private static void pickQuality(AppHost host, Activity settings, int row, int option) {
		// Opens the quality dialog, picks the option and asserts that the dialog closed itself
		// after the pick.
		settings.findViewById(row).performClick();
		host.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(option).performClick();
		host.settle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void switchesAndQualitiesAreStoredAndShownAgain() {
		AppHost host = new AppHost();
		Mine.openMineTab(host, "staff").findViewById(R.id.mine_setting).performClick();
		Activity settings = host.runUntil(a -> a instanceof SettingsActivity, 5000);
		// Records the starting states so the test holds whichever way the switches begin, since
		// each click flips them.
		boolean mobileData = checked(settings, R.id.setting_3g4g_switch_cbx);
		boolean screenOn = checked(settings, R.id.setting_remote_screen_keepon_cbx);
		settings.findViewById(R.id.setting_3g4g_switch_cbx).performClick();
		settings.findViewById(R.id.setting_remote_screen_keepon_cbx).performClick();
		pickQuality(host, settings, R.id.setting_wan_quality, R.id.picture_quality_16bit);
		assertEquals("高彩色-16位色", text(settings, R.id.setting_wan_quality_Txv));
		pickQuality(host, settings, R.id.setting_local_quality, R.id.picture_quality_32bit);
		assertEquals("真彩色-24位色", text(settings, R.id.setting_local_quality_Txv));
		settings.findViewById(R.id.title_back_tv).performClick();
		host.settle();
		assertFalse(host.current() instanceof SettingsActivity);

		// Reads the private preferences field by reflection so the stored keys can be checked
		// directly.
		SharedPreferences stored = ReflectionHelpers.getField(AppSettings.getInstance(), "preferences");
		// A switch that started unchecked and was clicked on must store 1, and one that started
		// checked must store 0. The -1 default exposes a missing key.
		assertEquals(mobileData ? 0 : 1, stored.getInt("net3g4gNotificationState", -1));
		assertEquals(screenOn ? 0 : 1, stored.getInt("screenOnState", -1));
		// The 16-bit option is stored as quality 1 and the 32-bit option as 2.
		assertEquals(1, stored.getInt("wanPictureQuality", -1));
		assertEquals(2, stored.getInt("localPictureQuality", -1));

		// A freshly started settings screen must show the stored values again.
		Activity again = host.start(new Intent(settings, SettingsActivity.class));
		assertEquals(!mobileData, checked(again, R.id.setting_3g4g_switch_cbx));
		assertEquals(!screenOn, checked(again, R.id.setting_remote_screen_keepon_cbx));
		assertEquals("高彩色-16位色", text(again, R.id.setting_wan_quality_Txv));
		assertEquals("真彩色-24位色", text(again, R.id.setting_local_quality_Txv));
	}

	@Test
	public void gestureEntryLeadsToTheGestureCheck() {
		AppHost host = new AppHost();
		Mine.openMineTab(host, "staff");
		// The mine tab is opened first only to sign the user in. Settings is then started
		// directly.
		Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(R.id.setting_update_gesture_pwd).performClick();
		host.runUntil(a -> a instanceof VerifyGesturePwdActivity, 5000);
	}

	@Test
	public void fingerprintTurnsOnOnlyWhereTheDeviceHasOne() {
		AppHost host = new AppHost();
		Mine.openMineTab(host, "staff");
		// Starts from off, so the first click tries to turn the switch on.
		AppSettings.getInstance().setFingerprintState(0);
		Context app = RuntimeEnvironment.getApplication();
		Activity settings = host.start(new Intent(app, SettingsActivity.class));
		// Without fingerprint support, the click is refused: the box stays unchecked, a toast
		// appears and the stored state stays 0.
		settings.findViewById(R.id.setting_fingerprint_switch_cbx).performClick();
		assertFalse(checked(settings, R.id.setting_fingerprint_switch_cbx));
		assertEquals("暂不支持该设备！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppSettings.getInstance().getFingerprintState());

		// The feature flag, detected hardware, one enrolled fingerprint and a secure keyguard are
		// all set up before the second click.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		try {
			settings.findViewById(R.id.setting_fingerprint_switch_cbx).performClick();
			assertTrue(checked(settings, R.id.setting_fingerprint_switch_cbx));
			assertEquals(1, AppSettings.getInstance().getFingerprintState());
		} finally {
			// Resets the state to 0 so the switched-on fingerprint does not carry into other tests
			// through the AppSettings instance.
			AppSettings.getInstance().setFingerprintState(0);
		}
	}
}
