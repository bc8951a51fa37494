/*
 * Drives the monitor panel as user staff, from its warning-type tabs down to one host's warnings,
 * and after each tap waits through AppHost.runUntil for the screen to show the expected texts.
 * tabs and list look up their view by id on whatever activity is being checked, so the same
 * lambdas work on every pass of runUntil.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.view.View;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.TypeWarningHostsActivity;
import com.weldenex.activity.WarningTypeHostDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** Job 3: warnings by type: the panel's type tabs, the hosts of a type, a host's warnings of that type. */
@RunWith(RobolectricTestRunner.class)
public class WarningsByTypeTest {

	private final AppHost host = new AppHost();

	@Test
	public void typeTabsCountHostsAndATypeOpensItsHostsAndTheirWarnings() {
		MainActivity main = Monitor.openMonitorTab(host, "staff");
		main.findViewById(R.id.monitor_panel_tab_warning_item_rb).performClick();
		// Waits until both the tabs and the list have filled; the list only has to contain these
		// texts, so rows of other types may follow.
		host.runUntil(a -> Monitor.showsAll(tabs(a), "[CPU]", "[硬盘]", "[物理内存]", "[主板]", "[PING丢包率]")
				&& Monitor.showsAll(list(a), "[CPU]", "[硬盘]", "[1台报警]"), Monitor.WAIT);

		Monitor.tap(tabs(main), "主板");
		// An exact match on the joined texts, so after the tab switch the list must hold this one
		// type's row and nothing else.
		host.runUntil(a -> AppHost.texts(list(a)).equals("[主板] [1台报警] "), Monitor.WAIT);

		Monitor.tap(list(main), "主板");
		Activity hosts = Monitor.waitFor(host, TypeWarningHostsActivity.class, "[主板]", "[主服务器]", "[极速电竞馆]", "[当前离线]");
		Monitor.tap(hosts.findViewById(R.id.type_warning_hosts_list_lv), "主服务器");
		Activity details = Monitor.waitFor(host, WarningTypeHostDetailsActivity.class, "[主服务器]", "[极速电竞馆]", "[主板温度 72℃，超过阈值 70℃]");
		// The details screen is reached through one type, so no other type's warning may appear;
		// on failure the message prints all the screen's texts.
		assertFalse(AppHost.texts(details), AppHost.texts(details).contains("丢包率"));
	}

	private static View tabs(Activity a) {
		return a.findViewById(R.id.warning_type_monitor_tabs_rv);
	}

	private static View list(Activity a) {
		return a.findViewById(R.id.warning_type_monitor_list_lv);
	}
}
