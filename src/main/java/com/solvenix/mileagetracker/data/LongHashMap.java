package com.solvenix.mileagetracker.data;

import java.util.HashMap;

/**
 * A hash map keyed by a long, such as a drive's entry date.
 */
public class LongHashMap<V> extends HashMap<Long, V> {
}
