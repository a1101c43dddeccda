/*
 * Links a Wear OS watch node and a camera processor over the Wearable message API while running as
 * a foreground service. WearListenerService starts it with START_SERVICE, the watch node id and a
 * round-screen flag, and that start creates a CameraProcessor with this service as its
 * MessageSink. The processor's output goes back to that node on fixed message paths, and watch
 * messages on the msg and aud paths go to the processor. A STOP_SERVICE start calls dispose, and
 * onDestroy releases the processor.
 */
package roza.obvera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import app.obvera.util.BillingDiagnostics;
import app.obvera.util.PreferenceStore;

public class WearConnectionService extends Service implements MessageSink, MessageClient.OnMessageReceivedListener {
    /**
     * Action strings shared with WearListenerService so that start commands can be told apart.
     */
    public static String stopAction = "STOP_SERVICE";
    public static String startAction = "START_SERVICE";
    /**
     * Id of the watch node, taken from the NODEID extra; every send is skipped while this or
     * wearClient is null.
     */
    private String nodeId;
    private MessageClient wearClient = null;
    private PreferenceStore appState;
    private CameraHost mediaSink = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void applyCapabilityNodes(Task<CapabilityInfo> capabilityTask) {
        // Runs when the capability query completes and stores the display name and nearby flag of
        // the node whose id matches nodeId. getResult throws if the task failed.
        CapabilityInfo capabilityInfo = capabilityTask.getResult();
        for (Node node : capabilityInfo.getNodes()) {
            if (!node.getId().equals(nodeId))
                continue;
            if (appState != null) {
                appState.setWatchData(node.getDisplayName(), node.isNearby());
                break;
            }
        }
    }

    private void runAsForeground(){
        BillingDiagnostics.logMessage("WearConnectionService.runAsForeground()");
        Intent notificationIntent = new Intent(getApplicationContext(), PrefActivity.class);

        // FLAG_IMMUTABLE is added to FLAG_CANCEL_CURRENT here; Android 12 and later require a
        // mutability flag on pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same channel id and name as ProviderService, so both services post into one
            // notification channel.
            NotificationChannel channel = new NotificationChannel("roza.obvera", "Baby Monitor Channel",
                    NotificationManager.IMPORTANCE_NONE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            nBuilder = new Notification.Builder(getApplicationContext(), "roza.obvera");
        }else {
            nBuilder = new Notification.Builder(getApplicationContext());
        }
        Notification notification = nBuilder
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build();

        // The notification id differs from ProviderService's, so the two foreground notifications
        // do not replace each other.
        startForeground(854489321, notification);
    }

    @Override
    public void dispose() {
        // Removes the message listener, releases preferences, then leaves the foreground and
        // stops. mediaSink stays until onDestroy, whose null checks handle the fields already
        // cleared here.
        BillingDiagnostics.logMessage("WearConnectionService.dispose()");
        if (wearClient != null) {
            wearClient.removeListener(this);
            wearClient = null;
        }

        if (appState != null) {
            appState.dispose();
            appState = null;
        }

        stopForeground(true);
        stopSelf();
    }

    @Override
    public void sendMessage(byte[] data) {
        // All three send methods share this null guard and these options and differ only in path:
        // msg for data, aud for audio, img for images.
        if (nodeId != null && wearClient != null)
            wearClient.sendMessage(nodeId, "/obvera/msg", data, new MessageOptions(1));
    }

    @Override
    public void sendAudio(byte[] data) {
        if (nodeId != null && wearClient != null)
            wearClient.sendMessage(nodeId, "/obvera/aud", data, new MessageOptions(1));
    }

    @Override
    public void sendByte(byte b) {
        // sendByte and sendText wrap their argument in a byte array and reuse the msg path.
        sendMessage(new byte[]{b});
    }

    @Override
    public void sendText(String text) {
        sendMessage(text.getBytes());
    }

    @Override
    public void sendImage(byte[] imgBuff) {
        if (nodeId != null && wearClient != null)
            wearClient.sendMessage(nodeId, "/obvera/img", imgBuff, new MessageOptions(1));
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Only the msg and aud paths are forwarded; other paths, img included, are ignored, as is
        // anything that arrives before mediaSink exists.
        if (messageEvent.getPath().equals("/obvera/msg")) {
            if(mediaSink != null) {
                mediaSink.processData(messageEvent.getData());
            }
        }else if (messageEvent.getPath().equals("/obvera/aud")) {
            if(mediaSink != null) {
                mediaSink.processAudio(messageEvent.getData());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BillingDiagnostics.logMessage("WearConnectionService.onCreate");

        // The service enters the foreground before preferences and the message client are set up.
        runAsForeground();
        appState = PreferenceStore.getInstance(getApplicationContext());
        appState.ensureUserId();
        appState.setCrashlyticsKeys();

        wearClient = Wearable.getMessageClient(this);
        // Registers this service for incoming messages; both dispose and onDestroy remove it
        // again.
        wearClient.addListener(this);
    }

    @Override
    public void onDestroy() {
        BillingDiagnostics.logMessage("WearConnectionService.onDestroy()");
        if (wearClient != null) {
            wearClient.removeListener(this);
            wearClient = null;
        }

        if(mediaSink != null) {
            mediaSink.dispose();
            mediaSink = null;
        }

        if (appState != null) {
            appState.dispose();
            appState = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startCmd, int flags, int startId) {
        BillingDiagnostics.logMessage("WearConnectionService.onStartCommand");
        // A null intent is ignored.
        if (startCmd != null) {
            if (startCmd.getAction().equals(startAction)) {
                nodeId = startCmd.getStringExtra("NODEID");
                // ISROUND defaults to 1, so a missing extra counts as a round screen.
                byte isRound = startCmd.getByteExtra("ISROUND", (byte)1);

                // A processor with a 360 by 360 viewport is built only when a node id is present
                // and none exists yet. A repeated start that finds a processor already present
                // sends it the single byte 1 instead.
                if(nodeId != null && mediaSink == null) {
                    CameraHost.CameraViewport vp = new CameraHost.CameraViewport(360,360, isRound == 1);
                    mediaSink = new CameraProcessor(getApplicationContext(), this,null, vp);
                } else {
                    mediaSink.processData(new byte[]{1});
                }

                // The capability lookup runs on every start and finishes asynchronously, updating
                // the stored watch data afterwards.
                Wearable.getCapabilityClient(getApplicationContext())
                        .getCapability("baby_monitor_wear_app_v1", CapabilityClient.FILTER_ALL)
                        .addOnCompleteListener(task -> applyCapabilityNodes(task));
            } else if (startCmd.getAction().equals(stopAction)) {
                dispose();
            }
        }
        return super.onStartCommand(startCmd, flags, startId);
    }
}
