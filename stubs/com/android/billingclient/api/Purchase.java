package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in for Play Billing: a purchased product. */
public class Purchase {

	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final String purchaseToken;
	boolean acknowledged;

	public Purchase(String orderId, String sku, long purchaseTime, String purchaseToken) {
		this.orderId = orderId;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.purchaseToken = purchaseToken;
	}

	/** the order id */
	public String a() {
		return orderId;
	}

	/** the purchase state: 1, purchased */
	public int c() {
		return 1;
	}

	/** the purchase time */
	public long d() {
		return purchaseTime;
	}

	/** the purchase token */
	public String e() {
		return purchaseToken;
	}

	/** the products */
	public List<String> g() {
		return Collections.singletonList(sku);
	}

	/** whether it is acknowledged */
	public boolean h() {
		return acknowledged;
	}
}
