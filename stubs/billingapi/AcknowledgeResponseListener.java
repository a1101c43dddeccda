package billingapi;

import com.android.billingclient.api.BillingResult;

/** Stand-in for Play Billing: the answer to an acknowledgement. */
public interface AcknowledgeResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
