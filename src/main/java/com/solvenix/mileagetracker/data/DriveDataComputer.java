/*
 * Summarizes a list of GpsFileRecord samples from one drive into a PropertyData under DriveKeys
 * names: start and end times, a fix count, a summed GPS distance, a latitude/longitude bounding
 * box, origin and destination, and the first and last OBD readings. computeDriveDataFile does all
 * of this in one pass and keeps its results in instance fields. getTravelDuration, getGpsDistance,
 * getObdDistance and toString read those fields, so they only mean something after a compute call.
 * setTripAndFileName is separate and takes its trip id from DriveDataManager.createTripId.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

import java.util.List;
import java.util.Locale;

public class DriveDataComputer {
	private int sampleCount;
	private long travelDateStart;
	private long travelDateEnd;
	private double gpsDistance;
	private double minLat;
	private double maxLat;
	private double minLng;
	private double maxLng;
	private double originLat;
	private double originLng;
	private double destLat;
	private double destLng;
	private long obdStartTime;
	private long obdStopTime;
	private double obdStart;
	private double obdStop;
	private int obdReadCount;
	private double obdDistance = 0;
	
	public PropertyData computeDriveDataFile(List<GpsFileRecord> list) {
		PropertyData pd = new PropertyData();
		computeDriveDataFile(pd, list);
		return pd;
	}
	
	public void computeDriveDataFile(PropertyData resultPd, List<GpsFileRecord> list) {
		//summarize gps data points to properties
		GpsFileRecord f0 = null;
		GpsFileRecord f = null;
		double lat, lng;
		int gpsReadCount = 0;
		
		if(!list.isEmpty()) {
			// Start and end come from list order, the first and last element whatever their
			// coordinates, so the list is expected in time order; a reversed list gives a negative
			// DURATION.
			travelDateStart = list.get(0).time;
			travelDateEnd = list.get(list.size()-1).time;
			
			GpsFileRecord firstObdGfr = null;
			GpsFileRecord lastObdGfr = null;
			
			for(GpsFileRecord gfr : list) {
				//f = newest
				if(gfr.lat != 0 && gfr.lng != 0) {
					if(f0 == null) {
						minLat = maxLat = gfr.lat;
						minLng = maxLng = gfr.lng;
						f0 = gfr;
					} else {
						lat = gfr.lat;
						lng = gfr.lng;
						gpsDistance += gfr.calculateRadiusMiles(f);
						// else-if is enough because the box starts at the first fix, so one value
						// cannot be both below the minimum and above the maximum.
						if(lat < minLat)
							minLat = lat;
						else if(lat > maxLat)
							maxLat = lat;
						if(lng < minLng)
							minLng = lng;
						else if(lng > maxLng)
							maxLng = lng;
					}
					gpsReadCount++;
					f = gfr;
				}
				
				// A sample is an OBD reading if any of the three OBD fields is set, so obdStart
				// can still be 0 when the first such sample had only rpm or speed.
				if(gfr.obdDsrKm != 0 || gfr.obdRpm > 0 || gfr.obdSpeedKm > 0) {
					if(firstObdGfr == null) {
						firstObdGfr = gfr;
						lastObdGfr = firstObdGfr;
					} else {
						lastObdGfr = gfr;
					}
				}
			}
	
			if(f0 != null) {
				originLat = f0.lat;
				originLng = f0.lng;
			}
			
			if(f != null) {
				destLat = f.lat;
				destLng = f.lng;
			}
			
			if(firstObdGfr != null && lastObdGfr != null) {
				obdStartTime = firstObdGfr.time;
				obdStopTime = lastObdGfr.time;
				GpsFileRecord gfr1 = firstObdGfr;
				GpsFileRecord gfr2 = lastObdGfr;
				obdStart = gfr1.obdDsrKm;
				obdStop = gfr2.obdDsrKm;
				obdDistance = gfr2.obdDsrKm - gfr1.obdDsrKm;
				// A negative difference is wrapped by adding 65535: start 65530 and stop 10 give
				// -65520 + 65535 = 15.
				if(obdDistance < 0) {
					obdDistance += 65535;
				}
				obdReadCount++;
			}
		}
		
		// On an empty list the summary fields keep their prior values (0 on a new instance), yet
		// every property below is still written.
		sampleCount = list.size();
		
		resultPd.setProperty(DriveKeys.TRAVEL_DATE, travelDateStart);
		resultPd.setProperty(DriveKeys.TRAVEL_DATE_END, travelDateEnd);
		resultPd.setProperty(DriveKeys.DURATION,  travelDateEnd - travelDateStart);
		
		resultPd.setProperty(DriveKeys.GPS_START_TIME, travelDateStart);
		resultPd.setProperty(DriveKeys.GPS_STOP_TIME, travelDateEnd);
		resultPd.setProperty(DriveKeys.GPS_READ_COUNT, gpsReadCount);

		resultPd.setDoublePMiles(DriveKeys.GPS_DISTANCE, gpsDistance);
		resultPd.setProperty(DriveKeys.GPS_FAIL_COUNT, 0);
		
		resultPd.setDoubleP6(DriveKeys.MAX_LAT, maxLat);
		resultPd.setDoubleP6(DriveKeys.MAX_LNG, maxLng);
		resultPd.setDoubleP6(DriveKeys.MIN_LAT, minLat);
		resultPd.setDoubleP6(DriveKeys.MIN_LNG, minLng);

		resultPd.setDoubleP6(DriveKeys.ORIGIN_LAT, originLat);
		resultPd.setDoubleP6(DriveKeys.ORIGIN_LNG, originLng);
		resultPd.setDoubleP6(DriveKeys.DEST_LAT, destLat);
		resultPd.setDoubleP6(DriveKeys.DEST_LNG, destLng);

		resultPd.setProperty(DriveKeys.OBD_START_TIME, obdStartTime);
		resultPd.setProperty(DriveKeys.OBD_STOP_TIME, obdStopTime);
		resultPd.setProperty(DriveKeys.OBD_START_DISTANCE, obdStart);
		resultPd.setProperty(DriveKeys.OBD_STOP_DISTANCE, obdStop);
		resultPd.setProperty(DriveKeys.OBD_READ_COUNT, obdReadCount);
	}

	/**
	 * The file name embeds the trip id made from travelDate: id X gives drive_X.json.
	 */
	public void setTripAndFileName(long travelDate, PropertyData pd) {
		String tripId = DriveDataManager.createTripId(travelDate);
		pd.setProperty(DriveKeys.TRIP_ID, tripId);
		String fileName = "drive_" + tripId + ".json";
		pd.setProperty(DriveKeys.FILE_NAME, fileName);
	}

	public long getTravelDuration() {
		return travelDateEnd - travelDateStart;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Locale.US keeps the width-4 count free of device-locale digit formatting.
		sb.append("Samples ").append(
				String.format(Locale.US, "%4d", sampleCount));
		sb.append(" start=[").append(DateUtil.formatDateAndTime(travelDateStart));
		sb.append("] end=[").append(DateUtil.formatDateAndTime(travelDateEnd));
		sb.append("] distance=[").append(UserUtil.formatDistanceText(true, gpsDistance));
		sb.append("]");
		return sb.toString();
	}

	public double getGpsDistance() {
		return gpsDistance;
	}
	
	public double getObdDistance() {
		return obdDistance;
	}
}
