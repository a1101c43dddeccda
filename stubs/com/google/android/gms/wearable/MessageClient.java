package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import tasks.Task;

/** Stand-in for Play Services' MessageClient, as the watch code names it: the watch's end of the data layer. */
public class MessageClient {

	public interface OnMessageReceivedListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	private static final int TARGET_NODE_NOT_CONNECTED = 4000;
	/** adds a listener */
	public void r(OnMessageReceivedListener listener) {
		DataLayer.addReceiver(DataLayer.WATCH, listener, (source, path, data) -> listener.onMessageReceived(new MessageEvent(path, data)));
	}

	/** removes a listener */
	public void s(OnMessageReceivedListener listener) {
		DataLayer.removeReceiver(DataLayer.WATCH, listener);
	}

	public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
		if (DataLayer.send(DataLayer.WATCH, nodeId, path, data)) {
			return new Task<>(0, null);
		}
		return new Task<>(null, new ApiException(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED"));
	}
}
