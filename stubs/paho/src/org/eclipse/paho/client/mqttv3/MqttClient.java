/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

import java.net.URI;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.trace.Trace;

/**
 * A blocking MQTT 3.1.1 client over TCP ("tcp://host[:port]", port 1883 by default). The app
 * subscribes, pings and disconnects through the internal ClientComms, which it reads from the
 * field "comms" (and the field "trace") by reflection; comms lives as long as the client, so it
 * serves every reconnect.
 */
public class MqttClient {

    private final String serverURI;
    private final String clientId;
    private final ClientComms comms;
    private final Trace trace;

    public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence)
            throws MqttException {
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.comms = new ClientComms();
        this.trace = new Trace();
    }

    public void setCallback(MqttCallback callback) {
        comms.setCallback(callback);
    }

    public boolean isConnected() {
        return comms.isConnected();
    }

    /** Opens the socket, sends CONNECT and waits for the CONNACK. */
    public void connect(MqttConnectOptions options) throws MqttException {
        URI uri = URI.create(serverURI);
        int port = uri.getPort() == -1 ? 1883 : uri.getPort();
        SocketFactory factory = options.getSocketFactory() != null ? options.getSocketFactory()
                : SocketFactory.getDefault();
        comms.connect(factory, uri.getHost(), port, clientId, options);
    }

    public String getServerURI() {
        return serverURI;
    }

    public String getClientId() {
        return clientId;
    }
}
