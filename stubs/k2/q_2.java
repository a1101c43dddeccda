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
	@Override
	public void onCreate() {
		super.onCreate();
		DataLayer.addReceiver(DataLayer.PHONE, this, (source, path, data) -> c(new n_2(path, data, source)));
		DataLayer.addCapabilityReceiver(DataLayer.PHONE, this, nodes -> g(new c_2(nodes)));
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
