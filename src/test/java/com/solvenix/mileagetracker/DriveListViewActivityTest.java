/*
 * Checks the drive list built from the sample drives: its group count, the Total row of its
 * summary table, and that tapping a row opens the editor on a drive from that same list.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.support.DriveListView;
import com.solvenix.support.DriveListViewSummaryTable;
import com.solvenix.support.EditDriveAddressEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveListViewActivityTest {
    // the drive editor's map images come from the stand-in
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();

    @Test
    public void sampleDrivesAreListedWithTheirSummaryAndOpenInTheEditor() throws Exception {
        DriveListViewActivity list = SampleDrives.loadFromMainAndList().get();
        View root = list.findViewById(android.R.id.content);
        DriveListView driveListView = SampleDrives.listView(list);
        assertEquals(4, driveListView.groupSize());
        // Total row of the summary: drives, distance (12.8 + 12.8 + 0.5 + 4.8 miles).
        TableRow total = (TableRow) TestViews.find(root, DriveListViewSummaryTable.class).getChildAt(1);
        assertEquals("4", ((TextView) total.getChildAt(1)).getText().toString());
        assertEquals("30.9", ((TextView) total.getChildAt(2)).getText().toString());

        DriveDataEditorActivity editor = DriveEditorTest.open(list, "doctor visit");
        assertFalse(editor.isFinishing());
        // The editor's origin field, read as a formatted address, must equal the origin of one
        // listed drive; the origin doubles as the failure message.
        String origin = ((EditDriveAddressEditText) editor.findViewById(R.id.tripEditor_origin)).getFormattedAddress();
        boolean listed = false;
        for (DriveIndexRecord record : driveListView.getRecords()) {
            // The OR-assignment keeps listed true once any record matches.
            listed |= origin.equals(record.getOrigin());
        }
        assertTrue(origin, listed);
    }
}
