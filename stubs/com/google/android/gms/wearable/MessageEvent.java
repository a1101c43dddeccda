package com.google.android.gms.wearable;

/** Stand-in for Play Services' MessageEvent. */
public class MessageEvent {
	private final String path;
	private final byte[] data;
	private final String sourceNodeId;

	MessageEvent(String path, byte[] data, String sourceNodeId) {
		this.path = path;
		this.data = data;
		this.sourceNodeId = sourceNodeId;
	}

	public String getPath() {
		return path;
	}

	public byte[] getData() {
		return data;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}
}
