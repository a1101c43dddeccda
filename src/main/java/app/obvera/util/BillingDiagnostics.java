package app.obvera.util;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BillingDiagnostics {

	/**
	 * Fetched once when the class is first loaded, so the first call to any method here is where
	 * Crashlytics is first reached.
	 */
	private static FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();

	/**
	 * get a human readable string with the billing response and debug message if not empty, for diagnostics
	 *
	 * @param response The BillingResult.
	 * @return the string with responseCode and debugMessage.
	 */
	public static String describeBillingResult(BillingResult response) {
		final String debugMessage = response.getDebugMessage();
		// The debug message is appended only when non-empty. For example, code 1 with an empty
		// message gives "BillingResponse.USER_CANCELED".
		return billingResponseName(response.getResponseCode()) + (debugMessage.isEmpty() ? "" : (" DEBUG: " + debugMessage));
	}

	/**
	 * get a human readable name of the billing response, for diagnostics.
	 *
	 * @param value The response value
	 * @return the human readable name
	 */
	public static String billingResponseName(int value) {
		String name = "BillingResponse.";

		switch (value) {
			case 4:
				name += "ITEM_UNAVAILABLE";
				break;
			case 1:
				name += "USER_CANCELED";
				break;
			case -1:
				name += "SERVICE_DISCONNECTED";
				break;
			case 5:
				name += "DEVELOPER_ERROR";
				break;
			case -2:
				name += "FEATURE_NOT_SUPPORTED";
				break;
			case 6:
				name += "ERROR";
				break;
			case 3:
				name += "BILLING_UNAVAILABLE";
				break;
			case 0:
				name += "OK";
				break;
			case 8:
				name += "ITEM_NOT_OWNED";
				break;
			case 2:
				name += "SERVICE_UNAVAILABLE";
				break;
			case -3:
				name += "SERVICE_TIMEOUT";
				break;
			case 7:
				name += "ITEM_ALREADY_OWNED";
				break;

		}

		// A code not listed above returns the bare prefix "BillingResponse." with nothing
		// appended.
		return name;
	}

	/**
	 * get a human readable name of the ConnectionState, for diagnostics.
	 *
	 * @param value The ConnectionState value
	 * @return the human readable name
	 */
	public static String connectionStateName(int value) {
		String name = "ConnectionState.";

		switch (value) {
			case 3:
				name += "CLOSED";
				break;
			case 2:
				name += "CONNECTED";
				break;
			case 1:
				name += "CONNECTING";
				break;
			case 0:
				name += "DISCONNECTED";
				break;
		}

		// An unlisted state returns just "ConnectionState.".
		return name;
	}

	/**
	 * get a human readable name of the PurchaseState, for diagnostics.
	 *
	 * @param value The PurchaseState value
	 * @return the human readable name
	 */
	public static String purchaseStateName(int value) {
		String name = "PurchaseState.";

		switch (value) {
			case 2:
				name += "PENDING";
				break;
			case 1:
				name += "PURCHASED";
				break;
			case 0:
				// This is the last case, so no break is needed. Unlisted values return just
				// "PurchaseState.".
				name += "UNSPECIFIED_STATE";
		}

		return name;
	}

	/**
	 * trace hook for a message; does nothing
	 *
	 * @param msg The message.
	 */
	public static void logTrace(String msg) {
	}

	/**
	 * log a message to Firebase Crashlytics
	 *
	 * @param msg The message.
	 */
	public static void logMessage(String msg) {
		logger.log(msg);
	}

	/**
	 * log an error message to Logcat and Firebase Crashlytics
	 *
	 * @param msg The message.
	 */
	public static void logError(String msg) {
		Log.e("obveRa", msg);
		logger.log(msg);
	}

	/**
	 * log an error message to Logcat and Firebase Crashlytics
	 *
	 * @param tag The Logcat tag.
	 * @param msg The message.
	 */
	public static void logErrorWithTag(String tag, String msg) {
		Log.e(tag, msg);
		logger.log(msg);
	}

	/**
	 * log an error message with a Throwable to Logcat and Firebase Crashlytics
	 *
	 * @param tag    The Logcat tag.
	 * @param msg    The message.
	 * @param t The Throwable (exception)
	 */
	public static void logErrorWithThrowable(String tag, String msg, Throwable t) {
		// Logcat gets the message with the stack trace. Crashlytics gets the message as a log line
		// and the throwable as a non-fatal report.
		Log.e(tag, msg, t);
		logger.log(msg);
		logger.recordException(t);
	}

	/**
	 * Uses the same fixed "obveRa" tag as logError.
	 */
	public static void logException(String msg, Throwable t) {
		logErrorWithThrowable("obveRa", msg, t);
	}

	public static void logThrowable(Throwable t) {
		// t must not be null, because its message is read before logging. A throwable without a
		// message passes a null message on.
		logErrorWithThrowable("obveRa", t.getMessage(), t);
	}

	/**
	 * get a human readable name of the SAResult, for diagnostics.
	 *
	 * @param value The SAResult value
	 * @return the human readable name
	 */
	public static String accessoryResultName(int value) {
		switch (value) {
			case 	0: return "SUCCESS";
			case 	1548: return "AUTHENTICATION_TYPE_CERTIFICATE_X509";
			case 	1547: return "AUTHENTICATION_TYPE_NONE";
			case 	1546: return "AUTHENTICATION_FAILURE_PEER_AGENT_NOT_SUPPORTED";
			case 	1545: return "AUTHENTICATION_FAILURE_TOKEN_NOT_GENERATED";
			case 	1029: return "CONNECTION_ALREADY_EXIST";
			case 	1040: return "CONNECTION_DUPLICATE_REQUEST";
			case 	1028: return "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
			case 	1033: return "CONNECTION_FAILURE_INVALID_PEERAGENT";
			case 	1280: return "CONNECTION_FAILURE_NETWORK";
			case 	1030: return "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
			case 	1031: return "CONNECTION_FAILURE_PEERAGENT_REJECTED";
			case 	1037: return "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
			case 	521: return "CONNECTION_LOST_DEVICE_DETACHED";
			case 	513: return "CONNECTION_LOST_PEER_DISCONNECTED";
			case 	523: return "CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED";
			case 	522: return "CONNECTION_LOST_RETRANSMISSION_FAILED";
			case 	512: return "CONNECTION_LOST_UNKNOWN_REASON";
			case 	1025: return "ERROR_CONNECTION_INVALID_PARAM";
			case 	2048: return "ERROR_FATAL";
			case 	2304: return "ERROR_PERMISSION_DENIED";
			case 	2305: return "ERROR_PERMISSION_FAILED";
			case 	2049: return "ERROR_SDK_NOT_INITIALIZED";
			case 	1793: return "FINDPEER_DEVICE_NOT_CONNECTED";
			case 	3085: return "FINDPEER_DUPLICATE_REQUEST";
			case 	1794: return "FINDPEER_SERVICE_NOT_FOUND";
			case 	1: return "PEER_AGENT_AVAILABLE";
			case 	2: return "PEER_AGENT_UNAVAILABLE";
			// Unlisted codes, including any negative value, return this fixed name rather than the
			// number.
			default: return "SHU_UNKNOWN_CODE";
		}
	}
}
