/*
 * Exercises BarServerActivity, the machines screen reached by tapping a bar on the home screen,
 * and the router pages it opens in WebViewActivity. Every test starts from Remote.home and
 * Remote.openBar, which wait until the panel has slid in and its list has rows, so assertions read
 * a settled screen. The closing tests drive the panel by key, tap, drag and flick, advance its
 * animation with Remote.frames, and wait for the home screen to return. Others cover a missing or
 * unknown bar id and the WAN reachability check.
 */
package com.weldenex.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.BarClientActivity;
import com.weldenex.activity.BarServerActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bar's machines (BarServerActivity) and a router's admin page (WebViewActivity); a phone tall enough for all rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class BarServerTest {

	private final AppHost host = new AppHost();

	/** Job 3: a bar's routers, servers and client summary slide in; back slides them out, then the screen closes. */
	@Test
	public void barMachinesSlideInAndOut() {
		MainActivity main = Remote.home(host, "staff");
		Activity bar = Remote.openBar(host, main, 0);
		// No clear happens between home and openBar, so get(0) is the single machines request made
		// for this bar.
		assertTrue(Remote.calls("getBarServiceListByBarId").get(0).contains("barId=1001"));
		assertEquals("星际网咖", ((TextView) bar.findViewById(R.id.barserver_bar_name_txv)).getText().toString());
		List<String> rows = new ArrayList<>();
		// Runs of spaces are collapsed because Remote.text adds a space after every TextView,
		// empty ones included.
		for (View row : Remote.rows(bar, R.id.barserver_list_rcv)) rows.add(Remote.text(row).replaceAll(" +", " "));
		assertEquals(Arrays.asList("路由器", "路由 路由器", "路由 计费系统", "服务器", "主服务器 192.168.1.2 主",
				"副服务器 192.168.1.3 副", "客户机", "查看客户机列表 5 / 20"), rows);
		List<View> views = Remote.rows(bar, R.id.barserver_list_rcv);
		// Rows 4 and 5 are the two servers: the first's online box must be checked, the second's
		// not.
		assertTrue(((CheckBox) views.get(4).findViewById(R.id.barser_online_cbx)).isChecked());
		assertFalse(((CheckBox) views.get(5).findViewById(R.id.barser_online_cbx)).isChecked());

		View panel = bar.findViewById(R.id.barserver_content);
		// The slide-in animation is kept so the check below can tell a new animation from the
		// finished one.
		Animation slideIn = panel.getAnimation();
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idling the main looper lets anything the back key queued run before the panel's
		// animation is read.
		shadowOf(Looper.getMainLooper()).idle();
		// A new TranslateAnimation, different from the slide-in, shows that back started a
		// slide-out instead of closing the screen at once.
		assertTrue(panel.getAnimation() instanceof TranslateAnimation && panel.getAnimation() != slideIn);
		host.runUntil(a -> a == main, 3000);
	}

	/** A server whose WAN address and port answer shows as reachable from outside (the refused case is above). */
	@Test
	public void answeringWanPortShowsDirectConnect() throws Exception {
		// While this socket listens, the WAN check for the server rows gets an answer;
		// try-with-resources closes it when the test ends.
		try (ServerSocket wan = new ServerSocket(19670, 5, InetAddress.getByName("127.0.0.10"))) {
			MainActivity main = Remote.home(host, "staff");
			Activity bar = Remote.openBar(host, main, 0);
			// The check finishes after the list shows, so the wait is on row 5's box becoming
			// visible rather than on the rows.
			host.runUntil(a -> Remote.rows(bar, R.id.barserver_list_rcv).get(5).findViewById(R.id.barserver_connect_type_cbx).getVisibility() == View.VISIBLE, 5000);
			// Rows 4 and 5 are both server rows, and each must show the direct-connect label.
			for (int i = 4; i <= 5; i++) {
				CheckBox box = Remote.rows(bar, R.id.barserver_list_rcv).get(i).findViewById(R.id.barserver_connect_type_cbx);
				assertEquals(View.VISIBLE, box.getVisibility());
				assertEquals("外网直连!", box.getText().toString());
			}
		}
	}

	/** A tap on the panel's left edge, or a drag to the right, slides it out and closes the screen. */
	@Test
	public void tapOnTheLeftEdgeOrDragRightCloses() {
		MainActivity main = Remote.home(host, "staff");
		for (int drag = 0; drag < 2; drag++) {
			Activity bar = Remote.openBar(host, main, 0);
			View panel = bar.findViewById(R.id.barserver_content);
			// The tap lands at half the panel's left padding; the drag starts 10 px past the
			// padding and ends 5 px short of the panel's right edge.
			int y = panel.getHeight() / 2, w = panel.getWidth();
			if (drag == 0) Remote.swipe(bar, panel.getPaddingLeft() / 2, y, panel.getPaddingLeft() / 2, y);
			else Remote.swipe(bar, panel.getPaddingLeft() + 10, y, w - 5, y);
			// The frames advance the slide-out; a translation equal to the full width means the
			// panel has left the screen.
			Remote.frames(host, panel, 500);
			assertEquals(w, panel.getTranslationX(), 0f);
			host.runUntil(a -> a == main, 3000);
		}
	}

	/** A quick flick to the right, short of a third of the panel, still slides it out and closes the screen. */
	@Test
	public void quickFlickRightCloses() {
		MainActivity main = Remote.home(host, "staff");
		Activity bar = Remote.openBar(host, main, 0);
		View panel = bar.findViewById(R.id.barserver_content);
		// From 10 px past the padding, four moves of 20 px each 10 ms apart, then up at x + 80
		// after 50 ms. 80 px is under a third of any panel wider than 240 px, so only the speed of
		// about 1.6 px per ms can account for the close.
		int x = panel.getPaddingLeft() + 10, y = panel.getHeight() / 2, w = panel.getWidth();
		View d = bar.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) d.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 20, y, 0));
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 80, y, 0));
		Remote.frames(host, panel, 500);
		assertEquals(w, panel.getTranslationX(), 0f);
		host.runUntil(a -> a == main, 3000);
	}

	/** Without a bar id the machines and the clients screens show their dialog, ask nothing, and close on OK. */
	@Test
	public void missingBarIdShowsItsDialogAndAsksNothing() {
		MainActivity main = Remote.home(host, "staff");
		// Each screen words the missing id differently, so each pair holds the activity class and
		// the text its dialog must show.
		Object[][] screens = {{BarServerActivity.class, "网吧ID为空！"}, {BarClientActivity.class, "网吧ID缺失!"}};
		for (Object[] s : screens) {
			// Cleared per screen so the isEmpty check covers only that screen's start.
			Remote.calls.clear();
			// Started without extras, so no bar id reaches the screen.
			host.start(new Intent(main, (Class<?>) s[0]));
			host.runFor(500);
			AlertDialog dialog = Remote.dialog((String) s[1]);
			assertNotNull((String) s[1], dialog);
			assertTrue(Remote.calls.toString(), Remote.calls.isEmpty());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.runUntil(a -> a == main, 3000);
		}
	}

	/** A bar the backend doesn't know: its message toasts and the screen closes. */
	@Test
	public void unknownBarToastsAndCloses() {
		MainActivity main = Remote.home(host, "staff");
		// 9999 is an id the backend has no bar for; the screen must toast the backend's message
		// and finish by itself.
		host.start(new Intent(main, BarServerActivity.class).putExtra("barid", "9999"));
		host.runUntil(a -> a == main, 5000);
		assertEquals("网吧不存在", Remote.toast());
	}

	/** Job 4: a router asks for its access and opens its admin page by url with its cookies, or by the page text. */
	@Test
	public void routerOpensItsAdminPage() {
		MainActivity main = Remote.home(host, "staff");
		Activity bar = Remote.openBar(host, main, 0);
		// Row 1 is the first router (路由) and row 2 the second (计费系统); the first opens by URL and
		// the second by loaded page text.
		Remote.rows(bar, R.id.barserver_list_rcv).get(1).performClick();
		Activity web = host.runUntil(a -> a instanceof WebViewActivity, 5000);
		String asked = Remote.calls("getRemotingRouteInfo").get(0);
		// The request must name both the router's config id and the bar.
		assertTrue(asked, asked.contains("autoRemotingConfigId=7") && asked.contains("barId=1001"));
		assertEquals("路由器", ((TextView) web.findViewById(R.id.title_subject_tv)).getText().toString());
		WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.webview_parent)).getChildAt(0);
		assertEquals("http://localhost:8083/router/login", shadowOf(page).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie("http://localhost:8083");
		assertTrue(cookies, cookies.contains("session=stand-in") && cookies.contains("lang=zh"));

		// Back returns to the machines screen, which stays open under the web page.
		web.findViewById(R.id.title_back_tv).performClick();
		host.runUntil(a -> a == bar, 3000);
		Remote.rows(bar, R.id.barserver_list_rcv).get(2).performClick();
		web = host.runUntil(a -> a instanceof WebViewActivity, 5000);
		page = (WebView) ((ViewGroup) web.findViewById(R.id.webview_parent)).getChildAt(0);
		assertEquals("计费系统", ((TextView) web.findViewById(R.id.title_subject_tv)).getText().toString());
		// The second router's page is loaded as data with a base URL, so its HTML is checked
		// rather than a URL.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>计费系统</h3>"));
	}
}
