/*
 * Drives a remote-desktop session through the ways it ends under Robolectric: the back key with
 * its confirm dialog, the desktop backend stopping, a password that does not match, and an intent
 * with no connection. Each test uses its own AppHost field. The endings that report a reason share
 * endsInFinishDialog, which waits for an alert whose message contains that reason, presses its
 * button and checks that the session activity was destroyed.
 */
package com.weldenex.desktop;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.BarServerActivity;
import com.weldenex.model.BarChildModel;
import com.weldenex.util.VncConnectHelper;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;

/** Job 7: leaving a session, and the ways a session ends without the user. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

	private final AppHost host = new AppHost();

	/**
	 * Reads the message view of the most recent alert. A null dialog would throw here, so callers
	 * check for one first.
	 */
	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The finish dialog shows the reason; its button closes the session. */
	private void endsInFinishDialog(String reason) {
		// The predicate checks that the dialog is non-null and showing before it calls message(),
		// so message() is never reached with no dialog. The wait gives up at the 10000 limit.
		VncCanvasActivity s = (VncCanvasActivity) host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && message().contains(reason), 10000);
		Desktop.press(host, "确定");
		// Runs the host for 300 so the finish reaches destroy before the assertion.
		host.runFor(300);
		assertTrue(s.isDestroyed());
	}

	@Test
	public void backAsksThenDisconnects() {
		VncCanvasActivity s = Desktop.session(host, 1);
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Cancel in the back-key dialog must leave the same session in front, checked after 300 of
		// running.
		Desktop.press(host, "取消");
		host.runFor(300);
		assertTrue(host.current() == s);
		Desktop.leave(host, s);
		assertTrue(s.isDestroyed());
		assertTrue(host.current() instanceof BarServerActivity);
	}

	@Test
	public void hostClosingEndsInTheFinishDialog() throws Exception {
		Desktop.session(host, 1);
		// Restarting straight after the stop drops the open connection, and the session must then
		// report the failure in its finish dialog.
		Backend.desktop().stop(); // the host goes away with the session
		Backend.desktop().start();
		endsInFinishDialog("远程连接失败");
	}

	@Test
	public void wrongPasswordEndsInTheFinishDialog() {
		Backend.get();
		AppHost.signIn("staff");
		BarChildModel model = new Gson().fromJson(Backend.host("HF1001A"), BarChildModel.class);
		ContentValues connection = VncConnectHelper.buildConnectValues("staff", "RK5TAFF0001", model);
		// Arms the desktop with a password other than the one built into the connection values, so
		// authentication is refused.
		Backend.desktop().arm("another");
		host.start(new Intent(RuntimeEnvironment.getApplication(), VncCanvasActivity.class).putExtra("android.androidVNC.CONNECTION", connection));
		endsInFinishDialog("认证失败");
	}

	@Test
	public void missingConnectionFinishesQuietly() {
		Backend.get();
		AppHost.signIn("staff");
		Intent bare = new Intent(RuntimeEnvironment.getApplication(), VncCanvasActivity.class);
		host.start(bare);
		// The second start adds only a type name and still no connection extra. After both starts
		// and 300 of running, no activity may be current.
		host.start(new Intent(bare).putExtra("typename", "主服务器"));
		host.runFor(300);
		assertTrue(String.valueOf(host.current()), host.current() == null);
	}
}
