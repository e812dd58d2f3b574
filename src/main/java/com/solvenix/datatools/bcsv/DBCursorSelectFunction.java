package com.solvenix.datatools.bcsv;

/**
 * function that is applied to the cursor of every record
 */
public interface DBCursorSelectFunction {
	public void apply(DBCursor cursor);
}
