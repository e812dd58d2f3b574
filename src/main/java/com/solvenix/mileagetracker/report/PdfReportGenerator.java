/*
 * Builds a PDF mileage report from a list of drive records, writing into one PdfWriter that wraps
 * either a file or a caller's stream. Callers first use the setters to supply records, user
 * identity, units, rate table, images and section flags, then call createReport. createReport runs
 * up to three sections in a fixed order: a category summary with the rate table, a paged drive
 * listing whose columns come from an int array, and a per-drive detail with an optional map image.
 * It then closes the writer. Every page starts through initPageWithTitleAndLogo and
 * initialParagraph, and the two per-record sections split pages by measuring content height as
 * rows are added.
 */
package com.solvenix.mileagetracker.report;

import android.content.Context;

import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.CategoryAccumulator;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.MileageAccumulator;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.pdf.ItemList;
import com.solvenix.pdf.NsParagraphView;
import com.solvenix.pdf.NsTableView;
import com.solvenix.pdf.NsView;
import com.solvenix.pdf.NsViewGravity;
import com.solvenix.pdf.PdfPage;
import com.solvenix.pdf.PdfWriter;
import com.solvenix.ui.TaskController;
import com.solvenix.util.DateUtil;
import com.solvenix.util.LineBuilder;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Sections write into the single pdfDoc in the order they are called, and createReport ends by
 * calling finish, which closes that writer.
 */
public class PdfReportGenerator implements ReportGenerator {
    private static final char COMMA = ',';
    private static final char NEWLINE = '\n';
    private static final NsViewGravity MIDDLE = NsViewGravity.MIDDLE;
    private static final NsViewGravity END = NsViewGravity.END;
    /**
     * df formats travel dates in the detail cells and ltf formats the generation timestamp in the
     * source paragraph; both are static and shared by every instance.
     */
    private static final SimpleDateFormat df = DateUtil.getLocalTimeFormatter("MMM dd, yyyy");
    private static final SimpleDateFormat ltf = DateUtil.getLocalTimeFormatter("MMM dd, yyyy HH:mm");
    private final Context context;
    private PdfWriter pdfDoc;
    private String lastName;
    private String firstName;
    private String email;
    private File outputFile;
    /**
     * Starts empty so each section can run before setRecords is called; setRecords stores the
     * caller's list itself rather than a copy.
     */
    private List<DriveIndexRecord> records = new ArrayList<>();
    /**
     * Captured once at construction, so every page's "generated on" line shows the same instant,
     * however long generation takes.
     */
    private long timeNow;
    private byte[] noMapImage;
    private byte[] imageLogo;
    private String filterKeywords;
    /**
     * An empty ItemList until setRegionTaxYears is called, in which case the rate table shows only
     * its header row.
     */
    private List<MileageRateData> regionTaxYears;
    private boolean generateSummary;
    private boolean generateLineItem;
    private boolean generateMapDetail;
    private boolean includeMaps;
    private boolean useImperial;

    /**
     * Only this constructor records outputFile; with the stream constructor it stays null, and the
     * log line in createReport prints it as null.
     */
    public PdfReportGenerator(Context context, File outputFile) throws IOException {
        this(context, new BufferedFileOutputStream(outputFile));
        this.outputFile = outputFile;
    }

    public PdfReportGenerator(Context context, OutputStream outputStream) {
        timeNow = System.currentTimeMillis();
        regionTaxYears = new ItemList<>();
        pdfDoc = new PdfWriter(outputStream);
        this.context = context;
    }

    /**
     * When non-empty, the filter text is printed on its own line in the source paragraph of every
     * section page.
     */
    public void setFilterKeywords(String filter) {
        filterKeywords = filter;
    }

    /**
     * Two empty paragraphs act as vertical spacing above the message; only the detail section
     * calls this, and only when there are no records.
     */
    private void noTripsThisPeriod(PdfPage pdfPage) {

        pdfPage.createParagraphView().setText("");
        pdfPage.createParagraphView().setText("");
        pdfPage.createParagraphView().setText("There were no trips in this period");


    }

    /**
     * Copies the input into a new ItemList before sorting, so the caller's list keeps its order;
     * rows of the rate table then follow getStartDate order as decided by DateUtil.longCompare.
     */
    public void setRegionTaxYears(List<MileageRateData> regionTaxYears) {


        ItemList<MileageRateData> rateList = new ItemList<>();
        rateList.addAll(regionTaxYears);

        Collections.sort(rateList, new Comparator<MileageRateData>() {
            @Override
            public int compare(MileageRateData o1, MileageRateData o2) {
                return DateUtil.longCompare(o1.getStartDate(), o2.getStartDate());
            }
        });

        this.regionTaxYears = rateList;

    }

    /**
     * Everything goes on one page in this order: title, source paragraph, category totals, then
     * the rate table, and the page is finished last.
     */
    public void createCategorySummary() {
        PdfWriter doc = pdfDoc;

        PdfPage pdfPage = initPageWithTitleAndLogo(doc, "Summary");

        initialParagraph(pdfPage);

        createSummaryTable(pdfPage);

        createTaxInfo(pdfPage);


        pdfPage.finish();

    }

    protected void createSummaryTable(PdfPage pdfPage) {

        // Statistics are rebuilt from every record on each call, with nothing cached between
        // calls, so a new setRecords list is reflected the next time this runs.
        MileageAccumulator stats = new MileageAccumulator();


        for (DriveIndexRecord rec : records) {
            stats.accumulate(rec);

        }

        NsTableView tableView = pdfPage.createTableView();
        tableView.getHeader().setFontSize(10).setText("\nSummary of Details\n");
        tableView.setFontSize(9);
        tableView.setCellPadding(0.05f);
        tableView.setWidth(NsView.WRAP_CONTENT);

        // The header has seven cells; each data row below adds a label cell plus the six cells
        // from computeSummaryRow, so the columns line up.
        NsTableView.NsTableRow row = tableView.createTableRow();
        row.createTableCell().append("Category").setWidth(1.0f).setHorizontalGravity(MIDDLE);
        row.createTableCell().append("Trips").setWidth(1.0f).setHorizontalGravity(MIDDLE);
        row.createTableCell().append("Distance" + "\n(" + UserUtil.getMileageTextUnits(useImperial) + ")").setWidth(1.0f).setHorizontalGravity(MIDDLE);
        row.createTableCell().append("Duration").setWidth(1.0f).setHorizontalGravity(MIDDLE);
        row.createTableCell().append("Avg Speed" + "\n(" + (useImperial ? "mph" : "km/h") + ")").setWidth(1.0f).setHorizontalGravity(MIDDLE);
        row.createTableCell().append("Avg Dist\nper Trip").setWidth(1.0f).setHorizontalGravity(MIDDLE);
        row.createTableCell().append("Est.($)").setWidth(1.0f).setHorizontalGravity(MIDDLE);

        // The Total row comes first, followed by the categories in this fixed order; an empty
        // record list still produces every row, filled with zero values.
        row = tableView.createTableRow();
        row.createTableCell().append("Total");
        computeSummaryRow(row, stats.getTotal());

        row = tableView.createTableRow();
        row.createTableCell().append("Business");
        computeSummaryRow(row, stats.getBusiness());

        row = tableView.createTableRow();
        row.createTableCell().append("Charity");
        computeSummaryRow(row, stats.getCharity());

        row = tableView.createTableRow();
        row.createTableCell().append("Medical");
        computeSummaryRow(row, stats.getMedical());

        row = tableView.createTableRow();
        row.createTableCell().append("Relocation");
        computeSummaryRow(row, stats.getRelocation());

        row = tableView.createTableRow();
        row.createTableCell().append("Other");
        computeSummaryRow(row, stats.getOther());

        row = tableView.createTableRow();
        row.createTableCell().append("Unclassified");
        computeSummaryRow(row, stats.getUnclassified());

    }

    private void createTaxInfo(PdfPage pdfPage) {


        NsParagraphView paragraphView = pdfPage.createParagraphView();

        // The rate table is nested inside a paragraph view rather than created directly on the
        // page as the summary table is.
        NsTableView tableView = paragraphView.createTableView();
        tableView.getHeader().setFontSize(10).appendText("\nTable Used to Calculate Estimates\n ");
        tableView.setFontSize(9);
        tableView.setCellPadding(0.05f);

        NsTableView.NsTableRow row = tableView.createTableRow();

        final String[] HEADER_LINE = new String[]{

                "Period",
                "Region"
        };

        // These labels are also the keys passed to getZeroIfNotFound below, so changing a label's
        // text changes which rate is looked up; the row loop emits two header-column cells plus
        // one cell per label, matching this header.
        final String[] CATEGORY_LINE = new String[]{

                "Business",
                "Medical",
                "Relocation",
                "Charity",
                "Other",
                "Unclassified",
        };

        for (String str : HEADER_LINE) {

            row.createTableCell().append(str).setWidth(1.0f).setHorizontalGravity(MIDDLE);
        }

        for (String str : CATEGORY_LINE) {
            row.createTableCell().append(str).setWidth(0.7f).setHorizontalGravity(MIDDLE);
        }

        // Only the start date is shifted by this offset before formatting; the end date is
        // formatted as stored.
        long offset = DateUtil.hoursToMillis(8);

        for (MileageRateData rateData : regionTaxYears) {


            row = tableView.createTableRow();
            // Gravity is switched between cell creations: MIDDLE before the period and region
            // cells, END before the rate cells.
            row.setHorizontalGravity(MIDDLE);

            String dateRangeString = DateUtil.formatDateOnly(rateData.getStartDate() + offset) + " to " + DateUtil.formatDateOnly(rateData.getEndDate());

            row.createTableCell().setText(dateRangeString);
            row.createTableCell().setText(rateData.getRegionCode());

            row.setHorizontalGravity(END);

            for (String str : CATEGORY_LINE) {

                row.createTableCell().setText(UserUtil.formatMileageRate(useImperial, rateData.getZeroIfNotFound(str)));
            }

        }

    }

    /**
     * The leading empty paragraph is a spacer under the title; this paragraph is repeated on each
     * new page of every section.
     */
    protected void initialParagraph(PdfPage pdfPage) {

        pdfPage.createParagraphView().setText("");

        NsParagraphView paragraph = pdfPage.createParagraphView();

        paragraph.append("Source: This report is generated on " + ltf.format(timeNow));

        // The full name is used only when both parts are non-null and non-empty; otherwise only
        // the email is shown, and string concatenation renders an unset email as null.
        if (firstName != null && lastName != null && !firstName.isEmpty() && !lastName.isEmpty()) {
            paragraph.append(" for " + firstName + " " + lastName + " (" + email + "). ");
        } else {
            paragraph.append(" for " + email + ". ");
        }

        if (filterKeywords != null && !filterKeywords.isEmpty()) {
            paragraph.append("\n");
            paragraph.append(filterKeywords);
        }

        paragraph.append("\n");

    }


    /**
     * Fills the six value cells after the label; for example 5,400,000 ms gives 1.5 hours, so 45
     * km yields 30 km/h, and 3 drives give an average of 15 km per trip.
     */
    private void computeSummaryRow(NsTableView.NsTableRow row, CategoryAccumulator accumulator) {

        int driveCount = accumulator.getDriveCount();
        double distance = accumulator.getDistance();
        long duration = accumulator.getDuration();
        // The expense is read directly from the accumulator field rather than through a getter
        // like the other values.
        double totalExpense = accumulator.totalExpense;

        row.setHorizontalGravity(END);

        // drives shorter than a minute get no average speed
        double hours = duration > 60000L ? duration / 3.6E06 : 0.0D;
        // A zero hours value, whether from the one-minute cutoff or from no driving, gives a speed
        // of 0 instead of dividing by zero.
        double avgSpeed = (hours != 0.0D) ? distance / hours : 0.0D;
        // With no drives the average distance is 0 rather than a division by zero.
        double avgDistance = (driveCount > 0) ? distance / driveCount : 0.0D;


        row.createTableCell().append(driveCount);
        row.createTableCell().append(UserUtil.formatDistance(useImperial, distance));
        row.createTableCell().append(UserUtil.formatDurationText(duration));
        row.createTableCell().append(UserUtil.formatSpeedText(useImperial, avgSpeed));
        row.createTableCell().append(UserUtil.formatDistanceText(useImperial, avgDistance));
        row.createTableCell().append(UserUtil.formatCurrency(totalExpense));

    }

    /**
     * Returns whole minutes as a bare number for the listing's "(minutes)" column, rounding up
     * only when the leftover seconds exceed 30; for example 91,000 ms is 91 s, which gives 1
     * minute plus 31 s and so prints 2, while 90,000 ms prints 1.
     */
    private static String formatDurationText(long durationMs) {

        long seconds = durationMs / 1000L;
        long minutes = seconds / 60L;

        // Taking the remainder by 3600 and then by 60 leaves the same value as seconds modulo 60.
        long sx = seconds % 3600L;
        long remaining = sx % 60L;

        if (remaining > 30L)
            minutes++;

        if (minutes == 1)
            return String.format(Locale.US, "%d", minutes);
        else
            return String.format(Locale.US, "%d", minutes);

    }

    /**
     * Every section page goes through here, so font size, margins, logo, title and footer are set
     * in one place; the margin fields are instance fields initialised at construction, so they are
     * already set here.
     */
    private PdfPage initPageWithTitleAndLogo(PdfWriter doc, String detailTitle) {

        PdfPage pdfPage = doc.createPage();
        pdfPage.setFontSize(9);
        pdfPage.setMarginLeft(marginLeft);
        pdfPage.setMarginRight(marginRight);
        pdfPage.setMarginBottom(marginBottom);
        pdfPage.setMarginTop(marginTop);

        NsParagraphView nsParagraphView = pdfPage.createParagraphView();

        // The logo is optional; without it the title paragraph holds only the text.
        if (imageLogo != null)
            nsParagraphView.appendImage(imageLogo, 0.3f, 0.3f);

        nsParagraphView.setFontSize(18).setText("MilesforTax " + detailTitle);

        // The page number is read from doc.getPageCount() when the page is created, not when it is
        // finished.
        pdfPage.getFooter().setText("\nPage " + doc.getPageCount()).setHorizontalGravity(MIDDLE);

        return pdfPage;
    }

    public void setRecords(List<DriveIndexRecord> records) {
        this.records = records;
    }

    /**
     * These margins are applied to every page, and they are also added to the measured content
     * height in the page-break checks: top and bottom in the detail section, bottom only in the
     * listing.
     */
    float marginLeft = 0.8F;
    float marginRight = 0.5F;

    float marginTop = 0.6F;
    float marginBottom = 0.6F;


    /**
     * Each record becomes three table rows. Row one holds a map cell spanning all three rows plus
     * six fields, row two holds From and To spanning two columns each plus vehicle and trigger,
     * and row three holds the odometers and notes. After each record the page is measured and
     * finished when it is nearly full; the next record then starts a fresh page with a new title,
     * paragraph and table.
     */
    public void createExtendedReport(TaskController taskController, ImageProvider imageProvider) {

        PdfPage pageWrapper = null;

        // With no records, one page with the no-trips message is produced; the listing section, by
        // contrast, produces no page at all for an empty list.
        if (records.isEmpty()) {

            pageWrapper = initPageWithTitleAndLogo(pdfDoc, "Detail");
            initialParagraph(pageWrapper);

            noTripsThisPeriod(pageWrapper);

        } else {

            final float WIDTH_MULTIPLER = 0.8F;
            NsTableView tableView = null;

            for (DriveIndexRecord rec : records) {

                // Cancelling stops before the next record; the page in progress is still finished
                // by the final check after the loop.
                if (taskController != null && !taskController.isRunnable())
                    break;

                // A null page means the previous one was finished, or this is the first record, so
                // a new page and table must be created before adding rows.
                if (pageWrapper == null) {

                    pageWrapper = initPageWithTitleAndLogo(pdfDoc, "Detail");
                    initialParagraph(pageWrapper);

                    tableView = pageWrapper.createTableView();
                    tableView.setFontSize(8);
                    tableView.setCellPadding(0.05f);
                    tableView.setWidth(NsTableView.WRAP_CONTENT);
                }


                NsTableView.NsTableRow tableRow = tableView.createTableRow();

                // The image cell is chosen in this order: no provider, maps not selected, then the
                // provider's bytes; an array of 4 bytes or fewer counts as missing, so a 3-byte
                // array falls back to noMapImage, or to text when that is also unset.
                NsParagraphView imageCell = tableRow.createTableCell().setRowSpan(3).setResizable(false);

                if (imageProvider == null) {
                    imageCell.setText("No image available").setWidth(1.5f).setHeight(1.0f);
                } else if (!includeMaps) {
                    imageCell.setText("Option not selected").setWidth(1.5f).setHeight(1.0f);

                } else {

                    byte[] jpgImage = imageProvider.getJpegImage(rec);

                    if (jpgImage == null || jpgImage.length <= 4) {

                        if (noMapImage != null)
                            imageCell.appendImage(noMapImage).setWidth(1.5f).setHeight(1.0f);
                        else
                            imageCell.setText("No image available").setWidth(1.5f).setHeight(1.0f);

                    } else {
                        imageCell.appendImage(jpgImage).setWidth(1.5f).setHeight(1.0f);
                    }
                }


                // The seven cells of row one, including the spanning image cell, fix the column
                // count; rows two and three each cover six columns beside the image (2+2+1+1 and
                // 1+1+4).
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER).append("Travel Date:\n" + df.format(rec.getTravelDate()));
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER).append("Duration:\n" + UserUtil.formatDurationText(rec.getDurationMs()));
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER).append("Distance:\n" + UserUtil.formatDistanceText(useImperial, rec.getDistance()));
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER).append("Category:\n" + blankIfNull(rec.getCategory()));
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER).append("tripId:\n" + rec.getTripId());
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER).append("Estimate:\n" + UserUtil.formatCurrency(rec.getTotalExpense())).setAlignment(MIDDLE);

                tableRow = tableView.createTableRow();
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER * 2).append("From:\n" + blankIfNull(rec.getOrigin())).setColSpan(2);
                tableRow.createTableCell().setWidth(WIDTH_MULTIPLER * 2).append("To:\n" + blankIfNull(rec.getDestination())).setColSpan(2);
                tableRow.createTableCell().append("Vehicle:\n" + blankIfNull(rec.getVehicleName())).setWidth(1.0f);
                tableRow.createTableCell().append("Trigger:\n" + blankIfNull(rec.getTrigger())).setWidth(1.0f);

                tableRow = tableView.createTableRow();

                // A null note is shown as an empty Notes cell rather than passed on.
                String note = rec.getNote();

                if (note == null)
                    note = "";

                tableRow.createTableCell().append("Odo-start" + NEWLINE + UserUtil.formatOdometer(useImperial, rec.getOdometerStart())).setHorizontalGravity(END);
                tableRow.createTableCell().append("Odo-stop" + NEWLINE + UserUtil.formatOdometer(useImperial, rec.getOdometerStop())).setHorizontalGravity(END);
                tableRow.createTableCell().setColSpan(4).append("Notes:\n" + note);


                // The page is measured after the record's rows are added, so the content height
                // includes them.
                pageWrapper.measureHeight();

                double pageHeight = pageWrapper.getPageHeight();
                double contentHeight = pageWrapper.getContentHeight() + marginBottom + marginTop;


                // The check runs after the record is added, so the record that crosses the
                // threshold stays on the page being finished.
                if (contentHeight + 1.0 > pageHeight) {
                    pageWrapper.finish();
                    pageWrapper = null;
                }

            }
        }
        // Finishes the last partly filled page or the no-trips page; after a break the reference
        // is null, so no page is finished twice.
        if (pageWrapper != null) {
            pageWrapper.finish();
        }
    }

    /**
     * Used only when maps are included and the provider returns no usable image.
     */
    public void setImageForNoMap(byte[] noMapImage) {
        this.noMapImage = noMapImage;
    }

    public void setImageLogo(byte[] imageLogo) {
        this.imageLogo = imageLogo;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * createReport calls this after the sections; it and close both close the same writer.
     */
    public void finish() throws IOException {

        pdfDoc.close();

    }

    public void close() throws IOException {

        pdfDoc.close();

    }

    public void setPaperSize(float width, float height) {

        pdfDoc.setPageSize(width, height);
    }

    public void setGenerateSummary(boolean generateSummary) {
        this.generateSummary = generateSummary;

    }

    public void setGenerateLineItem(boolean generateLineItem) {
        this.generateLineItem = generateLineItem;

    }

    public void setGenerateMapDetail(boolean generateMapDetail) {
        this.generateMapDetail = generateMapDetail;

    }

    /**
     * Sections run in a fixed order, each gated by its flag, and columns is used only by the
     * listing; on an exception finish is skipped, and the same exception is logged and rethrown to
     * the caller.
     */
    @Override
    public void createReport(TaskController taskController, int[] columns, ImageProvider imageProvider) throws IOException {



        try {

            if (generateSummary)
                createCategorySummary();

            if (generateLineItem)
                createLinearMileageDetail(columns, taskController);

            if (generateMapDetail) {
                createExtendedReport(taskController, imageProvider);
            }

            finish();

            Syslog.i("generated report file " + outputFile);


        } catch (Exception err) {
            Syslog.e(err);
            throw err;
        }


    }

    // each entry of columns is a field flag selecting one listed column; 0 entries are skipped
    public void createLinearMileageDetail(int[] columns, TaskController taskController) {

        // A null pdfPage means a new page with a header row is needed; totalRowHeight is a running
        // height estimate for that page, rowCount counts rows on the page for the log, and
        // lineItemCount numbers rows across all pages.
        PdfPage pdfPage = null;
        NsTableView tableView = null;

        float totalRowHeight = 0.0f;
        int rowCount = 0;
        int lineItemCount = 0;


        // Both formatters are local and use Locale.US; the newline in the date-time pattern makes
        // that cell span two lines.
        final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd, yyyy\nHH:mm:ss", Locale.US);
        final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

        for (DriveIndexRecord drive : records) {

            if (taskController != null && !taskController.isRunnable())
                break;


            if (pdfPage == null) {

                pdfPage = initPageWithTitleAndLogo(pdfDoc, "Drive Listing");

                totalRowHeight = 0.0f;
                rowCount = 0;

                initialParagraph(pdfPage);

                tableView = pdfPage.createTableView();
                tableView.setFontSize(8);
                tableView.setCellPadding(0.04f);
                tableView.setWidth(NsTableView.WRAP_CONTENT);

                NsTableView.NsTableRow tableRow = tableView.createTableRow();

                // The header loop and the data loop below handle the same flags with the same cell
                // counts: flags 4, 64 and 8192 each add two cells, and an unrecognised flag adds a
                // cell in neither loop, so header and data columns stay aligned.
                for (int column : columns) {

                    if (0 == column)
                        continue;

                    // Flags 1 and 2 share the same header; in the data loop 1 prints only the date
                    // and 2 prints the date with the time.
                    if (column == 32768)
                        tableRow.createTableCell().append("Line\nNumber").setHorizontalGravity(MIDDLE);
                    else if (column == 1)
                        tableRow.createTableCell().append("Travel\nDate").setHorizontalGravity(MIDDLE);
                    else if (column == 2)
                        tableRow.createTableCell().append("Travel\nDate").setHorizontalGravity(MIDDLE);
                    else if (column == 4 || column == 64) {
                        tableRow.createTableCell().append("From\n(truncated)").setCellWidth(1.5F);
                        tableRow.createTableCell().append("To\n(truncated)").setCellWidth(1.5F);
                    } else if (column == 8)
                        tableRow.createTableCell().append("Duration\n(minutes)").setHorizontalGravity(MIDDLE);
                    else if (column == 16)
                        tableRow.createTableCell().append("Dist.\n(" + UserUtil.getMileageTextUnits(useImperial) + ")").setHorizontalGravity(MIDDLE);
                    else if (column == 32)
                        tableRow.createTableCell().append("Category");
                    else if (column == 65536)
                        tableRow.createTableCell().append("Total\nExpense").setHorizontalGravity(END);
                    else if (column == 4096)
                        tableRow.createTableCell().append("Rate\n" + (useImperial ? "(mi)" : "(km)"));
                    else if (column == 8192) {
                        tableRow.createTableCell().append("Odometer\nStart").setHorizontalGravity(END);
                        tableRow.createTableCell().append("Odometer\nStop").setHorizontalGravity(END);
                    } else if (column == 128)
                        tableRow.createTableCell().append("Mileage\nExpense").setHorizontalGravity(END);
                    else if (column == 512)
                        tableRow.createTableCell().append("vehicle\nName");
                    else if (column == 256)
                        tableRow.createTableCell().append("trigger");
                    else if (column == 1024)
                        tableRow.createTableCell().append("Parking");
                    else if (column == 16384)
                        tableRow.createTableCell().append("Tolls");
                    else if (column == 2048)
                        tableRow.createTableCell().append("Note");
                }

                // The measured height of the title, paragraph and header row seeds the running
                // estimate, so the per-row additions below start from the space already used.
                pdfPage.measureHeight();

                double contentHeight = pdfPage.getDocumentHeight();

                totalRowHeight = (float) contentHeight;

            }

            NsTableView.NsTableRow tableRow = tableView.createTableRow();


            // rowCount resets with each page, but lineItemCount does not, so line numbers continue
            // across pages.
            rowCount++;
            lineItemCount++;


            for (int column : columns) {

                if (0 == column)
                    continue;

                if (column == 32768)
                    tableRow.createTableCell().append("" + lineItemCount).setHorizontalGravity(END);
                else if (column == 1)
                    tableRow.createTableCell().append(DATE_FORMAT.format(drive.getTravelDate()));
                else if (column == 2)
                    tableRow.createTableCell().append(DATE_TIME_FORMAT.format(drive.getTravelDate()));
                else if (column == 4) {
                    tableRow.createTableCell().append(formatAddress(drive.getOrigin()));
                    tableRow.createTableCell().append(formatAddress(drive.getDestination()));
                } else if (column == 64) {
                    tableRow.createTableCell().append(formatAddressChopped(drive.getOrigin()));
                    tableRow.createTableCell().append(formatAddressChopped(drive.getDestination()));
                } else if (column == 8)
                    tableRow.createTableCell().append(formatDurationText(drive.getDurationMs())).setHorizontalGravity(END);
                else if (column == 16)
                    tableRow.createTableCell().append(UserUtil.formatDistanceText(useImperial, drive.getDistance())).setHorizontalGravity(END);
                else if (column == 32)
                    tableRow.createTableCell().append(drive.getCategory());
                else if (column == 65536)
                    tableRow.createTableCell().append(UserUtil.formatCurrency(drive.getTotalExpense())).setHorizontalGravity(END);
                else if (column == 128)
                    tableRow.createTableCell().append(UserUtil.formatCurrency(drive.getMileage())).setHorizontalGravity(END);
                else if (column == 512)
                    tableRow.createTableCell().append(drive.getVehicleName());
                else if (column == 256)
                    tableRow.createTableCell().append(drive.getTrigger());
                else if (column == 1024)
                    tableRow.createTableCell().append(UserUtil.formatCurrency(drive.getParking())).setHorizontalGravity(END);
                else if (column == 16384)
                    tableRow.createTableCell().append(UserUtil.formatCurrency(drive.getTolls())).setHorizontalGravity(END);
                else if (column == 4096)
                    tableRow.createTableCell().append(UserUtil.formatMileageRate(useImperial, drive.getRate()));
                else if (column == 8192) {
                    tableRow.createTableCell().append(formatOdometer(drive.getOdometerStart())).setHorizontalGravity(END);
                    tableRow.createTableCell().append(formatOdometer(drive.getOdometerStop())).setHorizontalGravity(END);
                } else if (column == 2048)
                    tableRow.createTableCell().append(formatNote(drive.getNote(), 100, 50)).setWidth(2.0f);
            }


            // Sizing just this row gives its preferred height without measuring the whole page,
            // which keeps the per-row estimate cheap.
            tableRow.computeInitialPreferredDimensions();

            totalRowHeight += tableRow.getPreferredHeight();

            // the estimate is only a hint; measure the page exactly before breaking it
            if (totalRowHeight > pdfPage.getPageHeight() - 1.0f) {

                long timeStart = System.currentTimeMillis();
                pdfPage.measureHeight();

                long timeTaken = System.currentTimeMillis() - timeStart;


                Syslog.d("measure " + rowCount + " took " + timeTaken + " ms ");

                double pageHeight = pdfPage.getPageHeight();
                // If the exact height still fits, totalRowHeight is not reset, so every later row
                // on this page repeats the exact measurement until the page is finished.
                double contentHeight = pdfPage.getDocumentHeight() + marginBottom;

                if (contentHeight + 0.5 > pageHeight) {

                    pdfPage.finish();
                    pdfPage = null;
                }

            }

        }

        // Finishes the last page; when cancellation or an empty list meant no page was started,
        // nothing is finished.
        if (pdfPage != null) {
            pdfPage.finish();
        }

    }


    /**
     * Leading whitespace on a line is skipped, and because a newline counts as whitespace, a
     * newline at the start of a line is dropped. The first comma or newline becomes a line break,
     * with the comma itself not kept, so "12 Main St, Springfield" breaks after "St". Later, a
     * line break follows any character once lineLength() exceeds 80, or a punctuation character
     * other than a period once it exceeds 20.
     */
    private static String formatAddress(String address) {

        if (StringUtil.isEmpty(address))
            return "";

        LineBuilder lb = new LineBuilder();

        char[] array = address.toCharArray();

        // until the first forced break, a newline or comma starts a new line
        boolean startLine = true;

        for (char c : array) {

            if (Character.isWhitespace(c) && lb.lineLength() == 0)
                continue;

            if ((c == NEWLINE || c == COMMA) && startLine)
                lb.append(NEWLINE);
            else if (c == NEWLINE)
                lb.append(NEWLINE);
            else if (lb.lineLength() > 80) {
                lb.append(c);
                lb.append(NEWLINE);
            } else if (lb.lineLength() > 20 && !Character.isLetterOrDigit(c) && c != '.') {
                lb.append(c);
                lb.append(NEWLINE);
            } else {
                lb.append(c);
                // Plain characters skip the next statement, so only a branch that appends a line
                // break ends the first-line mode.
                continue;
            }

            startLine = false;
        }

        return lb.toString();
    }

    /**
     * Keeps only the text before the first ';' or ',', turns each run of whitespace into one space
     * placed before the next word, and stops with "..." once the length passes 32; for example
     * "1600 Main Street, Springfield" becomes " 1600 Main Street", including the leading space.
     */
    private static String formatAddressChopped(String address) {

        if (StringUtil.isEmpty(address))
            return "";

        LineBuilder lb = new LineBuilder();

        char[] array = address.toCharArray();

        boolean startWord = true;

        for (char c : array) {

            if (Character.isWhitespace(c)) {
                startWord = true;
                continue;
            }

            if (c == ';' || c == ',')
                break;

            if (startWord) {
                lb.append(" ");
                startWord = false;
            }

            lb.append(c);

            if (lb.length() > 32) {
                lb.append("...");
                break;
            }

        }

        return lb.toString();
    }

    /**
     * Leading whitespace on each line is skipped and newlines in the note are kept. A line is
     * broken after a period once lineLength() exceeds hard, or after any character once it exceeds
     * soft; with the listing's 100 and 50, a period typed after the 50th character ends the line.
     */
    private static String formatNote(String note, int soft, int hard) {

        if (StringUtil.isEmpty(note))
            return "";

        LineBuilder lb = new LineBuilder();

        char[] array = note.toCharArray();


        for (char c : array) {

            if (Character.isWhitespace(c) && lb.lineLength() == 0)
                continue;

            if (c == NEWLINE)
                lb.append(NEWLINE);
            else if (lb.lineLength() > soft) {
                lb.append(c);
                lb.append(NEWLINE);
            } else if (lb.lineLength() > hard && !Character.isLetterOrDigit(c) && c == '.') {
                lb.append(c);
                lb.append(NEWLINE);
            } else
                lb.append(c);

        }

        return lb.toString();
    }

    /**
     * Locale.US always gives a dot as the decimal separator; the listing uses this one-decimal
     * form, while the detail section uses UserUtil.formatOdometer with the unit setting.
     */
    private String formatOdometer(double odometer) {

        return String.format(Locale.US, "%.1f", odometer);
    }

    /**
     * Affects only the detail section; the listing and the summary never show images.
     */
    public void setIncludeMaps(boolean includeMaps) {

        this.includeMaps = includeMaps;
    }

    /**
     * Switches units, rates and unit labels in all three sections, so it must be set before
     * createReport runs.
     */
    public void setUseImperial(boolean useImperial) {

        this.useImperial = useImperial;
    }

    /**
     * Keeps null fields from appearing as text in the detail cells, which prefix each value with a
     * label.
     */
    private String blankIfNull(String s) {

        if (s == null)
            return "";
        return s;
    }
}
