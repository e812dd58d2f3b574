package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRule;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleDayNames;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.mileagetracker.task.ClassifierOrder;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ShuffleBoardVerticalLayout;
import com.solvenix.support.TimeOfDayAndDayOfWeekGantt;
import com.solvenix.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeOfDayClassifierTest {
    private static final long HOUR = 3600000L;

    /**
     * A Charity rule drawn on today's row around now, a place classifying drives arriving there as
     * Medical, and the time rule put first in the order of precedence: a drive recorded to that
     * place is Charity.
     */
    @Test
    public void timeRuleFirstInTheOrderClassifiesARecordedDrive() throws Exception {
        ServiceStub stub = new ServiceStub(Files.createTempDirectory("stub").toFile());
        try {
            AddressListViewActivity places = AddressListTest.openPlacesWithSampleData(4);
            AddressListTest.row(places, "747 Broadway").performClick();
            AddressDataEditActivity place = Robolectric.buildActivity(AddressDataEditActivity.class,
                    shadowOf(places).getNextStartedActivity()).setup().get();
            place.findViewById(R.id.addressEditor_classifyWhenArriving).performClick();
            place.findViewById(R.id.addressEditor_saveButton).performClick();

            long now = System.currentTimeMillis();
            drawRuleAround(now, TripCategoryEnum.Charity);
            List<TimeOfDayBasedRule> rules = TimeOfDayBasedRuleManager.readFromFile(
                    TimeOfDayBasedRuleManager.getDriveTimeOfDayFileName(places));
            assertEquals(1, rules.size());
            assertNotNull(TimeOfDayBasedRuleManager.findActiveRule(rules, now));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainActivity.setOrderOfPrecedence(main);
            AlertDialog order = TestViews.shownDialog("Order of Precedence");
            TestViews.find(order.getWindow().getDecorView(), ShuffleBoardVerticalLayout.class).changeValue(
                    new int[]{ClassifierOrder.TimeOfDayClassifier, ClassifierOrder.DestinationAddressChecked});
            TestViews.press(order, DialogInterface.BUTTON_POSITIVE);

            recordDriveWithAutoClassify(main);
            for (DriveIndexRecord drive : DriveDataManager.readIndexRecords(main, now - HOUR, -1)) {
                assertEquals("747 Broadway, Seattle, WA 98122, USA", drive.getDestination());
                assertEquals(TripCategoryEnum.Charity, drive.getTripCategory());
                assertEquals("time of day rule", DriveDataManager.readDriveData(main, drive, false).getString("classificationRule"));
                return;
            }
            throw new AssertionError("no drive recorded");
        } finally {
            stub.stop();
        }
    }

    /** Selects the category button, then taps today's row an hour before now: a 4-hour rule. */
    private static void drawRuleAround(long now, TripCategoryEnum category) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Time of Day Rules").performClick();
        TimeOfDayDriveClassifierActivity screen = Robolectric.buildActivity(TimeOfDayDriveClassifierActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TimeOfDayAndDayOfWeekGantt gantt = screen.findViewById(R.id.useTimeOfDayClassifierDetail);
        gantt.findViewById(category.ordinal()).performClick();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        long timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * HOUR + calendar.get(Calendar.MINUTE) * 60000L;
        long tapTime = Math.min(Math.max(timeOfDay - HOUR, 0), 20 * HOUR);
        String day = TimeOfDayBasedRuleDayNames.DAY_NAMES[DateUtil.getTimeBasedRuleDayOfWeek(now)];
        // day name -> its row, whose second child is the chart of that day
        View chart = ((ViewGroup) TestViews.findText(gantt, day).getParent()).getChildAt(1);
        float x = chart.getWidth() * tapTime / (24f * HOUR);
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Start Drive on the main screen, auto-classify ticked, from 600 4th Ave to 747 Broadway, stop. */
    private static void recordDriveWithAutoClassify(MainActivity main) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestViews.findText(main.findViewById(android.R.id.content), "Start Drive").performClick();
        TestViews.shownDialog("Start Drive").getWindow().getDecorView().findViewById(R.id.start_drive_button).performClick();
        Intent progress = shadowOf(main).getNextStartedActivity();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TestViews.waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        DriveInProgressActivity inProgress = Robolectric.buildActivity(DriveInProgressActivity.class, progress).setup().get();
        inProgress.findViewById(R.id.tripInProgressAutoClassifyDriveCheckBox).performClick();

        for (int i = 0; i <= 20; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(47.603550 + i * (47.608700 - 47.603550) / 20);
            fix.setLongitude(-122.329600 + i * (-122.321500 + 122.329600) / 20);
            fix.setSpeed(15f);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis() + i * 1000L);
            fix.setElapsedRealtimeNanos((i + 1) * 1000000000L);
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestViews.findText(inProgress.findViewById(android.R.id.content), "Stop drive").performClick();
        TestViews.press(TestViews.shownDialog("Confirm Stop Drive"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> MileageRecorderTask.getTask() == null);
    }
}
