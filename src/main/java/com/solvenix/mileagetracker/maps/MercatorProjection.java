/*
 * Converts between latitude/longitude and Web Mercator world coordinates. In these coordinates the
 * whole world is a 256-unit square at zoom 0, and each zoom level doubles the pixel scale. An
 * instance is fixed on one center point, computed once as centerPx. getBounds, getCanvasPosition
 * and getLatLngCanvasPosition measure everything as offsets from that center, scaled by 2^zoom and
 * shifted by half the image size. fromLatLngToPoint and fromPointToLatLng are inverses of each
 * other, apart from the clamp near the poles.
 */
package com.solvenix.mileagetracker.maps;

import com.solvenix.mileagetracker.data.MapLatLng;

public class MercatorProjection
    {
    private final static float MERCATOR_RANGE = 256;
    private final MapPoint pixelOrigin;
    private final double pixelsPerLonDegree;
    private final double pixelsPerLonRadian;
    /**
     * World coordinates of the center point, set once by the public constructors and used as the
     * reference for all canvas conversions.
     */
    private MapPoint centerPx;

    /**
     * The world origin sits at 128,128, the middle of the 256 square. Longitude maps linearly at
     * 256/360 ≈ 0.711 units per degree, and pixelsPerLonRadian ≈ 40.74 scales the latitude log
     * term.
     */
    private MercatorProjection ()
        {
        pixelOrigin = new MapPoint(MERCATOR_RANGE / 2, MERCATOR_RANGE / 2);
        pixelsPerLonDegree = MERCATOR_RANGE / 360;
        pixelsPerLonRadian = MERCATOR_RANGE / (2 * Math.PI);
        }

    public MercatorProjection(MapLatLng centerLatLng)
        {
        this () ;
        setCenterPx(centerLatLng);
        }

    public MercatorProjection(double lat, double lng)
        {
        this (new MapLatLng(lat,lng)) ;
        }

    private void setCenterPx(MapLatLng centerLatLng)
        {
        this.centerPx = fromLatLngToPoint(centerLatLng);
        }

    /**
     * lat/lng bounds visible around the center at the given zoom, less the borders on each side
     */
    public MapLatLngBounds getBounds(float zoom, int widthPixels, int heightPixels, int topDpi, int bottomDpi, int leftDpi, int rightDpi ) {
        // Borders that take up the whole image leave no visible area, so this throws rather than
        // return an inverted box.
        if ( widthPixels-leftDpi-rightDpi <= 0 ) {
            throw new IllegalStateException("map width is "+widthPixels+" left="+leftDpi+" right="+rightDpi+" borders leave no width");
        }
        if ( heightPixels-topDpi-bottomDpi <=0 ) {
            throw new IllegalStateException("map height is "+heightPixels+" top="+topDpi+" bottom="+bottomDpi+" borders leave no height");
        }
        // One world unit is 2^zoom screen pixels; at zoom 16, the 540 px half width of a 1080 px
        // image spans 540/65536 ≈ 0.0082 world units.
        float  scale = (float) Math.pow(2, zoom);
        MapPoint aCheckPaintPoint = centerPx;
        double cx1 = aCheckPaintPoint.x -  ( widthPixels/2.0F - leftDpi )/ scale;
        // Screen y grows downward, so the south-west corner lies below the center (larger y) and
        // the north-east corner above it (smaller y). Each half extent is shortened by the border
        // on its side.
        double cy1 = aCheckPaintPoint.y +  ( heightPixels/2.0F - bottomDpi )/ scale;// scale== 2^zoom
        MapLatLng swCorner = fromPointToLatLng(new MapPoint(cx1, cy1));
        double cx2 = aCheckPaintPoint.x +  ( widthPixels/2.0F - rightDpi )/ scale;
        double cy2 = aCheckPaintPoint.y -  ( heightPixels/2.0F - topDpi )/ scale;// scale== 2^zoom
        MapLatLng neCorner = fromPointToLatLng(new MapPoint(cx2, cy2));
        // Feeding both corners through adjustBounds sorts them into min and max edges; a corner at
        // exactly 0,0 would be skipped.
        MapLatLngBounds mapLatLngBounds = new MapLatLngBounds();
        mapLatLngBounds.adjustBounds(swCorner);
        mapLatLngBounds.adjustBounds(neCorner);
        return mapLatLngBounds;
        }

    public MapLatLngBounds getBounds(float zoom, int widthPixels, int heightPixels ) {
        return getBounds(zoom,widthPixels,heightPixels,0,0,0,0);
        }

    /**
     * this code assumes stuff is from the center when its relative to the google image top(0) left(0)
     */
    public MapPoint getCanvasPosition(double latitude, double longitude, float zoom, int widthPixels, int heightPixels)
        {
        double  scale = Math.pow(2, zoom);
        MapPoint aCheckPaintPoint = fromLatLngToPoint(latitude, longitude);
        // The offset from the center in world units, times 2^zoom, gives pixels; adding half the
        // image moves the origin to the top-left corner, so the center itself lands at width/2,
        // height/2.
        double dx = ( aCheckPaintPoint.x - centerPx.x ) * scale;
        dx+=(widthPixels/2.0F);
        double dy = ( aCheckPaintPoint.y - centerPx.y ) * scale;// scale== 2^zoom
        dy+=(heightPixels/2.0F);
        return new MapPoint(dx,dy);
        }

    /**
     * same thing as above but lets minimize memory allocation by passing in the MapPoint instead
     * @param aCheckPaintPoint out
     */
    public void getCanvasPosition(double latitude, double longitude, float zoom, int widthPixels, int heightPixels, MapPoint aCheckPaintPoint)
        {
        double  scale = Math.pow(2, zoom);
        // The passed point first receives world coordinates and is then overwritten with canvas
        // coordinates, so its incoming value is ignored.
        fromLatLngToPoint(latitude,longitude,aCheckPaintPoint) ;
        double dx = ( aCheckPaintPoint.x - centerPx.x ) * scale;
        dx+=(widthPixels/2.0F);
        double dy = ( aCheckPaintPoint.y - centerPx.y ) * scale;// scale== 2^zoom
        dy+=(heightPixels/2.0F);
        aCheckPaintPoint.x=dx;
        aCheckPaintPoint.y=dy;
        }

    /**
     * this version passes in the LatLng to minimize garbage, just will assemble the canvas position into the LatLng
     */
    public void getLatLngCanvasPosition(double canvasX, double canvasY, float zoom, int widthPixels, int heightPixels, MapLatLng latLng)
        {
        // Undoes getCanvasPosition: subtract half the image, divide by 2^zoom, add the center,
        // then convert back to lat/lng into the passed object.
        double  scale = Math.pow(2, zoom);
        // assumes center of google map is center of image all the time
        double cx = (canvasX-( widthPixels/2.0F )) / scale;
        cx += centerPx.x ;
        double cy = (canvasY-( heightPixels/2.0F )) / scale; // scale== 2^zoom
        cy += centerPx.y ;
        fromPointToLatLng(cx, cy, latLng);
        }

    protected void fromPointToLatLng(double x, double y, MapLatLng mapLatLng)
        {
        // Inverse Mercator: longitude is linear in x, and latitude comes from 2·atan(e^v) − π/2;
        // for example, y = 128 gives v = 0 and latitude 0.
        mapLatLng.lng = (x - this.pixelOrigin.x) / this.pixelsPerLonDegree;
        double v = (y - this.pixelOrigin.y) / -this.pixelsPerLonRadian;
        double latRadians = 2 * Math.atan(Math.exp(v)) - Math.PI / 2;
        mapLatLng.lat = radiansToDegrees(latRadians);
        }

    protected void fromLatLngToPoint(double lat, double lng, MapPoint mapPoint)
        {
        // Forward Mercator: lng 0 gives x = 128 and lng 180 gives 256, and y = 128 −
        // 40.74·atanh(sin lat), so northern latitudes get smaller y.
        mapPoint.x = this.pixelOrigin.x + lng * pixelsPerLonDegree;
        double siny = boundSinCos(Math.sin(degreesToRadians(lat)));
        mapPoint.y = pixelOrigin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian;
        }

    /**
     * Same formula as the out-parameter version, but returns a new point.
     */
    protected MapPoint fromLatLngToPoint(MapLatLng latlng)
        {
        double aX = pixelOrigin.x + latlng.lng * pixelsPerLonDegree;
        double siny = boundSinCos(Math.sin(degreesToRadians(latlng.lat)));
        double aY = pixelOrigin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian;
        return new MapPoint(aX, aY);
        }

    private MapPoint fromLatLngToPoint(double lat, double lng)
        {
        double aX = pixelOrigin.x + lng * pixelsPerLonDegree;
        double siny = boundSinCos(Math.sin(degreesToRadians(lat)));
        double aY = pixelOrigin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian;
        return new MapPoint(aX, aY);
        }

    private MapLatLng fromPointToLatLng(MapPoint a)
        {
        double aLng = (a.x - this.pixelOrigin.x) / this.pixelsPerLonDegree;
        double v = (a.y - this.pixelOrigin.y) / -this.pixelsPerLonRadian;
        double latRadians = 2 * Math.atan(Math.exp(v)) - Math.PI / 2;
        double aLat = radiansToDegrees(latRadians);
        return new MapLatLng(aLat, aLng);
        }


    private static double degreesToRadians(double deg)
        {
        return deg * (Math.PI / 180);
        }

    private static double radiansToDegrees(double rad)
        {
        return rad / (Math.PI / 180);
        }

    /**
     * clamps the sine so the log above stays finite
     */
    private static double boundSinCos(double sinVal)
        {
        // Clamping at ±0.999999 keeps the log finite, which caps latitudes within roughly 0.08
        // degrees of either pole.
        if (sinVal > .999999)
            return .999999;
        else if (sinVal < -.999999)
            return -.999999;
        return sinVal;
        }

    }
