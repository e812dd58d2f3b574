/*
 * Shows a dialog where the user picks a CSV target file and an export mode, then writes the given
 * drive records to that file in a background task. exportMileageToCsv inflates the layout, gives
 * the file chooser a default name and the app's storage folder, and wires the buttons. The OK
 * handler checks the name, asks before replacing an existing file, and passes the file to
 * createExport. The radio group and chooser fields are read later by the button and background
 * callbacks. okButton is known only once the dialog is shown, so it is filled in last.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundTask;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.support.FileBrowserFileChooser;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.List;

public class MileageExporterDialog implements ButtonNames {
    /**
     * Records to export; the same list goes to the exporter, and its size is used in the success
     * toast.
     */
    private final List<DriveIndexRecord> data;
    private final ContentViewActivity contentViewActivity;
    private Button okButton;
    private RadioGroup radioGroup;
    private FileBrowserFileChooser chooser;

    public MileageExporterDialog(ContentViewActivity contentViewActivity, List<DriveIndexRecord> data) {
        this.contentViewActivity = contentViewActivity;
        this.data = data;
    }

    public void exportMileageToCsv() {
        AlertDialog.Builder alert = new AlertDialog.Builder(contentViewActivity);
        View view = contentViewActivity.inflateView(R.layout.dialog_export_to_file);

        radioGroup = (RadioGroup) view.findViewById(R.id.dialog_export_radioGroup);
        chooser = (FileBrowserFileChooser) view.findViewById(R.id.dialog_export_fileName);

        alert.setView(view);
        chooser.configureSelectExistingOrNewFile();
        chooser.setFileName("mileage_export.csv");
        chooser.setFileRoots(ControlData.getExternalStorage());
        chooser.setCurrent(ControlData.getMilesforTaxStorageDirectory());

        chooser.addFileNameTextChangeListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // okButton stays null until the dialog is shown at the end of exportMileageToCsv,
                // so edits made before then are ignored. Once set, OK is enabled only while a name
                // is typed and the chosen path is not a folder.
                if (okButton != null) {
                    okButton.setEnabled(!StringUtil.isEmpty(chooser.getFileName()) && !chooser.getFile().isDirectory());
                }
            }
        });


        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                final File file = chooser.getFile();
                String fileName = chooser.getFileName();

                // An empty name aborts with a toast. An existing regular file goes through an
                // overwrite prompt whose Cancel does nothing. Any other name is exported directly.
                if (fileName.isEmpty()) {
                    contentViewActivity.makeToast("action canceled - filename is empty");
                } else if (file.isFile()) {
                    contentViewActivity.alert("Overwrite File", "Overwrite exiting file " + file + "?",
                            new DialogButton("Overwrite") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createExport(file);
                                }
                            },
                            new DialogButton("Cancel") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
                } else {
                    // A name with no dot anywhere is trimmed and gets ".csv" appended, so "trip 1
                    // " becomes "trip 1.csv" while "trip.txt" is kept as typed. The chooser is
                    // updated so that getFile below resolves the new name.
                    if (fileName.indexOf('.') < 0) {
                        fileName = fileName.trim();
                        fileName += ".csv";
                        chooser.setFileName(fileName);
                    }
                    createExport(chooser.getFile());
                }
            }

            // Runs the export in a BackgroundTask that shows a wait message meanwhile; the file is
            // final so the nested callbacks can use it.
            private void createExport(final File file) {
                new BackgroundTask(contentViewActivity) {
                    @Override
                    protected void doInBackground() throws Exception {
                        MileageExporter exporter = new MileageExporter();
                        // The last argument is true only when the radio button with id
                        // dialog_export_Full is checked.
                        exporter.exportToCsv(contentViewActivity, file, data, radioGroup.getCheckedRadioButtonId() == R.id.dialog_export_Full);
                        contentViewActivity.makeToast(data.size() + " records exported to\n" + file);
                    }

                    @Override
                    protected void onException(Exception e) {
                        // Any failure is reported to the user as a permission problem naming the
                        // file, and the exception is logged.
                        contentViewActivity.complain("export failed please check permissions for " + file);
                        Syslog.e(e);
                    }

                    @Override
                    protected void onPostExecute() {
                        // Offers three choices: Done does nothing more, Open views the file, and
                        // Send To shares it, both of the latter with the "application/csv" type.
                        taskComplete("Export completed",
                                "File name is: " + file + ".\nOpen the file?",
                                new DialogButton("Done") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                },
                                new DialogButton("Open") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        contentViewActivity.displayFile(file, "application/csv");
                                    }
                                },
                                new DialogButton("Send To") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        contentViewActivity.sendToOther(file, "application/csv");
                                    }
                                }
                        );
                    }
                }.start("Exporting to csv file", "Please wait...");
            }
        });
        AlertDialog panel = alert.create();
        contentViewActivity.setPanel(panel);
        panel.show();
        // Dialog buttons exist only after show(), so the OK reference for the text listener above
        // is fetched here.
        okButton = panel.getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
