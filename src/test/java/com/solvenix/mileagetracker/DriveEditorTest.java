/*
 * Drives the drive editor, opened from the drive list, and checks what it writes to the drive
 * index on disk. Each test loads the sample drives, opens one drive's editor through its list row
 * with open, and acts on the editor's views, dialogs and menu items. It then reads the saved
 * record back with stored, and sometimes the reloaded list as well. The tests cover editing
 * fields, taking the ending odometer from the vehicle's next drive, marking a drive unread,
 * showing it on the map through MapStandIn, and deleting it to the trash.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.util.UserUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveEditorTest {
    // the drive editor's map images come from the stand-in
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();

    @Test
    public void editedDriveIsSavedAndShownInTheListAndAMissingRateTableOffersTheRateList() throws Exception {
        ActivityController<DriveListViewActivity> list = SampleDrives.loadFromMainAndList();
        DriveDataEditorActivity editor = open(list.get(), "doctor visit");
        View screen = editor.findViewById(android.R.id.content);

        // the drive of 2021 is changed to Business; no rate table holds 2021, so the rate list is offered
        editor.findViewById(R.id.tripEditor_tripCategory).performClick();
        // Picks Business from the category list; the drive's year has no rate table, so the editor
        // then offers to open the rate list.
        TestViews.chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), "Business");
        TestViews.press(TestViews.shownDialog("Rate Table Missing"), DialogInterface.BUTTON_POSITIVE);
        // Under Robolectric the rate list screen is not run; its start is only recorded as the
        // next started activity.
        assertEquals(MileageRateListViewActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        TestViews.find(editor.findViewById(R.id.tripEditor_Note), EditText.class).performClick();
        AlertDialog noteDialog = TestViews.shownDialog("Change Drive Note");
        // The note field inside the dialog is a ClearableEditText, and the new note goes into its
        // inner EditText.
        TestViews.find(TestViews.find(noteDialog.getWindow().getDecorView(), ClearableEditText.class), EditText.class)
                .setText("clinic, paid parking");
        TestViews.press(noteDialog, DialogInterface.BUTTON_POSITIVE);
        ManualEntryTest.type(editor, R.id.tripEditor_odometerStart, "41300.0");
        ManualEntryTest.type(editor, R.id.tripEditor_mileageRate, "0.600");
        ManualEntryTest.type(editor, R.id.tripEditor_parking, "6.00");
        ManualEntryTest.type(editor, R.id.tripEditor_tolls, "2.50");
        // Duration is typed as hours and minutes; 1h 30m is checked below as 90 * 60 * 1000 =
        // 5,400,000 ms.
        ManualEntryTest.type(editor, R.id.tripEditor_duration, "1h 30m");
        TestViews.findText(screen, "Save").performClick();
        // isFinishing shows that pressing back after the save closed the editor.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        // Still four drives: the edit changes the drive where it is and adds none.
        SampleDrives.listAgain(list, 4);
        assertNotNull(SampleDrives.row(list.get(), "clinic, paid parking"));
        DriveIndexRecord saved = stored(editor, "clinic, paid parking");
        assertEquals("Business", saved.getCategory());
        assertEquals(41300.0, saved.getOdometerStart(), 0.01);
        // The stop follows the new start by the drive's 0.5 miles: 41300.0 + 0.5 = 41300.5.
        assertEquals(41300.5, saved.getOdometerStop(), 0.01);
        assertEquals(0.6, saved.getRate(), 0.0001);
        assertEquals(6.0, saved.getParking(), 0.001);
        assertEquals(2.5, saved.getTolls(), 0.001);
        assertEquals(90 * 60 * 1000L, saved.getDurationMs());
        // 0.5 miles at 0.600 plus parking and tolls
        assertEquals(0.3 + 6.0 + 2.5, saved.getTotalExpense(), 0.001);
    }

    @Test
    public void theNextDrivesStartingOdometerBecomesTheEndingOdometer() throws Exception {
        ActivityController<DriveListViewActivity> list = SampleDrives.loadFromMainAndList();
        DriveDataEditorActivity editor = open(list.get(), "client meeting at the airport");
        View screen = editor.findViewById(android.R.id.content);

        // the vehicle's next drive, "back from the client trip", starts at 41299.8 and stops at 41312.7
        TestViews.findText(screen, "Next").performClick();
        // The choice text is the next drive's starting odometer, formatted as the editor formats
        // it, followed by the vehicle name.
        TestViews.chooseItem(TestViews.shownDialog("Update Ending Odometer"),
                UserUtil.formatOdometer(editor, 41299.8) + "  [Default Vehicle]");
        TestViews.findText(screen, "Save").performClick();
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        DriveIndexRecord saved = stored(editor, "client meeting at the airport");
        // The ending odometer is now the next drive's start, 41299.8, and the start sits 12.8
        // below it: 41299.8 - 12.8 = 41287.0.
        assertEquals(41299.8, saved.getOdometerStop(), 0.01);
        // the 12.8 miles of the drive are kept
        assertEquals(41287.0, saved.getOdometerStart(), 0.01);
    }

    @Test
    public void driveIsMarkedUnreadDeletedToTheTrashAndShownOnTheMap() throws Exception {
        ActivityController<DriveListViewActivity> list = SampleDrives.loadFromMainAndList();

        DriveDataEditorActivity editor = open(list.get(), "doctor visit");
        // This sample drive begins with a review date set, so marking it unread shows up as the
        // date dropping to 0.
        assertTrue(stored(editor, "doctor visit").getMileageReviewDate() > 0);
        // Mark unread closes the editor straight away and clears the stored review date.
        TestViews.findText(editor.findViewById(android.R.id.content), "Mark unread").performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0, stored(editor, "doctor visit").getMileageReviewDate());

        editor = open(list.get(), "client meeting at the airport");
        DriveIndexRecord chosen = stored(editor, "client meeting at the airport");
        // The map menu item only records an intent here, so the map screen is then built from that
        // intent as its own activity.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_show_google_map));
        Intent showMap = shadowOf(editor).getNextStartedActivity();
        GoogleDriveMappingActivity mapScreen = Robolectric.buildActivity(GoogleDriveMappingActivity.class, showMap).setup().get();
        assertFalse(mapScreen.isFinishing());
        assertNull(TestViews.shownDialog("Error"));
        MapStandIn map = new MapStandIn();
        // Once the map screen gets onMapReady it fills the MapStandIn: the first marker is the
        // origin, the second the destination, and one line has a point for each GPS record.
        mapScreen.onMapReady(map.map);
        assertEquals(chosen.getOrigin(), map.markers.get(0).getTitle());
        assertEquals(chosen.getDestination(), map.markers.get(1).getTitle());
        assertEquals(GpsDataManager.readObdGpsFile(editor, chosen).size(), map.lines.get(0).getPoints().size());

        // Delete asks for confirmation; the positive button moves the drive file to the trash and
        // drops the drive from the index.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete_drive));
        TestViews.press(TestViews.shownDialog("Delete Drive"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertTrue(new File(DriveDataManager.getTrashCan(editor), chosen.getFileName()).exists());
        assertNull(stored(editor, "client meeting at the airport"));
        // Three drives remain after one of the four is deleted.
        List<DriveIndexRecord> shown = SampleDrives.listAgain(list, 3);
        assertNull(SampleDrives.record(list.get(), "client meeting at the airport"));
        assertEquals(3, shown.size());
    }

    /**
     * Taps the drive's row in the list and opens the editor it starts.
     */
    static DriveDataEditorActivity open(DriveListViewActivity list, String note) throws InterruptedException {
        // Under Robolectric the row click only records the started intent, so the editor is built
        // and set up from it here; the class name check fails fast if the row opened a different
        // screen.
        SampleDrives.row(list, note).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(DriveDataEditorActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(DriveDataEditorActivity.class, edit).setup().get();
    }

    /**
     * The drive with the note as the drive index on disk holds it.
     */
    static DriveIndexRecord stored(android.content.Context context, String note) throws Exception {
        // Reads the whole index on each call, so changes saved by any screen are seen; notes must
        // match exactly, and the first match is returned.
        for (DriveIndexRecord record : DriveDataManager.readIndexRecords(context, -1, System.currentTimeMillis())) {
            if (note.equals(record.getNote())) {
                return record;
            }
        }
        // A null result means no record carries the note, which the delete test relies on.
        return null;
    }
}
