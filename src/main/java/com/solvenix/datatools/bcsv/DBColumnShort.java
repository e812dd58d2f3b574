/*
 * Short column of a DBSchema: init resets the current value to 0, and the binary streams write and
 * read it as a 16-bit short.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

public class DBColumnShort extends DBColumn {
	private short value;

	public DBColumnShort(String columnName) {
		super(columnName);
	}

	@Override
	public int getType() {
		return TYPE_SHORT;
	}

	@Override
	public void init() {
		value = 0;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readShort();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeShort(value);
	}

	@Override
	Number getNumber() {
		return value;
	}

	@Override
	void setNumber(Number value) {
		// Values outside -32768..32767 wrap around, so an Integer of 40000 gives -25536.
		this.value = value.shortValue();
	}
}
