package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the Samsung Accessory SDK's socket: what the phone sends reaches the connected peer; what the peer
 * sends arrives in onReceive.
 */
public abstract class SASocket {
	private SAPeerAgent peer;

	protected SASocket(String name) {
	}

	void connect(SAPeerAgent peer) {
		this.peer = peer;
		peer.socket = this;
	}

	public SAPeerAgent getConnectedPeerAgent() {
		return peer;
	}

	/** sends the data to the peer (the real SDK compresses it on the way) */
	public void sendCompressed(int channelId, byte[] data) throws IOException {
		SAPeerAgent target = peer;
		if (target == null) {
			throw new IOException("connection closed");
		}
		SAAgent.main.post(() -> target.receiver.onReceive(channelId, data));
	}

	public void close() {
		if (peer != null) {
			peer.socket = null;
			peer = null;
		}
	}

	public abstract void onReceive(int channelId, byte[] data);

	public abstract void onError(int channelId, String errorMessage, int errorCode);

	protected abstract void onServiceConnectionLost(int reason);
}
