package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.bio.IndexInputStream;
import com.solvenix.datatools.bio.IndexOutputStream;

import java.io.IOException;

/**
 * Drive totals for all drives and per trip category, as shown in the drive list summary and the
 * reports; DriveDataManager keeps one per month file in sum_total.dat.
 */
public class MileageAccumulator {

    private final CategoryAccumulator total = new CategoryAccumulator("total");
    private final CategoryAccumulator business = new CategoryAccumulator(MileageRateData.BUSINESS);
    private final CategoryAccumulator charity = new CategoryAccumulator(MileageRateData.CHARITY);
    private final CategoryAccumulator medical = new CategoryAccumulator(MileageRateData.MEDICAL);
    private final CategoryAccumulator relocation = new CategoryAccumulator(MileageRateData.RELOCATION);
    private final CategoryAccumulator other = new CategoryAccumulator(MileageRateData.OTHER);
    private final CategoryAccumulator unclassified = new CategoryAccumulator(MileageRateData.UNCLASSIFIED);

    /**
     * Adds the drive to the total and to its category; a category name that is not known counts
     * as unclassified. The expense is the mileage value; parking and tolls are summed apart.
     */
    public void accumulate(DriveIndexRecord rec) {
        add(total, rec);
        switch (rec.getTripCategory()) {
            case Business:
                add(business, rec);
                break;
            case Charity:
                add(charity, rec);
                break;
            case Medical:
                add(medical, rec);
                break;
            case Relocation:
                add(relocation, rec);
                break;
            case Other:
                add(other, rec);
                break;
            default:
                add(unclassified, rec);
                break;
        }
    }

    private static void add(CategoryAccumulator sum, DriveIndexRecord rec) {
        sum.distance += rec.getDistance();
        sum.driveCount++;
        sum.duration += rec.getDurationMs();
        sum.totalExpense += rec.getMileage();
        sum.parking += rec.getParking();
        sum.tolls += rec.getTolls();
    }

    /**
     * Layout: total, business, charity, medical, relocation, other, unclassified, each in the
     * CategoryAccumulator binary form. readData reads the same order.
     */
    public void writeData(IndexOutputStream out) throws IOException {
        total.writeData(out);
        business.writeData(out);
        charity.writeData(out);
        medical.writeData(out);
        relocation.writeData(out);
        other.writeData(out);
        unclassified.writeData(out);
    }

    public void readData(IndexInputStream in) throws IOException {
        total.readData(in);
        business.readData(in);
        charity.readData(in);
        medical.readData(in);
        relocation.readData(in);
        other.readData(in);
        unclassified.readData(in);
    }

    public CategoryAccumulator getTotal() {
        return total;
    }

    public CategoryAccumulator getBusiness() {
        return business;
    }

    public CategoryAccumulator getCharity() {
        return charity;
    }

    public CategoryAccumulator getMedical() {
        return medical;
    }

    public CategoryAccumulator getRelocation() {
        return relocation;
    }

    public CategoryAccumulator getOther() {
        return other;
    }

    public CategoryAccumulator getUnclassified() {
        return unclassified;
    }
}
