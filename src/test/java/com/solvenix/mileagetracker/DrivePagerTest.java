/*
 * Checks the drive pager, opened from the list's Page Through Drives menu item. Edits and deletes
 * made on its pages wait until back is pressed, when one confirming dialog saves them together;
 * the tests then read the index, the trash and the reloaded list. The second test also runs the
 * pager through pause, stop, restart and resume to check that an edit survives. page finds a
 * page's view by the position of its fragment, and the main looper is idled so that the page
 * fragments exist before they are looked up.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DrivePagerTest {
    // the drive editor's map images come from the stand-in
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();

    @Test
    public void pagesEditedAndDeletedAreSavedAndDeletedTogetherOnBack() throws Exception {
        ActivityController<DriveListViewActivity> list = SampleDrives.loadFromMainAndList();
        TestViews.chooseMenuItem(list.get(), "Page Through Drives");
        Intent pageThrough = shadowOf(list.get()).getNextStartedActivity();
        DriveRecordPagerActivity pager = Robolectric.buildActivity(DriveRecordPagerActivity.class, pageThrough).setup().get();
        // Idling the main looper lets the pager create its page fragments before page looks for
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        // the earliest drive comes first
        View first = page(pager, 0);
        assertNotNull(TestViews.findText(first, "Drive 1 of 4\nswipe left/right"));
        TestViews.find(first.findViewById(R.id.tripEditor_parking), EditText.class).setText("7.50");
        // The right button moves to the second page, and the looper is idled again so that page's
        // fragment is present.
        first.findViewById(R.id.tripEditor_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View second = page(pager, 1);
        assertNotNull(TestViews.findText(second, "Drive 2 of 4\nswipe left/right"));
        // The record is read before the delete so its file name is known for the trash check
        // afterwards.
        DriveIndexRecord removed = DriveEditorTest.stored(pager, "back from the client trip");
        // Delete acts on the current page, the second drive.
        TestViews.chooseMenuItem(pager, "Delete");

        pager.onBackPressed();
        // The dialog title names both kinds of change; confirming it writes the parking edit and
        // moves the deleted drive to the trash.
        TestViews.press(TestViews.shownDialog("Modified and Deleted Drives"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pager.isFinishing());
        assertEquals(7.5, DriveEditorTest.stored(pager, "client meeting at the airport").getParking(), 0.001);
        assertNull(DriveEditorTest.stored(pager, "back from the client trip"));
        assertTrue(new File(DriveDataManager.getTrashCan(pager), removed.getFileName()).exists());
        // Three drives remain in the reloaded list: four less the deleted one.
        SampleDrives.listAgain(list, 3);
        assertNull(SampleDrives.record(list.get(), "back from the client trip"));
        assertEquals(7.5, SampleDrives.record(list.get(), "client meeting at the airport").getParking(), 0.001);
    }

    @Test
    public void editsStayWhenTheUserLeavesThePagerAndComesBack() throws Exception {
        ActivityController<DriveListViewActivity> list = SampleDrives.loadFromMainAndList();
        TestViews.chooseMenuItem(list.get(), "Page Through Drives");
        Intent pageThrough = shadowOf(list.get()).getNextStartedActivity();
        ActivityController<DriveRecordPagerActivity> controller = Robolectric.buildActivity(DriveRecordPagerActivity.class, pageThrough).setup();
        DriveRecordPagerActivity pager = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        TestViews.find(page(pager, 0).findViewById(R.id.tripEditor_parking), EditText.class).setText("7.50");
        // the user switches to another app and returns to the pager
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        pager.onBackPressed();
        // Only an edit was made, so the dialog on back has a title that names modified drives
        // alone.
        assertNotNull(TestViews.shownDialog("Modified Drives"));
        TestViews.press(TestViews.shownDialog("Modified Drives"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pager.isFinishing());
        assertEquals(7.5, DriveEditorTest.stored(pager, "client meeting at the airport").getParking(), 0.001);
    }

    private static View page(DriveRecordPagerActivity pager, int position) {
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            // Each fragment is cast to the pager's page type and matched on its position field; an
            // AssertionError is thrown when no page has that position.
            if (((DriveRecordPagerActivity.DrivePageViewFragment) fragment).position == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }
}
