/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal.wire;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An MQTT 3.1.1 control packet the client sends: fixed header, then what writeBody writes. */
public abstract class MqttWireMessage {

    public static final byte MESSAGE_TYPE_CONNECT = 1;
    public static final byte MESSAGE_TYPE_CONNACK = 2;
    public static final byte MESSAGE_TYPE_PUBLISH = 3;
    public static final byte MESSAGE_TYPE_PUBACK = 4;
    public static final byte MESSAGE_TYPE_SUBSCRIBE = 8;
    public static final byte MESSAGE_TYPE_SUBACK = 9;
    public static final byte MESSAGE_TYPE_PINGREQ = 12;
    public static final byte MESSAGE_TYPE_PINGRESP = 13;
    public static final byte MESSAGE_TYPE_DISCONNECT = 14;

    private final byte type;
    protected int msgId;

    protected MqttWireMessage(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    /** True for packets that carry a packet identifier the client assigns (and the broker acks). */
    public boolean isMessageIdRequired() {
        return false;
    }

    public void setMessageId(int msgId) {
        this.msgId = msgId;
    }

    public int getMessageId() {
        return msgId;
    }

    /** The low four bits of the fixed header. */
    protected int getFlags() {
        return 0;
    }

    /** Variable header and payload. */
    protected void writeBody(DataOutputStream out) throws IOException {
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(new DataOutputStream(body));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write((type << 4) | getFlags());
        int length = body.size();
        do {
            int digit = length % 128;
            length /= 128;
            packet.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        body.writeTo(packet);
        return packet.toByteArray();
    }

    protected static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s.getBytes("UTF-8"));
    }

    protected static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b.length);
        out.write(b);
    }
}
