/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttConnect;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * The client's link to the broker. The app reads the fields clientState, receiver and
 * disconnectThread by reflection (MqttClientUtils); disconnectThread is set while the app
 * disconnects, and then a dropped socket is not reported as a lost connection.
 */
public class ClientComms {

    private static final int CONNECT_TIMEOUT = 30000;

    private final ClientState clientState = new ClientState();
    private final Object writeLock = new Object();
    private CommsReceiver receiver;
    private Thread disconnectThread;
    private MqttCallback callback;
    private Socket socket;
    private OutputStream out;
    private volatile boolean connected;

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Opens the socket, sends CONNECT, waits for an accepting CONNACK, then starts the receiver. */
    public void connect(SocketFactory factory, String host, int port, String clientId,
            MqttConnectOptions options) throws MqttException {
        synchronized (this) {
            if (connected) {
                throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_CONNECTED);
            }
            int returnCode;
            try {
                socket = factory.createSocket(host, port);
                socket.setSoTimeout(CONNECT_TIMEOUT);
                out = socket.getOutputStream();
                receiver = new CommsReceiver(this, clientState, socket.getInputStream());
                clientState.connected(options.getKeepAliveInterval());
                write(new MqttConnect(clientId, options));
                returnCode = receiver.readConnack();
                socket.setSoTimeout(0);
            } catch (IOException e) {
                closeSocket();
                throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR, e);
            }
            if (returnCode != 0) {
                closeSocket();
                throw ExceptionHelper.createMqttException(returnCode);
            }
            connected = true;
            receiver.start("MQTT Receiver: " + clientId);
        }
    }

    /** Sends a packet without waiting for the broker's answer. */
    public void sendNoWait(MqttWireMessage message) throws MqttException {
        if (!connected) {
            throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        try {
            clientState.send(message);
        } catch (MqttException e) {
            if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
                shutdownConnection(e);
            }
            throw e;
        }
        try {
            write(message);
        } catch (IOException e) {
            MqttException lost = new MqttException(MqttException.REASON_CODE_CONNECTION_LOST, e);
            shutdownConnection(lost);
            throw lost;
        }
    }

    private void write(MqttWireMessage message) throws IOException {
        byte[] packet = message.encode();
        synchronized (writeLock) {
            out.write(packet);
            out.flush();
        }
    }

    /**
     * Closes the connection. With a reason (a failure) the callback hears connectionLost, unless the
     * app is disconnecting; null is a disconnect the app asked for.
     */
    public void shutdownConnection(MqttException reason) {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
            receiver.setDisconnecting(true);
            closeSocket();
        }
        MqttCallback cb = callback;
        if (reason != null && disconnectThread == null && cb != null) {
            cb.connectionLost(reason);
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        socket = null;
    }

    void deliver(MqttTopic topic, MqttMessage message) throws Exception {
        MqttCallback cb = callback;
        if (cb != null) {
            // The callback runs on the receiver thread here, so no further packet is read until it
            // returns. Paho calls it from a separate callback thread.
            cb.messageArrived(topic, message);
        }
    }
}
