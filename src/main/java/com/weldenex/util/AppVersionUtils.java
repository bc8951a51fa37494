/*
 * Reads the version code and version name of the running app's own package from PackageManager,
 * and the version code of a package archive on disk. On lookup failure each method falls back to a
 * fixed value instead of throwing.
 */
package com.weldenex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionUtils {

    public static int getVersionCode(Context context) {
        int versionCode;
        try {
            // Flags 0 asks for no extra package data. On NameNotFoundException the error is logged
            // and 0 is returned.
            PackageInfo pkg = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pkg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithCause("versionCode", e.getLocalizedMessage(), e);
            versionCode = 0;
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {

        String versionName;
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithCause("versionCode", e.getLocalizedMessage(), e);
            // The fallback name is "1.0.0". The log tag "versionCode" is shared with
            // getVersionCode.
            versionName = "1.0.0";
        }
        return versionName;
    }

    public static int getArchiveVersionCode(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // yields 0. A caller cannot tell a missing or unreadable file from a real version code of
        // 0.
        PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
        int versionCode = 0;
        if (info != null) {
            versionCode = info.versionCode;
        }
        return versionCode;
    }

}
