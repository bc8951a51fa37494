/*
 * Checks that Robolectric built the app's MainApplication and that launching moves on from the
 * first activity to a LoginActivity within 20 seconds, then prints the sign-in screen's texts.
 */
package com.weldenex;

import android.app.Activity;

import com.weldenex.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsThroughSplashToSignIn() {
		Backend.get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		AppHost host = new AppHost();
		Activity first = host.launch();
		Activity last = host.runUntil(a -> a instanceof LoginActivity, 20000);
		// Fails, naming the first activity, if the launched activity was itself the sign-in screen
		// and no other screen came in between.
		assertTrue(first.getClass().getSimpleName(), first != last);
		System.out.println(AppHost.texts(last));
	}
}
