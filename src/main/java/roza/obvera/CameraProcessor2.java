/*
 * Runs a Camera2 camera on the phone under commands that arrive as byte arrays through
 * processData, and answers through the ServiceConnection with short text codes, a semicolon-joined
 * settings string and Base64 JPEG frames. Preview frames come from a YuvFrameProcessor, are drawn
 * onto one shared bitmap and are sent only when the peer asks for one. Photos pass through an
 * autofocus and auto-exposure state machine, held in the int field state and advanced by the
 * capture callbacks, before an ImageReader delivers the JPEG that is saved and shown. Video and
 * audio go through a MediaRecorder whose surface needs a rebuilt capture session. Opening the
 * camera, recording, sound and noise detection may first wait for a broadcast from FlashActivity,
 * and broadcasts, the photo timer and outgoing sound data are all posted through the Handler built
 * in the constructor.
 */
package roza.obvera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Base64;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import helpers.CameraCapabilities;
import roza.billing.BillingManager;
import app.obvera.util.BillingDiagnostics;
import app.obvera.util.DeviceInfo;
import app.obvera.util.DeviceInfo.MediaType;
import app.obvera.util.MediaStorage;
import app.obvera.util.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements DataHandler: processData is the single entry for commands, and dispose tears down the
 * camera, receiver, sensor, preferences and executor. Because dispose puts the state back to
 * STATE_INIT, the next incoming message goes to initCamera again instead of being dispatched.
 */
public class CameraProcessor2 implements DataHandler {

    /**
     * Codes sent to the peer by their enum names, either alone as a whole text message or as a
     * prefix joined to a payload such as an error text, a memory notice or the settings string.
     */
    private enum MessageCode {
        da,
        tr,
        pv,
        ti,
        pp,
        se,
        er,
        ip,
        fs,
        lm
    }

    /**
     * Clockwise sensor rotation read from CameraCharacteristics, 0 when unreported;
     * OrientationSensor combines it with the device angle for preview rotation, JPEG orientation
     * and the recorder orientation hint.
     */
    private int sensorOrientation;
    /**
     * Draws onto previewBitmap; both the live frames in photoCallback and the still photo in
     * showPicture3 are painted through it before previewBitmap is encoded and sent.
     */
    private Canvas canvas;

    /**
     * Size of the images sent to the peer. When mirrored is set, photoCallback lays the alpha mask
     * over each frame. The default is 360x360 with the mask, and initCamera may switch it to
     * 216x432 without it.
     */
    public class FrameSize {
        private boolean mirrored;
        private int width;
        private int height;

        public FrameSize(int width, int height, boolean mirrored) {
            this.mirrored = mirrored;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public Size getSize() {
            return new Size(getWidth(), getHeight());
        }

        public int getWidth() {
            return width;
        }

        public boolean isMirrored() {
            return mirrored;
        }
    }

    private Context context;
    private PreferenceStore prefs;
    /**
     * Link to the peer: every outgoing text and byte message and the peer agent used for file
     * transfer go through it, and several camera error paths close it.
     */
    private ServiceConnection connection;
    private SAFileTransfer fileTransfer;
    private BroadcastReceiver receiver;
    /**
     * Recorder errors are only logged; the state is not changed here, so a failed recorder keeps
     * its current state until stopRecord or closeCamera runs.
     */
    private static void onRecorderError(MediaRecorder mr, int what, int extra) {
        BillingDiagnostics.logMessage("Camera2.mMediaRecorder.setOnErrorListener.onError(" + what + ", " + extra + ")");
    }
    /**
     * Input surface of a prepared video recorder. createSession and updatePreview2 add it only
     * while isValid is true, because stopRecord releases it without clearing the field.
     */
    private Surface recordSurface;
    /**
     * Bitmap of frameSize dimensions created in initCamera; it is the single image that is
     * compressed and sent to the peer for preview frames and for the taken photo.
     */
    private Bitmap previewBitmap;
    private ImageReader imageReader;
    /**
     * Latest encoded preview frame not yet sent. sendPendingPhoto sends and clears it, and a newer
     * frame overwrites an unsent one, so at most one frame waits at a time.
     */
    private String photoData;
    private MediaRecorder recorder;
    /**
     * Selects what IN and OUT adjust: zoom steps, or one of the Adjustable option sets returned by
     * getOptions.
     */
    private ControlMode controlMode = ControlMode.zoom;
    /**
     * Toggled by PLAY_SOUND; the broadcast receiver also reads it to start the sound player once
     * FlashActivity is ready.
     */
    private boolean soundOn = false;
    /**
     * Set only while a sound player exists; its onStopped listener clears it so a new player can
     * be created.
     */
    private SoundPlayer soundPlayer;
    /**
     * Set only while noise detection runs; onStopped clears it before any restart.
     */
    private NoiseDetector noiseDetector;
    /**
     * Accelerometer listener registered in the constructor and unregistered in dispose; it
     * supplies the rotation for preview frames, JPEGs and recordings.
     */
    private OrientationSensor orientationSensor;
    private Paint paint;
    /**
     * Sensor active array from CameraCharacteristics; its center divided by zoom gives the half
     * sizes of the crop region, and focusPoint is kept inside it.
     */
    private Rect activeArea;
    /**
     * Center of the crop region in active array coordinates; each camera starts with it at the
     * array center and moveFocus pans it.
     */
    private Point focusPoint;
    /**
     * Alpha-only mask decoded in initCamera and drawn over frames when the frame size is mirrored.
     */
    private Bitmap maskBitmap;
    /**
     * Highest digital zoom truncated to an int, so 4.5 becomes 4; 1 when the camera does not
     * report it.
     */
    private int maxZoom;
    /**
     * Current digital zoom from 1 to maxZoom in steps of 0.5; dividing the active area half sizes
     * by it shrinks the crop region.
     */
    private float zoom;
    /**
     * Id set by configureCamera and reused by the receiver to resume openCamera after
     * FlashActivity reports it is ready.
     */
    private String cameraId;
    /**
     * Turns YUV camera frames into Bitmaps for photoCallback and runs motion detection; created
     * per camera in configureCamera and released in closeCamera.
     */
    private YuvFrameProcessor preview;
    private CameraDevice cameraDevice;
    /**
     * Builder of the current repeating request. updatePreview2 replaces it, and
     * captureStillPicture reuses it after swapping its target to the ImageReader, so takePhoto
     * does nothing until a preview request has been built.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Document Uri of the last photo or recording, or null when the output went to a plain file;
     * deleteFile picks its method by which of outputUri and outputFile is set.
     */
    private Uri outputUri;
    private File outputFile;
    /**
     * Media type remembered so the receiver can call startRecord again once FlashActivity is
     * ready.
     */
    private MediaType recordType;
    /**
     * Autofocus mode chosen in configureCamera; only CONTROL_AF_MODE_AUTO makes takePhoto run an
     * AF trigger first.
     */
    private int afMode;
    /**
     * Per-camera option sets rebuilt in configureCamera; each is null when the camera lacks that
     * control, and applyRequestParams then falls back to defaults.
     */
    private FlashOptions flashOptions;
    private SceneOptions sceneOptions;
    private EffectOptions effectOptions;
    private WhiteBalanceOptions whiteBalanceOptions;
    private ExposureControl exposureControl;
    /**
     * Single thread for the photo timeout; its task only posts to handler, so the capture itself
     * runs on the handler thread.
     */
    private ScheduledExecutorService executor;
    /**
     * Pending 3 s fallback capture scheduled by takePhoto; captureStillPicture cancels it so the
     * same photo is not captured twice.
     */
    private ScheduledFuture<?> captureTimer;
    /**
     * Bound to the looper of the thread that built this object; broadcasts, sound data and the
     * capture timer are posted here.
     */
    private Handler handler;

    /**
     * Current phase of the camera state machine; it starts at STATE_INIT so the first incoming
     * message runs initCamera.
     */
    private int state = STATE_INIT;

    /**
     * STATE_PREVIEW and STATE_MEDIA_RECORDER_OFF share the value 0, so a test against either one
     * matches the same idle state.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_CLOSED = 8;
    /**
     * Set while a photo or a stopped recording is being handled: sendPendingPhoto drops frame
     * requests and DONE_CLICK rebuilds the session instead of stopping a recorder.
     */
    private static final int STATE_HEAVY_METHODS = 4;
    private static final int STATE_INIT = 10;
    /**
     * Set by openCamera while the device is opening; camera switches are refused in it, and a
     * reopen from it keeps retryCount.
     */
    private static final int STATE_INIT_NO_CAMERA = 11;
    private static final int STATE_MEDIA_RECORDER_OFF = 0;
    /**
     * Recorder flow: ON after prepare, then updatePreview2 starts the recorder and moves to
     * RECORDING, which pauseRecord toggles with PAUSED.
     */
    private static final int STATE_MEDIA_RECORDER_ON = 6;
    private static final int STATE_MEDIA_RECORDER_PAUSED = 7;
    private static final int STATE_MEDIA_RECORDER_RECORDING = 5;
    private static final int STATE_PICTURE_TAKEN = 9;
    /**
     * Photo flow: WAITING_FOCUS after an AF trigger, WAITING_PRECAPTURE after an AE precapture
     * trigger, WAITING_MANUAL_FOCUS once the precapture sequence ends, then PICTURE_TAKEN when the
     * still request is sent.
     */
    private static final int STATE_WAITING_FOCUS = 1;
    private static final int STATE_WAITING_MANUAL_FOCUS = 3;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    /**
     * Set by takePhoto; when no session is configured yet, onConfigured sees this value and calls
     * takePhoto again.
     */
    private static final int STATE_PHOTO_REQUESTED = 12;

    /**
     * Left after the recorder failed; startRecordWith only runs from idle or the record waiting
     * state, so recording stays refused until the state changes.
     */
    private static final int STATE_RECORDER_ERROR = -1;
    /**
     * Waiting states while FlashActivity starts; the receiver resumes openCamera or startRecord
     * when it finds one of them.
     */
    private static final int STATE_INIT_WAITING_FLASH_ACTIVITY = 13;
    private static final int STATE_RECORD_WAITING_FLASH_ACTIVITY = 14;

    /**
     * True when the peer asked for a frame that was not ready yet; photoCallback then sends the
     * next frame at once.
     */
    private boolean photoPending = false;
    /**
     * Set when a rebuild is asked for before the session being created is configured; onConfigured
     * then creates another session instead of using that one.
     */
    private boolean restartSession = false;
    private CameraCaptureSession captureSession = null;
    private FrameSize frameSize = new FrameSize(360, 360, true);
    /**
     * True between FlashActivity's prepared and closed broadcasts; on Android 11 and later the
     * camera, recorder, sound and noise detector wait for it.
     */
    private Boolean flashReady = false;

    /**
     * Attempts counted by retryCamera, shared by camera, recorder, sound and noise retries; at 4
     * no more retries are allowed.
     */
    private int retryCount = 0;
    /**
     * LENS_FACING of the configured camera, back when unreported; front cameras rotate the other
     * way in orientationFor.
     */
    private int lensFacing = 0;

    /**
     * When true the preview frame keeps its size and is centered and cropped; when false it is
     * scaled to fit with black borders.
     */
    private boolean fullScreen = false;
    /**
     * Sent as one field of the camera info; recomputed from billing state in initCamera and on a
     * pump message.
     */
    private boolean premium = false;

    /**
     * Records the chosen video type as a custom key and the low-memory event from checkMemory.
     */
    private FirebaseCrashlytics crashLogger = FirebaseCrashlytics.getInstance();

    /**
     * Saves the JPEG produced by captureStillPicture into a new media document, or into a plain
     * file when no document Uri is available, then draws the photo for the peer and sends tr.
     */
    private final ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image img = null;
                    // HEAVY_METHODS makes sendPendingPhoto drop frame requests while the photo is
                    // shown; the next configured session returns the state to idle.
                    setState(STATE_HEAVY_METHODS);

                    try {
                        // The reader holds a single image, so closing it in finally is what lets a
                        // later capture be delivered.
                        img = reader.acquireNextImage();
                        ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                        MediaStorage mediaStorage = new MediaStorage(context);
                        // An empty Uri string from createMediaDocument means no document was
                        // created, and the code falls back to a plain file.
                        outputUri = mediaStorage.createMediaDocument(MediaType.image, Bitmap.CompressFormat.JPEG.ordinal());

                        if (outputUri.toString().isEmpty()) {
                            outputUri = null;
                            outputFile = mediaStorage.createOutputFile(MediaType.image, Bitmap.CompressFormat.JPEG.ordinal());
                            // The channel writes from the buffer's current position and leaves it
                            // at the end; showPicture3 rewinds before reading the bytes again.
                            try (FileChannel output = new FileOutputStream(outputFile, true).getChannel()) {
                                if ((output != null) && (output.isOpen())) {
                                    output.write(buffer);

                                    // Registers the new file with the media scanner so the media
                                    // store lists it.
                                    scanMediaFile(outputFile.getAbsolutePath());
                                }
                            }
                        } else {
                            try (OutputStream output = context.getContentResolver().openOutputStream(outputUri)) {
                                if (output != null) {
                                    //noinspection RedundantCast
                                    ((Buffer) buffer).rewind();
                                    byte[] bytes = new byte[buffer.remaining()];
                                    buffer.get(bytes);
                                    output.write(bytes);
                                }
                            }
                            // Resolves the document to a File; its path is needed for Exif reading
                            // in showPicture3 and for copyToWatch.
                            outputFile = mediaStorage.uriToFile(outputUri, false);
                        }

                        // Without a path neither the Exif orientation nor the copy can work, so
                        // the catch below logs it and no tr is sent.
                        if (outputFile == null)
                            throw new IOException("File not found");

                        showPicture3(buffer, outputFile.getAbsolutePath());
                        // tr goes out only after the photo has been drawn and sent by
                        // showPicture3.
                        sendMessage(MessageCode.tr.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                        BillingDiagnostics.logException("onPictureTaken.IOException", e);
                    } finally {
                        if (img != null)
                            img.close();
                    }
                }
            };

    /**
     * Receives each preview frame as a Bitmap, paints it into previewBitmap with rotation, mask
     * and focus marker, and keeps the JPEG as photoData until the peer asks for it.
     */
    private final YuvFrameProcessor.FrameListener photoCallback = new YuvFrameProcessor.FrameListener() {
        @Override
        public void onFrame(Bitmap frame) {
            Matrix matrix = new Matrix();

            if (!fullScreen) {
                // draw black border
                canvas.drawColor(0xFF << 24);

                // Fit mode scales so the whole frame fits, e.g. a 480x360 frame into 360x360 gives
                // min(0.75, 1.0) = 0.75, an image of 360x270.
                float scale = Math.min(
                        (float) (frameSize.getWidth()) / frame.getWidth(),
                        (float) (frameSize.getHeight()) / frame.getHeight());

                // The pivot sits on the shorter axis so the image is centered there: for 480x360
                // at scale 0.75 the pivot y of 180 maps rows 0..360 to 45..315, leaving 45 px
                // black bands above and below.
                if (frame.getHeight() < frame.getWidth())
                    matrix.setScale(scale, scale, 0, frameSize.getHeight() / 2);
                else
                    matrix.setScale(scale, scale, frameSize.getWidth() / 2, 0);
            } else {
                // Full screen keeps the native size and centers it, cropping what overflows; a
                // 480x360 frame in a 360x360 frame moves left by 60 px.
                matrix.setTranslate(
                        (frameSize.getWidth() - frame.getWidth()) / 2,
                        (frameSize.getHeight() - frame.getHeight()) / 2);

            }

            // Rotates the result around the frame center by the angle from orientationFor, which
            // follows how the phone is held.
            matrix.postRotate(orientationSensor.orientationFor(lensFacing), frameSize.getWidth() / 2, frameSize.getHeight() / 2);
            canvas.drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The mask's alpha is laid over the frame only for mirrored frame sizes.
            if (frameSize.isMirrored())
                canvas.drawBitmap(maskBitmap, 0, 0, null);

            // Focus markers in the yellow stroke paint: a 70 px circle while waiting for
            // autofocus, a 30 px circle in the later photo states.
            if (state == STATE_WAITING_FOCUS)
                canvas.drawCircle(frameSize.getWidth() / 2, frameSize.getHeight() / 2, 70, paint);
            else if (state == STATE_WAITING_PRECAPTURE || state == STATE_WAITING_MANUAL_FOCUS || state == STATE_PICTURE_TAKEN)
                canvas.drawCircle(frameSize.getWidth() / 2, frameSize.getHeight() / 2, 30, paint);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // previewBitmap, not frame, is encoded, so borders, rotation, mask and marker are
            // included; quality 50 keeps each message smaller.
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            // NO_WRAP keeps the Base64 text on one line; the text starts with the enum name da
            // joined to the literal that follows.
            photoData = MessageCode.da + "ta:i;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_CLOSE | Base64.NO_WRAP);
            // A request that came in before this frame existed is answered now instead of waiting
            // for another request.
            if (photoPending)
                sendPendingPhoto();
        }
    };

    /**
     * Reacts to the device opening, closing and failing; every error closes the camera and the
     * connection except a CAMERA_DISABLED error that is retried.
     */
    private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onClosed");
            // Clearing the field stops createSession and updatePreview2 from using a closed
            // device.
            cameraDevice = null;
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Disconnection tells the user, releases everything through closeCamera, closes this
            // device object and drops the connection.
            BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onDisconnected");
            showToast(R.string.camera_not_accessible);
            closeCamera();
            cameraDevice.close();
            connection.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            switch (i) {
                /** The camera device is in use already.
                 * <p>The value of this constant is {@code 1}.</p> */
                case ERROR_CAMERA_IN_USE:
                    showToast(R.string.camera_not_accessible);
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_IN_USE");
                    break;
                /** The camera device could not be opened because
                 * there are too many other open camera devices.
                 * <p>The value of this constant is {@code 2}.</p> */
                case ERROR_MAX_CAMERAS_IN_USE:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_MAX_CAMERAS_IN_USE");
                    break;
                /** The camera device could not be opened due to a device
                 * policy.
                 * <p>The value of this constant is {@code 3}.</p> */
                case ERROR_CAMERA_DISABLED:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DISABLED");
                    // Retries only while not disposed. retryCamera sleeps 100 ms times the count,
                    // and since openCamera keeps retryCount in STATE_INIT_NO_CAMERA, the count
                    // grows until the fourth attempt stops the retries.
                    if (state != STATE_INIT && retryCamera(false)) {
                        cameraDevice.close();
                        openCamera(cameraDevice.getId());
                        return;
                    }
                    break;
                /** The camera device has encountered a fatal error.
                 * <p>The value of this constant is {@code 4}.</p> */
                case ERROR_CAMERA_DEVICE:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DEVICE");
                    break;
                /** The camera service has encountered a fatal error.
                 * <p>The value of this constant is {@code 5}.</p> */
                case ERROR_CAMERA_SERVICE:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_SERVICE");
                    break;
            }
            // Every other error, and a CAMERA_DISABLED without retry, falls through to a full
            // shutdown of camera and connection.
            closeCamera();
            cameraDevice.close();
            connection.close();
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onOpened");
            // STATE_INIT here means dispose ran while the open was pending, so the device is
            // closed at once instead of being kept.
            if (state != STATE_INIT) {
                // Sends the settings of the opened camera before its session starts.
                sendCameraInfo(cameraDevice.getId());
                CameraProcessor2.this.cameraDevice = cameraDevice;
                // Idle state lets onConfigured start the preview repeating request through
                // updatePreview2.
                setState(STATE_MEDIA_RECORDER_OFF);
                createSession();
            } else {
                cameraDevice.close();
            }
        }
    };
    /**
     * Watches results of the preview repeating request and of the AF and precapture triggers; it
     * acts only in the three waiting states, so ordinary preview results pass through it without
     * effect.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Advances the photo state machine from both partial and total results, so a capture can
        // start as soon as the 3A states allow.
        private void checkCaptureState(CaptureResult partialResult, CaptureRequest request) {
            switch (state) {
                case STATE_WAITING_FOCUS: {
                    if (isAfLocked(partialResult)) {
                        // With focus settled, capture at once when exposure and white balance are
                        // ready and no flash is needed; otherwise start the AE precapture, which
                        // moves to STATE_WAITING_PRECAPTURE.
                        if (isAeReady(partialResult) && isAwbReady(partialResult) && !needsFlash(request, partialResult))
                            captureStillPicture();
                        else
                           runPrecaptureSequence();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // We have to wait for the auto-exposure state to converge before capturing the image
                    if (isAfLocked(partialResult) && isAeReady(partialResult) && isAwbReady(partialResult) && !needsFlash(request, partialResult))
                        captureStillPicture();
                    break;
                }
                // Reached after the precapture sequence ended: a FLASH_REQUIRED exposure no longer
                // blocks the shot, only PRECAPTURE and SEARCHING do, and a missing AE state also
                // blocks.
                case STATE_WAITING_MANUAL_FOCUS: {
                    Integer aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);

                    if ((aeState != null) && (aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
                            && (aeState != CaptureResult.CONTROL_AE_STATE_SEARCHING)
                            && isAfLocked(partialResult) && isAwbReady(partialResult))
                        captureStillPicture();
                    break;
                }
                default:
            }
        }

        // Any AF state other than the two scanning ones counts as settled, so INACTIVE,
        // FOCUSED_LOCKED and NOT_FOCUSED_LOCKED all pass, while a missing state does not.
        private boolean isAfLocked(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            return (afState != null) && (afState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) && (afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            checkCaptureState(result, request);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            BillingDiagnostics.logMessage("Camera2.mPhotoCaptureCallback.onCaptureFailed()");
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            checkCaptureState(partialResult, request);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            // When the precapture trigger's sequence is aborted, the looser checks of
            // STATE_WAITING_MANUAL_FOCUS take over.
            if (state == STATE_WAITING_PRECAPTURE)
                setState(STATE_WAITING_MANUAL_FOCUS);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            // Same move when the precapture sequence completes normally.
            if (state == STATE_WAITING_PRECAPTURE)
                setState(STATE_WAITING_MANUAL_FOCUS);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        // A camera that does not report AE state is treated as ready; otherwise only CONVERGED or
        // LOCKED count.
        private boolean isAeReady(CaptureResult result) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            return (aeState == null) ||
                    (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) ||
                    (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED);
        }

        // Any AWB state except SEARCHING counts as ready, and so does a missing one.
        private boolean isAwbReady(CaptureResult result) {
            Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
            return (awbState == null) ||
                    (awbState != CaptureResult.CONTROL_AWB_STATE_SEARCHING);
        }

        // Always-flash mode needs the flash on every shot, so WAITING_PRECAPTURE never captures
        // directly in it; auto flash modes need it only when AE reports FLASH_REQUIRED.
        private boolean needsFlash(CaptureRequest request, CaptureResult result) {
            Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
            if ((aeMode != null) && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
                return true;
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            return (aeMode != null) &&
                    (((aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) || (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE))) &&
                    (aeState != null) &&
                    (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
        }
    };

    /**
     * Registers the accelerometer listener and FlashActivity's receiver right away, so dispose
     * must undo both; the camera itself is opened later, by initCamera.
     */
    CameraProcessor2(Context context, ServiceConnection connection, SAFileTransfer fileTransfer) {
        BillingDiagnostics.logMessage("CameraProcessor2()");
        this.context = context;
        this.prefs = PreferenceStore.getInstance(context);
        this.connection = connection;
        this.fileTransfer = fileTransfer;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = new OrientationSensor();
        if (sensorManager != null) {
            // SENSOR_DELAY_UI is enough here since only four coarse angles are derived from the
            // readings.
            sensorManager.registerListener(
                    orientationSensor,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }

        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.handler = new Handler();
        this.receiver = new BroadcastReceiver() {
            // Runs on the handler thread; after dispose receiver is null and already posted
            // actions return at once.
            private void handleAction(Intent intent) {
                BillingDiagnostics.logMessage("Camera2.BroadcastReceive(" + intent.getAction() + ")");
                if (receiver == null)
                    return;

                // FlashActivity is ready: resume whichever operation was parked waiting for it,
                // then ask it to stop its live view if hidden.
                if (intent.getAction().equals("INTENT_ACTION_FLASH_ACTIVITY_PREPARED")) {
                    flashReady = true;
                    if (state == STATE_INIT_WAITING_FLASH_ACTIVITY) {
                        openCamera(cameraId);
                        stopLiveView(true);
                    }
                    else if (state == STATE_RECORD_WAITING_FLASH_ACTIVITY) {
                        startRecord(recordType);
                        stopLiveView(true);
                    }

                    // Sound and noise detection skipped earlier for lack of FlashActivity start
                    // now if they are still wanted.
                    if (soundOn) {
                        if (soundPlayer == null)
                            playSound(true);
                    }

                    int detectorType = prefs.getInt("detectorType");
                    if ((detectorType == DETECTOR_TYPE_NOISE) || (detectorType == DETECTOR_TYPE_MOTION_NOISE)) {
                        if (noiseDetector == null)
                            setDetectorType(detectorType);
                    }
                } else if (intent.getAction().equals("INTENT_ACTION_FLASH_ACTIVITY_CLOSED")) {
                    flashReady = false;
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are dropped before posting, since handleAction
                // compares the action string.
                if ((intent == null) || (intent.getAction() == null))
                    return;

                // Posting moves the work onto the handler thread that the other state changes use.
                handler.post(() -> handleAction(intent));
            }
        };
        // Only FlashActivity's prepared and closed actions are received.
        IntentFilter filter = new IntentFilter("INTENT_ACTION_FLASH_ACTIVITY_PREPARED");
        filter.addAction("INTENT_ACTION_FLASH_ACTIVITY_CLOSED");

        context.registerReceiver(receiver, filter);

        // Yellow 2 px outline paint for the focus circles in photoCallback.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    /**
     * Sends a motion level as two bytes: opcode 22 and the level mapped to 1..127, e.g. 0 gives 1,
     * 0.5 gives 64 and 1 gives 127.
     */
    private void sendZoomNow(float level) {
        byte[] data = new byte[2];
        data[0] = OUTGOING_MESSAGE_ZOOM;
        data[1] = (byte) (level * 126f + 1);
        connection.sendMessage(data);
    }

    private void captureStillNow() {
        captureStillPicture();
    }

    /**
     * Called on the executor thread by the photo timer; posting puts the capture on the handler
     * thread.
     */
    private void captureStillOnHandler() {
        handler.post(() -> captureStillNow());
    }

    /**
     * Sends one preview-template request with the current settings and AF_TRIGGER_START;
     * captureCallback then waits for focus to settle.
     */
    private void lockFocus() {
        BillingDiagnostics.logMessage("Camera2.lockFocus()");
        try {
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview.getInputSurface());
            applyRequestParams(request);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Set before the capture so no result for this request is checked under the old state.
            setState(STATE_WAITING_FOCUS);

            captureSession.capture(request.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Opens the device when the CAMERA permission is granted; if FlashActivity must run first, it
     * parks in STATE_INIT_WAITING_FLASH_ACTIVITY and the receiver calls back here with cameraId.
     */
    private void openCamera(String cameraId) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if ((cameraManager != null) && (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            // FlashActivity is needed first for the activity flash mode and, on Android 11 and
            // later, for every open.
            if (((prefs.getIntOrDefault(FLASH_MODE, -1) == FlashOptions.FLASH_MODE_ACTIVITY) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) && !flashReady) {
                setState(STATE_INIT_WAITING_FLASH_ACTIVITY);
                startFlashActivity(true);
            }
            else {
                // A fresh open resets the retry count; a retry reopening from STATE_INIT_NO_CAMERA
                // keeps it so retries stay limited.
                if (state != STATE_INIT_NO_CAMERA)
                    retryCount = 0;

                setState(STATE_INIT_NO_CAMERA);

                // Reapplies the saved detector type so motion or noise detection resumes for the
                // new camera.
                setDetectorType(prefs.getIntOrDefault("detectorType", DETECTOR_TYPE_NONE));
                try {
                    // Results arrive on cameraCallback; with a null handler the calling thread's
                    // looper delivers them.
                    cameraManager.openCamera(cameraId, cameraCallback, null);
                }  catch (CameraAccessException e) {
                    handleCameraError(e);
                }
            }
        }
    }

    /**
     * Created on the first audio chunk with a nonzero rate byte, reused for later chunks and
     * released in dispose.
     */
    AudioTrack audioTrack = null;
    static final int SAMPLE_RATE_SHORT = 44100;
    /**
     * Plays one chunk: byte 0 is the opcode, byte 1 divides 44100 to give the playback rate, and
     * each following pair of bytes forms one 16-bit sample.
     */
    private void playAudioChunk(byte[] data) {
        // Chunks shorter than two bytes are dropped, and so is a first chunk whose rate byte is 0,
        // which would divide by zero.
        if ((data.length < 2) || ((audioTrack == null) && (data[1] == 0)))
            return;

        if (audioTrack == null) {
            // Buffer of three chunks or the platform minimum, whichever is larger, e.g. a 1002
            // byte chunk asks for 3006 bytes when the minimum is smaller.
            int audioTrackBufferSize = Math.max(3 * data.length,
                    AudioTrack.getMinBufferSize(SAMPLE_RATE_SHORT,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT)); // in bytes
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE_SHORT,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    audioTrackBufferSize,
                    AudioTrack.MODE_STREAM);
            // The rate is set only when the track is created, e.g. a rate byte of 2 gives 22050
            // Hz; later chunks' rate bytes are ignored.
            audioTrack.setPlaybackRate(SAMPLE_RATE_SHORT / data[1]);
            audioTrack.play();
        }

        // Two bytes per sample after the two header bytes, e.g. a 1002 byte chunk gives 500
        // samples; an odd trailing byte is dropped.
        short[] sound = new short[(data.length - 2) / 2];

        // Each sample combines its two signed bytes with fixed constants and is scaled by 4 into a
        // 16-bit value.
        for (int i = 0, j = 2; i < sound.length; i ++, j += 2)
            sound[i] = (short)((data[j] + data[j + 1] * 128 - 8321) * 4);
        // WRITE_NON_BLOCKING returns without waiting, so samples that do not fit in the buffer at
        // that moment are not played.
        audioTrack.write(sound, 0, sound.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    /**
     * Broadcasts FlashActivity's stop action with ifHidden as onlyIfHidden; the activity decides
     * what to do with it.
     */
    private void stopLiveView(boolean ifHidden) {
        BillingDiagnostics.logMessage("Camera2.stopLiveView(" + ifHidden + ")");
        Intent intent = new Intent(FlashActivity.stopAction);
        intent.putExtra("onlyIfHidden", ifHidden);
        context.sendBroadcast(intent);
    }

    /**
     * Toggles between recording and paused on Android 7 and later only; pp is sent on both
     * transitions, and the state is set before the recorder call.
     */
    private void pauseRecord() {
        BillingDiagnostics.logMessage("Camera2.pauseRecord()");
        if (recorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (state == STATE_MEDIA_RECORDER_PAUSED) {
                    BillingDiagnostics.logMessage("resuming...");
                    setState(STATE_MEDIA_RECORDER_RECORDING);
                    recorder.resume();
                    sendMessage(MessageCode.pp.toString());
                } else if (state == STATE_MEDIA_RECORDER_RECORDING) {
                    BillingDiagnostics.logMessage("pausing...");
                    setState(STATE_MEDIA_RECORDER_PAUSED);
                    recorder.pause();
                    sendMessage(MessageCode.pp.toString());
                }
            }
        }
    }

    private void playSound(boolean play) {
        updateSound(play, true);
    }

    /**
     * Starts or stops the sound player. On each stop the player restarts while retryCamera allows;
     * retry true resets the shared count for the first stop.
     */
    private void updateSound(boolean play, final boolean retry) {
        BillingDiagnostics.logMessage("Camera2.playSound(" + play + ")");
        if (play) {
            if (soundPlayer == null) {
                // Without FlashActivity on Android 11 and later only the activity is started; the
                // receiver starts the player once it is ready and soundOn is still set.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && !flashReady) {
                    startFlashActivity(true);
                }
                else
                    soundPlayer = new SoundPlayer(context, new SoundPlayer.SoundPlayerListener() {

                        @Override
                        public void onStopped() {
                            soundPlayer = null;

                            if (retryCamera(retry))
                                updateSound(true, false);
                        }

                        @Override
                        public void onAudio(byte[] byteData) {
                            // Audio bytes are posted to the handler and then sent to the peer
                            // unchanged.
                            handler.post(() -> sendData(byteData));
                        }

                        private void sendData(byte[] data) {
                            connection.sendMessage(data);
                        }

                        @Override
                        public void onStarted() {
                            // Once the player runs, FlashActivity's live view is stopped if
                            // hidden.
                            stopLiveView(true);
                        }
                    });
            }
        }
        else if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    }

    /**
     * Rebuilds the capture session so its surfaces match the current state, e.g. to add the
     * recorder surface or to return to preview after a photo; with no session yet, the flag makes
     * onConfigured rebuild the one being created.
     */
    private void recreateSession() {
        if (cameraDevice == null)
            return;

        if (captureSession != null) {
            BillingDiagnostics.logMessage("Camera2.recreateSession() mCaptureSession");
            try {
                // Pending captures are aborted before closing; errors are ignored because the
                // session is closed and replaced either way.
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                captureSession.close();
                captureSession = null;
            }
            createSession();
        } else {
            BillingDiagnostics.logMessage("Camera2.recreateSession() mRestartSessionFlag");
            restartSession = true;
        }
    }

    /**
     * In zoom mode only the sign of delta matters and each step is 0.5; other modes step the
     * option index and rebuild the preview request.
     */
    private void adjustControl(int delta) {
        if (controlMode == ControlMode.zoom) {
            if (delta > 0)
                zoomIn();
            else
                zoomOut();
        } else if (getOptions(controlMode) != null) {
            getOptions(controlMode).adjust(delta);
            updatePreview2();
        }
    }

    // ************************************* Constants ***********************************
    private static final byte DETECTOR_TYPE_NONE = 1;
    /**
     * Detector types 1 to 4 as used by applyDetectorType, which ignores any other value;
     * MOTION_NOISE runs both detectors.
     */
    private static final byte DETECTOR_TYPE_MOTION = 2;
    private static final byte DETECTOR_TYPE_NOISE = 3;
    private static final byte DETECTOR_TYPE_MOTION_NOISE = 4;

    // first byte of a binary message
    private static final byte INCOMING_MESSAGE_AUDIO = 10;
    /**
     * Binary opcodes are matched on data[0] before any text parsing. AUDIO and BRIGHTNESS share
     * values with the text commands IN and PLAY_SOUND, which cannot clash because text commands
     * start with ASCII digit bytes 48 to 57.
     */
    private static final byte INCOMING_MESSAGE_BRIGHTNESS = 15;
    private static final byte INCOMING_MESSAGE_DETECTOR_TYPE = 20;
    private static final byte INCOMING_MESSAGE_SENSITIVITY = 23;
    private static final byte INCOMING_MESSAGE_MOVE = 25;
    private static final byte INCOMING_MESSAGE_FULLSCREEN = 26;

    // numbers sent as text
    private static final byte INCOMING_MESSAGE_INIT = 1;
    /**
     * The whole payload is parsed as a decimal integer, e.g. the text 2 requests a photo and 14
     * copies the last file.
     */
    private static final byte INCOMING_MESSAGE_TAKE_PHOTO = 2;
    private static final byte INCOMING_MESSAGE_TAKE_VIDEO = 3;
    private static final byte INCOMING_MESSAGE_PAUSE_VIDEO = 4;
    private static final byte INCOMING_MESSAGE_DONE_CLICK = 5;
    private static final byte INCOMING_MESSAGE_DELETE_FILE = 6;
    private static final byte INCOMING_MESSAGE_SEND_REQUESTED_FILE = 7;
    private static final byte INCOMING_MESSAGE_CAMERA_FACING = 8;
    private static final byte INCOMING_MESSAGE_CAMERA_TYPE = 9;
    private static final byte INCOMING_MESSAGE_IN = 10;
    private static final byte INCOMING_MESSAGE_OUT = 11;
    private static final byte INCOMING_MESSAGE_COPY_2_WATCH = 14;
    private static final byte INCOMING_MESSAGE_PLAY_SOUND = 15;
    private static final byte INCOMING_MESSAGE_TAKE_AUDIO = 16;

    /**
     * Flash commands use values above 255 and are reached only through text parsing; 202 maps to
     * option index 2, 203 to 1, 204 to 0 and 210 to FLASH_MODE_ACTIVITY.
     */
    private static final int INCOMING_MESSAGE_FLASH_OFF = 202;
    private static final int INCOMING_MESSAGE_FLASH_ON = 203;
    private static final int INCOMING_MESSAGE_FLASH_AUTO = 204;
    private static final int INCOMING_MESSAGE_FLASH_ACTIVITY = 210;

    /**
     * Outgoing binary opcodes: 22 carries a motion level from sendZoomNow and 21 a noise level
     * from the noise detector.
     */
    private static final byte OUTGOING_MESSAGE_ZOOM = 22;
    private static final byte OUTGOING_MESSAGE_LIGHT = 21;

    /**
     * Preference keys; the per-camera ones are used with the camera id appended.
     */
    private static final String FLASH_MODE = "flashMode2";
    private static final String EXPOSURE = "exposure2";
    private static final String WHITE_BALANCE = "whiteBalance2";
    private static final String COLOR_EFFECT = "colorEffect2";
    private static final String SCENE_MODE = "sceneMode2";
    private static final String PREF_PHOTO_SIZE_LIST = "photoSizeList";
    /**
     * Joins the fields of the camera info string.
     */
    private static final String PREF_SEPARATOR = ";";

    private static final String VIDEO_TYPE = "videoType";
    private static final String PREF_VIDEO_TYPE_LIST = "videoTypeList";
    private static final String PREF_PHOTO_SIZE = "photoSize";
    // ==============================================================================================================

    private void setZoom(float value) {
        // Clamps to 1..maxZoom and sends lm at a limit: with maxZoom 4, zoom 3.5 plus 0.5 gives 4
        // without lm, and the next step sends lm and stays at 4.
        if (value > maxZoom) {
            value = maxZoom;
            sendMessage(MessageCode.lm.toString());
        } else if (value < 1) {
            sendMessage(MessageCode.lm.toString());
            value = 1;
        }
        // The request is rebuilt only when the zoom really changed.
        if (zoom != value) {
            zoom = value;
            updatePreview2();
        }
    }

    /**
     * Pans the crop center per unit by a tenth of the shorter active side divided by zoom; ax and
     * ay are centered on 2, so 1 and 3 move one step each way and 2 does not move.
     */
    private void moveFocus(int ax, int ay) {
        // e.g. a 4000x3000 array at zoom 2 gives 3000 / 10 / 2 = 150 per step.
        float percentX = Math.min(activeArea.width(), activeArea.height()) / 10f / zoom;
        int angle = orientationSensor.orientationFor(lensFacing);
        Point newLocation = new Point(focusPoint);
        // Axes swap for angles 90 and 270. Integer division makes the factor -1 or +1 times the
        // step, e.g. angle 90 gives (90 - 180) / 90 = -1 and 270 gives 1.
        if ((angle != 0) && (angle != 180)) {
            float factor = (angle - 180) / 90 * percentX;
            newLocation.x = (int) (newLocation.x + (ay - 2) * factor);
            newLocation.y = (int) (newLocation.y + factor * (ax - 2));
        }
        else {
            // For 0 and 180 the same rule applies, e.g. angle 0 gives (0 - 90) / 90 = -1 and 180
            // gives 1.
            float factor = (angle - 90) / 90 * percentX;
            newLocation.x = (int) (newLocation.x - (ax - 2) * factor);
            newLocation.y = (int) (newLocation.y + factor * (ay - 2));
        }
        // Keeps the crop inside the array: x stays within halfBorderW..width - halfBorderW, e.g.
        // 1000..3000 for a width of 4000 at zoom 2, and lm reports each clamp.
        if (activeArea != null) {
            int halfBorderW = (int) (activeArea.centerX() / zoom);
            if (newLocation.x > activeArea.width() - halfBorderW) {
                newLocation.x = activeArea.width() - halfBorderW;
                sendMessage(MessageCode.lm.toString());
            }
            else if (newLocation.x < halfBorderW) {
                newLocation.x = halfBorderW;
                sendMessage(MessageCode.lm.toString());
            }
            int halfBorderH = (int) (activeArea.centerY() / zoom);
            if (newLocation.y > activeArea.height() - halfBorderH) {
                newLocation.y = activeArea.height() - halfBorderH;
                sendMessage(MessageCode.lm.toString());
            }
            else if (newLocation.y < halfBorderH) {
                newLocation.y = halfBorderH;
                sendMessage(MessageCode.lm.toString());
            }
        }
        // Only a real move rebuilds the request.
        if (!focusPoint.equals(newLocation)) {
            focusPoint.set(newLocation.x, newLocation.y);
            updatePreview2();
        }
    }

    /**
     * Copies the current flash, crop, exposure, scene, effect and white balance settings into a
     * request; the preview, AF trigger, precapture and record requests all take their settings
     * from here.
     */
    private void applyRequestParams(final CaptureRequest.Builder requestBuilder) {
        BillingDiagnostics.logMessage("Camera2.setRequestBuilderParams()");
        // With a flash unit the option's AE and flash modes are used and FlashActivity's live view
        // is stopped; without one auto flash AE is set, and the activity flash preference starts
        // the visible FlashActivity.
        if (flashOptions != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, flashOptions.getAeMode());
            requestBuilder.set(CaptureRequest.FLASH_MODE, flashOptions.getFlashValue());
            stopLiveView(false);
        }
        else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            if (prefs.getIntOrDefault(FLASH_MODE, -1) == FlashOptions.FLASH_MODE_ACTIVITY)
                startFlashActivity(false);
        }

        // Crop region centered on focusPoint with half sizes center over zoom, e.g. a 4000x3000
        // array at zoom 2 gives a 2000x1500 crop.
        if (activeArea != null) {
            int halfBorderW = (int) (activeArea.centerX() / zoom);
            int halfBorderH = (int) (activeArea.centerY() / zoom);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(
                    focusPoint.x - halfBorderW, focusPoint.y - halfBorderH,
                    focusPoint.x + halfBorderW, focusPoint.y + halfBorderH));
        }

        // Compensation 0 when the camera has no exposure range.
        if (exposureControl != null)
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureControl.getValue());
        else
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

        if (sceneOptions != null) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, sceneOptions.getControlMode());
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneOptions.getSceneValue());
        } else
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        if (effectOptions != null)
            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectOptions.getEffectValue());

        // AWB falls back to AUTO when the camera lists no modes.
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, (whiteBalanceOptions !=null )? whiteBalanceOptions.getAwbValue(): CaptureRequest.CONTROL_AWB_MODE_AUTO);
    }

    /**
     * With a flash unit the option index changes only if the device supports it, then the preview
     * request is rebuilt; without one only the preference is stored and FlashActivity is shown or
     * stopped.
     */
    private void setFlashMode(int mode) {
           if (flashOptions != null) {
               flashOptions.setValue(mode);
               updatePreview2();
           } else {
               prefs.putInt(FLASH_MODE, mode);
               if (mode == FlashOptions.FLASH_MODE_ACTIVITY)
                   startFlashActivity(false);
               else
                   stopLiveView(false);
           }
    }

    /**
     * Every state change passes here so each transition is logged with old and new value.
     */
    private void setState(int state) {
        BillingDiagnostics.logMessage("Camera2.setState: " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * Sensitivities arrive one higher than stored, e.g. 3 is stored as 2; reapplying the detector
     * type pushes the new values to running detectors.
     */
    private void setSensitivities(int motion, int noise) {
        prefs.putInt("motionSens", motion - 1);
        prefs.putInt("noiseSens", noise - 1);
        setDetectorType(prefs.getIntOrDefault("detectorType", DETECTOR_TYPE_NONE));
    }

    private void setDetectorType(int type) {
        applyDetectorType(type, true);
    }

    /**
     * Stores the type and starts or stops the noise detector and the preview's motion detection to
     * match; retry controls restarts after the noise detector stops, as in updateSound.
     */
    private void applyDetectorType(final int type, boolean retry) {

        if ((type >= DETECTOR_TYPE_NONE) && (type <= DETECTOR_TYPE_MOTION_NOISE)) {

            prefs.putInt("detectorType", type);

            if ((type == DETECTOR_TYPE_NOISE) || (type == DETECTOR_TYPE_MOTION_NOISE)) {
                if (noiseDetector == null) {
                    // On Android 11 and later the noise detector waits for FlashActivity;
                    // returning here also skips the motion setup until the receiver calls
                    // setDetectorType again.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && !flashReady) {
                        startFlashActivity(true);
                        return;
                    }
                    noiseDetector = new NoiseDetector(prefs.getIntOrDefault("noiseSens", 1), new NoiseDetector.NoiseDetectorListener() {
                        @Override
                        public void onNoise(byte n) {
                            // Each noise level goes out as opcode 21 followed by the level byte.
                            byte[] data = new byte[2];
                            data[0] = OUTGOING_MESSAGE_LIGHT;
                            data[1] = n;

                            connection.sendMessage(data);
                        }

                        @Override
                        public void onStopped() {
                            // The field is cleared first so the retry below can create a new
                            // detector.
                            noiseDetector = null;

                            if (retryCamera(retry))
                                applyDetectorType(type, false);
                        }

                        @Override
                        public void onStarted() {
                            stopLiveView(true);
                        }
                    });
                } else {
                    noiseDetector.setSensitivity(prefs.getIntOrDefault("noiseSens", 1));
                }
            } else if (noiseDetector != null) {
                noiseDetector.stop();
                noiseDetector = null;
            }

            // Motion detection needs the preview processor; its levels go out through sendZoomNow.
            if (((type == DETECTOR_TYPE_MOTION) || (type == DETECTOR_TYPE_MOTION_NOISE)) && (preview != null))
                preview.startMotionDetection(prefs.getIntOrDefault("motionSens", 1), level -> sendZoomNow(level));
            else if (preview != null)
                preview.stopMotionDetection();
        }
    }

    /**
     * Steps FlashActivity's brightness and broadcasts it: a stored -1 becomes 0.5 whatever the
     * change, 3 adds 0.1 up to 1, 2 subtracts 0.1 down to 0.1, and 1 stores -1.
     */
    private void adjustBrightness(byte change) {
        double brightness = prefs.getFloat("brightFlashActivity");

        // e.g. 0.95 with change 3 becomes 1.05 and is cut to 1; 0.15 with change 2 is cut to 0.1.
        if (brightness == -1)
            brightness = 0.5;
        else if (change == 3) {
            brightness += 0.1f;
            if (brightness > 1)
                brightness = 1;
        } else if (change == 2) {
            brightness -= 0.1f;
            if (brightness < 0.1f)
                brightness = 0.1f;
        } else if (change == 1)
            brightness = -1;

        // Stored before the broadcast so startFlashActivity later passes the same brightness.
        prefs.putFloat("brightFlashActivity", (float) brightness);
        Intent intent = new Intent(FlashActivity.brightnessAction);
        intent.putExtra("brightness", (float) brightness);
        context.sendBroadcast(intent);
    }

    /**
     * Stored so configureCamera restores it for the next camera; each FULLSCREEN message flips it.
     */
    private void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        prefs.putBool("fullScreen", fullScreen);
    }

    /**
     * Launches FlashActivity in a new, cleared task without history, passing the hidden flag and
     * the stored brightness; its prepared broadcast is what sets flashReady.
     */
    private void startFlashActivity(boolean hidden) {
        Intent intent = new Intent(context, FlashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("hidden", hidden);
        intent.putExtra("brightness", prefs.getFloat("brightFlashActivity"));
        context.startActivity(intent);
    }

    /**
     * Builds a session for the preview plus either the recorder surface while recording or the
     * ImageReader otherwise; it needs device, preview and reader, so it does nothing until
     * configureCamera and the device open have both run.
     */
    private void createSession() {
        BillingDiagnostics.logMessage("Camera2.createSession()");
        if ((cameraDevice == null) || (preview == null) || (imageReader == null))
            return;

        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(preview.getInputSurface());
        // The ImageReader is left out while recording, so no still can be captured then.
        if ((state == STATE_MEDIA_RECORDER_RECORDING) || (state == STATE_MEDIA_RECORDER_ON) || (state == STATE_MEDIA_RECORDER_PAUSED)) {
            if ((recordSurface != null) && (recordSurface.isValid()))
                surfaces.add(recordSurface);
        } else
            surfaces.add(imageReader.getSurface());
        try {
            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            BillingDiagnostics.logMessage("Camera2.captureSession.onClosed()");
                            super.onClosed(session);
                        }

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            BillingDiagnostics.logMessage("Camera2.captureSession.onConfigured()");
                            // A session from a device that has since been closed or replaced is
                            // ignored.
                            if ((cameraDevice == null) || (!cameraDevice.equals(session.getDevice())))
                                return;

                            // A rebuild was asked for while this session was being made: create
                            // another with the current surfaces, which replaces this one on the
                            // device.
                            if (restartSession) {
                                restartSession = false;
                                createSession();
                            }
                            else {
                                captureSession = session;
                                // Lets the first frame of the new session go straight to the peer.
                                photoPending = true;
                                // After a photo or a stopped recording the state is HEAVY_METHODS;
                                // the rebuilt session returns it to idle here and pv tells the
                                // peer.
                                if (state == STATE_HEAVY_METHODS) {
                                    setState(STATE_MEDIA_RECORDER_OFF);
                                    sendMessage(MessageCode.pv.toString());
                                }

                                updatePreview2();

                                // A photo asked for before a session existed is taken now; the
                                // state goes back to idle first because takePhoto only runs from
                                // it.
                                if (state == STATE_PHOTO_REQUESTED) {
                                    setState(STATE_MEDIA_RECORDER_OFF);
                                    takePhoto();
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                            BillingDiagnostics.logMessage("Camera2.captureSession.onConfigureFailed()");
                        }
                    }, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (IllegalStateException ex){
            // Thrown when the device was closed meanwhile; the connection is closed without a
            // message.
            connection.close();
        }
    }

    /**
     * Zoom steps are 0.5 each way, clamped by setZoom.
     */
    private void zoomIn() {
        setZoom(zoom + 0.5f);
    }

    private void zoomOut() {
        setZoom(zoom - 0.5f);
    }

    /**
     * Starts a photo from idle: AUTO focus cameras trigger AF first, others go straight to the AE
     * precapture, and a 3 s timer forces the capture if the callbacks never reach it.
     */
    private void takePhoto() {
        BillingDiagnostics.logMessage("Camera2.takePhoto()");
        if (state != STATE_MEDIA_RECORDER_OFF)
            return;
        // Marked before the readiness check so onConfigured can take the photo once a session
        // exists.
        setState(STATE_PHOTO_REQUESTED);
        if ((cameraDevice == null) || (captureSession == null) || (requestBuilder == null))
            return;

        if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO)
            lockFocus();
        else
            runPrecaptureSequence();

        // The timer fires on the executor and posts to the handler; captureStillPicture cancels it
        // when the callback path captures first.
        if (executor != null)
            captureTimer = executor.schedule(
                    () -> captureStillOnHandler(), TIMER_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the single still request; its JPEG arrives in imageListener.
     */
    private void captureStillPicture() {
        try {
            BillingDiagnostics.logMessage("Camera2.captureStillPicture()");
            if (captureTimer != null)
                captureTimer.cancel(false);

            // Set before the capture so the focus marker stays small and late preview results no
            // longer match a waiting state.
            setState(STATE_PICTURE_TAKEN);

            if (cameraDevice == null)
                return;

            requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

            // Reuses the last preview builder but points it only at the ImageReader, so the still
            // keeps the same crop, flash and 3A settings.
            requestBuilder.removeTarget(preview.getInputSurface());
            requestBuilder.addTarget(imageReader.getSurface());

            // Orientation
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientationSensor.orientationFor(lensFacing));

            // Stops the preview stream before the capture; preview resumes only when a new session
            // is configured.
            captureSession.stopRepeating();
            captureSession.capture(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    private void startRecord(MediaType type) {
        startRecordWith(type, true);
    }

    /**
     * Prepares a recorder for video or audio from idle, or again after FlashActivity became ready;
     * on success the state becomes ON and the session is rebuilt, and updatePreview2 then starts
     * recording.
     */
    private void startRecordWith(MediaType type, boolean retry) {
        BillingDiagnostics.logMessage("Camera2.takeRecord()");
        if (cameraDevice == null)
            return;

        if (((state != STATE_MEDIA_RECORDER_OFF) && (state != STATE_RECORD_WAITING_FLASH_ACTIVITY))
                || ((type != MediaType.audio) && (type != MediaType.video)))
            return;

        recordType = type;
        // Parks the request; the receiver calls startRecord with recordType once FlashActivity is
        // ready.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && !flashReady) {
            setState(STATE_RECORD_WAITING_FLASH_ACTIVITY);
            startFlashActivity(true);
            return;
        }

        try {
            prepareRecorder(type);
        } catch (IOException | NumberFormatException e) {
            BillingDiagnostics.logException(e.getLocalizedMessage(), e);
            recorder.release();
            recorder = null;
            setState(STATE_RECORDER_ERROR);
            showToast(R.string.recorder_not_accessible);
            return;
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
            if (retryCamera(retry)) {
                startRecordWith(type, false);
                return;
            }
            setState(STATE_RECORDER_ERROR);
            showToast(R.string.recorder_not_accessible);
            return;
        }

        setState(STATE_MEDIA_RECORDER_ON);
        // The recorder can only start once the session includes its surface.
        recreateSession();
    }

    /**
     * Sends one preview-template request with the AE precapture trigger; captureCallback then
     * waits in STATE_WAITING_PRECAPTURE, and when the trigger's sequence ends the looser manual
     * check takes over.
     */
    private void runPrecaptureSequence() {
        BillingDiagnostics.logMessage("Camera2.runPrecaptureSequence()");
        try {
            // This is how to tell the camera to trigger.
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview.getInputSurface());
            applyRequestParams(request);
            request.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            // Tell #mCaptureCallback to wait for the precapture sequence to be set.
            setState(STATE_WAITING_PRECAPTURE);

            captureSession.capture(request.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Common end for camera access failures: log, tell the user and close the connection.
     */
    private void handleCameraError(CameraAccessException e) {
            e.printStackTrace();
            BillingDiagnostics.logThrowable(e);
            showToast(R.string.camera_not_accessible);
            connection.close();
    }

    private void scanMediaFile(String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }

    /**
     * Same encoding as the preview frames but sent at once, outside the photoData request
     * handshake.
     */
    private void sendPhotoBitmap(Bitmap bitmap) {
        if ((bitmap == null) || (connection == null))
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();

        connection.sendMessage(MessageCode.da + "ta:i;base64," + Base64.encodeToString(b, Base64.NO_WRAP));
    }

    /**
     * initCamera shows an error and stops if any of these is not granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Photo timeout in milliseconds.
     */
    private static final int TIMER_INTERVAL = 3_000;

    /**
     * Sleeps on the calling thread for 100 ms times the new count and reports whether fewer than
     * four attempts are counted: reset gives count 1, 100 ms and true, and three more calls sleep
     * 200, 300 and 400 ms, the last returning false.
     */
    private boolean retryCamera(boolean reset) {
        BillingDiagnostics.logMessage("Camera2.trySeveralTimes()");
        if (reset)
            retryCount = 0;
        int delta = ++retryCount * 100;
        try {
            Thread.sleep(delta);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return retryCount < 4;
    }

    /**
     * Releases in dependency order: the recorder first so its file is finished, then session,
     * device, preview processor and ImageReader; errors from objects already closed are ignored.
     */
    private void closeCamera() {
        BillingDiagnostics.logMessage("Camera2.closeCamera(" + ((cameraDevice == null)? "null)": "...)"));
        stopRecord();
        // STATE_CLOSED keeps callbacks from acting on a photo or recording state.
        setState(STATE_CLOSED);

        if (captureSession != null) {
            try {
				captureSession.stopRepeating();
                captureSession.abortCaptures();
			} catch (CameraAccessException | IllegalStateException e) {
			} finally {
				captureSession.close();
				captureSession = null;
			}
        }

        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (IllegalStateException e) {
            } finally{
                cameraDevice = null;
            }
        }

        if (preview != null) {
            preview.release();
            preview = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Rebuilds the repeating request from the current settings after any change; what it sends
     * depends on the state.
     */
    private void updatePreview2() {
        BillingDiagnostics.logMessage("Camera2.updatePreview()");
        if ((captureSession != null) && (cameraDevice != null)) {
            try {
                // Repeating stops in every case; in states other than idle and the recording
                // states nothing restarts it here.
                captureSession.stopRepeating();

                if (state == STATE_PREVIEW) {
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                    requestBuilder.addTarget(preview.getInputSurface());

                    applyRequestParams(requestBuilder);
                    // A one-off capture with AF and AE triggers cancelled releases any lock left
                    // from a photo before the repeating request goes back to idle triggers.
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

                    requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                    captureSession.capture(requestBuilder.build(), null, null);

                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                    // The preview repeating request reports to captureCallback, which ignores it
                    // while idle.
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                }

                if ((state == STATE_MEDIA_RECORDER_ON) || (state == STATE_MEDIA_RECORDER_RECORDING) || (state == STATE_MEDIA_RECORDER_PAUSED)) {
                    // Recording uses TEMPLATE_RECORD and feeds the recorder and the preview
                    // together.
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                    if ((recordSurface != null) && (recordSurface.isValid())) {
                        requestBuilder.addTarget(recordSurface);
                    }
                    requestBuilder.addTarget(preview.getInputSurface());

                    applyRequestParams(requestBuilder);
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                    // The first rebuild after prepare starts the recorder and sends ti; later
                    // rebuilds while recording only update the request.
                    if (state == STATE_MEDIA_RECORDER_ON) {
                        try {
                            BillingDiagnostics.logMessage("Camera2.mMediaRecorder.start()");
                            recorder.start();
                            sendMessage(MessageCode.ti.toString());
                            setState(STATE_MEDIA_RECORDER_RECORDING);
                        } catch ( IllegalStateException exS) {
                            showToast(R.string.recorder_not_accessible);
                            connection.close();
                        }
                    }
                }

            } catch (CameraAccessException e) {
                handleCameraError(e);
            } catch (IllegalStateException ex) {
                BillingDiagnostics.logError("updatePreview() IllegalStateException - " + ex.getMessage());
                connection.close();
            }
        }
    }

    /**
     * Fills the per-camera video type and list when either is empty: the type defaults to the
     * first quality id from 8 down to 4 that has a profile whose mode name is not NON, and the
     * list holds all such names in that order.
     */
    private void ensureVideoType(String cameraId) {
        String availableTypes = prefs.getString(PREF_VIDEO_TYPE_LIST + cameraId);
        String selectedType = prefs.getString(VIDEO_TYPE + cameraId);
        // Camera ids are parsed as ints because CamcorderProfile takes an int id.
        int id = Integer.valueOf(cameraId);
        if (availableTypes.isEmpty() || selectedType.isEmpty()) {
            List<String> typeList = new ArrayList<>();

            String type = selectedType;
            if (selectedType.isEmpty()) {
                for (int i = 8; i >= 4; i--) {
                    if (CamcorderProfile.hasProfile(id, i)) {
                        String mode = DeviceInfo.getVideoModeName(i);
                        if (!mode.equals("NON")) {
                            type = mode;
                            break;
                        }
                    }
                }
            }

            for (int i = 8; i >= 4; i--) {
                if (CamcorderProfile.hasProfile(id, i)) {
                    String mode = DeviceInfo.getVideoModeName(i);
                    if (!mode.equals("NON")) {
                        typeList.add(mode);
                    }
                }
            }

            prefs.putString(VIDEO_TYPE + cameraId, type);
            prefs.putStringList(PREF_VIDEO_TYPE_LIST + cameraId, typeList);
        }
    }

    /**
     * Builds the photo size list offered to the peer and returns the size to capture: the size
     * whose label matches the saved one, else choices[0]; null choices give 320x240.
     */
    private Size chooseFileSize(Size[] choices, String cameraId, int facing) {
        if (choices != null) {
            Size selectedSize = choices[0];
            Size recommendedSize = choices[choices.length/2];
            String prefSavedSize = prefs.getString(PREF_PHOTO_SIZE + cameraId);
            List<String> list = new ArrayList<>();
            List<String> listNormal = new ArrayList<>();
            List<String> listWide = new ArrayList<>();
            List<String> listSquare = new ArrayList<>();
            // Offer only sizes of at least 0.9 megapixels
            for (Size option : choices) {
                if ((option.getWidth() * option.getHeight()) >= 900_000) {
                    String type;
                    // Ratios above 1.55 count as 16:9 and the rest as 4:3, e.g. 1920x1080 at 1.78
                    // is 16:9 and 1600x1200 at 1.33 is 4:3.
                    if (option.getWidth() == option.getHeight())
                        type = "1:1 (";
                    else if (((float) option.getWidth()) / option.getHeight() > 1.55)
                        type = "16:9 (";
                    else
                        type = "4:3 (";

                    // Megapixels are rounded to one decimal, e.g. 4000x3000 gives 120 + 0.5
                    // truncated to 120, then 12.0, so the label reads 4:3 (12.0 M) 4000x3000.
                    String item = type + (int) ((option.getWidth() * option.getHeight() / 100_000f) + 0.5) / 10f + " M) " + option.getWidth() + "x" + option.getHeight();
                    // The label saved from a photo message must match this text exactly to pick
                    // the size.
                    if (prefSavedSize.equals(item))
                        selectedSize = option;
                    if (option.getWidth() == option.getHeight())
                        listSquare.add(item);
                    else if (((float) option.getWidth()) / option.getHeight() > 1.55)
                        listWide.add(item);
                    else
                        listNormal.add(item);
                }
            }

            // Each ratio class offers its first size, and back cameras also get a middle one, e.g.
            // five 4:3 sizes add index min(3, 4) = 3 and two add index 1.
            if (listNormal.size() > 0)  {
                list.add(listNormal.get(0));
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (listNormal.size() > 1) {
                        list.add(listNormal.get(Math.min(listNormal.size() / 2 + 1, listNormal.size() - 1)));
                    }
                }
            }

            if (listWide.size() > 0) {
                list.add(listWide.get(0));
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (listWide.size() > 1) {
                        list.add(listWide.get(listWide.size() / 2));
                    }
                }
            }

            if (listSquare.size() > 0) {
                list.add(listSquare.get(0));
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (listSquare.size() > 1) {
                        list.add(listSquare.get(listSquare.size() / 2));
                    }
                }
            }

            // With no saved choice the first offered label becomes the saved one and is used from
            // the next configuration on.
            if (prefSavedSize.isEmpty() && !list.isEmpty())
                prefs.putString(PREF_PHOTO_SIZE + cameraId, list.get(0));

            // The list is rewritten on every configuration so it follows the current camera.
            prefs.putStringList(PREF_PHOTO_SIZE_LIST + cameraId, list);

            return selectedSize;

        } else {
            return new Size(320, 240);
        }
    }

    /**
     * Stops an active or paused recording, scans the file and sends tr; a stop that throws deletes
     * the partial output instead. The recorder is released in any state.
     */
    private void stopRecord() {
        BillingDiagnostics.logMessage("Camera2.stopRecord()");
        if (recorder != null) {
            if ((state == STATE_MEDIA_RECORDER_RECORDING) || (state == STATE_MEDIA_RECORDER_PAUSED)) {
                // HEAVY_METHODS holds preview frames until DONE_CLICK rebuilds the session.
                setState(STATE_HEAVY_METHODS);
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // MediaRecorder.stop throws when no valid data was recorded, e.g. a stop right
                    // after start; the output is deleted then.
                    deleteFile();
                }
                MediaStorage mediaStorage = new MediaStorage(context);
                // A recording into a document is resolved to a File so it can be scanned and later
                // copied.
                if (outputUri != null)
                    outputFile = mediaStorage.uriToFile(outputUri, false);

                if (outputFile != null)
                    scanMediaFile(outputFile.getAbsolutePath());

                sendMessage(MessageCode.tr.toString());
             }
            recorder.release();
            recorder = null;
        }
        if (recordSurface != null)
            recordSurface.release();
    }

    /**
     * Opens the first usable camera, by list index, whose facing differs from the current one;
     * when the last index does not match either, nothing changes.
     */
    private void switchCameraFacing() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // No switching while a camera is still opening or waiting for FlashActivity.
        if ((state == STATE_INIT_NO_CAMERA) || (state == STATE_INIT_WAITING_FLASH_ACTIVITY) || (cameraManager == null) || (cameraDevice == null))
            return;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);

            int facing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;
            int id = -1;

            do {
                id ++;
                id %= cameraManager.getCameraIdList().length;

                characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[id]);

                integer = characteristics.get(CameraCharacteristics.LENS_FACING);

                int currentFacing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean isCameraSupported = CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
                boolean isLogicalMultiCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
                // A camera qualifies when it is backward compatible and faces the other way; a
                // logical multi-camera qualifies only when its id is the current one.
                if (isCameraSupported && (currentFacing != facing) && (!isLogicalMultiCamera ||cameraDevice.getId().equals(cameraManager.getCameraIdList()[id])))
                    break;
                // Checked after the match test so the last index can still be chosen.
                if (id == cameraManager.getCameraIdList().length - 1)
                    return;
            } while (true);

            // openCameraFacing takes the list index, not the id string.
            openCameraFacing(id);

        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Cycles to the next usable camera with the same facing, starting after the current index and
     * wrapping; since openCameraFacing only opens backward compatible cameras, coming round to the
     * current one ends the search.
     */
    private void switchCameraType() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if ((state == STATE_INIT_NO_CAMERA) || (state == STATE_INIT_WAITING_FLASH_ACTIVITY) || (cameraManager == null) || (cameraDevice == null))
            return;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);

            int facing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;
            // Position of the open camera in the id list, e.g. 1 when the list is 0, 1, 2 and
            // camera 1 is open, so the search starts at index 2.
            int id = Arrays.asList(cameraManager.getCameraIdList()).indexOf(cameraDevice.getId());

            do {
                id ++;
                id %= cameraManager.getCameraIdList().length;

                characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[id]);

                integer = characteristics.get(CameraCharacteristics.LENS_FACING);

                int currentFacing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean isCameraSupported = CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
                boolean isLogicalMultiCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
                if (isCameraSupported && (currentFacing == facing) && (!isLogicalMultiCamera || cameraDevice.getId().equals(cameraManager.getCameraIdList()[id])))
                    break;
            } while (true);

            openCameraFacing(id);

        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Maps a control mode to its option object, which is null when the camera lacks that control.
     */
    private Adjustable getOptions(ControlMode mode) {
        switch (mode) {
            case flash:
                return flashOptions;
            case exposure:
                return exposureControl;
            case wb:
                return whiteBalanceOptions;
            case effect:
                return effectOptions;
            case scene:
                return sceneOptions;
            default:
                return null;
        }
    }

    /**
     * Stores a per-camera setting from a photo or video text message, then reopens the saved
     * camera index so the new size or type takes effect.
     */
    private void saveSetting(String settingNamePrefix, String typeName) {
        if (!((cameraDevice == null)|| (typeName == null) || (typeName.length() <= 0))){
            prefs.putString(settingNamePrefix + cameraDevice.getId(), (typeName));
            openCameraFacing(prefs.getIntOrDefault("cameraFacingInt", 0));
        }
    }

    /**
     * Decodes the saved photo at reduced size, writes a JPEG copy at quality 85 into the external
     * cache with the source's Exif orientation, sends fs and hands the copy to the file transfer
     * for the connected peer agent.
     */
    private void copyToWatch(File file) {
        if (file == null)
            return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        // Sample size aims at about three times the frame, e.g. a 4000x3000 photo and a 360x360
        // frame give min(3, 2) = 2, decoding 2000x1500; a photo too small for that gives 0 and
        // decodes at full size.
        options.inSampleSize = Math.min(options.outWidth / frameSize.getWidth() / 3, options.outHeight / frameSize.getHeight() / 3);
        Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (picture == null)
            return;

        try {
            File copy = new File(context.getExternalCacheDir(), file.getName());
            try (FileOutputStream output = new FileOutputStream(copy)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 85, output);
                picture.recycle();
                output.flush();

                ExifInterface sourceExif = new ExifInterface(file.getAbsolutePath());
                ExifInterface copyExif = new ExifInterface(copy.getAbsolutePath());
                // Only the orientation tag is copied, since compressing the bitmap writes a JPEG
                // without the source's Exif data.
                copyExif.setAttribute(ExifInterface.TAG_ORIENTATION, sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                copyExif.saveAttributes();

                sendMessage(MessageCode.fs.toString());
                fileTransfer.send(connection.getConnectedPeerAgent(), copy.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            BillingDiagnostics.logThrowable(e);
        }
    }

    /**
     * Deletes the last output, as a document when it has a Uri and as a file otherwise, clears
     * both fields and rebuilds the session so the state leaves HEAVY_METHODS.
     */
    private void deleteFile() {
        BillingDiagnostics.logMessage("Camera2.deleteFile()");
        if (outputUri == null) {
            if (outputFile == null)
                return;

            String path = outputFile.getAbsolutePath();
            // The scanner is told about the removed path so the media store drops it.
            if (outputFile.delete())
                scanMediaFile(path);
        } else {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
            } catch (IllegalArgumentException | FileNotFoundException e) {
                BillingDiagnostics.logThrowable(e);
                e.printStackTrace();
            }
        }
        outputUri = null;
        outputFile = null;
        recreateSession();
    }

    /**
     * Draws the saved JPEG into previewBitmap, downsampled, fitted and turned by its Exif
     * orientation, and sends it at once.
     */
    private void showPicture3(ByteBuffer buffer, String fileName) {
        if ((fileName == null) || (fileName.isEmpty()))
            return;

        ((Buffer) buffer).rewind();
        // Copies the whole JPEG out of the rewound buffer.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        BitmapFactory.Options optionsSize = new BitmapFactory.Options();
        optionsSize.inJustDecodeBounds = true;
        // A bounds-only decode gives the size without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, optionsSize);

        optionsSize.inJustDecodeBounds = false;
        // e.g. 4000x3000 into 360x360 gives max(11, 8) = 11, which the decoder rounds down to the
        // power of two 8, giving 500x375.
        optionsSize.inSampleSize = Math.max(
                optionsSize.outWidth / frameSize.getWidth(),
                optionsSize.outHeight / frameSize.getHeight());

        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, optionsSize);
        if (picture == null) {
            BillingDiagnostics.logError("showPicture(picture == null) " + fileName);
            return;
        }

        // Fit scale, e.g. 500x375 into 360x360 gives min(0.72, 0.96) = 0.72.
        float scale = Math.min(
                (float) (frameSize.getWidth()) / picture.getWidth(),
                (float) (frameSize.getHeight()) / picture.getHeight());

        Matrix matrix = new Matrix();

        try {
            ExifInterface exif = new ExifInterface(fileName);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            // Rotations turn the bitmap around its center, and mirrored orientations negate scale,
            // which the postScale below applies to x only.
            switch (rotation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
            }
        } catch (Exception e) {
        }
        // A negative x scale mirrors the image and the translation moves it back: (360 - 500 *
        // -0.72) / 2 = 360 places the mirrored image at 0..360, while 0.72 gives x 0 and y (360 -
        // 270) / 2 = 45.
        matrix.postScale(scale, Math.abs(scale));
        matrix.postTranslate(
                (frameSize.getWidth() - picture.getWidth() * scale) / 2,
                (frameSize.getHeight() - picture.getHeight() * scale) / 2);

        // Black background for the border areas.
        canvas.drawColor(0xFF << 24);
        canvas.drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Sends what was drawn, border included.
        sendPhotoBitmap(previewBitmap);
    }

    /**
     * Sends er plus the text to the peer and shows the same text as a toast, with the &appname;
     * placeholder replaced by the app name.
     */
    private void showToast(final int messageID) {
        final String message = context.getString(messageID).replace("&appname;", context.getString(R.string.app_name));
        sendMessage(MessageCode.er + message);

        // Toast needs a Looper on its thread, so a short-lived thread prepares one, shows the
        // toast and quits its loop after 5 s.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_LONG).show();
                new Handler().postDelayed(Looper.myLooper()::quitSafely, 5000);  // once the long toast (3.5 s) is gone
                Looper.loop();
            }
        }.start();
    }

    /**
     * Sends se plus twelve semicolon-separated fields: photo size list, photo size, video type
     * list, video type, SDK level, detector type, motion and noise sensitivity, flash mode
     * preference, 1 when a flash unit exists, premium flag and the camera type.
     */
    private void sendCameraInfo(String cameraId) {
        String data = prefs.getString(PREF_PHOTO_SIZE_LIST + cameraId) + PREF_SEPARATOR + prefs.getString(PREF_PHOTO_SIZE + cameraId)
                + PREF_SEPARATOR + prefs.getString(PREF_VIDEO_TYPE_LIST + cameraId) + PREF_SEPARATOR
                + prefs.getString(VIDEO_TYPE + cameraId) + PREF_SEPARATOR + Build.VERSION.SDK_INT + PREF_SEPARATOR
                + prefs.getIntOrDefault("detectorType", DETECTOR_TYPE_NONE) + PREF_SEPARATOR + prefs.getIntOrDefault("motionSens", 1)
                + PREF_SEPARATOR + prefs.getIntOrDefault("noiseSens", 1) + PREF_SEPARATOR + prefs.getIntOrDefault(FLASH_MODE, -1) + PREF_SEPARATOR
                + ((flashOptions == null)? 0: 1) + PREF_SEPARATOR + (premium ? '1' : '0') + PREF_SEPARATOR + getCameraType(cameraId);
        sendMessage(MessageCode.se + data);
    }

    /**
     * Every text to the peer is logged here first.
     */
    private void sendMessage(String message) {
        BillingDiagnostics.logMessage("Camera.sendMessage: " + message);
        connection.sendMessage(message);
    }

    /**
     * Answers a frame request: sends the waiting frame and clears it, or marks the request so
     * photoCallback sends the next frame; during HEAVY_METHODS requests are dropped without
     * marking.
     */
    private void sendPendingPhoto() {
        if (state == STATE_HEAVY_METHODS)
            return;

        if (photoData != null) {
            connection.sendMessage(photoData);
            photoData = null;
            photoPending = false;
        }
        else
            photoPending = true;
    }

    /**
     * Reads one camera's characteristics into the fields the requests use, then creates the
     * ImageReader and the preview processor; it must run before the device opens because
     * createSession needs both.
     */
    private void configureCamera(String cameraId, CameraCharacteristics characteristics, StreamConfigurationMap map) {

        CameraProcessor2.this.cameraId = cameraId;

        Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);
        this.lensFacing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;

        // Continuous picture AF is preferred, then AUTO, otherwise 0.
        afMode = 0;
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) {
            if (CameraCapabilities.contains(modes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
                afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            else if (CameraCapabilities.contains(modes, CaptureRequest.CONTROL_AF_MODE_AUTO))
                afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        }

        Boolean supported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Flash options exist only when a flash unit is reported.
        if ((supported == null) ? false : supported) {
            modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            flashOptions = (modes == null) ? null : new FlashOptions(modes);
        } else
            flashOptions = null;

        sceneOptions = null;
        modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (modes != null) {
            // DISABLED goes in at index 0 so option index 0, and every index mapValue does not
            // know, maps to an allowed value.
            int[] selectableModes = new int[modes.length + 1];
            System.arraycopy(modes, 0, selectableModes, 1, modes.length);
            selectableModes[0] = CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
            sceneOptions = new SceneOptions(selectableModes);
        }

        modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        effectOptions = (modes == null) ? null : new EffectOptions(modes);

        modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        whiteBalanceOptions = (modes == null) ? null : new WhiteBalanceOptions(modes);

        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational rational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

        // No exposure control when the range is missing or its upper bound is 0.
        exposureControl = ((range == null) || (range.getUpper() == 0) || (rational == null)) ?
                null : new ExposureControl(range, rational.floatValue());

        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        CameraProcessor2.this.sensorOrientation = (orientation != null) ? orientation : 0;

        activeArea = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Each camera starts with the crop centered and zoom 1 in zoom mode.
        focusPoint = new Point(activeArea.centerX(), activeArea.centerY());

        Float zoomMax = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // Truncated, e.g. 4.5 becomes 4.
        maxZoom = (int) ((zoomMax == null) ? 1 : zoomMax);
        zoom = 1;
        controlMode = ControlMode.zoom;

        setFullScreen(prefs.getBool("fullScreen", true));
        ensureVideoType(cameraId);
        Size largest = chooseFileSize(map.getOutputSizes(ImageFormat.JPEG), cameraId, lensFacing);

        // maxImages 1: a new photo can be delivered only after imageListener closes the previous
        // image.
        imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, /*maxImages*/1);
        imageReader.setOnImageAvailableListener(imageListener, null);

        // Preview size with the photo's aspect, at least the frame size and at most three times
        // it, e.g. a 4000x3000 photo and a 360x360 frame accept 480x360, and the smallest accepted
        // size wins.
        Size previewSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888),
                frameSize.getWidth(), frameSize.getHeight(),
                frameSize.getWidth() * 3, frameSize.getHeight() * 3,
                largest);

        preview = new YuvFrameProcessor(context, previewSize, frameSize.getSize(), photoCallback);
    }

    /**
     * Configures a MediaRecorder in the order it requires: sources, then profile or format and
     * encoders, then the output, then prepare; video takes its input from a surface fed by the
     * capture session.
     */
    private void prepareRecorder(MediaType type) throws IOException {
        recorder = new MediaRecorder();
        recorder.setOnErrorListener((mr, what, extra) -> onRecorderError(mr, what, extra));

        String videoType = prefs.getString(VIDEO_TYPE + cameraDevice.getId());
        CamcorderProfile profile;
        int id = Integer.parseInt(cameraDevice.getId());
        // QUALITY_HIGH is the default profile, and for audio it supplies every setting.
        profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH);
        if (type == MediaType.video) {
            // Picks the profile whose mode name matches the saved video type; none matching keeps
            // QUALITY_HIGH.
            for (int i = 8; i >= 4; i -= 1) {
                if (CamcorderProfile.hasProfile(id, i)) {
                    if (videoType.equals(DeviceInfo.getVideoModeName( i))) {
                        crashLogger.setCustomKey("Cam2 video", videoType);
                        profile = CamcorderProfile.get(id, i);
                        break;
                    }
                }
            }

            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // The hint stores the device orientation at the start of recording in the file.
            recorder.setOrientationHint(orientationSensor.orientationFor(lensFacing));
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setProfile(profile);
        } else {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setOutputFormat(profile.fileFormat);
            recorder.setAudioEncoder(profile.audioCodec);
            recorder.setAudioSamplingRate(profile.audioSampleRate);
            recorder.setAudioEncodingBitRate(profile.audioBitRate);
            recorder.setAudioChannels(profile.audioChannels);
        }

        MediaStorage mediaStorage = new MediaStorage(context);
        outputUri = mediaStorage.createMediaDocument(type, profile.fileFormat);
        ParcelFileDescriptor descriptor = null;

        // Audio always goes to a plain file, and so does video when no document Uri was created.
        if (outputUri.toString().isEmpty() || (type == MediaType.audio)) {
            outputUri = null;
            outputFile = mediaStorage.createOutputFile(type, profile.fileFormat);
            if (outputFile != null)
                recorder.setOutputFile(outputFile.getAbsolutePath());
        }
        else
            recorder.setOutputFile((descriptor = Objects.requireNonNull(context.getContentResolver().openFileDescriptor(outputUri, "rw")))
                    .getFileDescriptor());

        try {
            // The descriptor is closed after prepare whether prepare succeeds or throws.
            recorder.prepare();
        } finally {
            if (descriptor != null)
                descriptor.close();
        }
        // The recorder surface exists only after prepare, and only for video.
        if (type == MediaType.video)
            recordSurface = recorder.getSurface();
    }

    /**
     * Closes the current camera and opens the one at this list index, stored as cameraFacingInt;
     * an index past the end becomes 0.
     */
    private void openCameraFacing(int facing) {
        if ((state == STATE_INIT_NO_CAMERA) || (state == STATE_INIT_WAITING_FLASH_ACTIVITY))
            return;

        closeCamera();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null)
            return;
        try {
            int id = facing;
            if (id >= cameraManager.getCameraIdList().length)
                id = 0;

            prefs.putInt("cameraFacingInt", id);

            String newCameraId = cameraManager.getCameraIdList()[id];

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(newCameraId);
            int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            boolean isCameraSupported = CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
            boolean isLogicalMultiCamera = CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);

            // Unusable or logical multi-cameras fall back to index 0; if index 0 itself is
            // unusable, CAMERA_DISABLED goes to handleCameraError, which closes the connection.
            if (!isCameraSupported || isLogicalMultiCamera) {
                if (id == 0)
                    throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
                else
                    openCameraFacing(0);
                return;
            }

            Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without facing or stream configuration the camera stays closed.
            if ((integer == null) || (map == null))
                return;

            configureCamera(newCameraId, characteristics, map);
            openCamera(newCameraId);

        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Prepares drawing buffers and opens the saved camera index; with a permission missing it only
     * shows an error, so a call from STATE_INIT leaves the state there and the next message tries
     * again.
     */
    private void initCamera() {
        premium = BillingManager.isPremium(context) || BillingManager.isTrialActive(context, null);

        for (String permission : REQUIRED_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permissions_not_granted);
                return;
            }
        }

        // One stored product id switches to a 216x432 frame without the mask.
        if (prefs.getString("productId").equals("SM-R360"))
            frameSize = new FrameSize(216, 432, false);
        previewBitmap = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);

        canvas = new Canvas(previewBitmap);

        // Only the alpha of the mask drawable is kept, for laying over mirrored frames.
        maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask, null).extractAlpha();
        openCameraFacing(prefs.getIntOrDefault("cameraFacingInt", 0));

        checkMemory();
    }

    /**
     * Estimates heap still available in MB as max minus used, e.g. max 256, total 100 and free 30
     * give 186; under 20 the peer gets ip with a message and an exception is recorded.
     */
    private void checkMemory() {
        // values in megabytes
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / 1048576L;
        long totalMemory = runtime.totalMemory() / 1048576L;
        long freeMemory = runtime.freeMemory() / 1048576L;
        long available = maxMemory - (totalMemory - freeMemory);
        BillingDiagnostics.logMessage("Memory: " + available + " (" + maxMemory + ", " + totalMemory + ", " + freeMemory + ")");
        if (available < 20L) {
            sendMessage(MessageCode.ip + context.getString(R.string.no_memory_left_on_device));
            crashLogger.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * What IN and OUT adjust; every value except zoom has an option object through getOptions.
     */
    private enum ControlMode {
        zoom, flash, exposure, wb, effect, scene
    }

    /**
     * Something IN and OUT can step; adjustControl passes +1 or -1.
     */
    public interface Adjustable {
        void adjust(int amount);
    }

    /**
     * White balance choices indexed like the whiteBalanceModeNames array; index 0 and any unknown
     * index mean AUTO.
     */
    public class WhiteBalanceOptions extends ModeOptions {

        WhiteBalanceOptions(int[] modes) {
            super(WHITE_BALANCE, modes, 0, context.getResources().getStringArray(R.array.whiteBalanceModeNames));
        }

        public int getAwbValue() {
            return mapValue(getValue());
        }

        @Override
        int mapValue(int index) {
            switch (index) {
                case 1: return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
                case 2: return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
                case 3: return CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                case 4: return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
                case 5: return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                case 6: return CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
                case 7: return CaptureRequest.CONTROL_AWB_MODE_SHADE;
                default: return CaptureRequest.CONTROL_AWB_MODE_AUTO;
            }
        }
    }

    /**
     * Color effect choices indexed like the colorFilterModeNames array; index 0 and any unknown
     * index mean OFF.
     */
    public class EffectOptions extends ModeOptions {

        EffectOptions(int[] modes) {
            super(COLOR_EFFECT, modes, 0, context.getResources().getStringArray(R.array.colorFilterModeNames));
        }

        public int getEffectValue() {
            return mapValue(getValue());
        }

        @Override
        int mapValue(int index) {
            switch (index) {
                case 1: return CaptureRequest.CONTROL_EFFECT_MODE_MONO;
                case 2: return CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE;
                case 3: return CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE;
                case 4: return CaptureRequest.CONTROL_EFFECT_MODE_SEPIA;
                case 5: return CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE;
                case 6: return CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD;
                case 7: return CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD;
                case 8: return CaptureRequest.CONTROL_EFFECT_MODE_AQUA;
                default: return CaptureRequest.CONTROL_EFFECT_MODE_OFF;
            }
        }
    }

    /**
     * Holds a choice as an index into names, with mapValue turning it into a camera constant; only
     * indexes whose constant the device lists are accepted, and each accepted change is saved
     * under prefKey.
     */
    private abstract class ModeOptions implements Adjustable {

        ArrayList<Integer> allowedValues;
        int value;

        abstract int mapValue(int value);

        private String prefKey;
        private String[] names;

        ModeOptions(String prefKey, int[] rawOptions, int defaultValue, String[] names) {
            // The device's supported constants, boxed so contains can compare them.
            this.allowedValues = new ArrayList<>(Arrays.asList(CameraCapabilities.boxed(rawOptions)));

            int value = defaultValue;

            // A preference saved with another type throws ClassCastException and the default
            // stays.
            try {
                value = prefs.getIntOrDefault(prefKey, value);
            } catch (ClassCastException ignored) {
            }

            // A saved index the device cannot use falls back to the default.
            this.value = allowedValues.contains(mapValue(value))? value: defaultValue;
            this.prefKey = prefKey;
            this.names = names;
        }

        /**
         * Steps by delta, wrapping past the last name to 0 and below 0 to the last, until an
         * allowed index is found, e.g. 8 names, index 7 and delta 1 try 0 next; meeting the start
         * index again means nothing else is allowed and nothing is saved.
         */
        @Override
        public void adjust(int delta) {
            int prevValue = value;
            do {
                value += delta;
                if (value == prevValue)
                    return;
                if (value < 0)
                    value = names.length - 1;
                else if (value >= names.length)
                    value = 0;
            } while (!allowedValues.contains(mapValue(value)));

            prefs.putInt(prefKey, value);
        }

        public int getValue() {
            return value;
        }

        /**
         * Unsupported indexes are ignored.
         */
        public void setValue(int value) {
            if (allowedValues.contains(mapValue(value))) {
                this.value = value;
                prefs.putInt(prefKey, this.value);
            }
        }
    }

    /**
     * Exposure compensation in the camera's own units, kept a multiple of 2 and within the device
     * range; each step of adjust moves by 2 units.
     */
    public class ExposureControl implements Adjustable {

        private static final int STEP = 2;

        private int value;
        private Range<Integer> range;

        ExposureControl(Range<Integer> range, float ignored) {
            value = prefs.getIntOrDefault(EXPOSURE, 0);
            // Rounded toward zero to a multiple of 2, e.g. a saved 5 becomes 4 and -3 becomes -2.
            value = STEP * (value / STEP);
            this.range = range;
            this.value = range.clamp(value);
        }

        @Override
        public void adjust(int delta) {
            value += (delta * STEP);
            // Clamped, e.g. range -12..12 stays at 12 when stepping up from 12.
            value = range.clamp(value);
            prefs.putInt(EXPOSURE, value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Flash choices by index: 0 auto flash, 1 always flash, 3 red-eye auto flash, 5 external flash
     * from Android 9, and any other index plain AE ON; index 4 also lights the torch.
     */
    public class FlashOptions extends ModeOptions {

        /**
         * Also stored as the flash preference when there is no flash unit, where it starts the
         * visible FlashActivity.
         */
        public static final int FLASH_MODE_ACTIVITY = 4;

        FlashOptions(int[] modes) {
            super(FLASH_MODE, modes, 0, context.getResources().getStringArray(R.array.flashModeNames));
        }

        @Override
        int mapValue(int index) {
            switch(index) {
                case 0:
                    return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                case 1:
                    return CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                case 3:
                    return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                case 5:
                    // Before Android 9 this gives -1, which no device lists, so index 5 is skipped
                    // there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        return -1;
                    return CaptureRequest.CONTROL_AE_MODE_ON_EXTERNAL_FLASH;
                default:
                    return CaptureRequest.CONTROL_AE_MODE_ON;
            }
        }

        public int getAeMode() {
            return mapValue(getValue());
        }

        /**
         * Only FLASH_MODE_ACTIVITY lights the torch; every other choice leaves the flash off and
         * lets the AE mode decide.
         */
        public int getFlashValue() {
            switch(getValue()) {
                case FLASH_MODE_ACTIVITY:
                    return CaptureRequest.FLASH_MODE_TORCH;
                default:
                   return CaptureRequest.FLASH_MODE_OFF;
            }
        }
    }

    /**
     * Scene choices by index: 1 action, 2 night, 3 HDR, 4 face priority, and every other index 0;
     * index 0 means no scene mode.
     */
    public class SceneOptions extends ModeOptions {

        SceneOptions(int[] modes) {
            super(SCENE_MODE, modes, 0, context.getResources().getStringArray(R.array.sceneModeNames));
        }

        @Override
        int mapValue(int index) {
            switch(index) {
                case 1: return CameraMetadata.CONTROL_SCENE_MODE_ACTION;
                case 2: return CameraMetadata.CONTROL_SCENE_MODE_NIGHT;
                case 3: return CameraMetadata.CONTROL_SCENE_MODE_HDR;
                case 4: return CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY;
                default: return  0;
            }
        }

        /**
         * Index 0 keeps auto control, any other index enables the scene mode.
         */
        public int getControlMode() {
            return (getValue() == CaptureRequest.CONTROL_SCENE_MODE_DISABLED)?
                    CaptureRequest.CONTROL_MODE_AUTO: CaptureRequest.CONTROL_MODE_USE_SCENE_MODE;
        }

        public int getSceneValue() {
            return mapValue(getValue());
        }
    }

    // 0 for a back camera, 10 otherwise, plus 0 when it is the only camera of its facing,
    // 1 for the same field of view as the other one, 2 when wider, 3 when narrower
    private int getCameraType(String cameraIdString) {

        // Without a camera manager the type is reported as 0.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        if (cameraManager == null)
            return  0;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdString);
            Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);

            int cameraType = 0;
            int facing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;

            if (facing != CameraCharacteristics.LENS_FACING_BACK)
                cameraType = 10;

            float ownFOV = computeFieldOfView(characteristics);

            int count = cameraManager.getCameraIdList().length;
            int logicalsCount = 0;
            float otherFOV = 0f;

            // Counts cameras with this facing that are backward compatible and not logical
            // multi-cameras; the loop runs from the last index down, so otherFOV ends as that of
            // the lowest-index such camera other than this one.
            while (--count >= 0) {
                characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[count]);

                integer = characteristics.get(CameraCharacteristics.LENS_FACING);

                int currentFacing = (integer == null) ? CameraCharacteristics.LENS_FACING_BACK : integer;
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean isCameraSupported = CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
                boolean isLogicalMultiCamera = CameraCapabilities.contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);

                if ((facing == currentFacing) && isCameraSupported && !isLogicalMultiCamera) {
                    logicalsCount++;
                    if (!cameraManager.getCameraIdList()[count].equals(cameraIdString))
                        otherFOV = computeFieldOfView(characteristics);
                }
            }

            // With only one such camera, only the facing base is returned.
            if (logicalsCount <= 1)
                return  cameraType;

            if (ownFOV == otherFOV)
                return  cameraType + 1;

            if (ownFOV > otherFOV)
                return  cameraType + 2;

            return  cameraType + 3;

        }  catch (CameraAccessException e) {
            handleCameraError(e);
            return  0;
        }
    }

    /**
     * Horizontal field of view in radians, 2 * atan(width / (2 * focal)), using the sensor width
     * scaled to the pre-correction active share and the first focal length; 1 when data is
     * missing.
     */
    private float computeFieldOfView(CameraCharacteristics cameraCharacteristics) {

        SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        if (physicalSize != null) {
            float phisicalWidth = physicalSize.getWidth();
            Rect correctedSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Size sizePixels = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);


            // e.g. a 6.4 mm wide sensor with 4000 of 4032 pixels active gives about 6.35 mm.
            if ((correctedSize != null) && (sizePixels != null))
                phisicalWidth *= correctedSize.width() / ((float) sizePixels.getWidth());

            float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            // e.g. 6.35 mm and a 4.7 mm focal length give 2 * atan2(6.35, 9.4), about 1.19 rad.
            if ((focalLengths != null) && (focalLengths.length > 0))
                return (float) (2d * Math.atan2(phisicalWidth, 2 * focalLengths[0]));
        }

        return 1;
    }

    /**
     * Tears down so new work stops first: the receiver is unregistered and pending posts removed
     * before the camera closes, then FlashActivity, detectors, sensor, preferences, executor,
     * sound and audio track; the state returns to STATE_INIT.
     */
    @Override
    public void dispose() {
        BillingDiagnostics.logMessage("Camera2.dispose()");

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // A null receiver makes already posted handleAction calls return at once.
            receiver = null;
        }

        // null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);

        closeCamera();

        stopLiveView(false);

        if (noiseDetector != null) {
            noiseDetector.stop();
            noiseDetector = null;
        }
        if (orientationSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(orientationSensor);
            }
            orientationSensor = null;
        }

        if (prefs != null) {
            prefs.dispose();
            prefs = null;
        }

        if (executor != null) {
            // shutdownNow also drops a pending photo timer.
            executor.shutdownNow();
        }

        playSound(false);

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        setState(STATE_INIT);

        BillingDiagnostics.logMessage("Camera2.disposed()");
    }

    /**
     * Dispatches one message: the first after creation or dispose only initializes; binary opcodes
     * are matched on data[0], the rest is parsed as a decimal text command, and non-numeric text
     * is read as a photo, video or pump setting.
     */
    @Override
    public void processData(byte[] data) {
        if (state == STATE_INIT) {
            BillingDiagnostics.logMessage("Camera2.processData: init by mCameraDevice == null");
            initCamera();
            return;
        }

        // An empty message has no opcode to read.
        if (data.length == 0)
            return;

        switch (data[0]) {
            case INCOMING_MESSAGE_AUDIO:
                playAudioChunk(data);
                return;
            case INCOMING_MESSAGE_BRIGHTNESS:
                if (data.length >= 2)
                    adjustBrightness(data[1]);
                return;
            case INCOMING_MESSAGE_DETECTOR_TYPE:
                // setDetectorType ignores values outside 1..4.
                if (data.length >= 2)
                    setDetectorType(data[1]);
                return;
            case INCOMING_MESSAGE_SENSITIVITY:
                if (data.length >= 3)
                    setSensitivities(data[1], data[2]);
                return;
            case INCOMING_MESSAGE_MOVE:
                if (data.length >= 3)
                    moveFocus(data[1], data[2]);
                return;
            case INCOMING_MESSAGE_FULLSCREEN:
                // Each FULLSCREEN message flips the mode.
                setFullScreen(!fullScreen);
                return;
        }

        // Text commands are the whole payload as a string.
        String stringData = new String(data);

        try {
            switch (Integer.parseInt(stringData)) {
                case INCOMING_MESSAGE_INIT:
                    BillingDiagnostics.logMessage("Camera2.processData: INIT");
                    initCamera();
                    break;
                case INCOMING_MESSAGE_TAKE_PHOTO:
                    BillingDiagnostics.logMessage("Camera2.processData: TAKE_PHOTO");
                    takePhoto();
                    break;
                case INCOMING_MESSAGE_TAKE_VIDEO:
                    BillingDiagnostics.logMessage("Camera2.processData: TAKE_VIDEO");
                    startRecord(MediaType.video);
                    break;
                case INCOMING_MESSAGE_PAUSE_VIDEO:
                    BillingDiagnostics.logMessage("Camera2.processData: PAUSE_VIDEO");
                    pauseRecord();
                    break;
                case INCOMING_MESSAGE_DONE_CLICK:
                    BillingDiagnostics.logMessage("Camera2.processData: DONE_CLICK");
                    // In HEAVY_METHODS after a photo or recording, DONE rebuilds the session to
                    // return to preview; otherwise it stops a running recording.
                    if (state == STATE_HEAVY_METHODS)
                        recreateSession();
                    else
                        stopRecord();
                    break;
                case INCOMING_MESSAGE_DELETE_FILE:
                    BillingDiagnostics.logMessage("Camera2.processData: DELETE_FILE");
                    deleteFile();
                    break;
                case INCOMING_MESSAGE_SEND_REQUESTED_FILE:
                    // The peer asks for the next preview frame with this command.
                    sendPendingPhoto();
                    break;
                case INCOMING_MESSAGE_CAMERA_FACING:
                    BillingDiagnostics.logMessage("Camera2.processData: CAMERA_FACING");
                    switchCameraFacing();
                    break;
                case INCOMING_MESSAGE_CAMERA_TYPE:
                    BillingDiagnostics.logMessage("Camera2.processData: CAMERA_TYPE");
                    switchCameraType();
                    break;
                case INCOMING_MESSAGE_IN:
                    BillingDiagnostics.logMessage("Camera2.processData: IN");
                    adjustControl(1);
                    break;
                case INCOMING_MESSAGE_OUT:
                    BillingDiagnostics.logMessage("Camera2.processData: OUT");
                    adjustControl(-1);
                    break;
                case INCOMING_MESSAGE_COPY_2_WATCH:
                    BillingDiagnostics.logMessage("Camera2.processData: COPY_2_WATCH");
                    copyToWatch(outputFile);
                    break;
                case INCOMING_MESSAGE_PLAY_SOUND:
                    BillingDiagnostics.logMessage("Camera2.processData: PLAY_SOUND");
                    // PLAY_SOUND toggles; soundOn also lets the receiver start sound later.
                    soundOn = !soundOn;
                    playSound(soundOn);
                    break;
                case INCOMING_MESSAGE_TAKE_AUDIO:
                    BillingDiagnostics.logMessage("Camera2.processData: TAKE_AUDIO");
                    startRecord(MediaType.audio);
                    break;
                case INCOMING_MESSAGE_FLASH_OFF:
                    setFlashMode(2);
                    break;
                case INCOMING_MESSAGE_FLASH_ON:
                    setFlashMode(1);
                    break;
                case INCOMING_MESSAGE_FLASH_AUTO:
                    setFlashMode(0);
                    break;
                case INCOMING_MESSAGE_FLASH_ACTIVITY:
                    setFlashMode(FlashOptions.FLASH_MODE_ACTIVITY);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException ex) {
            // Setting messages: photo and video take the text after the first space as the size
            // label or video type; pump rechecks premium with the text after the first colon and
            // resends the camera info.
            if (stringData.indexOf("photo") == 0)
                saveSetting(PREF_PHOTO_SIZE, stringData.substring(stringData.indexOf(" ") + 1));
            else if (stringData.indexOf("video") == 0)
                saveSetting(VIDEO_TYPE, stringData.substring(stringData.indexOf(" ") + 1));
            else if (stringData.indexOf("pump") == 0) {
                premium = BillingManager.isPremium(context) || BillingManager.isTrialActive(context, stringData.substring(stringData.indexOf(":") + 1));
                if (cameraDevice != null)
                    sendCameraInfo(cameraDevice.getId());
            } else
                BillingDiagnostics.logError(stringData + " not int. return");
        }
    }

    /**
     * Turns accelerometer readings into one of four device angles and combines it with the sensor
     * orientation.
     */
    private class OrientationSensor implements SensorEventListener {
        private int angle = 0;

        /**
         * Front cameras add the angle and back cameras subtract it, e.g. sensor 90 and angle 90
         * give 180 for front and 0 for back.
         */
        private int orientationFor(int lensFacing) {
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                return (sensorOrientation + angle) % 360;
            else
                return (sensorOrientation - angle + 360) % 360;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];

                // Use an axis only if it clearly dominates the other one
                if (Math.abs(x) > Math.abs(y * 2)) {
                    // An axis past plus or minus 4.5 sets the angle; between the thresholds the
                    // last angle is kept, so small tilts do not flip it.
                    if (x > 4.5f)
                        angle = 90;
                    else
                        if (x < -4.5f)
                            angle = 270;
                } else
                    if (Math.abs(y) > Math.abs(x * 2)) {
                        if (y > 4.5f)
                            angle = 0;
                        else
                            if (y < -4.5f)
                                angle = 180;
                    }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Orders sizes by pixel count, used to pick the smallest or largest candidate.
     */
    static class SizeAreaComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return Integer.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Picks among sizes with exactly the aspect of aspectRatio and within the max bounds: the
     * smallest that reaches the minimum, else the largest below it, else the smallest of all
     * choices whatever their aspect.
     */
    private static Size chooseSize(Size[] choices, int minWidth, int minHeight, int maxWidth, int maxHeight, Size aspectRatio) {

        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        float ratio = (float) aspectRatio.getHeight() / aspectRatio.getWidth();
        for (Size option : choices) {
            // Exact float comparison, e.g. ratio 0.75 accepts 480x360 since 480 * 0.75 is exactly
            // 360.
            if ((option.getWidth() <= maxWidth) && (option.getHeight() <= maxHeight) &&
                    (option.getHeight() == option.getWidth() * ratio)) {
                if ((option.getWidth() >= minWidth) && (option.getHeight() >= minHeight))
                    bigEnough.add(option);
                else
                    notBigEnough.add(option);
            }
        }

        if (bigEnough.size() > 0)
            return Collections.min(bigEnough, new SizeAreaComparator());
        else if (notBigEnough.size() > 0)
            return Collections.max(notBigEnough, new SizeAreaComparator());
        else
            return Collections.min(Arrays.asList(choices), new SizeAreaComparator());
    }
}
