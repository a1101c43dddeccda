package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;

/**
 * The watch app's settings, in the default shared preferences: what the phone sent (camera settings, premium,
 * order, phone name) and the phone node; the settings screen shows and changes them.
 */
public class AppSettings {
	private static AppSettings instance;
	private static int references;

	private final Context context;
	private final SharedPreferences prefs;

	private AppSettings(Context context) {
		this.context = context.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public static synchronized AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		references++;
		return instance;
	}

	public void release() {
		synchronized (AppSettings.class) {
			if (--references == 0) {
				instance = null;
			}
		}
	}

	public void setPhoneNode(String name, boolean nearby) {
		prefs.edit().putString("phone_node", name).putBoolean("phone_nearby", nearby).apply();
	}

	public void putStringList(String key, List<String> values) {
		prefs.edit().putString(key, TextUtils.join(",", values)).apply();
	}

	public void putString(int key, String value) {
		prefs.edit().putString(context.getString(key), value).apply();
	}

	public String getString(int key) {
		return prefs.getString(context.getString(key), null);
	}

	/** @return the list stored under the key, or null when there is none */
	public String[] getStringArray(String key) {
		String values = prefs.getString(key, "");
		return values.isEmpty() ? null : values.split(",");
	}

	/** whether the premium features are enabled */
	public void setEnabled(boolean enabled) {
		prefs.edit().putBoolean("premium", enabled).apply();
	}

	/** whether the premium features are enabled */
	public boolean isEnabled() {
		return prefs.getBoolean("premium", false);
	}

	/** the order id and time of the purchase */
	public void putPair(String orderId, String orderTime) {
		prefs.edit().putString("order_id", orderId).putString("order_time", orderTime).apply();
	}

	/** the phone's name */
	public void putValue(String phoneName) {
		prefs.edit().putString("phone_name", phoneName).apply();
	}
}
