/*
 * Tests the rules behind push handling in two ways. One goes through MQTTService, fed either by
 * calling onMessage directly or by a real broker. The other drives ReconnectingMqttClient alone,
 * against a mosquitto started on a free port or against a minimal MQTT server written in the test.
 * Important messages are heard through EventBus by Screen, normal ones through the notification
 * shadow. The broker tests measure real time, so their limits allow a second or two of slack.
 */
package com.weldenex.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.LogoutActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.model.PushMessage;
import com.weldenex.mqtt.MQTTService;
import com.weldenex.mqtt.ReconnectingMqttClient;
import com.weldenex.util.UserStorage;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the push jobs rest on: the payload, expiry, retained important messages, reconnecting, the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

	private final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Hears the important messages the service posts, as a screen would. */
	public static class Screen {
		final List<PushMessage> got = Collections.synchronizedList(new ArrayList<PushMessage>());

		@Subscribe
		public void on(PushMessage m) {
			got.add(m);
		}
	}

	@Before
	public void freshProcess() throws Exception {
		Push.freshProcess();
	}

	@After
	public void endProcess() throws Exception {
		Push.endProcess(host);
	}

	private static void arrive(MQTTService service, String topic, String payload) throws Exception {
		// Calls the service's message handler directly, skipping the broker, so the handling runs
		// on the test thread.
		service.onMessage(new MqttTopic(topic), new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void payloadIsReadByPositionWithShanghaiValidTime() throws Exception {
		Push.home(host, 1);
		MQTTService service = host.service(MQTTService.class);
		Screen screen = new Screen();
		// Registers on the default bus, which freshProcess made new for this test.
		EventBus.getDefault().register(screen);

		arrive(service, "app/staff/important", "标题;内容;详情;http://localhost/p;2024-05-01 09:00;2099-01-01 08:30");
		// Read at once with no looping: @Subscribe defaults to delivery on the posting thread, so
		// the post has already reached Screen.
		PushMessage m = screen.got.get(0);
		assertEquals("app/staff/important", m.getTopic());
		// Fields are taken by position: title;content;extraTitle;extraUrl;sendTime;validTime.
		assertEquals("标题|内容|详情|http://localhost/p|2024-05-01 09:00", String.join("|", m.getTitle(), m.getContent(), m.getExtraTitle(), m.getExtraUrl(), m.getSendTime()));
		// The valid time is read as Shanghai local time, so 08:30 there is 00:30 UTC; the expected
		// millis are built in the same zone.
		assertEquals(LocalDateTime.of(2099, 1, 1, 8, 30).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli(), m.getValidTime());
		// The message carries the user's token as its client id.
		assertEquals(Push.token(), m.getClientId());

		// an unreadable valid time gives three days
		arrive(service, "app/common/important", "标题;内容;;;2024-05-01 09:00;不详");
		// 3 × 24 × 3600 × 1000 = 259,200,000 ms after now, checked to within a minute.
		long threeDays = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L;
		// The message is still important, so it reaches Screen as the second entry.
		assertEquals(2, screen.got.size());
		assertTrue(Math.abs(screen.got.get(1).getValidTime() - threeDays) < 60000);

		// fewer than six fields is no message
		arrive(service, "app/staff/normal", "标题;内容;;;2024-05-01 09:00");
		host.settle();
		// With only five fields, the normal message is dropped and no notification appears.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void expiredImportantMessageIsShownAsNormal() throws Exception {
		Push.home(host, 1);
		arrive(host.service(MQTTService.class), "app/staff/important", Push.message("过期公告", "已过期", "", "", "2020-01-01 00:00"));
		// Gives the app half a second, then checks that the expired message became a notification.
		host.runFor(500);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("过期公告", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, Push.pushDialogsShown());
	}

	@Test
	public void importantMessageWaitsForAScreenAndIsShownOnce() throws Exception {
		Push.home(host, 1);
		host.pressHome();
		Push.publish("app/staff/important", Push.message("待处理公告", "请查看", "", "", "2099-01-01 00:00"));
		// The log line shows the message arrived while no screen was in front.
		host.runUntil(a -> ShadowLog.getLogsForTag("mqtt").stream().anyMatch(l -> l.msg.startsWith("message:")), 10000);
		host.runFor(500);
		// Nothing is shown while the app is in the background.
		assertEquals(0, Push.pushDialogsShown());

		host.reopen();
		host.runUntil(a -> Push.pushDialog() != null, 10000);
		// Closes the dialog with its button.
		Push.pushDialog().findViewById(R.id.push_message_button_tv).performClick();
		assertEquals(1, Push.pushDialogsShown());

		host.pressHome();
		host.reopen();
		// After leaving and returning again the message is not shown a second time, so there is
		// still one dialog in all.
		host.runFor(1000);
		assertEquals(1, Push.pushDialogsShown());
	}

	@Test
	public void signOutAfterPasswordSignInOnlyWarns() throws Exception {
		Push.home(host, 1);
		arrive(host.service(MQTTService.class), "app/" + Push.token() + "/logout", "logout");
		Activity logout = host.runUntil(a -> a instanceof LogoutActivity, 5000);
		// After a password sign-in (loginType 1), the sign-in stays, the screen lacks the
		// forced-offline text, and confirming returns to MainActivity.
		assertTrue(UserStorage.loadAccountInfo(app).loginState);
		assertFalse(AppHost.texts(logout).contains("被迫下线"));
		logout.findViewById(R.id.logout_confirm_tv).performClick();
		host.runUntil(a -> a instanceof MainActivity, 5000);
	}

	private static void await(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Checks the condition before each 50 ms sleep and fails once past the deadline.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + millis + " ms");
			Thread.sleep(50);
		}
	}

	private static Process broker(int port) throws Exception {
		// Output is discarded so the broker's pipe never fills.
		Process p = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		await(() -> {
			// The broker counts as ready once a TCP connection to the port succeeds; the socket is
			// closed right away.
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		return p;
	}

	@Test
	public void reconnectsAfterTheBrokerComesBackWaitingLongerEachTry() throws Exception {
		int port;
		// Asks the system for a free port, then closes the socket so mosquitto can bind to it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process broker = broker(port);
		ReconnectingMqttClient client = new ReconnectingMqttClient("tcp://localhost:" + port, "reconnect-test", new MemoryPersistence());
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		client.setListener((topic, message) -> got.add(new String(message.getPayload(), "UTF-8")));
		client.setSubscriptions(new String[] {"app/common/normal"}, new int[] {1});
		client.connect(new MqttConnectOptions());
		try {
			await(() -> Push.subscribed() == 1, 5000);
			broker.destroy();
			// waitFor ensures the old broker has exited before timing starts.
			broker.waitFor();
			long gone = System.nanoTime();
			// The broker stays down for 7 s, past the immediate try and the one at 5 s, so the
			// third try at about 15 s is the first to find it.
			Thread.sleep(7000);
			broker = broker(port);
			// tries at once, again after 5 s, then after 10 s more
			await(() -> Push.subscribed() == 2, 15000);
			long seconds = (System.nanoTime() - gone) / 1000000000L;
			// About 15 s is expected; the range of 14 to 17 s allows for connect and subscribe
			// time.
			assertTrue("back after " + seconds + " s", seconds >= 14 && seconds <= 17);
			// Publishing to the restarted broker proves the subscription was made again.
			Push.publish(port, "app/common/normal", "back");
			await(() -> got.contains("back"), 5000);
		} finally {
			// Both are stopped even on failure; broker here refers to the restarted process.
			client.destroy();
			broker.destroy();
		}
	}

	/** Reads one packet: returns its type, the body in {@code body[0]}. */
	private static int packet(DataInputStream in, byte[][] body) throws Exception {
		// The high four bits of the first byte are the packet type.
		int header = in.readUnsignedByte();
		int length = 0;
		// The remaining length is a base-128 varint, low group first, where 0x80 marks that more
		// bytes follow: C8 01 reads 0x48 + (1 << 7) = 200. digit starts at 0x80 so at least one
		// byte is read.
		for (int shift = 0, digit = 0x80; (digit & 0x80) != 0; shift += 7) {
			digit = in.readUnsignedByte();
			length |= (digit & 0x7f) << shift;
		}
		body[0] = new byte[length];
		in.readFully(body[0]);
		return header >> 4;
	}

	@Test
	public void heartbeatPingsEveryTenSeconds() throws Exception {
		// A plain socket server acts as the broker, so every packet and its arrival time can be
		// seen.
		try (ServerSocket server = new ServerSocket(0)) {
			ReconnectingMqttClient client = new ReconnectingMqttClient("tcp://localhost:" + server.getLocalPort(), "heartbeat-test", new MemoryPersistence());
			// Ping times are measured from before connect.
			long created = System.nanoTime();
			client.setSubscriptions(new String[] {"app/common/normal"}, new int[] {1});
			// The options are the defaults, so the ten-second interval is not set here.
			client.connect(new MqttConnectOptions());
			List<Long> pings = new ArrayList<>();
			try (Socket s = server.accept()) {
				// A missing ping makes the read fail after 15 s instead of hanging.
				s.setSoTimeout(15000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				byte[][] body = new byte[1][];
				// a broker that answers CONNECT, SUBSCRIBE and PINGREQ
				while (pings.size() < 2) {
					int type = packet(in, body);
					// CONNECT (1) is answered with CONNACK: type 2, length 2, no session flag,
					// return code 0.
					if (type == 1) out.write(new byte[] {0x20, 2, 0, 0});
					// SUBSCRIBE (8) is answered with SUBACK, which echoes the packet id (the
					// body's first two bytes) and grants QoS 1.
					if (type == 8) out.write(new byte[] {(byte) 0x90, 3, body[0][0], body[0][1], 1});
					// PINGREQ (12) is timed and answered with PINGRESP.
					if (type == 12) {
						pings.add((System.nanoTime() - created) / 1000000L);
						out.write(new byte[] {(byte) 0xD0, 0});
					}
				}
			} finally {
				client.destroy();
			}
			// The pings must come about 10 s and 20 s after creation, each within 1.5 s.
			assertTrue("pings at " + pings + " ms", Math.abs(pings.get(0) - 10000) < 1500 && Math.abs(pings.get(1) - 20000) < 1500);
		}
	}
}
