package roza.obvera;

import android.content.Intent;
import android.os.Build;

import k2.n_2;

import app.obvera.util.BillingDiagnostics;

public class WearListenerService extends k2.q_2 {
    private void stopWearService() {
        Intent stopIntent;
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
    public void c(n_2 messageEvent) {
        super.c(messageEvent);
        byte action = messageEvent.I()[0];
        Intent serviceIntent;
        switch (action) {
            case 1:
                BillingDiagnostics.logTrace("WearListenerService.WearConnectionService.startService");
                serviceIntent = new Intent(this, WearConnectionService.class);
                serviceIntent.setAction(WearConnectionService.startAction);
                serviceIntent.putExtra("NODEID", messageEvent.z());
                serviceIntent.putExtra("ISROUND", messageEvent.I()[1]);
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
    public void g(k2.c_2 dataEvents) {
        super.g(dataEvents);
        if (dataEvents.M().isEmpty()) {
            stopWearService();
        }
    }
}
