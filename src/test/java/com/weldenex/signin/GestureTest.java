/*
 * Covers the gesture lock from several sides. It checks setting a pattern twice and signing in
 * with it on a later start. It also checks the limit on wrong attempts, the forgot link, replacing
 * a pattern after checking the old one, and the password check that leads to a new pattern. Setup
 * signs in "staff", sets the fingerprint state to 0 and zeroes the gesture error count. Drawings
 * go through the helper, which lets the host's clock run on after each one.
 */
package com.weldenex.signin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.GestureLoginActivity;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.SetGestureActivity;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.activity.VerifyGesturePwdActivity;
import com.weldenex.activity.VerifyPasswordActivity;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.view.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

	private final AppHost host = new AppHost();

	@Before
	public void signedIn() {
		Backend.get();
		AppHost.signIn("staff");
		AppSettings.getInstance().setFingerprintState(0);
		// The wrong-attempt counter starts from zero, so the countdown in fiveWrongPatternsSignOut
		// begins with four attempts remaining.
		AppSettings.getInstance().setGestureAuthErrorCount(0);
	}

	/**
	 * Draws the cells on the given pattern view, then advances the host so the screen has reacted
	 * before the caller asserts.
	 */
	private void draw(Activity a, int patternId, int... cells) {
		Ui.draw((PatternView) a.findViewById(patternId), cells);
		host.runFor(1200); // the drawn pattern stays on screen for a second
	}

	@Test
	public void homeAsksForAGestureWhichSignsInOnTheNextStart() {
		host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// The home screen offers to set a gesture in a dialog, and the positive answer opens
		// SetGestureActivity.
		host.runUntil(a -> Ui.dialog() != null, 5000);
		Ui.answer(DialogInterface.BUTTON_POSITIVE);
		Activity set = host.runUntil(a -> a instanceof SetGestureActivity, 5000);
		draw(set, R.id.set_gesture_content_pv, 1, 2, 3, 6);
		// The first valid drawing of four cells only asks for confirmation; nothing is stored yet.
		assertEquals("请再次确认手势密码", Ui.text(set, R.id.set_gesture_descrip_txv));
		draw(set, R.id.set_gesture_content_pv, 1, 2, 3, 6);
		// The identical second drawing finishes the screen, shows the success toast and marks the
		// account as having a gesture.
		assertTrue(set.isFinishing());
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Ui.account().hasGesturePassword);

		AppHost next = new AppHost();
		next.launch();
		Activity lock = next.runUntil(a -> a instanceof GestureLoginActivity, 15000);
		// Drawn without the helper's wait; the runUntil below advances the clock instead.
		Ui.draw((PatternView) lock.findViewById(R.id.gesture_login_getsture_content_pv), 1, 2, 3, 6);
		next.runUntil(a -> a instanceof MainActivity, 10000);
		assertEquals(2, AppSettings.getInstance().getLoginType());
	}

	@Test
	public void setGestureNeedsFourCellsAndTheSameTwice() {
		Activity set = host.start(new Intent(RuntimeEnvironment.getApplication(), SetGestureActivity.class));
		// Three cells fall short of the four-cell minimum and only show the tip. The next drawing
		// then counts as the first entry of a new pair.
		draw(set, R.id.set_gesture_content_pv, 1, 2, 3);
		assertEquals("设置手势密码请至少链接4个点", Ui.text(set, R.id.set_gesture_tip1));
		draw(set, R.id.set_gesture_content_pv, 1, 2, 3, 6);
		// 1,2,3,6 followed by 1,2,3,6,9 do not match, so the mismatch text shows, the screen stays
		// open and no gesture is saved.
		draw(set, R.id.set_gesture_content_pv, 1, 2, 3, 6, 9);
		assertEquals("手势密码设置不一致，请重新绘画", Ui.text(set, R.id.set_gesture_tip));
		assertFalse(set.isFinishing());
		assertFalse(Ui.account().hasGesturePassword);
	}

	@Test
	public void fiveWrongPatternsSignOut() {
		Ui.gesture("1236");
		Activity lock = host.start(new Intent(RuntimeEnvironment.getApplication(), GestureLoginActivity.class));
		for (int i = 1; i <= 4; i++) {
			draw(lock, R.id.gesture_login_getsture_content_pv, 1, 4, 7, 8);
			// Attempts remaining are 5 - i: 4 after the first wrong drawing and 1 after the
			// fourth.
			assertEquals("密码错误,还剩" + (5 - i) + "次尝试机会", Ui.text(lock, R.id.gesture_login_tip));
		}
		// The fifth wrong drawing signs the user out and returns to LoginActivity.
		draw(lock, R.id.gesture_login_getsture_content_pv, 1, 4, 7, 8);
		host.runUntil(a -> a instanceof LoginActivity, 5000);
		assertSignedOut();
	}

	@Test
	public void forgotGestureSignsOut() {
		Ui.gesture("1236");
		Activity lock = host.start(new Intent(RuntimeEnvironment.getApplication(), GestureLoginActivity.class));
		// Forgetting the gesture costs the whole sign-in, checked with the same assertions as five
		// wrong drawings.
		Ui.tap(lock, R.id.gesture_login_forget_pwd_Tv);
		host.runUntil(a -> a instanceof LoginActivity, 5000);
		assertSignedOut();
	}

	/**
	 * Checks more than SessionTest's sign-out does. Besides the password and login state, the
	 * remember flag and the gesture must be dropped and the cached session key emptied.
	 */
	private static void assertSignedOut() {
		UserAccountInfo ai = Ui.account();
		assertEquals("", ai.password);
		assertFalse(ai.loginState || ai.remember || ai.hasGesturePassword);
		assertEquals("", com.weldenex.util.UserCache.getUser(RuntimeEnvironment.getApplication()).getSessionKey());
	}

	@Test
	public void changingTheGestureChecksTheOldOneFirst() {
		Ui.gesture("1236");
		Activity settings = host.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		Ui.tap(settings, R.id.setting_update_gesture_pwd);
		Activity verify = host.runUntil(a -> a instanceof VerifyGesturePwdActivity, 5000);
		draw(verify, R.id.verify_pwd_gesture_pv, 1, 4, 7, 8);
		// A wrong old pattern keeps the verify screen open with its error text; the right one
		// opens SetGestureActivity.
		assertEquals("密码错误", Ui.text(verify, R.id.verify_pwd_error_tip_tv));
		draw(verify, R.id.verify_pwd_gesture_pv, 1, 2, 3, 6);
		Activity set = host.runUntil(a -> a instanceof SetGestureActivity, 5000);
		PatternView pattern = (PatternView) set.findViewById(R.id.set_gesture_content_pv);
		draw(set, R.id.set_gesture_content_pv, 7, 8, 9, 6);
		draw(set, R.id.set_gesture_content_pv, 7, 8, 9, 6);
		// Once the new pattern is confirmed, the flow returns to the very settings instance it
		// started from.
		host.runUntil(a -> a == settings, 5000);
		// Cells 7, 8, 9, 6 in drawing order give the string "7896". The stored value is compared
		// with that string as encoded by the same view.
		assertEquals(pattern.encodePattern("7896"), Ui.account().gesturePassword);
	}

	@Test
	public void passwordCheckLeadsToANewGesture() {
		Activity check = host.start(new Intent(RuntimeEnvironment.getApplication(), VerifyPasswordActivity.class));
		// The account's correct password leads straight to setting a new gesture.
		Ui.type(check, R.id.pv_password_edt, "staff123");
		Ui.tap(check, R.id.pv_confirm_btn);
		host.runUntil(a -> a instanceof SetGestureActivity, 10000);
	}

	@Test
	public void passwordCheckRefusesEmptyAndWrongPasswords() {
		Activity check = host.start(new Intent(RuntimeEnvironment.getApplication(), VerifyPasswordActivity.class));
		Ui.tap(check, R.id.pv_confirm_btn);
		// Asserted right after the tap, so an empty field is refused on the spot. The wrong
		// password's text is awaited with runUntil because that answer comes later.
		assertEquals("请输入通行证密码", Ui.text(check, R.id.pv_tip_txv));
		Ui.type(check, R.id.pv_password_edt, "staff999");
		Ui.tap(check, R.id.pv_confirm_btn);
		host.runUntil(a -> Ui.text(a, R.id.pv_tip_txv).equals("用户名或密码错误"), 10000);
	}
}
