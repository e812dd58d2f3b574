/*
 * Callbacks through which the driver reports connection changes, engine start and stop, session
 * start and end, polled data, progress and errors for its Bluetooth device.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.support.BluetoothDeviceProxy;

public interface Obd2DriverListener {
	void publishData(ObdEngineData data);
	void deviceConnected(BluetoothDeviceProxy btDevice);
	void deviceDisconnected(BluetoothDeviceProxy btDevice);
	void engineStarted(BluetoothDeviceProxy btDevice);
	void engineStopped(BluetoothDeviceProxy btDevice);
	void publishError(final String msg);
	void publishProgress(final String msg);
	void sessionStarted(BluetoothDeviceProxy btDevice);
	void sessionEnded(BluetoothDeviceProxy btDevice);
}
