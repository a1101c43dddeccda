package roza.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;

import roza.obvera.Statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

	/** the app's screens are the billing listeners: an activity that counts the premium callbacks */
	public static class HostActivity extends Activity implements BillingManager.BillingListener {
		int ready;

		@Override
		public void onPremiumStatusReady() {
			// Counts the premium callbacks, so tests can assert how many came.
			ready++;
		}

		@Override
		public Context getContext() {
			return this;
		}
	}

	private HostActivity host;

	@Before
	public void setUp() {
		// Reset, so the manager and the stored premium state start over in each test.
		Statics.reset();
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	private static void idle() {
		// Runs the work posted to the main looper, where the billing answers arrive.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long logged(String text) {
		// Some log entries have no message; the null check skips them.
		return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count();
	}

	@Test
	public void newUserIsNotPremiumAfterBothQueries() {
		BillingManager billing = BillingManager.getInstance(host);
		idle();
		// Each query runs exactly once after setup.
		assertEquals(1, logged("Billing.queryPurchasesAsync(INAPP)"));
		assertEquals(1, logged("Billing.queryPurchasesAsync(SUBS)"));
		assertEquals(1, logged("billingClient.querySkuDetailsAsync(SUBS)"));
		assertFalse(BillingManager.isPremium(host));
		assertEquals("", billing.premiumPrice);
		// A user with no purchase gets no premium callback.
		assertEquals(0, host.ready);
		billing.dispose();
	}

	@Test
	public void purchaseAskedForEndsUnpaid() {
		BillingManager billing = BillingManager.getInstance(host);
		idle();
		// The purchase flow reports false, and after the posted work the user is still not
		// premium.
		assertFalse(billing.launchPurchaseFlow(host));
		idle();
		assertFalse(BillingManager.isPremium(host));
		billing.dispose();
	}

	@Test
	public void reportedPurchaseMakesPremiumAndIsAcknowledgedOnce() {
		BillingManager billing = BillingManager.getInstance(host);
		idle();
		// An in-app purchase reported after setup makes the user premium, though not a subscriber.
		BillingClient.purchase("inapp", new Purchase("GPA.1", "baby_monitor_premium", 1000L, "token"));
		idle();
		assertTrue(BillingManager.isPremium(host));
		assertFalse(BillingManager.isPremiumSub(host));
		// Restoring the same purchase keeps premium and logs no second success.
		billing.restorePurchases(host);
		idle();
		assertTrue(BillingManager.isPremium(host));
		assertEquals(1, logged("purchase_success"));
		billing.dispose();
	}

	@Test
	public void subscriptionPurchaseMakesPremiumSub() {
		// Purchased before getInstance, so the first queries find it.
		BillingClient.purchase("subs", new Purchase("GPA.2", "sub_baby_monitor_premium", 1000L, "sub"));
		BillingManager billing = BillingManager.getInstance(host);
		idle();
		assertTrue(BillingManager.isPremiumSub(host));
		assertTrue(BillingManager.isPremium(host));
		billing.dispose();
	}

	@Test
	public void trialWindow() {
		long now = Calendar.getInstance().getTimeInMillis();
		long hour = 60 * 60 * 1000L;
		// With no time given, a trial not yet ended counts as active.
		assertTrue(BillingManager.isTrialActive(host, null));
		assertTrue(BillingManager.isTrialActive(host, String.valueOf(now - hour / 2)));
		// A start time in the future does not count.
		assertFalse("a time in the future", BillingManager.isTrialActive(host, String.valueOf(now + hour)));
		assertFalse("after the hour", BillingManager.isTrialActive(host, String.valueOf(now - 2 * hour)));
		// Depends on the calls above: once a trial has ended, that end is kept even with no time
		// given.
		assertFalse("the trial that ended is kept", BillingManager.isTrialActive(host, null));
	}

	@Test
	public void startedTrialEndsAfterAnHour() {
		BillingManager.startTrial(host);
		assertTrue(BillingManager.isTrialActive(host, null));
		// A start 61 minutes back: starting again does not restart the trial.
		BillingManager.writePref("trial_time", String.valueOf(Calendar.getInstance().getTimeInMillis() - 61 * 60 * 1000L), host);
		BillingManager.startTrial(host);
		assertFalse(BillingManager.isTrialActive(host, null));
	}

	@Test
	public void unreadableValueIsRemoved() {
		// Written with another secret, the value cannot be read: isPremium gives false and removes
		// it.
		new SecurePreferences(host, "file", "another secret", true).put("isPremium", "true");
		assertFalse(BillingManager.isPremium(host));
		assertNull(new SecurePreferences(host, "file", "another secret", true).getString("isPremium"));
	}
}
