/*
 * Asks the user to redraw the current gesture before letting them set a new one. A correct pattern
 * opens SetGestureActivity and closes this screen. The stored account info is re-read from
 * UserStorage on every attempt. The logout link clears the stored gesture and remember flags
 * before calling logout, so the saved account no longer records a gesture password.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.util.UserStorage;
import com.weldenex.view.PatternView;

public class VerifyGesturePwdActivity extends BaseActivity implements View.OnClickListener, PatternView.OnCompleteListener {
    private TextView backView;
    private TextView titleView;
    private PatternView patternView;
    private TextView errorTipView;
    private View logoutView;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        initViews();
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.title_back_tv);
        titleView = (TextView) findViewById(R.id.title_subject_tv);
        patternView = (PatternView) findViewById(R.id.verify_pwd_gesture_pv);
        errorTipView = (TextView) findViewById(R.id.verify_pwd_error_tip_tv);
        logoutView = findViewById(R.id.verify_pwd_logout_txv);

        backView.setOnClickListener(this);
        patternView.setOnCompleteListener(this);
        logoutView.setOnClickListener(this);

        titleView.setText("修改手势密码");
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_verify_gesture_pwd;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.verify_pwd_logout_txv:
                clearGesturePassword();
                logout();
                break;
        }
    }

    private void clearGesturePassword() {
        UserAccountInfo userAccountInfo = UserStorage.loadAccountInfo(VerifyGesturePwdActivity.this);
        // Both flags are cleared and saved back in one write; the rest of the stored account info
        // is kept as loaded.
        userAccountInfo.remember = false;
        userAccountInfo.hasGesturePassword = false;
        UserStorage.saveAccountInfo(VerifyGesturePwdActivity.this, userAccountInfo);
    }

    @Override
    public void onComplete(String password, int step) {
        UserAccountInfo userAccountInfo = UserStorage.loadAccountInfo(VerifyGesturePwdActivity.this);
        // the stored password is accepted both as entered and in the pattern view's encoded form
        if (password.equals(userAccountInfo.gesturePassword) || password.equals(patternView.encodePattern(userAccountInfo.gesturePassword))) {
            errorTipView.setVisibility(View.GONE);
            patternView.setState(1);
            patternView.reset();
            openSetGesture();
        } else {
            // A mismatch keeps the user on this screen with the error text set; there is no limit
            // on attempts here.
            patternView.setState(2);

            errorTipView.setText("密码错误");
        }
    }

    private void openSetGesture() {
        // Finishing after starting the next screen keeps the verification step out of the back
        // stack.
        Intent intent = new Intent(this, SetGestureActivity.class);
        startActivity(intent);
        finish();
    }
}
