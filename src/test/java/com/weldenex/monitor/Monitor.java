/*
 * Gathers the steps the monitor tests share: opening the monitor tab after sign-in, waiting until
 * a given screen shows given texts, and tapping by visible text. Every wait goes through
 * AppHost.runUntil with the same WAIT limit. Texts are matched as substrings of AppHost.texts, so
 * callers wrap a label in brackets, as in "[主服务器]", when they need the whole label.
 */
package com.weldenex.monitor;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.MainActivity;


import static org.junit.Assert.assertNotNull;

/** Steps the monitor tests share: the signed-in home screen on its monitor tab, waits, taps. */
final class Monitor {

	/**
	 * The limit every wait in the monitor tests passes to AppHost.runUntil.
	 */
	static final long WAIT = 10000;

	/** Signs {@code user} in, starts the home screen and opens its monitor tab (the panel's counts show). */
	static MainActivity openMonitorTab(AppHost host, String user) {
		MainActivity main = host.home(user);
		host.settle();
		main.findViewById(R.id.main_tab_monitor_rb).performClick();
		// Waits until the panel shows a count followed by " 家]" and no "- 家" is left, which means
		// the counts have been filled in.
		host.runUntil(a -> a == main && AppHost.texts(a).contains(" 家]") && !AppHost.texts(a).contains("- 家"), WAIT);
		return main;
	}

	/** Waits until the screen in front is of {@code cls} and shows every one of {@code texts}. */
	static Activity waitFor(AppHost host, Class<? extends Activity> cls, String... texts) {
		return host.runUntil(a -> cls.isInstance(a) && showsAll(a.getWindow().getDecorView(), texts), WAIT);
	}

	static boolean showsAll(View root, String... texts) {
		String shown = AppHost.texts(root);
		// Each text is checked as a substring of the joined texts. An empty texts array always
		// passes.
		for (String t : texts) if (!shown.contains(t)) return false;
		return true;
	}

	/** Taps what shows {@code text} under {@code root}: the row of a list that holds it, or what takes the click. */
	static void tap(View root, String text) {
		View v = AppHost.find(root, text);
		assertNotNull("nothing shows " + text + " in " + AppHost.texts(root), v);
		AppHost.click(v);
	}

	/** The list row (or the view itself) that holds {@code v}. */
	static View row(View v) {
		// Walks up the parents and returns the ancestor whose parent is an AdapterView. For a
		// label inside a ListView row layout, that is the row layout. If no AdapterView is above
		// v, v itself is returned.
		for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof AdapterView) return p;
		}
		return v;
	}

	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}
}
