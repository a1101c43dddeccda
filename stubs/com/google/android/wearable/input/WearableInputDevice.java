package com.google.android.wearable.input;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the input devices of the watch's Wear OS system library: the watch tells of no hardware buttons,
 * so the settings screen shows its own fallback icon.
 */
public class WearableInputDevice {

	public static Bundle getButtonInfo(Context context, int keyCode) {
		return null;
	}
}
