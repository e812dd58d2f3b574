package com.solvenix.datatools;

/**
 * A record whose values are written by column name.
 */
public interface KeyedOutputRecord {

	public void setIsoDate(String name, long value);

	public void setTimeStamp(String name, long value);

	public void setDouble(String name, double value);

	/**
	 * @param format String.format pattern used where the value is kept as text
	 */
	public void setDouble(String name, String format, double value);

	public void setFloat(String name, float value);

	public void setFloat(String name, String format, float value);

	public void setInt(String name, int value);

	public void setShort(String name, short value);

	public void setLong(String name, long value);

	public void setString(String name, String value);
}
