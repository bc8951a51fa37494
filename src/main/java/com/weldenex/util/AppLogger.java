/*
 * Wraps android.util.Log so that debug and error messages are written only when
 * AppBuildFlags.enableLog is set, with a tag derived from whatever object the caller passes. Each
 * method checks the flag first, so with logging off not even the tag is computed.
 */
package com.weldenex.util;

import android.util.Log;

import com.weldenex.AppBuildFlags;

/**
 * App本地日志工具类
 *
 */
public class AppLogger {

    /**
     * debug
     *
     * @param content
     */
    public static void debug(Object clazz, String content) {
        if (AppBuildFlags.enableLog) {
            Log.d(getTag(clazz), content);
        }
    }

    /**
     * error
     *
     * @param content
     */


    public static void error(Object clazz, String content) {
        if (AppBuildFlags.enableLog) {
            Log.e(getTag(clazz), content);
        }
    }

    /**
     * error
     *
     * @param content
     * @param e       关键异常
     */


    public static void errorWithCause(Object clazz, String content, Throwable e) {
        if (AppBuildFlags.enableLog) {
            Log.e(getTag(clazz), content, e);
        }
    }


    /**
     * Null gives "AppLogger", and a String is used as-is, so "Recycler" stays "Recycler". Any
     * other object gives its runtime class's simple name: an AppManager instance yields
     * "AppManager", and a Class object yields "Class".
     */
    private static String getTag(Object clazz) {

        String tag = AppLogger.class.getSimpleName();

        if (clazz == null) {
            return tag;
        } else {
            if (clazz instanceof String) {
                tag = clazz.toString();
            } else {
                tag = clazz.getClass().getSimpleName();
            }
        }

        return tag;
    }


}
