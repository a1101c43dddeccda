package com.android.billingclient.api;

/** Stand-in for Play Billing: a product's details. */
public class SkuDetails {

	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	/** the price */
	public String b() {
		return price;
	}

	/** the product id */
	public String c() {
		return sku;
	}
}
