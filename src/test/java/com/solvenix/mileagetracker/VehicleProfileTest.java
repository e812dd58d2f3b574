/*
 * Drives the vehicle-profile screens under Robolectric, starting from the main screen. The first
 * test accepts the default vehicle, adds vehicles until the add action turns off at five, then
 * edits one and deletes it. The second test checks that a bonded Bluetooth device is assigned to
 * one vehicle at a time and is released when that vehicle is deleted. The helpers move between
 * screens the same way: click a view, take the intent the shadow recorded, and build the next
 * activity from it. Results are read back through VehicleProfileManager and BluetoothDeviceManager
 * rather than only from views.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.support.BluetoothDeviceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VehicleProfileTest {

    @Test
    public void defaultVehicleThenAddUpToFiveEditAndDelete() {
        // The controller is kept, not just the activity, so the list can later be paused and
        // resumed like a real return from the editor.
        ActivityController<VehicleProfileListViewActivity> list = openVehicles();
        VehicleProfileListViewActivity vehicles = list.get();
        // a new user has no vehicle: the list offers the default one
        TestViews.press(TestViews.shownDialog("No Vehicle Profile"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Default Vehicle", VehicleProfileManager.getDefaultVehicleProfile(vehicles).getVehicleName());
        assertNotNull(TestViews.findText(vehicles.findViewById(android.R.id.content), "Default Vehicle"));

        // Four adds on top of the default make five; the button is checked as enabled before each
        // click.
        for (int i = 1; i <= 4; i++) {
            assertTrue(addButton(vehicles).isEnabled());
            addButton(vehicles).performClick();
        }
        assertEquals(5, VehicleProfileManager.getVehicleProfiles(vehicles).size());
        assertFalse(addButton(vehicles).isEnabled());

        // Added vehicles are matched by prefix because their names carry more text after the
        // opening parenthesis.
        VehicleProfileEditorActivity editor = openEditor(vehicles, "New Vehicle 4 (");
        EditText name = TestViews.find(editor.findViewById(R.id.vehicleProfile_VehicleName), EditText.class);
        name.setText("Work Truck");
        TestViews.find(editor.findViewById(R.id.vehicleProfile_Odometer), EditText.class).setText("12345");
        editor.findViewById(R.id.vehicleProfile_driveClassifier).performClick();
        // The item index is the enum ordinal, so this relies on the dialog listing categories in
        // TripCategoryEnum order; the record stores the category as its name string.
        shadowOf(TestViews.shownDialog("Select Drive Classification")).clickOnItem(TripCategoryEnum.Medical.ordinal());
        TestViews.findText(editor.findViewById(android.R.id.content), "Save").performClick();
        // The saved record is looked up by its new name, so this also shows that the rename
        // reached storage.
        VehicleProfileRecord saved = VehicleProfileManager.findVehicleByNameOrDefault(editor, "Work Truck");
        assertEquals("Work Truck", saved.getVehicleName());
        assertEquals(12345, saved.getOdometer(), 0);
        assertEquals("Medical", saved.getCategory());

        TestViews.findText(editor.findViewById(android.R.id.content), "Delete").performClick();
        TestViews.press(TestViews.shownDialog("Delete Vehicle Profile"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // back in the list: four vehicles, and another may be added
        list.pause().stop().restart().start().resume();
        // Runs work posted to the main looper before the count and the rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, VehicleProfileManager.getVehicleProfiles(vehicles).size());
        assertNull(TestViews.findText(vehicles.findViewById(android.R.id.content), "Work Truck"));
        // With four vehicles the add action is enabled again.
        assertTrue(addButton(vehicles).isEnabled());
    }

    @Test
    public void pairedDeviceIsAssignedToOneVehicleAtATime() {
        MilesforTaxApp app = (MilesforTaxApp) RuntimeEnvironment.getApplication();
        // Grants the permission, switches the shadow adapter on and bonds a single named device so
        // the editor has exactly one device to offer.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice carKit = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(carKit).setName("Car Kit");
        shadowOf(adapter).setBondedDevices(Collections.singleton(carKit));
        // Reads the bonded devices into the manager before any screen asks for them.
        BluetoothDeviceManager.initialize(app);

        VehicleProfileListViewActivity vehicles = openVehicles().get();
        TestViews.press(TestViews.shownDialog("No Vehicle Profile"), DialogInterface.BUTTON_POSITIVE);
        VehicleProfileEditorActivity editor = openEditor(vehicles, "Default Vehicle");
        View root = editor.findViewById(android.R.id.content);
        // Ticking the device's checkbox assigns it to this vehicle, and the switch turns on
        // starting by that device.
        TestViews.findText(root, "Car Kit").performClick();
        TestViews.find(root, SwitchCompat.class).performClick();
        // Initialize is called again before each lookup so findDevice reports what the editor has
        // stored.
        BluetoothDeviceManager.initialize(app);
        BluetoothDeviceProxy device = BluetoothDeviceManager.findDevice("Car Kit");
        assertEquals("vehicle_default.json", device.getVehicleFileId());
        assertTrue(device.isStartEnabled());
        assertTrue(((TextView) editor.findViewById(R.id.vehicleProfile_title_description)).getText()
                .toString().endsWith("Bluetooth Autostarter: Car Kit"));

        // moving it to a second vehicle asks first
        addButton(vehicles).performClick();
        VehicleProfileEditorActivity second = openEditor(vehicles, "New Vehicle 1 (");
        // On the new vehicle the same device is listed but unchecked, because it belongs to the
        // default vehicle.
        CheckBox assign = (CheckBox) TestViews.findText(second.findViewById(android.R.id.content), "Car Kit");
        assertFalse(assign.isChecked());
        assign.performClick();
        TestViews.press(TestViews.shownDialog("Change Bluetooth Assignment"), DialogInterface.BUTTON_POSITIVE);
        BluetoothDeviceManager.initialize(app);
        String secondId = BluetoothDeviceManager.findDevice("Car Kit").getVehicleFileId();
        // The id is passed as the assertion message so a failure shows the actual value.
        assertTrue(secondId, secondId.startsWith("vehicle_") && !secondId.equals("vehicle_default.json"));

        // deleting that vehicle frees the device
        TestViews.findText(second.findViewById(android.R.id.content), "Delete").performClick();
        TestViews.press(TestViews.shownDialog("Delete Vehicle Profile"), DialogInterface.BUTTON_POSITIVE);
        BluetoothDeviceManager.initialize(app);
        assertNull(BluetoothDeviceManager.findDevice("Car Kit").getVehicleFileId());
    }

    /**
     * Builds and sets up the main activity, taps "Vehicles", and builds the list from the intent
     * that was started; the controller is returned after setup.
     */
    private static ActivityController<VehicleProfileListViewActivity> openVehicles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Vehicles").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(VehicleProfileListViewActivity.class, open).setup();
    }

    /** Taps the vehicle's row in the list. */
    private static VehicleProfileEditorActivity openEditor(VehicleProfileListViewActivity vehicles, String namePrefix) {
        // Idles the main looper first so rows added by earlier clicks exist before the search.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = TestViews.find(vehicles.findViewById(android.R.id.content), TextView.class,
                text -> text.getText().toString().startsWith(namePrefix));
        assertNotNull(namePrefix, name);
        // name -> label line -> body -> row
        ((View) name.getParent().getParent().getParent()).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap is read
        // once.
        Intent edit = shadowOf(vehicles).getNextStartedActivity();
        return Robolectric.buildActivity(VehicleProfileEditorActivity.class, edit).setup().get();
    }

    /** The list's "Add vehicle" action in the action bar. */
    private static View addButton(VehicleProfileListViewActivity vehicles) {
        shadowOf(Looper.getMainLooper()).idle();
        // Searches the whole decor view because the action bar is outside the content view.
        return TestViews.findText(vehicles.getWindow().getDecorView(), "Add vehicle");
    }
}
