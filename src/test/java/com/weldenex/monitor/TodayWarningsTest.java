/*
 * Follows today's warnings from the panel. The today list shows only bars with warnings from
 * today, "全部已读" marks all of today's warnings read on the shared backend, and a bar then opens its
 * alerting hosts and a host its warnings grouped by day. The test reads the backend's warnings
 * array directly to check the read flags. The @After method sets them back to unread so other
 * tests start from the same data.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.example.maintenancemaster.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.TodayWarningBarsActivity;
import com.weldenex.activity.WarningHostActivity;
import com.weldenex.activity.WarningHostDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 5: today's alerting bars, all read, a bar's alerting hosts today, a host's details of today. */
@RunWith(RobolectricTestRunner.class)
public class TodayWarningsTest {

	private final AppHost host = new AppHost();

	@After
	public void unreadAgain() {
		synchronized (Backend.get()) {
			// Only warnings with daysAgo 0 are touched, since the test marks only today's warnings
			// read.
			for (JsonElement w : Backend.get().data().getAsJsonArray("warnings")) {
				if (w.getAsJsonObject().get("daysAgo").getAsInt() == 0) w.getAsJsonObject().addProperty("isRead", 0);
			}
		}
	}

	@Test
	public void todaysBarsAllReadAndABarsHostShowsTodaysWarnings() {
		MainActivity main = Monitor.openMonitorTab(host, "staff");
		main.findViewById(R.id.monitor_panel_today_warning_bars).performClick();
		Activity today = Monitor.waitFor(host, TodayWarningBarsActivity.class, "[今日报警]", "[星际网咖]", "[2台报警]");
		assertFalse(AppHost.texts(today), AppHost.texts(today).contains("极速电竞馆")); // its warnings are older
		// Before "全部已读" is tapped, the bar's read mark is unchecked.
		assertFalse(readMark(today).isChecked());

		Monitor.tap(today, "全部已读");
		// The read mark is checked only after the backend has answered, so the test waits for it
		// rather than asserting at once.
		host.runUntil(a -> readMark(a).isChecked(), Monitor.WAIT);
		for (JsonElement w : Backend.get().data().getAsJsonArray("warnings")) {
			JsonObject o = w.getAsJsonObject();
			// Every one of today's warnings must now have isRead 1. The object is printed on
			// failure.
			if (o.get("daysAgo").getAsInt() == 0) assertEquals(o.toString(), 1, o.get("isRead").getAsInt());
		}

		Monitor.tap(today, "星际网咖");
		Activity hosts = Monitor.waitFor(host, WarningHostActivity.class, "[今日报警详情]", "[星际网咖]",
				"[主服务器]", "[2项报警]", "[副服务器]", "[1项报警]");
		assertFalse(AppHost.texts(hosts).contains("已读")); // today's list shows no read marks
		Monitor.tap(hosts, "主服务器");
		Activity details = Monitor.waitFor(host, WarningHostDetailsActivity.class, "[今日报警详情]", "[星际网咖-主服务器/192.168.1.2]",
				"[" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "]", "[CPU温度 88℃，超过阈值 85℃]");
		ExpandableListAdapter days = ((ExpandableListView) details.findViewById(R.id.warning_host_detail_list_elv)).getExpandableListAdapter();
		assertEquals(1, days.getGroupCount());
		// Today's warnings fit in one day group holding both of the host's 2 warnings.
		assertEquals(2, days.getChildrenCount(0));
	}

	private static CheckBox readMark(Activity a) {
		// Finds the view showing the bar name, climbs to its list row and takes that row's
		// checkbox. This ties the mark to the 星际网咖 row and not to any other row.
		return Monitor.row(AppHost.find(a.getWindow().getDecorView(), "星际网咖")).findViewById(R.id.today_warning_bars_readed_cb);
	}
}
