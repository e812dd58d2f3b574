/*
 * Accumulates drive totals for one named category: distance, drive counts, duration and expense.
 * Property storage keys each value by the category name plus a suffix, so several accumulators can
 * share one PropertyData without clashing. A shorter binary form carries only distance, drive
 * count, duration and total expense, and accumulate adds those same four fields from another
 * accumulator.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.datatools.property.PropertyData;

import java.io.IOException;
import java.util.Locale;

public class CategoryAccumulator {

    private String categoryName;
    /**
     * The distance and expense sums are doubles; duration is a long whose unit is set by the
     * callers.
     */
    public double distance;
    public double automatedDistance;
    public double parking;
    public double tolls;
    public int driveCount;
    public int zeroMileCount;
    public int automatedTripCount;
    public long duration;
    public double totalExpense;

    public CategoryAccumulator(String categoryName) {
        this.categoryName = categoryName;
    }

    public void clear() {
        this.zeroMileCount = 0;
        this.driveCount = 0;
        this.distance = 0.0;
        this.automatedDistance = 0.0;
        this.automatedTripCount = 0;
        this.duration = 0L;
        this.totalExpense = 0.0;
    }

    /**
     * Keys take the form name.suffix, so for example a category named business writes
     * business.distance and business.tripCount. The total expense is written under both totalValue
     * and estValue.
     */
    public void storeToPropertyData(PropertyData properties) {
        properties.setDoubleP1(categoryName + ".distance", getDistance());
        properties.setInt(categoryName + ".zeroMileCount", zeroMileCount);
        properties.setInt(categoryName + ".tripCount", getDriveCount());
        properties.setDoubleP1(categoryName + ".automatedDistance", automatedDistance);
        properties.setInt(categoryName + ".automatedTripCount", automatedTripCount);
        properties.setLong(categoryName + ".duration", getDuration());
        properties.setCurrency(categoryName + ".totalValue", getTotalExpense());
        properties.setCurrency(categoryName + ".estValue", getTotalExpense());
    }

    public void readFromPropertyData(PropertyData properties) {
        distance = properties.getDouble(categoryName + ".distance", 0.0);
        automatedDistance = properties.getDouble(categoryName + ".automatedDistance", 0.0);
        // estValue is read first, and totalValue is used only when estValue is missing or exactly
        // zero.
        totalExpense = properties.getDouble(categoryName + ".estValue", 0.0);
        if (totalExpense == 0.0) {
            totalExpense = properties.getDouble(categoryName + ".totalValue", 0.0);
        }
        zeroMileCount = properties.getInt(categoryName + ".zeroMileCount", 0);
        driveCount = properties.getInt(categoryName + ".tripCount", 0);
        automatedTripCount = properties.getInt(categoryName + ".automatedTripCount", 0);
        duration = properties.getLong(categoryName + ".duration", 0L);
    }

    public double getDistance() {
        return distance;
    }

    public int getDriveCount() {
        return driveCount;
    }

    public long getDuration() {
        return duration;
    }

    public double getTotalExpense() {
        return totalExpense;
    }

    /**
     * Field order here must match readData exactly, because the stream carries no field names. The
     * automated, zero-mile, parking and toll values are not written.
     */
    public void writeData(BinaryOutputStream out) throws IOException {
        out.writeDouble(distance);
        out.writeInt(driveCount);
        out.writeLong(duration);
        out.writeDouble(totalExpense);
    }

    public void readData(BinaryInputStream in) throws IOException {
        distance = in.readDouble();
        driveCount = in.readInt();
        duration = in.readLong();
        totalExpense = in.readDouble();
    }

    /**
     * Adds the given accumulator's four binary fields into this one. For example, 10.5 miles plus
     * 4.5 miles gives 15.0, and 2 drives plus 1 gives 3.
     */
    public void accumulate(CategoryAccumulator into) {
        distance += into.distance;
        driveCount += into.driveCount;
        duration += into.duration;
        totalExpense += into.totalExpense;
    }

    @Override
    public String toString() {
        // Gives output like " business count=3 miles=15.0 value=4.50". Locale.US keeps a point as
        // the decimal separator whatever the device locale is.
        return " " + categoryName
                + " count=" + driveCount
                + " miles=" + String.format(Locale.US, "%.1f", distance)
                + " value=" + String.format(Locale.US, "%.2f", totalExpense);
    }

    public double getParking() {
        return parking;
    }

    public double getTolls() {
        return tolls;
    }
}
