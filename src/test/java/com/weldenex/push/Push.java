/*
 * Helpers shared by the push tests. They reset the process-wide EventBus and AppStateWatcher
 * between tests, sign staff in and wait for the MQTT subscription, and publish to a local
 * mosquitto broker through its command-line client. Results are read through Robolectric's
 * shadows, the backend's list of received calls and the kernel's TCP table. A test calls
 * freshProcess before and endProcess after, and calls home before publishing, since home returns
 * only once the client has subscribed.
 */
package com.weldenex.push;

import android.app.Dialog;
import android.content.Intent;

import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.MainActivity;
import com.weldenex.dialog.PushMessageDialog;
import com.weldenex.service.AppStateWatcher;
import com.weldenex.util.TokenGenerator;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import stubs.server.BackendServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the push-message tests share: the signed-in home screen with its MQTT service, the broker, the stand-in's calls. */
final class Push {

	/** The calls the stand-in got ("name {params}"), newest last. */
	static final List<String> calls = BackendServer.RECEIVED;

	private Push() {
	}

	/**
	 * A new process: the event bus and the activity watcher are process-wide, and a test JVM keeps
	 * those of earlier tests (with their screens and services) unless they are dropped.
	 */
	static void freshProcess() throws Exception {
		// EventBus.getDefault builds a new bus when defaultInstance is null, so subscribers left
		// by earlier tests are dropped.
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		// The watcher's singleton field is cleared the same way.
		java.lang.reflect.Field watcher = AppStateWatcher.class.getDeclaredField("instance");
		watcher.setAccessible(true);
		watcher.set(null, null);
		calls.clear();
	}

	/** The end of the process: its services go, and the watcher and bus leave nothing behind for later tests. */
	static void endProcess(AppHost host) throws Exception {
		// Services are destroyed and the watcher stopped before their references are dropped, so
		// nothing from this test keeps running unseen.
		host.destroyServices();
		AppStateWatcher.getInstance(RuntimeEnvironment.getApplication()).stop();
		freshProcess();
	}

	/** Signs staff in (loginType 1: password and SMS code, 2: gesture or fingerprint) and opens the home screen; returns once MQTTService has subscribed. */
	static MainActivity home(AppHost host, int loginType) {
		Backend.get();
		AppHost.signIn("staff");
		// The login type decides how a sign-out message is handled, as the logout tests show, so
		// it is stored before any service starts.
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).setLoginType(loginType);
		host.runServices();
		MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// Waits for the first subscription, for up to 20 s through awaitSubscribed.
		awaitSubscribed(host, 1);
		return main;
	}

	/** Runs the app until the MQTT client has subscribed {@code times} times. */
	static void awaitSubscribed(AppHost host, int times) {
		// Takes a count rather than a flag, so a test that expects a reconnect can ask for 2.
		host.runUntil(a -> subscribed() >= times, 20000);
	}

	static int subscribed() {
		int n = 0;
		// Counts the mqtt log lines with exactly this message, across everything ShadowLog holds
		// for that tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mqtt")) if ("subscribe success!".equals(item.msg)) n++;
		return n;
	}

	/** The user's token (the client id and the logout topic's middle part). */
	static String token() {
		return TokenGenerator.generateToken(RuntimeEnvironment.getApplication(), "staff");
	}

	/** Publishes with QoS 1 to the broker on this machine, as the backend does. */
	static void publish(String topic, String payload) throws Exception {
		publish(1883, topic, payload);
	}

	static void publish(int port, String topic, String payload) throws Exception {
		Process p = new ProcessBuilder("mosquitto_pub", "-h", "localhost", "-p", String.valueOf(port), "-q", "1", "-t", topic, "-m", payload)
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe can't stall the process; with stderr
		// merged in, the failure message carries mosquitto_pub's error.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new AssertionError("mosquitto_pub: " + out);
	}

	/** The payload of a normal or important message: title;content;extraTitle;extraUrl;sendTime;validTime. */
	static String message(String title, String content, String extraTitle, String extraUrl, String validTime) {
		// The send time is fixed; only the valid time varies between tests.
		return title + ";" + content + ";" + extraTitle + ";" + extraUrl + ";2024-05-01 09:00;" + validTime;
	}

	/** The newest PushMessageDialog that is showing, or null. */
	static Dialog pushDialog() {
		Dialog showing = null;
		// Keeps the last match in the order the dialogs were shown, so the newest one still
		// showing wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof PushMessageDialog && d.isShowing()) showing = d;
		return showing;
	}

	/** How many PushMessageDialogs were shown. */
	static int pushDialogsShown() {
		int n = 0;
		// Counts every PushMessageDialog ever shown, closed ones included.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof PushMessageDialog) n++;
		return n;
	}

	/** Established TCP connections of this network namespace to a broker on port 1883 (/proc/net/tcp, tcp6). */
	static int brokerConnections() {
		int n = 0;
		for (String file : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
			try {
				for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(file))) {
					// Each line is split on whitespace: f[2] is the remote address as hex ip:port,
					// and f[3] is the state.
					String[] f = line.trim().split("\\s+");
					// 075B is 1883 in hex and state 01 is an established connection; the header
					// line fails both checks.
					if (f.length > 3 && f[2].endsWith(":075B") && f[3].equals("01")) n++;
				}
			} catch (java.io.IOException e) {
				// A machine without these files fails the test here.
				throw new IllegalStateException(e);
			}
		}
		return n;
	}

	/** Calls of that name the stand-in got since the list was cleared. */
	static List<String> calls(String name) {
		List<String> r = new ArrayList<>();
		synchronized (calls) {
			// The trailing space stops a call name such as get from also matching getX; the list's
			// lock is held while iterating.
			for (String c : calls) if (c.startsWith(name + " ")) r.add(c);
		}
		return r;
	}
}
