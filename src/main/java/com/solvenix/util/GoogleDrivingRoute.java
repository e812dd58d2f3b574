/*
 * Holds the driving directions for one route along with its summary text.
 */
package com.solvenix.util;

import java.util.ArrayList;
import java.util.List;

public class GoogleDrivingRoute {
    public List<GoogleDrivingDirection> drivingDirections = new ArrayList<>();
    public String summary;
}
