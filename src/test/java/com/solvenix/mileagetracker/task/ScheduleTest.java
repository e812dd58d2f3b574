/*
 * Exercises the automated starter schedule screen end to end. With the general auto-starter
 * preference set off, a rule covering all of today is placed on the day-of-week chart. The
 * schedule switch is then clicked until both the general auto-start setting and the GpsAutoStarter
 * singleton report running. The upgrade notice is accepted, and deleting all rules must turn both
 * off again. tearDown stops the scheduler and auto-starter singletons so no running instance
 * carries into another test.
 */
package com.solvenix.mileagetracker.task;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;

import com.solvenix.mileagetracker.AppProcess;
import com.solvenix.mileagetracker.AutomatedStarterScheduleActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.TestViews;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRule;
import com.solvenix.milesfortax.R;
import com.solvenix.support.GpsAutoStarterScheduleDayOfWeekGantt;
import com.solvenix.util.DateUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @After
    public void tearDown() {
        AutomatedStartScheduler.getInstance().stop();
        GpsAutoStarter.getInstance().stop();
    }

    @Test
    public void scheduleTurnsTheGpsAutoStarterOnInsideItsRuleAndOffWithoutOne() throws Exception {
        MilesforTaxApp app = (MilesforTaxApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppProcess.freshGpsAutoStarter();
        Prop.setBoolean(app, "prefGeneralAutoStarters", false);

        AutomatedStarterScheduleActivity schedule = Robolectric.buildActivity(AutomatedStarterScheduleActivity.class).setup().get();
        GpsAutoStarterScheduleDayOfWeekGantt chart = schedule.findViewById(R.id.useTimeOfDayClassifierDetail);
        // a rule over all of today, as drawn on the chart
        TimeOfDayBasedRule today = new TimeOfDayBasedRule();
        today.setCategory("Other");
        // Today's day of week in the rule's own numbering, taken from the current time.
        today.setDayOfWeek(DateUtil.getTimeBasedRuleDayOfWeek(System.currentTimeMillis()));
        today.setStartTimeOfDay(0);
        // From 0 to one day in milliseconds (86,400,000), so every time of today, and therefore
        // the current time, falls inside the rule.
        today.setStopTimeOfDay(DateUtil.daysToMillis(1));
        chart.setData(Collections.singletonList(today));
        chart.modelChanged();

        schedule.findViewById(R.id.prefGpsAutoStartScheduleSwitch).performClick();
        // Both conditions must hold together; either alone does not end the wait.
        TestViews.waitUntil(() -> ControlData.isGeneralAutoStartEnabled(app) && GpsAutoStarter.getInstance().isRunning());
        // the licence check behind it refuses: the schedule says an upgrade is needed to start drives
        TestViews.waitUntil(() -> TestViews.shownDialog("Upgrade Notice") != null);
        TestViews.press(TestViews.shownDialog("Upgrade Notice"), DialogInterface.BUTTON_POSITIVE);

        // The menu item goes straight to onOptionsItemSelected, without an inflated options menu.
        schedule.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete_time_of_day_rules));
        assertNotNull(TestViews.shownDialog("Delete All Rules"));
        TestViews.press(TestViews.shownDialog("Delete All Rules"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> !ControlData.isGeneralAutoStartEnabled(app) && !GpsAutoStarter.getInstance().isRunning());
    }
}
