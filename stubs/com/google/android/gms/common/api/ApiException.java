package com.google.android.gms.common.api;

/**
 * Stand-in for Play Services' ApiException: a failed call with its status code.
 */
public class ApiException extends Exception {
	private final int statusCode;

	public ApiException(int statusCode, String message) {
		super(statusCode + ": " + message);
		this.statusCode = statusCode;
	}

	/** the status code */
	public int b() {
		return statusCode;
	}
}
