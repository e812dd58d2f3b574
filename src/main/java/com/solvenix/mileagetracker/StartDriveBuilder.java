/*
 * Builds and shows the manual "Start Drive" dialog and starts a manually triggered drive recording
 * from it. createDialogStartDialog inflates the layout and fills the widget fields. It ties the
 * vehicle, odometer and category widgets to the current manual-edit vehicle and calls checkSystem
 * to choose a hint. startDrive then reads those same fields, so it works only after
 * createDialogStartDialog has run. Changing the vehicle saves it as the current manual-edit
 * vehicle, and odometer edits are written back into the selected vehicle record. The OBD alert and
 * device-string helpers read the Bluetooth device list that BluetoothDeviceManager keeps.
 */
package com.solvenix.mileagetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.obd.Obd2Driver;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveNoteEditText;
import com.solvenix.support.EditDriveOdometerDisplay;
import com.solvenix.support.EditDriveVehicleSelector;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;

@ContentView(R.layout.activity_road_trip_auto_start)
public class StartDriveBuilder implements Product {
	private AlertDialog dialog;
	private EditDriveOdometerDisplay odometer;
	private ContentViewActivity contentViewActivity;
	private EditDriveVehicleSelector vehicleSelector;
	private EditDriveNoteEditText mDriveNote;
	private TextView driveHintTextView;
	private EditDriveClassificationSelector driveClassificationSelector;
	/**
	 * Set at the start of createDialogStartDialog. It then controls the start button,
	 * checkSystem's first hint and one step of the OBD alert.
	 */
	private boolean hasGpsProvider = false;
	private TextView automatedStartTextView;

	public StartDriveBuilder(ContentViewActivity contentViewActivity) {
		this.contentViewActivity = contentViewActivity;
	}

	public void createDialogStartDialog() {
		// Must be known before the button is enabled and before checkSystem runs, because both
		// read it.
		hasGpsProvider = ControlData.hasGpsProvider(contentViewActivity);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contentViewActivity);
		LayoutInflater inflater = contentViewActivity.getLayoutInflater();
		LinearLayout layoutHolder = new LinearLayout(contentViewActivity);
		AndroidLayoutUtil.setPaddingDips(layoutHolder, 10);
		View dialogView = inflater.inflate(R.layout.activity_road_trip_auto_start, layoutHolder, true);
		odometer = (EditDriveOdometerDisplay) dialogView.findViewById(R.id.start_drive_odometer_reading);
		final Button startDriveButton = (Button) dialogView.findViewById(R.id.start_drive_button);
		startDriveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDrive();
			}

		});
		driveHintTextView = (TextView) dialogView.findViewById(R.id.start_drive_dialog_driveHintText);
		mDriveNote = (EditDriveNoteEditText) dialogView.findViewById(R.id.start_drive_dialog_driveNote);
		vehicleSelector = (EditDriveVehicleSelector) dialogView.findViewById(R.id.start_drive_dialog_vehicleSelector);
		driveClassificationSelector = (EditDriveClassificationSelector) dialogView.findViewById(R.id.start_drive_dialog_driveClassificationSelector);
		automatedStartTextView = (TextView) dialogView.findViewById(R.id.start_drive_dialog_automatedStartHintText);
		// Without a GPS provider the start button stays disabled, so startDrive cannot be reached
		// from this dialog.
		startDriveButton.setEnabled(hasGpsProvider);
		// Called only after both hint TextViews are found and hasGpsProvider is set, since
		// checkSystem writes to those views.
		checkSystem();
		VehicleProfileRecord currentVehicle = VehicleProfileManager.getCurrentManualEditVehicle(contentViewActivity);
		vehicleSelector.setValue(currentVehicle);
		driveClassificationSelector.setValue(currentVehicle.getCategory());
		vehicleSelector.setVehicleChangeListener(new VehicleProfileRecord.ChangeListener() {

			@Override
			public void selectionChanged(VehicleProfileRecord newSelection) {
				// A new selection becomes the saved manual-edit vehicle, and its odometer and
				// category replace what the dialog was showing.
				VehicleProfileManager.setCurrentManualEditVehicle(contentViewActivity, newSelection);
				odometer.setValue(newSelection.getOdometer());
				driveClassificationSelector.setValue(newSelection.getCategory());
			}
		});
		// Set before the text listener below is attached, so this first value is not written back
		// into the vehicle.
		odometer.setValue(vehicleSelector.getSelectedVehicle().getOdometer());
		odometer.addTextChangedListener(new TextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit copies the parsed reading into whichever vehicle is selected at that
				// moment.
				vehicleSelector.getSelectedVehicle().setOdometer(odometer.getValue());
			}

		});

		dialogBuilder.setTitle("Start Drive");
		dialogBuilder.setView(layoutHolder);
		dialog = dialogBuilder.create();
		dialog.show();
		// Hands the dialog to the activity as its current panel once it is showing.
		contentViewActivity.setPanel(dialog);
	}

	/**
	 * Picks one hint, checking in this order: no GPS (red), not subscribed (white), then no
	 * autostarter enabled. That last case shows one of two messages and uses yellow only in the
	 * second. When GPS is present, the user is subscribed and an autostarter is on, the hint is
	 * empty and green. The automated-start text is decided separately by the
	 * prefGpsAutoStartEnabled preference and is hidden when that preference is on.
	 */
	private void checkSystem() {
		String driveHint = "";
		int color = Color.GREEN;
		if (!hasGpsProvider) {
			driveHint = "GPS not detected. No Mileage will be recoded. Must enter miles manually";
			color = Color.RED;
		}
		else if (!LicenseManager.isSubscribed()) {
			driveHint = "If you upgrade you can set the Gps autostarter so that MilesforTax starts when you drive by detecting your speed, and distances."
					+ " This is a simple hands off way to use MilesforTax and is an inexpensive way to automatically record your drives.";
			color = Color.WHITE;
		}
		else if (!areAnyAutoStartersEnabled()) {
			// hasBluetoothDevices returns false without checking anything, so with no autostarter
			// enabled the pairing suggestion is the message shown, in the default green.
			if (!hasBluetoothDevices()) {
				driveHint = "If you have bluetooth devices in your vehicle you can pair one of the devices and it can be used to start MilesforTax when the vehicle starts";
			}
			else {
				driveHint = "There are no autostarters enabled. You can use an autostarter to start MilesforTax."
						+ " The Gps auto started will start after your speed, and distances. A bluetooth autostarter will detect a bluetooth device in your vehicle and start MilesforTax"
						+ " Autostarters are inexpensive way to automatically record your drives.";
				color = Color.YELLOW;
			}
		}
		if (!Prop.getBoolean(contentViewActivity, "prefGpsAutoStartEnabled")) {
			automatedStartTextView.setText("For automated start and stop turn on 'Automated Start'. MilesforTax will automatically start when it detects your speed or devices in your vehicle.");
		}
		else {
			automatedStartTextView.setVisibility(View.GONE);
		}
		driveHintTextView.setTextColor(color);
		driveHintTextView.setText(driveHint);

	}

	/**
	 * True as soon as any listed device has start enabled; an empty list gives false.
	 */
	private boolean isBluetoothAutoStarterEnabled() {
		for (BluetoothDeviceProxy m : BluetoothDeviceManager.getDeviceList()) {
			if (m.isStartEnabled()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * A Bluetooth autostarter counts only while the adapter is enabled. Short-circuiting skips the
	 * device scan when the GPS autostarter is already on or the adapter is off.
	 */
	private boolean areAnyAutoStartersEnabled() {
		return GpsAutoStarter.isAutoStartingEnabled(contentViewActivity) ||
				(BluetoothDeviceManager.isAdapterEnabled() && isBluetoothAutoStarterEnabled());
	}

	private void startDrive() {
		try {
			BluetoothDeviceProxy obd2 = BluetoothDeviceManager.getConnectedObd();
			// An OBD connection is optional; with no connected OBD device the task gets a null
			// driver.
			Obd2Driver obd2Driver = obd2 != null ? obd2.getDriver() : null;
			VehicleProfileRecord vehicle = vehicleSelector.getSelectedVehicle();
			// The task is marked as a manual trigger with auto-classification off, so the category
			// chosen in the dialog is the one used.
			MileageRecorderTask task = new MileageRecorderTask(contentViewActivity, "manual", "manual", vehicle, obd2Driver, null);
			task.setNote(mDriveNote.getText());
			task.setManualTrigger(true);
			task.setAutoClassifyDriveEnabled(false);
			task.setTripCategory(driveClassificationSelector.getValue());
			boolean started = task.start();
			// Only a successful start opens the in-progress screen and closes the dialog. If start
			// returns false, the dialog stays open with no message.
			if (started) {
				Syslog.i("started drive manually");
				Intent intent = new Intent(contentViewActivity, DriveInProgressActivity.class);
				contentViewActivity.startActivity(intent);
				dialog.dismiss();
			}
		}
		catch (Exception e) {
			Syslog.e(e);
			contentViewActivity.complain("Location service failed " + e);
		}
	}

	/**
	 * Builds a troubleshooting alert from numbered steps and puts the builder's text after a fixed
	 * intro. The GPS suggestion is added only when a GPS provider was detected.
	 */
	private void showObdNotRespondingAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(contentViewActivity);
		builder.setTitle("OBD-II not detected");
		NumberedTextBuilder s = new NumberedTextBuilder();
		s.append(
				"Reset OBD-II - unplug for 5 secs, plug in and wait 10 secs to detect. If it was working before it may be hung from the last use");
		s.append(
				"OBD-II may be paired and connected to another nearby receiver and may not support multiple connections");
		if (hasGpsProvider) {
			s.append("Try using the Activate Gps button to record miles, the Gps is detected");
		}
		s.append("It may be less trouble if you consider entering the miles manually");
		s.append("No luck so far? Consider restarting your bluetooth or phone to reset the serial I/O.");
		builder.setMessage(
				"No OBD-II devices from settings are detected. Troubleshoot below while vehicle is parked.\n\n" + s);
		// The OK handler does nothing beyond the dialog's own dismissal.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Joins the names of OBD-enabled devices with bare commas. For example, A (OBD), B (not OBD),
	 * C (OBD) gives "A,C", and no OBD devices gives an empty builder.
	 */
	protected StringBuilder getObdDeviceString() {
		StringBuilder deviceNames = new StringBuilder();
		boolean addComma = false;
		for (BluetoothDeviceProxy m : BluetoothDeviceManager.getDeviceList()) {
			if (m.isObdEnabled()) {
				// The flag puts a comma before every name except the first one added.
				if (addComma) {
					deviceNames.append(",");
				}
				addComma = true;
				deviceNames.append(m.getName());
			}
		}
		return deviceNames;
	}

	private boolean hasBluetoothDevices() {
		return false;
	}
}
