package com.solvenix.datatools.bcsv;

/**
 * function that is applied to a cursor and tells how to continue the scan
 */
public interface DBSelectFunction {
	/**
	 * @param cursor the current cursor
	 * @return DBScan how to continue the scan
	 */
	public DBScan apply(DBCursor cursor);
}
