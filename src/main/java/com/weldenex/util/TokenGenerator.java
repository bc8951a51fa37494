package com.weldenex.util;

import android.content.Context;

import com.weldenex.AppSettings;

public class TokenGenerator {
    /**
     * token 生成方法
     */
  public static String generateToken(Context context, String time) {
        String sign_token = Md5Utils.md5(Md5Utils.md5(AppSettings.getInstance(context).getAppId() + time)).substring(0, 8);
        return sign_token;
    }
}
