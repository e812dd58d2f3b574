package com.solvenix.datatools;

/**
 * A record that reads and writes its fields through a keyed cursor.
 */
public interface KeyedDataRecord {

	public void readFromCursor(KeyedInputRecord cursor);

	public void writeToCursor(KeyedOutputRecord cursor);
}
