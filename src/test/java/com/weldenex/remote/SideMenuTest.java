/*
 * Tests the home screen's side menu, which is opened by a left drag across the title bar as a user
 * would open it. sideMenuEntries puts one host into LatestRemotesStore before sign-in, then walks
 * through the greeting, the recent remotes, settings, and both answers of the sign-out dialog.
 * monitorEntry sets the monitor-centre state before sign-in and checks the monitor entry, first as
 * a staff user and then as an owner.
 */
package com.weldenex.remote;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.view.View;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.RemotedHostsActivity;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.database.LatestRemotesStore;
import com.weldenex.model.RemotedHost;
import com.weldenex.slidemenu.SlideMenu;
import com.weldenex.util.UserCache;
import com.weldenex.util.UserStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The side menu (MenuFragment, the home screen's secondary slide menu) and the recent remotes. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	private final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the side menu as a user does: a drag to the left across the title bar. */
	private SlideMenu openMenu(MainActivity main) {
		SlideMenu menu = (SlideMenu) main.findViewById(R.id.slideMenu);
		// The drag runs from x 300 to 40 at the vertical centre of the group name. After the
		// frames the scroll must equal the secondary menu's width, a positive value, where the
		// group menu in BarHomeTest scrolls to a negative width.
		int y = Remote.centre(main.findViewById(R.id.bars_group_name_tv))[1];
		Remote.swipe(main, 300, y, 40, y);
		Remote.frames(host, menu, 400);
		assertEquals(menu.getSecondaryMenu().getWidth(), menu.getScrollX());
		return menu;
	}

	/** Job 6: the greeting, the recent remotes from the store, settings, and sign-out only after its confirmation. */
	@Test
	public void sideMenuEntries() {
		Backend.get();
		LatestRemotesStore store = new LatestRemotesStore(app);
		// Accessed 120000 ms ago, so the list must report an access time of 2 minutes.
		store.saveHost(new RemotedHost("HF-RECENT", "城东店组", "星际网咖", "收银台", 1, "192.168.1.9", System.currentTimeMillis() - 120000));
		store.close();
		MainActivity main = Remote.home(host, "staff");
		openMenu(main);
		assertEquals("您好，staff", ((TextView) main.findViewById(R.id.menu_username_tv)).getText().toString());

		main.findViewById(R.id.menu_latestRemotes).performClick();
		Activity recent = host.runUntil(a -> a instanceof RemotedHostsActivity, 3000);
		ListView list = (ListView) recent.findViewById(R.id.remoted_hosts_list_lv);
		RemotedHost found = null;
		// The whole adapter is searched rather than index 0, since the store may hold other hosts.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			RemotedHost h = (RemotedHost) list.getAdapter().getItem(i);
			if (h.getFlag().equals("HF-RECENT")) found = h;
		}
		assertEquals("收银台", found.getHostName());
		assertEquals("minutes since the access", 2, found.getAccessTime());
		recent.findViewById(R.id.remoted_hosts_back_tv).performClick();
		host.runUntil(a -> a == main, 3000);

		main.findViewById(R.id.menu_settings).performClick();
		// Settings is finished straight away; only that it opens is checked.
		host.runUntil(a -> a instanceof SettingsActivity, 3000).finish();
		host.runUntil(a -> a == main, 3000);

		main.findViewById(R.id.menu_logout).performClick();
		host.runFor(300);
		// Negative first: the dialog closes and the home screen must stay current; only the
		// positive answer leads to LoginActivity.
		Remote.dialog("确认退出登录吗？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.runFor(300);
		assertSame(main, host.current());
		main.findViewById(R.id.menu_logout).performClick();
		host.runFor(300);
		Remote.dialog("确认退出登录吗？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(a -> a instanceof LoginActivity, 5000);
		// Signing out must clear both the cached session key and the stored login state.
		assertTrue(TextUtils.isEmpty(UserCache.getUser(app).getSessionKey()));
		assertFalse(UserStorage.loadAccountInfo(app).loginState);
	}

	/** The monitor entry selects the monitor tab and clears its NEW badge; an owner has no monitor entry. */
	@Test
	public void monitorEntry() {
		Backend.get();
		// State 1 before sign-in makes the NEW badge show; opening the entry must set it back to
		// 0.
		AppSettings.getInstance(app).setMonitorCenterState(1);
		MainActivity main = Remote.home(host, "staff");
		openMenu(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_monitor_center_new).getVisibility());
		main.findViewById(R.id.menu_monitor_center).performClick();
		host.runFor(300);
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_monitor_rb)).isChecked());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("MonitorPanelFragment").isVisible());
		assertEquals(0, AppSettings.getInstance(app).getMonitorCenterState());
		// The staff home screen is finished so the owner's sign-in starts a new one.
		main.finish();
		host.runFor(300);

		MainActivity owners = Remote.home(host, "owner");
		// An owner must see neither the menu entry nor the monitor tab.
		assertEquals(View.GONE, owners.findViewById(R.id.menu_monitor_center).getVisibility());
		assertEquals(View.GONE, owners.findViewById(R.id.main_tab_monitor_rb).getVisibility());
	}
}
