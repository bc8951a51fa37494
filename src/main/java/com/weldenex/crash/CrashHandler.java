/*
 * Installed as a thread's uncaught-exception handler, it logs the throwable with its stack trace
 * and then asks AppManager to exit the app, without passing the exception to any other handler.
 */
package com.weldenex.crash;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.weldenex.util.AppManager;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private Context appContext;

	public CrashHandler(Application application) {
		this.appContext = application.getApplicationContext();
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable e) {
		Log.e("uncaughtException",e.getLocalizedMessage(),e);
		AppManager.getInstance().exitApp();
	}
	
}
