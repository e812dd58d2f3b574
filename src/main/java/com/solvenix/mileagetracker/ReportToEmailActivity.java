/*
 * Builds mileage reports from a set of drive records as PDF, HTML and CSV files, then either hands
 * them to a share or email chooser or opens a file browser on the output folder. Drives come
 * either from a list placed in a static field by setDrivesToReport before the screen starts, or
 * from a background index read for the chosen start and stop dates. processReport runs a
 * cancellable background task that can sort and split the drives into groups by vehicle and
 * category. For each group it writes one file per checked format into outputDirectory and collects
 * each file's Uri in attachments. Map images come from imageProvider, which reuses JPEGs cached
 * under the app cache directory and otherwise renders them from GPS data, while column choice and
 * order live in two string preferences edited through a dialog.
 */
package com.solvenix.mileagetracker;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.MileageRecordGroup;
import com.solvenix.mileagetracker.dialog.MileageExporter;
import com.solvenix.mileagetracker.maps.MapImageGenerator;
import com.solvenix.mileagetracker.maps.StaticMapIcon;
import com.solvenix.mileagetracker.report.HtmlReportGenerator;
import com.solvenix.mileagetracker.report.ImageProvider;
import com.solvenix.mileagetracker.report.PdfReportGenerator;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.AttrNamespace;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.DateRangePresetMenu;
import com.solvenix.support.FileBrowserFileChooser;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.MyAppTextView;
import com.solvenix.support.ReportColumnOrderSelector;
import com.solvenix.support.SearchDateCheckBox;
import com.solvenix.support.TimeChangeListener;
import com.solvenix.support.TimeRangeChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.TaskController;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@ContentView(R.layout.activity_report_to_email)
@UIEIgnored
public class ReportToEmailActivity extends ContentViewActivity implements AttrNamespace {

    /**
     * Request code that ties the storage permission result back to this screen in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_GENERAL_SETUP_PERMISSIONS = 7864;
    /**
     * Name of the folder under the app cache directory where finished map JPEGs are kept; both
     * imageProvider and the clear-cache menu item use it.
     */
    public static final String FINISHED_REPORT_IMAGES= "finished_report_images";

    /**
     * Drive list handed in through setDrivesToReport. It is static, so it must be set before this
     * screen is created, because onCreate reads it to decide whether the listing source can be
     * chosen. When the listing is the source, report generation sorts this same list object and
     * retags its records in place.
     */
    private static List<DriveIndexRecord> drivesFromDriveList;
    /**
     * Text shown as the report description when drives come from the listing. onDestroy clears it,
     * so a caller has to set it again before each launch.
     */
    private static String searchText;
    /**
     * Formats dates in the email body as an unpadded day, an abbreviated month and a four-digit
     * year. It is fixed to the US locale, so month names do not follow the device language.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("d MMM, yyyy", Locale.US);

    private MyAppCheckBox groupByVehicleName;
    private MyAppCheckBox groupByDriveClass;
    private MyAppCheckBox reportForEmptyGroup;
    private DateRangePresetMenu dateRangePresetMenu;
    private MyAppCheckBox reportToEmailInclSummary;
    private MyAppCheckBox reportToEmailInclDetail;
    private MyAppCheckBox reportToEmailInclMaps;
    private MyAppCheckBox reportToEmailLineItem;
    private Button configureColumnsButton;
    private MyAppCheckBox reportToEmailInclHtmlReport;
    private MyAppCheckBox reportToEmailInclCsvData;
    /**
     * Uris of the files written by the latest report run. processReport replaces it with a fresh
     * list at the start of each run, and its size later picks single or multiple send for the
     * email.
     */
    ArrayList<Uri> attachments = new ArrayList<>();

    private MyAppCheckBox useImperialUnits;
    /**
     * Drives the next report run uses. It points either at the static listing or at the latest
     * driveFromSearch result, whichever was selected or fetched last.
     */
    private List<DriveIndexRecord> drivesToReport;
    private StringBuilder emailBody;

    private SearchDateCheckBox startDateRange;
    private SearchDateCheckBox stopDateRange;
    /**
     * Result of the last background index read. doInBackground writes it, and it is copied to
     * drivesToReport only once the task posts back.
     */
    private List<DriveIndexRecord> driveFromSearch = new ArrayList<>();
    /**
     * Folder that report files are written into. sendEmail sets it to a folder named after today
     * under the report root, or the directory chooser in createFiles sets it. It must be set
     * before processReport runs.
     */
    private File outputDirectory;
    private TextView resultsNumberOfDriveTextView;
    private MyAppCheckBox useLegalSizePdfSheets;
    private MyAppCheckBox reportToEmailLandscape;
    private MyAppCheckBox reversOrderDrivesCheckBox;
    private RadioButton selectDriveListSourceRadioButton;
    private RadioButton selectDrivePeriodRadioButton;
    private LinearLayout selectDrivePeriodLayout;
    private ClearableEditText reportDescription;
    private MyAppCheckBox reportToEmailInclPdfReport;

    /**
     * Must be called before starting this screen, since onCreate reads the list once to set up the
     * source choice.
     */
    public static void setDrivesToReport(List<DriveIndexRecord> drivesFromDriveList) {
        ReportToEmailActivity.drivesFromDriveList = drivesFromDriveList;
    }

    public static void setSearchText(String searchText) {
        ReportToEmailActivity.searchText = searchText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_to_email);

        dateRangePresetMenu = (DateRangePresetMenu) findViewById(R.id.reportToEmailTimeFrameSpinner);
        startDateRange = (SearchDateCheckBox) findViewById(R.id.reportToEmailSearchDateFromCheckBox);
        stopDateRange = (SearchDateCheckBox) findViewById(R.id.reportToEmailSearchDateToCheckBox);
        resultsNumberOfDriveTextView = (TextView) findViewById(R.id.reportToEmailSearchResultsNumberOfDrives);
        groupByDriveClass = (MyAppCheckBox) findViewById(R.id.reportToEmailGroupByDriveClass);
        groupByVehicleName = (MyAppCheckBox) findViewById(R.id.reportToEmailGroupByVehicleCheckBox);
        reportForEmptyGroup = (MyAppCheckBox) findViewById(R.id.reportToEmailDoReportForEmptyGroups);
        reportToEmailInclSummary = findViewById(R.id.reportToEmailInclSummary);
        reportToEmailInclDetail = findViewById(R.id.reportToEmailInclDetail);
        reportToEmailInclMaps = findViewById(R.id.reportToEmailInclMaps);
        reportToEmailLineItem = findViewById(R.id.reportToEmailLineItem);
        reportToEmailInclCsvData = findViewById(R.id.reportToEmailInclCsvData);
        reportToEmailInclHtmlReport = findViewById(R.id.reportToEmailInclHtmlReport);
        reportToEmailInclPdfReport = findViewById(R.id.reportToEmailInclPdfReport);
        useImperialUnits = findViewById(R.id.reportToEmailChangeReportUnits);
        useLegalSizePdfSheets = findViewById(R.id.reportToEmailUseLegalSizePaper);
        reportToEmailLandscape = findViewById(R.id.reportToEmailLandscape);
        reversOrderDrivesCheckBox = findViewById(R.id.reportToEmailReserveOrderDates);
        reportDescription = findViewById(R.id.reportToEmailReportDescription);
        selectDriveListSourceRadioButton = findViewById(R.id.activity_report_select_drives_from_listing_radio_button);
        selectDrivePeriodRadioButton = findViewById(R.id.activity_report_select_period_radio_button);
        selectDrivePeriodLayout = findViewById(R.id.activity_report_select_period_layout);
        configureColumnsButton = findViewById(R.id.reportToEmailConfigureColumnsButton);

        lockScreenOrientation();
        // A preset choice copies its range into the two date boxes, then refetches drives and
        // rewrites the description once both dates are in place.
        this.dateRangePresetMenu.setTimeRangeChangeListener(new TimeRangeChangeListener() {
            @Override
            public void selectTimeRange(long dateFrom, long dateTo) {
                // The listener is detached while the two dates are written and restored
                // afterwards, so any range event the menu raises in between is not delivered back
                // into this method.
                dateRangePresetMenu.setTimeRangeChangeListener(null);
                startDateRange.setTime(dateFrom);
                stopDateRange.setTime(dateTo);
                dateRangePresetMenu.setTimeRangeChangeListener(this);
                fetchDrives();
                setReportDescriptionPeriod();
            }

            @Override
            public void selectCustomRange(long dateFrom, long dateTo) {

            }
        });
        TimeChangeListener timeChangeListener = new TimeChangeListener() {
            @Override
            public void setTime(long l) {
                // A manual date edit switches the preset menu to its custom option, refetches and
                // describes the new period.
                dateRangePresetMenu.setCustomizableOptionSelected();
                fetchDrives();
                setReportDescriptionPeriod();
            }
        };

        // Both boxes share one listener, so editing either edge of the range triggers the same
        // refetch and description update.
        startDateRange.setTimeChangeListener(timeChangeListener);
        stopDateRange.setTimeChangeListener(timeChangeListener);
        stopDateRange.setStopDateChooser(true);

        // Shared by the three format boxes. The email and create buttons and the two error texts
        // follow whether at least one of CSV, HTML or PDF is checked. The layout options are
        // enabled only when PDF or HTML is checked, because the CSV export receives none of those
        // settings.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button emailButton = (Button) findViewById(R.id.activityCreateReport_createEmailButton);
                Button createReportButton = (Button) findViewById(R.id.activityCreateReport_createReportButton);
                boolean enabled = reportToEmailInclCsvData.isChecked() || reportToEmailInclHtmlReport.isChecked() || reportToEmailInclPdfReport.isChecked();
                emailButton.setEnabled(enabled);
                createReportButton.setEnabled(enabled);
                findViewById(R.id.activityCreateReport_errorTextView).setVisibility(enabled ? View.GONE : View.VISIBLE);
                findViewById(R.id.activityCreateReport_errorTextViewReportTypeMissing).setVisibility(enabled ? View.GONE : View.VISIBLE);
                enableOrDisableHtmlPdfOption(reportToEmailInclPdfReport.isChecked() || reportToEmailInclHtmlReport.isChecked());
            }
        };
        reportToEmailInclMaps.dependsOn(reportToEmailInclDetail);
        useLegalSizePdfSheets.dependsOn(reportToEmailInclPdfReport);
        reportToEmailLandscape.dependsOn(reportToEmailInclPdfReport);
        reportToEmailInclPdfReport.setOnClickListener(onClickListener);
        reportToEmailInclHtmlReport.setOnClickListener(onClickListener);
        reportToEmailInclCsvData.setOnClickListener(onClickListener);

        // The column configuration button is usable only while the line-item box is checked.
        reportToEmailLineItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configureColumnsButton.setEnabled(reportToEmailLineItem.isChecked());
            }
        });

        reportDescription.setLines(3);
        reportDescription.setMaxLines(3);

        // With no listing drives, the listing option is disabled and the period option is clicked
        // as if tapped. Otherwise the listing option is clicked and its label shows the count; for
        // example, 12 drives gives "Use 12 drives from drive listing".
        if (drivesFromDriveList == null || drivesFromDriveList.isEmpty()) {
            selectDriveListSourceRadioButton.setEnabled(false);
            selectDrivePeriodRadioButton.performClick();
        } else {
            selectDriveListSourceRadioButton.performClick();
            String text = "Use " + drivesFromDriveList.size() + " drives from drive listing";
            selectDriveListSourceRadioButton.setText(text);
        }

        // The units box starts from the saved imperial-units preference.
        useImperialUnits.setValue(Prop.getBoolean(this, "prefUseImperialUnits"));
        // Runs every time the screen is created; see checkAndRequestWriteAccess for the prompt
        // loop.
        checkAndRequestWriteAccess();
    }

    /**
     * Shows the explanation dialog only while write storage permission is not granted; when it is
     * granted, nothing happens.
     */
    private void checkAndRequestWriteAccess() {
        int permissionWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            askForWriteAccess();
        }
     }


    private void askForWriteAccess() {
        alert("Permissions Required",
                "Need read/write access to general storage to store reports."
                        + " If you continue without permission you will get an error.\n\n"
                        + "Please grant permission and proceed. Press continue to grant permission",
                new DialogButton("Continue") {
                    @Override
                    public void onClick(DialogInterface di, int arg1) {
                        String[] permissions = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The user's answer comes back to onRequestPermissionsResult under
                        // REQUEST_GENERAL_SETUP_PERMISSIONS.
                        ActivityCompat.requestPermissions(
                                getContext(),
                                permissions,
                                REQUEST_GENERAL_SETUP_PERMISSIONS);                    }
                },
                new DialogButton("Cancel") {
                    // Cancel closes the dialog without requesting anything, which ends the prompt
                    // loop.
                    @Override
                    public void onClick(DialogInterface di, int arg1) {

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For this screen's request code, the result arrays are ignored and the permission is
        // simply checked again. A refusal therefore brings the explanation dialog back until the
        // user grants access or presses Cancel. Other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_GENERAL_SETUP_PERMISSIONS: {
                checkAndRequestWriteAccess();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

        /**
         * Enables or disables every option that only the PDF and HTML generators read. Maps also
         * need the detail box to be enabled, which matches the same flag because detail is set
         * just above.
         */
        private void enableOrDisableHtmlPdfOption(boolean enablePdfReport) {
        groupByDriveClass.setEnabled(enablePdfReport);
        groupByVehicleName.setEnabled(enablePdfReport);
        reportForEmptyGroup.setEnabled(enablePdfReport);
        reportToEmailInclSummary.setEnabled(enablePdfReport);
        reportToEmailLineItem.setEnabled(enablePdfReport);
        configureColumnsButton.setEnabled(enablePdfReport);
        reportToEmailInclDetail.setEnabled(enablePdfReport);
        reportToEmailInclMaps.setEnabled(enablePdfReport && reportToEmailInclDetail.isEnabled());
        reversOrderDrivesCheckBox.setEnabled(enablePdfReport);
        reportDescription.setEnabled(enablePdfReport);
    }
    /**
     * Switches the source to the listing. The report uses the static list directly, the period
     * controls are hidden, and the description becomes the listing's search text, which is null
     * after onDestroy until it is set again.
     */
    public void selectDriveSourceDriveList(View view) {
        drivesToReport = drivesFromDriveList;
        selectDrivePeriodRadioButton.setChecked(false);
        selectDrivePeriodLayout.setVisibility(View.GONE);
        setReportDescription(searchText);
    }

    /**
     * Switches the source to a date period. It shows the period controls, moves the preset menu to
     * its previous year option and rewrites the description from the date boxes.
     */
    public void selectDriveSourceReportPeriod(View view) {
        selectDriveListSourceRadioButton.setChecked(false);
        selectDrivePeriodLayout.setVisibility(View.VISIBLE);
        this.dateRangePresetMenu.changeValue("previous year");
        setReportDescriptionPeriod();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_report_to_email, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the description from the two date boxes. When isAnyDateTime is true for both edges,
     * the text is "Period from - All data". When it is true only for the start, the text reads
     * "before" the stop date. When it is true only for the stop, the text reads "after" the start
     * date. Otherwise both dates are joined with "through".
     */
    private void setReportDescriptionPeriod() {
        if (DateUtil.isAnyDateTime(startDateRange.getDateTime())) {
            if (DateUtil.isAnyDateTime(stopDateRange.getDateTime())) {
                setReportDescription("Period from - All data");
            } else {
                setReportDescription("Period - before " + DateUtil.formatDateMMM_DD_YYYY(stopDateRange.getDateTime()));
            }
        } else if (DateUtil.isAnyDateTime(stopDateRange.getDateTime())) {
            setReportDescription("Period - after " + DateUtil.formatDateMMM_DD_YYYY(startDateRange.getDateTime()));
        } else {
            setReportDescription("Period from " + DateUtil.formatDateMMM_DD_YYYY(startDateRange.getDateTime())
                    + " through " + DateUtil.formatDateMMM_DD_YYYY(stopDateRange.getDateTime()));
        }
    }

    private void setReportDescription(String description) {
        reportDescription.setText(description);
    }


    /**
     * Email path. It writes into a folder named after today under the report root without asking
     * about existing files, then generates the files and opens the share chooser. Two runs on the
     * same day reuse the same folder.
     */
    public void sendEmail(View view) {
        outputDirectory = new File(ControlData.getReportRoot(), createReportDirectoryName());
        processReport(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id ==R.id.menu_item_help) {
            startHelpActivity("activity_reports.html");
            return true;
        }
        if (id==R.id.menu_item_reset_columns) {
            // Asks first; Reset rewrites both column preferences with the defaults from
            // createDefaultColumns.
            alert("Reset Report Columns", "Reset the order of columns in report line report", new DialogButton("Reset") {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    resetColumns();
                }
            }, DialogButton.cancel());
            return true;
        }
        if (id==R.id.menu_item_clear_report_cache) {
            // This is the folder imageProvider caches finished map JPEGs in, so deleting it makes
            // maps render again on the next report.
            File cacheRoot = new File(getContext().getCacheDir(), FINISHED_REPORT_IMAGES );
            try {
                if (!cacheRoot.exists()) {
                    makeToast("Cache already cleared");
                } else {
                    if (!FileUtils.deleteRecursive(cacheRoot)) {
                        askToReportError(
                                "while clear report image cache. Use application manager to clear cache",
                                new IOException("delete " + cacheRoot));
                    } else {
                        makeToast("Image cache cleared");
                    }
                }
                return true;
            } catch (Throwable e) {
                // Any unexpected error leaves the item unhandled by returning false.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the drive index for the current date range on a background task. Only in onPostExecute
     * does the result become the report's drive list, and the count label is updated then, with a
     * warning text when no drives were found.
     */
    private void fetchDrives() {
        new BackgroundTask(getContext()) {
            @Override
            public void doInBackground() throws Exception {
                driveFromSearch = DriveDataManager.readIndexRecords(getContext(),
                        startDateRange.getDateTime(), stopDateRange.getDateTime());
            }

            @Override
            public void onException(Exception e) {
                askToReportError("Failed to get drive list", e);
            }

            @Override
            public void onPostExecute() {
                drivesToReport = driveFromSearch;
                String str = driveFromSearch.isEmpty() ?
                        "Drives: 0 - Report may be empty" :
                        "Drives: " + driveFromSearch.size();
                resultsNumberOfDriveTextView.setText(str);
            }
        }.start();
    }

    /**
     * Entry point for both the email flow and the create-files flow; outputDirectory must already
     * be set. With no format checked, it only shows an alert. Otherwise it clears the attachment
     * list and starts a cancellable task that creates the folder and builds the files. When the
     * task finishes, it opens either the share chooser or a file browser on the folder.
     */
    public void processReport(final boolean createEmail) {
        if ( ! reportToEmailInclPdfReport.isChecked() && ! reportToEmailInclHtmlReport.isChecked() && ! reportToEmailInclCsvData.isChecked()) {
            alert("Specify a Type of Report", "Please specify a type of report",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    });
            return;
        }
        attachments = new ArrayList<>();
        new BackgroundTask(this) {
            boolean reversOrderDate;

            @Override
            public void doInBackground() throws Exception {
                // The order flag is captured into the task before any sorting, so dateCompare
                // reads one value for the whole run.
                reversOrderDate = reversOrderDrivesCheckBox.isChecked();
                // If the folder is missing and mkdirs fails, the task aborts through onException
                // with the folder path in the message.
                if (!outputDirectory.isDirectory()) {
                    if (!outputDirectory.mkdirs()) {
                        throw new IOException("Cannot create report directory " + outputDirectory);
                    }
                }
                // collateReport works on the activity's current list, tagging its records and
                // sorting it in place.
                collateReport(ReportToEmailActivity.this.drivesToReport);
            }

            @Override
            public void onException(Exception e) {
                askToReportError("An error occurred while generating a report", e);
            }

            @Override
            public void onPostExecute() {
                // When isRunnable reports false, the run is treated as cancelled: only a toast is
                // shown, and neither the email nor the browser opens.
                if (isRunnable()) {
                    makeToast("created report");
                    if (createEmail) {
                        createEmailBody();
                        composeEmailAndStartClient();
                    } else {
                        Intent intent = FileBrowserActivity.createFileBrowserIntent(getContext(), outputDirectory, ControlData.getMilesforTaxStorageDirectory());
                        ReportToEmailActivity.this.startActivity(intent);
                    }
                } else {
                    makeToast("Canceled");
                }
            }

            // Picks a grouping from the two group boxes. Each record gets a tag built from its
            // normalized vehicle name, its normalized category, or both joined by "-". For
            // example, vehicle "My Car" with category "Business" gives "my-car-business" and files
            // named "mileage-report-my-car-business". Without grouping, the list is only sorted by
            // date and written as one "mileage-report" set.
            void collateReport(List<DriveIndexRecord> drivesToReport) throws IOException {
                if (groupByVehicleName.isChecked() && groupByDriveClass.isChecked()) {
                    for (DriveIndexRecord rec : drivesToReport) {
                        rec.setTag(normalizeVehicle(rec.getVehicleName()) + "-" + normalizeCategory(rec.getCategory()));
                    }
                    List<MileageRecordGroup> groups = createGroups(drivesToReport);
                    for (MileageRecordGroup g : groups) {
                        createReportCombined(this, g.getRecords(), "mileage-report-" + g.getGroupName());
                    }
                } else if (groupByVehicleName.isChecked()) {
                    for (DriveIndexRecord rec : drivesToReport) {
                        rec.setTag(normalizeVehicle(rec.getVehicleName()));
                    }
                    List<MileageRecordGroup> groups = createGroups(drivesToReport);
                    for (MileageRecordGroup g : groups) {
                        createReportCombined(this, g.getRecords(), "mileage-report-" + g.getGroupName());
                    }
                } else if (groupByDriveClass.isChecked()) {
                    for (DriveIndexRecord rec : drivesToReport) {
                        rec.setTag(normalizeCategory(rec.getCategory()));
                    }
                    List<MileageRecordGroup> groups = createGroups(drivesToReport);
                    for (MileageRecordGroup g : groups) {
                        createReportCombined(this, g.getRecords(), "mileage-report-" + g.getGroupName());
                    }
                } else {
                    Collections.sort(drivesToReport, new Comparator<DriveIndexRecord>() {
                        @Override
                        public int compare(DriveIndexRecord k1, DriveIndexRecord k2) {
                            return dateCompare(k1, k2);
                        }
                    });
                    createReportCombined(this, drivesToReport, "mileage-report");
                }
            }

            // Sorts by tag, then by date, and cuts the sorted list into runs of equal tag,
            // compared ignoring case. Each group therefore holds all drives with that tag in date
            // order. Only tags that occur produce groups, and an empty list gives no groups and so
            // no files.
            private List<MileageRecordGroup> createGroups(List<DriveIndexRecord> drivesToReport) {
                Collections.sort(drivesToReport, new Comparator<DriveIndexRecord>() {
                    @Override
                    public int compare(DriveIndexRecord k1, DriveIndexRecord k2) {
                        int ret = StringUtil.compare(k1.getTag(), k2.getTag());
                        if (ret != 0) {
                            return ret;
                        }
                        return dateCompare(k1, k2);
                    }
                });
                MileageRecordGroup thisGroup = null;
                List<MileageRecordGroup> groups = new ArrayList<>();
                for (DriveIndexRecord rec : drivesToReport) {
                    // Tags are already normalized, so passing them through normalizeCategory again
                    // leaves them unchanged. It would only alter a null tag, turning it into
                    // "no-category".
                    String tag = normalizeCategory(rec.getTag());
                    if (thisGroup == null || !StringUtil.equalsIgnoreCase(tag, thisGroup.getGroupName())) {
                        thisGroup = new MileageRecordGroup(tag);
                        groups.add(thisGroup);
                    }
                    thisGroup.addRecord(rec);
                }
                return groups;
            }

            // Trims and lower-cases the text, then replaces each character that is not a letter or
            // digit with one "-"; for example, "Car #2" becomes "car--2". A null value becomes
            // "no-category". The result holds only letters, digits and "-", and ends up in report
            // file names.
            private String normalizeCategory(String category) {
                if (category != null) {
                    StringBuilder b = new StringBuilder();
                    for (char x : category.trim().toLowerCase().toCharArray()) {
                        if (Character.isLetterOrDigit(x)) {
                            b.append(x);
                        } else {
                            b.append("-");
                        }
                    }
                    return b.toString();
                } else {
                    return "no-category";
                }
            }

            // Same mapping as normalizeCategory, except that a null vehicle name becomes
            // "default-vehicle".
            private String normalizeVehicle(String vehicleName) {
                if (vehicleName != null) {
                    StringBuilder b = new StringBuilder();
                    for (char x : vehicleName.trim().toLowerCase().toCharArray()) {
                        if (Character.isLetterOrDigit(x)) {
                            b.append(x);
                        } else {
                            b.append("-");
                        }
                    }
                    return b.toString();
                } else {
                    return "default-vehicle";
                }
            }

            // Orders by travel date, oldest first, or newest first when the reverse box was
            // checked at task start.
            private int dateCompare(DriveIndexRecord k1, DriveIndexRecord k2) {
                if (reversOrderDate) {
                    return DateUtil.longCompare(k2.getTravelDate(), k1.getTravelDate());
                } else {
                    return DateUtil.longCompare(k1.getTravelDate(), k2.getTravelDate());
                }
            }

            // Writes one file per checked format for the given drives, named fileName plus ".pdf",
            // ".html" or ".csv", and adds each file to the attachments. An empty list is skipped
            // unless the empty-group box is checked.
            private void createReportCombined(TaskController taskController, List<DriveIndexRecord> rs, String fileName) throws IOException {
                if (rs.isEmpty() && ! reportForEmptyGroup.isChecked()) {
                    return;
                }
                // Columns come from the saved checked-items preference, falling back to the
                // default checked columns when it is empty. The default array holds each column's
                // key when that column is checked and 0 otherwise, so the first five entries are
                // 0, 1, 0, 0 and 64.
                String key = Prop.getString(getContext(), "prefLineItemReportCheckItems");
                int[] intArrayFromString = getCheckedColumnsAsIntArray(createDefaultColumns());
                if (!StringUtil.isEmpty(key)) {
                    try {
                        intArrayFromString = StringUtil.getIntArrayFromString(key, intArrayFromString);
                    }catch (Exception e) {
                        Syslog.e(e);
                        intArrayFromString = StringUtil.getIntArrayFromString(key, intArrayFromString);
                    }
                }
                // PDF and HTML receive the same column array and imageProvider, while the CSV
                // export receives only the drives.
                if (reportToEmailInclPdfReport.isChecked()) {
                    File pdfFile = new File(outputDirectory, fileName + ".pdf");
                    PdfReportGenerator reportGenerator = createPdfReporter(pdfFile);
                    reportGenerator.setRecords(rs);
                    reportGenerator.createReport(taskController, intArrayFromString, imageProvider);
                    addAttachment(pdfFile);
                }
                if (reportToEmailInclHtmlReport.isChecked()) {
                    File htmlFile = new File(outputDirectory, fileName + ".html");
                    HtmlReportGenerator reportGenerator = createHtmlReporter(htmlFile);
                    reportGenerator.setRecords(rs);
                    reportGenerator.createReport(taskController, intArrayFromString, imageProvider);
                    addAttachment(htmlFile);
                }

                if (reportToEmailInclCsvData.isChecked()) {
                    File csvFile = new File(outputDirectory, fileName + ".csv");
                    MileageExporter mileageExporter = new MileageExporter();
                    mileageExporter.exportToCsv(getContext(), csvFile, rs, true);
                    addAttachment(csvFile);
                }
            }
        }.start("Generating Report",
                "Reports with new map images and or PDF format may take a while. "
                        + "Press cancel to stop generating the report");
    }

    /**
     * Supplies a JPEG map of one drive to the report generators while the report task runs. It
     * first tries the cached file named after the trip id in the finished-images folder, and
     * renders a new image only when nothing was read. If rendering cannot create an image, the
     * method returns null.
     */
    ImageProvider imageProvider = new ImageProvider() {
        @Override
        public byte[] getJpegImage(DriveIndexRecord rec) {
            // The origin marker is opaque green and the destination marker is red.
            Bitmap origIcon = AndroidLayoutUtil.getLocationIcon(getContext(), 0xFF00AA00);
            Bitmap destIcon = AndroidLayoutUtil.getLocationIcon(getContext(), Color.RED);
            BufferedFileInputStream imageFromDiskStream = null;
            OutputStream imageToDiskStream = null;
            long now = System.currentTimeMillis();
            // Fifteen minutes, or 900000 ms. For example, a drive starting at time T and lasting
            // 30 minutes counts as trusted only from T plus 45 minutes on. Untrusted drives
            // neither read from nor write to the cache.
            long bufferNearEndOfDrive = 1000 * 60 * 15;
            // only cache images of drives that ended more than the buffer time ago
            boolean trust_cache = rec.getTravelDate() + rec.getDurationMs() + bufferNearEndOfDrive <= now;
            byte[] imageBytesFromCache = null;
            File folder = new File(getContext().getCacheDir(), FINISHED_REPORT_IMAGES);
            File saveFile = new File(folder, rec.getTripId() + ".jpg");
            if (saveFile.exists() && trust_cache) {
                try {
                    imageFromDiskStream = new BufferedFileInputStream(saveFile);
                    // The buffer is sized from available() and filled by a single read; a count
                    // mismatch is only logged.
                    int available = imageFromDiskStream.available();
                    imageBytesFromCache = new byte[available];
                    int numberOfBytesRead = imageFromDiskStream.read(imageBytesFromCache);
                    if (numberOfBytesRead != available) {
                        Syslog.e("unable to fully read jpeg file " + saveFile);
                    }
                } catch (Exception e) {
                    Syslog.e(e);
                } finally {
                    if (imageFromDiskStream != null) {
                        try {
                            imageFromDiskStream.close();
                        } catch (Exception eee) {
                            Syslog.e(eee);
                        }
                    }
                }
            }
            if (imageBytesFromCache == null) {
                try {
                    // Renders a 600 by 450 image keyed on the trip id. The bounds cover both the
                    // GPS path and the two end markers, so a drive without a GPS file still gets a
                    // map framing its origin and destination.
                    MapImageGenerator generator = new MapImageGenerator(getContext(), "unmarked_report_images");
                    List<GpsFileRecord> recs;
                    try {
                        recs = GpsDataManager.readObdGpsFile(getContext(), rec);
                    } catch (IOException ioEe) {
                        // may not have GPS data file for the drive
                        Syslog.i("no Gps data for map - skipping" + rec.getTripId());
                        recs = new ArrayList<>();
                    }
                    List<StaticMapIcon> markers = new ArrayList<>();
                    markers.add(new StaticMapIcon(rec.getOrigin(), origIcon, rec.getOriginLat(), rec.getOriginLng()));
                    markers.add(new StaticMapIcon(rec.getDestination(), destIcon, rec.getDestLat(), rec.getDestLng()));
                    generator.setDimensions(600, 450);
                    generator.setCacheKey(rec.getTripId());
                    generator.adjustBoundsForPath(recs);
                    generator.adjustBoundsForPath(markers);
                    // When no image can be created, the method returns here with null, because
                    // nothing was read from the cache.
                    boolean generated = generator.createImage();
                    if (!generated) {
                        Syslog.e("Cannot fetch or create image - need to be on line");
                        return imageBytesFromCache;
                    }
                    generator.drawPath(recs);
                    generator.drawMarkers(markers);
                    imageBytesFromCache = generator.getJpeg();
                    // Only trusted drives are stored, and only when the JPEG is longer than 20
                    // bytes. If the folder cannot be created, that is logged, the write then fails
                    // into the catch below, and the rendered bytes are still returned.
                    if (trust_cache && imageBytesFromCache != null && imageBytesFromCache.length > 20) {
                        if (!folder.exists() && !folder.mkdirs()) {
                            Syslog.e("cannot create image cache directory");
                        }
                        imageToDiskStream = new BufferedFileOutputStream(saveFile);
                        imageToDiskStream.write(imageBytesFromCache);
                        imageToDiskStream.close();
                    }
                } catch (Exception e) {
                    Syslog.e(e);
                    if (imageToDiskStream != null) {
                        try {
                            imageToDiskStream.close();
                        } catch (Exception eee) {
                            Syslog.e(eee);
                        }
                    }
                }
            }
            return imageBytesFromCache;
        }
    };

    /**
     * Turns the file into a Uri through FileUtils and records it for the email. A failure is
     * reported to the user, and the remaining files are still processed.
     */
    public void addAttachment(File file) {
        try {
            Uri uri = FileUtils.uriFromFile(this, file);
            attachments.add(uri);
        } catch (Exception e) {
            askToReportError("Failed to attach file " + file, e);
        }
    }

    /**
     * Creates a column checkbox whose view id is the column key, so reading ids back yields column
     * keys. The order of additions is the default display order.
     */
    private CheckBox add(List<CheckBox> checkItems, String label, int key) {
        CheckBox checkBox = new MyAppCheckBox(this);
        checkBox.setText(label);
        checkBox.setId(key);
        checkItems.add(checkBox);
        return  checkBox;
    }

    private CheckBox add(List<CheckBox> checkItems, String label, int key, boolean checkedByDefault) {
        CheckBox checkBox = add(checkItems, label, key);
        checkBox.setChecked(checkedByDefault);
        return checkBox;
    }

    /**
     * Defines the 17 report columns in default order. Each key is a distinct power of two, from 1
     * up to 65536. Seven are checked by default: date only, truncated addresses, distance,
     * duration, classification, rate and mileage expense. Every call builds a fresh set of views,
     * so changes made through one caller's boxes do not affect another's.
     */
    public List<CheckBox> createDefaultColumns() {
        List<CheckBox> checkItems = new ArrayList<>();
        add(checkItems, "Line number", 32768);
        CheckBox colDate = add(checkItems, "Date only", 1, true);
        CheckBox colDateTime = add(checkItems, "Date and Time", 2);
        CheckBox colFullRoutes = add(checkItems, "Addresses", 4, false);
        CheckBox colRoutes = add(checkItems, "Addresses (trunc. line)", 64, true);
        add(checkItems, "Distance", 16, true);
        add(checkItems, "Duration", 8, true);
        add(checkItems, "Classification", 32, true);
        add(checkItems, "Rate", 4096, true);
        add(checkItems, "Mileage Expense", 128, true);
        add(checkItems, "Total Expense", 65536,false);
        add(checkItems, "Odometer", 8192,false);
        add(checkItems, "Parking", 1024,false);
        add(checkItems, "Tolls", 16384,false);
        add(checkItems, "Note", 2048);
        add(checkItems, "Autostarter Name", 256);
        add(checkItems, "Vehicle Name", 512);
        // Date only and Date and Time exclude each other. Checking one unchecks the other, but
        // unchecking one leaves both off.
        colDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colDate.isChecked()) {
                    colDateTime.setChecked(false);
                }
            }
        });
        colDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colDateTime.isChecked()) {
                    colDate.setChecked(false);
                }
            }
        });

        // Full and truncated addresses exclude each other in the same way.
        colFullRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colFullRoutes.isChecked()) {
                    colRoutes.setChecked(false);
                }
            }
        });
        colRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colRoutes.isChecked()) {
                    colFullRoutes.setChecked(false);
                }
            }
        });

        return checkItems;
    }

    /**
     * The email text names the user's address and the report period. The period wording follows
     * the check state of the two date boxes, not isAnyDateTime; for example, checking only the
     * start gives "drives after" that date.
     */
    private void createEmailBody() {
        emailBody = new StringBuilder();
        emailBody.append("Here is the mileage report for user " + ControlData.getEmail() + ". ");
        if (startDateRange.isChecked() && stopDateRange.isChecked()) {
            emailBody.append("The report period is from " + df.format(startDateRange.getDateTime()) + " through " + df.format(stopDateRange.getDateTime()));
        } else if (startDateRange.isChecked()){
            emailBody.append("The report period drives after " + df.format(startDateRange.getDateTime()));
        } else if (stopDateRange.isChecked()) {
            emailBody.append("The report period drives before " + df.format(stopDateRange.getDateTime()));
        } else {
            emailBody.append("The report period was not specified so all drives are included");
        }
        emailBody.append(".\n\n");
        emailBody.append("The reports are in the attachments.\n");
    }

    /**
     * Builds a plain-text share intent with a subject, the body and every attachment added as a
     * stream. It uses ACTION_SEND for zero or one attachment and ACTION_SEND_MULTIPLE for more. If
     * no app can be started, a complaint is shown and the error is logged.
     */
    private void composeEmailAndStartClient() {
        SpannableString emailBodyText = new SpannableString(emailBody.toString());
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setSubject("MilesforTax report")
                .setText(emailBodyText)
                .setChooserTitle("MilesforTax report");
        if (!attachments.isEmpty()) {
            for (Uri uri: attachments) {
                intentBuilder.addStream(uri);
            }
        }
        Intent intent = intentBuilder.getIntent()
                .setAction( attachments.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (Throwable e) {
            complain("cannot start email Activity to send email");
            Syslog.e(e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Clears the instance drive list and the static search text.
        drivesToReport = null;
        searchText = null;
        super.onDestroy();
    }

    /**
     * Create-files path. It makes sure the report root exists, then lets the user pick or name an
     * output folder under it, with today's folder name suggested. An existing file at the chosen
     * path must be deleted first, and a non-empty folder needs approval to overwrite. Anything
     * else goes straight to report generation without email.
     */
    public void createFiles(View view) {
        File file = ControlData.getReportRoot();
        if (!file.exists() && !file.mkdirs()) {
            complain("cannot create or use the report directory - please delete or rename it");
            return;
        }
        final FileBrowserFileChooser fileChooser = new FileBrowserFileChooser(this);
        fileChooser.configureSelectDirectory();
        fileChooser.setFileRoots(ControlData.getReportRoot());
        fileChooser.setCurrent(file);
        fileChooser.setFileName(createReportDirectoryName());
        fileChooser.show("Select Report Output Directory", new DialogButton("Continue") {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                outputDirectory = fileChooser.getFile();
                if (outputDirectory.isFile()) {
                    askToDeleteFileBlockingDirectory();
                } else {
                    if (outputDirectory.exists() && FileUtils.listFileOrEmpty(outputDirectory).length > 0) {
                        askToOverwriteReport();
                    } else {
                        processReport(false);
                    }
                }
            }
        });
    }

    private void askToDeleteFileBlockingDirectory() {
        alert("The Output is a File", outputDirectory + "\n"
                        + "Output directory is a file and needs to be a directory. If you continue the file will be deleted and replaced with a directory\n\nContinue?",
                new DialogButton("Continue") {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Deletes the file and creates a folder in its place. Either failure is
                        // reported and stops the flow before any report work starts.
                        if (!outputDirectory.delete()) {
                            askToReportError("Cannot delete file",
                                    new IOException("cannot delete file blocking output directory for report"));
                        } else if (!outputDirectory.mkdirs()) {
                            askToReportError("Cannot create output file",
                                    new IOException("cannot create directory for report after deleting a file"));
                        } else {
                            processReport(false);
                        }
                    }
                }, new DialogButton("Dismiss") {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
    }

    private void askToOverwriteReport() {
        alert("Overwrite Reports", outputDirectory + "\n"
                        + "Output directory exists and has files... Some files may be overwritten.\n" + "Continue?",
                new DialogButton("Continue") {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        processReport(false);
                    }

                }, new DialogButton("Dismiss")  {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
    }

    /**
     * The name is "report_" plus the local date as yyyyMMdd, giving one folder per day.
     */
    private String createReportDirectoryName() {
        return "report_" + DateUtil.getLocalTimeFormatter("yyyyMMdd")
                .format(System.currentTimeMillis());
    }

    public void showFiles(View view) {
        Intent intent = FileBrowserActivity.createFileBrowserIntent(this, ControlData.getReportRoot(), ControlData.getMilesforTaxStorageDirectory());
        startActivity(intent);
    }

    /**
     * Encodes the logo as a JPEG at quality 100 for the generators; returns null when closing the
     * stream throws.
     */
    private byte[] getImageLogo() {
        try {
            Bitmap imageBitmap =  BitmapFactory.decodeResource(this.getResources(), R.drawable.mft_logo_white);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
            return os.toByteArray();
        } catch (IOException ee) {
            Syslog.e(ee);
        }
        return null;
    }

    /**
     * Configures a PDF generator from the screen state. Legal size gives 8.5 by 14, legal and
     * landscape gives 14 by 8.5, and landscape alone gives 11 by 8.5; with neither box checked,
     * the generator's own size stands. The description text is passed as filter keywords. This
     * runs once per group, so the logo and rate files are read again for each group.
     */
    private PdfReportGenerator createPdfReporter(File pdfFile) throws IOException {
        PdfReportGenerator reportgenerator = new PdfReportGenerator(this, pdfFile);
        reportgenerator.setImageLogo(getImageLogo());
        reportgenerator.setUseImperial(useImperialUnits.isChecked());
        reportgenerator.setEmail(ControlData.getEmail());
        reportgenerator.setFirstName(ControlData.getFirstName());
        reportgenerator.setLastName(ControlData.getLastName());
        reportgenerator.setRegionTaxYears(MileageRateDataManager.readFiles(this));
        if (useLegalSizePdfSheets.isChecked()) {
            reportgenerator.setPaperSize(8.5f, 14.0f);
            if (reportToEmailLandscape.isChecked()) {
                reportgenerator.setPaperSize(14.0f, 8.5f);
            }
        } else if (reportToEmailLandscape.isChecked()) {
            reportgenerator.setPaperSize(11.0f, 8.5f);
        }
        reportgenerator.setFilterKeywords(reportDescription.getText());
        reportgenerator.setGenerateSummary(reportToEmailInclSummary.isChecked());
        reportgenerator.setGenerateLineItem(reportToEmailLineItem.isChecked());
        reportgenerator.setGenerateMapDetail(reportToEmailInclDetail.isChecked());
        reportgenerator.setIncludeMaps(reportToEmailInclMaps.isChecked());
        return reportgenerator;
    }

    /**
     * Same setup as the PDF generator, without the user's name, email or paper settings.
     */
    private HtmlReportGenerator createHtmlReporter(File htmlFile) {
        HtmlReportGenerator reportgenerator = new HtmlReportGenerator(this, htmlFile);
        reportgenerator.setImageLogo(getImageLogo());
        reportgenerator.setUseImperial(useImperialUnits.isChecked());
        reportgenerator.setRegionTaxYears(MileageRateDataManager.readFiles(this));
        reportgenerator.setFilterKeywords(reportDescription.getText());
        reportgenerator.setGenerateSummary(reportToEmailInclSummary.isChecked());
        reportgenerator.setGenerateLineItem(reportToEmailLineItem.isChecked());
        reportgenerator.setGenerateMapDetail(reportToEmailInclDetail.isChecked());
        reportgenerator.setIncludeMaps(reportToEmailInclMaps.isChecked());
        return reportgenerator;
    }

    /**
     * Returns column keys in list order; the defaults give 32768, 1, 2, 4, 64, 16 and so on.
     */
    private int [] getColumnOrderAsIntArray(List<CheckBox> allItems) {
        int[] values = new int[allItems.size()];
        for (int i = 0; i< allItems.size(); i++) {
            values[i] = allItems.get(i).getId();
        }
        return values;
    }

    /**
     * Returns an array of the same length as the list, with 0 marking an unchecked column.
     */
    private int [] getCheckedColumnsAsIntArray(List<CheckBox> allItems) {
        int[] values = new int[allItems.size()];
        for (int i = 0; i< allItems.size(); i++) {
            CheckBox checkBox = allItems.get(i);
            values[i] = checkBox.isChecked() ? checkBox.getId() : 0;
        }
        return values;
    }

    /**
     * Loads the saved order and checks, falling back to the defaults when a preference is unset.
     * The last setDisplayOrder then reorders the list by the checked options, as the Sort action does.
     */
    public ReportColumnOrderSelector createColumnOrderChecklist() {
        ReportColumnOrderSelector columnOrderChecklist = new ReportColumnOrderSelector(getContext());
        List<CheckBox> allItems = createDefaultColumns();
        // The defaults are captured before the saved preferences are applied, so they serve as the
        // fallback when a preference is unset.
        int[] defaultOrder = getColumnOrderAsIntArray(allItems);
        int[] defaultCheckedItems = getCheckedColumnsAsIntArray(allItems);
        for (CheckBox allItem: allItems) {
            AndroidLayoutUtil.setPaddingDips(allItem, 15);
            columnOrderChecklist.addView(allItem);
        }

        String keyDisplayOrder = Prop.getString(this, "prefLineItemReportDisplayOrder");
        // Uses defaultOrder as the fallback for the saved order string.
        int [] orderItems = StringUtil.getIntArrayFromString(keyDisplayOrder, defaultOrder);

        String key = Prop.getString(this, "prefLineItemReportCheckItems");
        int[] intArrayFromString = StringUtil.getIntArrayFromString(key, defaultCheckedItems);

        columnOrderChecklist.setDisplayOrder(orderItems);
        columnOrderChecklist.setCheckedItems(intArrayFromString);
        columnOrderChecklist.setDisplayOrder(columnOrderChecklist.getCheckedOptions());
        return columnOrderChecklist;
    }

    /**
     * Shows the column dialog: an explanation, a Sort row that reorders the list by
     * getCheckedOptions, and the selector itself. Save stores both the order and the checks, Reset
     * restores the defaults, and Cancel leaves the preferences as they were.
     */
    public void arrangeColumns(View view) {
        LinearLayout linearLayout = new LinearLayout(this);
        final ReportColumnOrderSelector columnOrderSelector = createColumnOrderChecklist();
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        MyAppTextView description = new MyAppTextView(this);
        description.setText("Select columns to display in the line item report. "
                + "Checked items are displayed. Items nearer the top of the list are listed first in the table." );
        linearLayout.addView(description);

        LinearLayout sortActionItem = new LinearLayout(this);
        sortActionItem.setOrientation(LinearLayout.HORIZONTAL);
        AppCompatTextView textView = AndroidLayoutUtil.createLabel(this, R.dimen.edit_drive_label_medium, "Sort");
        AppCompatImageView imageView = new AppCompatImageView(this);
        imageView.setImageResource(R.drawable.ic_sort_columns_icon);
        imageView.setColorFilter(Color.WHITE);
        AndroidLayoutUtil.setPaddingDips(imageView, 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        sortActionItem.addView(textView, params);
        sortActionItem.addView(imageView);
        sortActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                columnOrderSelector.setDisplayOrder(columnOrderSelector.getCheckedOptions());
                makeToast("Sorted by checked items");
            }
        });
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(sortActionItem, headerParams);
        linearLayout.addView(columnOrderSelector);
        columnOrderSelector.setBorderColor(Color.GRAY);
        AndroidLayoutUtil.setPaddingDips(linearLayout,15 );
        alertCancellable("Choose or arrange columns", linearLayout, new DialogButton("Save"){


            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                saveColumnOrder(columnOrderSelector.getDisplayOrder(), columnOrderSelector.getCheckedOptions());
                makeToast("Columns saved");
            }
        }, new DialogButton("Cancel") {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }, new DialogButton("Reset"){


            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                resetColumns();
                makeToast("Columns reset");
            }
        });
    }

    /**
     * Stores the display order and the checked keys as strings; createColumnOrderChecklist and
     * createReportCombined read them back.
     */
    private void saveColumnOrder(int[] intArrayFromString, int[] checkedOptions) {
        Prop.setString(this, "prefLineItemReportDisplayOrder", StringUtil.getStringFromIntArray(intArrayFromString));
        Prop.setString(this, "prefLineItemReportCheckItems", StringUtil.getStringFromIntArray(checkedOptions));
    }

    /**
     * Writes the defaults from a fresh createDefaultColumns into both preferences; an open
     * dialog's views are not changed by this.
     */
    private void resetColumns() {
        List<CheckBox> defaultColumns = createDefaultColumns();
        int[] columnOrderAsIntArray = getColumnOrderAsIntArray(defaultColumns);
        int[] checkedOptions = getCheckedColumnsAsIntArray(defaultColumns);
        saveColumnOrder(columnOrderAsIntArray, checkedOptions);
        makeToast("Columns Reset");
    }
}
