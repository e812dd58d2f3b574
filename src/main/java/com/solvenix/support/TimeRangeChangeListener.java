package com.solvenix.support;

/**
 * This listener is for range time select actions The first param is the start
 * date, the second is the end date for range select
 */
public interface TimeRangeChangeListener {
	/**
	 * Selects a time range, the first time is the start time, the second is the
	 * end time
	 */
	void selectTimeRange(long time1,
			long time2);

	/**
	 * Selects a custom time range, the first time is the start time, the second
	 * is the end time
	 */
	void selectCustomRange(long time1,
			long time2);
}
