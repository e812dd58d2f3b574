package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.support.DriveListView;
import com.solvenix.support.DriveListViewSummaryTable;
import com.solvenix.support.EditDriveAddressEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveListViewActivityTest {

    @Test
    public void sampleDrivesAreListedWithTheirSummaryAndOpenInTheEditor() throws Exception {
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).create().get();
        setUp.loadSampleData();
        TestViews.waitUntil(() -> TestViews.shownDialog("Sample Successfully Loaded") != null);
        TestViews.press(TestViews.shownDialog("Sample Successfully Loaded"), DialogInterface.BUTTON_NEGATIVE);
        Intent showDrives = shadowOf(setUp).getNextStartedActivity();
        assertEquals(DriveListViewActivity.class.getName(), showDrives.getComponent().getClassName());

        DriveListViewActivity list = Robolectric.buildActivity(DriveListViewActivity.class, showDrives).setup().get();
        View root = list.findViewById(android.R.id.content);
        DriveListView driveListView = TestViews.find(root, DriveListView.class);
        TestViews.waitUntil(() -> driveListView.getRecords().size() == 4);
        assertEquals(4, driveListView.groupSize());
        // Total row of the summary: drives, distance (12.8 + 12.8 + 0.5 + 4.8 miles).
        TableRow total = (TableRow) TestViews.find(root, DriveListViewSummaryTable.class).getChildAt(1);
        assertEquals("4", ((TextView) total.getChildAt(1)).getText().toString());
        assertEquals("30.9", ((TextView) total.getChildAt(2)).getText().toString());

        driveListView.expandAll();
        TestViews.waitUntil(() -> findDriveRow(root) != null);
        findDriveRow(root).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(DriveDataEditorActivity.class.getName(), edit.getComponent().getClassName());
        DriveDataEditorActivity editor = Robolectric.buildActivity(DriveDataEditorActivity.class, edit).setup().get();
        assertFalse(editor.isFinishing());
        String origin = ((EditDriveAddressEditText) editor.findViewById(R.id.tripEditor_origin)).getFormattedAddress();
        boolean listed = false;
        for (DriveIndexRecord record : driveListView.getRecords()) {
            listed |= origin.equals(record.getOrigin());
        }
        assertTrue(origin, listed);
    }

    private static View findDriveRow(View view) {
        if (view.getClass().getSimpleName().equals("DriveListViewItem") && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDriveRow(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
