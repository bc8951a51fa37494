/*
 * Lock screen that asks for the gesture pattern and, when it matches the stored one, logs in again
 * with the saved account. Background services are stopped when it is created. Wrong attempts are
 * counted in AppSettings. The fifth failure, or the forget-password link, turns off the gesture
 * password and logs out to LoginActivity. Re-login goes to validateUser just as in
 * FingerprintActivity: success caches the user and opens MainActivity, a 401 logs out, and other
 * errors only show a toast.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.service.ServiceStopper;
import com.weldenex.util.TokenGenerator;
import com.weldenex.util.SignUtils;
import com.weldenex.util.UserStorage;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserCache;
import com.weldenex.view.PatternView;

import java.net.HttpURLConnection;

/**
 * 锁屏界面
 */
public class GestureLoginActivity extends BaseActivity implements View.OnClickListener, PatternView.OnCompleteListener {

    private TextView tipTextView, forgetPwdTextView;
    private PatternView patternView;

    @Override
    protected int layoutResId() {
        return R.layout.aty_gesture_login;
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
        setGestureLockEnabled(false);
        setEventBusEnabled(false);
        initViews();
        ServiceStopper.stopServices(this);
    }


    /**
     * 初始化实例对象.
     */
    private void initViews() {
        tipTextView = (TextView) findViewById(R.id.gesture_login_tip);
        patternView = (PatternView) findViewById(R.id.gesture_login_getsture_content_pv);
        forgetPwdTextView = (TextView) findViewById(R.id.gesture_login_forget_pwd_Tv);
        forgetPwdTextView.setOnClickListener(this);

        patternView.setOnCompleteListener(this);
        // The tip text comes from the lockTip extra of the launching Intent. Without that extra
        // the line stays empty.
        tipTextView.setText(getIntent().getStringExtra("lockTip"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gesture_login_forget_pwd_Tv) {
            resetGesturePassword();
            //注销程序
            logout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComplete(String p, int len) {
        UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);

        // The drawn pattern is accepted if it equals the stored gesturePassword as is, or equals
        // it after encodePattern, so either stored form unlocks.
        if (p.equals(accountInfo.gesturePassword) || p.equals(patternView.encodePattern(accountInfo.gesturePassword))) {
            patternView.setState(1);
            patternView.reset();
            tipTextView.setVisibility(View.INVISIBLE);
            // A match zeroes the failure counter, so the next mistakes start again from five
            // allowed attempts.
            AppSettings.getInstance().setGestureAuthErrorCount(0);

            //账号密码登录
            loginWithAccount(accountInfo.username, accountInfo.password);
            return;
        }
        patternView.setState(2);
        // The counter lives in AppSettings rather than in this activity. Example: a stored 3 gives
        // count 4, which is below 5, so the tip says 1 attempt remains and 4 is saved; the next
        // miss gives 5 and triggers reset and logout.
        int count = AppSettings.getInstance().getGestureAuthErrorCount() + 1;
        if (count >= 5) {
            // Zeroed before logout so the count does not carry over to the next gesture setup.
            AppSettings.getInstance().setGestureAuthErrorCount(0);
            resetGesturePassword();
            //注销程序
            logout();
        } else {
            tipTextView.setText("密码错误,还剩" + (5 - count) + "次尝试机会");
            AppSettings.getInstance().setGestureAuthErrorCount(count);
        }
    }

    /**
     * 重置手势密码.
     */
    private void resetGesturePassword() {
        // Only the remember and hasGesturePassword flags are cleared. The gesturePassword value
        // itself is left in storage.
        UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);
        accountInfo.remember = false;
        accountInfo.hasGesturePassword = false;
        UserStorage.saveAccountInfo(this, accountInfo);
    }

    private void loginWithAccount(String name, String pwd) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            logout();
            return;
        }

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
                        UserCache.setUser(GestureLoginActivity.this, response);
                        AppSettings.getInstance(GestureLoginActivity.this).setLoginType(2);
                        goToMain();
                    }

                    @Override
                    public void onError(String desc, int code) {
                        // Unlike FingerprintActivity, nothing is restarted on other errors. The
                        // pattern was already reset on match, so the user can draw again.
                        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            logout();
                        } else {
                            ToastUtils.showToast(getApplicationContext(), desc);
                        }
                    }
                });
    }

    /**
     * 注销.
     */
    @Override
    public void logout() {
        // Clears the stored password and loginState, sets the cached user to null and replaces
        // this screen with LoginActivity. The username stays for prefilling.
        UserAccountInfo accountInfo = UserStorage.loadAccountInfo(this);
        accountInfo.password = null;
        accountInfo.loginState = false;
        UserStorage.saveAccountInfo(this, accountInfo);

        //清除用户缓存
        UserCache.setUser(this, null);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
