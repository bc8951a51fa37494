/*
 * Persists two records in separate private SharedPreferences files: account settings in
 * "user_account" and session data in "user_info". Each save writes every field of one record and
 * commits synchronously. Each load rebuilds the record with defaults for missing keys, so a load
 * before any save returns a record of defaults, never null.
 */
package com.weldenex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldenex.model.UserAccountInfo;
import com.weldenex.model.UserModel;

public class UserStorage {
    public static void saveAccountInfo(Context context, UserAccountInfo accountInfo){
        // accountInfo must be non-null, since its fields are read directly.
        SharedPreferences.Editor editor = context.getSharedPreferences("user_account", Context.MODE_PRIVATE).edit();
        editor.putString("username",accountInfo.username);
        editor.putString("password",accountInfo.password);
        editor.putBoolean("remember",accountInfo.remember);
        editor.putBoolean("loginState",accountInfo.loginState);
        editor.putString("gesturePassword",accountInfo.gesturePassword);
        editor.putBoolean("hasGesturePassword",accountInfo.hasGesturePassword);
        // commit blocks until the write finishes; its boolean result is ignored.
        editor.commit();
    }

    public static UserAccountInfo loadAccountInfo(Context context){
        SharedPreferences pref=context.getSharedPreferences("user_account",Context.MODE_PRIVATE);
        String username= pref.getString("username","");
        String password= pref.getString("password","");
        // The defaults for a first run are remember true, loginState false and hasGesturePassword
        // false.
        boolean remember= pref.getBoolean("remember",true);
        boolean loginState= pref.getBoolean("loginState",false);
        String gesturePassword= pref.getString("gesturePassword","000000");
        // Callers should check hasGesturePassword before relying on the stored gesture value,
        // since a default is returned when none was saved.
        boolean hasGesturePassword= pref.getBoolean("hasGesturePassword",false);
        return new UserAccountInfo(username,password,remember,loginState,gesturePassword,hasGesturePassword);
    }

    static void saveUserInfo(Context context, UserModel userModel){
        SharedPreferences.Editor editor=context.getSharedPreferences("user_info",Context.MODE_PRIVATE).edit();
        // A null model clears every key in user_info before the commit.
        if(userModel==null){
            editor.clear();
        }else{
            editor.putString("remoteKey", userModel.getRemoteKey());
            editor.putString("sessionKey", userModel.getSessionKey());
            editor.putString("passportName", userModel.getPassportName());
            editor.putInt("passportState", userModel.getPassportState());
            editor.putInt("passportType", userModel.getPassportType());
            editor.putString("flag",userModel.getFlag());
        }
        editor.commit();
    }

    static UserModel loadUserInfo(Context context) {
        SharedPreferences pref=context.getSharedPreferences("user_info",Context.MODE_PRIVATE);
        String remoteKey = pref.getString("remoteKey", "");
        String sessionKey= pref.getString("sessionKey","");
        String passportName= pref.getString("passportName","");

        // Missing ints read as -1, flag as "0" and strings as "". After a clear, the load returns
        // a UserModel holding these defaults.
        int passportState= pref.getInt("passportState",-1);
        int passportType= pref.getInt("passportType",-1);
        String flag=pref.getString("flag", "0");
        // The constructor receives the values in the order remoteKey, passportState, passportType,
        // sessionKey, passportName, flag, which is not the order they are read above.
        return new UserModel(remoteKey,passportState,passportType,sessionKey,passportName,flag);
    }
}
