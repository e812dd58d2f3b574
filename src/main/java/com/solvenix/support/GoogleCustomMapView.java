/*
 * Wraps the Play services MapView so the map is requested as soon as the view is built, and its UI
 * controls are trimmed once it is ready. Callers get the configured map through getMapAsync. The
 * internal ready callback stores the map and applies the UI settings before forwarding the map to
 * the caller's callback. getMapAsync answers at once when the map already exists, and both methods
 * are synchronized so a registration and the map's arrival do not interleave. The view also caches
 * its measured size.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

public class GoogleCustomMapView extends MapView
{
    private OnCustomMapViewTouchListener listener;
    private LockableScrollView scroller;
    private boolean checkedForLockable;
    private int width;
    private int height;
    boolean dragged = false;
    private GoogleMap googleMap;
    private OnMapReadyCallback onMapReadyCallback;


    private float xDown;
    private float yDown;
    private float zoomLevel;
    private boolean zoomed;


    /**
     * The one-argument form also fills its parent, since no layout XML supplies params for it.
     */
    public GoogleCustomMapView(Context context) {
        this(context, null);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /*
     * We always define a Google map. We will get a callback
     * eventually after user defines an onReadyCallback.
     */
    public GoogleCustomMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                doMapReady(googleMap);
            }
        });
    }

    /**
     * Compass, zoom buttons, my-location button and map toolbar are turned off while every gesture
     * stays on; a caller callback that is already registered then receives the map.
     */
    private synchronized void doMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;
        UiSettings uiSettings = this.googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        if (onMapReadyCallback != null) {
            onMapReadyCallback.onMapReady(this.googleMap);
        }
    }

    @Override
    public synchronized void getMapAsync(OnMapReadyCallback callback)
    {
        // If the map is not ready yet, storing the callback below lets doMapReady deliver it
        // later; a later call replaces an earlier stored callback.
        if (googleMap != null) {
            callback.onMapReady(googleMap);
        }
        onMapReadyCallback = callback;
    }

    private void linkToScrollerIfAny()
    {
        // Looks for an enclosing LockableScrollView and records that the search was made, whether
        // or not one was found.
        scroller = LockableScrollView.getLockableScrollView(this);
        checkedForLockable = true;
    }

    public void setTouchListener(OnCustomMapViewTouchListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Caches the size from the latest measure pass; getCurrentWidth and getCurrentHeight
        // return 0 until the first measure.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    public int getCurrentWidth()
    {
        return width;
    }

    public int getCurrentHeight()
    {
        return height;
    }

    public interface OnCustomMapViewTouchListener
    {
        /**
         * Called when the map is clicked.
         * @param xDown
         * @param yDown
         */
        boolean performClick(float xDown, float yDown);


        /**
         * We return true if we handled this event so nobody else gets it.
         * @param event
         * @return
         */
        boolean onTouch(View v, MotionEvent event);
    }
}
