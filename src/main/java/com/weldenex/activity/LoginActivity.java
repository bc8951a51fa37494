/*
 * Password login screen. In the normal build the login button first sends the username and a
 * signed, time-stamped password to validateUser with flag 0. When that succeeds, or the server
 * says the last code is still valid, it opens SecurityCodeActivity and closes itself once that
 * returns RESULT_OK. With AppBuildFlags.enableTrace set it skips that step and calls loginWithCode
 * directly with a fixed code. There it saves the account, caches the user, sets login type 1 and
 * opens MainActivity. Fields are prefilled from saved state or else from UserStorage.
 */
package com.weldenex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppBuildFlags;
import com.weldenex.AppSettings;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.service.ServiceStopper;
import com.weldenex.gyroscope.GyroscopeController;
import com.weldenex.util.TokenGenerator;
import com.weldenex.util.FocusBackgroundBinder;
import com.weldenex.util.SignUtils;
import com.weldenex.util.UserStorage;
import com.weldenex.util.UserCache;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText usernameEditText, passwordEditText;
    private Button loginButton;
    private TextView errorTextView;
    private ImageView userIconImageView, pwdIconImageView;
    private View userBlockView, pwdBlockView;

    @Override
    protected int layoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean hasStatusBarColor() {
        return false;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        setGestureLockEnabled(false);
        setEventBusEnabled(false);
        initFormViews(savedInstanceState);
        // Background services are stopped whenever this screen is created, as on the gesture lock
        // screen.
        ServiceStopper.stopServices(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Attached in onResume and detached in onPause, so the gyroscope controller only works
        // with this screen while it is in the foreground.
        GyroscopeController.getInstance().onActivityResume(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        GyroscopeController.getInstance().onActivityPause(this);
    }

    /**
     * 初始化实例对象.
     *
     * @param savedInstanceState 用于存取状态变量
     */
    private void initFormViews(Bundle savedInstanceState) {
        errorTextView = (TextView) findViewById(R.id.error_txt);
        userBlockView = findViewById(R.id.user_block);
        pwdBlockView = findViewById(R.id.pwd_block);

        initUsernameInput();
        initPasswordInput();

        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        //read the state variables collect from activity saved before when activity is recreated automatically.
        if (!restoreState(savedInstanceState)) {
            // On a fresh start the stored username and the stored, already signed password are
            // prefilled. After a logout the password is null, so that field comes up empty.
            UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);
            usernameEditText.setText(accountInfo.username);
            passwordEditText.setText(accountInfo.password);
        }
    }

    private void initUsernameInput() {
        usernameEditText = (EditText) findViewById(R.id.username_edt);
        userIconImageView = (ImageView) findViewById(R.id.user_icon_imv);
        // Each inner drawable pair belongs to the view at the same index: the first pair to the
        // icon and the second to the block background.
        FocusBackgroundBinder.bindFocusResources(
                usernameEditText,
                new View[]{userIconImageView, userBlockView},
                new int[][]{
                        {R.drawable.username_blank, R.drawable.username_blue},
                        {R.drawable.rect_white_corners, R.drawable.rect_stroke_blue_solid_white_corners},
                }
        );
    }

    private void initPasswordInput() {
        passwordEditText = (EditText) findViewById(R.id.password_edt);
        pwdIconImageView = (ImageView) findViewById(R.id.pwd_icon_imv);
        //获取焦点时，应用对应的背景.
        FocusBackgroundBinder.bindFocusResources(
                passwordEditText,
                new View[]{pwdIconImageView, pwdBlockView},
                new int[][]{
                        {R.drawable.password_blank, R.drawable.password_blue},
                        {R.drawable.rect_white_corners, R.drawable.rect_stroke_blue_solid_white_corners},
                }
        );
    }

    /**
     * @return return <code>true</code> if the previously saved state been restored, otherwise return <code>false</code>.
     */
    private boolean restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
			/*
             * if there are previously saved state, restore it.
			 */
            usernameEditText.setText(savedInstanceState.getString("username"));
            passwordEditText.setText(savedInstanceState.getString("password"));
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The trimmed text of both fields, including the password, is saved so restoreState can
        // put it back after recreation.
        outState.putString("username", usernameEditText.getText().toString().trim());
        outState.putString("password", passwordEditText.getText().toString().trim());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // With enableTrace the security-code screen is bypassed, and a fixed code and flag
                // 2 go straight to loginWithCode.
                if (AppBuildFlags.enableTrace) {
                    loginWithCode(
                            usernameEditText.getText().toString().trim(),
                            passwordEditText.getText().toString().trim(),
                            "222333", "2");
                } else {
                    login(
                            usernameEditText.getText().toString().trim(),
                            passwordEditText.getText().toString().trim());
                }
                break;
            default:
                break;
        }
    }

    private void login(final String username, final String password) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showError("帐号或密码不能为空");
            return;
        }

        // First step: flag 0 and no code. Success only means the code step can begin, so nothing
        // is saved or cached yet.
        RequestManager.getInstance().newBuilder()
                .activity(this)
                .message("请稍后...")
                .url("validateUser")
                .param("username", username)
                .param("password", SignUtils.signWithTime(signPassword(this, password), username))
                .param("flag", "0")
                .tag(this)
                .execute(new EntityResultParser<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        goToSecurityCode(username, password, "");
                    }

                    @Override
                    public void onError(String desc, int code) {
                        // The server message about the code being valid for five minutes is
                        // matched by exact text. The code screen still opens, with a tip to reuse
                        // the last code, while any other wording is shown as an error.
                        if ("验证码5分钟内有效。".equals(desc)) {
                            goToSecurityCode(username, password, "验证码发送过于频繁，请使用上次验证码");
                        } else {
                            showError(desc);
                        }
                    }
                });
    }

    private void showError(String error) {
        errorTextView.setText(error);
    }

    private void clearError() {
        errorTextView.setText(null);
    }

    /**
     * 账号信息校验.
     *
     * @param username 账号
     * @param password 密码
     * @param code     验证码
     * @param flag     终端类型
     */
    private void loginWithCode(String username, String password, String code, String flag) {
        // Empty credentials are checked before the code, so a blank form reports the
        // account/password message first.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showError("帐号或密码不能为空");
            return;
        }

        if (TextUtils.isEmpty(code)) {
            showError("未输入验证码");
            return;
        }

        // Signs the password as login() does, then adds the code and a logoutTopic built as
        // app.<token>.logout, so the full login completes in one request.
        RequestManager.getInstance().newBuilder()
                .activity(this)
                .message("正在登录，请稍后...")
                .url("validateUser")
                .param("username", username)
                .param("password", SignUtils.signWithTime(signPassword(this, password), username))
                .param("flag", flag)
                .param("code", code)
                .param("logoutTopic", "app.".concat(TokenGenerator.generateToken(this, username)).concat(".logout"))
                .tag(this)
                .execute(new EntityResultParser<UserModel>() {
                    @Override
                    public void onSuccess(UserModel response) {
                        // saveAccount reads the input fields again rather than the method
                        // arguments, so it stores what the fields hold when the response arrives.
                        saveAccount();
                        UserCache.setUser(LoginActivity.this, response);
                        // Login type 1 makes LogoutActivity only close its dialog on confirm
                        // instead of logging out.
                        AppSettings.getInstance(LoginActivity.this).setLoginType(1);
                        goToMain();
                    }

                    @Override
                    public void onError(String desc, int code) {
                        showError(desc);
                    }
                });
    }

    /**
     * 密码的签名. 输入框中仍是登录成功时保存的签名（打开界面时预填）时原样返回，否则返回签名.
     */
    static String signPassword(Context context, String password) {
        // Example: after an earlier login the stored password is S and the prefilled field still
        // holds S, so S is sent unchanged. If the user types P instead, SignUtils.sign(P) is used.
        // The callers' empty checks and saveAccount after login keep password non-null here.
        return password.equals(UserStorage.loadAccountInfo(context).password) ? password : SignUtils.sign(password);
    }

    /**
     * 跳转至验证码输入界面.
     *
     * @param username 账号
     * @param password 密码
     */
    private void goToSecurityCode(String username, String password, String tip) {
        // Clearing first means no stale error is shown when the user comes back from the code
        // screen.
        clearError();
        Intent intent = new Intent(this, SecurityCodeActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("tip", tip);
        // Request code 0 is what onActivityResult checks. The unsigned field text is passed on,
        // not the signed value.
        startActivityForResult(intent, 0);
    }

    /**
     * 跳转至主界面.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 登录成功后，保存/更新账号/密码信息.
     */
    private void saveAccount() {
        String username = usernameEditText.getText().toString().trim();
        // Trimmed and signed the same way as the request values, so the stored password is what
        // fingerprint and gesture unlock later replay.
        String password = signPassword(this, passwordEditText.getText().toString().trim());
        UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);
        accountInfo.remember = true;
        accountInfo.username = username;
        accountInfo.password = password;
        accountInfo.loginState = true;
        UserStorage.saveAccountInfo(this, accountInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 0 closes this screen. Any other result, such as back from the
        // code screen, leaves the form open for another try.
        if (Activity.RESULT_OK == resultCode && requestCode == 0) {
            finish();
        }
    }
}
