/*
 * Supplies the current time in milliseconds through a single method.
 */
package com.solvenix.mileagetracker.data;

public interface TimeProvider {
    long currentTimeMillis();
}
