package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing: a product details query (the stand-in has no product details to look up). */
public class SkuDetailsParams {

	/** a new builder */
	public static Builder c() {
		return new Builder();
	}

	public static class Builder {

		public Builder setType(String type) {
			return this;
		}

		public Builder setSkusList(List<String> skus) {
			return this;
		}

		/** builds the query */
		public SkuDetailsParams a() {
			return new SkuDetailsParams();
		}
	}
}
