/*
 * Edits one mileage rate table: its title, date range, six per-category rates, distance unit,
 * region code, currency code and currency symbol. The caller hands the table over through the
 * static reference, and onCreate copies it into the widgets with setData, then marks them clean so
 * isModified only sees later edits. save writes the widget values back into the same
 * MileageRateData object and persists it with MileageRateDataManager. Menu and button handlers
 * publish the saved table as a zip upload after validation, refresh it from the server by its
 * server file id, or apply it to drives in its date range once no edits are pending.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.ZipOutputFileManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.MileageRateDateTimeCalendarView;
import com.solvenix.support.MileageRateEditText;
import com.solvenix.support.MileageRateEditorRateEditText;
import com.solvenix.support.MileageUnitSelector;
import com.solvenix.support.TextChangeListener;
import com.solvenix.support.TimeChangeListener;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

@ContentView(R.layout.activity_mileage_rate_editor)
@UIEIgnored
public class MileageRateEditActivity extends MileageRateUpdateActivity {

    private ClearableEditText title;
    private MileageRateDateTimeCalendarView startDate;
    private MileageRateDateTimeCalendarView endDate;
    private MileageRateEditorRateEditText businessRate;
    private MileageRateEditorRateEditText   charityRate;
    private MileageRateEditorRateEditText medicalRate;
    private MileageRateEditorRateEditText relocationRate;
    private MileageRateEditorRateEditText otherRate;
    private MileageRateEditorRateEditText   unclassifiedRate;

    private Button updateDrives;
    private Button updateButton;
    /**
     * The table being edited, taken from reference in onCreate. save mutates this object in place,
     * and the upload, update and delete paths all read from it.
     */
    private MileageRateData data;
    private MileageUnitSelector  distanceUnitSelector;
    private MileageRateEditText currencyCode;
    private MileageRateEditText currencySymbol;
    private MileageRateEditText regionCodeEditText;

    /**
     * Static handoff slot, set by setReference before the activity starts and read once by
     * onCreate. setData dereferences it at once, so it must be non-null when onCreate runs.
     * onDestroy clears it.
     */
    private static MileageRateData reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mileage_rate_editor);
        lockScreenOrientation();

        title = (ClearableEditText) findViewById(R.id.content_mileage_rate_title);
        startDate = (MileageRateDateTimeCalendarView) findViewById(R.id.content_mileage_rate_start_date);
        endDate = (MileageRateDateTimeCalendarView) findViewById(R.id.content_mileage_rate_end_date);
        // Both date pickers use UTC formatting, matching the UTC formatters used when date ranges
        // are shown in the drive-update dialogs.
        startDate.setUtcFormatter(true);
        endDate.setUtcFormatter(true);


        businessRate = (MileageRateEditorRateEditText) findViewById(R.id.content_mileage_rate_business_rate);
        charityRate = (MileageRateEditorRateEditText) findViewById(R.id.content_mileage_rate_charity_rate);
        medicalRate = (MileageRateEditorRateEditText) findViewById(R.id.content_mileage_rate_medical_rate);
        relocationRate = (MileageRateEditorRateEditText) findViewById(R.id.content_mileage_rate_relocation_rate);
        otherRate = (MileageRateEditorRateEditText) findViewById(R.id.content_mileage_rate_other_rate);
        unclassifiedRate = (MileageRateEditorRateEditText) findViewById(R.id.content_mileage_rate_unclassified_rate);
        updateDrives = (Button) findViewById(R.id.content_mileage_rate_update_drives_button);
        updateButton = (Button) findViewById(R.id.content_mileage_rate_update_button);

        currencyCode = (MileageRateEditText) findViewById(R.id.content_mileage_rate_currency_code);
        currencySymbol = (MileageRateEditText) findViewById(R.id.content_mileage_rate_currency_symbol);
        regionCodeEditText = (MileageRateEditText) findViewById(R.id.content_mileage_rate_region_code);

        distanceUnitSelector = (MileageUnitSelector) findViewById(R.id.content_mileage_rate_distance_unit);
        // Switching the unit pushes the imperial flag to all six rate fields through
        // changeMileageUnits, so every rate field follows the selector.
        distanceUnitSelector.setOptionChangeListener(new MileageUnitSelector.OptionChangeListener() {
            @Override
            public void optionChanged(boolean imperial) {
                changeMileageUnits(imperial);
            }
        });
        // One shared listener: any text change in the title or a rate field re-evaluates whether
        // the update-drives button may be enabled.
        TextChangeListener     textChangeListener = new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                checkEnableUpdateDrive();
            }
        };
        businessRate.addTextChangedListener(textChangeListener);
        charityRate.addTextChangedListener(textChangeListener);
        medicalRate.addTextChangedListener(textChangeListener);
        relocationRate.addTextChangedListener(textChangeListener);
        otherRate.addTextChangedListener(textChangeListener);
        unclassifiedRate.addTextChangedListener(textChangeListener);
        title.addTextChangedListener(textChangeListener);
        // Date changes go through the same check as text changes, so editing either date also
        // disables update-drives until the table is saved.
        TimeChangeListener timeChangeListener = new TimeChangeListener() {
            @Override
            public void  setTime(long time) {
                checkEnableUpdateDrive();
            }
        };
        startDate.setChangeListener(timeChangeListener);
        endDate.setChangeListener(timeChangeListener);
        title.setLines(2);

        // Loads the referenced table into the widgets and resets their modified baselines.
        setData(reference);

        // These lengths of 3, 1 and 2 match the checks that beginDialogToUploadTable applies to
        // the saved data before publishing.
        currencyCode.setExpect(3, "3 Character currency code required");
        currencySymbol.setExpect(1, "1 Character currency symbol is required");
        regionCodeEditText.setExpect(2, "2 Character region code is required");
        regionCodeEditText.setAlphaOrLetterOnly();
        currencySymbol.setAlphaOrLetterOnly();
        // Runs on every focus change, gaining or losing. The rate fields are refreshed with
        // whatever currency code is typed at that moment.
        currencyCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                changeCurrencyCode(currencyCode.getValue());
            }
        });

    }


    /**
     * Pushes the imperial flag to each of the six rate fields. The unit selector calls this on
     * every change.
     */
    private void changeMileageUnits(boolean imperial) {
        businessRate.setUseImperial(imperial);
        charityRate.setUseImperial(imperial);
        medicalRate.setUseImperial(imperial);
        relocationRate.setUseImperial(imperial);
        otherRate.setUseImperial(imperial);
        unclassifiedRate.setUseImperial(imperial);
    }

    /**
     * Gives each rate field the same currency code. It runs on load from setData and whenever the
     * currency field's focus changes.
     */
    private void changeCurrencyCode(String currencyCode) {
        businessRate.setCurrencyCode(currencyCode);
        charityRate.setCurrencyCode(currencyCode);
        medicalRate.setCurrencyCode(currencyCode);
        relocationRate.setCurrencyCode(currencyCode);
        otherRate.setCurrencyCode(currencyCode);
        unclassifiedRate.setCurrencyCode(currencyCode);
    }

    /**
     * Must be called before launching this activity, because onCreate reads the value immediately
     * and onDestroy sets it back to null.
     */
    public static void setReference(MileageRateData reference) {
        MileageRateEditActivity.reference = reference;
    }

    /**
     * Update-drives is enabled only while isModified is false. Drives are updated from the saved
     * data object, so unsaved field edits would not be applied.
     */
    private void checkEnableUpdateDrive() {
        updateDrives.setEnabled(!isModified());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_mileage_rate_edit,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The publish item is enabled only when ControlData reports uploads are enabled. This runs
        // each time the menu is prepared, so the state is re-read every time.
        MenuContentAppender.setMenuEnabled(menu, ControlData.isUploadEnabled(), R.id.menu_item_publish_tax_rate);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the help branch returns true directly; the other branches fall through and return
        // the superclass result.
        int id = item.getItemId();

        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_mileage_rates.html");
            return true;
        } else if (id == R.id.menu_item_tax_rate_update_drives) {
            // Passes a null view into the same handler the button uses, so the unsaved-changes
            // check applies here too.
            updateAppliedDrive(null);
        }
        else if (id == R.id.menu_item_publish_tax_rate) {
            beginDialogToUploadTable();
        }
        else if (id == R.id.menu_item_tax_rate_report_issue) {
            // The report text combines the region code currently typed in the widget with the tax
            // year of the data object.
            startIssueReportWithScreenShot(true, "Issue with mileage rate region_code=" + regionCodeEditText.getValue() + " period=" + data.getTaxYear() + "\n");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the saved data object, not the widgets, so unsaved edits are neither checked nor
     * uploaded. The first failed check shows its message and stops; sendData runs only if every
     * check passes.
     */
    private void beginDialogToUploadTable() {
        // Earliest accepted start date, derived from the current time by DateUtil.getStartOfYear
        // with an offset of -3.
        long minDate = DateUtil.getStartOfYear(System.currentTimeMillis(), -3);

        if (!expect(data.getRegionCode(), 2)) {
            complain("2 Character region code is required");
        }
        else if (!(StringUtil.equalsIgnoreCase(data.getDistanceUnit(), "mi") ||  StringUtil.equalsIgnoreCase(data.getDistanceUnit(), "km"))) {
            complain("Distance unit must be miles or km");
        }
        else if (!expect(data.getCurrencyCode(), 3)) {
            complain("3 Character currency Code is required");
        }
        else if (!expect(data.getCurrencySymbol(), 1)) {
            complain("1 Character currency Symbol is required");
        }

        else if (data.getStartDate() < minDate) {
            complain("Start date is too early");
        }
        else if (data.getEndDate() < data.getStartDate() || data.getEndDate() > data.getStartDate() + DateUtil.daysToMillis(366)) {
            complain("End date must be 1 year from start date");
        }
        else if (StringUtil.isEmpty(data.getTitle())) {
            complain("Title is empty - it is required");
        }
        else if (StringUtil.isEmpty(data.getDescription())) {
            complain("Description is empty - it is required");
        }
        else if (businessRate.getValue() <= 0) {
            complain("Business rate is required and cannot be zero");
        }

        else {
            sendData();
        }
    }

    private void sendData() {

        // Builds the upload zip in memory in a background task. The zip holds a manifest.json made
        // from a fresh ticket request and the table as JSON, named from region and tax year, for
        // example rate_GB_<taxYear>.json.
        new BackgroundTask(this) {

            String message;
            @Override
            public void doInBackground() throws Exception {

                long now = System.currentTimeMillis();
                PropertyData       propertyData = ControlData.createRequestForTicket(false);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ZipOutputFileManager zipOutputFileManager = new ZipOutputFileManager(bos);
                zipOutputFileManager.addZipContents("manifest.json", propertyData.toJSON(true).getBytes());

                PropertyData upload = new PropertyData();
                data.writeTo(upload);
                zipOutputFileManager.addZipContents("rate_" + data.getRegionCode() + "_"
                                + data.getTaxYear() + ".json",
                        upload.toJSON(true).getBytes());
                // The zip manager and stream are closed before bos.toByteArray() is read, so the
                // archive is finished before its bytes are taken.
                zipOutputFileManager.close();
                bos.close();

                // The upload name embeds a file id built from the time captured at the start of
                // doInBackground.
                String uploadName = "mileageRate_table_" +  FileUtils.createFileIdNoUtc(now) + ".zip";
                HttpHandler httpHandler = new HttpHandler(HttpCategory.LOG_DATA);
                // Sends the zip bytes with the account email and password as extra name/value
                // pairs alongside the file.
                httpHandler.uploadDataFile("uploadMileageRateTable.jsp", uploadName, bos.toByteArray(),
                        "username", ControlData.getEmail(),
                        "password", ControlData.getPassword());

                // A server message is read only when the trimmed response looks like a JSON
                // object. Parse errors are logged and swallowed, so the upload still counts as
                // done and message stays null.
                try {
                    String resp = new String(httpHandler.getBytes());
                    resp = resp.trim();
                    if (resp.startsWith("{") && resp.contains("}")) {
                        PropertyData tmp = httpHandler.toPropertiesData();
                        message = tmp.getMessage();
                    }
                }
                catch (Exception e) {
                    Syslog.e(e);
                }
            }

            @Override
            public void onException(Exception e) {
                // Offers to report the failure along with the exception.
                askToReportError("Failed to upload mileage table", e);
            }

            @Override
            public void onPostExecute() {
                // Falls back to "upload completed" when the server gave no message.
                taskComplete("Issue Report", StringUtil.isEmpty(message) ? "upload completed" : message,
                        new DialogButton("OK") {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // After a successful publish, OK returns to the main activity and
                                // clears the back stack.
                                goToMainActivityAndClearActivityStack();
                            }
                        });

            }
        }.start();

    }

    // true when value is non-empty and has exactly the given length
    private boolean expect(String value, int length) {
        // A null or empty value fails before length is read. For example, "USD" with length 3
        // passes and "US" fails.
        if (StringUtil.isEmpty(value)) {
            return false;
        }
        else {
            return value.length() == length;
        }
    }

    @Override
    public void onBackPressed() {

        // Save persists and then leaves the screen. Discard leaves without writing, and since save
        // is the only writer, the data object keeps its old values. Cancel stays on the screen.
        if (isModified()) {
            alert("Save Data",
                    "Data is modified. Do you want to save the data?",
                    new DialogButton("Save") {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            save();
                            MileageRateEditActivity.super.onBackPressed();
                        }
                    }, new DialogButton("Discard") {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sayDiscard();
                        MileageRateEditActivity.super.onBackPressed();
                    }
                    }, DialogButton.cancel());
        }
        else {
            super.onBackPressed();
        }
    }



    /**
     * Only the title, both dates and the six rate fields count. The unit selector and the region
     * and currency fields are not consulted.
     */
    private boolean isModified() {
        return
                title.isModified() ||
                        startDate.isModified() ||
                        endDate.isModified() ||
                        businessRate.isModified() ||
                        charityRate.isModified() ||
                        medicalRate.isModified() ||
                        relocationRate.isModified() ||
                        otherRate.isModified() ||
                        unclassifiedRate.isModified();
    }

    /**
     * Copies the table into the widgets. Missing rate categories load as zero through
     * getZeroIfNotFound. The selector shows imperial only when the unit equals "mi" ignoring case;
     * any other value loads as km.
     */
    private void setData(MileageRateData data) {
        this.data = data;
        title.setValue(data.getTitle());
        startDate.setValue(data.getStartDate());
        endDate.setValue(data.getEndDate());
        businessRate.setValue(data.getZeroIfNotFound("business"));
        charityRate.setValue(data.getZeroIfNotFound("charity"));
        medicalRate.setValue(data.getZeroIfNotFound("medical"));
        relocationRate.setValue(data.getZeroIfNotFound("relocation"));
        otherRate.setValue(data.getZeroIfNotFound("other"));
        unclassifiedRate.setValue(data.getZeroIfNotFound("unclassified"));
        distanceUnitSelector.setValue(StringUtil.equalsIgnoreCase(data.getDistanceUnit(), "mi"));
        regionCodeEditText.setValue(data.getRegionCode());
        currencyCode.setValue(data.getCurrencyCode());
        currencySymbol.setValue(data.getCurrencySymbol());
        // Runs after the currency field is filled, so the rate fields use the table's currency
        // from the start.
        changeCurrencyCode(data.getCurrencyCode());
        // Runs after every setValue, so the loaded values become the baseline that isModified
        // compares against.
        markClean();

        // The update button is enabled only when the table has a server file id, because
        // updateDataFromWebSite fetches by that id.
        updateButton.setEnabled(!StringUtil.isEmpty(data.getServerFileId()));
    }





    /**
     * Resets the modified baseline of all thirteen editor widgets, including the four that
     * isModified does not check.
     */
    private void markClean() {

        title.markClean();
        startDate.markClean();
        endDate.markClean();
        businessRate.markClean();
        charityRate.markClean();
        medicalRate.markClean();
        relocationRate.markClean();
        otherRate.markClean();
        unclassifiedRate.markClean();
        distanceUnitSelector.markClean();
        regionCodeEditText.markClean();
        currencyCode.markClean();
        currencySymbol.markClean();
    }
    /**
     * Writes every widget back into the shared data object. The distance unit becomes "mi" when
     * the selector is true and "km" otherwise, mirroring setData. The table is then persisted.
     */
    public void save() {
        data.setTitle(title.getText());
        data.setStartDate(startDate.getValue());
        data.setEndDate(endDate.getValue());
        data.put("business", businessRate.getValue());
        data.put("charity", charityRate.getValue());
        data.put("medical", medicalRate.getValue());
        data.put("relocation", relocationRate.getValue());
        data.put("other", otherRate.getValue());
        data.put("unclassified", unclassifiedRate.getValue());
        data.setDistanceUnit(distanceUnitSelector.getValue()? "mi" : "km");
        data.setRegionCode(regionCodeEditText.getValue());
        data.setCurrencyCode(currencyCode.getValue());
        data.setCurrencySymbol(currencySymbol.getValue());
        MileageRateDataManager.save(this, data);
        // Clearing the baselines first makes isModified false, so the following check enables
        // update-drives for the values just saved.
        markClean();
        checkEnableUpdateDrive();
        makeSnackBar("Mileage rate table saved");
    }


    /**
     * Confirms before deleting. On Delete, the table is removed through MileageRateDataManager and
     * the screen is left through onBackPressed; Dismiss does nothing.
     */
    public void delete(final MileageRateData data) {
        alert("Delete Mileage",
                "Delete Mileage Expense Table: " + data.getTitle(),
                new DialogButton("Delete") {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MileageRateDataManager.delete(getContext(), data);
                        makeSnackBar("Mileage Expense table deleted");
                        onBackPressed();
                    }
                }, new DialogButton("Dismiss") {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }
        );
    }

    /**
     * Shows the table's date range in UTC as "MMM d, yyyy" and asks for confirmation. Update
     * passes a one-element list to updateAffectedDrives with a null second argument.
     */
    public void updateDrives(final MileageRateData data) {
        SimpleDateFormat format = DateUtil.getUtcFormatter("MMM d, yyyy");

        alert("Update Drives",
                "Permanently modify mileage estimates for all drives that started in the time frame:\n\n" +
                        format.format(data.getStartDate()) + " to " +
                        format.format(data.getEndDate()) + "\n\n" +
                        data.getTitle() + ".\n\nPlease confirm the action.",
                new DialogButton("Update") {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updateAffectedDrives(Collections.singletonList(data), null);
                    }
                }, DialogButton.cancel()
        );
    }

    /**
     * Fetches fresh table data from the server using the table's server file id. The id is sent
     * under both fileUrl and serverFileId in a signed request.
     */
    private void updateDataFromWebSite() {
        ContentViewActivity context = getContext();
        final String url = data.getServerFileId();
        new BackgroundTask(context) {

            final String   fileUrl = data.getServerFileId();
            HttpHandler    http;
            PropertyData   resp;
            List<PropertyData> rateDataList;


            @Override
            public void doInBackground() throws Exception {

                http = new HttpHandler(HttpCategory.MILEAGE_DATA);
                PropertyData req = ControlData.createRequestForTicket();
                    req.setProperty("fileUrl", fileUrl);
                    req.setProperty("serverFileId", fileUrl);
                    req.setSignature();
                    http.doPost("getMileageTable.jsp", req);
                    resp = http.toPropertiesData();
                    // The response is either a single table, with no tax_table list, or a list of
                    // tables under tax_table. An empty response throws an IOException, which
                    // reaches onException.
                    rateDataList = resp.getPropertyDataList("tax_table");
                    if (resp.isEmpty()) {
                        throw new IOException("data tables not found - report error");
                    }

            }

            @Override
            public void onException(Exception e) {
                getContext().askToReportError("Failed to update mileage table " + url, e);
            }

            @Override
            public void onPostExecute() {
                // No list means the response itself is one table. It is read into a new object,
                // given its own file id as server file id, and saved. This branch shows no dialog.
                if (rateDataList == null) {
                    MileageRateData data = new MileageRateData();
                    data.readFrom(resp);
                    data.setServerFileId(data.getFileId());
                    MileageRateDataManager.save(getContext(), data);
                }
                else if (rateDataList.isEmpty()) {
                    taskComplete("No Mileage Rates", "There were no mileage rates for found for " + fileUrl,
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }
                    );
                }
                else {
                    // Each table in the list is read, tagged with its file id as server file id,
                    // and saved. count records how many were stored.
                    int count = 0;
                    for (PropertyData taxData : rateDataList) {
                        MileageRateData rateData = new MileageRateData();
                        rateData.readFrom(taxData);
                        rateData.setServerFileId(rateData.getFileId());
                        MileageRateDataManager.save(getContext(), rateData);
                        // Keeps the last table read, so the single-table case can offer it to
                        // updateDrives.
                        data = rateData;
                        ++count;
                    }


                    // With exactly one table, the user is offered a drive update for its date
                    // range. With several, drive updates are left to each table's own update
                    // button.
                    if (count == 1) {
                        SimpleDateFormat format = DateUtil.getUtcFormatter("yyyy-MM-dd");
                        String dateRange = format.format(data.getStartDate()) + " to " +
                                format.format(data.getEndDate());
                        taskComplete("Update complete", "Mileage rate table update complete. Do you want to reclassify all drives in the period " + dateRange + " to reflect any updated mileage rates?",
                                new DialogButton("Modify") {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The panel is dismissed first, then updateDrives opens
                                        // its own confirmation dialog.
                                        dismissPanel();
                                        updateDrives(data);
                                    }
                                },
                                new DialogButton("No") {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }
                        );
                    }
                    else {
                        taskComplete("Update complete",
                                "Mileage rate table update complete. You can use the update button to update affected drives for each table",
                                new DialogButton("Dismiss") {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                    }
                }
            }
        }.start("Updating Mileage Table", "Updating mileage rate table from website");
    }

    @Override
    protected void onDestroy() {
        // Clears the static handoff so it no longer holds this table. The next launch needs a new
        // setReference call, since onCreate reads it unconditionally.
        reference = null;
        super.onDestroy();
    }

    /**
     * The View argument is unused; this only starts the server refresh.
     */
    public void updateTable(View v) {
        updateDataFromWebSite();
    }

    /**
     * Deletes the table currently loaded in the editor, after confirmation.
     */
    public void deleteTable(View v) {
        delete(data);
    }

    public void saveTable(View v) {
        save();
    }

    /**
     * Refuses while edits are pending, so drives are always updated from saved values. The menu
     * path calls this with a null view.
     */
    public void updateAppliedDrive(View v) {
        if (isModified()) {
            alert("Save Rate Estimate", "The rate table is modified but not saved. Please save the table first.",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }
            );
        }
        else {
            updateDrives(data);
        }
    }
}
