package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the Samsung Accessory SDK's service agent: while it runs, a peer (the watch, {@link SAPeerAgent})
 * can ask it for a connection when the app's accessory services file names it. Accepting a peer makes the socket
 * from the class given here and answers onServiceConnectionResponse. Callbacks come on the main looper.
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

	/** whether the accessory services file that the manifest's AccessoryServicesLocation points to names this agent */
	boolean isRegistered() {
		try {
			String location = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("AccessoryServicesLocation");
			String name = location.substring(location.lastIndexOf('/') + 1, location.lastIndexOf('.'));
			XmlResourceParser file = getResources().getXml(getResources().getIdentifier(name, "xml", getPackageName()));
			for (int event = file.getEventType(); event != XmlPullParser.END_DOCUMENT; event = file.next()) {
				if (event == XmlPullParser.START_TAG && "serviceProfile".equals(file.getName())
						&& getClass().getName().equals(file.getAttributeValue(null, "serviceImpl"))) {
					return true;
				}
			}
		} catch (Exception e) {
			// no file, or not one that can be read: the framework knows no agent of this app
		}
		return false;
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
