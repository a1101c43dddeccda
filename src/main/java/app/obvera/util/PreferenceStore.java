/*
 * Wraps the default SharedPreferences in a reference-counted shared instance and forwards selected
 * values to Crashlytics custom keys and Analytics events. getInstance creates the instance on
 * first use and counts each caller, and dispose undoes one count. Typed getters return -1 or an
 * empty string for absent keys, which ensureUserId, needsOrderCheck, recordFirstTime and
 * logConnectionEvent treat as not yet set.
 */
package app.obvera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import com.google.android.gms.tasks.Task;

import roza.billing.BillingManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PreferenceStore {
	
	/**
	 * Guards instance and refCount together, so a dispose cannot clear the instance between
	 * another caller's creation and increment.
	 */
	private static final Object LOCK = new Object();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.US);

	private SharedPreferences prefs;
	private Context context;
	private static boolean connectionLogged = false;
	private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
	private static int refCount = 0;
	private FirebaseAnalytics analytics;

	/* Singleton instance */
	private static PreferenceStore instance = null;

	/**
	 * Later calls reuse the existing instance and ignore their own context, so each call should be
	 * paired with one dispose.
	 */
	public static PreferenceStore getInstance(Context context) {
		BillingDiagnostics.logMessage("Fun.getInstance(context)");
		synchronized (LOCK) {
			if (instance == null) {
				instance = new PreferenceStore(context);
			}
			refCount++;
			return instance;
		}
	}

	private PreferenceStore(Context context) {
		BillingDiagnostics.logMessage("Fun(...)");
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		analytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * An empty stored ID, the getString default, starts a background fetch of the installation ID;
	 * otherwise the stored ID goes straight to Crashlytics.
	 */
	public void ensureUserId() {
		BillingDiagnostics.logMessage("Fun.setUserId()");
		String userId = getString("userId");
		if (userId.isEmpty()) {
			new Thread(()->fetchInstallationId()).start();
		} else {
			crashlytics.setUserId(userId);
		}
	}
	
	public void setUserId(String userId) {
		BillingDiagnostics.logMessage("Fun.setUserId(" + userId + ")");
		crashlytics.setUserId(userId);
	}
	
	/**
	 * Names over 8 characters that end in ')' lose their last 7 characters, so "Band 5 (A1B2)"
	 * becomes "Band 5", and a name that then starts with the checked prefix also loses its first 7
	 * characters. Other long names lose their last 5, so "MyWatch 1A2B" becomes "MyWatch".
	 */
	public void setWatchData(String name, Boolean isNearby) {
		BillingDiagnostics.logMessage("Fun.setWatchData(" + name + ", " + isNearby + ")");
		if (name.length() > 8) {
			if (name.endsWith(")")) {
				name = name.substring(0, name.length() - 7);
				if (name.startsWith("Galaxy")) {
					name = name.substring(7);
				}
			} else {
				name = name.substring(0, name.length() - 5);
			}
		}
		putString("productId", name);
		crashlytics.setCustomKey("Watch Name", name);
		crashlytics.setCustomKey("Watch Nearby", isNearby);
	}

	public void setWatchInfo(String profileVersion, String productId) {
		BillingDiagnostics.logMessage("Fun.setWatchData(...)");
		putString("profileVersion", profileVersion);
		putString("productId", productId);
		crashlytics.setCustomKey("Watch Id", productId);
		String watchName = DeviceInfo.getWearableName(productId, true);
		crashlytics.setCustomKey("Watch Name", watchName);
	}

	/**
	 * Only the call that brings the count to zero drops the shared instance, so the next
	 * getInstance builds a fresh one.
	 */
	public void dispose() {
		BillingDiagnostics.logMessage("Fun.dispose()");
		synchronized (LOCK) {
			--refCount;
			if (refCount == 0) {
				BillingDiagnostics.logMessage("Fun.disposing");
				instance = null;
				context = null;
			}
		}
		BillingDiagnostics.logMessage("Fun.disposed");
	}

	private void fetchInstallationId() {
		FirebaseInstallations installations = FirebaseInstallations.getInstance();
		// The listener runs when getId completes and stores the ID only on success, so after a
		// failure userId stays empty and the next ensureUserId tries again.
		installations.getId().addOnCompleteListener(task -> {
			storeUserIdFromTask(task);
		});
	}

	private void storeUserIdFromTask(Task<String> task) {
		if (task.isSuccessful()) {
			String userId = task.getResult();
			crashlytics.setUserId(userId);
			putString("userId", userId);
		}
	}

	public boolean getBool(String what, boolean dflt) {
		return prefs.getBoolean(what, dflt);
	}

	/**
	 * Missing keys read as -1 here and in getInt and getLong.
	 */
	public float getFloat(String what) {
		return prefs.getFloat(what, -1);
	}

	public int getInt(String what) {
		return prefs.getInt(what, -1);
	}

	public int getIntOrDefault(String what, int whatDefault) {
		return prefs.getInt(what, whatDefault);
	}

	/**
	 * Copies the configuration before changing its locale, which leaves the shared context's own
	 * configuration untouched.
	 */
	public Resources getLocalizedResources(Locale desiredLocale) {
		Configuration conf = context.getResources().getConfiguration();
		conf = new Configuration(conf);
		conf.setLocale(desiredLocale);
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}

	public Long getLong(String what) {
		return prefs.getLong(what, -1);
	}

	public String getString(String what) {
		return prefs.getString(what, "");
	}
	
	/**
	 * connectionLogged is static and is set only after the event is sent, so con_accepted goes out
	 * at most once per process, even across dispose.
	 */
	public void logConnectionEvent() {
		if (connectionLogged) {
			return;
		}
   		BillingDiagnostics.logMessage("Fun.logConnectionEvent()");
		Bundle bundle = new Bundle();
    	String info = DeviceInfo.getAndroidVersion();
    	bundle.putString("android", info);
    	String phone = DeviceInfo.getPhoneName(true);
    	String phoneWithBT = DeviceInfo.getPhoneName(false);
		String productId = getString("productId");
		String watch = DeviceInfo.getWearableName(productId, true);
		String watchWithBT = DeviceInfo.getWearableName(productId, false);
    	bundle.putString("phone_name", phone);
    	bundle.putString("phone_type", phoneWithBT);
    	bundle.putString("watch_name", watch);
    	bundle.putString("watch_type", watchWithBT);
		boolean isPremium = BillingManager.isPremium(context);
		boolean isPremiumSub = BillingManager.isPremiumSub(context);
		boolean isPremiumExt = BillingManager.isPremiumExt(context);
		// The most specific tier wins, so a subscriber who is also premium reports premium sub.
		String userType = isPremiumSub ? "premium sub" : isPremiumExt ? "premium ext" :  isPremium ? "premium" : "free";
		bundle.putString("user_type", userType);
		if (isPremium) {
	    	bundle.putString("android_premium", info);
	    	bundle.putString("phone_type_premium", phoneWithBT);
			if (isPremiumSub) {
				bundle.putString("android_premium_sub", info);
				bundle.putString("phone_type_premium_sub", phoneWithBT);
			}
		}
		// A missing purchase time reads as -1, fails the first test and is reported as plain wear,
		// the same as purchases after the cutoff.
		Long purchaseTime = getLong("purchaseTime");
		Calendar cutoffDate = Calendar.getInstance();
		cutoffDate.set(2021, 8, 20); // September 20, 2021
		if (purchaseTime >= 0 && purchaseTime <= cutoffDate.getTimeInMillis()) {
			bundle.putString("data", "wear (ex tizen)");
		} else {
			bundle.putString("data", "wear");
		}
		analytics.logEvent("con_accepted", bundle);
		connectionLogged = true;
	}

	public void logEvent(String what, Bundle parameters) {
		analytics.logEvent(what, parameters);
	}

	/**
	 * An absent key reads as -1, which never equals a day of year, so this returns true until
	 * markOrderChecked runs that day.
	 */
	public boolean needsOrderCheck() {
		return getInt("checkedOrderDay") != Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	public void refresh() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void markOrderChecked() {
		putInt("checkedOrderDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Each put logs the pair and then writes with apply, which updates memory at once and saves to
	 * disk in the background.
	 */
	public void putBool(String what, Boolean value) {
	    BillingDiagnostics.logMessage("Fun.putBool: " + what + " = " + value);
		prefs.edit().putBoolean(what, value).apply();
	}

	public void putFloat(String what, float value) {
	    BillingDiagnostics.logMessage("Fun.putInt: " + what + " = " + value);
		prefs.edit().putFloat(what, value).apply();
	}

	public void putInt(String what, int value) {
	    BillingDiagnostics.logMessage("Fun.putInt: " + what + " = " + value);
		prefs.edit().putInt(what, value).apply();
	}

	public void putLong(String what, Long value) {
	    BillingDiagnostics.logMessage("Fun.putLong: " + what + " = " + value);
		prefs.edit().putLong(what, value).apply();
	}
	
	public void putString(String what, String value) {
	    BillingDiagnostics.logMessage("Fun.putString: " + what + " = " + value);
		prefs.edit().putString(what, value).apply();
	}

	/**
	 * Stores the list as one comma-joined string, so an empty list stores an empty string.
	 */
	public void putStringList(String key, List<String> list) {
		prefs.edit().putString(key, TextUtils.join(",", list)).apply();
	}

	public void setCrashlyticsKey(String key, String value) {
		crashlytics.setCustomKey(key, value);
	}

	public void setCrashlyticsKeys() {
		BillingDiagnostics.logMessage("Fun.setCrashlyticsKeys()");
		recordFirstTime();
		crashlytics.setCustomKey("Order id", getString("orderId"));
		crashlytics.setCustomKey("Order time", getString("orderTime"));
		crashlytics.setCustomKey("Locale", Locale.getDefault().getDisplayCountry(Locale.US) + ", " + Locale.getDefault()
				.getDisplayLanguage(Locale.US));
	}

	/**
	 * A -1 from getLong means the key was never written, so the current time is saved once and
	 * reused on later runs.
	 */
	private void recordFirstTime() {
		Long firstTime = getLong("firstTime");
		if (firstTime == -1) {
			// This is the first time we run
			firstTime = Calendar.getInstance().getTimeInMillis();
			putLong("firstTime", firstTime);
		}
		crashlytics.setCustomKey( "First time", dateFormat.format(new Date(firstTime)) );
	}

}
