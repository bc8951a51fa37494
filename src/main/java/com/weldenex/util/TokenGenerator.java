/*
 * Derives an 8-hex-character token by hashing the app id concatenated with the username twice with
 * MD5 and keeping the first eight characters.
 */
package com.weldenex.util;

import android.content.Context;

import com.weldenex.AppSettings;

public class TokenGenerator {
    /**
     * token 生成方法
     */
  public static String generateToken(Context context, String username) {
        return Md5Utils.md5(Md5Utils.md5(AppSettings.getInstance(context).getAppId() + username)).substring(0, 8);
    }
}
