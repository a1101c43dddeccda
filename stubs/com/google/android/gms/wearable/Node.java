package com.google.android.gms.wearable;

/** Stand-in for Play Services' Node. */
public class Node {
	private final String id;

	Node(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return DataLayer.displayName(id);
	}

	/**
	 * Always true here, unlike Play Services, where a node that is not directly connected gives
	 * false.
	 */
	public boolean isNearby() {
		return true;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
