/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal;

import org.eclipse.paho.client.mqttv3.MqttException;

public class ExceptionHelper {

    public static MqttException createMqttException(int reasonCode) {
        // Codes 4 and 5 give a plain MqttException here, whereas Paho returns an
        // MqttSecurityException for them.
        return new MqttException(reasonCode);
    }
}
