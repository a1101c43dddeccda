package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (a remote crash reporting service): writes what it is given to the log.
 */
public class FirebaseCrashlytics {

	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void log(String msg) {
		Log.d(TAG, msg);
	}

	public void recordException(Throwable t) {
		Log.w(TAG, "exception recorded", t);
	}

	public void setCustomKey(String key, String value) {
		Log.d(TAG, key + " = " + value);
	}

	public void setCustomKey(String key, boolean value) {
		Log.d(TAG, key + " = " + value);
	}

	public void setUserId(String userId) {
		Log.d(TAG, "user id = " + userId);
	}
}
