/*
 * Lets a user who forgot the gesture password prove identity with the account password, then opens
 * SetGestureActivity and closes itself. The username is taken from the account saved by
 * UserStorage, so only the password is typed. The password goes through SignUtils before
 * validateUser is called. Server failures and empty input both appear in the tip line on this
 * screen rather than going through handleError.
 */
package com.weldenex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.SignUtils;
import com.weldenex.util.UserStorage;

public class VerifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView backView;
    private TextView titleView;
    private EditText passwordEdit;
    private TextView confirmView;
    private TextView tipView;

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // This screen stands in for the gesture check, so BaseActivity's gesture lock is turned
        // off for it, along with its event bus handling.
        setGestureLockEnabled(false);
        setEventBusEnabled(false);
        initViews();
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.title_back_tv);
        titleView = (TextView) findViewById(R.id.title_subject_tv);
        passwordEdit = (EditText) findViewById(R.id.pv_password_edt);
        tipView = (TextView) findViewById(R.id.pv_tip_txv);
        confirmView = (TextView) findViewById(R.id.pv_confirm_btn);

        confirmView.setOnClickListener(this);
        backView.setOnClickListener(this);

        titleView.setText("忘记手势密码");
    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_pwd_verify;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pv_confirm_btn:
                UserAccountInfo user = UserStorage.loadAccountInfo(VerifyPasswordActivity.this);
                // Surrounding spaces are trimmed, so a password made only of spaces counts as
                // empty below.
                verifyPassword(user.username, passwordEdit.getText().toString().trim());
                break;
            case R.id.title_back_tv:
                finish();
                break;
        }
    }

    private void showTip(String msg) {
        tipView.setText(msg);
    }

    private void verifyPassword(String username, String password) {
        // If either value is empty the request is skipped, so a saved account without a username
        // gets the same prompt as an empty password.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            RequestManager.getInstance().newBuilder()
                    .activity(this)
                    .message("正在登录，请稍后...")
                    .url("validateUser")
                    .param("username", username)
                    .param("password", SignUtils.signWithTime(SignUtils.sign(password), username))
                    .param("flag", "2")
                    .tag(this)
                    .execute(new EntityResultParser<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                            onPasswordVerified();
                        }

                        @Override
                        public void onError(String tip, int tag) {
                            showTip(tip);
                        }
                    });
        } else {
            showTip("请输入通行证密码");
        }
    }

    private void onPasswordVerified() {
        // The keyboard is hidden while the edit field is still attached, before finish closes the
        // window.
        hideKeyboard(passwordEdit);
        Intent intent = new Intent(this, SetGestureActivity.class);
        startActivity(intent);
        finish();
    }

    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder token = v.getWindowToken();
            // A missing service, or a view without a window token because it is not attached,
            // leaves the keyboard as it is.
            if (imm != null && token != null) {
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

}
