package com.solvenix.mileagetracker.data;

import java.util.Locale;

/**
 * One rate of a deduction table (MileageRateData): the amount per distance unit for a category,
 * with the table's region and currency.
 */
public class MileageRate {

  private double rate;
  private String currencyCode;
  private String regionCode;
  private String category;

  /**
   * Values count as changed only when they differ once printed with the format, e.g. "%.4f".
   */
  public static boolean isModified(double oldValue, double newValue, String format) {
    return !String.format(Locale.US, format, oldValue).equals(String.format(Locale.US, format, newValue));
  }

  public double getRate() {
    return rate;
  }

  public void setRate(double rate) {
    this.rate = rate;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public void setRegionCode(String regionCode) {
    this.regionCode = regionCode;
  }

  public void setCategory(String category) {
    this.category = category;
  }
}
