package com.google.android.gms.wearable;

/** Stand-in for Play Services' message options: the delivery priority. */
public class MessageOptions {

	public MessageOptions(int priority) {
	}
}
