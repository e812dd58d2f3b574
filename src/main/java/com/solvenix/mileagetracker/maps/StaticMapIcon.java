/*
 * Describes an icon drawn on a static map image: a lat/lng inherited from MapLatLng, a screen
 * position x/y, the bitmap, a label and a separate lat/lng bounding box. The editable flags and
 * the listener are only stored and returned here. MarkerPositionListener defines callbacks for
 * clicks, drags, bounding-box moves and radius changes, and MarkerPositionAdaptor gives empty
 * versions of all but the click.
 */
package com.solvenix.mileagetracker.maps;

import android.graphics.Bitmap;

import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.ui.TobeReviewed;

public class StaticMapIcon extends MapLatLng {
    /**
     * Screen position, kept separately from lat/lng; toString reports both.
     */
    public float x,y;
    public Bitmap icon;
    /**
     * These stay 0 until setBoundingBox is called.
     */
    public double minLat,minLng,maxLat,maxLng ;
    public String label ;
    private boolean editableBoundingBox;
    private boolean editable;
    private MarkerPositionListener listener;

    public StaticMapIcon(String labelParam,Bitmap bitmapParam, double latPass, double lngPass)
        {
        super(latPass,lngPass) ;
        label= labelParam;
        icon = bitmapParam;
        }

    @TobeReviewed
    public StaticMapIcon(String labelParam,Bitmap bitmapParam, double latPass, double lngPass,int width,int height)
        {
        super(latPass,lngPass) ;
        label = labelParam;
        // The stored icon is the result of AndroidLayoutUtil.createScaledBitmap at width by
        // height, not the bitmap passed in.
        icon = AndroidLayoutUtil.createScaledBitmap(bitmapParam, width, height, true);
        }

    @Override
    public String toString()
        {
        final StringBuilder sb = new StringBuilder("StaticMapIcon:: ");
        sb.append("lat=").append(lat);
        sb.append(" lng=").append(lng);
        sb.append(" x=").append(x);
        sb.append(" y=").append(y);
        sb.append(" label=").append(label);
        return sb.toString();
        }

    public double getMinLat()
        {
        return minLat;
        }

    public double getMinLng()
        {
        return minLng;
        }

    public double getMaxLat()
        {
        return maxLat;
        }

    public double getMaxLng()
        {
        return maxLng;
        }

    public void setEditableBoundingBox(boolean b)
        {
        editableBoundingBox = b ;
        }

    @TobeReviewed
    public boolean getEditableBoundingBox() {
        return editableBoundingBox;
    }

    public boolean isEditable()
        {
        return editable;
        }

    public void setEditable(boolean b)
        {
        editable = b ;
        }

    public void setListener(MarkerPositionListener listenerPass)
        {
        listener = listenerPass;
        }

    public MarkerPositionListener getListener()
        {
        return listener;
        }

    /**
     * lat/lng bounds of the icon, independent of the x/y position
     */
    public void setBoundingBox(double minLat, double minLng, double maxLat, double maxLng)
        {
        this.minLat=minLat;
        this.minLng=minLng;
        this.maxLat=maxLat;
        this.maxLng=maxLng;
        }

    public interface MarkerPositionListener {
        /**
         *  call with updated lat/lng coords on marker
         */
        public void markerDragged(double lat,double lng) ;

        /**
         * icon bounding box movement
         */
        @TobeReviewed
        public void boundingBoxDragged();

        @TobeReviewed
        public void radiusChanged(float value);

        void markerClicked();
    }

    /**
     * Subclasses must still implement markerClicked; the other three callbacks default to doing
     * nothing.
     */
    public abstract static class MarkerPositionAdaptor implements MarkerPositionListener {

        @Override
        public abstract void markerClicked() ;

        @Override
        public void markerDragged(double lat, double lng) {

        }

        @Override
        public void boundingBoxDragged() {

        }

        @Override
        public void radiusChanged(float value) {
        }
    }
    }
