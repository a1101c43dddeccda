/*
 * Logs under one tag: messages at debug level, throwables as errors with their stack trace.
 */
package common;

import android.util.Log;

/**
 * The watch app's log.
 */
public class Logger {
	private static final String TAG = "obveRa";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void logError(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
	}
}
