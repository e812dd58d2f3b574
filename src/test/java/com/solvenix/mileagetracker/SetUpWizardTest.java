package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.StatusCheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * The setup wizard as a new user meets it, with the permissions granted by the host. Loading and
 * showing the sample drives from setup is covered by DriveListViewActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SetUpWizardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void permissionsGrantedByTheHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.READ_PHONE_STATE);
        ControlData.setEmail(null);
    }

    @Test
    public void wizardCreatesVehicleAndRatesSetsKilometresAndImportsOldVersionDrives() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "mileage/data/trip");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "imdb1.csv").toPath(), ("tripId,entryDate,travelDate,origin,destination,category,manDistance\n"
                + "1,2016-05-02 08:00:00,2016-05-02 08:00:00,\"100 Main St, Springfield\",\"200 Oak Ave, Springfield\",Business,12.5\n")
                .getBytes(StandardCharsets.UTF_8));

        SetUpActivity setUp = openSetUp();
        answer("Please set your account", DialogInterface.BUTTON_NEGATIVE); // No Thanks
        answer("Vehicle Profile Required", DialogInterface.BUTTON_POSITIVE); // No Thanks: keep the default
        answer("Mileage Estimate Table (required)", DialogInterface.BUTTON_POSITIVE); // the preselected US tables
        answer("Mileage Units", DialogInterface.BUTTON_NEGATIVE); // Kilometers
        answer("Import Drives", DialogInterface.BUTTON_POSITIVE);
        // the progress panel has the same title as the completion message
        TestViews.waitUntil(() -> TestViews.shownDialog("Import data") != null && TestViews.findText(
                TestViews.shownDialog("Import data").getWindow().getDecorView(), "The data import was completed") != null);
        answer("Import data", DialogInterface.BUTTON_POSITIVE);
        answer("Please set your account", DialogInterface.BUTTON_NEGATIVE); // Cancel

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
        Prop.setBoolean(app, Prop.prefGeneralAutoStarters, false);
        SetUpActivity setUp = openSetUp();
        setUp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_reset_settings));
        answer("Reset Settings", DialogInterface.BUTTON_POSITIVE);
        answer("Setting reset", DialogInterface.BUTTON_POSITIVE);
        assertTrue(Prop.getBoolean(app, Prop.prefGeneralAutoStarters));
    }

    @Test
    public void accountStatusIsCheckedAndAStartedTrialIsRefused() throws Exception {
        try (ServiceStub stub = signedIn(",\"trialAvailable\":\"true\"")) {
            SetUpActivity setUp = openSetUp();
            StatusCheckBox account = setUp.findViewById(R.id.activity_set_up_UserAccountCheckBox);
            View startTrial = setUp.findViewById(R.id.activity_set_up_StartTrialButton);
            TestViews.waitUntil(startTrial::isEnabled);
            assertTrue(account.isChecked());
            assertTrue(((StatusCheckBox) setUp.findViewById(R.id.activity_set_up_TrialPeriodAvail)).isChecked());

            startTrial.performClick();
            answer("Start 30-day Trial", DialogInterface.BUTTON_POSITIVE);
            TestViews.waitUntil(() -> TestViews.shownDialog("Error") != null);
            assertEquals("No trial is available for this account",
                    String.valueOf(shadowOf(TestViews.shownDialog("Error")).getMessage()));
            assertFalse(ControlData.isOnTrialFromDeveloper());
        }
    }

    @Test
    public void uninstallMakesABackupDeactivatesTheAccountAndOpensTheSystemUninstall() throws Exception {
        try (ServiceStub stub = signedIn("")) {
            SetUpActivity setUp = openSetUp();
            StatusCheckBox account = setUp.findViewById(R.id.activity_set_up_UserAccountCheckBox);
            TestViews.waitUntil(account::isChecked);
            setUp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_uninstall));
            answer(SetUpActivity.UNINSTALL_TITLE, DialogInterface.BUTTON_POSITIVE);
            answer("Make Backup", DialogInterface.BUTTON_POSITIVE);
            answer("Deactivate MilesforTax Account", DialogInterface.BUTTON_POSITIVE);
            Intent[] uninstall = new Intent[1];
            TestViews.waitUntil(() -> (uninstall[0] = shadowOf(setUp).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall[0].getAction());
            assertEquals("package:" + app.getPackageName(), uninstall[0].getDataString());

            File[] backups = new File(ControlData.getExternalPath(app), "backup/manual").listFiles();
            assertEquals(1, backups.length);
            try (ZipFile zip = new ZipFile(backups[0])) {
                assertTrue(zip.getEntry("manifest.json") != null);
                assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("config/login.properties")));
            }
            String accounts = new String(Files.readAllBytes(new File(tmp.getRoot(), "stub/accounts.json").toPath()), StandardCharsets.UTF_8);
            assertTrue(accounts, accounts.contains("\"deactivated\":\"true\""));
        }
    }

    private SetUpActivity openSetUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Setup").performClick();
        return Robolectric.buildActivity(SetUpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private ServiceStub signedIn(String accountExtra) throws Exception {
        File data = tmp.newFolder("stub");
        ServiceStub stub = new ServiceStub(data, "{\"sam@example.com\":{\"username\":\"sam@example.com\","
                + "\"password\":\"pw5678\"" + accountExtra + "}}");
        ControlData.writeUsernameAndPassword(app, "sam@example.com", "pw5678");
        return stub;
    }

    private static void answer(String title, int button) throws InterruptedException {
        TestViews.waitUntil(() -> TestViews.shownDialog(title) != null);
        TestViews.press(TestViews.shownDialog(title), button);
    }
}
