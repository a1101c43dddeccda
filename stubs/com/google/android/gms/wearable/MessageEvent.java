package com.google.android.gms.wearable;

/** Stand-in for Play Services' MessageEvent, as the watch code names it. */
public class MessageEvent {
	private final String path;
	private final byte[] data;

	MessageEvent(String path, byte[] data) {
		this.path = path;
		this.data = data;
	}

	/** the path */
	public String A() {
		return path;
	}

	/** the data */
	public byte[] z() {
		return data;
	}
}
