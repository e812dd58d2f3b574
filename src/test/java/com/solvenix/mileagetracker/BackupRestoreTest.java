/*
 * Checks the backup and restore paths under Robolectric: the rolling backup run at app start, the
 * restore screen's scan of app storage and of the server's copy, and the drive list rebuilding a
 * lost index. The restore tests walk the UI from the main screen through scanForRestore. That
 * helper leaves the "Confirm Restore" dialog open and returns its summary table, and value reads
 * one row of the table by its label. Sample data comes from SampleDrives and the bundled sample
 * zip. Background work is awaited by polling with TestViews.waitUntil.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"tess@example.com\":{\"username\":\"tess@example.com\",\"password\":\"pass123\"}}").signedIn("tess@example.com");

    @Test
    public void theAppStartRunsTheRollingBackupOfTheDrivesWhileItsSwitchIsOn() throws Exception {
        // The switch is asserted to be on already rather than set, because the backup at start
        // runs only while it is on.
        assertTrue(Prop.getBoolean(MilesforTaxApp.getContext(), "rollingBackupOnOffSwitch"));
        SampleDrives.loadFromMainAndList();

        // restart interrupts the old backup and sync threads, drops their singletons and reruns
        // onCreate, so the backup starts as it would on a new process.
        AppProcess.restart();
        // The file name holds the current day formatted as yyyyMMdd in the US locale. The test
        // therefore builds the name for the same day the backup uses.
        File rolling = new File(ControlData.getMilesforTaxStorageDirectory("backup/rolling"),
                "rolling_backup_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(System.currentTimeMillis()) + ".zip");
        TestViews.waitUntil(rolling::exists);
        try (ZipFile zip = new ZipFile(rolling)) {
            // The zip is expected to hold manifest.json plus drive and address files under paths
            // that mirror the app's files folder.
            assertNotNull(zip.getEntry("manifest.json"));
            assertNotNull(zip.getEntry("files/drives/current/drive_20210308_161000_000.json"));
            assertNotNull(zip.getEntry("files/locations/current/address_latlng_L47443820_L-122301660.json"));
        }
    }

    @Test
    public void driveFilesInInternalStorageAreScannedForTheIndex() throws Exception {
        File trips = new File(MilesforTaxApp.getContext().getFilesDir(), "trip");
        // A drive in the old version's form is written into internal files/trip, with the stub's
        // mileage.db given to the writer.
        SampleDrives.writeOldVersionDrive(trips, new File(service.getRoot(), "mileage.db"));

        // With one file on disk and an empty index, the scan should report one file scanned, one
        // to add, zero entries before and one after.
        TableLayout table = scanForRestore("Drives in app storage");
        assertEquals("1", value(table, "Drives scanned from local"));
        assertEquals("1", value(table, "To be added from internal"));
        assertEquals("0", value(table, "Index before restore"));
        assertEquals("1", value(table, "Index after restore"));

        // Confirming runs the restore. A second scan then reports the index already holding the
        // drive, so "Index before restore" reads 1.
        TestViews.press(TestViews.shownDialog("Confirm Restore"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Index restore completed", ShadowToast.getTextOfLatestToast());
        assertEquals("1", value(scanForRestore("Drives in app storage"), "Index before restore"));
    }

    @Test
    public void theRestoreScreenReadsTheDrivesKeptOnTheServer() throws Exception {
        // The stub serves drives from sync/<account> in its data folder. Only the
        // files/drives/current/ entries of the sample zip are copied there, flattened to their
        // bare file names.
        File cloud = new File(service.data(), "sync/tess@example.com");
        cloud.mkdirs();
        // The path is relative to the test's working directory.
        try (ZipFile sample = new ZipFile("src/main/res/raw/sample_drive_data.zip")) {
            for (Enumeration<? extends ZipEntry> e = sample.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().startsWith("files/drives/current/")) {
                    Files.copy(sample.getInputStream(entry), new File(cloud, new File(entry.getName()).getName()).toPath());
                }
            }
        }
        TableLayout table = scanForRestore("Drives from server");
        // The copied sample folder holds four drive files, and every one of them ends up counted
        // for the index.
        assertEquals("4", value(table, "Drives from server"));
        assertEquals("4", value(table, "Index after restore"));
    }

    @Test
    public void aLostDriveIndexIsRebuiltFromTheDriveFilesWhenTheListOffersIt() throws Exception {
        SampleDrives.loadFromMainAndList();
        // Only the index files are deleted, and the drive files stay in place for the list to
        // rebuild from.
        for (File index : DriveDataManager.getDriveIndexDir(RuntimeEnvironment.getApplication()).listFiles()) {
            assertTrue(index.delete());
        }
        DriveListViewActivity list = Robolectric.buildActivity(DriveListViewActivity.class).setup().get();
        // The list reports the missing index with an "I/O Error" dialog. Pressing its positive
        // button starts the rebuild, which is polled until all four drives are listed again.
        TestViews.waitUntil(() -> TestViews.shownDialog("I/O Error") != null);
        TestViews.press(TestViews.shownDialog("I/O Error"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> SampleDrives.listView(list).getRecords().size() == 4);
    }

    /** Opens the restore screen from the main screen, scans the chosen source and gives the summary it asks to confirm. */
    private static TableLayout scanForRestore(String source) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Restore Index and Drives").performClick();
        // Robolectric records the started activity instead of launching it, so the restore screen
        // is built from that recorded intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreIndexAndDrivesActivity.class.getName(), open.getComponent().getClassName());
        RestoreIndexAndDrivesActivity restore = Robolectric.buildActivity(RestoreIndexAndDrivesActivity.class, open).setup().get();
        View root = restore.findViewById(android.R.id.content);
        // The source option must be picked before Scan is clicked, or the scan reads the wrong
        // place.
        TestViews.findText(root, source).performClick();
        TestViews.findText(root, "Scan").performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Confirm Restore") != null);
        return TestViews.shownDialog("Confirm Restore").findViewById(R.id.dialog_restore_scan_summary_table);
    }

    /**
     * Column 0 of each row holds the label and column 2 the value, while column 1 is skipped. When
     * no label matches it returns null, so a missing row fails the assertEquals call instead of
     * throwing.
     */
    private static String value(TableLayout table, String label) {
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (label.contentEquals(((TextView) row.getChildAt(0)).getText())) {
                return ((TextView) row.getChildAt(2)).getText().toString();
            }
        }
        return null;
    }
}
