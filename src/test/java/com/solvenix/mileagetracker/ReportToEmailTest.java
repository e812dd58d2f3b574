/*
 * Drives the report screen through Robolectric and reads the files it writes with the external
 * pdftotext and pdfimages tools. That way the assertions check the text and images a user would
 * see. Most tests reach the screen through openMarch2021FromMain, which installs rate tables,
 * loads the four sample drives, grants storage access and searches March 2021. The others open it
 * from the drive list's Report menu. Before each test, FileProvider's static root cache is
 * emptied, and helpers poll until the background work has started its next activity.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.support.CalendarButton;
import com.solvenix.support.FileBrowserListView;
import com.solvenix.support.ShuffleBoardVerticalLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Needs pdftotext and pdfimages (poppler-utils) on the path.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportToEmailTest {
    /**
     * Gives the maps test its own data folder for the service stub.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * FileProvider keeps the storage roots it read in a static cache; each test here has its own
     * storage folders, so the roots of an earlier test must not be used.
     */
    @Before
    public void forgetFileProviderRootsOfEarlierTests() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void periodReportFromTheMainScreenWritesPdfHtmlAndCsvAndOpensTheFileBrowser() throws Exception {
        ReportToEmailActivity report = openMarch2021FromMain();
        // With PDF output, these two clicks add HTML and CSV output, which makes the three files
        // the file browser must list.
        report.findViewById(R.id.reportToEmailInclHtmlReport).performClick();
        report.findViewById(R.id.reportToEmailInclCsvData).performClick();

        report.findViewById(R.id.activityCreateReport_createReportButton).performClick();
        // Accepts the output folder the dialog offers.
        TestViews.press(TestViews.shownDialog("Select Report Output Directory"), DialogInterface.BUTTON_POSITIVE);
        // The report is written in the background. Starting the file browser is the signal that it
        // is done, so the test polls for that intent.
        TestViews.waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent browse = shadowOf(report).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
        assertEquals(3, TestViews.find(browser.findViewById(android.R.id.content), FileBrowserListView.class)
                .getAdapter().getCount());

        File folder = new File(browse.getStringExtra("first"));
        // Each report gets its own folder directly under the report root, passed in the extra
        // named first.
        assertEquals(ControlData.getReportRoot(), folder.getParentFile());
        String pdf = pdfToText(new File(folder, "mileage-report.pdf"));
        // Two drives of 12.8 miles give 25.6 miles, and 25.6 × 0.560 = 14.336 rounds to 14.34.
        assertTrue(pdf, pdf.matches("(?s).*\\nTotal +2 +25\\.6 +59 minutes .* 14\\.34\\n.*"));
        // One drive line: 12.8 miles at 0.560 is 7.168, shown as 7.17.
        assertTrue(pdf, pdf.matches("(?s).*\\n[A-Z][a-z]{2} \\d\\d, 2021 +600 4th Ave +17801 International Blvd +12\\.8 miles +26 Business 0\\.560 +7\\.17\\n.*"));
        // Drives outside the March search must not be written.
        assertTrue(pdf, pdf.contains("back from the client trip") && !pdf.contains("volunteer day"));
        assertTrue(pdf, pdf.contains("Period from Mar 1, 2021 through Mar 31, 2021"));
        // the rate table the estimates came from (2021)
        assertTrue(pdf, pdf.matches("(?s).*\\n\\S+ to \\S+ +US +0\\.560 +0\\.160 +0\\.160 +0\\.140 .*"));
        assertTrue(pdf, pdf.contains("Option not selected")); // no map asked for
        String html = read(new File(folder, "mileage-report.html"));
        assertTrue(html, html.contains("client meeting at the airport") && !html.contains("volunteer day"));
        String[] csv = read(new File(folder, "mileage-report.csv")).split("\n");
        // A trailing newline leaves no empty last element after split, so three lines are the
        // header plus the two March drives.
        assertEquals(3, csv.length);
        assertTrue(csv[2], csv[2].startsWith("\"20210311_013500_000\","));
    }

    @Test
    public void aReportInKilometresLabelsItsSummaryColumnsInKilometres() throws Exception {
        ReportToEmailActivity report = openMarch2021FromMain();
        CheckBox imperial = report.findViewById(R.id.reportToEmailChangeReportUnits);
        // The units box starts ticked. Clicking it switches the report to kilometres.
        assertTrue(imperial.isChecked());
        imperial.performClick();

        String pdf = pdfToText(new File(createReport(report), "mileage-report.pdf"));
        // 25.6 miles are 41.2 km, and the headers above them say so
        assertTrue(pdf, pdf.matches("(?s).*\\nTotal +2 +41\\.2 +59 minutes .*"));
        assertTrue(pdf, pdf.matches("(?s).*\\n +\\(km\\) +\\(km/h\\) .*"));
        // No miles or mph header may be left over from the imperial layout.
        assertFalse(pdf, pdf.contains("(miles)") || pdf.contains("(mph)"));
    }

    @Test
    public void aReportMadeOnADeviceThatWritesDecimalCommasOpens() throws Exception {
        Locale locale = Locale.getDefault();
        // With a German default locale, default number formatting writes decimal commas. The
        // finally block restores the old locale so later tests in the same JVM are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            String pdf = pdfToText(new File(createReport(openMarch2021FromMain()), "mileage-report.pdf"));
            // The report must still be built fully with that locale, so no error text may appear
            // and the summary and drive lines must be present.
            assertFalse(pdf, pdf.contains("Error"));
            assertTrue(pdf, pdf.contains("Summary of Details"));
            assertTrue(pdf, pdf.matches("(?s).*\\nTotal +2 .*"));
            assertTrue(pdf, pdf.contains("client meeting at the airport"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void drivesFromTheDriveListGroupedByVehicleAndCategoryWithMapsAreEmailed() throws Exception {
        // Runs a service stub with no accounts over a temporary folder, for the map images.
        // Try-with-resources stops it and restores the host property.
        try (ServiceStub maps = new ServiceStub(tmp.newFolder())) {
            DriveListViewActivity list = SampleDrives.loadFromMainAndList().get();
            TestViews.chooseMenuItem(list, "Report");
            ReportToEmailActivity report = Robolectric.buildActivity(ReportToEmailActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            grantStorageAccess(report);
            // Opened from the drive list, the report offers exactly the listed drives, all four
            // samples.
            assertEquals("Use 4 drives from drive listing", ((TextView) report.findViewById(
                    R.id.activity_report_select_drives_from_listing_radio_button)).getText().toString());
            report.findViewById(R.id.reportToEmailGroupByVehicleCheckBox).performClick();
            report.findViewById(R.id.reportToEmailGroupByDriveClass).performClick();
            report.findViewById(R.id.reportToEmailInclMaps).performClick();
            report.findViewById(R.id.reportToEmailInclHtmlReport).performClick();

            // Email sends the files instead of showing them, as one ACTION_SEND_MULTIPLE with
            // every file as a stream URI. Only the last path segment, the file name, is compared.
            report.findViewById(R.id.activityCreateReport_createEmailButton).performClick();
            TestViews.waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
            Intent send = shadowOf(report).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            List<String> sent = new ArrayList<>();
            for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                sent.add(uri.getLastPathSegment());
            }
            // one file per format for each vehicle-and-category group, in tag order
            assertEquals(Arrays.asList("mileage-report-default-vehicle-business.pdf", "mileage-report-default-vehicle-business.html",
                    "mileage-report-default-vehicle-charity.pdf", "mileage-report-default-vehicle-charity.html",
                    "mileage-report-default-vehicle-medical.pdf", "mileage-report-default-vehicle-medical.html"), sent);

            // Relies on the report root holding only the folder this test wrote, which the fresh
            // storage of each test gives.
            File folder = ControlData.getReportRoot().listFiles()[0];
            File pdf = new File(folder, sent.get(0));
            String text = pdfToText(pdf);
            // The default-vehicle business group holds the same two drives as the March report, so
            // its totals match.
            assertTrue(text, text.matches("(?s).*\\nTotal +2 +25\\.6 +59 minutes .* 14\\.34\\n.*"));
            assertTrue(text, text.contains("client meeting at the airport") && !text.contains("volunteer day"));
            // the static map of each drive is drawn in the PDF and embedded in the HTML
            Process images = new ProcessBuilder("pdfimages", "-list", pdf.getPath()).redirectErrorStream(true).start();
            String drawn = new String(images.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(drawn, drawn.matches("(?s).* image +600 +450 .*"));
            String html = read(new File(folder, sent.get(1)));
            // Splitting on the image tag prefix and subtracting one counts the embedded JPEGs: one
            // per drive in the business group, two in all.
            assertEquals(2, html.split("<img width=300 src=\"data:image/jpeg;base64,").length - 1);
        }
    }

    @Test
    public void lineItemColumnsArrangedInTheColumnsDialogAreSavedUsedAndReset() throws Exception {
        DriveListViewActivity list = SampleDrives.loadFromMainAndList().get();
        TestViews.chooseMenuItem(list, "Report");
        ReportToEmailActivity report = Robolectric.buildActivity(ReportToEmailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        grantStorageAccess(report);

        // add the vehicle name, drag it to the top and drop the rate
        report.findViewById(R.id.reportToEmailConfigureColumnsButton).performClick();
        AlertDialog columns = TestViews.shownDialog("Choose or arrange columns");
        View board = columns.getWindow().getDecorView();
        TestViews.findText(board, "Vehicle Name").performClick();
        TestViews.findText(board, "Rate").performClick();
        TestViews.find(board, ShuffleBoardVerticalLayout.class).changeValue(new int[]{512});
        TestViews.press(columns, DialogInterface.BUTTON_POSITIVE);

        // With grouping by drive class alone, and no vehicle grouping, the file names carry only
        // the category, such as mileage-report-medical.pdf.
        report.findViewById(R.id.reportToEmailGroupByDriveClass).performClick();
        report.findViewById(R.id.activityCreateReport_createEmailButton).performClick();
        TestViews.waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        // Clears the email intent so it does not linger on the shadow activity.
        shadowOf(report).getNextStartedActivity();
        String text = pdfToText(new File(ControlData.getReportRoot().listFiles()[0], "mileage-report-medical.pdf"));
        // The added vehicle column comes first and the dropped Rate column is gone.
        assertTrue(text, text.matches("(?s).*\\nvehicle +Travel +From +To +Dist\\. +Duration +Category +Mileage\\n.*"));
        // 0.08 is 0.5 miles at 0.160 a mile.
        assertTrue(text, text.matches("(?s).*\\nDefault Vehicle +[A-Z][a-z]{2} \\d\\d, 2021 +600 4th Ave +747 Broadway +0\\.5 miles +7 +Medical +0\\.08\\n.*"));

        // Resetting restores the default columns: Vehicle Name off and Rate on again, as the
        // reopened dialog must show.
        TestViews.chooseMenuItem(report, "Reset report columns");
        TestViews.press(TestViews.shownDialog("Reset Report Columns"), DialogInterface.BUTTON_POSITIVE);
        report.findViewById(R.id.reportToEmailConfigureColumnsButton).performClick();
        board = TestViews.shownDialog("Choose or arrange columns").getWindow().getDecorView();
        assertFalse(((CheckBox) TestViews.findText(board, "Vehicle Name")).isChecked());
        assertTrue(((CheckBox) TestViews.findText(board, "Rate")).isChecked());
    }

    @Test
    public void exportDialogOfTheDriveListWritesItsCsvFile() throws Exception {
        DriveListViewActivity list = SampleDrives.loadFromMainAndList().get();
        TestViews.chooseMenuItem(list, "Export CSV");
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        TestViews.findText(export.getWindow().getDecorView(), "Short export").performClick();
        TestViews.press(export, DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Export completed") != null);

        File file = new File(ControlData.getMilesforTaxStorageDirectory(), "mileage_export.csv");
        String[] lines = read(file).split("\n");
        // Header plus the four sample drives.
        assertEquals(5, lines.length);
        assertTrue(lines[0], lines[0].startsWith("travelDate,vin,category,distance,"));
        // In the doctor-visit row, 4.08 equals 4.00 + 0.00 + 0.08.
        assertTrue(read(file), read(file).contains("\"20210402_160000_000\",\"doctor visit\",4.00,0.00,0.08,4.08\n"));

        // The negative button of the completion dialog opens the file. The started intent carries
        // the VIEW intent for the CSV in EXTRA_INTENT, the way a chooser does.
        TestViews.press(TestViews.shownDialog("Export completed"), DialogInterface.BUTTON_NEGATIVE);
        Intent open = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("mileage_export.csv", open.getData().getLastPathSegment());
    }

    /**
     * The screen asks for storage access first; the user continues and grants it.
     */
    /** The report screen opened from the main screen, searching March 2021: two of the four sample drives, both business. */
    private static ReportToEmailActivity openMarch2021FromMain() throws Exception {
        // The rate tables must be installed before the drives are loaded so the report has rates
        // to estimate from.
        SampleDrives.installRateTables();
        SampleDrives.loadFromMainAndList();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Reports").performClick();
        ReportToEmailActivity report = Robolectric.buildActivity(ReportToEmailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        grantStorageAccess(report);
        // DatePickerDialog months are zero-based, so 2 here is March and the range is 1 to 31
        // March 2021.
        pickDate(report, R.id.reportToEmailSearchDateFromCheckBox, 2021, 2, 1);
        pickDate(report, R.id.reportToEmailSearchDateToCheckBox, 2021, 2, 31);
        TextView found = report.findViewById(R.id.reportToEmailSearchResultsNumberOfDrives);
        // The search runs in the background; the drive count label tells when it has finished with
        // the two March drives.
        TestViews.waitUntil(() -> "Drives: 2".contentEquals(found.getText()));
        return report;
    }

    /** Presses Create Report, keeps the offered folder and returns it. */
    private static File createReport(ReportToEmailActivity report) throws Exception {
        report.findViewById(R.id.activityCreateReport_createReportButton).performClick();
        TestViews.press(TestViews.shownDialog("Select Report Output Directory"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        // The folder path comes from the extra named first on the file-browser intent the report
        // starts.
        return new File(shadowOf(report).getNextStartedActivity().getStringExtra("first"));
    }

    private static void grantStorageAccess(ReportToEmailActivity report) {
        // The screen asks for storage access as soon as it opens, so this dialog must be answered
        // before anything else.
        TestViews.press(TestViews.shownDialog("Permissions Required"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(report).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes the recorded permission prompt. Otherwise the later polls for a started
        // activity would see it at once instead of the report's own intent.
        shadowOf(report).getNextStartedActivity(); // the system's permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not return the permission result by itself, so it is passed back with
        // the recorded request code once the shadow application holds the permission.
        report.onRequestPermissionsResult(shadowOf(report).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static void pickDate(ReportToEmailActivity report, int box, int year, int month, int day) {
        View view = report.findViewById(box);
        // The calendar button sits inside the date check box view and opens the picker.
        TestViews.find(view, CalendarButton.class).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String pdfToText(File pdf) throws Exception {
        // -layout keeps the table columns aligned with spaces, which the " +" patterns rely on;
        // "-" sends the text to standard output. Error output is merged into the text, and all
        // output is read before waitFor so the tool cannot block on a full pipe. A nonzero exit
        // fails with that text as the message.
        Process process = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(text, 0, process.waitFor());
        return text;
    }
}
