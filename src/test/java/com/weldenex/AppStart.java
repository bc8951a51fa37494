/*
 * Starts the backend servers, launches the app through AppHost and runs it until a LoginActivity
 * appears or 30 seconds pass. It then runs half a second more, saves a rendering of whatever
 * activity is on screen and prints that activity's class name and texts.
 */
package com.weldenex;

import android.app.Activity;

import com.weldenex.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app in Robolectric as a device would, with the backend
 * stand-in, until the start-up chain rests; prints what the screen shows and writes
 * target/screen.png. Not part of the test run (the pom leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.get();
		AppHost host = new AppHost();
		host.launch();
		Activity shown;
		try {
			// runUntil fails with an AssertionError on timeout; catching it keeps the screen the
			// start-up reached, so there is still a picture to look at.
			shown = host.runUntil(a -> a instanceof LoginActivity, 30000);
		} catch (AssertionError e) {
			shown = host.current();
		}
		host.runFor(500);
		File png = new File("target/screen.png");
		AppHost.screenshot(shown, png);
		System.out.println("[app] screen: " + shown.getClass().getSimpleName());
		System.out.println("[app] shows: " + AppHost.texts(shown));
		System.out.println("[app] screenshot: " + png.getAbsolutePath());
	}
}
