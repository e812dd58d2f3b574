/*
 * Saves drives through DriveDataManager, then checks that two read paths agree: the per-month
 * summary map and the index records re-accumulated over a date range. The first test sums five
 * drives over March and April both ways and compares every category. The second re-saves one drive
 * under a new category and deletes another, and checks that March's summary moves and shrinks
 * instead of counting twice. Drives are built as PropertyData using the key names the manager
 * reads, and all times are local wall-clock times.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DriveSummaryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Month is 1-based here and shifted to Calendar's 0-based month. The calendar uses the default
     * time zone, so local(2021, 3, 8, 8) is 8:00 on 8 March 2021 local time.
     */
    private static long local(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
    }

    /**
     * Entry and travel date are the same instant, which the delete test relies on to find a drive
     * by its entryDate. Minutes are stored as milliseconds, so 26 minutes becomes 1,560,000.
     */
    private static PropertyData drive(long when, String category, double miles, double value, int minutes) {
        PropertyData drive = new PropertyData();
        drive.setLong("entryDate", when);
        drive.setLong("travelDate", when);
        drive.setLong("duration", minutes * 60000L);
        drive.setString("category", category);
        drive.setDoubleP1("manDistance", miles);
        drive.setCurrency("estValue", value);
        return drive;
    }

    /**
     * Distance and expense compare with a 1e-9 tolerance because they are doubles summed in
     * different orders; count and duration must match exactly.
     */
    private static void assertSum(CategoryAccumulator sum, int drives, double miles, double value, int minutes) {
        assertEquals(drives, sum.getDriveCount());
        assertEquals(miles, sum.getDistance(), 1e-9);
        assertEquals(value, sum.getTotalExpense(), 1e-9);
        assertEquals(minutes * 60000L, sum.getDuration());
    }

    /**
     * The fixed order lets index i name the same category in any two accumulators. Summing into
     * parts(fromSummary)[i] only reaches fromSummary if the getters hand back its own
     * accumulators.
     */
    private static CategoryAccumulator[] parts(MileageAccumulator sums) {
        return new CategoryAccumulator[]{sums.getTotal(), sums.getBusiness(), sums.getCharity(), sums.getMedical(),
                sums.getRelocation(), sums.getOther(), sums.getUnclassified()};
    }

    @Test
    public void driveSummaryByCategoryIsWrittenToItsIndexFileAndReadBack() throws Exception {
        List<PropertyData> drives = Arrays.asList(
                drive(local(2021, 3, 8, 8), "Business", 12.8, 7.17, 26),
                drive(local(2021, 3, 10, 17), "Business", 12.8, 7.17, 33),
                drive(local(2021, 4, 2, 9), "Medical", 0.5, 0.08, 7),
                drive(local(2021, 4, 17, 10), "Charity", 4.8, 0.67, 18),
                drive(local(2021, 4, 20, 12), "Unclassified", 3.0, 0, 10));
        // the first drives saved on a new install: no index yet
        DriveDataManager.saveDriveData(context, true, drives);

        // Keys are months such as "202103". Merging every month category by category rebuilds
        // totals that can be compared with the index path.
        Map<String, MileageAccumulator> summary = DriveDataManager.readSummary(context);
        assertEquals(2, summary.size()); // March and April
        MileageAccumulator fromSummary = new MileageAccumulator();
        for (MileageAccumulator month : summary.values()) {
            for (int i = 0; i < 7; i++) {
                parts(fromSummary)[i].accumulate(parts(month)[i]);
            }
        }
        MileageAccumulator fromIndex = new MileageAccumulator();
        // The range from 1 January 2021 to 1 January 2022 covers all five drives.
        for (DriveIndexRecord rec : DriveDataManager.readIndexRecords(context, local(2021, 1, 1, 0), local(2022, 1, 1, 0))) {
            fromIndex.accumulate(rec);
        }
        for (MileageAccumulator sums : Arrays.asList(fromSummary, fromIndex)) {
            // Totals: 12.8 + 12.8 + 0.5 + 4.8 + 3.0 = 33.9 miles, 7.17 + 7.17 + 0.08 + 0.67 + 0 =
            // 15.09 and 26 + 33 + 7 + 18 + 10 = 94 minutes. The two Business drives give 25.6,
            // 14.34 and 59.
            assertSum(sums.getTotal(), 5, 33.9, 15.09, 94);
            assertSum(sums.getBusiness(), 2, 25.6, 14.34, 59);
            assertSum(sums.getMedical(), 1, 0.5, 0.08, 7);
            assertSum(sums.getCharity(), 1, 4.8, 0.67, 18);
            assertSum(sums.getUnclassified(), 1, 3.0, 0, 10);
            assertSum(sums.getRelocation(), 0, 0, 0, 0);
            assertSum(sums.getOther(), 0, 0, 0, 0);
        }
    }

    @Test
    public void summaryFollowsDrivesThatAreReclassifiedOrDeleted() throws Exception {
        long first = local(2021, 3, 8, 8);
        long second = local(2021, 3, 10, 17);
        DriveDataManager.saveDriveData(context, true, Arrays.asList(
                drive(first, "Business", 12.8, 7.17, 26),
                drive(second, "Business", 10.0, 5.60, 20),
                drive(local(2021, 3, 12, 9), "Personal", 2.0, 0, 5)));
        // the same drive saved again under another category moves, it is not counted twice
        DriveDataManager.saveDriveData(context, true, Collections.singletonList(drive(first, "Medical", 12.8, 1.66, 26)));
        // After the move, March holds Medical 12.8/1.66/26, Business 10.0/5.60/20 and Personal
        // 2.0/0/5, so the total is 24.8 miles, 7.26 and 51 minutes. The first drive's old value of
        // 7.17 no longer counts.
        MileageAccumulator march = DriveDataManager.readSummary(context).get("202103");
        assertSum(march.getTotal(), 3, 24.8, 7.26, 51);
        assertSum(march.getBusiness(), 1, 10.0, 5.60, 20);
        assertSum(march.getMedical(), 1, 12.8, 1.66, 26);
        // a category the trip categories do not name counts as unclassified
        assertSum(march.getUnclassified(), 1, 2.0, 0, 5);

        for (DriveIndexRecord rec : DriveDataManager.readIndexRecords(context, local(2021, 3, 1, 0), local(2021, 4, 1, 0))) {
            // Matching on entryDate works because drive() stored the same instant there.
            if (rec.getEntryDate() == second) {
                DriveDataManager.deleteDrive(context, Collections.singletonList(rec));
            }
        }
        march = DriveDataManager.readSummary(context).get("202103");
        // Removing the 10-mile Business drive leaves 12.8 + 2.0 = 14.8 miles, 1.66 and 26 + 5 = 31
        // minutes.
        assertSum(march.getTotal(), 2, 14.8, 1.66, 31);
        assertSum(march.getBusiness(), 0, 0, 0, 0);
    }
}
