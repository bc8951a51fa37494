/*
 * Static wrappers over the system Vibrator: a single vibration of a given length, or a timing
 * pattern repeated from index repeat, where -1 plays it once.
 */
package com.weldenex.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动辅助工具
 */
public class VibratorHelper {
    // 振动milseconds毫秒--震动一次
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public static void vibratePattern(Context context, final long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeat);
    }
}
