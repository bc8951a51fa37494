/*
 * Checks the server-time handshake. A network-up broadcast makes NetworkManager ask the server for
 * its time. A failed ask clears the stored domain and queues a retry on the manager's own handler.
 * Once an answer arrives, the formatted server time and the time-bound signatures must agree with
 * the current hour in the server's zone.
 */
package com.weldenex.signin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.service.NetworkManager;
import com.weldenex.util.SignUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

	@Test
	public void networkUpAsksTheServerTimeUntilItAnswersAndSignaturesUseIt() throws Exception {
		Backend.get();
		Context app = RuntimeEnvironment.getApplication();
		NetworkManager network = NetworkManager.getInstance();
		// the retry waits on its handler (each test is a new process: MainApplication has registered its receiver)
		Field handler = NetworkManager.class.getDeclaredField("handler");
		handler.setAccessible(true);
		Handler retries = (Handler) handler.get(network);

		AppHost host = new AppHost();
		// A domain under the reserved .invalid name cannot resolve.
		AppSettings.getInstance().setAvaliableDomain("nohost.invalid"); // the first ask gets no answer
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The active network is reported as connected mobile before the broadcast, so the receiver
		// sees the network as up. runFor then lets the broadcast be delivered.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.runFor(100);
		// failed: host forgotten, and (once the failure has reached the main thread) the retry set
		Ui.waitFor(host, () -> AppSettings.getInstance().getAvaliableDomain() == null && retries.hasMessages(0));
		assertNull(network.getIp());
		// Advancing 5000 ms fires the queued retry, which this time gets an answer and records
		// 127.0.0.1.
		host.runFor(5000); // the retry
		Ui.waitFor(host, () -> network.getIp() != null);
		assertEquals("127.0.0.1", network.getIp());

		SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH");
		hour.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); // the server's zone, not this machine's
		String serverHour = hour.format(new Date());
		assertEquals(serverHour, network.formatNetworkTime("yyyy-MM-dd HH"));
		// signWithTime must equal sign over the key, the user and the server hour, so its hour
		// comes from the server clock.
		assertEquals(SignUtils.sign("key", "staff", serverHour), SignUtils.signWithTime("key", "staff"));
	}
}
