/*
 * Records drives end to end on Robolectric. setUp grants fine location, saves a US rate table
 * spanning the current year and saves a place with a 300-foot radius at the route's east end. Each
 * test then starts a drive from the main screen, feeds or edits it, stops it and reads it back
 * from the drive list. The public static helpers must run in order: startDriveFromMainScreen waits
 * for MileageRecorderTask.getTask() and a GPS listener, drive pushes fixes to that listener, and
 * stop waits for the task to be cleared before onlyListedDrive reads the list.
 */
package com.solvenix.mileagetracker.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solvenix.mileagetracker.DriveInProgressActivity;
import com.solvenix.mileagetracker.DriveListViewActivity;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.ServiceStub;
import com.solvenix.mileagetracker.TestViews;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.DriveListView;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.util.DateUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Drives recorded from the main screen's Start Drive over a simulated GPS route (Robolectric's
 * location manager), stopped on the drive-in-progress screen and read back from the drive list.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveRecordingTest {
    // 1600 Pennsylvania Avenue NW (a place of the geocoding stand-in) and a saved place a mile east
    private static final double START_LAT = 38.8976763, START_LNG = -77.0365298, STEP_LNG = 0.000929;
    /**
     * Serves both as the saved place's name and as the destination the first test expects, so the
     * drive's destination has to come from the saved place rather than from geocoding.
     */
    private static final String OFFICE = "Client Office, 900 F Street NW, Washington, DC 20004, USA";

    // the geocoding stand-in names the places the drive starts and ends at
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();
    /**
     * Set afresh in setUp before each test; the static helpers fetch the application themselves
     * and do not use it.
     */
    private MilesforTaxApp app;

    @Before
    public void setUp() throws Exception {
        app = (MilesforTaxApp) RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the permission is already held when the main
        // screen and the recorder start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // a rate table for this year (the built-in tables end with 2021)
        MileageRateData table = new MileageRateData();
        table.setRegionCode("US");
        table.setCurrencyCode("USD");
        // The table runs from the start to the end of the year holding the current time, so a
        // drive recorded now falls inside it in whichever year the test runs.
        table.setStartDate(DateUtil.getStartOfYear(System.currentTimeMillis(), 0));
        table.setEndDate(DateUtil.getEndOfYear(System.currentTimeMillis(), 0));
        // Per-mile rates; the first test records a medical drive and expects its value to be 0.21
        // times its distance, about 0.21 for one mile.
        table.put(MileageRateData.BUSINESS, 0.70);
        table.put(MileageRateData.MEDICAL, 0.21);
        MileageRateDataManager.save(app, table);
        // Centred on the route's last fix: 20 × 0.000929 = 0.01858 degrees of longitude, and at
        // latitude 38.9° a degree of longitude is about 111.32 km × cos 38.9° ≈ 86.6 km, so the
        // place lies about 1.61 km, one mile, east of the start.
        AddressData office = new AddressData(OFFICE, START_LAT, START_LNG + 20 * STEP_LNG);
        // A 300-foot radius, with the bounding box set from the same distance in miles (300 / 5280
        // ≈ 0.057 mile); the final fix lands exactly on the centre, well inside it.
        office.setRadiusFeet(300);
        office.adjustBoundingLatLngFromMiles(300 / 5280.0);
        AddressDataManager.saveAddress(app, office);
    }

    @Test
    public void manualDriveOverARouteIsListedWithDistanceDurationPlacesCategoryAndValue() throws Exception {
        // Medical is chosen in the Start Drive dialog, and the category and value assertions below
        // depend on that choice.
        DriveInProgressActivity inProgress = startDriveFromMainScreen(TripCategoryEnum.Medical);
        // twenty fixes 0.05 mile apart at 45 mph
        drive(START_LAT, START_LNG, START_LAT, START_LNG + 20 * STEP_LNG, 20f);
        stop(inProgress);

        // Read through the drive list screen rather than from storage, so this also checks that
        // the stopped drive is listed.
        DriveIndexRecord drive = onlyListedDrive();
        // Twenty segments of about 0.0805 km each add up to about 1.61 km, which is 1.0 mile
        // within the 0.02 tolerance.
        assertEquals(1.0, drive.getDistance(), 0.02);
        // The fixes' times span 20 seconds; only a positive duration is required, not that exact
        // value.
        assertTrue(drive.getDurationMs() > 0);
        // Only the origin goes through geocoding; the destination is expected from the saved place
        // instead.
        assertEquals("1600 Pennsylvania Avenue NW, Washington, DC 20500, USA", drive.getOrigin());
        assertEquals(OFFICE, drive.getDestination());
        assertEquals(TripCategoryEnum.Medical, drive.getTripCategory());
        // Compared with the recorded distance times the medical rate rather than with exactly
        // 0.21, allowing 0.006, a little over half a cent.
        assertEquals(0.21 * drive.getDistance(), drive.getMileage(), 0.006);
    }

    @Test
    public void editsOnTheDriveInProgressScreenLandInTheSavedDrive() throws Exception {
        // Business at start and Medical picked later on the in-progress screen, so a Medical
        // result shows the later edit replaced the start choice.
        DriveInProgressActivity inProgress = startDriveFromMainScreen(TripCategoryEnum.Business);
        // Content root of the screen, searched for the classification selector; the text fields
        // are looked up inside their own containers by id.
        View root = inProgress.findViewById(android.R.id.content);
        ((EditText) TestViews.find(inProgress.findViewById(R.id.activity_drive_in_progress_drive_note), EditText.class))
                .setText("Visit client");
        // Opens the same classification dialog as at start; the item is picked by the enum's
        // ordinal, so the dialog must list categories in TripCategoryEnum order.
        TestViews.find(root, EditDriveClassificationSelector.class).performClick();
        shadowOf(TestViews.shownDialog("Select Drive Classification")).clickOnItem(TripCategoryEnum.Medical.ordinal());
        // Odometer, parking and tolls are typed as text; the assertions read them back as numbers
        // with small tolerances.
        TestViews.find(inProgress.findViewById(R.id.odometerStart), EditText.class).setText("12000.0");
        TestViews.find(inProgress.findViewById(R.id.activity_drive_in_progress_parking), EditText.class).setText("4.50");
        TestViews.find(inProgress.findViewById(R.id.activity_drive_in_progress_tolls), EditText.class).setText("2.25");
        // the recorder keeps sending its updates to the screen while the user edits
        Thread.sleep(1500);
        // Runs the updates queued on the main thread during the pause, so the stop comes after the
        // screen has handled them and the typed values must survive them.
        shadowOf(Looper.getMainLooper()).idle();
        stop(inProgress);

        DriveIndexRecord drive = onlyListedDrive();
        assertEquals("Visit client", drive.getNote());
        assertEquals(TripCategoryEnum.Medical, drive.getTripCategory());
        assertEquals(12000.0, drive.getOdometerStart(), 0.05);
        assertEquals(4.50, drive.getParking(), 0.001);
        assertEquals(2.25, drive.getTolls(), 0.001);
    }

    /**
     * Start Drive on the main screen (in the category chosen in its dialog, if one is given) and
     * the drive-in-progress screen it opens once the recorder listens to the GPS.
     */
    public static DriveInProgressActivity startDriveFromMainScreen(TripCategoryEnum category) throws Exception {
        // A fresh main screen on each call, taken through create, start and resume and made
        // visible by setup().
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button is found by its visible text, so changing the label breaks this helper.
        TestViews.findText(main.findViewById(android.R.id.content), "Start Drive").performClick();
        View dialog = TestViews.shownDialog("Start Drive").getWindow().getDecorView();
        // With null, the dialog's own default category stays selected.
        if (category != null) {
            TestViews.find(dialog, EditDriveClassificationSelector.class).performClick();
            shadowOf(TestViews.shownDialog("Select Drive Classification")).clickOnItem(category.ordinal());
        }
        dialog.findViewById(R.id.start_drive_button).performClick();

        // Robolectric records the intent instead of opening the screen; it is checked to target
        // DriveInProgressActivity and reused below to build that screen.
        Intent progress = shadowOf(main).getNextStartedActivity();
        assertEquals(DriveInProgressActivity.class.getName(), progress.getComponent().getClassName());
        // The recorder task must already exist once the dialog's start button has been handled.
        assertNotNull(MileageRecorderTask.getTask());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Simulated fixes reach only listeners already registered for the GPS provider, so fixes
        // sent before this wait ends would be lost.
        TestViews.waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Built from the recorded intent, so the screen receives whatever extras Start Drive put
        // in it.
        return Robolectric.buildActivity(DriveInProgressActivity.class, progress).setup().get();
    }

    /** Twenty-one GPS fixes a second apart, evenly from the first place to the second, at the speed in m/s. */
    public static void drive(double fromLat, double fromLng, double toLat, double toLng, float speed) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // i runs from 0 to 20 inclusive: 21 fixes and 20 equal segments, the first on the start
        // point and the last exactly on the end point; i = 10 gives the midpoint.
        for (int i = 0; i <= 20; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(fromLat + i * (toLat - fromLat) / 20);
            fix.setLongitude(fromLng + i * (toLng - fromLng) / 20);
            fix.setSpeed(speed);
            fix.setAccuracy(5f);
            // Wall-clock times one second apart from now, so the 21 fixes span 20 seconds.
            fix.setTime(System.currentTimeMillis() + i * 1000L);
            // Elapsed-realtime stamps run from 1 s to 21 s, one second apart, matching the
            // wall-clock spacing.
            fix.setElapsedRealtimeNanos((i + 1) * 1000000000L);
            shadowOf(locations).simulateLocation(fix);
            // Idling after each fix lets the listener handle it before the next is sent, keeping
            // the fixes in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void stop(DriveInProgressActivity inProgress) throws Exception {
        // The button is found by its text and asks for confirmation; pressing the dialog's
        // positive button ends the drive.
        TestViews.findText(inProgress.findViewById(android.R.id.content), "Stop drive").performClick();
        TestViews.press(TestViews.shownDialog("Confirm Stop Drive"), DialogInterface.BUTTON_POSITIVE);
        // Waits until the task is cleared, so the drive list is read only after the recorder has
        // finished.
        TestViews.waitUntil(() -> MileageRecorderTask.getTask() == null);
    }

    private DriveIndexRecord onlyListedDrive() throws Exception {
        // A new drive list screen on each call, built after stop() has returned.
        DriveListViewActivity list = Robolectric.buildActivity(DriveListViewActivity.class).setup().get();
        DriveListView view = TestViews.find(list.findViewById(android.R.id.content), DriveListView.class);
        // Polls until the list holds exactly one record; with none or several the condition is
        // never met, so each test must leave exactly one drive.
        TestViews.waitUntil(() -> view.getRecords().size() == 1);
        List<DriveIndexRecord> records = view.getRecords();
        return records.get(0);
    }
}
