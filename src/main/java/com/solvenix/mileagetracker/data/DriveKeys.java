/*
 * Collects the string keys under which drive properties are stored in PropertyData, plus a few
 * fixed values. DriveDataComputer writes the time, GPS, bounding-box and OBD keys, and
 * DriveIndexRecord reads the trip, place, vehicle and expense keys. GpsDataHeader spells fileName,
 * entryDate, travelDate, deleteDate, modifyDate and fileSize as literals, so renaming any of those
 * values here breaks its reads. Interface fields are implicitly public static final, so the
 * explicit static and final modifiers below change nothing.
 */
package com.solvenix.mileagetracker.data;

public interface DriveKeys {
	String SOURCE = "source";
	String RATE_LOCKED = "rateLocked";
	String TRIP_STATUS = "tripStatus";
	String TRAVEL_DATE = "travelDate";
	String TRAVEL_DATE_END = "travelDateEnd";
	String DURATION = "duration";
	String ENTRY_DATE = "entryDate";
	String DELETE_DATE = "deleteDate";
	String MODIFY_DATE = "modifyDate";
	String FILE_SIZE = "fileSize";
	String TRIP_ID = "tripId";
	String CATEGORY = "category";
	String EST_VALUE = "estValue";
	String MILEAGE_RATE = "mileageRate";
	String MILEAGE_CHANGED_DATE = "mileageChangedDate";
	String ESTIMATED_VALUE = "estimatedValue";
	/**
	 * Same string as CATEGORY, so both constants address one property.
	 */
	String CLASSIFICATION = "category";
	
	String MILEAGE = "mileage";
	String NOTE = "note";
	String MAN_DISTANCE = "manDistance";
	String VIN = "vin";
	String VEHICLE_NAME = "vehicleName";
	String ODOMETER_START = "odometerStart";
	String ODOMETER_STOP = "odometerStop";

	String ORIGIN = "origin";
	String ORIGIN_LAT = "originLat";
	String ORIGIN_LNG = "originLng";
	String DESTINATION = "destination";
	String DEST_LAT = "destLat";
	String DEST_LNG = "destLng";
	
	String GPS_START_TIME = "gpsStartTime";
	String GPS_STOP_TIME = "gpsStopTime";
	String GPS_READ_COUNT = "gpsReadCount";
	String GPS_DISTANCE = "gpsDistance";
	String GPS_FAIL_COUNT = "gpsFailCount";
	String GPS_FAIL_TIME_TOTAL = "gpsFailTimeTotal";
	String MAX_LAT = "maxLat";
	String MAX_LNG = "maxLng";
	String MIN_LAT = "minLat";
	String MIN_LNG = "minLng";
	String GPS_START_LAT = "gpsStartLat";
	String GPS_START_LNG = "gpsStartLng";
	String GPS_STOP_LAT = "gpsStopLat";
	String GPS_STOP_LNG = "gpsStopLng";
	
	String OBD_START_TIME = "obdStartTime";
	String OBD_STOP_TIME = "obdStopTime";
	String OBD_READ_COUNT = "obdReadCount";
	String OBD_START_DISTANCE = "obdStart"; 
	String OBD_STOP_DISTANCE = "obdStop";
	String OBD_DISTANCE = "obdDistance";
	String MILEAGE_REVIEW_DATE = "mileageReviewDate";
	String REGION_CODE = "regionCode";
	
	String CUSTOMER_ID = "custId";
	String BUSINESS_ID = "businessId";
	String PARKING_TOTAL = "parkingTotal";
	String TOLL_TOTAL = "tollTotal";

    /**
     * A currency value, not a property name.
     */
    String DEFAULT_CURRENCY = "USD";
    String CURRENCY_CODE = "currencyCode";	//ISO 4217 code.  USD, CAD
	
	String CLASSIFICATION_RULE = "classificationRule";
	/**
	 * These rule entries are phrases with spaces rather than camelCase key names, and the
	 * drive-in-progress constant holds the phrase manual setting.
	 */
	String CLASSIFICATION_RULE_TIME_OF_DAY = "time of day rule";
	String CLASSIFICATION_RULE_ORIGINATING_ADDRESS = "originating address";
	String CLASSIFICATION_RULE_DESTINATION_ADDRESS = "destination address";
	String CLASSIFICATION_RULE_VEHICLE_PROFILE = "vehicle profile";
	String CLASSIFICATION_RULE_DEFAULT_SYSTEM = "default system";
	String CLASSIFICATION_RULE_USER = "user";
	String CLASSIFICATION_RULE_NONE = "none";
	String CLASSIFICATION_RULE_DRIVE_IN_PROGRESS = "manual setting";
	
	
	String FILE_NAME = "fileName";
	String TRIGGER = "trigger";
	/**
	 * These spellings differ from the TRIGGER_ values in DriveValues (manualStart against manual),
	 * so a value written from one set does not match the other.
	 */
	final static String MANUAL_START = "manualStart";
	final static String BLUETOOTH_AUTO_STARTER = "bluetoothAutoStarter";
	final static String GPS_AUTO_STARTER = "gpsAutoStarter";
    
    /**
     * Int colour constants rather than property keys.
     */
    static int LOCATION_COLOR_START =	0xFF00AA00;	//key: green color
    static int LOCATION_COLOR_END =	0xFFFF0000;	//key: red color

}
