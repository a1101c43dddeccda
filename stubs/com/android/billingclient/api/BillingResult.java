package com.android.billingclient.api;

/** Stand-in for Play Billing: a response code with its debug message. */
public class BillingResult {

	private final int responseCode;
	private final String debugMessage;

	public BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	/** the response code */
	public int b() {
		return responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}
}
