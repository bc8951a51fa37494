/*
 * Tracks connectivity, the device's outside IP and server-supplied time as a process-wide
 * singleton. After init registers a connectivity receiver, each change sets a state code and
 * clears the IP on mobile or no network. It then notifies listeners and clears MemoryCache. On
 * WiFi or mobile it also posts a main-thread message that fetches extra info from the server. A
 * successful fetch stores the IP and both time bases, and a failed one retries after five seconds.
 * The time getters add the elapsed realtime since the last sync to the stored values, so device
 * clock changes do not shift them.
 */
package com.weldenex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.weldenex.model.ExtraInfo;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.MemoryCache;
import com.weldenex.net.RequestManager;
import com.weldenex.util.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

public class NetworkManager {

    // 0: 无网络, 1: 移动网络, 2: WiFi
    private int networkState = 0;
    private String ip = null;
    private long networkTime;
    private long elapsedAtSync;
    private long serverTime;
    private long serverElapsed;

    private boolean initialized = false;
    private LinkedList<NetworkStateListener> listeners;

    public static final NetworkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NetworkManager() {

    }

    /**
     * Only the first call with a non-null context has any effect. Until then listeners is null, so
     * adding and notifying listeners silently do nothing.
     */
    public void init(Context context) {
        if (!initialized && context != null) {
            Context c = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            c.registerReceiver(new NetworkStateReceiver(), filter);
            listeners = new LinkedList<>();
            initialized = true;
        }
    }

    public synchronized void addListener(NetworkStateListener listener) {
        if (listener != null && listeners != null && !listeners.contains(listener)) {
            // A new listener is called with the current state right away, before it is added. A
            // listener already present is neither called nor added twice.
            listener.onNetworkStateChanged(networkState);
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(NetworkStateListener listener) {
        if (listeners != null && listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private synchronized void notifyListeners() {
        if (listeners != null) {
            for (NetworkStateListener listener : listeners) {
                listener.onNetworkStateChanged(networkState);
            }
        }
    }

    private synchronized void setNetworkState(int state) {
        this.networkState = state;
    }

    private synchronized void setIp(String ip) {
        this.ip = ip;
    }

    public synchronized String getIp() {
        return ip;
    }

    public synchronized boolean isWifiConnected() {
        return networkState == 2;
    }

    /**
     * 同步网络时间
     */
    public synchronized void syncNetworkTime(String dateStr) {
        if (dateStr != null) {
            try {
                // The string is read as yyyy-MM-dd HH:mm:ss in Asia/Shanghai time. On a parse
                // error the previous networkTime and elapsedAtSync are kept, and a null string
                // changes nothing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                networkTime = sdf.parse(dateStr).getTime();
                elapsedAtSync = SystemClock.elapsedRealtime();
            } catch (ParseException e) {
                AppLogger.error("networkTime", "error:" + e.getMessage());
            }
        }
    }

    /**
     * 设置服务端时间
     *
     * @param timestamp 服务端时间戳
     */
    public synchronized void setServerTime(long timestamp) {
        serverTime = timestamp;
        serverElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * 获取当前时间的时间戳
     */
    public synchronized long getCurrentTimeMillis() {
        // Zero means no server timestamp is stored yet, so the device clock is used. Example:
        // serverTime 1000000 stored at elapsed 5000, with elapsed now 65000, gives 1060000.
        if (serverTime == 0) {
            return System.currentTimeMillis();
        } else {
            return serverTime + SystemClock.elapsedRealtime() - serverElapsed;
        }
    }

    public synchronized String formatNetworkTime(String format) {
        // Returns null until a date string has been parsed. The formatted time advances by the
        // realtime elapsed since the sync and is shown in Asia/Shanghai time.
        if (networkTime != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return sdf.format(new Date(networkTime + SystemClock.elapsedRealtime() - elapsedAtSync));
        }

        return null;
    }

    public void scheduleRefresh(int delay) {
        handler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Messages are handled on the main looper, so every fetch starts there, whatever thread called
     * scheduleRefresh.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            fetchIp();
        }
    };

    public void cancelRefresh() {
        handler.removeMessages(0);
    }

    private synchronized void fetchIp() {
        // Queued refresh messages are removed first, so several refreshes posted before this runs
        // lead to one request.
        cancelRefresh();
        RequestManager.getInstance().newBuilder().url("getExtendsInfo").execute(new EntityResultParser<ExtraInfo>() {
            @Override
            public void onSuccess(ExtraInfo result) {
                setIp(result.getIp());
                syncNetworkTime(result.getDateFormat());
                setServerTime(result.getTimestamp());
                AppLogger.debug("OutsideIpTask", "ip:" + result.getIp());
            }

            @Override
            public void onError(String msg, int code) {
                // Failures retry every five seconds without limit, until a request succeeds or
                // cancelRefresh removes the queued message.
                scheduleRefresh(5000);
            }
        });
    }

    private static final class SingletonHolder {
        private static final NetworkManager INSTANCE = new NetworkManager();
    }

    public interface NetworkStateListener {
        void onNetworkStateChanged(int networkState);
    }

    public final class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // Only WiFi keeps the old IP while a fresh one is fetched; mobile clears it first.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    setNetworkState(2);
                    scheduleRefresh(0);
                } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    setNetworkState(1);
                    setIp(null);
                    scheduleRefresh(0);
                } else if (intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                    setNetworkState(0);
                    setIp(null);
                }

                notifyListeners();
                MemoryCache.getInstance().clear();
            }
        }
    }
}
