/*
 * Applies system UI flags and status bar colours to Activity and Dialog windows, with branches for
 * the API levels where the window calls differ.
 */
package com.weldenex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具
 */
public class StatusBarUtils {

    // 沉浸式全屏：内容延伸到透明状态栏下，隐藏导航栏
    public static void setFullScreen(Activity activity) {
        setFullScreen(activity.getWindow());
    }

    public static void setFullScreen(Dialog dialog) {
        setFullScreen(dialog.getWindow());
    }

    private static void setFullScreen(Window window) {
        // Example: these flags lay content under the status and navigation bars and hide the
        // navigation bar. Sticky immersive mode makes a swipe show the bars only briefly.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // 已是全屏时不再改窗口属性：改属性会重新布局，而布局回调里也会调用这里
        if (window.getDecorView().getSystemUiVisibility() == flags) return;
        // The status bar is made transparent before the flags are set, so content drawn underneath
        // shows through.
        setTranslucentStatus(window);
        window.getDecorView().setSystemUiVisibility(flags);
    }

    // 设置状态栏颜色
    public static void setStatusBarColor(Activity activity, int color) {
        // Below Lollipop the call does nothing, because Window.setStatusBarColor exists only from
        // that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // FLAG_TRANSLUCENT_STATUS would override the colour, and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to paint the bar at all.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    // 透明状态栏，内容延伸到状态栏下
    public static void setTranslucentStatus(Activity activity) {
        setTranslucentStatus(activity.getWindow());
        // Replaces every system UI flag, so a navigation bar hidden earlier is shown again.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private static void setTranslucentStatus(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // Before Lollipop only the translucent flag exists, and the system draws its own tint.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    // 隐藏导航栏，状态栏文字为深色
    public static void setNavigationHidden(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // ORs into the current flags, so layout flags set earlier are kept.
        int flags = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists only from Android M; older versions keep their
            // default icon colour.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    // 状态栏高度（像素）
    public static int getStatusBarHeight(Context context) {
        // Looks up the framework dimension by name. If it is missing, the method returns 0 rather
        // than throwing.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
