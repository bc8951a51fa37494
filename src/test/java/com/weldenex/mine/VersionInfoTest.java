/*
 * Checks the version screen end to end. The server version is raised so the mine tab and the
 * version screen show the new-version marker. The offer dialog's positive button then starts a
 * download, and the resulting install intent and the saved file are inspected. Other tests start
 * DownloadActivity directly, as the update button does, against an unreachable port, a directory
 * with no free space, or a local socket server that stalls after a quarter of the package. This
 * covers the failure, back-key and cancel paths, each of which ends with a toast on the version
 * screen.
 */
package com.weldenex.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import com.example.maintenancemaster.AppConfig;
import com.example.maintenancemaster.R;
import com.weldenex.AppHost;
import com.weldenex.activity.DownloadActivity;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.VersionInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the version screen offers a newer version and installs it through a download. */
@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// the device's MIME table knows packages
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
		AppHost host = new AppHost();
		MainActivity main;
		try {
			// Raises the server's version to 2 / "2.0" so the app sees an update. The finally
			// block puts it back to 1 / "1.0", which sameVersionSaysUpToDate relies on.
			Mine.serverVersion(2, "2.0");
			main = Mine.openMineTab(host, "staff");
			// The new-version marker on the mine tab shows only after the version check has
			// answered, so the test waits for it before moving on.
			host.runUntil(a -> Mine.shown(main, R.id.mine_version_newversion_imv), 10000);
		} finally {
			Mine.serverVersion(1, "1.0");
		}
		main.findViewById(R.id.mine_version).performClick();
		Activity info = host.runUntil(a -> a instanceof VersionInfoActivity, 5000);
		// The screen's texts are passed as the failure message so a mismatch shows what was on
		// screen.
		assertTrue(AppHost.texts(info), AppHost.texts(info).contains("[当前版本 V.1.0]"));
		assertTrue(Mine.shown(info, R.id.version_info_newversion_imv));

		info.findViewById(R.id.version_info_checkversion).performClick();
		host.settle();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The offer dialog is titled with the server's version name.
		assertEquals("2.0", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// downloads and installs, then the version screen closes
		host.runUntil(a -> a == main, 10000);
		assertTrue(info.isFinishing());

		Intent install = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The package is handed over as a content URI from the app's file provider, not a file
		// URI, so the installer needs the read grant checked below.
		assertEquals("content", install.getData().getScheme());
		// The downloaded file keeps the last path segment of DOWNLOAD_URL as its name.
		assertTrue(AppConfig.DOWNLOAD_URL.endsWith("/" + install.getData().getLastPathSegment()));
		assertEquals("com.example.maintenancemaster.fileProvider", install.getData().getAuthority());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The provider maps the external cache directory to the "external_cache" path name, so the
		// URI path is that name plus the file name.
		assertEquals("/external_cache/" + install.getData().getLastPathSegment(), install.getData().getPath());
		byte[] apk = Files.readAllBytes(new File(info.getExternalCacheDir(), install.getData().getLastPathSegment()).toPath());
		// A package is a zip archive, so a real download starts with the zip signature "PK".
		assertEquals("PK", new String(apk, 0, 2, StandardCharsets.US_ASCII));
	}

	@Test
	public void sameVersionSaysUpToDate() {
		AppHost host = new AppHost();
		MainActivity main = Mine.openMineTab(host, "staff");
		host.runFor(1000);
		main.findViewById(R.id.mine_version).performClick();
		Activity info = host.runUntil(a -> a instanceof VersionInfoActivity, 5000);
		assertFalse(Mine.shown(info, R.id.version_info_newversion_imv));
		info.findViewById(R.id.version_info_checkversion).performClick();
		host.settle();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() == info);
	}

	/** Starts a download for the version screen as its update button does, from {@code url}. */
	private static void download(Activity info, String url, String dir) {
		Intent intent = new Intent(info, DownloadActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("DIR", dir);
		info.startActivityForResult(intent, 0);
	}

	@Test
	public void failedDownloadsAreToldOnTheVersionScreen() {
		AppHost host = new AppHost();
		AppHost.signIn("staff");
		Activity info = host.start(new Intent(RuntimeEnvironment.getApplication(), VersionInfoActivity.class));
		// Port 1 on localhost normally refuses connections, so the download fails before any data
		// arrives.
		download(info, "http://localhost:1/whds.apk", info.getExternalCacheDir().getAbsolutePath());
		// The download screen closes itself on failure and the version screen comes back to front.
		host.runUntil(a -> a == info, 10000);
		assertEquals("网络故障", ShadowToast.getTextOfLatestToast());
		// a full storage (procfs has no free space) ends the download too
		download(info, AppConfig.DOWNLOAD_URL, "/proc");
		host.runUntil(a -> a == info, 10000);
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadShowsProgressIgnoresBackAndCancels() throws Exception {
		AppHost host = new AppHost();
		AppHost.signIn("staff");
		Activity info = host.start(new Intent(RuntimeEnvironment.getApplication(), VersionInfoActivity.class));
		CountDownLatch cancelled = new CountDownLatch(1);
		// Port 0 lets the system pick a free port. try-with-resources closes the server after the
		// slow thread is joined.
		try (ServerSocket server = new ServerSocket(0)) {
			// a slow server: a quarter of the package, then the rest once the user has cancelled
			Thread slow = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					// Reads the request until the blank line that ends its headers. n counts
					// matched bytes of "\r\n\r\n", expecting '\r' at even n and '\n' at odd n, and
					// any other byte resets it to 0.
					for (int n = 0; n < 4; ) n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
					OutputStream out = s.getOutputStream();
					// Content-Length 4096 with 1024 bytes sent first makes the progress 1024 /
					// 4096 = 25 %, which the test waits for.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[1024]);
					out.flush();
					// Holds the rest of the body until the test has pressed cancel. Any write
					// error after the client has gone is swallowed by the catch.
					cancelled.await();
					out.write(new byte[3072]);
					out.flush();
				} catch (Exception ignored) {
				}
			});
			slow.start();
			download(info, "http://localhost:" + server.getLocalPort() + "/slow.apk", info.getExternalCacheDir().getAbsolutePath());
			// Returns the download screen once it shows 25 %, which proves progress is drawn from
			// the partial body.
			Activity download = host.runUntil(a -> AppHost.texts(a).contains("[已经下载 25 %]"), 10000);
			download.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			download.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// A full back press (down then up) must not close the download screen while it runs.
			assertFalse(download.isFinishing());
			download.findViewById(R.id.download_cancel).performClick();
			// Releases the server only after the cancel click, so the cancel always happens
			// mid-download.
			cancelled.countDown();
			host.runUntil(a -> a == info, 10000);
			slow.join(5000);
		}
		assertEquals("下载已取消", ShadowToast.getTextOfLatestToast());
		// Cancelling must remove both the final file and its ".temp" partial file from the cache
		// directory.
		assertFalse(new File(info.getExternalCacheDir(), "slow.apk").exists());
		assertFalse(new File(info.getExternalCacheDir(), "slow.apk.temp").exists());
	}
}
