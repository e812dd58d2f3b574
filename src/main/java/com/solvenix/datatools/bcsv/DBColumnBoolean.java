/*
 * Boolean column of a DBSchema: init resets the value to false, the binary streams write and read
 * it as one boolean, and its text is "true" or "false" rather than its number.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

/**
 * As a number the value is 1 for true and 0 for false.
 */
public class DBColumnBoolean extends DBColumn {
	private boolean value;

	public DBColumnBoolean(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_BOOLEAN;
	}

	@Override
	public void init() {
		value = false;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readBoolean();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeBoolean(value);
	}

	@Override
	Number getNumber() {
		return value ? 1 : 0;
	}

	@Override
	void setNumber(Number value) {
		// Any number is first cut to int, so 2 gives true but 0.5 becomes 0 and gives false.
		this.value = value.intValue() != 0;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
