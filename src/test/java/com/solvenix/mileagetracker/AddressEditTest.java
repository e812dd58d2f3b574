/*
 * Robolectric UI tests of AddressDataEditActivity, opened from the Places list with the four
 * sample places loaded. The tests edit and save, then delete; edit and mark a place unread; look
 * up a name from coordinates and coordinates from a name, save the result as a new place and have
 * a duplicate refused; and check that text typed during a running lookup is looked up too. The
 * helpers here drive the views as a user would and wait on the asynchronous lookups through
 * TestViews.waitUntil. Each result is read back from the saved index through
 * AddressListTest.saved.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.GpsCoordinate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AddressEditTest {
    // the editor draws its map from the static-map stand-in and looks up places with the geocoding one
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running();

    @Test
    public void editRadiusParkingAndClassThenSaveAndDelete() throws Exception {
        AddressDataEditActivity editor = openEditor("747 Broadway");
        type(editor, R.id.addressEditor_radius, "200");
        type(editor, R.id.addressEditor_parkingFees, "3.50");
        // The click ticks the option that isUseClassWhenArriving reports after saving.
        editor.findViewById(R.id.addressEditor_classifyWhenArriving).performClick();
        editor.findViewById(R.id.addressEditor_saveButton).performClick();

        AddressData saved = AddressListTest.saved("747 Broadway");
        assertEquals(200, saved.getRadiusFeet(), 0);
        assertEquals(3.5, saved.getParkingAmount(), 0);
        assertTrue(saved.isUseClassWhenArriving());
        // the box follows the radius: 200 ft is 0.000549 degrees of latitude
        assertEquals(47.6087 + 0.000549, saved.getMaxLat(), 0.00001);

        editor.findViewById(R.id.addressEditor_deleteButton).performClick();
        // Deleting asks for confirmation; the positive button confirms it.
        TestViews.press(TestViews.shownDialog("Delete Address"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // Three of the four sample places remain in the index.
        assertEquals(3, AddressDataManager.readIndexRecords(editor, -1, -1).size());
        // The deleted place's file is moved to the trash under its file id, so it can be
        // recovered.
        assertTrue(new File(AddressDataManager.getTrashCan(editor), saved.getFileId()).exists());
    }

    @Test
    public void editThenMarkUnreadAndSaveKeepsTheEditsAndMarksTheAddressUnread() throws Exception {
        AddressDataEditActivity editor = openEditor("747 Broadway");
        // opening the address counts as reviewing it
        assertTrue(AddressListTest.saved("747 Broadway").getReviewDate() > 0);
        // The parking fee is changed before marking unread, so the save must keep both the edit
        // and the unread state.
        type(editor, R.id.addressEditor_parkingFees, "4.25");
        editor.findViewById(R.id.addressEditor_unreadButton).performClick();
        // The unread button asks whether to save the modified address; confirming saves it with
        // review date 0 and closes the editor.
        TestViews.press(TestViews.shownDialog("Save Modified Address"), DialogInterface.BUTTON_POSITIVE);

        AddressData saved = AddressListTest.saved("747 Broadway");
        assertEquals(4.25, saved.getParkingAmount(), 0);
        assertEquals(0, saved.getReviewDate());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void lookUpNameAndCoordinatesThenSaveAsNew() throws Exception {
        AddressDataEditActivity editor = openEditor("600 4th Ave");

        // the name from the coordinates: the nearest place the geocoder knows
        editor.findViewById(R.id.addressEditor_resolveName).performClick();
        // The "\n[" makes the prefix cover the whole first line of the proposal label, so only the
        // exact address matches.
        choose("600 4th Avenue, Seattle, WA 98104, USA\n[");
        assertEquals("600 4th Avenue, Seattle, WA 98104, USA", formattedAddress(editor));
        // The coordinates are replaced by those of the chosen result.
        assertEquals(47.60355, ((GpsCoordinate) editor.findViewById(R.id.addressEditor_latitude)).getValue(), 1e-6);

        // the coordinates from the name
        type(editor, R.id.addressEditor_formattedAddress, "1437 Bannock Street Denver");
        editor.findViewById(R.id.addressEditor_resolveLatLng).performClick();
        choose("1437 Bannock Street, Denver, CO 80202, USA");
        // This time the name is kept and the coordinates come from the chosen result.
        assertEquals(39.7392358, ((GpsCoordinate) editor.findViewById(R.id.addressEditor_latitude)).getValue(), 1e-6);

        shadowOf(editor).clickMenuItem(R.id.menu_item_save_new_address);
        // Five places: the four samples plus the new Denver place.
        assertEquals(5, AddressDataManager.readIndexRecords(editor, -1, -1).size());
        AddressData denver = AddressListTest.saved("1437 Bannock Street, Denver");
        assertEquals(-104.990251, denver.getLng(), 1e-6);
        // The radius is not typed here; the test only requires it to fall between 100 and 1000
        // feet.
        assertTrue(denver.getRadiusFeet() > 100 && denver.getRadiusFeet() <= 1000);
        // Saving as new leaves the place that was opened under its stored name.
        assertEquals("600 4th Ave, Seattle, WA 98104, USA", AddressListTest.saved("600 4th Ave").getFormattedAddress());

        // saving it as new again is refused as a duplicate
        shadowOf(editor).clickMenuItem(R.id.menu_item_save_new_address);
        // The duplicate is refused with an error dialog and the count stays at 5.
        assertNotNull(TestViews.shownDialog("Address Entry Error"));
        assertEquals(5, AddressDataManager.readIndexRecords(editor, -1, -1).size());
    }

    @Test
    public void textTypedWhileTheFirstLookupRunsIsLookedUpToo() throws Exception {
        AddressDataEditActivity editor = openEditor("600 4th Ave");
        type(editor, R.id.addressEditor_formattedAddress, "1437 Bannock Street Denver");
        editor.findViewById(R.id.addressEditor_resolveLatLng).performClick();
        // typed before the lookup of the editor's text comes back and lists its proposal
        TestViews.find(TestViews.shownDialog("Location Proposal").getWindow().getDecorView(), EditText.class)
                .setText("1600 Pennsylvania Avenue Washington");
        choose("1600 Pennsylvania Avenue NW");
        // The editor takes the address from the second lookup.
        assertEquals("1600 Pennsylvania Avenue NW, Washington, DC 20500, USA", formattedAddress(editor));
    }

    /** Opens the sample place from the Places list as a user taps its row. */
    private static AddressDataEditActivity openEditor(String firstLine) throws Exception {
        AddressListViewActivity places = AddressListTest.openPlacesWithSampleData(4);
        AddressListTest.row(places, firstLine).performClick();
        // Robolectric records the started intent instead of launching it, so the editor is built
        // from that intent by hand.
        Intent edit = shadowOf(places).getNextStartedActivity();
        assertEquals(AddressDataEditActivity.class.getName(), edit.getComponent().getClassName());
        AddressDataEditActivity editor = Robolectric.buildActivity(AddressDataEditActivity.class, edit).setup().get();
        // The editor stays open, which shows it accepted the place passed in the intent.
        assertFalse(editor.isFinishing());
        return editor;
    }

    private static void type(AddressDataEditActivity editor, int id, String text) {
        TestViews.find(editor.findViewById(id), EditText.class).setText(text);
    }

    private static String formattedAddress(AddressDataEditActivity editor) {
        return TestViews.find(editor.findViewById(R.id.addressEditor_formattedAddress), EditText.class).getText().toString();
    }

    /** Waits for the geocoder's proposal starting with the text, picks it and presses OK. */
    private static void choose(String start) throws InterruptedException {
        // Lookup results arrive asynchronously, so this polls until the wanted proposal is listed.
        TestViews.waitUntil(() -> proposal(start) != null);
        proposal(start).performClick();
        TestViews.press(TestViews.shownDialog("Location Proposal"), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns null until the dialog is shown; otherwise it returns the first radio button whose
     * text starts with the prefix.
     */
    private static RadioButton proposal(String start) {
        AlertDialog dialog = TestViews.shownDialog("Location Proposal");
        return dialog == null ? null : TestViews.find(dialog.getWindow().getDecorView(), RadioButton.class,
                button -> button.getText().toString().startsWith(start));
    }
}
