/*
 * Second login step, checked by SMS code. It receives the username, the password and a tip text
 * through the intent, shows the tip, and keeps the keyboard up for the code field while the screen
 * is visible. On confirm it checks the entered code and sends "validateUser" with the username, a
 * time-and-username signature of the signed password, the code, flag "1" and a logout topic built
 * from a generated token. A successful reply stores the account as remembered and logged in,
 * caches the returned user, sets login type 1, opens MainActivity and finishes with RESULT_OK. An
 * error only shows the server's message in the tip line.
 */
package com.weldenex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.SignUtils;
import com.weldenex.util.TokenGenerator;
import com.weldenex.util.UserCache;
import com.weldenex.util.UserStorage;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;

public class SecurityCodeActivity extends BaseActivity implements View.OnClickListener {

	private TextView backView;
	private TextView titleSubjectView;
	private EditText codeEdit;
	private TextView tipView;
	private Button confirmButton;

	@Override
	protected void initialize(Bundle savedInstanceState) {
		setGestureLockEnabled(false);
		setEventBusEnabled(false);
		initViews();
	}

	@Override
	protected int statusBarColor() {
		return getResources().getColor(R.color.title_blue);
	}

	@Override
	protected int layoutResId() {
		return R.layout.aty_get_scurity_code;
	}

	private void initViews() {
		codeEdit = (EditText) findViewById(R.id.gsca_code_edt);
		confirmButton = (Button) findViewById(R.id.gsca_confirm_btn);
		backView = (TextView) findViewById(R.id.title_back_tv);
		titleSubjectView = (TextView) findViewById(R.id.title_subject_tv);
		tipView = (TextView) findViewById(R.id.gsca_tip_tv);
		confirmButton.setOnClickListener(this);
		backView.setOnClickListener(this);

		String tip = getIntent().getStringExtra("tip");
		// When the "tip" extra is missing, null is passed here and the TextView shows empty text.
		tipView.setText(tip);

		titleSubjectView.setText("短信验证");
	}

	private void showTip(String msg) {
		tipView.setText(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is shown again on every resume, so it is up whenever the code field is on
		// screen.
		showKeyboard(codeEdit);
	}

	@Override
	protected void onPause() {
		// The keyboard is hidden before the screen pauses; hideKeyboard does nothing if the view
		// has no window token.
		hideKeyboard(codeEdit);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gsca_confirm_btn:
			submitCode();
			break;
		case R.id.title_back_tv:
			finish();
			break;
		default:
			break;
		}
	}

	private void submitCode() {
		// The code is trimmed, so a code made only of spaces counts as empty and shows the prompt
		// instead of being sent.
		final String smsCode = codeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(smsCode)) {
			showTip("请输入验证码");
		} else {
			// Needs the username extra, which is trimmed here, while the password extra is passed
			// on exactly as received.
			verifyAndLogin(getIntent().getStringExtra("username").trim(),
					getIntent().getStringExtra("password"), smsCode, "1");
		}
	}

	private void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder evBinder = v.getWindowToken();
			// Either value can be null, for example when the view is detached from its window, and
			// then nothing happens.
			if (imm != null && evBinder != null) {
				imm.hideSoftInputFromWindow(evBinder, 0);
			}
		}
	}

	private void showKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED opens the keyboard even though the user has not asked for it.
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * The password is sent as sign(password) (as it is when it is the stored signature the login
	 * screen filled in), then signed again with the time and username.
	 * logoutTopic is "app." + token + ".logout", so token "abc" gives "app.abc.logout".
	 */
	private void verifyAndLogin(String username, String password, String smsCode, final String flag) {
		// Empty intent values stop here with a tip, and no request is sent.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showTip("帐号或密码不能为空");
		} else if (TextUtils.isEmpty(smsCode)) {
			showTip("未输入验证码");
		} else {
			RequestManager.getInstance()
					.newBuilder()
					.activity(this)
					.message("正在登录，请稍后...")
					.url("validateUser")
					.param("username", username)
					.param("password", SignUtils.signWithTime(LoginActivity.signPassword(this, password), username))
					.param("flag", flag)
					.param("code", smsCode)
					.param("logoutTopic",
							"app.".concat(TokenGenerator.generateToken(this, username))
									.concat(".logout"))
					.tag(this).execute(new EntityResultParser<UserModel>() {
						@Override
						public void onSuccess(UserModel t) {
							// The account is recorded before MainActivity starts, so the stored
							// login state is already set when that screen opens.
							saveAccount();
							UserCache.setUser(SecurityCodeActivity.this, t);
							AppSettings.getInstance(SecurityCodeActivity.this).setLoginType(1);
							goToMain();
						}

						@Override
						public void onError(String msg, int code) {
							// A failure shows the server's message in the tip line and leaves the
							// screen open for another try.
							showTip(msg);
						}
					});
		}
	}

	private void saveAccount() {
		// Reads the intent again rather than reusing the values sent to verifyAndLogin, and trims
		// the password before it is signed.
		String username = getIntent().getStringExtra("username").trim();
		String password = LoginActivity.signPassword(this, getIntent().getStringExtra("password")
				.trim());

		// Loads the existing record and changes only these four fields, so other stored values
		// such as the gesture password are kept.
		UserAccountInfo ai = UserStorage.loadAccountInfo(this);
		ai.remember = true;
		ai.username = username;
		ai.password = password;
		ai.loginState = true;
		UserStorage.saveAccountInfo(this, ai);
	}

	private void goToMain() {
		startActivity(new Intent(this, MainActivity.class));
		// The result is set before finish so that the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
