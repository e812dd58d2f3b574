/*
 * Tests the time-of-day drive classifier. Rules are drawn with touch events on the day-of-week
 * chart and read back through TimeOfDayBasedRuleManager from the file it names for the screen's
 * context. The first test combines three setups. A place is edited to classify arriving drives, a
 * rule is drawn around the current time by drawRuleAround, and the precedence dialog puts the time
 * rule first. A drive recorded through DriveRecordingTest must then take the rule's category. The
 * second test checks that a rule dragged from right to left is stored with its start before its
 * stop.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRule;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleDayNames;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.task.ClassifierOrder;
import com.solvenix.mileagetracker.task.DriveRecordingTest;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ShuffleBoardVerticalLayout;
import com.solvenix.support.TimeOfDayAndDayOfWeekGantt;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeOfDayClassifierTest {
    /**
     * One hour in ms, used to turn times of day into chart positions and into expected rule
     * bounds.
     */
    private static final long HOUR = 3600000L;

    // the geocoding stand-in names the places the drive starts and ends at
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();

    /**
     * A Charity rule drawn on today's row around now, a place classifying drives arriving there as
     * Medical, and the time rule put first in the order of precedence: a drive recorded to that
     * place is Charity.
     */
    @Test
    public void timeRuleFirstInTheOrderClassifiesARecordedDrive() throws Exception {
        // Opens the places list with sample data, then edits 747 Broadway and ticks
        // classify-when-arriving, so drives arriving there are classified by the place.
        AddressListViewActivity places = AddressListTest.openPlacesWithSampleData(4);
        AddressListTest.row(places, "747 Broadway").performClick();
        AddressDataEditActivity place = Robolectric.buildActivity(AddressDataEditActivity.class,
                shadowOf(places).getNextStartedActivity()).setup().get();
        place.findViewById(R.id.addressEditor_classifyWhenArriving).performClick();
        place.findViewById(R.id.addressEditor_saveButton).performClick();

        // Read once, both to draw the rule and to query drives recorded from an hour before it.
        long now = System.currentTimeMillis();
        TimeOfDayDriveClassifierActivity classifier = drawRuleAround(now, TripCategoryEnum.Charity);
        List<TimeOfDayBasedRule> rules = TimeOfDayBasedRuleManager.readFromFile(
                TimeOfDayBasedRuleManager.getDriveTimeOfDayFileName(places));
        assertEquals(1, rules.size());
        // The drawn rule must be active at the current time, so a drive recorded straight after
        // falls inside it.
        assertNotNull(TimeOfDayBasedRuleManager.findActiveRule(rules, now));

        shadowOf(classifier).clickMenuItem(R.id.menu_item_order_of_precedence);
        AlertDialog order = TestViews.shownDialog("Order of Precedence");
        // Moves the time-of-day classifier ahead of the destination-address classifier in the
        // precedence list before the dialog is confirmed.
        TestViews.find(order.getWindow().getDecorView(), ShuffleBoardVerticalLayout.class).changeValue(
                new int[]{ClassifierOrder.TimeOfDayClassifier, ClassifierOrder.DestinationAddressChecked});
        TestViews.press(order, DialogInterface.BUTTON_POSITIVE);
        // saved in the form the recorder reads
        assertArrayEquals(new int[]{2, 0, 1},
                StringUtil.getIntArrayFromString(Prop.getString(classifier, "prefClassifierOrder"), ClassifierOrder.order));

        // Start Drive on the main screen, auto-classify ticked, from 600 4th Ave to 747 Broadway, stop
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starts recording from the main screen, and the click ticks auto-classify, so the drive
        // is classified when it stops.
        DriveInProgressActivity inProgress = DriveRecordingTest.startDriveFromMainScreen(null);
        inProgress.findViewById(R.id.tripInProgressAutoClassifyDriveCheckBox).performClick();
        // Feeds locations from the first coordinate pair to the second. The test's service rule
        // geocodes the end point to the 747 Broadway address asserted below.
        DriveRecordingTest.drive(47.603550, -122.329600, 47.608700, -122.321500, 15f);
        DriveRecordingTest.stop(inProgress);

        // Checks only the first drive found from an hour before now and then returns; if no drive
        // is found, the loop falls through to the AssertionError.
        for (DriveIndexRecord drive : DriveDataManager.readIndexRecords(classifier, now - HOUR, -1)) {
            assertEquals("747 Broadway, Seattle, WA 98122, USA", drive.getDestination());
            // The drive is Charity rather than the place's Medical, because the time rule was
            // moved ahead of the destination check.
            assertEquals(TripCategoryEnum.Charity, drive.getTripCategory());
            // The stored drive data records which classifier set the category.
            assertEquals("time of day rule", DriveDataManager.readDriveData(classifier, drive, false).getString("classificationRule"));
            return;
        }
        throw new AssertionError("no drive recorded");
    }

    /** A Business rule drawn on Monday's row by dragging leftwards from 14:00 to just past 10:00 is saved as 10:00 to 13:00. */
    @Test
    public void aRuleDrawnRightToLeftIsSavedFromItsEarlierEnd() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Time of Day Rules").performClick();
        TimeOfDayDriveClassifierActivity screen = Robolectric.buildActivity(TimeOfDayDriveClassifierActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TimeOfDayAndDayOfWeekGantt gantt = screen.findViewById(R.id.useTimeOfDayClassifierDetail);
        // Category buttons use the category's ordinal as their view id, and clicking one selects
        // the category to draw with.
        gantt.findViewById(TripCategoryEnum.Business.ordinal()).performClick();

        // The day name's parent is its row, and child 1 of that row is the chart for that day.
        View chart = ((ViewGroup) TestViews.findText(gantt, "Monday").getParent()).getChildAt(1);
        // The chart spans 24 hours across its width, so this is the width of one hour.
        float hour = chart.getWidth() / 24f;
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t, with event times rising by 50 ms and y fixed at 5
        // inside the row. The finger goes down at 14 hours, moves to 13.1 and then 10.1 hours, and
        // lifts at 10.1 hours.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 14 * hour, 5, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 13.1f * hour, 5, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10.1f * hour, 5, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10.1f * hour, 5, 0));

        List<TimeOfDayBasedRule> rules = TimeOfDayBasedRuleManager.readFromFile(
                TimeOfDayBasedRuleManager.getDriveTimeOfDayFileName(screen));
        // Exactly one rule is stored, and its start is the earlier time even though the drag ran
        // leftwards.
        assertEquals(1, rules.size());
        assertEquals(10 * HOUR, rules.get(0).getStartTimeOfDay());
        assertEquals(13 * HOUR, rules.get(0).getStopTimeOfDay());
    }

    /** Selects the category button, then taps today's row an hour before now: a 4-hour rule. */
    private static TimeOfDayDriveClassifierActivity drawRuleAround(long now, TripCategoryEnum category) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Time of Day Rules").performClick();
        TimeOfDayDriveClassifierActivity screen = Robolectric.buildActivity(TimeOfDayDriveClassifierActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TimeOfDayAndDayOfWeekGantt gantt = screen.findViewById(R.id.useTimeOfDayClassifierDetail);
        gantt.findViewById(category.ordinal()).performClick();

        // The time of day of now in ms, from its hour and minute; for example, 15:30 gives 15 *
        // 3600000 + 30 * 60000 = 55800000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        long timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * HOUR + calendar.get(Calendar.MINUTE) * 60000L;
        // Taps one hour before now, clamped to 0..20 h so a 4-hour rule still fits in the day and
        // covers now. For example, at 00:30 the tap is at 0, and at 23:00 it is at 20 h, giving a
        // rule from 20 to 24 h.
        long tapTime = Math.min(Math.max(timeOfDay - HOUR, 0), 20 * HOUR);
        // Finds today's row name with the same day-of-week mapping the rules use.
        String day = TimeOfDayBasedRuleDayNames.DAY_NAMES[DateUtil.getTimeBasedRuleDayOfWeek(now)];
        // day name -> its row, whose second child is the chart of that day
        View chart = ((ViewGroup) TestViews.findText(gantt, day).getParent()).getChildAt(1);
        // Converts the tap time to an x position; for example, 14:30 on a chart 960 px wide gives
        // 960 * 14.5 / 24 = 580.
        float x = chart.getWidth() * tapTime / (24f * HOUR);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x make a tap, which draws a rule starting at that time.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        return screen;
    }
}
