/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPubAck;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * Reads one connection's packets on its own thread: PUBLISH goes to the callback (QoS 1 is then
 * acked), SUBACK and PUBACK settle the in-flight packet, PINGRESP the ping. When the socket fails
 * it reports the lost connection, unless a disconnect is under way.
 */
public class CommsReceiver implements Runnable {

    private final ClientComms comms;
    private final ClientState clientState;
    private final DataInputStream in;
    private volatile boolean disconnecting;
    private int header;

    CommsReceiver(ClientComms comms, ClientState clientState, InputStream in) {
        this.comms = comms;
        this.clientState = clientState;
        this.in = new DataInputStream(in);
    }

    public void setDisconnecting(boolean disconnecting) {
        this.disconnecting = disconnecting;
    }

    /** Reads a packet: its fixed header byte goes to header, the rest is returned. */
    private byte[] readPacket() throws IOException {
        header = in.readUnsignedByte();
        int length = 0;
        int multiplier = 1;
        int digit;
        do {
            digit = in.readUnsignedByte();
            length += (digit & 0x7f) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    /** Reads the CONNACK and returns its return code (0 accepted). */
    int readConnack() throws IOException {
        byte[] body = readPacket();
        if ((header >> 4) != MqttWireMessage.MESSAGE_TYPE_CONNACK || body.length < 2) {
            throw new IOException("expected CONNACK");
        }
        return body[1] & 0xff;
    }

    void start(String name) {
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] body = readPacket();
                int type = header >> 4;
                if (type == MqttWireMessage.MESSAGE_TYPE_PUBLISH) {
                    int qos = (header >> 1) & 0x03;
                    int topicLength = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
                    String topic = new String(body, 2, topicLength, "UTF-8");
                    int pos = 2 + topicLength;
                    int msgId = 0;
                    if (qos > 0) {
                        msgId = ((body[pos] & 0xff) << 8) | (body[pos + 1] & 0xff);
                        pos += 2;
                    }
                    comms.deliver(new MqttTopic(topic),
                            new MqttMessage(Arrays.copyOfRange(body, pos, body.length)));
                    // A QoS 2 PUBLISH gets no PUBREC here, whereas Paho answers it with PUBREC as
                    // MQTT requires.
                    if (qos == 1) {
                        comms.sendNoWait(new MqttPubAck(msgId));
                    }
                } else if (type == MqttWireMessage.MESSAGE_TYPE_PUBACK
                        || type == MqttWireMessage.MESSAGE_TYPE_SUBACK) {
                    clientState.acknowledged(((body[0] & 0xff) << 8) | (body[1] & 0xff));
                } else if (type == MqttWireMessage.MESSAGE_TYPE_PINGRESP) {
                    clientState.pingResponded();
                }
            }
        } catch (Exception e) {
            if (!disconnecting) {
                comms.shutdownConnection(e instanceof MqttException ? (MqttException) e
                        : new MqttException(MqttException.REASON_CODE_CONNECTION_LOST, e));
            }
        }
    }
}
