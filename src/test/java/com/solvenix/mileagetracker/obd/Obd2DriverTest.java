/*
 * Runs Obd2Driver against a shadowed ELM327 adapter on a Robolectric Bluetooth stack. The adapter
 * is enabled, one paired device named OBDII is set up, and the shadow is given engine values. A
 * listener forwards published data to a blocking queue and the engine-stop callback to a latch, so
 * the test thread can wait with timeouts for the driver's output. Setting the engine to zero rpm
 * afterwards must lead the driver to report the engine stop.
 */
package com.solvenix.mileagetracker.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.support.BluetoothDeviceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElm327Device.class)
public class Obd2DriverTest {
    /** The car's VIN the simulated adapter reports. */
    private static final String VIN = "1G1JC5444R7252367";

    @Test
    public void readsRpmSpeedDistanceAndVinFromTheAdapterAndSeesTheEngineStop() throws Exception {
        MilesforTaxApp app = (MilesforTaxApp) RuntimeEnvironment.getApplication();
        // The driver's Bluetooth access needs this permission granted on the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice obd = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(obd));
        // These are the values the assertions below expect back: 1726 rpm, speed 60 and 300 km
        // since reset.
        ShadowElm327Device.engine(VIN, 1726, 60, 300);

        final LinkedBlockingQueue<ObdEngineData> published = new LinkedBlockingQueue<>();
        final CountDownLatch stopped = new CountDownLatch(1);
        Obd2Driver driver = new Obd2Driver(app, new BluetoothDeviceProxy(app, obd));
        driver.addMonitor(new Obd2DriverListener() {
            // Only publishData and engineStopped matter here; the other callbacks are left empty.
            public void publishData(ObdEngineData data) { published.add(data); }
            public void deviceConnected(BluetoothDeviceProxy btDevice) { }
            public void deviceDisconnected(BluetoothDeviceProxy btDevice) { }
            public void engineStarted(BluetoothDeviceProxy btDevice) { }
            public void engineStopped(BluetoothDeviceProxy btDevice) { stopped.countDown(); }
            public void publishError(String msg) { }
            public void publishProgress(String msg) { }
            public void sessionStarted(BluetoothDeviceProxy btDevice) { }
            public void sessionEnded(BluetoothDeviceProxy btDevice) { }
        });
        driver.start();
        try {
            // Waits up to 20 s for the first published reading; null means none arrived.
            ObdEngineData data = published.poll(20, TimeUnit.SECONDS);
            assertNotNull("no engine data", data);
            assertTrue(data.isRpmAvailable() && data.isSpeedAvailable() && data.isDistanceAvailable());
            assertEquals(1726, data.getRpm());
            assertEquals(60, data.getSpeed());
            assertEquals(300.0, data.getDistanceSinceResetKm(), 0);
            assertEquals(VIN, driver.getVin());

            // Rpm and speed drop to 0 while the distance stays the same. The latch then waits up
            // to 20 s for engineStopped.
            ShadowElm327Device.engine(VIN, 0, 0, 300);
            assertTrue("engine stop not seen", stopped.await(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps the driver from running on after a failed assertion.
            driver.stop();
        }
    }
}
