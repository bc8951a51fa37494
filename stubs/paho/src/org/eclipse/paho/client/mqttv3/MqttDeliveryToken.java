/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

/** The token of an outgoing message; the app only names the type (MqttCallback.deliveryComplete). */
public interface MqttDeliveryToken {
}
