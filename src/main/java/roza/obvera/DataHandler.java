package roza.obvera;

/**
 * The phone's camera as the Samsung watch drives it: the watch's messages go in here.
 */
public interface DataHandler {
	/**
	 * The bytes of one message from the watch.
	 */
	void processData(byte[] data);

	void dispose();
}
