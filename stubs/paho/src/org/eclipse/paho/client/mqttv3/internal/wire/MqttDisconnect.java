/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal.wire;

/** DISCONNECT: the client's last packet before it closes the socket. */
public class MqttDisconnect extends MqttWireMessage {

    public MqttDisconnect() {
        super(MESSAGE_TYPE_DISCONNECT);
    }
}
