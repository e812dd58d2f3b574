package com.solvenix.mileagetracker.data;

import com.solvenix.util.UserUtil;

/**
 * This is a haversine formula based distance calculator which
 * is an idealised calculation for a spherical earth rather 
 * than a spheroid
 */
public class Haversine 
{
	/** earth's radius in miles */
	public static final float RadiusMiles = 3961;
	
	/**
	 * Earth's radius seems to vary depending on who is publishing data
	 * 
	 * Radius in miles 	3961
	 * Radius in metres 	6373 x 10^3
	 * Radius in km 		6373
	 * Radius in feet 	20.9 million
	 * Radius in yards 	6971632
	 */
	public static final float RadiusMeters = 6373 * 1000f;

	/** returns distance from two locations in miles */
	public static double calculateRadiusMiles(double lat1, double long1, double lat2, double long2)
	{
		// Central angle times the radius in miles.
		return RadiusMiles * radianDistance(lat1, long1, lat2, long2);
	}

	/** returns distance from two locations in meter */
	public static double calculateRadiusMeters(double lat1, double long1, double lat2, double long2)
	{
		return  RadiusMeters * radianDistance(lat1, long1, lat2, long2);
	}
	
	private static double radianDistance(double lat1, double long1, double lat2, double long2) {
		// degrees to radians
		lat1 *= 0.017453292519943295;
		lat2 *= 0.017453292519943295;

		double dLat = lat2 - lat1;
		double dLon = long2 * 0.017453292519943295 - long1 * 0.017453292519943295;

		double sinLat = Math.sin(dLat / 2);
		double sinLon = Math.sin(dLon / 2);
		double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		// The atan2 form gives 0 for identical points, where a is 0.
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
	
	

    public static double calculateDistanceFeet(double theLatitude1, double theLongitude1, double theLatitude2, double theLongitude2)
    {
        // Computed in miles, then converted to feet.
        return UserUtil.milesToFeet(calculateRadiusMiles(theLatitude1, theLongitude1, theLatitude2, theLongitude2));
    }

}
