/*
 * Fixed notification ids passed to NotificationHelper as notificationId or position. Posting under
 * an id replaces what is shown under it, and cancelling with it removes that one.
 */
package com.solvenix.mileagetracker.control;

/**
 * Notification ids used by the messengers.
 */
public interface NotificationPosition {
    public static final int TEST_NOTIFICATION_POSITION = 0;
    public static final int AUTOMATED_SERVICE_POSITION = 1;
    public static final int BOOT_NOTIFICATION_POSITION = 2;
    public static final int GPS_AUTO_STARTER_POSITION_TEST = 3;
    public static final int SUBSCRIPTION_UPGRADE = 4;
    public static final int GPS_AUTO_STARTER_POSITION = 5;
    public static final int MILEAGE_RATE_TABLES_NOTIFICATION = 6;
    public static final int SENSOR_NOTIFICATION_POSITION = 7;
    public static final int LOGIN_NOTIFICATION_POSITION = 8;
}
