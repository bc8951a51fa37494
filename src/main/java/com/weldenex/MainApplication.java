/*
 * Runs once when the process starts: publishes the application context through AppContextProvider,
 * sends uncaught exceptions to CrashHandler, then initialises NetworkManager.
 */
package com.weldenex;

import android.app.Application;

import com.weldenex.crash.CrashHandler;
import com.weldenex.service.NetworkManager;
import com.weldenex.util.AppContextProvider;

public class MainApplication extends Application {
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		AppContextProvider.setContext(this);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		NetworkManager.getInstance().init(this);
	}
	
}
