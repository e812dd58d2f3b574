package com.solvenix.datatools.bcsv;

/**
 * function that is applied to a cursor during an update
 */
public interface DBUpdateFunction {
	/**
	 * Returns a boolean per cursor; the caller decides its meaning.
	 */
	public boolean apply(DBCursor cursor);
}
