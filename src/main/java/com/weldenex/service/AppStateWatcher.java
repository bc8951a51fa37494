/*
 * Watches user activity while background services run. start() registers a receiver for a private
 * broadcast action, holds a partial wake lock and arms a wakeup alarm that fires that broadcast.
 * Each alarm checks the activity pause time stored in AppSettings. After more than three minutes
 * of inactivity it calls ServiceStopper, which calls stop(); otherwise it re-arms the alarm for 30
 * seconds. The running flag makes start() and stop() idempotent, and stop() undoes the receiver,
 * alarm and wake lock that start() set up.
 */
package com.weldenex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.weldenex.AppSettings;
import com.weldenex.util.AppLogger;
import com.weldenex.util.DateUtils;

/**
 * 用户活跃度感知，超过3分钟不活跃则停止后台服务
 */
public class AppStateWatcher {

    private static AppStateWatcher instance;
    private Context appContext;

    /**
     * CPU 唤醒锁
     */
    private PowerManager.WakeLock wakeLock;

    private String action = "whds.action.AppStateWatcher";

    private PendingIntent alarmIntent;

    private BroadcastReceiver stateReceiver;

    /**
     * 是否在运行
     */
    private volatile boolean running = false;

    private AppStateWatcher(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * With a null context this returns the existing instance, or null if none was created yet. The
     * application context from the first non-null context is kept for the singleton's lifetime.
     */
    public static AppStateWatcher getInstance(Context context) {
        if (context != null) {
            if (instance == null) {
                instance = new AppStateWatcher(context);
            }
        }
        return instance;
    }

    class TimeCheckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("AppStateWatcher", "Check time :" + DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));

            AppSettings settings = AppSettings.getInstance(context.getApplicationContext());

            // 先检查用户时间活跃度
            if (settings.getActivityPauseTime() != 0 && (SystemClock.elapsedRealtime() - settings.getActivityPauseTime() > 180000)) {
                AppLogger.debug("AppStateWatcher", "lose user active!");
                ServiceStopper.stopServices(context);
            } else {
                // The alarm is one-shot, so the 30-second cycle continues only through this call.
                scheduleNextAlarm(30000);
            }
        }
    }

    public void start() {
        if (!running) {
            running = true;
            stateReceiver = new TimeCheckReceiver();
            appContext.registerReceiver(stateReceiver, new IntentFilter(action));
            AppLogger.debug("AppStateWatcher", "Register AppStateWatcher");

            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

            // The wake lock is acquired without a timeout, so it keeps the CPU on from start()
            // until stop(), not just during each check.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, action);
            wakeLock.acquire();

            AppLogger.debug("AppStateWatcher", "Acquire lock(" + action + "):" + DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the action, so each
            // start() gets a fresh one. 15 * 1000 * 2 is 30000 ms, the same interval used when
            // re-arming.
            alarmIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(action), PendingIntent.FLAG_CANCEL_CURRENT);
            scheduleNextAlarm(15 * 1000 * 2);
        }
    }

    public void stop() {
        if (running) {
            running = false;

            if (stateReceiver != null) {
                appContext.unregisterReceiver(stateReceiver);
                stateReceiver = null;
                AppLogger.debug("AppStateWatcher", "Unregister AppStateWatcher");
            }

            if (alarmIntent != null) {
                AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                am.cancel(alarmIntent);
                alarmIntent = null;
                AppLogger.debug("AppStateWatcher", "cancel alarm");
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                AppLogger.debug("AppStateWatcher", "Release lock(" + action + "):" + DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
            }
        }
    }

    /**
     * 下一次唤醒
     */
    public void scheduleNextAlarm(long delay) {
        // Calls after stop() do nothing, because running is false and alarmIntent is null. The
        // wakeup time is set on the wall clock.
        if (running && alarmIntent != null) {

            long triggerTime = System.currentTimeMillis() + delay;

            AppLogger.debug("AppStateWatcher", "Schedule next alarm at " + DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss", triggerTime));

            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        }
    }
}
