package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Wear OS data layer (Play Services), shared by the phone's clients and the watch's: the phone
 * and the watch are two nodes in this process. A node is connected while its app listens (the phone's
 * WearableListenerService or message listeners, the watch app's message listeners); each app advertises one
 * capability, so a capability query answers the other node while it is connected. Messages and capability
 * changes are delivered on the main looper.
 */
public final class DataLayer {
	public static final String PHONE = "phone-node";
	public static final String WATCH = "watch-node";

	public interface Receiver {
		void onMessage(String sourceNode, String path, byte[] data);
	}

	public interface CapabilityReceiver {
		/** the nodes of the other side that are connected now */
		void onCapabilityChanged(Set<String> nodes);
	}

	/** by node, the receivers of each listener */
	private static final Map<String, Map<Object, Receiver>> receivers = new HashMap<>();
	private static final Map<String, Map<Object, CapabilityReceiver>> capabilityReceivers = new HashMap<>();
	private static final Handler main = new Handler(Looper.getMainLooper());

	private DataLayer() {
	}

	private static String other(String node) {
		return PHONE.equals(node) ? WATCH : PHONE;
	}

	public static String displayName(String node) {
		return PHONE.equals(node) ? "Phone (C3D4)" : "Watch (A1B2)";
	}

	private static synchronized boolean isConnected(String node) {
		return !receivers.getOrDefault(node, new HashMap<>()).isEmpty();
	}

	/** the other side's nodes that are connected */
	public static synchronized Set<String> reachable(String local) {
		Set<String> nodes = new HashSet<>();
		if (isConnected(other(local))) {
			nodes.add(other(local));
		}
		return nodes;
	}

	/** the listener's messages to the node go to the receiver */
	public static synchronized void addReceiver(String node, Object listener, Receiver receiver) {
		boolean was = isConnected(node);
		receivers.computeIfAbsent(node, k -> new LinkedHashMap<>()).put(listener, receiver);
		if (!was) {
			capabilityChanged(other(node));
		}
	}

	public static synchronized void removeReceiver(String node, Object listener) {
		boolean was = isConnected(node);
		receivers.getOrDefault(node, new HashMap<>()).remove(listener);
		if (was && !isConnected(node)) {
			capabilityChanged(other(node));
		}
	}

	public static synchronized void addCapabilityReceiver(String node, Object listener, CapabilityReceiver receiver) {
		capabilityReceivers.computeIfAbsent(node, k -> new LinkedHashMap<>()).put(listener, receiver);
	}

	public static synchronized void removeCapabilityReceiver(String node, Object listener) {
		capabilityReceivers.getOrDefault(node, new HashMap<>()).remove(listener);
	}

	private static void capabilityChanged(String node) {
		Set<String> nodes = reachable(node);
		for (CapabilityReceiver receiver : new ArrayList<>(capabilityReceivers.getOrDefault(node, new HashMap<>()).values())) {
			main.post(() -> receiver.onCapabilityChanged(nodes));
		}
	}

	/**
	 * @return false when the target node is not connected
	 */
	public static synchronized boolean send(String from, String to, String path, byte[] data) {
		if (!isConnected(to)) {
			return false;
		}
		main.post(() -> {
			List<Receiver> targets;
			synchronized (DataLayer.class) {
				targets = new ArrayList<>(receivers.getOrDefault(to, new HashMap<>()).values());
			}
			for (Receiver receiver : targets) {
				receiver.onMessage(from, path, data);
			}
		});
		return true;
	}
}
