/*
 * Checks that leaving a session records its host in the recent-remotes list, and that reopening a
 * host moves it ahead of the others. recentRemotes opens the list from the home screen and returns
 * all its texts as one string. Each assertion therefore compares the whole rendered list, in
 * order.
 */
package com.weldenex.desktop;

import android.app.Activity;

import com.weldenex.AppHost;
import com.weldenex.activity.RemotedHostsActivity;
import com.weldenex.database.LatestRemotesStore;
import com.weldenex.model.RemotedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 8: the recent remotes list holds the sessions opened. */
@RunWith(RobolectricTestRunner.class)
public class RecentRemotesTest {

	private final AppHost host = new AppHost();

	/** Home → 最近远程: the texts of the list. */
	private String recentRemotes() {
		Activity home = host.home("staff");
		host.runUntil(a -> Desktop.find(a, "最近远程") != null, 10000);
		AppHost.click(Desktop.find(home, "最近远程"));
		Activity recent = host.runUntil(a -> a instanceof RemotedHostsActivity, 5000);
		host.runFor(300);
		return AppHost.texts(recent);
	}

	@Test
	public void anOpenedSessionIsListedUnderRecentRemotes() {
		Desktop.leave(host, Desktop.session(host, 1));
		// The row shows the server name, its type, its address, a line with the bar name, and the
		// label for a moment ago.
		assertEquals("[返回] [最近远程] [主服务器] [主] [192.168.1.2] [-- - 星际网咖] [刚刚]", recentRemotes());
	}

	@Test
	public void aHostOpenedAgainComesFirst() {
		// 主服务器 was opened an hour ago, 极速电竞馆's server ten minutes ago
		LatestRemotesStore store = new LatestRemotesStore(RuntimeEnvironment.getApplication());
		// Saves two rows with times an hour and ten minutes back. Without a reopen, the second
		// host would be the newer one and would come first.
		store.saveHost(new RemotedHost("HF1001A", "--", "星际网咖", "主服务器", 1, "192.168.1.2", System.currentTimeMillis() - 3600000));
		store.saveHost(new RemotedHost("HF1002A", "--", "极速电竞馆", "主服务器", 1, "192.168.0.2", System.currentTimeMillis() - 600000));
		store.close();
		Desktop.leave(host, Desktop.session(host, 1));
		// The reopened host now leads, ahead of the host saved ten minutes back.
		assertEquals("[返回] [最近远程] [主服务器] [主] [192.168.1.2] [-- - 星际网咖] [刚刚] [主服务器] [主] [192.168.0.2] [-- - 极速电竞馆] [刚刚]", recentRemotes());
	}
}
