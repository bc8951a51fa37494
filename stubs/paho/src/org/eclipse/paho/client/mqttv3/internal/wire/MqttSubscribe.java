/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal.wire;

import java.io.DataOutputStream;
import java.io.IOException;

/** SUBSCRIBE: one topic filter and requested QoS per entry; the broker answers with SUBACK. */
public class MqttSubscribe extends MqttWireMessage {

    private final String[] names;
    private final int[] qos;

    public MqttSubscribe(String[] names, int[] qos) {
        super(MESSAGE_TYPE_SUBSCRIBE);
        this.names = names;
        this.qos = qos;
    }

    @Override
    public boolean isMessageIdRequired() {
        return true;
    }

    @Override
    protected int getFlags() {
        return 0x02;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(msgId);
        for (int i = 0; i < names.length; i++) {
            writeString(out, names[i]);
            out.writeByte(qos[i]);
        }
    }
}
