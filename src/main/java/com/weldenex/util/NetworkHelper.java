/*
 * Reduces the active network to a small code based on its connection state and type.
 */
package com.weldenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkHelper {

    /**
     * 函数名: getNetworkType
     * 功  能: 获取当前网络类型[0:无网络,4:WiFi,其他:移动网络]
     * 参  数: [context]
     * 返回值: int
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }
        // Any connected type other than WiFi returns 1.
        return 1;
    }
}
