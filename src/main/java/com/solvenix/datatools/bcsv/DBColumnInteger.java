/*
 * Int column of a DBSchema: init resets the current value to 0, and the binary streams write and
 * read it as a 32-bit int.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

public class DBColumnInteger extends DBColumn {
	private int value;

	public DBColumnInteger(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_INT;
	}

	@Override
	public void init() {
		value = 0;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readInt();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeInt(value);
	}

	@Override
	Number getNumber() {
		return value;
	}

	@Override
	void setNumber(Number value) {
		// A double is truncated toward zero, so 2.9 gives 2; a long keeps only its low 32 bits.
		this.value = value.intValue();
	}
}
