/*
 * Robolectric UI tests of the Places list, reached from MainActivity after the sample data is
 * loaded. They cover searching, marking places read and unread, toggling the selection,
 * reclassifying, merging, deleting and recovering from the trash, resolving names through a
 * geocoding stub, rebuilding a broken index and the list's settings. Each test first calls
 * openPlacesWithSampleData, which stores the activity and its content view in the fields the
 * instance helpers use, so those helpers work only after it. Results are checked by reading the
 * saved index through saved. The static helpers are shared with AddressEditTest.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.milesfortax.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressListTest {
    /**
     * Set by openPlacesWithSampleData. Null until then.
     */
    private AddressListViewActivity places;
    private View root;

    @Test
    public void searchReviewAndReclassifySamplePlaces() throws Exception {
        openPlacesWithSampleData();

        // Three of the four sample places match "seattle"; clearing the search brings back all
        // four.
        TestViews.find(root.findViewById(R.id.addressListActivity_SearchDescriptionEditText), EditText.class).setText("seattle");
        // The count label updates asynchronously, so this waits for it rather than checking at
        // once.
        waitForCount(3);
        TestViews.find(root.findViewById(R.id.addressListActivity_SearchDescriptionEditText), EditText.class).setText("");
        waitForCount(4);

        select("600 4th Ave", "747 Broadway");
        shadowOf(places).clickMenuItem(R.id.menu_item_mark_selected_as_read);
        // The quick-action row hides when the action has cleared the selection, which marks the
        // action as done.
        waitUntilNothingSelected();
        assertTrue(saved("600 4th Ave").getReviewDate() > 0 && saved("747 Broadway").getReviewDate() > 0);
        select("747 Broadway");
        shadowOf(places).clickMenuItem(R.id.menu_item_mark_selected_as_unread);
        waitUntilNothingSelected();
        assertEquals(0, saved("747 Broadway").getReviewDate());
        assertTrue(saved("600 4th Ave").getReviewDate() > 0);

        select("600 4th Ave", "5500 Phinney Ave N");
        shadowOf(places).clickMenuItem(R.id.menu_item_change_selected_classification);
        AlertDialog choose = TestViews.shownDialog("Reclassify Address Types");
        // The dialog's items are expected in TripCategoryEnum order, so the ordinal picks
        // Business.
        shadowOf(choose).clickOnItem(TripCategoryEnum.Business.ordinal());
        TestViews.press(choose, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Business", saved("600 4th Ave").getCategory());
        assertEquals("Business", saved("5500 Phinney Ave N").getCategory());
        // The unselected place keeps its Medical category.
        assertEquals("Medical", saved("747 Broadway").getCategory());
    }

    @Test
    public void toggleSelectionSelectsTheOtherPlacesOnly() throws Exception {
        openPlacesWithSampleData();

        select("747 Broadway");
        shadowOf(places).clickMenuItem(R.id.menu_item_toggle_selection);
        // This lets the list redraw its check boxes after the toggle.
        shadowOf(Looper.getMainLooper()).idle();
        // The toggle inverts the selection: 747 Broadway is cleared and the other places are
        // ticked.
        assertFalse(TestViews.find(row(places, "747 Broadway"), CheckBox.class).isChecked());
        assertTrue(TestViews.find(row(places, "600 4th Ave"), CheckBox.class).isChecked());
        shadowOf(places).clickMenuItem(R.id.menu_item_mark_selected_as_read);
        waitUntilNothingSelected();
        // Marking as read reaches only the places ticked by the toggle.
        assertEquals(0, saved("747 Broadway").getReviewDate());
        assertTrue(saved("600 4th Ave").getReviewDate() > 0 && saved("5500 Phinney Ave N").getReviewDate() > 0);
    }

    @Test
    public void mergeDeleteAndRecoverFromTrash() throws Exception {
        openPlacesWithSampleData();

        select("600 4th Ave", "747 Broadway");
        shadowOf(places).clickMenuItem(R.id.menu_item_merge_selected);
        TestViews.press(TestViews.shownDialog("Check addresses"), DialogInterface.BUTTON_POSITIVE);
        TestViews.press(TestViews.shownDialog("Merge complete"), DialogInterface.BUTTON_POSITIVE);
        // The count drops to 3 because the absorbed place leaves the list.
        waitForCount(3);
        // the first selected place takes in the other: 4 + 1 visits, a box around both
        AddressData merged = saved("600 4th Ave");
        assertEquals(5, merged.getVisitCount());
        // These bounds reach 47.608837 and 47.603413, the far edges of the two merged places.
        assertTrue(merged.getMaxLat() >= 47.608837 && merged.getMinLat() <= 47.603413);

        select("5500 Phinney Ave N");
        shadowOf(places).clickMenuItem(R.id.menu_item_delete_selected);
        TestViews.press(TestViews.shownDialog("Delete selected addresses"), DialogInterface.BUTTON_POSITIVE);
        // Deleting 5500 Phinney Ave N leaves two places.
        waitForCount(2);

        shadowOf(places).clickMenuItem(R.id.menu_item_recover_trash);
        AlertDialog recover = TestViews.shownDialog("Recover Addresses");
        View chooser = recover.getWindow().getDecorView();
        // This lets the chooser fill its list before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The absorbed 747 Broadway is listed too, so the merge moved it to the trash.
        assertNotNull(TestViews.findText(chooser, "747 Broadway, Seattle, WA 98122, USA"));
        ((View) TestViews.findText(chooser, "5500 Phinney Ave N, Seattle, WA 98103, USA").getParent().getParent()).performClick();
        TestViews.press(recover, DialogInterface.BUTTON_POSITIVE);
        waitForCount(3);
        // The recovered place keeps the category it had before deletion.
        assertEquals("Charity", saved("5500 Phinney Ave N").getCategory());
    }

    @Test
    public void lookUpNamesRebuildIndexAndSettings() throws Exception {
        // The stub is closed by try-with-resources before the index part, which needs no lookups.
        try (ServiceStub geocoding = new ServiceStub(Files.createTempDirectory("stub").toFile())) {
            openPlacesWithSampleData();
            select("600 4th Ave", "5500 Phinney Ave N");
            shadowOf(places).clickMenuItem(R.id.menu_item_resolve_addresses_and_save);
            TestViews.waitUntil(() -> TestViews.shownDialog("Resolve Address") != null);
            assertNotNull(TestViews.findText(TestViews.shownDialog("Resolve Address").getWindow().getDecorView(), "Resolve completed"));
            // the places found are saved, and the selected place itself under the name found
            List<AddressData> index = AddressDataManager.readIndexRecords(places, -1, -1);
            // An exact double compare: the saved latitude must equal the geocoder's value.
            assertTrue(index.stream().anyMatch(place -> place.getLat() == 47.6038321
                    && place.getFormattedAddress().equals("600 4th Avenue, Seattle, WA 98104, USA")));
            // No place keeps the old "600 4th Ave," name, because the selected place was saved
            // under the name that was found.
            assertTrue(index.stream().noneMatch(place -> place.getFormattedAddress().startsWith("600 4th Ave,")));
            // no place the geocoder knows lies near 5500 Phinney Ave N: it keeps its name
            assertNotNull(TestViews.findText(root, "5500 Phinney Ave N"));
        }

        // a broken index is rebuilt from the address files
        Files.write(new File(AddressDataManager.getIndexDir(places), "index1.dat").toPath(), new byte[]{1});
        shadowOf(places).clickMenuItem(R.id.menu_item_reindex);
        // the 4 sample places and the one place near 600 4th Ave the look-up saved
        waitForCount(5);

        shadowOf(places).clickMenuItem(R.id.menu_item_setting);
        Dialog settingsDialog = ShadowDialog.getLatestDialog();
        View settings = settingsDialog.getWindow().getDecorView();
        TestViews.findText(settings, "Show unreviewed addresses first").performClick();
        // The grouped header shows all five places as unreviewed.
        TestViews.waitUntil(() -> TestViews.findText(root, "Unreviewed Addresses (5)") != null);
        assertTrue(TestViews.findText(root, "Unreviewed Addresses (5)").isShown());
        // Reset restores the default settings after confirmation, which closes the settings dialog
        // and hides the header.
        TestViews.findText(settings, "Reset").performClick();
        TestViews.press(TestViews.shownDialog("Reset"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(settingsDialog.isShowing());
        assertFalse(TestViews.findText(root, "Unreviewed Addresses (5)").isShown());
    }

    private void openPlacesWithSampleData() throws Exception {
        places = openPlacesWithSampleData(4);
        root = places.findViewById(android.R.id.content);
    }

    /** Loads the sample data from the main screen's Setup and opens Places from the main screen. */
    static AddressListViewActivity openPlacesWithSampleData(int count) throws Exception {
        // The sample drives and places are loaded before the main screen opens.
        SampleDrives.loadFromMainAndList();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Places").performClick();
        // Robolectric records the intent for Places, and the list activity is built from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        AddressListViewActivity places = Robolectric.buildActivity(AddressListViewActivity.class, open).setup().get();
        waitForCount(places, count);
        return places;
    }

    private void waitForCount(int count) throws InterruptedException {
        waitForCount(places, count);
    }

    static void waitForCount(AddressListViewActivity places, int count) throws InterruptedException {
        TextView countView = places.findViewById(R.id.addressListActivity_addressCountTextView);
        // contentEquals compares with the label's CharSequence, whose text reads "Count: N".
        TestViews.waitUntil(() -> ("Count: " + count).contentEquals(countView.getText()));
    }

    /** Ticks the rows whose first line is given, as a user does. */
    private void select(String... firstLines) {
        for (String line : firstLines) {
            CheckBox box = TestViews.find(row(places, line), CheckBox.class);
            // A click toggles the box; the assertion, labelled with the line, checks it ended up
            // ticked.
            box.performClick();
            assertTrue(line, box.isChecked());
        }
    }

    /** The list row whose address starts with the given line. */
    static View row(AddressListViewActivity places, String firstLine) {
        TextView text = TestViews.findText(places.findViewById(android.R.id.content), firstLine);
        assertNotNull(firstLine, text);
        // The test expects the address text to sit two levels below its row view.
        return (View) text.getParent().getParent();
    }

    /** The quick-action row hides once the selection is cleared after an action. */
    private void waitUntilNothingSelected() throws InterruptedException {
        View quickOps = places.findViewById(R.id.addressListActivity_quickOpButtonRow);
        TestViews.waitUntil(() -> quickOps.getVisibility() == View.GONE);
    }

    /**
     * Returns the first index record, in index order, whose formatted address starts with the
     * prefix. "600 4th Ave" would also match a "600 4th Avenue" entry.
     */
    static AddressData saved(String start) {
        try {
            // The application context is used so the static helpers need no activity.
            for (AddressData data : AddressDataManager.readIndexRecords(MilesforTaxApp.getContext(), -1, -1)) {
                if (data.getFormattedAddress().startsWith(start)) {
                    return data;
                }
            }
        } catch (IOException e) {
            // A read failure or a missing place becomes an AssertionError, which fails the calling
            // test and names the prefix.
            throw new AssertionError(e);
        }
        throw new AssertionError(start);
    }
}
