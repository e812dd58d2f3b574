package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.csv.CSVCursor;
import com.solvenix.util.DateUtil;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Reads and writes the current record of a DBSchema by column name; the twin of CSVCursor over
 * typed columns. A getter of an unknown name logs it and gives 0 or null; a setter of an unknown
 * name is ignored. Values are converted to the type of the column.
 */
public class DBCursor implements KeyedInputRecord, KeyedOutputRecord {

	private final DBSchema schema;

	public DBCursor(DBSchema schema) {
		this.schema = schema;
	}

	private Number getNumber(String name) {
		DBColumn c = schema.getColumnForGet(name);
		if (c == null) return 0;
		return c.getNumber();
	}

	private void setNumber(String name, Number value) {
		DBColumn c = schema.getColumnForSet(name);
		if (c != null) c.setNumber(value);
	}

	// implements KeyedInputRecord
	@Override
	public int getInt(String name) {
		return getNumber(name).intValue();
	}

	@Override
	public long getLong(String name) {
		return getNumber(name).longValue();
	}

	@Override
	public double getDouble(String name) {
		return getNumber(name).doubleValue();
	}

	/**
	 * Gives missingValue, without logging, when the schema has no such column.
	 */
	@Override
	public double getDouble(String name, double missingValue) {
		DBColumn c = schema.getColumnForSet(name);
		if (c == null) return missingValue;
		return c.getNumber().doubleValue();
	}

	@Override
	public float getFloat(String name) {
		return getNumber(name).floatValue();
	}

	/**
	 * A column that is not a string column gives its value as text.
	 */
	@Override
	public String getString(String name) {
		DBColumn c = schema.getColumnForGet(name);
		if (c == null) return null;
		if (c instanceof DBColumnString) return ((DBColumnString) c).getValue();
		return c.toString();
	}

	@Override
	public long getFromIsoDate(String name) {
		return getLong(name);
	}

	@Override
	public long getIsoDate(String name) {
		return getLong(name);
	}

	@Override
	public long getTimeStamp(String name) {
		return getLong(name);
	}

	// implements KeyedOutputRecord
	@Override
	public void setIsoDate(String name, long value) {
		setNumber(name, value);
	}

	@Override
	public void setTimeStamp(String name, long value) {
		setNumber(name, value);
	}

	@Override
	public void setDouble(String name, double value) {
		setNumber(name, value);
	}

	/**
	 * The format only applies to a string column; a number column keeps the value as given.
	 */
	@Override
	public void setDouble(String name, String format, double value) {
		DBColumn c = schema.getColumnForSet(name);
		if (c instanceof DBColumnString) {
			((DBColumnString) c).setValue(CSVCursor.chopTrailingZeros(String.format(Locale.US, format, value)));
		} else if (c != null) {
			c.setNumber(value);
		}
	}

	@Override
	public void setFloat(String name, float value) {
		setNumber(name, value);
	}

	@Override
	public void setFloat(String name, String format, float value) {
		setDouble(name, format, value);
	}

	@Override
	public void setInt(String name, int value) {
		setNumber(name, value);
	}

	@Override
	public void setShort(String name, short value) {
		setNumber(name, value);
	}

	@Override
	public void setLong(String name, long value) {
		setNumber(name, value);
	}

	/**
	 * A number column takes the text as a number; null or empty text gives 0. A boolean or date
	 * column reads the text its getString gives.
	 */
	@Override
	public void setString(String name, String value) {
		DBColumn c = schema.getColumnForSet(name);
		if (c instanceof DBColumnString) {
			((DBColumnString) c).setValue(value);
		} else if (c instanceof DBColumnBoolean) {
			c.setNumber(Boolean.parseBoolean(value) ? 1 : 0);
		} else if (c instanceof DBColumnDate) {
			c.setNumber(DateUtil.parseLocalTimeString(value, 0));
		} else if (c != null) {
			c.setNumber(value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim()));
		}
	}
}
