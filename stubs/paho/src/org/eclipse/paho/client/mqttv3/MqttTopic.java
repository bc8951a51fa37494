/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

/** The topic a message arrived on. */
public class MqttTopic {

    private final String name;

    public MqttTopic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
