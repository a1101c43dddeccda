package com.samsung.android.sdk.accessoryfiletransfer;

/**
 * Stand-in for the Samsung Accessory SDK's file transfer (a device link, not served).
 */
public class SAFileTransfer {
}
