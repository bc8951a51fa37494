/*
 * Covers how a signed-in session locks or ends. It checks the gesture lock after three minutes
 * away, signing out from the home screen, a 401 answer to an expired session key, and leaving the
 * app with two back presses. Setup signs in "staff" and keeps the returned user, so a test can
 * change its session key; the fingerprint state is 0.
 */
package com.weldenex.signin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.GestureLoginActivity;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;
import com.weldenex.mqtt.MQTTService;
import com.weldenex.util.UserCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * 180000 ms, the time away after which the lock is expected.
	 */
	private static final long THREE_MINUTES = 3 * 60 * 1000;
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private UserModel user;

	@Before
	public void signedIn() {
		Backend.get();
		user = AppHost.signIn("staff");
		AppSettings.getInstance().setFingerprintState(0);
	}

	/** Signed out as MainActivity does: password and login state gone, the name kept. */
	private void assertSignedOut() {
		UserAccountInfo ai = Ui.account();
		assertEquals("", ai.password);
		assertFalse(ai.loginState);
		assertEquals("staff", ai.username);
	}

	@Test
	public void screenResumedThreeMinutesAfterItsPauseLocks() {
		Ui.gesture("1236");
		host.start(new Intent(app, SettingsActivity.class)); // the home screen isn't running
		// Three minutes of host time away from the screen. With a gesture set, coming back brings
		// up the lock with the timeout text.
		host.away(THREE_MINUTES);
		Activity lock = host.runUntil(a -> a instanceof GestureLoginActivity, 5000);
		assertEquals("您长时间未进行操作，软件已安全锁定。", Ui.text(lock, R.id.gesture_login_tip));
	}

	@Test
	public void noLockUnderThreeMinutesOrWithoutAGesture() {
		Activity settings = host.start(new Intent(app, SettingsActivity.class));
		host.away(THREE_MINUTES); // no gesture to unlock with
		// Without a gesture there is nothing to unlock with, so the same screen stays current.
		assertSame(settings, host.current());
		Ui.gesture("1236");
		// 179000 ms is one second under the limit. runFor(500) gives any lock time to appear
		// before the check.
		host.away(THREE_MINUTES - 1000);
		host.runFor(500);
		assertSame(settings, host.current());
	}

	@Test
	public void signOutFromTheHomeScreen() {
		Ui.gesture("1236");
		Activity main = host.start(new Intent(app, MainActivity.class));
		Ui.tap(main, R.id.main_tab_mine_rb);
		host.runFor(200);
		// The logout entry sits on the mine tab, so that tab is shown first and given 200 ms.
		Ui.tap(main, R.id.mine_logout);
		host.runUntil(a -> Ui.dialog() != null, 5000);
		Ui.answer(DialogInterface.BUTTON_POSITIVE);
		host.runUntil(a -> a instanceof LoginActivity, 5000);
		assertSignedOut();
		assertEquals("", UserCache.getUser(app).getSessionKey());
	}

	@Test
	public void anExpiredSessionAnswered401LeadsToSignIn() {
		user.setSessionKey("SK-EXPIRED");
		// Saved to the cache so that MainActivity's first request carries the stale key.
		UserCache.setUser(app, user);
		host.start(new Intent(app, MainActivity.class)); // its first call is answered 401
		host.runUntil(a -> a instanceof LoginActivity, 10000);
		assertSignedOut();
	}

	private static void back(Activity a) {
		// Sends both halves of one press, so the activity sees a complete back press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void secondBackWithinTwoSecondsExitsAndStopsTheServices() throws InterruptedException {
		Ui.gesture("1236");
		// Services really run here so that stopping MQTTService on exit can be observed.
		// destroyServices in finally tears them down even if an assertion fails.
		host.runServices();
		try {
			Activity main = host.start(new Intent(app, MainActivity.class));
			host.runFor(500);
			assertNotNull(host.service(MQTTService.class));
			back(main);
			assertEquals("再按一次退出维护大师", ShadowToast.getTextOfLatestToast());
			// 2100 ms is past the two-second window, so the next press counts as a first press
			// again.
			Thread.sleep(2100); // the presses are timed on the wall clock
			back(main); // too late: only the toast again
			// Both the first and the late press showed a toast, hence two.
			assertEquals(2, ShadowToast.shownToastCount());
			assertFalse(main.isFinishing());
			back(main);
			// The third press comes within two seconds of the second and finishes the activity.
			// After settling, MQTTService is gone.
			assertTrue(main.isFinishing());
			host.settle();
			assertNull(host.service(MQTTService.class));
		} finally {
			host.destroyServices();
		}
	}
}
