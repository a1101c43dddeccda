package com.google.android.wearable.compat;

/**
 * Stand-in for a class of the watch's Wear OS system library: androidx wear-input looks for it to know that the
 * library is there.
 */
public class WearableActivityController {
}
