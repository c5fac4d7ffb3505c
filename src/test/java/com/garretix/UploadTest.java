/*
 * Tests the upload path without a scanner. SendMeasurementThread runs on the test thread against a
 * local backend at the upload setting, and resends are started by connectivity broadcasts. Each
 * test starts from a fresh database, so stored, sent and session rows come only from the test
 * itself.
 */
package com.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Application app = RuntimeEnvironment.getApplication();
    private static final String FIRST = "{\"payload\":\"01\"}";
    private static final String SECOND = "{\"payload\":\"02\"}";
    private static final String THIRD = "{\"payload\":\"03\"}";
    private DatabaseHelper database;

    @Before
    public void setUp() throws Exception {
        database = TestHost.freshDatabase(app);
    }

    @Test
    public void acceptedUploadIsMarkedSentWithTheSession() throws Exception {
        database.getWritableDatabase().execSQL("insert into Session(value) values (?)", new Object[]{"token-1"});
        try (TestHost.Backend backend = new TestHost.Backend(app, 201)) {
            // Calling run() instead of start() keeps the upload on this thread, so the backend and
            // database can be checked right after it returns.
            new SendMeasurementThread(FIRST, app).run();
            assertEquals(Collections.singletonList(FIRST), backend.received);
            // The Session row's value is sent as the Authorization header, unchanged.
            assertEquals("token-1", backend.session);
        }
        assertEquals(Collections.singletonList(FIRST), database.getMeasurements("SentMeasurement"));
    }

    @Test
    public void refusedOrUnreachableUploadStaysUnsent() throws Exception {
        try (TestHost.Backend backend = new TestHost.Backend(app, 500)) {
            // The backend received the body but answered 500, so nothing is marked sent.
            new SendMeasurementThread("{}", app).run();
            assertEquals(1, backend.received.size());
        }
        // With the backend stopped the connection fails; the thread catches the exception, and
        // again no row is written.
        new SendMeasurementThread("{}", app).run();
        assertTrue(database.getMeasurements("SentMeasurement").isEmpty());
    }

    @Test
    public void eachConnectivityBroadcastResendsTheFirstUnsentMeasurement() throws Exception {
        database.addMeasurement("1", FIRST);
        database.addMeasurement("2", SECOND);
        database.addMeasurement("3", THIRD);
        try (TestHost.Backend backend = new TestHost.Backend(app, 200)) {
            // Marking 01 as sent first means the first broadcast should pick 02.
            new SendMeasurementThread(FIRST, app).run();
            // 01 is sent already, and the third broadcast finds nothing left to send.
            for (int i = 0; i < 3; i++) {
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                ShadowLooper.idleMainLooper();
                // Each resend runs on its own SendMeasurementThread and is joined here, so one
                // broadcast's upload ends before the next broadcast.
                TestHost.awaitUploads();
            }
            // The order shows one upload per broadcast, in the order the rows were stored; a
            // resend of 01 would have added a fourth body.
            assertEquals(Arrays.asList(FIRST, SECOND, THIRD), backend.received);
        }
    }
}
