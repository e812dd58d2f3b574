package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.util.UserUtil;

/**
 * A known place: its formatted address, centre, bounding box, radius, classification and usage.
 * Stored one per file as PropertyData under the names in AddressDataKeys (see AddressDataManager).
 * Distances, selection, read and expanded state live only in memory.
 */
public class AddressData implements AddressDataKeys
{
	private String formattedAddress;
	private String houseNumber;
	private String routeName;
	private String city;
	private String state;
	private String country;
	private String postalCode;
	private String category;
	private String fileId;

	private double lat;
	private double lng;
	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;
	private float radiusFeet;

	private double parkingAmount;
	private double tollAmount;

	private long entryDate;
	private long lastUsedDate;
	private long reviewDate;
	private long modifyDate;
	private long deleteDate;
	private int visitCount;

	private boolean useClassWhenArriving;
	private boolean useClassWhenDeparting;

	/** distance in miles from the last searched position */
	private double distance;
	private boolean selected;
	private boolean read;
	private boolean expanded;

	/**
	 * A new address is entered and last used now: the index lists only addresses with a last used
	 * or modify date (AddressDataManager.readIndexRecords), and createIndex treats a last used date
	 * before the entry date as bad data.
	 */
	public AddressData()
	{
		this.entryDate = System.currentTimeMillis();
		this.lastUsedDate = entryDate;
	}

	public AddressData(String formattedAddress)
	{
		this();
		this.formattedAddress = formattedAddress;
	}

	/**
	 * The bounding box starts as the point itself.
	 */
	public AddressData(String formattedAddress, double lat, double lng)
	{
		this(formattedAddress);
		this.lat = lat;
		this.lng = lng;
		initBoundingBox();
	}

	public AddressData(PropertyData propertyData)
	{
		readFromProperty(propertyData);
	}

	/**
	 * Missing numbers read as 0 and missing flags as false.
	 */
	public void readFromProperty(PropertyData pd)
	{
		fileId = pd.getString(ADDRESS_FILE_ID);
		formattedAddress = pd.getString(FORMATTED_ADDRESS);
		houseNumber = pd.getString(HOUSE_NUMBER);
		routeName = pd.getString(ROUTE_NAME);
		city = pd.getString(CITY);
		state = pd.getString(STATE);
		country = pd.getString(COUNTRY);
		postalCode = pd.getString(POSTAL_CODE);
		category = pd.getString(CATEGORY);
		lat = pd.getDouble(LAT, 0);
		lng = pd.getDouble(LNG, 0);
		minLat = pd.getDouble(MIN_LAT, 0);
		minLng = pd.getDouble(MIN_LNG, 0);
		maxLat = pd.getDouble(MAX_LAT, 0);
		maxLng = pd.getDouble(MAX_LNG, 0);
		radiusFeet = pd.getFloat(RADIUS_FEET, 0);
		parkingAmount = pd.getDouble(PARKING_AMOUNT, 0);
		tollAmount = pd.getDouble(TOLL_AMOUNT, 0);
		entryDate = pd.getLong(ENTRY_DATE, 0);
		lastUsedDate = pd.getLong(LAST_USED, 0);
		reviewDate = pd.getLong(ADDRESS_REVIEW_DATE, 0);
		modifyDate = pd.getLong(MODIFICATION_DATE, 0);
		deleteDate = pd.getLong(DELETE_DATE, 0);
		visitCount = pd.getInt(VISIT_COUNT, 0);
		useClassWhenArriving = pd.getBoolean(USE_WHEN_ARRIVING, false);
		useClassWhenDeparting = pd.getBoolean(USE_WHEN_DEPARTING, false);
	}

	/**
	 * The file id is not written: AddressDataManager keeps the one already in the file, or the file name.
	 * A null text removes its key.
	 */
	public void writeToProperty(PropertyData pd)
	{
		pd.setString(FORMATTED_ADDRESS, formattedAddress);
		pd.setString(HOUSE_NUMBER, houseNumber);
		pd.setString(ROUTE_NAME, routeName);
		pd.setString(CITY, city);
		pd.setString(STATE, state);
		pd.setString(COUNTRY, country);
		pd.setString(POSTAL_CODE, postalCode);
		pd.setString(CATEGORY, category);
		pd.setDoubleP6(LAT, lat);
		pd.setDoubleP6(LNG, lng);
		pd.setDoubleP6(MIN_LAT, minLat);
		pd.setDoubleP6(MIN_LNG, minLng);
		pd.setDoubleP6(MAX_LAT, maxLat);
		pd.setDoubleP6(MAX_LNG, maxLng);
		pd.setProperty(RADIUS_FEET, radiusFeet);
		pd.setCurrency(PARKING_AMOUNT, parkingAmount);
		pd.setCurrency(TOLL_AMOUNT, tollAmount);
		pd.setLong(ENTRY_DATE, entryDate);
		pd.setLong(LAST_USED, lastUsedDate);
		pd.setLong(ADDRESS_REVIEW_DATE, reviewDate);
		pd.setLong(MODIFICATION_DATE, modifyDate);
		pd.setLong(DELETE_DATE, deleteDate);
		pd.setInt(VISIT_COUNT, visitCount);
		pd.setBoolean(USE_WHEN_ARRIVING, useClassWhenArriving);
		pd.setBoolean(USE_WHEN_DEPARTING, useClassWhenDeparting);
	}

	/**
	 * the key used to match addresses by name, see AddressDataManager.normalizeFormattedAddress
	 */
	public String getNormalizedAddress()
	{
		return AddressDataManager.normalizeFormattedAddress(formattedAddress);
	}

	/**
	 * true when the address has a position; (0, 0) means none
	 */
	public boolean isGeoCoded()
	{
		return lat != 0 || lng != 0;
	}

	public MapLatLng getLocation()
	{
		return new MapLatLng(lat, lng);
	}

	public double calculateDistanceMiles(AddressData other)
	{
		return Haversine.calculateRadiusMiles(lat, lng, other.lat, other.lng);
	}

	public double calculateDistanceMiles(MapLatLng position)
	{
		return Haversine.calculateRadiusMiles(lat, lng, position.lat, position.lng);
	}

	/**
	 * Sets the bounding box to the centre point.
	 */
	public void initBoundingBox()
	{
		minLat = lat;
		maxLat = lat;
		minLng = lng;
		maxLng = lng;
	}

	public boolean isBoundingBoxZero()
	{
		return minLat == 0 && minLng == 0 && maxLat == 0 && maxLng == 0;
	}

	public void copyBoundingBox(AddressData other)
	{
		minLat = other.minLat;
		minLng = other.minLng;
		maxLat = other.maxLat;
		maxLng = other.maxLng;
	}

	/**
	 * Grows the bounding box to hold the point. (0, 0) is no position and is ignored.
	 */
	public void adjustBoundingBox(double lat, double lng)
	{
		if (lat == 0 && lng == 0)
			return;
		if (lat < minLat)
			minLat = lat;
		if (lat > maxLat)
			maxLat = lat;
		if (lng < minLng)
			minLng = lng;
		if (lng > maxLng)
			maxLng = lng;
	}

	/**
	 * Grows the bounding box to hold the other address's box; an unset (all zero) box adds nothing.
	 */
	public void adjustBoundingBox(AddressData other)
	{
		adjustBoundingBox(other.minLat, other.minLng);
		adjustBoundingBox(other.maxLat, other.maxLng);
	}

	public void resizeBoundingBox(double lat, double lng)
	{
		adjustBoundingBox(lat, lng);
	}

	/**
	 * Grows the bounding box to hold a square of the given half size around the centre.
	 */
	public void adjustBoundingLatLngFromMiles(double miles)
	{
		adjustBoundingLatLngFromMiles(lat, lng, miles);
	}

	/**
	 * Grows the bounding box to hold a square reaching the given miles north, south, east and west
	 * of the point. For example 50 feet at latitude 35 adds about 0.000137 degrees of latitude and
	 * 0.000168 of longitude.
	 */
	public void adjustBoundingLatLngFromMiles(double lat, double lng, double miles)
	{
		double dLat = Math.toDegrees(miles / Haversine.RadiusMiles);
		double dLng = Math.toDegrees(miles / (Haversine.RadiusMiles * Math.cos(Math.toRadians(lat))));
		adjustBoundingBox(lat - dLat, lng - dLng);
		adjustBoundingBox(lat + dLat, lng + dLng);
	}

	/**
	 * distance in miles between opposite corners of the bounding box
	 */
	public double getAddressDiagonalSize()
	{
		return Haversine.calculateRadiusMiles(minLat, minLng, maxLat, maxLng);
	}

	public String getFormattedAddress()
	{
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress)
	{
		this.formattedAddress = formattedAddress;
	}

	public void setHouseNumber(String houseNumber)
	{
		this.houseNumber = houseNumber;
	}

	public void setRouteName(String routeName)
	{
		this.routeName = routeName;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getFileId()
	{
		return fileId;
	}

	public void setFileId(String fileId)
	{
		this.fileId = fileId;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLng()
	{
		return lng;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}

	public double getMinLat()
	{
		return minLat;
	}

	public void setMinLat(double minLat)
	{
		this.minLat = minLat;
	}

	public double getMinLng()
	{
		return minLng;
	}

	public void setMinLng(double minLng)
	{
		this.minLng = minLng;
	}

	public double getMaxLat()
	{
		return maxLat;
	}

	public void setMaxLat(double maxLat)
	{
		this.maxLat = maxLat;
	}

	public double getMaxLng()
	{
		return maxLng;
	}

	public void setMaxLng(double maxLng)
	{
		this.maxLng = maxLng;
	}

	public float getRadiusFeet()
	{
		return radiusFeet;
	}

	public void setRadiusFeet(float radiusFeet)
	{
		this.radiusFeet = radiusFeet;
	}

	public double getParkingAmount()
	{
		return parkingAmount;
	}

	public void setParkingAmount(double parkingAmount)
	{
		this.parkingAmount = parkingAmount;
	}

	public double getTollAmount()
	{
		return tollAmount;
	}

	public void setTollAmount(double tollAmount)
	{
		this.tollAmount = tollAmount;
	}

	public double getDistance()
	{
		return distance;
	}

	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public long getEntryDate()
	{
		return entryDate;
	}

	public void setEntryDate(long entryDate)
	{
		this.entryDate = entryDate;
	}

	public long getLastUsedDate()
	{
		return lastUsedDate;
	}

	public void setLastUsedDate(long lastUsedDate)
	{
		this.lastUsedDate = lastUsedDate;
	}

	public long getReviewDate()
	{
		return reviewDate;
	}

	public void setReviewDate(long reviewDate)
	{
		this.reviewDate = reviewDate;
	}

	public long getModifyDate()
	{
		return modifyDate;
	}

	public void setModifyDate(long modifyDate)
	{
		this.modifyDate = modifyDate;
	}

	public void setDeleteDate(long deleteDate)
	{
		this.deleteDate = deleteDate;
	}

	public int getVisitCount()
	{
		return visitCount;
	}

	public void setVisitCount(int visitCount)
	{
		this.visitCount = visitCount;
	}

	public boolean isUseClassWhenArriving()
	{
		return useClassWhenArriving;
	}

	public void setUseClassWhenArriving(boolean useClassWhenArriving)
	{
		this.useClassWhenArriving = useClassWhenArriving;
	}

	public boolean isUseClassWhenDeparting()
	{
		return useClassWhenDeparting;
	}

	public void setUseClassWhenDeparting(boolean useClassWhenDeparting)
	{
		this.useClassWhenDeparting = useClassWhenDeparting;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	@Override
	public String toString()
	{
		return formattedAddress + " (" + UserUtil.fCords(lat, lng) + ")";
	}
}
