/*
 * Long column of a DBSchema, and the base of DBColumnDate: init resets the current value to 0, and
 * the binary streams write and read it as a 64-bit long.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

public class DBColumnLong extends DBColumn {
	private long value;

	public DBColumnLong(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_LONG;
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
		// A double is truncated toward zero, so 3.99 gives 3.
		this.value = value.longValue();
	}
}
