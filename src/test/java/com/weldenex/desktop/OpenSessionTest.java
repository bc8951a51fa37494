/*
 * Covers opening a bar server's desktop from the bar screen, and the checks that come first: the
 * network type, the mobile-data warning, whether the host is online and the first-use course
 * panel. The settings are set before each click because they decide which path that click takes.
 * The offline test restores the host's online flag in finally, so later tests see the host online
 * again.
 */
package com.weldenex.desktop;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.google.gson.JsonObject;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.BarServerActivity;
import com.weldenex.dialog.VncLoadingDialog;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: a server of a bar opens its desktop; the checks before it. */
@RunWith(RobolectricTestRunner.class)
public class OpenSessionTest {

	private final AppHost host = new AppHost();

	@Test
	public void serverOfABarShowsItsDesktop() {
		// Mobile data with the warning on (1) and the course state at 0 sends this click through
		// the warning and then the course panel.
		Desktop.network(ConnectivityManager.TYPE_MOBILE);
		Desktop.settings().setNet3g4gNotificationState(1);
		Desktop.settings().setVncCourseState(0);
		BarServerActivity bar = Desktop.bar(host, "星际网咖");
		AppHost.click(Desktop.find(bar, "主服务器"));
		// on mobile data the warning asks first
		host.runFor(300);
		// Still on the bar screen: the warning dialog holds the session back until its continue
		// button is pressed.
		assertTrue(host.current() instanceof BarServerActivity);
		Desktop.press(host, "继续远程");
		VncCanvasActivity session = Desktop.connected(host);

		VncLoadingDialog loading = Desktop.dialog(VncLoadingDialog.class);
		// The loading dialog shows the bar name with the host address in brackets, and the server
		// type.
		assertEquals("星际网咖 (127.0.0.10)", ((TextView) loading.findViewById(R.id.vnc_loading_barname_txv)).getText().toString());
		assertEquals("主服务器", ((TextView) loading.findViewById(R.id.vnc_loading_typename_txv)).getText().toString());
		// Once connected, the loading dialog must already be hidden.
		assertFalse(loading.isShowing());
		// first use: the course panel; once read, the desktop
		assertEquals(View.VISIBLE, session.findViewById(R.id.vnc_course).getVisibility());
		session.findViewById(R.id.vnc_course_ok_tvx).performClick();
		host.runFor(300);
		assertEquals(View.GONE, session.findViewById(R.id.vnc_course).getVisibility());
		Desktop.showsDesktop(host, session, 8);

		// ticked "no more", the course stays away the next time
		session.findViewById(R.id.vnc_course_switch_cbx).performClick();
		Desktop.leave(host, session);
		AppHost.click(Desktop.find(host.current(), "主服务器"));
		Desktop.press(host, "继续远程");
		assertEquals(View.GONE, Desktop.connected(host).findViewById(R.id.vnc_course).getVisibility());
	}

	@Test
	public void hostGoneOfflineToastsAndItsRowTurnsOffline() {
		Desktop.network(ConnectivityManager.TYPE_WIFI);
		BarServerActivity bar = Desktop.bar(host, "星际网咖");
		JsonObject data = Backend.host("HF1001A");
		// Edits the host's JSON in place so the online check reports it offline.
		data.addProperty("online", 0);
		try {
			AppHost.click(Desktop.find(bar, "主服务器"));
			host.runUntil(a -> "当前主机不在线".equals(ShadowToast.getTextOfLatestToast()), 5000);
			host.runFor(300);
			// The row's checkbox turns unchecked, which is how the row shows the host offline.
			assertFalse(((CheckBox) Desktop.find(bar, "主服务器")).isChecked());
			assertTrue(host.current() instanceof BarServerActivity);
		} finally {
			data.addProperty("online", 1);
		}
	}

	@Test
	public void theNetworkDecidesWhetherToAskFirst() {
		BarServerActivity bar = Desktop.bar(host, "星际网咖");
		View server = Desktop.find(bar, "主服务器");
		// With no network at all, the click only shows a toast.
		Desktop.network(null);
		AppHost.click(server);
		host.runFor(300);
		assertEquals("当前无网络!", ShadowToast.getTextOfLatestToast());

		Desktop.network(ConnectivityManager.TYPE_MOBILE);
		Desktop.settings().setNet3g4gNotificationState(1);
		AppHost.click(server);
		// Stopping at the warning must leave the bar screen in front, checked after 1000 of
		// running.
		Desktop.press(host, "停止远程");
		host.runFor(1000);
		assertTrue(host.current() instanceof BarServerActivity);

		// With the warning switched off (0), the same click on mobile data connects directly.
		Desktop.settings().setNet3g4gNotificationState(0);
		AppHost.click(server);
		Desktop.connected(host);
	}
}
