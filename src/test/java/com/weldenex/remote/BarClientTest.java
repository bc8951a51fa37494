/*
 * Drives the client-PC grid from the home screen: sign in as staff, open the first bar's machines
 * screen, tap its last row (the client summary), and wait for BarClientActivity to show three
 * rows. The test checks that the request carries the bar id, and that the online PC's name is
 * black and the offline one's is hint-coloured. It then checks that tapping the offline PC only
 * toasts and sends nothing. Last, tapping the online PC must send the connect and channel messages
 * and start VncCanvasActivity with a connection extra.
 */
package com.weldenex.remote;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.BarClientActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A bar's client PCs (BarClientActivity); a phone tall enough for the bar's rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class BarClientTest {

	/**
	 * A fresh host for each test; Remote.home clears the recorded calls, so each test counts calls
	 * from its own sign-in.
	 */
	private final AppHost host = new AppHost();

	private static TextView name(View pc) {
		return (TextView) pc.findViewById(R.id.barclient_client_name_txv);
	}

	/** Job 5: the client summary opens the grid; an offline PC toasts, an online one asks for the remote session and starts it. */
	@Test
	public void clientGridStartsRemoteSessions() {
		MainActivity main = Remote.home(host, "staff");
		Activity bar = Remote.openBar(host, main, 0);
		List<View> rows = Remote.rows(bar, R.id.barserver_list_rcv);
		rows.get(rows.size() - 1).performClick();
		// The wait checks for exactly three laid-out rows, not just the activity, so the row reads
		// below see the whole grid rather than a list still loading.
		Activity clients = host.runUntil(a -> a instanceof BarClientActivity && Remote.rows(a, R.id.barclient_list_rcv).size() == 3, 5000);
		assertEquals("星际网咖 - 客户机列表", ((TextView) clients.findViewById(R.id.title_subject_tv)).getText().toString());
		assertTrue(Remote.calls("getBarClientListByBarId").get(0).contains("barId=1001"));
		List<View> pcs = Remote.rows(clients, R.id.barclient_list_rcv);
		assertEquals("PC01 PC02 PC03", name(pcs.get(0)).getText() + " " + name(pcs.get(1)).getText() + " " + name(pcs.get(2)).getText());
		assertEquals(clients.getResources().getColor(R.color.text_black), name(pcs.get(0)).getCurrentTextColor());
		assertEquals(clients.getResources().getColor(R.color.text_hint), name(pcs.get(1)).getCurrentTextColor());

		// Clearing here makes the later isEmpty check mean that the offline tap itself sent
		// nothing, not that nothing was sent since sign-in.
		Remote.calls.clear();
		pcs.get(1).performClick();
		// A fixed wait rather than runUntil, because the offline case has no screen change to wait
		// for.
		host.runFor(300);
		assertEquals("客户机不在线，无法远程", Remote.toast());
		assertTrue(Remote.calls.toString(), Remote.calls.isEmpty());

		pcs.get(0).performClick();
		Activity vnc = host.runUntil(a -> a instanceof VncCanvasActivity, 5000);
		// get(0) is PC01's request: the list was cleared before the offline tap, and that tap sent
		// nothing.
		assertTrue(Remote.calls("sendConnectInfo").get(0).contains("connectInfo=1001;BC1001;1;1;bc=192.168.1.101"));
		String channel = Remote.calls("sendRedisChannelMsg").get(0);
		assertTrue(channel, channel.contains(";staff;1001;CF1001-01;RK5TAFF0001;"));
		assertNotNull(vnc.getIntent().getParcelableExtra("android.androidVNC.CONNECTION"));
		assertEquals("PC01", vnc.getIntent().getStringExtra("typename"));
	}
}
