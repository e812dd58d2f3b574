/*
 * Stores records of a KeyedDataRecord subtype in a single binary file: a version block, a column
 * schema, then one row per record, each read back after a marker byte. Every change rewrites the
 * whole file into a ".swp" sibling and swaps it in through DBUtils.setCurrentFile. Reads stream
 * rows through the shared DBSchema `controller`, whose columns hold the current row's values and
 * are exposed to records and callbacks through DBCursor. readHeaders must run before any row
 * access because it rebuilds `controller` from the file. File work is serialized on a per-path
 * lock object from a static map, so instances opened on the same path exclude each other, and many
 * public methods log failures through Syslog instead of throwing.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.KeyedDataRecord;
import com.solvenix.datatools.bdb.BinaryRecordKeyComparator;
import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.datatools.csv.CSVFileWriter;
import com.solvenix.datatools.xmlparser.XmlAttributeMap;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * T is created reflectively from classZ whenever rows become records, so record classes need an
 * accessible no-argument constructor; instances made with the path-only or column-argument
 * constructors have no class, and their record-returning methods only log an error.
 */
public class DBDatabase<T extends KeyedDataRecord> implements DBColumnTypes, Closeable {

	private final int recordType = 1;
	/**
	 * Read from the file header, or taken from ControlData.versionCode when the two-argument
	 * constructor creates a new file; written back into every rewritten header.
	 */
	private int versionCode;
	/**
	 * Serves both as the file's column layout and as the buffer for the row being read or written;
	 * it is replaced on every header read.
	 */
	protected DBSchema controller;
	private long modifyDate;
	private long createDate;
	/**
	 * Mirrors the header's write counter only as of the last header read: writeVersion writes
	 * modCnt + 1 but does not change this field, so with 4 read, a rewrite stores 5 while this
	 * field stays 4 until the header is read again.
	 */
	private int modCnt;
	private final File path;
	/**
	 * One-shot flag: the next writeVersion call, from whichever method, consumes it and clears it.
	 */
	private boolean suppressModificationUpdate;
	private final Class<? extends T> classZ;
	
	/**
	 * Keyed by the path string, so two File objects that spell the same file differently get
	 * different locks; entries are never removed.
	 */
	private static final HashMap<String,Object> fileLocks = new HashMap<>();


	/**
	 * Opens an existing file only and takes its schema from the header; no record class is known,
	 * so only cursor-based access can turn rows into data.
	 */
	public DBDatabase(File path) {
		this.path = path;
		classZ = null;
		// Must run before getFileLock, which otherwise logs an error and falls back to locking on
		// the runtime class.
		createFileLock();
		synchronized (getFileLock()) {
			if (!this.path.exists())
				throw new IllegalStateException("database does not exist and information to create is not supplied " + path);
			readHeaderFromPath();
		}
	}

	/**
	 * Opens the file if present, otherwise creates a header-only file whose columns come from the
	 * annotated fields of refclass.
	 */
	public DBDatabase(File path, Class<? extends T> refclass) {
		this.path = path;
		this.classZ = refclass;
		createFileLock();
		synchronized (getFileLock()) {
			if (this.path.exists()) {
				readHeaderFromPath();
			} else {
				createDate = System.currentTimeMillis();
				controller = buildHeadersFromClass(refclass);
				versionCode = ControlData.versionCode;
				// Runs before writeEmpty so that a class without annotated fields throws instead
				// of leaving a zero-column file behind.
				checkHeaderNotEmpty();
				writeEmpty();
			}
		}
	}
	
	/**
	 * Creates a new file whose listed columns come first, in listTracker order. Names without a
	 * matching annotated field are logged and skipped. For fields a, b, c and the list [c, x], the
	 * schema starts with c and x is logged; a and b are added after c only when
	 * addContainsNotReferenced is true.
	 */
	public DBDatabase(File path, Class<? extends T> refclass,boolean addContainsNotReferenced, List<String> listTracker) {
		this.path = path;
		this.classZ = refclass;
		createFileLock();
		synchronized (getFileLock()) {
			if (this.path.exists()) {
				readHeaderFromPath();
			} else {
				createDate = System.currentTimeMillis();
				DBSchema source = buildHeadersFromClass(refclass);
				controller = new DBSchema();
				for (String name : listTracker) {
					DBColumn col = source.getColumnName(name);
					if (col == null) {
						Syslog.e("specified order column " + name + " not a column found in fields in " + refclass.getName());
						continue;
					}
					// Taking the column out of source keeps it from being added a second time when
					// the unreferenced columns are appended.
					source.remove(col);
					controller.add(col);
				}
				if (addContainsNotReferenced)
					controller.add(source);
				checkHeaderNotEmpty();
				writeEmpty();
                Syslog.i("initialized database " + path);
			}
		}
	}

	/**
	 * Creates a new file from column arguments in the formats buildColumnsFromArguments accepts;
	 * versionCode is not set here, so the header carries the field's default.
	 */
	public DBDatabase(File path, Object... args) {
		this.path = path;
		this.classZ = null;
		createFileLock();
		synchronized (getFileLock()) {
			if (this.path.exists()) {
				readHeaderFromPath();
			} else {
				createDate = System.currentTimeMillis();
				controller = buildColumnsFromArguments(args);
				checkHeaderNotEmpty();
				writeEmpty();
				Syslog.i("initialized database [" + getClass().getSimpleName() + "] on " + path);
			}
		}
	}

	/**
	 * Returns the lock object shared by every instance opened on this path string; if none was
	 * registered, it logs and returns the runtime class, which then serializes only instances of
	 * that class.
	 */
	public final Object getFileLock() {
		String k = path.getPath();
		synchronized (DBDatabase.fileLocks) {
			Object lo = DBDatabase.fileLocks.get(k);
			if (lo == null) {
				Syslog.e("lock for " + path + " is not defined");
				return getClass();
			}
			return lo;
		}
	}

	/**
	 * Stores a lock only when the path has none yet, so the first instance on a path defines the
	 * object that later instances share.
	 */
	private void createFileLock() {
		String k = path.getPath();
		synchronized (DBDatabase.fileLocks) {
			if (DBDatabase.fileLocks.get(k) == null) {
				Object lo = new Object();
				DBDatabase.fileLocks.put(k,  lo);
			}
		}
	}

	/**
	 * An IOException is rethrown as IllegalStateException.
	 */
	private void readHeaderFromPath() {
		try {
			synchronized (getFileLock()) {
				// The stream is closed in the finally block even when the header cannot be parsed.
				BinaryInputStream bin = new BinaryInputStream(path);
				try {
					readHeaders(bin);
				} finally {
					bin.close();
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read database header " + path, e);
		}
	}

	private void checkHeaderNotEmpty() {
		if (controller.isEmpty())
			throw new IllegalStateException("header for database must have at least one column - found 0");
	}

	/**
	 * Walks refclass and each superclass up to Object, so subclass columns come before inherited
	 * ones. Only non-static, non-final fields carrying XmlAttributeMap become columns, named by
	 * the annotation's name, or by the field name when that is empty, and typed by the field type
	 * with the annotation's format.
	 */
	public static DBSchema buildHeadersFromClass(Class<?> refclass) {
		DBSchema columnController = new DBSchema();
		Class<?> xclass = refclass;
		while (xclass != Object.class) {
			Field[] fields = xclass.getDeclaredFields();
			for (Field field : fields) {
				int mod = field.getModifiers();
				if (Modifier.isAbstract(mod))
					continue;
				if (Modifier.isStatic(mod))
					continue;
				if (Modifier.isFinal(mod))
					continue;
				if (Modifier.isNative(mod))
					continue;
				XmlAttributeMap fdef = field.getAnnotation(XmlAttributeMap.class);
				if (fdef != null) {
					String nam = field.getName();
					if (!fdef.name().isEmpty())
						nam = fdef.name();
					columnController.addColumnFromType(field.getType(), nam, fdef.format());
				}
			}
			xclass = xclass.getSuperclass();
		}
		return columnController;
	}

	/**
	 * Checks the in-memory schema, which reflects the most recent header read rather than
	 * rereading the file.
	 */
	public boolean hasColumn(String columnName) {
		DBColumn col = controller.getColumnForSet(columnName);
		if (col != null)
			return true;
		return false;
	}

	/**
	 * Re-reads the header and splits the requested columns into ones whose names already exist,
	 * which are ignored, and new ones. The file is rewritten with the current columns plus the new
	 * ones only when at least one is new. Failures are logged, not thrown.
	 */
	public final void addColumns(Object... args) {
		synchronized(getFileLock()) {
			DBSchema builder = buildColumnsFromArguments(args);
			try {
				long atm = System.currentTimeMillis();
				int recs = 0;
				synchronized (getFileLock()) {
					BinaryInputStream bin = new BinaryInputStream(path);
					readHeaders(bin);
					// check if already exists
					DBSchema inSchemaRef = new DBSchema();
					DBSchema notInSchemaRef = new DBSchema();
					for (DBColumn col : builder) {
						DBColumn cx = controller.getColumnForGet(col.getColumnName());
						if (cx != null)
							inSchemaRef.add(col);
						else
							notInSchemaRef.add(col);
					}

					if (!notInSchemaRef.isEmpty()) {
						// Starts from the current columns and adds only the new ones, so rows read
						// with `controller` can be written in the widened layout.
						DBSchema finalHideen = new DBSchema(controller);
						finalHideen.add(notInSchemaRef);
						File swap = FileUtils.createFileWithExtensionFrom(".swp",path);
						try {
							recs = rewriteDbWithAdjustedColumns(bin,finalHideen,swap);
						} finally {
							bin.close();
						}
						// Runs only after both streams are closed and the rewrite finished without
						// throwing, so a failed rewrite leaves the original file in place.
						DBUtils.setCurrentFile(swap, path);
					} else {
						bin.close();
					}

				}
				long dur = System.currentTimeMillis() - atm;
				Syslog.i("add columns and update database [" + getClass().getSimpleName() + "] " + recs + " recs in " + dur + " ms");
			} catch (Exception e) {
				Syslog.e(e);
			}
		}
	}

	
	/**
	 * Accepts (Class, name) or (name, Class) pairs and single DBColumn values in any mix. For
	 * example, (String.class, "title", "count", Integer.class, col) yields three columns. An
	 * unknown element throws IllegalStateException, a pair member of the wrong type throws
	 * ClassCastException, and a trailing unpaired Class or String runs past the end of args.
	 */
	private DBSchema buildColumnsFromArguments(Object... args) {
		DBSchema builder = new DBSchema();
		for (int i = 0; i < args.length;) {
			Object cxx = args[i];
			if (cxx instanceof Class<?>) {
				Class<?> cxclass = (Class<?>) cxx;
				String name = (String) args[i + 1];
				builder.addColumnFromType(cxclass, name);
				i += 2;
			} else if (cxx instanceof String) {
				// order: name class
				Class<?> cxclass = (Class<?>) args[i + 1];
				String name = (String) cxx;
				builder.addColumnFromType(cxclass, name);
				i += 2;
			} else if (cxx instanceof DBColumn) {
				builder.add((DBColumn) cxx);
				i++;
			} else {
				throw new IllegalStateException("format not understood " + cxx);
			}
		}
		return builder;
	}

	/**
	 * Every name must be an existing column: an unknown name throws IllegalStateException before
	 * any swap file is made, and this propagates because only IOException is caught here.
	 */
	public final void deleteColumns(String... colname) {
		try {
			long atm = System.currentTimeMillis();
			int recs = 0;
			synchronized (getFileLock()) {
				DBSchema notInSchemaRef = new DBSchema();
				BinaryInputStream bin = new BinaryInputStream(path);
				File swap;
				try {
				readHeaders(bin);
				for (String nx : colname) {
					// should be a column
					DBColumn cx = controller.getColumnName(nx);
					if (cx == null)
						throw new IllegalStateException("cannot find column name " + nx);
					// add to hidden list
					notInSchemaRef.add(cx);
				}
				// create removed mask
				DBSchema finalHideen = new DBSchema();
				// Walks the current columns in order and keeps those not named for removal, so the
				// surviving columns keep their relative order.
				for (DBColumn col : controller) {
					DBColumn cx = notInSchemaRef.getColumnName(col.getColumnName());
					if (cx == null) {
						finalHideen.add(col);
					}

				}
				swap = FileUtils.createFileWithExtensionFrom(".swp",path);
				recs = rewriteDbWithAdjustedColumns(bin,finalHideen,swap);
				} finally {
					bin.close();
				}
				DBUtils.setCurrentFile(swap, path);
			}
			long dur = System.currentTimeMillis() - atm;
			Syslog.i("delete columns and update database [" + getClass().getSimpleName() + "] " + recs + " recs in " + dur + " ms");
		} catch (IOException e) {
			Syslog.e(e);
		}
	}

	/**
	 * Reads each record with the file's current schema and writes it with finalHideen. A record's
	 * marker of 0 or 1 is written back as 1. A negative marker ends the table normally; any other
	 * value throws before the swap file is swapped in.
	 */
	private int rewriteDbWithAdjustedColumns(BinaryInputStream bin,DBSchema finalHideen,File swap) throws IOException {
		int recs = 0;
		BinaryOutputStream bout = new BinaryOutputStream(swap);
		try {
		writeVersion(bout);
		finalHideen.writeHeaders(bout);
		int marker = 0;
		while ((marker = bin.readByte()) == 1 || marker == 0) {
			// scan thru table - rewrite it
			finalHideen.init();
			controller.readDataStream(bin);
			finalHideen.writeDataStream(1, bout);
			recs++;
		}
		// A marker that is still zero or positive here is a value other than 0 or 1, since either
		// of those keeps the loop running.
		if (marker >= 0) {
			throw checkMismatchException(marker);
		}
		} finally {
			bout.close();
		}
		return recs;
	}

	/**
	 * Renames a column in the header and copies every row unchanged into a swap file. On any
	 * IOException or RuntimeException, both streams are closed and the swap file is deleted before
	 * rethrowing, so the original file is only replaced after a complete copy.
	 */
	public final void renameColumn(String existing, String newname) throws IOException {
		synchronized(getFileLock()) {
		BinaryInputStream bin = new BinaryInputStream(path);
		File swap = null;
		BinaryOutputStream bout = null;
		try {
		readHeaders(bin);
		swap = FileUtils.createFileWithExtensionFrom(".swp",path);
		bout = new BinaryOutputStream(swap);
		writeVersion(bout);
		DBColumn ecol = controller.getColumnName(existing);
		DBColumn xcol = controller.getColumnName(newname);
		// A name clash with an existing column is rejected whether or not the old name exists;
		// only then is a missing old name reported.
		if (xcol != null) {
			if (ecol == null)
				throw new IOException("old column [" + existing + "] doesnt exist whlie new column already exists [" + newname + "]");
			else
				throw new IOException("new column already exists " + newname);
		} else if (ecol == null)
			throw new IOException("old column not found " + existing);
		
		// Changes the column in the in-memory schema before any row is copied, so the header
		// written next carries the new name while row data stays as read.
		ecol.setColumnName(newname);
		controller.writeHeaders(bout);
		int marker = 0;
		while ((marker = bin.readByte()) == 1 || marker == 0) {
			// scan thru table - rewrite it
			controller.init();
			controller.readDataStream(bin);
			controller.writeDataStream(1, bout);
		}
		if (marker >= 0) {
			throw checkMismatchException(marker);
		}
		} catch (IOException | RuntimeException e) {
			if (bout != null)
				bout.close();
			bin.close();
			if (swap != null)
				swap.delete();
			throw e;
		}
		// The success path closes both streams before the swap, which replaces the file only after
		// everything has been written.
		bout.close();
		bin.close();
		DBUtils.setCurrentFile(swap, path);
		Syslog.i("column renamed from " + existing + " to " + newname);
		}
	}

	/**
	 * Returns an empty list when the file is missing or reading fails at the header or a bad
	 * marker. A record that fails to build only ends the scan, and the records read before it are
	 * returned.
	 */
	public final List<T> loadAll() {
		if (path.exists()) {
			try {
				synchronized (getFileLock()) {
					BinaryInputStream bin = new BinaryInputStream(path);
					try {
						List<T> recs = loadAll(bin, false);
						return recs;
					} finally {
						bin.close();
					}
				}
			} catch (Exception e) {
				Syslog.e(e);
			}
		} else {
			Syslog.w("[" + getClass().getSimpleName() + "] path doest not exist: " + path);
		}
		return new ArrayList<T>();
	}

	private List<T> loadAll(BinaryInputStream bin, boolean showMetrics) throws IOException, InstantiationException, IllegalAccessException  {
		return loadAll(bin,classZ,showMetrics);
	}

	private List<T> loadAll(BinaryInputStream bin,Class<? extends T> refClassZ, boolean showMetrics) throws IOException {
		List<T> refList = new ArrayList<T>();
		final long atm = System.currentTimeMillis();
		readHeaders(bin);
		int rcount = 0;
		int marker = 0;
		// Unlike the other scans, this loop runs for any non-negative marker and rejects values
		// other than 0 or 1 outside the per-record try, so a mismatch reaches the caller's catch
		// instead of just ending the scan.
		while ((marker = bin.readByte()) >= 0) {
			if (marker != 1 && marker != 0)
				throw checkMismatchException(marker);
			try {
				controller.readDataStream(bin);
				// create instance
				T rec = refClassZ.newInstance();
				rec.readFromCursor(new DBCursor(controller));
				refList.add(rec);
				rcount++;
			} catch (Exception e) {
				Syslog.e(new Exception("database issues at record " + rcount + " path " + path, e));
				break;
			}
		}
		if (showMetrics)
			showMetrics("loadAll", atm, rcount);
		return refList;
	}

	/**
	 * Writes only the version block and column headers, so the new file holds zero rows; IO
	 * failures are logged, not thrown.
	 */
	private void writeEmpty() {
		try {
			synchronized (getFileLock()) {
				File swap = FileUtils.createFileWithExtensionFrom(".swp",path);
				BinaryOutputStream bout = new BinaryOutputStream(swap);
				writeVersion(bout);
				controller.writeHeaders(bout);
				bout.close();
				DBUtils.setCurrentFile(swap, path);
			}
		} catch (IOException e) {
			Syslog.e(e);
		}
	}

	/**
	 * Replaces the whole file with the given records in list order; an empty list leaves a
	 * header-only file. The timing is logged after the lock is released.
	 */
	public final void writeAll(List<? extends T> list) {
		try {
			long atm = System.currentTimeMillis();
			synchronized (getFileLock()) {
				writeUnderLock(list);
			}
			showMetrics("writeAll", atm, list.size());
		} catch (Exception e) {
			Syslog.e(e);
		}

	}

	/**
	 * Records are written in the map's iteration order of its values.
	 */
	public final void writeAll(Map<String, ? extends T> list) {
		List<T> refList = new ArrayList<T>();
		for (T x : list.values())
			refList.add(x);
		writeAll(refList);
	}

	/**
	 * The original file is replaced only after every record has been written to the swap file.
	 * Each record fills a freshly reset `controller` through a cursor and is written with its row
	 * index.
	 */
	private void writeUnderLock(List<? extends T> list) throws IOException {
		File swap = FileUtils.createFileWithExtensionFrom(".swp",path);
		BinaryOutputStream bout = new BinaryOutputStream(swap);
		writeVersion(bout);
		controller.writeHeaders(bout);
		int rcount = 0;
		for (T rec : list) {
			controller.init();
			DBCursor cursor = new DBCursor(controller);
			rec.writeToCursor(cursor);
			controller.writeDataStream(rcount, 1, bout);
			rcount++;
		}
		bout.flush();
		bout.close();
		DBUtils.setCurrentFile(swap, path);
	}

	/**
	 * Replaces `controller` with a new schema on every call, so columns obtained from an earlier
	 * schema no longer receive row values.
	 */
	private void readHeaders(BinaryInputStream bin) throws IOException {
		readVersion(bin);
		controller = new DBSchema();
		controller.readHeaders(bin);
	}

	private void readVersion(BinaryInputStream bin) throws IOException {
		final int v = bin.readInt();
		// files starting with the magic number carry a version code and four reserved ints
		if (v == 0xCAFEFEED) {
			versionCode = bin.readInt();
			bin.readInt();
			bin.readInt();
			bin.readInt();
			bin.readInt();
		} else {
			versionCode = v;
		}
		// Both header layouts end with the same fields: create time, write counter and last modify
		// time.
		createDate = bin.readLong();
		modCnt = bin.readInt();
		modifyDate = bin.readLong();
	}

	/**
	 * Always writes the layout with the leading magic value, version and four zero ints, so any
	 * rewrite also converts a file that had the shorter layout. The modify time is always the
	 * current time, even when the counter is held.
	 */
	private void writeVersion(BinaryOutputStream bout) throws IOException {
		bout.writeInt(0xCAFEFEED);
		bout.writeInt(getVersionCode());
		bout.writeInt(0);
		bout.writeInt(0);
		bout.writeInt(0);
		bout.writeInt(0);
		bout.writeLong(createDate);
		// For a header that read 7, this writes 7 and clears the flag; otherwise it writes 8.
		if (suppressModificationUpdate) {
			suppressModificationUpdate = false;
			bout.writeInt(modCnt);
		} else {
			bout.writeInt(modCnt + 1);
		}
		bout.writeLong(System.currentTimeMillis());
	}

	/**
	 * Replaces every record the comparator matches with rec, so several matches all become rec;
	 * with no match rec is appended. The lock is held across the load and writeAll, whose own
	 * synchronized blocks re-enter the same monitor. Returns 0 once writeAll is called, because
	 * writeAll logs its own failures.
	 */
	public final int updateOrInsert(T rec, BinaryRecordKeyComparator<T> comparitor) {
		try {
			synchronized (getFileLock()) {
			List<T> list = new ArrayList<T>();
			int cnt = 0;
			for (T r : getAllRecords()) {
				if (comparitor.compare(r)) {
					list.add(rec);
					cnt++;
				} else
					list.add(r);
			}
			if (cnt == 0)
				list.add(rec);
			writeAll(list);
			return 0;
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}
	
	/**
	 * Matches by equals: a matching record is replaced and the write counter is held, while a new
	 * record is appended and the counter advances. With a counter of 3, replacing keeps 3 and
	 * appending writes 4.
	 */
	public final int checkPoint(T rec) {
		try {
			synchronized (getFileLock()) {
			List<T> list = new ArrayList<T>();
			int cnt = 0;
			for (T r : getAllRecords()) {
				if (rec.equals(r)) {
					list.add(rec);
					cnt++;
				} else
					list.add(r);
			}
			if (cnt == 0) 
				list.add(rec);
			else
				supressModificationUpdate();
			writeAll(list);
			return 0;
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}
	
	/**
	 * Applies to the next header write of any operation, not only to checkPoint.
	 */
	public void supressModificationUpdate() {
		suppressModificationUpdate = true;
	}

	private List<T> getAllRecords() {
		return loadAll();
	}

	/**
	 * Returns the first match in file order, or null when nothing matches or loading failed and
	 * gave an empty list.
	 */
	public final T findRecord(BinaryRecordKeyComparator<T> comparitor) {
		for (T rec : loadAll()) {
			if (comparitor.compare(rec)) {
				return rec;
			}
		}
		return null;
	}

	/**
	 * Returns the number of records replaced by nrec; with 0 the file is not rewritten, and -1
	 * means an exception was caught.
	 */
	public final int replace(T nrec, BinaryRecordKeyComparator<T> comparitor) {
		try {
			synchronized (getFileLock()) {
			List<T> list = new ArrayList<T>();
			int cnt = 0;
			for (T r : getAllRecords()) {
				if (comparitor.compare(r)) {
					list.add(nrec);
					cnt++;
				} else
					list.add(r);
			}
			if (cnt > 0)
				writeAll(list);
			return cnt;
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}

	/**
	 * Both branches keep the loaded record, so the rewrite only carries whatever compare did to
	 * the records it was passed. The file is rewritten only when at least one record matched.
	 */
	public final int update(BinaryRecordKeyComparator<T> comparitor) {
		try {
			synchronized(getFileLock()) {
				List<T> list = new ArrayList<T>();
				int cnt = 0;
				for (T r : getAllRecords()) {
					if (comparitor.compare(r)) {
						list.add(r);
						cnt++;
					} else
						list.add(r);
				}
				if (cnt > 0)
					writeAll(list);
				else
					Syslog.w("no records updated for [" + getClass().getSimpleName() + "] " + path);
				return cnt;
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}

	/**
	 * Streams records to the callback one at a time without building a list. The first failure,
	 * whether a bad marker, instance creation or an exception from the callback, stops the scan
	 * and is logged with the number of records already delivered.
	 */
	public final void selectAll(final DBSelectAllTypeFunction<T> forrec) {
		int rcount = 0;
		try {

			synchronized (getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				try {
				readHeaders(bin);
				long atm = System.currentTimeMillis();

				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					// database in record order,cursor can use this
					controller.readDataStream(bin);
					T rec = classZ.newInstance();
					rec.readFromCursor(new DBCursor(controller));
					forrec.apply(rec);
					rcount++;
				}
				if (marker >= 0)
					throw checkMismatchException(marker);

				showMetrics("selectAll", atm, rcount);
				} finally {
					bin.close();
				}
			}
		} catch (Exception e) {
			Syslog.e(new Exception("database issues at record " + rcount + " path " + path, e));
		}
	}
	
	/**
	 * Needs no record class, since the callback reads values straight from a cursor over
	 * `controller`, whose columns are reset and refilled for the next row.
	 */
	public final void selectAll(final DBCursorSelectFunction forrec) {
		int rcount = 0;
		try {

			synchronized (getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				try {
				readHeaders(bin);
				long atm = System.currentTimeMillis();

				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					// database in record order,cursor can use this
					controller.readDataStream(bin);
					forrec.apply(new DBCursor(controller));
					rcount++;
				}
				if (marker >= 0)
					throw checkMismatchException(marker);

				showMetrics("selectAll", atm, rcount);
				} finally {
					bin.close();
				}
			}
		} catch (Exception e) {
			Syslog.e(new Exception("database issues at record " + rcount + " path " + path, e));
		}
	}


	/**
	 * Keeps only the records the comparator rejects and returns how many were dropped; the file is
	 * rewritten only when that count is above 0.
	 */
	public final int delete(BinaryRecordKeyComparator<T> comparitor) {
		try {
			synchronized(getFileLock()) {
				List<T> list = new ArrayList<T>();
				int cnt = 0;
				for (T r : getAllRecords()) {
					if (comparitor.compare(r)) {
						cnt++;
					} else
						list.add(r);
				}
				if (cnt > 0)
					writeAll(list);
				else
					Syslog.i("no records deleted for [" + getClass().getSimpleName() + "] " + path);
				return cnt;
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}

	/**
	 * Streams rows into a swap file and leaves out each row for which apply returns true. With no
	 * deletions the swap file is deleted, so the file and its write counter stay unchanged.
	 */
	public final int delete(DBDeleteFunction deleteRec) {
		try {
			long atm = System.currentTimeMillis();
			int cnt = 0;
			synchronized(getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				File swap;
				BinaryOutputStream bout = null;
				try {
				readHeaders(bin);
				swap = FileUtils.createFileWithExtensionFrom(".swp",path);
				bout = new BinaryOutputStream(swap);
				writeVersion(bout);
				controller.writeHeaders(bout);
				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					//database in record order,cursor can use this
					controller.readDataStream(bin);
					if (deleteRec.apply(new DBCursor(controller))) {
						cnt++;
					} else {
                        controller.writeDataStream(1,bout);
					}
					
				}
				if (marker >= 0)
					throw checkMismatchException(marker);
				} finally {
					if (bout != null)
						bout.close();
					bin.close();
				}
				if (cnt > 0) {
					DBUtils.setCurrentFile(swap, path);
					showMetrics("delete records",atm,cnt);
				} else {
					swap.delete();
					Syslog.i("no records deleted for [" + getClass().getSimpleName() + "] " + path);
				}
			}
			return cnt;
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}

	/**
	 * Every row is written back as apply left it; apply's result only counts rows. Because the
	 * swap replaces the file only when at least one row returned true, changes apply made are kept
	 * only when some row returned true.
	 */
	public final int update(DBUpdateFunction update) {
		try {
			long atm = System.currentTimeMillis();
			synchronized(getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				File swap = FileUtils.createFileWithExtensionFrom(".swp",path);
				BinaryOutputStream bout = new BinaryOutputStream(swap);
				int cnt = 0;
				try {
				readHeaders(bin);
				writeVersion(bout);
				controller.writeHeaders(bout);
				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					DBCursor cur = new DBCursor(controller);
					controller.readDataStream(bin);
					if (update.apply(cur)) {
						cnt++;
					}
					// records not touched by the update are kept as read
					controller.writeDataStream(1,bout);
				}
				if (marker >= 0)
					throw checkMismatchException(marker);
				} finally {
					bout.close();
					bin.close();
				}
				if (cnt > 0) {
					DBUtils.setCurrentFile(swap, path);
					showMetrics("update", atm, cnt);
				} else
				{
					Syslog.i("no records updated for " + path);
					swap.delete();
				}
				return cnt;
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		return -1;
	}


	/**
	 * Only builds the exception, which callers throw. The message names 1 as expected, although 0
	 * is also accepted as a row marker.
	 */
	private IllegalStateException checkMismatchException(int marker) {
		return new IllegalStateException("record marker mismatch - cannot read database expected value=" + 1 + " actual=" + marker + " on " + path);
	}

	/**
	 * Scans until the end or until apply returns null or a terminating status; any other status
	 * moves on to the next row.
	 */
	public final void select(DBSelectFunction checker) {
		try {
			synchronized (getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				readHeaders(bin);
				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					DBCursor cur = new DBCursor(controller);
					controller.readDataStream(bin);
					DBScan status = checker.apply(cur);
					// a missing status ends the scan as well
					if (status == null || status == DBScan.Found_Terminate || status == DBScan.NotFound_Terminate)
						break;
				}
				// After an early break the marker is 0 or 1, so only a natural end with a bad
				// marker throws.
				if (marker != 1 && marker != 0 && marker >= 0)
					throw checkMismatchException(marker);
				bin.close();
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * An exception while reading or handling one row is logged with its index and ends the scan
	 * without rethrowing; the metrics are still logged for the rows handled.
	 */
	public final void selectAll(DBSelectAllFunction checker) {
		try {
			long atm = System.currentTimeMillis();
			int marker = 0;
			int rcount = 0;
			synchronized(getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				readHeaders(bin);
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					try {
						controller.readDataStream(rcount,bin);
						DBCursor cur = new DBCursor(controller);
						checker.apply(cur);
						rcount++;
					} catch (Exception e) {
							Syslog.e("record that failed " + rcount);
							Syslog.e(e);
							break;
					}
				}
				if (marker != 1 && marker != 0 && marker >= 0)
					throw checkMismatchException(marker);				
				bin.close();
			}
			showMetrics("selectAll", atm, rcount);	
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * Prints a header line of column names and then one line per row using each column's toString,
	 * joined with ", " and without quoting.
	 */
	public final void dumpCsv(PrintStream log) {
		try {
			synchronized (getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				readHeaders(bin);
				// Turns true after the first item, so the separator appears only between items, as
				// in "a, b, c".
				boolean fst = false;
				for (DBColumn col : controller) {
					if (fst)
						log.print(", ");
					log.print(col.getColumnName());
					fst = true;
				}
				log.println();
				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					controller.readDataStream(bin);
					fst = false;
					for (DBColumn col : controller) {
						if (fst)
							log.print(", ");
						log.print(col.toString());
						fst = true;
					}
					log.println();
				}
				if (marker >= 0)
					throw checkMismatchException(marker);
				bin.close();
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * String columns give their raw value and others their toString; the writer is flushed but not
	 * closed, so the caller keeps ownership of it.
	 */
	public final void dumpCsv(CSVFileWriter writer) {
		try {
			synchronized (getFileLock()) {
				BinaryInputStream bin = new BinaryInputStream(path);
				readHeaders(bin);
				ArrayList<String> line = new ArrayList<String>();
				for (DBColumn col : controller)
					line.add(col.getColumnName());
				writer.write(line);
				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.init();
					controller.readDataStream(bin);
					line = new ArrayList<>();
					for (DBColumn col : controller) {
						if (col instanceof DBColumnString) 
							line.add(((DBColumnString)col).getValue());
						else
							line.add(col.toString());
					}
					writer.write(line);
				}
				if (marker >= 0)
					throw checkMismatchException(marker);
				writer.flush();
				bin.close();
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
	}		

	private void showMetrics(String op,long atm, int rcount) {
		showMetrics(op, atm, rcount, false);
	}
	
	/**
	 * Every call in this class goes through the three-argument form with force false, so only
	 * operations slower than 3000 ms are logged: 3500 ms logs a warning, and 2000 ms logs nothing.
	 * The version, counter and dates shown are those from the last header read.
	 */
	private void showMetrics(String op,long atm, int rcount,boolean force) {
		long dur = System.currentTimeMillis() - atm;
		if (dur > 3000) {
			Syslog.w(op + " " + rcount + " recs " + dur + " ms [" + getClass().getSimpleName() + "] v=" + versionCode + ", mod=" + modCnt + ", c=[" + DateUtil.formatDateAndTime(createDate)
					+ "], c=[" + DateUtil.formatDateAndTime(modifyDate) + "]");
		} else if (force) {
			Syslog.d(op + " " + rcount + " recs " + dur + " ms [" + getClass().getSimpleName() + "] v=" + versionCode + ", mod=" + modCnt + ", c=[" + DateUtil.formatDateAndTime(createDate)
					+ "], c=[" + DateUtil.formatDateAndTime(modifyDate) + "]");
		}

	}

	public final int getVersionCode() {
		return versionCode;
	}

	@Override
	public String toString() {
		return controller.toString();
	}

	public final void initializeDatabaseFromSchmaDef(String xmlSource) {

	}

	public long getCreateDate() {
		return createDate;
	}

	public DBSchema getController() {
		return controller;
	}

	@Override
	public void close() {
	}

	/**
	 * Reads every row without building records, to check that the file can be scanned to its end,
	 * and returns the row count. Unlike most methods it lets a bad marker or an IO error reach the
	 * caller.
	 */
	public final int testIndexFile(boolean showMetrics) throws Exception {
		int rcount = 0;
		synchronized (getFileLock()) {
			BinaryInputStream bin = new BinaryInputStream(path);
			try {
				readHeaders(bin);
				final long atm = System.currentTimeMillis();
				int marker = 0;
				while ((marker = bin.readByte()) == 1 || marker == 0) {
					controller.readDataStream(rcount, bin);
					rcount++;
				}
				if (marker >= 0)
					throw checkMismatchException(marker);
				if (showMetrics)
					showMetrics("testIndexFile", atm, rcount);
				return rcount;
			} finally {
				bin.close();
			}
		}
	}
	
	public static int testIndexFile(File path, boolean showMetrics) throws Exception {
		Syslog.d("Testing integrity of " + path);
		// Uses the path-only constructor, so a missing file throws IllegalStateException before
		// the try and is not logged by the catch below.
		DBDatabase<?> xdb = new DBDatabase<>(path);
		try {
			return xdb.testIndexFile(showMetrics);
		} catch (Exception e) {
			Syslog.e(e);
			throw e;
		} finally {
			xdb.close();
		}
	}

}
