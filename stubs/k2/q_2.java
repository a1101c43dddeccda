package k2;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;

import com.google.android.gms.wearable.DataLayer;

/**
 * Stand-in for Play Services' WearableListenerService, as the phone code names it: while it exists, it
 * receives the watch's messages that its manifest filter matches and the watch app's capability changes.
 */
public class q_2 extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		DataLayer.addReceiver(DataLayer.PHONE, this, (source, path, data) -> {
			if (matches(source, path)) {
				c(new n_2(path, data, source));
			}
		});
		DataLayer.addCapabilityReceiver(DataLayer.PHONE, this, nodes -> g(new c_2(nodes)));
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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** a message was received */
	public void c(n_2 messageEvent) {
	}

	/** a capability changed */
	public void g(c_2 capabilityInfo) {
	}
}
