/*
 * Shows one recorded drive on an embedded Google map. setRecord stores the drive and asks the
 * MapView for its GoogleMap. When the map arrives, onMapViewReady clears it, applies UI settings,
 * draws the recorded GPS route as a polyline, fits the camera and drops origin and destination
 * markers. The route points and both endpoints feed one LatLngBounds.Builder, so the camera fit
 * covers the whole trip. Separately, dispatchTouchEvent reports the start and end of each touch
 * gesture to an optional listener before the map handles it. setRecord has to run before the map
 * is ready, because onMapViewReady reads the stored record.
 */
package com.solvenix.mileagetracker.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.util.StringUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class CustomGoogleMapView extends MapView
    {
    /**
     * Shared by every instance built in code so the map fills its parent; the XML constructor
     * keeps the inflated layout params instead.
     */
    private static final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ;
    private GoogleMap googleMap;
    private OnCustomMapViewTouchListener listener;
    /**
     * Tracks whether a gesture is in progress, so the listener is told once when a gesture starts
     * and once when it ends, even if repeated down or up events arrive.
     */
    private boolean touchingScreen;
    /**
     * Read only when the map callback runs, so a null record makes onMapViewReady throw inside its
     * try block; the error is only logged and the map is left cleared.
     */
    private DriveIndexRecord record;

    public CustomGoogleMapView(Context context, AttributeSet attributeSet)
        {
        super(context, attributeSet);
        }

    public CustomGoogleMapView(Context context)
        {
        super(context);
        setLayoutParams(layoutParams) ;
    }

    public void setRecord(DriveIndexRecord record) {
        this.record=record;
        // Gets to GoogleMap from the MapView and does initialization stuff
        getMapAsync(new OnMapReadyCallback()
            {
            @Override
            public void onMapReady(GoogleMap googleMap)
                {
                onMapViewReady(googleMap);
            }
        });
    }

    /**
     * notifies the listener when a touch starts and when it ends, then passes the event on
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index, so extra fingers arrive as ACTION_POINTER_DOWN
        // or ACTION_POINTER_UP and do not toggle touchingScreen.
        int action = ev.getActionMasked();
        if (listener != null) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (!touchingScreen) {
                            touchingScreen = true;
                            listener.onTouch(this, true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (touchingScreen) {
                            touchingScreen = false;
                            listener.onTouch(this, false);
                        }
                        break;
                }
            }
            // The event always goes on to the MapView afterwards, so the listener only observes
            // touches and never consumes them.
            return super.dispatchTouchEvent(ev);
            }

    public void setTouchListener(OnCustomMapViewTouchListener listener)
        {
        this.listener = listener;
        }

    /**
     * sets up the map once it is ready: ui settings, camera position, the driven route and
     * the origin and destination markers
     */
    public void onMapViewReady(GoogleMap googleMap)
        {
        // Stored before addMileagePathDetail runs, since that method draws on this field.
        this.googleMap = googleMap;
        // Clearing first means that calling setRecord again replaces the previous route and
        // markers instead of stacking them.
        googleMap.clear();
        final UiSettings settings = googleMap.getUiSettings() ;
        settings.setCompassEnabled(false);
        settings.setZoomControlsEnabled(true);
        settings.setAllGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        this.googleMap.setBuildingsEnabled(true);
        try
            {
            // These limits also clamp the zoom chosen by newLatLngBounds below, so a very short
            // trip is shown no closer than 17 and a very long one no farther out than 5.
            googleMap.setMaxZoomPreference(17);
            googleMap.setMinZoomPreference(5);
            LatLng orgignDestLatLng = new LatLng(record.getOriginLat(), record.getOriginLng());
            LatLng destMarker = new LatLng(record.getDestLat(), record.getDestLng());
            String origin = record.getOrigin();
            String destination = record.getDestination();
            // Empty place names fall back to fixed marker titles.
            if ( StringUtil.isEmpty(origin)) {
                origin="Origin";
            }
            if ( StringUtil.isEmpty(destination)) {
                destination="Destination";
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(orgignDestLatLng);
            builder.include(destMarker);
            // A missing or unreadable GPS file only loses the route line; the camera is still
            // fitted to origin and destination.
            try
                {
                List<GpsFileRecord> list = GpsDataManager.readObdGpsFile(getContext(),record);
                addMileagePathDetail(builder, list);
                }
            catch (Exception e) {
                Syslog.e(e);
                // forget it
                }

            int width = getWidth();
            int height = getHeight();
            // Camera padding is the larger of a fifth of the height and an eighth of the width;
            // for a 1080x1920 view that is max(384, 135) = 384 px.
            int bestDistance = height / 5;
            int sizePadding = width / 8;
            if (bestDistance <= sizePadding)
                bestDistance = sizePadding;
            // Centering on the origin replaces the bounds fit in three cases: the trip starts and
            // ends at the same point, the view has no size yet, or all included points share one
            // latitude or one longitude.
            if ( record.getDestLat()==record.getOriginLat() && record.getDestLng()==record.getOriginLng() ) {
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(orgignDestLatLng));
            } else {
                if ( width == 0 || height == 0 ) {
                    this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(orgignDestLatLng));
                } else {
                    LatLngBounds bounds = builder.build();
                    if ( bounds.northeast.latitude==bounds.southwest.latitude || bounds.northeast.longitude ==bounds.southwest.longitude ) {
                        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(orgignDestLatLng));
                    } else {
                        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, bestDistance));
                    }
                }
            }
            // The origin marker uses hue 120 (green) and the destination hue 0 (red).
            googleMap.addMarker(createMarker(orgignDestLatLng, origin, 120));
            googleMap.addMarker(createMarker(destMarker, destination, 0));
            }
        catch (Exception e)
            {
            Syslog.e(e) ;
            }
        }

    private MarkerOptions createMarker(LatLng latLng, String orgin, float color) {
        MarkerOptions icon = new MarkerOptions().position(latLng).title(orgin).icon(BitmapDescriptorFactory
                .defaultMarker(color));
        return icon;
    }


    /**
     * add mileage stuff to google map
     */
    private void addMileagePathDetail(LatLngBounds.Builder builder, List<GpsFileRecord> gpsFileRecords)
        {
        // An empty list adds no polyline and leaves the builder holding only origin and
        // destination.
        if ( !gpsFileRecords.isEmpty())
            {
            PolylineOptions routePolyOptions = new PolylineOptions() ;
            // 4D90FE== light blue
            routePolyOptions.color(Color.parseColor("#aa4D90FE")) ;
            routePolyOptions.width(20) ;
            routePolyOptions.visible(true) ;
            // Points are joined in list order, and each is also added to the builder so the camera
            // fit covers the full route.
            for (GpsFileRecord data : gpsFileRecords)
                {
                LatLng position = new LatLng(data.lat, data.lng);
                builder.include(position) ;
                routePolyOptions.add(position);
                }

            googleMap.addPolyline(routePolyOptions) ;
            }
        }

    /**
     * Receives this map view as v, with action true when a gesture begins and false when it ends
     * or is cancelled.
     */
    public interface OnCustomMapViewTouchListener {
        public void onTouch(View v, boolean action);
    }
    }
