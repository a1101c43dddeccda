package roza.obvera;

import java.lang.reflect.Field;
import java.util.Map;

/** Clears the singletons that the app keeps in statics, so that each test starts as a new process would. */
public final class Statics {

	/**
	 * Classes and fields are named by string, so a rename fails only at run time. The maps are
	 * cleared in place, so whoever holds them keeps the same objects.
	 */
	public static void reset() {
		try {
			set("roza.billing.BillingManager", "instance", null);
			set("roza.billing.BillingManager", "instanceCount", 0);
			set("roza.billing.BillingManager", "securePrefs", null);
			set("app.obvera.util.PreferenceStore", "instance", null);
			set("app.obvera.util.PreferenceStore", "refCount", 0);
			set("app.obvera.util.PreferenceStore", "connectionLogged", false);
			set("common.AppSettings", "instance", null);
			set("common.AppSettings", "references", 0);
			set("com.android.billingclient.api.BillingClient", "connected", null);
			((Map<?, ?>) get("com.android.billingclient.api.BillingClient", "owned")).clear();
			((Map<?, ?>) get("com.google.android.gms.wearable.DataLayer", "receivers")).clear();
			((Map<?, ?>) get("com.google.android.gms.wearable.DataLayer", "capabilityReceivers")).clear();
		} catch (ReflectiveOperationException e) {
			// The failure names the class or field that could not be found.
			throw new AssertionError(e);
		}
	}

	private static Field field(String className, String name) throws ReflectiveOperationException {
		// Finds only fields declared on that class itself, private ones included.
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(String className, String name) throws ReflectiveOperationException {
		return field(className, name).get(null);
	}

	private static void set(String className, String name, Object value) throws ReflectiveOperationException {
		field(className, name).set(null, value);
	}
}
