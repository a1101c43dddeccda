package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Play Services' CapabilityClient, as the watch code names it. */
public class CapabilityClient {

	public interface OnCapabilityChangedListener {
		void onCapabilityChanged(CapabilityInfo capabilityInfo);
	}

	public static final int FILTER_ALL = 0;

	private static final Map<OnCapabilityChangedListener, DataLayer.CapabilityReceiver> receivers = new HashMap<>();

	public Task<CapabilityInfo> getCapability(String capability, int filter) {
		return new Task<>(new CapabilityInfo(DataLayer.reachable(DataLayer.WATCH)), null);
	}

	/** adds a listener of the capability */
	public void r(OnCapabilityChangedListener listener, String capability) {
		DataLayer.CapabilityReceiver receiver = nodes -> listener.onCapabilityChanged(new CapabilityInfo(nodes));
		synchronized (receivers) {
			receivers.put(listener, receiver);
		}
		DataLayer.addCapabilityReceiver(DataLayer.WATCH, receiver);
	}

	/** removes a listener of the capability */
	public void t(OnCapabilityChangedListener listener, String capability) {
		DataLayer.CapabilityReceiver receiver;
		synchronized (receivers) {
			receiver = receivers.remove(listener);
		}
		if (receiver != null) {
			DataLayer.removeCapabilityReceiver(DataLayer.WATCH, receiver);
		}
	}
}
