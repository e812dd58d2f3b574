/*
 * Float column of a DBSchema: init resets the current value to 0, and the binary streams write and
 * read it as a float.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

public class DBColumnFloat extends DBColumn {
	private float value;

	public DBColumnFloat(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_FLOAT;
	}

	@Override
	public void init() {
		value = 0;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readFloat();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeFloat(value);
	}

	@Override
	Number getNumber() {
		return value;
	}

	@Override
	void setNumber(Number value) {
		// A double is narrowed to the nearest float, so 0.1 reads back as 0.10000000149011612
		// through getNumber().doubleValue().
		this.value = value.floatValue();
	}
}
