/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

/**
 * Where a client keeps its in-flight messages. The app only hands a MemoryPersistence to the
 * MqttClient constructor; this stand-in keeps its session state in memory whatever is given.
 */
public interface MqttClientPersistence {
}
