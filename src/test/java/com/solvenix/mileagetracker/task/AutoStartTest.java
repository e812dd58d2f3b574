/*
 * Builds the app's automated start service in Robolectric and fires one trigger per test: GPS
 * fixes showing motion, a Bluetooth connect broadcast for a paired device, or a simulated OBD
 * adapter reporting a running engine. A rule provides a stub service with one signed-in account.
 * setUp grants location and Bluetooth permissions, prepares the GPS auto-starter and registers the
 * sensors it may look up. Each test then calls assertRefusedWithAlert, which waits for the
 * MainActivity intent, checks the upgrade notification, opens MainActivity with that intent and
 * reads the alert naming the trigger. Finally each test checks that no MileageRecorderTask exists.
 */
package com.solvenix.mileagetracker.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.solvenix.mileagetracker.AppProcess;
import com.solvenix.mileagetracker.AutomatedStartService;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.ServiceStub;
import com.solvenix.mileagetracker.TestViews;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.obd.ShadowElm327Device;
import com.solvenix.support.BluetoothDeviceProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

/**
 * Drives that start by themselves: the automated start service the app starts, with GPS motion,
 * a Bluetooth connect and an OBD-II engine start. With the account signed in, the licence stand-in
 * refusing and billing unpaid, each reaches LicenseManager.checkSubscribedForDriveStart and reports
 * the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElm327Device.class)
public class AutoStartTest {
    /**
     * The rule wraps every test, holding one account in the stub service and signing it in.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"ada@example.com\":{\"username\":\"ada@example.com\",\"password\":\"pw31\"}}").signedIn("ada@example.com");
    private MilesforTaxApp app;

    @Before
    public void setUp() {
        app = (MilesforTaxApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        AppProcess.freshGpsAutoStarter();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer and a magnetic-field sensor to the shadow SensorManager, so
        // lookups for these sensor types find one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @After
    public void tearDown() {
        // Stops the GPS auto-starter after every test, including tests that never used it, so it
        // does not keep listening into the next test.
        GpsAutoStarter.getInstance().stop();
    }

    @Test
    public void gpsMotionReachesTheLicenceCheckAndAlertsThatAnUpgradeIsNeeded() throws Exception {
        startAutomatedStartService();
        assertTrue(GpsAutoStarter.getInstance().isRunning());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fixes simulated before the starter has registered a GPS listener would reach nobody, so
        // this waits until a listener exists.
        TestViews.waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // driving east at 45 mph: fixes 150 ft apart, a little over a second apart
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(38.8976763);
            fix.setLongitude(-77.0365298 + i * 0.000529);
            // setSpeed takes meters per second; 20 m/s is about 45 mph.
            fix.setSpeed(20f);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            // the auto-starter asks for a fix every 3 s
            fix.setElapsedRealtimeNanos((i + 1) * 3000000000L);
            shadowOf(locations).simulateLocation(fix);
            // Idling the main looper delivers each fix to the listener before the next one is
            // sent.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1100);
        }

        assertRefusedWithAlert("GPS");
        assertNull(MileageRecorderTask.getTask());
    }

    @Test
    public void bluetoothConnectReachesTheLicenceCheckAndAlertsThatAnUpgradeIsNeeded() throws Exception {
        BluetoothDevice car = pair("Car Audio", "00:11:22:33:44:55", false);
        startAutomatedStartService();

        // The connect arrives the way the system broadcasts it, with the paired device as its
        // extra.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertRefusedWithAlert("Car Audio");
        assertNull(MileageRecorderTask.getTask());
    }

    @Test
    public void obdEngineStartReachesTheLicenceCheckAndAlertsThatAnUpgradeIsNeeded() throws Exception {
        // The simulated engine runs at 800 rpm while standing at speed 0.
        ShadowElm327Device.engine("1HGCM82633A004352", 800, 0, 300);
        pair("OBDII", "00:1D:A5:68:98:8B", true);
        startAutomatedStartService();
        try {
            // the driver connects to the adapter, sees the engine running and broadcasts its start
            assertRefusedWithAlert("OBDII");
            assertNull(MileageRecorderTask.getTask());
        } finally {
            // The OBD driver the service started is found by the device name and stopped even if
            // the assertions fail.
            BluetoothDeviceManager.findDevice("OBDII").getDriver().stop();
        }
    }

    /**
     * Makes the device the adapter's only bonded one and saves its config with automated start on
     * and the OBD flag set as given.
     */
    private BluetoothDevice pair(String name, String address, boolean obd) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothDeviceProxy config = new BluetoothDeviceProxy(app, device);
        config.setStartEnabled(true);
        config.setObdEnabled(obd);
        BluetoothDeviceManager.saveDevice(app, config);
        return device;
    }

    /** Starts the service the way the application's start asked for it. */
    private void startAutomatedStartService() {
        // Takes the service intent the application's start recorded on the shadow; the test fails
        // if it is not for AutomatedStartService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AutomatedStartService.class.getName(), service.getComponent().getClassName());
        // Builds the service from that intent and runs onCreate, then onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(AutomatedStartService.class, service).create().startCommand(0, 1);
    }

    /** The refusal: the upgrade notification and the main screen's alert naming the starter. */
    private void assertRefusedWithAlert(String starter) throws Exception {
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        final Intent[] alert = new Intent[1];
        TestViews.waitUntil(() -> {
            // Each call consumes one recorded activity start, so starts without the failure extra
            // are passed over.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.hasExtra("autoStartFailedDevice")) {
                alert[0] = started;
            }
            return alert[0] != null;
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification upgrade = shadowOf(notifications).getNotification(4);
        assertNotNull(upgrade);
        assertEquals("License/Upgrade required", String.valueOf(upgrade.extras.getCharSequence(Notification.EXTRA_TEXT)));

        assertEquals(MainActivity.class.getName(), alert[0].getComponent().getClassName());
        // Launching MainActivity with the captured intent is what shows the alert; setup runs the
        // activity through to a resumed, visible state.
        Robolectric.buildActivity(MainActivity.class, alert[0]).setup();
        AlertDialog dialog = TestViews.shownDialog("Automated start failed");
        assertNotNull(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must open with the trigger's name, for example "GPS could not start a
        // drive".
        assertTrue(message, message.startsWith(starter + " could not start a drive"));
    }
}
