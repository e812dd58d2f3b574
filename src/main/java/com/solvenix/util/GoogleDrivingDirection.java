/*
 * Describes one driving leg: start and end addresses, total distance and duration, and the list of
 * steps, each carrying its own distance, time, mode, instruction text and coordinates. Fields are
 * public but can also be read and written through accessors that convert meters to miles and
 * seconds to whole minutes. Both classes build their toString through ToString.
 */
package com.solvenix.util;

import com.solvenix.log.ToString;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleDrivingDirection {
    public static class DirectionStep {
        public double distanceMeters;
        public int durationSeconds;
        public String travelMode;
        public String maneuver;
        public String htmlInstructions;
        public LatLng startLocation;
        public LatLng endLocation;
        @Override
        public String toString() {
            return new ToString(this).toString();
        }
    }
    public HttpGeocoder.Address startAddress = new HttpGeocoder.Address();
    public HttpGeocoder.Address endAddress = new HttpGeocoder.Address();
    public double distanceMeters;
    public int durationSeconds;
    public List<DirectionStep> driveSteps = new ArrayList<>();

    public double getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(double meters) {
        distanceMeters = meters;
    }

    public double getDistanceMiles() {
        // There are 0.000621371 miles per meter, so 1609.34 m gives about 1.0 mile.
        double miles = distanceMeters * 0.000621371;
        return miles;
    }

    public void setDurationSeconds(int seconds) {
        durationSeconds = seconds;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationMinutes(double minutes) {
        // Truncates toward zero: 1.5 minutes gives 90 seconds and 0.99 gives 59.
        durationSeconds = (int) (minutes * 60.0f);
    }

    /**
     * Rounds up to whole minutes: 61 seconds gives 2, 120 gives 2, and 0 gives 0.
     */
    public int getDurationMinutes() {
        int minutes = durationSeconds / 60;
        if (durationSeconds % 60 != 0) {
            minutes++;
        }
        return minutes;
    }

    @Override
    public String toString() {
        return new ToString(this).toString();
    }
}
