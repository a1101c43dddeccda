/*
 * Turns incoming Wearable messages and capability changes into start or stop commands for
 * WearConnectionService. The first byte of a message selects the action: 1 starts the service with
 * the sender's node id and the second byte as the round-screen flag, and 2 stops it. The service
 * also stops when the capability has no nodes left.
 */
package roza.obvera;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import app.obvera.util.BillingDiagnostics;

public class WearListenerService extends WearableListenerService {
    private void stopWearService() {
        Intent stopIntent;
        // On Android O and later the stop is sent as a STOP_SERVICE foreground start, which the
        // connection service handles by calling dispose; its onCreate enters the foreground, as
        // such a start requires. Below O the service is stopped directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopIntent = new Intent(this, WearConnectionService.class);
            stopIntent.setAction(WearConnectionService.stopAction);
            startForegroundService(stopIntent);
        }else {
            stopIntent = new Intent(this, WearConnectionService.class);
            stopService(stopIntent);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Every message needs at least one byte, and action 1 also reads a second byte.
        byte action = messageEvent.getData()[0];
        Intent serviceIntent;
        switch (action) {
            case 1:
                BillingDiagnostics.logTrace("WearListenerService.WearConnectionService.startService");
                serviceIntent = new Intent(this, WearConnectionService.class);
                serviceIntent.setAction(WearConnectionService.startAction);
                serviceIntent.putExtra("NODEID", messageEvent.getSourceNodeId());
                serviceIntent.putExtra("ISROUND", messageEvent.getData()[1]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                break;
            case 2:
                BillingDiagnostics.logTrace("WearListenerService.WearConnectionService.stopService");
                stopWearService();
                break;
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
        // An empty node set means no node advertises the capability any longer, so the camera
        // service is stopped.
        if (capabilityInfo.getNodes().isEmpty()) {
            stopWearService();
        }
    }
}
