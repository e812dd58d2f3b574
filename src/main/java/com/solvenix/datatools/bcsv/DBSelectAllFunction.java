package com.solvenix.datatools.bcsv;

/**
 * function that is applied to a cursor
 */
public interface DBSelectAllFunction {
	/**
	 * Returns nothing, so unlike DBSelectFunction it cannot steer the scan.
	 */
	public void apply(DBCursor field);
}
