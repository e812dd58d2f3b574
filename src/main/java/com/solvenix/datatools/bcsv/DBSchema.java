/*
 * Describes a table's columns in a fixed order, and reads or writes both that column layout and
 * one row of values through the binary streams. Columns are held twice: in a list that sets the
 * order for iteration, headers and row data, and in a map keyed by name for lookup. The add and
 * remove methods keep the two in step. A schema is built from column objects, plain names, Java
 * types or a stored header, and the column objects hold the row, so reading a row fills the
 * columns and writing a row takes values from them.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.log.Syslog;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 data table structure to describe columns.

 Like a table schema this defines the columns (definition)
 including column names and column types
 */
public class DBSchema implements Iterable<DBColumn>, DBColumnTypes {
	/**
	 * Lookup by exact column name; names are unique because add rejects a repeat.
	 */
	private Map<String, DBColumn> dataMap = new HashMap<String, DBColumn>();

	/**
	 * Holds columns in insertion order, which is the order used for headers, row data and
	 * printing.
	 */
	private List<DBColumn> dataList = new ArrayList<DBColumn>();

	public DBSchema() {
	}

	/**
	 * Adds the very column objects of the given schema, so both schemas then share them.
	 */
	public DBSchema(DBSchema selectColumns) {
		add(selectColumns);
	}

	/**
	 * Every name becomes a string column; a repeated name throws from add.
	 */
	public DBSchema(List<String> headers) {
		for (String columnName : headers) {
			DBColumn column = new DBColumnString(columnName);
			add(column);
		}
	}
	
	/**
	 type to column as column does not need to know what type it is and factory for the columns
	 */
	protected void addColumnFromType(Class<?> type, String columnName, String options) {
		// Maps a Java type to a column class, and for long the options choose the class:
		// (long.class, "ts", "iso") gives a date column and (long.class, "ts", "") a long column.
		// Any other type throws, including boxed ones such as Integer.
		DBColumn column = null;
		if(type == boolean.class) {
			column = new DBColumnBoolean(columnName);
		} else if (type == short.class) {
			column = new DBColumnShort(columnName);
		} else if (type == int.class) {
			column = new DBColumnInteger(columnName);
		} else if (type == long.class) {
			if(options != null && options.contains("iso"))
				column = new DBColumnDate(columnName);
			else 
				column = new DBColumnLong(columnName);
		} else if (type == Date.class) {
			column = new DBColumnDate(columnName);
		} else if (type == double.class) {
			column = new DBColumnDouble(columnName);
		} else if (type == float.class) {
			column = new DBColumnFloat(columnName);
		} else if(type == String.class) {
			column = new DBColumnString(columnName);
		} else {
			throw new IllegalStateException("cannot convert column " + columnName + " type=" + type);
		}
		add(column);
	}
	protected void addColumnFromType(Class<?> type, String columnName) {
		// Date types come out as date columns either way; the "iso" option only changes the long
		// branch.
		if (type == Date.class) {
			addColumnFromType(type, columnName, "iso");
		} else {
			addColumnFromType(type, columnName, "");
		} 
	}

	public DBColumn getColumnForGet(String key) {
		DBColumn ret = dataMap.get(key);
		// A missing name is logged with the known names, for example "column not found [x] columns
		// are a, b", and null is still returned, so callers must check it.
		if (ret == null) {
			StringBuilder str = new StringBuilder();
			boolean first = true;
			for (DBColumn column : this)  {
				if(first == false) {
					str.append(", ");
				}
				str.append(column.getColumnName());
				first = false;
			}
			Syslog.e(new IllegalStateException("column not found [" + key + "] columns are " + str));
		}
		return ret;
	}

	public void add(DBColumn column) {
		// The duplicate check runs before any change, so a rejected column leaves both list and
		// map untouched.
		if (dataMap.containsKey(column.getColumnName())) {
			throw new IllegalStateException(
					"key was already in header " + column.getColumnName());
		}
		dataList.add(column);
		dataMap.put(column.getColumnName(), column);
	}
	
	public void remove(DBColumn column) {
		// The map entry is removed by name while the list entry is removed by equals on the column
		// object.
		dataMap.remove(column.getColumnName());
		dataList.remove(column);
	}

	public DBColumn getColumnForSet(String key) {
		return dataMap.get(key);
	}
	
	/**
	 * gets the column with name exactly as in the name
	 * this is similar to get GetForSet so it is just a more explicit name
	 */
	public DBColumn getColumnName(String columnName) {
		return dataMap.get(columnName);
	}

	@Override
	public Iterator<DBColumn> iterator() {
		return dataList.iterator();
	}

	public int size() {
		return dataList.size();
	}
	
	public void add(DBSchema selectColumns) {
		for (DBColumn column : selectColumns) { 
			add(column);
		}
	}

	protected void readHeaders(BinaryInputStream is)
			throws IOException {
		// Each column is stored as a type byte, a short modifier and a name string, the order
		// writeHeaders emits; the modifier only appears in the error message.
		int columnCount = is.readInt();
		for (int i = 0; i < columnCount; i++) {
			// type codes: 1 string, 2 short, 3 int, 4 long, 5 double, 6 float, 7 boolean, 8 date
			int typeInt = is.readByte();
			short modifer = is.readShort();
			String columnName = is.readString();
			DBColumn column = null;
			if (typeInt == 7) {
				column = new DBColumnBoolean(columnName);
			} else if (typeInt == 1) {
				column = new DBColumnString(columnName);
			} else if (typeInt == 2) {
				column = new DBColumnShort(columnName);
			} else if (typeInt == 3) {
				column = new DBColumnInteger(columnName);
			} else if (typeInt == 4) {
				column = new DBColumnLong(columnName);
			} else if (typeInt == 5) {
				column = new DBColumnDouble(columnName);
			} else if (typeInt == 6) {
				column = new DBColumnFloat(columnName);
			} else if (typeInt == 8) {
				column = new DBColumnDate(columnName);
			} else {
				throw new IllegalStateException("cannot convert column type with number " + typeInt + " modifier=" + modifer);
			}
			// Add throws on a repeated name, so a header that names one column twice fails here.
			add(column);
		}
	}

	protected void writeHeaders(BinaryOutputStream os)
			throws IOException {
		// Count first, then columns in list order, so readHeaders rebuilds the same order.
		os.writeInt(dataList.size());
		for (DBColumn column : dataList) {
			os.writeByteFromInteger(column.getType());
			os.writeShort(column.modifier);
			os.writeString(column.getColumnName());
		}
	}
	protected void readDataStream(BinaryInputStream is) throws IOException {
		// Each column reads its own value in list order, so fields must appear in the order the
		// schema was written; any failure is rethrown as an IOException naming the column.
		for (DBColumn column : dataList) {
			try {
				column.readDataStream(is);
			} catch (Exception e) {
				throw new IOException("corrupt string [" + column.getColumnName() + "]", e);
			}
		}
	}

	protected void readDataStream(int columnCount, BinaryInputStream is) throws IOException {
		for (DBColumn column : dataList) {
			try {
				column.readDataStream(is);
			} catch (Exception e) {
				throw new IOException("corrupt string [" + column.getColumnName() + "]", e);
			}
		}
	}

	protected void writeDataStream(int recordMarker, BinaryOutputStream os) throws IOException {
		// One marker byte precedes the row values, and readDataStream does not read it back, so it
		// has to be consumed before that call; isEof reads one such byte, taking 0 as end and 1 as
		// a record.
		os.writeRecordMarker(recordMarker);
		for (DBColumn column : dataList) {
			column.writeDataStream(os);
		}
	}
	protected void writeDataStream(int columnCount, int recordMarker, BinaryOutputStream os) throws IOException {
		os.writeRecordMarker(recordMarker);
		for (DBColumn column : dataList) {
			column.writeDataStream(os);
		}
	}

	public void init() {
		for (DBColumn column : dataList) {
			column.init();
		}
	}
	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder(); 
		// Output is "columns=2" followed by one line per column such as " 0): name [value]
		// DBColumnString", with the index padded to two places and the name to twenty.
		stringBuilder.append("columns=" + dataList.size() + "\n");
		int i = 0;
		for (DBColumn column : dataList) {
			if(i > 0)
				stringBuilder.append("\n");
			stringBuilder.append(String.format("%2d): %-20s [", i, column.getColumnName() ));
			stringBuilder.append(column.toString());
			stringBuilder.append("]");
			stringBuilder.append("      ");
			stringBuilder.append(column.getClass().getSimpleName());
			i++;
		}
		return stringBuilder.toString();
	}

	public List<DBColumn> getColumns() {
		return dataList;
	}

	public List<String> getColumnNames() {
		List<String> out = new ArrayList<String>();
		for(DBColumn col : dataList) {
			out.add(col.getColumnName());
		}
		return out;
	}
	
	public boolean isEmpty() {
		return dataList.isEmpty();
	}

	public DBSchema getSchmaInDesiredOrder(List<String> order) {
		// Columns are picked by name in the given order and the same objects are added, not
		// copies. Names not found are logged and skipped, so order [b, x, a] on a schema of a, b
		// gives b, a plus one log line for x. A repeated name in the order throws from add.
		DBSchema find = new DBSchema();
		for(String column : order) {
			DBColumn found = getColumnName(column);
			if(found == null) {
				Syslog.e("specified order column " + column + " not a column found in schema");
			} else {
				find.add(found);
			}
		}
		return find;
	}
	
	public DBSchema getSchmaInDesiredOrder(String... order) {
		// Same as the list version, but takes the names as varargs.
		DBSchema find = new DBSchema();
		for(String column : order) {
			DBColumn found = getColumnName(column);
			if(found == null) {
				Syslog.e("specified order column " + column + " not a column found in schema");
			} else {
				find.add(found);
			}
		}
		return find;
	}
}
