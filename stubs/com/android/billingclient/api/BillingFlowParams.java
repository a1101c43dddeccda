package com.android.billingclient.api;

/** Stand-in for Play Billing: what a purchase flow buys (the stand-in sells nothing). */
public class BillingFlowParams {

	/** a new builder */
	public static Builder b() {
		return new Builder();
	}

	public static class Builder {

		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		/** builds the parameters */
		public BillingFlowParams a() {
			return new BillingFlowParams();
		}
	}
}
