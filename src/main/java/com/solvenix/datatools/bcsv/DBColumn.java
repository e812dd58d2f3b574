package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;

import java.io.IOException;

/**
 * One named, typed column of a DBSchema holding the value of the current record.
 */
public abstract class DBColumn implements DBColumnTypes {
	private String columnName;

	/**
	 * Written to the header after the type code.
	 */
	protected short modifier;

	protected DBColumn(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return the type code stored in the header, one of DBColumnTypes
	 */
	public abstract int getType();

	/**
	 * Resets the value before a record is read or written.
	 */
	public abstract void init();

	public abstract void readDataStream(BinaryInputStream is) throws IOException;

	public abstract void writeDataStream(BinaryOutputStream os) throws IOException;

	/**
	 * The value as a number, for the typed getters of DBCursor.
	 */
	abstract Number getNumber();

	abstract void setNumber(Number value);

	/**
	 * The value as text; a number column gives its number's text.
	 */
	@Override
	public String toString() {
		return String.valueOf(getNumber());
	}
}
