package com.solvenix.mileagetracker.data;

/**
 * Values written to the SOURCE and TRIGGER properties. "manual" serves as both a source and a
 * trigger.
 */
public interface DriveValues {
	//values which are set in Drive json file
	String SOURCE_BLUETOOTH = "automated";
	String SOURCE_GPS_TASK = "gpsTask";
	String SOURCE_MANUAL_START = "manual";
	String SOURCE_MANUAL_ENTRY = "form";

	String TRIGGER_BLUETOOTH_AUTOSTARTER = "bluetoothAutoStart";
	String TRIGGER_GPS_AUTOSTARTER = "gpsAutoStart";
	String TRIGGER_MANUAL_START = "manual";

}
