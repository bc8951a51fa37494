/*
 * Base for the app's screens. onCreate runs beforeLayout, sets the layout when layoutResId is
 * non-zero, applies one status-bar mode chosen by overridable flags, registers with AppManager and
 * then calls initialize. onPause stores the elapsed-realtime time and class name in AppSettings;
 * onResume compares them to lock after three minutes and registers with EventBus so important push
 * messages show a dialog. onDestroy cancels requests tagged with the activity and clears
 * registrations. It also provides MainActivity hand-offs, 401 handling, key-listener fan-out and
 * tag-based fragment switching.
 */
package com.weldenex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.dialog.PushMessageDialog;
import com.weldenex.model.EventBusRegisterMessage;
import com.weldenex.model.HandlePushMessageResponse;
import com.weldenex.model.PushMessage;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.net.RequestManager;
import com.weldenex.util.ActivityRecycler;
import com.weldenex.util.AppManager;
import com.weldenex.util.StatusBarUtils;
import com.weldenex.util.ToastUtils;
import com.weldenex.util.UserStorage;
import com.weldenex.util.VibratorHelper;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity基类，由集成此类的Activity自行设置锁等级 由此类实现公共功能
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Subclasses turn this off to exempt a screen from the three-minute auto-lock; checked in
     * lockIfRemembered.
     */
    private boolean gestureLockEnabled = true;
    /**
     * Must be set before the first onResume (for example in initialize), since registration and
     * unregistration both read it.
     */
    private boolean eventBusEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the content view is set.
        beforeLayout();
        if (layoutResId() != 0) {
            setContentView(layoutResId());
        }
        // Only the first true mode applies: immersive, then solid colour, then translucent with
        // the padded status_bar view.
        if (isImmersiveStatusBar()) {
            StatusBarUtils.setFullScreen(this);
        } else if (hasStatusBarColor()) {
            StatusBarUtils.setStatusBarColor(this, statusBarColor());
        } else if (hasStatusBarView()) {
            // 透明状态
            StatusBarUtils.setTranslucentStatus(this);
            applyStatusBarPadding();
        }
        // Applied in every non-immersive mode when the subclass asks for it.
        if (!isImmersiveStatusBar() && hasDarkStatusBarText()) {
            StatusBarUtils.setNavigationHidden(this);
        }
        // Registered before initialize, so the activity is on the stack even if initialize
        // finishes it.
        AppManager.getInstance().pushActivity(this);
        initialize(savedInstanceState);
    }

    /**
     * 是否设置状态栏颜色
     */
    protected boolean hasStatusBarColor() {
        return true;
    }

    protected int statusBarColor() {
        return getResources().getColor(R.color.major_blue);
    }

    /**
     * 应用填充实现适配状态栏
     */
    private void applyStatusBarPadding() {
        // The status_bar view is optional in the layout; when present it is coloured and sized to
        // the status bar's height.
        View statusBar = findViewById(R.id.status_bar);
        if (statusBar != null) {
            statusBar.setBackgroundColor(statusBarColor());
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = StatusBarUtils.getStatusBarHeight(this);
            statusBar.setLayoutParams(lp);
        }
    }

    /**
     * 创建界面前回调
     */
    protected void beforeLayout() {

    }

    /**
     * 是否使用透明状态栏并调整状态栏占位视图
     */
    protected boolean hasStatusBarView() {
        return true;
    }

    /**
     * 设置布局后调用，在此处进行初始化
     */
    protected abstract void initialize(Bundle savedInstanceState);

    /**
     * 布局资源，为0则不自动设置
     */
    protected abstract int layoutResId();

    /**
     * 沉浸式状态栏
     */
    protected boolean isImmersiveStatusBar() {
        return false;
    }

    protected boolean hasDarkStatusBarText() {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the same flags each time the window regains focus.
        if (hasFocus) {
            if (isImmersiveStatusBar()) {
                StatusBarUtils.setFullScreen(this);
            } else if (hasDarkStatusBarText()) {
                StatusBarUtils.setNavigationHidden(this);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The lock check runs before EventBus registration.
        checkLockOnResume();

        registerEventBus();
    }

    /**
     * 记录暂停时间
     */
    @Override
    protected void onPause() {
        super.onPause();
        recordPause();

        unregisterEventBus();
    }

    @Override
    protected void onDestroy() {
        // 中止网络请求
        RequestManager.getInstance().cancelByTag(this);
        // 从界面堆栈中移除
        AppManager.getInstance().removeActivity(this);
        // 清除按键监听
        clearKeyListeners();
        ActivityRecycler.recycleActivity(this);
        super.onDestroy();
    }

    /**
     * 根据设置决定是否启动锁屏
     */
    public void lockIfRemembered() {
        UserAccountInfo account = UserStorage.loadAccountInfo(this);
        if (gestureLockEnabled && account.remember && account.hasGesturePassword) {
            startLockScreen();
        }
    }

    /**
     * 检测是否超过3分钟未操作，如果超过，则锁屏
     */
    private void checkLockOnResume() {
        AppSettings settings = AppSettings.getInstance(this);
        // Only applies when the last paused activity was this same class. For example, paused at
        // 1,000,000 ms and resumed at 1,200,000 ms gives 200,000 ms, which is at least 180,000 ms,
        // so the screen locks. A stored time of 0 never locks.
        if (getClass().getSimpleName().equals(settings.getActivityName())) {
            long millis = SystemClock.elapsedRealtime() - settings.getActivityPauseTime();
            if (settings.getActivityPauseTime() != 0 && millis >= 3 * 60 * 1000) {
                // 达到3分钟自动锁屏策略
                lockIfRemembered();
            }
        }
        // Resetting to 0 means a later resume without a new pause cannot lock again.
        settings.setActivityPause(0, getClass().getSimpleName());
    }

    private void recordPause() {
        AppSettings.getInstance(this).setActivityPause(SystemClock.elapsedRealtime(),
                getClass().getSimpleName());
    }

    private void registerEventBus() {
        if (eventBusEnabled && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            // A registration notice is posted each time this activity newly registers.
            EventBus.getDefault().post(new EventBusRegisterMessage());
        }
    }

    private void unregisterEventBus() {
        if (eventBusEnabled && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    protected void setGestureLockEnabled(boolean enabled) {
        gestureLockEnabled = enabled;
    }

    protected void setEventBusEnabled(boolean enabled) {
        this.eventBusEnabled = enabled;
    }

    public void logout() {
        // logout, startLockScreen and relogin all start MainActivity with one boolean extra naming
        // the action.
        Intent intent = new Intent();
        intent.putExtra("LOGOUT", true);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    private void startLockScreen() {
        Intent intent = new Intent();
        intent.putExtra("LOCK_SCREEN", true);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    public void relogin() {
        Intent intent = new Intent();
        intent.putExtra("RELOGIN", true);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    public void handleError(String msg, int code) {
        // 401 goes to relogin with no toast; any other code shows msg as a toast.
        switch (code) {
            case 401:
                relogin();
                break;
            default:
                ToastUtils.showToast(this, msg);
                break;
        }
    }

    // --------------------------------------------------
    // Key events
    // --------------------------------------------------

    LinkedList<KeyListener> keyListeners;

    public interface KeyListener {
        boolean onKeyEvent(int keyCode, KeyEvent event);
    }

    /**
     * 添加按键监听
     */
    public void addKeyListener(KeyListener listener) {
        // The list is created lazily; null listeners are ignored and duplicates are kept.
        if (keyListeners == null) {
            keyListeners = new LinkedList<>();
        }
        if (listener != null) {
            keyListeners.add(listener);
        }
    }


    /**
     * 移除按键监听
     */
    public void removeKeyListener(KeyListener listener) {
        if (keyListeners != null) {
            keyListeners.remove(listener);
        }
    }

    /**
     * 清空按键监听
     */
    public void clearKeyListeners() {
        if (keyListeners != null) {
            keyListeners.clear();
            keyListeners = null;
        }
    }

    /**
     * 分发按键事件到注册监听的对象
     *
     * @return true 如果事件被某个监听消耗
     */
    public boolean dispatchToKeyListeners(int keyCode, KeyEvent event) {
        if (keyListeners == null) {
            return false;
        }

        boolean consumed = false;
        for (KeyListener l : keyListeners) {
            // The listener call sits on the left of ||, so every listener sees the event even
            // after an earlier one consumed it; the result is true if any did.
            consumed = l.onKeyEvent(keyCode, event) || consumed;
        }
        return consumed;
    }


    // --------------------------------------------------
    // SupportFragment utils
    // --------------------------------------------------

    protected Fragment showFragment(int containerViewId, Class<? extends Fragment> fragmentClass) {
        // Passing Fragment.class hides only a fragment tagged "Fragment", so in practice the
        // target is shown or added and nothing else is hidden.
        return switchFragment(containerViewId, fragmentClass, Fragment.class);
    }

    protected Fragment switchFragment(int containerViewId, Class<? extends Fragment> fragmentClass,
                                      Class<? extends Fragment>... otherFragmentsClasses) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = null;
        // Fragments are tagged by simple class name, so two fragment classes with the same simple
        // name would share a tag.
        String tag = fragmentClass.getSimpleName();
        try {
            fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                ft.show(fragment);
                fragment.setUserVisibleHint(true);
            } else {
                // Needs a public no-argument constructor; if instantiation fails, the method
                // returns null and commits only the hides already queued.
                fragment = fragmentClass.newInstance();
                ft.add(containerViewId, fragment, tag);
            }

            for (Class<? extends Fragment> cls : otherFragmentsClasses) {
                Fragment otherFrag = fm.findFragmentByTag(cls.getSimpleName());
                if (otherFrag != null) {
                    ft.hide(otherFrag);
                    otherFrag.setUserVisibleHint(false);
                }
            }

        } catch (InstantiationException | IllegalAccessException e) {
        }
        // Allowing state loss lets the switch run after state is saved, but the change may not
        // survive a restore.
        ft.commitAllowingStateLoss();
        return fragment;
    }

    @SuppressWarnings("unchecked")
    protected <Fragment> Fragment findFragment(Class<Fragment> fragmentClass) {
        FragmentManager fm = getSupportFragmentManager();
        return (Fragment) fm.findFragmentByTag(fragmentClass.getSimpleName());
    }

    public void showMessage(String message) {
        LifeCycleDialogs.Builder builder = LifeCycleDialogs.create(this);
        builder.title("维护大师");
        builder.message(message);
        // OK only dismisses the dialog.
        builder.positiveButton("确定", null);
        builder.show();
    }

    public void showFinishDialog(String title, String msg) {
        // A finishing activity shows nothing; the dialog fragment needs no window yet. Once shown,
        // the dialog cannot be dismissed except through OK, which finishes the activity.
        if (isFinishing()) {
            return;
        }
        LifeCycleDialogs.Builder builder = LifeCycleDialogs.create(this);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        builder.title(title);
        builder.message(msg);
        builder.positiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveImportantPushMessage(PushMessage message) {
        // Also checked here because the flag may have been turned off after registration.
        if (eventBusEnabled) {
            PushMessageDialog pushMessageDialog = new PushMessageDialog(this, message);
            pushMessageDialog.show();
            // 振动模式，-1表示不重复
            VibratorHelper.vibratePattern(this, new long[]{100, 400, 100, 400}, -1);

            // 通知推送消息已处理
            EventBus.getDefault().post(new HandlePushMessageResponse(message));
        }
    }

}
