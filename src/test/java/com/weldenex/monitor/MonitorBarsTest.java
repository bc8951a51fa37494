/*
 * Follows monitored bars from the panel through the bars list, its in-use and unused tabs, search,
 * a bar's hosts and a host's rules screen. The switch on the rules screen turns monitoring off on
 * the shared backend, and the tests wait until that change shows in every screen on the way back.
 * The @After method turns host HF1002A's monitoring back on so later tests find the backend as it
 * started. refusedSwitchKeepsItsState opens the rules screen directly for a host the backend
 * rejects.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.HostMonitorRulerActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.MonitorBarsActivity;
import com.weldenex.activity.MonitorHostsActiivty;
import com.weldenex.activity.SearchMonitorBarsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 4: the monitored bars in use and unused, search, a bar's hosts, a host's rules and its switches. */
@RunWith(RobolectricTestRunner.class)
public class MonitorBarsTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own AppHost.
	 */
	private final AppHost host = new AppHost();

	@After
	public void monitorAgain() {
		// Backend data is shared with the app's requests, so edits take the lock on the backend
		// object as the other tests do.
		synchronized (Backend.get()) {
			// Both switch tests leave HF1002A with monitoring off. This restores the status 1 the
			// in-use lists expect.
			Backend.host("HF1002A").addProperty("monitorStatus", 1);
		}
	}

	@Test
	public void turningAHostsMonitoringOffMovesItsBarToUnused() {
		MainActivity main = Monitor.openMonitorTab(host, "staff");
		main.findViewById(R.id.monitor_panel_monitoring_bars).performClick();
		// Opens the in-use tab. Each bar with a monitored host shows its host count and how many
		// of them are monitored.
		Activity bars = Monitor.waitFor(host, MonitorBarsActivity.class, "[星际网咖]", "[共2台，监控中1台]", "[极速电竞馆]", "[共1台，监控中1台]");
		bars.findViewById(R.id.monitor_bars_tab_unuse_rb).performClick();
		host.runFor(100);
		// While both bars still have a monitored host, the unused tab lists neither of them.
		assertFalse(AppHost.texts(bars).contains("网咖") || AppHost.texts(bars).contains("电竞"));
		bars.findViewById(R.id.monitor_bars_tab_use_rb).performClick();
		Monitor.tap(Monitor.waitFor(host, MonitorBarsActivity.class, "[极速电竞馆]"), "极速电竞馆");
		Activity hosts = Monitor.waitFor(host, MonitorHostsActiivty.class, "[极速电竞馆]", "[主服务器]", "[2条规则]", "[监控中]");
		Monitor.tap(hosts, "主服务器");
		Activity rules = Monitor.waitFor(host, HostMonitorRulerActivity.class, "[极速电竞馆-主服务器]",
				"[主板温度]", "[每5分钟检查一次,连续3次>=70℃报警]", "[PING丢包率主副互PING]", "[每2分钟检查一次,连续5次>=20%报警]");

		// the local notification switch is kept per host
		CheckBox notify = rules.findViewById(R.id.host_monitor_ruler_warning_notification_toogle_cb);
		boolean notifying = notify.isChecked();
		// The checkbox mirrors the int setting stored under the host's flag, HF1002A; non-zero
		// means checked.
		assertEquals(notifying, AppSettings.getInstance(rules).getIntSetting("HF1002A") != 0);
		notify.performClick();
		// One click flips the stored setting to 0 or 1 immediately, with no server call in
		// between.
		assertEquals(notifying ? 0 : 1, AppSettings.getInstance(rules).getIntSetting("HF1002A"));

		rules.findViewById(R.id.host_monitor_ruler_toogle_tv).performClick();
		// The switch is done only when the backend has monitorStatus 0 and the rules screen has
		// written rulerEnable 0 back into its own intent.
		host.runUntil(a -> Backend.host("HF1002A").get("monitorStatus").getAsInt() == 0
				&& a.getIntent().getIntExtra("rulerEnable", -1) == 0, Monitor.WAIT);
		rules.findViewById(R.id.title_back_tv).performClick();
		// Going back, the hosts list has been refreshed to show the host as disabled.
		Monitor.waitFor(host, MonitorHostsActiivty.class, "[已禁用]");
		hosts.findViewById(R.id.title_back_tv).performClick();
		// With its only host disabled, the bar drops out of the in-use list once the user is back
		// on it.
		host.runUntil(a -> a == bars && !AppHost.texts(a).contains("[极速电竞馆]"), Monitor.WAIT);
		bars.findViewById(R.id.monitor_bars_tab_unuse_rb).performClick();
		// The same bar now sits in the unused tab, with its host counted as disabled.
		Monitor.waitFor(host, MonitorBarsActivity.class, "[极速电竞馆]", "[共1台，已禁用1台]");

		Monitor.tap(bars, "极速电竞馆");
		Monitor.tap(Monitor.waitFor(host, MonitorHostsActiivty.class, "[已禁用]"), "主服务器");
		rules = Monitor.waitFor(host, HostMonitorRulerActivity.class, "[主板温度]");
		// The local notification switch kept its flipped value through disabling monitoring and
		// reopening the screens.
		assertEquals(!notifying, ((CheckBox) rules.findViewById(R.id.host_monitor_ruler_warning_notification_toogle_cb)).isChecked());
	}

	@Test
	public void searchFindsBarsByNameAndRefreshesAfterAChange() {
		MainActivity main = Monitor.openMonitorTab(host, "staff");
		main.findViewById(R.id.monitor_panel_monitoring_bars).performClick();
		Activity bars = Monitor.waitFor(host, MonitorBarsActivity.class, "[极速电竞馆]");
		bars.findViewById(R.id.title_right_imv).performClick();
		Activity search = host.runUntil(a -> a instanceof SearchMonitorBarsActivity, Monitor.WAIT);
		EditText key = search.findViewById(R.id.search_monitor_bars_searchcontent_edt);
		// Setting the text alone runs the search; no button is pressed.
		key.setText("电竞");
		Monitor.waitFor(host, SearchMonitorBarsActivity.class, "[极速电竞馆]", "[共1台，监控中1台]");
		// Only bars whose name contains the key are listed.
		assertFalse(AppHost.texts(search).contains("[星际网咖]"));

		Monitor.tap(search, "极速电竞馆");
		Monitor.tap(Monitor.waitFor(host, MonitorHostsActiivty.class, "[主服务器]"), "主服务器");
		Activity rules = Monitor.waitFor(host, HostMonitorRulerActivity.class, "[主板温度]");
		rules.findViewById(R.id.host_monitor_ruler_toogle_tv).performClick();
		host.runUntil(a -> Backend.host("HF1002A").get("monitorStatus").getAsInt() == 0
				&& rules.getIntent().getIntExtra("rulerEnable", -1) == 0, Monitor.WAIT); // the screen has the answer too
		// Backing out from the rules and hosts screens makes the search results refresh with the
		// new disabled count.
		rules.onBackPressed();
		host.runUntil(a -> a instanceof MonitorHostsActiivty && AppHost.texts(a).contains("[已禁用]"), Monitor.WAIT).onBackPressed();
		Monitor.waitFor(host, SearchMonitorBarsActivity.class, "[共1台，已禁用1台]");

		search.findViewById(R.id.search_monitor_bars_cancel_iv).performClick();
		// Closing search returns to the bars screen, whose in-use list has dropped the disabled
		// bar as well.
		host.runUntil(a -> a == bars && !AppHost.texts(a).contains("[极速电竞馆]"), Monitor.WAIT);
	}

	/** A switch the server refuses shows its message and leaves the switch and the lists as they were. */
	@Test
	public void refusedSwitchKeepsItsState() {
		Backend.get();
		AppHost.signIn("staff");
		// The backend knows no host with this flag, so it refuses the switch with the message the
		// test waits for.
		Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HostMonitorRulerActivity.class)
				.putExtra("computerFlag", "HF-UNKNOWN").putExtra("rulerEnable", 1).putExtra("rulerJson", "[]");
		Activity rules = host.start(open);
		rules.findViewById(R.id.host_monitor_ruler_toogle_tv).performClick();
		host.runUntil(a -> "监控对象不存在".equals(ShadowToast.getTextOfLatestToast()), Monitor.WAIT);
		// A refused switch leaves rulerEnable at 1, so the screen still reports monitoring as on.
		assertEquals(1, rules.getIntent().getIntExtra("rulerEnable", -1));
		rules.onBackPressed();
		// With nothing changed, backing out returns RESULT_CANCELED, so the screens behind have no
		// reason to reload.
		assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(rules).getResultCode());
	}
}
