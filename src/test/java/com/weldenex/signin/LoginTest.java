/*
 * Signs in through the password screen and then the SMS code screen against the test backend,
 * taking the sent code from Backend.lastCode. The helper fills both fields and taps login. The
 * tests then follow the flow to the code screen and on to MainActivity, or read the error texts
 * left on the login or code screen.
 */
package com.weldenex.signin;

import android.app.Activity;
import android.content.Intent;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.SecurityCodeActivity;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.util.SignUtils;
import com.weldenex.util.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final AppHost host = new AppHost();

	private Activity signInScreen(String user, String password) {
		Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		Ui.type(login, R.id.username_edt, user);
		Ui.type(login, R.id.password_edt, password);
		Ui.tap(login, R.id.login_btn);
		return login;
	}

	@Test
	public void passwordThenSmsCodeSignsIn() {
		Backend.get();
		Activity login = signInScreen("staff", "staff123");
		Activity code = host.runUntil(a -> a instanceof SecurityCodeActivity, 10000);
		Ui.type(code, R.id.gsca_code_edt, Backend.get().lastCode("staff"));
		Ui.tap(code, R.id.gsca_confirm_btn);
		host.runUntil(a -> a instanceof MainActivity, 10000);
		// A completed sign-in finishes the login screen, caches the session key and stores the
		// account as signed in and remembered.
		assertTrue(login.isFinishing());
		assertEquals("SK-STAFF-7f3a9c", UserCache.getUser(login).getSessionKey());
		UserAccountInfo ai = Ui.account();
		assertTrue(ai.loginState && ai.remember);
		// The stored password is the signed form of the typed one, not the plain text.
		assertEquals(SignUtils.sign("staff123"), ai.password);
	}

	/** The sign-in screen opened again after a sign-in holds the stored password, and login takes it as it is. */
	@Test
	public void reopenedSignInScreenSignsInWithTheStoredPassword() {
		Backend.get();
		AppHost.signIn("staff");
		// Nothing is typed, so the login tap uses whatever the reopened screen was filled with.
		Ui.tap(host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), R.id.login_btn);
		Activity code = host.runUntil(a -> a instanceof SecurityCodeActivity, 10000);
		Ui.type(code, R.id.gsca_code_edt, Backend.get().lastCode("staff"));
		Ui.tap(code, R.id.gsca_confirm_btn);
		host.runUntil(a -> a instanceof MainActivity, 10000);
		// Had login signed the stored value a second time, the stored password would be
		// sign(sign("staff123")) and this equality would fail.
		assertEquals(SignUtils.sign("staff123"), Ui.account().password);
	}

	@Test
	public void signInScreenRefusesEmptyFieldsAndAWrongPassword() {
		Backend.get();
		Activity login = signInScreen("staff", "");
		// The empty password is refused without any waiting, so that check happens before a
		// request. The wrong password's text is awaited because it comes back from the backend.
		assertEquals("帐号或密码不能为空", Ui.text(login, R.id.error_txt));
		Ui.type(login, R.id.password_edt, "wrong");
		Ui.tap(login, R.id.login_btn);
		host.runUntil(a -> Ui.text(a, R.id.error_txt).equals("用户名或密码错误"), 10000);
	}

	@Test
	public void codeScreenRefusesEmptyAndWrongCodesAndReusesTheLiveOne() {
		Backend.get();
		signInScreen("owner", "owner123");
		Activity code = host.runUntil(a -> a instanceof SecurityCodeActivity, 10000);
		// Going back from the code screen returns to the login screen, whose fields still hold the
		// owner's name and password.
		Ui.tap(code, R.id.title_back_tv);
		Activity login = host.runUntil(a -> a instanceof LoginActivity, 5000);
		Ui.tap(login, R.id.login_btn); // again within five minutes: the code sent before still counts
		Activity again = host.runUntil(a -> a instanceof SecurityCodeActivity, 10000);
		assertEquals("验证码发送过于频繁，请使用上次验证码", Ui.text(again, R.id.gsca_tip_tv));
		Ui.tap(again, R.id.gsca_confirm_btn);
		// An empty code is refused at once.
		assertEquals("请输入验证码", Ui.text(again, R.id.gsca_tip_tv));
		// Prefixing "x" makes the entry differ from the live code, so it is rejected with the
		// invalid-code text.
		Ui.type(again, R.id.gsca_code_edt, "x" + Backend.get().lastCode("owner"));
		Ui.tap(again, R.id.gsca_confirm_btn);
		host.runUntil(a -> Ui.text(a, R.id.gsca_tip_tv).equals("验证码错误或已失效"), 10000);
	}
}
