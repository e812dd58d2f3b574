/*
 * Collects DriveIndexRecord entries under a name, sums their distance and expense, and carries an
 * expanded flag for display. getDate reports the first record's travel date, which is the earliest
 * only after sortAscending has run and no record has been added since.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Groups mileage records under a common name.
 */
public class MileageRecordGroup implements Serializable {

  private final String groupName;

  /**
   * getRecords returns this list itself, so changes made by callers alter the group and its
   * totals.
   */
  private List<DriveIndexRecord> records = new ArrayList<DriveIndexRecord>();

  /**
   * Indicates whether the contained records are shown (expanded) or hidden (collapsed)
   */
  private boolean expanded;

  public MileageRecordGroup(String groupName) {
    this.groupName = groupName;
  }

  public void addRecord(DriveIndexRecord record) {
    records.add(record);
  }

  public List<DriveIndexRecord> getRecords() {
    return records;
  }

  public int size() {
    return records.size();
  }

  /**
   * Sums each record's distance as stored; an empty group gives 0.
   */
  public double getTotalMiles() {
    double distance = 0;
    for (DriveIndexRecord record : records) {
      distance += record.getDistance();
    }
    return distance;
  }
  
  public double getEstimate() {
    double amount = 0;
    for (DriveIndexRecord record : records) {
      amount += record.getTotalExpense();
    }
    return amount;
  }

  public String getGroupName() {
    return groupName;
  }

  public long getDate() {
    if (records.isEmpty()) {
      // An empty group reports 0 rather than a date.
      return 0;
    }
    return records.get(0).getTravelDate();
  }

  public void sortAscending() {
    // Lists with fewer than two records are already ordered, so sorting is skipped.
    if (records.size() > 1) {
      Collections.sort(records, new Comparator<DriveIndexRecord>() {
        @Override
        public int compare(DriveIndexRecord left, DriveIndexRecord right) {
          return DateUtil.longCompare(left.getTravelDate(), right.getTravelDate());
        }
      });
    }
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public boolean isExpanded() {
    return expanded;
  }

}
