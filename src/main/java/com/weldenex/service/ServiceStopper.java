/*
 * Shuts down background work: stops MQTTService, drops all sticky EventBus events and stops the
 * AppStateWatcher. A null context does nothing.
 */
package com.weldenex.service;

import android.content.Context;
import android.content.Intent;

import com.weldenex.mqtt.MQTTService;

import org.greenrobot.eventbus.EventBus;

/**
 * 停止后台服务
 */
public class ServiceStopper {

    public static void stopServices(Context context) {

        if (context != null) {
            context.stopService(new Intent(context, MQTTService.class));
            EventBus.getDefault().removeAllStickyEvents();
            AppStateWatcher.getInstance(context).stop();
        }
    }
}
