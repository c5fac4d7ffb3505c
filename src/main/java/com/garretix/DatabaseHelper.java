package com.garretix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance; every table keeps its payload as text in one column.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "adrich000.db";

    private static DatabaseHelper instance;
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        // Opening the database here runs onCreate on first use, so callers can query at once.
        instance.getWritableDatabase();
        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes running these again harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS Measurement(id INTEGER PRIMARY KEY, data TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS SentMeasurement(id INTEGER PRIMARY KEY, data TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Session(id INTEGER PRIMARY KEY, value TEXT);");
    }

    /**
     * Returns the value of the last Session row, or null when the table is empty or the query
     * fails.
     */
    public String getSessionValue() {
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "Session");
        String value = null;
        if(count > 0) {
            try (Cursor cursor = db.rawQuery("select * from Session", null)) {
                if(cursor.moveToFirst()) {
                    do {
                        value = cursor.getString(1);
                    } while(cursor.moveToNext());
                }
                return value;
            } catch(Exception e) {
                Log.d("sessionnnnn", e.toString());
            }
        }
        return value;
    }

    public List<String> getMeasurements (String tableName) {
        List<String> results = new ArrayList<>();
        // tableName goes into the SQL as is; callers pass Measurement or SentMeasurement.
        Cursor cursor = getReadableDatabase().rawQuery("select * from "+tableName, null);
        if (cursor.moveToFirst()) {
            do {
                results.add(cursor.getString(cursor.getColumnIndexOrThrow("data")));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Insert failures are only logged and rolled back; the caller is not told.
     */
    public void addMeasurement(String date, String data) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("data", data);
            db.insertOrThrow("Measurement", null, values);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.d("ContentValues", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Joins stored rows into one JSON array string, e.g. rows {a} and {b} give [{a},{b}]; no rows
     * give "[]".
     */
    public String getMeasurementsAsJson() {
        String measurements = "";
        Cursor cursor = getReadableDatabase().rawQuery("select * from Measurement", null);
        List<String> results = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                results.add(cursor.getString(cursor.getColumnIndexOrThrow("data")));
            } while(cursor.moveToNext());
        }
        cursor.close();
        if(results.size() == 0) {
            return "[]";
        }
        measurements += "[";
        for(int i = 0; i < results.size(); i++) {
            measurements += results.get(i);
            if(i != results.size() - 1) {
                measurements += ",";
            }
        }
        measurements += "]";
        return measurements;
    }

    public static String getFullDatabasePath () {
        return "/data/data/com.garretix/databases/"+DATABASE_NAME;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
