package com.samsung.android.sdk.accessory;

/** Stand-in for the Samsung Accessory SDK's authentication token. */
public class SAAuthenticationToken {
}
