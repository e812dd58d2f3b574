/*
 * Robolectric tests of DBDatabase, a file-backed record store, driven with TriggerRecord and with
 * a hand-written KeyedDataRecord. They cover insert-or-update through a key comparator, updates
 * and selects through a cursor with early stop, deletes, reading back after reopening the file,
 * adding and renaming columns, the column types kept in the header, and refused schema changes
 * that must leave the file readable. Each test writes its own file in a TemporaryFolder, so the
 * tests share no state.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.datatools.KeyedDataRecord;
import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.bdb.BinaryRecordKeyComparator;
import com.solvenix.mileagetracker.data.TriggerRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DBDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fixed time in epoch milliseconds. The tests add whole seconds to it so that each record
	 * has a distinct entry date.
	 */
	private static final long T0 = 1500000000000L;

	private static TriggerRecord trigger(String vin, String name, double mileage, long date) {
		TriggerRecord r = new TriggerRecord();
		r.setVin(vin);
		r.setTrigger(name);
		r.setMileage(mileage);
		r.setEntryDate(date);
		return r;
	}

	/**
	 * The comparator compares its argument with the name through equals. The fourth insert below
	 * relies on named("gps") matching the stored "gps" record, which is then replaced in place
	 * rather than added.
	 */
	private static BinaryRecordKeyComparator<TriggerRecord> named(final String name) {
		return record -> record.equals(name);
	}

	/**
	 * Builds one string per row in file order, with the listed columns joined by "|". A null value
	 * appends as the text "null".
	 */
	private static List<String> rows(DBDatabase<?> db, final String... columns) {
		final List<String> rows = new ArrayList<>();
		// The cast chooses the functional type the lambda implements for selectAll.
		db.selectAll((DBCursorSelectFunction) cursor -> {
			StringBuilder row = new StringBuilder();
			for (String column : columns) {
				row.append(row.length() > 0 ? "|" : "").append(cursor.getString(column));
			}
			rows.add(row.toString());
		});
		return rows;
	}

	@Test
	public void recordsAreInsertedUpdatedSelectedDeletedAndReadBackAfterReopen() {
		File file = new File(tmp.getRoot(), "trigger.db");
		DBDatabase<TriggerRecord> db = new DBDatabase<>(file, TriggerRecord.class);
		db.updateOrInsert(trigger("VIN1", "engine", 100.125, T0), named("engine"));
		db.updateOrInsert(trigger("VIN1", "gps", 200.5, T0 + 1000), named("gps"));
		db.updateOrInsert(trigger("VIN2", "bluetooth", 300, T0 + 2000), named("bluetooth"));
		db.updateOrInsert(trigger("VIN1", "GPS", 250.75, T0 + 3000), named("gps"));

		// The callback returns true for each row it changed, and update returns the count: only
		// the VIN2 row, so 1.
		int updated = db.update((DBCursor cursor) -> {
			if (!"VIN2".equals(cursor.getString("vin"))) return false;
			cursor.setDouble("mileage", 310.5);
			return true;
		});
		assertEquals(1, updated);

		final List<String> scanned = new ArrayList<>();
		db.select((DBCursor cursor) -> {
			scanned.add(cursor.getString("trigger"));
			// Rows are visited in file order: engine (100.125) continues, and GPS (250.75 > 250)
			// stops the scan, so bluetooth is never visited. GPS sits in the second slot because
			// it replaced gps there.
			return cursor.getDouble("mileage") > 250 ? DBScan.Found_Terminate : DBScan.Continue;
		});
		assertEquals(Arrays.asList("engine", "GPS"), scanned);

		// delete returns the number of rows for which the predicate held.
		assertEquals(1, db.delete((DBCursor cursor) -> "engine".equals(cursor.getString("trigger"))));

		// A second instance on the same file reads from disk, proving the changes were written.
		List<TriggerRecord> read = new DBDatabase<>(file, TriggerRecord.class).loadAll();
		assertEquals(2, read.size());
		// The deletion of engine leaves GPS first and bluetooth second.
		assertEquals("GPS", read.get(0).getTrigger());
		assertEquals("VIN1", read.get(0).getVin());
		assertEquals(250.75, read.get(0).getMileage(), 0);
		assertEquals(T0 + 3000, read.get(0).getEntryDate());
		assertEquals("bluetooth", read.get(1).getTrigger());
		assertEquals(310.5, read.get(1).getMileage(), 0);
		assertEquals(T0 + 2000, read.get(1).getEntryDate());
	}

	@Test
	public void addedAndRenamedColumnsKeepTheData() throws IOException {
		File file = new File(tmp.getRoot(), "trigger.db");
		DBDatabase<TriggerRecord> db = new DBDatabase<>(file, TriggerRecord.class);
		db.writeAll(Arrays.asList(trigger("VIN1", "engine", 1.5, T0), trigger("VIN2", "gps", 2.25, T0)));

		// addColumns takes pairs of name then type.
		db.addColumns("note", String.class, "count", int.class);
		db.renameColumn("vin", "vehicle");

		DBDatabase<TriggerRecord> reopened = new DBDatabase<>(file, TriggerRecord.class);
		assertTrue(reopened.hasColumn("vehicle") && reopened.hasColumn("note"));
		// The existing rows read the new String column as null and the new int column as 0. The
		// renamed column keeps its values.
		assertEquals(Arrays.asList("VIN1|engine|1.5|null|0", "VIN2|gps|2.25|null|0"),
				rows(reopened, "vehicle", "trigger", "mileage", "note", "count"));
	}

	/**
	 * The header stores a type code per column and reading it back must give the same column
	 * types and values.
	 */
	@Test
	public void everyColumnTypeSurvivesReopen() {
		File file = new File(tmp.getRoot(), "types.db");
		// This constructor takes pairs of type then name, the reverse of addColumns.
		DBDatabase<KeyedDataRecord> db = new DBDatabase<>(file, String.class, "s", short.class, "sh", int.class, "i",
				long.class, "l", double.class, "d", float.class, "f", boolean.class, "b", java.sql.Date.class, "dt");
		db.writeAll(Collections.singletonList(new KeyedDataRecord() {
			@Override
			public void readFromCursor(KeyedInputRecord cursor) {
			}

			@Override
			public void writeToCursor(KeyedOutputRecord cursor) {
				cursor.setString("s", "text");
				cursor.setShort("sh", (short) -7);
				cursor.setInt("i", 123456);
				cursor.setLong("l", 9876543210123L);
				cursor.setDouble("d", 0.125);
				cursor.setFloat("f", 2.5f);
				// The boolean column is written through setInt with 1 and reads back as "true".
				cursor.setInt("b", 1);
				cursor.setIsoDate("dt", T0);
			}
		}));

		// With no record class or column list, the columns come only from the file's header.
		DBDatabase<?> reopened = new DBDatabase<>(file);
		List<String> types = new ArrayList<>();
		for (DBColumn column : reopened.getController()) {
			types.add(column.getClass().getSimpleName());
		}
		// Columns come back in declaration order, each rebuilt as the class for its stored type.
		assertEquals(Arrays.asList("DBColumnString", "DBColumnShort", "DBColumnInteger", "DBColumnLong",
				"DBColumnDouble", "DBColumnFloat", "DBColumnBoolean", "DBColumnDate"), types);
		final long[] date = new long[1];
		// The date must come back to the exact millisecond.
		reopened.selectAll((DBCursorSelectFunction) cursor -> date[0] = cursor.getIsoDate("dt"));
		assertEquals(T0, date[0]);
		// dt is left out here because it is checked through getIsoDate above.
		assertEquals(Collections.singletonList("text|-7|123456|9876543210123|0.125|2.5|true"),
				rows(reopened, "s", "sh", "i", "l", "d", "f", "b"));
	}

	/**
	 * Refused schema changes throw and leave the file as it was.
	 */
	@Test
	public void refusedColumnChangesLeaveTheFileReadable() {
		File file = new File(tmp.getRoot(), "trigger.db");
		DBDatabase<TriggerRecord> db = new DBDatabase<>(file, TriggerRecord.class);
		db.writeAll(Collections.singletonList(trigger("VIN1", "engine", 1.5, T0)));
		try {
			// Renaming onto a name already in use must throw IOException.
			db.renameColumn("vin", "trigger");
			fail("renamed onto an existing column");
		} catch (IOException expected) {
		}
		try {
			db.renameColumn("nosuch", "other");
			fail("renamed a missing column");
		} catch (IOException expected) {
		}
		try {
			// A missing column in deleteColumns throws IllegalStateException, not IOException.
			db.deleteColumns("nosuch");
			fail("deleted a missing column");
		} catch (IllegalStateException expected) {
		}
		// After the refused changes, the file still opens with its original vin column and its
		// single row.
		List<TriggerRecord> read = new DBDatabase<>(file, TriggerRecord.class).loadAll();
		assertEquals(1, read.size());
		assertEquals("VIN1", read.get(0).getVin());
	}
}
