/*
 * Shared string keys for the fields of an address record, so every class that reads or writes a
 * field uses one spelling for it.
 */
package com.solvenix.mileagetracker.data;

/**
 * established keys for data fields, defined centrally to avoid typos in the field names.
 *
 */
public interface AddressDataKeys 
{
	/**
	 * The constant name and its key differ here: data written under ADDRESS_FILE_ID carries the
	 * key "fileId".
	 */
	public static final String ADDRESS_FILE_ID = "fileId";
	public static final String CATEGORY = "category";
	public static final String CITY = "city";
	public static final String FORMATTED_ADDRESS = "formattedAddress";
	public static final String HOUSE_NUMBER = "houseNumber";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	/**
	 * These four keys name the bounds of a lat/lng box, one key per bound.
	 */
	public static final String MAX_LAT = "maxLat";
	public static final String MAX_LNG = "maxLng";
	public static final String MIN_LAT = "minLat";
	public static final String MIN_LNG = "minLng";
	public static final String POSTAL_CODE = "postalCode";
	public static final String RADIUS_FEET = "radiusFeet";
	public static final String ROUTE_NAME = "routeName";
	public static final String STATE = "state";
	public static final String USE_WHEN_ARRIVING = "useWhenArriving";
	public static final String USE_WHEN_DEPARTING = "useWhenDeparting";
	public static final String ENTRY_DATE = "entryDate";
	public static final String LAST_USED = "lastUsed";
	public static final String VISIT_COUNT = "visitCount";
	public static final String COUNTRY = "country";
	/**
	 * As with ADDRESS_FILE_ID, the constant name and key differ here and for MODIFICATION_DATE
	 * below.
	 */
	public static final String ADDRESS_REVIEW_DATE = "reviewDate";
	public static final String PARKING_AMOUNT = "parkingAmount";
	public static final String TOLL_AMOUNT = "tollAmount";
	public static final String MODIFICATION_DATE = "modifyDate";
	public static final String DELETE_DATE = "deleteDate";
}
