/*
 * Installs the built-in US mileage rate tables through MileageRateDataManager and checks how rates
 * are found. Rates are looked up by tax year and category, and each year starts at local midnight.
 * A category can be given as an enum or as a string in any case, dates before the oldest year find
 * no table, and region codes match without regard to case. The first test also fills a drive's
 * missing values and checks the derived rate, value, total and currency.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.milesfortax.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MileageRateTableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static long local(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void builtInUsTablesAreInstalledAndADrivePricedByItsDateAndCategory() throws Exception {
        // set-up's "Built in - US" choice
        MileageRateDataManager.initialize(context, "US");
        List<MileageRateData> installed = MileageRateDataManager.readFiles(context);
        // Six yearly tables come back newest first, from 2021 at index 0 down to 2016 at index 5.
        assertEquals(6, installed.size());
        assertEquals(2021, installed.get(0).getTaxYear());
        assertEquals(2016, installed.get(5).getTaxYear());

        PropertyData drive = new PropertyData();
        drive.setLong("entryDate", local(2019, 6, 14, 10, 0));
        drive.setLong("travelDate", local(2019, 6, 14, 9, 30));
        drive.setString("category", "Business");
        drive.setDoubleP1("manDistance", 12.5);
        drive.setCurrency("parkingTotal", 3.00);
        // The 2019 Business rate is 0.58, so 12.5 miles give an estValue of 7.25. Adding the 3.00
        // of parking gives the estimatedValue of 10.25.
        DriveDataManager.addMissingValues(context, drive, true);
        assertEquals(0.58, drive.getDouble("mileageRate", 0), 1e-9);
        assertEquals(7.25, drive.getDouble("estValue", 0), 1e-9);
        assertEquals(10.25, drive.getDouble("estimatedValue", 0), 1e-9);
        assertEquals("USD", drive.getString("currencyCode"));
    }

    @Test
    public void tablesCoverWholeLocalYearsAndOnlyTheirRegion() throws Exception {
        MileageRateDataManager.initialize(context, "US");
        // a year's table ends at its last second and the next starts at local midnight
        assertEquals(0.17, MileageRateDataManager.getRate(context, TripCategoryEnum.Medical, local(2017, 12, 31, 23, 59)), 1e-9);
        assertEquals(0.18, MileageRateDataManager.getRate(context, TripCategoryEnum.Medical, local(2018, 1, 1, 0, 0)), 1e-9);
        // The category can also be given as a string, here in lowercase.
        assertEquals(0.535, MileageRateDataManager.getRate(context, "business", local(2017, 7, 4, 12, 0)), 1e-9);
        // categories without a published rate price at 0, dates outside every table find none
        assertEquals(0, MileageRateDataManager.getRegionDataRate(context, TripCategoryEnum.Other, local(2020, 5, 1, 8, 0)).getRate(), 0);
        // Late 2015 lies before the oldest table, 2016, so no rate data is found at all, unlike
        // the 0 rate returned for a covered year.
        assertNull(MileageRateDataManager.getRegionDataRate(context, TripCategoryEnum.Business, local(2015, 12, 31, 12, 0)));

        // region codes match ignoring case; the built-in file has no other region
        assertEquals(6, MileageRateDataManager.readDefault(context, "us", R.raw.tax_rates_default).size());
        assertTrue(MileageRateDataManager.readDefault(context, "CA", R.raw.tax_rates_default).isEmpty());
    }
}
