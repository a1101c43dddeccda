package k2;

import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.MessageOptions;

/** Stand-in for Play Services' MessageClient, as the phone code names it: the phone's end of the data layer. */
public class m_2 {

	/** the message listener */
	public interface a_2 {
		void c(n_2 messageEvent);
	}

	/** adds a listener */
	public void r(a_2 listener) {
		DataLayer.addReceiver(DataLayer.PHONE, listener, (source, path, data) -> listener.c(new n_2(path, data, source)));
	}

	/** removes a listener */
	public void s(a_2 listener) {
		DataLayer.removeReceiver(DataLayer.PHONE, listener);
	}

	/** sends a message */
	public void t(String nodeId, String path, byte[] data, MessageOptions options) {
		DataLayer.send(DataLayer.PHONE, nodeId, path, data);
	}
}
