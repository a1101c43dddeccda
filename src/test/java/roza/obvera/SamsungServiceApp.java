package roza.obvera;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts ProviderService as the Samsung accessory framework does, under Robolectric: a watch peer connects and
 * sends "1", then asks for the preview of each of two frames of different colours; prints what the phone sends back,
 * with the centre colour of each preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class,
		PhoneDevice.RenderScriptDriver.class, PhoneDevice.Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamsungServiceApp {

	// A run that prints what it sees and checks nothing.
	@Test
	public void start() {
		PhoneDevice phone = new PhoneDevice();
		ServiceController<ProviderService> service = Robolectric.buildService(ProviderService.class).create();
		ProviderServiceTest.SamsungWatch watch = new ProviderServiceTest.SamsungWatch();
		watch.peer.requestServiceConnection();
		phone.runStarted();
		watch.send("1");
		phone.waitFor(() -> watch.settings() != null);
		for (int colour : new int[]{0xFFC03020, 0xFF2060C0}) {
			phone.frame(colour);
			// Counted before the request, so the wait ends only on the answer to this "7".
			int received = watch.received.size();
			watch.send("7");
			phone.waitFor(() -> watch.received.size() > received);
		}
		for (String text : watch.texts()) {
			// "data:i;base64," is 14 characters, which substring(14) skips. Previews are cut to 30
			// characters.
			System.out.println("== " + (text.startsWith("data:") ? text.substring(0, 30) + "... (" + text.length()
					+ " characters), centre colour " + Integer.toHexString(PhoneDevice.centre(Base64.decode(text.substring(14), Base64.DEFAULT))) : text));
		}
		// The service is destroyed before the phone is closed.
		service.destroy();
		phone.close();
	}
}
