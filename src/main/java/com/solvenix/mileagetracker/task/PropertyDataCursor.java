/*
 * Adapts one PropertyData object to the keyed record read and write interfaces, forwarding each
 * typed setter and getter to it by name. Dates and timestamps are stored as plain long values. The
 * formatted setters store a string rather than a number.
 */
package com.solvenix.mileagetracker.task;

import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.property.PropertyData;

import java.util.Locale;

public class PropertyDataCursor implements KeyedOutputRecord, KeyedInputRecord {

	/**
	 * Backing store that every call reads or writes directly.
	 */
	private final PropertyData req;

	public PropertyDataCursor(PropertyData req) {
		this.req = req;
	}

	/**
	 * The ISO-date and timestamp setters store the raw long, exactly as setLong does, with no
	 * formatting.
	 */
	@Override
	public void setIsoDate(String name, long value) {
		req.setProperty(name, value);
	}

	@Override
	public void setTimeStamp(String name, long value) {
		req.setProperty(name, value);
	}

	@Override
	public void setDouble(String name, double value) {
		req.setProperty(name, value);
	}

	@Override
	public void setFloat(String name, float value) {
		req.setProperty(name, value);
	}

	@Override
	public void setInt(String name, int value) {
		req.setProperty(name, value);
	}

	@Override
	public void setShort(String name, short value) {
		req.setProperty(name, value);
	}

	@Override
	public void setLong(String name, long value) {
		req.setProperty(name, value);
	}

	@Override
	public void setString(String name, String value) {
		req.setProperty(name, value);
	}

	@SuppressWarnings("boxing")
	@Override
	public void setFloat(String name, String format, float value) {
		// Formatted with Locale.ROOT so the decimal separator is always a dot.
		req.setProperty(name, String.format(Locale.ROOT, format, value));
	}

	/**
	 * Stores the formatted text, not the number. For example, format %.3f with 2.71828 stores
	 * "2.718".
	 */
	@SuppressWarnings("boxing")
	@Override
	public void setDouble(String name, String format, double value) {
		req.setProperty(name, String.format(Locale.ROOT, format, value));
	}

	/**
	 * Passes 0 in the position where getDouble(name, missingValue) passes its missingValue.
	 */
	@Override
	public int getInt(String name) {
		return req.getInt(name, 0);
	}

	@Override
	public long getLong(String name) {
		return req.getLong(name, 0);
	}

	@Override
	public double getDouble(String name) {
		return req.getDouble(name, 0);
	}

	@Override
	public float getFloat(String name) {
		return req.getFloat(name, 0);
	}

	@Override
	public String getString(String name) {
		return req.getString(name);
	}

	/**
	 * Both ISO-date getters read the stored long, which matches what setIsoDate writes.
	 */
	@Override
	public long getFromIsoDate(String name) {
		return req.getLong(name, 0);
	}

	@Override
	public long getIsoDate(String name) {
		return req.getLong(name, 0);
	}

	@Override
	public long getTimeStamp(String name) {
		return req.getLong(name, 0);
	}

	@Override
	public double getDouble(String name, double missingValue) {
		return req.getDouble(name, missingValue);
	}

	/**
	 * Delegates to the string form of PropertyData.
	 */
	@Override
	public String toString() {
		return req.toString();
	}
}
