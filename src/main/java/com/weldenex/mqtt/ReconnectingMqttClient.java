/*
 * Wraps a Paho MqttClient that registers itself as its callback, sends a ping every 10 seconds and
 * keeps reconnecting in the background. connect starts a task on the cached pool that connects,
 * subscribes to the topics and QoS from setSubscriptions, and otherwise waits with a growing
 * delay. connectionLost calls connect again with the stored options. All connect attempts, message
 * delivery and destroy run while holding lock. destroy disconnects, closes the socket, shuts down
 * both executors and sets stopped, which ends the loop and blocks later connects and deliveries.
 */
package com.weldenex.mqtt;

import com.weldenex.util.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * 封装MqttClient，主要提供以下功能：
 * <p>
 * <li>1、客户端连接管理</li>
 * <li>2、主动心跳</li>
 * <li>3、自动重连</li>
 * <li>4、消息订阅</li>
 * <li>5、销毁管理（客户端连接，回调监听，资源释放）</li>
 * </p>
 */
public class ReconnectingMqttClient implements MqttCallback {
    public interface MessageListener {
        void onMessage(MqttTopic topic, MqttMessage message) throws UnsupportedEncodingException;
    }

    private MqttConnectOptions connectOptions;

    private String[] subscribeTopics;
    private int[] subscribeQos;
    private MqttClient client;
    private MessageListener listener;

    private ExecutorService executor = Executors.newCachedThreadPool();
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private MqttSocketFactory socketFactory;
    private boolean stopped = false;
    private Object lock = new Object();
    private int retryCount = 0;

    /**
     * With a null URI or client id the constructor returns early, leaving client and socketFactory
     * null; any exception during setup is only logged.
     */
    public ReconnectingMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) {
        if (null == serverURI || null == clientId) {
            return;
        }
        try {
            client = new MqttClient(serverURI, clientId, persistence);
            client.setCallback(this);
            socketFactory = new MqttSocketFactory();

            // 主动心跳
            scheduler.scheduleWithFixedDelay(new PingSender(client), 10, 10, TimeUnit.SECONDS);
        } catch (MqttException e) {
            AppLogger.errorWithCause("mqtt", e.getLocalizedMessage(), e);
        } catch (Exception e) {
            AppLogger.errorWithCause("mqtt", e.getLocalizedMessage(), e);
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void connect(MqttConnectOptions options) {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // Null options become defaults; a socket factory already set by the caller is kept,
            // otherwise the own factory is used so destroy can close its socket.
            this.connectOptions = options == null ? new MqttConnectOptions() : options;
            if (null == this.connectOptions.getSocketFactory()) {
                this.connectOptions.setSocketFactory(this.socketFactory);
            }
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    // Each attempt holds lock from start to finish, so it never overlaps destroy
                    // or a message delivery.
                    while (true) {
                        synchronized (lock) {
                            if (stopped) {
                                AppLogger.debug("mqtt", "client has been stoped , now break the loop!");
                                break;
                            }
                            try {
                                // After a failed subscribe the client is still connected, so the
                                // next pass skips connect and only retries the subscription.
                                if (!client.isConnected()) {
                                    client.connect(connectOptions);
                                    AppLogger.debug("mqtt", "connect to broker");
                                }
                                try {
                                    MqttClientUtils.subscribe(client, subscribeTopics, subscribeQos);
                                    AppLogger.debug("mqtt", "subscribe success!");
                                    // The delay is reset only after both connect and subscribe
                                    // succeed.
                                    retryCount = 0;
                                    break;
                                } catch (Exception e) {
                                    AppLogger.error("mqtt", "subscribe failed:" + e.getMessage());
                                }
                            } catch (Exception e2) {
                                AppLogger.error("mqtt", "connect to broker failed:" + e2.getMessage() + ",broker=" + client.getServerURI());
                            }
                            try {
                                // The counter stops at 6, so the delay grows 5, 10, 15, 20, 25 s
                                // and then stays at 30 s.
                                if (retryCount < 6) {
                                    retryCount++;
                                }
                                AppLogger.debug("mqtt", "try to connect to broker after " + retryCount * 5 + "s...");
                                // wait releases lock for its duration, which lets destroy acquire
                                // it; its notifyAll ends the wait early and the next pass sees
                                // stopped and exits.
                                lock.wait(retryCount * 5 * 1000);
                            } catch (InterruptedException e) {
                                AppLogger.error("mqtt", "wait interrupted:" + e.getMessage());
                            }
                        }
                    }
                }
            });
        }

    }

    public void setSubscriptions(String[] topics, int[] qos) {
        this.subscribeTopics = topics;
        this.subscribeQos = qos;
    }

    public String getClientId() {
        return client.getClientId();
    }

    @Override
    public void connectionLost(Throwable cause) {
        AppLogger.error("mqtt", "connectionLost...");
        // Starts a new loop task with the options from the last connect; if destroy already ran,
        // connect returns without doing anything.
        connect(connectOptions);
    }

    @Override
    public void deliveryComplete(MqttDeliveryToken token) {

    }

    public void destroy() {
        synchronized (lock) {
            try {
                MqttClientUtils.disconnect(client);
                AppLogger.debug("mqtt", "mqttclient disconnected");
            } catch (Exception e) {
                AppLogger.error("mqtt", "mqttclient disconnect failed：" + e.getMessage());
            }
            if (socketFactory != null) {
                socketFactory.closeSocket();
            }
            // The reconnect loop cannot be inside an attempt here because destroy holds lock; at
            // most it is waiting, and notifyAll wakes it.
            executor.shutdownNow();
            scheduler.shutdownNow();
            listener = null;
            // stopped is written under lock and read under lock by connect, the loop and
            // messageArrived, so each sees the change once destroy releases it.
            stopped = true;
            lock.notifyAll();
            AppLogger.debug("mqtt", "mqttclient destroied");
        }
    }

    @Override
    public void messageArrived(MqttTopic topic, final MqttMessage message) {
        // Delivery waits for any running connect attempt, and the listener runs under the same
        // lock; its exceptions are logged and do not reach the client.
        synchronized (lock) {
            try {
                if (null == listener || stopped)
                    return;

                listener.onMessage(topic, message);
            } catch (Exception e) {
                AppLogger.errorWithCause("mqtt", e.getLocalizedMessage(), e);
            }
        }
    }
}
