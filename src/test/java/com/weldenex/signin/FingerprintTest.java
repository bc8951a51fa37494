/*
 * Drives fingerprint sign-in on a simulated device. Setup installs the key store provider and
 * empties it, signs in the "staff" account, and uses the Robolectric shadows to report fingerprint
 * hardware with one enrolled finger. Each test then sets the lock-screen security, goes either
 * through the settings switch or straight to FingerprintActivity, and feeds a success or a failure
 * into the shadowed FingerprintManager. Teardown puts the fingerprint state back to 0.
 */
package com.weldenex.signin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.FingerprintActivity;
import com.weldenex.activity.GestureLoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();

	/** A device with a fingerprint reader and one enrolled finger; a remembered account with a gesture. */
	@Before
	public void device() {
		AndroidKeyStore.install();
		// Emptied here so that the later check for a generated key can only pass on a key made
		// during this test.
		AndroidKeyStore.KEYS.clear();
		Backend.get();
		AppHost.signIn("staff");
		Ui.gesture("1236");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		finger().setIsHardwareDetected(true);
		finger().setDefaultFingerprints(1);
	}

	@After
	public void switchOff() {
		// 0 is the value the insecure-lock-screen case reads as switched off.
		AppSettings.getInstance().setFingerprintState(0);
	}

	private ShadowFingerprintManager finger() {
		return Shadow.extract(app.getSystemService(FingerprintManager.class));
	}

	private void secureLockScreen(boolean secure) {
		((ShadowKeyguardManager) Shadow.extract(app.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(secure);
	}

	private CheckBox switchOn() {
		// Taps the switch once and returns the checkbox, so the caller can read whether the app
		// accepted the change.
		Activity settings = host.start(new Intent(app, SettingsActivity.class));
		Ui.tap(settings, R.id.setting_fingerprint_switch_cbx);
		return (CheckBox) settings.findViewById(R.id.setting_fingerprint_switch_cbx);
	}

	@Test
	public void switchedOnFingerprintSignsInOnTheNextStart() {
		secureLockScreen(true);
		assertTrue(switchOn().isChecked());
		AppHost next = new AppHost();
		next.launch();
		// A fresh host relaunches the app as on its next start, and that start must end on
		// FingerprintActivity because the switch was accepted.
		next.runUntil(a -> a instanceof FingerprintActivity, 15000);
		assertFalse(AndroidKeyStore.KEYS.isEmpty()); // the reader was armed with a key of the device's key store
		finger().authenticationSucceeds();
		next.runUntil(a -> a instanceof MainActivity, 10000);
		// This is the same login type 2 that GestureTest expects after a sign-in with the gesture.
		assertEquals(2, AppSettings.getInstance().getLoginType());
	}

	@Test
	public void withoutASecureLockScreenTheSwitchStaysOff() {
		secureLockScreen(false);
		// With an insecure lock screen the tap is refused: the box ends unchecked, a toast appears
		// and the stored state stays 0.
		assertFalse(switchOn().isChecked());
		assertEquals("暂不支持该设备！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppSettings.getInstance().getFingerprintState());
	}

	@Test
	public void unknownFingerWarnsAndTheGestureIsTheOtherWay() {
		secureLockScreen(true);
		// The state is set directly rather than through the switch, so FingerprintActivity can be
		// started on its own.
		AppSettings.getInstance().setFingerprintState(1);
		Activity fp = host.start(new Intent(app, FingerprintActivity.class));
		finger().authenticationFails();
		// Lets the failure callback reach the screen before its error text is read.
		host.settle();
		assertEquals("指纹验证失败，请重试！", Ui.text(fp, R.id.fingerprint_error_txv));
		Ui.tap(fp, R.id.fingerprint_otherway_txv);
		host.runUntil(a -> a instanceof GestureLoginActivity, 5000);
	}
}
