package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billingapi.AcknowledgeParams;
import billingapi.AcknowledgeResponseListener;
import billingapi.PurchaseResponseListener;
import billingapi.PurchaseUpdateListener;
import billingapi.ServiceListener;
import billingapi.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Billing client (a billing service, not rebuilt). It answers unpaid: it owns no
 * purchases, has no product details (BILLING_UNAVAILABLE) and ends every purchase flow unpaid. Only a test's
 * own call of {@link #purchase} gives it a purchase. Answers come on the main looper, as Play's do.
 */
public class BillingClient {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;

	private static final Map<String, List<Purchase>> owned = new HashMap<>();
	private static BillingClient connected;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchaseUpdateListener listener;
	private int state = 0;  // DISCONNECTED

	private BillingClient(PurchaseUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * for tests only: the store reports a purchase of the given type ("inapp" or "subs") to the connected client
	 */
	public static void purchase(String type, Purchase purchase) {
		owned.computeIfAbsent(type, k -> new ArrayList<>()).add(purchase);
		if (connected != null) {
			List<Purchase> purchases = new ArrayList<>();
			purchases.add(purchase);
			BillingClient client = connected;
			client.handler.post(() -> client.listener.onPurchasesUpdated(new BillingResult(OK, ""), purchases));
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(ServiceListener serviceListener) {
		state = 2;  // CONNECTED
		connected = this;
		handler.post(() -> serviceListener.onBillingSetupFinished(new BillingResult(OK, "")));
	}

	/** ends the connection */
	public void b() {
		state = 3;  // CLOSED
		if (connected == this) {
			connected = null;
		}
	}

	/** the connection state */
	public int c() {
		return state;
	}

	/** whether it is connected */
	public boolean d() {
		return state == 2;
	}

	public void queryPurchasesAsync(String type, PurchaseResponseListener responseListener) {
		List<Purchase> purchases = new ArrayList<>(owned.getOrDefault(type, new ArrayList<>()));
		handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(OK, ""), purchases));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		handler.post(() -> responseListener.onSkuDetailsResponse(
				new BillingResult(BILLING_UNAVAILABLE, "no product details here"), null));
	}

	public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeResponseListener responseListener) {
		int code = ITEM_NOT_OWNED;
		for (List<Purchase> purchases : owned.values()) {
			for (Purchase purchase : purchases) {
				if (purchase.e().equals(params.getPurchaseToken())) {
					purchase.acknowledged = true;
					code = OK;
				}
			}
		}
		BillingResult result = new BillingResult(code, "");
		handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult result = new BillingResult(BILLING_UNAVAILABLE, "purchases are not served here");
		handler.post(() -> listener.onPurchasesUpdated(result, null));
		return result;
	}

	public static class Builder {
		private PurchaseUpdateListener listener;

		public Builder setListener(PurchaseUpdateListener listener) {
			this.listener = listener;
			return this;
		}

		/** enables pending purchases */
		public Builder b() {
			return this;
		}

		/** builds the client */
		public BillingClient a() {
			return new BillingClient(listener);
		}
	}
}
