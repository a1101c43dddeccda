package com.google.android.gms.wearable;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Play Services' CapabilityInfo. */
public class CapabilityInfo {
	private final Set<Node> nodes = new HashSet<>();

	CapabilityInfo(Set<String> nodeIds) {
		for (String id : nodeIds) {
			nodes.add(new Node(id));
		}
	}

	public Set<Node> getNodes() {
		return nodes;
	}

	@Override
	public String toString() {
		return "CapabilityInfo" + nodes;
	}
}
