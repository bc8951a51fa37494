/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

/** Receives the client's asynchronous events. */
public interface MqttCallback {

    /** The connection to the broker was lost (not called after a disconnect the app asked for). */
    void connectionLost(Throwable cause);

    /** A PUBLISH arrived on a subscribed topic; a QoS 1 message is acknowledged once this returns. */
    void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;

    /** An outgoing message was delivered. */
    void deliveryComplete(MqttDeliveryToken token);
}
