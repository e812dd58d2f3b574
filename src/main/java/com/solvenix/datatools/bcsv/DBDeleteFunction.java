package com.solvenix.datatools.bcsv;

/**
 * function that is applied to a cursor during a delete
 */
public interface DBDeleteFunction {
	/**
	 * @return true to delete the record under the cursor
	 */
	public boolean apply(DBCursor cursor);
}
