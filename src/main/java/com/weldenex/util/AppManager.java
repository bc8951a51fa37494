/*
 * Keeps a process-wide stack of activities in a LinkedList owned by a lazily created singleton.
 * Callers push and remove activities one by one. exitApp pops and finishes every one, most
 * recently pushed first, and then ends the process. Every method that touches the list is
 * synchronized on the single instance.
 */
package com.weldenex.util;

import android.app.Activity;
import android.os.Process;

import java.util.LinkedList;

/**
 * 描述: activity创建删除管理器
 */
public class AppManager {
    /**
     * push inserts at the head, so the head is always the most recently pushed activity.
     * Duplicates are allowed, and remove drops only the first occurrence.
     */
    private LinkedList<Activity> activities = new LinkedList<>();

    private AppManager() {
    }

    public static AppManager getInstance() {
        // The holder class is initialised on first access, which creates the instance exactly once
        // under the JVM's class-initialisation locking.
        return InstanceHolder.instance;
    }

    public synchronized void pushActivity(Activity activity) {
        if (activity != null) {
            activities.push(activity);
            AppLogger.debug("activity", "pushActivity::activitys:" + activities.toString() + " size:" + activities.size());
        }
    }

    public synchronized void removeActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            AppLogger.debug("activity", "removeActivity::activitys:" + activities.toString() + " size:" + activities.size());
        }
    }

    public synchronized void exitApp() {
        finishAllActivities();
        // Killing its own pid ends the process; System.exit follows as a second way out.
        Process.killProcess(Process.myPid());
        System.exit(1);

    }

    private synchronized void finishAllActivities() {
        // pop takes from the head, so activities finish in reverse push order until the list is
        // empty.
        while (activities.size() > 0) {
            Activity activity = activities.pop();
            activity.finish();
        }
    }

    private static final class InstanceHolder {
        private static final AppManager instance = new AppManager();
    }
}
