/*
 * Opens the settings pager from the main screen's Settings entry and exercises the GPS
 * autostarter, drive and Bluetooth pages. List choices and switches are written to Prop, reset
 * buttons restore default values, and a paired device row can be switched and opened. openSettings
 * checks that the main screen starts ApplicationSettingsPagerActivity, then builds the pager from
 * that same intent. choose checks the label currently shown before picking a list option by index,
 * then idles the main looper so the dialog's click is handled. The Bluetooth test uses
 * Robolectric's Bluetooth shadows to provide an adapter that starts disabled and has one bonded
 * device.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.milesfortax.R;
import com.solvenix.support.BluetoothListView;
import com.solvenix.support.ListValuePreferenceView;
import com.solvenix.support.SwitchPreferenceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagerTest {

    @Test
    public void gpsAutoStarterChoicesAndSwitchAreSavedAndReset() {
        MilesforTaxApp app = MilesforTaxApp.getContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppProcess.freshGpsAutoStarter();
        ApplicationSettingsPagerActivity settings = openSettings();
        // Switches to the GPS autostarter page by its tab text, then idles the main looper so the
        // page's views exist before they are looked up.
        TestViews.findText(settings.findViewById(android.R.id.content), "GPS AUTOSTARTER").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each choice passes the label shown now and an option index, and the stored value differs
        // from the label. Sensitivity shows "8 mph" and index 2 stores "12". Distance shows "0.1
        // mile" and index 1 stores "0.25". The battery timeout shows "5 minutes" and index 2
        // stores "900000" ms, which is 15 minutes.
        choose(settings.findViewById(R.id.settings_gps_auto_start_sensitivity_options), "8 mph", 2);
        assertEquals("12", Prop.getString(app, "prefAutoStartSensitivity"));
        choose(settings.findViewById(R.id.settings_gps_auto_start_distance_sensitivity_options), "0.1 mile", 1);
        assertEquals("0.25", Prop.getString(app, "prefAutoStarterDistanceSensitivity"));
        choose(settings.findViewById(R.id.settings_gps_auto_start_battery_optimizer_options), "5 minutes", 2);
        assertEquals("900000", Prop.getString(app, "prefAutoStartBatteryTimeout"));

        // The switch starts out on, and each click flips both the stored preference and whether
        // the GpsAutoStarter instance is running.
        SwitchPreferenceView gps = settings.findViewById(R.id.prefGpsAutoStartEnabled);
        assertTrue(gps.isChecked());
        gps.performClick();
        assertFalse(Prop.getBoolean(app, "prefGpsAutoStartEnabled"));
        assertFalse(GpsAutoStarter.getInstance().isRunning());
        gps.performClick();
        assertTrue(Prop.getBoolean(app, "prefGpsAutoStartEnabled"));
        assertTrue(GpsAutoStarter.getInstance().isRunning());

        // Reset brings back the values that match the labels first shown: "8", "0.1" and 300000 ms
        // (5 minutes). The sensitivity list shows "8 mph" again.
        TestViews.findText(settings.findViewById(android.R.id.content), "Reset autostarter options").performClick();
        TestViews.press(TestViews.shownDialog("Confirm Reset Autostarter"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("8", Prop.getString(app, "prefAutoStartSensitivity"));
        assertEquals("0.1", Prop.getString(app, "prefAutoStarterDistanceSensitivity"));
        assertEquals("300000", Prop.getString(app, "prefAutoStartBatteryTimeout"));
        assertNotNull(TestViews.findText(settings.findViewById(R.id.settings_gps_auto_start_sensitivity_options), "8 mph"));
        // Stops the autostarter that the test turned back on, since getInstance returns one shared
        // instance.
        GpsAutoStarter.getInstance().stop();
    }

    @Test
    public void driveOptionsResetAndBluetoothDeviceSwitchedResetAndOpened() {
        MilesforTaxApp app = MilesforTaxApp.getContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // The adapter starts disabled and has a single bonded device named "My Car", so the
        // Bluetooth page first shows the prompt to turn the radio on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("My Car");
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        // units are chosen in the setup wizard
        Prop.setBoolean(app, "prefUseImperialUnits", false);

        // Turns vibrate off, then picks index 3 in the drive conclusion list. That list shows "5
        // minutes" at first, and index 3 stores "600000" ms.
        ApplicationSettingsPagerActivity settings = openSettings();
        ((SwitchPreferenceView) settings.findViewById(R.id.prefVibrateOnStartStop)).performClick();
        choose(settings.findViewById(R.id.prefDriveConclusionTimeout), "5 minutes", 3);
        assertEquals("600000", Prop.getString(app, "prefDriveConclusionTimeout"));

        // A second pager built from a new main screen must read back the saved choices: vibrate
        // off and "10 minutes".
        settings = openSettings();
        assertFalse(((SwitchPreferenceView) settings.findViewById(R.id.prefVibrateOnStartStop)).isChecked());
        assertNotNull(TestViews.findText(settings.findViewById(R.id.prefDriveConclusionTimeout), "10 minutes"));
        View root = settings.findViewById(android.R.id.content);
        TestViews.findText(root, "Reset drive options").performClick();
        TestViews.press(TestViews.shownDialog("Reset General Options"), DialogInterface.BUTTON_POSITIVE);
        // Resetting drive options also turns imperial units back on, although units were set off
        // before the screen opened.
        assertTrue(Prop.getBoolean(app, "prefUseImperialUnits"));
        assertTrue(((SwitchPreferenceView) settings.findViewById(R.id.prefVibrateOnStartStop)).isChecked());
        assertNotNull(TestViews.findText(settings.findViewById(R.id.prefDriveConclusionTimeout), "5 minutes"));

        // The Bluetooth tab label contains a line break. While the adapter is off, the IO panel
        // offers to turn it on, and clicking the panel enables the adapter.
        TestViews.findText(root, "BLUETOOTH\nAUTOSTARTER").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View radio = settings.findViewById(R.id.settings_auto_start_bluetooth_io_panel);
        assertNotNull(TestViews.findText(radio, "Tap here to turn on radio and enable Bluetooth"));
        radio.performClick();
        assertTrue(adapter.isEnabled());
        // the system announces the new radio state
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Idling after the broadcast lets it be delivered before the device row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // deviceRow climbs from the device name text to the row view that holds it.
        View row = deviceRow(root, "My Car");

        // The row's switch turns autostart on for the device. BluetoothDeviceManager is
        // initialized again before each findDevice, so the check reads the state saved after the
        // click.
        TestViews.find(row, SwitchCompat.class).performClick();
        BluetoothDeviceManager.initialize(app);
        assertTrue(BluetoothDeviceManager.findDevice("My Car").isStartEnabled());
        TestViews.findText(root, "Reset Bluetooth options").performClick();
        TestViews.press(TestViews.shownDialog("Reset Bluetooth"), DialogInterface.BUTTON_POSITIVE);
        BluetoothDeviceManager.initialize(app);
        assertFalse(BluetoothDeviceManager.findDevice("My Car").isStartEnabled());

        row = deviceRow(root, "My Car");
        // Clicking the row itself, rather than its switch, starts ConfigureBluetoothActivity.
        row.performClick();
        Intent configure = shadowOf(settings).getNextStartedActivity();
        assertEquals(ConfigureBluetoothActivity.class.getName(), configure.getComponent().getClassName());
    }

    /**
     * Each call builds a new MainActivity and a new pager, so calling it twice shows that the
     * settings outlast the screen.
     */
    static ApplicationSettingsPagerActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Settings").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationSettingsPagerActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ApplicationSettingsPagerActivity.class, open).setup().get();
    }

    /**
     * The name must be shown inside a BluetoothListViewItemView. If it is not, findText returns
     * null or the climb reaches a parent that is not a View, and the lookup fails.
     */
    static View deviceRow(View root, String deviceName) {
        View view = TestViews.findText(root, deviceName);
        while (!(view instanceof BluetoothListView.BluetoothListViewItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Opens a list setting showing its current choice and picks another option. */
    private static void choose(ListValuePreferenceView setting, String shown, int option) {
        // The label is also the assertion message, so a failure names the label that was expected.
        assertNotNull(shown, TestViews.findText(setting, shown));
        setting.performClick();
        // The list opens as the latest dialog, and clickOnItem picks the option by position, not
        // by label.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
