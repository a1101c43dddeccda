package roza.obvera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import roza.billing.BillingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

	/** a device that refuses to keep the folder's permission */
	@Implements(ContentResolver.class)
	public static class RefusingContentResolver extends ShadowContentResolver {
		@Implementation
		protected void takePersistableUriPermission(Uri uri, int modeFlags) {
			throw new SecurityException("refused");
		}
	}

	/**
	 * A tree URI for primary storage's DCIM/Baby, percent-encoded: %3A is ':' and %2F is '/'.
	 */
	private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FBaby";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Statics.reset();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void introduced() {
		// commit() writes synchronously, so the flag is stored before the next line.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("was_introduced", true).commit();
	}

	private void everythingGranted() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Compare the last test, where without these grants the screen asks for CAMERA and for the
		// battery setting.
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
	}

	private ActivityController<PrefActivity> start() {
		ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class).setup();
		idle();
		return controller;
	}

	private static void click(PrefActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		// Calls the listener directly, without the preference's view. A missing key or listener
		// throws NullPointerException.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
	}

	private static long logged(String text) {
		// Counts matching lines from the whole test, so the counts add up across steps.
		return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count();
	}

	@Test
	public void opensWithPreferencesForAFreeUser() {
		introduced();
		everythingGranted();
		PrefActivity activity = start().get();
		assertEquals("Baby Monitor", activity.getTitle().toString());
		assertNotNull(activity.findPreference("get_premium"));
		assertNotNull(activity.findPreference("trial"));
		assertNotNull(activity.findPreference("policy"));
		// With nothing picked, the summaries show the default locations.
		assertEquals("DCIM/Camera", activity.findPreference("storageLocation").getSummary());
		assertEquals("Baby Monitor", activity.findPreference("storageLocationAudio").getSummary());
	}

	@Test
	public void premiumUserSeesPremiumTitleAndNoOffers() {
		introduced();
		everythingGranted();
		// The purchase is made before the screen starts, so the screen opens as premium.
		BillingClient.purchase("inapp", new Purchase("GPA.7", "baby_monitor_premium", 1000L, "t"));
		PrefActivity activity = start().get();
		assertEquals("Baby Monitor Premium", activity.getTitle().toString());
		assertNull(activity.findPreference("get_premium"));
		assertNull(activity.findPreference("trial"));
		assertNull(activity.findPreference("free_vs_premium"));
	}

	@Test
	public void pickedFoldersAreStoredAndShown() {
		introduced();
		everythingGranted();
		PrefActivity activity = start().get();
		click(activity, "storageLocation");
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Intent picked = new Intent().setData(Uri.parse(TREE)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals(TREE, PreferenceManager.getDefaultSharedPreferences(app).getString("storageLocation", ""));
		String summary = activity.findPreference("storageLocation").getSummary().toString();
		assertTrue(summary, summary.startsWith("Device") && summary.endsWith("/DCIM/Baby"));

		click(activity, "storageLocationAudio");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3AMusic")));
		assertTrue(activity.findPreference("storageLocationAudio").getSummary().toString().startsWith("SD card"));
	}

	@Test
	@Config(shadows = RefusingContentResolver.class)
	public void refusedFolderShowsTheFailureWhenNoneIsSet() {
		introduced();
		everythingGranted();
		PrefActivity activity = start().get();
		click(activity, "storageLocation");
		// The folder is picked, but keeping its permission throws. A dialog shows the failure and
		// the stored location stays empty.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse(TREE)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.saf_permission_failed), shadowOf(dialog).getMessage().toString());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("storageLocation", ""));
	}

	@Test
	public void policyEmailAndBabyMonitorOpenTheirPages() {
		introduced();
		everythingGranted();
		PrefActivity activity = start().get();
		click(activity, "policy");
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals(app.getString(R.string.policy_uri), policy.getDataString());
		click(activity, "email");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		click(activity, "baby_monitor");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.available_on_more_devices), shadowOf(dialog).getMessage().toString());
		// The page opens only after the dialog's positive button is pressed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.baby_monitor_uri), shadowOf(activity).getNextStartedActivity().getDataString());
		click(activity, "show_info");
		assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "de")
	public void changingTheLanguageShowsTheRestartNotice() {
		introduced();
		everythingGranted();
		PrefActivity activity = start().get();
		Preference language = activity.findPreference("uiLang");
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "en"));
		idle();
		assertEquals(app.getString(R.string.needRestart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void paymentSheetShowsThePricesAndStartsThePurchase() {
		introduced();
		everythingGranted();
		PrefActivity activity = start().get();
		BillingManager billing = BillingManager.getInstance(activity);
		// The prices are set by hand, and the sheet must show them exactly as given.
		billing.premiumPrice = "4,99 €";
		billing.subPrice = "0,99 €";

		click(activity, "get_premium");
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertEquals("4,99 €", ((TextView) sheet.findViewById(R.id.premium_inapp_price)).getText().toString());
		assertEquals("0,99 €", ((TextView) sheet.findViewById(R.id.premium_sub_price)).getText().toString());
		sheet.findViewById(R.id.premium_inapp).performClick();
		idle();
		assertFalse(sheet.isShowing());
		assertEquals(BillingManager.ProductType.inapp, billing.productType);
		// The first purchase logs one inapp line and no cancel.
		assertEquals(1, logged("purchase_type=inapp"));
		assertEquals(0, logged("purchase_canceled"));

		click(activity, "get_premium");
		ShadowDialog.getLatestDialog().findViewById(R.id.premium_sub).performClick();
		idle();
		assertEquals(BillingManager.ProductType.sub, billing.productType);
		assertEquals(1, logged("purchase_type=subscription 2"));

		click(activity, "get_premium");
		// Dismissing the sheet without a choice logs the only cancel. The earlier choices logged
		// none.
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertEquals(1, logged("purchase_canceled"));
		// Starting a purchase alone does not make the user premium.
		assertFalse(BillingManager.isPremium(activity));
	}

	@Test
	public void missingPermissionsAndBatteryOptimisationAreOfferedOnceIntroduced() {
		// Before the intro has run, nothing is requested.
		PrefActivity first = start().get();
		assertNull(shadowOf(first).getLastRequestedPermission());
		introduced();
		PrefActivity activity = start().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
