package roza.obvera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone's camera service as Wear OS does, under Robolectric: the data layer creates
 * WearListenerService, the watch's start message arrives, the camera streams two frames of different colours, the
 * watch asking for the second; prints what the phone sends to the watch, with the centre colour of each preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class,
		PhoneDevice.RenderScriptDriver.class, PhoneDevice.Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraServiceApp {

	@Test
	public void start() {
		PhoneDevice phone = new PhoneDevice();
		// The service is created first, so it is listening before the watch's messages.
		Robolectric.buildService(WearListenerService.class).create();
		// The start message, sent before any frame.
		phone.watchSends("/obvera/ini", (byte) 1, (byte) 1);
		phone.frame(0xFFC03020);
		// The watch asks for the second frame.
		phone.watchSends("/obvera/msg", (byte) 3);
		phone.frame(0xFF2060C0);
		for (Object[] message : phone.received) {
			// Each entry is a path and its bytes.
			byte[] data = (byte[]) message[1];
			if (message[0].equals("/obvera/img")) {
				System.out.println("== " + message[0] + ": JPEG image, " + data.length + " bytes, centre colour "
						+ Integer.toHexString(PhoneDevice.centre(data)));
			} else {
				// The first byte is the code; the rest is read as text in the platform's default
				// charset.
				System.out.println("== " + message[0] + ": code " + data[0] + " " + new String(data, 1, data.length - 1));
			}
		}
		phone.close();
	}
}
