/*
 * Shows on a checkbox whether a host entry can be reached directly on the local network or from
 * outside. check first applies a state cached in MemoryCache under the model's flag. On a miss it
 * hides the box and queues a ConnectStateChecker on a small thread pool. The checker probes the
 * LAN address on a fixed port, then the WAN address and port if that fails. It caches a success as
 * 2 or 1 and posts the result to the box on the main thread. Checking a box again cancels its
 * previous checker, so each box has one live checker.
 */
package com.weldenex.net;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.weldenex.model.BarChildModel;
import com.weldenex.service.NetworkManager;
import com.weldenex.util.AppLogger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectStateManager {
    private static final class ConnectStateManagerHolder{
        private static ConnectStateManager INSTANCE = new ConnectStateManager();
    }

    public static ConnectStateManager getInstance(){
        return ConnectStateManagerHolder.INSTANCE;
    }

    /**
     * Keyed weakly by view, so a discarded checkbox does not keep its checker alive. An entry is
     * replaced, not removed, when the same box is checked again.
     */
    private WeakHashMap<View,ConnectStateChecker> checkBoxTasks;
    private Handler mainHandler;
    private ThreadPoolExecutor executor;

    private ConnectStateManager(){
        checkBoxTasks = new WeakHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        // Two core and four max threads with a 30-slot queue: extra threads start only once the
        // queue is full. Past that, the oldest queued probe is dropped without notice, and its box
        // stays hidden until it is checked again.
        executor = new ThreadPoolExecutor(2,4,1, TimeUnit.MINUTES,new LinkedBlockingQueue(30),new ThreadPoolExecutor.DiscardOldestPolicy());
        executor.allowCoreThreadTimeOut(true);//允许核心线程超时
    }
    public void check(CheckBox autoConnectCheckBox,BarChildModel child){
        if(autoConnectCheckBox != null && child != null){
            ConnectStateChecker task = checkBoxTasks.get(autoConnectCheckBox);
            // Cancelling first stops a probe still running for whatever host this box showed
            // before, so a late result cannot overwrite the new host's state.
            if(task != null)task.cancel();
            boolean cached = applyConnectState(child,autoConnectCheckBox);
            // Hidden while the probe runs.
            if(!cached)autoConnectCheckBox.setVisibility(View.GONE);
            if(!cached){
                task = new ConnectStateChecker(autoConnectCheckBox,child);
                checkBoxTasks.put(autoConnectCheckBox,task);
                executor.execute(task);

            }}
    }
    /**
     * Returns true when a fresh cached state was found and applied. State 2 gives a checked box
     * labelled as LAN direct, 1 gives an unchecked box labelled as WAN direct, and 0 hides the
     * box. The state is also copied into the model.
     */
    private boolean applyConnectState(BarChildModel child,CheckBox cb){
        Integer state = MemoryCache.getInstance().get(child.getFlag());
        if( state != null){
            boolean connected = state == 2;
            String text = connected ? "内网直连!" :"外网直连!";
            cb.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
            cb.setChecked(connected);
            cb.setText(text);
            child.setConnectType(state);
            return true;
        }
        return false;

    }

    /**
     * One probe run for one model. The synchronized blocks share cancelled and socket with
     * cancel(), which the main thread can call while run() is blocked in connect.
     */
    private static class ConnectStateChecker implements Runnable{
        private boolean cancelled;
        private Socket socket;
        private WeakReference<CheckBox> checkBoxRef;
        private BarChildModel model;
        public ConnectStateChecker(CheckBox autoConnectCheckBox,BarChildModel model){
            if(autoConnectCheckBox !=null)checkBoxRef = new WeakReference<>(autoConnectCheckBox);
            this.model = model;

        }
        /**
         * Closing an open socket makes a blocked connect in run() fail at once, so the probe ends
         * early. The flag stops later sockets from being created and stops the final result from
         * being applied.
         */
        public void cancel(){
            synchronized (this){
                cancelled = true;
                if (socket != null && !socket.isClosed() ){
                    try {
                        socket.close();
                    } catch (IOException e) {
                        AppLogger.error("HostVncConnectStateChecker",e.getMessage());
                    }
                }
            }
        }
        @Override
        public void run() {
            if(model != null){
                boolean success = true;
                int connectType = 0; //0:不可直连    1:外网直连    2:局域网可以直连
                //局域网ip
                String localIp = model.getLocalIp();
                //当前网络地址
                String currentWifiIp = NetworkManager.getInstance().getIp();
                String wanIp;//外网ip/域名
                // The LAN probe is skipped when no usable LAN address is set, or when the device's
                // current address from NetworkManager differs from the model's WAN address.
                if(localIp==null || "".equals(localIp.trim()) || "0.0.0.0".equals(localIp.trim()) || currentWifiIp==null || !currentWifiIp.equals(model.getWanIp())){
                    //没有配置局域网地址或配置错误,或当前网络与本地保存的网络不在同一个wifi下
                    success = false;
                }
                if(success){//开始局域网检测
                    try {
                        synchronized (this){//与cancel()同步，已取消则不再创建socket
                            if(!cancelled){//没有被关闭，则继续检测
                                socket = new Socket();
                            }
                        }
                        if(socket != null){
                            // Returning from connect without an exception is the success test. A
                            // refusal or timeout throws and leaves connectType at 0, which sends
                            // control on to the WAN probe.
                            socket.connect(new InetSocketAddress(localIp.trim(), 19670), 1000);//1秒连接超时
                            connectType = 2;//表示局域网可直连
                            MemoryCache.getInstance().put(model.getFlag(),2);//加入内存缓存  2表示内网地址
                        }
                    } catch (Exception e) {
                        AppLogger.error("HostVncConnectStateChecker",e.getMessage() );
                    }finally {
                        if ( socket != null && !socket.isClosed() ){
                                try {
                                    //关闭局域网连接
                                    socket.close();
                                } catch (IOException e2) {
                                    AppLogger.error("HostVncConnectStateChecker", e2.getMessage());
                                }
                        }
                    }
                }
                //局域网检测完成，进行外网检测
                if(connectType == 0){//如果局域网已连通，则不需要再检测外网
                    //开始外网检测
                    success = true;
                    // Example: a port of " 5900 " trims to 5900 and is probed. A blank or "0" port
                    // skips the probe. A non-numeric port makes Integer.valueOf throw, which the
                    // catch below logs as a failed probe.
                    wanIp = model.getWanIp() == null ? null : model.getWanIp().trim();
                    String pport = model.getPport() == null ? null : model.getPport().trim();
                    if(wanIp == null || "".equals(wanIp) || "0.0.0.0".equals(wanIp) || pport==null || "".equals(pport) || "0".equals(pport) ){
                        //没有配置外网ip/域名或端口
                        success = false;
                    }
                    if(success){
                        try {
                            synchronized (this){//与cancel()同步，已取消则不再创建socket
                                if(!cancelled){//没有被关闭，则继续检测
                                    socket = new Socket();
                                }
                            }
                            if(socket != null){
                                socket.connect(new InetSocketAddress(wanIp, Integer.valueOf(pport)), 5000);//5秒连接超时
                                connectType = 1;//表示外网端口可直连
                                MemoryCache.getInstance().put(model.getFlag(),1);//加入内存缓存   1表示外网可直连
                            }

                        } catch (Exception e) {
                            AppLogger.error("HostVncConnectStateChecker",e.getMessage() );
                        }finally {
                            if ( socket != null && !socket.isClosed() ){
                                try {
                                    //关闭外网连接
                                    socket.close();
                                } catch (IOException e2) {
                                    AppLogger.error("HostVncConnectStateChecker", e2.getMessage());
                                }
                            }
                        }
                    }
                }

                // Taken under the cancel() lock, so a probe cancelled before this point leaves
                // both the model and the box untouched.
                synchronized (this){
                    if(!cancelled){
                        model.setConnectType(connectType);
                        // Only successes are posted. With connectType 0 the box keeps the GONE set
                        // by check, and the model gets 0.
                        if(checkBoxRef != null && connectType != 0){
                            final boolean connected = connectType == 2;
                            ConnectStateManager.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may have been collected while the probe ran, or
                                    // rebound to another host (cancelled) while this was queued.
                                    CheckBox checkBox = checkBoxRef.get();
                                    if(checkBox != null && !cancelled){
                                        checkBox.setChecked(connected);
                                        checkBox.setText(connected ? "内网直连!" : "外网直连!");
                                        checkBox.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                        }
                    }
                }
            }
        }
    }
}
