package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.xmlparser.XmlAttributeMap;
import com.solvenix.util.UserUtil;

/**
 * A latitude/longitude in degrees, with the time and GPS speed of the fix when it comes from a
 * recording. (0, 0) stands for "no position".
 */
public class MapLatLng
{
	// columns of the records stored in a DBDatabase, e.g. PlacenameRecord in placename.db
	@XmlAttributeMap(format = "%.6f")
	public double lat;
	@XmlAttributeMap(format = "%.6f")
	public double lng;
	public long time;
	public float gpsSpeedKm;

	public MapLatLng() {
	}

	public MapLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public boolean isEmpty() {
		return lat == 0 && lng == 0;
	}

	/**
	 * Equal when both are MapLatLng at the same position; time and speed play no part.
	 */
	@Override
	public boolean equals(Object object) {
		if ((object instanceof MapLatLng) == false) {
			return false;
		}
		MapLatLng rhs = (MapLatLng) object;
		return lat == rhs.lat && lng == rhs.lng;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(lat).hashCode() * 31 + Double.valueOf(lng).hashCode();
	}

	@Override
	public String toString() {
		return UserUtil.fCords(lat, lng);
	}
}
