/*
 * Covers the remote tab's home screen: the group header and bar list that load on sign-in, the
 * slide menu's group list and switching groups, pull-to-refresh, the bar search screen, and a
 * rejected session key. Two tests change the backend's data (an extra empty group, a host set
 * online) by editing the JsonObjects that Backend holds. Both undo the edit in a finally block, so
 * later tests see the data unchanged. The row texts are compared as whole strings built by
 * Remote.text, so a change in any TextView of a row shows up here.
 */
package com.weldenex.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.SearchBarsActivity;
import com.weldenex.model.UserModel;
import com.weldenex.slidemenu.SlideMenu;
import com.weldenex.util.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote tab's groups and bars (BarHomeFragment, BarFragment) and the bar search. */
@RunWith(RobolectricTestRunner.class)
public class BarHomeTest {

	private final AppHost host = new AppHost();

	/**
	 * Reads each laid-out row as its space-joined texts, e.g. a bar row as "星际网咖 1 / 2"; only rows
	 * the RecyclerView has created are read, so a list longer than the screen would come back cut
	 * short.
	 */
	private static List<String> texts(Activity a, int listId) {
		List<String> r = new ArrayList<>();
		for (View row : Remote.rows(a, listId)) r.add(Remote.text(row));
		return r;
	}

	/**
	 * The name colour is how a group row is told apart: the test expects text_black for 城西店组 (1 /
	 * 1) and text_hint for the empty group (0 / 0).
	 */
	private static int nameColour(View groupRow) {
		return ((TextView) groupRow.findViewById(R.id.adpt_bar_group_name_tv)).getCurrentTextColor();
	}

	/** Job 1: the slide menu lists the groups, the first shows at once, picking another lists its bars; back closes the menu. */
	@Test
	public void groupsListTheirBars() {
		// An extra group with no bars, appended to the backend's groups so the menu shows a "0 /
		// 0" row; removed in finally or it would stay for later tests.
		JsonObject empty = new JsonObject();
		empty.addProperty("groupId", 9);
		empty.addProperty("groupName", "空组");
		JsonArray groups = Backend.get().data().getAsJsonArray("groups");
		groups.add(empty);
		try {
			MainActivity main = Remote.home(host, "staff");
			assertEquals("城东店组", ((TextView) main.findViewById(R.id.bars_group_name_tv)).getText().toString());
			assertEquals(Arrays.asList("星际网咖 1 / 2", "极速电竞馆 0 / 1"), texts(main, R.id.bar_barlist_rcv));
			List<View> bars = Remote.rows(main, R.id.bar_barlist_rcv);
			// The icon is checked through the resource it was created from: the first bar ("1 /
			// 2") must get computeronline and the second ("0 / 1") computeroffline.
			assertEquals(R.drawable.computeronline, shadowOf(((ImageView) bars.get(0).findViewById(R.id.bar_online_imv)).getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.computeroffline, shadowOf(((ImageView) bars.get(1).findViewById(R.id.bar_online_imv)).getDrawable()).getCreatedFromResId());

			SlideMenu menu = (SlideMenu) main.findViewById(R.id.slideMenu);
			main.findViewById(R.id.bars_menu_tv).performClick();
			assertTrue(menu.isOpen());
			// The click only sets the menu open; the scroll itself runs through computeScroll,
			// which Remote.frames calls, so only after that does getScrollX reach minus the
			// primary menu's width.
			Remote.frames(host, menu, 400);
			assertEquals(-menu.getPrimaryMenu().getWidth(), menu.getScrollX());
			assertEquals(Arrays.asList("城东店组 1 / 2", "城西店组 1 / 1", "空组 0 / 0"), texts(main, R.id.bar_home_group_list_rcv));
			List<View> rows = Remote.rows(main, R.id.bar_home_group_list_rcv);
			assertEquals(main.getResources().getColor(R.color.text_black), nameColour(rows.get(1)));
			assertEquals(main.getResources().getColor(R.color.text_hint), nameColour(rows.get(2)));

			// Picking a group closes the menu at once but loads its bars through the backend, so
			// the list is waited on rather than read directly.
			rows.get(1).performClick();
			assertFalse(menu.isOpen());
			host.runUntil(a -> texts(main, R.id.bar_barlist_rcv).equals(Arrays.asList("蓝海网吧 1 / 1")), 5000);
			assertEquals("城西店组", ((TextView) main.findViewById(R.id.bars_group_name_tv)).getText().toString());
			// Index 1 because the first getBarListByGroupId call came from the initial load of the
			// first group at sign-in.
			assertTrue(Remote.calls("getBarListByGroupId").get(1).contains("groupId=2"));

			main.findViewById(R.id.bars_menu_tv).performClick();
			// With the menu open, back must close the menu and not the activity; the wait followed
			// by the isFinishing check shows the key went to the menu.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertFalse(menu.isOpen());
			host.runFor(200);
			assertFalse(main.isFinishing());
		} finally {
			groups.remove(empty);
		}
	}

	/** A pull on the group list asks for the groups again and shows what changed, and the shown group's bars. */
	@Test
	public void pullToRefreshReloads() {
		MainActivity main = Remote.home(host, "staff");
		// Sets host HF1002A online in the backend's data so the refreshed counts differ from those
		// at sign-in; reset to 0 in finally.
		JsonObject offline = Backend.host("HF1002A");
		offline.addProperty("online", 1);
		try {
			SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.bar_home_refresh_srl);
			// what a finished pull does: the layout turns to refreshing and calls its listener
			pull.setRefreshing(true);
			((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("BarHomeFragment")).onRefresh();
			// Both lists must change: the first group goes from "1 / 2" to "2 / 2" and 极速电竞馆 from
			// "0 / 1" to "1 / 1", which shows the refresh reloaded the groups and the shown
			// group's bars.
			host.runUntil(a -> texts(main, R.id.bar_home_group_list_rcv).get(0).equals("城东店组 2 / 2")
					&& texts(main, R.id.bar_barlist_rcv).equals(Arrays.asList("星际网咖 1 / 2", "极速电竞馆 1 / 1")), 5000);
			// The refresh indicator must be turned off once the data has come back.
			assertFalse(pull.isRefreshing());
			// Two group loads: one at sign-in and one from the refresh.
			assertEquals(2, Remote.calls("getBarGroupInfo").size());
		} finally {
			offline.addProperty("online", 0);
		}
	}

	/** Job 2: typing lists the bars whose name holds the key; a blank key clears the list and asks nothing. */
	@Test
	public void searchListsMatchingBars() {
		MainActivity main = Remote.home(host, "staff");
		main.findViewById(R.id.bars_search_iv).performClick();
		Activity search = host.runUntil(a -> a instanceof SearchBarsActivity, 3000);
		EditText key = (EditText) search.findViewById(R.id.bars_search_content_edt);
		// Setting the text triggers the search; only bars whose name contains 网 come back, in the
		// order the backend gives.
		key.setText("网");
		host.runUntil(a -> texts(search, R.id.bar_barlist_rcv).equals(Arrays.asList("星际网咖 1 / 2", "蓝海网吧 1 / 1")), 5000);
		assertTrue(Remote.calls("getBarListBySearchName").get(0).contains("searchKey=网"));

		Remote.calls.clear();
		// A whitespace-only key counts as blank: the list must empty and no search call go out,
		// checked after a fixed wait because nothing is expected to arrive.
		key.setText("  ");
		host.runFor(500);
		assertEquals(0, Remote.rows(search, R.id.bar_barlist_rcv).size());
		assertTrue(Remote.calls.isEmpty());
		search.findViewById(R.id.bars_search_cancel_iv).performClick();
		host.runUntil(a -> a == main, 3000);
	}

	/** A session the backend no longer knows sends the user from the home screen to sign in again. */
	@Test
	public void staleSessionSignsInAgain() {
		Backend.get();
		Application app = RuntimeEnvironment.getApplication();
		// The user is cached with a session key the backend never issued, and MainActivity is
		// started directly rather than through host.home. The first backend call made with that
		// key must send the user to LoginActivity.
		UserModel user = AppHost.signIn("staff");
		user.setSessionKey("stale");
		UserCache.setUser(app, user);
		host.start(new Intent(app, MainActivity.class));
		host.runUntil(a -> a instanceof LoginActivity, 15000);
	}
}
