package k2;

import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.MessageOptions;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Play Services' MessageClient, as the phone code names it: the phone's end of the data layer. */
public class m_2 {

	/** the message listener */
	public interface a_2 {
		void c(n_2 messageEvent);
	}

	private static final Map<a_2, DataLayer.Receiver> receivers = new HashMap<>();

	/** adds a listener */
	public void r(a_2 listener) {
		DataLayer.Receiver receiver = (source, path, data) -> listener.c(new n_2(path, data, source));
		synchronized (receivers) {
			receivers.put(listener, receiver);
		}
		DataLayer.addReceiver(DataLayer.PHONE, receiver);
	}

	/** removes a listener */
	public void s(a_2 listener) {
		DataLayer.Receiver receiver;
		synchronized (receivers) {
			receiver = receivers.remove(listener);
		}
		if (receiver != null) {
			DataLayer.removeReceiver(DataLayer.PHONE, receiver);
		}
	}

	/** sends a message */
	public void t(String nodeId, String path, byte[] data, MessageOptions options) {
		DataLayer.send(DataLayer.PHONE, nodeId, path, data);
	}
}
