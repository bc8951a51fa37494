/*
 * Holds steps the mine-tab tests share: signing in and opening the mine tab, setting the version
 * the backend reports, and checking that a view is visible. openMineTab waits until the tab shows
 * the user's name, so callers start from a loaded tab.
 */
package com.weldenex.mine;

import android.app.Activity;

import com.example.maintenancemaster.R;
import com.google.gson.JsonObject;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.MainActivity;


/** Steps the mine-tab tests share: the signed-in home screen on its mine tab, the server's version. */
final class Mine {

	/** Signs {@code user} in, starts the home screen and opens its mine tab (the account name shows). */
	static MainActivity openMineTab(AppHost host, String user) {
		MainActivity main = host.home(user);
		host.settle();
		main.findViewById(R.id.main_tab_mine_rb).performClick();
		// Requires the current activity to still be main and to show the name, with a 10000 limit.
		host.runUntil(a -> a == main && AppHost.texts(a).contains("[" + user + "]"), 10000);
		return main;
	}

	/** Sets the stand-in's latest version (versionCode 1 is the installed one). */
	static void serverVersion(int code, String name) {
		// Both version fields change while holding the backend's lock, so other code that locks
		// the same object sees them change together.
		synchronized (Backend.get()) {
			JsonObject v = Backend.get().data().getAsJsonObject("version");
			v.addProperty("versionCode", code);
			v.addProperty("versionName", name);
		}
	}

	static boolean shown(Activity a, int id) {
		// Returns false when the view is absent, as well as when it is not visible.
		return a.findViewById(id) != null && a.findViewById(id).getVisibility() == android.view.View.VISIBLE;
	}
}
