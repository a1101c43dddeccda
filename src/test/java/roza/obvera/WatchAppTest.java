package roza.obvera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.wear.activity.ConfirmationActivity;

import com.google.android.gms.wearable.DataLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import fragments.MainFragment;
import fragments.MenuFragment;
import fragments.PanelFragment;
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

	@After
	public void tearDown() {
		phone.close();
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
		return ((TextView) main.getView().findViewById(R.id.status)).getText().toString();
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
		assertEquals("FHD 1920x1080", prefs.getString("video_type", ""));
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

	private static Fragment screen(MainWearActivity watch) {
		return watch.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** taps the view of the screen shown */
	private void tap(MainWearActivity watch, int viewId) {
		screen(watch).getView().findViewById(viewId).performClick();
		phone.runStarted();
	}

	/** the watch app started with the phone app present, its main screen tapped: the menu */
	private MainWearActivity menu() {
		phoneApp();
		MainWearActivity watch = launch().get();
		tap(watch, R.id.status);
		return watch;
	}

	private void key(MainWearActivity watch) {
		watch.onKeyUp(KeyEvent.KEYCODE_STEM_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STEM_1));
		phone.runStarted();
	}

	/** the wrist flicked out and back, as the accelerometer tells it */
	private void wristGesture(MainWearActivity watch) {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		watch.wristGestureListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{-12, 0, 0}).build());
		phone.sleep(250);
		watch.wristGestureListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{12, 0, 0}).build());
		phone.runStarted();
	}

	private static File[] photos() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_longtext)).getText().toString();
	}

	@Test
	public void keysOffTheMainScreenReturnToItWhenTheSettingSaysSo() {
		MainWearActivity watch = menu();
		key(watch);
		assertTrue("by default a key closes the app", watch.isFinishing());

		prefs.edit().putString("back_button", "1").commit();
		MainWearActivity again = launch().get();
		tap(again, R.id.status);
		key(again);
		assertTrue(screen(again) instanceof MainFragment);
		assertFalse(again.isFinishing());
		key(again);
		assertTrue("on the main screen a key closes the app", again.isFinishing());
	}

	@Test
	public void mainScreenTalksTakesAPhotoOnTheWristGestureAndOpensTheMenu() {
		phoneApp();
		MainWearActivity watch = launch().get();
		assertTrue(shadowOf(phone.app.getSystemService(SensorManager.class)).hasListener(watch.wristGestureListener));
		shadowOf(phone.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		phone.microphone((short) 0x1234);
		tap(watch, R.id.talk);
		assertEquals(101, shadowOf(watch).getLastRequestedPermission().requestCode);
		shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		watch.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		phone.waitFor(() -> PhoneDevice.Speaker.played.size() > 0);
		assertEquals("the phone plays what the watch hears", 0x34, PhoneDevice.Speaker.played.toByteArray()[0]);
		tap(watch, R.id.talk);

		wristGesture(watch);
		phone.sleep(3300);  // the camera reports no focus: the still is taken when the wait ends
		phone.runStarted();
		assertEquals(1, photos().length);

		tap(watch, R.id.status);
		assertTrue(screen(watch) instanceof MenuFragment);
	}

	@Test
	public void menuCommandsReachThePhone() {
		MainWearActivity watch = menu();
		assertEquals("no premium offer in the trial", View.GONE, screen(watch).getView().findViewById(R.id.get_premium).getVisibility());
		tap(watch, R.id.photo);
		phone.sleep(3300);
		phone.runStarted();
		assertEquals(1, photos().length);
		tap(watch, R.id.status);
		tap(watch, R.id.copy_to_watch);
		assertTrue("copied to the watch", phone.codes().contains(9));
		tap(watch, R.id.delete_file);
		assertEquals(0, photos().length);

		tap(watch, R.id.camera_type);
		assertEquals(2, prefs.getInt("cameraFacingInt", -1));
		tap(watch, R.id.switch_camera);
		assertEquals(1, prefs.getInt("cameraFacingInt", -1));
		int[][] detectors = {{R.id.detector_motion, 2}, {R.id.detector_none, 1}, {R.id.detector_both, 4}, {R.id.detector_sound, 3}};
		phone.microphone((short) 0);
		for (int[] detector : detectors) {
			tap(watch, detector[0]);
			assertEquals(detector[1], prefs.getInt("detectorType", -1));
		}
		phone.microphone((short) 0x1234);
		tap(watch, R.id.listen);
		phone.waitFor(() -> !phone.sent("/obvera/aud").isEmpty());
		assertFalse("the phone streams its microphone", phone.sent("/obvera/aud").isEmpty());

		tap(watch, R.id.camera_controls);
		assertTrue(screen(watch) instanceof PanelFragment);
	}

	@Test
	public void premiumAndWatchSettingsReachThePhone() {
		phoneApp();
		MainWearActivity watch = launch().get();
		prefs.edit().putBoolean("premium", false).commit();
		tap(watch, R.id.status);
		View premium = screen(watch).getView().findViewById(R.id.get_premium);
		assertEquals("premium is offered when the phone says it is off", View.VISIBLE, premium.getVisibility());
		premium.performClick();
		phone.idle();
		assertEquals(PrefActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

		tap(watch, R.id.watch_settings);
		ShadowActivity.IntentForResult settings = shadowOf(watch).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		prefs.edit().putString("photo_size", "4:3 (1.9 M) 1600x1200").commit();
		shadowOf(watch).receiveResult(settings.intent, 11, null);
		phone.runStarted();
		assertEquals("4:3 (1.9 M) 1600x1200", phone.settings()[1]);
		prefs.edit().putString("motion_sens", "2").putString("noise_sens", "0").commit();
		tap(watch, R.id.watch_settings);
		settings = shadowOf(watch).getNextStartedActivityForResult();
		shadowOf(watch).receiveResult(settings.intent, 12, null);
		phone.runStarted();
		assertEquals(2, prefs.getInt("motionSens", -1));
		assertEquals(0, prefs.getInt("noiseSens", -1));
	}

	@Test
	public void panelSetsZoomBrightnessFullScreenAndFlash() {
		MainWearActivity watch = menu();
		tap(watch, R.id.camera_controls);
		tap(watch, R.id.zoom_in);
		tap(watch, R.id.zoom_out);
		assertNull("no limit yet", ShadowDialog.getLatestDialog());
		tap(watch, R.id.zoom_out);
		assertEquals(phone.app.getString(R.string.limit_reached), dialogText());

		int[][] brightness = {{R.id.brighter, 5}, {R.id.brighter, 6}, {R.id.darker, 5}, {R.id.default_brightness, -10}};
		for (int[] step : brightness) {
			tap(watch, step[0]);
			assertEquals(step[1] / 10f, prefs.getFloat("brightFlashActivity", 0), 0.001);
		}
		boolean fullScreen = prefs.getBoolean("fullScreen", true);
		tap(watch, R.id.full_screen);
		assertEquals(!fullScreen, prefs.getBoolean("fullScreen", true));
		int[][] flashes = {{R.id.torch, 4}, {R.id.flash_auto, 0}, {R.id.flash_on, 1}, {R.id.flash_off, 2}};
		for (int[] flash : flashes) {
			tap(watch, flash[0]);
			assertEquals(flash[1], prefs.getInt("flashMode2", -1));
		}
	}

	@Test
	public void swipeOnTheCameraViewMovesTheFocus() {
		MainWearActivity watch = menu();
		tap(watch, R.id.camera_view);
		List<byte[]> toPhone = new ArrayList<>();
		DataLayer.addReceiver(DataLayer.PHONE, toPhone, (source, path, data) -> toPhone.add(data));
		View view = screen(watch).getView();
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 110, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 120, 200, 0));
		phone.runStarted();
		assertArrayEquals("down one step", new byte[]{22, 0, -1}, toPhone.get(toPhone.size() - 1));
		assertEquals("the phone's focus is at its limit", phone.app.getString(R.string.limit_reached), dialogText());
	}

	@Test
	public void recordingScreensPauseResumeAndEnd() {
		MainWearActivity watch = menu();
		tap(watch, R.id.video);
		assertTrue(screen(watch) instanceof VideoFragment);
		tap(watch, R.id.pause_resume);
		assertArrayEquals(new byte[]{4}, phone.sent("/obvera/msg").get(phone.sent("/obvera/msg").size() - 1));
		assertEquals(phone.app.getString(R.string.paused), ((TextView) screen(watch).getView().findViewById(R.id.recording_state)).getText().toString());
		tap(watch, R.id.pause_resume);
		assertEquals(phone.app.getString(R.string.recording), ((TextView) screen(watch).getView().findViewById(R.id.recording_state)).getText().toString());
		tap(watch, R.id.done);
		assertTrue("the phone ended the recording", phone.codes().contains(2));
		assertTrue(screen(watch) instanceof MainFragment);

		tap(watch, R.id.status);
		tap(watch, R.id.sound_recording);
		assertTrue(screen(watch) instanceof PhotoFragment);
		int codes = phone.codes().size();
		wristGesture(watch);
		assertEquals(2, (int) phone.codes().get(codes));
		assertTrue(screen(watch) instanceof MainFragment);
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
