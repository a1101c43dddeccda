package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Services' CapabilityClient: the other node has the other app's capability while it is connected. */
public class CapabilityClient {

	public interface OnCapabilityChangedListener {
		void onCapabilityChanged(CapabilityInfo capabilityInfo);
	}

	public static final int FILTER_ALL = 0;
	private final String node;

	CapabilityClient(String node) {
		this.node = node;
	}

	/**
	 * Capability name and filter are ignored, unlike Play Services.
	 */
	public Task<CapabilityInfo> getCapability(String capability, int filter) {
		return Tasks.forResult(new CapabilityInfo(DataLayer.reachable(node)));
	}

	public void addListener(OnCapabilityChangedListener listener, String capability) {
		DataLayer.addCapabilityReceiver(node, listener, nodes -> listener.onCapabilityChanged(new CapabilityInfo(nodes)));
	}

	public void removeListener(OnCapabilityChangedListener listener, String capability) {
		DataLayer.removeCapabilityReceiver(node, listener);
	}
}
