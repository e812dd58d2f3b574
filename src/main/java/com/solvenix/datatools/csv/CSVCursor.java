/*
 * Holds one row as named string columns in a DBSchema and converts between their text and typed
 * values. Getters find a column by name and parse its text. They give 0, a given default or null
 * when the column is absent or the text does not parse. Setters turn the value into text and do
 * nothing for an unknown name. Every column is cast to DBColumnString, so any other column type
 * throws ClassCastException.
 */
package com.solvenix.datatools.csv;

import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.bcsv.DBColumn;
import com.solvenix.datatools.bcsv.DBColumnString;
import com.solvenix.datatools.bcsv.DBSchema;
import com.solvenix.log.Syslog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CSVCursor implements KeyedInputRecord, KeyedOutputRecord
{

	/**
	 * Shared by every instance; writes dates in the first pattern below, in the JVM default time
	 * zone.
	 */
	private static SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Tried in order and the first that parses wins; a slash date without time fails the first
	 * five patterns and matches the sixth.
	 */
	private static final String[] isoDateStrings = { "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd','HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy/MM/dd HH:mm",
			"yyyy/MM/dd",
			"MMM yyyy" };

	private final DBSchema schema;


	public void clear()
	{
		schema.init();
	}


	public CSVCursor(List<String> columns)
	{
		this.schema = new DBSchema(columns);
	}


	/**
	 * Pairs names and data by index; data needs at least as many entries as names, and extra
	 * entries are ignored.
	 */
	public CSVCursor(List<String> names, List<String> data)
	{
		this.schema = new DBSchema();
		for (int i = 0; i < names.size(); i++) {
			DBColumnString field = new DBColumnString(names.get(i));
			field.setValue(data.get(i));
			schema.add(field);
		}
	}


	private DBColumnString getColumn(String name)
	{
		return (DBColumnString) schema.getColumnForGet(name);
	}


	// implements KeyedInputRecord
	@Override public int getInt(String name)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return 0;
		try {
			return Integer.parseInt(c.getValue());
		} catch (Exception ignore) {
		}
		return 0;
	}


	@Override public long getLong(String name)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return 0L;
		try {
			return Long.parseLong(c.getValue());
		} catch (Exception ignore) {
		}
		return 0;
	}


	@Override public double getDouble(String name)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return 0.0;
		try {
			return Double.parseDouble(c.getValue());
		} catch (Exception ignore) {
		}
		return 0;
	}


	/**
	 * Returns defaultval both for an absent column and for unparsable text, where getDouble(name)
	 * gives 0.
	 */
	@Override public double getDouble(String name, double defaultval)
	{
		double v = defaultval;
		DBColumnString c = getColumn(name);
		if (c == null) return v;
		try {
			v = Double.parseDouble(c.getValue());
		} catch (Exception ignore) {
		}
		return v;
	}


	@Override public float getFloat(String name)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return 0.0f;
		try {
			return Float.parseFloat(c.getValue());
		} catch (Exception ignore) {
		}
		return 0.0f;
	}


	@Override public String getString(String name)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return null;
		return c.getValue();
	}


	/**
	 * Milliseconds since the epoch; 0 when the column is absent or null, or when no pattern
	 * matches, the last case also being logged.
	 */
	@Override public long getFromIsoDate(String name)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return 0L;
		return parseDateString(c.getValue(), 0L);
	}


	@Override public long getIsoDate(String name)
	{
		return getFromIsoDate(name);
	}


	@Override public long getTimeStamp(String name)
	{
		return getFromIsoDate(name);
	}


	public void setColumn(String field, Object value)
	{
		DBColumnString c = getColumn(field);
		if (c != null) setColumn(c, value);
	}


	/**
	 * Other objects become String.valueOf text, so 3 is stored as "3", while null stays null
	 * rather than the text "null".
	 */
	public void setColumn(DBColumnString c, Object value)
	{
		if (value instanceof String) c.setValue((String) value);
		else if (value == null) c.setValue((String) null);
		else c.setValue(String.valueOf(value));
	}


	// implements KeyedOutputRecord
	@Override public void setIsoDate(String name, long time)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, isoDate.format(time));
	}


	@Override public void setTimeStamp(String name, long time)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, isoDate.format(time));
	}


	/**
	 * Locale.US keeps the decimal point as '.', which chopTrailingZeros needs; "%.3f" of 2.5 gives
	 * "2.500" and stores "2.5".
	 */
	@Override public void setDouble(String name, String format, double value)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, chopTrailingZeros(String.format(Locale.US, format, value)));
	}


	@Override public void setFloat(String name, String format, float value)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, chopTrailingZeros(String.format(Locale.US, format, value)));
	}


	/**
	 * With a column format, String.format uses the default locale; where that writes a decimal
	 * comma, chopTrailingZeros returns the text unchanged.
	 */
	@Override public void setDouble(String name, double value)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return;
		if (c.format == null || c.format.isEmpty()) {
			setColumn(c, String.valueOf(value));
		} else {
			setColumn(c, chopTrailingZeros(String.format(c.format, value)));
		}
	}


	@Override public void setFloat(String name, float value)
	{
		DBColumnString c = getColumn(name);
		if (c == null) return;
		if (c.format == null || c.format.isEmpty()) {
			setColumn(c, String.valueOf(value));
		} else {
			setColumn(c, chopTrailingZeros(String.format(c.format, value)));
		}
	}


	@Override public void setInt(String name, int value)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, String.valueOf(value));
	}


	@Override public void setShort(String name, short value)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, String.valueOf(value));
	}


	@Override public void setLong(String name, long value)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, String.valueOf(value));
	}


	@Override public void setString(String name, String value)
	{
		DBColumnString c = getColumn(name);
		if (c != null) setColumn(c, value);
	}


	public void save()
	{
	}


	public void delete()
	{
	}


	/**
	 * Position follows the schema's iteration order; an index past the end changes nothing.
	 */
	protected void setColumn(int column, Object value)
	{
		if (value == null) {
			setColumnAt(column, null);
			return;
		}
		if (value instanceof String) {
			setColumnAt(column, (String) value);
		} else {
			setColumnAt(column, String.valueOf(value));
		}
	}


	private void setColumnAt(int column, String value)
	{
		int i = 0;
		for (DBColumn fld : schema) {
			if (i++ == column) {
				((DBColumnString) fld).setValue(value);
				return;
			}
		}
	}


	/**
	 * Builds a new SimpleDateFormat per attempt; when every pattern fails, it logs the text with
	 * the whole pattern list.
	 */
	private static long parseDateString(String dateString, long defaultDate)
	{
		if (dateString == null) return defaultDate;
		for (String formatString : isoDateStrings) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);
				return dateFormat.parse(dateString).getTime();
			} catch (ParseException ignore) {
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String formatString : isoDateStrings) {
			sb.append(" [").append(formatString).append("]");
		}
		Syslog.e("failed to parse isoDate " + dateString + " using formats:" + sb);
		return defaultDate;
	}


	@Override public String toString()
	{
		return schema.toString();
	}


	public List<String> getData()
	{
		List<String> data = new ArrayList<>();
		for (DBColumn fld : schema) {
			DBColumnString cs = (DBColumnString) fld;
			data.add(cs.getValue());
		}
		return data;
	}


	public int size() { return schema.size(); }


	public DBSchema getSchema()
	{
		return schema;
	}


	/**
	 * Cuts zeros after the last nonzero fractional digit, and the point too when none is left:
	 * "1.2500" gives "1.25" and "100.0" gives "100". Text with a sign, an exponent or no point
	 * comes back as passed, untrimmed.
	 */
	public static String chopTrailingZeros(String number)
	{
		char[] array = number.trim().toCharArray();
		int dot = -1;
		int last = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == '.') {
				dot = i;
				continue;
			}
			if (Character.isDigit(array[i])) {
				if (array[i] != '0') last = i;
				continue;
			}
			// if the string is not fully numeric return it untouched
			return number;
		}
		if (dot < 0) return number; // integers stay untouched
		// last < dot means no nonzero digit follows the point, as in "0.00", which gives "0".
		if (last < dot) return new String(array, 0, dot);
		return new String(array, 0, last + 1);
	}
}
