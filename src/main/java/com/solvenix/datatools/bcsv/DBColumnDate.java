package com.solvenix.datatools.bcsv;

import com.solvenix.util.DateUtil;

/**
 * A time in milliseconds, stored as a long and shown as local date and time.
 */
public class DBColumnDate extends DBColumnLong {

	public DBColumnDate(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_DATE;
	}

	@Override
	public String toString() {
		return DateUtil.formatDateAndTime(getNumber().longValue());
	}
}
