/*
 * Follows the start of the app. It checks the version check against the backend's version entry,
 * the update download and its hand-off to the installer, and the download screen's progress and
 * cancel. It also checks the splash picture with its countdown and an app id that stays the same
 * across starts. Tests that raise versionCode to 2 put it back to 1 in finally, because the
 * JsonObject is edited in place.
 */
package com.weldenex.signin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.example.maintenancemaster.R;
import com.google.gson.JsonObject;
import com.weldenex.AppHost;
import com.weldenex.AppSettings;
import com.weldenex.Backend;
import com.weldenex.activity.AdvertisementActivity;
import com.weldenex.activity.GestureLoginActivity;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.DownloadActivity;
import com.weldenex.model.UserAccountInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Held so the tests can change the version entry the backend answers with.
	 */
	private final JsonObject version = Backend.get().data().getAsJsonObject("version");

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() {
		version.addProperty("versionCode", 2);
		try {
			AppHost host = new AppHost();
			Activity welcome = host.launch();
			// The welcome screen shows the installed version; the raised versionCode of 2 brings
			// up the update dialog.
			assertTrue(AppHost.texts(welcome).contains("V.1.0"));
			host.runUntil(a -> Ui.dialog() != null, 10000);
			Ui.answer(DialogInterface.BUTTON_POSITIVE);
			// Up to 100 steps of 200 ms, 20 seconds of host time in all, until an intent has left
			// the app.
			for (int i = 0; i < 100 && host.outside.isEmpty(); i++) host.runFor(200); // the app has left the screen
			Intent install = host.outside.get(0);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installer must be allowed to read the content URI that the app's file provider
			// serves from external_cache.
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			assertEquals("content://com.example.maintenancemaster.fileProvider/external_cache/whds.apk", String.valueOf(install.getData()));
			assertTrue(new File(welcome.getExternalCacheDir(), "whds.apk").length() > 0);
			// The downloaded apk is not empty, and the welcome screen finishes once the installer
			// is started.
			assertTrue(welcome.isFinishing());
		} finally {
			version.addProperty("versionCode", 1);
		}
	}

	@Test
	public void refusedOrUnansweredUpdateCheckGoesOnToTheSplash() {
		version.addProperty("versionCode", 2);
		try {
			AppHost host = new AppHost();
			host.launch();
			host.runUntil(a -> Ui.dialog() != null, 10000);
			// Declining the update lets the start go on to the splash or straight to sign-in.
			Ui.answer(DialogInterface.BUTTON_NEGATIVE);
			host.runUntil(a -> a instanceof AdvertisementActivity || a instanceof LoginActivity, 10000);

			AppSettings.getInstance().setAvaliableDomain("nohost.invalid"); // searchLatestVersion gets no answer
			AppHost again = new AppHost();
			again.launch();
			again.runUntil(a -> a instanceof AdvertisementActivity || a instanceof LoginActivity, 10000);
			// With no answer to the version check, no dialog is shown and the start still goes on.
			assertNull(Ui.dialog());
		} finally {
			version.addProperty("versionCode", 1);
		}
	}

	@Test
	public void downloadShowsProgressAndStopsOnCancel() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		// Port 0 picks a free port. The server declares 4096 bytes, sends 1024 and holds the rest
		// until it is released or ten seconds pass, so progress stops at 1024 / 4096 = 25 %.
		HttpServer slow = HttpServer.create(new InetSocketAddress(0), 0);
		slow.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4096);
			ex.getResponseBody().write(new byte[1024]);
			ex.getResponseBody().flush();
			try {
				rest.await(10, TimeUnit.SECONDS);
				ex.getResponseBody().write(new byte[3072]);
			} catch (Exception ignored) {
			}
			ex.close();
		});
		slow.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			AppHost host = new AppHost();
			Activity dl = host.start(new Intent(app, DownloadActivity.class)
					.putExtra("URL", "http://localhost:" + slow.getAddress().getPort() + "/slow.apk")
					.putExtra("DIR", app.getExternalCacheDir().getAbsolutePath()));
			host.runUntil(a -> AppHost.texts(a).contains("已经下载 25 %"), 10000);
			// Cancelled while the response body is still held open.
			Ui.tap(dl, R.id.download_cancel);
			// Releases the server's handler so it can write the rest and close the exchange.
			rest.countDown();
			for (int i = 0; i < 50 && !dl.isFinishing(); i++) host.runFor(200);
			// Expects result code 3 with the cancel message, and the partial slow.apk removed from
			// the cache directory.
			assertEquals(3, shadowOf(dl).getResultCode());
			assertEquals("下载已取消", shadowOf(dl).getResultIntent().getStringExtra("DATA"));
			assertFalse(new File(app.getExternalCacheDir(), "slow.apk").exists());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void splashPictureCountsDownToGestureSignIn() {
		ShadowChoreographer.setPaused(true); // animations run on the host's clock, frame by frame
		AppHost.signIn("staff");
		Ui.gesture("1236");
		// Signed in with a gesture and with fingerprint off, so the countdown is expected to end
		// on the gesture screen.
		AppSettings.getInstance().setFingerprintState(0);
		AppHost host = new AppHost();
		host.launch();
		Activity ad = host.runUntil(a -> a instanceof AdvertisementActivity, 10000);
		ImageView picture = (ImageView) ad.findViewById(R.id.advertisement_content_iv);
		host.runFor(300); // laid out, the picture asked for; the countdown starts half a second later
		Ui.waitFor(host, () -> picture.getDrawable() != null);
		// Three seconds later the countdown is still running on the splash; the runUntil below
		// lets it end and open GestureLoginActivity.
		host.runFor(3000);
		assertSame(ad, host.current()); // counting down
		host.runUntil(a -> a instanceof GestureLoginActivity, 10000);
	}

	@Test
	public void tapOnTheCountdownGoesToSignInForgettingThePassword() {
		ShadowChoreographer.setPaused(true); // animations run on the host's clock, frame by frame
		AppHost.signIn("staff"); // remembered, but without a gesture
		AppHost host = new AppHost();
		host.launch();
		Activity ad = host.runUntil(a -> a instanceof AdvertisementActivity, 10000);
		// After a second the countdown control is visible and can be tapped.
		host.runFor(1000);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.advertisement_countdown_ccd).getVisibility());
		Ui.tap(ad, R.id.advertisement_countdown_ccd);
		// The tap leads to sign-in within 2000 ms. Without a gesture the stored password and login
		// state are cleared, while the name still shows as [staff].
		Activity login = host.runUntil(a -> a instanceof LoginActivity, 2000);
		UserAccountInfo ai = Ui.account();
		assertEquals("", ai.password);
		assertFalse(ai.loginState);
		assertTrue(AppHost.texts(login).contains("[staff]"));
	}

	/** The app's id (in the MQTT token) is the one stored, also on a device whose serial can't be read. */
	@Test
	public void theAppIdStaysTheSameOnTheNextStart() throws Exception {
		// Build.SERIAL is saved and set to null so the id can't come from the serial; finally
		// restores the old value.
		String serial = ReflectionHelpers.getStaticField(Build.class, "SERIAL");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
		try {
			String id = AppSettings.getInstance().getAppId();
			java.lang.reflect.Field settings = AppSettings.class.getDeclaredField("instance");
			settings.setAccessible(true);
			// Clearing the private singleton field makes getInstance build a new AppSettings, as a
			// new start would. The equal id shows that it survives the rebuild.
			settings.set(null, null); // the next start builds the settings again
			assertEquals(id, AppSettings.getInstance().getAppId());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		}
	}
}
