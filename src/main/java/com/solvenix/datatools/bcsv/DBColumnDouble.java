/*
 * Double column of a DBSchema: init resets the current record's value to 0, the binary streams
 * write and read it as a double, and setNumber takes any Number through doubleValue.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

public class DBColumnDouble extends DBColumn {
	private double value;

	public DBColumnDouble(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_DOUBLE;
	}

	@Override
	public void init() {
		value = 0;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readDouble();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeDouble(value);
	}

	@Override
	Number getNumber() {
		return value;
	}

	@Override
	void setNumber(Number value) {
		this.value = value.doubleValue();
	}
}
