/*
 * Keeps a running latitude/longitude box that grows point by point without storing the points, and
 * answers questions about it. adjustBounds seeds all four edges from the first accepted point and
 * widens them afterwards. modCnt counts accepted points and tells an empty box from a filled one.
 * calculateZoomFromBounds pairs the box with MercatorProjection: at each zoom it asks for the view
 * around the box's center, and stops at the first view that contains the box.
 */
package com.solvenix.mileagetracker.maps;

import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.ui.ForTesting;

import java.util.List;

/**
 * this version doesnt need to store all points, just bounds info - we don't need arraylist
 */
public class MapLatLngBounds
    {
    double minLat,maxLat,minLng,maxLng;
    /**
     * Number of accepted points; zero means the edges hold no data yet.
     */
    private int modCnt=0 ;

    public void adjustBounds (double lat, double lng ) {
        // A point at exactly 0,0 is treated as no fix and ignored, so it neither seeds nor widens
        // the box.
        if ( lat == 0 && lng ==0 )
            return;
        if ( modCnt==0) {
            this.minLat=lat;
            this.maxLat=lat;
            this.minLng=lng;
            this.maxLng=lng;
        } else {
            // Since min never exceeds max, a value can only pass one side per axis, so else-if is
            // enough.
            if ( lat> maxLat ) {
                this.maxLat=lat ;
            } else if ( lat < this.minLat ) {
                this.minLat = lat ;
            }
            if ( lng > maxLng ) {
                this.maxLng=lng ;
            } else if ( lng < this.minLng ) {
                this.minLng = lng ;
            }
        }
        modCnt++ ;
    }

    public void adjustBounds (MapLatLng latLng) {
        adjustBounds(latLng.lat,latLng.lng) ;
    }

    public MapLatLng computeCenter()
        {
        // Plain average of the edges; for an empty box this is 0,0.
        return new MapLatLng ( (minLat+maxLat ) /2 , (minLng+maxLng) /2 ) ;
        }

    /**
     * All four edges may touch.
     */
    public boolean contains(MapLatLngBounds nw )
        {
        // True when nw lies entirely inside this box; equal edges count as inside.
        return ( nw.minLat>=minLat && nw.maxLat<=maxLat && nw.minLng>=minLng && nw.maxLng <= maxLng ) ;
        }

    @ForTesting
    public void adjustBounds(List<GpsFileRecord> list)
        {
        for (GpsFileRecord gpsFileRecord : list)
            {
            adjustBounds(gpsFileRecord.lat,gpsFileRecord.lng);
            }
        }

    /**
     * highest zoom from 16 down to 10 whose view around the center still holds these bounds
     */
    public int calculateZoomFromBounds(int widthPixels, int heightPixels, int topDp, int bottomDpi, int leftDpi, int rightDpi)
        {
        MercatorProjection mercatorProjection = new MercatorProjection(computeCenter());
        int zoom = 16; // min zoom is 10
        // Tries 16, 15 and so on down to 10, returning the first zoom whose view fits; if none
        // fits, the loop leaves zoom at 9 and 9 is returned.
        for (; zoom >= 10; --zoom)
            {
            MapLatLngBounds curBounds = mercatorProjection.getBounds(zoom, widthPixels, heightPixels,topDp,bottomDpi,leftDpi,rightDpi);
            if (curBounds.contains(this))
                return zoom;
            }
        return zoom;
        }

    public double getMaxLat()
        {
        return maxLat;
        }

    public double getMinLat()
        {
        return minLat;
        }

    public double getMaxLng()
        {
        return maxLng;
        }

    public double getMinLng()
        {
        return minLng;
        }

    @Override
    public String toString()
        {
        final StringBuilder sb = new StringBuilder();
        sb.append("minLat=").append(minLat);
        sb.append(" maxLat=").append(maxLat);
        sb.append(" minLng=").append(minLng);
        sb.append(" maxLng=").append(maxLng);
        return sb.toString();
        }

    public boolean isEmpty()
        {
        return modCnt==0;
        }

    /**
     * bit of work to not just check hasLoc but make sure bounds are fine
     */
    public boolean hasLocationData() {
        if ( modCnt==0 )
            return false;
        // Any edge that is exactly zero makes this false, while adjustBounds only drops points
        // where lat and lng are both zero.
        return minLat!=0 && minLng !=0 && maxLat!=0 && maxLng!=0;
    }
    }
