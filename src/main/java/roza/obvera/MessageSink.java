package roza.obvera;

/**
 * Where the camera's messages to the watch go.
 */
public interface MessageSink {
	void dispose();

	/**
	 * A message's bytes, as given.
	 */
	void sendMessage(byte[] data);

	void sendAudio(byte[] data);

	void sendByte(byte b);

	void sendText(String text);

	void sendImage(byte[] imgBuff);
}
