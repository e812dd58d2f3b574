/*
 * Tests cloud sync against the web-service stub with one signed-in account. The first test syncs
 * the sample drives up, wipes local files and settings, syncs them back down, and then deletes the
 * server copy. The second test sends a drive saved while auto sync is on through the processor the
 * app starts. The third test stages a freshly recorded GPS file and checks that a sync leaves it
 * untouched rather than replacing it with the server's copy. The helpers reach the data tools
 * screen from the main screen and step through the sync dialogs, whose order depends on the
 * network question and the remote-status box.
 */
package com.solvenix.mileagetracker.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.mileagetracker.AppProcess;
import com.solvenix.mileagetracker.DataToolsActivity;
import com.solvenix.mileagetracker.DriveListViewActivity;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.ManualEntryTest;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.SampleDrives;
import com.solvenix.mileagetracker.ServiceStub;
import com.solvenix.mileagetracker.TestViews;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.milesfortax.R;
import com.solvenix.support.DriveListView;
import com.solvenix.support.PreferenceView;
import com.solvenix.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * Cloud sync against the running web-service stand-in: from the data tools screen drives go up,
 * come down again on a fresh install, and the cloud copy is wiped; auto sync sends a saved drive,
 * and a GPS file waiting to go up is not overwritten by the server's older copy. (The restore
 * screen reading the server's drives is in BackupRestoreTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"tess@example.com\":{\"username\":\"tess@example.com\",\"password\":\"pass123\"}}").signedIn("tess@example.com");

    @Test
    public void drivesSyncUpThenDownOnAFreshInstallThenTheCloudCopyIsWiped() throws Exception {
        MilesforTaxApp app = MilesforTaxApp.getContext();
        // Loads the sample drives into local storage, and they are the four drives counted below.
        SampleDrives.loadFromMainAndList();

        resetAndSyncNow(openDataTools());
        File cloud = new File(service.data(), "sync/tess@example.com");
        // Counts only files starting with "drive_" in the account's folder on the stub.
        assertEquals(4, cloud.list((dir, name) -> name.startsWith("drive_")).length);

        // a fresh install: no local files or settings; the user signs in again
        FileUtils.deleteRecursive(app.getFilesDir());
        // Clears the app's default shared preferences file, so no sync time or setting survives.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Credentials are written again so the sync runs as the same account.
        ControlData.writeUsernameAndPassword(app, "tess@example.com", "pass123");
        assertFalse(DriveDataManager.hasAnyDrives(app));
        DataToolsActivity tools = openDataTools();
        // with "show remote status" the server's counts come first
        ((CheckBox) tools.findViewById(R.id.activityDataTools_remoteSync_showRemoteStatus)).setChecked(true);
        resetAndSyncNow(tools);
        DriveListViewActivity list = Robolectric.buildActivity(DriveListViewActivity.class).setup().get();
        DriveListView drives = TestViews.find(list.findViewById(android.R.id.content), DriveListView.class);
        // The list fills asynchronously, so the test waits until the downloaded drives appear.
        TestViews.waitUntil(() -> drives.getRecords().size() == 4);

        TestViews.findText(tools.findViewById(android.R.id.content), "DELETE REMOTE").performClick();
        TestViews.press(TestViews.shownDialog("Delete Remote Data"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Delete Remote") != null);
        assertTrue(TestViews.findText(TestViews.shownDialog("Delete Remote").getWindow().getDecorView(),
                "Remote server says:\nRemoved 12 files from the cloud") != null);
        assertFalse(cloud.exists());
    }

    @Test
    public void aDriveSavedWhileAutoSyncIsOnIsSentByTheProcessorTheAppStarts() throws Exception {
        MilesforTaxApp app = MilesforTaxApp.getContext();
        View tools = openDataTools().findViewById(android.R.id.content);
        // Turns on auto sync, allows mobile networks and picks an hourly frequency before
        // resetting the sync time.
        setting(tools, "Enable Auto Sync").performClick();
        setting(tools, "Sync while on Mobile Network").performClick();
        setting(tools, "Sync Frequency").performClick();
        TestViews.chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), "Every Hour");
        TestViews.findText(tools, "RESET SYNC TIME").performClick();
        TestViews.press(TestViews.shownDialog("Reset Sync"), DialogInterface.BUTTON_POSITIVE);
        // Baseline time; a later value shows that the processor completed a sync.
        long reset = AutoSyncProcessor.getLastSyncTime(app);

        ManualEntryTest.saveFromMainScreen("1.2");
        String[] staged = DriveDataManager.getOutbox(app).list();
        // Saving the drive stages exactly one file in the outbox.
        assertEquals(1, staged.length);

        // Restarting the app process is what starts the auto-sync processor.
        AppProcess.restart();
        AutoSyncProcessor processor = AutoSyncProcessor.getInstance();
        assertTrue(processor.isRunning());
        // its cycle, without the five minutes the start waits before the first
        processor.workCycle();
        // Stopped so the processor does not keep running after the test.
        processor.stop();

        assertTrue(new File(service.data(), "sync/tess@example.com/" + staged[0]).exists());
        // A sent file is removed from the outbox.
        assertFalse(new File(DriveDataManager.getOutbox(app), staged[0]).exists());
        assertTrue(AutoSyncProcessor.getLastSyncTime(app) > reset);
    }

    @Test
    public void aGpsFileWaitingInTheOutboxIsKeptWhenTheServerSendsItsOlderCopy() throws Exception {
        MilesforTaxApp app = MilesforTaxApp.getContext();
        // The drive and GPS file names share the same time stamp, which pairs them.
        String drive = "drive_20210308_161000_000.json";
        File cloud = new File(service.data(), "sync/tess@example.com");
        cloud.mkdirs();
        File serverCopy = new File(cloud, "gps_20210308_161000_000.gpz");
        try (ZipFile sample = new ZipFile("src/main/res/raw/sample_drive_data.zip")) {
            // The server's copy is the reduced GPS file from the bundled sample archive.
            Files.copy(sample.getInputStream(sample.getEntry("files/gpsdata/reduced/" + serverCopy.getName())), serverCopy.toPath());
        }

        // the drive is recorded again here and staged for upload ("Stage modified data")
        Prop.setBoolean(app, "prefStageModifiedDataToSendToServer", true);
        File obd = GpsDataManager.createGpsObdFileFromDriveFile(app, drive);
        obd.getParentFile().mkdirs();
        BinaryOutputStream out = new BinaryOutputStream(obd);
        // Writes the raw recording: a header with the magic text, start time and task name, then
        // two samples one second apart, each with time, normalized latitude and longitude, four
        // shorts and a float.
        out.write(GpsDataManager.GPS_OBD_MAGIC.getBytes());
        out.writeLong(1615219800000L);
        out.writeString("gpsTask.manual");
        for (int s = 0; s < 2; s++) {
            out.writeLong(1615219800000L + s * 1000L);
            out.writeInt(GpsFileRecord.normalizeGpsReading(47.6 + s * 0.001));
            out.writeInt(GpsFileRecord.normalizeGpsReading(-122.33));
            out.writeShort((short) 500);
            out.writeShort((short) 5);
            out.writeShort((short) 1800);
            out.writeShort((short) 500);
            out.writeFloat(1234.5f);
        }
        out.close();
        // Reduces the raw file into the drive's reduced GPS file and stages it for upload.
        GpsDataManager.reduceAndStageGpsFile(app, obd);
        File local = GpsDataManager.createReducedFileFromDriveFile(app, drive);
        // Bytes are kept so the test can prove the sync did not overwrite the file.
        byte[] recorded = Files.readAllBytes(local.toPath());
        assertTrue(new File(GpsDataManager.getOutbox(app), local.getName()).exists());

        AutoSyncProcessor.resetAutoSyncTime(app);
        // An empty subclass is used only to read the counters the sync fills.
        DataSyncManagerProgress progress = new DataSyncManagerProgress() {
        };
        DataSyncManager.runAutoSync(app, progress);

        // Exactly one GPS download was skipped, and the local file keeps the recorded bytes.
        assertEquals(1, progress.gpsDataSkipped);
        assertArrayEquals(recorded, Files.readAllBytes(local.toPath()));
    }

    /** The auto-sync panel's setting with the title. */
    private static PreferenceView setting(View tools, String title) {
        // Finds the preference view whose subtree contains the given title text.
        return TestViews.find(tools, PreferenceView.class, view -> TestViews.findText(view, title) != null);
    }

    /**
     * Starts from the main screen and follows the intent that the "Data Tools" tap records.
     */
    private static DataToolsActivity openDataTools() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Data Tools").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DataToolsActivity.class, intent).setup().get();
    }

    /** "Reset Sync Time" (so older drives count too), then "Sync Data Now", through the mobile-network question and the not-subscribed limitation notice. */
    private static void resetAndSyncNow(DataToolsActivity tools) throws InterruptedException {
        // Resetting first makes the sync count drives older than the last sync time.
        View root = tools.findViewById(android.R.id.content);
        TestViews.findText(root, "RESET SYNC TIME").performClick();
        TestViews.press(TestViews.shownDialog("Reset Sync"), DialogInterface.BUTTON_POSITIVE);
        TestViews.findText(root, "SYNC DATA NOW").performClick();
        // The mobile-network question is answered only when it appears, while the limitation
        // notice is always expected.
        if (TestViews.shownDialog("Mobile network sync") != null) {
            TestViews.press(TestViews.shownDialog("Mobile network sync"), DialogInterface.BUTTON_POSITIVE);
        }
        TestViews.press(TestViews.shownDialog("Sync Limitation"), DialogInterface.BUTTON_POSITIVE);
        // With remote status on, the server's counts appear before the sync result; the expected
        // four drives hold only for the sample data.
        if (((CheckBox) tools.findViewById(R.id.activityDataTools_remoteSync_showRemoteStatus)).isChecked()) {
            TestViews.waitUntil(() -> TestViews.shownDialog("Cloud server data status:") != null);
            AlertDialog status = TestViews.shownDialog("Cloud server data status:");
            TableRow drives = (TableRow) TestViews.findText(status.getWindow().getDecorView(), "Active Drives Files").getParent();
            assertEquals("4", ((TextView) drives.getChildAt(1)).getText().toString());
            TestViews.press(status, DialogInterface.BUTTON_POSITIVE);
        }
        // Waits for the dialog that says the sync completed, not just any Data Sync dialog.
        TestViews.waitUntil(() -> TestViews.shownDialog("Data Sync") != null && TestViews.findText(
                TestViews.shownDialog("Data Sync").getWindow().getDecorView(), "Data sync completed") != null);
        TestViews.press(TestViews.shownDialog("Data Sync"), DialogInterface.BUTTON_POSITIVE);
    }
}
