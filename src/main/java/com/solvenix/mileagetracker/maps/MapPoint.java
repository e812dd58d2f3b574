package com.solvenix.mileagetracker.maps;

/**
 * A point in Mercator world units or canvas pixels (see MercatorProjection).
 */
public class MapPoint
    {
    public double x;
    public double y;

    public MapPoint()
        {
        }

    public MapPoint(double x, double y)
        {
        this.x = x;
        this.y = y;
        }

    public float getX()
        {
        return (float) x;
        }

    public float getY()
        {
        return (float) y;
        }
    }
