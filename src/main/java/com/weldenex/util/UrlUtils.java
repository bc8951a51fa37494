/*
 * Gives null for a null url; otherwise Uri.parse extracts the authority, which is null when the
 * url has none.
 */
package com.weldenex.util;

import android.net.Uri;

/**
 * 网址工具
 */
public class UrlUtils {

    // 网址的 host[:port] 部分
    public static String getUrlAuthority(String url) {
        return url == null ? null : Uri.parse(url).getAuthority();
    }
}
