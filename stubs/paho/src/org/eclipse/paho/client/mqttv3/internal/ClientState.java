/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttDisconnect;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * The state of one connection: packet identifiers, the packets the broker has still to ack, and
 * the outstanding PINGREQ (the app sends the pings; a PINGREQ unanswered for longer than the
 * keep-alive interval means the connection is gone).
 */
public class ClientState {

    private final Set<Integer> inFlight = new HashSet<Integer>();
    private int nextMsgId = 0;
    private long keepAlive;
    private long pingSentAt;
    private boolean quiescing;

    synchronized void connected(int keepAliveSeconds) {
        keepAlive = keepAliveSeconds * 1000L;
        pingSentAt = 0;
        quiescing = false;
        inFlight.clear();
    }

    /** Readies a packet for sending: gives it an identifier, or fails a ping that timed out. */
    synchronized void send(MqttWireMessage message) throws MqttException {
        if (quiescing && !(message instanceof MqttDisconnect)) {
            throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_DISCONNECTING);
        }
        if (message.isMessageIdRequired()) {
            do {
                nextMsgId = nextMsgId % 65535 + 1;
            } while (inFlight.contains(nextMsgId));
            message.setMessageId(nextMsgId);
            inFlight.add(nextMsgId);
        }
        if (message instanceof MqttPingReq) {
            long now = System.currentTimeMillis();
            if (pingSentAt == 0) {
                pingSentAt = now;
            } else if (keepAlive > 0 && now - pingSentAt > keepAlive) {
                throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_TIMEOUT);
            }
        }
    }

    synchronized void acknowledged(int msgId) {
        inFlight.remove(msgId);
        notifyAll();
    }

    synchronized void pingResponded() {
        pingSentAt = 0;
    }

    /** Takes no new work and waits up to timeout ms for the broker to ack what is in flight. */
    public synchronized void quiesce(long timeout) {
        quiescing = true;
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (!inFlight.isEmpty() && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
            left = end - System.currentTimeMillis();
        }
    }
}
