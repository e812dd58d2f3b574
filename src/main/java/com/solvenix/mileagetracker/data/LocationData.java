/*
 * Holds one location fix (latitude, longitude, speed, accuracy and a millisecond time) that
 * converts to and from XML elements with attributes lat, lng, v, r and t. Pairs of fixes give
 * distances in miles via Haversine, and speed and distance convert through a constant factor of
 * 1.466667.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.xmlparser.XmlAttributeMap;
import com.solvenix.datatools.xmlparser.XmlElement;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

import java.util.Locale;

public class LocationData
{
  @XmlAttributeMap(name = "lat", format = "%.6f")
  public final double lat;
  @XmlAttributeMap(name = "lng", format = "%.6f")
  public final double lng;
  @XmlAttributeMap(name = "v", format = "%.2f")
  public double speed;
  @XmlAttributeMap(name = "r", format = "%.2f")
  public final double accuracy;
  @XmlAttributeMap(name = "t", format = "iso")
  public long time;

  /**
   * The fix is stamped with the current time at construction.
   */
  public LocationData(double lat, double lng, double speed, double accuracy)
  {
    this.lat = lat;
    this.lng = lng;
    this.speed = speed;
    this.accuracy = accuracy;
    time = System.currentTimeMillis();
  }

  /**
   * Missing attributes read as 0, including a time of 0 when t is absent.
   */
  public LocationData(XmlElement pt)
  {
    lat = pt.getAttributeDouble("lat", 0.0);
    lng = pt.getAttributeDouble("lng", 0.0);
    accuracy = pt.getAttributeDouble("r", 0.0);
    speed = pt.getAttributeDouble("v", 0.0);
    time = pt.getAttributeIsoDate("t", 0);
  }

  /**
   * Values are formatted through UserUtil and DateUtil helpers.
   */
  public XmlElement toXml(String elementName)
  {
    return new XmlElement(elementName, "lat", UserUtil.fCords(lat), "lng", UserUtil.fCords(lng), "v", UserUtil.fMeters(speed), "t", DateUtil.formatDateAndTime(time), "r", UserUtil.fMeters(accuracy));
  }

  @Override
  public String toString()
  {
    return String.format(Locale.US, "%s, lat=%.6f lng=%.6f r=%3.1f v=%.1f", DateUtil.formatDateAndTime(time), lat, lng, accuracy, speed);
  }

  /**
   * Elapsed seconds since this fix times speed times 1.466667; e.g. 10 s at speed 2 gives about
   * 29.33.
   */
  public double computeTraveled(long currentTimeMillis)
  {
    double time = currentTimeMillis - this.time;
    return (time / 1000.0) * speed * 1.466667;
  }

  /**
   * Haversine miles divided by 1.466667 and by elapsed seconds; equal timestamps give an infinite
   * or NaN result.
   */
  public double computeSpeed(LocationData prevLocation)
  {
    double time = this.time - prevLocation.time;
    double distance = calculateRadius(prevLocation);
    return distance / 1.466667 / (time / 1000.0);
  }

  /**
   * Returns the previous fix's speed if below the derived speed, else this fix's speed if below
   * it, else the derived speed; e.g. speeds 5 and 3 with derived 4 return 3.
   */
  public double computeMinSpeed(LocationData prevLocation)
  {
    double time = this.time - prevLocation.time;
    double distance = (calculateRadius(prevLocation) / 1.4666667) / (time / 1000.0);

    if (prevLocation.speed < distance)
    {
      return prevLocation.speed;
    }
    if (speed < distance)
    {
      return speed;
    }
    return distance;
  }

  /**
   * Reduces the distance by each fix's accuracy times 3.2 and returns the smaller value, or 0 if
   * either is negative; e.g. distance 1.0 and accuracies 0.1 and 0.2 give 0.68 and 0.36, so 0.36.
   */
  public double calculateMinRadius(LocationData l2)
  {
    double r = calculateRadius(this, l2);
    double d1 = (r - (accuracy * 3.2));
    double d2 = (r - (l2.accuracy * 3.2));
    if (d1 < 0.0) return 0.0;
    if (d2 < 0.0) return 0.0;
    return (d1 < d2) ? d1 : d2;
  }

  public double calculateRadius(LocationData l2)
  {
    return calculateRadius(this, l2);
  }

  /**
   * Great-circle distance in miles between the two fixes.
   */
  public static double calculateRadius(LocationData l1, LocationData l2)
  {
    return Haversine.calculateRadiusMiles(l1.lat, l1.lng, l2.lat, l2.lng);
  }

  /**
   * Absolute difference in milliseconds, so the argument's order relative to this fix does not
   * matter.
   */
  public long getTimeDiff(long previousTime)
  {
    long dif = previousTime - time;
    if (dif < 0L)
      dif = -dif;
    return dif;
  }


}
