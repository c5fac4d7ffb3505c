/*
 * Drives DataCollectionService under Robolectric by advancing the main looper's clock. Most tests
 * start the service, wait out its scan cycle, then feed a fake scan result or GATT connection to
 * the captured callbacks. They check what reached the database, the local backend, the location
 * manager or the tag. The static isActive flag and DatabaseHelper's single instance outlive a
 * test, so setUp resets both before every test.
 */
package com.garretix;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionServiceTest {
    /**
     * The same address names the fake device and the connection reported in readTag, so the notice
     * reaches that device's GATT.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper database;

    @Before
    public void setUp() throws Exception {
        // A service left active by an earlier test would refuse this test's start, as
        // secondStartIsRefusedUntilDestroyed shows.
        DataCollectionService.isActive = false;
        database = TestHost.freshDatabase(app);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private Set<ScanCallback> scanCallbacks() {
        // An empty set means no scan is running, and one entry means one scan.
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // The location stub keeps whichever provider's fix has the newest time, so a current time
        // makes this fix the one chosen; accuracy 5 is what fills the stored accuracy field.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Starts the service as the host does and runs the loop until the scanner is on. */
    private ServiceController<DataCollectionService> startScanning() {
        ServiceController<DataCollectionService> controller =
                Robolectric.buildService(DataCollectionService.class, new Intent()).create().startCommand(0, 1);
        // Bluetooth starts off, so the scan begins on the second cycle, after 2 + 10 + 2 s.
        ShadowLooper.idleMainLooper(14, SECONDS);
        return controller;
    }

    /** Has the running scan find a device of that name; returns the connections made to it. */
    private List<BluetoothGatt> discover(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        // Only one scan runs after startScanning, so the first callback is the service's.
        scanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, null, -50, 0));
        // Gives the main looper 80 ms to run anything the result queued before the connections are
        // read.
        ShadowLooper.idleMainLooper(80, MILLISECONDS);
        // An empty list means the service made no connection to the device.
        return shadowOf(device).getBluetoothGatts();
    }

    /** Has the running scan find an ADRICH tag holding payload, connect and read it. */
    private BluetoothGatt readTag(byte[] payload) {
        BluetoothGatt gatt = discover("ADRICH").get(0);
        // These are the service and characteristic the service reads the payload from; the
        // characteristic is also writable, since the tag gets an answer written back.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000a1b0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("00000321-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(payload);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Once the connection is reported, idling the looper lets discovery, the read and the
        // reply write all finish before the GATT is returned.
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    private JsonObject storedMeasurement() {
        List<String> measurements = database.getMeasurements("Measurement");
        // Each read must have stored exactly one row, or the test fails here.
        assertEquals(1, measurements.size());
        return JsonParser.parseString(measurements.get(0)).getAsJsonObject();
    }

    @Test
    public void scanLoopRunsInTheForegroundTwoSecondsOffTenOn() {
        ServiceController<DataCollectionService> controller =
                Robolectric.buildService(DataCollectionService.class, new Intent()).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The foreground notification must use the adrich.io channel and carry a small icon.
        assertEquals("adrich.io", notification.getChannelId());
        assertNotNull(notification.getSmallIcon());
        ShadowLooper.idleMainLooper(2, SECONDS);
        // With Bluetooth off, the first cycle only switches it on.
        assertTrue(adapter().isEnabled());
        assertTrue(scanCallbacks().isEmpty());
        // At 14 s, after the first cycle's 2 + 10 s and the second cycle's 2 s pause, one scan
        // runs.
        ShadowLooper.idleMainLooper(12, SECONDS);
        assertEquals(1, scanCallbacks().size());
        // At 24 s this scan is stopped, and at 26 s, after the next 2 s pause, a new scan starts.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertTrue(scanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertEquals(1, scanCallbacks().size());
    }

    @Test
    public void tagIsReadUploadedStoredAndAnswered() throws Exception {
        // Fine location permission plus a last known GPS fix at 52.5, 13.4 should put those
        // coordinates on the measurement.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(52.5, 13.4));
        try (TestHost.Backend backend = new TestHost.Backend(app, 200)) {
            startScanning();
            // The bytes 0x0A, 0xFF and 0x01 should be uploaded as the hex text 0AFF01.
            BluetoothGatt gatt = readTag(new byte[]{0x0A, (byte) 0xFF, 0x01});
            // The upload runs on its own SendMeasurementThread, so it is joined before the
            // backend's list is read.
            TestHost.awaitUploads();
            assertEquals(1, backend.received.size());
            JsonObject uploaded = JsonParser.parseString(backend.received.get(0)).getAsJsonObject();
            assertEquals("0AFF01", uploaded.get("payload").getAsString());
            assertEquals(52.5, uploaded.get("latitude").getAsDouble(), 0);
            assertEquals(13.4, uploaded.get("longitude").getAsDouble(), 0);
            // No ignore flag is set in the Session preferences, so the field must be absent.
            assertFalse(uploaded.has("ignore"));
            // The uploaded body, the stored row and the sent row are the same text, so a later
            // sync treats this measurement as already sent.
            assertEquals(backend.received, database.getMeasurements("Measurement"));
            assertEquals(backend.received, database.getMeasurements("SentMeasurement"));
            // After reading, the service answers the tag by writing the UTF-8 bytes of ADRICH.
            assertArrayEquals("ADRICH".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        }
        // Scanning resumes 10 s after the discovery, after the scanner's 2 s down time.
        assertTrue(scanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(12, SECONDS);
        assertEquals(1, scanCallbacks().size());
    }

    @Test
    public void locationUpdatesReplaceTheLastKnownLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        startScanning();
        // No last known fix is set here, so a stored 48.1 can only come from this update.
        shadowOf(locationManager).simulateLocation(location(48.1, 11.6));
        ShadowLooper.idleMainLooper();
        readTag(new byte[]{0x01, 0x02});
        assertEquals(48.1, storedMeasurement().get("latitude").getAsDouble(), 0);
    }

    @Test
    public void locationStaysOffMeasurementsWithoutPermission() {
        // No permission is granted, so this fix must not reach the measurement even though it is
        // available.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(52.5, 13.4));
        startScanning();
        readTag(new byte[]{0x01, 0x02});
        assertFalse(storedMeasurement().has("latitude"));
        assertFalse(storedMeasurement().has("accuracy"));
    }

    @Test
    public void ignoreFlagFromSessionPreferencesMarksTheMeasurement() {
        // The flag is the string true under that key; commit writes it before the service starts
        // and reads it.
        app.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("adrich.ignoreMeasurement", "true").commit();
        startScanning();
        readTag(new byte[]{0x01, 0x02});
        assertTrue(storedMeasurement().get("ignore").getAsBoolean());
    }

    @Test
    public void devicesOfOtherNamesOrNoneAreNotConnected() {
        startScanning();
        // The name must match ADRICH exactly: a longer name and a missing name both get no
        // connection.
        assertTrue(discover("ADRICH2").isEmpty());
        assertTrue(discover(null).isEmpty());
    }

    @Test
    public void aTagThatFailsToConnectIsClosed() {
        startScanning();
        BluetoothGatt gatt = discover("ADRICH").get(0);
        // A connection that reports GATT_FAILURE must leave the GATT closed.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void secondStartIsRefusedUntilDestroyed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ServiceController<DataCollectionService> first = startScanning();
        // This second instance starts while the first is still active, so it is refused, and after
        // 14 s there is still just one scan.
        Robolectric.buildService(DataCollectionService.class, new Intent()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(14, SECONDS);
        assertEquals(1, scanCallbacks().size());
        first.destroy();
        assertFalse(DataCollectionService.isActive);
        // Destroyed mid-scan, the service leaves no scan, loop or location updates behind.
        ShadowLooper.idleMainLooper(14, SECONDS);
        assertTrue(scanCallbacks().isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // The system recreates the sticky service with no intent, and it scans again.
        Robolectric.setupService(DataCollectionService.class).onStartCommand(null, Service.START_FLAG_RETRY, 1);
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertEquals(1, scanCallbacks().size());
    }

    @Test
    public void withoutBluetoothTheServiceStopsAndIsNotRecreated() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DataCollectionService service = Robolectric.setupService(DataCollectionService.class);
        // START_NOT_STICKY tells the system not to recreate the service after it stops itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DataCollectionService.isActive);
    }

    @Test
    public void bootAndOwnUpdateBroadcastsStartTheService() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            // getNextStartedService takes the started services in order, so each broadcast must
            // have started exactly this service.
            assertEquals(DataCollectionService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void bytesToHexWritesTwoUppercaseDigitsPerByte() {
        // Each byte becomes two uppercase hex digits read as unsigned, so 0x0A gives 0A and 0xFF
        // gives FF, never a sign; an empty array gives an empty string.
        assertEquals("0AFF", DataCollectionService.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", DataCollectionService.bytesToHex(new byte[0]));
    }
}
