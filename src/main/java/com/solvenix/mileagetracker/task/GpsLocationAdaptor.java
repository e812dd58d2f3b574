/*
 * Location listener base whose status, enable and disable callbacks do nothing, so each subclass
 * has to supply only onLocationChanged, the one left abstract.
 */
package com.solvenix.mileagetracker.task;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * A location listener for one provider; subclasses handle only onLocationChanged.
 */
public abstract class GpsLocationAdaptor implements LocationListener {

    private final String provider;

    public GpsLocationAdaptor(String provider) {
        this.provider = provider;
    }

    /**
     * Status changes are ignored; nothing here reacts to a provider becoming unavailable.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
