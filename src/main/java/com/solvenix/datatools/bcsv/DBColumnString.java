package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Text value; null is kept as null. Numbers are stored as their text.
 */
public class DBColumnString extends DBColumn {
	private String value;

	/**
	 * String.format pattern CSVCursor uses for numbers set without a format of their own; none when
	 * null or empty.
	 */
	public String format;

	public DBColumnString(String columnName) {
		super(columnName);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return TYPE_STRING;
	}

	@Override
	public void init() {
		value = null;
	}

	@Override
	public void readDataStream(BinaryInputStream is) throws IOException {
		value = is.readString();
	}

	@Override
	public void writeDataStream(BinaryOutputStream os) throws IOException {
		os.writeString(value);
	}

	/**
	 * Text that is not a number gives 0.
	 */
	@Override
	Number getNumber() {
		try {
			return new BigDecimal(value.trim());
		} catch (Exception ignore) {
		}
		return 0;
	}

	@Override
	void setNumber(Number value) {
		this.value = String.valueOf(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
