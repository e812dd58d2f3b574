/*
 * Key names for device and app identity properties; the OS name and release each appear in a
 * dotted form and a camel-case form.
 */
package com.solvenix.mileagetracker.data;

public interface DeviceKeys {
    String EMEI_KEY = "emei";
    String OS_NAME = "os.name";
    String OS_NAME1 = "osName";
    String OS_RELEASE = "os.release";
    String OS_RELEASE1 = "osRelease";
    String SDK_VERSION = "sdkVersion";
    String VERSION_CODE_KEY = "versionCode";
    String VERSION_NAME_KEY = "versionName";
    String ACCOUNT = "account";
    String OS_SDK = "os.sdk";
    String INSTANCE_ID = "instanceId";
    String DEVICE_ID = "deviceId";
}
