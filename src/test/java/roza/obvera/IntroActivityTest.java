package roza.obvera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before every test, so state that Statics holds from an earlier test in the same JVM
		// does not carry over.
		Statics.reset();
	}

	/**
	 * Depth-first search for the first button whose text equals the given text exactly, case
	 * included. Returns null if there is none.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Button button(Activity activity, String text) {
		return button(activity.getWindow().getDecorView(), text);
	}

	@Test
	public void firstStartRunsTheIntroThenNotAgain() {
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		// On a first start, the settings screen starts the intro for a result. That result is fed
		// back further down.
		ShadowActivity.IntentForResult forResult = shadowOf(pref).getNextStartedActivityForResult();
		assertEquals(4202, forResult.requestCode);

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, forResult.intent).setup().get();
		// welcome, seven pictures, camera access, background
		assertEquals(10, intro.getSlides().size());
		assertEquals(View.GONE, button(intro, "SKIP").getVisibility());
		// Seven clicks lead from the welcome slide to the last picture slide, and no permission is
		// asked on the way.
		for (int i = 1; i < 8; i++) {
			button(intro, "NEXT").performClick();
			assertNull(shadowOf(intro).getLastRequestedPermission());
		}
		// The eighth click reaches the camera-access slide, which asks for CAMERA.
		button(intro, "NEXT").performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
		// The ninth click reaches the background slide, the last one, where DONE shows.
		button(intro, "NEXT").performClick();
		assertEquals(View.VISIBLE, button(intro, "DONE").getVisibility());
		button(intro, "DONE").performClick();
		assertTrue(intro.isFinishing());
		assertTrue(IntroActivity.wasIntroduced(app));

		// Hands the intro's result back. A fresh settings screen must then not start the intro
		// again.
		shadowOf(pref).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
		PrefActivity next = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Intent started = shadowOf(next).getNextStartedActivity();
		// Passes when nothing was started, or when something other than the intro was started.
		assertFalse(started != null && started.getComponent() != null
				&& IntroActivity.class.getName().equals(started.getComponent().getClassName()));
	}

	@Test
	public void introducedUserCanSkip() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("was_introduced", true).commit();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// Once introduced, three of the ten slides are left out, and SKIP can be used.
		assertEquals(7, intro.getSlides().size());
		button(intro, "SKIP").performClick();
		assertTrue(intro.isFinishing());
	}
}
