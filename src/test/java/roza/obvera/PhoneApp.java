package roza.obvera;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the phone app as the launcher does, under Robolectric, and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class PhoneApp {

	@Test
	public void start() {
		// The launcher's MAIN/LAUNCHER intent, so the activity gets the same intent as a start
		// from the home screen.
		Intent launcher = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), PrefActivity.class));
		PrefActivity screen = Robolectric.buildActivity(PrefActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + screen.getTitle());
		PreferenceScreen preferences = screen.getPreferenceScreen();
		for (int i = 0; i < preferences.getPreferenceCount(); i++) {
			Preference preference = preferences.getPreference(i);
			// Only top-level preferences are printed, with ": summary" added only when there is
			// one.
			System.out.println("   " + preference.getTitle() + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
		}
	}
}
