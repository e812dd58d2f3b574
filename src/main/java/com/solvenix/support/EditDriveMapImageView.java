/*
 * Shows a static map, rendered on a background thread, with a GPS path and markers drawn on it,
 * and lets the user tap markers or drag editable ones. Callers fill in markers, GPS records, extra
 * bounds points and a cache key, then call createMap. The fetch starts as soon as createMap has
 * been called and the view has been measured, whichever comes second. The background step sizes a
 * MapImageGenerator to the measured view and widens its bounds to cover everything; the completion
 * step draws the path and markers, scales the bitmap to the view and keeps the projector, zoom and
 * image scale. Touch handling uses that projector to turn screen positions into lat/lng while a
 * marker is dragged, and it reports drags and clicks to the marker's listener.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundThread;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.mileagetracker.maps.MapImageGenerator;
import com.solvenix.mileagetracker.maps.MapPoint;
import com.solvenix.mileagetracker.maps.MercatorProjection;
import com.solvenix.mileagetracker.maps.StaticMapIcon;
import com.solvenix.milesfortax.R;
import com.solvenix.util.LineBuilder;

import java.util.ArrayList;
import java.util.List;

public class EditDriveMapImageView
    extends AppCompatImageView
    {
    private static final ViewGroup.LayoutParams layoutParams =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private LockableScrollView scroller;
    /**
     * A press must move more than 10dp from its down point before it counts as a drag rather than
     * a click.
     */
    private float moveTolerance;
    /**
     * Extra 30dp around each icon that still counts as a hit, so small pins are easier to grab.
     */
    private float hPadding;
    private float vPadding;
    private boolean movedMoreThanTol;

    /**
     * The fetch needs both flags: measured is set by onMeasure and readyToFetchMap by createMap.
     */
    private boolean measured;
    private boolean readyToFetchMap;

    private boolean drawColorMakers;
    private boolean drawGrayScaleMarker;
    private int mapZoom;
    private MercatorProjection projector;

    protected int mapWidth;
    protected int mapHeight;
    /**
     * Ratio between the generator's canvas coordinates and screen coordinates; screen position
     * equals canvas position divided by this.
     */
    private float imageScale;

    private List<StaticMapIcon> markers = new ArrayList<>();
    /**
     * Points that only widen the map bounds and are never drawn.
     */
    private List<MapLatLng> unseenPoints = new ArrayList<>();
    private Bitmap bitmap;
    /**
     * Drawn centered on each marker's anchor, underneath the marker icon.
     */
    private Bitmap cross;
    private boolean fetchCompleted = false;
    private List<GpsFileRecord> gpsData = new ArrayList<>();
    private Paint paint = new Paint();
    private Runnable mapCompleteCallBack;
    private String cacheRoot = "unmarked_screen_images";
    private String cacheKey;

    private StaticMapIcon selected;
    /**
     * Offset between the finger and the marker anchor at touch down, so a dragged marker keeps its
     * grab point instead of jumping under the finger.
     */
    private float diffX;
    private float diffY;
    private long mouseDownTime;
    private float downX;
    private float downY;
    /**
     * Size limit handed to the generator; maxPixels keeps it within 100 to 1200.
     */
    private int pixels = 600;
    private boolean checkedForLockable;
    /**
     * Reused buffers for projection results, so each move event does not allocate new objects.
     */
    private MapLatLng latLng = new MapLatLng();
    private MapPoint point = new MapPoint();

    public EditDriveMapImageView(Context context, AttributeSet attrs)
        {
        super(context, attrs);

        cross = AndroidLayoutUtil.createBitMapFromSvg(context, R.drawable.ic_clearable_search_cancel_text);

        setLayoutParams(layoutParams);

        setImageResource(R.drawable.world_map_bw_png);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        hPadding = AndroidLayoutUtil.toDips(context, 30);
        vPadding = hPadding;
        moveTolerance = AndroidLayoutUtil.toDips(context, 10);
        }

    public EditDriveMapImageView(Context context)
        { this(context, null); }

    /**
     * Clears the inputs and allows createMap to start a new fetch; measured, bitmap and projector
     * are kept. setGpsData stores the caller's list itself, so this also empties that list.
     */
    public void init()
        {
        fetchCompleted = false;
        readyToFetchMap = false;
        markers.clear();
        gpsData.clear();
        unseenPoints.clear();
        }

    public void reset()
        { init(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // measured is set only once, so only the first measure can start a pending fetch; later
        // size changes do not refetch.
        if (!measured)
            {
            measured = true;
            if (readyToFetchMap)
                fetchMapAndDrawArtifactsOnIt();
            }
        }

    private void fetchMapAndDrawArtifactsOnIt()
        {
        if (!measured)
            return;

        // Read on the calling thread before the background work starts, and used both to size the
        // generator and to scale the final bitmap.
        final int width = getMeasuredWidth();

        final int height = getMeasuredHeight();

        new BackgroundThread(getContext())
            {
            MapImageGenerator generator;

            @Override
            public void doInBackground()
                {
                generator =
                    /* fetch the map and generate the image */
                    new MapImageGenerator(context, cacheRoot);
                generator.setDimensionsScaleTo(width, height, pixels);
                // Icons are an eighth of the map height; for example, a 600px map gives 75px
                // icons.
                generator.setIconSizePx(generator.getMapHeight() / 8);
                generator.setInnerLineWidthPx(3f);
                // make outer a bit bigger
                generator.setOuterLineWidthPx(6f);
                generator.setCacheKey(cacheKey);

                // compute bounds of path, markers and points before createImage
                generator.adjustBoundsForPath(gpsData);

                for (StaticMapIcon marker : markers)
                    generator.adjustBounds(marker);

                for (MapLatLng point : unseenPoints)
                    generator.adjustBounds(point);

                // An image is created only when at least one marker was added.
                if (!markers.isEmpty())
                    generator.createImage();
                }

            @Override
            public void onPostExecute()
                {
                if (generator.hasImage())
                    {
                    mapWidth = generator.getMapWidth();
                    mapHeight = generator.getMapHeight();
                    // Path first, then markers, so the markers are painted over the line.
                    generator.drawGpsPathData(gpsData);
                    if (drawGrayScaleMarker)
                        generator.drawMarkersGrayScale(markers);

                    if (drawColorMakers)
                        generator.drawMarkers(markers);

                    /* get the map image back as bitmap */
                    bitmap = generator.getBitMapData();
                    // Scaled to the measured view size because onDraw paints it at 0,0 with no
                    // further scaling.
                    if (bitmap != null)
                        bitmap = AndroidLayoutUtil.createScaledBitmap(bitmap, width, height, false);
                    else
                        setImageResource(R.drawable.world_map_bw_png_no_gps_data);
                    fetchCompleted = true;
                    projector = generator.getProjector();
                    mapZoom = generator.getMapZoom();
                    imageScale = generator.getImageScale();
                    Syslog.d("Image scale=" + imageScale);

                    // Needs projector, mapZoom, mapWidth, mapHeight and imageScale, which is why
                    // it runs only after all of them are set above.
                    computeMarkerLocationOnScreen();
                    invalidate();
                    // Runs only when an image was produced; on the fallback branch the callback is
                    // never called.
                    if (mapCompleteCallBack != null) mapCompleteCallBack.run();
                    }
                else
                    setImageResource(R.drawable.world_map_bw_png_no_gps_data);
                }

            @Override
            public void onException(Exception _e)
                { Syslog.e(_e); }
            }
            /* asynch call */
            .start();
        }

    public void setCacheRoot(String root)
        { cacheRoot = root; }

    private void showMarkers()
        {
        for (StaticMapIcon marker : markers)
            Syslog.d("marker x=" + marker.x + " y=" + marker.y + " l=" + marker.label);
        }

    public StaticMapIcon addMarker(String label, Bitmap bitmap, double lat, double lng)
        {
        StaticMapIcon marker = new StaticMapIcon(label, bitmap, lat, lng);
        markers.add(marker);
        return marker;
        }

    /**
     * Once readyToFetchMap is set, later calls only replace the callback and start no new fetch
     * until init clears the flag.
     */
    public synchronized void createMap(Runnable completionCallback)
        {
        mapCompleteCallBack = completionCallback;
        if (!readyToFetchMap)
            {
            readyToFetchMap = true;
            if (measured)
                fetchMapAndDrawArtifactsOnIt();
            }
        }

    public void setCacheKey(String cacheKey)
        { this.cacheKey = cacheKey; }

    public void adjustBounds(MapLatLng point)
        { unseenPoints.add(point); }

    public void setGpsData(List<GpsFileRecord> items)
        { gpsData = items; }

    private void linkToScrollerIfAny()
        {
        scroller = LockableScrollView.getLockableScrollView(this);
        checkedForLockable = true;
        }

    @Override
    protected void onDraw(Canvas canvas)
        {
        super.onDraw(canvas);
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, paint);

        // Markers are drawn only after a successful fetch has set projector. Each icon is placed
        // bottom-centered on its anchor, so the tip of the pin sits on the point.
        if (projector != null)
            for (StaticMapIcon marker : markers)
                {
                canvas.drawBitmap
                    (cross,
                     marker.x - (cross.getWidth() / 2f),
                     marker.y - (cross.getHeight() / 2f),
                     paint);
                
                canvas.drawBitmap
                    (marker.icon,
                     marker.x - (marker.icon.getWidth() / 2f),
                     marker.y - marker.icon.getHeight(),
                     paint);
                }
        }

    private void computeMarkerLocationOnScreen()
        {
        for (StaticMapIcon marker : markers)
            computeMarkerLocationOnScreen(marker);
        }

    /**
     * Example: a canvas position of (300,150) with imageScale 2 puts the marker at screen
     * (150,75).
     */
    private void computeMarkerLocationOnScreen(StaticMapIcon marker)
        {
        projector.getCanvasPosition(marker.lat, marker.lng, mapZoom, mapWidth, mapHeight, point);
    
        marker.x = point.getX() / imageScale;
        marker.y = point.getY() / imageScale;
        }

    /**
     * Inverse of the projection above: screen coordinates are multiplied back by imageScale, then
     * turned into lat/lng.
     */
    private void computeLatLngFromMakerPosition(StaticMapIcon marker)
        {
        float x = marker.x * imageScale;
        float y = marker.y * imageScale;

        projector.getLatLngCanvasPosition(x, y, mapZoom, mapWidth, mapHeight, latLng);
        marker.lat = latLng.lat;
        marker.lng = latLng.lng;
        }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        switch (event.getAction())
            {
            // A marker can be hit only after a fetch has completed. Returning false on a miss
            // means this view gets no further events for the gesture, so a miss never becomes a
            // drag or click here.
            case MotionEvent.ACTION_DOWN:
                if (!checkedForLockable)
                    linkToScrollerIfAny();

                mouseDownTime = System.currentTimeMillis();
                float x = event.getX();
                float y = event.getY();
                selected = fetchCompleted ? getStaticMapIcon(x, y) : null;

                if (selected == null)
                    {
                    LineBuilder lb = new LineBuilder();
                    lb.append
                        ("\nonTouchEvent x="
                         + (int) x
                         + " y="
                         + (int) y
                         + " fetchCompleted="
                         + fetchCompleted
                         + " [ACTION_DOWN] hit=false\n");
                    for (StaticMapIcon marker : markers)
                        lb.append("marker " + marker + "\n");
                    Syslog.d(lb.toString());
                    }
                else
                    Syslog
                        .d("\nonTouchEvent x="
                           + (int) x
                           + " y="
                           + (int) y
                           + " fetchCompleted="
                           + fetchCompleted
                           + " [ACTION_DOWN] hit="
                           + selected
                           + "\n");

                movedMoreThanTol = false;
                if (selected != null)
                    {
                    downX = event.getX();
                    downY = event.getY();
                    diffX = event.getX() - selected.x;
                    diffY = event.getY() - selected.y;

                    // Stops the enclosing scroll view from taking the drag while a marker is held;
                    // ACTION_UP and ACTION_CANCEL turn scrolling back on.
                    if (scroller != null)
                        scroller.setScrollingEnabled(false);

                    // Projects lat/lng to the screen and then back, so both of the marker's
                    // coordinate pairs agree before any drag starts.
                    computeMarkerLocationOnScreen(selected);
                    computeLatLngFromMakerPosition(selected);
                    return true;
                    }
                return false;

            case MotionEvent.ACTION_CANCEL:
                if (scroller != null) scroller.setScrollingEnabled(true);
                return true;

            case MotionEvent.ACTION_UP:
                {
                if (scroller != null) scroller.setScrollingEnabled(true);
                // A click is only a press that never moved past the tolerance and lasted under 3
                // seconds.
                if (!movedMoreThanTol)
                    {
                    long now = System.currentTimeMillis();
                    if ((now - mouseDownTime) < 3000)
                        performClick();
                    }
                return true;
                }

            // Move events land here. movedMoreThanTol latches once it is exceeded; for example,
            // moving from (100,100) to (106,108) is exactly 10px away, which is not more than a
            // 10px tolerance.
            default:
                if (selected != null)
                    {
                    if (!movedMoreThanTol)
                        movedMoreThanTol =
                            getDistance(downX, downY, event.getX(), event.getY()) > moveTolerance;

                    // A non-editable marker is not moved, but its movement still counts, so the
                    // release is not treated as a click.
                    if (!selected.isEditable())
                        return false;

                    if (movedMoreThanTol && projector != null)
                        {
                        // Subtracting the grab offset keeps the marker at the same spot under the
                        // finger.
                        selected.x = event.getX() - diffX;
                        selected.y = event.getY() - diffY;

                        computeLatLngFromMakerPosition(selected);
                        StaticMapIcon.MarkerPositionListener listener = selected.getListener();
                        if (listener != null)
                            listener.markerDragged(selected.lat, selected.lng);

                        invalidate();
                        }
                    return true;
                    }
            }
        return false;
        }

    private float getDistance(float xa, float ya, float xb, float yb)
        { return (float) Math.sqrt((xa - xb) * (xa - xb) + (ya - yb) * (ya - yb)); }

    /**
     * Returns the first marker in list order whose padded box contains the point. Example: a 40x50
     * icon anchored at (200,300) gives mx=180 and my=250, so it is hit for x in 150..250 and y in
     * 220..330. The bottom edge uses hPadding, which equals vPadding.
     */
    private StaticMapIcon getStaticMapIcon(float x, float y)
        {
        for (StaticMapIcon marker : markers)
            {
            float mx = marker.x - (marker.icon.getWidth() / 2f);
            float my = marker.y - marker.icon.getHeight();
            if (x >= mx - hPadding
                && x <= mx + marker.icon.getWidth() + hPadding
                && y >= my - vPadding
                && y <= my + marker.icon.getHeight() + hPadding)
                return marker;
            }
        return null;
        }

    public int getMapZoom()
        { return mapZoom; }

    public void setDrawColorMakers(boolean value)
        { drawColorMakers = value; }
    
    public void setDrawGrayScaleMarker(boolean value)
        { drawGrayScaleMarker = value; }

    /**
     * When a marker is selected, its listener gets the click instead of the view's own click
     * handling.
     */
    public boolean performClick()
        {
        Syslog.d("performClick");
        if (selected != null)
            {
            StaticMapIcon.MarkerPositionListener listener = selected.getListener();
            if (listener != null) listener.markerClicked();
            return true;
            }
        return super.performClick();
        }

    /**
     * Clamps to 100..1200, for example 50 becomes 100 and 2000 becomes 1200; the new limit applies
     * only to the next fetch.
     */
    public void maxPixels(int pixels)
        {
        if (pixels < 100) pixels = 100;

        this.pixels = pixels > 1200? 1200 : pixels;
        }
    }
