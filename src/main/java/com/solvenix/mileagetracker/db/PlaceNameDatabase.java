/*
 * Keeps place-name records in a column database file and updates or inserts them by matching
 * nearby places of the same name. updateOrInsert wraps that match in a comparator and hands it to
 * the inherited updateOrInsert, returning the row id that call gives back.
 */
package com.solvenix.mileagetracker.db;

import com.solvenix.datatools.bcsv.DBDatabase;
import com.solvenix.datatools.bdb.BinaryRecordKeyComparator;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.PlacenameRecord;

import java.io.File;

@Deprecated
public class PlaceNameDatabase extends DBDatabase<PlacenameRecord> {
  public static final String DATABASE = "placename.db";

  private PlaceNameDatabase() {
    super(ControlData.getDatabaseFile(DATABASE), PlacenameRecord.class);
  }

  public static synchronized PlaceNameDatabase getInstance() {
    return new PlaceNameDatabase();
  }

  public PlaceNameDatabase(File dbFile) {
    super(dbFile, PlacenameRecord.class);
  }

  public int updateOrInsert(PlacenameRecord lhs) {
    // same name and within 0.2 miles counts as the same place
    BinaryRecordKeyComparator<PlacenameRecord> comparator = new BinaryRecordKeyComparator<PlacenameRecord>() {

      @Override
      public boolean compare(PlacenameRecord rhs) {
        // The name test ignores case and runs first, so distance is computed only for rows whose
        // names already match.
        boolean equal = lhs.getPlaceName().equalsIgnoreCase(rhs.getPlaceName())
            && lhs.calculateDistanceMiles(rhs) <= 0.2;
        if (equal) {
          return true;
        }
        return false;
      }

    };

    int rowid = updateOrInsert(lhs, comparator);
    return rowid;
  }
}
