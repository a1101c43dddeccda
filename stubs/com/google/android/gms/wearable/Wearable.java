package com.google.android.gms.wearable;

import android.content.Context;

/** Stand-in for Play Services' Wearable, as the watch code names it. */
public class Wearable {

	/** the message client */
	public static MessageClient b(Context context) {
		return new MessageClient();
	}

	/** the capability client */
	public static CapabilityClient a(Context context) {
		return new CapabilityClient();
	}
}
