package com.solvenix.support;

/**
 * Callback for a single selected time, given as a long timestamp.
 */
public interface TimeChangeListener {
	/**
	 * Sets the time with the given timestamp
	 */
	void setTime(long timestamp);
}
