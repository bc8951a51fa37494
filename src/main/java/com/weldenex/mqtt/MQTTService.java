/*
 * Runs as a sticky Android service that keeps an MQTT connection for the logged-in user and routes
 * each incoming push. It subscribes to per-user, per-token and common topics. onMessage turns the
 * payload into a PushMessage, and dispatchMessage picks a path by topic: notification, EventBus
 * event, authorization screen or logout. Important messages are first saved to SharedPreferences
 * under "retainMessages" and marked persistent. They are dispatched again when an
 * EventBusRegisterMessage arrives, and removed when a HandlePushMessageResponse for a persistent
 * message comes back. The save, restore and remove steps are synchronized on the service, so their
 * read-modify-write cycles on the stored list don't interleave.
 */
package com.weldenex.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.activity.LogoutActivity;
import com.weldenex.activity.PCRemoteAthorizationActivity;
import com.weldenex.model.EventBusRegisterMessage;
import com.weldenex.model.HandlePushMessageResponse;
import com.weldenex.model.PushMessage;
import com.weldenex.model.UserAccountInfo;
import com.weldenex.net.GsonHelper;
import com.weldenex.service.AppStateWatcher;
import com.weldenex.util.AppLogger;
import com.weldenex.util.TokenGenerator;
import com.weldenex.util.UserCache;
import com.weldenex.util.UserStorage;
import com.weldenex.util.VibratorHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MQTTService extends Service implements ReconnectingMqttClient.MessageListener {

  /**
   * Created only in onCreate when a token exists; it is null for the rest of the service's life
   * when no token was available.
   */
  private ReconnectingMqttClient mqttClient;

  @Override
  public void onCreate() {
    super.onCreate();

    AppLogger.debug("mqtt", "create the mqtt service");

    // 获取token
    String passportName = UserCache.getUser(this).getPassportName();
    // The token is used as the client id and as part of the logout topic, so with a null token no
    // connection or subscription is made.
    String token = TokenGenerator.generateToken(this, passportName);

    // 判断Mqtt，是否已经启动
    if (mqttClient == null && token != null) {
      // 创建Mqtt连接
      mqttClient = new ReconnectingMqttClient(com.example.maintenancemaster.AppConfig.MQTT_BROKER_URL, token,
          new MemoryPersistence());
      // The service receives every incoming message through onMessage.
      mqttClient.setListener(this);

      // 设置订阅主题和消息质量
      mqttClient.setSubscriptions(
          new String[] { "app/".concat(passportName).concat("/authorization"),
              "app/".concat(passportName).concat("/normal"),
              "app/".concat(passportName).concat("/important"), "app/".concat(token).concat("/logout"),
              "app/common".concat("/normal"), "app/common".concat("/important") },
          new int[] { 1, 1, 1, 1, 1, 1 });

      // 连接设置
      MqttConnectOptions connectOptions = new MqttConnectOptions();
      // 心跳间隔30秒
      connectOptions.setKeepAliveInterval(30);
      // 创建持久会话
      connectOptions.setCleanSession(false);
      // 设置用户名、密码
      connectOptions.setUserName("YOUR_MQTT_USERNAME");
      connectOptions.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
      // 连接Mqtt Server
      mqttClient.connect(connectOptions);
    }

    // The isRegistered check stops a second registration, which EventBus would reject with an
    // exception, in case onCreate runs again for this instance.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    // The watcher starts even when no MQTT client was created.
    AppStateWatcher.getInstance(this).start();
  }

  @Override
  public void onDestroy() {
    // Unregisters before the client is torn down, so no EventBus event reaches the service while
    // it is shutting down.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }

    // 断开连接
    if (mqttClient != null) {
      mqttClient.destroy();
    }
    mqttClient = null;
    AppLogger.debug("mqtt", "the mqtt service is destroed");

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null, so the service can only be started, not bound.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks Android to recreate the service after the system kills it; onCreate then
    // runs again and reconnects.
    return START_STICKY;
  }

  @Override
  public void onMessage(MqttTopic topic, MqttMessage message) throws UnsupportedEncodingException {
    if (topic != null && topic.getName() != null) {
      // The split is logged for every topic but only read in the six-field branch; for "a;b" it
      // gives the parts [a, b].
      String[] parts = new String(message.getPayload(), "UTF-8").split(";");

      AppLogger.debug("mqtt", "message:" + Arrays.toString(parts));

      PushMessage pushMessage = null;
      // 判断是否为注销或远程授权，如果是，则直接处理
      if (topic.getName().contains("/logout") || topic.getName().contains("/authorization")) {
        // Logout and authorization payloads are taken whole, with no field split and no validity
        // time, so markExpired never touches them.
        pushMessage = new PushMessage();
        pushMessage.setTopic(topic.getName());
        pushMessage.setContent(new String(message.getPayload(), "UTF-8"));
      } else if (parts.length >= 6) {
        pushMessage = new PushMessage();
        // Every non-control message gets a new random messageFlag, so the same payload received
        // twice yields two distinct messages.
        pushMessage.setClientId(mqttClient.getClientId());
        pushMessage.setMessageFlag(UUID.randomUUID().toString());
        pushMessage.setTopic(topic.getName());
        pushMessage.setTitle(parts[0]);
        pushMessage.setContent(parts[1]);
        pushMessage.setExtraTitle(parts[2]);
        pushMessage.setExtraUrl(parts[3]);
        pushMessage.setSendTime(parts[4]);

        // parts[5] must match "yyyy-MM-dd HH:mm" in Shanghai time; a blank or unparseable value
        // returns -1 and falls back to now plus 259200000 ms, which is 3 × 24 × 3600 × 1000.
        long validTime = parseTime("yyyy-MM-dd HH:mm", parts[5]);
        if (validTime == -1) {
          // 解析失败时默认三天后过期
          validTime = System.currentTimeMillis() + 259200000L;
        }
        pushMessage.setValidTime(validTime);

        // Runs before dispatch so that an already expired important message is treated as normal
        // and is never saved.
        pushMessage = markExpired(pushMessage);
      }

      // A null pushMessage is allowed: payloads with fewer than six fields on other topics are
      // dropped inside dispatchMessage.
      dispatchMessage(pushMessage);
    }
  }

  /**
   * Topic checks use contains, and the order of the branches decides the outcome for a topic that
   * matches more than one substring. A persistent message is never saved again here, so a restored
   * message does not create a duplicate stored entry.
   */
  public void dispatchMessage(PushMessage pushMessage) {
    if (pushMessage != null) {
      String topic = pushMessage.getTopic();

      if (topic != null) {
        // 对于固化的消息
        if (pushMessage.isPersistent()) {
          // 重要固化消息
          if (topic.contains("/important")) {
            // Persistent important messages stay stored until some handler posts a
            // HandlePushMessageResponse carrying them.
            EventBus.getDefault().post(pushMessage);
          } else {
            // 普通固化消息
            showNotification(pushMessage);

            // Persistent messages demoted to normal by markExpired are shown and then immediately
            // queued for removal from storage.
            EventBus.getDefault().post(new HandlePushMessageResponse(pushMessage));
          }
        } else {
          // 对于临时的消息
          // 重要消息，进行固化存储、紧接着发出事件
          if (topic.contains("/important")) {
            // 对重要的临时消息进行固化，准备进行处理
            saveRetainedMessage(pushMessage);

            // The save completes before the event is posted, so a handler that replies at once
            // finds the message already stored.
            EventBus.getDefault().post(pushMessage);
          }
          // 普通消息，直接显示
          else if (topic.contains("/normal")) {
            showNotification(pushMessage);
          }
          // 远程授权消息，直接处理
          else if (topic.contains("/authorization")) {
            startAuthorizationActivity(pushMessage);
          }
          // 注销登录消息
          else if (topic.contains("/logout")) {
            // Stored credentials are cleared before the logout screen opens.
            clearLoginState();
            startLogoutActivity(pushMessage);
          }
        }
      }
    }
  }

  /**
   * 处理消息处理完毕的消息
   * 
   * @param response
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void handlePushMessageResponse(HandlePushMessageResponse response) {
    // Only persistent messages are removed; responses for temporary ones leave the stored list
    // unchanged.
    if (response != null && response.getPushMessage() != null
        && response.getPushMessage().isPersistent()) {
      removePushMessage(response.getPushMessage());
    }
  }

  /**
   * 消息处理器已注册完毕，唤醒消息处理
   * 
   * @param response
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void pushMessageHandlerRegisted(EventBusRegisterMessage response) {
    // Lets messages received before any handler subscribed be dispatched again.
    restoreRetainedMessages();
  }

  /**
   * 标注过期的重要消息
   * 
   * @param pushMessage
   * @return
   */
  private PushMessage markExpired(PushMessage pushMessage) {
    if (pushMessage != null) {
      if (pushMessage.getValidTime() < System.currentTimeMillis()) {
        // Requires a non-null topic. A stored important message that expired while waiting turns
        // into a normal one when restored.
        pushMessage.setTopic(pushMessage.getTopic().replace("/important", "/normal"));
      }
    }
    return pushMessage;
  }

  /**
   * 加载待保留的推送消息
   * 
   * @return
   */
  private List<PushMessage> loadRetainedMessages() {
    // 获取固化的消息
    SharedPreferences preferences = getSharedPreferences("pushmessage", Context.MODE_PRIVATE);
    // An empty store gives "[]", so the list is empty, never null, on first use.
    String json = preferences.getString("retainMessages", "[]");
    return GsonHelper.getInstance().fromJsonList(
        json, PushMessage.class);
  }

  /**
   * 恢复待处理的推送消息
   * 
   * @return
   */
  private synchronized void restoreRetainedMessages() {
    List<PushMessage> retainMessages = loadRetainedMessages();

    // 将保留的消息，进行重新分发
    for (PushMessage pm : retainMessages) {
      // Runs under the service lock. Dispatching a persistent normal message posts a response that
      // removes it on a background thread once the lock is free.
      dispatchMessage(markExpired(pm));
    }
  }

  /**
   * 保存待保留的推送消息
   * 
   * @param retainMsg
   * @return
   */
  private synchronized void saveRetainedMessage(PushMessage retainMsg) {
    if (retainMsg != null) {
      // 标记重要的消息为永久消息
      retainMsg.setPersistent(true);

      // 保存留存的消息
      List<PushMessage> retainMessages = loadRetainedMessages();
      // Appends without checking for an equal entry, so saving the same message twice stores it
      // twice.
      retainMessages.add(retainMsg);

      // 保存待留存的消息列表
      String value = GsonHelper.getInstance().toJson(retainMessages);
      SharedPreferences.Editor edit = getSharedPreferences("pushmessage", Context.MODE_PRIVATE).edit();
      edit.putString("retainMessages", value);
      // commit writes synchronously, so the entry is on disk before the important event is posted.
      edit.commit();
    }
  }

  /**
   * 删除已处理的推送消息
   * 
   * @param pushMessage
   * @return
   */
  private synchronized void removePushMessage(PushMessage pushMessage) {
    List<PushMessage> retainMessages = loadRetainedMessages();
    // List.remove drops only the first entry that equals the argument, as decided by
    // PushMessage.equals; when nothing matches, the list is written back unchanged.
    retainMessages.remove(pushMessage);

    // 保存待留存的消息列表
    String value = GsonHelper.getInstance().toJson(retainMessages);
    SharedPreferences.Editor edit = getSharedPreferences("pushmessage", Context.MODE_PRIVATE).edit();
    edit.putString("retainMessages", value);
    edit.commit();
  }

  /**
   * 显示通知
   * 
   * @param pushMessage
   */
  private void showNotification(PushMessage pushMessage) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.appsmallicon).setAutoCancel(true).setTicker(pushMessage.getTitle())
        .setContentTitle(pushMessage.getTitle()).setContentText(pushMessage.getContent())
        .setDefaults(Notification.DEFAULT_SOUND);

    NotificationManager notificationManager = (NotificationManager) this
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // A fresh id per call keeps each notification separate instead of replacing the previous one.
    int id = generateNotificationId();
    notificationManager.notify(id, builder.build());
    // 设置震动
    VibratorHelper.vibratePattern(this, new long[] { 100, 400 }, -1);
  }

  /**
   * 生成通知id
   * 
   * @return
   */
  private int generateNotificationId() {
    SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.CHINA);
    String key = sdf.format(new Date(System.currentTimeMillis()))
        .concat(String.valueOf(new Random().nextInt(10)));
    // Time as HHmmss plus one random digit: at 14:05:09 with digit 7 this gives "1405097", that is
    // 1405097. Leading zeros vanish, so 00:01:02 with digit 3 gives 1023. The largest value is
    // 2359599, well inside int range.
    return Integer.parseInt(key);
  }

  /**
   * 启动远程授权界面
   * 
   * @param pushMessage
   */
  private void startAuthorizationActivity(PushMessage pushMessage) {
    Intent intent = new Intent(this, PCRemoteAthorizationActivity.class);
    // NEW_TASK is required to start an activity from a Service context, which has no task of its
    // own.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("msg", pushMessage.getContent());
    this.startActivity(intent);

    // 设置震动模式
    VibratorHelper.vibratePattern(this, new long[] { 300, 700, 300, 700 }, -1);
  }

  private void startLogoutActivity(PushMessage pushMessage) {
    Intent intent = new Intent(this, LogoutActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("msg", pushMessage.getContent());
    this.startActivity(intent);

    // 设置震动模式
    VibratorHelper.vibratePattern(this, new long[] { 300, 700, 300, 700 }, -1);
  }

  /**
   * 清除登录状态
   */
  private void clearLoginState() {
    // 只有在登录类型为2的情况下，才清除上次登录的密码
    if (AppSettings.getInstance(this).getLoginType() == 2) {
      UserAccountInfo userAccountInfo = UserStorage.loadAccountInfo(this);
      // Clears the stored password and login state and saves the account back, so the user must
      // sign in again.
      userAccountInfo.password = null;
      userAccountInfo.loginState = false;
      UserStorage.saveAccountInfo(this, userAccountInfo);
    }
  }

  /**
   * 按指定格式（上海时区）解析时间，失败时返回-1
   * 
   * @param format
   * @param value
   * @return
   */
  public static final long parseTime(String format, String value) {
    long ret = -1;
    try {
      // Null or blank format or value skips parsing and returns -1.
      if (format != null && !"".equals(format.trim()) && value != null
          && !"".equals(value.trim())) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        // Fixes the zone so the result doesn't depend on the device's time zone setting.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

        ret = sdf.parse(value).getTime();
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return ret;
  }
}
