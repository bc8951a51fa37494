/*
 * Shows a short toast; the caller must be on a thread with a Looper, normally the main thread.
 */
package com.weldenex.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具
 */
public class ToastUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
