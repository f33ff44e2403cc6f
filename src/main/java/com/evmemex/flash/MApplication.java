/*
 * Installs itself at startup as the process-wide handler for uncaught exceptions, which only logs
 * the thread name and the exception.
 */
package com.evmemex.flash;

import android.app.Application;

import com.evmemex.third.utils.MLog;

public class MApplication extends Application implements Thread.UncaughtExceptionHandler {

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MLog.e("uncaughtException : thread:" + thread.getName() + " : " + ex.toString());

	}

}
