package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung Accessory SDK (a device link, not served): the accessory framework runs in this
 * process, so there is nothing to check.
 */
public class SA {

	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
