/*
 * Unlocks the app by fingerprint and then logs in again with the stored account. Each resume
 * creates a fresh FingerprintAuthenticator and starts listening, and each pause detaches the
 * listener and cancels it. A successful scan reads the saved username and password from
 * UserStorage and posts them to validateUser. Server success caches the returned user and opens
 * MainActivity. A 401 or missing credentials clears the stored password and goes to LoginActivity,
 * and other errors restart scanning and show a toast. The text link switches to gesture unlock
 * instead.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.fingerprint.FingerprintAuthenticator;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.TokenGenerator;
import com.weldenex.util.SignUtils;
import com.weldenex.util.UserStorage;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserCache;

import java.net.HttpURLConnection;

/**
 * 指纹解锁界面
 */
public class FingerprintActivity extends BaseActivity implements View.OnClickListener,
        FingerprintAuthenticator.FingerprintListener {

    private TextView errorTextView;
    private ImageView iconImageView;
    private TextView otherWayTextView;

    /**
     * Replaced on every startAuthentication call, and cancelAuthentication acts on whichever
     * instance is current. The resume/pause pairing keeps at most one authenticator listening to
     * this activity.
     */
    private FingerprintAuthenticator fingerprintHelper;

    @Override
    protected int layoutResId() {
        return R.layout.aty_fingerprint;
    }

    @Override
    protected boolean hasStatusBarColor() {
        return false;
    }

    @Override
    protected boolean hasDarkStatusBarText() {
        return true;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        errorTextView = (TextView) findViewById(R.id.fingerprint_error_txv);
        iconImageView = (ImageView) findViewById(R.id.fingerprint_icon_imv);

        otherWayTextView = (TextView) findViewById(R.id.fingerprint_otherway_txv);
        otherWayTextView.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        startAuthentication();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Cancelling before super.onPause stops the scan and drops this activity as listener while
        // the screen leaves the foreground.
        cancelAuthentication();
        super.onPause();
    }

    /**
     * 指纹认证.
     *
     * @return 是否成功
     */
    private boolean startAuthentication() {
        // A new authenticator is built each time rather than reusing the one cancelled in onPause
        // or in the request error path. When isAvailable is false nothing is started, and only the
        // other-way link remains usable.
        fingerprintHelper = new FingerprintAuthenticator();
        fingerprintHelper.setListener(this);
        if (fingerprintHelper.isAvailable()) {
            fingerprintHelper.authenticate();
            return true;
        }
        return false;
    }

    /**
     * 释放指纹认证.
     */
    private void cancelAuthentication() {
        if (null != fingerprintHelper) {
            fingerprintHelper.setListener(null);
            fingerprintHelper.cancel();
        }
    }

    /**
     * 展示指纹错误提示.
     *
     * @param text 错误提示内容
     */
    private void showError(String text) {
        if (null != errorTextView) {
            errorTextView.setTextColor(getResources().getColor(R.color.minor_warning));
            errorTextView.setText(text);
        }
        showErrorIcon();
    }

    /**
     * 指纹解锁样式更新.
     */
    private void showErrorIcon() {
        if (null != iconImageView) {
            iconImageView.setImageResource(R.drawable.fingerprint_red);
        }
    }

    /**
     * 展示指纹操作提示.
     *
     * @param text 指纹操作提示内容
     */
    private void showTip(String text) {
        if (null != errorTextView) {
            errorTextView.setTextColor(getResources().getColor(R.color.minor_indicator));
            errorTextView.setText(text);
        }
        showNormalIcon();
    }

    /**
     * 指纹解锁样式还原.
     */
    private void showNormalIcon() {
        if (null != iconImageView) {
            iconImageView.setImageResource(R.drawable.fingerprint_blue);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fingerprint_otherway_txv) {
            goToGestureLogin();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSuccess() {
        showTip("指纹验证通过");
        // Replays the account that LoginActivity saved after a full login. That stored password is
        // already the signed form, and it is signed again with the time below.
        UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);
        //登录操作
        loginWithAccount(accountInfo.username, accountInfo.password);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(String text) {
        showError(text);
    }

    private void loginWithAccount(String name, String pwd) {
        // After logout the stored password is null, so it cannot be replayed and the user is sent
        // to the full login screen instead.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            logout();
            return;
        }

        // Sends flag 2 here, where the first password step in LoginActivity sends 0. logoutTopic
        // is built as app.<token>.logout from TokenGenerator for this device and user.
        RequestManager.getInstance().newBuilder()
                .activity(this)
                .message("正在登录，请稍后...")
                .url("validateUser")
                .param("username", name)
                .param("password", SignUtils.signWithTime(pwd, name))
                .param("flag", "2")
                .param("logoutTopic", "app.".concat(TokenGenerator.generateToken(this, name)).concat(".logout"))
                .tag(this)
                .execute(new EntityResultParser<UserModel>() {
                    @Override
                    public void onSuccess(UserModel response) {
                        UserCache.setUser(FingerprintActivity.this, response);
                        // Login type 2 makes LogoutActivity show the forced-offline text and log
                        // out on confirm instead of only closing.
                        AppSettings.getInstance(FingerprintActivity.this).setLoginType(2);
                        goToMain();
                    }

                    @Override
                    public void onError(String desc, int code) {
                        // The current authenticator is cancelled before either branch, so a retry
                        // starts from a new instance and a logout leaves none running.
                        cancelAuthentication();
                        // HTTP 401 means the stored credentials were rejected, so they are cleared
                        // through logout. Any other error keeps the account and lets the user scan
                        // again.
                        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            logout();
                        } else {
                            startAuthentication();
                            ToastUtils.showToast(getApplicationContext(), desc);
                        }
                    }
                });
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 注销.
     */
    @Override
    public void logout() {
        // Only password and loginState are cleared. The username stays stored, so LoginActivity
        // can prefill it, while its password field comes up empty.
        UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);
        accountInfo.password = null;
        accountInfo.loginState = false;
        UserStorage.saveAccountInfo(this, accountInfo);

        //清除用户缓存
        UserCache.setUser(this, null);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * 前往手势解锁界面.
     */
    private void goToGestureLogin() {
        // Finishing here means back from the gesture screen does not return to this one.
        startActivity(new Intent(this, GestureLoginActivity.class));
        finish();
    }
}
