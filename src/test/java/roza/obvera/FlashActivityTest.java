package roza.obvera;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts a flash screen over a locked keyguard with brightness 0.8. setup() drives it through
	 * create, start and resume.
	 */
	private ActivityController<FlashActivity> start(boolean hidden) {
		// it shows on the locked screen
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		Intent intent = new Intent(app, FlashActivity.class).putExtra("hidden", hidden).putExtra("brightness", 0.8f);
		return Robolectric.buildActivity(FlashActivity.class, intent).setup();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so it is run until idle before the test
		// looks at the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean announced(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void stopBroadcastClosesItAndItAnnouncesPreparedAndClosed() {
		ActivityController<FlashActivity> flash = start(false);
		assertEquals(0.8f, flash.get().getWindow().getAttributes().screenBrightness, 0.001);
		assertTrue(announced("INTENT_ACTION_FLASH_ACTIVITY_PREPARED"));
		broadcast(new Intent(FlashActivity.stopAction));
		assertTrue(flash.get().isFinishing());
		// finish() alone does not move a Robolectric activity on, so pause and stop are driven by
		// hand before the closed announcement is checked.
		flash.pause().stop();
		assertTrue(announced("INTENT_ACTION_FLASH_ACTIVITY_CLOSED"));
	}

	@Test
	public void onlyIfHiddenKeepsAVisibleOne() {
		FlashActivity visible = start(false).get();
		// With onlyIfHidden set, a screen started visible stays open, while one started hidden
		// closes.
		broadcast(new Intent(FlashActivity.stopAction).putExtra("onlyIfHidden", true));
		assertFalse(visible.isFinishing());
		FlashActivity hidden = start(true).get();
		broadcast(new Intent(FlashActivity.stopAction).putExtra("onlyIfHidden", true));
		assertTrue(hidden.isFinishing());
	}

	@Test
	public void brightnessBroadcastSetsTheWindowBrightness() {
		FlashActivity flash = start(false).get();
		broadcast(new Intent(FlashActivity.brightnessAction).putExtra("brightness", 0.25f));
		assertEquals(0.25f, flash.getWindow().getAttributes().screenBrightness, 0.001);
	}
}
