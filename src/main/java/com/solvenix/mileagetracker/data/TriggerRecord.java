/*
 * Stores one trigger event: a vin, the trigger name, a mileage and an entry time, which are copied
 * to and from keyed records. Records compare and hash by trigger name without regard to case, so
 * collections treat "Start" and "START" as one trigger.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.KeyedDataRecord;
import com.solvenix.datatools.KeyedInputRecord;
import com.solvenix.datatools.KeyedOutputRecord;
import com.solvenix.datatools.bcsv.DBCursor;
import com.solvenix.datatools.xmlparser.XmlAttributeMap;

import java.util.Arrays;
import java.util.List;

public class TriggerRecord implements KeyedDataRecord {
    /**
     * Column names in the same order that readFromCursor and writeToCursor use; all three must be
     * kept in step.
     */
    public static final List<String> headers = Arrays.asList("vin", "trigger", "mileage", "entryDate");

    @XmlAttributeMap(name = "trigger")
    private String trigger;

    @XmlAttributeMap(format = "%.3f", name = "mileage")
    private double mileage;

    @XmlAttributeMap(format = "iso", name = "entryDate")
    private long entryDate;

    @XmlAttributeMap(name = "vin")
    private String vin;

    public TriggerRecord(DBCursor dbCursor) {
        readFromCursor(dbCursor);
    }

    public TriggerRecord() { }

    @Override
    public int hashCode() {
        // Folds each character through upper case and then lower case before the usual
        // multiply-by-31 step, so "Ab" and "aB" both give 31*97+98 = 3105. A null trigger hashes
        // to 0.
        if (trigger == null)
            return 0;
        int h = 0;
        for (int i = 0; i < trigger.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(trigger.charAt(i)));
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        // A record with no trigger equals nothing, not even itself. A plain String is also
        // accepted and compared ignoring case.
        if(trigger == null) return false;
        if (obj instanceof String) {
            return trigger.equalsIgnoreCase((String)obj);
        }
        if (obj instanceof TriggerRecord) {
            return trigger.equalsIgnoreCase(((TriggerRecord)obj).trigger);
        }
        return false;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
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

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public List<String> getDatabaseHeaderNames() {
        return headers;
    }

    @Override
    public void readFromCursor(KeyedInputRecord cursor) {
        vin = cursor.getString("vin");
        trigger = cursor.getString("trigger");
        mileage = cursor.getDouble("mileage");
        entryDate = cursor.getIsoDate("entryDate");
    }

    @Override
    public void writeToCursor(KeyedOutputRecord cursor) {
        cursor.setString("vin", vin);
        cursor.setString("trigger", trigger);
        // Mileage is kept to three decimals, matching the format in the field's annotation.
        cursor.setDouble("mileage", "%.3f", mileage);
        cursor.setIsoDate("entryDate", entryDate);
    }

}
