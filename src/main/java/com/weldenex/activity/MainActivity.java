/*
 * Hosts the app's three bottom tabs and is where session events are routed. initialize wires the
 * tab group, selects the remote tab and may hide the monitor tab. It then runs the launch intent
 * through onNewIntent, so a LOGOUT, LOCK_SCREEN or RELOGIN flag is handled the same way at launch
 * as later. Each of those branches saves account state, opens a login or unlock screen and
 * finishes this activity. The MQTT service starts only when that check did not finish the
 * activity. On every resume a gesture-password prompt may appear, and leaving needs two back
 * presses within two seconds.
 */
package com.weldenex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.fragment.BarHomeFragment;
import com.weldenex.fragment.MineFragment;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;
import com.weldenex.mqtt.MQTTService;
import com.weldenex.service.ServiceStopper;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserCache;
import com.weldenex.util.UserStorage;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
    private RadioGroup mainTabGroup;
    private RadioButton remoteTabButton, monitorTabButton;

    @Override
    protected void initialize(Bundle savedInstanceState){
        // The listener is attached before the remote tab is checked, so checking it on the next
        // lines fires onCheckedChanged and shows BarHomeFragment as the first tab.
        mainTabGroup = (RadioGroup)findViewById(R.id.main_tab_home);
        mainTabGroup.setOnCheckedChangeListener(this);
        remoteTabButton = (RadioButton)findViewById(R.id.main_tab_remote_rb);
        remoteTabButton.setChecked(true);
        monitorTabButton = (RadioButton)findViewById(R.id.main_tab_monitor_rb);
        // Runs after the remote tab is checked. It only hides the monitor tab, and only when the
        // cached user's passport type is 3.
        hideMonitorTabIfRestricted();

        overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
        // The launch intent goes through the same flag handling as later intents, so a LOGOUT,
        // LOCK_SCREEN or RELOGIN extra in it can finish the activity right here.
        onNewIntent(getIntent());
        // isFinishing is true when one of onNewIntent's branches called finish. In that case the
        // MQTT service is not started.
        if(!isFinishing())
            startService(new Intent(this, MQTTService.class));
    }

    private void hideMonitorTabIfRestricted(){
        UserModel user = UserCache.getUser(this);
        if(user.getPassportType() == 3)
            monitorTabButton.setVisibility(View.GONE);
    }

    @Override
    protected int layoutResId(){
        return R.layout.activity_main;
    }

    @Override
    protected boolean hasStatusBarColor(){
        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        showGestureTipIfUnset();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId){
        // Each case passes the checked tab's fragment class first, followed by the other two tab
        // classes. Any other id changes nothing.
        switch(checkedId){
            case R.id.main_tab_remote_rb:
                switchFragment(R.id.main_fragment_home, BarHomeFragment.class, MonitorPanelFragment.class, MineFragment.class);
                break;
            case R.id.main_tab_monitor_rb:
                switchFragment(R.id.main_fragment_home, MonitorPanelFragment.class, BarHomeFragment.class, MineFragment.class);
                break;
            case R.id.main_tab_mine_rb:
                switchFragment(R.id.main_fragment_home, MineFragment.class, MonitorPanelFragment.class, BarHomeFragment.class);
                break;
        }
    }

    private void showGestureTipIfUnset(){
        UserAccountInfo account = UserStorage.loadAccountInfo(this);
        // Runs on every resume while the saved account keeps auto-login but has no gesture
        // password. The dialog cannot be dismissed by back or an outside touch, and its only
        // button opens SetGestureActivity.
        if(account.remember && !account.hasGesturePassword) // 自动登录但未设置手势密码
            LifeCycleDialogs.createWithTag(this, "gestureTip")
                    .cancelable(false).canceledOnTouchOutside(false)
                    .title("维护大师").message("您还未设置手势密码，请前去设置")
                    .positiveButton("确定", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            startActivity(new Intent(MainActivity.this, SetGestureActivity.class));
                        }
                    }).show();
    }

    @Override
    protected void onNewIntent(Intent intent){
        // The flags are tested in order LOGOUT, LOCK_SCREEN, RELOGIN, and only the first true one
        // is acted on. A null intent, or one without these flags, does nothing.
        if(intent != null && intent.getBooleanExtra("LOGOUT", false)){
            // 退出登录
            UserAccountInfo info = UserStorage.loadAccountInfo(this);
            info.password = null;
            info.loginState = false;
            UserStorage.saveAccountInfo(this, info);
            // Only the logout branch also clears the cached user. The other two branches leave
            // UserCache as it is.
            UserCache.setUser(this, null);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }else if(intent != null && intent.getBooleanExtra("LOCK_SCREEN", false)){
            // 锁定屏幕
            UserAccountInfo info = UserStorage.loadAccountInfo(this);
            // All three conditions must hold to offer an unlock screen instead of a fresh login. A
            // non-zero fingerprint state picks FingerprintActivity, and zero picks the gesture
            // screen.
            if(info.hasGesturePassword && info.loginState && info.remember){
                // 已设置手势密码，且已登录
                if(AppSettings.getInstance().getFingerprintState() != 0)
                    startActivity(new Intent(this, FingerprintActivity.class));
                else{
                    Intent lockIntent = new Intent(this, GestureLoginActivity.class);
                    // Only the lock branch passes lockTip. RELOGIN opens the same gesture screen
                    // without it.
                    lockIntent.putExtra("lockTip", "您长时间未进行操作，软件已安全锁定。");
                    startActivity(lockIntent);
                }
            }else{
                // 否则清除密码并返回登录页
                info.password = null;
                info.loginState = false;
                UserStorage.saveAccountInfo(this, info);
                startActivity(new Intent(this, LoginActivity.class));
            }
            // Called after either sub-branch, so the main screen never stays under the unlock or
            // login screen.
            finish();
        }else if(intent != null && intent.getBooleanExtra("RELOGIN", false)){
            // 重新登录
            UserAccountInfo info = UserStorage.loadAccountInfo(this);
            // Same rule as LOCK_SCREEN. Clearing the password when it fails forces a full login
            // next time.
            if(info.hasGesturePassword && info.loginState && info.remember){
                // 已设置手势密码，且已登录
                if(AppSettings.getInstance().getFingerprintState() != 0)
                    startActivity(new Intent(this, FingerprintActivity.class));
                else
                    startActivity(new Intent(this, GestureLoginActivity.class));
            }else{
                // 否则清除密码并返回登录页
                info.password = null;
                info.loginState = false;
                UserStorage.saveAccountInfo(this, info);
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        }
    }

    /**
     * Time in ms of the last back press that showed the exit toast. It starts at 0, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // 连按两次返回退出应用
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // dispatchToKeyListeners gets the key first. If it consumes the key, no exit toast appears.
            if(dispatchToKeyListeners(event.getKeyCode(), event))
                return true;
            // Example: with lastBackPressTime 0, a press at 10000 gives 10000 > 2000, so the toast
            // shows and the press is consumed. A second press at 11500 gives 1500, skips this
            // block and goes to the default handling.
            if(System.currentTimeMillis() - lastBackPressTime > 2000){
                ToastUtils.showToast(this, "再按一次退出维护大师");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            }
        }
        // Other keys, key-up events, and a second back press inside the two-second window all
        // reach the default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed(){
        // Services are stopped before the default back behaviour closes the activity.
        ServiceStopper.stopServices(this);
        super.onBackPressed();
    }
}
