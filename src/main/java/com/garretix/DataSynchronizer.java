package com.garretix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Each broadcast uploads at most one measurement: the first in table order whose JSON text is not
 * already in SentMeasurement.
 */
public class DataSynchronizer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper database = DatabaseHelper.getInstance(context);
        List<String> sentPosts = database.getMeasurements("SentMeasurement");
        List<String> measurements = database.getMeasurements("Measurement");

        for(String measurement : measurements) {
            // Matching compares whole strings, so identical measurements all count as sent once
            // one is.
            if(!sentPosts.contains(measurement)) {
                SendMeasurementThread sendMeasurementThread = new SendMeasurementThread(measurement, context);
                sendMeasurementThread.start();
                break;
            }
        }
    }
}
