/*
 * Runs as a foreground Samsung Accessory provider that accepts watch connections and hands each
 * received data packet to a processor on a dedicated camera thread. onCreate sets up preferences,
 * the camera HandlerThread, the notification, the accessory SDK and file transfer, in that order.
 * Connection callbacks then install a ServiceConnection whose listeners post packets to that
 * thread. mDataProcessor is created, used and disposed only inside tasks posted to mCameraHandler,
 * so all its calls run on one thread. onDestroy raises the destruction flag first so that late
 * connection callbacks are ignored, then tears down the processor, socket, file transfer and
 * store.
 */
package roza.obvera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.obvera.util.BillingDiagnostics;
import app.obvera.util.PreferenceStore;

public class ProviderService extends SAAgent {

    private static final int NOTIFICATION_ID = 938272747;
    private static final String CHANNEL_ID = "roza.obvera";
    private static final String CHANNEL_NAME = "Baby Monitor Channel";

    /**
     * Handler on the "CameraThread" looper, built in onCreate; packet handling, processor creation
     * and disposal, and toasts all run through it.
     */
    private Handler mCameraHandler;

    private PreferenceStore store;
    /**
     * Set at the start of onDestroy; both connection callbacks check it and return early, so no
     * new connection or processor is set up during teardown.
     */
    private boolean destruction;

    /**
     * Passed to the SAAgent constructor as the socket type, which is why
     * onServiceConnectionResponse can cast its socket to ServiceConnection.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private final IBinder mBinder = new LocalBinder();
    private Context context;

    private DataHandler mDataProcessor = null;
    SAFileTransfer mSAFileTransfer;

    public ProviderService() {
        super("obveRa", SASOCKET_CLASS);

        // The lambdas read mCameraHandler and mDataProcessor when a packet arrives, not when the
        // constructor runs, so they depend on onCreate having built the handler first. A packet
        // that arrives before a processor exists is dropped by the null check.
        onReceiveDataListener = (channelId, data) -> mCameraHandler.post(() -> {
            if(mDataProcessor != null)
                mDataProcessor.processData(data);
        });

        // The socket calls this when the connection is lost, which stops the whole service.
        onDisconnectListener = (this::onDisconnect);
        BillingDiagnostics.logMessage("ProviderService()");
    }


    /**
     * Uses the application context assigned in onCreate, so it must run after that assignment. An
     * SsdkUnsupportedException goes to processUnsupportedException, which may stop the service;
     * any other exception stops it outright.
     */
    private void initAccessory(){
        BillingDiagnostics.logMessage("Provider.initAccessory()");
        SA mAccessory = new SA();
        try {
            mAccessory.initialize(this.context);
        } catch (SsdkUnsupportedException e) {
            BillingDiagnostics.logMessage("Provider.initAccessory() ERROR: "+e.getMessage());
            BillingDiagnostics.logThrowable(e);
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e)) {
                return;
            }
        } catch (Exception e1) {
            BillingDiagnostics.logMessage("Provider.initAccessory() ERROR1: "+e1.getMessage());
            BillingDiagnostics.logThrowable(e1);
            stopSelf();
        }
    }

    private void initSAFileTransfer(){
        mSAFileTransfer = new SAFileTransfer(this, new SAFileTransfer.EventListener() {

            // Deletes children depth-first and then the directory itself. It stops and returns
            // false at the first entry that cannot be deleted, and returns false for a null
            // directory.
            private boolean deleteDir(File dir){
                if (dir != null) {
                    File[] children = dir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (!deleteDir(child))
                                return false;
                        }
                    }
                    return dir.delete();
                }
                return false;
            }
            @Override
            public void onCancelAllCompleted(int reqId){
                // Removes the external cache directory itself, not only its contents;
                // getExternalCacheDir can return null when external storage is unavailable, and
                // deleteDir then does nothing.
                File f = getExternalCacheDir();
                deleteDir(f);
                // Only a completion with request id 0 closes the transfer object and clears the
                // field.
                if (reqId == 0) {
                    mSAFileTransfer.close();
                    mSAFileTransfer = null;
                }
            }

            @Override
            public void onProgressChanged(int reqId, int progress) {
            }

            @Override
            public void onTransferRequested(int reqId, String filepath) {
            }

            @Override
            public void onTransferCompleted(int reqId, String filepath, int err) {
                // Each transferred file is deleted when its transfer ends, whatever the err value,
                // so sent files do not pile up in storage.
                if(filepath != null) {
                    File f = new File(filepath);
                    if(f.exists())
                        f.delete();
                }

            }
        });
    }

    /**
     * Shared by the socket's lost-connection listener and several connection-response codes; it
     * only logs and asks the service to stop itself.
     */
    private void onDisconnect(){
        BillingDiagnostics.logMessage("Connection.onDisconnect()");
        stopSelf();
    }

    /**
     * process the SsdkUnsupportedException which is thrown when an application try to use the unsupported library.
     *
     * @return true - if the exception should not be handled further (application should be terminated or app-specific processing required).
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        BillingDiagnostics.logError("Provider.processUnsupportedException(...)");
        e.printStackTrace();
        int errType = e.getType();
        boolean ret = true;
        // Types 0 and 1 stop the service; 2 and 3 only log and return true; 4 logs a
        // recommendation and returns false; any other type returns true with no action.
        switch (errType) {
            case 0:
            case 1:
                stopSelf();
                break;
            case 2:
                BillingDiagnostics.logError("You need to install Samsung Accessory SDK to use this application.");
                break;
            case 3:
                BillingDiagnostics.logError("You need to update Samsung Accessory SDK to use this application.");
                break;
            case 4:
                BillingDiagnostics.logError("We recommend that you update your Samsung Accessory SDK before using this application.");
                ret = false;
                break;
        }
        return ret;
    }

    private void runAsForeground(){
        BillingDiagnostics.logMessage("Provider.runAsForeground()");
        // Tapping the notification opens PrefActivity; FLAG_CANCEL_CURRENT discards any earlier
        // matching pending intent before this one is created.
        Intent notificationIntent = new Intent(context, PrefActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder nBuilder;
        // On Android O and later the builder needs a channel; IMPORTANCE_NONE keeps it silent, and
        // re-creating a channel with an existing id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            nBuilder = new Notification.Builder(context, CHANNEL_ID);
        }else {
            nBuilder = new Notification.Builder(context);
        }
        Notification notification = nBuilder
                                        .setContentTitle(getString(R.string.notification_title))
                                        .setSmallIcon(R.drawable.ic_notification)
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true).build();

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        BillingDiagnostics.logMessage("Provider.onAuthenticationResponse: error = " + BillingDiagnostics.accessoryResultName(error));
    }

    @Override
    public IBinder onBind(Intent intent){
        BillingDiagnostics.logMessage("Provider.onBind(...)");
        return mBinder;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        BillingDiagnostics.logMessage("Provider.onCreate()");
        // initAccessory, runAsForeground and the processor all use this context, so it is assigned
        // before any of them runs.
        this.context = getApplicationContext();

        store = PreferenceStore.getInstance(this.context);
        store.ensureUserId();
        store.setCrashlyticsKeys();

        // The camera thread starts before the accessory SDK so that mCameraHandler exists before
        // any connection callback can post to it. If getLooper returns null, the handler falls
        // back to the calling thread's looper.
        HandlerThread cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        Looper looper = cameraThread.getLooper();
        mCameraHandler = new Handler(looper == null ? Looper.myLooper() : looper);

        runAsForeground();
        initAccessory();
        initSAFileTransfer();


    }

    @Override
    public void onDestroy(){
        BillingDiagnostics.logMessage("Provider.onDestroy()");
        destruction = true;

        CountDownLatch latch = new CountDownLatch(1);

        // Drops queued packets so that the disposal posted next is the only pending work. The
        // latch then blocks this thread until disposal finishes or 10 seconds pass.
        mCameraHandler.removeCallbacksAndMessages(null);
        mCameraHandler.post(() -> {
            try {
                if (mDataProcessor != null) {
                    mDataProcessor.dispose();
                    mDataProcessor = null;
                }
            }catch (Exception e){
                BillingDiagnostics.logThrowable(e);
            }finally {
                latch.countDown();
            }

        });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            BillingDiagnostics.logThrowable(e);
        }
        // quitSafely still runs messages that are already due; quitting only after the wait keeps
        // the disposal task from being cut off.
        mCameraHandler.getLooper().quitSafely();

        if (serviceConnection != null) {
            // With the disconnect listener cleared before close, a lost-connection callback from
            // here on finds no listener and does not call stopSelf again.
            serviceConnection.setOnDisconnectListener(null);
            serviceConnection.close();
            serviceConnection = null;
        }

        if(mSAFileTransfer !=null) {
            try {
                mSAFileTransfer.close();
                mSAFileTransfer = null;
            } catch (RuntimeException e) {
                // If close throws, the transfer is cancelled instead, and onCancelAllCompleted
                // later deletes the cache directory.
                mSAFileTransfer.cancelAll();
            }
        }

        if(store != null) {
            store.dispose();
            store = null;
        }

        BillingDiagnostics.logMessage("Provider.onDestroy() super");
        super.onDestroy();
        BillingDiagnostics.logMessage("Provider.Destroyed");
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int i){
        BillingDiagnostics.logError("Provider.onError: error = " + BillingDiagnostics.accessoryResultName(i) + ", message = '" + errorMessage + "'");
        super.onError(peerAgent, errorMessage, i);
        // re-initialize the accessory framework on this error code
        if(i == 2049)
            initAccessory();
    }


    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int errCode){
        BillingDiagnostics.logMessage("Provider.onFindPeerAgentResponse: result = " + BillingDiagnostics.accessoryResultName(errCode));
        // A connection is requested only on result 0, one per peer found; other results are only
        // logged.
        if(errCode == 0) {
            for(SAPeerAgent peer : peerAgents)
                requestServiceConnection(peer);
        }
    }

    @Override
    public void onLowMemory(){
        BillingDiagnostics.logMessage("Provider.onLowMemory()");
        // Closes the socket to free memory but leaves the service and mDataProcessor in place.
        if(serviceConnection != null) {
            this.serviceConnection.close();
            this.serviceConnection = null;
        }
    }



    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peer){
        BillingDiagnostics.logMessage("Provider.onServiceConnectionRequested: PeerAgent - " + (peer == null?"null":"connection accepted"));
        if(destruction)
            return;

        // The request is accepted first; then the peer's profile version and accessory product id
        // are stored and the connection event is logged.
        if(peer != null) {
            acceptServiceConnectionRequest(peer);
            store.setWatchInfo(peer.getProfileVersion(), peer.getAccessory().getProductId());

            store.logConnectionEvent();
        }
    }

    private ServiceConnection.OnReceiveDataListener onReceiveDataListener;
    private ServiceConnection.OnDisconnectListener onDisconnectListener;

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result) {
        BillingDiagnostics.logMessage("Provider.onServiceConnectionResponse: result = " + BillingDiagnostics.accessoryResultName(result));

        if(destruction)
            return;

        // Codes 1028, 1030 and 1031 all stop the service through onDisconnect; any code not listed
        // is only logged.
        switch (result){
            case 0:
                if (socket != null) {
                    serviceConnection = (ServiceConnection) socket;

                    // Listeners are set before the processor is posted, so packets that arrive in
                    // between are dropped by the null check in the receive listener.
                    serviceConnection.setOnReceiveDataListener(onReceiveDataListener);
                    serviceConnection.setOnDisconnectListener(onDisconnectListener);

                    // The processor is built on the camera thread, the same thread that later
                    // calls processData and dispose.
                    mCameraHandler.post(() -> mDataProcessor = new CameraProcessor2(context,
                        serviceConnection, mSAFileTransfer));

                }
                break;
            case 1028:
                onDisconnect();
                break;
            case 1030:
                onDisconnect();
                break;
            case 1031:
                onDisconnect();
                break;
            case 1280:
                // wait a second, then request the connection again
                try {
                    synchronized (this) {
                        // Blocks the callback's thread for up to one second; a notify on this
                        // object would end the wait early.
                        wait(1000L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    BillingDiagnostics.logThrowable(e);
                }
                requestServiceConnection(peer);
                break;
        }
    }

    /**
     * Set on a successful connection response and cleared by onDestroy and onLowMemory.
     */
    ServiceConnection serviceConnection;



    private void showToast(CharSequence msg){
        // Toasts are posted to the camera thread rather than shown on the calling thread.
        mCameraHandler.post(() -> Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show());
    }

    private void showToast(int res){
        mCameraHandler.post(() -> Toast.makeText(this.context, res, Toast.LENGTH_SHORT).show());
    }

    /**
     * Returned by onBind so that in-process clients can reach this service instance directly.
     */
    public class LocalBinder extends Binder {

        public ProviderService getService(){
            BillingDiagnostics.logMessage("Provider.getService()");
            return ProviderService.this;
        }
    }
}
