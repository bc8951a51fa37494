/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal.wire;

import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/** CONNECT: protocol "MQTT" level 4, clean session, keep-alive, user name and password. */
public class MqttConnect extends MqttWireMessage {

    private final String clientId;
    private final MqttConnectOptions options;

    public MqttConnect(String clientId, MqttConnectOptions options) {
        super(MESSAGE_TYPE_CONNECT);
        this.clientId = clientId;
        this.options = options;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        String userName = options.getUserName();
        char[] password = options.getPassword();
        writeString(out, "MQTT");
        out.writeByte(4);
        int flags = options.isCleanSession() ? 0x02 : 0;
        if (userName != null) {
            flags |= 0x80;
        }
        if (password != null) {
            flags |= 0x40;
        }
        out.writeByte(flags);
        out.writeShort(options.getKeepAliveInterval());
        writeString(out, clientId);
        if (userName != null) {
            writeString(out, userName);
        }
        if (password != null) {
            writeString(out, new String(password));
        }
    }
}
