/*
 * Holds one position fix whose latitude, longitude, accuracy and timestamp are fixed at
 * construction. Speed, in meters per second, can be changed later. Getters convert speed to km/h,
 * mph or feet per second, and distance to another fix comes in miles from the Haversine helper.
 * toXml and toString render the fix as an XML element or a text line.
 */
package com.solvenix.mileagetracker.task;

import android.location.Location;

import com.solvenix.datatools.xmlparser.XmlElement;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

import java.io.Serializable;
import java.util.Locale;

public class GpsData implements Serializable{
	/**
	 * Multiplying m/s by 3.6 gives km/h; for example, 10 m/s is 36 km/h.
	 */
	public static final float METERS_PER_SEC_TO_KM_PER_HOUR = 3.6f;

	private static final float METERS_PER_SEC_TO_MILES_PER_HOUR = 2.23694f;
	private static final float METERS_PER_SEC_TO_FEET_PER_SECOND = 3.28084f;
	public final long time;
	public final double lat, lng;
	public final float accuracy;

	private float speed;

	public GpsData(Location location) {
		this(location, location.getTime());
	}

	/**
	 * Takes the time from the caller rather than from the fix, so the stored time can differ from
	 * the location's own.
	 */
	public GpsData(Location location, long sysTime) {
		this.time = sysTime;
		this.lat = location.getLatitude();
		this.lng = location.getLongitude();
		this.speed = location.getSpeed();
		this.accuracy = location.getAccuracy();
	}

	public GpsData(double lat, double lon, float speed, float accuracy, long sysTime) {
		this.lat = lat;
		this.lng = lon;
		this.speed = speed;
		this.time = sysTime;
		this.accuracy = accuracy;
	}

	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public long getTime() {
		return time;
	}

	/**
	 * 
	 * @return speed in meters per second
	 */
	public float getSpeed() {
		return speed;
	}

	public float toFeetPerSecond() {
		return speed*METERS_PER_SEC_TO_FEET_PER_SECOND;
	}

	public float getSpeedKm() {
		return speed*METERS_PER_SEC_TO_KM_PER_HOUR;
	}

	public float getSpeedMph() {
		return speed*METERS_PER_SEC_TO_MILES_PER_HOUR;
	}

	public String toString() {
		return String.format(Locale.US,"utc=%d date=%s, lat=%.6f lng=%.6f r=%3.1f speed=%.1f",
				time, DateUtil.formatDateAndTime(time), lat, lng, accuracy, getSpeedMph() );
	}

	public void setSpeed(float speed) {
		this.speed = speed;		
	}

	public double calculateRadiusMiles(GpsData oldLocation) {
		return calculateRadiusMiles(this, oldLocation);
	}

	public static double calculateRadiusMiles(GpsData gps1, GpsData gps2) {
		return Haversine.calculateRadiusMiles(gps1.lat, gps1.lng, gps2.lat, gps2.lng);
	}

	/**
	 * Returns the absolute gap, so argument order does not matter: time 1000 and timeAfter 400
	 * give 600.
	 */
	public long getTimeDiff(long timeAfter) {
		long diff = timeAfter-this.time;
		return diff<0 ? -diff : diff;
	}


	/**
	 * Writes speed in km/h under "v", and the time both formatted under "t" and as the raw number
	 * under "utc".
	 */
	public XmlElement toXml(String xmlTagElementName){
		return new XmlElement(xmlTagElementName,
				"lat" ,UserUtil.fCords(lat),
				"lng" ,UserUtil.fCords(lng),
				"v" ,UserUtil.fMeters(this.getSpeedKm()),
				"t" ,DateUtil.formatDateAndTime(time),
				"utc" ,String.valueOf(time),
				"r" ,UserUtil.fMeters(accuracy)
				);
	}

}
