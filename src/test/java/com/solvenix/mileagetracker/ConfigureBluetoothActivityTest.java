/*
 * Sets up a bonded OBD-II device on Robolectric's Bluetooth adapter and opens its configuration
 * screen from the settings pager's Bluetooth autostarter page. The test then ticks three options,
 * saves, and reads the device back by name through BluetoothDeviceManager. The round trip shows
 * that the three ticked flags come back true and that the unticked start option stays false.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.support.BluetoothDeviceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfigureBluetoothActivityTest {

    @Test
    public void editedDeviceIsSavedAndReadBackByTheDeviceManager() {
        MilesforTaxApp app = (MilesforTaxApp) RuntimeEnvironment.getApplication();
        // The Bluetooth permission is granted and the adapter enabled before any device is set up
        // or listed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The name OBDII set next is the key used later by both deviceRow and findDevice.
        BluetoothDevice obd = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        // ELM327 adapters report the uncategorized device class.
        shadowOf(obd).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x1F00)));
        // The device is made bonded, since the autostarter page lists bonded devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(obd));

        ApplicationSettingsPagerActivity settings = SettingsPagerTest.openSettings();
        View root = settings.findViewById(android.R.id.content);
        TestViews.findText(root, "BLUETOOTH\nAUTOSTARTER").performClick();
        // Switching tabs posts work to the main looper, and idling it lets the page build its
        // device rows.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsPagerTest.deviceRow(root, "OBDII").performClick();
        // The row click starts the configuration screen, and Robolectric records the intent, from
        // which the activity is built.
        Intent configure = shadowOf(settings).getNextStartedActivity();
        assertEquals(ConfigureBluetoothActivity.class.getName(), configure.getComponent().getClassName());

        ConfigureBluetoothActivity activity = Robolectric.buildActivity(ConfigureBluetoothActivity.class, configure).setup().get();
        root = activity.findViewById(android.R.id.content);
        TestViews.findText(root, "Stop the drive when the device disconnects").performClick();
        TestViews.findText(root, "OBD-II (ELM327) adapter").performClick();
        TestViews.findText(root, "Use the OBD-II distance").performClick();
        TestViews.findText(root, "Save").performClick();
        // A finishing activity shows that Save went through.
        assertTrue(activity.isFinishing());

        // The manager is initialized again before the lookup, so the read-back goes through it
        // afresh rather than through the screen.
        BluetoothDeviceManager.initialize(app);
        BluetoothDeviceProxy readBack = BluetoothDeviceManager.findDevice("OBDII");
        assertTrue(readBack.isStopDeviceEnabled());
        assertTrue(readBack.isObdEnabled());
        assertTrue(readBack.isObdMileageEnabled());
        // The start option was never clicked, so it stays off.
        assertFalse(readBack.isStartEnabled());
    }
}
