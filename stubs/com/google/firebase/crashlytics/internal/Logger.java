package com.google.firebase.crashlytics.internal;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics' internal logger: writes to the log.
 */
public class Logger {

	private static final Logger instance = new Logger();

	public static Logger getLogger() {
		return instance;
	}

	public void w(String msg) {
		Log.w("FirebaseCrashlytics", msg);
	}
}
