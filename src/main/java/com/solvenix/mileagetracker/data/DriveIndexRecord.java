/*
 * Holds one drive's index entry: dates, distance, places, category, vehicle, expenses and GPS-file
 * details. It is filled from a PropertyData keyed by DriveKeys, from an XmlElement through its
 * initialize call, or started empty through createEmptyRecord and set field by field. Identity
 * rests only on tripId, compared without regard to case, and hashCode and equals are kept in step
 * on that rule. tag is transient, so Java serialization drops it.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.datatools.xmlparser.XmlElement;
import com.solvenix.datatools.xmlparser.XmlSettings;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.TripCategoryEnum;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;

@XmlSettings
public class DriveIndexRecord implements Serializable {
	private long travelDate;
	private long entryDate;
	private double distance;
	private long durationMs;
	private String origin;
	private String destination;
	private double originLat;
	private double originLng;
	private double destLat;
	private double destLng;

	private String category;
	private String fileName;
	/**
	 * An empty record starts with this text as its id; readFromProperty overwrites it with the
	 * TRIP_ID property.
	 */
	private String tripId = "tripId";
	private String note;
	private String trigger;
	
	private String vehicleName;
	private double odometerStart;
	private double odometerStop;
	
	private double mileage;
	private double rate;
	private double parking;
	private double tolls;
	private long mileageReviewDate;

	/**
	 * selected, tag and the gps* fields are not touched by readFromProperty, so they keep their
	 * values across a reread.
	 */
	private boolean selected;
	
	private transient String tag;
	
	private long gpsFileSize;
	private long gpsModifiedDate;
	private String gpsFileName;

	/**
	 * Private, so callers get an empty record only through createEmptyRecord.
	 */
	private DriveIndexRecord() {
	}
	
	public DriveIndexRecord(PropertyData pd){
		readFromProperty(pd);
	}
	
	public DriveIndexRecord(PropertyData pd, File file){
		// Only the file's name, not its path, is kept, and it replaces any FILE_NAME found in pd.
		readFromProperty(pd, file.getName());
	}
	
	public DriveIndexRecord(XmlElement entry){
		entry.initialize(this);
	}

	public static DriveIndexRecord createEmptyRecord() {
		return new DriveIndexRecord();
	}

	/**
	 * Each character is folded through upper then lower case before the usual 31-based hash, so
	 * hashes agree whenever equalsIgnoreCase does: AbC and abc hash alike. A null tripId hashes to
	 * 0.
	 */
	public int hashCode() {
		if (tripId == null)
			return 0;
		int h = 0;
		for (int i = 0; i < tripId.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(tripId.charAt(i)));
		return h;
	}
	
	@Override
	public boolean equals(Object obj) {
		// A record with no tripId equals nothing. Besides another record, a plain String is
		// matched against tripId, so a record with tripId abc equals the String ABC.
		if (tripId == null)
			return false;
		if (obj instanceof String) {
			return tripId.equalsIgnoreCase((String) obj);
		} else if (obj instanceof DriveIndexRecord) {
			return tripId.equalsIgnoreCase(((DriveIndexRecord) obj).tripId);
		}
		return false;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		// Lists every declared field, tag included, one name = value per line, opening access only
		// for the read and restoring it after. If a read fails the error is logged and that line
		// stays as name = with no value or newline, running into the next field.
		Field[] fields = DriveIndexRecord.class.getDeclaredFields();
		for(Field field : fields){
			String name = field.getName();
			boolean accessible = field.isAccessible();
			if(!accessible){
				field.setAccessible(true);
			}
			try {
			sb.append(name).append(" = ").append(field.get(this)).append("\n");
			}catch(Exception e){Syslog.e(e);}
			if(!accessible){
				field.setAccessible(false);
			}
		}
		
		return sb.toString();
	}
	
	public String getTripId() {
		return tripId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}
	
	public long getTravelDate() {
		return travelDate;
	}

	public void setTravelDate(long travelDate) {
		this.travelDate = travelDate;
	}

	public long getEntryDate() {
		return entryDate;
	}
	
	public void setEntryDate(long entryDate) {
		this.entryDate = entryDate;
	}

	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public long getDurationMs() {
		return durationMs;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}
	
	public String getTrigger() {
		return trigger;
	}
	
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public double getOdometerStart() {
		return odometerStart;
	}

	public void setOdometerStart(double odometerStart) {
		this.odometerStart = odometerStart;
	}

	public double getOdometerStop() {
		return odometerStop;
	}

	public void setOdometerStop(double odometerStop) {
		this.odometerStop = odometerStop;
	}

	public double getOriginLat() {
		return originLat;
	}

	public double getOriginLng() {
		return originLng;
	}

	public double getDestLat() {
		return destLat;
	}

	public double getDestLng() {
		return destLng;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setOriginLat(double originLat) {
		this.originLat = originLat;
	}

	public void setOriginLng(double originLng) {
		this.originLng = originLng;
	}

	public void setDestLat(double destLat) {
		this.destLat = destLat;
	}

	public void setDestLng(double destLng) {
		this.destLng = destLng;
	}

	public void setCategory(TripCategoryEnum tce) {
		// Stores the enum's name(), which getTripCategory turns back through
		// TripCategoryEnum.fromString.
		this.category = tce.name();
	}
	
	public TripCategoryEnum getTripCategory(){
		return TripCategoryEnum.fromString(category);
	}

	public double getMileage(){
		return mileage;
	}
	
	public double getTotalExpense(){
		// Sums mileage, tolls and parking; 12.5, 3 and 2 give 17.5. rate is not applied here.
		return mileage+tolls+parking;
	}
	
	public void setMileage(double mileage) {
		this.mileage = mileage;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void readFromProperty(PropertyData pd, String fileName){
		// Order matters: the full read first sets fileName from FILE_NAME, then the argument
		// overrides it.
		readFromProperty(pd);
		this.fileName = fileName;
	}

	public void readFromProperty(PropertyData pd){

		// Each missing numeric key leaves its field at 0. distance is taken from MAN_DISTANCE, the
		// manual entry, not from the GPS_DISTANCE that DriveDataComputer writes.
		tripId = pd.getString(DriveKeys.TRIP_ID);
		travelDate = pd.getLong(DriveKeys.TRAVEL_DATE, 0);
		entryDate = pd.getLong(DriveKeys.ENTRY_DATE, 0);
		durationMs = pd.getLong(DriveKeys.DURATION, 0);
		trigger = pd.getString(DriveKeys.TRIGGER);
		category = pd.getString(DriveKeys.CATEGORY);

		note = pd.getString(DriveKeys.NOTE);
		vehicleName = pd.getString(DriveKeys.VEHICLE_NAME);
		odometerStart = pd.getDouble(DriveKeys.ODOMETER_START, 0);
		odometerStop = pd.getDouble(DriveKeys.ODOMETER_STOP, 0);

		//user manual mileage entry
		distance = pd.getDouble(DriveKeys.MAN_DISTANCE, 0);
		
		origin = pd.getString(DriveKeys.ORIGIN);
		originLat = pd.getDouble(DriveKeys.ORIGIN_LAT, 0);
		originLng = pd.getDouble(DriveKeys.ORIGIN_LNG, 0);
		destination = pd.getString(DriveKeys.DESTINATION);
		destLat = pd.getDouble(DriveKeys.DEST_LAT, 0);
		destLng = pd.getDouble(DriveKeys.DEST_LNG, 0);
		
		// mileage holds the EST_VALUE property, the amount getTotalExpense adds to tolls and
		// parking.
		mileage = pd.getDouble(DriveKeys.EST_VALUE, 0);
		rate = pd.getDouble(DriveKeys.MILEAGE_RATE, 0);

		parking = pd.getDouble(DriveKeys.PARKING_TOTAL, 0);
		tolls = pd.getDouble(DriveKeys.TOLL_TOTAL, 0);

		mileageReviewDate = pd.getLong(DriveKeys.MILEAGE_REVIEW_DATE, 0);
		fileName = pd.getString(DriveKeys.FILE_NAME);
	}

	

	public void setParking(double parking) {
		this.parking = parking;
	}

	public double getParking() {
		return parking;
	}

	public void setTolls(double tolls) {
		this.tolls = tolls;
	}

	public double getTolls() {
		return tolls;
	}

	public void setMileageReviewDate(long mileageReviewDate) {
		this.mileageReviewDate = mileageReviewDate;
	}
	
	public long getMileageReviewDate() {
		return mileageReviewDate;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}
	
	public void setTag(String value) {
		tag = value;
	}
	
	public String getTag() {
		return tag;
	}

	public long getTravelEndDate(){
		// End time is derived, not stored: travelDate 1,000,000 with durationMs 600,000 gives
		// 1,600,000.
		return travelDate + durationMs;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getGpsFileName() {
		return gpsFileName;
	}

	public void setGpsFileName(String gpsFileName) {
		this.gpsFileName = gpsFileName;
	}

	public long getGpsFileSize() {
		return gpsFileSize;
	}

	public void setGpsFileSize(long gpsFileSize) {
		this.gpsFileSize = gpsFileSize;
	}

	public long getGpsModifiedDate() {
		return gpsModifiedDate;
	}

	public void setGpsModifiedDate(long gpsModifiedDate) {
		this.gpsModifiedDate = gpsModifiedDate;
	}

}
