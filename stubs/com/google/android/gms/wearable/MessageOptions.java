package com.google.android.gms.wearable;

/** Stand-in for Play Services' message options: the delivery priority. */
public class MessageOptions {
	private final int priority;

	public MessageOptions(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
