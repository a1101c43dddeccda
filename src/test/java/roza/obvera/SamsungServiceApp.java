package roza.obvera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Starts ProviderService as the Samsung accessory framework does, under Robolectric: a watch peer connects and
 * sends "1"; prints what the phone sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class,
		PhoneDevice.RenderScriptDriver.class, PhoneDevice.Speaker.class})
public class SamsungServiceApp {

	@Test
	public void start() {
		PhoneDevice phone = new PhoneDevice();
		ServiceController<ProviderService> service = Robolectric.buildService(ProviderService.class).create();
		ProviderServiceTest.SamsungWatch watch = new ProviderServiceTest.SamsungWatch();
		watch.peer.requestServiceConnection();
		phone.runStarted();
		watch.send("1");
		phone.waitFor(() -> watch.settings() != null);
		phone.frame(0xFF808080);
		watch.send("7");
		phone.waitFor(() -> watch.received.size() > 1);
		for (String text : watch.texts()) {
			System.out.println("== " + (text.startsWith("data:") ? text.substring(0, 30) + "... (" + text.length() + " characters)" : text));
		}
		service.destroy();
		phone.close();
	}
}
