/*
 * Runs each push-message job end to end. A test signs staff in through Push.home, publishes one
 * message with mosquitto_pub to the broker on port 1883, then runs the app through AppHost until
 * the expected dialog, notification, screen or backend call appears. Before and after each test,
 * the process-wide bus and activity watcher are reset and services are stopped. Topics take the
 * form app/<user>/<kind>: app/common reaches everyone, and logout uses the user's token in place
 * of the name.
 */
package com.weldenex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.LogoutActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.PCRemoteAthorizationActivity;
import com.weldenex.dialog.PushMessageDialog;
import com.weldenex.mqtt.MQTTService;
import com.weldenex.util.UserStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push-message jobs, each with its message published to the broker on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	private final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		Push.freshProcess();
	}

	@After
	public void endProcess() throws Exception {
		Push.endProcess(host);
	}

	@Test
	public void importantMessageShowsDialogWhoseLinkOpensThePage() throws Exception {
		Push.home(host, 1);
		Push.publish("app/staff/important", Push.message("停电通知", "今晚22点机房停电", "查看详情", "http://localhost:8083/notice", "2099-01-01 00:00"));
		host.runUntil(a -> Push.pushDialog() != null, 10000);
		Dialog d = Push.pushDialog();
		assertEquals("停电通知", ((TextView) d.findViewById(R.id.push_message_title_tv)).getText().toString());
		TextView content = d.findViewById(R.id.push_message_content_tv);
		// The extra title is appended after a line break, inside 【】, and is the clickable part.
		assertEquals("今晚22点机房停电\r\n【查看详情】", content.getText().toString());

		Spanned text = (Spanned) content.getText();
		// Calls the first ClickableSpan directly, as a tap on the link would.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
		host.settle();
		// AppHost records intents that leave the app in outside; the newest one is the intent the
		// link sent.
		Intent page = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:8083/notice", page.getDataString());
		// Following the link also closes the dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void normalMessageShowsNotificationAndVibrates() throws Exception {
		Push.home(host, 1);
		Push.publish("app/staff/normal", Push.message("巡检提醒", "本周五例行巡检", "", "", "2099-01-01 00:00"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Waits for both effects, since they need not arrive together.
		host.runUntil(a -> shadowOf(nm).size() > 0 && shadowOf(vibrator).getPattern() != null, 10000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("巡检提醒", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本周五例行巡检", n.extras.getString(Notification.EXTRA_TEXT));
		// The pattern alternates off and on times in milliseconds: a 100 ms wait, then 400 ms of
		// vibration.
		assertEquals("[100, 400]", Arrays.toString(shadowOf(vibrator).getPattern()));
		// A normal message opens no dialog.
		assertNull(Push.pushDialog());
	}

	@Test
	public void remoteAuthorizationIsAllowedOrRejectedAndGoesHome() throws Exception {
		Push.home(host, 1);
		// Each row holds the button to press, the acceptType the backend must receive and the
		// toast that must appear.
		String[][] answers = {{"allow", "203", "已接受请求"}, {"reject", "204", "已拒绝请求"}};
		for (String[] answer : answers) {
			Push.publish("app/staff/authorization", "pc");
			Activity auth = host.runUntil(a -> a instanceof PCRemoteAthorizationActivity, 10000);
			// Cleared after the screen opens and before the click, so only the answer's own call
			// is counted.
			Push.calls.clear();
			auth.findViewById(answer[0].equals("allow") ? R.id.pc_remote_authorization_allow_tv : R.id.pc_remote_authorization_reject_tv).performClick();
			// The toast and the return to MainActivity together mark the answer as handled.
			host.runUntil(a -> a instanceof MainActivity && ShadowToast.showedToast(answer[2]), 10000);
			List<String> sent = Push.calls("sendRedisValidateMsg");
			assertEquals(1, sent.size());
			assertTrue(sent.get(0), sent.get(0).contains("acceptType=" + answer[1]) && sent.get(0).contains("username=staff"));
		}
	}

	@Test
	public void signOutMessageClearsLoginAndEndsOnSignIn() throws Exception {
		// With loginType 2 a sign-out message ends the sign-in; after a password sign-in it only
		// warns, as PushRulesTest shows.
		Push.home(host, 2);
		Push.publish("app/" + Push.token() + "/logout", "logout");
		Activity logout = host.runUntil(a -> a instanceof LogoutActivity, 10000);
		assertFalse(UserStorage.loadAccountInfo(app).loginState);
		// The stored password is wiped as well.
		assertTrue(TextUtils.isEmpty(UserStorage.loadAccountInfo(app).password));
		assertTrue(AppHost.texts(logout), AppHost.texts(logout).contains("您已被迫下线"));

		logout.findViewById(R.id.logout_confirm_tv).performClick();
		host.runUntil(a -> a instanceof LoginActivity, 10000);
		// Confirming also stops MQTTService.
		assertNull(host.service(MQTTService.class));
	}

	@Test
	public void authorizationAndSignOutScreensGetTheMessage() throws Exception {
		Push.home(host, 1);
		Push.publish("app/staff/authorization", "pc");
		Activity auth = host.runUntil(a -> a instanceof PCRemoteAthorizationActivity, 10000);
		// Each screen receives the raw payload in its msg extra.
		assertEquals("pc", auth.getIntent().getStringExtra("msg"));
		Push.publish("app/" + Push.token() + "/logout", "logout");
		Activity logout = host.runUntil(a -> a instanceof LogoutActivity, 10000);
		assertEquals("logout", logout.getIntent().getStringExtra("msg"));
	}

	@Test
	public void serviceTakesCommonTopicsAndStopsAfterThreeMinutesInBackground() throws Exception {
		Push.home(host, 1);
		// Connections are counted first, so the drop by one at the end belongs to this service.
		int open = Push.brokerConnections();
		assertTrue(open >= 1);
		Push.publish("app/common/normal", Push.message("全员通知", "系统维护", "", "", "2099-01-01 00:00"));
		Push.publish("app/common/important", Push.message("全员公告", "版本更新", "", "", "2099-01-01 00:00"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The common normal topic gives a notification and the common important topic gives a
		// dialog, as the user's own topics do.
		host.runUntil(a -> shadowOf(nm).size() > 0 && Push.pushDialog() != null, 10000);
		assertEquals("全员通知", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("全员公告", ((TextView) Push.pushDialog().findViewById(R.id.push_message_title_tv)).getText().toString());

		// In the background the watcher checks on an alarm. Each round moves the main looper 30 s
		// on and fires the next alarm, for up to 300 s.
		host.pressHome();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		int seconds = 0;
		while (host.service(MQTTService.class) != null && seconds < 300) {
			// the watcher's next check comes 30 s on
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			seconds += 30;
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			host.settle();
		}
		// The service must be gone at the first check at or after 180 s; the upper bound of 210
		// allows one extra round.
		assertTrue("stopped after " + seconds + " s", seconds >= 180 && seconds <= 210);
		// The broker connection closes shortly afterwards, hence a short wait.
		host.runUntil(a -> Push.brokerConnections() == open - 1, 5000);
		// No check is left scheduled once the service has stopped.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
