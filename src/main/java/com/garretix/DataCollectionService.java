package com.garretix;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Foreground service that cycles a low-latency BLE scan, connects to each matching device, reads
 * one payload characteristic and uploads it with the last known location.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DataCollectionService extends Service {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private Context context;
    /**
     * Compared as text with service.getUuid().toString(), which is lowercase, so these must stay
     * lowercase.
     */
    private String PAYLOAD_SERVICE_UUID = "0000a1b0-0000-1000-8000-00805f9b34fb";
    private String PAYLOAD_CHARACTERISTIC_UUID = "00000321-0000-1000-8000-00805f9b34fb";
    /**
     * Static, so it lasts as long as the process; onStartCommand checks it to refuse a second scan
     * loop, and onDestroy clears it.
     */
    public static boolean isActive = false;
    /**
     * Last pipeline stage reached; restartScan reports it to Sentry once and clears it, so each
     * discovery cycle logs at most one stage.
     */
    public static String DATA_PIPELINE_PROGRESS;

    // Location related stuff here:
    private Location lastKnownLocation;
    private LocationRequest mLocationRequest;
    /**
     * Updates arrive about every 30 minutes, and never more often than every 10.
     */
    private long LOCATION_UPDATE_INTERVAL = 1800000; // 30 minutes
    private long LOCATION_FASTEST_INTERVAL = 600000; // 10 minutes

    private final int LABEL_TRANSMIT_TIME_MS = 10000; // Maximum of how long we attempt sending a measurement.
    private final int SCANNER_DOWN_TIME = 2000; // How long we wait with the scanner off.
    private final int SCANNER_LIFETIME_MS = 10000;// How often we restart the scanner.
    /**
     * onScanResult cancels pending start and reboot posts through these fields, so every new post
     * must be stored here.
     */
    private Handler bootScanHandler = null;
    private Handler startScanHandler = null;
    private Handler restartScanHandler = null;
    private Handler attemptConnectHandler = null;
    private Handler attemptDisconnectHandler = null;
    private Runnable bootScan = null;
    private Runnable startScan = null;
    private Runnable restartScan = null;
    private Runnable attemptConnect = null;
    private Runnable attemptDisconnect = null;
    /**
     * Used as a set of reported codes, so each scan error code reaches Sentry once per service
     * instance.
     */
    private Map<Integer, Boolean> scanErrorsReceived = new HashMap<>();
    /**
     * Kept so that onDestroy can stop the scan and the location updates.
     */
    private ScanCallback scanCallback;
    private LocationCallback locationCallback;
    /**
     * Both the last-location read and the updates only overwrite lastKnownLocation, which
     * onCharacteristicRead attaches to each measurement.
     */
    private void startLocationUpdates() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LOCATION_FASTEST_INTERVAL);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        LocationSettingsRequest mLocationSettingsRequest = builder.build();
        SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
        client.checkLocationSettings(mLocationSettingsRequest);
        // Either fine or coarse permission is enough; with neither, measurements are sent without
        // coordinates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Sentry.capture("Location permissions have not been granted by user.");
            return;
        }
        LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // May be null when no fix is cached; onCharacteristicRead checks for null.
                lastKnownLocation = location;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Sentry.capture(e);
            }
        });
        // Callbacks run on the caller's looper; onStartCommand calls this on the main thread.
        LocationServices.getFusedLocationProviderClient(getApplicationContext()).requestLocationUpdates(mLocationRequest, locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                lastKnownLocation = locationResult.getLastLocation();
            }
        }, Looper.myLooper());
    }


    @Override
    public void onCreate() {
        // From Android O a foreground service needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "adrich.io";
            String channelName = "My scanning service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("Adrich is running.")
                    .setContentText("As you use the product you'll occasionally hear from you favorite brands.")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.adrich_android_notify_icon)
                    .build();
            // The notification id passed to startForeground must not be 0.
            startForeground(2, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("Adrich is running.")
                    .setContentText("As you use the product you'll occasionally hear from you favorite brands.")
                    .setSmallIcon(R.drawable.adrich_android_notify_icon);

            startForeground(1, builder.build());
        }
    }

    /**
     * Scan loop: stop, wait 2 s, scan for 10 s, repeat, so the scanner is on about 10 s of every
     * 12 s until a device is found.
     */
    private Runnable scanLoop = new Runnable() {
        final ScanSettings.Builder builder = new ScanSettings.Builder();
        final ScanSettings settings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Null before the first scan starts, so the first stopScan throws and bootScanner swallows
        // it.
        private BluetoothLeScanner scanner;

        @Override
        public void run() {
            try {
                bootScanner();
            } catch (Exception e) {
                Sentry.capture(e);
            }
        }

        private void bootScanner() {
            try {
                scanner.stopScan(sensorReadingHandler);
            } catch (Exception e) {}
            // All loop steps are posted to the main looper, so they never run concurrently with
            // each other.
            startScanHandler = new Handler(Looper.getMainLooper());
            startScan = new StartScannerAndScheduleReboot();
            startScanHandler.postDelayed(startScan, SCANNER_DOWN_TIME);
        }

        class RebootScanner implements Runnable {
            @Override
            public void run() {
                bootScanner();
            }
        }

        class StartScannerAndScheduleReboot implements Runnable {
            @Override
            public void run() {
                // With Bluetooth off, this cycle only switches it on; the reboot scheduled below
                // retries the scan.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                } else {
                    scanner = bluetoothAdapter.getBluetoothLeScanner();
                    // getBluetoothLeScanner returns null while Bluetooth is off or still turning
                    // on.
                    if (scanner != null) {
                        scanner.startScan(null, settings, sensorReadingHandler);
                    }
                }
                // The reboot is scheduled whether or not a scan started, which keeps the loop
                // alive.
                bootScanHandler = new Handler(Looper.getMainLooper());
                bootScan = new RebootScanner();
                bootScanHandler.postDelayed(bootScan, SCANNER_LIFETIME_MS);
            }
        }

        private ScanCallback sensorReadingHandler = scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                try {
                    final BluetoothDevice device = result.getDevice();
                    // Only devices advertising exactly this name are handled; unnamed devices are
                    // skipped.
                    if (device.getName() != null && device.getName().equals("ADRICH")) {
                        EventEmitter.sendEvent("ADRICH_PERIPHERAL_DISCOVERED");
                        DATA_PIPELINE_PROGRESS = "A peripheral was discovered";
                        // Scanning stops and queued start and reboot posts are cancelled so the
                        // loop pauses for the connection; restartScan resumes it.
                        scanner.stopScan(sensorReadingHandler);
                        bootScanHandler.removeCallbacksAndMessages(null);
                        startScanHandler.removeCallbacksAndMessages(null);
                        attemptConnectHandler = new Handler(Looper.getMainLooper());
                        attemptConnect = new Runnable() {
                            @Override
                            public void run() {
                                device.connectGatt(context, false, gattCallback);
                            }
                        };
                        // Connecting waits 80 ms after the scan has been stopped.
                        attemptConnectHandler.postDelayed(attemptConnect, 80);
                        restartScanHandler = new Handler(Looper.getMainLooper());
                        restartScan = new Runnable() {
                            @Override
                            public void run() {
                                if (DATA_PIPELINE_PROGRESS != null) {
                                    Sentry.capture(DATA_PIPELINE_PROGRESS);
                                    DATA_PIPELINE_PROGRESS = null;
                                }
                                bootScanner();
                            }
                        };
                        // Scanning resumes 10 s after discovery whether or not the transfer
                        // finished.
                        restartScanHandler.postDelayed(restartScan, LABEL_TRANSMIT_TIME_MS);
                    }
                } catch (Exception e) {
                    Sentry.capture(e);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (!scanErrorsReceived.containsKey(errorCode)) {
                    Sentry.capture(new Exception("Scan failed with error code " + errorCode));
                    scanErrorsReceived.put(errorCode, true);
                }
            }
        };

        private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                // A connection stays open until the scheduled close; one that fails or drops is
                // closed at once.
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    gatt.close();
                } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                    EventEmitter.sendEvent("ADRICH_PERIPHERAL_CONNECTED");
                    DATA_PIPELINE_PROGRESS = "A peripheral was connected to";
                    // Starts the chain: onMtuChanged discovers services, then onServicesDiscovered
                    // reads the payload.
                    gatt.requestMtu(185);
                    attemptDisconnectHandler = new Handler(Looper.getMainLooper());
                    attemptDisconnect = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                gatt.close();
                            } catch (Exception e) {
                            }
                        }
                    };
                    // Closes the connection 10 s after connecting regardless of progress, bounding
                    // each transfer by LABEL_TRANSMIT_TIME_MS.
                    attemptDisconnectHandler.postDelayed(attemptDisconnect, LABEL_TRANSMIT_TIME_MS);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                EventEmitter.sendEvent("ADRICH_MTU_CHANGED");
                DATA_PIPELINE_PROGRESS = "MTU was changed successfully";
                // Runs whatever the MTU status, so discovery goes on even if the MTU request
                // failed.
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Final thing. We move onto reading the characteristic for the payload.
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    String UUIDAsString = service.getUuid().toString();
                    if (UUIDAsString.equals(PAYLOAD_SERVICE_UUID)) {
                        BluetoothGattCharacteristic payloadCharacteristic = service.getCharacteristic(UUID.fromString(PAYLOAD_CHARACTERISTIC_UUID));
                        DATA_PIPELINE_PROGRESS = "Service was discovered";
                        gatt.readCharacteristic(payloadCharacteristic);
                    }
                }
            }
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Sentry.capture("Failed to write characteristic with status " + status);
                }
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                Measurement measurement = new Measurement();
                // Raw value as hex, e.g. bytes {0x0A, 0xFF} become "0AFF".
                measurement.payload = bytesToHex(characteristic.getValue());
                if (lastKnownLocation != null) {
                    measurement.accuracy = lastKnownLocation.getAccuracy();
                    measurement.latitude = lastKnownLocation.getLatitude();
                    measurement.longitude = lastKnownLocation.getLongitude();
                }

                // The flag is stored as the string "true"; any other value, or none, leaves ignore
                // unset.
                SharedPreferences pref = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
                if (pref.contains("adrich.ignoreMeasurement")) {
                    String ignoreMeasurement = pref.getString("adrich.ignoreMeasurement", null);
                    if (ignoreMeasurement != null && ignoreMeasurement.equals("true")) {
                        measurement.ignore = true;
                    }
                }

                Gson gson = new Gson();
                String measurementAsJson = gson.toJson(measurement);
                EventEmitter.sendEvent("ADRICH_PAYLOAD_TRANSMITTED");
                DATA_PIPELINE_PROGRESS = "Transmission of payload was attempted";
                // The upload runs on its own thread, so local saving and the write-back happen
                // whatever its outcome.
                new SendMeasurementThread(measurementAsJson, context).start();
                try {
                    measurement.save(context);
                    characteristic.setValue("ADRICH");
                    // false means the write was not queued; a write that fails on the device is
                    // reported in onCharacteristicWrite instead.
                    boolean writeResult = gatt.writeCharacteristic(characteristic);
                    if (!writeResult) {
                        Sentry.capture(new Exception("gatt.writeCharacteristic returned false."));
                    }
                } catch (Exception e) {
                    Sentry.capture(e);
                }
            }
        };
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service itself is the context used by the scan and GATT callbacks.
        context = this;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter there is no Bluetooth, so the service stops and is not recreated.
        if (bluetoothAdapter == null)  {
            Sentry.capture("Bluetooth adapter was null on scanner boot.");
            stopSelf();
            return START_NOT_STICKY;
        } else if (!isActive) {
            scanLoop.run(); // Main scanner.
            startLocationUpdates(); // Location updates.
            isActive = true;
        } else {
            Log.d("@@@@@", "Prevented another runnable from starting.");
        }
        // Sticky, so the system recreates the service after killing it.
        return START_STICKY;
    }

    /**
     * Uppercase, two chars per byte; an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking drops sign extension, e.g. byte -1 becomes 255, written "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the next start command boot a new scan loop; this one stops here.
        isActive = false;
        for (Handler handler : new Handler[]{startScanHandler, bootScanHandler, restartScanHandler}) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        try {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) {}
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(getApplicationContext()).removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
