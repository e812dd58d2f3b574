/*
 * Read side of a keyed record: each getter fetches the value of the named column and converts it
 * to the requested type, as DBCursor does for typed columns.
 */
package com.solvenix.datatools;

/**
 * A record whose values are read by column name.
 */
public interface KeyedInputRecord {

	public int getInt(String name);

	public long getLong(String name);

	public double getDouble(String name);

	public double getDouble(String name, double missingValue);

	public float getFloat(String name);

	public String getString(String name);

	public long getFromIsoDate(String name);

	public long getIsoDate(String name);

	public long getTimeStamp(String name);
}
