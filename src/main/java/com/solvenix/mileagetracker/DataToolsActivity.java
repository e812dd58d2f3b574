/*
 * Runs the data maintenance screen of the mileage app: manual cloud sync, resetting or wiping the
 * sync state, zip backups and restores, archiving old drives and addresses, importing data from an
 * older layout, deleting backup files, recovering trashed drives and addresses, and emptying the
 * trash. Most actions follow one path: a public handler taking a View opens a confirmation dialog,
 * may check the account and license, then starts a BackgroundTask. Its doInBackground does the
 * file or network work, and its onPostExecute or onException reports the result. The auto-sync
 * controller shows the last sync time. A one-hour CountDownTimer refreshes that time each tick and
 * is restarted on every unhandled touch. Checkbox states in the layout are read when an action
 * runs, not stored ahead of time.
 */
package com.solvenix.mileagetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.account.LoginActivity;
import com.solvenix.mileagetracker.account.LoginService;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.AutoSyncProcessor;
import com.solvenix.mileagetracker.data.BackupProcessor;
import com.solvenix.mileagetracker.data.DataSyncManager;
import com.solvenix.mileagetracker.data.DataSyncManagerProgress;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.MergeOperation;
import com.solvenix.mileagetracker.data.OldVersionDataImporter;
import com.solvenix.mileagetracker.data.OverwriteHandlerImpl;
import com.solvenix.mileagetracker.data.ZipInputFileManager;
import com.solvenix.mileagetracker.data.ZipOutputFileManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.ArchivePeriodSelector;
import com.solvenix.support.AutoSyncController;
import com.solvenix.support.FileBrowserFileChooser;
import com.solvenix.support.FileBrowserFileEntry;
import com.solvenix.support.FileBrowserListView;
import com.solvenix.support.TrashAddressListView;
import com.solvenix.support.TrashDriveListView;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.NetworkUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activity bound to the data tools layout. It gathers the backup, restore, archive, import, trash
 * and sync actions, and several of them are also exposed as static methods so other activities can
 * reuse them.
 */
@ContentView(R.layout.activity_data_tools)
@UIEIgnored
public class DataToolsActivity extends ContentViewActivity {
    public static final String CREATE_ARCHIVE_TITLE = "Create Archive";
    /**
     * Names new manual backups and is one of the prefixes findBackupFiles accepts. That filter
     * compares it against lowercased file names, so it must stay lowercase to match.
     */
    public static final String BACKUP_PREFIX = "backup_";
    /**
     * Names new archives and is also accepted by findBackupFiles, so archives appear in the
     * restore and manage-backup lists and can be restored like backups.
     */
    public static final String ARCHIVE_PREFIX = "archive_";
    public static final String RESTORE_BACKUP_TITLE = "Restore Backup";
    public static final String CREATE_BACKUP_TITLE = "Create Backup";

    /**
     * Auto-sync panel. Its listener sends sync, reset and wipe requests to this activity, and
     * updateControllerAutoSyncTime pushes the stored last sync time into it.
     */
    private AutoSyncController controller;
    /**
     * Read inside the backup task to decide whether reduced GPS data, and in a debuggable app also
     * current GPS data, is added to the zip.
     */
    private CheckBox backup_includeGpsData;
    /**
     * Read after a backup finishes to choose between handing the zip to an email app and showing
     * the completion dialog.
     */
    private CheckBox backup_sendToEmail;

    /**
     * Countdown whose ticks refresh the controller's sync time and whose finish calls
     * dismissPanel. createTimer replaces it, and onDestroy cancels it.
     */
    private CountDownTimer timer;
    private final boolean copyAllFiles = false;
    /**
     * Decides in showInfoFromServer whether a sync first fetches and shows a server summary table,
     * or just authenticates before syncing.
     */
    private CheckBox remoteSync_checkbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before the findViewById lookups below, or they return null.
        setContentView(R.layout.activity_data_tools);

        controller = (AutoSyncController) findViewById(R.id.activityDataTools_autoSyncController);
        // Only syncNow, resetSync and wipeRemote do anything. configurationChanged, start and stop
        // are accepted and ignored.
        controller.setChangeListener(new AutoSyncController.ChangeListener() {
            @Override
            public void syncNow() {
                checkNetworkAndSync();
            }

            @Override
            public void resetSync() {
                askToResetSyncData();
            }

            @Override
            public void wipeRemote() {
                askToWipeRemoteData();
            }

            @Override
            public void configurationChanged() {

            }

            @Override
            public void start() {

            }

            @Override
            public void stop() {

            }
        });

        backup_includeGpsData = (CheckBox) findViewById(R.id.activityDataTools_backup_includeGpsDataCheckbox);
        backup_sendToEmail = (CheckBox) findViewById(R.id.activityDataTools_backup_sendToEmailCheckbox);
        remoteSync_checkbox = (CheckBox) findViewById(R.id.activityDataTools_remoteSync_showRemoteStatus);

        lockScreenOrientation();

        // Starts the first countdown so the sync time display refreshes even before the user
        // touches the screen.
        createTimer();
    }

    /**
     * Activity.onTouchEvent only receives touches that no view consumed. Each such touch restarts
     * the countdown, so dismissPanel runs only after a full period without one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        createTimer();
        return super.onTouchEvent(event);
    }

    /**
     * Cancels any running timer before building a new one, so at most one countdown refreshes the
     * controller at a time. Synchronized so two calls cannot interleave between the cancel and the
     * assignment. If the DateUtil calls yield 3,600,000 ms and 1,000 ms, onTick fires about 3,600
     * times before onFinish.
     */
    private synchronized void createTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer(DateUtil.hoursToMillis(1), DateUtil.secondsToMillis(1)) {
            @Override
            public void onTick(long unused) {
                updateControllerAutoSyncTime();
            }

            @Override
            public void onFinish() {
                dismissPanel();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled after the base teardown so it stops calling
        // updateControllerAutoSyncTime and dismissPanel on a destroyed activity.
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Lists trash files named address_*.json (case-insensitive), shows them in a chooser, and
     * moves the selected ones back into the current address directory by rename. It then rebuilds
     * the address index if at least one moved, and finally runs postRunnable. It is static so
     * other screens can start recovery with their own follow-up, and postRunnable is run without a
     * null check, so callers must pass one.
     */
    public static void recoverDeletedAddresses(final ContentViewActivity context, final Runnable postRunnable) {
        final List<File> files = FileUtils.listFileRecursivelyOrEmpty(FileUtils.getTrashCan(context), new FileUtils.FileFilter() {
            @Override
            public boolean acceptFile(File file) {
                String fileName = file.getName().toLowerCase();
                return fileName.startsWith("address_") && fileName.endsWith(".json");
            }
        });

        // With nothing in the trash the caller only gets an informational dialog and postRunnable
        // is not run.
        if (files.isEmpty()) {
            context.alert("Recover Addresses", "There were no addresses to recover", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return;
        }

        final TrashAddressListView chooser = new TrashAddressListView(context);
        AndroidLayoutUtil.setPaddingDips(chooser, 15);
        List<PropertyData> dataList = new ArrayList<>();
        // parsedFiles holds exactly the files whose PropertyData parsed, in the same order as
        // dataList. Selection index i in the chooser therefore maps to parsedFiles.get(i).
        // Example: files a, b, c with b failing to parse give dataList [A, C] and parsedFiles [a,
        // c], so selected[1] refers to c, not b.
        final List<File> parsedFiles = new ArrayList<>();
        for (File file : files) {
            try {
                dataList.add(new PropertyData(file));
                parsedFiles.add(file);
            } catch (IOException e) {
                Syslog.e(e);
            }
        }
        chooser.setData(dataList);

        context.alert("Recover Addresses", chooser, new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recoverAddresses();
            }

            private void recoverAddresses() {
                new BackgroundTask(context) {
                    @Override
                    protected void doInBackground() throws Exception {
                        // One flag per row of the data set on the chooser, which is why it can be
                        // indexed against parsedFiles.
                        boolean[] selected = chooser.getSelected();
                        int count = 0;
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                File source = parsedFiles.get(i);
                                // renameTo moves the file out of the trash under its own name. A
                                // false result leaves it in the trash and is only logged, and it
                                // does not count toward the index rebuild.
                                if (source.renameTo(new File(AddressDataManager.getCurrentDataDir(context), source.getName()))) {
                                    count++;
                                } else {
                                    Syslog.e("cannot recover address file " + source);
                                }
                            }
                        }

                        // The index is rebuilt only when something actually moved, so a recovery
                        // where every rename failed leaves the index untouched.
                        if (count > 0) {
                            AddressDataManager.createIndex(context);
                        }
                    }

                    @Override
                    protected void onException(Exception exception) {
                        context.askToReportError("while recovering addresses", exception);
                    }

                    @Override
                    protected void onPostExecute() {
                        postRunnable.run();
                    }
                }.start("Recover Addresses", "Recover deleted addresses.\nPlease wait...");
            }
        }, DialogButton.cancel());
    }

    private void askToResetSyncData() {
        // On confirmation the stored auto-sync reference is reset, and the controller is refreshed
        // at once so its displayed date matches the new stored value.
        alert("Reset Sync", "Resets the last sync reference time. A subsequent sync can lead to changes to all your local" +
                " data and or data on the server.\n" +
                "\n" +
                "Please confirm resetting sync the data?", new DialogButton("Reset") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutoSyncProcessor.resetAutoSyncTime(getContext());
                updateControllerAutoSyncTime();

                makeToast("Auto-sync reference reset");
            }
        }, DialogButton.cancel());
    }

    /**
     * Confirmation only. The network work happens in deleteRemoteData, so cancelling here sends
     * nothing to the server.
     */
    private void askToWipeRemoteData() {
        alert("Delete Remote Data",
                "Deletes all remote mileage sync data for this account on the cloud server. The website uses the sync data and you " +
                        "will be unable to see your mileage on the website. Does not delete local data in the APP, local backups," +
                        " or data or backups elsewhere.\n" +
                        "\n" +
                        "The action is intended to permanently remove data on the web site and is not recoverable.\n" +
                        "\n" +
                        "Please confirm deleting the data?",
                new DialogButton("Delete") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRemoteData();
                    }
                },
                DialogButton.cancel());
    }

    /**
     * Asks the server to wipe this account's sync data and then resets the local sync reference.
     * The server may return a message, which is shown verbatim; an empty one gives the generic
     * completion text. The controller display is refreshed on both the success and the error path.
     */
    private void deleteRemoteData() {
        new BackgroundTask(this) {
            private String message;

            @Override
            public void doInBackground() throws Exception {
                message = DataSyncManager.wipeRemoteData(MilesforTaxApp.getContext(), false);
                // Runs only if the wipe call returned without throwing, so a failed wipe keeps the
                // previous sync reference.
                AutoSyncProcessor.resetAutoSyncTime(getContext());
            }

            @Override
            public void onException(Exception exception) {
                updateControllerAutoSyncTime();

                DataToolsActivity.this.askToReportError("Error while sending commands to delete remote data", exception);
            }

            @Override
            public void onPostExecute() {
                updateControllerAutoSyncTime();

                if (StringUtil.isEmpty(message)) {
                    taskComplete("Delete Remote", "Delete remote - action is completed");
                } else {
                    taskComplete("Delete Remote", "Remote server says:\n" + message);
                }
            }
        }.start();
    }

    /**
     * Chooses among three cases: with no network the user is told and nothing starts; on a mobile
     * network the user must confirm first; otherwise the sync rules step follows at once. Both
     * allowed paths lead to showSyncRules.
     */
    private void checkNetworkAndSync() {
        if (!NetworkUtil.hasNetwork(this)) {
            complain("There is no network available - sync requires network");
        } else if (NetworkUtil.isOnMobileNetwork(this)) {
            alert("Mobile network sync", "Do you want to manually sync while your device is on your mobile network?", new DialogButton("Sync") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSyncRules();
                }
            }, DialogButton.cancel());
        } else {
            showSyncRules();
        }
    }

    private void showSyncRules() {
        // Subscribers and developer trial users go straight on. Everyone else first sees the
        // server-side limit warning and must press Continue.
        if (LicenseManager.isSubscribed() || LicenseManager.isOnTrialFromDeveloper()) {
            showInfoFromServer();
        } else {
            alert("Sync Limitation", "Sync is an upgrade. Without the upgrade the sync data may be limited at the server to 7 days. " +
                            "Data older than the period may not be synced.",
                    new DialogButton("Continue") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showInfoFromServer();
                        }
                    }, DialogButton.cancel());
        }
    }

    /**
     * The network can change while the earlier dialogs are open, so it is checked again here
     * before any server call. Both branches end in syncNow on success or loginFailed on failure.
     */
    private void showInfoFromServer() {
        if (!NetworkUtil.hasNetwork(this)) {
            complain("Network is turned off");
            return;
        }

        if (remoteSync_checkbox.isChecked()) {
            // Fetches a server summary from the stored last sync time. The table is shown only if
            // the response passes the login check; otherwise the login failure dialog appears.
            new BackgroundTask(this) {
                PropertyData resp;

                @Override
                public void doInBackground() throws Exception {
                    long lastSyncTime = AutoSyncProcessor.getLastSyncTime(activity);
                    resp = DataSyncManager.getRemoteSummaryData(MilesforTaxApp.getContext(), lastSyncTime, -1L, true);
                }

                @Override
                public void onException(Exception exception) {
                    DataToolsActivity.this.askToReportError("while obtaining the status of cloud service", exception);
                    Syslog.e(exception);
                }

                @Override
                public void onPostExecute() {
                    if (LoginService.checkLoginSucceeded(resp)) {
                        DataTableView tableView = new DataTableView(activity);
                        // Header row: the first column names the data kind, the second is the
                        // server total and the third is the count inside the sync period.
                        tableView.addRow("Data Component", "  Total", "  Sync\n   Period");
                        // Each row reads a total key and a period key. A key missing from the
                        // response shows the -1 default instead of failing.
                        tableView.addRow("Active Drives Files", resp.getInt("totalActiveDriveCount", -1), resp.getInt("periodActiveDriveCount", -1));
                        tableView.addRow("Active Address Files", resp.getInt("totalActiveAddressCount", -1), resp.getInt("periodActiveAddressCount", -1));
                        tableView.addRow("Active Gps Data Files", resp.getInt("totalActiveGpsCount", -1), resp.getInt("periodActiveGpsCount", -1));
                        // Sizes are formatted through FileUtils.getFileSizeString rather than
                        // shown as raw byte counts, and a missing key passes the -1 default into
                        // that formatter.
                        tableView.addRow("Download Gps Size", "  " + FileUtils.getFileSizeString(resp.getLong("totalGpsDataSize", -1L)), "  " + FileUtils.getFileSizeString(resp.getLong("periodGpsDataSize", -1L)));
                        tableView.addRow("Deleted Drives Files", resp.getInt("totalDeletedDriveCount", -1), resp.getInt("periodDeletedDriveCount", -1));
                        tableView.addRow("Deleted Addresses", resp.getInt("totalDeletedAddressCount", -1), resp.getInt("periodDeletedAddressCount", -1));
                        tableView.addRow("Deleted Gps Files", resp.getInt("totalDeletedGpsCount", -1), resp.getInt("periodDeletedGpsCount", -1));
                        AndroidLayoutUtil.setPaddingDips(tableView, 25, 10, 25, 10);

                        taskComplete("Cloud server data status:",
                                tableView,
                                new DialogButton("Continue") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Continue is the only way from the summary table into the
                                        // actual sync. Cancel ends the flow with no sync.
                                        syncNow();
                                    }
                                }, DialogButton.cancel());

                    } else {
                        DataToolsActivity.this.loginFailed();
                    }
                }
            }.start();
        } else {
            // Without the summary, authentication alone gates the sync. Every failure callback,
            // including service errors and exceptions, shows the same login failure dialog.
            LoginService.authenticate(this, false, new LoginService.LoginCallBack() {
                @Override
                public void loginSucceeded(PropertyData resp) {
                    syncNow();
                }

                @Override
                public void loginFailed(PropertyData resp) {
                    DataToolsActivity.this.loginFailed();
                }

                @Override
                public void terminateApp(PropertyData resp) {
                    DataToolsActivity.this.loginFailed();
                }

                @Override
                public void onServiceError(int connectionErrorCount) {
                    DataToolsActivity.this.loginFailed();
                }

                @Override
                public void onException(Exception exception) {
                    DataToolsActivity.this.loginFailed();
                }
            });
        }
    }

    /**
     * Shared end point for every authentication failure in the sync flow. It offers to open the
     * login screen.
     */
    private void loginFailed() {
        alert("An error occurred", "unable to validate username and or password.",
                new DialogButton("Login") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(LoginActivity.class);
                    }
                },
                DialogButton.cancel());
    }

    /**
     * Runs the full auto-sync in a background task and shows each progress message from the sync
     * manager in that task's progress dialog. The controller's sync time is refreshed when the
     * task ends.
     */
    private void syncNow() {
        final DataSyncManagerProgress progressCallBack = new DataSyncManagerProgress() {
            @Override
            public void write(String message) {
                // The callback is created before the task it reports to. The null check covers any
                // message written before setBackgroundTask links the two.
                if (backgroundTask != null) {
                    backgroundTask.updateProgressText(message);
                }
            }

        };

        BackgroundTask task = new BackgroundTask(this) {
            @Override
            public void doInBackground() throws Exception {
                DataSyncManager.runAutoSync(MilesforTaxApp.getContext(), progressCallBack);
            }

            @Override
            public void onException(Exception exception) {
                DataToolsActivity.this.askToReportError("Error while syncing data with remote account", exception);
            }

            @Override
            public void onPostExecute() {
                updateControllerAutoSyncTime();

                // A task that is no longer runnable is reported as cancelled. Example: a finished
                // sync gives "Data sync " + "completed" = "Data sync completed".
                if (isRunnable()) {
                    taskComplete("Data Sync", "Data sync " + "Completed".toLowerCase());
                } else {
                    taskComplete("Data Sync", "Data sync " + "Canceled".toLowerCase());
                }
            }
        };
        // Links the callback to the task after both exist; this must happen before start so
        // progress text reaches the dialog.
        progressCallBack.setBackgroundTask(task);
        task.start("Data Sync", "Data sync in progress...");
    }

    /**
     * Reads the stored last sync time and hands it to the controller. Called on every timer tick
     * and after each action that changes the sync reference.
     */
    private void updateControllerAutoSyncTime() {
        controller.setLastSyncDate(AutoSyncProcessor.getLastSyncTime(getContext()));
    }

    /**
     * Opens the file browser on the report root and the app storage directory. Under
     * ControlData.isDebuggable the internal files directory is added as an extra root.
     */
    public void showApplicationFiles(View view) {
        if (ControlData.isDebuggable()) {
            startActivity(FileBrowserActivity.createFileBrowserIntent(this,
                    getFilesDir(),
                    ControlData.getReportRoot(),
                    ControlData.getMilesforTaxStorageDirectory()));
        } else {
            startActivity(FileBrowserActivity.createFileBrowserIntent(this,
                    ControlData.getReportRoot(),
                    ControlData.getMilesforTaxStorageDirectory()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The debug toggle and the advanced option are only added when the app reports itself
        // debuggable. The inflated menu items are present in every case.
        if (MilesforTaxApp.getContext().isDebuggable()) {
            MenuContentAppender.addDebugToggle(menu, new Runnable() {
                @Override
                public void run() {
                    // The menu is cleared before it is rebuilt, because onCreateOptionsMenu only
                    // appends and would otherwise duplicate every item.
                    menu.clear();
                    onCreateOptionsMenu(menu);

                    showDebuggableOptions();
                }
            });

            MenuContentAppender.addOption(menu, "Show Adv", new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Flips the debug flag and the controller's advanced time display in one
                    // click.
                    ControlData.setDebugEnabled(!ControlData.isDebuggable());
                    controller.setShowAdvanceTimeEnabled(!controller.isShowAdvanceTimeEnabled());
                    return true;
                }
            });
        }

        getMenuInflater().inflate(R.menu.activity_data_tools, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Help, empty trash and wipe local data consume the event. The GPS migration item falls
     * through to the base implementation after running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_data_tools.html");
            return true;
        }

        if (id == R.id.menu_item_empty_trash) {
            emptyTrash(this);
            return true;
        }

        if (id == R.id.menu_item_wipe_local) {
            wipeLocalData(this);
            return true;
        }

        if (id == R.id.menu_item_migrate_gps) {
            try {
                // The migration runs directly inside this call. Any exception is offered for error
                // reporting instead of escaping the menu handler.
                GpsDataManager.convertToNewDirectoryLayout(this);
            } catch (Exception e) {
                askToReportError("unable to migrate data", e);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * After confirmation, recursively deletes the drives, locations and gpsdata folders under the
     * files directory and resets the auto-sync reference. Nothing else in the files directory is
     * touched.
     */
    private void wipeLocalData(final ContentViewActivity context) {
        final String msg = "You are about to wipe out you local data.\n" +
                "\n" +
                "All drive, address, and gps data will be erased.\n" +
                "\n" +
                "Before proceeding make a full backup and check that it shows in the list of backups.\n" +
                "\n" +
                "The action cannot undo.\n" +
                "\n" +
                "If you do not have a backup cancel and choose create manual backup.";

        context.alertCancellable("Wipe Local Data", msg, new DialogButton("Delete local data") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The folder names match the top-level paths the archive writes under the files
                // directory: drives, locations and gpsdata.
                FileUtils.deleteRecursive(new File(context.getFilesDir(), "drives"));
                FileUtils.deleteRecursive(new File(context.getFilesDir(), "locations"));
                FileUtils.deleteRecursive(new File(context.getFilesDir(), "gpsdata"));

                AutoSyncProcessor.resetAutoSyncTime(context);

                alert("Local Data Wipe", "Wipe complete", new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }, DialogButton.cancel());


    }

    /**
     * Parent of the files directory, that is the app data root. Backup entry names such as
     * files/gpsdata/reduced are relative to it, and restores unpack into it.
     */
    private static File getDataDirectory(Context context) {
        return context.getFilesDir().getParentFile();
    }

    public void createBackup(View view) {
        // The default name is backup_ plus a local-time id plus .zip, placed in the manual backup
        // directory.
        String datePart = FileUtils.createFileIdNoUtc(System.currentTimeMillis());
        String fileName = BACKUP_PREFIX + datePart + ".zip";
        final File file = new File(ControlData.getMilesforTaxManualBackupDirectory(), fileName);

        CheckBox checkbox = (CheckBox) findViewById(R.id.activityDataTools_backup_allowMeToChooseLocation);
        // With the choose-location checkbox the chooser starts on the default file. An existing
        // target asks about overwriting, and that path calls createBackup(File) directly, so the
        // account and license checks in askToMakeBackup are not run on it. Without the checkbox
        // the default file is passed on with no existence check.
        if (checkbox.isChecked()) {
            final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
            chooser.configureSelectExistingOrNewFile();
            chooser.setFile(file);
            chooser.show("Choose Backup File Name", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File target = chooser.getFile();
                    if (target.exists()) {
                        askToOverwriteBackup(target);
                    } else {
                        askToMakeBackup(target);
                    }
                }
            });
        } else {
            askToMakeBackup(file);
        }
    }

    /**
     * Confirming overwrites by writing the backup straight to the same path; Dismiss does nothing.
     */
    private void askToOverwriteBackup(final File destination) {
        alert("File Exists",
                "Backup file already exists - Overwrite?",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createBackup(destination);
                    }
                },
                new DialogButton("Dismiss") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Requires an account first. Then the license check decides: a valid license gets a plain
     * confirmation. An expired license is handled exactly like a failed one, through
     * licenseFailed("expired"). A failed license offers only Upgrade, except when
     * ControlData.isDebuggable, where Create is also offered.
     */
    private void askToMakeBackup(final File destination) {
        if (accountIsMissing()) {
            showAccountNeeded(CREATE_BACKUP_TITLE);

            return;
        }

        LicenseManager.checkSubscribedWithPaidLicense(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
            @Override
            public void licenseValid(int numDevices) {
                alert("Create Backup", "Create backup now -\n" + destination.getName(),
                        new DialogButton("Create") {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createBackup(destination);
                            }
                        }, DialogButton.cancel());
            }

            @Override
            public void licenseExpired(long expiryTime) {
                licenseFailed("expired");
            }

            @Override
            public void licenseFailed(String reason) {
                if (ControlData.isDebuggable()) {
                    alert("Create Backup", "This feature requires an upgraded account. However create backup now -\n" + destination.getName(),
                            new DialogButton("Create") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createBackup(destination);
                                }
                            },
                            new DialogButton("Upgrade") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(SubscribeViaGooglePlayActivity.class);
                                }
                            }, DialogButton.cancel());
                } else {
                    alert("Create Backup", "This feature requires an upgraded account. You can upgrade",
                            new DialogButton("Upgrade") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(SubscribeViaGooglePlayActivity.class);
                                }
                            }, DialogButton.cancel());
                }
            }
        });

    }

    private boolean accountIsMissing() {
        return !ControlData.isAccountSet();
    }

    /**
     * Creates missing parent directories, stopping with an I/O dialog if that fails. The task then
     * writes manifest.json first, followed by each listed directory under its relative name.
     * Cancellation is checked between directories, and any failure or cancel deletes the partial
     * zip.
     */
    private void createBackup(final File destination) {
        final File parentFile = destination.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            boolean success = parentFile.mkdirs();
            if (!success) {
                alert("I/O Error", "unable to make directory", new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                return;
            }
        }

        // Resolved before the task starts, so the background work only uses a File captured from
        // this thread.
        final File applicationDirectory = getDataDirectory(getContext());

        new BackgroundTask(this, "zip-backup") {
            ZipOutputFileManager zfm;

            @Override
            public void doInBackground() throws Exception {
                zfm = new ZipOutputFileManager(destination);

                PropertyData manifest = ControlData.createManifestForBackup("backup");
                // The manifest is always the first entry. restoreBackupTask skips an entry with
                // this exact name so it is never unpacked into app data.
                zfm.addZipContents("manifest.json", manifest.toJSON(true).getBytes());

                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // the add calls below would throw UnsupportedOperationException.
                List<String> dirsToAdd = new ArrayList<>(Arrays.asList(BackupProcessor.dirNames));
                Prop.getBoolean(getContext(), "activityDataTools_backup_includeGpsDataCheckbox");
                if (backup_includeGpsData.isChecked()) {
                    // Reduced GPS data is added only when the user asks for it. Current GPS data
                    // is added on top of that only in a debuggable app.
                    dirsToAdd.add("files/gpsdata/reduced");

                    if (MilesforTaxApp.getContext().isDebuggable()) {
                        dirsToAdd.add("files/gpsdata/current");
                    }
                }

                List<File> dirList = new ArrayList<>();
                for (String dirName : dirsToAdd) {
                    dirList.add(new File(applicationDirectory, dirName));
                }

                // Totals are gathered over every directory before zipping starts, so the
                // percentage covers the whole backup rather than one directory. Example: 50
                // entries done out of 200 files counted would show 25 % complete.
                final FileUtils.DirectoryInfo totals = FileUtils.accumulateFileInfo(dirList);

                for (String dirName : dirsToAdd) {
                    // Cancellation is checked only between directories. Stopping leaves a partial
                    // zip, which onPostExecute then deletes.
                    if (!isRunnable()) {
                        break;
                    }

                    File dir = new File(applicationDirectory, dirName);
                    // Directories that do not exist are logged and skipped, so a backup of a fresh
                    // install can succeed with just the manifest and whatever exists.
                    if (dir.exists()) {
                        zfm.zipRecursively(dir, dirName, this, new ZipOutputFileManager.ProgressListener() {
                            @Override
                            public void progress(int entryCount, File file) {
                                long percentage = StringUtil.asPercentage(entryCount, totals.getFileCount());
                                String msg = "Please wait...\n" +
                                        "[ " + dirName + " ]\n" +
                                        percentage + " % complete";
                                updateProgressText(msg);
                            }
                        });
                    } else {
                        Syslog.w("does not exist skipping " + dir);
                    }
                }

                zfm.close();
            }

            @Override
            public void onException(Exception exception) {
                // The zip is closed before deleting it so the output stream is released. A failure
                // to close is logged and does not stop the cleanup.
                if (zfm != null) {
                    try {
                        zfm.close();
                    } catch (Exception e) {
                        Syslog.e(e);
                    }
                }
                deleteBadBackup(destination);
                DataToolsActivity.this.askToReportError("Backup failed", exception);
            }

            @Override
            public void onPostExecute() {
                // On success the backup either goes to an email app or is reported with its entry
                // count, and Show Backups opens the manual backup directory. A cancelled task
                // deletes the partial zip instead.
                if (isRunnable()) {
                    Prop.getBoolean(getContext(), "activityDataTools_backup_sendToEmailCheckbox");
                    if (backup_sendToEmail.isChecked()) {
                        sendBackupToEmail(destination);
                    } else {
                        taskComplete("Backup complete", "Entries: " + zfm.getEntryCount() + "\n" +
                                        "\n" +
                                        "location:" + destination,
                                new DialogButton("Show Backups") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(FileBrowserActivity.createFileBrowserIntent(activity,
                                                ControlData.getMilesforTaxManualBackupDirectory(),
                                                ControlData.getMilesforTaxStorageDirectory()));
                                    }
                                },
                                new DialogButton("OK") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                } else {
                    deleteBadBackup(destination);
                    taskComplete("Backup canceled", "The backup was canceled.");
                }
            }

            // Deletes the destination only if it exists; a failed delete is logged and not
            // reported to the user.
            private void deleteBadBackup(File destination) {
                if (destination.exists()) {
                    boolean success = destination.delete();
                    if (!success) {
                        Syslog.e("cannot delete bad backup file");
                    }
                }
            }
        }.start("Creating Backup ...", "Please wait for the backup to complete");
    }

    /**
     * Rebuilds the address and drive indexes on a BackgroundThread. Each rebuild catches its own
     * IOException, so a failure in the first still lets the second run.
     */
    private static void validateAllIndex(ContentViewActivity activity) {
        new BackgroundThread(activity, "post ") {
            @Override
            public void doInBackground() {
                try {
                    AddressDataManager.createIndex(context);
                } catch (IOException e) {
                    Syslog.e(e);
                }

                try {
                    DriveDataManager.createIndex(context);
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }

            @Override
            public void onPostExecute() {

            }
        }.start();
    }

    /**
     * Marks the email hand-off so onActivityResult can tell its result from others. The result is
     * only logged, whatever resultCode is.
     */
    private static final int REQUEST_CODE_EMAIL = 12948;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_EMAIL) {
            Syslog.i("sent backup to email activity");
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Sends the backup as a single content URI in an ACTION_SEND_MULTIPLE intent.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the URI, the recipient list is
     * empty, and the path is repeated in the body text.
     */
    private void sendBackupToEmail(final File file) {
        ArrayList<Uri> uris = new ArrayList<>();
        Uri uri = FileUtils.uriFromFile(this, file);
        uris.add(uri);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        intent.putExtra(Intent.EXTRA_SUBJECT, "MilesforTax Backup " + file.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "Attached backup drives from MilesforTax\n" +
                "Path " + file);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivityForResult(intent, REQUEST_CODE_EMAIL);
    }

    public void restoreBackup(View view) {
        // Restore requires an account just like backup, but it has no license check.
        if (accountIsMissing()) {
            showAccountNeeded(RESTORE_BACKUP_TITLE);

            return;
        }

        CheckBox checkbox = (CheckBox) findViewById(R.id.activityDataTools_restore_allowMeToChooseLocation);
        // The default search root is the backup folder under app storage. The chooser, when
        // enabled, starts there but lets the user pick another root on external storage.
        final File externalStorageDir = ControlData.getMilesforTaxStorageDirectory("backup");

        if (checkbox.isChecked()) {
            final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
            chooser.setFileRoots(ControlData.getExternalStorage());
            chooser.setCurrent(externalStorageDir);
            chooser.setFileName(null);
            chooser.show("Choose Restore Search", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen path is only the search root. findBackupFiles searches under it
                    // recursively.
                    findAndChoseBackupBundlesToRestore(chooser.getFile());
                }
            });
        } else {
            findAndChoseBackupBundlesToRestore(externalStorageDir);
        }
    }

    private void showAccountNeeded(String backupTitle) {
        alert(backupTitle, "MilesforTax account is not set. Please set an account first.",
                new DialogButton("Set Account") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(LoginActivity.class);
                    }
                },
                DialogButton.cancel());
    }

    /**
     * Collects matching zips under searchDir. None found gives an informational dialog; otherwise
     * a single-select chooser restores the first selected file.
     */
    private void findAndChoseBackupBundlesToRestore(File searchDir) {
        final List<File> files = findBackupFiles(searchDir);

        if (files.isEmpty()) {
            alert("Restore Backup", "There were no backup files found.",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            final FileBrowserInputChooser chooser = new FileBrowserInputChooser(DataToolsActivity.this);
            chooser.setData(files);
            chooser.show("Restore Backup", new DialogButton("Restore") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Restore button is normally disabled until a row is checked, but the
                    // selection is checked again before restoring.
                    if (chooser.getSelected().isEmpty()) {
                        complain("File was not selected");
                    } else {
                        restoreBackupTask(getContext(), chooser.getSelected().get(0));
                    }
                }
            });
        }
    }

    /**
     * Recursive search that accepts names ending in .zip and starting with backup_, archive_ or
     * rolling_backup_. Both checks use the lowercased name, so BACKUP_1.ZIP matches and
     * backup_1.zip.bak does not.
     */
    private List<File> findBackupFiles(File path) {
        return FileUtils.listFileRecursivelyOrEmpty(path, new FileUtils.FileFilter() {
            @Override
            public boolean acceptFile(File file) {
                String name = file.getName();
                String lcName = name.toLowerCase();

                return lcName.endsWith(".zip") &&
                        (lcName.startsWith(BACKUP_PREFIX) ||
                                lcName.startsWith(ARCHIVE_PREFIX) ||
                                lcName.startsWith("rolling_backup_"));
            }
        });
    }

    /**
     * Unpacks the zip into the app data root through an overwrite handler that never installs
     * manifest.json and answers false for existing .dat targets. Indexes are rebuilt afterwards
     * whether the restore succeeded or failed. The remindMeToCompressGpsFiles preference is set to
     * 0 before anything else.
     */
    public static void restoreBackupTask(final ContentViewActivity context, final File file) {
        Prop.setLong(context, "remindMeToCompressGpsFiles", 0L);

        final OverwriteHandlerImpl overwriteHandler = new OverwriteHandlerImpl(context) {
            @Override
            public boolean installEntry(String entryPathName, File target) {
                // The exact manifest entry name written by createBackup and createArchiveTask. It
                // is refused so backup metadata never lands in app data.
                if (StringUtil.isEquals(entryPathName, "manifest.json")) {
                    return false;
                }

                return super.installEntry(entryPathName, target);
            }

            @Override
            public boolean overWriteFile(File target) {
                String name = target.getName().toLowerCase();
                // Existing .dat targets get false from overWriteFile without consulting the base
                // handler; every other name follows the base handler's rules.
                if (name.endsWith(".dat")) {
                    return false;
                }

                return super.overWriteFile(target);
            }
        };

        new BackgroundTask(context) {
            @Override
            public void doInBackground() throws Exception {
                // Extracts relative to the data root, matching entry names from both backups
                // (files/...) and archives (the files directory name, then /drives/...).
                new ZipInputFileManager().restoreFromZipFile(file, getDataDirectory(getContext()), overwriteHandler, this);
            }

            @Override
            public void onException(Exception exception) {
                getContext().askToReportError("An error occurred while restoring backup", exception);

                // Indexes are rebuilt even after a failure, since some entries may already have
                // been written.
                validateAllIndex(getContext());
            }

            @Override
            public void onPostExecute() {
                updateProgressText("Validating and indexing.\nPlease wait...");
                validateAllIndex(getContext());

                // Reported as complete only if neither the task nor the overwrite handler has
                // stopped; otherwise the cancel message is shown.
                if (isRunnable() && overwriteHandler.isRunnable()) {
                    taskComplete("Restore Complete", "Restored backup from " + file.getName(),
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                } else {
                    taskComplete("Restore Canceled", "Restoring backup from " + file.getName() + "\n" +
                                    "is canceled",
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            }
        }.start("Restore Backup", "Please wait for restore to complete");
    }

    /**
     * Same gates as backup: an account is required, an expired license is handled as a failed one,
     * and a failed license allows going on only when ControlData.isDebuggable.
     */
    public void archiveDrives(View view) {
        if (accountIsMissing()) {
            showAccountNeeded(CREATE_ARCHIVE_TITLE);

            return;
        }

        LicenseManager.checkSubscribedWithPaidLicense(MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
            @Override
            public void licenseValid(int numDevices) {
                collectArchiveInfo();
            }

            @Override
            public void licenseExpired(long expiryTime) {
                licenseFailed("expired");
            }

            @Override
            public void licenseFailed(String reason) {
                if (ControlData.isDebuggable()) {
                    alert("Create Archive", "This feature requires an upgraded account, However select create archive",
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    collectArchiveInfo();
                                }
                            },
                            new DialogButton("Upgrade") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(SubscribeViaGooglePlayActivity.class);
                                }
                            }, DialogButton.cancel());

                } else {
                    alert("Create Archive", "This feature requires an upgraded account",
                            new DialogButton("Upgrade") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(SubscribeViaGooglePlayActivity.class);
                                }
                            }, DialogButton.cancel());
                }
            }
        });
    }

    private void collectArchiveInfo() {
        // The default archive is archive_ plus a local-time id plus .zip in the backup/archive
        // folder of app storage.
        String datePart = FileUtils.createFileIdNoUtc(System.currentTimeMillis());
        String fileName = ARCHIVE_PREFIX + datePart + ".zip";
        final File defaultLocation = new File(ControlData.getMilesforTaxStorageDirectory("backup/archive"), fileName);

        CheckBox checkBox = (CheckBox) findViewById(R.id.activityDataTools_archive_allowMeToChooseLocation);
        ArchivePeriodSelector selector = (ArchivePeriodSelector) findViewById(R.id.activityDataTools_archive_period_selector);
        final long endDate = selector.getEndDate();

        // The drive and address index records are read with -1L as the lower bound and the
        // selector's end date as the upper. A read failure is logged and that list stays empty.
        List<DriveIndexRecord> tempDriveList = new ArrayList<>();
        try {
            tempDriveList = DriveDataManager.readIndexRecords(getContext(), -1L, endDate);
        } catch (IOException e) {
            Syslog.e(e);
        }
        // Final copies are needed because the dialog buttons below are anonymous classes, which
        // can only capture effectively final locals.
        final List<DriveIndexRecord> driveList = tempDriveList;

        List<AddressData> tempAddressList = new ArrayList<>();
        try {
            tempAddressList = AddressDataManager.readIndexRecords(getContext(), -1L, endDate);
        } catch (IOException e) {
            Syslog.e(e);
        }
        final List<AddressData> addressList = tempAddressList;

        // The warning only fires when both lists are empty. A run with addresses but no drives
        // continues here, and is decided by the address checkbox inside createArchiveTask.
        if (driveList.isEmpty() && addressList.isEmpty()) {
            alert("Archive Warning", "There were no drives or addresses found to archive. Check the archive period.",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return;
        }

        // A user-chosen target that already exists goes through an overwrite prompt; a new one
        // starts the archive with no summary dialog. The default location always shows the summary
        // first.
        if (checkBox.isChecked()) {
            final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
            chooser.configureSelectExistingOrNewFile();
            chooser.setFile(defaultLocation);
            chooser.show("Choose Archive File Name", new DialogButton("Continue") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final File target = chooser.getFile();
                    if (target.exists()) {
                        askToOverwriteArchive(target, driveList, addressList);
                    } else {
                        createArchiveTask(target, driveList, addressList);
                    }
                }
            });
        } else {
            askToCreateArchive(defaultLocation, endDate, driveList, addressList);
        }
    }

    /**
     * Zips the given drives and, when the remove-old-addresses checkbox is ticked, the given
     * addresses. After a complete, uncancelled zip it deletes the archived drives, and the
     * addresses only when included, without using the trash.
     */
    private void createArchiveTask(final File destination, final List<DriveIndexRecord> driveList, final List<AddressData> addressList) {
        CheckBox clean_old_addresses_checkBox = (CheckBox) findViewById(R.id.activityDataTools_archive_remove_old_addresses);
        // Read once on the UI thread before the task starts. The same flag decides both whether
        // addresses are zipped and whether they are deleted.
        final boolean includeAddresses = clean_old_addresses_checkBox.isChecked();

        new BackgroundTask(this) {
            int driveCount = 0;

            @Override
            public void doInBackground() throws Exception {
                driveCount = driveList.size();
                zfm = new ZipOutputFileManager(destination);

                PropertyData manifest = ControlData.createManifestForBackup("archive");
                zfm.addZipContents("manifest.json", manifest.toJSON(true).getBytes());

                // Entry paths start with the files directory's own name so they unpack through
                // restoreBackupTask into the same place backup entries do.
                String applicationName = DataToolsActivity.this.getFilesDir().getName();
                for (DriveIndexRecord data : driveList) {
                    if (!isRunnable()) {
                        break;
                    }

                    String drivePathName = applicationName + "/drives/current/" + data.getFileName();
                    // For each drive, its data file is always added. The GPS file and the reduced
                    // file are added only when they exist, each under its own gpsdata subfolder.
                    File sourceFile = DriveDataManager.createDriveFile(getContext(), data);
                    zfm.addZipContents(drivePathName, sourceFile);

                    String gpsFileName = data.getGpsFileName();
                    File gpsSourceFile = GpsDataManager.createGpsObdFileFromDriveFile(getContext(), gpsFileName);
                    if (gpsSourceFile.exists()) {
                        String gpsPathName = applicationName + "/gpsdata/current/" + gpsSourceFile.getName();
                        zfm.addZipContents(gpsPathName, gpsSourceFile);
                    }

                    File reducedSourceFile = GpsDataManager.createReducedFileFromDriveFile(getContext(), data.getFileName());
                    if (reducedSourceFile.exists()) {
                        String reducedPathName = applicationName + "/gpsdata/reduced/" + reducedSourceFile.getName();
                        zfm.addZipContents(reducedPathName, reducedSourceFile);
                    }
                }

                if (includeAddresses) {
                    for (AddressData addressData : addressList) {
                        if (!isRunnable()) {
                            break;
                        }

                        String drivePathName = applicationName + "/locations/current/" + addressData.getFileId();
                        File sourceFile = AddressDataManager.getFile(getContext(), addressData.getFileId());
                        zfm.addZipContents(drivePathName, sourceFile);
                    }
                }
                zfm.close();

                // Set after the zip is closed and before any deletion. onException uses it to tell
                // a failed archive from a failed cleanup.
                archiveCompleted = isRunnable();

                // Sources are deleted only if the user has not cancelled. If a cancel arrives
                // after the archive is flagged complete, the archive is kept and nothing is deleted.
                if (isRunnable()) {
                    // The whole drive list is deleted in one call, and addresses are deleted with
                    // the no-trash variant, so only the archive keeps them.
                    DriveDataManager.deleteDrive(getContext(), driveList);
                    if (includeAddresses) {
                        AddressDataManager.deleteAddressNoTrash(getContext(), addressList);
                    }
                }
            }

            // Declared as a field so onPostExecute can read the entry count and onException can
            // close a stream left open by a failure.
            ZipOutputFileManager zfm;
            private boolean archiveCompleted;

            @Override
            public void onException(Exception exception) {
                // Once the archive is complete it is kept, and only the cleanup error is reported.
                // Before that point the stream is closed and the partial file deleted.
                if (archiveCompleted) {
                    DataToolsActivity.this.askToReportError("Archive data completed however some error occurred in the clean up.", exception);
                } else {
                    if (zfm != null) {
                        try {
                            zfm.close();
                        } catch (Exception e) {
                            Syslog.e(e);
                        }
                    }
                    deleteBadBackup(destination);
                    DataToolsActivity.this.askToReportError("Archive failed. The archive was not created", exception);
                }
            }

            @Override
            public void onPostExecute() {
                // A cancel before completion deletes the partial archive. A cancel after
                // completion keeps it, matching the rule above that the sources are not deleted
                // then.
                if (!isRunnable()) {
                    if (!archiveCompleted) {
                        deleteBadBackup(destination);
                    }

                    taskComplete("Archive canceled", "The archive process was canceled by the user");
                    return;
                }

                // Example: zero drives with the address checkbox unticked is an error even if
                // addresses were found, and the manifest-only archive is deleted. The same holds
                // with the box ticked but an empty address list.
                if (driveCount == 0 && (!includeAddresses || addressList.isEmpty())) {
                    taskComplete("Archive Error", "There were no files int archive. Check the archive period and see if the archive was already.",
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    deleteBadBackup(destination);
                } else if (zfm.getEntryCount() == 0) {
                    taskComplete("Archive Error", "The archive is empty but expected to have " + driveCount + " drives",
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    deleteBadBackup(destination);
                } else {
                    taskComplete("Archive complete", "Entries:" + zfm.getEntryCount() + "\n" +
                            "\n" +
                            "location:" + destination);
                }
            }

            private void deleteBadBackup(File destination) {
                if (destination.exists()) {
                    boolean success = destination.delete();
                    if (!success) {
                        Syslog.e("cannot delete bad archive file");
                    }
                }
            }
        }.start("Archiving Data", "Please wait for archive to complete...");
    }

    /**
     * OK overwrites the existing archive by running createArchiveTask on the same path; cancel
     * keeps it.
     */
    private void askToOverwriteArchive(final File archive,
                                       final List<DriveIndexRecord> driveList,
                                       final List<AddressData> addressList) {
        alert("File Exists",
                "Archive file already exists - Overwrite?",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createArchiveTask(archive, driveList, addressList);
                    }
                },
                DialogButton.cancel());
    }

    private void askToCreateArchive(final File archive,
                                    long endDate,
                                    final List<DriveIndexRecord> driveList,
                                    final List<AddressData> addressList) {
        // The end date is formatted in local time as abbreviated month, day and four-digit year
        // for the summary. The address count shown is the full list, even when the checkbox later
        // leaves addresses out.
        final String endDateStr = DateUtil.getLocalTimeFormatter("MMM d, yyyy").format(Long.valueOf(endDate));

        alert("Create Archive",
                "Contents of archive\n" +
                        "Old drives: " + driveList.size() + "\n" +
                        "Old addresses: " + addressList.size() + "\n" +
                        "Archive end date: " + endDateStr + "\n" +
                        "Archive File: " + archive.getName() + "\n" +
                        "\n" +
                        "Archive data now?",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createArchiveTask(archive, driveList, addressList);
                    }
                },
                DialogButton.cancel());
    }

    /**
     * Picks the source in order: the choose-location checkbox wins, then the internal-location
     * checkbox imports from the files directory, and otherwise the default data folder is used
     * after an existence check.
     */
    public void importData(View view) {
        File importLocation = ControlData.getMilesforTaxStorageDirectory("data");
        CheckBox allowMeToChooseLocation = (CheckBox) findViewById(R.id.activityDataTools_import_data_allow_me_to_choose_checkbox);
        CheckBox importDataFromInternalLocation = (CheckBox) findViewById(R.id.activityDataTools_import_data_use_internal_location_checkbox);

        if (allowMeToChooseLocation.isChecked()) {
            askToChooseImportLocation(importLocation);
        } else if (importDataFromInternalLocation.isChecked()) {
            importOldVersionTask(getFilesDir());
        } else {
            askToImportDrives(importLocation);
        }
    }

    /**
     * The chooser opens in the parent of the default folder with that folder's name preselected,
     * and accepts only existing directories.
     */
    private void askToChooseImportLocation(final File importLocation) {
        final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
        chooser.setFileRoots(ControlData.getExternalStorage());
        chooser.configureSelectExistingDirectory();
        chooser.setCurrent(importLocation.getParentFile());
        chooser.setFileName(importLocation.getName());
        chooser.show("Select data location", new DialogButton("Continue") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importOldVersionTask(chooser.getFile());
            }
        });
    }

    /**
     * An existing folder gets a confirmation before importing. A missing one offers the chooser,
     * starting again from the default data folder.
     */
    private void askToImportDrives(final File importLocation) {
        if (importLocation.exists()) {
            alert("Import data", "Import data from previous data format and location\n" + importLocation,
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            importOldVersionTask(importLocation);
                        }
                    },
                    DialogButton.cancel());
        } else {
            alert("Import data",
                    "Import location does not exist\n" + importLocation,
                    new DialogButton("Choose") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File importLocation = ControlData.getMilesforTaxStorageDirectory("data");
                            askToChooseImportLocation(importLocation);
                        }
                    },
                    DialogButton.cancel());
        }
    }

    /**
     * Builds a progress view with a message line and a horizontal bar stretched three times in
     * height. It then runs the old-version importer in a background task with the overwrite choice
     * and GPS option taken from the checkboxes. Addresses are always processed.
     */
    private void importOldVersionTask(final File inputLocation) {
        CheckBox overwriteIfFound = (CheckBox) findViewById(R.id.activityDataTools_import_overwrite_duplicated_files_checkbox);
        final CheckBox processGpsCheckbox = (CheckBox) findViewById(R.id.activityDataTools_import_data_process_gps_data);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setScaleY(3f);

        final TextView textView = createProgressText();

        ll.addView(textView);
        ll.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AndroidLayoutUtil.toDips(DataToolsActivity.this, 40), 1f));
        AndroidLayoutUtil.setPaddingDips(ll, 10);

        final OldVersionDataImporter.ProgressListener progress = new OldVersionDataImporter.ProgressListener() {
            @Override
            public void reportToRunOnUiThread(final int progressPercent, final int maxPercent, final String message) {
                // The importer reports from its background work, so each update is posted to the
                // UI thread before the text and bar are touched.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(message);
                        // ProgressBar has a default maximum of 100, so the value is turned into a
                        // percentage first. Example: 30 of 120 sets the bar to 25.
                        progressBar.setProgress(StringUtil.asPercentage(progressPercent, maxPercent));
                    }
                };
                DataToolsActivity.this.getContext().runOnUiThread(runnable);
            }

        };

        final OverwriteHandlerImpl overwriteHandler = new OverwriteHandlerImpl(this);
        // When ticked, the handler is preset to yes-to-all, so duplicate files are overwritten
        // without asking each time.
        if (overwriteIfFound.isChecked()) {
            overwriteHandler.setYesToAll(true);
        }

        new BackgroundTask(this) {
            OldVersionDataImporter importer;

            @Override
            public void doInBackground() throws IOException {
                importer = new OldVersionDataImporter(getContext());
                // The time limit comes from a stored preference string that is handed to the
                // importer unparsed.
                String limitString = Prop.getString(getContext(), Prop.prefImportDataLimit);
                importer.setTimeLimitedImport(limitString);
                importer.setProcessAddress(true);
                importer.setProcessGps(processGpsCheckbox.isChecked());
                importer.setProgressListener(progress);
                importer.setFileOverwriteHandler(overwriteHandler);
                importer.importData(inputLocation, this);
            }

            @Override
            public void onException(Exception exception) {
                DataToolsActivity.this.askToReportError("Error while importing data", exception);
            }

            @Override
            public void onPostExecute() {
                // The import is reported as completed unless the task stopped being runnable, in
                // which case the cancel message is shown.
                if (isRunnable()) {
                    taskComplete("Import data", "The data import was completed",
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                } else {
                    taskComplete("Import data", "The data import was canceled",
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }

            }
        }.start("Import data", ll);
    }

    /**
     * Same search-root choice as restore, but the chooser only accepts existing directories and
     * the result feeds the delete flow.
     */
    public void manageBackups(View view) {
        File externalStorageDir = ControlData.getMilesforTaxStorageDirectory("backup");

        CheckBox checkbox = (CheckBox) findViewById(R.id.activityDataTools_manage_backup_allow_me_to_choose_checkbox);
        if (checkbox.isChecked()) {
            final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
            chooser.setFileRoots(ControlData.getExternalStorage());
            chooser.configureSelectExistingDirectory();
            chooser.setCurrent(externalStorageDir);
            chooser.setFileName(null);
            chooser.show("Choose Backup Search Path", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askToManageBackup(chooser.getFile());
                }
            });
        } else {
            askToManageBackup(externalStorageDir);
        }
    }

    /**
     * Lists matching backup zips under the root. Unlike FileBrowserInputChooser, no single-select
     * limit is set, and the selected files go to deleteFiles for a second confirmation.
     */
    private void askToManageBackup(File externalStorageDir) {
        final List<File> files = findBackupFiles(externalStorageDir);
        if (files.isEmpty()) {
            alert("Delete Backup(s)", "There were no backup files found.", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                }
            });
        } else {
            final FileBrowserListView chooser = new FileBrowserListView(this);
            chooser.setData(files);

            alert("Delete Backups(s)", chooser, new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int option) {
                    List<File> files = chooser.getSelected();
                    deleteFiles(files);
                }
            }, DialogButton.cancel());
        }
    }

    /**
     * Deletes each selected file that still exists after the user confirms. Missing files are
     * skipped silently. Each failure is logged, but only the last one is reported in the dialog.
     * With an empty selection no file is touched, and the success toast still shows.
     */
    private void deleteFiles(final List<File> files) {
        alertCancellable("Confirm Backup(s)",
                "Please confirm that you want to delete the backup forever",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        Exception exception = null;
                        for (File backup : files) {
                            if (backup.exists()) {
                                if (!backup.delete()) {
                                    exception = new Exception("Cannot delete file " + backup);
                                    Syslog.e(exception);
                                }
                            }
                        }

                        if (exception != null) {
                            askToReportError("An error occurred while trying to delete backups", exception);
                        } else {
                            makeToast("Files deleted !");
                        }
                    }
                }, DialogButton.cancel());
    }

    /**
     * Layout handler that runs the shared drive recovery with a no-op follow-up, since this screen
     * has no list to refresh.
     */
    public void recoverDeletedDrives(View view) {
        recoverDeletedDrives(this, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Layout handler for address recovery. It passes a no-op runnable because the static version
     * runs it without a null check.
     */
    public void recoverDeletedAddresses(View view) {
        recoverDeletedAddresses(this, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Lists trash files named drive_*.json and lets the user choose which to restore. Each chosen
     * file is re-read, saved back as live drive data and indexed. Its trash copy is then removed,
     * and any matching GPS and reduced files are moved back from the GPS trash.
     */
    public static void recoverDeletedDrives(final ContentViewActivity context, final Runnable onPostRecover) {
        final List<File> files = FileUtils.listFileRecursivelyOrEmpty(FileUtils.getTrashCan(context), new FileUtils.FileFilter() {
            @Override
            public boolean acceptFile(File file) {
                String fileName = file.getName().toLowerCase();

                return fileName.startsWith("drive_") && fileName.endsWith(".json");
            }
        });

        if (files.isEmpty()) {
            context.alert("Recover Drives", "There were no drives to recover", new DialogButton("OK") {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return;
        }

        final TrashDriveListView chooser = new TrashDriveListView(context);
        AndroidLayoutUtil.setPaddingDips(chooser, 15);
        List<PropertyData> dataList = new ArrayList<>();
        final List<File> parsedFiles = new ArrayList<>();
        for (File file : files) {
            try {
                dataList.add(new PropertyData(file));
                parsedFiles.add(file);
            } catch (IOException e) {
                Syslog.e(e);
            }
        }
        chooser.setData(dataList);

        context.alert("Recover Drives", chooser, new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recoverDrives();
            }

            private void recoverDrives() {
                new BackgroundTask(context) {
                    @Override
                    protected void doInBackground() throws Exception {
                        boolean[] selected = chooser.getSelected();

                        List<DriveIndexRecord> outList = new ArrayList<>();

                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                File source = parsedFiles.get(i);
                                String name = source.getName();
                                try {
                                    if (source.exists()) {
                                        PropertyData data = new PropertyData(source);
                                        // deleteDate is reset to 0 on the parsed data before
                                        // saving, so the saved copy no longer carries the deletion
                                        // time it had in the trash.
                                        data.setLong("deleteDate", 0L);

                                        DriveDataManager.saveDriveData(context, false, Collections.singletonList(data));
                                        outList.add(new DriveIndexRecord(data));

                                        // The trash copy is removed only after the save call
                                        // returns. A save that throws skips to the catch below and
                                        // leaves the file in the trash.
                                        boolean success = source.delete();
                                        if (!success) {
                                            Syslog.e("cannot delete file " + source);
                                        }

                                        // The GPS and reduced file names are derived from the
                                        // drive file name, so they are matched by name in the GPS
                                        // trash rather than looked up in the drive data.
                                        String gpsFileName = DriveDataManager.makeGpsFileNameFromDriveFileName(name);
                                        File gpsTrash = new File(GpsDataManager.getTrashCan(context), gpsFileName);
                                        if (gpsTrash.exists()) {
                                            File gpsSource = new File(GpsDataManager.getCurrentGpsDataDirectory(context), gpsFileName);
                                            boolean renamed = gpsTrash.renameTo(gpsSource);
                                            if (!renamed) {
                                                Syslog.e("cannot rename " + gpsTrash + " to " + gpsSource);
                                            }
                                        }

                                        String reducedFileName = DriveDataManager.makeReducedFromDriveFileName(name);
                                        File reducedTrash = new File(GpsDataManager.getTrashCan(context), reducedFileName);
                                        if (reducedTrash.exists()) {
                                            File reducedSource = new File(GpsDataManager.getReducedGpsDataDirectory(context), reducedFileName);
                                            boolean success2 = reducedTrash.renameTo(reducedSource);
                                            if (!success2) {
                                                Syslog.e("cannot rename " + reducedTrash + " to " + reducedSource);
                                            }
                                        }
                                    } else {
                                        Syslog.e("file not found " + source);
                                    }
                                } catch (Exception e) {
                                    Syslog.e(e);
                                }
                            }
                        }

                        // All recovered records are merged into the drive index in one ADD
                        // operation after the loop, even when the list is empty.
                        DriveDataManager.mergeIndex(context, outList, MergeOperation.ADD);
                    }

                    @Override
                    protected void onException(Exception exception) {
                        context.askToReportError("while trying to recover drives in trash", exception);
                    }

                    @Override
                    protected void onPostExecute() {
                        if (onPostRecover != null) {
                            onPostRecover.run();
                        }
                    }
                }.start("Recover drives", "Recover deleted drives...\nPlease wait...");
            }
        }, DialogButton.cancel());
    }

    /**
     * Returns silently when the trash directory is missing, when listing it fails (listFiles gives
     * null), or when it is empty. Otherwise, after confirmation, it deletes the whole directory
     * recursively and recreates it empty. Failures are logged only.
     */
    public static void emptyTrash(final ContentViewActivity activity) {
        final File file = FileUtils.getTrashCan(activity);
        if (!file.exists()) {
            return;
        }

        File[] files = file.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        activity.alert("Empty trash", "Empty trash permanently deletes files in trash",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!FileUtils.deleteRecursive(file)) {
                            Syslog.e("Could not complete remove the trash can");
                        }

                        if (!file.mkdirs()) {
                            Syslog.e("could not create a new trash can directory");
                        }
                    }
                },
                DialogButton.cancel());

    }

    public void writeOldDatabase(View view) {
        alert("Write old database", "We do not recommend writing files in the old format or location as they are " +
                "not to be supported in the future",
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askToReportUnimplemented();
                    }
                },
                new DialogButton("Dismiss") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }


    private void showDebuggableOptions() {

    }


    /**
     * Single-select dialog over a FileBrowserListView. The positive button starts disabled and is
     * enabled only while a row is checked, so Restore cannot be pressed with nothing chosen.
     */
    private static class FileBrowserInputChooser {
        private AlertDialog dialog;
        private final ContentViewActivity contentViewActivity;
        private final FileBrowserListView chooser;

        FileBrowserInputChooser(ContentViewActivity contentViewActivity) {
            this.contentViewActivity = contentViewActivity;
            chooser = new FileBrowserListView(contentViewActivity);
        }

        public void setData(List<File> files) {
            chooser.setData(files);
        }

        public void show(String title, DialogButton ok) {
            chooser.setSingleSelectOnly(true);
            chooser.setCheckBoxOnClickHandler(new FileBrowserListView.FileEntryOnClickListener() {
                @Override
                public void onClick(FileBrowserFileEntry fileEntry) {
                    // The dialog field is assigned after this listener is registered, but it is
                    // only read on a click, by which time show has stored it.
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setEnabled(!chooser.getSelected().isEmpty());
                    }
                }
            });
            dialog = contentViewActivity.alert(title, chooser,
                    ok,
                    DialogButton.cancel());

            // alert can return null, so the cancelable flag and the initial button state are only
            // applied when a dialog exists.
            if (dialog != null) {
                dialog.setCancelable(true);

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    // Disabled at first because nothing is checked when the dialog opens. The
                    // click handler above enables it again.
                    button.setEnabled(false);
                }
            }
        }

        public List<File> getSelected() {
            return chooser.getSelected();
        }
    }
}
