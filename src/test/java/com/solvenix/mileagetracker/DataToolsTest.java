/*
 * Exercises the data tools screen against a ServiceStub that knows one account but starts with no
 * one signed in. It covers backup and archive gated on account and licence, wiping and restoring
 * from a backup zip, recovering deleted drives and addresses and emptying the trash, and importing
 * an old version's data folder. Each test opens the screen from the main screen with openDataTools
 * and works through its dialogs, found by title with TestViews.shownDialog. signIn completes the
 * login screen whenever a tool asks for an account. The count helpers return -1 on IOException, so
 * a poll keeps waiting rather than failing.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvenix.mileagetracker.account.LoginActivity;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.PlacenameRecord;
import com.solvenix.mileagetracker.db.PlaceNameDatabase;
import com.solvenix.milesfortax.R;
import com.solvenix.util.DateUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {
    /**
     * Unlike the other test classes, no account is signed in here, so the tools first take the
     * "account is not set" path.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"tess@example.com\":{\"username\":\"tess@example.com\",\"password\":\"pass123\"}}");

    /**
     * Runs before each test, so every test starts signed out.
     */
    @Before
    public void newInstallHasNoAccount() {
        // the signed-in account is static app state that outlives a test's application
        ControlData.setEmail(null);
    }

    @Test
    public void backupAndArchiveAskForAnAccountThenShowTheLicenceRefusal() throws Exception {
        // Without an account, the first click on a tool only brings up the account dialog.
        DataToolsActivity tools = openDataTools();
        View root = tools.findViewById(android.R.id.content);
        TestViews.findText(root, "Create backup").performClick();
        assertEquals("MilesforTax account is not set. Please set an account first.", message("Create Backup"));

        // After signing in, the same button passes the account check and reaches the server, which
        // refuses the licence.
        signIn(tools, "Create Backup");
        TestViews.findText(root, "Create backup").performClick();
        // The dialog's message changes once the check returns, so the wait is on text containing
        // "upgrade" rather than on the dialog appearing.
        TestViews.waitUntil(() -> message("Create Backup") != null && message("Create Backup").contains("upgrade"));
        assertMessage("Create Backup", "This feature requires an upgraded account. You can upgrade");
        TestViews.findText(root, "Create archive").performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Create Archive") != null);
        assertMessage("Create Archive", "This feature requires an upgraded account");
    }

    @Test
    public void wipedDrivesComeBackFromABackupZipAndBackupsAreDeleted() throws Exception {
        // Loading the samples gives four drives, the same count the restore must bring back after
        // the wipe.
        SampleDrives.loadFromMainAndList();
        // A backup as the app writes it: manifest.json plus files/... entries (the sample zip has that form).
        File backup = new File(ControlData.getMilesforTaxManualBackupDirectory(), "backup_20240101_120000.zip");
        // The manual backup folder may not exist yet, so its parent is created before the copy.
        backup.getParentFile().mkdirs();
        try (InputStream in = MilesforTaxApp.getContext().getResources().openRawResource(R.raw.sample_drive_data)) {
            Files.copy(in, backup.toPath());
        }
        DataToolsActivity tools = openDataTools();
        View root = tools.findViewById(android.R.id.content);

        // The wipe is reached through the options menu and confirmed with the dialog's positive
        // button.
        shadowOf(tools).clickMenuItem(R.id.menu_item_wipe_local);
        TestViews.press(TestViews.shownDialog("Wipe Local Data"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wipe complete", message("Local Data Wipe"));
        // The wipe removes the whole drive data folder, not just its files.
        assertFalse(DriveDataManager.getDriveDataDir(tools).exists());

        // This first click meets the missing account; signIn then logs in, and the second click
        // opens the file chooser.
        TestViews.findText(root, "Restore backup").performClick();
        signIn(tools, "Restore Backup");
        TestViews.findText(root, "Restore backup").performClick();
        AlertDialog chooser = TestViews.shownDialog("Restore Backup");
        // OK stays disabled until a backup is ticked.
        assertFalse(chooser.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        select(chooser, backup.getName());
        TestViews.press(chooser, DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Restore Complete") != null);
        // The restore finishes in the background. The test waits first for the completion dialog,
        // then polls the index until all four drives are back.
        TestViews.waitUntil(() -> driveCount(tools) == 4);

        TestViews.findText(root, "Manage backups").performClick();
        // Dialog titles are matched exactly as the screen shows them.
        AlertDialog manage = TestViews.shownDialog("Delete Backups(s)");
        select(manage, backup.getName());
        TestViews.press(manage, DialogInterface.BUTTON_POSITIVE);
        // Deleting a backup takes a second confirmation before the file is removed.
        TestViews.press(TestViews.shownDialog("Confirm Backup(s)"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(backup.exists());
    }

    @Test
    public void deletedDriveAndAddressAreRecoveredAndTheTrashIsEmptied() throws Exception {
        SampleDrives.loadFromMainAndList();
        Context app = MilesforTaxApp.getContext();
        // ANY_TIME on both bounds reads the whole index.
        List<DriveIndexRecord> drives = DriveDataManager.readIndexRecords(app, DateUtil.ANY_TIME, DateUtil.ANY_TIME);
        DriveDataManager.deleteDrive(app, drives.subList(0, 1));
        AddressData address = AddressDataManager.getAllAddresses(app).get(0);
        // The sample data has four addresses, and deleting one leaves three.
        AddressDataManager.deleteAddress(app, address);
        assertEquals(3, driveCount(app));
        assertEquals(3, AddressDataManager.getAllAddresses(app).size());

        DataToolsActivity tools = openDataTools();
        View root = tools.findViewById(android.R.id.content);
        TestViews.findText(root, "Recover deleted drives").performClick();
        // tickAndPressOk ticks the dialog's checkbox and confirms, so the deleted item is selected
        // for recovery.
        tickAndPressOk(TestViews.shownDialog("Recover Drives"));
        // the task's end closes the screen's dialogs, so the next one is opened after it
        TestViews.waitUntil(() -> driveCount(app) == 4 && TestViews.shownDialog("Recover drives") == null);
        // The recovered record's drive file is back at the path createDriveFile gives for that
        // record.
        assertTrue(DriveDataManager.createDriveFile(app, drives.get(0)).exists());

        TestViews.findText(root, "Recover deleted addresses").performClick();
        tickAndPressOk(TestViews.shownDialog("Recover Addresses"));
        TestViews.waitUntil(() -> addressCount(app) == 4 && TestViews.shownDialog("Recover Addresses") == null);

        // A second drive is deleted and the trash emptied. Recovery then has nothing to offer, and
        // the count stays at three.
        DriveDataManager.deleteDrive(app, drives.subList(1, 2));
        shadowOf(tools).clickMenuItem(R.id.menu_item_empty_trash);
        TestViews.press(TestViews.shownDialog("Empty trash"), DialogInterface.BUTTON_POSITIVE);
        TestViews.findText(root, "Recover deleted drives").performClick();
        assertEquals("There were no drives to recover", message("Recover Drives"));
        assertEquals(3, driveCount(app));
    }

    @Test
    public void oldVersionDriveAndPlaceNamesAreImported() throws Exception {
        // The old version's data folder: placename.db and trip/IMDB_*.csv, written with its own database classes.
        File legacy = ControlData.getMilesforTaxStorageDirectory("data");
        new File(legacy, "trip").mkdirs();
        // One place name with its coordinates is stored in the old version's placename.db.
        PlaceNameDatabase places = new PlaceNameDatabase(new File(legacy, "placename.db"));
        places.updateOrInsert(new PlacenameRecord("1200 Lake Ave, Bellevue, WA 98004, USA", 47.6101, -122.2015));
        places.close();
        // The old drive's travel date is kept to check that the import carries it over unchanged.
        long travelDate = SampleDrives.writeOldVersionDrive(new File(legacy, "trip"), new File(service.getRoot(), "mileage.db")).getTravelDate();

        DataToolsActivity tools = openDataTools();
        TestViews.findText(tools.findViewById(android.R.id.content), "Import data").performClick();
        TestViews.press(TestViews.shownDialog("Import data"), DialogInterface.BUTTON_POSITIVE);
        // The "Import data" dialog is shown before the import ends, so the wait also needs the
        // completion text inside it.
        TestViews.waitUntil(() -> TestViews.shownDialog("Import data") != null
                && TestViews.findText(TestViews.shownDialog("Import data").getWindow().getDecorView(), "The data import was completed") != null);

        Context app = MilesforTaxApp.getContext();
        List<DriveIndexRecord> drives = DriveDataManager.readIndexRecords(app, DateUtil.ANY_TIME, DateUtil.ANY_TIME);
        assertEquals(1, drives.size());
        assertEquals("1 Main St, Kirkland, WA 98033, USA", drives.get(0).getOrigin());
        assertEquals(travelDate, drives.get(0).getTravelDate());
        assertEquals(3, addressCount(app));

        // Show files opens the file browser, and the browser not finishing right after setup shows
        // that it started.
        TestViews.findText(tools.findViewById(android.R.id.content), "Show files").performClick();
        Intent files = shadowOf(tools).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), files.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(FileBrowserActivity.class, files).setup().get().isFinishing());
    }

    private static void tickAndPressOk(AlertDialog dialog) {
        // The main looper is idled first so the dialog's list rows exist before the checkbox is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TestViews.find(dialog.getWindow().getDecorView(), CheckBox.class).performClick();
        TestViews.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static int driveCount(Context context) {
        try {
            return DriveDataManager.readIndexRecords(context, DateUtil.ANY_TIME, DateUtil.ANY_TIME).size();
        } catch (IOException e) {
            // -1 never matches an expected count, so waitUntil keeps polling while the index
            // cannot be read.
            return -1;
        }
    }

    private static int addressCount(Context context) {
        try {
            return AddressDataManager.getAllAddresses(context).size();
        } catch (IOException e) {
            // Same as driveCount: a read failure gives -1 instead of throwing out of a polling
            // lambda.
            return -1;
        }
    }

    /** Ticks the file's row in a file chooser dialog. */
    private static void select(AlertDialog dialog, String fileName) {
        // Idling lets the chooser fill its list before the file name is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = TestViews.findText(dialog.getWindow().getDecorView(), fileName);
        // The click goes to the row three parents above the name's TextView, so this depends on
        // the row layout's nesting.
        assertNotNull(fileName, name);
        ((View) name.getParent().getParent().getParent()).performClick();
    }

    private static DataToolsActivity openDataTools() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Data Tools").performClick();
        // The main screen's click is recorded as an intent, and the tools screen is built from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DataToolsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(DataToolsActivity.class, open).setup().get();
    }

    /**
     * Answers the tool's "account is not set" dialog with Set Account and signs in on the login screen.
     */
    private static void signIn(DataToolsActivity tools, String title) throws Exception {
        // The positive button of the account dialog is Set Account, which starts the login screen.
        TestViews.press(TestViews.shownDialog(title), DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(tools).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((TextView) activity.findViewById(R.id.loginActivityEmail)).setText("tess@example.com");
        ((TextView) activity.findViewById(R.id.loginActivityPassword)).setText("pass123");
        activity.findViewById(R.id.loginActivitySignInButton).performClick();
        // Sign-in completes asynchronously, so the test polls ControlData.isAccountSet until it
        // turns true.
        TestViews.waitUntil(ControlData::isAccountSet);
    }

    private static String message(String title) {
        AlertDialog dialog = TestViews.shownDialog(title);
        // The helper returns null when no dialog has the title, so waitUntil lambdas can poll it.
        // A dialog without a message gives the string "null" through String.valueOf.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void assertMessage(String title, String text) {
        assertNotNull(title, TestViews.shownDialog(title));
        assertEquals(text, message(title));
        // The dialog is dismissed so it is no longer shown when the next dialog is looked up.
        TestViews.shownDialog(title).dismiss();
    }
}
