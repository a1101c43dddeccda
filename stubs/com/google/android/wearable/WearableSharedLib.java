package com.google.android.wearable;

/**
 * Stand-in for the watch's Wear OS system library (part of the device; the manifest's uses-library asks for it),
 * which androidx wear-input reads the hardware buttons from: present, at its first version.
 */
public class WearableSharedLib {

	public static int version() {
		return 1;
	}
}
