/*
 * Keeps the app's list of paired Bluetooth devices, each joined with its saved settings, and the
 * OBD-II drivers running for them. At startup, initialize reads the bonded devices from the
 * adapter and matches each to a config file by address. It then starts a driver for each OBD
 * device set to auto-start and stops every other driver. Settings are saved as one property file
 * per device under the app's files directory, named from the device address. Both lists are static
 * and shared, and the synchronized methods lock on the class.
 */
package com.solvenix.mileagetracker.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.obd.Obd2Driver;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothDeviceManager {

    public static final String BLUETOOTH_NOT_ENABLED = "Bluetooth not enabled";
    public static final String BLUETOOTH_NOT_PRESENT = "Bluetooth controller not present";
    public static final String NO_DEVICES = "No devices - check that there are paired devices";
    private static final String PREFIX = "bluetooth_";
    private static final String EXTENSION = ".json";

    /**
     * Replaced as a whole on each initialize; lookups read whatever list was last loaded.
     */
    private static List<BluetoothDeviceProxy> deviceProxyList = new ArrayList<BluetoothDeviceProxy>();
    /**
     * Running drivers, at most one per device address, since startObd2 reuses a running driver for
     * the same address.
     */
    private static final List<Obd2Driver> obd2Drivers = new ArrayList<Obd2Driver>();


    /**
     * A driver is kept only when the device has OBD on, its own start switch on, and the global
     * auto-start on. For example, with global auto-start off every device goes to stopObd2, and no
     * driver is left afterwards.
     */
    public static synchronized void initialize(MilesforTaxApp application) {
        deviceProxyList = loadBluetoothDevices(application);
        boolean startGlobal = ControlData.isGeneralAutoStartEnabled(application);

        final List<Obd2Driver> selected = new ArrayList<Obd2Driver>();
        for (BluetoothDeviceProxy proxy : deviceProxyList) {
            if (proxy.isObdEnabled()) {
                if (proxy.isStartEnabled() && startGlobal) {
                    Obd2Driver driver = startObd2(application, proxy);
                    proxy.setDriver(driver);
                    selected.add(driver);
                } else {
                    stopObd2(proxy);
                }
            } else {
                stopObd2(proxy);
            }
        }

        // Second pass: stops drivers left from an earlier run whose device is no longer selected,
        // such as a device that has since been unpaired. Stopping them is deferred to a separate
        // list because obd2Drivers cannot be changed while it is being iterated.
        List<Obd2Driver> remove = new ArrayList<Obd2Driver>();
        for (Obd2Driver driver : obd2Drivers) {
            if (!selected.contains(driver)) {
                remove.add(driver);
            }
        }

        for (Obd2Driver driver : remove) {
            driver.stop();
            obd2Drivers.remove(driver);
        }
    }

    /**
     * Returns the first device whose name matches, ignoring case, or null when none does.
     */
    public synchronized static BluetoothDeviceProxy findDevice(String deviceName) {
        for (BluetoothDeviceProxy item : deviceProxyList) {
            if (StringUtil.equalsIgnoreCase(item.getDeviceName(), deviceName)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Matches on the exact adapter address, so the result is the same device even when two devices
     * share a name.
     */
    public synchronized static BluetoothDeviceProxy findDevice(BluetoothDevice bluetoothDevice) {
        for (BluetoothDeviceProxy item : deviceProxyList) {
            if (StringUtil.stringEquals(item.getAddress(), bluetoothDevice.getAddress())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Turns the address into a file-name-safe id by replacing each character that is not a letter
     * or digit with an underscore. For example, 00:1A:7D:DA:71:13 becomes 00_1A_7D_DA_71_13.
     * Returns null for an empty address.
     */
    private static String createFileId(BluetoothConfig config) {
        final String value = config.getAddress();
        if (StringUtil.isEmpty(value)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        char[] chars = value.toCharArray();
        for (char ch : chars) {
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            } else {
                builder.append("_");
            }
        }
        return builder.toString();
    }

    /**
     * The file id is taken from the config if it has one, otherwise from the address, and as a
     * last resort a random UUID. It is stored back on the config so later saves go to the same
     * file. Errors are logged and not rethrown, so a failed save leaves the caller unaware.
     */
    public synchronized static void saveDevice(Context context, BluetoothConfig config) {
        String id = config.getDeviceFileId();
        if (StringUtil.isEmpty(id)) {
            id = createFileId(config);
            if (StringUtil.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
        }

        config.setDeviceFileId(id);
        final File file = getFile(context, id);
        try {
            final PropertyData properties = new PropertyData();
            // Loading the existing file first keeps any keys that writeTo does not set; the keys
            // that writeTo does set are overwritten.
            if (file.exists()) {
                properties.load(file);
            }

            config.writeTo(properties);
            properties.writeToFile(file, true, false);
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    private static File getFile(Context context, String fileId) {
        // Gives a path such as files/device/bluetooth_00_1A_7D_DA_71_13.json.
        return new File(getDirectory(context), PREFIX + fileId + EXTENSION);
    }

    private static File getDirectory(Context context) {
        return new File(context.getFilesDir(), "device");
    }

    /**
     * Reads every bluetooth_*.json file in the device directory into a map keyed by the stored
     * address. If two files hold the same address, the one read later replaces the earlier entry.
     * An unreadable file is logged and skipped.
     */
    private static HashMap<String, BluetoothConfig> getConfigs(Context context) {
        final HashMap<String, BluetoothConfig> map = new HashMap<String, BluetoothConfig>();
        final File directory = getDirectory(context);
        for (File file : FileUtils.listFileOrEmpty(directory)) {
            final String name = file.getName();
            if (name.startsWith(PREFIX) && name.endsWith(EXTENSION)) {
                try {
                    PropertyData properties = new PropertyData(file);
                    // The placeholder name and address are overwritten by readFrom.
                    BluetoothConfig config = new BluetoothConfig("Unknown", "Undefined");
                    config.readFrom(properties);
                    map.put(config.getAddress(), config);
                } catch (Exception ex) {
                    Syslog.e(ex);
                }
            }
        }

        return map;
    }

    /**
     * Returns an empty list when there is no adapter, when the adapter is off, or when the
     * bonded-device set is unavailable. Otherwise it returns one proxy per bonded device. Saved
     * settings are copied onto a proxy only when a config with the same address exists, so newly
     * paired devices keep the proxy's own defaults.
     */
    private static List<BluetoothDeviceProxy> loadBluetoothDevices(MilesforTaxApp application) {
        List<BluetoothDeviceProxy> deviceList = new ArrayList<BluetoothDeviceProxy>();

        final BluetoothAdapter bluetoothAdapter = application.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Syslog.d(BLUETOOTH_NOT_PRESENT);
        } else if (!bluetoothAdapter.isEnabled()) {
            Syslog.d(BLUETOOTH_NOT_ENABLED);
        } else {
            final Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices == null) {
                Syslog.e("cannot get bluetooth device list - check permissions");
            } else {
                final HashMap<String, BluetoothConfig> configs = getConfigs(application);
                Syslog.d("number of paired devices from adapter = " + bondedDevices.size());
                for (BluetoothDevice bluetoothDevice : bondedDevices) {
                    final BluetoothDeviceProxy proxy = new BluetoothDeviceProxy(application, bluetoothDevice);
                    BluetoothConfig config = configs.get(proxy.getAddress());
                    if (config != null) {
                        proxy.setObdEnabled(config.isObdEnabled());
                        proxy.setStartEnabled(config.isStartEnabled());
                        proxy.setStopDeviceEnabled(config.isStopDeviceEnabled());
                        proxy.setObdMileageEnabled(config.isObdMileageEnabled());
                        proxy.setPowerSaveModeEnabled(config.isPowerSaveModeEnabled());
                        proxy.setVehicleFileId(config.getVehicleFileId());
                        proxy.setDeviceFileId(config.getDeviceFileId());
                    }

                    deviceList.add(proxy);
                }
            }
        }

        Syslog.d("number of devices in deviceList = " + deviceList.size());
        for (BluetoothDeviceProxy configItem : deviceList) {
            Syslog.d(configItem.getName()
                    + " enabled=" + configItem.isStartEnabled()
                    + " isObd=" + configItem.isObdEnabled());
        }

        return deviceList;
    }

    /**
     * Returns a fresh list of OBD-enabled devices; changing the returned list does not affect the
     * stored one.
     */
    public static List<BluetoothDeviceProxy> getObdDeviceList() {
        List<BluetoothDeviceProxy> enabled = new ArrayList<BluetoothDeviceProxy>();
        for (BluetoothDeviceProxy obd : deviceProxyList) {
            if (obd.isObdEnabled()) {
                enabled.add(obd);
            }
        }

        return enabled;
    }

    public static List<BluetoothDeviceProxy> getAutoStartDevices() {
        List<BluetoothDeviceProxy> autoStart = new ArrayList<BluetoothDeviceProxy>();
        for (BluetoothDeviceProxy obd : deviceProxyList) {
            if (obd.isStartEnabled()) {
                autoStart.add(obd);
            }
        }

        return autoStart;
    }

    /**
     * Returns the first OBD-enabled device that reports a connection, or null.
     */
    public static BluetoothDeviceProxy getConnectedObd() {
        for (BluetoothDeviceProxy obd : deviceProxyList) {
            if (obd.isObdEnabled() && obd.isConnected()) {
                return obd;
            }
        }

        return null;
    }

    /**
     * Orders running devices first, then devices with auto-start on, then by name ignoring case.
     * For example, a stopped device named "a" with auto-start sorts after a running device named
     * "z".
     */
    private static final Comparator<BluetoothDeviceProxy> comparator = new Comparator<BluetoothDeviceProxy>() {
        @Override
        public int compare(BluetoothDeviceProxy o1, BluetoothDeviceProxy o2) {
            if (o1.isRunning() && !o2.isRunning()) {
                return -1;
            } else if (!o1.isRunning() && o2.isRunning()) {
                return 1;
            }

            if (o1.isStartEnabled() && !o2.isStartEnabled()) {
                return -1;
            } else if (!o1.isStartEnabled() && o2.isStartEnabled()) {
                return 1;
            }

            return StringUtil.compare(o1.getDeviceName().toLowerCase(), o2.getDeviceName().toLowerCase());
        }
    };

    public static List<BluetoothDeviceProxy> getDeviceList() {
        // Sorts a copy, so the shared list keeps its load order.
        final List<BluetoothDeviceProxy> cloned = new ArrayList<BluetoothDeviceProxy>(deviceProxyList);
        // This case-sensitive name sort runs first. Because Collections.sort is stable, it decides
        // the order only among devices that the main comparator treats as equal, such as "Car" and
        // "car".
        Collections.sort(cloned, new Comparator<BluetoothDeviceProxy>() {
            @Override
            public int compare(BluetoothDeviceProxy o1, BluetoothDeviceProxy o2) {
                return StringUtil.compare(o1.getDeviceName(), o2.getDeviceName());
            }
        });

        Collections.sort(cloned, comparator);
        return cloned;
    }

    /**
     * Each proxy is saved as its BluetoothConfig; a failure on one file is logged inside
     * saveDevice and the loop goes on.
     */
    static void saveDevices(Context context) {
        Syslog.d("saving bt-devices configs count=" + deviceProxyList.size());
        for (BluetoothDeviceProxy proxy : deviceProxyList) {
            saveDevice(context, proxy);
        }
    }

    /**
     * Returns null for a null proxy. If a driver is already running for the same address it is
     * returned and no second driver is started. Otherwise a new driver is started and registered.
     */
    public static Obd2Driver startObd2(Context context, BluetoothDeviceProxy proxy) {
        if (proxy == null) {
            Syslog.d("no proxy");
            return null;
        }

        Obd2Driver driver = findRunningDriver(proxy);
        if (driver != null) {
            return driver;
        }

        driver = new Obd2Driver(context, proxy);
        driver.start();
        obd2Drivers.add(driver);
        return driver;
    }

    /**
     * Stops and removes at most one driver for the proxy's address.
     */
    private static void stopObd2(BluetoothDeviceProxy proxy) {
        if (proxy != null) {
            for (Obd2Driver driver : obd2Drivers) {
                if (driver.getObdDevice().getAddress().equals(proxy.getAddress())) {
                    driver.stop();
                    obd2Drivers.remove(driver);
                    // The break is required: removing from obd2Drivers and then continuing the
                    // for-each loop would throw a ConcurrentModificationException.
                    break;
                }
            }
        } else {
            Syslog.d("no proxy");
        }
    }

    /**
     * Matches by address rather than by proxy object, so a proxy rebuilt by a later initialize
     * still finds its running driver.
     */
    public static Obd2Driver findRunningDriver(BluetoothDeviceProxy proxy) {
        for (Obd2Driver running : obd2Drivers) {
            if (running.getObdDevice().getAddress().equals(proxy.getAddress())) {
                return running;
            }
        }

        return null;
    }

    /**
     * Reads the system default adapter directly rather than the application's. A device with no
     * adapter gets null here, and the resulting exception is caught and turned into false.
     */
    public static boolean isAdapterEnabled() {
        try {
            final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            return defaultAdapter.isEnabled();
        } catch (Exception ex) {
            return false;
        }
    }
}
