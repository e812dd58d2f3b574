/*
 * Property key names for data sync statistics on GPS data, drives and addresses. Each has a period
 * and a total form, for both active and deleted records.
 */
package com.solvenix.mileagetracker.data;

public interface DataSyncManagerKeys {
    /**
     * GPS data is the only group with a size key as well as counts.
     */
    String PERIOD_GPS_DATA_SIZE = "periodGpsDataSize";
    String TOTAL_GPS_DATA_SIZE = "totalGpsDataSize";
    String PERIOD_ACTIVE_GPS_COUNT = "periodActiveGpsCount";
    String TOTAL_ACTIVE_GPS_COUNT = "totalActiveGpsCount";
    String PERIOD_DELETED_GPS_COUNT = "periodDeletedGpsCount";
    String TOTAL_DELETED_GPS_COUNT = "totalDeletedGpsCount";

    /**
     * Drive and address keys follow the same period/total and active/deleted pattern.
     */
    String PERIOD_ACTIVE_DRIVE_COUNT = "periodActiveDriveCount";
    String TOTAL_ACTIVE_DRIVE_COUNT = "totalActiveDriveCount";
    String PERIOD_DELETED_DRIVE_COUNT = "periodDeletedDriveCount";
    String TOTAL_DELETED_DRIVE_COUNT = "totalDeletedDriveCount";

    String PERIOD_ACTIVE_ADDRESS_COUNT = "periodActiveAddressCount";
    String TOTAL_ACTIVE_ADDRESS_COUNT = "totalActiveAddressCount";
    String PERIOD_DELETED_ADDRESS_COUNT = "periodDeletedAddressCount";
    String TOTAL_DELETED_ADDRESS_COUNT = "totalDeletedAddressCount";
}
