/*
 * Walks a new user through the setup wizard with no email set, then checks what the wizard leaves
 * in the vehicle, rate, drive and Prop stores; a second test checks the reset-settings menu. The
 * static grantPermissions and answer helpers are shared with SetUpAccountTest. The first grants
 * the host permissions on the Robolectric application. The second waits for a dialog by title and
 * presses one of its buttons. Dialogs must be answered in the order the wizard raises them,
 * because answer waits for each title and fails after 20 s.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.StatusCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The setup wizard as a new user meets it, with the permissions granted by the host. Loading and
 * showing the sample drives from setup is covered by DriveListViewActivityTest, the account's part
 * by SetUpAccountTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SetUpWizardTest {
    private Application app;

    @Before
    public void permissionsGrantedByTheHost() {
        app = grantPermissions();
        // Clears the stored email so setup starts with no account and asks for one.
        ControlData.setEmail(null);
    }

    static Application grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants location, background location, storage, Bluetooth and phone-state permissions on
        // the shadow of the application that the screens run in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    @Test
    public void wizardCreatesVehicleAndRatesSetsKilometresAndImportsOldVersionDrives() throws Exception {
        // Puts a trip file from the older version under mileage/data/trip: a header and one row
        // whose quoted origin and destination each contain a comma.
        File old = new File(Environment.getExternalStorageDirectory(), "mileage/data/trip");
        // mkdirs returns false when the folder already exists, so this also asserts that external
        // storage starts empty.
        assertTrue(old.mkdirs());
        Files.write(new File(old, "imdb1.csv").toPath(), ("tripId,entryDate,travelDate,origin,destination,category,manDistance\n"
                + "1,2016-05-02 08:00:00,2016-05-02 08:00:00,\"100 Main St, Springfield\",\"200 Oak Ave, Springfield\",Business,12.5\n")
                .getBytes(StandardCharsets.UTF_8));

        SetUpActivity setUp = SampleDrives.openSetUp();
        answer("Please set your account", DialogInterface.BUTTON_NEGATIVE); // No Thanks
        answer("Vehicle Profile Required", DialogInterface.BUTTON_POSITIVE); // No Thanks: keep the default
        answer("Mileage Estimate Table (required)", DialogInterface.BUTTON_POSITIVE); // the preselected US tables
        answer("Mileage Units", DialogInterface.BUTTON_NEGATIVE); // Kilometers
        answer("Import Drives", DialogInterface.BUTTON_POSITIVE);
        // the progress panel has the same title as the completion message
        TestViews.waitUntil(() -> TestViews.shownDialog("Import data") != null && TestViews.findText(
                TestViews.shownDialog("Import data").getWindow().getDecorView(), "The data import was completed") != null);
        // Dismisses the completion message, after which the wizard asks about the account again.
        answer("Import data", DialogInterface.BUTTON_POSITIVE);
        answer("Please set your account", DialogInterface.BUTTON_NEGATIVE); // Cancel

        // Expected results are one vehicle profile (the kept default), rate files present,
        // kilometres chosen so imperial units are off, the import flagged as done, and at least
        // one drive stored.
        assertEquals(1, VehicleProfileManager.getVehicleProfiles(app).size());
        assertFalse(MileageRateDataManager.readFiles(app).isEmpty());
        assertFalse(Prop.getBoolean(app, Prop.prefUseImperialUnits));
        assertTrue(Prop.getBoolean(app, Prop.version2017ImportCompleted));
        assertTrue(DriveDataManager.hasAnyDrives(app));
        assertTrue(((StatusCheckBox) setUp.findViewById(R.id.activity_set_up_VehicleProfile)).isChecked());
        assertTrue(((StatusCheckBox) setUp.findViewById(R.id.activity_set_up_MileageEstimateTables)).isChecked());
    }

    @Test
    public void resetSettingsRestoresTheInitialChoices() throws Exception {
        // Moves two autostart settings off their defaults so the reset has something to restore:
        // autostarters off, and a re-enable time one hour (3600000 ms) ahead.
        Prop.setBoolean(app, Prop.prefGeneralAutoStarters, false);
        Prop.setLong(app, Prop.reEnableAutoStarterOnStartupDateMs, System.currentTimeMillis() + 3600000L);
        SetUpActivity setUp = SampleDrives.openSetUp();
        setUp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_reset_settings));
        // The first dialog asks for confirmation; the second reports the reset.
        answer("Reset Settings", DialogInterface.BUTTON_POSITIVE);
        answer("Setting reset", DialogInterface.BUTTON_POSITIVE);
        assertTrue(Prop.getBoolean(app, Prop.prefGeneralAutoStarters));
        // After the reset, autostarters are back on and the re-enable time is cleared to 0.
        assertEquals(0, Prop.getLong(app, Prop.reEnableAutoStarterOnStartupDateMs));
    }

    /**
     * Waits until an AlertDialog with exactly this title is showing, presses the button and idles
     * the main looper so the button's handler runs; it fails with "timed out" after 20 s.
     */
    static void answer(String title, int button) throws InterruptedException {
        TestViews.waitUntil(() -> TestViews.shownDialog(title) != null);
        TestViews.press(TestViews.shownDialog(title), button);
    }
}
