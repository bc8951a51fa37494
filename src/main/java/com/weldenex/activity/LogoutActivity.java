/*
 * Dialog shown when the account has been logged in on another device, whose text and confirm
 * action both depend on the login type in AppSettings. For type 1, set by password login, confirm
 * just closes the dialog. For any other type, such as 2 from fingerprint or gesture unlock,
 * confirm calls logout. The back key is swallowed, so the dialog can only be left through the
 * confirm button.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;

/**
 * 注销退出系统界面
 */
public class LogoutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int layoutResId() {
        return R.layout.aty_logout;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setEventBusEnabled(false);
        ((TextView) findViewById(R.id.logout_content_tv)).setText(
                AppSettings.getInstance(this).getLoginType() == 1 ?
                        "您的账号在其他设备上登录。如不是本人操作，您的密码可能已经泄露，请及时修改！" :
                        "您的账号在其他设备上登录，您已被迫下线！如不是本人操作，您的密码可能已经泄露，请及时修改！");
        findViewById(R.id.logout_confirm_tv).setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.logout_confirm_tv) {
            if (AppSettings.getInstance(this).getLoginType() == 1) {
                finish();
            } else {
                logout();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//按下的如果是BACK
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
