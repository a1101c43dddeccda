package roza.obvera;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.AudioTrack;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.os.Looper;
import android.view.Surface;
import android.util.Size;

import com.google.android.gms.wearable.DataLayer;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone as the device would be: a back and a front camera, the permissions and the overlay right granted,
 * the activities and services that the app starts brought up as Android would, and a watch on the data layer
 * that keeps what the phone sends it.
 */
public class PhoneDevice {

	/** the camera calls back on the calling thread's looper when no handler is given, as Android does */
	@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
	public static class Camera extends ShadowCameraDeviceImpl {
		@Implementation
		@Override
		protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
				Handler handler) throws CameraAccessException {
			// On the test thread this is the main looper, so the callbacks run when idle() is
			// called.
			super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
		}
	}

	/** a camera session: a still capture aimed at an image reader writes a JPEG picture into it */
	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		@Implementation
		@Override
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
				throws CameraAccessException {
			// A canvas is locked and posted only on targets whose class is named FakeSurface. Any
			// other target gets nothing.
			for (Surface target : request.getTargets()) {
				if (target != null && target.getClass().getSimpleName().equals("FakeSurface")) {
					target.unlockCanvasAndPost(target.lockCanvas(null));
				}
			}
			return super.capture(request, callback, handler);
		}

		/**
		 * Left empty, so stopping the repeating request has no effect here.
		 */
		@Implementation
		protected void stopRepeating() {
		}

		/**
		 * Left empty, so aborting captures has no effect here.
		 */
		@Implementation
		protected void abortCaptures() {
		}
	}

	/** the pictures that the camera writes: JPEG */
	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
		@Implementation
		protected Image.Plane[] getPlanes() {
			// Every picture is a blank 160x120 bitmap compressed to JPEG at quality 90, whatever
			// size was asked for.
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			ByteBuffer buffer = ByteBuffer.wrap(jpeg.toByteArray());
			return new Image.Plane[]{new Image.Plane() {
				@Override
				public int getRowStride() {
					// JPEG data has no row or pixel layout, so both strides are 0.
					return 0;
				}

				@Override
				public int getPixelStride() {
					return 0;
				}

				@Override
				public ByteBuffer getBuffer() {
					// Each call returns the same buffer, so a read moves the position for the next
					// caller.
					return buffer;
				}
			}};
		}
	}

	/**
	 * RenderScript's driver: allocations keep what is written to them, and the frames that the camera's
	 * stream becomes (the bitmap-backed allocations) read as {@link #frame}; a script that writes such a frame
	 * writes {@link #frame} into its bitmap, which is the allocation's memory
	 */
	@Implements(value = RenderScript.class, isInAndroidSdk = false)
	public static class RenderScriptDriver extends ShadowRenderScript {
		/**
		 * Ids start at 100 and only grow. PhoneDevice clears the maps but not nextId, so ids keep
		 * growing from one device to the next.
		 */
		static long nextId = 100;
		/**
		 * Ids of allocations made with USAGE_IO_INPUT. These are the ones that frame(int)
		 * notifies.
		 */
		static final List<Long> inputs = new ArrayList<>();
		/**
		 * Bitmap-backed allocations by id. Reading one of them returns frame.
		 */
		static final Map<Long, Bitmap> frames = new HashMap<>();
		/**
		 * A copy of the last 1D data written to each id.
		 */
		static final Map<Long, Object> data = new HashMap<>();
		/** the camera's current frame, as RGBA pixels after conversion and scaling */
		static byte[] frame;

		@Implementation
		@Override
		protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
			long id = nextId++;
			if ((usage & Allocation.USAGE_IO_INPUT) != 0) {
				inputs.add(id);
			}
			return id;
		}

		@Implementation
		@Override
		protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bitmap, int usage) {
			// Stored under nextId before the increment, so the id returned is the key.
			frames.put(nextId, bitmap);
			return nextId++;
		}

		@Implementation
		protected void rsnObjDestroy(long con, long id) {
			// A long argument boxes to Long, so this removes the element with that id, not the
			// element at an index.
			inputs.remove(id);
			frames.remove(id);
			data.remove(id);
		}

		@Implementation
		protected void rsnScriptForEach(long con, long id, int slot, long[] ains, long aout, byte[] params, int[] limits) {
			// Only a bitmap-backed output is written, and inputs and params are ignored. The
			// 360x480 frame fills 172800 pixels, so in a 640x480 bitmap the remaining pixels are
			// left as they were.
			Bitmap bitmap = frames.get(aout);
			if (bitmap != null && frame != null) {
				int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
				// RGBA bytes become ARGB ints. The mask undoes Java's signed bytes, so (byte) 200
				// reads as 200, not -56.
				for (int i = 0; i < colors.length && 4 * i < frame.length; i++) {
					colors[i] = Color.argb(frame[4 * i + 3] & 0xFF, frame[4 * i] & 0xFF, frame[4 * i + 1] & 0xFF, frame[4 * i + 2] & 0xFF);
				}
				bitmap.setPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		}

		@Implementation
		@Override
		protected long rsnAllocationCreateBitmapBackedAllocation(long con, long type, int mip, Bitmap bitmap, int usage) {
			return rsnAllocationCreateFromBitmap(con, type, mip, bitmap, usage);
		}

		@Implementation
		protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes,
				int dt, int mSize, boolean usePadding) {
			// Keeps a copy of the whole array, so later changes by the caller don't show. off and
			// count are ignored.
			Object copy = Array.newInstance(d.getClass().getComponentType(), Array.getLength(d));
			System.arraycopy(d, 0, copy, 0, Array.getLength(d));
			data.put(id, copy);
		}

		@Implementation
		protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
			// Nothing is copied when the array types differ, for example a byte[] source into an
			// int[]. Otherwise only the shorter length is copied.
			Object source = frames.containsKey(id) ? frame : data.get(id);
			if (source != null && source.getClass() == d.getClass()) {
				System.arraycopy(source, 0, d, 0, Math.min(Array.getLength(source), Array.getLength(d)));
			}
		}
	}

	/** the speaker: keeps what is played, as 16-bit little-endian PCM */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Static and shared by every track; PhoneDevice resets it.
		 */
		static final ByteArrayOutputStream played = new ByteArrayOutputStream();

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			// Low byte first, so the sample 0x1234 is written as 0x34 then 0x12. All of
			// sizeInShorts is reported as written.
			for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
				played.write(audioData[i] & 0xFF);
				played.write((audioData[i] >> 8) & 0xFF);
			}
			return sizeInShorts;
		}
	}

	/** the camera writes a frame of one colour into the preview stream */
	public void frame(int color) {
		// 360 x 480 pixels at 4 bytes each, 691200 bytes, with alpha always 0xFF.
		byte[] pixels = new byte[360 * 480 * 4];
		for (int i = 0; i < pixels.length; i += 4) {
			pixels[i] = (byte) Color.red(color);
			pixels[i + 1] = (byte) Color.green(color);
			pixels[i + 2] = (byte) Color.blue(color);
			pixels[i + 3] = (byte) 0xFF;
		}
		RenderScriptDriver.frame = pixels;
		// Notifies every IO-input allocation that a buffer arrived, then runs the main looper so
		// the app handles it.
		for (long id : RenderScriptDriver.inputs) {
			ReflectionHelpers.callStaticMethod(Allocation.class, "sendBufferNotification", ReflectionHelpers.ClassParameter.from(long.class, id));
		}
		idle();
	}

	/** the colour at the centre of a JPEG picture */
	public static int centre(byte[] jpeg) {
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// decodeByteArray returns null for bytes it can't decode, so undecodable input throws
		// NullPointerException here.
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
	}

	/** the centre of the JPEG picture has the colour, but for JPEG's loss */
	public static void assertCentre(int colour, byte[] jpeg) {
		int centre = centre(jpeg);
		// Shifts 0, 8 and 16 compare blue, green and red, each within 6 levels; alpha is not
		// compared. The shift binds before the mask, so 0x102030 at shift 8 gives 0x20.
		for (int shift = 0; shift < 24; shift += 8) {
			Assert.assertEquals(Integer.toHexString(centre), colour >> shift & 0xFF, centre >> shift & 0xFF, 6);
		}
	}

	/** the camera HAL's format of JPEG streams */
	private static final int BLOB = 0x21;
	public final Application app = RuntimeEnvironment.getApplication();
	/** what reached the watch: path, then data */
	public final List<Object[]> received = new ArrayList<>();

	public PhoneDevice() {
		// The shadows keep their state in static fields, so an earlier device's state is cleared
		// first.
		Statics.reset();
		RenderScriptDriver.inputs.clear();
		RenderScriptDriver.frames.clear();
		RenderScriptDriver.data.clear();
		RenderScriptDriver.frame = null;
		Speaker.played.reset();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
		CameraManager cameras = app.getSystemService(CameraManager.class);
		shadowOf(cameras).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK));
		shadowOf(cameras).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT));
		// Camera 2 is a second back camera with the same characteristics as camera 0.
		shadowOf(cameras).addCamera("2", camera(CameraMetadata.LENS_FACING_BACK));
		// Every camera gets the same profile for HIGH, 1080P and 720P: 1920x1080 H.264 at 30 fps
		// and 8 Mbit/s, with mono AAC at 96 kbit/s and 44.1 kHz.
		for (int id = 0; id < 3; id++) {
			for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P}) {
				ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality,
						MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000, 30, 1920, 1080,
						MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
			}
		}
		// There is no microphone source until microphone(short) sets one.
		ShadowAudioRecord.clearSource();
		DataLayer.addReceiver(DataLayer.WATCH, watch, watch);
	}

	/**
	 * Field initialisers run before the constructor body, so watch is already set when the
	 * constructor registers it.
	 */
	private final DataLayer.Receiver watch = (source, path, data) -> received.add(new Object[]{path, data});

	/** the watch app goes away */
	public void watchLeaves() {
		DataLayer.removeReceiver(DataLayer.WATCH, watch);
		runStarted();
	}

	/** the reads of the microphone */
	public final AtomicInteger microphoneReads = new AtomicInteger();

	/** the microphone hears a constant sound of this amplitude, in reads of 0.1 s */
	public void microphone(short amplitude) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				microphoneReads.incrementAndGet();
				// At most 800 shorts per read, one read per 100 ms, which makes 8000 samples a
				// second. A 4096-short buffer gets only 800 filled.
				int n = Math.min(sizeInShorts, 800);
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + n, amplitude);
				sleep(100);
				return n;
			}
		});
	}

	/** what reached the watch on the path */
	public List<byte[]> sent(String path) {
		List<byte[]> sent = new ArrayList<>();
		for (Object[] message : received) {
			if (message[0].equals(path)) {
				sent.add((byte[]) message[1]);
			}
		}
		return sent;
	}

	/** the codes of the one-byte messages and the first bytes of the others, on /obvera/msg */
	public List<Integer> codes() {
		List<Integer> codes = new ArrayList<>();
		for (byte[] data : sent("/obvera/msg")) {
			// Bytes above 127 come out negative, so 0x80 gives -128. An empty message throws.
			codes.add((int) data[0]);
		}
		return codes;
	}

	/** the fields of the last settings text that the phone sent */
	public String[] settings() {
		String last = null;
		for (byte[] data : sent("/obvera/msg")) {
			// Code 5 marks a settings text, and the rest of the bytes are decoded with the
			// platform charset. Each later one replaces the earlier.
			if (data[0] == 5) {
				last = new String(data, 1, data.length - 1);
			}
		}
		// The limit of -1 keeps trailing empty fields, so "a;;" gives three fields, not one.
		return last == null ? null : last.split(";", -1);
	}

	/** waits up to 5 s for what the app's threads send to arrive */
	public void waitFor(BooleanSupplier condition) {
		// 100 rounds of 50 ms. It returns quietly if the condition never holds, so the caller must
		// assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			sleep(50);
			runStarted();
		}
	}

	/** lets real time pass, for the app's threads and timers */
	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test rather than cutting the wait short.
			throw new AssertionError(e);
		}
	}

	/** the watch leaves the camera */
	public void close() {
		watchSends("/obvera/ini", (byte) 2);
		ShadowAudioRecord.clearSource();
	}

	private static CameraCharacteristics camera(int facing) {
		// The default still sizes are 4000x3000 and 1600x1200.
		return camera(facing, new Size(4000, 3000), new Size(1600, 1200));
	}

	/** a camera whose still pictures have these sizes */
	static CameraCharacteristics camera(int facing, Size... stills) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
				new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
		for (Size still : stills) {
			map.addOutputSize(BLOB, still);
		}
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map
				.addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
				.addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
				.build());
		// The active array matches the largest default still. Zoom goes up to 4x and the sensor is
		// turned 90 degrees.
		shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
		shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		return characteristics;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the flash screens that the app asked for, in order */
	public final List<Intent> flashScreens = new ArrayList<>();
	private final List<ActivityController<FlashActivity>> shown = new ArrayList<>();
	private ServiceController<WearConnectionService> connection;

	/** runs what the app asked Android to do: starts its services and flash screens, ends what finished */
	public void runStarted() {
		// At most 20 rounds. It stops early once a round starts nothing and ends nothing.
		for (int i = 0; i < 20; i++) {
			idle();
			Intent service = shadowOf(app).getNextStartedService();
			Intent activity = shadowOf(app).getNextStartedActivity();
			boolean ended = false;
			// Iterates over a copy, because finished screens are removed from shown inside the
			// loop.
			for (ActivityController<FlashActivity> flash : new ArrayList<>(shown)) {
				if (flash.get().isFinishing()) {
					flash.pause().stop().destroy();
					shown.remove(flash);
					ended = true;
				}
			}
			if (service == null && activity == null && !ended) {
				return;
			}
			// Only WearConnectionService is run. Other services, and activities other than
			// FlashActivity, are dropped.
			if (service != null && WearConnectionService.class.getName().equals(service.getComponent().getClassName())) {
				// One instance is kept across starts. Every start is another onStartCommand with
				// flags 0 and startId 1.
				if (connection == null) {
					connection = Robolectric.buildService(WearConnectionService.class, service).create();
				}
				connection.get().onStartCommand(service, 0, 1);
				// A service that stopped itself is destroyed, and the next start creates a new
				// one.
				if (shadowOf(connection.get()).isStoppedBySelf()) {
					connection.destroy();
					connection = null;
				}
			}
			if (activity != null && activity.getComponent() != null && FlashActivity.class.getName().equals(activity.getComponent().getClassName())) {
				// A new screen is checked for finishing only in the next round.
				flashScreens.add(activity);
				shown.add(Robolectric.buildActivity(FlashActivity.class, activity).setup());
			}
		}
	}

	/** the running camera service, or null */
	public WearConnectionService connection() {
		return connection == null ? null : connection.get();
	}

	/** the watch sends a message to the phone */
	public void watchSends(String path, byte... data) {
		DataLayer.send(DataLayer.WATCH, DataLayer.PHONE, path, data);
		runStarted();
	}
}
