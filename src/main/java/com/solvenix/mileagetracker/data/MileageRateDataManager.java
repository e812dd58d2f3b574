/*
 * Stores mileage rate tables as JSON files named with PREFIX and DATA_EXTENSION in a "rates"
 * folder under the app's files directory, and looks rates up by date. initialize seeds the folder
 * with either a blank custom table for the current year or a region's tables from a bundled raw
 * resource. save names a new table from its region and start date, loads any existing file and
 * writes the table over it. readFiles loads every matching file with the latest start date first,
 * and getTable, getRegionDataRate and getRate re-read the folder on each call and take the first
 * table whose inclusive date range covers the given time, so with overlapping ranges the latest
 * start wins.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles I/O of mileage rate data.
 */
public class MileageRateDataManager {

  public static final String PREFIX = "rate_";
  public static final String DATA_EXTENSION = ".json";

  /**
   * Passes right before left so the sort is descending by start date.
   */
  private static final Comparator<MileageRateData> latestStartDateFirst = new Comparator<MileageRateData>() {
    @Override
    public int compare(MileageRateData left, MileageRateData right) {
      return DateUtil.longCompare(right.getStartDate(), left.getStartDate());
    }
  };


  /**
   * An empty country code yields a single custom table spanning the current year with no rates
   * stored, so lookups in that year fall back to 0 until rates are added.
   */
  public static void initialize(Context context, String countryCode) {
    if (StringUtil.isEmpty(countryCode)) {
      final MileageRateData custom = new MileageRateData();
      final long today = System.currentTimeMillis();
      custom.setTitle("Custom table");
      custom.setStartDate(DateUtil.getStartOfYear(today, 0));
      custom.setEndDate(DateUtil.getEndOfYear(today, 0));
      MileageRateDataManager.save(context, custom);
    }
    else {
      // read defaults here
      final List<MileageRateData> rates = readDefault(context, countryCode, R.raw.tax_rates_default);
      for (MileageRateData rate : rates) {
        save(context, rate);
      }
    }
  }

  public static List<MileageRateData> readFiles(Context context) {
    final File[] files = FileUtils.listFileOrEmpty(getDirectory(context));
    final List<MileageRateData> results = new ArrayList<MileageRateData>();

    for (File file : files) {
      if (isValidFile(file)) {
        try {
          final PropertyData data = new PropertyData(file);
          MileageRateData item = new MileageRateData();
          item.readFrom(data);
          // The file name replaces any fileId read from the JSON, so a later save of this table
          // writes back to the same file.
          item.setFileId(file.getName());
          results.add(item);
        }
        catch (Exception e) {
          // A file that fails to load is logged and skipped; the rest are still returned.
          Syslog.e(e);
        }
      }
    }

    Collections.sort(results, latestStartDateFirst);
    return results;
  }

  public static File getDirectory(Context context) {
    return new File(context.getFilesDir(), "rates");
  }

  private static boolean isValidFile(File file) {
    final String name = file.getName();
    return name.startsWith(PREFIX) && name.endsWith(DATA_EXTENSION);
  }

  /**
   * Get rate for trip
   *
   * @param context      the app context
   * @param tripCategory the trip category
   * @param travelDate   travel date of the trip
   * @return hit or 0 if not found
   */
  public static double getRate(Context context, TripCategoryEnum tripCategory, long travelDate) {
    // A null result, meaning no table covers the date or none holds the category, is logged and
    // turned into 0.
    final MileageRate rate = getRegionDataRate(context, tripCategory, travelDate);
    final double deductionCalculated;
    if (rate != null) {
      deductionCalculated = rate.getRate();
    }
    else {
      Syslog.w("cannot find rate for " + tripCategory + " travelDate=" + DateUtil.formatDateAndTime(travelDate));
      deductionCalculated = 0;
    }
    return deductionCalculated;
  }

  /**
   * Get rate for a category name
   *
   * @param context  the app context
   * @param category the category name
   * @param atDate   date the rate applies to
   * @return hit or 0 if not found
   */
  public static double getRate(Context context, String category, long atDate) {
    final MileageRate hit = getRegionDataRate(context, category, atDate);
    return hit != null ? hit.getRate() : 0;
  }

  public static MileageRate getRegionDataRate(Context context, TripCategoryEnum tripCategory, long at) {
    // The enum constant's name is passed on, and MileageRateData.get lowercases it, so a constant
    // BUSINESS matches the "business" key.
    return getRegionDataRate(context, tripCategory.name(), at);
  }

  public static MileageRateData getTable(Context context, long startDate) {
    for (MileageRateData table : readFiles(context)) {
      // Both ends are inclusive; since readFiles sorts newest start first, the newest covering
      // table is returned.
      if (startDate >= table.getStartDate() && startDate <= table.getEndDate()) {
        return table;
      }
    }
    return null;
  }

  public static MileageRate getRegionDataRate(Context context, String category, long at) {

    final List<MileageRateData> tables = readFiles(context);

    for (MileageRateData table : tables) {
      // A covering table without the category lets the search continue into older covering tables;
      // tables loaded through readFrom hold every listed category, so this only happens for other
      // names.
      if (at >= table.getStartDate() && at <= table.getEndDate()) {
        final MileageRate hit = table.get(category);
        if (hit != null) {
          return hit;
        }
      }
    }
    return null;
  }

  public static List<MileageRateData> readDefault(Context context, String region, int id) {
    try {
      final InputStream input = context.getResources().openRawResource(id);
      final List<MileageRateData> list = readDefault(input, region);
      input.close();
      return list;
    }
    catch (IOException e) {
      // A read failure gives an empty list, so initialize saves nothing.
      Syslog.e(e);
      return new ArrayList<MileageRateData>();
    }
  }

  /**
   * Reads the "tax_table" array; an empty region keeps every table. The tables carry no fileId
   * unless the resource supplies one, in which case save names them itself.
   */
  static List<MileageRateData> readDefault(InputStream stream, String region) throws IOException {
    final PropertyData source = new PropertyData(stream);
    List<MileageRateData> results = new ArrayList<MileageRateData>();

    List<PropertyData> list = source.getPropertyDataList("tax_table");
    if (list != null) {
      for (PropertyData data : list) {
        MileageRateData item = new MileageRateData();
        item.readFrom(data);
        if (StringUtil.isEmpty(region)) {
          results.add(item);
        }
        else if (StringUtil.equalsIgnoreCase(item.getRegionCode(), region)) {
          results.add(item);
        }
      }
    }

    Syslog.d("Tax data entries read " + results.size());
    Collections.sort(results, latestStartDateFirst);
    return results;
  }

  /**
   * A table without a fileId only logs a warning, and a file that no longer exists is skipped
   * without a message.
   */
  public static void delete(Context context, MileageRateData data) {
    if (StringUtil.isEmpty(data.getFileId())) {
      Syslog.w("file is null cannot delete item without reference");
    }
    else {
      final File file = new File(getDirectory(context), data.getFileId());
      if (file.exists()) {
        if (!file.delete()) {
          Syslog.e("cannot delete mileage estimate file " + file);
        }
      }
    }
  }

  public static void save(Context context, MileageRateData data) {

    final PropertyData json = new PropertyData();

    File path;
    if (StringUtil.isEmpty(data.getFileId())) {
      // A new table needs a positive start date because its file name is built from it; otherwise
      // nothing is written.
      if (data.getStartDate() <= 0L) {
        Syslog.e("bad date - start dates cannot be earlier than FY2000 - got utc="
            + data.getStartDate());
        return;
      }
      // For region "US" the name is PREFIX plus "US" plus the id FileUtils derives from the start
      // date plus DATA_EXTENSION.
      final String computedNewFileId = data.getRegionCode() + FileUtils.createFileWithUtcId(data.getStartDate());

      final String fileId = PREFIX + computedNewFileId + DATA_EXTENSION;
      data.setEntryDate(System.currentTimeMillis());
      // Setting the fileId on the caller's object makes its later saves update this file rather
      // than create another.
      data.setFileId(fileId);
      Syslog.d("created new mileage file " + fileId + " period: "
          + DateUtil.formatDateAndTime(data.getStartDate())
          + " to "
          + DateUtil.formatDateAndTime(data.getEndDate()));

      path = new File(getDirectory(context), data.getFileId());
    }
    else {
      path = new File(getDirectory(context), data.getFileId());
    }

    // Loading the existing file first keeps keys that writeTo does not write; writeTo then
    // replaces its own keys. A load failure is logged and the write goes ahead with only this
    // table's data.
    if (path.exists()) {
      try {
        json.load(path);
      }
      catch (IOException e) {
        Syslog.e(e);
      }
    }

    data.writeTo(json);
    json.writeToFileNoException(path);
  }

}
