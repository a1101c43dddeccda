package billingapi;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing: the connection listener. */
public interface ServiceListener {
	void onBillingSetupFinished(BillingResult billingResult);
	void onBillingServiceDisconnected();
}
