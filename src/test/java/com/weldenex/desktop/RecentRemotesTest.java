package com.weldenex.desktop;

import android.app.Activity;

import com.weldenex.AppHost;
import com.weldenex.activity.RemotedHostsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 8: the recent remotes list holds the sessions opened. */
@RunWith(RobolectricTestRunner.class)
public class RecentRemotesTest {

	private final AppHost host = new AppHost();

	@Test
	public void anOpenedSessionIsListedUnderRecentRemotes() {
		Desktop.leave(host, Desktop.session(host, 1));
		Activity home = host.home("staff");
		host.runUntil(a -> Desktop.find(a, "最近远程") != null, 10000);
		AppHost.click(Desktop.find(home, "最近远程"));
		Activity recent = host.runUntil(a -> a instanceof RemotedHostsActivity, 5000);
		host.runFor(300);
		assertEquals("[返回] [最近远程] [主服务器] [主] [192.168.1.2] [-- - 星际网咖] [刚刚]", AppHost.texts(recent));
	}
}
