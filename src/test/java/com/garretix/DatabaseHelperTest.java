/*
 * Checks DatabaseHelper's reads against a fresh database of the test application: measurement rows
 * joined into a JSON array, the session value, and rows read by table name.
 */
package com.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper database;

    @Before
    public void setUp() throws Exception {
        database = TestHost.freshDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void measurementsJoinIntoOneJsonArray() {
        // An empty table gives the two-character array, not null.
        assertEquals("[]", database.getMeasurementsAsJson());
        database.addMeasurement("1", "{\"a\":1}");
        database.addMeasurement("2", "{\"b\":2}");
        // Rows are joined in the order they were added, with commas and no spaces, and each row's
        // text goes in unchanged.
        assertEquals("[{\"a\":1},{\"b\":2}]", database.getMeasurementsAsJson());
    }

    @Test
    public void sessionValueIsTheLastRowsOrNull() {
        assertNull(database.getSessionValue());
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("insert into Session(value) values (?)", new Object[]{"old"});
        db.execSQL("insert into Session(value) values (?)", new Object[]{"new"});
        // With two rows the later insert wins, so a new session takes over without the old row
        // being deleted.
        assertEquals("new", database.getSessionValue());
    }

    @Test
    public void getMeasurementsReadsTheTableNamed() {
        database.addMeasurement("1", "stored");
        database.getWritableDatabase().execSQL("insert into SentMeasurement(data) values (?)", new Object[]{"sent"});
        // Each table name gives only that table's rows, so the stored row does not show up as
        // sent, nor the reverse.
        assertEquals(Collections.singletonList("stored"), database.getMeasurements("Measurement"));
        assertEquals(Collections.singletonList("sent"), database.getMeasurements("SentMeasurement"));
    }
}
