/*
 * Wraps a Bluetooth device, or a bare name and address pair, as a BluetoothConfig. It can hold an
 * Obd2Driver that start, stop, isRunning and isConnected delegate to. Equality and hashing use
 * only the device name, so two devices with the same name but different addresses are treated as
 * equal.
 */
package com.solvenix.support;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.BluetoothConfig;
import com.solvenix.mileagetracker.obd.Obd2Driver;

public class BluetoothDeviceProxy extends BluetoothConfig {
    private BluetoothDevice device;
    private String deviceName;
    private Obd2Driver driver;
    public int errorCount;

    public BluetoothDeviceProxy(Context context, BluetoothDevice device) {
        // The raw name, which may be null, goes to the superclass, while the local deviceName is
        // replaced with an empty string when null.
        super(device.getName(), device.getAddress());
        this.device = device;
        deviceName = device.getName();
        if (deviceName == null)
            deviceName = "";

    }

    public BluetoothDeviceProxy(Context context, String deviceName, String address, int type) {
        super(deviceName, address);
        this.deviceName = deviceName != null ? deviceName : "";
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, keeping the two consistent.
        return deviceName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BluetoothDeviceProxy) {
            return deviceName.equals(((BluetoothDeviceProxy) o).deviceName);
        } else
            return false;
    }

    public Obd2Driver getDriver() {
        return driver;
    }

    @Override
    public String toString() {
        // Without a wrapped device, only the name is returned; with one, the name and address are
        // read from the device.
        if (device == null)
            return deviceName;
        else
            return device.getName() + " " + device.getAddress();
    }

    public String getName() {
        return getDeviceName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return driver != null && driver.isConnected();
    }

    /**
     * start and stop are both synchronized on this object, so calls to them do not overlap;
     * without a driver they only log an error.
     */
    public synchronized void stop() {
        if (driver != null) {
            driver.stop();
        } else {
            Syslog.e("driver was not set for this device " + this);
        }
    }

    public synchronized void start() {
        if (driver != null) {
            driver.start();
        } else {
            Syslog.e("driver was not set for this device " + this);
        }
    }

    public boolean isRunning() {
        return driver != null && driver.isRunning();
    }

    public void setDriver(Obd2Driver driver) {
        this.driver = driver;
    }

    /**
     * A proxy with no real device is reported as compatible after logging.
     */
    public boolean isCompatibleObdDevice() {
        if (device == null) {
            Syslog.fix("Bluetooth proxy was initialized without a real device");
            return true;
        } else {
            // Masks the major-class bits and accepts only the three listed values.
            int majorClass = device.getBluetoothClass().getMajorDeviceClass() & 0x1f00;
            return majorClass == 0x000|| majorClass
                    == 0x500 || majorClass == 0x1F00;
        }
    }
}
