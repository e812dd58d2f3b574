/*
 * Holds one mileage deduction table: a date range, distance unit, currency, region and a rate per
 * trip category, kept in a map keyed by the lowercased category name. readFrom fills the fields
 * and the rate map from a PropertyData source and turns date strings into epoch milliseconds
 * through convertDate. writeTo writes the same keys back, giving every category in the fixed list
 * a rate, with 0 where none is stored. The put(String, double) overload copies the table's current
 * region and currency onto each new rate, so those fields must be set before it; readFrom sets
 * them before it reads any rate.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MileageRateData {

  public static final String BUSINESS = "business";
  public static final String CHARITY = "charity";
  public static final String MEDICAL = "medical";
  public static final String OTHER = "other";
  public static final String UNCLASSIFIED = "unclassified";
  public static final String RELOCATION = "relocation";
  public static final String COMMUTE = "commute";

  /**
   * Fixed list that readFrom and writeTo walk; a category outside this list can still be put into
   * the map but is never read or written by them.
   */
  private static final String[] categories = new String[]{
      BUSINESS, MEDICAL, RELOCATION, CHARITY, OTHER, UNCLASSIFIED, COMMUTE
  };

  // property keys
  private static final String TITLE = "title";
  private static final String START_DATE = "start_date";
  private static final String END_DATE = "end_date";
  private static final String DESCRIPTION = "description";
  private static final String UNIT = "unit";
  private static final String CURRENCY_CODE = "currency_code";
  private static final String CURRENCY_SYMBOL = "currency_symbol";
  private static final String COUNTRY_CODE = "country_code";
  private static final String FILE_ID = "fileId";
  private static final String SERVER_FILE_ID = "serverFileId";

  /**
   * Both put overloads lowercase the key and get lowercases its argument, so "Business" and
   * "business" share one entry, and a second put for a category replaces the first.
   */
  private final Map<String, MileageRate> rates = new HashMap<String, MileageRate>();

  /** Start date of the deduction table. */
  private long startDate;

  /** End date of the deduction table, inclusive. */
  private long endDate;
  private String description;
  private String title;
  /**
   * Not touched by readFrom or writeTo; MileageRateDataManager.save stamps it when it first names
   * a file.
   */
  private long entryDate;
  private String fileId;

  private String distanceUnit;

  private String currencyCode;
  private String currencySymbol;

  /** Region code of the table. */
  private String regionCode;
  
  /**
   * Not read or written by readFrom or writeTo, so it lives only in memory.
   */
  private String signature;
  
  /** id of the server file for this entry */
  private String serverFileId;

  /**
   * Display state only; readFrom and writeTo ignore it.
   */
  private boolean selected;

  public int getTaxYear() {
    // The start is moved forward 24 hours before the year is taken in local time, so a start at
    // midnight UTC on the first day of a year, which is still the previous day in zones behind
    // UTC, reports the new year. A start of 0 gives 1970.
    return Integer.parseInt(DateUtil.getLocalTimeFormatter("yyyy").format(startDate + DateUtil.hoursToMillis(24)));
  }

  public MileageRate get(String category) {
    // A null category throws NullPointerException from toLowerCase.
    return rates.get(category.toLowerCase());
  }

  public void put(String category, MileageRate rate) {
    rates.put(category.toLowerCase(), rate);
  }

  /**
   * The item keeps the category in its given case while the map key is lowercased.
   */
  public void put(String category, double rate) {
    final MileageRate item = new MileageRate();
    item.setRegionCode(regionCode);
    item.setCategory(category);
    item.setRate(rate);
    item.setCurrencyCode(getCurrencyCode());
    put(category, item);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public void setRegionCode(String regionCode) {
    this.regionCode = regionCode;
  }

  public long getStartDate() {
    return startDate;
  }

  public void setStartDate(long startDate) {
    this.startDate = startDate;
  }

  public long getEndDate() {
    return endDate;
  }

  public void setEndDate(long endDate) {
    this.endDate = endDate;
  }

  public long getEntryDate() {
    return entryDate;
  }

  public void setEntryDate(long entryDate) {
    this.entryDate = entryDate;
  }

  public String getFileId() {
    return fileId;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  /**
   * Gives 0 both for a missing category and for one whose stored rate is 0, so callers cannot tell
   * the two apart.
   */
  public double getZeroIfNotFound(String key) {
    final MileageRate rate = get(key);
    return rate == null ? 0 : rate.getRate();
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setDistanceUnit(String unit) {
    this.distanceUnit = unit;
  }

  public String getDistanceUnit() {
    return distanceUnit;
  }

  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public void setCurrencySymbol(String currencySymbol) {
    this.currencySymbol = currencySymbol;
  }

  public String getCurrencySymbol() {
    return currencySymbol;
  }

  /**
   * Overwrites every persisted field; entryDate, signature and selected keep their current values,
   * and map entries for categories outside the fixed list stay.
   */
  public void readFrom(PropertyData data) {
    title = data.getString(TITLE);
    startDate = convertDate(data.getString(START_DATE));
    endDate = convertDate(data.getString(END_DATE));

    description = data.getString(DESCRIPTION);
    distanceUnit = data.getString(UNIT);
    currencyCode = data.getString(CURRENCY_CODE);
    currencySymbol = data.getString(CURRENCY_SYMBOL);
    // The region is read before the rates so that each rate built by put(String, double) carries
    // it.
    regionCode = data.getString(COUNTRY_CODE);
    fileId = data.getString(FILE_ID);
    serverFileId = data.getString(SERVER_FILE_ID);

    // read in the mileage rates here
    for (String category : categories) {
      // An absent or empty value stores a rate of 0 instead of leaving the category out, so after
      // readFrom get returns an item for every listed category.
      if (!StringUtil.isEmpty(data.getString(category))) {
        final double rate = data.getDouble(category, 0);
        put(category, rate);
      }
      else {
        put(category, 0);
      }
    }
  }

  /**
   * Tries three forms in order: a string with "T" is parsed as UTC date-time, one with ":" as
   * local date-time, anything else as epoch milliseconds. Empty or null input gives 0. A parse
   * failure in any branch is logged and yields 0 without trying the next form, so a date-only
   * string with neither marker fails Long.parseLong and becomes 0.
   */
  private static long convertDate(String date) {
    if (StringUtil.isEmpty(date)) {
      return 0;
    }
    try {
      // Checked before the colon test because a string in this form contains both "T" and ":".
      if (date.contains("T")) {
        Date epochTime = DateUtil.getUtcFormatter("yyyy-MM-dd'T'HH:mm:ss").parse(date);
        if (epochTime != null) {
          return epochTime.getTime();
        }
      }
      // local time format without a UTC marker
      if (date.contains(":")) {
        Date epochTime = DateUtil.getLocalTimeFormatter("yyyy-MM-dd HH:mm:ss").parse(date);
        if (epochTime != null) {
          return epochTime.getTime();
        }
      }
      // plain epoch milliseconds
      return Long.parseLong(date.trim());
    }
    catch (Exception e) {
      Syslog.e(e);
    }
    return 0;
  }

  public void writeTo(PropertyData data) {
    data.setProperty(TITLE, title);
    // Dates are written as epoch milliseconds, the form convertDate's last branch parses.
    data.setProperty(START_DATE, startDate);
    data.setProperty(END_DATE, endDate);
    data.setProperty(DESCRIPTION, description);
    data.setProperty(UNIT, distanceUnit);
    data.setProperty(CURRENCY_CODE, currencyCode);
    data.setProperty(CURRENCY_SYMBOL, currencySymbol);
    data.setProperty(COUNTRY_CODE, regionCode);
    data.setProperty(FILE_ID, fileId);
    data.setProperty(SERVER_FILE_ID, serverFileId);

    // Every listed category is written, with 0 for a missing entry, so the output always holds all
    // seven rate keys.
    for (String category : categories) {
      final MileageRate rate = get(category);
      if (rate != null) {
        data.setMileageRate(category, rate.getRate());
      }
      else {
        data.setMileageRate(category, 0);
      }
    }

  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getServerFileId() {
    return serverFileId;
  }

  public void setServerFileId(String serverFileId) {
    this.serverFileId = serverFileId;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  public interface SelectHandler {
    void tableSelected(MileageRateData table);
  }

}
