package roza.obvera;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the watch app as its launcher does, under Robolectric, with the phone app on the phone: the pair runs
 * through the data layer. Prints what the watch receives and shows; then taps the main screen and the menu's photo,
 * and prints the phone's answer and the photo that it saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class,
		PhoneDevice.RenderScriptDriver.class, PhoneDevice.Speaker.class})
public class WatchApp {

	@Test
	public void start() {
		PhoneDevice phone = new PhoneDevice();
		// The phone's listener is created before the watch starts, so the watch finds the phone
		// app.
		Robolectric.buildService(WearListenerService.class).create();
		MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
		phone.runStarted();
		phone.frame(0xFF808080);
		// Each entry holds the path and then the payload. Every non-image payload is taken to
		// start with its code byte.
		for (Object[] message : phone.received) {
			byte[] data = (byte[]) message[1];
			System.out.println("== received " + message[0] + ": " + (message[0].equals("/obvera/img")
					? "JPEG image, " + data.length + " bytes" : "code " + data[0] + " " + new String(data, 1, data.length - 1)));
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(phone.app);
		for (String key : new String[]{"phone_node", "photo_size", "video_type", "motion_sens", "noise_sens", "premium"}) {
			// Read through getAll so that a key never written prints as null.
			System.out.println("== setting " + key + ": " + settings.getAll().get(key));
		}
		System.out.println("== progress bar shown: " + (watch.findViewById(R.id.startProgressBar).getVisibility() == View.VISIBLE));
		Fragment screen = watch.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		System.out.println("== screen: " + screen.getClass().getSimpleName() + ": " + ((TextView) screen.getView().findViewById(R.id.status)).getText());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) watch.findViewById(R.id.image)).getDrawable();
		System.out.println("== image: " + (image == null ? "none" : image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight()));

		screen.getView().findViewById(R.id.status).performClick();
		// Lets the tap's messages pass between watch and phone before the screen is looked up
		// again.
		phone.runStarted();
		// The tap replaced the fragment, so the one found before is stale.
		screen = watch.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		System.out.println("== tapped the main screen: " + screen.getClass().getSimpleName());
		// Only the answers to the photo tap are printed.
		int before = phone.received.size();
		screen.getView().findViewById(R.id.photo).performClick();
		phone.runStarted();
		phone.sleep(3300);  // the camera reports no focus: the still is taken when the wait ends
		// Delivers the still and the phone's answers that follow the focus wait.
		phone.runStarted();
		System.out.println("== tapped the menu's photo; the phone answered:");
		for (Object[] message : phone.received.subList(before, phone.received.size())) {
			byte[] data = (byte[]) message[1];
			System.out.println("==   " + message[0] + ": " + (message[0].equals("/obvera/img") ? "JPEG image, " + data.length + " bytes" : "code " + data[0]));
		}
		for (File photo : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()) {
			System.out.println("== photo saved: " + photo + ", " + photo.length() + " bytes");
		}
		phone.close();
	}
}
