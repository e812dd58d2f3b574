/*
 * Holds one Bluetooth device's saved settings (name, address, auto-start and stop switches, OBD
 * options, linked vehicle id) and copies them to and from a PropertyData under fixed keys. The
 * writeTo and readFrom methods must use the same key constants for a saved config to read back the
 * same. The two file ids are kept only in memory here; neither is among the keys written or read.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;

public class BluetoothConfig {

    public static final String BLUE_TOOTH_CONFIG_WARNING = "\n" +
            "\n" +
            "Device may fail when opened as ELM type OBD-II.If you are sure the device is compatible you may consider turning this option off.\n" +
            "\n" +
            "If you don't record any miles or you get errors from the device please consider using the device mode in Start Gps mode for this device. Start Gps mode will detect the device via Bluetooth will start Milesfortax to use the Gps recorder without trying to I/O to this device.\n";

    /**
     * Property keys shared by writeTo and readFrom; renaming one makes files saved under the old
     * key read back as missing values.
     */
    private static final String DEVICE_NAME = "deviceName";
    private static final String DEVICE_ADDRESS = "deviceAddress";
    private static final String OBD_ENABLED_FLAG = "obdEnabled";
    private static final String OBD_ENABLED_MILEAGE = "obdMileageEnabled";
    private static final String OBD_POWER_SAVE_FLAG = "obdPowerSaveEnabled";
    private static final String VEHICLE_ID = "vehicleId";
    private static final String START_COLLECTOR = "startEnabled";
    private static final String STOP_COLLECTOR = "stopCollectorEnabled";

    /**
     * Protected, unlike the other fields, so subclasses can set the name directly.
     */
    protected String deviceName;
    private String address;
    /**
     * Both switches start off until a setter or readFrom changes them.
     */
    private boolean stopDeviceEnabled = false;
    private boolean startEnabled = false;
    private boolean obdEnabled;
    private boolean obdMileageEnabled;
    private boolean powerSaveModeEnabled;
    private String vehicleFileId;
    /**
     * Identifies the file this config is saved in; the device manager fills it when it first saves
     * the config.
     */
    private String deviceFileId;


    /**
     * The given name and address are replaced by whatever readFrom loads, so they act only as
     * placeholders until then.
     */
    public BluetoothConfig(String deviceName, String address) {
        this.deviceName = deviceName;
        this.address = address;
    }

    public String getVehicleFileId() {
        return vehicleFileId;
    }

    public void setVehicleFileId(String vehicleFileId) {
        this.vehicleFileId = vehicleFileId;
    }

    public String getDeviceFileId() {
        return deviceFileId;
    }

    public void setDeviceFileId(String deviceFileId) {
        this.deviceFileId = deviceFileId;
    }

    /**
     * Writes every setting except the device file id. The vehicle id is written even when it is
     * null.
     */
    public void writeTo(PropertyData propertyData) {
        propertyData.setProperty(DEVICE_ADDRESS, address);
        propertyData.setProperty(DEVICE_NAME, deviceName);
        propertyData.setProperty(START_COLLECTOR, startEnabled);
        propertyData.setProperty(STOP_COLLECTOR, stopDeviceEnabled);
        propertyData.setProperty(OBD_ENABLED_FLAG, obdEnabled);
        propertyData.setProperty(OBD_ENABLED_MILEAGE, obdMileageEnabled);
        propertyData.setProperty(VEHICLE_ID, vehicleFileId);
        propertyData.setProperty(OBD_POWER_SAVE_FLAG, powerSaveModeEnabled);
    }


    /**
     * Each boolean falls back to false when its key is missing, so a file written before a flag
     * existed reads that flag as off. The string values come straight from getString with no
     * default given.
     */
    public void readFrom(PropertyData propertyData) {
        address = propertyData.getString(DEVICE_ADDRESS);
        deviceName = propertyData.getString(DEVICE_NAME);
        vehicleFileId = propertyData.getString(VEHICLE_ID);
        stopDeviceEnabled = propertyData.getBoolean(STOP_COLLECTOR, false);
        startEnabled = propertyData.getBoolean(START_COLLECTOR, false);

        obdEnabled = propertyData.getBoolean(OBD_ENABLED_FLAG, false);
        obdMileageEnabled = propertyData.getBoolean(OBD_ENABLED_MILEAGE, false);
        powerSaveModeEnabled = propertyData.getBoolean(OBD_POWER_SAVE_FLAG, false);
    }


    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isStopDeviceEnabled() {
        return stopDeviceEnabled;
    }

    public boolean isStartEnabled() {
        return startEnabled;
    }

    public void setStartEnabled(boolean startEnabled) {
        this.startEnabled = startEnabled;
    }

    public void setStopDeviceEnabled(boolean stopDeviceEnabled) {
        this.stopDeviceEnabled = stopDeviceEnabled;
    }

    public void setObdEnabled(boolean obdEnabled) {
        this.obdEnabled = obdEnabled;
    }

    public boolean isObdEnabled() {
        return obdEnabled;
    }

    public boolean isObdMileageEnabled() {
        return obdMileageEnabled;
    }

    public void setObdMileageEnabled(boolean obdMileageEnabled) {
        this.obdMileageEnabled = obdMileageEnabled;
    }

    public boolean isPowerSaveModeEnabled() {
        return powerSaveModeEnabled;
    }

    public void setPowerSaveModeEnabled(boolean powerSaveModeEnabled) {
        this.powerSaveModeEnabled = powerSaveModeEnabled;
    }
}
