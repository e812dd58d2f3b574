package com.solvenix.mileagetracker.maps;

import com.solvenix.mileagetracker.data.MapLatLng;

/**
 * A map point with a pin color and a label; MapHttpClient writes the color and the coordinates
 * into the static map URL.
 */
class MapMarker extends MapLatLng {
    public String color ;
    public String label;

    public MapMarker(String labelParam,String colorParam, double latPass, double lngPass)
        {
        super(latPass, lngPass);
        color=colorParam ;
        label = labelParam;
        }
}
