package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.DriveListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Test helpers for the drive screens: a new user loads the app's sample drives from the main
 * screen's Setup and lands in the drive list; rows of that list are found by their note.
 */
final class SampleDrives {
    private SampleDrives() {
    }

    static ActivityController<DriveListViewActivity> loadFromMainAndList() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Setup").performClick();
        Intent setUpIntent = shadowOf(main).getNextStartedActivity();
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, setUpIntent).setup().get();
        setUp.loadSampleData();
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

    private static View row(View view, String text) {
        if (view.getClass().getSimpleName().equals("DriveListViewItem") && view.isShown()
                && TestViews.findText(view, text) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
