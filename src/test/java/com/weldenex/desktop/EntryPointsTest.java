/*
 * Opens the remote session from other screens than the bar's server list: a client PC in the
 * client list, a warning host's details, and a warning type's host list and host details. Each
 * path ends in session(). It clicks the entry and waits for the connection, reads the host name
 * from the VncLoadingDialog and leaves through the back-and-confirm question. The test then
 * asserts on the returned name.
 */
package com.weldenex.desktop;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.BarClientActivity;
import com.weldenex.activity.BarServerActivity;
import com.weldenex.activity.TypeWarningHostsActivity;
import com.weldenex.activity.WarningHostDetailsActivity;
import com.weldenex.activity.WarningTypeHostDetailsActivity;
import com.weldenex.dialog.VncLoadingDialog;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 2: the session opens from a client PC and from the warning screens too. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	private final AppHost host = new AppHost();

	/**
	 * Waits for a view with this text, clicks it, then waits up to 10 seconds for an activity of
	 * the given class that shows the given text, if one is given.
	 */
	private Activity open(String text, Class<? extends Activity> next, String shows) {
		host.runUntil(a -> Desktop.find(a, text) != null, 10000);
		AppHost.click(Desktop.find(host.current(), text));
		return host.runUntil(a -> next.isInstance(a) && (shows == null || Desktop.find(a, shows) != null), 10000);
	}

	/** Opens the session with the view that has this text, then leaves it; returns the host's type label. */
	private String session(String text) {
		// Events are cleared before each opening, so every session starts from an empty event list
		// on the desktop server.
		Backend.desktop().clearEvents();
		AppHost.click(Desktop.find(host.current(), text));
		VncCanvasActivity s = Desktop.connected(host);
		// The host name comes from the newest VncLoadingDialog shown, read after the session has
		// connected.
		String type = ((TextView) Desktop.dialog(VncLoadingDialog.class).findViewById(R.id.vnc_loading_typename_txv)).getText().toString();
		Desktop.leave(host, s);
		return type;
	}

	@Test
	public void clientPcOpensItsDesktop() {
		Desktop.settings().setVncCourseState(1);
		BarServerActivity bar = Desktop.bar(host, "星际网咖");
		RecyclerView list = (RecyclerView) bar.findViewById(R.id.barserver_list_rcv);
		// Scrolls to the last row so the client-list entry is laid out; a RecyclerView only
		// creates views for rows in view, and find() searches views.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		open("查看客户机列表", BarClientActivity.class, "PC01");
		assertEquals("PC01", session("PC01"));
	}

	@Test
	public void warningScreensOpenTheHostsDesktop() {
		Desktop.settings().setVncCourseState(1);
		Desktop.settings().setNet3g4gNotificationState(0);
		Activity home = host.home("staff");
		// A second of looper time lets the home screen load before the monitor tab is clicked.
		host.runFor(1000);
		AppHost.click(home.findViewById(R.id.main_tab_monitor_rb));
		// Any activity will do here, as long as it shows the 主服务器 row.
		open("星际网咖", Activity.class, "主服务器");
		open("主服务器", WarningHostDetailsActivity.class, null);
		assertEquals("主服务器", session("远程主机"));

		// Starts MainActivity again to come back to the home screen for the second path, through
		// the warning items.
		host.start(new android.content.Intent(home, com.weldenex.activity.MainActivity.class));
		open("报警项", Activity.class, "CPU");
		// Clicks the first view with the text 1台报警, which is the CPU row here.
		open("1台报警", TypeWarningHostsActivity.class, "远程控制"); // the CPU row
		assertEquals("主服务器", session("远程控制"));
		open("主服务器", WarningTypeHostDetailsActivity.class, null);
		assertEquals("主服务器", session("远程主机"));
	}
}
