/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

/** Keeps the client's session state in memory (the only kind this stand-in has). */
public class MemoryPersistence implements MqttClientPersistence {
}
