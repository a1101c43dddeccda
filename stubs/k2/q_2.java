package k2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.wearable.DataLayer;

/**
 * Stand-in for Play Services' WearableListenerService, as the phone code names it: while it exists, it
 * receives the watch's messages and the watch app's capability changes.
 */
public class q_2 extends Service {
	private final DataLayer.Receiver receiver = (source, path, data) -> c(new n_2(path, data, source));
	private final DataLayer.CapabilityReceiver capabilityReceiver = nodes -> g(new c_2(nodes));

	@Override
	public void onCreate() {
		super.onCreate();
		DataLayer.addReceiver(DataLayer.PHONE, receiver);
		DataLayer.addCapabilityReceiver(DataLayer.PHONE, capabilityReceiver);
	}

	@Override
	public void onDestroy() {
		DataLayer.removeCapabilityReceiver(DataLayer.PHONE, capabilityReceiver);
		DataLayer.removeReceiver(DataLayer.PHONE, receiver);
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
