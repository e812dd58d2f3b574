/*
 * Checks dividing a recorded drive at a point of its GPS track, from start to finish. The drive
 * list opens the divide screen for one sample drive, a MapStandIn is handed to the screen, the
 * middle point of the track is clicked, and the division is confirmed. The test then reads the
 * trash folder, the reloaded list and each part's GPS file. It checks that the two new drives meet
 * at one place, share the distance and the track, and keep the drive's rate.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * The map never becomes ready under Robolectric, so the test hands the screen a stand-in map
 * through its own onMapReady and taps the map through the click listener the screen sets on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DivideDriveTest {
    // the geocoding stand-in names the places of the two parts
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();

    @Test
    public void driveDividedAtAChosenGpsPointBecomesTwoSavedDrivesAndTheOriginalGoesToTheTrash() throws Exception {
        // Rate tables go in before anything is loaded, because the parts' rate and mileage are
        // checked at the end.
        SampleDrives.installRateTables();
        ActivityController<DriveListViewActivity> list = SampleDrives.loadFromMainAndList();
        DriveIndexRecord original = SampleDrives.record(list.get(), "client meeting at the airport");
        // The original track is read before dividing, since afterwards the original file sits in
        // the trash; its size sets the chosen point and the expected part sizes.
        List<GpsFileRecord> track = GpsDataManager.readObdGpsFile(list.get(), original);

        Intent divideIntent = SampleDrives.driveOption(list.get(), "client meeting at the airport", "Divide drive ...");
        DivideDriveDataActivity divide = Robolectric.buildActivity(DivideDriveDataActivity.class, divideIntent).setup().get();

        MapStandIn map = new MapStandIn();
        divide.onMapReady(map.map);
        // Middle point of the track: with 11 points, at is 5, so the first part should keep points
        // 0 to 4 and the second points 6 to 10, with the chosen point in neither.
        int at = track.size() / 2;
        map.click(track.get(at).lat, track.get(at).lng);
        // Checks that the map click was taken as a division point before the button is pressed.
        assertTrue(divide.findViewById(R.id.editDriveSplitData_divideButton).isEnabled());
        divide.findViewById(R.id.editDriveSplitData_divideButton).performClick();
        TestViews.press(TestViews.shownDialog("Divide Drive"), DialogInterface.BUTTON_POSITIVE);
        // Waiting until the screen is finishing keeps the checks below from reading files before
        // the division has written them.
        TestViews.waitUntil(divide::isFinishing);

        assertTrue(new File(DriveDataManager.getTrashCan(divide), original.getFileName()).exists());
        // Five drives are expected: the four sample drives, less the original, plus its two parts.
        SampleDrives.listAgain(list, 5);
        DriveIndexRecord first = null;
        DriveIndexRecord second = null;
        // Both parts keep the original note; the part with the original's origin is taken as the
        // first and the other as the second.
        for (DriveIndexRecord drive : SampleDrives.listView(list.get()).getRecords()) {
            if ("client meeting at the airport".equals(drive.getNote())) {
                if (original.getOrigin().equals(drive.getOrigin())) {
                    first = drive;
                } else {
                    second = drive;
                }
            }
        }
        assertNotNull(first);
        assertNotNull(second);
        // The first part ends where the second begins, and the second ends at the original
        // destination.
        assertEquals(first.getDestination(), second.getOrigin());
        assertEquals(original.getDestination(), second.getDestination());
        // The two part distances together must come within 0.2 of the original distance.
        assertEquals(original.getDistance(), first.getDistance() + second.getDistance(), 0.2);
        // each part's value follows its own distance at the drive's rate
        for (DriveIndexRecord part : new DriveIndexRecord[]{first, second}) {
            assertEquals(original.getRate(), part.getRate(), 0);
            assertEquals(part.getDistance() * part.getRate(), part.getMileage(), 0.005);
        }
        // each part keeps its own piece of the track: the points before and after the chosen one
        assertEquals(at, GpsDataManager.readObdGpsFile(divide, first).size());
        assertEquals(track.size() - at - 1, GpsDataManager.readObdGpsFile(divide, second).size());
        // shownDialog gives null when no dialog with that title is showing, so this checks that no
        // error was reported at any step.
        assertNull(TestViews.shownDialog("An Error Occurred"));
    }
}
