/*
 * Runs the watch side of a remote camera link with a paired phone, using the Wearable message and
 * capability APIs. It finds a phone node that has the app, sends it a start message, then
 * exchanges one-byte commands, settings strings, preview frames and audio chunks on fixed paths.
 * Each incoming preview frame is drawn and, while the activity is resumed, answered with a request
 * for the next one, so frames arrive one at a time. Fragments are swapped in one container, and
 * every command message is passed on to whichever fragment is showing. A background ping, an
 * accelerometer wrist-flick detector and a detector notification run alongside the main flow.
 */
package roza.obvera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.wear.activity.ConfirmationActivity;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import base.BaseActivity;
import bytes.ByteArrays;
import callbacks.BaseCallback;
import common.AppSettings;
import common.Logger;
import app.obvera.util.DeviceInfo.MediaType;
import databinding.MainBinding;
import fragments.BaseFragment;
import fragments.CameraHost;
import fragments.MainFragment;
import fragments.MenuFragment;
import fragments.PanelFragment;
import fragments.PhotoFragment;
import fragments.VideoFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainWearActivity extends BaseActivity implements MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {
  /**
   * Request codes: REQUEST_CONFIRMATION is used for both ConfirmationActivity launches, and any
   * result with it ends this activity in onActivityResult.
   */
  private static final int REQUEST_CONFIRMATION = 10;
  private static final int REQUEST_GET_CAMERA_PERMISSION = 101;
  /**
   * Command ids sent as the first byte on "/obvera/msg"; SET_SETTINGS also prefixes the dump file
   * bytes in readDumpFile.
   */
  private static final byte TAKE_PICTURE = 3;
  private static final byte SET_SETTINGS = 4;
  private static final byte PING = 7;
  private static final byte PRESS = 14;
  /**
   * Detector kinds passed to onDetectAction; received messages 11 and 12 map to MOTION and SOUND.
   */
  private static final int SOUND = 2;
  private static final int MOTION = 3;

  private MessageClient messageClient = null;
  private MainFragment mainFragment;
  private MenuFragment menuFragment;
  private VideoFragment videoFragment;
  private PhotoFragment photoFragment;
  private CameraHost cameraFragment;
  private PanelFragment panelFragment;
  /**
   * Phone node chosen by pickBestNode; every send method silently does nothing while it is null.
   */
  private Node node;
  private ImageView imageView = null;
  private MainBinding binding;
  /**
   * Camera-switch animation left paused by switchCamera, resumed and cleared when an image arrives
   * while awaitingImage is true.
   */
  private AnimatorSet switchAnimator = null;
  private FragmentManager fragmentManager;
  private Configuration configuration;
  /**
   * Set after a settings message, so that the next received image resumes any pending switch
   * animation.
   */
  private boolean awaitingImage;
  private AppSettings settings;
  /**
   * Field 4 of the last settings message; while it is still null, the next parseSettings call
   * reads the dump file first.
   */
  private String settingsValue = null;
  /**
   * Mirrors onResume/onPause; image replies only request another frame while this is true.
   */
  private boolean resumed = false;
  /**
   * pingExecutor sends PING every 7 seconds; storeExecutor is only created when the store is
   * opened on the phone.
   */
  private ScheduledExecutorService pingExecutor;
  private ExecutorService storeExecutor;
  /**
   * Set only between onPause and onStart, so showDetectorNotification posts only while the
   * activity is in the background.
   */
  NotificationManager notificationManager;

  /**
   * Builds the fragments, registers the message and capability listeners, then asks once for the
   * capability so a node is picked even before any change event. On round screens the container
   * and preview are clipped to an oval.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.log("MainWearActivity.onCreate()");
    super.onCreate(savedInstanceState);
    binding = MainBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    configuration = getResources().getConfiguration();
    imageView = findViewById(R.id.image);
    settings = AppSettings.getInstance(this);
    videoFragment = new VideoFragment();
    menuFragment = new MenuFragment();
    photoFragment = new PhotoFragment();
    mainFragment = new MainFragment();
    cameraFragment = new CameraHost();
    panelFragment = new PanelFragment();
    fragmentManager = getSupportFragmentManager();

    messageClient = Wearable.getMessageClient(this);
    messageClient.addListener(this);
    Wearable.getCapabilityClient(this).addListener(this, "baby_monitor_phone_app_v1");
    checkIfPhoneHasApp();

    if (configuration.isScreenRound()) {
      findViewById(R.id.swipe_dismiss_main).setClipToOutline(true);
      findViewById(R.id.swipe_dismiss_main).setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
      });
      imageView.setClipToOutline(true);
      imageView.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
      });
    }
    // The ping runs on its own thread, first after 7 s and then 7 s after each previous run; the
    // accelerometer listener stays registered until onDestroy.
    pingExecutor = Executors.newSingleThreadScheduledExecutor();
    pingExecutor.scheduleWithFixedDelay(this::ping, 7000, 7000, TimeUnit.MILLISECONDS);
    ((SensorManager) getSystemService(SENSOR_SERVICE)).registerListener(wristGestureListener, ((SensorManager) getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
  }

  /**
   * Returning to the foreground cancels any detector notification and drops the manager, which
   * turns notifications off again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (notificationManager != null) {
      notificationManager.cancelAll();
      notificationManager = null;
    }
  }

  @Override
  protected void onStop() {
    Logger.log("MainWearActivity.onStop()");
    super.onStop();
  }

  /**
   * Called both by the listener and by the success of checkIfPhoneHasApp. Each time a node is
   * found, start is sent again and the node is saved in settings. If the set is empty, the install
   * dialog is shown instead.
   */
  @Override
  public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    Set<Node> connectedNodes = capabilityInfo.getNodes();
    Logger.log("MainWearActivity.onCapabilityChanged(): " + capabilityInfo);
    if (isFinishing()) {
      return;
    }
    node = pickBestNode(connectedNodes);
    if (node != null) {
      sendStart();
      if (settings != null) {
        settings.setPhoneNode(node.getDisplayName(), node.isNearby());
      }
    } else {
      showInstallAppOnPhoneDialog();
    }
  }

  /**
   * Dispatches on the path. On "/obvera/msg", byte 0 is the command and any remaining bytes are
   * its argument.
   */
  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    if (isFinishing()) {
      return;
    }

    if (messageEvent.getPath().equals("/obvera/msg")) {
      switch (messageEvent.getData()[0]) {
        case 1:
          Logger.log("MainWearActivity.onMessageReceived(pv)");
          returnToMainScreen();
          break;

        case 2:
          Logger.log("MainWearActivity.onMessageReceived(tr)");
          sendMessage(PRESS);
          break;

        case 3:
          Logger.log("MainWearActivity.onMessageReceived(ti)");
          // Byte 1 holds a MediaType ordinal; only video opens the video fragment, and any other
          // value opens the photo fragment.
          if (messageEvent.getData()[1] == MediaType.video.ordinal()) {
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, videoFragment).commit();
          } else {
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, photoFragment).commit();
          }
          break;

        case 5:
          Logger.log("MainWearActivity.onMessageReceived(se)");
          parseSettings(messageEvent.getData());
          // The main screen is (re)shown only when nothing is shown yet or main is already on
          // screen, so another open fragment is not replaced by settings updates.
          BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame);
          if (fragment == null || fragment instanceof MainFragment) {
            returnToMainScreen();
          }
          // The start spinner is hidden once settings arrive, and the next image resumes any
          // paused switch animation.
          awaitingImage = true;
          findViewById(R.id.startProgressBar).setVisibility(View.GONE);
          break;

        case 7:
          // Bytes after the command are read as UTF-8 HTML and shown in a dialog; decoding errors
          // are printed and the message is otherwise ignored.
          try {
            showErrorAndFinish(new String(messageEvent.getData(), 1, messageEvent.getData().length - 1, StandardCharsets.UTF_8));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          break;

        case 8:
          try {
            showInfo(new String(messageEvent.getData(), 1, messageEvent.getData().length - 1, StandardCharsets.UTF_8));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          break;

        case 11:
          onDetectAction(MOTION);
          break;

        case 12:
          showDetectorNotification();
          onDetectAction(SOUND);
          break;
      }
      // Runs after the switch for every command, known or not, so the current fragment sees each
      // message after the activity has acted on it.
      BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame);
      if (fragment != null) {
        fragment.handleMessage(messageEvent);
      }
    } else if (messageEvent.getPath().equals("/obvera/img")) {
      // Asks for the next frame before decoding this one; frames stop being requested while the
      // activity is paused, and onResume starts them again.
      if (resumed) {
        sendMessage(TAKE_PICTURE);
      }
      // decodeByteArray returns null for data it cannot decode, which clears the preview.
      imageView.setImageBitmap(BitmapFactory.decodeByteArray(
              messageEvent.getData(), 0, messageEvent.getData().length));
      if (awaitingImage) {
        awaitingImage = false;
        if (switchAnimator != null) {
          switchAnimator.resume();
          switchAnimator = null;
        }
      }
    } else if (messageEvent.getPath().equals("/obvera/aud")) {
      playAudio(messageEvent.getData());
    }
  }

  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Logger.log("MainWearActivity.onDetachedFromWindow()");
  }

  /**
   * A first key press that the current resumed fragment handles returns false. Any other key-up,
   * including repeats, hides and finishes the activity.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    BaseFragment fragment;
    if (event.getRepeatCount() == 0 &&
            (fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame)) != null &&
            fragment.isResumed() && fragment.handleKeyUp(keyCode, event)) {
      return false;
    }

    hideAndFinish();
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPause() {
    Logger.log("MainWearActivity.onPause()");
    super.onPause();
    resumed = false;
    // The manager is kept so that detector notifications can be posted while in the background;
    // existing ones are cleared first.
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  @Override
  protected void onResume() {
    Logger.log("MainWearActivity.onResume()");
    super.onResume();
    resumed = true;
    // Starts the frame request loop continued by the "/obvera/img" branch.
    sendMessage(TAKE_PICTURE);
  }

  @Override
  protected void onDestroy() {
    Logger.log("MainWearActivity.onDestroy()");
    // Stop must be sent before the listeners are removed and messageClient is nulled, because
    // sendStop needs both the node and the client.
    sendStop();
    Wearable.getCapabilityClient(this).removeListener(this, "baby_monitor_phone_app_v1");
    if (messageClient != null) {
      messageClient.removeListener(this);
      messageClient = null;
    }
    if (settings != null) {
      settings.release();
      settings = null;
    }
    if (pingExecutor != null) {
      pingExecutor.shutdownNow();
    }
    if (storeExecutor != null) {
      storeExecutor.shutdown();
    }
    if (audioTrack != null) {
      audioTrack.release();
      audioTrack = null;
    }
    stopWristGesture();
    super.onDestroy();
  }

  /**
   * Only a granted camera request is passed on to the main fragment; a denial is ignored.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_GET_CAMERA_PERMISSION && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      mainFragment.onPermissionGranted();
    }
  }

  /**
   * Both confirmation screens, the failure animation and the open-on-phone animation, end the
   * activity when they return.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.log("MainWearActivity.onActivityResult() requestCode = " + requestCode);
    if (requestCode == REQUEST_CONFIRMATION) {
      hideAndFinish();
    }
  }

  /**
   * OK opens the store on the phone; the activity finishes later through the confirmation result.
   * Cancelling finishes at once.
   */
  private void showInstallAppOnPhoneDialog() {
    Logger.log("MainWearActivity.showInstallAppOnPhone()");
    final Dialog dialog = new Dialog(this);
    LayoutInflater layoutInflater = getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.dialog_one_button, null, false);
    TextView textView = layout.findViewById(R.id.dialog_longtext);
    textView.setText(R.string.missing_phone_app);
    layout.findViewById(R.id.dialog_btn_ok).setOnClickListener(view ->
            onInstallDialogOk(dialog, view));
    dialog.setOnCancelListener(dialogInterface -> onInstallDialogCancel(dialogInterface));
    dialog.setContentView(layout);
    dialog.show();
  }

  private void onInstallDialogOk(Dialog dialog, View view) {
    dialog.dismiss();
    openAppInStoreOnPhone();
  }

  private void onInstallDialogCancel(DialogInterface dialogInterface) {
    hideAndFinish();
  }

  /**
   * The message is shown as compact HTML. Both OK and cancel end the activity.
   */
  private void showErrorAndFinish(String errorMessage) {
    Logger.log("MainWearActivity.showErrorAndFinish(" + errorMessage + ")");
    final Dialog dialog = new Dialog(this);
    LayoutInflater layoutInflater = getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.dialog_warning, null, false);
    TextView textView = layout.findViewById(R.id.dialog_longtext);
    textView.setText(Html.fromHtml(errorMessage, Html.FROM_HTML_MODE_COMPACT));
    layout.findViewById(R.id.dialog_btn_ok).setOnClickListener(view ->
            onErrorDialogOk(dialog, view));
    dialog.setOnCancelListener(dialogInterface -> onErrorDialogCancel(dialogInterface));
    dialog.setContentView(layout);
    dialog.show();
  }

  private void onErrorDialogOk(Dialog dialog, View view) {
    dialog.dismiss();
    hideAndFinish();
  }

  private void onErrorDialogCancel(DialogInterface dialogInterface) {
    hideAndFinish();
  }

  /**
   * The content is made invisible before finishing and removing the task, so it is not shown while
   * the task closes.
   */
  private void hideAndFinish() {
    findViewById(android.R.id.content).getRootView().setVisibility(View.INVISIBLE);
    finishAndRemoveTask();
  }

  /**
   * Unlike the error dialog, this has no cancel listener, so closing it leaves the activity
   * running.
   */
  public void showInfo(String infoMessageHtml) {
    Logger.log("MainWearActivity.showInfo(" + infoMessageHtml + ")");
    final Dialog dialog = new Dialog(this);
    LayoutInflater layoutInflater = getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.dialog_warning, null, false);
    TextView textView = layout.findViewById(R.id.dialog_longtext);
    textView.setText(Html.fromHtml(infoMessageHtml, Html.FROM_HTML_MODE_COMPACT));
    layout.findViewById(R.id.dialog_btn_ok).setOnClickListener(view ->
            onInfoDialogOk(dialog, view));
    dialog.setContentView(layout);
    dialog.show();
  }

  private static void onInfoDialogOk(Dialog dialog, View view) {
    dialog.dismiss();
  }

  /**
   * An ApiException with status 4000 shows the connection failure and ends the activity. Other
   * ApiException codes are only logged by message, and other exceptions go to logError.
   */
  private void onMessageSendFailure(Exception exception) {
    Logger.log("messageClient.onFailureListener: " + exception.getMessage());
    if (exception instanceof ApiException) {
      if (((ApiException) exception).getStatusCode() == 4000) {
        showConnectFailAndFinish();
      }
    } else {
      Logger.logError(exception);
    }
  }

  /**
   * Starts the store page on the phone through RemoteActivityHelper, then shows the open-on-phone
   * animation with REQUEST_CONFIRMATION so that the activity finishes when it returns.
   */
  private void openAppInStoreOnPhone() {
    Logger.log("MainWearActivity.openAppInStoreOnPhoneAndFinish()");

    Intent intent = new Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.parse("market://details?id=roza.obvera"));
    // Each call makes a new single-thread executor and keeps only the latest in storeExecutor,
    // which onDestroy shuts down.
    RemoteActivityHelper remoteActivityHelper = new RemoteActivityHelper(getApplicationContext(),
            storeExecutor = Executors.newSingleThreadExecutor());
    remoteActivityHelper.startRemoteActivity(intent);
    Intent confirmationIntent = new Intent(this, ConfirmationActivity.class);
    confirmationIntent.putExtra("androidx.wear.activity.extra.ANIMATION_TYPE", ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
    startActivityForResult(confirmationIntent, REQUEST_CONFIRMATION);
  }

  /**
   * FILTER_ALL includes nodes that are not currently reachable; the success result goes through
   * the same path as change events.
   */
  private void checkIfPhoneHasApp() {
    Logger.log("MainWearActivity.checkIfPhoneHasApp()");
    Wearable.getCapabilityClient(this).getCapability("baby_monitor_phone_app_v1", CapabilityClient.FILTER_ALL)
            .addOnSuccessListener(this::onCapabilityChanged);
  }

  public void onDetectAction(int detectedValue) {
    Logger.log("MainWearActivity.onDetectAction()");
    mainFragment.onDetectAction(detectedValue);
  }

  /**
   * Sends one byte on "/obvera/msg" with no failure listener, so errors from pings and frame
   * requests are not reported.
   */
  public void sendMessage(byte messageId) {
    Node node = this.node;
    if ((node != null) && (messageClient != null)) {
      messageClient.sendMessage(node.getId(), "/obvera/msg", new byte[]{messageId}, new MessageOptions(1));
    }
  }

  /**
   * Plays a chunk of little-endian 16-bit mono PCM. The track is created from the first chunk's
   * size and reused for later chunks.
   */
  private void playAudio(byte[] bytes) {
    // An odd trailing byte is dropped by the integer division.
    short[] sound = new short[bytes.length / 2];
    if (audioTrack == null) {
      AudioFormat format = new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build();
      // Each chunk is treated as 0.8 s of audio. For example, 12800 bytes give 6400 samples and a
      // rate of round(6400 / 0.8) = 8000 Hz, with a buffer of at least 19200, or more if the
      // minimum buffer size for that rate is larger.
      int bufferSize = Math.max(sound.length * 3,
              AudioTrack.getMinBufferSize(Math.round(sound.length / 0.8f), format.getChannelMask(), format.getEncoding()));
      audioTrack = new AudioTrack(new AudioAttributes.Builder().build(),
              format, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
      // The rate depends only on the first chunk, so later chunks of a different length play at
      // that same rate.
      audioTrack.setPlaybackRate(Math.round(sound.length / 0.8f));
      audioTrack.play();
    }
    // little-endian 16-bit samples
    for (int i = 0, j = 0; i < sound.length; i++) {
      // j advances twice per sample. The low byte is masked to stay unsigned, and the high byte is
      // shifted into bits 8–15.
      sound[i] = (short) ((bytes[j++] & 0x00FF) | ((bytes[j++] << 8) & 0xFF00));
    }
    // Non-blocking, so the message callback does not wait for room in the track's buffer.
    audioTrack.write(sound, 0, sound.length, AudioTrack.WRITE_NON_BLOCKING);
  }

  /**
   * Payload after byte 0 is a ";"-separated list with 15 fields. Fields 0 and 2 are
   * comma-separated option lists, and 5, 8 and 10 must parse as numbers. Fewer fields or a bad
   * number throw out of this method.
   */
  private void parseSettings(byte[] bytes) {
    Logger.log("MainWearActivity.parseSettings()");
    // Only the first parse after creation reads the dump file, because settingsValue is set below
    // and split never yields null.
    if (settingsValue == null) {
      readDumpFile();
    }
    String input = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
    String[] settingsValues = input.split(";");
    settings.putStringList("photo_size_list",
            Arrays.asList(settingsValues[0].split(",")));
    settings.putString(R.string.photo_size_key, settingsValues[1]);
    settings.putStringList("video_type_list",
            Arrays.asList(settingsValues[2].split(",")));
    settings.putString(R.string.video_type_key, settingsValues[3]);
    // Field 4 is kept in memory only, and it marks that the dump file has already been handled.
    settingsValue = settingsValues[4];
    mainFragment.applyStateSetting(Byte.parseByte(settingsValues[5]));
    settings.putString(R.string.motion_sens_key, settingsValues[6]);
    settings.putString(R.string.noise_sens_key, settingsValues[7]);
    mainFragment.applyNumberSetting(Integer.parseInt(settingsValues[8]));
    mainFragment.applySwitchSetting(settingsValues[9].equals("1"));
    mainFragment.applyLevelSetting(Integer.parseInt(settingsValues[10]));
    settings.setEnabled(settingsValues[11].equals("1"));
    settings.putPair(settingsValues[12], settingsValues[13]);
    settings.putValue(settingsValues[14]);
  }

  private void ping() {
    Logger.log("MainWearActivity.ping()");
    sendMessage(PING);
  }

  /**
   * The first node becomes the default, and any nearby node then replaces it, so the result is the
   * last nearby node in iteration order, else the first node, else null for an empty set.
   */
  private Node pickBestNode(Set<Node> nodes) {
    Logger.log("MainWearActivity.pickBestNodeId(): " + nodes);
    Node bestNode = null;
    for (Node node : nodes) {
      if ((bestNode == null) || (node.isNearby())) {
        bestNode = node;
      }
    }
    return bestNode;
  }

  private void sendStart() {
    Logger.log("MainWearActivity.sendStart()");
    if (node != null && (messageClient != null)) {
      // Start payload is command 1 plus the screen shape (1 round, 0 otherwise), so the phone
      // knows the watch's screen shape.
      byte round = (byte) (configuration.isScreenRound() ? 1 : 0);
      byte[] bytes = new byte[]{1, round};
      messageClient.sendMessage(node.getId(), "/obvera/ini", bytes, new MessageOptions(1)).addOnFailureListener(this::onMessageSendFailure);
    }
  }

  /**
   * Stop is command 2 on the same path as start, with no failure listener.
   */
  private void sendStop() {
    Logger.log("MainWearActivity.sendStop()");
    if ((node != null) && (messageClient != null)) {
      messageClient.sendMessage(node.getId(), "/obvera/ini", new byte[]{2}, new MessageOptions(1));
    }
  }

  /**
   * Shows a 3-second failure animation with REQUEST_CONFIRMATION; its result finishes the
   * activity.
   */
  private void showConnectFailAndFinish() {
    Logger.log("MainWearActivity.showConnectFailAndFinish()");
    findViewById(R.id.startProgressBar).setVisibility(View.GONE);
    Intent animationIntent = new Intent(this, ConfirmationActivity.class);
    animationIntent.putExtra("androidx.wear.activity.extra.ANIMATION_TYPE", ConfirmationActivity.FAILURE_ANIMATION);
    animationIntent.putExtra("androidx.wear.activity.extra.MESSAGE",
            getString(R.string.notConnect));
    animationIntent.putExtra("androidx.wear.activity.extra.ANIMATION_DURATION_MILLIS", 3000);
    startActivityForResult(animationIntent, REQUEST_CONFIRMATION);
  }

  /**
   * Creates the directory if needed and returns null only when it is missing and cannot be
   * created.
   */
  private File getAppFile(String name) {
    File dir = new File(getExternalFilesDir(null) + "/Android/data/" +
            getApplicationContext().getPackageName());
    return !dir.exists() && !dir.mkdirs() ? null : new File(dir.getPath() +
            File.separator + name);
  }

  /**
   * Overwrites the dump file with the current time in milliseconds as decimal text.
   */
  private void writeDumpFile() {
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(getAppFile("dump"));
      outputStream.write((Calendar.getInstance().getTimeInMillis() + "").getBytes());
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * When the file has content, it is sent to the phone as SET_SETTINGS followed by the stored
   * timestamp text. An empty or missing file is (re)written with the current time instead, and
   * nothing is sent.
   */
  private void readDumpFile() {
    File file = getAppFile("dump");
    if (file != null && file.exists()) {
      try (FileInputStream inputStream = new FileInputStream(file)) {
        byte[] bytes = new byte[(int) file.length()];
        // A zero-length file gives a zero-length array, and reading into it returns 0, which takes
        // the write branch.
        if (inputStream.read(bytes) == 0) {
          writeDumpFile();
        } else {
          sendBytes(ByteArrays.concat(new byte[]{SET_SETTINGS}, bytes));
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      writeDumpFile();
    }
  }

  public void showMenu() {
    Logger.log("MainWearActivity.onLastClick()");
    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, menuFragment).commit();
  }

  public void showCameraView() {
    Logger.log("MainWearActivity.onLastClick()");
    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, cameraFragment).commit();
  }

  public void showPanel() {
    Logger.log("MainWearActivity.onLastClick()");
    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, panelFragment).commit();
  }

  /**
   * Does nothing unless the activity is between onPause and onStart, or when any notification of
   * this app is already shown, so repeated sound detections post at most one.
   */
  private void showDetectorNotification() {
    if (notificationManager == null) {
      return;
    }
    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
    if (notifications.length != 0) {
      return;
    }
    CharSequence text = getString(R.string.app_name);
    int importance = NotificationManager.IMPORTANCE_HIGH;
    NotificationChannel channel = new NotificationChannel("OBVERA_DETECTOR_CHANNEL_ID", text, importance);
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(channel);
    Intent intent = new Intent(this, MainWearActivity.class);
    // Tapping the notification brings back this activity; FLAG_UPDATE_CURRENT reuses the same
    // request code 0 entry.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "OBVERA_DETECTOR_CHANNEL_ID")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.detectors_detected))
            .setSmallIcon(R.drawable.ic_all_detector)
            .setLargeIcon(largeIcon)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(pendingIntent)
            .setPriority(
                    Notification.PRIORITY_HIGH)
            .setColor(Color.WHITE)
            .setCategory("reminder");
    Notification notification = builder.build();
    // A fixed id means a later notify replaces this notification rather than adding another.
    notificationManager.notify(888, notification);
  }

  public void stopWristGesture() {
    Logger.log("MainWearActivity.onStopWristGesture()");
    ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(wristGestureListener);
  }

  /**
   * Whole text goes on the command path with no command prefix, encoded with the platform default
   * charset.
   */
  public void sendText(String text) {
    if ((node != null) && (messageClient != null)) {
      byte[] bytes = text.getBytes();
      messageClient.sendMessage(node.getId(), "/obvera/msg", bytes, new MessageOptions(1)).addOnFailureListener(this::onMessageSendFailure);
    }
  }

  public void sendAudio(byte[] data) {
    if ((node != null) && (messageClient != null)) {
      messageClient.sendMessage(node.getId(), "/obvera/aud", data, new MessageOptions(1)).addOnFailureListener(this::onMessageSendFailure);
    }
  }

  /**
   * Caller supplies the full payload, including its command byte, as readDumpFile does with
   * SET_SETTINGS.
   */
  public void sendBytes(byte[] data) {
    if ((node != null) && (messageClient != null)) {
      messageClient.sendMessage(node.getId(), "/obvera/msg", data, new MessageOptions(1)).addOnFailureListener(this::onMessageSendFailure);
    }
  }

  /**
   * Builds a slide-out and a slide-in over the same preview, starts both, and leaves one paused
   * until the next image after a settings message resumes it.
   */
  public void switchCamera(int direction) {
    Logger.log("MainWearActivity.onSwitchCamera()");
    // Camera distance scales with the view width so that the 45° X rotation keeps the same
    // perspective on any screen size.
    imageView.setCameraDistance(0.85f * imageView.getWidth());

    AnimatorSet slideOut = new AnimatorSet();
    slideOut.setDuration(175L).playTogether(
            ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, 0, imageView.getWidth()),
            ObjectAnimator.ofFloat(imageView, View.ROTATION_X, 0, 45),
            ObjectAnimator.ofFloat(imageView, View.ALPHA, 1, 0.2f)
    );

    AnimatorSet slideIn = new AnimatorSet();
    slideIn.setDuration(175L).playTogether(
            ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, -imageView.getWidth(), 0),
            ObjectAnimator.ofFloat(imageView, View.ROTATION_X, -45, 0),
            ObjectAnimator.ofFloat(imageView, View.ALPHA, 0.2f, 1)
    );

    // For a positive direction both sets run backwards and the slide-out is kept; otherwise both
    // run forwards and the slide-in is kept.
    if (direction > 0) {
      slideIn.reverse();
      slideOut.reverse();
      switchAnimator = slideOut;
    } else {
      slideOut.start();
      slideIn.start();
      switchAnimator = slideIn;
    }
    switchAnimator.pause();
  }

  /**
   * Replacing with the same fragment that is already shown is also allowed, as the settings branch
   * does.
   */
  public void returnToMainScreen() {
    Logger.log("MainWearActivity.returnToMainScreen()");
    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, mainFragment).commit();
  }

  /**
   * Forwards the flick to whichever fragment is in the container, if any.
   */
  protected void onWristGesture() {
    Logger.log("MainWearActivity.onWristGesture()");
    BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame);
    if (fragment != null) {
      fragment.handleWristGesture();
    }
  }

  public void showInfoResource(int infoMessageId) {
    showInfo(getString(infoMessageId));
  }

  {
    new BaseCallback() {};
  }

  AudioTrack audioTrack = null;

  /**
   * Detects a flick on the X axis: a reading below -10 starts a window, and a reading above 10
   * arriving 150–500 ms later fires onWristGesture. For example, -12 at t = 0 and then 11 at t =
   * 300 fires; the same 11 at t = 600 does not.
   */
  SensorEventListener wristGestureListener = new SensorEventListener() {
    private long lastTapTime = 0;
    private float lastValue = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
      float value = event.values[0];
      long now = System.currentTimeMillis();
      long delay = now - lastTapTime;
      // With lastTapTime at 0, delay is the whole clock value, so it always falls outside this
      // window.
      if (delay < 500 && delay > 150) {
        if (value > 10) {
          onWristGesture();
          lastTapTime = 0;
        }
      } else if (value < -10) {
        // Each new reading below -10 outside the window restarts the window.
        lastTapTime = now;
      } else if (lastValue > value) {
        // Outside the window, a falling reading that is not below -10 cancels a pending start.
        lastTapTime = 0;
      }
      lastValue = value;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };
}
