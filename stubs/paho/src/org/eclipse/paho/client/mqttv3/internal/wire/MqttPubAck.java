/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal.wire;

import java.io.DataOutputStream;
import java.io.IOException;

/** PUBACK: acknowledges a received QoS 1 PUBLISH. */
public class MqttPubAck extends MqttWireMessage {

    public MqttPubAck(int msgId) {
        super(MESSAGE_TYPE_PUBACK);
        this.msgId = msgId;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(msgId);
    }
}
