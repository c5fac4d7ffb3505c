package com.garretix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.sentry.Sentry;

/**
 * Any broadcast restarts collection; the service ignores the start if a scan loop is already
 * active.
 */
public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Sentry.capture("Update received.");
        Intent serviceIntent = new Intent(context, DataCollectionService.class);
        context.startService(serviceIntent);
    }
}
