/*
 * Sends one MQTT PINGREQ per run and can be handed to any executor or scheduler. It takes the
 * client's ClientComms once, by reflection through MqttClientUtils, when it is constructed.
 */
package com.weldenex.mqtt;

import com.weldenex.util.AppLogger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;

public class PingSender implements Runnable {

  private ClientComms comms;

  public PingSender(MqttClient client) {
    // May be null when reflection fails, in which case every run sends nothing.
    comms = MqttClientUtils.getComms(client);
  }

  private void sendPing() {
    // Skips the ping while disconnected instead of queueing it.
    if (comms != null && comms.isConnected()) {
      MqttPingReq ping = new MqttPingReq();
      try {
        comms.sendNoWait(ping);
        // Means only that the packet was handed to comms; no PINGRESP is awaited.
        AppLogger.debug("mqtt", "ping success");
      } catch (MqttException e) {
        AppLogger.error("mqtt", "PingSender " + e.getMessage());
      }
    }
  }

  @Override
  public void run() {
    sendPing();
  }
}
