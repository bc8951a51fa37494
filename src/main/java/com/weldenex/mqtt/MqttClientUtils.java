/*
 * Works on a Paho MqttClient by reading its private fields ("comms", "trace") and those of its
 * ClientComms through reflection. It can then send DISCONNECT and SUBSCRIBE packets directly with
 * sendNoWait, without waiting for the broker's reply. Reflection lookups that fail are logged and
 * return null, and every caller checks for null before use. Checked exceptions from disconnect are
 * rethrown unchecked through sneakyThrow.
 */
package com.weldenex.mqtt;

import com.weldenex.util.AppLogger;

import java.lang.reflect.Field;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.ClientState;
import org.eclipse.paho.client.mqttv3.internal.CommsReceiver;
import org.eclipse.paho.client.mqttv3.internal.ExceptionHelper;
import org.eclipse.paho.client.mqttv3.internal.trace.Trace;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttDisconnect;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttSubscribe;

public class MqttClientUtils {

  public static ClientComms getComms(MqttClient mqttClient) {
    // Returns null when the field can't be found or read, so the caller must check before sending
    // anything.
    return getField(mqttClient, "comms");
  }

  private static Trace getTrace(MqttClient mqttClient) {
    return getField(mqttClient, "trace");
  }

  /**
   * 断开MQTT连接
   * 
   * @param mqttClient
   */
  public static void disconnect(MqttClient mqttClient) {
    try {
      Trace trace = getTrace(mqttClient);
      if (trace != null) {
        trace.trace((byte) 1, 104, new Object[] { new Long(2000L) });
      }
      MqttDisconnect disconnect = new MqttDisconnect();
      ClientComms comms = getComms(mqttClient);
      if (comms != null) {
        try {
          if (!comms.isConnected()) {
            if (trace != null) {
              trace.trace((byte) 1, 211);
            }
            // A client that is already disconnected ends here, and the exception is rethrown
            // unchecked through the outer catch.
            throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED);
          }
          ClientState clientState = getField(comms, "clientState");
          if (clientState != null) {
            // Paho's quiesce takes a timeout in milliseconds, here 2000, for in-flight work to
            // finish before DISCONNECT is sent.
            clientState.quiesce(2000L);
          }
          CommsReceiver receiver = getField(comms, "receiver");
          if (receiver != null) {
            // Marks the receiver as disconnecting so that the socket closing is seen as part of
            // the disconnect rather than as a lost connection.
            receiver.setDisconnecting(true);
          }
          try {
            // Records the calling thread as the disconnecting thread for the time of the send, and
            // the finally block clears it again.
            setField(comms, "disconnectThread", Thread.currentThread());
            comms.sendNoWait(disconnect);
          } catch (MqttException e) {
            throw e;
          } finally {
            // The connection is always shut down, even when sending DISCONNECT fails.
            comms.shutdownConnection(null);
            setField(comms, "disconnectThread", null);
          }
        } catch (MqttException e) {
          if (trace != null) {
            trace.trace((byte) 1, 105, null, e);
          }
          throw e;
        }

      }
    } catch (Throwable t) {
      // Lets checked exceptions such as MqttException escape a method that declares none.
      throw MqttClientUtils.<RuntimeException>sneakyThrow(t);
    }
  }

  /**
   * 订阅主题，仅在已连接时发送订阅请求
   * 
   * @param mqttClient
   * @param topicFilters
   * @param qos
   * @throws MqttException
   */
  public static void subscribe(MqttClient mqttClient, String[] topicFilters, int[] qos)
      throws MqttException {
    // 进行判断，只有连接的时候才进行订阅
    if (mqttClient != null && mqttClient.isConnected()) {
      // Each topic needs exactly one QoS at the same index.
      if (topicFilters.length != qos.length) {
        throw new IllegalArgumentException();
      }

      Trace trace = getTrace(mqttClient);
      if (trace != null && trace.isOn()) {
        // make a meaninful string for the topic filters [topic:qos, topic:qos,
        // ..]
        String topicStr = "";
        for (int i = 0; i < topicFilters.length; i++) {
          if (i > 0) {
            topicStr += ", ";
          }
          // For topics a and b at QoS 1, this builds "a:1, b:1".
          topicStr += topicFilters[i] + ":" + qos[i];
        }
        trace.trace((byte) 1, 106, new Object[] { topicStr });
      }

      MqttSubscribe subscribeMessage = new MqttSubscribe(topicFilters, qos);
      ClientComms comms = getComms(mqttClient);
      if (comms != null) {
        // Does not wait for SUBACK; a null comms skips the send without any error.
        comms.sendNoWait(subscribeMessage);
      }
    }
  }

  /**
   * 为私有对象设置值
   * 
   * @param client
   * @param fieldName
   * @param value
   */
  private static void setField(Object client, String fieldName, Object value) {
    if (client != null && fieldName != null && !"".equals(fieldName.trim())) {
      try {
        // 获取字段成员
        Field field = client.getClass().getDeclaredField(fieldName);
        if (field != null) {
          if (!field.isAccessible()) {
            field.setAccessible(true);
          }

          // 设置字段值
          field.set(client, value);
        }
      } catch (NoSuchFieldException e) {
        AppLogger.error("mqtt", "MqttClientUtils " + e.getMessage());
      } catch (IllegalAccessException e) {
        AppLogger.error("mqtt", "MqttClientUtils " + e.getMessage());
      }
    }
  }

  /**
   * 获取私有对象的值
   * 
   * @param obj
   * @param fieldName
   * @return
   */
  @SuppressWarnings("unchecked")
  private static <FieldType> FieldType getField(Object obj, String fieldName) {
    FieldType fieldValue = null;
    if (obj != null && fieldName != null) {
      try {
        // 获取字段成员
        Field field = obj.getClass().getDeclaredField(fieldName);
        if (field != null) {
          if (!field.isAccessible()) {
            field.setAccessible(true);
          }

          // 读取字段值
          fieldValue = (FieldType) field.get(obj);
        }
      } catch (NoSuchFieldException e) {
        AppLogger.error("mqtt", "MqttClientUtils " + e.getMessage());
      } catch (IllegalAccessException e) {
        AppLogger.error("mqtt", "MqttClientUtils " + e.getMessage());
      }
    }
    return fieldValue;
  }

  // 不声明受检异常的情况下原样重新抛出
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic erasure removes the cast, so the original Throwable is thrown as is; the declared
    // return type only lets callers write "throw".
    throw (T) thrown;
  }
}
