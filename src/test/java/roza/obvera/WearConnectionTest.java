package roza.obvera;

import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class, PhoneDevice.RenderScriptDriver.class,
		PhoneDevice.Speaker.class})
public class WearConnectionTest {

	private PhoneDevice phone;
	private SharedPreferences prefs;

	@Before
	public void start() {
		phone = new PhoneDevice();
		prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		Robolectric.buildService(WearListenerService.class).create();
		phone.watchSends("/obvera/ini", (byte) 1, (byte) 1);
	}

	@After
	public void stop() {
		phone.close();
	}

	private void command(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		phone.watchSends("/obvera/msg", data);
	}

	private static boolean isJpeg(byte[] data) {
		return (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
	}

	@Test
	public void startMessageRunsTheServiceWhichOpensTheCameraAndSendsTheSettings() {
		WearConnectionService service = phone.connection();
		assertNotNull(service);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue("the camera is opened behind a hidden flash screen", phone.flashScreens.get(0).getBooleanExtra("hidden", false));
		String[] settings = phone.settings();
		assertEquals(15, settings.length);
		assertEquals("4:3 (12.0 M) 4000x3000,4:3 (1.9 M) 1600x1200", settings[0]);
		assertEquals("4:3 (12.0 M) 4000x3000", settings[1]);
		assertEquals("FHD 1920x1080,HD 1280x720", settings[2]);
		assertEquals("the highest video type", "FHD 1920x1080", settings[3]);
		assertEquals("35", settings[4]);
		assertEquals(Arrays.asList("1", "1", "1", "-1", "0", "1", "1"), Arrays.asList(settings).subList(5, 12));

		int settingsSent = phone.codes().size();
		phone.watchSends("/obvera/ini", (byte) 1, (byte) 1);
		assertEquals("a watch that starts again gets the settings again", 5, (int) phone.codes().get(phone.codes().size() - 1));
		assertTrue(phone.codes().size() > settingsSent);

		phone.watchSends("/obvera/ini", (byte) 2);
		assertNull(phone.connection());
	}

	@Test
	public void watchLeavingStopsTheService() {
		phone.watchLeaves();
		assertNull(phone.connection());
	}

	@Test
	public void onlyTheStartPathStartsOrStops() {
		int codes = phone.codes().size();
		byte[] audio = new byte[1600];
		audio[0] = 1;
		audio[1] = 1;
		phone.watchSends("/obvera/aud", audio);
		assertEquals("an audio chunk is no start", codes, phone.codes().size());
		command(2);
		assertNotNull("a command is no stop", phone.connection());
	}

	@Test
	public void getPremiumOpensThePhoneApp() {
		DataLayer.send(DataLayer.WATCH, DataLayer.PHONE, "/obvera/msg", new byte[]{6});
		phone.idle();
		assertEquals(PrefActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void watchLeavingStopsTheMicrophone() {
		phone.microphone((short) 20000);
		command(40, 3);
		phone.waitFor(() -> phone.codes().contains(11));
		phone.watchLeaves();
		phone.sleep(300);
		int reads = phone.microphoneReads.get();
		phone.sleep(300);
		assertEquals(reads, phone.microphoneReads.get());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void previewFrameGoesToTheWatchWhenItAsks() {
		phone.frame(0xFFC03020);
		assertEquals(1, phone.sent("/obvera/img").size());
		PhoneDevice.assertCentre(0xFFC03020, phone.sent("/obvera/img").get(0));
		phone.frame(0xFF808080);
		assertEquals("no new picture until the watch asks", 1, phone.sent("/obvera/img").size());
		command(3);
		assertEquals(2, phone.sent("/obvera/img").size());
		command(3);
		phone.frame(0xFF2060C0);
		assertEquals(3, phone.sent("/obvera/img").size());
		PhoneDevice.assertCentre(0xFF2060C0, phone.sent("/obvera/img").get(2));
		command(16);
		command(3);
		phone.frame(0xFFC03020);
		PhoneDevice.assertCentre(0xFFC03020, phone.sent("/obvera/img").get(phone.sent("/obvera/img").size() - 1));
	}

	@Test
	public void photoIsSavedSentAndCanBeDeleted() {
		command(10);
		phone.sleep(3300);  // the camera reports no focus: the still is taken when the wait ends
		phone.runStarted();
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertTrue(isJpeg(phone.sent("/obvera/img").get(phone.sent("/obvera/img").size() - 1)));
		assertEquals(2, (int) phone.codes().get(phone.codes().size() - 1));

		command(18);
		assertEquals("copied to the watch in the trial", 9, (int) phone.codes().get(phone.codes().size() - 1));
		command(15);
		assertFalse(saved[0].exists());
		assertEquals("back to the preview", 1, (int) phone.codes().get(phone.codes().size() - 1));
	}

	@Test
	public void recordingsPauseAndEnd() {
		command(12);
		assertArrayEquals(new byte[]{3, 0}, last());
		command(13);
		assertArrayEquals(new byte[]{4}, last());
		command(13);
		assertArrayEquals(new byte[]{3, 0}, last());
		command(14);
		assertArrayEquals(new byte[]{2}, last());
		command(14);
		command(11);
		assertArrayEquals(new byte[]{3, 2}, last());
		command(14);
		assertArrayEquals(new byte[]{2}, last());
	}

	private byte[] last() {
		return phone.sent("/obvera/msg").get(phone.sent("/obvera/msg").size() - 1);
	}

	@Test
	public void cameraFacingAndTypeSwitchTheCamera() {
		assertEquals("one of two back cameras", "1", phone.settings()[10]);
		command(16);
		assertEquals(1, prefs.getInt("cameraFacingInt", -1));
		assertEquals("the front camera", "10", phone.settings()[10]);
		command(16);
		assertEquals(0, prefs.getInt("cameraFacingInt", -1));
		command(17);
		assertEquals(2, prefs.getInt("cameraFacingInt", -1));
	}

	@Test
	public void aPhoneWithCamerasOfOneFacingStaysOnItsCamera() {
		shadowOf(phone.app.getSystemService(CameraManager.class)).removeCamera("1");
		command(16);
		assertEquals(0, prefs.getInt("cameraFacingInt", -1));
		command(32);
		assertEquals("the camera still answers", 10, (int) phone.codes().get(phone.codes().size() - 1));
	}

	@Test
	public void aCameraWithOnlySmallPicturesOpens() {
		CameraManager cameras = phone.app.getSystemService(CameraManager.class);
		shadowOf(cameras).removeCamera("1");
		shadowOf(cameras).addCamera("1", PhoneDevice.camera(CameraMetadata.LENS_FACING_FRONT, new Size(800, 600)));
		command(16);
		assertEquals("the front camera, with no photo size to offer", Arrays.asList("", "", "10"),
				Arrays.asList(phone.settings()[0], phone.settings()[1], phone.settings()[10]));
	}

	@Test
	public void zoomAndFocusStopAtTheirLimits() {
		command(32);
		assertEquals(10, (int) phone.codes().get(phone.codes().size() - 1));
		int codes = phone.codes().size();
		for (int i = 0; i < 6; i++) {
			command(31);
		}
		assertEquals("zoom 1 to 4 in halves", codes, phone.codes().size());
		command(31);
		assertEquals(10, (int) phone.codes().get(phone.codes().size() - 1));
		command(22, 1, 0);
		assertEquals(codes + 1, phone.codes().size());
		command(22, 100, 0);
		assertEquals(10, (int) phone.codes().get(phone.codes().size() - 1));
	}

	@Test
	public void flashModesFullScreenAndBrightness() {
		command(103);
		assertEquals(4, prefs.getInt("flashMode2", -1));
		Intent flash = phone.flashScreens.get(phone.flashScreens.size() - 1);
		assertFalse("the screen is the flash", flash.getBooleanExtra("hidden", true));
		command(21, 3);
		assertEquals(0.5f, prefs.getFloat("brightFlashActivity", 0), 0.001);
		command(21, 3);
		assertEquals(0.6f, prefs.getFloat("brightFlashActivity", 0), 0.001);
		command(21, 1);
		assertEquals(-1f, prefs.getFloat("brightFlashActivity", 0), 0.001);
		command(100);
		assertEquals(0, prefs.getInt("flashMode2", -1));
		boolean fullScreen = prefs.getBoolean("fullScreen", true);
		command(23);
		assertEquals(!fullScreen, prefs.getBoolean("fullScreen", true));
	}

	@Test
	public void detectorTypeAndSensitivitiesAreStoredAndSentBack() {
		command(43, 2, 0);
		command(40, 2);
		command(16);
		String[] settings = phone.settings();
		assertEquals(Arrays.asList("2", "2", "0"), Arrays.asList(settings).subList(5, 8));
	}

	@Test
	public void trialKeyDecidesPremium() {
		assertEquals("1", phone.settings()[11]);
		long twoHoursAgo = Calendar.getInstance().getTimeInMillis() - 2 * 60 * 60 * 1000L;
		byte[] key = ("\u0004" + twoHoursAgo).getBytes();
		phone.watchSends("/obvera/msg", key);
		assertEquals("0", phone.settings()[11]);
		command(10);
		phone.sleep(3300);
		phone.runStarted();
		command(18);
		assertFalse("no copy to the watch without premium", phone.codes().contains(9));
	}

	@Test
	public void noiseReachesTheWatch() {
		phone.microphone((short) 20000);
		command(40, 3);
		phone.waitFor(() -> phone.codes().contains(11));
		assertTrue(phone.codes().contains(11));
	}

	@Test
	public void quietRoomStaysQuiet() {
		phone.microphone((short) 3000);
		command(43, 1, 0);
		command(40, 3);
		int codes = phone.codes().size();
		phone.sleep(500);
		phone.runStarted();
		assertEquals(codes, phone.codes().size());
	}

	@Test
	public void motionReachesTheWatchWithItsLevel() {
		command(40, 2);
		phone.frame(0xFF000000);
		phone.frame(0xFF000000);
		assertFalse(phone.codes().contains(12));
		phone.frame(0xFFFFFFFF);
		assertArrayEquals(new byte[]{12, 127}, last());
	}

	@Test
	public void soundIsStreamedBothWays() {
		phone.microphone((short) 0x1234);
		command(19);
		phone.waitFor(() -> !phone.sent("/obvera/aud").isEmpty());
		byte[] audio = phone.sent("/obvera/aud").get(0);
		assertEquals(12800, audio.length);
		assertEquals(0x34, audio[0]);
		assertEquals(0x12, audio[1]);

		byte[] fromWatch = new byte[1600];
		ByteBuffer.wrap(fromWatch).putShort(0, (short) 0x3412);
		phone.watchSends("/obvera/aud", fromWatch);
		assertEquals(1600, PhoneDevice.Speaker.played.size());
		assertEquals(0x34, PhoneDevice.Speaker.played.toByteArray()[0]);
	}
}
