package com.solvenix.mileagetracker.data;

/**
 * receives address change updates.
 *
 */
public interface AddressChangeListener {
    /**
     * Implementations receive the new server id along with its latitude and longitude.
     */
    public void addressChanged(String newServerId, double lat, double lng);
}
