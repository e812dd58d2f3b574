package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solvenix.datatools.csv.CSVFileWriter;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.db.MileageDatabase;
import com.solvenix.mileagetracker.db.MileageRecord;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.DriveListView;
import com.solvenix.support.RoundPlusMinusControlButton;
import com.solvenix.util.DateUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Test helpers for the drive screens: a new user loads the app's sample drives from the main
 * screen's Setup and lands in the drive list; rows of that list are found by their note.
 */
public final class SampleDrives {
    private static final String RATE_TABLES = "Mileage Estimate Table (required)";

    private SampleDrives() {
    }

    /**
     * The set-up wizard, opened from the main screen, is answered "No Thanks" up to its required
     * step, whose preselected built-in mileage rate tables are installed.
     */
    static void installRateTables() throws InterruptedException {
        openSetUp();
        TestViews.waitUntil(() -> {
            AlertDialog step = (AlertDialog) ShadowDialog.getLatestDialog();
            if (TestViews.shownDialog(RATE_TABLES) == null && step != null && step.isShowing()) {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    if ("No Thanks".contentEquals(step.getButton(which).getText())) {
                        TestViews.press(step, which);
                        break;
                    }
                }
            }
            return TestViews.shownDialog(RATE_TABLES) != null;
        });
        TestViews.press(TestViews.shownDialog(RATE_TABLES), DialogInterface.BUTTON_POSITIVE);
    }

    /** Setup's "Load sample data", confirmed, then "Show Drives" when the samples are loaded. */
    public static ActivityController<DriveListViewActivity> loadFromMainAndList() throws InterruptedException {
        SetUpActivity setUp = openSetUp();
        TestViews.findText(setUp.findViewById(android.R.id.content), "Load sample data").performClick();
        TestViews.press(TestViews.shownDialog("Load Data Samples"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Sample Successfully Loaded") != null);
        TestViews.press(TestViews.shownDialog("Sample Successfully Loaded"), DialogInterface.BUTTON_NEGATIVE);
        Intent showDrives = shadowOf(setUp).getNextStartedActivity();
        assertEquals(DriveListViewActivity.class.getName(), showDrives.getComponent().getClassName());
        ActivityController<DriveListViewActivity> list = Robolectric.buildActivity(DriveListViewActivity.class, showDrives).setup();
        DriveListView view = listView(list.get());
        TestViews.waitUntil(() -> view.getRecords().size() == 4);
        view.expandAll();
        return list;
    }

    /** Setup, opened from the main screen. */
    static SetUpActivity openSetUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Setup").performClick();
        return Robolectric.buildActivity(SetUpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The list comes back to the front after another screen and shows the drives read again.
     */
    static List<DriveIndexRecord> listAgain(ActivityController<DriveListViewActivity> list, int count)
            throws InterruptedException {
        search(list.get(), "");
        list.pause().stop().restart().start().resume();
        TestViews.waitUntil(() -> listView(list.get()).getRecords().size() == count);
        listView(list.get()).expandAll();
        return listView(list.get()).getRecords();
    }

    static void search(Activity list, String words) {
        TestViews.find(TestViews.find(list.findViewById(android.R.id.content), ClearableEditText.class),
                EditText.class).setText(words);
    }

    static DriveListView listView(Activity list) {
        return TestViews.find(list.findViewById(android.R.id.content), DriveListView.class);
    }

    static DriveIndexRecord record(Activity list, String note) {
        for (DriveIndexRecord record : listView(list).getRecords()) {
            if (note.equals(record.getNote())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Searches the drive list for a note and gives its row once it is drawn.
     */
    static View row(Activity list, String text) throws InterruptedException {
        View root = list.findViewById(android.R.id.content);
        search(list, text);
        listView(list).expandAll();
        TestViews.waitUntil(() -> row(root, text) != null);
        return row(root, text);
    }

    /**
     * Opens the drive's options from the +/- button of its row, picks the option and presses OK;
     * the list then starts the screen the option asks for.
     */
    static Intent driveOption(Activity list, String note, String option) throws InterruptedException {
        TestViews.find(row(list, note), RoundPlusMinusControlButton.class).performClick();
        AlertDialog options = TestViews.shownDialog("Drive Options");
        TestViews.chooseItem(options, option);
        TestViews.press(options, DialogInterface.BUTTON_POSITIVE);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * A drive of the old version (Business, Kirkland to Seattle, 2019-05-06 08:30) as its own
     * database classes write it: tripFolder/IMDB_<trip id>.csv, dumped from the database file db.
     */
    static MileageRecord writeOldVersionDrive(File tripFolder, File db) throws Exception {
        MileageRecord drive = new MileageRecord();
        long travelDate = DateUtil.parseLocalTimeString("2019-05-06 08:30:00", 0);
        drive.setTripId(MileageDatabase.createTripId(travelDate));
        drive.setTravelDate(travelDate);
        drive.setEntryDate(travelDate);
        drive.setCategory("Business");
        drive.setOrigin("1 Main St, Kirkland, WA 98033, USA");
        drive.setOriginLat(47.6769);
        drive.setOriginLng(-122.2060);
        drive.setDestination("400 Broad St, Seattle, WA 98109, USA");
        drive.setDestLat(47.6205);
        drive.setDestLng(-122.3493);
        drive.setDistance(12.5);
        MileageDatabase database = new MileageDatabase(db);
        database.writeAll(Collections.singletonList(drive));
        CSVFileWriter csv = new CSVFileWriter(new File(tripFolder, "IMDB_" + drive.getTripId() + ".csv"));
        database.dumpCsv(csv);
        csv.close();
        database.close();
        return drive;
    }

    private static View row(View root, String text) {
        return TestViews.find(root, View.class, view -> view.getClass().getSimpleName().equals("DriveListViewItem")
                && view.isShown() && TestViews.findText(view, text) != null);
    }
}
