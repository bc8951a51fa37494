/*
 * Pins down the rules the monitored-bars screens build on. Rule rows are drawn from a Tics array,
 * and a host's monitor state and rule list come from its monitorJson. The bar adapter splits bars
 * into in-use and unused by allActive. Two tests edit host HF1001B's monitorJson on the shared
 * backend under its lock and put the original back in finally, so later tests see unchanged data.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.example.maintenancemaster.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.HostMonitorRulerActivity;
import com.weldenex.activity.MonitorHostsActiivty;
import com.weldenex.adapter.MonitorBarAdapter;
import com.weldenex.model.MonitorBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;

/** The rules the monitored-bars job rests on: rule texts, the hosts' monitorJson, the in-use and unused split. */
@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {

	/**
	 * A new AppHost per test, as JUnit makes a new instance for each test.
	 */
	private final AppHost host = new AppHost();

	/** MonitorConfig names each rule by its Type and ID; some logics show no threshold or no unit. */
	@Test
	public void ruleTextsFollowMonitorConfig() {
		Backend.get();
		AppHost.signIn("staff");
		// Four rules. Intval is in seconds: 300 / 60 gives "每5分钟" and 150 / 60 gives "每2分钟"
		// through integer division. Hits becomes the "连续N次" count, and Va is the threshold.
		String tics = "[{\"Type\":\"5\",\"ID\":\"2\",\"Intval\":300,\"Hits\":\"1\",\"Va\":\"8192\"},"
				+ "{\"Type\":\"13\",\"ID\":\"1\",\"Intval\":60,\"Hits\":\"1\",\"Va\":\"\"},"
				+ "{\"Type\":\"10\",\"ID\":\"7\",\"Intval\":150,\"Hits\":\"4\",\"Va\":\"30\"},"
				+ "{\"Type\":\"42\",\"ID\":\"1\",\"Intval\":60,\"Hits\":\"2\",\"Va\":\"5\"}]";
		Activity rules = host.start(new Intent(RuntimeEnvironment.getApplication(), HostMonitorRulerActivity.class)
				.putExtra("rulerJson", tics));
		ListView list = rules.findViewById(R.id.host_monitor_ruler_list_lv);
		// Every rule gets a row, even one whose Type or ID is not in the config.
		assertEquals(4, list.getAdapter().getCount());
		// Here the comparison and threshold are replaced by "<上次记录值", so the Va of 8192 is not
		// shown.
		assertEquals("[物理内存内存总量] [每5分钟检查一次,连续1次<上次记录值报警] ", row(list, 0));
		// This rule shows "官方指定" in place of an interval and count, so its Intval of 60 does not
		// appear.
		assertEquals("[重点日志监控日志监控] [官方指定] ", row(list, 1));
		assertEquals("[PING丢包率-] [每2分钟检查一次,连续4次-30-报警] ", row(list, 2)); // no rule 7 of its type
		assertEquals("[--] [每1分钟检查一次,连续2次-5-报警] ", row(list, 3)); // no such type
		// The intent carries no bar or host names, so the title falls back to these defaults.
		assertEquals("[未知网吧-未知服务器]", AppHost.texts(rules.findViewById(R.id.host_monitor_ruler_tip_tv)).trim());
	}

	/** A host whose monitorJson has no "Info" shows its own monitor state all the same. */
	@Test
	public void hostWithoutInfoShowsItsMonitorState() {
		JsonObject secondary = Backend.host("HF1001B");
		JsonElement kept = secondary.get("monitorJson");
		// The edit goes to a deep copy, so kept stays the original object to put back in finally.
		JsonObject json = kept.deepCopy().getAsJsonObject();
		// Replaces Info with an empty array. The hosts list must still take each host's monitor
		// state from elsewhere.
		json.add("Info", new JsonArray());
		synchronized (Backend.get()) {
			secondary.add("monitorJson", json);
		}
		try {
			AppHost.signIn("staff");
			host.start(new Intent(RuntimeEnvironment.getApplication(), MonitorHostsActiivty.class)
					.putExtra("barId", "1001").putExtra("barName", "星际网咖"));
			Monitor.waitFor(host, MonitorHostsActiivty.class, "[主服务器]", "[3条规则]", "[监控中]", "[副服务器]", "[已禁用]");
		} finally {
			synchronized (Backend.get()) {
				secondary.add("monitorJson", kept);
			}
		}
	}

	/** A host's rules come from its monitorJson text; "Tics" sent as "" reads as no rules. */
	@Test
	public void monitorJsonWithEmptyTicsReadsAsNoRules() {
		JsonObject secondary = Backend.host("HF1001B");
		JsonElement kept = secondary.get("monitorJson");
		JsonObject json = kept.deepCopy().getAsJsonObject();
		// Sends Tics as an empty string rather than an array.
		json.addProperty("Tics", "");
		synchronized (Backend.get()) {
			secondary.add("monitorJson", json);
		}
		try {
			AppHost.signIn("staff");
			Activity hosts = host.start(new Intent(RuntimeEnvironment.getApplication(), MonitorHostsActiivty.class)
					.putExtra("barId", "1001").putExtra("barName", "星际网咖"));
			// The hosts list still counts one rule for 副服务器; only the rules screen reads Tics.
			Monitor.waitFor(host, MonitorHostsActiivty.class, "[主服务器]", "[3条规则]", "[监控中]", "[副服务器]", "[1条规则]", "[已禁用]");
			Monitor.tap(hosts, "副服务器");
			Activity rules = Monitor.waitFor(host, HostMonitorRulerActivity.class, "[星际网咖-副服务器]");
			assertEquals(0, ((ListView) rules.findViewById(R.id.host_monitor_ruler_list_lv)).getAdapter().getCount());
			// The empty Tics reaches the rules screen as the JSON text "[]", which parses to zero
			// rows.
			assertEquals("[]", rules.getIntent().getStringExtra("rulerJson"));
		} finally {
			synchronized (Backend.get()) {
				secondary.add("monitorJson", kept);
			}
		}
	}

	/** In use: bars with a host under monitoring; unused: bars with none; rows map to the bars of their tab. */
	@Test
	public void barsSplitIntoInUseAndUnused() {
		// Two bars have allActive above 0 (A with 2, C with 1) and two have 0 (B, D).
		LinkedList<MonitorBar> bars = new com.google.gson.Gson().fromJson(
				"[{\"barName\":\"A\",\"allActive\":2,\"allServerCnt\":2},{\"barName\":\"B\",\"allActive\":0,\"allServerCnt\":3},"
						+ "{\"barName\":\"C\",\"allActive\":1,\"allServerCnt\":4},{\"barName\":\"D\",\"allActive\":0,\"allServerCnt\":1}]",
				new TypeToken<LinkedList<MonitorBar>>() {}.getType());
		MonitorBarAdapter adapter = new MonitorBarAdapter();
		adapter.setBars(bars);
		// Mode 1 keeps bars with allActive above 0, mode 2 keeps those at 0, and mode 0 keeps all
		// four in their original order.
		adapter.setFilterMode(1);
		assertEquals("AC", names(adapter));
		adapter.setFilterMode(2);
		assertEquals("BD", names(adapter));
		adapter.setFilterMode(0);
		assertEquals("ABCD", names(adapter));
	}

	/**
	 * Joins the bar names in adapter order, so "AC" checks both the filter and the ordering.
	 */
	private static String names(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) sb.append(((MonitorBar) adapter.getItem(i)).getBarName());
		return sb.toString();
	}

	private static String row(ListView list, int position) {
		// Builds the row with no view to reuse, so it is always drawn fresh from the adapter's
		// data.
		View v = list.getAdapter().getView(position, null, list);
		return AppHost.texts(v);
	}
}
