package billingapi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Stand-in for Play Billing: the end of a purchase flow. */
public interface PurchaseUpdateListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
