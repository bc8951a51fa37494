/*
 * Creates plain TCP sockets for the MQTT connection and keeps a reference to the last one made.
 * Each new socket closes the previous one, and closeSocket closes the current one from outside.
 */
package com.weldenex.mqtt;

import com.weldenex.util.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class MqttSocketFactory extends SocketFactory {

  /**
   * Only the most recent socket is tracked, so one factory serves one connection at a time.
   */
  private Socket socket = null;

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    try {
      if (socket != null) {
        // 关闭先前的连接
        socket.close();
      }
    } catch (IOException e) {
      AppLogger.error(this, e.getLocalizedMessage());
    }

    socket = new Socket();
    // Connect times out after 2000 ms and throws IOException to the caller.
    socket.connect(new InetSocketAddress(host, port), 2000);
    return socket;
  }

  public void closeSocket() {
    // Does nothing when no socket exists yet or it is already closed.
    if (socket != null && !socket.isClosed()) {
      try {
        socket.close();
      } catch (IOException e) {
        AppLogger.error(this, e.getLocalizedMessage());
      }
    }
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
    return null;
  }

  @Override
  public Socket createSocket(InetAddress host, int port) {
    return null;
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
    return null;
  }
}
