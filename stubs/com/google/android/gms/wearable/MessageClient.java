package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Services' MessageClient: its node's end of the data layer. */
public class MessageClient {

	public interface OnMessageReceivedListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	private static final int TARGET_NODE_NOT_CONNECTED = 4000;
	private final String node;

	MessageClient(String node) {
		this.node = node;
	}

	public void addListener(OnMessageReceivedListener listener) {
		DataLayer.addReceiver(node, listener, (source, path, data) -> listener.onMessageReceived(new MessageEvent(path, data, source)));
	}

	public void removeListener(OnMessageReceivedListener listener) {
		DataLayer.removeReceiver(node, listener);
	}

	/**
	 * Options are ignored; the result is always 0, not Play Services' request id.
	 */
	public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
		if (DataLayer.send(node, nodeId, path, data)) {
			return Tasks.forResult(0);
		}
		return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED")));
	}
}
