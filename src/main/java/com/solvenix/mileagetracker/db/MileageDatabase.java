/*
 * Stores mileage records in a column database file and imports them from CSV text by merging on
 * trip id. Construction adds the estValue and mapUrl columns to an older file that lacks estValue.
 * importFromCsv loads every stored record into an insertion-ordered map keyed by trip id. Each CSV
 * row then replaces or adds an entry, and the whole map is rewritten. The counters that import
 * sets stay readable afterwards through the getters.
 */
package com.solvenix.mileagetracker.db;

import com.solvenix.datatools.bcsv.DBDatabase;
import com.solvenix.datatools.csv.CSVCursor;
import com.solvenix.datatools.csv.CSVFileReader;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class MileageDatabase extends DBDatabase<MileageRecord> implements Closeable {
  private int insertedRecordsCount;
  private int updatedRecordsCount;
  private int rejectCount;
  private int importExportCount;

  public MileageDatabase(File dbDirectory) {
    super(dbDirectory, MileageRecord.class);
    checkAndInsertAdditionalColumns();
  }
  
  /**
   * Only estValue is probed, so when it is present both columns are taken to exist. A failure is
   * logged and the constructor carries on with the schema as it is.
   */
  protected void checkAndInsertAdditionalColumns() {
    try {
      if (!hasColumn("estValue")) {
        addColumns("estValue", double.class, "mapUrl", String.class);
      }
    } catch (Exception e) {
      Syslog.e(e);
    }
  }

  private MileageDatabase() {
    super(MileageDatabase.getMileageDatabaseFile(), MileageRecord.class);
    checkAndInsertAdditionalColumns();
  }

  public static File getMileageDatabaseFile() {
    return ControlData.getDatabaseFile("mileage.db");
  }

  /**
   * The database at getMileageDatabaseFile(); the caller closes it.
   */
  public static synchronized MileageDatabase getInstance() {
    // Each call builds a new object, so synchronized never makes callers share one instance.
    return new MileageDatabase();
  }

  public static synchronized MileageDatabase getTestInstance() {
    return new MileageDatabase(new File("./sdcard/mileage/mileage.db"));
  }

  public static String createTripId(long utc) {
    return createFileId(utc);
  }

  /**
   * Formats the instant in UTC and appends the raw milliseconds, e.g. 0 gives
   * 19700101_000000_utc_0, so two ids differ whenever their milliseconds differ.
   */
  public static String createFileId(long millis) {
    String date = DateUtil.getUtcFormatter("yyyyMMdd_HHmmss").format(millis);
    return date + "_utc_" + millis;
  }

  public void importFromCsv(CSVFileReader reader) {
    importExportCount = 0;
    updatedRecordsCount = 0;
    insertedRecordsCount = 0;
    rejectCount = 0;

    // Stored records seed the map, so a CSV row with a known trip id overwrites its record in
    // place and keeps that record's position.
    List<MileageRecord> list = this.loadAll();
    Map<String, MileageRecord> map = new LinkedHashMap<>();
    for (MileageRecord record : list) {
      String id = record.getTripId();
      map.put(id, record);      
    }
    
    List<String> columns = null;
    try {
    for (String line:reader.getLineReader()) {      
      if (line.startsWith("#") || line.isEmpty() || line.startsWith("file")) {
        continue;
      }
      // The count includes the header line, so it ends one above the number of data rows.
      importExportCount++;
      // the first data line holds the column names
      if (importExportCount == 1) {
        columns = reader.toStringColumns(line);
        continue;
      }
      List<String> values = reader.toStringColumns(line);
      CSVCursor cursor = new CSVCursor(columns,values);
      MileageRecord record = new MileageRecord(cursor);
      
      String tripId = record.getTripId();
      // A row without a trip id gets one from its entry date; if that id is taken, the millisecond
      // is bumped until free, e.g. 1000 taken tries 1001, then 1002.
      if (StringUtil.isEmpty(tripId)) {
        long utc = record.getEntryDate();
        tripId = createTripId(utc);
        while (map.containsKey(tripId)) {
          tripId = createTripId(++utc);
        }
      }
      if (tripId == null) {
        rejectCount++;
        continue;
      }
      // A trip id repeated within the file also counts as an update, and the later row wins.
      MileageRecord old = map.put(tripId, record);
      if (old == null) {
        insertedRecordsCount++;
      } else {
        updatedRecordsCount++;
      }
    }
    } finally {
      reader.close();
    }
    // Reached only after a complete read; an exception while reading propagates after the reader
    // closes, leaving the stored file unchanged.
    this.writeAll(map);
    
    String s = "updated database "+insertedRecordsCount+" added "+updatedRecordsCount+" updated "+rejectCount+" rejected (no tripId)";
    Syslog.d(s);
  }

  public int getUpdatedRecordCount() {
    return updatedRecordsCount;
  }

  public int getInsertedRecordsCount() {
    return insertedRecordsCount;
  }
}
