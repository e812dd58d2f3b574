/*
 * Lets the user pick where to recover drives from (server, internal storage, SD card) and how to
 * merge them. It then runs a RecoveryImdbToDatabase scan on a BackgroundTask and shows the counts
 * in a confirmation dialog. stageRecovery checks that a source is selected, disables the button
 * and starts the task. doInBackground fetches and merges the records, and onPostExecute builds the
 * summary table. The database is written only when the user presses Restore in that dialog. Cancel
 * leaves the scan unapplied and the button available for another scan.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.db.RecoveryImdbToDatabase;
import com.solvenix.mileagetracker.task.RemoteMileageRecordHandler;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.FileUtils;

import java.io.File;

@ContentView(R.layout.activity_restore_index_and_drives)
@UIEIgnored()
public class RestoreIndexAndDrivesActivity extends ContentViewActivity {

	CheckBox restoreDrivesFromServer;
	CheckBox restoreDrivesFromInternal;
	CheckBox restoreDrivesFromSdCard;
	CheckBox replaceRecords;
	CheckBox includeZero;
	CheckBox rejectZero;
	CheckBox deleteRejected;
	CheckBox markRestored;
	Button stageRecoveryButton;
	private static final String SCANNING_PLEASE_WAIT = "Scanning... please wait";
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_index_and_drives);
		restoreDrivesFromServer = (CheckBox) findViewById(R.id.dialog_restore_db_from_remote);
		restoreDrivesFromInternal = (CheckBox) findViewById(R.id.dialog_restore_db_from_internal);
		restoreDrivesFromSdCard = (CheckBox) findViewById(R.id.dialog_restore_db_from_sdcard);
		replaceRecords = (CheckBox) findViewById(R.id.dialog_restore_db_replace_records);
		includeZero = (CheckBox) findViewById(R.id.dialog_restore_db_include_zero_miles);
		rejectZero = (CheckBox) findViewById(R.id.dialog_restore_db_reject_zero_miles);
		deleteRejected = (CheckBox) findViewById(R.id.dialog_restore_db_delete_rejected);
		markRestored = (CheckBox) findViewById(R.id.dialog_restore_mark_restored_drives);
		stageRecoveryButton = (Button) findViewById(R.id.dialog_restore_db_stage_recovery_button);
		lockScreenOrientation();
		// Kept so the anonymous task can build table rows and views with this activity as their
		// Context.
		context = this;
	}

	/**
	 * Needs at least one of the three sources; the merge options alone do not start a scan. The
	 * button stays disabled until onPostExecute re-enables it, which blocks overlapping scans.
	 */
	public void stageRecovery(View v) {
		if (restoreDrivesFromServer.isChecked() || restoreDrivesFromSdCard.isChecked()
				|| restoreDrivesFromInternal.isChecked()) {
			stageRecoveryButton.setText(SCANNING_PLEASE_WAIT);
			stageRecoveryButton.setEnabled(false);
			makeToast(SCANNING_PLEASE_WAIT);
			startDataRecovery();
		}
		else {
			complain("please select at least one data source");
		}
	}

	
	private void startDataRecovery() {
		new BackgroundTask(this) {
			final RecoveryImdbToDatabase recovery = new RecoveryImdbToDatabase();
			final File inbox = ControlData.getApplicationFile("inbox");
			// Stays 0 when the server source is unchecked, because only the server branch assigns
			// it.
			private int drivesFromServer;
			TableLayout summaryTable;

			@Override
			public void doInBackground() {
				// The inbox is emptied before the fetch, so the inbox merge then sees only this
				// fetch's files.
				if (restoreDrivesFromServer.isChecked()) {
					FileUtils.deleteRecursive(inbox);
					drivesFromServer = RemoteMileageRecordHandler.fetchDrivesFromServer(inbox);
				}
				// The options are read from the checkboxes on the background thread, before the
				// database load and every merge call.
				recovery.setModifyOriginalOnIndex(replaceRecords.isChecked());
				recovery.setIncludeDrivesWithZeroMiles(includeZero.isChecked());
				recovery.setDeleteDrivesWithZeroMiles(rejectZero.isChecked());
				recovery.setDeleteDrivesWithErrors(deleteRejected.isChecked());
				recovery.setMarkRestored(markRestored.isChecked());
				// The existing index is loaded first, then merged from the sources in this order:
				// inbox, SD card, internal.
				recovery.loadRecordsFromMileageDb();
				// Runs even when the server box is unchecked, so any files already in the inbox
				// are merged as well.
				recovery.mergeJsonDriveFilesFromInbox(inbox);
				if (restoreDrivesFromSdCard.isChecked()) {
					File sdCard = ControlData.getDatabaseDirectory("trip");
					recovery.mergeCsvDriveDataFromSdCard(sdCard);
				}
				if (restoreDrivesFromInternal.isChecked()) {
					File localDir = new File(getFilesDir(), "trip");
					// A missing internal "trip" directory is skipped silently; the SD card
					// directory is passed on without this check.
					if (localDir.exists()) {
						recovery.mergeCsvDriveDataFromInternal(localDir);
					}
				}
				recovery.showSummary();
			}

			@Override
			public void onException(Exception e) {
				askToReportError("while recovering drives", e);
			}

			@Override
			public void onPostExecute() {
				// Compares the server's reported count with the files the inbox scan read. For
				// example, 12 fetched but 11 scanned logs a warning only and does not stop the
				// restore.
				if (drivesFromServer != recovery.inboxFileScanned) {
					Syslog.w("drives from server=" + drivesFromServer + " dont match inbox scan=" + recovery.inboxFileScanned);
				}
				View dialog = inflateView(R.layout.dialog_restore_index_and_drive_summary);
				summaryTable = (TableLayout) dialog.findViewById(R.id.dialog_restore_scan_summary_table);
				int restorable = recovery.csvFileScanned;
				int restorableLocal = recovery.apkFileScanned;
				int totalRestore = recovery.inboxFileScanned;
				// Per-source rows appear only for the sources that were checked. The rows below
				// them are always shown.
				if (restoreDrivesFromServer.isChecked()) {
					addSummaryTable("Drives from server",recovery.inboxFileScanned);
					addSummaryTable("Drives from server already in index",recovery.fromServerAlreadyInIndex);
				}
				if (restoreDrivesFromInternal.isChecked()) {
					addSummaryTable("Drives scanned from local",recovery.apkFileScanned);
					addSummaryTable("Drives from local already in index",recovery.fromLocalAlreadyInIndex);
				}
				if (restoreDrivesFromSdCard.isChecked()) {
					addSummaryTable("Drives scanned from sdcard",recovery.csvFileScanned);
					addSummaryTable("Drives from sdcard already in index",recovery.fromSdCardAlreadyInIndex);
				}
				
				addSummaryTable("Drives less than 0.2 miles",recovery.filesWithZeroMiles);
				// An empty label and value make a blank spacer row.
				addSummaryTable("","");
				addSummaryTable("Index before restore",recovery.getInitialIndexSize());
				addSummaryTable("To be added from server",recovery.addedFromServer);
				addSummaryTable("To be added from internal",recovery.addedFromLocal);
				addSummaryTable("To be added from sdcard",recovery.addedSdCard);
				addSummaryTable("Previous drives modified",recovery.modifiedIndex);
				addSummaryTable("Index after restore",recovery.getMergedIndexSize());
				addSummaryTable("","");
		
				// The rejected count is labelled as pending deletion only when there are rejects,
				// the build is debuggable and delete-rejected is checked. Otherwise the same
				// number is shown as rejected by the scan.
				if (recovery.getRejectedSize()>0 &&
						ControlData.isDebuggable() && deleteRejected.isChecked()) {
					addSummaryTable("Unreadable to be deleted",recovery.getRejectedSize());
				}
				else {
					addSummaryTable("Drive files rejected by scan",recovery.getRejectedSize());
				}

				taskComplete("Confirm Restore", dialog,
						new DialogButton("Restore") {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The write happens here on the dialog click, not in the
								// background task, so nothing changes until the user confirms.
								recovery.writeDatabase();
								makeToast("Index restore completed");
								goToMainActivityAndClearActivityStack();
								
							}

						}, new DialogButton("Cancel") {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								makeToast("Canceled");
							}

						});
				// Re-enabled so the user can rescan after Cancel or after changing options.
				stageRecoveryButton.setText("Continue");
				stageRecoveryButton.setEnabled(true);

			}

			// Int overload that formats the number with String.valueOf for the string version.
			private void addSummaryTable(String label, int value) {
				addSummaryTable(label, String.valueOf(value));
			}

			private void addSummaryTable(String label, String value) {
				// If the summary layout lacks the table id, rows are dropped without error.
				if (summaryTable != null) {
					TableRow row = new TableRow(context);
					row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
					addTableColumn(row, label, Gravity.START);
					addTableView(row);
					addTableColumn(row, value, Gravity.END);
					summaryTable.addView(row);
				}
				
			}

			private void addTableColumn(TableRow row, String label, int gravity) {
				TextView l = new TextView(context);
				l.setText(label);
				l.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				row.addView(l);
				l.setGravity(gravity);
				
			}
			
			private void addTableView(TableRow row) {
				View fill = new View(context);
	            // A thin weighted spacer between the label and value columns; the 0.1f weight lets
	            // it take part of the row's spare width.
	            fill.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 0.1f));
	            row.addView(fill);
			}
		}.start();
	}
}
