/*
 * Static holder of the application Context. getContext, getAppContext and get all return the same
 * field, which stays null until setContext runs.
 */
package com.weldenex.util;

import android.content.Context;

/**
 * 全局应用上下文持有者（MainApplication.onCreate中设置）
 */
public class AppContextProvider {

    private static Context context;

    public static void setContext(Context ctx) {
        // Stores the application context rather than ctx itself, so the static field never holds
        // an Activity.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static Context get() {
        return context;
    }
}
