/*
 * Screen for one paired Bluetooth device, built in code inside a scroll view. onCreate takes the
 * device from the app's call arguments and closes at once if none arrives; otherwise the widgets
 * are filled from the device's current settings. The OBD-II check box enables or disables its two
 * sub-options, Save copies every widget back into the device, stores it and reloads the device
 * manager, and Back asks to save or discard when any widget differs from the device.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.data.BluetoothConfig;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.support.EditDriveVehicleSelector;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.MyAppTextView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.StringUtil;

/**
 * Edits one paired Bluetooth device: the vehicle it starts drives for, whether it starts and stops
 * drives, and its OBD-II options. The device is handed in through the call arguments under "data"
 * (see ApplicationSettingsPagerActivity.editBluetoothProfile). The view is built in code.
 */
public class ConfigureBluetoothActivity extends ContentViewActivity {
    /**
     * Set only in onCreate; the widget fields below are built only when it is non-null.
     */
    private BluetoothDeviceProxy device;
    private EditDriveVehicleSelector vehicleSelector;
    private CheckBox startEnabledCheckBox;
    private CheckBox stopDeviceEnabledCheckBox;
    private CheckBox obdEnabledCheckBox;
    private CheckBox obdMileageEnabledCheckBox;
    private CheckBox powerSaveModeEnabledCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A value that is not a BluetoothDeviceProxy fails the cast, is logged, and leaves
            // device null for the check below.
            device = (BluetoothDeviceProxy) MilesforTaxApp.getCallArgument().get("data");
        } catch (Exception e) {
            Syslog.e(e);
        }
        if (device == null) {
            // finish plus return keep the content view, and with it every widget field, from being
            // built.
            makeToast("no device to configure");
            finish();
            return;
        }
        setTitle(device.getDeviceName());
        setContentView(createContentView());
    }

    private View createContentView() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(ColorThemes.regularEnabledListViewBackgroundColor);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        AndroidLayoutUtil.setPaddingDips(layout, 10);
        scrollView.addView(layout);

        TextView address = new MyAppTextView(this);
        address.setText(device.getDeviceName() + "\n" + device.getAddress());
        layout.addView(address);

        TextView vehicleLabel = new MyAppTextView(this);
        vehicleLabel.setText("Vehicle for drives started by this device:");
        AndroidLayoutUtil.setPaddingDips(vehicleLabel, 0, 15, 0, 5);
        layout.addView(vehicleLabel);
        vehicleSelector = new EditDriveVehicleSelector(this);
        // The selector starts on whatever record getVehicleProfileRecordOrDefault gives for the
        // stored id; save relies on vehicleSelector.isModified to tell a user's choice from this
        // starting value.
        vehicleSelector.setValue(VehicleProfileManager.getVehicleProfileRecordOrDefault(this, device.getVehicleFileId()));
        layout.addView(vehicleSelector);

        startEnabledCheckBox = addCheckBox(layout, "Start a drive when the device connects", device.isStartEnabled());
        stopDeviceEnabledCheckBox = addCheckBox(layout, "Stop the drive when the device disconnects", device.isStopDeviceEnabled());
        obdEnabledCheckBox = addCheckBox(layout, "OBD-II (ELM327) adapter", device.isObdEnabled());
        obdMileageEnabledCheckBox = addCheckBox(layout, "Use the OBD-II distance", device.isObdMileageEnabled());
        powerSaveModeEnabledCheckBox = addCheckBox(layout, "OBD-II power save", device.isPowerSaveModeEnabled());
        // Only checking the box, not unchecking it, can raise the warning; the sub-options follow
        // the new state either way.
        obdEnabledCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices whose class is not that of an ELM adapter get the warning but may still
                // be used as one.
                if (obdEnabledCheckBox.isChecked() && !device.isCompatibleObdDevice()) {
                    alert("OBD-II", device.getDeviceName() + " does not report itself as an OBD-II adapter."
                            + BluetoothConfig.BLUE_TOOTH_CONFIG_WARNING, null);
                }
                updateObdOptions();
            }
        });
        // Run once before the screen shows, so a device stored with OBD-II off opens with both
        // sub-options disabled.
        updateObdOptions();

        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(save);
        return scrollView;
    }

    /**
     * Appends to the vertical layout, so the boxes appear in call order below the vehicle
     * selector.
     */
    private CheckBox addCheckBox(LinearLayout layout, String title, boolean checked) {
        CheckBox checkBox = new MyAppCheckBox(this);
        checkBox.setText(title);
        checkBox.setChecked(checked);
        layout.addView(checkBox);
        return checkBox;
    }

    /**
     * Disabling leaves each check state alone, and save writes both sub-options even while OBD-II
     * is off, so their stored values survive turning it back on.
     */
    private void updateObdOptions() {
        obdMileageEnabledCheckBox.setEnabled(obdEnabledCheckBox.isChecked());
        powerSaveModeEnabledCheckBox.setEnabled(obdEnabledCheckBox.isChecked());
    }

    /**
     * Compares each widget with the device's fields, so it must be asked before save overwrites
     * them.
     */
    private boolean isModified() {
        return vehicleSelector.isModified()
                || startEnabledCheckBox.isChecked() != device.isStartEnabled()
                || stopDeviceEnabledCheckBox.isChecked() != device.isStopDeviceEnabled()
                || obdEnabledCheckBox.isChecked() != device.isObdEnabled()
                || obdMileageEnabledCheckBox.isChecked() != device.isObdMileageEnabled()
                || powerSaveModeEnabledCheckBox.isChecked() != device.isPowerSaveModeEnabled();
    }

    /**
     * Writes the choices into the device and saves it. A device without a vehicle keeps none
     * until one is chosen here.
     */
    private void save() {
        // Example: a device with an empty vehicle id whose selector was left untouched skips this,
        // so the starting profile is not stored; once an id is set, the selected vehicle is
        // written back even if unchanged.
        if (vehicleSelector.isModified() || !StringUtil.isEmpty(device.getVehicleFileId())) {
            device.setVehicleFileId(vehicleSelector.getSelectedVehicle().getVehicleFileId());
        }
        device.setStartEnabled(startEnabledCheckBox.isChecked());
        device.setStopDeviceEnabled(stopDeviceEnabledCheckBox.isChecked());
        device.setObdEnabled(obdEnabledCheckBox.isChecked());
        device.setObdMileageEnabled(obdMileageEnabledCheckBox.isChecked());
        device.setPowerSaveModeEnabled(powerSaveModeEnabledCheckBox.isChecked());
        // Stored first, since the reload below is what applies the new settings.
        BluetoothDeviceManager.saveDevice(this, device);
        // Reloaded so OBD-II drivers start or stop for the new settings, then the service decides
        // whether it must stay in the foreground.
        BluetoothDeviceManager.initialize(MilesforTaxApp.getContext());
        MilesforTaxApp.startStopForeground();
        makeToast(device.getDeviceName() + " saved");
        // Closes after saving, whether reached from the button or from the Back dialog's Save.
        finish();
    }

    @Override
    public void onBackPressed() {
        // device is null only when onCreate bailed out, and then the widgets are null too, so the
        // check keeps isModified from touching them.
        if (device != null && isModified()) {
            alertCancellable("Save Device", device.getDeviceName() + " is modified",
                    new DialogButton("Save") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    },
                    new DialogButton("Discard") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sayDiscard();
                            // Closing without save leaves both the device object and the stored
                            // device unchanged.
                            finish();
                        }
                    });
        } else {
            // Nothing changed, or no device: the default Back handling applies.
            super.onBackPressed();
        }
    }
}
