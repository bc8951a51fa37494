/*
 * Checks warnings by bar on the home screen's monitor tab. Group tabs filter the bars and show
 * each bar's warning count. A bar opens its alerting hosts of the past 7 days, and a host opens
 * its details split into one group per day. Expected dates come from day(), which shifts today's
 * date the same way the data is laid out, so the tests hold on any calendar day.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.WarningHostActivity;
import com.weldenex.activity.WarningHostDetailsActivity;
import com.weldenex.model.WarningHostDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: warnings by bar, group by group; a bar opens its alerting hosts of the past 7 days. */
@RunWith(RobolectricTestRunner.class)
public class WarningsByBarTest {

	private final AppHost host = new AppHost();

	@Test
	public void groupTabsListTheirBarsAndABarOpensItsHosts() {
		MainActivity main = Monitor.openMonitorTab(host, "staff");
		Monitor.waitFor(host, MainActivity.class, "[城东店组]", "[城西店组]", "[星际网咖]", "[共3个报警项]", "[极速电竞馆]", "[共2个报警项]");
		// The group tabs are searched under this view only, so a bar with the same text elsewhere
		// cannot be tapped by mistake.
		View tabs = main.findViewById(R.id.warning_number_tabs_rv);

		Monitor.tap(tabs, "城西店组"); // its bar has no warning
		// With 城西店组 selected, the other group's bar disappears from the list.
		host.runUntil(a -> !AppHost.texts(a).contains("[星际网咖]"), Monitor.WAIT);
		Monitor.tap(tabs, "城东店组");
		Monitor.waitFor(host, MainActivity.class, "[星际网咖]");

		Monitor.tap(main, "极速电竞馆");
		// Unlike today's list, the 7-day list shows read marks, and only hosts with warnings are
		// listed.
		Activity hosts = Monitor.waitFor(host, WarningHostActivity.class, "[过去7日报警详情]", "[极速电竞馆]", "[主服务器]", "[2项报警]", "[已读]");
		assertFalse(AppHost.texts(hosts), AppHost.texts(hosts).contains("[副服务器]"));
	}

	/** The details of the past 7 days come in one group a day, newest first, each with its own warnings. */
	@Test
	public void hostDetailsAreGroupedByDay() {
		// The hosts screen is started directly with bar 1002's id and name, using the home screen
		// as context.
		Intent open = new Intent(Monitor.openMonitorTab(host, "staff"), WarningHostActivity.class)
				.putExtra("barId", "1002").putExtra("barName", "极速电竞馆");
		host.start(open);
		Monitor.tap(Monitor.waitFor(host, WarningHostActivity.class, "[主服务器]"), "主服务器");
		Activity details = Monitor.waitFor(host, WarningHostDetailsActivity.class, "[极速电竞馆-主服务器/192.168.0.2]",
				"[" + day(-1) + "]", "[主板温度 72℃，超过阈值 70℃]");
		ExpandableListView list = details.findViewById(R.id.warning_host_detail_list_elv);
		ExpandableListAdapter days = list.getExpandableListAdapter();
		// Warnings from one day ago and three days ago form two groups, with the newest at index
		// 0, so the older day is group 1.
		assertEquals(2, days.getGroupCount());
		assertEquals(day(-3), days.getGroup(1));
		assertEquals(1, days.getChildrenCount(0));
		assertEquals(1, days.getChildrenCount(1));
		assertEquals("本机网关丢包率 25%", ((WarningHostDetail) days.getChild(1, 0)).getMonitorContent());
		// The older group is expanded too, so every day's warnings show without a tap.
		assertTrue(list.isGroupExpanded(1));
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so day(-1) on the first of a month gives
		// the last day of the month before.
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
