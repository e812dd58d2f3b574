/*
 * Rebuilds the mileage database by merging drive files into an index seeded from the stored
 * records, then writing that index back. loadRecordsFromMileageDb must run first, because it fills
 * both indexes and keeps the schema the CSV path needs to build cursors and look up column types.
 * Each merge method sets a phase that decides which per-source counters a new or duplicate drive
 * bumps. CSV files pass through processCsvFile and fillDbCursor, JSON files through a property
 * cursor, and both end in addMileageRecordToNewIndex. Files that are unreadable, lack data or fall
 * below the distance limit are staged in a list that writeDatabase deletes only when asked to.
 */
package com.solvenix.mileagetracker.db;

import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.bcsv.DBColumn;
import com.solvenix.datatools.bcsv.DBCursor;
import com.solvenix.datatools.bcsv.DBSchema;
import com.solvenix.datatools.csv.CSVFileReader;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.task.PropertyDataCursor;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Imports drive history files into the local mileage database, merging them
 * into an in-memory index first.
 */
@Deprecated
public class RecoveryImdbToDatabase {
  /**
   * Schema taken from the loaded database; it stays null until loadRecordsFromMileageDb runs, and
   * the CSV path dereferences it.
   */
  private DBSchema controller;
  private static final int MERGE_SDCARD = 0;
  private static final int MERGE_INBOX = 1;
  private static final int MERGE_LOCAL = 2;
  private static final String RESTORED_PREFIX = "restored:";
  private static final String IMDB_PREFIX = "IMDB_";
  /**
   * Drives shorter than this many miles are left out unless includeDrivesWithZeroMiles is set.
   */
  private static final double minMileageToInclude = 0.2;
  /**
   * Snapshot of the stored records for the before and after counts; it holds the same record
   * objects as mergedIndex, so an in-place modify shows in both.
   */
  private final Map<String, MileageRecord> initialIndex = new LinkedHashMap<>();
  /**
   * Working index keyed by trip id that writeDatabase stores; insertion order keeps stored records
   * first and new drives in scan order.
   */
  private final Map<String, MileageRecord> mergedIndex = new LinkedHashMap<>();
  /**
   * Files staged for deletion: ones that are unreadable or carry no usable data, and short drives
   * when deleteDrivesWithZeroMiles is set.
   */
  private final List<File> filesToDelete = new ArrayList<>();
  public int csvFileScanned;
  public int inboxFileScanned;
  public int apkFileScanned;
  public int addedToIndex = 0;
  public int addedFromServer = 0;
  public int addedFromLocal = 0;
  public int addedSdCard = 0;
  public int modifiedIndex = 0;
  public int notModified = 0;
  public int skipped = 0;
  public int filesWithZeroMiles;
  public int filesWithErrors = 0;
  /**
   * Column names read from db.sch, used for CSV files whose first record is data rather than a
   * header.
   */
  List<String> commonHeader = null;
  /**
   * Holds one of the MERGE_ constants, set by each public merge method before it scans.
   */
  private int mergePhase;
  private boolean replaceOriginalOnIndex;
  private boolean modifyOriginalOnIndex;
  private boolean includeDrivesWithZeroMiles;
  public int fromServerAlreadyInIndex;
  public int fromLocalAlreadyInIndex;
  public int fromSdCardAlreadyInIndex;
  private boolean deleteDrivesWithZeroMiles;
  private boolean deleteDrivesWithErrors;
  private boolean recursiveSearch = true;
  private boolean markRestored;
  
  public void loadRecordsFromMileageDb() {
    File dbFile = ControlData.getDatabaseDirectory("mileage.db");
    loadRecordsFromMileageDb(dbFile);
  }

  /**
   * Both indexes start with the same entries; a trip id seen twice in the database keeps its last
   * record.
   */
  public void loadRecordsFromMileageDb(File dbFile) {
    MileageDatabase mileageDb = new MileageDatabase(dbFile);
    List<MileageRecord> diskList = mileageDb.loadAll();
    for (MileageRecord next : diskList) {
      String tripId = next.getTripId();
      initialIndex.put(tripId, next);
      mergedIndex.put(tripId, next);
    }
    Syslog.i("loaded " + initialIndex.size() + " from database");
    mileageDb.close();
    // The schema is fetched after close, so from here on only the column definitions are used.
    this.controller = mileageDb.getController();
  }

  public void mergeCsvDriveDataFromSdCard(File directory) {
    mergePhase = MERGE_SDCARD;
    mergeCsvDriveData(directory);
  }

  /**
   * The header file is read before the directory check; if it cannot be read, the error is logged
   * and any header from an earlier call stays in place.
   */
  private void mergeCsvDriveData(File directory) {
    try {
      File dbSchemaFile = new File(directory, "db.sch");
      CSVFileReader reader = new CSVFileReader(dbSchemaFile);
      this.commonHeader = reader.readRecord();
      reader.close();
      Syslog.i("common header found and processed: "
          + toCommaSeparatedString(this.commonHeader));
    } catch (Exception e) {
      Syslog.e("main header is missing header file " + e);
    }
    
    if (!directory.exists()) {
      Syslog.w( "history directory does not exists");
      return;
    }

    Syslog.i( "replace records=" + modifyOriginalOnIndex);
    collectCsvFiles(directory);
    showSummary();
  }

  public void showSummary() {
    Syslog.i(
        "Summary of Scan: " + "addedToIndex=" + addedToIndex + " modified="
            + modifiedIndex + " notModified=" + notModified + " skipped="
            + skipped + " filesWithErrors=" + filesWithErrors + " fileWithZeroMile="+filesWithZeroMiles+" filesToDelete="+this.filesToDelete.size());
    Syslog.i("initialDriveCount=" + initialIndex.size() + " finalDriveCount="
        + mergedIndex.size());
  }

  private void collectCsvFiles(File directory) {
    // list() gives null for a path that is not a readable directory, so that case is logged and
    // ends this branch of the scan.
    String[] names = directory.list();
    if (names == null) {
      Syslog.w("cannot list directory " + directory);
      return;
    }
    for (String next : names) {
      File file = new File(directory, next);

      if (file.isDirectory()) {
        if (this.recursiveSearch) {
          collectCsvFiles(file);
        }
      } else {
        if (next == null) {
          skipped++;
        } else if (!next.startsWith(IMDB_PREFIX)) {
          skipped++;
        } else if (next.endsWith(".csv")) {
          processCsvFile(file);
        } else {
          skipped++;
        }
      }
    }
  }

  private void processCsvFile(File file) {
    String name = file.getName();
    // The internal phase counts under apkFileScanned; both other phases count under
    // csvFileScanned.
    if(mergePhase == MERGE_LOCAL) {
      apkFileScanned++;
    } else {
      csvFileScanned++;
    }
    CSVFileReader reader = null;
    try {
      reader = new CSVFileReader(file);
      List<String> commonOrHeader = reader.readRecord();
      List<String> onlyCasel = null;
      // With nothing readable, a zero-length file is deleted at once, while a non-empty unreadable
      // one is staged and counted as an error.
      if (commonOrHeader == null || commonOrHeader.isEmpty()) {
        reader.close();
        reader = null;
        if(file.length() == 0) {
          if (!file.delete()) {
            Syslog.w("no data in file - delete failed " + name);
          } else {
            Syslog.w("no data in file - deleted " + name);
          }          
        } else {
          Syslog.w("cannot read file "+file.length()+" "+name);
          filesToDelete.add(file);
          this.filesWithErrors++;
        }
        return;
      }
      // the first record is a header if it contains a 'tripId' column
      if (containsIgnoreCase(commonOrHeader, "tripId")) {
        // Only the first data record after the header is used; any further rows in the file are
        // ignored.
        List<String> firstValue = reader.readRecord();
        if (firstValue == null || firstValue.isEmpty()) {
          Syslog.w("hdr+data no data in "+name);
          filesToDelete.add(file);
          this.filesWithErrors++;
          return;
        }
        onlyCasel = firstValue;
      } else {
        // With no header in the file, the first record is the data and the db.sch columns name it.
        onlyCasel = commonOrHeader;
        commonOrHeader = this.commonHeader;
      }
      reader.close();
      reader = null;
      if (commonOrHeader == null || commonOrHeader.isEmpty()) {
        Syslog.w("skipping file - no common header and no fileheader "+name);
        this.filesWithErrors++;
        this.filesToDelete.add(file);
        return;
      }
      DBCursor cursor = new DBCursor(this.controller);
      // The result is true on failure, so a single bad field rejects the whole file.
      boolean exception = this.fillDbCursor(commonOrHeader, onlyCasel, cursor);
      if (exception) {
        Syslog.w("rejecting file unable to parse field "+file);
        this.filesToDelete.add(file);
        this.filesWithErrors++;
        return;
      }
      // This id taken from the file name wins over the record's own id when the two differ.
      String fileTripId = this.getTripIdFromFileName(name);
      
      String internalTripId = cursor.getString("tripId");
      // The record must still have its own tripId column filled, even though the file name
      // supplies an id.
      if (StringUtil.isEmpty(internalTripId)) {
        Syslog.w("rejecting file no internalTripId "+fileTripId);
        this.filesToDelete.add(file);
        this.filesWithErrors++;
      } else {
        addMileageRecordToNewIndex(file, fileTripId, cursor);
      }
      
    } catch(Exception e) {
      Syslog.e(e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e2) {
          Syslog.e(e2);
        }
      }
    }
  }

  /**
   * Case-insensitive membership test; a null entry in the list simply does not match.
   */
  private boolean containsIgnoreCase(List<String> sequence, String mustExist) {
    for(String next:sequence) {
      if (mustExist.equalsIgnoreCase(next)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Merges one parsed drive into mergedIndex under its trip id, after the distance filter. tripId
   * is the file-name id, or null for JSON files; when given and different, it replaces the
   * record's own id.
   */
  private void addMileageRecordToNewIndex(File file, String tripId, KeyedInputRecord cursor) {
    MileageRecord current = new MileageRecord(cursor);
    if (!StringUtil.isEmpty(tripId) && !tripId.equals(current.getTripId())) {
      Syslog.d("changing tripId from "+current.getTripId()+" to "+tripId);
      current.setTripId(tripId);
    }
    String existingKey = current.getTripId();
    double dist = current.getLegitimateDistance();
    String distText = String.format(Locale.US, "%.2f", dist);
    String filenameMiles = "["+distText + " miles "+file+"]";
    if (this.includeDrivesWithZeroMiles == false) {
      // With the limit of 0.2, a 0.15-mile drive is counted in filesWithZeroMiles and then either
      // staged or just skipped; it never enters the index.
      if (dist < minMileageToInclude) {
        filesWithZeroMiles++;
        if (this.deleteDrivesWithZeroMiles) {
          Syslog.i("staging to delete - less than " + minMileageToInclude + " miles " + existingKey + " " + filenameMiles);
          filesToDelete.add(file);
        } else {
          Syslog.i( "skipping less than " + minMileageToInclude + " miles " + existingKey + " " + filenameMiles);
        }
        return;
      }
    }
    
    // Duplicates are looked up in the merged index, so a drive added from an earlier file or phase
    // also counts as already present.
    MileageRecord duplicate = mergedIndex.get(existingKey);
    if (duplicate == null) {
      Syslog.d("added to index: "+filenameMiles);
      
      // consider marking restored
      if(markRestored) {
        // A note of commute becomes restored: commute, and an empty note becomes just the prefix.
        // A note that already starts with the prefix is kept as is, so repeated runs do not stack
        // prefixes.
        String textNote = current.getNote();
        if (StringUtil.isEmpty(textNote)) {
          current.setNote(RESTORED_PREFIX);
        } else {
          if(textNote.startsWith(RESTORED_PREFIX) == false) {            
            current.setNote(RESTORED_PREFIX+" "+textNote);
          }
        }
      }
      
      mergedIndex.put(existingKey, current);
      addedToIndex++;
      // the per-source counts shown in the restore summary
      if (mergePhase == MERGE_INBOX) {
        addedFromServer++;
      } else if (mergePhase == MERGE_LOCAL) {
        addedFromLocal++;
      } else {
        addedSdCard++;
      }
    } else {
      if (mergePhase == MERGE_INBOX) {
        fromServerAlreadyInIndex++;
        
      } else if (mergePhase == MERGE_LOCAL) {
        fromLocalAlreadyInIndex++;
        
      } else {
        fromSdCardAlreadyInIndex++;
        
      }
      // Modify is checked before replace, so it wins when both are set. Modify keeps the existing
      // object and overwrites its fields from the cursor; replace puts the new record under
      // tripId.
      if (modifyOriginalOnIndex) {
        duplicate.setTripId(tripId);
        duplicate.readFromCursor(cursor);
        Syslog.d("modifying index w/ " + filenameMiles);
        modifiedIndex++;
      } else if (replaceOriginalOnIndex) {
        mergedIndex.put(tripId, current);
        modifiedIndex++;
        Syslog.d("replacing index w/ " + filenameMiles);
      } else {
        Syslog.d("data already included "+filenameMiles);
        this.notModified++;
      }
    }    
  }

  private boolean fillDbCursor(List<String> common, List<String> onlyCasel, DBCursor cursor) {
    // Only the first min(header, data) columns are filled, e.g. 10 header names and 8 values fill
    // 8 fields; extra names or values are dropped.
    int colHeaderSize = common.size();    
    int colDataSize = onlyCasel.size();
    int colSize = colDataSize;
    boolean exception = false;

    if(colDataSize < colHeaderSize) {
      colSize = colDataSize;
    } else if(colDataSize > colHeaderSize) {
      colSize = colHeaderSize;
    }
    
    // column types: 1 text, 8 date-time, 3 int, 4 long, 5 double
    for(int i=0;i<colSize;i++){
      String columnName = common.get(i);
      DBColumn column = controller.getColumnName(columnName);
      // A column missing from the schema is logged and skipped without failing the file.
      if (column == null) {
        Syslog.e(columnName+" not found in db");
      } else {
        String value = onlyCasel.get(i);
        try {
          if (column.getType() == 1) {
            cursor.setString(columnName, value);
          } else if (column.getType() == 8) {
            
            // Empty values become 0 for dates and zero for each numeric type; a date string is
            // read as local time, with 0 as the fallback.
            if(!StringUtil.isEmpty(value)) {
              long line = DateUtil.parseLocalTimeString(value, 0L);
              cursor.setIsoDate(columnName,line);
            } else {
              cursor.setIsoDate(columnName, 0L);
            }
            
          } else if (column.getType() == 3) {
            if(!StringUtil.isEmpty(value)) {
              int i2 = Integer.parseInt(value);
              cursor.setInt(columnName, i2);
            } else {
              cursor.setInt(columnName, 0);
            }
          } else if (column.getType() == 4) {
            if (!StringUtil.isEmpty(value)) {
              long line = Long.parseLong(value);
              cursor.setLong(columnName, line);
            } else {
              cursor.setLong(columnName, 0L);
            }
          } else if (column.getType() == 5) {
            if(!StringUtil.isEmpty(value)) {
              double l2 = Double.parseDouble(value);
              cursor.setDouble(columnName, l2);
            } else {
              cursor.setDouble(columnName, 0.0);
            }
          } else {
            Syslog.e("unconverted type " + column.getType());
            exception = true;
          }
        } catch(Exception e) {
          Syslog.e("coumnName=["+columnName+"] value=["+value+"]");
          Syslog.e(e);
          exception = true;
        }
        // The first failed field stops the loop, leaving later fields unset.
        if (exception) {
          break;
        }
      }
    }
    return exception;
  }

  /**
   * Drops everything from the first dot and, for IMDB_ names, the five-character prefix, e.g.
   * IMDB_20200101_120000_utc_5.csv gives 20200101_120000_utc_5. The CSV scan passes only names
   * ending in .csv, so a dot is found.
   */
  private String getTripIdFromFileName(String name) {
    int index = name.indexOf(".");
    if (name.startsWith(IMDB_PREFIX)) {
      String s1 = name.substring(5, index);
      return s1;      
    }
    String s2 = name.substring(0, index);
    return s2;
  }

  private String toCommaSeparatedString(List<String> list) {
    StringBuilder sb = new StringBuilder();
    for (String next : list) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(next);
    }
    return sb.toString();
  }

  /**
   * write out all the data to the database
   */
  public void writeDatabase() {
    MileageDatabase mileageDb = MileageDatabase.getInstance();
    // The whole merged index is written in one call, including stored records that were never
    // touched.
    mileageDb.writeAll(mergedIndex);
    mileageDb.close();
    // Staged files, including short drives when that option is on, are deleted only here and only
    // when this flag is set.
    if(this.deleteDrivesWithErrors) {
      for (File next:filesToDelete) {
        next.delete();
      }
    }
  }

  /**
   * if there is an existing drive, update it from the imported data
   * 
   * @param modifyOriginalOnIndex
   */
  public void setModifyOriginalOnIndex(boolean modifyOriginalOnIndex) {
    this.modifyOriginalOnIndex = modifyOriginalOnIndex;
  }

  /**
   * whether drives below the minimum distance are included
   * @param includeDrivesWithZeroMiles
   */
  public void setIncludeDrivesWithZeroMiles(boolean includeDrivesWithZeroMiles) {
    this.includeDrivesWithZeroMiles = includeDrivesWithZeroMiles;
  }

  /**
   * Fixed once loading ends; compare it with getMergedIndexSize to see how many drives the merges
   * added.
   */
  public int getInitialIndexSize() {
    return this.initialIndex.size();
  }
  
  public int getMergedIndexSize() {
    return mergedIndex.size();
  }

  /**
   * Counts staged files whether or not they will be deleted.
   */
  public int getRejectedSize() {
    return this.filesToDelete.size();
  }

  /**
   * stage files of drives below the minimum distance for deletion
   * @param delete
   */
  public void setDeleteDrivesWithZeroMiles(boolean delete) {
    this.deleteDrivesWithZeroMiles = delete;
  }

  /**
   * delete the staged files when the database is written
   * @param delete
   */
  public void setDeleteDrivesWithErrors(boolean delete) {
    this.deleteDrivesWithErrors  = delete;    
  }

  /**
   * recurse through directories
   * 
   * @param be true to recursive search - default true
   */
  public void setRecursiveSearch(boolean be) {
    this.recursiveSearch  = be;
  }

  /**
   * When set, each newly added drive gets the restored: prefix on its note; duplicates are not
   * marked.
   */
  public void setMarkRestored(boolean b) {
    this.markRestored  = b;    
  }

  /**
   * JSON drives are keyed by the id inside each file; no file-name id is applied.
   */
  public void mergeJsonDriveFilesFromInbox(File directory) {
    mergePhase = MERGE_INBOX;
    collectJsonDriveFiles(directory);
  }

  public void mergeCsvDriveDataFromInternal(File directory) {
    mergePhase = MERGE_LOCAL;
    // Scans like the SD card path but without reading db.sch or printing a summary, so any header
    // from an earlier SD card scan is still used.
    collectCsvFiles(directory);
  }

  private void collectJsonDriveFiles(File directory) {

    // A plain file passed in is processed directly, whatever its extension.
    if (!directory.isDirectory()) {
      processJsonDriveFile(directory);
      return;
    }
    // Subdirectories are always searched here; recursiveSearch applies only to the CSV scan.
    for (String next:directory.list()) {
      File file = new File(directory, next);

      if (file.isDirectory()) {
        collectJsonDriveFiles(file);
      } else {
        if (next.endsWith(".json")) {
          processJsonDriveFile(file);
        } else {
          skipped++;
        }
      }
    }
  }

  private void processJsonDriveFile(File file) {
    try {
      // Counted before parsing, so files that fail are included here. The failure is only logged,
      // not counted in filesWithErrors or staged.
      this.inboxFileScanned++;
      PropertyData prop = new PropertyData(file);
      PropertyDataCursor cursor = new PropertyDataCursor(prop);
      addMileageRecordToNewIndex(file,null,cursor);      
    } catch (Exception e) {
      Syslog.e(e);
    }
  }
}
