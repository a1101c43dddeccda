package com.android.billingclient.api;

/** Stand-in for Play Billing: what a purchase flow buys. */
public class BillingFlowParams {

	final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	/** a new builder */
	public static Builder b() {
		return new Builder();
	}

	public static class Builder {
		private SkuDetails skuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		/** builds the parameters */
		public BillingFlowParams a() {
			return new BillingFlowParams(skuDetails);
		}
	}
}
