/*
 * Drives the support screen under Robolectric: each test signs in, opens the screen from the mine
 * tab, takes the WebView it uses as content and hands URLs to that WebView's client as if they
 * were tapped. Results are read from the shadow WebView's last loaded URL, the last intent
 * recorded in host.outside, toasts, and which activity is in front. Only tests that need the chat
 * link to resolve register a chat handler in the shadow package manager. Without it, starting the
 * chat intent fails as it would on a device, because openSupport turns on activity checks.
 */
package com.weldenex.mine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.QQWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the support page loads in a WebView; its chat link opens the chat app, or says none is installed. */
@RunWith(RobolectricTestRunner.class)
public class SupportPageTest {

	/**
	 * The chat link the tests tap. Its mqqwpa scheme is the one installChatApp registers, so it
	 * resolves only after that call.
	 */
	private static final String CHAT = "mqqwpa://im/chat?chat_type=wpa&uin=1";

	/** Opens the support page from the mine tab; start-up of other activities is checked as the system does. */
	private static Activity openSupport(AppHost host) {
		// With checks on, starting an intent that no activity resolves throws, as on a device.
		// Without this, the no-chat-app test could never see the failure path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity main = Mine.openMineTab(host, "staff");
		main.findViewById(R.id.mine_jishu).performClick();
		// Clicking on the mine tab starts the support activity; the wait returns it once it is in
		// front, or gives up after 5000.
		return host.runUntil(a -> a instanceof QQWebViewActivity, 5000);
	}

	private static WebView webOf(Activity page) {
		// The cast only holds while the screen's content view has the WebView as its first child.
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page's WebView follows {@code url} as a tapped link. */
	private static boolean tap(WebView web, String url) {
		// A true result means the client handled the URL itself and did not let the WebView load
		// it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Installs an app that opens chat links. */
	private static void installChatApp() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ChatActivity");
		pm.addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mqqwpa");
		pm.addIntentFilterForActivity(chat, filter);
	}

	@Test
	public void supportPageLoadsAndItsChatLinkOpensTheChatApp() throws Exception {
		installChatApp();
		AppHost host = new AppHost();
		Activity page = openSupport(host);
		WebView web = webOf(page);
		// Opening the screen has already called loadUrl with this address; only the recorded URL
		// is checked here, not a real load.
		assertEquals("http://q.url.cn/YOUR_QIDIAN_ID?_type=wpa&qidian=true", shadowOf(web).getLastLoadedUrl());
		// the page loads (the shadow's own load callbacks only come with a later loadUrl)
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		Dialog loading = ShadowDialog.getLatestDialog();
		// onPageStarted must show a ProgressDialog, and onPageFinished at the next step must
		// dismiss that same dialog.
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(loading.isShowing());

		// The chat link must be taken over by the client (true) rather than loaded in the page.
		assertTrue(tap(web, CHAT));
		host.settle();
		// The chat intent goes out of the app carrying the tapped link unchanged as its data.
		assertEquals(CHAT, host.outside.get(host.outside.size() - 1).getDataString());
		// While the chat app is out, the support page stays in front. It closes only when the
		// result comes back, on the next steps.
		assertTrue(host.current() == page);
		// coming back from the chat closes the page
		shadowOf(page).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_CANCELED, null);
		host.settle();
		assertTrue(host.current() instanceof MainActivity);
	}

	@Test
	public void withoutChatAppThePageToastsAndCloses() {
		AppHost host = new AppHost();
		Activity page = openSupport(host);
		WebView web = webOf(page);
		// No chat app is installed here, so the start fails under the checks turned on in
		// openSupport.
		tap(web, CHAT);
		host.settle();
		assertEquals("未安装QQ！", ShadowToast.getTextOfLatestToast());
		// After the toast, the page has finished and the mine tab's MainActivity is in front
		// again.
		assertTrue(host.current() instanceof MainActivity);
	}

	@Test
	public void otherLinksStayInThePageAndChatOpensOnce() {
		installChatApp();
		AppHost host = new AppHost();
		Activity page = openSupport(host);
		WebView web = webOf(page);
		tap(web, "http://q.url.cn/next");
		// Ordinary links load inside the same WebView, so they become its last loaded URL.
		assertEquals("http://q.url.cn/next", shadowOf(web).getLastLoadedUrl());
		tap(web, CHAT);
		host.settle();
		// Counts the outgoing intents after the first chat tap, so the second tap can be shown to
		// add none.
		int opened = host.outside.size();
		tap(web, CHAT);
		host.settle();
		assertEquals(opened, host.outside.size());
		// Neither chat tap loaded anything into the WebView, and the page did not close while the
		// chat app was out.
		assertEquals("http://q.url.cn/next", shadowOf(web).getLastLoadedUrl());
		assertFalse(page.isFinishing());
	}
}
