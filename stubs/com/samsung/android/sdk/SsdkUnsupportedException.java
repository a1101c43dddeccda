package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung SDK's exception for a device or library that the SDK does not support.
 */
public class SsdkUnsupportedException extends Exception {
	private final int type;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
