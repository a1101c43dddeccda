package com.google.android.gms.wearable;

import tasks.Task;

/** Stand-in for Play Services' CapabilityClient, as the watch code names it. */
public class CapabilityClient {

	public interface OnCapabilityChangedListener {
		void onCapabilityChanged(CapabilityInfo capabilityInfo);
	}

	public static final int FILTER_ALL = 0;

	public Task<CapabilityInfo> getCapability(String capability, int filter) {
		return new Task<>(new CapabilityInfo(DataLayer.reachable(DataLayer.WATCH)), null);
	}

	/** adds a listener of the capability */
	public void r(OnCapabilityChangedListener listener, String capability) {
		DataLayer.addCapabilityReceiver(DataLayer.WATCH, listener, nodes -> listener.onCapabilityChanged(new CapabilityInfo(nodes)));
	}

	/** removes a listener of the capability */
	public void t(OnCapabilityChangedListener listener, String capability) {
		DataLayer.removeCapabilityReceiver(DataLayer.WATCH, listener);
	}
}
