package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.util.DateUtil;

import java.io.IOException;

/**
 * A time in milliseconds, shown as local date and time.
 */
public class DBColumnDate extends DBColumn {
	private long value;

	public DBColumnDate(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_DATE;
	}

	@Override
	public void init() {
		value = 0;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readLong();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeLong(value);
	}

	@Override
	Number getNumber() {
		return value;
	}

	@Override
	void setNumber(Number value) {
		this.value = value.longValue();
	}

	@Override
	public String toString() {
		return DateUtil.formatDateAndTime(value);
	}
}
