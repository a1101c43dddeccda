package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Play Services' Wearable. The phone and the watch share this process: the watch app's screens
 * (activities) are on the watch's node, the phone app's services on the phone's.
 */
public class Wearable {

	private static String node(Context context) {
		return context instanceof Activity ? DataLayer.WATCH : DataLayer.PHONE;
	}

	public static MessageClient getMessageClient(Context context) {
		return new MessageClient(node(context));
	}

	public static CapabilityClient getCapabilityClient(Context context) {
		return new CapabilityClient(node(context));
	}
}
