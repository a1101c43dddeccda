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
import android.media.AudioAttributes;
import android.media.AudioFormat;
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
import android.provider.Settings;
import android.text.Html;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

import helpers.CameraCapabilities;
import roza.billing.BillingManager;
import app.obvera.util.BillingDiagnostics;
import app.obvera.util.DeviceInfo;
import app.obvera.util.MediaStorage;
import app.obvera.util.PreferenceStore;

public class CameraProcessor implements CameraHost, BillingManager.BillingListener {

    private static final int STATE_ERROR = -1;
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    private static final int STATE_RECORD = 5;
    private static final int STATE_RECORD_START = 6;
    private static final int STATE_RECORD_PAUSE = 7;
    private static final int STATE_CLOSED = 8;
    private static final int STATE_CAPTURE_STILL_PICTURE = 9;
    private static final int STATE_UNINIT = 10;
    private static final int STATE_CAMERA_OPENING = 11;
    private static final int STATE_TAKE_PICTURE = 12;
    private static final int STATE_CAMERA_TRY_OPENING = 13;
    private static final int STATE_RECORD_TRY_START = 14;

    private final MessageSink messageSink;
    private final SAFileTransfer fileTransfer;
    private final CameraHost.CameraViewport viewport;
    private Context context;
    private PreferenceStore preferences;

    private OrientationSensor orientationSensor;
    private final ScheduledExecutorService captureExecutor;
    private final ScheduledExecutorService timerExecutor;
    private final Handler mainHandler;
    private BroadcastReceiver flashReceiver;
    private Paint overlayPaint;

    private CameraProcessor.FlashControl flashControl;
    private CameraProcessor.ExposureControl exposureControl;
    private CameraProcessor.ColorEffectControl effectControl;
    private CameraProcessor.WhiteBalanceControl whiteBalanceControl;
    private CameraProcessor.SceneControl sceneControl;

    private CameraCaptureSession captureSession = null; //current captureSession data
    private CaptureRequest.Builder requestBuilder;
    private String cameraId; //camera id
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private YuvFrameProcessor previewRenderer;
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    private int retryCount = 0;
    private int state = STATE_UNINIT;
    private int sensorOrientation; //0, 90, 180 or 270
    private int lensFacing = 0; //0 - FRONT, 1 - BACK
    private int afMode;
    private CameraProcessor.ControlType selectedControl = CameraProcessor.ControlType.zoom;
    private float zoomLevel;
    private int maxZoom;
    private Rect activeArray;
    private Point focusPoint;
    private MediaRecorder mediaRecorder;
    private Surface recorderSurface;
    private DeviceInfo.MediaType recordMode;
    private NoiseDetector noiseDetector;
    private SoundPlayer soundPlayer;
    private boolean flashReady;
    private Uri mediaUri;
    private File mediaFile;
    private boolean restartSession = false;
    private boolean fullScreen = false;
    private boolean soundEnabled = false;
    private boolean premium = false;
    private BillingManager billingManager;
    private byte[] lastJpeg;
    private ScheduledFuture<?> photoTimeout;
    private ScheduledFuture<?> videoTimeout;

    private boolean pictureReady = false;

    private final FirebaseCrashlytics crashReporter
            = FirebaseCrashlytics.getInstance();

    /**
     * Saves the captured JPEG and sends a preview of it
     */
    private final ImageReader.OnImageAvailableListener onImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            setState(STATE_PICTURE_TAKEN);
            try (Image image = reader.acquireNextImage()) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                MediaStorage mediaStorage = new MediaStorage(context);
                mediaUri = mediaStorage.createMediaDocument(DeviceInfo.MediaType.image,
                        Bitmap.CompressFormat.JPEG.ordinal());
                if (mediaUri.toString().isEmpty()) {
                    mediaUri = null;
                    mediaFile = mediaStorage.createOutputFile(DeviceInfo.MediaType.image,
                            Bitmap.CompressFormat.JPEG.ordinal());
                    try (FileChannel channel = new FileOutputStream(mediaFile, true).getChannel()) {
                        if (channel != null && channel.isOpen()) {
                            channel.write(buffer);
                            scanMediaFile(mediaFile.getAbsolutePath());
                        }
                    }
                } else {
                    try (OutputStream stream = context.getContentResolver().openOutputStream(mediaUri)) {
                        if (stream != null) {
                            buffer.rewind();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            stream.write(bytes);
                        }
                    }
                    mediaFile = mediaStorage.uriToFile(mediaUri, false);
                }
                if (mediaFile == null)
                    throw new IOException("File not found");
                showPicture2(buffer, mediaFile.getAbsolutePath());
                sendCode((byte) 2);
            } catch (IOException e) {
                BillingDiagnostics.logException("onPictureTaken.IOException", e);
                if (e.getMessage().contains("No space left on device"))
                    showToast(R.string.no_space_left_on_device);
            }
        }
    };

    /**
     * Draws every preview frame and keeps it as JPEG for sending
     */
    private final YuvFrameProcessor.FrameListener previewListener = new YuvFrameProcessor.FrameListener() {
        @Override
        public void onFrame(Bitmap bitmap) {
            Matrix matrix = new Matrix();
            if (!fullScreen) {
                previewCanvas.drawColor(Color.BLACK);
                float scale = Math.min((float) viewport.getWidth() / bitmap.getWidth(),
                        (float) viewport.getHeight() / bitmap.getHeight());
                if (bitmap.getHeight() < bitmap.getWidth())
                    matrix.setScale(scale, scale, 0, viewport.getHeight() / 2);
                else
                    matrix.setScale(scale, scale, viewport.getWidth() / 2, 0);
            } else
                matrix.setTranslate((viewport.getWidth() - bitmap.getWidth()) / 2,
                        (viewport.getHeight() - bitmap.getHeight()) / 2);
            matrix.postRotate(orientationSensor.computeOrientation(lensFacing),
                    viewport.getWidth() / 2, viewport.getHeight() / 2);
            previewCanvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            if (viewport.isRound())
                drawCheckerboard(previewCanvas);
            if (state == STATE_WAITING_LOCK)
                previewCanvas.drawCircle(viewport.getWidth() / 2, viewport.getHeight() / 2, 70, overlayPaint);
            else if (state == STATE_WAITING_PRECAPTURE || state == STATE_WAITING_NON_PRECAPTURE
                    || state == STATE_CAPTURE_STILL_PICTURE)
                previewCanvas.drawCircle(viewport.getWidth() / 2, viewport.getHeight() / 2, 30, overlayPaint);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            lastJpeg = stream.toByteArray();
            if (pictureReady)
                sendPendingPicture();
        }
    };

    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
            BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onClosed");
            cameraDevice = null;
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onDisconnected");
            showToast(R.string.camera_not_accessible);
            closeCamera();
            camera.close();
            messageSink.dispose();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            switch (error) {
                case ERROR_CAMERA_IN_USE:
                    showToast(R.string.camera_not_accessible);
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_IN_USE");
                    break;
                case ERROR_MAX_CAMERAS_IN_USE:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_MAX_CAMERAS_IN_USE");
                    break;
                case ERROR_CAMERA_DISABLED:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DISABLED");
                    if (state != STATE_UNINIT && trySeveralTimes(false)) {
                        camera.close();
                        openCameraDevice(camera.getId());
                        return;
                    }
                    break;
                case ERROR_CAMERA_DEVICE:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DEVICE");
                    break;
                case ERROR_CAMERA_SERVICE:
                    BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_SERVICE");
                    break;
            }
            closeCamera();
            camera.close();
            messageSink.dispose();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            BillingDiagnostics.logMessage("Camera2.cameraDeviceStateCallback.onOpened");
            if (state != STATE_UNINIT) {
                sendCameraInfo(camera.getId());
                cameraDevice = camera;
                setState(STATE_PREVIEW);
                createSession();
            } else
                camera.close();
        }
    };

    /**
     * Tracks focus and exposure while a photo is being taken
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private boolean isAeReady(CaptureResult result) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            return aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                    || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
        }

        private boolean isAfReady(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            return afState != null && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                    && afState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
        }

        private boolean isAwbReady(CaptureResult result) {
            Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
            return awbState == null || awbState != CaptureResult.CONTROL_AWB_STATE_SEARCHING;
        }

        private boolean isFlashRequired(CaptureRequest request, CaptureResult result) {
            Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
            if (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                return true;
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            return aeMode != null
                    && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    || aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)
                    && aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        }

        private void process(CaptureResult result, CaptureRequest request) {
            switch (state) {
                case STATE_WAITING_LOCK:
                    if (isAfReady(result)) {
                        if (isAeReady(result) && isAwbReady(result) && !isFlashRequired(request, result))
                            captureStillPicture();
                        else
                            runPrecaptureSequence();
                    }
                    break;
                case STATE_WAITING_PRECAPTURE:
                    if (isAfReady(result) && isAeReady(result) && isAwbReady(result)
                            && !isFlashRequired(request, result))
                        captureStillPicture();
                    break;
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            && aeState != CaptureResult.CONTROL_AE_STATE_SEARCHING
                            && isAfReady(result) && isAwbReady(result))
                        captureStillPicture();
                    break;
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result, request);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            BillingDiagnostics.logMessage("Camera2.mPhotoCaptureCallback.onCaptureFailed() - " + failure.getReason());
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult, request);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            if (state == STATE_WAITING_PRECAPTURE)
                setState(STATE_WAITING_NON_PRECAPTURE);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            if (state == STATE_WAITING_PRECAPTURE)
                setState(STATE_WAITING_NON_PRECAPTURE);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    CameraProcessor(Context context, MessageSink messageSink, SAFileTransfer fileTransfer
            , CameraHost.CameraViewport viewport) {
        BillingDiagnostics.logMessage("CameraProcessor2()");
        this.context = context;
        preferences = PreferenceStore.getInstance(context);
        this.messageSink = messageSink;
        this.fileTransfer = fileTransfer;
        this.viewport = viewport;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = new OrientationSensor();
        if (sensorManager != null)
            sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        captureExecutor = Executors.newSingleThreadScheduledExecutor();
        timerExecutor = Executors.newSingleThreadScheduledExecutor();
        mainHandler = new Handler();
        flashReceiver = new BroadcastReceiver() {
            private void handleIntent(Intent intent) {
                BillingDiagnostics.logMessage("Camera2.BroadcastReceive(" + intent.getAction() + ")");
                if (flashReceiver != null) {
                    if (intent.getAction().equals("INTENT_ACTION_FLASH_ACTIVITY_PREPARED")) {
                        flashReady = true;
                        if (state == STATE_CAMERA_TRY_OPENING) {
                            openCameraDevice(cameraId);
                            stopLiveView(true);
                        } else if (state == STATE_RECORD_TRY_START) {
                            startRecord(recordMode);
                            stopLiveView(true);
                        }

                        if (soundEnabled && soundPlayer == null)
                            playSound(true);

                        int detectorType = preferences.getInt("detectorType");
                        if ((detectorType == 3 || detectorType == 4) && noiseDetector == null)
                            setDetectorType(detectorType);
                    } else if (intent.getAction().equals("INTENT_ACTION_FLASH_ACTIVITY_CLOSED"))
                        flashReady = false;
                }
            }

            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent != null && intent.getAction() != null)
                    mainHandler.post(() -> handleIntent(intent));
            }
        };

        IntentFilter filter = new IntentFilter("INTENT_ACTION_FLASH_ACTIVITY_PREPARED");
        filter.addAction("INTENT_ACTION_FLASH_ACTIVITY_CLOSED");
        context.registerReceiver(flashReceiver, filter);

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Color.YELLOW);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setStrokeWidth(2);

        if (preferences.needsOrderCheck())
            new Thread(this::initBilling)
                    .start();
        init();
    }

    /**
     * Get image control interface by type
     */
    private CameraProcessor.ValueAdjuster getControl(CameraProcessor.ControlType type) {
        switch (type) {
            case flash:
                return flashControl;
            case exposure:
                return exposureControl;
            case wb:
                return whiteBalanceControl;
            case effect:
                return effectControl;
            case scene:
                return sceneControl;
        }
        return null;
    }

    /**
     * Wait a growing delay and tell whether another attempt is allowed
     */
    private boolean trySeveralTimes(boolean reset) {
        BillingDiagnostics.logMessage("Camera2.trySeveralTimes()");
        if (reset)
            retryCount = 0;
        try {
            Thread.sleep(++retryCount * 100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return retryCount < 5;
    }

    /**
     * Get camera orientation and characteristics indicator
     *
     * @param cameraId camera id
     * @return 0 for a back camera, 10 otherwise, plus: 0 - only one camera of this facing; 1 - same angle; 2 - wider; 3 - narrower
     */
    private int getCameraTypeCode(String cameraId) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null)
            return 0;
        int lensFacing;
        try {
            CameraCharacteristics cameraCharacteristics
                    = cameraManager.getCameraCharacteristics(cameraId);
            Integer i = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            lensFacing = i == null ? CameraCharacteristics.LENS_FACING_BACK : i;
            i = lensFacing == CameraCharacteristics.LENS_FACING_BACK ? 0 : 10;
            float f = computeFocalAngle(cameraCharacteristics);

            int count = cameraManager.getCameraIdList().length;
            float g = 0;
            int j = 0;
            while (--count >= 0) {
                cameraCharacteristics = cameraManager
                        .getCameraCharacteristics(cameraManager.getCameraIdList()[count]);
                Integer k = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                int charLensFacing = k == null ? CameraCharacteristics.LENS_FACING_BACK : k;
                int[] caps = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (lensFacing == charLensFacing
                        && CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                        && !CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                    j++;
                    if (!cameraManager.getCameraIdList()[count].equals(cameraId))
                        g = computeFocalAngle(cameraCharacteristics);
                }
            }
            if (j <= 1)
                return i;
            if (f == g)
                return i + 1;
            else return f > g ? i + 2 : i + 3;
        } catch (CameraAccessException e) {
            handleCameraException(e);
        }
        return 0;
    }

    /**
     * Switch camera parameters for selected index - photo, video size and video quality
     */
    private void applyCameraSettings(String[] params) {
        if (cameraDevice == null || params == null || params.length < 3)
            return;
        preferences.putString("photoSize" + cameraDevice.getId(), params[1]);
        preferences.putString("videoType" + cameraDevice.getId(), params[2]);

        openCameraByIndex(preferences.getIntOrDefault("cameraFacingInt", 0));
    }

    /***
     * Computes the horizontal field of view of the camera in radians.
     *
     * @return approximate field of view, or 1 if it cannot be computed
     */
    private float computeFocalAngle(CameraCharacteristics cameraCharacteristics) {
        SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (sensorSize != null) {
            float sensorWidth = sensorSize.getWidth();
            Rect activeArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Size pixelArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            if (activeArray != null && pixelArray != null) {
                sensorWidth = sensorWidth * ((float) activeArray.width() / (float) pixelArray.getWidth());
            }

            float[] fls = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (fls != null && fls.length > 0) {
                return (float) (2 * Math.atan2(sensorWidth, (2 * fls[0])));
            }
        }
        return 1.f;
    }

    /**
     * Update live view according to settings in builder
     */
    private void updatePreview() {
        BillingDiagnostics.logMessage("Camera2.updatePreview()");
        if (captureSession == null || cameraDevice == null)
            return;

        try {
            captureSession.stopRepeating();

            if (state == STATE_PREVIEW) {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(previewRenderer.getInputSurface());
                applyRequestParams(requestBuilder);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                captureSession.capture(requestBuilder.build(), null, null);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            }

            if (state == STATE_RECORD || state == STATE_RECORD_START || state == STATE_RECORD_PAUSE) {

                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                if (recorderSurface != null && recorderSurface.isValid())
                    requestBuilder.addTarget(recorderSurface);
                requestBuilder.addTarget(previewRenderer.getInputSurface());
                applyRequestParams(requestBuilder);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), null, null);

                if (state == STATE_RECORD_START)
                    try {
                        BillingDiagnostics.logMessage("Camera2.mMediaRecorder.start()");
                        mediaRecorder.start();
                        byte[] buffer = {3,
                                (byte) (recordMode.ordinal() & 0x0FF)};
                        sendBytes(buffer);
                        setState(STATE_RECORD);
                    } catch (IllegalStateException e) {
                        showToast(R.string.recorder_not_accessible);
                        messageSink.dispose();
                    }
            }
        } catch (IllegalStateException | CameraAccessException e) {
            handleCameraException(e);
        }
    }

    private void openApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null)
            context.startActivity(intent);
    }

    private void zoomIn() {
        setZoom(zoomLevel + 0.5f);
    }

    private void zoomOut() {
        setZoom(zoomLevel - 0.5f);
    }

    private void init() {
        BillingDiagnostics.logMessage("Camera2.init()");

        premium = BillingManager.isPremium(context) || BillingManager.isTrialActive(context, null);

        String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String PERMISSION : PERMISSIONS) {
            if (context.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permissions_not_granted);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            if (!Settings.canDrawOverlays(context)) {
                showToast(R.string.permissions_not_granted);
                return;
            }

        previewBitmap = Bitmap.createBitmap(viewport.getWidth(), viewport.getHeight(), Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewBitmap);

        openCameraByIndex(preferences.getIntOrDefault("cameraFacingInt", 0));
        checkMemory();
    }

    /**
     * Initialize the camera device based on the index
     */
    private void openCameraByIndex(int index) {
        if (state == STATE_CAMERA_OPENING || state == STATE_CAMERA_TRY_OPENING)
            return;
        closeCamera();

        final CameraManager cameraManager
                = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null)
            return;
        try {
            if (index >= cameraManager.getCameraIdList().length)
                index = 0;
            preferences.putInt("cameraFacingInt", index);
            String cameraId = cameraManager.getCameraIdList()[index];

            CameraCharacteristics cameraCharacteristics
                    = cameraManager.getCameraCharacteristics(cameraId);
            int[] caps = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (!CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                    || CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                if (index == 0)
                    throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
                openCameraByIndex(0);
                return;
            }

            StreamConfigurationMap map = cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == null || map == null)
                return;
            setupCamera(cameraId, cameraCharacteristics, map);

            openCameraDevice(cameraId);
        } catch (CameraAccessException e) {
            handleCameraException(e);
        }
    }

    private Size chooseStillSize(final Size[] choices, String cameraId, int facing) {
        if (choices == null)
            return new Size(320, 240);
        Size size = choices[0];
        Size minSize = choices[choices.length / 2];
        String photoSize = preferences.getString("photoSize" + cameraId);
        List<String> ratio16_9 = new ArrayList<>();
        List<String> ratio4_3 = new ArrayList<>();
        List<String> ratio1x1 = new ArrayList<>();
        List<String> list = new ArrayList<>();
        for (Size s : choices) {
            if (s.getWidth() * s.getHeight() < 900000)
                continue;
            String sizeString;
            if (s.getWidth() == s.getHeight()) // for 1 : 1 aspect ratio
                sizeString = "1:1 (";
            else // for 16 : 9 or 4 : 3 aspect ratio
                sizeString = s.getWidth() / (float) s.getHeight() > 1.55 ? "16:9 (" : "4:3 (";
            sizeString += ((int) (s.getWidth() * s.getHeight() / 100000f + 0.5)) / 10f + " M) " + s.getWidth() + "x" + s.getHeight();
            if (photoSize.equals(sizeString))
                size = s;
            if (s.getWidth() == s.getHeight()) // for 1 : 1 aspect ratio
                ratio1x1.add(sizeString);
            else if (s.getWidth() / (float) s.getHeight() > 1.55)
                ratio16_9.add(sizeString);
            else
                ratio4_3.add(sizeString);
        }
        if (ratio4_3.size() > 0) {
            list.add(ratio4_3.get(0));
            if (facing == CameraMetadata.LENS_FACING_BACK && ratio4_3.size() > 1)
                list.add(ratio4_3.get(Math.min(ratio4_3.size() / 2 + 1, ratio4_3.size() - 1)));

        }
        if (ratio16_9.size() > 0) {
            list.add(ratio16_9.get(0));
            if (facing == CameraMetadata.LENS_FACING_BACK && ratio16_9.size() > 1)
                list.add(ratio16_9.get(ratio16_9.size() / 2));
        }
        if (ratio1x1.size() > 0) {
            list.add(ratio1x1.get(0));
            if (facing == CameraMetadata.LENS_FACING_BACK && ratio1x1.size() > 1)
                list.add(ratio1x1.get(ratio1x1.size() / 2));
        }
        if (photoSize.isEmpty() && !list.isEmpty())
            preferences.putString("photoSize" + cameraId, list.get(0));
        preferences.putStringList("photoSizeList" + cameraId, list);
        return size;
    }

    private void setupVideoType(String cameraId) {
        String videoType;
        videoType = preferences.getString("videoTypeList" + cameraId);
        String videoTypeDef = preferences.getString("videoType" + cameraId);
        int id = Integer.valueOf(cameraId);
        if (videoType.isEmpty() || videoTypeDef.isEmpty()) {
            List<String> list = new ArrayList<>();
            String defaultType = videoTypeDef;
            if (videoTypeDef.isEmpty())
                for (int quality = CamcorderProfile.QUALITY_2160P; quality >= CamcorderProfile.QUALITY_480P; quality--)
                    if (CamcorderProfile.hasProfile(id, quality)) {
                        String s = DeviceInfo.getVideoModeName(quality);
                        if (!s.equals("NON")) {
                            defaultType = s;
                            break;
                        }
                    }
            for (int quality = CamcorderProfile.QUALITY_2160P; quality >= CamcorderProfile.QUALITY_480P; quality--)
                if (CamcorderProfile.hasProfile(id, quality)) {
                    String s = DeviceInfo.getVideoModeName(quality);
                    if (!s.equals("NON")) {
                        list.add(s);
                    }
                }
            preferences.putString("videoType" + cameraId, defaultType);
            preferences.putStringList("videoTypeList" + cameraId, list);
        }
    }

    private void initBilling() {
        billingManager = BillingManager.getInstance(this);
    }

    private void onTimeoutStop() {
        messageSink.dispose();
    }

    private void postTimeoutStop() {
        mainHandler.post(this::onTimeoutStop);
    }

    private void sendZoomFraction(float frac) {
        byte[] buffer = {12,
                (byte) ((frac * 126) + 1)};
        messageSink.sendMessage(buffer);
    }

    private static void onRecorderError(
            MediaRecorder mediaRecorder,
            int what,
            int extra) {
        BillingDiagnostics.logMessage("Camera2.mMediaRecorder.setOnErrorListener.onError(" + what + ", " + extra + ")");
    }

    /**
     * Capture a still picture when the focus or exposure sequence did not finish in time.
     */
    private void captureIfRunning() {
        if (captureExecutor != null)
            captureStillPicture();
    }

    private void postCaptureTimeout() {
        mainHandler.post(this::captureIfRunning);
    }

    private void lockFocus() {
        BillingDiagnostics.logMessage("Camera2.lockFocus() PHOTO");
        try {
            // This is how to tell the camera to lock focus.
            CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewRenderer.getInputSurface());
            applyRequestParams(previewRequestBuilder);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #captureCallback to wait for the lock.
            setState(STATE_WAITING_LOCK);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraException(e);
        }
    }

    /**
     * Initialize the {@link CameraDevice}.
     */
    private void openCameraDevice(String cameraId) {
        final CameraManager cameraManager
                = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null)
            return;

        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;

        if (preferences.getIntOrDefault("flashMode2", -1) == 4
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            if (!flashReady) {
                setState(STATE_CAMERA_TRY_OPENING);
                openFlashActivity(true);
                return;
            }

        if (state != STATE_CAMERA_OPENING)
            retryCount = 0;
        setState(STATE_CAMERA_OPENING);
        setDetectorType(preferences.getIntOrDefault("detectorType", 1));

        try {
            cameraManager.openCamera(cameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            handleCameraException(e);
        }
    }

    /**
     * Pause or continue video recording
     */
    private void pauseRecord() {
        BillingDiagnostics.logMessage("Camera2.pauseRecord()");
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            if (state == STATE_RECORD_PAUSE) {
                BillingDiagnostics.logMessage("resuming...");
                setState(STATE_RECORD);
                mediaRecorder.resume();

                byte[] bytes = {3,
                        (byte) (recordMode.ordinal() & 0x0FF)};
                sendBytes(bytes);
            } else if (state == STATE_RECORD) {
                BillingDiagnostics.logMessage("pausing...");
                setState(STATE_RECORD_PAUSE);
                mediaRecorder.pause();

                sendCode((byte) 4);
            }
    }

    private void playSound(boolean playOrStop) {
        playSoundWithRetry(playOrStop, true);
    }

    private class SoundPlayerListener implements SoundPlayer.SoundPlayerListener {
        final boolean retry;

        SoundPlayerListener(boolean retry) {
            this.retry = retry;
        }

        private void sendAudio(byte[] bytes) {
            messageSink.sendAudio(bytes);
        }

        @Override
        public void onStopped() {
            soundPlayer = null;
            if (trySeveralTimes(retry)) {
                playSoundWithRetry(true, false);
            }
        }

        @Override
        public void onAudio(byte[] buffer) {
            mainHandler.post(() -> sendAudio(buffer));
        }

        @Override
        public void onStarted() {
            stopLiveView(true);
        }
    }

    private void playSoundWithRetry(boolean playOrStop, boolean retry) {
        BillingDiagnostics.logMessage("Camera2.playSound(" + playOrStop + ")");
        if (playOrStop) {
            if (soundPlayer == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    if (!flashReady) {
                        openFlashActivity(true);
                        return;
                    }
                soundPlayer = new SoundPlayer(context,
                        new CameraProcessor.SoundPlayerListener(retry));
            }
        } else {
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer = null;
            }
        }
    }

    /**
     * Refresh camera settings
     */
    private void recreateSession() {
        if (cameraDevice == null)
            return;
        if (captureSession != null) {
            BillingDiagnostics.logMessage("Camera2.recreateSession() mCaptureSession");
            try {
                captureSession.stopRepeating();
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
     * Control zoom level or selected parameter
     */
    private void zoom(int dir) {
        if (selectedControl == CameraProcessor.ControlType.zoom) {
            if (dir > 0)
                zoomIn();
            else zoomOut();
        } else if (getControl(selectedControl) != null) {
            getControl(selectedControl).adjust(dir);
            updatePreview();
        }
    }

    /**
     * Run the precapture sequence for capturing a still image. This method is called from
     * {@link #takePhoto()} or when {@link CameraProcessor#captureCallback} needs a precapture.
     */
    private void runPrecaptureSequence() {
        BillingDiagnostics.logMessage("Camera2.runPrecaptureSequence() PHOTO");
        try {
            // This is how to tell the camera to trigger.
            CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewRenderer.getInputSurface());
            applyRequestParams(previewRequestBuilder);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            setState(STATE_WAITING_PRECAPTURE);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraException(e);
        }
    }

    private void scanMediaFile(String mediaFilePath) {
        MediaScannerConnection.scanFile(context,
                new String[]{mediaFilePath}, null, null);
    }

    private void sendBitmap(Bitmap bitmap) {
        if (bitmap == null || messageSink == null)
            return;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        messageSink.sendImage(byteArray);
    }

    private void sendPendingPicture() {
        if (state != STATE_PICTURE_TAKEN) {
            if (lastJpeg != null) {
                messageSink.sendImage(lastJpeg);
                lastJpeg = null;
                pictureReady = false;
            } else pictureReady = true;
        }
    }

    private void sendCode(Byte code) {
        BillingDiagnostics.logMessage("Camera2.sendMessage: " + code);
        messageSink.sendByte(code);
    }

    private void sendText(String text) {
        BillingDiagnostics.logMessage("Camera2.sendMessage: " + text);
        messageSink.sendText(text);
    }

    private void sendBytes(byte[] bytes) {
        BillingDiagnostics.logMessage("Camera2.sendMessage: " + bytes);
        messageSink.sendMessage(bytes);
    }

    private void sendCameraInfo(String cameraId) {
        String photoSizeList = preferences.getString("photoSizeList" + cameraId);
        String photoSize = preferences.getString("photoSize" + cameraId);
        String videoTypeList = preferences.getString("videoTypeList" + cameraId);
        String videoType = preferences.getString("videoType" + cameraId);
        int detectorType = preferences.getIntOrDefault("detectorType", 1);
        int motionSens = preferences.getIntOrDefault("motionSens", 1);
        int noiseSens = preferences.getIntOrDefault("noiseSens", 1);
        int flashMode = preferences.getIntOrDefault("flashMode2", -1);
        String orderId = preferences.getString("orderId");
        String orderTime = preferences.getString("orderTime");
        String brand = DeviceInfo.getPhoneName(true);
        int camera = getCameraTypeCode(cameraId);

        String s = "\u0005" + photoSizeList + ";" + photoSize + ";"
                + videoTypeList + ";" + videoType + ";" + Build.VERSION.SDK_INT
                + ";" + detectorType + ";" + motionSens + ";" + noiseSens + ";" + flashMode
                + ";" + ((flashControl == null) ? '0' : '1') + ";" + camera + ";"
                + (premium ? '1' : '0') + ";" + orderId + ";" + orderTime + ";" + brand;
        sendText(s);
    }

    private void saveSensitivity(int motionSens, int noiseSens) {
        preferences.putInt("motionSens", motionSens);
        preferences.putInt("noiseSens", noiseSens);
        setDetectorType(preferences.getIntOrDefault("detectorType", 1));
    }

    /**
     * Start or stop listening to audio and/or motion
     *
     * @param type 1 - do not listen, 2 - listen motion, 3 - listen audio, 4 - listen all
     */
    private void setDetectorType(int type) {
        applyDetectorType(type, true);
    }

    private void applyDetectorType(int type, boolean retry) {
        if (type < 1 || type > 4)
            return;
        preferences.putInt("detectorType", type);

        if (type == 3 || type == 4) {
            if (noiseDetector == null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    if (!flashReady) {
                        openFlashActivity(true);
                        return;
                    }
            {
                if (noiseDetector == null) {
                    noiseDetector = new NoiseDetector(preferences.getIntOrDefault("noiseSens", 1), new NoiseDetector.NoiseDetectorListener() {
                        @Override
                        public void onNoise(byte level) {
                            messageSink.sendByte((byte) 11);
                        }

                        @Override
                        public void onStopped() {
                            noiseDetector = null;
                            if (trySeveralTimes(retry))
                                applyDetectorType(type, false);
                        }

                        @Override
                        public void onStarted() {
                            stopLiveView(true);
                        }
                    });
                } else noiseDetector.setSensitivity(
                        preferences.getIntOrDefault("noiseSens", 1));
            }
        } else if (noiseDetector != null) {
            noiseDetector.stop();
            noiseDetector = null;
        }

        if ((type == 2 || type == 4) && previewRenderer != null) {
            previewRenderer
                    .startMotionDetection(preferences.getIntOrDefault("motionSens", 1)
                            , this::sendZoomFraction);
        } else if (previewRenderer != null) {
            previewRenderer.stopMotionDetection();
        }
    }

    private void setFlashMode(int mode) {
        if (flashControl != null) {
            flashControl.setValue(mode);
            updatePreview();
        } else {
            preferences.putInt("flashMode2", mode);

            if (mode == 4)
                openFlashActivity(false);
            else stopLiveView(false);
        }
    }

    /**
     * Add or subtract brightness value of the flash screen
     * by code 3 / 2, or reset it by code 1
     */
    private void adjustBrightness(byte by) {
        double value = preferences.getFloat("brightFlashActivity");
        if (value == -1)
            value = 0.5;
        else if (by == 3) {
            value += 0.1f;
            if (value > 1)
                value = 1;
        } else if (by == 2) {
            value -= 0.1f;
            if (value < 0.1f)
                value = 0.1f;
        } else if (by == 1)
            value = -1;
        preferences.putFloat("brightFlashActivity", (float) value);

        // send the command to the active flash screen
        Intent intent = new Intent(FlashActivity.brightnessAction);
        intent.putExtra("brightness", (float) value);
        context.sendBroadcast(intent);
    }

    /**
     * Do not use full screen space for live view preview
     */
    private void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        preferences.putBool("fullScreen", fullScreen);
    }

    /**
     * Move the zoomed crop region
     */
    private void moveFocus(int dx, int dy) {
        float multiplier = Math.min(activeArray.width(), activeArray.height()) / 10.f / zoomLevel;

        int computedOrientation = orientationSensor.computeOrientation(this.lensFacing);

        Point newFocusPoint = new Point(focusPoint);

        if (computedOrientation == 0 || computedOrientation == 180) {
            newFocusPoint.x -= (computedOrientation - 90) / 90 * dx * multiplier;
            newFocusPoint.y += (computedOrientation - 90) / 90 * dy * multiplier;
        } else {
            newFocusPoint.x += (computedOrientation - 180) / 90 * dy * multiplier;
            newFocusPoint.y += (computedOrientation - 180) / 90 * dx * multiplier;
        }

        if (activeArray != null) {
            int w = (int) (activeArray.centerX() / zoomLevel);
            if (newFocusPoint.x > activeArray.width() - w) {
                newFocusPoint.x = activeArray.width() - w;
                sendCode((byte) 10);
            } else if (newFocusPoint.x < w) {
                newFocusPoint.x = w;
                sendCode((byte) 10);
            }
            int h = (int) (activeArray.centerY() / zoomLevel);
            if (newFocusPoint.y > activeArray.height() - h) {
                newFocusPoint.y = activeArray.height() - h;
                sendCode((byte) 10);
            } else if (newFocusPoint.y < h) {
                newFocusPoint.y = h;
                sendCode((byte) 10);
            }
        }
        if (!focusPoint.equals(newFocusPoint)) {
            focusPoint.set(newFocusPoint.x, newFocusPoint.y);
            updatePreview();
        }
    }

    /**
     * Configure the given {@link CaptureRequest.Builder} to use controllers
     */
    private void applyRequestParams(CaptureRequest.Builder builder) {
        BillingDiagnostics.logMessage("Camera2.setRequestBuilderParams()");
        if (flashControl != null) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, flashControl.getAeMode());
            builder.set(CaptureRequest.FLASH_MODE, flashControl.getFlashMode());
            stopLiveView(false);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            if (preferences.getIntOrDefault("flashMode2", -1) == 4)
                openFlashActivity(false);
        }

        if (activeArray != null) {
            int w = (int) (activeArray.centerX() / zoomLevel);
            int h = (int) (activeArray.centerY() / zoomLevel);
            Rect zoomMarginal = new Rect(focusPoint.x - w,
                    focusPoint.y - h,
                    focusPoint.x + w,
                    focusPoint.y + h);
            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomMarginal);
        }

        if (exposureControl != null)
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureControl.getValue());
        else
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

        if (sceneControl != null) {
            builder.set(CaptureRequest.CONTROL_MODE, sceneControl.getControlMode());
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneControl.getSceneMode());
        } else
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        if (effectControl != null) {
            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectControl.getEffectMode());
        }

        if (whiteBalanceControl != null)
            builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceControl.getWhiteBalanceMode());
        else
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

    }

    private void setState(int state) {
        BillingDiagnostics.logMessage("Camera2.setState: " + stateName(this.state) + " -> " + stateName(state));
        this.state = state;
    }

    /**
     * Set zoom level
     *
     * @param zoom zoom level expressed as factor
     */
    private void setZoom(float zoom) {
        if (zoom > maxZoom) {
            zoom = maxZoom;
            sendCode((byte) 10);
        } else if (zoom < 1) {
            sendCode((byte) 10);
            zoom = 1;
        }
        if (zoomLevel != zoom) {
            zoomLevel = zoom;
            updatePreview();
        }
    }

    private void setupCamera(String cameraId, CameraCharacteristics cameraCharacteristics,
                             StreamConfigurationMap map) {
        BillingDiagnostics.logMessage("Camera2.setupCamera(...)");

        this.cameraId = cameraId;

        Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        this.lensFacing = lensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : lensFacing;

        afMode = 0;
        int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null) {
            if (CameraCapabilities.contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
                afMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            else if (CameraCapabilities.contains(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO))
                afMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
        }

        Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (available == null ? false : available) {
            int[] flashModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            flashControl = flashModes == null ? null
                    : new CameraProcessor.FlashControl(flashModes);
        } else {
            flashControl = null;
        }

        sceneControl = null;
        int[] sceneModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (sceneModes != null && sceneModes.length > 1) {
            int[] scm = new int[sceneModes.length + 1];
            System.arraycopy(sceneModes, 0, scm, 1, sceneModes.length);
            scm[0] = 0;
            sceneControl = new CameraProcessor.SceneControl(scm);
        }

        int[] effectModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        effectControl = effectModes == null || effectModes.length == 1 ? null : new CameraProcessor.ColorEffectControl(effectModes);

        int[] wbModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        whiteBalanceControl = wbModes == null || wbModes.length == 1 ? null : new CameraProcessor.WhiteBalanceControl(wbModes);

        Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational rational = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        exposureControl = range == null || range.getUpper() == 0 || rational == null ? null : new CameraProcessor.ExposureControl(range, rational.floatValue());

        Integer orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.sensorOrientation = orientation == null ? 0 : orientation;

        activeArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        focusPoint = new Point(activeArray.centerX(), activeArray.centerY());
        Float mx = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        maxZoom = mx == null ? 1 : mx.intValue();
        zoomLevel = 1;
        selectedControl = CameraProcessor.ControlType.zoom;

        setFullScreen(preferences.getBool("fullScreen", true));
        setupVideoType(cameraId);

        //get all available target output dimensions in specified format
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        Size photoSize = chooseStillSize(sizes, cameraId, this.lensFacing);
        imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(),
                ImageFormat.JPEG, /*maxImages*/1);
        imageReader.setOnImageAvailableListener(onImageListener, null);

        sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        Size previewSize = chooseVideoSize(sizes
                , viewport.getWidth(), viewport.getHeight()
                , viewport.getWidth() * 3, viewport.getHeight() * 3, photoSize);

        previewRenderer = new YuvFrameProcessor(context, previewSize, viewport.getOutputTarget()
                , previewListener);
    }

    private void handleCameraException(Exception e) {
        BillingDiagnostics.logMessage("Camera2.cameraExceptionHandler(Exception)");
        BillingDiagnostics.logThrowable(e);
        if (e instanceof CameraAccessException)
            showToast(R.string.camera_not_accessible);
        messageSink.dispose();
    }

    /**
     * Create {@link MediaRecorder} and the output file for audio or video
     */
    private void setupMediaRecorder(DeviceInfo.MediaType mediaType) throws IOException {
        BillingDiagnostics.logMessage("Camera2.setupMediaRecorder(" + mediaType + ")");
        mediaRecorder = new MediaRecorder();

        mediaRecorder.setOnErrorListener((mediaRecorder, what, extra) -> onRecorderError(mediaRecorder, what, extra));

        String videoType = preferences.getString("videoType" + cameraDevice.getId());
        int id = Integer.parseInt(cameraDevice.getId());
        CamcorderProfile profile = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH);
        if (mediaType == DeviceInfo.MediaType.video) {
            for (int quality = CamcorderProfile.QUALITY_2160P; quality >= CamcorderProfile.QUALITY_480P; quality--)
                if (CamcorderProfile.hasProfile(id, quality))
                    if (videoType.equals(DeviceInfo.getVideoModeName(quality))) {
                        crashReporter.setCustomKey("Cam2 video", videoType);
                        profile = CamcorderProfile.get(id, quality);
                        break;
                    }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOrientationHint(orientationSensor.computeOrientation(lensFacing));
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setProfile(profile);
        } else {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setAudioEncoder(profile.audioCodec);
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mediaRecorder.setAudioChannels(profile.audioChannels);
        }

        MediaStorage mediaStorage = new MediaStorage(context);
        mediaUri = mediaStorage.createMediaDocument(mediaType, profile.fileFormat);
        ParcelFileDescriptor descriptor = null;
        if (mediaUri.toString().isEmpty()) {
            mediaUri = null;
            mediaFile = mediaStorage.createOutputFile(mediaType, profile.fileFormat);
            if (mediaFile != null)
                mediaRecorder.setOutputFile(mediaFile.getAbsolutePath());
        } else
            mediaRecorder.setOutputFile((descriptor = Objects.requireNonNull(
                    context.getContentResolver()
                            .openFileDescriptor(mediaUri, "rw")))
                    .getFileDescriptor());

        try {
            mediaRecorder.prepare();
        } finally {
            if (descriptor != null)
                descriptor.close();
        }
        if (mediaType == DeviceInfo.MediaType.video)
            recorderSurface = mediaRecorder.getSurface();
    }

    /***
     * Capture a still picture. This method is called from {@link #captureCallback}
     * once focus and exposure are ready, or on timeout.
     */
    private void captureStillPicture() {
        BillingDiagnostics.logMessage("Camera2.captureStillPicture() PHOTO");
        try {
            if (photoTimeout != null)
                photoTimeout.cancel(false);
            setState(STATE_CAPTURE_STILL_PICTURE);
            if (cameraDevice == null)
                return;

            requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            requestBuilder.removeTarget(previewRenderer.getInputSurface());
            requestBuilder.addTarget(imageReader.getSurface());
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientationSensor.computeOrientation(lensFacing));

            // Stop the previous repeated request and capture just once
            captureSession.stopRepeating();
            captureSession.capture(requestBuilder.build(), null, null);
        } catch (IllegalArgumentException | CameraAccessException e) {
            handleCameraException(e);
        }
    }

    private void showToast(int toastId) {
        String message = context.getString(toastId).replace("&appname;"
                , context.getString(R.string.app_name));
        sendText("\u0007" + message);
        new Thread() {
            // Giving the Toast in a new Thread
            public void run() {
                Looper.prepare();
                Toast.makeText(context, Html.fromHtml(message),
                        Toast.LENGTH_LONG).show();
                new Handler().postDelayed(Looper.myLooper()::quitSafely, 5000); // once the long toast (3.5 s) is gone
                Looper.loop();
            }
        }.start();
    }

    private void checkMemory() {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory() / 1048576;
        long allocatedMemory = rt.totalMemory() / 1048576;
        long freeMemory = rt.freeMemory() / 1048576;
        long availMemory = maxMemory - (allocatedMemory - freeMemory);
        BillingDiagnostics.logMessage("Memory: " + availMemory + " ("
                + maxMemory + ", " + allocatedMemory + ", " + freeMemory + ")");
        if (availMemory < 20) {
            sendText("\b" + context.getString(R.string.no_memory_left_on_device));
            crashReporter.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * Sends a downscaled, orientation-corrected copy of the captured picture.
     *
     * @param destPath path of the saved picture
     */
    private void showPicture2(ByteBuffer plane, String destPath) {
        if (destPath == null || destPath.isEmpty())
            return;

        //reset buffer position to zero
        plane.rewind();
        int remaining = plane.remaining();
        byte[] imageBuf = new byte[remaining];
        //transfer bytes from buffer into byte array
        plane.get(imageBuf);

        BitmapFactory.Options options = new BitmapFactory.Options();
        /*If set to true, the decoder will return null (no bitmap),
         * but the out... fields will still be set, allowing the caller to query the bitmap without
         * having to allocate the memory for its pixels.*/
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBuf, 0, remaining, options);
        options.inJustDecodeBounds = false;

        options.inSampleSize = Math.max(options.outWidth / (viewport.getWidth() * 2), options.outHeight / (viewport.getHeight() * 2));

        Bitmap picture = BitmapFactory.decodeByteArray(imageBuf, 0, remaining, options);
        if (picture == null) {
            BillingDiagnostics.logError("showPicture(picture == null) " + destPath);
            return;
        }

        // check for image orientation
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(destPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180, picture.getWidth() / 2, picture.getHeight() / 2);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90, picture.getWidth() / 2, picture.getHeight() / 2);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270, picture.getWidth() / 2, picture.getHeight() / 2);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
            }
        } catch (Exception ignored) {
        }

        sendBitmap(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(),
                matrix, true));
    }

    /**
     * Selects the smallest size within the bounds that is at least as big as the preview
     * and has the aspect ratio of the given size.
     */
    private static Size chooseVideoSize(Size[] sizes, int minWidth, int minHeight
            , int maxWidth, int maxHeight, Size aspectRatio) {
        // Collect supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        float w = aspectRatio.getHeight() / (float) aspectRatio.getWidth();

        for (Size option : sizes) {
            if (option.getWidth() > maxWidth || option.getHeight() > maxHeight
                    || option.getHeight() != option.getWidth() * w)
                continue;
            if (option.getWidth() >= minWidth
                    && option.getHeight() >= minHeight)
                bigEnough.add(option);
            else
                notBigEnough.add(option);
        }

        // Pick the smallest of those big enough.
        if (bigEnough.size() > 0)
            return Collections.min(bigEnough, new SizeComparator());

            // If no such option, pick the biggest of those not big enough.
        else if (notBigEnough.size() > 0)
            return Collections.max(notBigEnough, new SizeComparator());

            // Otherwise pick the smallest of all.
        else {
            return Collections.min(Arrays.asList(sizes), new SizeComparator());
        }
    }

    private void openFlashActivity(boolean hide) {
        Intent intent = new Intent(context, FlashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("hidden", hide);
        intent.putExtra("brightness", preferences.getFloat("brightFlashActivity"));
        context.startActivity(intent);
    }

    //Closes the current cameraDevice.
    private void closeCamera() {
        BillingDiagnostics.logMessage("Camera2.closeCamera(" + ((cameraDevice == null) ? "null)" : "...)"));
        stopRecord();
        setState(STATE_CLOSED);
        if (null != captureSession) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
            } finally {
                captureSession.close();
                captureSession = null;
            }
        }
        if (null != cameraDevice) {
            try {
                cameraDevice.close();
            } catch (IllegalStateException e) {
            } finally {
                cameraDevice = null;
            }
        }
        if (null != previewRenderer) {
            previewRenderer.release();
            previewRenderer = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
    }

    //Stop recording
    private void stopRecord() {
        BillingDiagnostics.logMessage("Camera2.stopRecord()");
        if (mediaRecorder != null) {
            if (state == STATE_RECORD || state == STATE_RECORD_PAUSE) {
                setState(STATE_PICTURE_TAKEN);

                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    deleteFile();
                }
                MediaStorage storage = new MediaStorage(context);
                if (mediaUri != null)
                    mediaFile = storage.uriToFile(mediaUri, false);
                if (mediaFile != null)
                    scanMediaFile(mediaFile.getAbsolutePath());
                sendCode((byte) 2);
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (recorderSurface != null) {
            recorderSurface.release();
        }
    }

    private void stopLiveView(boolean ifHidden) {
        BillingDiagnostics.logMessage("Camera2.stopLiveView(" + ifHidden + ")");
        Intent intent = new Intent(FlashActivity.stopAction);
        intent.putExtra("onlyIfHidden", ifHidden);
        context.sendBroadcast(intent);
    }

    /**
     * Switch between rear and front cameras
     */
    private void switchCameraFacing() {
        final CameraManager cameraManager
                = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (state == STATE_CAMERA_OPENING || state == STATE_CAMERA_TRY_OPENING || cameraManager == null || cameraDevice == null)
            return;

        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            lensFacing = lensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : lensFacing;

            int i = -1;
            do {
                i = (i + 1) % cameraManager.getCameraIdList().length;
                String id = cameraManager.getCameraIdList()[i];

                cameraCharacteristics
                        = cameraManager.getCameraCharacteristics(id);
                Integer charLensFacing = cameraCharacteristics
                        .get(CameraCharacteristics.LENS_FACING);
                charLensFacing = charLensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : charLensFacing;
                int[] caps = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                if (lensFacing != charLensFacing
                        && CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                        || !CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                        || cameraDevice.getId().equals(id)))
                    break;
                if (i == cameraManager.getCameraIdList().length - 1)
                    return;
            } while (true);
            openCameraByIndex(i); //new camera will be opened instead
        } catch (CameraAccessException e) {
            handleCameraException(e);
        }
    }

    /*Copy photo to watch*/
    private void copyToWatch(File file) {
        if (file == null)
            return;
        Bitmap picture;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.min(options.outWidth / viewport.getWidth() / 3
                , options.outHeight / viewport.getHeight() / 3);

        picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        if (picture == null)
            return;

        try {
            File original = file;
            file = new File(context.getExternalCacheDir(), file.getName());
            try (FileOutputStream fileOutStr = new FileOutputStream(file)) {

                picture.compress(Bitmap.CompressFormat.JPEG, 85, fileOutStr);
                picture.recycle();
                fileOutStr.flush();

                //load the original with orientation
                ExifInterface oldEi = new ExifInterface(original.getAbsolutePath());

                //load the new one to save orientation exif:
                ExifInterface newEi = new ExifInterface(file.getAbsolutePath());
                newEi.setAttribute(ExifInterface.TAG_ORIENTATION
                        , oldEi.getAttribute(ExifInterface.TAG_ORIENTATION));
                newEi.saveAttributes();
                sendCode((byte) 9);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switch to the next camera with the same facing
     */
    private void switchCameraType() {
        final CameraManager cameraManager
                = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (state == STATE_CAMERA_OPENING || state == STATE_CAMERA_TRY_OPENING
                || cameraManager == null
                || cameraDevice == null)
            return;

        try {
            CameraCharacteristics cameraCharacteristics
                    = cameraManager.getCameraCharacteristics(cameraDevice.getId());
            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            facing = facing == null ? CameraCharacteristics.LENS_FACING_BACK : facing;

            Integer LensFacing;
            int i = Arrays.asList(cameraManager.getCameraIdList()).indexOf(cameraDevice.getId());
            do {
                i = (i + 1) % cameraManager.getCameraIdList().length;
                String id = cameraManager.getCameraIdList()[i];


                cameraCharacteristics
                        = cameraManager.getCameraCharacteristics(id);
                LensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                LensFacing = LensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : LensFacing;
                int[] caps = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                if (facing == LensFacing
                        && CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                        || !CameraCapabilities.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                        || cameraDevice.getId().equals(id)))
                    break;
            } while (true);

            openCameraByIndex(i); //new camera will be opened instead
        } catch (CameraAccessException e) {
            handleCameraException(e);
        }
    }

    /**
     * Create the {@link CameraCaptureSession} for the current camera settings
     */
    private void createSession() {
        BillingDiagnostics.logMessage("Camera2.createSession() VIDEO");

        if (cameraDevice == null || previewRenderer == null || imageReader == null)
            return;

        List<Surface> surfaces = new ArrayList<>();

        // This is the output Surface we need to start preview.
        surfaces.add(previewRenderer.getInputSurface());

        if (state == STATE_RECORD
                || state == STATE_RECORD_START
                || state == STATE_RECORD_PAUSE) {
            if (recorderSurface != null && recorderSurface.isValid())
                surfaces.add(recorderSurface);
        } else
            // This is where we can save the file
            surfaces.add(imageReader.getSurface());

        try {
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onClosed(CameraCaptureSession session) {
                    BillingDiagnostics.logMessage("Camera2.captureSession.onClosed()");
                    super.onClosed(session);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    BillingDiagnostics.logMessage("Camera2.captureSession.onConfigureFailed()");
                }

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    BillingDiagnostics.logMessage("Camera2.captureSession.onConfigured()");
                    if (cameraDevice == null || !cameraDevice.equals(cameraCaptureSession.getDevice()))
                        return;

                    if (restartSession) {
                        restartSession = false;
                        createSession();
                        return;
                    }

                    // Now we can start capturing
                    captureSession = cameraCaptureSession;

                    // Enabling photo sending
                    pictureReady = true;

                    if (state == STATE_PICTURE_TAKEN) {
                        setState(STATE_PREVIEW);
                        sendCode((byte) 1);
                    }

                    updatePreview();

                    if (state == STATE_TAKE_PICTURE) {
                        setState(STATE_PREVIEW);
                        takePhoto();
                    }
                }
            }, null);
        } catch (IllegalArgumentException | IllegalStateException | CameraAccessException e) {
            handleCameraException(e);
        }
    }

    private void takePhoto() {
        BillingDiagnostics.logMessage("Camera2.takePhoto()");
        if (state != STATE_PREVIEW)
            return;
        setState(STATE_TAKE_PICTURE);
        if (cameraDevice == null || captureSession == null || requestBuilder == null)
            return;
        if (afMode == CameraMetadata.CONTROL_AF_MODE_AUTO)
            lockFocus();
        else runPrecaptureSequence();

        // scheduling capture start if prepare or indication will not work
        if (captureExecutor != null)
            photoTimeout = captureExecutor.schedule(this::postCaptureTimeout
                    , 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Deletes an existing local file.
     */
    private void deleteFile() {
        BillingDiagnostics.logMessage("Camera2.deleteFile()");

        if (mediaUri == null) {
            if (mediaFile == null)
                return;
            else {
                String absolutePath = mediaFile.getAbsolutePath();
                boolean delete = mediaFile.delete();
                if (delete)
                    scanMediaFile(absolutePath);
            }
        } else
            try {
                DocumentsContract.deleteDocument(
                        context.getContentResolver(), mediaUri);
            } catch (IllegalArgumentException | FileNotFoundException e) {
                BillingDiagnostics.logException("obveRa", e);
                e.printStackTrace();
            }
        mediaUri = null;
        mediaFile = null;

        recreateSession();
    }

    /**
     * Start audio or video recording
     */
    private void startRecord(DeviceInfo.MediaType mediaType) {
        startRecordWithRetry(mediaType, true);
    }

    /**
     * Black out the area outside the circle inscribed in the canvas
     */
    private void drawCheckerboard(Canvas offsetCanvas) {
        Paint paint = new Paint(Color.BLACK);

        int cellsPitch = 8;
        int diameter = offsetCanvas.getWidth() / 2;
        for (int angle = 0; angle < 360; angle += 90) {
            int offsetY = cellsPitch - diameter;
            while (offsetY < 0) {
                int offsetX = cellsPitch - diameter;
                while ((offsetX * offsetX + offsetY * offsetY) > diameter * diameter)
                    offsetX += cellsPitch;
                offsetCanvas.drawRect(0, offsetY + diameter - cellsPitch, offsetX + diameter - cellsPitch
                        , offsetY + diameter, paint);
                offsetY += cellsPitch;
            }
            offsetCanvas.rotate(90, diameter, diameter);
        }
    }

    private void startRecordWithRetry(DeviceInfo.MediaType mediaType, boolean retry) {

        BillingDiagnostics.logMessage("Camera2.takeRecord()");

        if (cameraDevice == null || !(state == STATE_PREVIEW || state == STATE_RECORD_TRY_START)
                || mediaType != DeviceInfo.MediaType.audio && mediaType != DeviceInfo.MediaType.video)
            return;

        recordMode = mediaType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            if (!flashReady) {
                setState(STATE_RECORD_TRY_START);
                openFlashActivity(true);
                return;
            }

        try {
            setupMediaRecorder(mediaType);
        } catch (IOException | NumberFormatException e) {
            BillingDiagnostics.logException(e.getLocalizedMessage(), e);
            mediaRecorder.release();
            mediaRecorder = null;
            setState(STATE_ERROR);
            showToast(R.string.recorder_not_accessible);
            return;
        } catch (RuntimeException e) {
            mediaRecorder.release();
            mediaRecorder = null;
            if (trySeveralTimes(retry))
                startRecordWithRetry(mediaType, false);
            else {
                setState(STATE_ERROR);
                showToast(R.string.recorder_not_accessible);
            }
            return;
        }
        setState(STATE_RECORD_START);
        recreateSession();
    }

    /**
     * Turn off the work, stop listening to audio and motion
     */
    @Override
    public void dispose() {
        BillingDiagnostics.logMessage("Camera2.dispose()");
        if (flashReceiver != null) {
            context.unregisterReceiver(flashReceiver);
            flashReceiver = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        closeCamera();

        stopLiveView(false);

        if (noiseDetector != null) {
            noiseDetector.stop();
            noiseDetector = null;
        }
        if (orientationSensor != null) {
            SensorManager sensorManager
                    = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
                sensorManager.unregisterListener(orientationSensor);
            orientationSensor = null;
        }
        if (preferences != null) {
            preferences.dispose();
            preferences = null;
        }
        if (billingManager != null) {
            billingManager.dispose();
            billingManager = null;
        }

        if (captureExecutor != null)
            captureExecutor.shutdownNow();
        if (timerExecutor != null)
            timerExecutor.shutdownNow();

        playSound(false);
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        setState(STATE_UNINIT);
        BillingDiagnostics.logMessage("Camera2.disposed()");
    }

    /**
     * Handle message
     */
    @Override
    public void processData(byte[] buffer)
    {
        if (state == STATE_UNINIT && buffer[0] != 1)
        {
            BillingDiagnostics.logMessage("Camera2.processData: init by mCameraDevice == null");
            return;
        }
        switch (buffer[0]) {
            case 1:
                BillingDiagnostics.logMessage("Camera2.processData: INIT");
                init();
                break;

            case 10:
                BillingDiagnostics.logMessage("Camera2.processData: TAKE_PHOTO");
                takePhoto();
                break;

            case 11:
                BillingDiagnostics.logMessage("Camera2.processData: TAKE_VIDEO");
                startRecord(DeviceInfo.MediaType.video);
                break;

            case 12:
                BillingDiagnostics.logMessage("Camera2.processData: TAKE_AUDIO");
                startRecord(DeviceInfo.MediaType.audio);
                break;

            case 13:
                BillingDiagnostics.logMessage("Camera2.processData: PAUSE_VIDEO");
                pauseRecord();
                break;

            case 14:
                BillingDiagnostics.logMessage("Camera2.processData: DONE_CLICK");
                if (state != STATE_PICTURE_TAKEN)
                    stopRecord();
                else
                    recreateSession();
                break;

            case 15:
                BillingDiagnostics.logMessage("Camera2.processData: DELETE_FILE");
                deleteFile();
                break;

            case 16:
                BillingDiagnostics.logMessage("Camera2.processData: CAMERA_FACING");
                switchCameraFacing();
                break;

            case 17:
                BillingDiagnostics.logMessage("Camera2.processData: CAMERA_TYPE");
                switchCameraType();
                break;

            case 18:
                BillingDiagnostics.logMessage("Camera2.processData: COPY_2_WATCH");
                if (premium)
                    copyToWatch(mediaFile);
                break;

            case 19:
                BillingDiagnostics.logMessage("Camera2.processData: PLAY_SOUND");
                playSound(soundEnabled = !soundEnabled);
                break;

            case 31:
                BillingDiagnostics.logMessage("Camera2.processData: IN");
                zoom(1);
                break;

            case 32:
                BillingDiagnostics.logMessage("Camera2.processData: OUT");
                zoom(-1);
                break;

            case 7:
                if (videoTimeout != null)
                    videoTimeout.cancel(false);
                if (timerExecutor != null)
                    videoTimeout = timerExecutor.schedule(this::postTimeoutStop
                            , 22000, TimeUnit.MILLISECONDS);
                break;

            case 5:
                applyCameraSettings(new String(buffer).split(";"));
                break;

            case 6: {
                BillingDiagnostics.logMessage("Camera2.processData: GET_PREMIUM");
                openApp();
                break;
            }
            case 4: {
                boolean hasKey2 = BillingManager.isPremium(context)
                        || BillingManager.isTrialActive(context, new String(buffer)
                        .substring(1));
                if (hasKey2 != premium) {
                    premium = hasKey2;
                    if (cameraDevice != null)
                        sendCameraInfo(cameraDevice.getId());
                }
                break;
            }

            case 3:
                sendPendingPicture();
                break;

            case 22:
                moveFocus(buffer[1], buffer[2]);
                break;

            case 23:
                setFullScreen(!fullScreen);
                break;

            case 43:
                saveSensitivity(buffer[1], buffer[2]);
                break;

            case 40:
                setDetectorType(buffer[1]);
                break;

            case 21:
                adjustBrightness(buffer[1]);
                break;

            case 100:
                setFlashMode(0);
                break;

            case 101:
                setFlashMode(1);
                break;

            case 102:
                setFlashMode(2);
                break;

            case 103:
                setFlashMode(4);
                break;
        }
    }

    /**
     * Play incoming audio
     */
    AudioTrack audioTrack = null;

    @Override
    public void processAudio(byte[] buffer)
    {
        short[] audioBuffer = new short[buffer.length / 2];
        if (audioTrack == null) {
            AudioFormat format
                    = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();

            int minBufferSize = AudioTrack.getMinBufferSize(Math.round(audioBuffer.length / 0.8f)
                    , format.getChannelMask(), format.getEncoding());
            int bufferSize = Math.max(3 * audioBuffer.length, minBufferSize);
            audioTrack = new AudioTrack(new AudioAttributes.Builder().build(),
                    format,
                    bufferSize,
                    AudioTrack.MODE_STREAM, 0);
            audioTrack.setPlaybackRate(Math.round(audioBuffer.length / 0.8f));
            audioTrack.play();
        }

        int numShortsRead = 0;
        for (int i = 0; i < audioBuffer.length; i++) {
            audioBuffer[numShortsRead++] = (short) ((buffer[2 * i] & 0x00FF)
                    | ((buffer[2 * i + 1] << 8) & 0xFF00));
        }

        audioTrack.write(audioBuffer, 0, numShortsRead, AudioTrack.WRITE_NON_BLOCKING);
    }

    @Override
    public Context getContext() {
        BillingDiagnostics.logMessage("Camera2.getContext()");
        return context;
    }

    @Override
    public void onPremiumStatusReady() {
        BillingDiagnostics.logMessage("Camera2.updateData()");
        if (preferences == null)
            return;
        preferences.refresh();
        premium = true;
    }

    private String stateName(int state) {
        switch (state) {
            case STATE_ERROR:
                return "ERROR";
            case STATE_PREVIEW:
                return "PREVIEW";
            case STATE_WAITING_LOCK:
                return "WAITING_LOCK";
            case STATE_WAITING_PRECAPTURE:
                return "WAITING_PRECAPTURE";
            case STATE_WAITING_NON_PRECAPTURE:
                return "WAITING_NON_PRECAPTURE";
            case STATE_PICTURE_TAKEN:
                return "PICTURE_TAKEN";
            case STATE_RECORD:
                return "RECORD";
            case STATE_RECORD_START:
                return "RECORD_START";
            case STATE_RECORD_PAUSE:
                return "RECORD_PAUSE";
            case STATE_CLOSED:
                return "CLOSED";
            case STATE_CAPTURE_STILL_PICTURE:
                return "CAPTURE_STILL_PICTURE";
            case STATE_UNINIT:
                return "UNINIT";
            case STATE_CAMERA_OPENING:
                return "CAMERA_OPENING";
            case STATE_TAKE_PICTURE:
                return "TAKE_PICTURE";
            case STATE_CAMERA_TRY_OPENING:
                return "CAMERA_TRY_OPENING";
            case STATE_RECORD_TRY_START:
                return "RECORD_TRY_START";
            default:
                return "UNKNOWN";
        }
    }

    private enum ControlType {
        zoom,
        flash,
        exposure,
        wb,
        effect,
        scene
    }

    /**
     * Interface for controlling adjustments
     */
    public interface ValueAdjuster {
        void adjust(int dir);
    }

    /**
     * Base control class for mode and value list control
     */
    private abstract class ModeControl implements CameraProcessor.ValueAdjuster {
        ArrayList<Integer> supportedValues; // values of modes
        int value; // index of mode name

        private String key;
        private String[] names;

        ModeControl(String modeKey, int[] supportedModes, int defaultValue,
                    String[] writableModes) {
            supportedValues = new ArrayList<>(
                    Arrays.asList(CameraCapabilities.boxed(supportedModes)));
            int value;
            try {
                value = preferences.getIntOrDefault(modeKey, defaultValue);
            } catch (ClassCastException e) {
                value = defaultValue;
            }
            if (!supportedValues.contains(mapToMode(value)))
                value = defaultValue;
            this.value = value;
            this.key = modeKey;
            this.names = writableModes;
        }

        @Override
        public void adjust(int dir) {
            int value = this.value;
            //looking for next available mode
            do {
                value += dir;
                if (value == this.value)
                    return;
                else if (value < 0)
                    value = names.length - 1;
                else if (value >= names.length)
                    value = 0;
            }
            while (!supportedValues.contains(mapToMode(value)));
            this.value = value;
            preferences.putInt(key, this.value);
        }

        abstract int mapToMode(int value);

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            if (supportedValues.contains(mapToMode(value))) {
                this.value = value;
                preferences.putInt(key, this.value);
            }
        }
    }

    public class FlashControl extends ModeControl {
        FlashControl(int[] supportedModes) {
            super("flashMode2", supportedModes
                    , 0, context.getResources()
                            .getStringArray(R.array.flashModeNames));
        }

        @Override
        int mapToMode(int value) {
            switch (value) {
                case 0: {
                    return CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
                }
                case 1: {
                    return CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                }
                case 3: {
                    return CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                }
                case 5: {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                            CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH
                            : -1;
                }
                default: {
                    return CameraMetadata.CONTROL_AE_MODE_ON;
                }
            }
        }

        public int getAeMode() {
            return mapToMode(getValue());
        }

        public int getFlashMode() {
            return getValue() == 4 ? CameraMetadata.FLASH_MODE_TORCH
                    : CaptureRequest.FLASH_MODE_OFF;
        }
    }


    /**
     * Exposure control class
     */
    public class ExposureControl implements CameraProcessor.ValueAdjuster {
        private Range<Integer> range;
        private int value;

        ExposureControl(Range<Integer> range, float sensitivity) {
            int savedValue = preferences.getIntOrDefault("exposure2", 0);
            savedValue = savedValue / 2 * 2; //make value even number
            this.range = range;
            this.value = range.clamp(savedValue);
        }

        @Override
        public void adjust(int dir) {
            value += dir * 2;
            value = range.clamp(value);
            preferences.putInt("exposure2", value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * White balance control class
     */
    public class WhiteBalanceControl extends ModeControl {
        WhiteBalanceControl(int[] supportedModes) {
            super("whiteBalance2", supportedModes
                    , 0, context.getResources()
                            .getStringArray(R.array.whiteBalanceModeNames));
        }

        @Override
        int mapToMode(int value) {
            switch (value) {
                case 1: {
                    return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
                }
                case 2: {
                    return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
                }
                case 3: {
                    return CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                }
                case 4: {
                    return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
                }
                case 5: {
                    return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                }
                case 6: {
                    return CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
                }
                case 7: {
                    return CaptureRequest.CONTROL_AWB_MODE_SHADE;
                }
                default: { //0
                    return CaptureRequest.CONTROL_AWB_MODE_AUTO;
                }
            }
        }

        public int getWhiteBalanceMode() {
            return mapToMode(getValue());
        }

    }

    /**
     * Color effect control class
     */
    public class ColorEffectControl extends ModeControl {
        ColorEffectControl(int[] supportedModes) {
            super("colorEffect2", supportedModes
                    , 0, context.getResources()
                            .getStringArray(R.array.colorFilterModeNames));
        }

        @Override
        int mapToMode(int value) {
            switch (value) {
                case 1:
                    return CameraMetadata.CONTROL_EFFECT_MODE_MONO;
                case 2:
                    return CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE;
                case 3:
                    return CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE;
                case 4:
                    return CameraMetadata.CONTROL_EFFECT_MODE_SEPIA;
                case 5:
                    return CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE;
                case 6:
                    return CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD;
                case 7:
                    return CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD;
                case 8:
                    return CameraMetadata.CONTROL_EFFECT_MODE_AQUA;
                default: //0
                    return CameraMetadata.CONTROL_EFFECT_MODE_OFF;
            }
        }

        public int getEffectMode() {
            return mapToMode(getValue());
        }
    }

    /**
     * Scene control class
     */
    public class SceneControl extends ModeControl {
        SceneControl(int[] supportedModes) {
            super("sceneMode2", supportedModes
                    , 0, context.getResources()
                            .getStringArray(R.array.sceneModeNames));
        }

        @Override
        int mapToMode(int value) {
            switch (value) {
                case 1:
                    return CameraMetadata.CONTROL_SCENE_MODE_ACTION;
                case 2:
                    return CameraMetadata.CONTROL_SCENE_MODE_NIGHT;
                case 3:
                    return CameraMetadata.CONTROL_SCENE_MODE_HDR;
                case 4:
                    return CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY;
                default: //0
                    return CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
            }
        }

        public int getControlMode() {
            return getValue() == 0 ? CameraMetadata.CONTROL_MODE_AUTO : CameraMetadata.CONTROL_MODE_USE_SCENE_MODE;
        }

        public int getSceneMode() {
            return mapToMode(getValue());
        }
    }

    private class OrientationSensor implements SensorEventListener {
        private int previewHead = 0; // device rotation in degrees

        private int computeOrientation(int facing) {
            return facing == CameraMetadata.LENS_FACING_FRONT ?
                    (sensorOrientation + previewHead) % 360
                    : (sensorOrientation - previewHead + 360) % 360;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                if (Math.abs(x) > Math.abs(y * 2))
                    if (x > 4.5f)
                        previewHead = 90;
                    else if (x < -4.5f)
                        previewHead = 270;
                    else {
                    }
                else if (Math.abs(y) > Math.abs(x * 2))
                    if (y > 4.5f)
                        previewHead = 0;
                    else if (y < -4.5f)
                        previewHead = 180;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class SizeComparator
            implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return Integer.signum(lhs.getWidth() * lhs.getHeight() -
                    rhs.getWidth() * rhs.getHeight());
        }

    }

}
