package roza.obvera;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera, capture session, picture, RenderScript and speaker run on the PhoneDevice shadows, so
 * every test drives a simulated phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDevice.Camera.class, PhoneDevice.Session.class, PhoneDevice.Picture.class,
		PhoneDevice.RenderScriptDriver.class, PhoneDevice.Speaker.class})
public class ProviderServiceTest {

	/** the Samsung watch: keeps what the phone sends it */
	static class SamsungWatch implements SAPeerAgent.Receiver {
		/**
		 * Every message from the phone, in arrival order, binary ones included.
		 */
		final List<byte[]> received = new ArrayList<>();
		final List<String> files = new ArrayList<>();
		/**
		 * The test of the first connection expects this profile version and product id to reach
		 * the phone's preferences.
		 */
		final SAPeerAgent peer = new SAPeerAgent("2.0", "SM-R855F", this);

		@Override
		public void onReceive(int channelId, byte[] data) {
			received.add(data);
		}

		@Override
		public void onFile(String name, byte[] content) {
			files.add(name);
		}

		void send(String text) {
			// All messages to the phone, text or binary, go on channel 1412.
			peer.send(1412, text.getBytes());
		}

		void send(int... bytes) {
			byte[] data = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				// Each int is cut to its low byte, so 200 arrives as -56.
				data[i] = (byte) bytes[i];
			}
			peer.send(1412, data);
		}

		List<String> texts() {
			List<String> texts = new ArrayList<>();
			for (byte[] data : received) {
				// Binary messages become unreadable text here but stay in the list, so last() can
				// return one.
				texts.add(new String(data));
			}
			return texts;
		}

		String last() {
			// Throws while nothing has been received yet.
			return texts().get(texts().size() - 1);
		}

		/** the fields of the last camera settings */
		String[] settings() {
			String last = null;
			for (String text : texts()) {
				// Only messages that start with "se" carry settings; a later one replaces an
				// earlier one.
				if (text.startsWith("se")) {
					last = text.substring(2);
				}
			}
			// The limit of -1 keeps trailing empty fields, so the field count does not change with
			// their content. Null means no settings have come yet.
			return last == null ? null : last.split(";", -1);
		}
	}

	private PhoneDevice phone;
	private SamsungWatch watch;
	private ServiceController<ProviderService> service;
	private SharedPreferences prefs;

	@Before
	public void connect() {
		phone = new PhoneDevice();
		// Needs phone.app, so the phone is created first.
		prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		watch = new SamsungWatch();
		// The service must exist before the watch asks to connect, or the request finds no agent.
		service = Robolectric.buildService(ProviderService.class).create();
		watch.peer.requestServiceConnection();
		phone.runStarted();
	}

	@After
	public void disconnect() {
		// Skips the destroy when no connection is held, as after a test that already destroyed the
		// service.
		if (service.get().serviceConnection != null) {
			service.destroy();
		}
		phone.close();
	}

	/** sends and waits until the phone has answered that many messages in all */
	private void sendAndWait(String text, int answers) {
		watch.send(text);
		// The count is of all messages so far. Passing the current size expects no answer and
		// returns at once.
		phone.waitFor(() -> watch.received.size() >= answers);
	}

	private void init() {
		sendAndWait("1", 1);
		// The first answer may come before the settings, so the wait goes on until an "se" message
		// has arrived.
		phone.waitFor(() -> watch.settings() != null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void watchConnectsAndTheCameraAnswers() {
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertNotNull(service.get().serviceConnection);
		assertEquals("2.0", prefs.getString("profileVersion", ""));
		assertEquals("SM-R855F", prefs.getString("productId", ""));
		// The connection is accepted exactly once.
		assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("con_accepted")).count());

		init();
		String[] settings = watch.settings();
		assertEquals(12, settings.length);
		assertEquals("4:3 (12.0 M) 4000x3000,4:3 (1.9 M) 1600x1200", settings[0]);
		assertEquals("35", settings[4]);
		assertEquals("premium in the trial", "1", settings[10]);

		phone.frame(0xFF2060C0);
		sendAndWait("7", watch.received.size() + 1);
		String preview = watch.last();
		assertTrue(preview.startsWith("data:i;base64,"));
		PhoneDevice.assertCentre(0xFF2060C0, Base64.decode(preview.substring("data:i;base64,".length()), Base64.DEFAULT));
	}

	@Test
	public void connectionFailuresAndLossStopTheService() {
		// A connection response with no connection and result 1030 makes the service stop itself.
		service.get().onServiceConnectionResponse(watch.peer, null, 1030);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		ServiceController<ProviderService> other = Robolectric.buildService(ProviderService.class).create();
		SamsungWatch second = new SamsungWatch();
		second.peer.requestServiceConnection();
		phone.runStarted();
		assertFalse(shadowOf(other.get()).isStoppedBySelf());
		// Losing the connection, here with code 513, stops the service as well.
		second.peer.loseConnection(513);
		phone.runStarted();
		assertTrue(shadowOf(other.get()).isStoppedBySelf());
		other.destroy();
	}

	/** an agent of the app that the accessory services file does not name */
	public static class UnlistedAgent extends ProviderService {
	}

	@Test
	public void onlyAnAgentThatTheAccessoryServicesFileNamesIsConnected() {
		ServiceController<UnlistedAgent> unlisted = Robolectric.buildService(UnlistedAgent.class).create();
		new SamsungWatch().peer.requestServiceConnection();
		phone.runStarted();
		assertNull(unlisted.get().serviceConnection);
		unlisted.destroy();
	}

	@Test
	public void destroyReleasesTheCameraAndClosesTheConnection() throws InterruptedException {
		init();
		// The camera thread is taken before the destroy, while the handler is still set.
		Thread camera = ReflectionHelpers.<Handler>getField(service.get(), "mCameraHandler").getLooper().getThread();
		service.destroy();
		// Waits at most one second for the camera looper thread to end.
		camera.join(1000);
		assertFalse(camera.isAlive());
		assertNull(service.get().serviceConnection);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Camera2.disposed()".equals(l.msg)));
		int received = watch.received.size();
		// After the destroy, a new "1" is no longer answered.
		watch.send("1");
		phone.runStarted();
		assertEquals(received, watch.received.size());
	}

	@Test
	public void photoIsSavedAndCopiedToTheWatch() {
		init();
		watch.send("2");
		phone.runStarted();
		phone.sleep(3300);  // the camera reports no focus: the still is taken when the wait ends
		phone.waitFor(() -> watch.texts().contains("tr"));
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
		assertEquals(1, saved.length);
		assertTrue(watch.texts().stream().anyMatch(t -> t.startsWith("data:i;base64,")));
		sendAndWait("14", watch.received.size() + 1);
		assertEquals("fs", watch.last());
		phone.waitFor(() -> !watch.files.isEmpty());
		assertEquals(saved[0].getName(), watch.files.get(0));
		// "6" gets no reply, so the wait returns at once and the check falls to the file
		// disappearing.
		sendAndWait("6", watch.received.size());
		phone.waitFor(() -> !saved[0].exists());
		assertFalse(saved[0].exists());
	}

	@Test
	public void recordingsPauseAndEnd() {
		init();
		sendAndWait("16", watch.received.size() + 1);
		assertEquals("ti", watch.last());
		sendAndWait("4", watch.received.size() + 1);
		assertEquals("pp", watch.last());
		sendAndWait("5", watch.received.size() + 1);
		assertEquals("tr", watch.last());
		sendAndWait("5", watch.received.size() + 1);
		// A second "5" stops the recording and returns to the preview.
		assertEquals("back to the preview", "pv", watch.last());
		sendAndWait("3", watch.received.size() + 1);
		assertEquals("ti", watch.last());
		sendAndWait("5", watch.received.size() + 1);
		assertEquals("tr", watch.last());
	}

	@Test
	public void camerasControlsAndSettings() {
		init();
		sendAndWait("8", watch.received.size() + 1);
		// The second "8" has no answer to count, so the waits go on the stored facing.
		phone.waitFor(() -> "10".equals(watch.settings()[11]));
		assertEquals(1, prefs.getInt("cameraFacingInt", -1));
		sendAndWait("8", watch.received.size() + 1);
		phone.waitFor(() -> prefs.getInt("cameraFacingInt", -1) == 0);
		sendAndWait("9", watch.received.size() + 1);
		phone.waitFor(() -> prefs.getInt("cameraFacingInt", -1) == 2);
		assertEquals(2, prefs.getInt("cameraFacingInt", -1));

		sendAndWait("11", watch.received.size() + 1);
		assertEquals("zoomed out at the limit", "lm", watch.last());
		int received = watch.received.size();
		sendAndWait("photo 1:1 (0.9 M) 960x960", received + 1);
		phone.waitFor(() -> "1:1 (0.9 M) 960x960".equals(prefs.getString("photoSize2", "")));
		assertEquals("1:1 (0.9 M) 960x960", prefs.getString("photoSize2", ""));
		sendAndWait("video HD 1280x720", watch.received.size() + 1);
		phone.waitFor(() -> "HD 1280x720".equals(prefs.getString("videoType2", "")));
		assertEquals("HD 1280x720", prefs.getString("videoType2", ""));

		// The flash codes get no reply, so each wait watches the stored flash mode.
		sendAndWait("210", watch.received.size());
		phone.waitFor(() -> prefs.getInt("flashMode2", -1) == 4);
		assertEquals(4, prefs.getInt("flashMode2", -1));
		sendAndWait("202", watch.received.size());
		phone.waitFor(() -> prefs.getInt("flashMode2", -1) != 4);
		assertEquals("off", 2, prefs.getInt("flashMode2", -1));
		sendAndWait("204", watch.received.size());
		phone.waitFor(() -> prefs.getInt("flashMode2", -1) != 2);
		assertEquals("auto", 0, prefs.getInt("flashMode2", -1));
		// Text that is not a number is only logged, never answered.
		watch.send("nonsense");
		phone.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "nonsense not int. return".equals(l.msg)));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "nonsense not int. return".equals(l.msg)));
	}

	@Test
	public void aPhoneWithCamerasOfOneFacingStaysOnItsCamera() {
		// With camera "1" removed, every camera faces one way and "8" has no other camera to
		// switch to.
		shadowOf(phone.app.getSystemService(CameraManager.class)).removeCamera("1");
		init();
		sendAndWait("8", watch.received.size());
		sendAndWait("11", watch.received.size() + 1);
		assertEquals("the camera still answers", "lm", watch.last());
		assertEquals(0, prefs.getInt("cameraFacingInt", -1));
	}

	@Test
	public void aSendFailureWithoutAMessageIsLogged() {
		ServiceConnection failing = new ServiceConnection() {
			@Override
			public void sendCompressed(int channelId, byte[] data) throws IOException {
				// Both overloads must log this and go on, never throw.
				throw new IOException();
			}
		};
		failing.sendMessage("se");
		failing.sendMessage(new byte[]{1});
		assertEquals(2, ShadowLog.getLogs().stream().filter(l -> "Instance.send(...) Exception".equals(l.msg) && l.throwable != null).count());
	}

	@Test
	public void trialKeyDecidesPremium() {
		init();
		// A first-run time two hours back is expected to end the trial.
		long twoHoursAgo = Calendar.getInstance().getTimeInMillis() - 2 * 60 * 60 * 1000L;
		sendAndWait("pump:" + twoHoursAgo, watch.received.size() + 1);
		phone.waitFor(() -> "0".equals(watch.settings()[10]));
		assertEquals("0", watch.settings()[10]);
	}

	@Test
	public void binaryMessagesSetBrightnessDetectorsAndView() {
		init();
		// Binary messages start with their code byte; the bytes after it are its arguments.
		watch.send(15, 3);
		phone.waitFor(() -> prefs.getFloat("brightFlashActivity", 0) == 0.5f);
		assertEquals(0.5f, prefs.getFloat("brightFlashActivity", 0), 0.001);
		watch.send(23, 3, 1);
		phone.waitFor(() -> prefs.getInt("noiseSens", -1) == 0);
		assertEquals(2, prefs.getInt("motionSens", -1));
		// Read before the toggle, since code 26 flips the stored value.
		boolean fullScreen = prefs.getBoolean("fullScreen", true);
		watch.send(26);
		phone.waitFor(() -> prefs.getBoolean("fullScreen", true) != fullScreen);
		assertEquals(!fullScreen, prefs.getBoolean("fullScreen", true));
		int received = watch.received.size();
		watch.send(25, 100, 0);
		phone.waitFor(() -> watch.received.size() > received);
		assertEquals("lm", watch.last());

		watch.send(20, 2);
		phone.waitFor(() -> prefs.getInt("detectorType", -1) == 2);
		// Two dark frames then a bright one trigger motion detection, reported as {22, 127}.
		phone.frame(0xFF000000);
		phone.frame(0xFF000000);
		phone.frame(0xFFFFFFFF);
		phone.waitFor(() -> watch.received.get(watch.received.size() - 1)[0] == 22);
		assertArrayEquals(new byte[]{22, 127}, watch.received.get(watch.received.size() - 1));

		phone.microphone((short) 20000);
		watch.send(20, 3);
		phone.waitFor(() -> watch.received.get(watch.received.size() - 1)[0] == 21);
		assertEquals(21, watch.received.get(watch.received.size() - 1)[0]);
	}

	@Test
	public void soundBothWays() {
		init();
		phone.microphone((short) 0x1234);
		watch.send("15");
		phone.waitFor(() -> watch.received.stream().anyMatch(d -> d.length == 12800));
		// Samples arrive little-endian: 0x1234 is sent as 0x34, 0x12.
		assertTrue(watch.received.stream().anyMatch(d -> d.length == 12800 && d[0] == 0x34 && d[1] == 0x12));

		// Two header bytes, then 400 bytes of sound. Only the sound is played, so 400 bytes reach
		// the speaker.
		byte[] audio = new byte[2 + 400];
		audio[0] = 10;
		audio[1] = 5;
		watch.peer.send(1412, audio);
		phone.waitFor(() -> PhoneDevice.Speaker.played.size() > 0);
		assertEquals(400, PhoneDevice.Speaker.played.size());
	}
}
