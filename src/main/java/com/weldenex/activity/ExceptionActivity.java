/*
 * Shows a full-screen error dialog with two exits, the confirm button and the back key, and both
 * end in onBackPressed. That method finishes this screen and then calls AppManager to exit the
 * whole app. Gesture lock and event bus handling are turned off for this screen.
 */
package com.weldenex.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.example.maintenancemaster.R;
import com.weldenex.util.AppManager;

public class ExceptionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int layoutResId() {
        return R.layout.dialog_exception;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        setGestureLockEnabled(false);
        setEventBusEnabled(false);
        findViewById(R.id.dialog_exception_confirm).setOnClickListener(this);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_exception_confirm) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppManager.getInstance().exitApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed through onBackPressed, so pressing it always leads to
        // the app exit instead of plain default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
