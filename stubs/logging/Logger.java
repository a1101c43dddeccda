package logging;

import android.util.Log;

/**
 * Stand-in for the Firebase internal logger: writes to the log.
 */
public class Logger {

	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void warn(String msg) {
		Log.w("FirebaseCrashlytics", msg);
	}
}
