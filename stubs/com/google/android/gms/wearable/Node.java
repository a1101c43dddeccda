package com.google.android.gms.wearable;

/** Stand-in for Play Services' Node, as the watch code names it. */
public class Node {
	private final String id;

	protected Node(String id) {
		this.id = id;
	}

	/** the node id */
	public String f() {
		return id;
	}

	/** the display name */
	public String y() {
		return DataLayer.displayName(id);
	}

	/** whether it is nearby */
	public boolean v() {
		return true;
	}

	@Override
	public String toString() {
		return y();
	}
}
