/*
 * Passes straight through to UserStorage for the logged-in user. It keeps no copy, so every
 * getUser call reads from storage again.
 */
package com.weldenex.util;

import android.content.Context;

import com.weldenex.model.UserModel;

/**
 * 当前登录用户（持久化在UserStorage中）
 */
public class UserCache {

    // 从不返回null，未登录时各项为空
    public static UserModel getUser(Context context) {
        return UserStorage.loadUserInfo(context);
    }

    // userModel为null时清除登录用户
    public static void setUser(Context context, UserModel userModel) {
        UserStorage.saveUserInfo(context, userModel);
    }
}
