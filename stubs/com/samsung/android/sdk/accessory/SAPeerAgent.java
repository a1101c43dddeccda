package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the Samsung Accessory SDK's peer agent: the watch's end of the link. Its own methods
 * (requestServiceConnection, send, loseConnection) are what the watch does.
 */
public class SAPeerAgent {

	/** what reaches the watch */
	public interface Receiver {
		void onReceive(int channelId, byte[] data);

		default void onFile(String name, byte[] content) {
		}
	}

	/** the watch device */
	public static class Accessory {
		private final String productId;

		Accessory(String productId) {
			this.productId = productId;
		}

		public String getProductId() {
			return productId;
		}
	}

	private final String profileVersion;
	private final Accessory accessory;
	final Receiver receiver;
	SASocket socket;

	public SAPeerAgent(String profileVersion, String productId, Receiver receiver) {
		this.profileVersion = profileVersion;
		this.accessory = new Accessory(productId);
		this.receiver = receiver;
	}

	public String getProfileVersion() {
		return profileVersion;
	}

	public Accessory getAccessory() {
		return accessory;
	}

	/** a file transferred to the watch */
	public void receiveFile(String name, byte[] content) {
		SAAgent.main.post(() -> receiver.onFile(name, content));
	}

	/** the watch asks the running agent for a connection, if the app's accessory services file names it */
	public void requestServiceConnection() {
		SAAgent agent = SAAgent.running;
		if (agent != null && agent.isRegistered()) {
			SAAgent.main.post(() -> agent.onServiceConnectionRequested(this));
		}
	}

	/** the watch sends data over the connection */
	public void send(int channelId, byte[] data) {
		SASocket target = socket;
		if (target != null) {
			SAAgent.main.post(() -> target.onReceive(channelId, data));
		}
	}

	/** the link to the watch is lost */
	public void loseConnection(int reason) {
		SASocket target = socket;
		if (target != null) {
			SAAgent.main.post(() -> target.onServiceConnectionLost(reason));
		}
	}
}
