package com.solvenix.datatools.bcsv;

/**
 * function that is applied to a typed value
 */
public interface DBSelectAllTypeFunction<T> {
	/**
	 * Receives a typed value; returns nothing, so cannot steer the scan.
	 */
	public void apply(T field);
}
