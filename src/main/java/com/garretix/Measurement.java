package com.garretix;

import android.content.Context;

import com.google.gson.Gson;

/**
 * One payload read from a tag. Unset fields are left out of the JSON, so a measurement taken
 * without a location carries no coordinates.
 */
public class Measurement {
    public String payload;
    public Float accuracy;
    public Double latitude;
    public Double longitude;
    public Boolean ignore;

    /**
     * Stores the same JSON text that is uploaded, since sent measurements are matched by text.
     */
    public void save(Context context) {
        String date = String.valueOf(System.currentTimeMillis());
        DatabaseHelper.getInstance(context).addMeasurement(date, new Gson().toJson(this));
    }
}
