/*
 * Holds one trip's data (ids, dates, GPS, OBD and manual distances, origin and destination with
 * coordinates, a bounding box) and converts it among four forms: an XML element built from the
 * annotated fields, a binary stream, a keyed database row and a property set. readFromCursor and
 * writeToCursor use the column names in headers, in the same order. readFromStream reads a fixed
 * sequence of fields with no keys, so its order must match whatever wrote the stream. The private
 * fields without the XML annotation travel only through the property set, where readFromProperty
 * also derives totalEstimate and idxDistance. Identity is the trip id, compared without regard to
 * letter case.
 */
package com.solvenix.mileagetracker.db;

import com.solvenix.datatools.KeyedDataRecord;
import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.datatools.xmlparser.XmlAttributeMap;
import com.solvenix.datatools.xmlparser.XmlElement;
import com.solvenix.datatools.xmlparser.XmlSettings;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Class that holds trip specific information data.
 */
@XmlSettings @Deprecated
public class MileageRecord implements KeyedDataRecord {
	/**
	 * Midnight on 1 January 2000 in the JVM default time zone, because GregorianCalendar is built
	 * in that zone; getSortingDate treats any earlier travel date as unset.
	 */
	private static final long REFDATE = new GregorianCalendar(2000, 0, 1).getTimeInMillis();
	
	@XmlAttributeMap
	protected String tripId = "tripId";
	
	@XmlAttributeMap(format = "isodate")
	protected long travelDate;
	
	@XmlAttributeMap(format = "isodate")
	protected long entryDate;
	
	@XmlAttributeMap(name = "duration") // in milliseconds
	protected long durationMs;
	
	@XmlAttributeMap
	protected String source;
	
	@XmlAttributeMap
	protected String trigger;
	
	@XmlAttributeMap
	protected String category;
	
	@XmlAttributeMap(name = "businessId")
	protected String businessId;
	
	@XmlAttributeMap(name = "custId")
	protected String customerId;
	
	@XmlAttributeMap(name = "note")
	protected String note;
	
	@XmlAttributeMap
	protected String vin;
	
	/**
	 * Odometer and distance values are marked for three decimals, matching the format
	 * writeToCursor uses for them.
	 */
	@XmlAttributeMap(format = "%.3f", name = "odometerStart")
	protected double odometerStart;
	
	@XmlAttributeMap(format = "%.3f", name = "odometerStop")
	protected double odometerStop;
	
	@XmlAttributeMap(format = "%.3f", name = "gpsDistance")
	protected double gpsDistance;
	
	@XmlAttributeMap(format = "%.3f", name = "obdDistance")
	protected double obdDistance;
	
	/**
	 * The Java name is distance, but every external key is manDistance: XML, database column and
	 * property set. getDistance returns it, and readFromProperty ranks it first when choosing
	 * idxDistance.
	 */
	@XmlAttributeMap(format = "%.3f", name = "manDistance")
	protected double distance;
	
	@XmlAttributeMap(name = "gpsReadCount")
	protected int gpsReadCount;
	
	@XmlAttributeMap
	protected String origin;
	
	/**
	 * Coordinates are marked for six decimals, the same precision writeToCursor uses.
	 */
	@XmlAttributeMap(format = "%.6f", name = "originLat")
	protected double originLat;
	
	@XmlAttributeMap(format = "%.6f", name = "originLng")
	protected double originLng;
	
	@XmlAttributeMap
	protected String destination;
	
	@XmlAttributeMap(format = "%.6f", name = "destLat")
	protected double destLat;
	
	@XmlAttributeMap(format = "%.6f", name = "destLng")
	protected double destLng;
	
	@XmlAttributeMap(name = "obdReadCount")
	protected int obdReadCount;
	
	@XmlAttributeMap(format = "isodate", name = "obdStartTime")
	protected long obdStartTime;
	
	@XmlAttributeMap(format = "isodate", name = "gpsStartTime")
	protected long gpsStartTime;
	
	@XmlAttributeMap(format = "isodate", name = "obdStopTime")
	protected long obdStopTime;
	
	@XmlAttributeMap(format = "isodate", name = "gpsStopTime")
	protected long gpsStopTime;
	
	@XmlAttributeMap(name = "tripStatus")
	protected int tripStatus;
	
	/**
	 * Bounding box of the trip's coordinates, stored as four separate values and copied as-is by
	 * every reader and writer.
	 */
	@XmlAttributeMap(format = "%.6f", name = "maxLat")
	protected double maxLat;
	
	@XmlAttributeMap(format = "%.6f", name = "maxLng")
	protected double maxLng;
	
	@XmlAttributeMap(format = "%.6f", name = "minLat")
	protected double minLat;
	
	@XmlAttributeMap(format = "%.6f", name = "minLng")
	protected double minLng;
	
	/**
	 * Exposed as obdStart and obdStop in XML, the database and the property set, and read back
	 * through getObdStart and getObdStop.
	 */
	@XmlAttributeMap(format = "%.6f", name = "obdStart")
	protected double obdStartKm;
	
	@XmlAttributeMap(format = "%.6f", name = "obdStop")
	protected double obdStopKm;
	
	/**
	 * Added to parking and tolls to form the estimate. readFromCursor reads it with a default of
	 * 0, and it is the only column read with a default there; readFromStream does not touch it.
	 */
	@XmlAttributeMap(format = "%.6f", name = "estValue")
	protected double estValue;
	
	/**
	 * Fields from here on carry no XML annotation, so toXml, toString, the cursor methods and the
	 * stream skip them. selected and vehicleName change only through their setters.
	 */
	private boolean selected;
	private double parking;
	private double tolls;
	private long mileageReviewDate;
	private String regionCode;
	private String vehicleName;
	private double rate;
	private double idxDistance;
	/**
	 * Set only by readFromProperty and has no setter, so later changes to parking, tolls or
	 * estValue do not reach it.
	 */
	private double totalEstimate;
	
	/**
	 * Transient and absent from every key list, so it belongs only to the in-memory object.
	 */
	private transient int recordNumber;
	
	public int getRecordNumber() {
		return recordNumber;
	}
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
	
	public MileageRecord() {
	}
	
	/**
	 * Create object from database cursor
	 * 
	 * @param cursor
	 */
	public MileageRecord(KeyedInputRecord cursor) {
		// Fills the fields through readFromCursor, so the row must use the column names in
		// headers.
		readFromCursor(cursor);
	}
	
	public MileageRecord(PropertyData properties) {
		// Loads through readFromProperty, which also computes totalEstimate and idxDistance.
		readFromProperty(properties);
	}
	
	public MileageRecord(XmlElement element) {
		// Population is handed to the XML element, the counterpart of toXml.
		element.initialize(this);
	}
	
	/**
	 * A null tripId hashes to 0. Otherwise the hash is built from the id with letter case folded,
	 * so ids that equals treats as equal hash alike.
	 */
	public int hashCode() {
		if (tripId == null) {
			return 0;
		} else {
			int h = 0;
			for (int i = 0; i < tripId.length(); i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(tripId.charAt(i)));
			}
			return h;
		}
	}
	
	/**
	 * A record with a null id equals nothing, not even itself. A String argument is also accepted
	 * and compared against the id, so a record can be matched directly by id text; for example, id
	 * AB12 equals both "ab12" and a record whose id is ab12.
	 */
	public boolean equals(Object o) {
		if (tripId == null) {
			return false;
		}
		
		if (o instanceof String) {
			return tripId.equalsIgnoreCase((String)o);
		} else if (o instanceof MileageRecord) {
			return tripId.equalsIgnoreCase(((MileageRecord)o).tripId);
		} else {
			return false;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Walks from the runtime class up to Object, so annotated fields declared in a subclass
		// are listed too.
		for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				XmlAttributeMap at = (XmlAttributeMap)field.getAnnotation(XmlAttributeMap.class);
				if (at != null) {
					// Prints Java field names such as durationMs and distance, not the XML
					// attribute names such as duration and manDistance.
					String name = field.getName();
					// Non-public fields are opened for the read and then closed again, so the
					// accessibility flag is unchanged after each field.
					boolean accessible = field.isAccessible();
					if (!accessible) {
						field.setAccessible(true);
					}
					
					try {
						sb.append(name).append(" = ").append(field.get(this)).append("\n");
					} catch (Exception ex) {
						// A failed read is logged and that field is left out, so one bad field
						// does not stop the rest of the dump.
						Syslog.e(ex);
					}

					if (!accessible) {
						field.setAccessible(false);
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	public XmlElement toXml() {
		// Produces a trip element whose attributes come from the annotated fields, the same ones
		// the XML constructor reads back.
		XmlElement tdrXml = new XmlElement("trip");
		tdrXml.addAttributes(this);
		return tdrXml;
	}
	
	public String getTripId() {
		return tripId;
	}
	
	public void setTripId(String tripId) {
		this.tripId = tripId;
	}
	
	public long getTravelDate() {
		return travelDate;
	}
	
	/*
	 * Uses the entry date when the travel date is before 2000, or when a trip
	 * without GPS/OBD distance has a travel time of exactly midnight.
	 * */
	public long getSortingDate() {
		// Any travel date before 2000, including the default of 0 when no date was ever set, falls
		// back to the entry date.
		if (travelDate < REFDATE) {
			return entryDate;
		}
		
		// Exact zero tests, unlike the 0.001 tolerance in isManual. Example: with both distances
		// 0, a travel time of 00:00 local time returns entryDate, while 00:01 returns travelDate.
		if (gpsDistance == 0d && obdDistance == 0d) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(travelDate);
			if (cal.get(GregorianCalendar.HOUR_OF_DAY) ==  0 &&
				cal.get(GregorianCalendar.MINUTE) == 0){
				return entryDate;
			}
		}
		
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
	
	/**
	 * A negative stored duration counts as 0. Only when the result is 0 does it fall back to the
	 * larger of the GPS and OBD time spans, and a negative span never wins. Example: durationMs
	 * -5, GPS 1000 to 61000, OBD 0 to 30000 gives 60000.
	 */
	public long getLegitimateDurationMs() {
		long dur = durationMs;
		if (dur < 0) {
			dur = 0;
		}
		
		if (dur == 0) {
			long conv = gpsStopTime - gpsStartTime;
			long obd = obdStopTime - obdStartTime;
			
			if (conv > dur) {
				dur = conv;
			}
			if (obd > dur) {
				dur = obd;
			}
		}
		
		return dur;
	}
	
	/**
	 * Ignores durationMs altogether. The GPS span is clamped at 0 and the OBD span replaces it
	 * when larger, so the result is never negative. Example: GPS stop before start gives 0, and an
	 * OBD span of 45000 then gives 45000.
	 */
	public long getLegitimateGpsOrObdDurationMs() {
		long conv = gpsStopTime - gpsStartTime;
		long obd = obdStopTime - obdStartTime;

		if (conv < 0) {
			conv = 0;
		}
		if (obd > conv) {
			conv = obd;
		}

		return conv;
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

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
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

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}


	public void setGpsReadCount(int conversCount) {
		this.gpsReadCount = conversCount;
	}

	public int getGpsReadCount() {
		return gpsReadCount;
	}

	public void setGpsDistance(double distanceGps) {
		this.gpsDistance = distanceGps;
	}

	/**
	 * Returns the same field as getGpsDistance; both getters exist with different capitalisation.
	 */
	public double getGpsdistance() {
		return gpsDistance;
	}

	/**
	 * A stored name is used unless it is null, empty or equal (ignoring case) to the placeholder
	 * word origin. Otherwise the coordinates are formatted by UserUtil.fCords and joined with a
	 * comma, which happens even when both coordinates are 0.
	 */
	public String getOriginOrLocation() {
		if (origin != null) {
			if (origin.isEmpty() == false && origin.equalsIgnoreCase("origin") == false) {
				return origin;
			}
		}
		
		return UserUtil.fCords(originLat) + "," + UserUtil.fCords(originLng);
	}


	/**
	 * Same rule as getOriginOrLocation, with destination as the placeholder word.
	 */
	public String getDestinationOrLocation() {
		if (destination != null) {
			if (destination.isEmpty() == false && destination.equalsIgnoreCase("destination") == false) {
				return destination;
			}
		}

		return UserUtil.fCords(destLat) + "," + UserUtil.fCords(destLng);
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

	public double getObdDistance() {
		return obdDistance;
	}

	public void setObdDistance(double obdDistance) {
		this.obdDistance = obdDistance;
	}

	public double getGpsDistance() {
		return gpsDistance;
	}

	/**
	 * Stores the constant's name; getTripCategory turns the text back into the enum through
	 * fromString. A null argument throws NullPointerException.
	 */
	public void setCategory(TripCategoryEnum tce) {
		this.category = tce.name();
	}

	public TripCategoryEnum getTripCategory() {
		return TripCategoryEnum.fromString(category);
	}

	public int getObdReadCount() {
		return obdReadCount;
	}

	public void setObdReadCount(int obdReadCount) {
		this.obdReadCount = obdReadCount;
	}

	public long getObdStartTime() {
		return obdStartTime;
	}

	public void setObdStartTime(long obdStartTime) {
		this.obdStartTime = obdStartTime;
	}

	public long getGpsStartTime() {
		return gpsStartTime;
	}

	public void setGpsStartTime(long gpsStartTime) {
		this.gpsStartTime = gpsStartTime;
	}

	public long getObdStopTime() {
		return obdStopTime;
	}

	public void setObdStopTime(long obdStopTime) {
		this.obdStopTime = obdStopTime;
	}

	public long getGpsStopTime() {
		return gpsStopTime;
	}

	public void setGpsStopTime(long gpsStopTime) {
		this.gpsStopTime = gpsStopTime;
	}

	public int getTripStatus() {
		return tripStatus;
	}

	public void setTripStatus(int tripStatus) {
		this.tripStatus = tripStatus;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLng() {
		return maxLng;
	}

	public void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLng() {
		return minLng;
	}

	public void setMinLng(double minLng) {
		this.minLng = minLng;
	}

	public void setObdStartKm(double obdStartKm) {
		this.obdStartKm = obdStartKm;
	}

	public void setObdStopKm(double obdStopKm) {
		this.obdStopKm = obdStopKm;
	}

	public double getObdStart() {
		return obdStartKm;
	}

	public double getObdStop() {
		return obdStopKm;
	}
	
	/**
	 * The pair 0,0 counts as unset and gives null. setOriginLL(null) writes that same pair, so
	 * null round-trips through the two methods.
	 */
	public MapLatLng getOriginLL() {
		if (originLat == 0 && originLng == 0) {
			return null;
		}
		
		return new MapLatLng(originLat, originLng);
	}
	
	public void setOriginLL(MapLatLng latLng) {
		if (latLng != null) {
			originLat = latLng.lat;
			originLng = latLng.lng;
		} else {
			originLat = 0d; 
			originLng = 0d;
		}
	}
	
	/**
	 * Same convention as getOriginLL: the pair 0,0 means no destination point and gives null.
	 */
	public MapLatLng getDestLL() {
		if (destLat == 0 && destLng == 0) {
			return null;
		}
		
		return new MapLatLng(destLat, destLng);
	}
	
	public void setDestLL(MapLatLng latLng) {
		if (latLng != null) {
			destLat = latLng.lat;
			destLng = latLng.lng;
		} else {
			destLat = 0d; 
			destLng = 0d;
		}
	}
	
	//
	// I/O
	//
	public void readFromStream(int version, BinaryInputStream bis) throws IOException {
		// Reads positionally, with no keys, so the sequence must match the writer field for field;
		// one extra or missing read shifts every later value. estValue and the private fields are
		// left as they were.
		tripId = bis.readString();
		travelDate = bis.readLong();
		entryDate = bis.readLong();
		durationMs = bis.readLong();
		source = bis.readString();
		trigger = bis.readString();
		category = bis.readString();
		businessId = bis.readString();
		customerId = bis.readString();
		note = bis.readString();
		vin = bis.readString();
		odometerStart = bis.readDouble();
		odometerStop = bis.readDouble();
		gpsDistance = bis.readDouble();
		obdDistance = bis.readDouble();
		distance = bis.readDouble();
		gpsReadCount = bis.readInt();
		origin = bis.readString();
		originLat = bis.readDouble();
		originLng = bis.readDouble();
		destination = bis.readString();
		destLat = bis.readDouble();
		destLng = bis.readDouble();
		obdReadCount = bis.readInt();
		obdStartTime = bis.readLong();
		gpsStartTime = bis.readLong();
		obdStopTime = bis.readLong();
		gpsStopTime = bis.readLong();
		tripStatus = bis.readInt();
		maxLat = bis.readDouble();
		maxLng = bis.readDouble();
		minLat = bis.readDouble();
		minLng = bis.readDouble();
		obdStartKm = bis.readDouble();
		obdStopKm = bis.readDouble();
	}

	//
	// DATABASE SECTION
	//
	public static final List<String> headers = Arrays.asList(
			"tripId",
			"travelDate",
			"entryDate",
			"duration",
			"source",
			"trigger",
			"category",
			"businessId",
			"custId",
			"note",
			"vin",
			"odometerStart",
			"odometerStop",
			"gpsDistance",
			"obdDistance",
			"manDistance",
			"gpsReadCount",
			"origin",
			"originLat",
			"originLng",
			"destination",
			"destLat",
			"destLng",
			"obdReadCount",
			"obdStartTime",
			"gpsStartTime",
			"obdStopTime",
			"gpsStopTime",
			"tripStatus",
			"maxLat",
			"maxLng",
			"minLat",
			"minLng",
	        "obdStart",
	        "obdStop",
	        "estValue");
	
	/**
	 * Returns the one shared static list, whose entries match the keys readFromCursor and
	 * writeToCursor use, in the same order. A list from Arrays.asList cannot grow or shrink, and
	 * every caller gets the same instance.
	 */
	public List<String> getColumnNames() {
		return headers;
	}
	
	@Override
	public void readFromCursor(KeyedInputRecord cursor) {
		// Date columns are read back to milliseconds through getIsoDate, mirroring setIsoDate in
		// writeToCursor. Only estValue is read with an explicit default.
		tripId = cursor.getString("tripId");
		travelDate = cursor.getIsoDate("travelDate");
		entryDate = cursor.getIsoDate("entryDate");
		durationMs = cursor.getLong("duration");
		source = cursor.getString("source");
		trigger = cursor.getString("trigger");
		category = cursor.getString("category");
		businessId = cursor.getString("businessId");
		customerId = cursor.getString("custId");
		note = cursor.getString("note");
		vin = cursor.getString("vin");
		odometerStart = cursor.getDouble("odometerStart");
		odometerStop = cursor.getDouble("odometerStop");
		gpsDistance = cursor.getDouble("gpsDistance");
		obdDistance = cursor.getDouble("obdDistance");
		distance = cursor.getDouble("manDistance");
		gpsReadCount = cursor.getInt("gpsReadCount");
		origin = cursor.getString("origin");
		originLat = cursor.getDouble("originLat");
		originLng = cursor.getDouble("originLng");;
		destination = cursor.getString("destination");
		destLat = cursor.getDouble("destLat");
		destLng = cursor.getDouble("destLng");
		obdReadCount = cursor.getInt("obdReadCount");
		obdStartTime = cursor.getIsoDate("obdStartTime");
		gpsStartTime = cursor.getIsoDate("gpsStartTime");
		obdStopTime = cursor.getIsoDate("obdStopTime");
		gpsStopTime = cursor.getIsoDate("gpsStopTime");
		tripStatus = cursor.getInt("tripStatus");
		maxLat = cursor.getDouble("maxLat");
		maxLng = cursor.getDouble("maxLng");
		minLat = cursor.getDouble("minLat");
		minLng = cursor.getDouble("minLng");
		obdStartKm = cursor.getDouble("obdStart");
		obdStopKm = cursor.getDouble("obdStop");
        estValue = cursor.getDouble("estValue", 0.);
	}
	
	@Override
	public void writeToCursor(KeyedOutputRecord cursor) {
		// Doubles are written as formatted text, with three decimals for odometer and distance
		// values and six for coordinates, so finer precision is lost on a round trip; for example,
		// 12.34567 is stored as 12.346.
		cursor.setString("tripId", tripId);
		cursor.setIsoDate("travelDate", travelDate);
		cursor.setIsoDate("entryDate", entryDate);
		cursor.setLong("duration", durationMs);
		cursor.setString("source", source);
		cursor.setString("trigger", trigger);
		cursor.setString("category", category);
		cursor.setString("businessId", businessId);
		cursor.setString("custId", customerId);
		cursor.setString("note", note);
		cursor.setString("vin", vin);
		cursor.setDouble("odometerStart", "%.3f", odometerStart); 
		cursor.setDouble("odometerStop", "%.3f", odometerStop);
		cursor.setDouble("gpsDistance", "%.3f", gpsDistance);
		cursor.setDouble("obdDistance", "%.3f", obdDistance);
		cursor.setDouble("manDistance", "%.3f",distance);
		cursor.setInt("gpsReadCount", gpsReadCount);
		cursor.setString("origin", origin);
		cursor.setDouble("originLat", "%.6f", originLat);
		cursor.setDouble("originLng", "%.6f", originLng);
		cursor.setString("destination", destination);
		cursor.setDouble("destLat", "%.6f", destLat);
		cursor.setDouble("destLng", "%.6f", destLng);
		cursor.setInt("obdReadCount", obdReadCount);
		cursor.setIsoDate("obdStartTime", obdStartTime);
		cursor.setIsoDate("gpsStartTime", gpsStartTime);
		cursor.setIsoDate("obdStopTime", obdStopTime);
		cursor.setIsoDate("gpsStopTime", gpsStopTime);
		cursor.setInt("tripStatus", tripStatus);
		cursor.setDouble("maxLat", "%.6f", maxLat);
		cursor.setDouble("maxLng", "%.6f", maxLng);
		cursor.setDouble("minLat", "%.6f", minLat);
		cursor.setDouble("minLng", "%.6f", minLng);
		cursor.setDouble("obdStart", "%.3f", obdStartKm);
		cursor.setDouble("obdStop", "%.3f", obdStopKm);
        cursor.setDouble("estValue", "%.3f", estValue);
	}
	
	public double getEstValue() {
		return estValue;
	}

	public void setEstValue(double estValue) {
		this.estValue = estValue;
	}
	
	/**
	 * A trip counts as manual when both measured distances are at most 0.001. Example: GPS 0.0005
	 * and OBD 0 gives true, and GPS 0.002 gives false.
	 */
	public boolean isManual() {
		if (gpsDistance <= .001 && obdDistance <= .001) {
			return true;
		}
		
		return false;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Unlike the cursor, times are written as raw millisecond longs. Distances go through
	 * setDoublePMiles and coordinates through setDoubleP6, and the keys match the ones
	 * readFromProperty reads.
	 */
	public void writeToProperty(PropertyData properties) {
		properties.setString("tripId", tripId);
		properties.setLong("travelDate", travelDate);
		properties.setLong("entryDate", entryDate);
		properties.setLong("duration", durationMs);
		properties.setString("source", source);
		properties.setString("trigger", trigger);
		properties.setString("category", category);
		properties.setString("businessId", businessId);
		properties.setString("custId", customerId);
		properties.setString("note", note);
		properties.setString("vin", vin);
		properties.setDoublePMiles("odometerStart", odometerStart);
		properties.setDoublePMiles("odometerStop", odometerStop);
		properties.setDoublePMiles("gpsDistance", gpsDistance);
		properties.setDoublePMiles("obdDistance", obdDistance);
		properties.setDoublePMiles("manDistance", distance);
		properties.setProperty("gpsReadCount", gpsReadCount);
		properties.setString("origin", origin);
		properties.setDoubleP6("originLat", originLat);
		properties.setDoubleP6("originLng", originLng);
		properties.setString("destination", destination);
		properties.setDoubleP6("destLat", destLat);
		properties.setDoubleP6("destLng", destLng);
		properties.setInt("obdReadCount", obdReadCount);
		properties.setLong("obdStartTime", obdStartTime);
		properties.setLong("obdStopTime", obdStopTime);
		properties.setLong("gpsStartTime", gpsStartTime);
		properties.setLong("gpsStopTime", gpsStopTime);
		properties.setInt("tripStatus", tripStatus);
		properties.setDoubleP6("maxLat", maxLat);
		properties.setDoubleP6("maxLng", maxLng);
		properties.setDoubleP6("minLat", minLat);
		properties.setDoubleP6("minLng", minLng);
		properties.setDoublePMiles("obdStart", obdStartKm);
		properties.setDoublePMiles("obdStop", obdStopKm);
		
		// Written under mileageRate, the same key readFromProperty reads into rate.
		properties.setMileageRate("mileageRate", rate);
		// Computed afresh from the current fields rather than taken from totalEstimate. Example:
		// estValue 20, parking 5 and tolls 2.5 write 27.5 as estimatedValue.
		double travelValue = estValue + parking + tolls;
		properties.setCurrency("estimatedValue", travelValue);
	}

	/**
	 * Missing numeric keys fall back to 0, or 0l for the times. Beyond the annotated fields it
	 * loads parking, tolls, the review date, the region and the rate, and then derives
	 * totalEstimate and idxDistance from the values just read.
	 */
	public void readFromProperty(PropertyData properties) {
		tripId = properties.getString("tripId");
		travelDate = properties.getLong("travelDate", 0l);
		entryDate = properties.getLong("entryDate", 0l);
		durationMs = properties.getLong("duration", 0l);
		source = properties.getString("source");
		trigger = properties.getString("trigger");
		category = properties.getString("category");
		businessId = properties.getString("businessId");
		customerId = properties.getString("custId");
		note = properties.getString("note");
		vin = properties.getString("vin");
		customerId = properties.getString("custId");
		odometerStart = properties.getDouble("odometerStart", 0d); 
		odometerStop = properties.getDouble("odometerStop", 0d);
		gpsDistance = properties.getDouble("gpsDistance", 0d);
		obdDistance = properties.getDouble("obdDistance", 0d);
		distance = properties.getDouble("manDistance", 0d);
		gpsReadCount = properties.getInt("gpsReadCount", 0);
		origin = properties.getString("origin");
		originLat = properties.getDouble("originLat", 0d);
		originLng = properties.getDouble("originLng", 0d);
		destination = properties.getString("destination");
		destLat = properties.getDouble("destLat", 0d);
		destLng = properties.getDouble("destLng", 0d);
		obdReadCount = properties.getInt("obdReadCount", 0);
		obdStartTime = properties.getLong("obdStartTime", 0l);
		obdStopTime = properties.getLong("obdStopTime", 0l);
		gpsStartTime = properties.getLong("gpsStartTime", 0l);
		gpsStopTime = properties.getLong("gpsStopTime", 0l);
		tripStatus = properties.getInt("tripStatus", 0);
		maxLat = properties.getDouble("maxLat", 0d);
		maxLng = properties.getDouble("maxLng", 0d);
		minLat = properties.getDouble("minLat", 0d);
		minLng = properties.getDouble("minLng", 0d);
		obdStartKm = properties.getDouble("obdStart", 0d);
		obdStopKm = properties.getDouble("obdStop", 0d);
        estValue = properties.getDouble("estValue", 0d);
        
		// Keys here (parkingTotal, tollTotal, mileageRate) differ from the field names, so a
		// caller filling PropertyData must use these names.
		parking = properties.getDouble("parkingTotal", 0d);
		tolls = properties.getDouble("tollTotal", 0d);
		mileageReviewDate = properties.getLong("mileageReviewDate", 0l);
		regionCode=  properties.getString("regionCode");
		rate = properties.getDouble("mileageRate", 0.);
		{
			// Example: parking 5, tolls 2.5 and estValue 20 give 27.5, the same sum
			// writeToProperty emits as estimatedValue.
			totalEstimate = parking + tolls + estValue;
			
			// index distance: manual distance first, then GPS, then OBD
			if (distance > 0.) {
				idxDistance = distance;
			} else if (gpsDistance > 0.) {
				idxDistance = gpsDistance;
			} else if (obdDistance > gpsDistance) {
				idxDistance = obdDistance;
			}
		} 
	}
	
	public void setParking(double parkingTotal) {
		parking = parkingTotal;
	}
	
	public double getParking() {
		return parking;
	}
	
	public void setTolls(double tollTotal) {
		tolls = tollTotal;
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

	/**
	 * @return current name of vehicle
	 */
	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}
	
	public double getRate() {
		return rate;
	}
	
	public void setRate(double rate) {
		this.rate = rate;
	}
	
	/**
	 * The only way to set idxDistance apart from readFromProperty; nothing here recomputes it when
	 * the distances change.
	 */
	public void setIdxDistance(double legitimateDistance) {
		this.idxDistance = legitimateDistance;
	}
	
	public double getIdxDistance() {
		return idxDistance;
	}

	/**
	 * Computed from the current manual, GPS and OBD distances on each call, unlike idxDistance,
	 * which is fixed when readFromProperty or setIdxDistance runs.
	 */
	public double getLegitimateDistance() {
		return UserUtil.getLegitimateDistance(getDistance(), getGpsDistance(), getObdDistance());
	}
	
	/**
	 * Returns the value cached by readFromProperty. It stays 0 for records built any other way,
	 * and setParking, setTolls and setEstValue do not update it.
	 */
	public double getTotalEstimate() {
		return totalEstimate;
	}
	
}
