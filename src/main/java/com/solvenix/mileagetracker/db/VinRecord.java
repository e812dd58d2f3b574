/*
 * Holds one vehicle reading (VIN, entry date, reference and last kilometre values, mileage and a
 * trigger text) and copies it to and from keyed cursors. equals and hashCode both work on the VIN
 * alone and ignore case, so records for the same vehicle land in the same slot of a hashed
 * collection. readFromCursor and writeToCursor use the same column names, and writeToCursor
 * applies the same number formats as the field annotations.
 */
package com.solvenix.mileagetracker.db;

import com.solvenix.datatools.KeyedDataRecord;
import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.bcsv.DBCursor;
import com.solvenix.datatools.xmlparser.XmlAttributeMap;
import com.solvenix.util.DateUtil;

import java.util.Arrays;
import java.util.List;

@Deprecated
public class VinRecord implements KeyedDataRecord {
  
  /**
   * Column names returned by getDatabaseHeaderNames; a fixed-size list shared by every instance.
   */
  public static final List<String> headers = Arrays.asList("entryDate","vin","refKm",
      "mileage","trigger"); 
  
   @XmlAttributeMap(format = "iso")
  private long entryDate;
   
  @XmlAttributeMap
  private String vin; // will be VIN number;
  
   @XmlAttributeMap(format = "%.1f")
  private double refKm;

   @XmlAttributeMap(format = "%.2f")
  private double lastKm;

   @XmlAttributeMap(format = "%.2f")
  private double mileage;

   @XmlAttributeMap
  public String trigger;

  public VinRecord() {
    
  }
  
  public VinRecord(DBCursor cursor) {
    this.readFromCursor(cursor);
  }
  
  @Override
  public int hashCode() {
    // Folds each character to one case before hashing, so VINs that differ only in case hash
    // alike, as equalsIgnoreCase requires; a null VIN hashes to 0.
    if(vin == null) {
      return 0;
    }
    int h = 0;
    for (int i = 0; i < vin.length(); i++) {
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(vin.charAt(i)));
    }
    return h;
  }
  
  @Override
  public boolean equals(Object obj) {
    // A record with no VIN equals nothing, not even itself. A String argument is compared as a VIN
    // too, so a record can be matched against a plain VIN string.
    if(this.vin == null) {
      return false;
    }
    if(obj instanceof String) {
      return this.vin.equalsIgnoreCase((String)obj);
    }
    if (obj instanceof VinRecord) {
      return this.vin.equalsIgnoreCase(((VinRecord)obj).vin);      
    }
    return false;
  }


  public String getVin() {
    return vin;
  }

  public void setVin(String vin) {
    this.vin = vin;
  }

  public double getRefKm() {
    return refKm;
  }

  public void setRefKm(double refKm) {
    this.refKm = refKm;
  }

  public double getMileage() {
    return mileage;
  }

  public void setMileage(double mileage) {
    this.mileage = mileage;
  }

  public long getEntryDate() {
    return entryDate;
  }

  public void setEntryDate(long entryDate) {
    this.entryDate = entryDate;
  }

  public String getTrigger() {
    return this.trigger;
  }
  
  public void setTrigger(String description) {
    this.trigger = description;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("vin=[").append(vin).append("]");
    sb.append(" date=[").append(DateUtil.formatDateAndTime(this.entryDate)).append("]");
    sb.append(" trigger=[").append(this.trigger).append("]");
    sb.append(" refkm=").append(refKm);
    sb.append(" mileage=").append(mileage);
    return sb.toString();
  }

  public List<String> getDatabaseHeaderNames() {
    return headers;
  }
  
  @Override
  public void readFromCursor(KeyedInputRecord cursor) {
    // Reads every field, including lastKm, which has no getter or setter and is set only here.
    entryDate = cursor.getIsoDate("entryDate");
    vin = cursor.getString("vin");
    refKm = cursor.getDouble("refKm");
    lastKm = cursor.getDouble("lastKm");
    mileage = cursor.getDouble("mileage");
    trigger = cursor.getString("trigger");
  }

  @Override
  public void writeToCursor(KeyedOutputRecord cursor) {
    cursor.setIsoDate("entryDate",entryDate);
    cursor.setString("vin",vin);
    // refKm is written with one decimal, lastKm and mileage with two.
    cursor.setDouble("refKm","%.1f",refKm);
    cursor.setDouble("lastKm","%.2f",lastKm);
    cursor.setDouble("mileage","%.2f",mileage);
    cursor.setString("trigger",trigger);
  }
  
}
