/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

/** An application message: the payload bytes of a PUBLISH. */
public class MqttMessage {

    private final byte[] payload;

    public MqttMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
