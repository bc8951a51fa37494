/*
 * Starts a remote-desktop session to a bar's server in stages. connectBar checks connectivity and
 * may ask the user to confirm. checkServerActive asks the server whether the host is online, and
 * sendConnectMsg then posts a semicolon-separated channel message. The caller's ConnectCallback
 * gets onStatus when the server's online state differs from the model's, and onDone when the
 * message is accepted. openVnc reports the connection, launches VncCanvasActivity with values from
 * buildConnectValues, and records the host among recent remotes. The connection password is the
 * first 8 hex characters of an MD5 over the flag and the day's date, so it changes daily.
 */
package com.weldenex.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.example.maintenancemaster.R;
import com.weldenex.AppBuildFlags;
import com.weldenex.activity.BaseActivity;
import com.weldenex.AppSettings;
import com.weldenex.database.LatestRemotesStore;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.RemotedHost;
import com.weldenex.model.UserModel;
import com.weldenex.net.DomainManager;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.service.NetworkManager;
import com.weldenex.vnc.ConnectionParams;
import com.weldenex.vnc.VncCanvasActivity;
import com.weldenex.vnc.VncConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * VNC 连接辅助工具
 */
public class VncConnectHelper {


    /**
     * 判断网络发起连接
     */
    public static void connectBar(final BaseActivity activity, final BarChildModel model, final ConnectCallback callback) {
        // A null model or activity silently does nothing, and no callback fires.
        if (model == null || activity == null)
            return;
        int networkState = NetworkHelper.getNetworkType(activity);
        // Type 0 stops with a toast. Type 4, or a setting of 0 for the 3G/4G notice, goes straight
        // to the server check. Any other type asks the user first.
        if (networkState == 0) {
            ToastUtils.showToast(activity, "当前无网络!");
        } else if (networkState == 4) {
            checkServerActive(activity, model, callback);
        } else if (AppSettings.getInstance().getNet3g4gNotificationState() == 0) {
            checkServerActive(activity, model, callback);
        } else { // 非 WiFi 网络
            showNetworkDialog(activity, model, callback);
        }
    }

    private static void showNetworkDialog(final BaseActivity activity, final BarChildModel model, final ConnectCallback callback) {
        // Only the positive button continues; the negative button has no listener, so declining
        // ends the flow without any callback.
        LifeCycleDialogs.create(activity)
                .title("提示：")
                .messageRes(R.string.toast_network)
                .positiveButton("继续远程", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkServerActive(activity, model, callback);
                    }
                })
                .negativeButton("停止远程", null)
                .show();
    }

    private static void checkServerActive(final BaseActivity activity, final BarChildModel model, final ConnectCallback callback) {
        final UserModel user = UserCache.getUser(activity);
        RequestManager.getInstance().newBuilder()
                .activity(activity).message("正在检查主机状态...")
                .tag(activity).url("checkBarServerIsActive")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("barId", model.getBarId())
                .param("bsFlag", model.getFlag())
                .execute(new EntityResultParser<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        // onStatus fires only when the server's answer differs from
                        // model.getOnline(). For example, the model says 1 and the server says 0:
                        // the caller gets onStatus(0), then the offline toast.
                        if (result.intValue() != model.getOnline() && callback != null) {
                            callback.onStatus(result);
                        }
                        // Any nonzero result counts as online and moves on to sending the channel
                        // message.
                        if (result.intValue() != 0) {
                            sendConnectMsg(activity, model, callback);
                        } else {
                            ToastUtils.showToast(activity, "当前主机不在线");
                        }
                    }

                    @Override
                    public void onError(String message, int errCode) {
                        // Failures go to the activity's handler; the callback is not told.
                        activity.handleError(message, errCode);
                    }
                });
    }


    private static void sendConnectMsg(final BaseActivity activity, final BarChildModel model, final ConnectCallback callback) {
        final UserModel user = UserCache.getUser(activity);
        // The pppoe argument is always VncConstants.FLAG_ENABLED on this path.
        final String channelMsg = buildChannelMsg(user.getPassportName(), model.getBarId(), model.getFlag(),
                user.getRemoteKey(), VncConstants.FLAG_ENABLED);
        RequestManager.getInstance().newBuilder()
                .activity(activity).message("正在建立连接...")
                .tag(activity).url("sendRedisChannelMsg")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("channelMsg", channelMsg)
                .param("flag", user.getFlag())
                .execute(new EntityResultParser<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // Only signals acceptance; nothing in this method opens the viewer.
                        if (callback != null)
                            callback.onDone();
                    }

                    @Override
                    public void onError(String message, int errCode) {
                        activity.handleError(message, errCode);
                    }
                });
    }

    public static void openVnc(BaseActivity activity, BarChildModel model) {
        // Sent with contactToBar false, so no bc= part is added. The report runs asynchronously,
        // and its outcome reaches only the log.
        reportConnectInfo(activity, model, false);
        final UserModel user = UserCache.getUser(activity);
        Intent intent = new Intent(activity, VncCanvasActivity.class);
        // Null when the name or the remote key is null; the extra is then stored as null.
        ContentValues values = buildConnectValues(user.getPassportName(), user.getRemoteKey(), model);
        intent.putExtra("android.androidVNC.CONNECTION", values);
        // Type 1 is labelled as the main server; any other type as secondary.
        intent.putExtra("typename", model.getType() == 1 ? "主服务器" : "副服务器");
        activity.startActivity(intent);
        // 记录最近远控主机（主机信息中没有分组名）
        LatestRemotesStore store = new LatestRemotesStore(activity);
        // The entry is stamped with the current wall-clock time in milliseconds.
        store.saveHost(new RemotedHost(model.getFlag(), "--", model.getBarName(), model.getNickName(),
                model.getType(), model.getLocalIp(), System.currentTimeMillis()));
        store.close();
    }

    /**
     * 发送网吧连接信息给服务器<br>
     * 网吧编号;服务器标记;连接类型;网络标记(0/1)[;bc=本地IP]
     */
    public static void reportConnectInfo(Context context, BarChildModel model, boolean contactToBar) {
        if (context == null || model == null)
            return;
        // Example: bar 1001, flag F3, connect type 2 on WiFi gives "1001;F3;2;0"; with
        // contactToBar, ";bc=" and the local IP follow.
        StringBuilder sb = new StringBuilder();
        sb.append(model.getBarId());
        sb.append(";");
        sb.append(model.getFlag());
        sb.append(";");
        sb.append(String.valueOf(model.getConnectType()));
        sb.append(";");
        // 0 when WiFi is connected, otherwise 1.
        sb.append(NetworkManager.getInstance().isWifiConnected() ? "0" : "1");
        if (contactToBar) {
            sb.append(";");
            sb.append("bc");
            sb.append("=");
            sb.append(model.localIp);
        }
        final UserModel user = UserCache.getUser(context);
        // Unlike the other requests here, it sets no tag, activity or progress message.
        RequestManager.getInstance()
                .newBuilder()
                .url("sendConnectInfo")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("connectInfo", sb.toString())
                .execute(new EntityResultParser<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        AppLogger.debug("vnc", "reportVncConnectionInfo success");
                    }

                    @Override
                    public void onError(String message, int errCode) {
                        AppLogger.error("vnc", "reportVncConnectionInfo " + message);
                    }
                });
    }

    /**
     * 生成 channelMsg，各字段以 ; 分隔：<br>
     * 固定标识;用户名;网吧编号;服务器标识;远程 key;pppoe;<br>
     * 模式（pppoe 为 0 时加上 0x8000）;VncConstants.DEFAULT_TIMEOUT_MS;服务器地址
     */
    public static String buildChannelMsg(String pName, String barNo, String flag,
                                         String remKey, int pppoe) {
        StringBuffer sb = new StringBuffer();
        sb.append("00BA3A266DB549078754C9FD00CF4846");
        sb.append(";");
        sb.append(pName); // UserName
        sb.append(";");
        sb.append(barNo); // BarNo
        sb.append(";");
        sb.append(flag); // BarFlag
        sb.append(";");
        sb.append(remKey); // Remote Key
        sb.append(";");
        sb.append(pppoe); // PPPOE
        sb.append(";");
        // With pppoe 0, DEFAULT_MODE is sent with bit 0x8000 set; any other value sends
        // DEFAULT_MODE unchanged.
        if (pppoe == 0)
            sb.append(VncConstants.DEFAULT_MODE | 0x8000);
        else
            sb.append(VncConstants.DEFAULT_MODE);
        sb.append(";");
        sb.append(VncConstants.DEFAULT_TIMEOUT_MS);
        sb.append(";");
        // A non-null AppBuildFlags.serverUrl overrides the address resolved from the current
        // domain. buildConnectValues uses the same rule, so both point at the same server.
        sb.append(AppBuildFlags.serverUrl != null ? AppBuildFlags.serverUrl
                : DomainManager.getInstance().getIp(DomainManager.getInstance().getCurrentDomain()));
        // Only the bar number is logged, not the message itself.
        AppLogger.debug("vnc", "config_channel_msg:" + barNo);
        return sb.toString();
    }

    /**
     * 获取连接的相关信息
     */
    public static ContentValues buildConnectValues(String pName, String remKey, BarChildModel model) {
        // Any null input yields null instead of values.
        if (pName == null || remKey == null || model == null) {
            return null;
        }
        ConnectionParams connParam = new ConnectionParams();
        // The model's flag followed by 8 hex characters of the name's hash. The same string feeds
        // both the password and setFlag, so the two stay consistent.
        String flag = model.getFlag() + shortHash(pName);
        connParam.setPassportName(pName.trim()); // UserName
        connParam.setPassword(dailyHash(flag));
        connParam.setAddress(AppBuildFlags.serverUrl != null ? AppBuildFlags.serverUrl
                : DomainManager.getInstance().getIp(DomainManager.getInstance().getCurrentDomain())); // IP

        connParam.setPort(5700); // Port

        connParam.setUserName("admin");
        connParam.setUseRepeater(false);
        connParam.setFlag(flag); // Flag
        connParam.setRemoteKey(remKey.trim()); // RemoteKey
        connParam.setBarName(model.getBarName()); // BarName
        connParam.setBarId(model.getBarId()); // BarNo
        connParam.setLocalIp(model.getLocalIp()); // LocalIP
        connParam.setCommandPort("19670");
        connParam.setWanIp(model.getWanIp()); // WanIP
        connParam.setPport(model.getPport()); // PPPortNo
        connParam.setConnectType(model.getConnectType());
        return connParam.Gen_getValues();
    }

    /**
     * 根据网络时间（取不到时用本地日期）算出连接密码
     */
    private static String dailyHash(String flag) {
        // The local date is formatted first as a fallback; a network date, when available, takes
        // precedence, so the password does not depend on the device clock.
        final SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
        String date = formater.format(new Date());
        String networkDate = NetworkManager.getInstance().formatNetworkTime("yyyyMMdd");
        // Both dates use the same yyyyMMdd pattern. The result is the first 8 lowercase hex
        // characters of MD5 over the flag followed by the date.
        return Md5Utils.md5(flag + (networkDate != null ? networkDate : date)).toLowerCase().substring(0, 8);
    }


    private static String shortHash(String pName) {
        // Uses the UTF-8 MD5 variant, unlike dailyHash; both keep 8 lowercase hex characters.
        return Md5Utils.md5Utf8(pName).toLowerCase().substring(0, 8);
    }


    /**
     * Both methods are optional: every call site checks the callback for null, and request errors
     * go to activity.handleError instead.
     */
    public interface ConnectCallback {
        void onDone();

        void onStatus(Integer status);
    }
}
