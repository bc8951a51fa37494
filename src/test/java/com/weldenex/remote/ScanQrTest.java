/*
 * Tests the remote tab's scan button through camera permission, the scanner, and the success and
 * failure screens. Each test writes a 200 by 200 PNG and names it in the capture.image system
 * property, where the scanner reads it. noPicture clears the property after every test so no
 * picture leaks into the next one. Permission is either granted up front or answered by hand
 * through answer, which delivers the system's permission result to the activity.
 */
package com.weldenex.remote;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.example.maintenancemaster.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldenex.AppHost;
import com.weldenex.activity.MainActivity;
import com.weldenex.activity.ScanQRFailedActivity;
import com.weldenex.activity.ScanQRSuccessActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR scan from the remote tab: camera permission, the stand-in scanner (its picture: -Dcapture.image), the two result screens. */
@RunWith(RobolectricTestRunner.class)
public class ScanQrTest {

	private final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Puts a picture in front of the scanner: a QR code of {@code text}, or a blank one when null. */
	private static void picture(String text) throws Exception {
		// A null text gives an all-clear 200 by 200 matrix, which becomes a plain white picture
		// with no code to find.
		BitMatrix code = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// Set bits become black pixels and clear bits white, across the full 200 by 200.
		for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
		File png = File.createTempFile("capture", ".png");
		// The file must exist until the scanner has read it, so it is removed only when the JVM
		// exits.
		png.deleteOnExit();
		ImageIO.write(img, "png", png);
		System.setProperty("capture.image", png.getPath());
	}

	@After
	public void noPicture() {
		System.clearProperty("capture.image");
	}

	/** Job 7: with the camera allowed, a scanned code opens the confirmation, whose confirm tells the backend and returns. */
	@Test
	public void scannedCodeConfirmsThePcSignIn() throws Exception {
		// Granting before the tap means the scanner opens without a permission request.
		picture("weldenex-pc-login:4711");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = Remote.home(host, "staff");
		main.findViewById(R.id.bars_scanQR_iv).performClick();
		Activity confirm = host.runUntil(a -> a instanceof ScanQRSuccessActivity, 5000);
		// Cleared so only the confirm tap's calls are counted below.
		Remote.calls.clear();
		confirm.findViewById(R.id.confirm_login_tv).performClick();
		host.runUntil(a -> a == main, 5000);
		// Exactly one ack, and it must carry the signed-in user's name.
		assertEquals(1, Remote.calls("ackFromScanApp").size());
		assertTrue(Remote.calls("ackFromScanApp").get(0).contains("username=staff"));
		// The confirmation screen must finish with RESULT_OK for the screen that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
	}

	/** The system's answer to the app's last permission request, as the permission screen gives it back. */
	private void answer(Activity activity, boolean allow) {
		// The last request must be for the camera; the answer always reports a single result, for
		// its first permission.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		// On a denial the permission stays ungranted, so the next tap asks again.
		if (allow) shadowOf(app).grantPermissions(asked.requestedPermissions);
		Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		// Delivered under the key Activity uses for permission results, so the activity's
		// permission callback runs with the request code it asked with.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result);
	}

	/** A denied camera toasts and opens nothing; allowed on the next ask, a picture without a code opens the failure screen. */
	@Test
	public void cameraRequestAndPictureWithoutCode() throws Exception {
		picture(null);
		MainActivity main = Remote.home(host, "staff");
		main.findViewById(R.id.bars_scanQR_iv).performClick();
		answer(main, false);
		host.runFor(300);
		assertEquals("相机权限被拒绝，扫码界面打开失败！", Remote.toast());
		// After a denial the home screen must stay the current activity.
		assertSame(main, host.current());

		main.findViewById(R.id.bars_scanQR_iv).performClick();
		// Allowed on the second ask, the blank picture yields no code, so the failure screen must
		// open.
		answer(main, true);
		Activity failed = host.runUntil(a -> a instanceof ScanQRFailedActivity, 5000);
		failed.findViewById(R.id.back_scanqr_tv).performClick();
		host.runUntil(a -> a == main, 3000);
	}
}
