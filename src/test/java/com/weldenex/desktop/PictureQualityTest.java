/*
 * Sets the WAN or LAN picture quality through the Settings screen, opens a session and reads the
 * pixel format the client sent, as recorded by the RFB server. choose walks home, Settings, the
 * quality row and an option, then goes back home and returns the row's label, so each test checks
 * the label and the format together. format reads the first pixelformat event as bits per pixel
 * over depth: the 16-bit option gives 16/16 and the true-colour option gives 32/24.
 */
package com.weldenex.desktop;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.google.gson.Gson;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.model.BarChildModel;
import com.weldenex.util.VncConnectHelper;
import com.weldenex.vnc.VncCanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.RfbServer;

import static org.junit.Assert.assertEquals;

/** Job 6: the picture quality set in Settings decides the session's pixel format; the colours it gives. */
@RunWith(RobolectricTestRunner.class)
public class PictureQualityTest {

	private final AppHost host = new AppHost();

	/** Home → menu → Settings → the quality row → an option; returns the row's label, back home. */
	private String choose(int row, int option) {
		Activity home = host.home("staff");
		// Waits until an activity shows the settings entry before clicking it on home.
		host.runUntil(a -> Desktop.find(a, "设置") != null, 10000);
		AppHost.click(Desktop.find(home, "设置"));
		Activity settings = host.runUntil(a -> a instanceof SettingsActivity, 5000);
		settings.findViewById(row).performClick();
		host.settle();
		// The row click opened an alert dialog, and the option is clicked inside the latest one.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(option).performClick();
		host.settle();
		// Reads the WAN label for the WAN row and the local label for any other row.
		String label = ((TextView) settings.findViewById(row == R.id.setting_wan_quality ? R.id.setting_wan_quality_Txv
				: R.id.setting_local_quality_Txv)).getText().toString();
		settings.findViewById(R.id.title_back_tv).performClick();
		host.runUntil(a -> !(a instanceof SettingsActivity), 5000);
		return label;
	}

	private static String format() {
		// Only the first pixelformat event counts. If the session sent none, get(0) throws.
		RfbServer.Event e = Desktop.events("pixelformat").get(0);
		return e.bitsPerPixel + "/" + e.depth;
	}

	@Test
	public void wanQualityDecidesThePixelFormat() {
		assertEquals("高彩色-16位色", choose(R.id.setting_wan_quality, R.id.picture_quality_16bit));
		VncCanvasActivity s = Desktop.session(host, 1);
		assertEquals("16/16", format());
		Desktop.showsDesktop(host, s, 8);
		Desktop.leave(host, s);

		assertEquals("真彩色-24位色", choose(R.id.setting_wan_quality, R.id.picture_quality_32bit));
		s = Desktop.session(host, 1);
		assertEquals("32/24", format());
		Desktop.showsDesktop(host, s, 0);
	}

	@Test
	public void aLanSessionTakesTheLanQuality() {
		// Stores WAN quality 2, the code SettingsTest shows for the 32-bit option. A 16/16 result
		// can then only come from the LAN choice.
		Desktop.settings().setWanPictureQuality(2);
		assertEquals("高彩色-16位色", choose(R.id.setting_local_quality, R.id.picture_quality_16bit));
		// a host the connect-state check found on the phone's own network
		BarChildModel model = new Gson().fromJson(Backend.host("HF1001A"), BarChildModel.class);
		// Connect type 2 marks the host as found on the phone's own network, which is what selects
		// the LAN quality.
		model.setConnectType(2);
		ContentValues connection = VncConnectHelper.buildConnectValues("staff", "RK5TAFF0001", model);
		// Arms with the password carried in the connection values, so authentication succeeds.
		Backend.desktop().arm(connection.getAsString("PASSWORD"));
		Backend.desktop().clearEvents();
		// Sets the course state to 1 rather than the 0 that shows the course panel.
		Desktop.settings().setVncCourseState(1);
		host.start(new Intent(RuntimeEnvironment.getApplication(), VncCanvasActivity.class).putExtra("android.androidVNC.CONNECTION", connection));
		Desktop.connected(host);
		assertEquals("16/16", format());
	}
}
