/*
 * Drives the setup screen against a ServiceStub holding one account that is already signed in.
 * Each test opens setup through SampleDrives.openSetUp after the @Before step grants permissions,
 * then answers dialogs by title with SetUpWizardTest.answer, in the order the activity raises
 * them. TestViews.waitUntil polls the main looper, moving its clock on, until a status, dialog or
 * started intent appears, because the account checks do not settle in a single looper pass.
 */
package com.solvenix.mileagetracker;

import static com.solvenix.mileagetracker.SampleDrives.openSetUp;
import static com.solvenix.mileagetracker.SetUpWizardTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.support.StatusCheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** The setup wizard with an account signed in on the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetUpAccountTest {
    /**
     * The JSON seeds the service with one account whose trialAvailable is "true", and signedIn
     * makes that account the current one for each test.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running("{\"sam@example.com\":{\"username\":\"sam@example.com\","
            + "\"password\":\"pw5678\",\"trialAvailable\":\"true\"}}").signedIn("sam@example.com");
    private Application app;

    @Before
    public void permissionsGrantedByTheHost() {
        // Reuses the wizard tests' grant, so both classes run setup with the same host
        // permissions.
        app = SetUpWizardTest.grantPermissions();
    }

    @Test
    public void accountStatusIsCheckedAndAStartedTrialIsRefused() throws Exception {
        SetUpActivity setUp = openSetUp();
        StatusCheckBox account = setUp.findViewById(R.id.activity_set_up_UserAccountCheckBox);
        View startTrial = setUp.findViewById(R.id.activity_set_up_StartTrialButton);
        // Waits for the trial button to be enabled before reading the two status boxes, which must
        // then both be checked.
        TestViews.waitUntil(startTrial::isEnabled);
        assertTrue(account.isChecked());
        assertTrue(((StatusCheckBox) setUp.findViewById(R.id.activity_set_up_TrialPeriodAvail)).isChecked());

        // Although the account lists a trial as available, the trial is refused after
        // confirmation: an Error dialog with that message appears and ControlData records no
        // developer trial.
        startTrial.performClick();
        answer("Start 30-day Trial", DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Error") != null);
        assertEquals("No trial is available for this account",
                String.valueOf(shadowOf(TestViews.shownDialog("Error")).getMessage()));
        assertFalse(ControlData.isOnTrialFromDeveloper());
    }

    @Test
    public void uninstallMakesABackupDeactivatesTheAccountAndOpensTheSystemUninstall() throws Exception {
        SetUpActivity setUp = openSetUp();
        StatusCheckBox account = setUp.findViewById(R.id.activity_set_up_UserAccountCheckBox);
        // The uninstall chain is opened only after the account box shows the sign-in, so the
        // deactivation step has an account to act on.
        TestViews.waitUntil(account::isChecked);
        setUp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_uninstall));
        // Answers the three confirmations in the order setup shows them: uninstall, make a backup,
        // then deactivate the account.
        answer(SetUpActivity.UNINSTALL_TITLE, DialogInterface.BUTTON_POSITIVE);
        answer("Make Backup", DialogInterface.BUTTON_POSITIVE);
        answer("Deactivate MilesforTax Account", DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the lambda keep the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] uninstall = new Intent[1];
        // getNextStartedActivity hands each started intent out once, so the polling lambda stores
        // it the moment it is seen.
        TestViews.waitUntil(() -> (uninstall[0] = shadowOf(setUp).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall[0].getAction());
        assertEquals("package:" + app.getPackageName(), uninstall[0].getDataString());

        // Exactly one zip must be in backup/manual under the app's external path, holding
        // manifest.json and an entry ending in config/login.properties.
        File[] backups = new File(ControlData.getExternalPath(app), "backup/manual").listFiles();
        assertEquals(1, backups.length);
        try (ZipFile zip = new ZipFile(backups[0])) {
            assertTrue(zip.getEntry("manifest.json") != null);
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("config/login.properties")));
        }
        // Deactivation is checked in the service's accounts.json file, not through the app, and
        // the file text is used as the failure message.
        String accounts = new String(Files.readAllBytes(new File(service.data(), "accounts.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(accounts, accounts.contains("\"deactivated\":\"true\""));
    }
}
