package com.solvenix.mileagetracker.data;

import com.solvenix.mileagetracker.task.GpsData;

/**
 * One GPS sample plus the OBD readings, in the form stored in .obd files.
 */
public class GpsFileRecord extends MapLatLng
{
	public float accuracy;
	public float obdDsrKm;
	public short obdRpm;
	public short obdSpeedKm;
	
	public GpsFileRecord() {
	}
	
	public GpsFileRecord(double lat, double lng, float speedMs, float accuracy, long timeMillis) {
		this.lat = lat;
		this.lng = lng;
		// Converts m/s to km/h: 10 m/s gives 36 km/h.
		this.gpsSpeedKm = speedMs * GpsData.METERS_PER_SEC_TO_KM_PER_HOUR;
		this.time = timeMillis;
		this.accuracy = accuracy;
	}
	
	public double calculateRadiusMiles(GpsFileRecord r2) {
		return calculateRadiusMiles(this, r2);
	}
	
	public static double calculateRadiusMiles(GpsFileRecord r1, GpsFileRecord r2) {
        return Haversine.calculateRadiusMiles(r1.lat, r1.lng, r2.lat, r2.lng);
    }
	
	
	@Override
	public boolean equals(Object object) {
		// Anything that is not a GpsFileRecord is compared by the superclass equals.
		if ((object instanceof GpsFileRecord) == false) {
			return super.equals(object);
		}
		GpsFileRecord rhs = (GpsFileRecord)object;
		return (lng == rhs.lng && 
		        lat == rhs.lat && 
		        time == rhs.time && 
		        accuracy == rhs.accuracy && 
		        gpsSpeedKm == rhs.gpsSpeedKm && 
		        obdRpm == rhs.obdRpm && 
		        obdSpeedKm == rhs.obdSpeedKm && 
		        obdDsrKm == rhs.obdDsrKm);
	}
	
	private static final double GPS_FACTOR = 1000000;

	/**
	 * Longitude and latitude is stored as a 32 bit number with six decimal places to save a bit of space.
	 * 
	 * @param degree expected to be between -180 and 180
	 * @return an integer representing a degree
	 */
	public static int normalizeGpsReading(double degree)
	{
		// round half away from zero
		if (degree >= 0) {
			// The cast truncates toward zero, so the half-unit offset rounds half away from zero.
			// For example 51.5000004 becomes 51.5000009, then 51500000. ±180 gives ±180000000,
			// which fits in an int.
			degree += 0.0000005;
		} else {
			degree -= 0.0000005;
		}
		return (int) (degree * GPS_FACTOR);
	}
	
	/** the speed is stored as a signed short scaled by 10 */
	public static short normalizeGpsSpeed(float meterPerSecond) {
		// Truncates toward zero: 12.37 gives 123.
		return (short) (meterPerSecond * 10);
	}

	public static double denormalizeGpsReading(int gpsReading)
	{
		// For example 51500000 gives 51.5.
		return gpsReading / GPS_FACTOR;
	}
	
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append('{');
	    sb.append("time:").append(time);
	    sb.append(" lat:").append(lat);
	    sb.append(", lng:").append(lng);
	    sb.append('}');
	    return sb.toString();
	}
}
