/*
 * Sends one measurement's JSON text to the upload URL from the string resources, adding the stored
 * session, if any, as the Authorization header, and records the accepted text in SentMeasurement.
 * Any failure, either a bad status or an exception, is only reported to Sentry and leaves the
 * database untouched.
 */
package com.garretix;

import android.content.ContentValues;
import android.content.Context;

import io.sentry.Sentry;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one measurement to the backend; only an accepted one is recorded in SentMeasurement, so
 * DataSynchronizer retries the others.
 */
public class SendMeasurementThread extends Thread {
    private String measurementJson;
    private Context context;

    public SendMeasurementThread(String measurementJson, Context context) {
        this.measurementJson = measurementJson;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            DatabaseHelper database = DatabaseHelper.getInstance(context);
            URL url = new URL(context.getString(R.string.measurement_upload_url));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String session = database.getSessionValue();
            // With no Session row the request goes out with no Authorization header at all.
            if (session != null) {
                connection.setRequestProperty("Authorization", session);
            }
            OutputStream body = connection.getOutputStream();
            // The text goes out as UTF-8 bytes, and the same string, unchanged, is what gets
            // stored below.
            body.write(measurementJson.getBytes("UTF-8"));
            body.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only 200 to 299 count as accepted, so 201 is recorded while 500 returns here with no
            // row.
            if (status < 200 || status > 299) {
                Sentry.capture("Measurement upload failed with status " + status);
                return;
            }
            ContentValues values = new ContentValues();
            values.put("data", measurementJson);
            database.getWritableDatabase().insertOrThrow("SentMeasurement", null, values);
        } catch (Exception e) {
            Sentry.capture(e);
        }
    }
}
