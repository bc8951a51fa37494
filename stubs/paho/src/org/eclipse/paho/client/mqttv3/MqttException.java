/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3;

/** A client failure; 1 to 5 are the broker's CONNACK return codes. */
public class MqttException extends Exception {

    public static final short REASON_CODE_CLIENT_EXCEPTION = 0;
    public static final short REASON_CODE_CLIENT_TIMEOUT = 32000;
    public static final short REASON_CODE_CLIENT_CONNECTED = 32100;
    public static final short REASON_CODE_CLIENT_ALREADY_DISCONNECTED = 32101;
    public static final short REASON_CODE_CLIENT_DISCONNECTING = 32102;
    public static final short REASON_CODE_SERVER_CONNECT_ERROR = 32103;
    public static final short REASON_CODE_CLIENT_NOT_CONNECTED = 32104;
    public static final short REASON_CODE_CONNECTION_LOST = 32109;

    private final int reasonCode;

    public MqttException(int reasonCode) {
        this(reasonCode, null);
    }

    public MqttException(int reasonCode, Throwable cause) {
        super(cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String getMessage() {
        String text;
        switch (reasonCode) {
        case 1: text = "Incorrect protocol version"; break;
        case 2: text = "Invalid client ID"; break;
        case 3: text = "Broker unavailable"; break;
        case 4: text = "Bad user name or password"; break;
        case 5: text = "Not authorized to connect"; break;
        case REASON_CODE_CLIENT_TIMEOUT: text = "Timed out waiting for a response from the server"; break;
        case REASON_CODE_CLIENT_CONNECTED: text = "Client is connected"; break;
        case REASON_CODE_CLIENT_ALREADY_DISCONNECTED: text = "Client is already disconnected"; break;
        case REASON_CODE_CLIENT_DISCONNECTING: text = "Client is currently disconnecting"; break;
        case REASON_CODE_SERVER_CONNECT_ERROR: text = "Unable to connect to server"; break;
        case REASON_CODE_CLIENT_NOT_CONNECTED: text = "Client is not connected"; break;
        case REASON_CODE_CONNECTION_LOST: text = "Connection lost"; break;
        default: text = "MQTT exception"; break;
        }
        // Here getMessage appends the code and the cause. Paho's getMessage gives only the code's
        // text and adds the code and cause in toString.
        return getCause() == null ? text + " (" + reasonCode + ")"
                : text + " (" + reasonCode + "): " + getCause();
    }
}
