package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;

/**
 * Stand-in for Play Services' WearableListenerService, on the phone's node: while it exists, it receives the
 * watch's messages that its manifest filter matches and the watch app's capability changes.
 */
public class WearableListenerService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		DataLayer.addReceiver(DataLayer.PHONE, this, (source, path, data) -> {
			if (matches(source, path)) {
				onMessageReceived(new MessageEvent(path, data, source));
			}
		});
		DataLayer.addCapabilityReceiver(DataLayer.PHONE, this, nodes -> onCapabilityChanged(new CapabilityInfo(nodes)));
	}

	/** whether the service's manifest filter matches the message's wear:// URI */
	private boolean matches(String source, String path) {
		Intent message = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://" + source + path))
				.setPackage(getPackageName());
		for (ResolveInfo service : getPackageManager().queryIntentServices(message, 0)) {
			if (service.serviceInfo.name.equals(getClass().getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		DataLayer.removeCapabilityReceiver(DataLayer.PHONE, this);
		DataLayer.removeReceiver(DataLayer.PHONE, this);
		super.onDestroy();
	}

	/**
	 * Returns null, unlike Play Services, whose service hands the system a binder when bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
	}
}
