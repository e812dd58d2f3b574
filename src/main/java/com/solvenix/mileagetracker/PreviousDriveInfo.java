/*
 * Holds a vehicle name, fixed at construction, plus a settable travel date and odometer.
 */
package com.solvenix.mileagetracker;

public class PreviousDriveInfo  {

    public final String vehicleName;
    public long travelDate;
    public double odometer;

    public PreviousDriveInfo(String vehicleName) {
        this.vehicleName = vehicleName;
    }

}
