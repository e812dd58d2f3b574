/*
 * Exercises manual mileage entry from two places. From the main screen it covers Save and new,
 * Save, an optional return drive, and the empty-distance check. From a drive's options in the
 * drive list it adds drives before or after a chosen drive. Each test saves through the real
 * screens and dialogs, then reads the drive list and finds drives by distance and origin to check
 * their times, odometer readings and category. saveFromMainScreen is public, and type and
 * pickAddress are package-visible, so other tests can reuse them.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {

    /**
     * Full address texts that the proposals must show exactly; find and the destination checks
     * compare them with equals.
     */
    private static final String OFFICE = "600 4th Ave, Seattle, WA 98104, USA";
    private static final String CLINIC = "747 Broadway, Seattle, WA 98122, USA";

    @Test
    public void saveAndNewWithReturnDriveThenSaveAndExitListsAllEntries() throws Exception {
        // The test ends with 7 drives, and the saved entries add three (outward, return and the
        // 5.0 drive), so it expects the sample set to hold four.
        SampleDrives.loadFromMainAndList();
        ManualMileageEntryActivity entry = openFromMainScreen();

        type(entry, R.id.manualEntry_Distance, "3.2");
        pickAddress(entry, R.id.manualEntry_Origin, "600 4th Ave", OFFICE);
        pickAddress(entry, R.id.manualEntry_Destination, "747 Broadway", CLINIC);
        ((CheckBox) entry.findViewById(R.id.manualEntry_createReverseDrive)).setChecked(true);
        // Save and new keeps the screen open for the next entry, and the ticked box makes it save
        // a return drive too.
        TestViews.findText(entry.findViewById(android.R.id.content), "Save and new").performClick();
        // Each save here is followed by the Duration check dialog, whose positive button accepts
        // the estimated duration.
        useEstimatedDuration();
        assertFalse(entry.isFinishing());

        // Origin and destination carry over from the previous entry, which is why the 5.0 drive is
        // found going from OFFICE to CLINIC.
        type(entry, R.id.manualEntry_Distance, "5.0");
        ((CheckBox) entry.findViewById(R.id.manualEntry_createReverseDrive)).setChecked(false);
        // Plain Save finishes the activity, unlike Save and new.
        TestViews.findText(entry.findViewById(android.R.id.content), "Save").performClick();
        useEstimatedDuration();
        assertTrue(entry.isFinishing());

        List<DriveIndexRecord> drives = openDriveList();
        assertEquals(7, drives.size());
        // Drives are told apart by distance within 0.05 and by origin, because the outward and
        // return drives both have 3.2 and differ only in where they start.
        DriveIndexRecord out = find(drives, 3.2, OFFICE);
        DriveIndexRecord back = find(drives, 3.2, CLINIC);
        DriveIndexRecord next = find(drives, 5.0, OFFICE);
        assertEquals(OFFICE, back.getDestination());
        assertEquals(CLINIC, next.getDestination());
        // the return drive starts when the first ends (at least 5 minutes on), its odometer goes on
        assertEquals(out.getTravelDate() + Math.max(out.getDurationMs(), DateUtil.minutesToMillis(5)), back.getTravelDate());
        // Odometer readings chain across the three new drives within 0.05. For example, if the
        // outward drive stops at 1000.0, the return starts at 1000.0 and stops near 1003.2, where
        // the 5.0 drive starts.
        assertEquals(out.getOdometerStop(), back.getOdometerStart(), 0.05);
        assertEquals(back.getOdometerStop(), next.getOdometerStart(), 0.05);
    }

    @Test
    public void entryWithoutDistanceIsRefused() {
        // No sample drives are loaded, and Save is pressed with the distance left empty.
        ManualMileageEntryActivity entry = openFromMainScreen();
        TestViews.findText(entry.findViewById(android.R.id.content), "Save").performClick();
        AlertDialog check = TestViews.shownDialog("Check Distance");
        assertNotNull(check);
        // only "Reenter" is offered
        assertEquals(View.GONE, check.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        TestViews.press(check, DialogInterface.BUTTON_POSITIVE);
        assertFalse(entry.isFinishing());
        // With no samples loaded, any stored drive could only come from the refused save, so
        // hasAnyDrives must be false.
        assertFalse(DriveDataManager.hasAnyDrives(entry));
    }

    @Test
    public void drivesAddedBeforeAndAfterFromTheDriveListJoinTheChosenDrive() throws Exception {
        // The controller is kept so that listAgain can read the same list after the adds,
        // expecting 6 records: the four samples plus two.
        ActivityController<DriveListViewActivity> controller = SampleDrives.loadFromMainAndList();
        DriveListViewActivity list = controller.get();
        // The chosen drive is found in the list by the text doctor visit, and both adds are made
        // from its options.
        DriveIndexRecord source = SampleDrives.record(list, "doctor visit");

        // Both new drives use 2.0, so they are told apart by which end of the source they connect
        // to.
        saveFromDriveOptions(list, "Add manual drive after", "2.0");
        saveFromDriveOptions(list, "Add manual drive before", "2.0");

        List<DriveIndexRecord> drives = SampleDrives.listAgain(controller, 6);
        // The drive added after starts at the source's destination, and its travel date is the
        // source's travel date plus 5 minutes.
        DriveIndexRecord added = find(drives, 2.0, source.getDestination());
        assertEquals(source.getTravelDate() + DateUtil.minutesToMillis(5), added.getTravelDate());
        DriveIndexRecord addedBefore = null;
        // The drive added before is the 2.0 drive ending at the source's origin; the loop keeps
        // the last such match.
        for (DriveIndexRecord drive : drives) {
            if (drive.getDistance() == 2.0 && source.getOrigin().equals(drive.getDestination())) {
                addedBefore = drive;
            }
        }
        assertNotNull(addedBefore);
        // it ends 5 minutes before the source starts (the duration is kept in whole minutes)
        assertEquals(source.getTravelDate() - DateUtil.minutesToMillis(5),
                addedBefore.getTravelDate() + addedBefore.getDurationMs(), DateUtil.minutesToMillis(1));
        // The drive added after takes over the source's category.
        assertEquals(source.getCategory(), added.getCategory());
    }

    @Test
    public void aDriveAddedBeforeEndsHalfwayToTheNearestEarlierDrive() throws Exception {
        // Three adds are made around one source, so listAgain expects 7 records: the four samples
        // plus three.
        ActivityController<DriveListViewActivity> controller = SampleDrives.loadFromMainAndList();
        DriveListViewActivity list = controller.get();
        DriveIndexRecord source = SampleDrives.record(list, "doctor visit");

        // The order matters: the 2.0 drive added first becomes the nearest earlier drive when the
        // 4.0 drive is added before the source.
        saveFromDriveOptions(list, "Add manual drive before", "2.0");
        saveFromDriveOptions(list, "Add manual drive after", "3.0");
        saveFromDriveOptions(list, "Add manual drive before", "4.0");

        List<DriveIndexRecord> drives = SampleDrives.listAgain(controller, 7);
        DriveIndexRecord earlier = null;
        DriveIndexRecord added = null;
        for (DriveIndexRecord drive : drives) {
            if (source.getOrigin().equals(drive.getDestination())) {
                if (Math.abs(drive.getDistance() - 2.0) < 0.05) {
                    earlier = drive;
                } else if (Math.abs(drive.getDistance() - 4.0) < 0.05) {
                    added = drive;
                }
            }
        }
        // For example, an earlier drive starting at minute 0 and a source starting at minute 120
        // put the midpoint at 60, so the 4.0 drive must end near minute 55, within one minute.
        assertNotNull(earlier);
        assertNotNull(added);
        // it ends 5 minutes before the midpoint between the earlier drive's start and the source's start
        assertEquals((earlier.getTravelDate() + source.getTravelDate()) / 2 - DateUtil.minutesToMillis(5),
                added.getTravelDate() + added.getDurationMs(), DateUtil.minutesToMillis(1));
    }

    /**
     * Opens Manual Entry from the main screen, enters the distance and saves it with the estimated
     * duration.
     */
    public static void saveFromMainScreen(String distance) {
        ManualMileageEntryActivity entry = openFromMainScreen();
        type(entry, R.id.manualEntry_Distance, distance);
        TestViews.findText(entry.findViewById(android.R.id.content), "Save").performClick();
        useEstimatedDuration();
        assertTrue(entry.isFinishing());
    }

    /**
     * Builds a fresh MainActivity, clicks Manual Entry, and builds the entry screen from the
     * intent the shadow recorded.
     */
    private static ManualMileageEntryActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Manual Entry").performClick();
        return Robolectric.buildActivity(ManualMileageEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The text is set directly, without key events, so key listeners on the field are not
     * exercised.
     */
    static void type(android.app.Activity activity, int id, String text) {
        TestViews.find(activity.findViewById(id), EditText.class).setText(text);
    }

    /**
     * Taps an address field, types part of a stored place's name and picks the proposal.
     */
    static void pickAddress(android.app.Activity activity, int id, String typed, String address) {
        // Clicking the address field opens a picker dialog, which is taken to be the latest dialog
        // shown.
        activity.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        TestViews.find(content, EditText.class).setText(typed);
        // The typed text narrows the proposals; the one with the full address is clicked, then the
        // dialog is confirmed.
        TestViews.findText(content, address).performClick();
        TestViews.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Fails if the Duration check dialog is not showing, otherwise accepts the estimated duration.
     */
    private static void useEstimatedDuration() {
        AlertDialog check = TestViews.shownDialog("Duration check");
        assertNotNull(check);
        TestViews.press(check, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens Manual Entry from the "doctor visit" drive's option, enters the distance and saves. */
    private static void saveFromDriveOptions(DriveListViewActivity list, String option, String distance)
            throws InterruptedException {
        // Entries saved from a drive option get no duration dialog here: the screen must finish
        // right after Save.
        Intent intent = SampleDrives.driveOption(list, "doctor visit", option);
        assertEquals(ManualMileageEntryActivity.class.getName(), intent.getComponent().getClassName());
        ManualMileageEntryActivity entry = Robolectric.buildActivity(ManualMileageEntryActivity.class, intent).setup().get();
        type(entry, R.id.manualEntry_Distance, distance);
        TestViews.findText(entry.findViewById(android.R.id.content), "Save").performClick();
        assertTrue(entry.isFinishing());
    }

    /**
     * The list fills in after it is built, so this waits until records appear before returning
     * them.
     */
    private static List<DriveIndexRecord> openDriveList() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Drive List").performClick();
        DriveListViewActivity list = Robolectric.buildActivity(DriveListViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestViews.waitUntil(() -> !SampleDrives.listView(list).getRecords().isEmpty());
        return SampleDrives.listView(list).getRecords();
    }

    /**
     * Returns the first drive within 0.05 of the distance that starts at the given origin. fail
     * throws, so the trailing return null is only there for the compiler.
     */
    private static DriveIndexRecord find(List<DriveIndexRecord> drives, double distance, String origin) {
        for (DriveIndexRecord drive : drives) {
            if (Math.abs(drive.getDistance() - distance) < 0.05 && origin.equals(drive.getOrigin())) {
                return drive;
            }
        }
        fail("no drive of " + distance + " from " + origin);
        return null;
    }
}
