/*
 * Holds a named place with coordinates, address lines, an id and a creation time, and copies those
 * fields to and from keyed records. Each constructor sets entryDate from the current clock and
 * builds placeNameId from it, so two records made in the same millisecond share an id. Distances
 * are measured in miles through Haversine from this record's lat and lng. Identity rests on the
 * name alone, compared without case.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.KeyedDataRecord;
import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.xmlparser.XmlAttributeMap;

import java.util.Locale;

public class PlacenameRecord extends MapLatLng implements KeyedDataRecord {
    @XmlAttributeMap(name = "placeName")
    protected String placeName;
    @XmlAttributeMap
    protected String addressLines;
    @XmlAttributeMap
    private String placeNameId;
    @XmlAttributeMap(format = "iso")
    private long entryDate;

    /**
     * Leaves placeName null, so a name must be set before hashCode or equals is called.
     */
    public PlacenameRecord() {
        this.entryDate = System.currentTimeMillis();
        // Formats the millis in hex: an entryDate of 255 gives "0xff".
        this.placeNameId = String.format("0x%x", this.entryDate);
    }

    public PlacenameRecord(String placeName, double latitude, double longitude) {
        this.entryDate = System.currentTimeMillis();
        this.placeName = placeName;
        this.lat = latitude;
        this.lng = longitude;
        this.placeNameId = String.format("0x%x", this.entryDate);
    }

    public PlacenameRecord(String placeName, MapLatLng position) {
        this.entryDate = System.currentTimeMillis();
        this.placeName = placeName;
        // A null position keeps the inherited lat and lng values.
        if (position != null) {
            this.lat = position.lat;
            this.lng = position.lng;
        }
        this.placeNameId = String.format("0x%x", this.entryDate);
    }

    @Override
    public void readFromCursor(KeyedInputRecord cursor) {
        // Reads the same keys that writeToCursor writes, so the two methods must change together.
        entryDate = cursor.getIsoDate("entryDate");
        placeName = cursor.getString("placeName");
        lat = cursor.getDouble("lat");
        lng = cursor.getDouble("lng");
        placeNameId = cursor.getString("placeNameId");
        addressLines = cursor.getString("addressLines");
    }

    @Override
    public void writeToCursor(KeyedOutputRecord cursor) {
        cursor.setIsoDate("entryDate", entryDate);
        cursor.setString("placeName", placeName);
        // Coordinates are stored with six decimals, so values read back may differ past that
        // digit.
        cursor.setDouble("lat", "%.6f", lat);
        cursor.setDouble("lng", "%.6f", lng);
        cursor.setString("placeNameId", placeNameId);
        cursor.setString("addressLines", addressLines);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public double calculateDistanceMiles(PlacenameRecord other) {
        return Haversine.calculateRadiusMiles(lat, lng, other.lat, other.lng);
    }

    public double calculateDistanceMiles(double lat, double lng) {
        return Haversine.calculateRadiusMiles(this.lat, this.lng, lat, lng);
    }

    public double calculateDistanceMiles(MapLatLng position) {
        if(position != null) {
            return Haversine.calculateRadiusMiles(this.lat, this.lng, position.lat, position.lng);
        }
        // A null position yields 10000 miles instead of a distance.
        return 10000;

    }

    @Override
    public int hashCode() {
        // Lower-casing with a fixed locale keeps the hash consistent with the equalsIgnoreCase
        // test in equals, so "Home" and "HOME" hash alike.
        return placeName.toLowerCase(Locale.US).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Coordinates are ignored: two records whose names match in any case are equal. Both names
        // must be non-null.
        if (obj instanceof PlacenameRecord) {
            PlacenameRecord rec = (PlacenameRecord)obj;
            return rec.placeName.equalsIgnoreCase(placeName);
        }
        return false;
    }

    public String getPlaceNameId() {
        return placeNameId;
    }

    @Override
    public String toString() {
        return placeName + " ("+ super.toString() + ")";
    }
}
