/*
 * Integer codes for map drawing modes; Prop defaults prefShowMapWhenEditing to
 * DRAW_MAP_MODE_STATIC_CACHE.
 */
package com.solvenix.mileagetracker.control;

public interface PropValues
{
  public static final int DRAW_MAP_MODE_NO_MAP = 0;
  public static final int DRAW_MAP_MODE_GOOGLE_WEB = 1;
  public static final int DRAW_MAP_MODE_STATIC_CACHE = 2;
}
