/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

import javax.net.SocketFactory;

/** What the CONNECT packet says, and the factory the connection's socket comes from. */
public class MqttConnectOptions {

    private int keepAliveInterval = 60;
    private boolean cleanSession = true;
    private String userName;
    private char[] password;
    private SocketFactory socketFactory;

    /** Seconds; 0 turns the keep-alive off. */
    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }

    /** Null: the default socket factory. */
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }
}
