package roza.obvera;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.wear.activity.ConfirmationActivity;

import com.google.android.gms.wearable.DataLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import fragments.MainFragment;
import fragments.PhotoFragment;
import fragments.VideoFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class,
		PhoneDevice.RenderScriptDriver.class, PhoneDevice.Speaker.class})
public class WatchAppTest {

	private PhoneDevice phone;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		phone = new PhoneDevice();
		prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
	}

	private ActivityController<MainWearActivity> launch() {
		ActivityController<MainWearActivity> watch = Robolectric.buildActivity(MainWearActivity.class).setup();
		phone.runStarted();
		return watch;
	}

	/** the phone's app, reached through the data layer */
	private ServiceController<WearListenerService> phoneApp() {
		return Robolectric.buildService(WearListenerService.class).create();
	}

	/** the phone sends to the watch */
	private void phoneSends(String path, byte... data) {
		DataLayer.send(DataLayer.PHONE, DataLayer.WATCH, path, data);
		phone.runStarted();
	}

	private static String shown(MainWearActivity watch) {
		return String.valueOf(watch.getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	private static String status(MainWearActivity watch) {
		MainFragment main = (MainFragment) watch.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return ((TextView) main.getView()).getText().toString();
	}

	@Test
	public void watchStartsThePhoneCameraAndShowsItsSettingsAndPreview() {
		phoneApp();
		ActivityController<MainWearActivity> controller = launch();
		MainWearActivity watch = controller.get();
		assertNotNull("the phone's camera service answered", phone.connection());
		assertEquals("Phone (C3D4)", prefs.getString("phone_node", ""));
		assertEquals("4:3 (12.0 M) 4000x3000,4:3 (1.9 M) 1600x1200", prefs.getString("photo_size_list", ""));
		assertEquals("4:3 (12.0 M) 4000x3000", prefs.getString("photo_size", ""));
		assertEquals("HD 1280x720", prefs.getString("video_type", ""));
		assertEquals("1", prefs.getString("motion_sens", ""));
		assertTrue(prefs.getBoolean("premium", false));
		assertEquals(View.GONE, watch.findViewById(R.id.startProgressBar).getVisibility());
		assertTrue(status(watch).startsWith("Detector 1 · flash -1 (0) · camera 1"));

		phone.frame(0xFF808080);
		ImageView image = watch.findViewById(R.id.image);
		assertNotNull(image.getDrawable());
		int images = phone.sent("/obvera/img").size();
		phone.frame(0xFF707070);
		assertTrue("the watch asks for the next image while resumed", phone.sent("/obvera/img").size() > images);

		controller.pause().stop().destroy();
		phone.runStarted();
		assertNull("leaving stops the phone's camera", phone.connection());
	}

	@Test
	public void laterStartsSendTheTrialKeyOfTheFirstRun() throws IOException {
		phoneApp();
		launch().pause().stop().destroy();
		phone.runStarted();
		File dump = new File(phone.app.getExternalFilesDir(null) + "/Android/data/roza.obvera", "dump");
		assertTrue("the first run keeps its time", dump.exists());
		try (FileOutputStream out = new FileOutputStream(dump)) {
			out.write(String.valueOf(Calendar.getInstance().getTimeInMillis() - 2 * 60 * 60 * 1000L).getBytes());
		}
		launch();
		phone.runStarted();
		assertFalse("the trial of two hours ago is over", prefs.getBoolean("premium", true));
	}

	@Test
	public void withoutThePhoneAppTheStorePageOpensOnThePhone() {
		MainWearActivity watch = launch().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog.findViewById(R.id.dialog_longtext);
		assertEquals(phone.app.getString(R.string.missing_phone_app), text.getText().toString());
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		ShadowActivity.IntentForResult confirmation = shadowOf(watch).getNextStartedActivityForResult();
		List<String> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
			started.add(intent.getDataString());
		}
		assertTrue(started.toString(), started.contains("market://details?id=roza.obvera"));
		assertEquals(ConfirmationActivity.class.getName(), confirmation.intent.getComponent().getClassName());
		assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
				confirmation.intent.getIntExtra("androidx.wear.activity.extra.ANIMATION_TYPE", -1));
		shadowOf(watch).receiveResult(confirmation.intent, Activity.RESULT_OK, null);
		assertTrue(watch.isFinishing());

		MainWearActivity again = launch().get();
		ShadowDialog.getLatestDialog().cancel();
		phone.idle();
		assertTrue("cancel closes the app", again.isFinishing());
	}

	@Test
	public void startThatCannotReachThePhoneShowsTheFailure() {
		ServiceController<WearListenerService> phoneApp = phoneApp();
		ActivityController<MainWearActivity> controller = Robolectric.buildActivity(MainWearActivity.class).create();
		phoneApp.destroy();
		phone.runStarted();
		ShadowActivity.IntentForResult failure = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(ConfirmationActivity.FAILURE_ANIMATION,
				failure.intent.getIntExtra("androidx.wear.activity.extra.ANIMATION_TYPE", -1));
		assertEquals(phone.app.getString(R.string.notConnect), failure.intent.getStringExtra("androidx.wear.activity.extra.MESSAGE"));
	}

	@Test
	public void phoneMessagesChangeTheScreen() {
		phoneApp();
		MainWearActivity watch = launch().get();
		phoneSends("/obvera/msg", (byte) 3, (byte) 2);
		assertTrue(shown(watch), watch.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VideoFragment);
		phoneSends("/obvera/msg", (byte) 1);
		assertTrue(watch.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
		phoneSends("/obvera/msg", (byte) 3, (byte) 0);
		assertTrue(watch.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PhotoFragment);
		phoneSends("/obvera/msg", (byte) 1);

		List<Byte> toPhone = new ArrayList<>();
		DataLayer.addReceiver(DataLayer.PHONE, toPhone, (source, path, data) -> toPhone.add(data[0]));
		phoneSends("/obvera/msg", (byte) 2);
		assertEquals("a taken picture is answered with done", 14, (byte) toPhone.get(toPhone.size() - 1));

		phoneSends("/obvera/msg", (byte) 11);
		assertTrue(status(watch).endsWith(phone.app.getString(R.string.detectors_detected)));

		phoneSends("/obvera/msg", ("\b" + "low memory").getBytes());
		assertEquals("low memory", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_longtext)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(watch.isFinishing());

		byte[] audio = new byte[1600];
		audio[0] = 0x34;
		audio[1] = 0x12;
		phoneSends("/obvera/aud", audio);
		assertEquals(1600, PhoneDevice.Speaker.played.size());
		assertEquals(0x34, PhoneDevice.Speaker.played.toByteArray()[0]);

		phoneSends("/obvera/msg", ("\u0007" + "camera in use").getBytes());
		assertEquals("camera in use", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_longtext)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		assertTrue("an error closes the app", watch.isFinishing());
	}

	@Test
	public void detectionWhilePausedNotifies() {
		phoneApp();
		ActivityController<MainWearActivity> controller = launch();
		controller.pause();
		phoneSends("/obvera/msg", (byte) 12, (byte) 100);
		NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		controller.resume();
	}

	@Test
	public void keysAndWristGestureGoToTheScreen() {
		phoneApp();
		MainWearActivity watch = launch().get();
		SensorManager sensors = phone.app.getSystemService(SensorManager.class);
		assertTrue(shadowOf(sensors).hasListener(watch.wristGestureListener));
		watch.onKeyUp(KeyEvent.KEYCODE_STEM_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STEM_1));
		assertTrue("a key that the screen does not take closes the app", watch.isFinishing());
	}

	@Test
	public void settingsShowWhatThePhoneSentAndTellWhatChanged() {
		phoneApp();
		launch();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference photo = (ListPreference) fragment.findPreference("photo_size");
		assertArrayEquals(new CharSequence[]{"4:3 (12.0 M) 4000x3000", "4:3 (1.9 M) 1600x1200"}, photo.getEntries());
		assertEquals("4:3 (12.0 M) 4000x3000", photo.getSummary());
		assertEquals("Medium", fragment.findPreference("motion_sens").getSummary());
		assertNotNull("the fallback icon of the back button", fragment.findPreference("back_button").getIcon());

		((ListPreference) fragment.findPreference("motion_sens")).setValue("2");
		assertEquals("High", fragment.findPreference("motion_sens").getSummary());
		assertEquals(12, shadowOf(controller.get()).getResultCode());
		photo.setValue("4:3 (1.9 M) 1600x1200");
		assertEquals(11, shadowOf(controller.get()).getResultCode());

		prefs.edit().putString("video_type_list", "").commit();
		ActivityController<SettingsActivity> again = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceFragment second = (PreferenceFragment) again.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertNull("no video types came", second.findPreference("video_type"));
	}
}
