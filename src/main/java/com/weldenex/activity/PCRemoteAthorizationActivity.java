/*
 * Full-screen prompt with allow and reject choices for a remote PC request. Either choice sends
 * the cached user's credentials and an acceptType code to the server: "203" for allow, "204" for
 * reject. On success the screen closes, MainActivity opens and a toast reports the choice. On
 * error the message is handled and the screen closes. The back key-down is consumed here, so
 * leaving goes through these request callbacks.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.example.maintenancemaster.R;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserCache;

/**
 *  PC远程接受拒绝
 */

public class PCRemoteAthorizationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initialize(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setEventBusEnabled(false);
        findViewById(R.id.pc_remote_authorization_allow_tv).setOnClickListener(this);
        findViewById(R.id.pc_remote_authorization_reject_tv).setOnClickListener(this);

    }

    @Override
    protected int layoutResId() {
        return R.layout.aty_pc_remote_authorization ;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pc_remote_authorization_allow_tv:
                sendAuthorization("203");
                break;
            case R.id.pc_remote_authorization_reject_tv:
                sendAuthorization("204");

		break;
	default:
		break;
	}
}


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also called from both request callbacks, so the fade is applied each time the screen is
        // closed that way.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void sendAuthorization(final String acceptType) {
        UserModel user = UserCache.getUser(PCRemoteAthorizationActivity.this);
        RequestManager.getInstance().newBuilder().activity(PCRemoteAthorizationActivity.this)
                .message("请稍等...").tag(this).url("sendRedisValidateMsg")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("acceptType", acceptType)
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<Object>(){
                    @Override
                    public void onSuccess(Object result) {
                        onBackPressed();
                        openMainActivity();
                        // Uses the application context because this activity is already finishing.
                        // Only "203" reports acceptance; any other code reports rejection.
                        ToastUtils.showToast(getApplicationContext(), "203".equals(acceptType) ? "已接受请求" : "已拒绝请求");
                    }

                    @Override
                    public void onError(String message, int returnCode) {
                        handleError(message, returnCode);
                        onBackPressed();
                    }
                });
    }

    private void openMainActivity() {
        Intent intent = new Intent(PCRemoteAthorizationActivity.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // The back key-down is consumed instead of passed on. Only the request callbacks call
            // onBackPressed.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
