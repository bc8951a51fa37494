/*
 * Checks the monitor tab of the home screen. For a staff sign-in, the panel shows its two counts
 * and switches between its bars tab and its warning-items tab. An owner's sign-in hides the tab. A
 * session key the backend rejects sends the user back to sign in. Each test waits on the panel's
 * texts through the shared Monitor helpers.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.model.UserModel;
import com.weldenex.util.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the monitor panel's counts and its two tabs; no monitor tab for an owner's passport. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPanelTest {

	/**
	 * A new AppHost per test, since JUnit makes a new instance for each test.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void panelCountsBarsAndSwitchesBetweenItsTwoTabs() {
		MainActivity main = Monitor.openMonitorTab(host, "staff");
		// For a staff passport the monitor tab button is visible.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_monitor_rb).getVisibility());
		// 2 bars with a host under monitoring, 1 of them alerting today; the bars tab opens by itself
		Monitor.waitFor(host, MainActivity.class, "[正在监控\r\n2 家]", "[今日报警\r\n1 家]", "[城东店组]", "[星际网咖]");

		main.findViewById(R.id.monitor_panel_tab_warning_item_rb).performClick();
		// The warning-items tab lists rule names with their host counts and hides the bar groups.
		host.runUntil(a -> Monitor.showsAll(a.getWindow().getDecorView(), "[PING丢包率]", "[1台报警]")
				&& !AppHost.texts(a).contains("[城东店组]"), Monitor.WAIT);

		main.findViewById(R.id.monitor_panel_tab_warning_number_rb).performClick();
		// Switching back brings the groups in again and drops the warning items.
		host.runUntil(a -> AppHost.texts(a).contains("[城东店组]") && !AppHost.texts(a).contains("[PING丢包率]"), Monitor.WAIT);
	}

	@Test
	public void ownersPassportHasNoMonitorTab() {
		Activity main = host.home("owner");
		host.settle();
		// The owner's home screen hides the monitor tab but keeps the mine tab.
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_monitor_rb).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_mine_rb).getVisibility());
	}

	@Test
	public void panelWithAStaleSessionSendsToSignIn() {
		// The backend is set up before signing in, since this test starts MainActivity itself
		// instead of going through host.home.
		Backend.get();
		UserModel user = AppHost.signIn("staff");
		MainActivity main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		host.runUntil(a -> AppHost.texts(a).contains("[城东店组]"), Monitor.WAIT); // the remote tab is in
		// The expired key is stored only on the device, so the next panel request is the one the
		// backend rejects.
		user.setSessionKey("SK-EXPIRED");
		UserCache.setUser(main, user);
		main.findViewById(R.id.main_tab_monitor_rb).performClick();
		host.runUntil(a -> a instanceof LoginActivity, Monitor.WAIT);
		// Sending the user to sign in also closes the home screen, so back does not return to it.
		assertTrue(main.isFinishing() || main.isDestroyed());
	}
}
