/*
 * Edits one vehicle profile record. onCreate takes a record handed in through the static
 * setVehicle slot, or else keeps a fresh empty one, then binds the form widgets and fills them
 * from the record. Edits stay in the widgets until updateModel copies them back into the record,
 * which save does before writing it through VehicleProfileManager. Bluetooth device assignments
 * are saved as soon as they are toggled, apart from the profile save. The summary line is rebuilt
 * from the record, the auto-start preference and the stored device list. Back navigation checks
 * the widgets' modified state and the VIN text, and offers to save or discard.
 */
package com.solvenix.mileagetracker;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.support.BluetoothCheckListView;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveOdometerDisplay;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity for entering and managing the details of a VehicleProfile entity record.
 * <ul>
 * <li>Vehicle's name
 * <li>default drive classification
 * <li>Bluetooth devices
 * </ul>
 */
@ContentView(R.layout.activity_edit_vehicle_profile)
@UIEIgnored
public class VehicleProfileEditorActivity extends ContentViewActivity
{

    public static final String BLUETOOTH_IS_NOT_ENABLED = "Bluetooth is not enabled";
    public static final String NO_BLUETOOTH_CONTROLLER_PRESENT = "No Bluetooth Controller present";
    private VehicleProfileRecord data = new VehicleProfileRecord();

    private ClearableEditText vehicleNameEditText;
    private MyAppCheckBox allowOdometerUpdateFromDSR;
    private EditDriveOdometerDisplay odometer;
    private TextView bluetoothErrorTextView;
    private EditDriveClassificationSelector driveClassification;
    private TextView descriptionTextView;
    private TextView titleTextView;
	private TextView lastUsedDate;
    private BluetoothCheckListView bluetoothCheckListView;
    /**
     * Set by setVehicle before this activity starts. onCreate takes it and clears it, so a later
     * launch without a hand-off starts from an empty record.
     */
    private static VehicleProfileRecord handOff = null;
	private EditText vinNumber;

	/**
	 * setup data for the findById framework and determine if there's a caller handed off data object that should be used
	 * instead of the empty model.
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_vehicle_profile);

		if (null != handOff)
		{
			data = handOff;
			handOff = null;
		}

		vehicleNameEditText = (ClearableEditText) findViewById(R.id.vehicleProfile_VehicleName);
		odometer = (EditDriveOdometerDisplay) findViewById(R.id.vehicleProfile_Odometer);
		allowOdometerUpdateFromDSR=(MyAppCheckBox)findViewById(R.id.vehicleProfile_allowOdometerUpdateFromDSR);
		vinNumber = (EditText) findViewById(R.id.vehicleProfile_vinNumber);
		titleTextView = (TextView) findViewById(R.id.vehicleProfile_title_name);
		descriptionTextView = (TextView) findViewById(R.id.vehicleProfile_title_description);
		lastUsedDate = (TextView) findViewById(R.id.vehicleProfile_title_last_used_date);
		driveClassification = (EditDriveClassificationSelector) findViewById(R.id.vehicleProfile_driveClassifier);
		bluetoothCheckListView = (BluetoothCheckListView) findViewById(R.id.vehicleProfile_bluetooth_checkListView);
		bluetoothErrorTextView = (TextView) findViewById(R.id.vehicleProfile_bluetooth_bluetoothErrorTextView);

		// to make summary update, catching changes in the name and classification is fine.
		vehicleNameEditText.addTextChangedListener(new TextChangeListener()
															{
																@Override
																public void afterTextChanged(Editable s)
																{
																	updateSummaryDescription();
																}
															}
		                                          );
		// The summary title follows the name field as it is typed. Its category part is read from
		// the record, which changes only in updateModel.
		driveClassification.setChangeListener(new TripCategoryEnum.ChangeListener()
											  {
												  @Override
												  public void selectionChanged(TripCategoryEnum tripCategory)
												  {
													  updateSummaryDescription();
												  }
											  }
		                                     );

		// Must run after every findViewById above, since populateData writes into those widgets.
		populateData();

		lockScreenOrientation();
	}

	public void updateModel()
	{
		data.setVehicleName(vehicleNameEditText.getText());
		data.setOdometer(odometer.getValue());
		// Stores the constant's name, such as "Business", which TripCategoryEnum.fromString
		// matches back when the summary is built.
		data.setCategory(driveClassification.getValue().name());
		data.setVin(vinNumber.getText().toString());
		data.setAllowOdometerUpdateFromDSR(allowOdometerUpdateFromDSR.isChecked());
		updateSummaryDescription();
	}

	/**
	 * Read data from the vehicle profile and populate all the UI elements without any regard for current settings.
	 */
	public void populateData()
	{
		final VehicleProfileRecord vr = data;
		String vehicleName = vr.getVehicleName();
		// A record without a name shows "Sample Vehicle" in the field, and a later save stores
		// that name.
		if (StringUtil.isEmpty(vehicleName))
			vehicleName = "Sample Vehicle";
		vehicleNameEditText.setValue(vehicleName);
		vinNumber.setText(data.getVin());
		odometer.setValue(vr.getOdometer());
		driveClassification.setValue(vr.getCategory());
		allowOdometerUpdateFromDSR.setChecked(vr.isAllowOdometerUpdateFromDSR());

		updateSummaryDescription();

		// Load Bluetooth Devices and listen for update notifications
		loadBluetoothDevices();

        bluetoothCheckListView.setCheckListViewListener(new BluetoothCheckListView.CheckListViewListener()
        {
            @Override
            public void assignToVehicle(final String vehicleFileId, final BluetoothDeviceProxy device)
            {
                final String currentVehicleId = device.getVehicleFileId();
                // Asks for confirmation only when the device is already tied to a different,
                // non-empty vehicle and the new id is non-empty. A device on vehicle "A" moved to
                // "B" shows the dialog. An unassigned device, an empty new id, or the same id in
                // another case is saved at once.
                if (!StringUtil.isEmpty(currentVehicleId) && !StringUtil.isEmpty(vehicleFileId))
                {
                    if (!StringUtil.equalsIgnoreCase(vehicleFileId, currentVehicleId))
                    {
                        String current = VehicleProfileManager.getVehicleProfileNameOrNull(getContext(), currentVehicleId);
                        String desired = VehicleProfileManager.getVehicleProfileNameOrNull(getContext(), vehicleFileId);
                        // If a name lookup returns null, string concatenation shows it as
                        // "[null]".
                        alert("Change Bluetooth Assignment", "Bluetooth can only start one profile and was previously assigned to:\n[" + current + "].\nPlease confirm assignment to:\n[" + desired + "]", new DialogButton("OK")
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                device.setVehicleFileId(vehicleFileId);
                                BluetoothDeviceManager.saveDevice(getContext(), device);
                                updateSummaryDescription();
                            }
                        }, new DialogButton("Cancel")
                        {
                            // Cancel leaves the device record unchanged and redraws the list, so
                            // the toggled check reverts to the stored assignment.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // revert to the layout on current vehicle assignment.
                                bluetoothCheckListView.updateViews();
                            }
                        });
                        // Stops here so the unconditional save below doesn't run before the user
                        // answers. The OK button does the save instead.
                        return;
                    }
                }

                // fall through to unconditional allowance where it is not necessary to ask for permission.
                device.setVehicleFileId(vehicleFileId);
                // Unlike saveDeviceState, this path doesn't refresh the summary.
                BluetoothDeviceManager.saveDevice(getContext(), device);
            }

            @Override
            public void saveDeviceState(final String vehicleFileId, final BluetoothDeviceProxy device)
            {
                // update the summary and save to the data store
                BluetoothDeviceManager.saveDevice(getContext(), device);
                updateSummaryDescription();
            }
        });
	}

	private void loadBluetoothDevices()
	{
		// No adapter or a disabled adapter hides the device list and shows the matching error
		// text. Only an enabled adapter loads and shows devices.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (null == adapter)
		{
			bluetoothErrorTextView.setText(NO_BLUETOOTH_CONTROLLER_PRESENT);
			bluetoothErrorTextView.setVisibility(View.VISIBLE);
			bluetoothCheckListView.setVisibility(View.GONE);
		}
		else if (!adapter.isEnabled())
		{
			bluetoothErrorTextView.setText(BLUETOOTH_IS_NOT_ENABLED);
			bluetoothErrorTextView.setVisibility(View.VISIBLE);
			bluetoothCheckListView.setVisibility(View.GONE);
		}
		else
		{
			bluetoothCheckListView.setVisibility(View.VISIBLE);
			bluetoothErrorTextView.setVisibility(View.GONE);
			List<BluetoothDeviceProxy> _deviceList = BluetoothDeviceManager.getDeviceList();
			final String vehicleFileId = data.getVehicleFileId();
			// sort devices assigned to this vehicle ahead of the others.
			Collections.sort(_deviceList, new Comparator<BluetoothDeviceProxy>()
			{
				// Returns -1 when only lhs belongs to this vehicle, 1 when only rhs does, and 0
				// otherwise. Because Collections.sort is stable, the other devices keep their
				// order: [X other, Y this, Z other] becomes [Y, X, Z].
				@Override
				public int compare(BluetoothDeviceProxy lhs, BluetoothDeviceProxy rhs)
				{
					// push matching results to the top
					if (StringUtil.equalsIgnoreCase(vehicleFileId, lhs.getVehicleFileId()) && !StringUtil.equalsIgnoreCase(vehicleFileId, rhs.getVehicleFileId()))
						return -1;
					else if (!StringUtil.equalsIgnoreCase(vehicleFileId, lhs.getVehicleFileId()) && StringUtil.equalsIgnoreCase(vehicleFileId, rhs.getVehicleFileId()))
						return 1;

					return 0;
				}
			});

			// Passes the vehicle id before the data so the list can tell which devices belong to
			// this profile.
			bluetoothCheckListView.setVehicle(vehicleFileId);
			bluetoothCheckListView.setData(_deviceList);
		}
	}

	/**
	 * Must be called before this activity is started. The next onCreate takes the record, so only
	 * one launch uses it.
	 */
	public static void setVehicle(VehicleProfileRecord selected) {
		handOff = selected;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items
		getMenuInflater().inflate(R.menu.activity_edit_vehicle_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		if (id == R.id.menu_item_help)
		{
			startHelpActivity("activity_edit_vehicle_profile.html");
			return true;
		}

		if (id == R.id.menu_item_save_vehicle)
		{
			save(null);
			return true;
		}

		if (id == R.id.menu_item_delete_vehicle)
		{
			delete(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void systemBluetoothStateChanged() {
        super.systemBluetoothStateChanged();
        // Reloads the list, which may swap it for the error text, and then rebuilds the summary so
        // its Bluetooth part matches.
        loadBluetoothDevices();
		updateSummaryDescription();
    }

	public void save(@SuppressWarnings("UnusedParameters") View incoming)
	{
		// Copies the widgets into the record first, so the file written holds the current form
		// values.
		updateModel();
		VehicleProfileManager.saveFile(getContext(), data);
		// mark the view clean so as not to trip the dialog if the app state is changed immediately after saving
		vehicleNameEditText.markClean();
		// The VIN field has no markClean. isModified compares its text with the record's VIN,
		// which updateModel has just set, so it reads as unchanged too.
		odometer.markClean();
		allowOdometerUpdateFromDSR.markClean();
		driveClassification.markClean();

		makeToast("Changes saved to " + data.getVehicleName());
	}

	public void delete(View incoming) {
	    deleteProfile(data);
    }

	public void deleteProfile(final VehicleProfileRecord vpr)
	{
		alert("Delete Vehicle Profile", "Delete profile: " + vpr.getVehicleName() + " ?", new DialogButton("Delete")
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A record without a file id is never deleted: confirming just closes the dialog
				// without any message.
				if (vpr.getVehicleFileId() != null)
				{
					// When called from delete, vpr and data are the same record.
					if (VehicleProfileManager.delete(getContext(), data))
					{
						makeToast("Deleted Profile: " + vpr.getVehicleName());
						returnToListing();
					}
					else
					{
						complain("Unable to delete profile for " + vpr.getVehicleName());
					}
				}
			}
		}, new DialogButton("Dismiss")
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// no op
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// check for changes before going off the page
		if (isModified())
		{
			alert("Save changes", "Vehicle Profile is modified", new DialogButton("Save")
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves and then leaves through returnToListing, so the modified prompt
						// isn't shown again.
						save(null);
						returnToListing();
					}
				},
				new DialogButton("Discard")
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Leaves without writing the record, so the widget edits are dropped.
						sayDiscard();
						returnToListing();
					}
				},
				new DialogButton("Dismiss")
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// no op
					}
				});
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void returnToListing() {
        // Calls the superclass directly to skip this class's onBackPressed. Otherwise the
        // still-modified widgets would raise the save dialog again after a discard.
        super.onBackPressed();
    }

	private boolean isModified() {
		// The VIN check treats a null record VIN as "". An empty field with a null VIN counts as
		// unchanged.
		return vehicleNameEditText.isModified() || odometer.isModified()
				|| allowOdometerUpdateFromDSR.isModified() || driveClassification.isModified()
				|| !vinNumber.getText().toString().equals(data.getVin() == null ? "" : data.getVin());
	}

	/**
	 * update the elements at the vehicle profile summery area with apt data
	 * 
	 */
	private void updateSummaryDescription()
	{
		VehicleProfileRecord vr = data;
		StringBuilder builder = new StringBuilder();
		// A null or unmatched category string resolves to Unclassified.
		TripCategoryEnum category = TripCategoryEnum.fromString(vr.getCategory());
		builder.append(category.name());

		// determine if vehicle is GPS latched, and surface this info as well.
		String latchedId = Prop.getString(getContext(), "prefAutoStartVehicleProfile");
		// Adds "GPS" when the auto-start preference holds this vehicle's file id.
		if (StringUtil.stringEquals(vr.getVehicleFileId(), latchedId))
		{
			// example | GPS | BLUETOOTH |
			builder.append(" | GPS");
		}

		// Bluetooth vehicle assignment is kept with the device records rather than the profile,
		// so it is read from the device list here.
		builder.append(" | ");
		builder.append("Bluetooth Autostarter: ");
		boolean done = false;
		// check for vehicle profile assignment and monitoring of this device
		// and if so, highlight it on the summary of the vehicle profile.
		String vehicleId = vr.getVehicleFileId();
		List<BluetoothDeviceProxy>dl = BluetoothDeviceManager.getDeviceList();

		for (BluetoothDeviceProxy d : dl)
		{
			String did = d.getVehicleFileId();
			// Lists only start-enabled devices assigned to this vehicle, joined with ", ". Two
			// such devices "Car" and "Dash" give "Business | Bluetooth Autostarter: Car, Dash".
			// With none, the text ends in "NONE".
			if (d.isStartEnabled() && StringUtil.stringEquals(vehicleId, did))
			{
				if (done)
					builder.append(", ");
				builder.append(d.getDeviceName());
				done = true;
			}
		}
		if (!done)
			builder.append("NONE");

		descriptionTextView.setText(builder.toString());
		titleTextView.setText(vehicleNameEditText.getText());
		// Formats the record's last used date, for example "Last used: Mar 5 2021".
		String dateString = "Last used: " +  DateUtil.format("MMM d yyyy", vr.getLastUsedDate());

		lastUsedDate.setText(dateString);
	}

	public void gotoAutoStarterSettings(@SuppressWarnings("UnusedParameters") View v)
	{
		// Opens the same settings page as the automated-starter menu item in the profile listing.
		Intent intent = ApplicationSettingsPagerActivity.createStartIntent(this, 2);
		// Open the auto starter settings page
		startActivity(intent);
	}
}
