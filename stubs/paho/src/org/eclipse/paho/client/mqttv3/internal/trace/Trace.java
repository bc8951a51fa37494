/*
 * Stand-in for the Paho MQTT client API (0.4 line): only the members the app calls, written from
 * the app's callers and the MQTT 3.1.1 specification.
 */
package org.eclipse.paho.client.mqttv3.internal.trace;

/** The client's trace point sink. Tracing is off in this stand-in: the trace calls record nothing. */
public class Trace {

    public boolean isOn() {
        return false;
    }

    public void trace(byte level, int id) {
    }

    public void trace(byte level, int id, Object[] inserts) {
    }

    public void trace(byte level, int id, Object[] inserts, Throwable throwable) {
    }
}
