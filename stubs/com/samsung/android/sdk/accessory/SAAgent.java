package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Samsung Accessory SDK's service agent: while it runs, a peer (the watch, {@link SAPeerAgent})
 * can ask it for a connection. Accepting a peer makes the socket from the class given here and answers
 * onServiceConnectionResponse. Callbacks come on the main looper.
 */
public abstract class SAAgent extends Service {
	static SAAgent running;
	static final Handler main = new Handler(Looper.getMainLooper());

	private final Class<? extends SASocket> socketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
		connect(peer);
	}

	protected void requestServiceConnection(SAPeerAgent peer) {
		connect(peer);
	}

	private void connect(SAPeerAgent peer) {
		try {
			SASocket socket = socketClass.getDeclaredConstructor().newInstance();
			socket.connect(peer);
			main.post(() -> onServiceConnectionResponse(peer, socket, 0));
		} catch (ReflectiveOperationException e) {
			main.post(() -> onError(peer, e.toString(), 2048));  // ERROR_FATAL
		}
	}

	protected void onServiceConnectionRequested(SAPeerAgent peer) {
	}

	protected abstract void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result);

	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
	}

	protected void onAuthenticationResponse(SAPeerAgent peer, SAAuthenticationToken authToken, int error) {
	}

	protected void onError(SAPeerAgent peer, String errorMessage, int errorCode) {
	}
}
