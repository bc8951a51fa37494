package com.weldenex.signin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
		// it registers its receiver once a process; this JVM has run other applications before
		Field initialized = NetworkManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(network, false);
		network.init(app);

		AppHost host = new AppHost();
		Thread.sleep(500); // what screens of earlier tests asked has been answered
		AppSettings.getInstance().setAvaliableDomain("nohost.invalid"); // the first ask gets no answer
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.runFor(100);
		Ui.waitFor(host, () -> AppSettings.getInstance().getAvaliableDomain() == null); // failed: host forgotten
		assertNull(network.getIp());
		host.runFor(5000); // the retry
		Ui.waitFor(host, () -> network.getIp() != null);
		assertEquals("127.0.0.1", network.getIp());

		SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH");
		hour.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); // the server's zone, not this machine's
		String serverHour = hour.format(new Date());
		assertEquals(serverHour, network.formatNetworkTime("yyyy-MM-dd HH"));
		assertEquals(SignUtils.sign("key", "staff", serverHour), SignUtils.signWithTime("key", "staff"));
	}
}
