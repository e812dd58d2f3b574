/*
 * Covers the mileage rate tables. It installs a built-in IRS table, edits its business rate and
 * recomputes drive estimates. It checks that a rate is kept unchanged when it is only shown per
 * kilometre. It deletes tables by selection, from the editor and by reset. Each screen is built by
 * hand from the intent the previous one started, and the main looper is idled so posted work
 * finishes before the lists are searched. Rates are read back through MileageRateDataManager at
 * the instant MARCH_8_2021.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.milesfortax.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateTablesTest {
    /**
     * Epoch milliseconds at which rates are looked up, and at which the first test finds a drive
     * by exact travel date.
     */
    private static final long MARCH_8_2021 = 1615219800000L;

    @Test
    public void installBuiltInTableEditItAndRecomputeDrives() throws Exception {
        // Sample drives are loaded first so the recompute step has drives to update.
        SampleDrives.loadFromMainAndList();
        MileageRateListViewActivity rates = openRates();
        // Option 1 of the table-required dialog leads to the install screen, as chooseInstall
        // asserts.
        MileageRateInstallActivity install = chooseInstall(rates, 1);
        // tables of past years are not preselected: the user ticks 2021
        assertFalse(install.findViewById(R.id.activity_mileage_install_button).isEnabled());
        // The install button stays disabled until a row is ticked.
        row(install, "IRS 2021 Standard Mileage Rates").performClick();
        install.findViewById(R.id.activity_mileage_install_button).performClick();
        // The negative button closes the completion dialog and finishes the install screen.
        TestViews.press(TestViews.shownDialog("New table install complete"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(install.isFinishing());
        assertEquals(1, MileageRateDataManager.readFiles(rates).size());
        // Delta 0 makes this an exact compare: the installed 2021 table must give 0.56 for
        // Business at MARCH_8_2021.
        assertEquals(0.56, MileageRateDataManager.getRate(rates, TripCategoryEnum.Business, MARCH_8_2021), 0);

        // A fresh list screen is opened so it shows the newly installed table.
        rates = openRates();
        row(rates, "IRS 2021 Standard Mileage Rates").performClick();
        Intent edit = shadowOf(rates).getNextStartedActivity();
        MileageRateEditActivity editor = Robolectric.buildActivity(MileageRateEditActivity.class, edit).setup().get();
        // Only the business rate changes, from 0.56 to 0.60.
        TestViews.find(editor.findViewById(R.id.content_mileage_rate_business_rate), EditText.class).setText("0.60");
        // drives are recomputed from saved rates only
        assertFalse(editor.findViewById(R.id.content_mileage_rate_update_drives_button).isEnabled());
        TestViews.findText(editor.findViewById(android.R.id.content), "Save").performClick();
        assertEquals(0.60, MileageRateDataManager.getRate(rates, TripCategoryEnum.Business, MARCH_8_2021), 0);
        // After the save, the update-drives button is pressed and confirmed; its result dialog
        // appears later, hence the wait.
        editor.findViewById(R.id.content_mileage_rate_update_drives_button).performClick();
        TestViews.press(TestViews.shownDialog("Update Drives"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Recompute drive estimates") != null);
        // of the 4 drives in 2021: both business drives, and the charity drive whose stored 0.67 was rounded
        assertNotNull(TestViews.findText(TestViews.shownDialog("Recompute drive estimates").getWindow().getDecorView(), " 3/4"));
        for (DriveIndexRecord drive : DriveDataManager.readIndexRecords(rates, -1, -1)) {
            if (drive.getTravelDate() == MARCH_8_2021) {
                // The drive is matched by exact travel date, and its full stored data, not the
                // index record, must hold the new estimate.
                assertEquals(7.68, DriveDataManager.readDriveData(rates, drive, false).getDouble("estValue", 0), 0.001);
            }
        }
    }

    @Test
    public void leavingARateShownPerKilometreKeepsTheSavedRate() throws Exception {
        MileageRateListViewActivity rates = openRates();
        MileageRateInstallActivity install = chooseInstall(rates, 1);
        row(install, "IRS 2021 Standard Mileage Rates").performClick();
        install.findViewById(R.id.activity_mileage_install_button).performClick();
        TestViews.press(TestViews.shownDialog("New table install complete"), DialogInterface.BUTTON_NEGATIVE);

        rates = openRates();
        row(rates, "IRS 2021 Standard Mileage Rates").performClick();
        MileageRateEditActivity editor = Robolectric.buildActivity(MileageRateEditActivity.class,
                shadowOf(rates).getNextStartedActivity()).setup().get();
        // the rates shown per km (0.16 per mile shows as 0.099), the user moves from the medical
        // rate to the charity rate without typing
        editor.findViewById(R.id.content_mileage_rate_distance_unit).performClick();
        // Choosing km converts the rates on screen. For example, 0.16 per mile times 0.621371
        // miles per km is about 0.0994, shown as 0.099.
        TestViews.chooseItem(TestViews.shownDialog("Select Distance Unit"), "km");
        // Focus enters the medical field and then leaves it for charity, without any typing.
        assertTrue(TestViews.find(editor.findViewById(R.id.content_mileage_rate_medical_rate), EditText.class).requestFocus());
        assertTrue(TestViews.find(editor.findViewById(R.id.content_mileage_rate_charity_rate), EditText.class).requestFocus());
        TestViews.findText(editor.findViewById(android.R.id.content), "Save").performClick();
        // Medical must still be exactly 0.16, so the shown 0.099 per km was not converted back to
        // about 0.159 per mile.
        assertEquals(0.16, MileageRateDataManager.getRate(rates, TripCategoryEnum.Medical, MARCH_8_2021), 0);
    }

    @Test
    public void deleteSelectedTablesAndResetToTheInstallChoice() throws Exception {
        MileageRateListViewActivity rates = openRates();
        MileageRateInstallActivity install = chooseInstall(rates, 1);
        shadowOf(install).clickMenuItem(R.id.menu_item_select_all);
        install.findViewById(R.id.activity_mileage_install_button).performClick();
        TestViews.press(TestViews.shownDialog("New table install complete"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6, MileageRateDataManager.readFiles(rates).size());

        rates = openRates();
        tick(rates, "IRS 2021 Standard Mileage Rates");
        tick(rates, "IRS 2020 Standard Mileage Rates");
        shadowOf(rates).clickMenuItem(R.id.menu_file_delete_selected);
        // Deleting the selection is confirmed in a dialog titled Reset Mileage, the same title the
        // full reset uses.
        TestViews.press(TestViews.shownDialog("Reset Mileage"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, MileageRateDataManager.readFiles(rates).size());
        // The 2019 table is still shown on the same list screen after the deletion.
        assertNotNull(TestViews.findText(rates.findViewById(android.R.id.content), "IRS 2019 Standard Mileage Rates"));

        // a table deleted from its editor
        row(rates, "IRS 2019 Standard Mileage Rates").performClick();
        MileageRateEditActivity editor = Robolectric.buildActivity(MileageRateEditActivity.class,
                shadowOf(rates).getNextStartedActivity()).setup().get();
        TestViews.findText(editor.findViewById(android.R.id.content), "Delete").performClick();
        TestViews.press(TestViews.shownDialog("Delete Mileage"), DialogInterface.BUTTON_POSITIVE);
        // The editor closes after the delete, leaving 3 of the 6 tables.
        assertTrue(editor.isFinishing());
        assertEquals(3, MileageRateDataManager.readFiles(rates).size());

        shadowOf(rates).clickMenuItem(R.id.menu_item_reset_mileage_rates);
        TestViews.press(TestViews.shownDialog("Reset Mileage"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MileageRateDataManager.readFiles(rates).size());
        // With no tables left, the list asks for a source again, which is the state chooseSource
        // expects.
        assertNotNull(TestViews.shownDialog("Mileage Estimate Table Required"));
    }

    /**
     * Builds MainActivity, clicks Mileage Rates and builds the list from the started intent.
     * Idling the main looper runs work the list posted, such as the table-required dialog that
     * chooseInstall reads when nothing is installed.
     */
    static MileageRateListViewActivity openRates() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Mileage Rates").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        MileageRateListViewActivity rates = Robolectric.buildActivity(MileageRateListViewActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return rates;
    }

    /** With no table installed the list asks where to get one from; the answer opens the next screen. */
    static Intent chooseSource(MileageRateListViewActivity rates, int option) {
        AlertDialog ask = TestViews.shownDialog("Mileage Estimate Table Required");
        // The option is the item index in the dialog's list, and the positive button then confirms
        // the choice.
        shadowOf(ask).clickOnItem(option);
        TestViews.press(ask, DialogInterface.BUTTON_POSITIVE);
        // Returns null if the choice started no activity.
        return shadowOf(rates).getNextStartedActivity();
    }

    static MileageRateInstallActivity chooseInstall(MileageRateListViewActivity rates, int option) {
        Intent open = chooseSource(rates, option);
        assertEquals(MileageRateInstallActivity.class.getName(), open.getComponent().getClassName());
        MileageRateInstallActivity install = Robolectric.buildActivity(MileageRateInstallActivity.class, open).setup().get();
        // Idling lets the install screen finish loading its rows before callers search them.
        shadowOf(Looper.getMainLooper()).idle();
        return install;
    }

    /**
     * Returns the grandparent of the TextView showing the title, treated as the whole row for
     * clicks and checkbox searches. assertNotNull names the missing title when it fails.
     */
    static View row(Activity screen, String title) {
        TextView text = TestViews.findText(screen.findViewById(android.R.id.content), title);
        assertNotNull(title, text);
        return (View) text.getParent().getParent();
    }

    /**
     * Clicking the row's checkbox selects the table without opening the editor that a row click
     * starts.
     */
    private static void tick(Activity screen, String title) {
        TestViews.find(row(screen, title), CheckBox.class).performClick();
    }
}
