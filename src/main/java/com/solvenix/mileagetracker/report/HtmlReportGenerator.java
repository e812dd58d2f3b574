/*
 * Writes a mileage report for a list of drive records as one HTML file. Callers set the records,
 * section flags, units, filter text, rate periods and logo through the setters, then call
 * createReport. That writes the page head and then either a "no drives" notice or up to three
 * sections in order: a summary with a rate table, a line-item table, and a per-drive detail
 * listing that can embed map images. The static hasData flag is shared by all sections and
 * instances; it decides whether a page break goes before the next section.
 */
package com.solvenix.mileagetracker.report;

import android.content.Context;

import com.solvenix.mileagetracker.data.CategoryAccumulator;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.MileageAccumulator;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.ui.TaskController;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.LineBuilder;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes the mileage report as an HTML file.
 */
public class HtmlReportGenerator implements ReportGenerator {
	
	private static final String NEW_LINE_STRING = "\n";
	private static final String BR_TAG = "<br>";
	private static final String TABLE_END = "</table>\n";
	private static final String ROW_END = "</tr>\n";
	private static final String ROW_START = "<tr>";
	private static final String TD_END = "</td>";
	/**
	 * Written before a section only when hasData is set, and before every page of the detail
	 * listing.
	 */
	private static final String PAGE_BREAK = "<p style=\"page-break-before: always\">";
	private static final String TD_START = "<td valign=top nowrap>";
	private static final String TD_START_ALIGN_RIGHT = "<td valign=top align=right nowrap>";
	/**
	 * In the detail listing, the map cell spans the three rows that each drive occupies.
	 */
	private static final String TD_START_ROW_SPAN_3 = "<td rowspan=3 valign=top>";
	private static final String TD_START_COL_SPAN_2 = "<td valign=top nowrap colspan=2>";
	private static final String TABLE_ID_DATA_TABLE_START = "<table id=data_table>";
	private String noMapImage = null;
	private final File outputFile;
	/**
	 * Read only when the record list is empty; otherwise the rate table is loaded through
	 * MileageRateDataManager.
	 */
	private List<MileageRateData> regionTaxYears = new ArrayList<MileageRateData>();
	private boolean includeMaps;
	private boolean generateLineItem;
	private boolean generateMapDetail;
	private boolean generateSummary;
	private float pageWidth = 8.5f;
	/**
	 * Only the height drives output, through the detail listing's page-fit arithmetic; the
	 * defaults are 8.5 by 14.
	 */
	private float pageHeight = 14f;
	private byte[] imageLogo;
	private boolean useImperial;
	private String filterKeywords;
	private Context context;
	private List<DriveIndexRecord> records;
	/**
	 * Static, so every instance shares it. A section sets it after writing a table, and
	 * doPageBreakIfHasData clears it once it has emitted a break.
	 */
	private static boolean hasData;
	
	/**
	 * The context is later passed to MileageRateDataManager.readFiles to load rate data for the
	 * summary section.
	 */
	public HtmlReportGenerator(Context context, File outputFile)   {
		this.context = context;
		this.outputFile = outputFile;
	}
	
	@Override
	public void setImageLogo(byte[] imageLogo) {
		// The logo appears only in the summary heading, and only when it is longer than 20 bytes.
		this.imageLogo = imageLogo;
	}
	
	/** 
	 * create html report
	 */
	@Override
	public void createReport(TaskController taskController, int [] columnSequence, ImageProvider imageProvider) throws IOException  {
   		// FileWriter cannot create missing directories, so the parent folders are made first.
   		FileUtils.mkdirsOrThrow(outputFile.getParentFile());
		FileWriter fileWriter = new FileWriter(outputFile);
		// The finally block closes the FileWriter even when a section throws, which releases the
		// file and flushes what the PrintWriter passed to it.
		try {
		PrintWriter printWriter = new PrintWriter(fileWriter);
		addHtmlHeadMetaAndBodyData(printWriter, "MilesforTax Report");
		// Cleared here so a report written earlier through the shared static flag cannot put a
		// page break at the top of this one.
		hasData = false;
		// setRecords must already have been called, or this dereference fails. With no records the
		// section flags are ignored: an all-zero summary and the rate table built from
		// regionTaxYears are written instead.
		if (records.isEmpty()){
			printWriter.append("<h2>There were no drives in the period selected</h2>");
			List<DriveIndexRecord> emptyList = new ArrayList<DriveIndexRecord>();
			createSummaryTable(printWriter, emptyList);
			List<MileageRateData> mileageRateDataList = regionTaxYears;
			createTaxInfo(printWriter, mileageRateDataList);
		} else {
			
			if (generateSummary){
				doPageBreakIfHasData(printWriter);
				if (imageLogo != null && imageLogo.length > 20){
					// The logo bytes are embedded as a base64 JPEG data URI, so the HTML file
					// needs no separate image file.
					String img = "<img style=\"width:40px;height:40px;\" src=\"data:image/jpeg;base64,"+StringUtil.base64Image(imageLogo)+"\">";
					printWriter.append("<h1><p valign=top>"+img+" MilesforTax Report</p></h1>");
				}
				createSummaryTable(printWriter, records);
				
				// Rates here come from MileageRateDataManager's files, not from the list given to
				// setRegionTaxYears.
				List<MileageRateData> mileageRateDataList = MileageRateDataManager.readFiles(context);
				createTaxInfo(printWriter, mileageRateDataList);
				printWriter.append(toHtml(NEW_LINE_STRING + NEW_LINE_STRING));
			}
			
			if (generateLineItem){
				doPageBreakIfHasData(printWriter);
				computeLineItemReport(printWriter, records, columnSequence);
				printWriter.append(toHtml(NEW_LINE_STRING + NEW_LINE_STRING));
			}
			// No doPageBreakIfHasData call is needed here because computeDetailReport always
			// begins with its own page break.
			if (generateMapDetail){
				computeDetailReport(printWriter, records, imageProvider);
			}
		}	
		
		printWriter.append("</body></html>");
		} finally {
			fileWriter.close();
		}
	}
	
	public void setPageSize(float pageWidth, float pageHeight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

	}

	
	/**
	 * Clearing the flag after the break stops two sections in a row from emitting an empty page
	 * between them.
	 */
	private static void doPageBreakIfHasData(PrintWriter printWriter) {
		if (hasData){
			printWriter.append(PAGE_BREAK);
			hasData = false;
		}
	}

	/**
	 * Writes a table with one row per rate period. Its columns are Period, Region, and one rate
	 * per category in the fixed order below.
	 */
	private void createTaxInfo(PrintWriter printWriter, List<MileageRateData> mileageRateDataList) {
		// Each name serves as both a column heading and the key passed to getZeroIfNotFound, so a
		// name with no stored rate shows a zero rate.
		String categories[] = {"Business", "Medical", "Relocation", "Charity", "Other", "Unclassified"};
		printWriter.append("<h2>Table Used to Calculate Estimates</h2>");
        writeReportPeriodIfNeeded(printWriter);
		
		printWriter.append(TABLE_ID_DATA_TABLE_START);
		printWriter.append(ROW_START);
		printWriter.append(TD_START);
		printWriter.append("Period");
		printWriter.append(TD_END);
		printWriter.append(TD_START);
		printWriter.append("Region");
		printWriter.append(TD_END);
		for (int i = 0; i < categories.length; i++){
			String category = categories[i];
			printWriter.append(TD_START);
			printWriter.append(toHtml(category));
			printWriter.append(TD_END);
		}
		printWriter.append(ROW_END);
		// The start of each period is shown 8 hours after its stored value; the end date is
		// formatted unchanged.
		long halfDayInMs = DateUtil.hoursToMillis(8);
		for (MileageRateData stats : mileageRateDataList){
			printWriter.append(ROW_START);
			printWriter.append(TD_START)
					.append(DateUtil.formatDateOnly(stats.getStartDate()+halfDayInMs))
					.append(" to ")
					.append(DateUtil.formatDateOnly(stats.getEndDate()))
					.append(TD_END);
			printWriter.append(TD_START).append(escapeHtml(String.valueOf(stats.getRegionCode()))).append(TD_END);
			for (int i = 0; i < categories.length; i++){
				String category = categories[i];
				printWriter
				.append(TD_START_ALIGN_RIGHT)
				.append(UserUtil.formatMileageRate(useImperial, stats.getZeroIfNotFound(category)))
				.append(TD_END);
			}
			
			printWriter.append(ROW_END);
		}
		printWriter.append("</table>");
	}

	
	/**
	 * Totals every record through a MileageAccumulator, then writes a header row and one row each
	 * for Total and the six categories. The ten headers match the ten cells that computeSummaryRow
	 * writes per row.
	 */
	private void createSummaryTable(PrintWriter printWriter,
			List<DriveIndexRecord> listForSelectedDates) {
		String [] headers = new String[10];
		headers[0] = "Category";
		headers[1] = "Drives";
		// Newlines in the headers turn into <br> through toHtml, which gives headings that span
		// two lines.
		headers[2] = "Distance\n("+UserUtil.getMileageTextUnits(useImperial)+")";
		headers[3] = "Duration";
		headers[4] = "Avg Speed";
		headers[5] = "Avg Dist\nper Trip";
		headers[6] = "Parking";
		headers[7] = "Tolls";
		headers[8] = "Mileage\nExpense";
		headers[9] = "Total";
		// Set even for an empty list, so a section written later will start on a new page.
		hasData = true;
		MileageAccumulator attractionMileageAccumulator = new MileageAccumulator();
		
		for (DriveIndexRecord metadata : listForSelectedDates){
			attractionMileageAccumulator.accumulate(metadata);
		}
		
		printWriter.append("<h2>Summary of Details</h2>");
        writeReportPeriodIfNeeded(printWriter);
		
		printWriter.append(TABLE_ID_DATA_TABLE_START);
		printWriter.append(ROW_START);
		for (int i = 0 ; i < headers.length; i++){
			String hdr = headers[i];
			printWriter.append(TD_START)
			.append(toHtml(hdr))
			.append(TD_END);
		}
		printWriter.append(ROW_END);

		computeSummaryRow(printWriter, "Total", attractionMileageAccumulator.getTotal());

		computeSummaryRow(printWriter, "Business", attractionMileageAccumulator.getBusiness());
		computeSummaryRow(printWriter, "Charity", attractionMileageAccumulator.getCharity());
		computeSummaryRow(printWriter, "Medical", attractionMileageAccumulator.getMedical());
		computeSummaryRow(printWriter, "Relocation", attractionMileageAccumulator.getRelocation());
		computeSummaryRow(printWriter, "Other", attractionMileageAccumulator.getOther());
		
		computeSummaryRow(printWriter, "Unclassified", attractionMileageAccumulator.getUnclassified());
		printWriter.append(TABLE_END);
	}
	

	/**
	 * Turns one category's totals into a row of ten cells. Speed is distance per hour, and the
	 * last cell adds parking, tolls and mileage expense; for example 5 + 2.5 + 40.25 gives
	 * "47.75".
	 */
	private void computeSummaryRow(PrintWriter printWriter, String row_category,
			CategoryAccumulator accumulator) {
		
		long duration = accumulator.getDuration();
		
		double speed = 0; 
		
		// Speed is computed only for more than one minute of driving; otherwise it stays 0, which
		// avoids dividing by zero. For example, 30 distance units over 1,800,000 ms (0.5 h) gives
		// 60.
		if (duration > 60*1000){
			// distance per hour
			speed = accumulator.distance/((double)(duration)/3600000.0);
		}
		
		double averageDistance = 0;
		// A category with no drives shows an average of 0 instead of dividing by zero.
		if (accumulator.driveCount > 0){
			averageDistance = accumulator.distance/(double)accumulator.driveCount;
		}
		printWriter.append(ROW_START);
		printWriter
		.append(TD_START)
		.append(toHtml(row_category))
		.append(TD_END);
		
		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(String.valueOf(accumulator.driveCount))
		.append(TD_END);

		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(UserUtil.formatDistanceText(useImperial, accumulator.distance))
		.append(TD_END);

		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(DateUtil.formatDurationText(duration))
		.append(TD_END);

		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(UserUtil.formatSpeedText(useImperial, speed))
		.append(TD_END);

		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(UserUtil.formatDistanceText(useImperial, averageDistance))
		.append(TD_END);

		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(formatCurrency(accumulator.getParking()))
		.append(TD_END);
	
		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(formatCurrency(accumulator.getTolls()))
		.append(TD_END);
		
		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(formatCurrency(accumulator.getTotalExpense()))
		.append(TD_END);
		
		printWriter
		.append(TD_START_ALIGN_RIGHT)
		.append(formatCurrency(accumulator.getParking()+accumulator.getTolls()+accumulator.getTotalExpense()))
		.append(TD_END);
		
		
		printWriter.append(ROW_END);
	}
	
	/**
	 * Makes two passes over columnSequence, one for headers and one per record. The two chains of
	 * codes must stay in step so that cells line up under their headers. A code of 0 is skipped,
	 * codes that are not listed produce nothing, and codes 4/64 and 8192 each produce two columns.
	 */
	private void computeLineItemReport(PrintWriter printWriter, List<DriveIndexRecord> rows, int [] columnSequence){
    	// Locale.US keeps month names in English whatever the device language. The first pattern
    	// holds a newline between date and time.
    	SimpleDateFormat shortFormat = new SimpleDateFormat("MMM dd, yyyy\nHH:mm:ss",  Locale.US);
    	SimpleDateFormat shortFormat2 = new SimpleDateFormat("MMM dd, yyyy",  Locale.US);
		printWriter.append("<h2>Line Item drive listing</h2>");
        writeReportPeriodIfNeeded(printWriter);
		printWriter.append("<table id=data_table>");
		printWriter.append(ROW_START);
		for (int col : columnSequence){
			if (col == 0){
				continue;
			}
			if (col == 32768){ // line number
				printWriter.append(TD_START)
				.append(toHtml("Line\nNumber"))
				.append(TD_END);
			} else if (col == 1){ // date only
				printWriter.append(TD_START).append(toHtml("Travel\nDate")).append(TD_END);

			} else if (col == 2){ // date and time
				printWriter.append(TD_START).append(toHtml("Travel\nDate")).append(TD_END);

			} else if (col == 4 || col == 64){ // from/to, full or chopped
				printWriter.append(TD_START).append(toHtml("From\n(truncated)")).append(TD_END);
				printWriter.append(TD_START).append(toHtml("To\n(truncated)")).append(TD_END);
			} else if (col == 8){ // duration
				printWriter.append(TD_START).append(toHtml("Duration\n(minutes)")).append(TD_END);

			} else if (col == 16){ // distance
				printWriter.append(TD_START).append(toHtml("Dist.\n("+UserUtil.getMileageTextUnits(useImperial)+")")).append(TD_END);

			} else if (col == 32){ // category
				printWriter.append(TD_START).append(toHtml("Category"));

			}  else if (col == 128){ // mileage expense
				printWriter.append(TD_START).append(toHtml("Mileage\nExpense")).append(TD_END);

			} else if (col == 65536){ // total expense
				printWriter.append(TD_START).append(toHtml("Total\nExpense")).append(TD_END);

			}  else if (col == 256){ // trigger
				printWriter.append(TD_START).append(toHtml("trigger"));

			} else if (col == 512){ // vehicle name
				printWriter.append(TD_START).append(toHtml("vehicle\nName"));

			} else if (col == 1024){ // parking
				printWriter.append(TD_START).append(toHtml("Parking"));

			} else if (col == 16384){ // tolls
				printWriter.append(TD_START).append(toHtml("Tolls"));

			} else if (col == 2048){ // note
				printWriter.append(TD_START).append(toHtml("Note"));

			} else if (col == 4096){ // rate per distance
				printWriter.append(TD_START).append(toHtml(useImperial? "Rate\n(mi)" : "Rate\n(km)"));

			} else if (col == 8192){ // odometer start/stop
				printWriter.append(TD_START_ALIGN_RIGHT)
				.append(toHtml("Odometer\nStart"))
				.append(TD_END);
				printWriter.append(TD_START_ALIGN_RIGHT)
				.append(toHtml("Odometer\nStop"))
				.append(TD_END);
			}
		}
		printWriter.append(ROW_END);
		// Set after the header row, so even a listing with no rows makes the next section break to
		// a new page.
		hasData = true;
		// Counts from 1 for the "Line Number" column (code 32768).
		int driveNumber = 0;
		for (DriveIndexRecord metadata : rows){
			printWriter.append(ROW_START);
			driveNumber++;
			for (int col : columnSequence){
				if (col == 0){
					continue;
				}
				if (col == 32768){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(toHtml(""+driveNumber))
					.append(TD_END);
				} else if (col == 1){
					printWriter.append(TD_START).append(shortFormat2.format(metadata.getTravelDate())).append(TD_END);

				} else if (col == 2){
					printWriter.append(TD_START).append(shortFormat.format(metadata.getTravelDate())).append(TD_END);

				} else if (col == 4 || col == 64){
					if (col == 4){
						printWriter.append(TD_START).append(formatAddress(metadata.getOrigin())).append(TD_END);
						printWriter.append(TD_START).append(formatAddress(metadata.getDestination())).append(TD_END);
					} else {
						printWriter.append(TD_START).append(formatAddressChopped(metadata.getOrigin())).append(TD_END);
						printWriter.append(TD_START).append(formatAddressChopped(metadata.getDestination())).append(TD_END);
					}
				} else if (col == 8){
					// Duration shows whole minutes, rounded by formatDurationText.
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(formatDurationText(metadata.getDurationMs()))
					.append(TD_END);

				} else if (col == 16){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(UserUtil.formatDistanceText(useImperial, metadata.getDistance()))
					.append(TD_END);

				} else if (col == 32){
					printWriter.append(TD_START)
					.append(valueOrBlank(metadata.getCategory()));

				}  else if (col == 128){
					// These currency cells use UserUtil.formatCurrency, while the summary and
					// detail sections use the local two-decimal formatCurrency.
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(UserUtil.formatCurrency(metadata.getMileage()))
					.append(TD_END);

				} else if (col == 65536){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(UserUtil.formatCurrency(metadata.getTotalExpense()))
					.append(TD_END);

				}  else if (col == 256){
					printWriter.append(TD_START)
					.append(valueOrBlank(metadata.getTrigger()));

				} else if (col == 512){
					printWriter.append(TD_START)
					.append(valueOrBlank(metadata.getVehicleName()));

				} else if (col == 1024){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(UserUtil.formatCurrency(metadata.getParking()))
					.append(TD_END);

				} else if (col == 16384){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(UserUtil.formatCurrency(metadata.getTolls()))
					.append(TD_END);

				} else if (col == 2048){
					printWriter.append(TD_START)
					.append(valueOrBlank(metadata.getNote()))
					.append(TD_END)
					;

				} else if (col == 4096){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(UserUtil.formatMileageRate(useImperial, metadata.getRate()))
					.append(TD_END);

				} else if (col == 8192){
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(formatOdometer(metadata.getOdometerStart()))
					.append(TD_END);
					printWriter.append(TD_START_ALIGN_RIGHT)
					.append(formatOdometer(metadata.getOdometerStop()))
					.append(TD_END);
				}

			}
			printWriter.append(ROW_END);
		}
		printWriter.append(TABLE_END);
	}
	
	/**
	 * Writes three table rows per drive. Row one holds a map cell spanning all three rows plus six
	 * cells. Rows two and three each fill the same six columns using colspans (2+2+1+1 and 1+1+4).
	 */
	private void computeDetailReport(PrintWriter printWriter, List<DriveIndexRecord> rows, ImageProvider imageProvider){
		SimpleDateFormat shortFormat = new SimpleDateFormat("MMM dd, yyyy\nHH:mm:ss",  Locale.US);
		float usablePageHeight = pageHeight;
		int linesOnPage = 0;
		// Starting at the full page height makes the first record always trigger the
		// break-and-heading branch.
		float currentHeight = usablePageHeight;
		for (DriveIndexRecord metadata : rows){
			// add page break in between rows when it cannot physically all fit on one page
			if ((currentHeight + 1.475F) + 1.5 >= pageHeight){
				// linesOnPage is never reset, so it is zero only before the first entry. That
				// keeps a </table> from being written before any table has been opened.
				if (linesOnPage > 0){
					printWriter.append(TABLE_END);
					printWriter.append(toHtml(NEW_LINE_STRING));
				}
				printWriter.append(PAGE_BREAK);

				printWriter.append("<h2>")
				.append("MilesforTax detail listing of drives")
				.append("</h2>");
		        writeReportPeriodIfNeeded(printWriter);
				printWriter.append(TABLE_ID_DATA_TABLE_START);
				currentHeight = 1.2f;

			}
			hasData = true;

			printWriter.append(ROW_START);

			// The placeholder text stays when maps are off or no image provider was given. A
			// provider that returns null gives one of the two "no image" messages.
			String imageHtml = "Option not selected";
			if (includeMaps && imageProvider != null){
				byte[] jpegImage = imageProvider.getJpegImage(metadata);
				if (jpegImage == null){
					if (noMapImage != null){
						imageHtml = "No Map Image";
						
					} else {
						imageHtml = "No image available";
					}
				} else {
					// Map images are embedded inline as base64 JPEG data URIs, 300 pixels wide.
					imageHtml = " <img width=300 src=\"data:image/jpeg;base64,"+StringUtil.base64Image(jpegImage)+"\"> ";
				}
			}
			printWriter
			.append(TD_START_ROW_SPAN_3)
			.append(imageHtml)
			.append(TD_END);

			printWriter
			.append(TD_START)
			.append(toHtml("Travel Date:\n"+shortFormat.format(metadata.getTravelDate())))
			.append(TD_END);

			printWriter
			.append(TD_START)
			.append(toHtml("Duration:\n"+formatDurationText(metadata.getDurationMs())))
			.append(TD_END);
			

			printWriter
			.append(TD_START)
			.append(toHtml("Distance:\n"+UserUtil.formatDistanceText(useImperial, metadata.getDistance())))
			.append(TD_END);

			printWriter
			.append(TD_START)
			.append(toHtml("Category:\n"+escapeHtml(String.valueOf(metadata.getCategory()))))
			.append(TD_END);

			printWriter
			.append(TD_START)
			.append(toHtml("TripId:\n"+escapeHtml(getShorterId(metadata.getTripId()))))
			.append(TD_END);

			printWriter
			.append(TD_START)
			.append(toHtml("Estimate:\n"+formatCurrency(metadata.getTotalExpense())))
			.append(TD_END);
			
			
			printWriter.append(ROW_END);
			printWriter.append(ROW_START);

			// formatAddress already returns escaped text with <br> breaks; toHtml here only
			// converts the newline after the label.
			printWriter
			.append(TD_START_COL_SPAN_2)
			.append(toHtml("From:\n"+formatAddress(metadata.getOrigin())))
			.append(TD_END);
			printWriter
			.append(TD_START_COL_SPAN_2)
			.append(toHtml("To:\n"+formatAddress(metadata.getDestination())))
			.append(TD_END);
			
			printWriter
			.append(TD_START)
			.append(toHtml("VIN:\n"+valueOrBlank(metadata.getVehicleName())))
			.append(TD_END);
			
			printWriter
			.append(TD_START)
			.append(toHtml("trigger:\n"+valueOrBlank(metadata.getTrigger())))
			.append(TD_END);
			
			printWriter.append(ROW_END);
			printWriter.append(ROW_START);

			// Odometer values here go through UserUtil.formatOdometer with units, unlike the
			// line-item table's plain one-decimal format.
			printWriter
			.append(TD_START_ALIGN_RIGHT)
			.append(toHtml("Odo-start:\n"+UserUtil.formatOdometer(useImperial, metadata.getOdometerStart())))
			.append(TD_END);
			
			printWriter
			.append(TD_START_ALIGN_RIGHT)
			.append(toHtml("Odo-stop:\n"+UserUtil.formatOdometer(useImperial, metadata.getOdometerStop())))
			.append(TD_END);
			
			printWriter
			.append("<td colspan=4 valign=top>")
			.append(toHtml("Notes:\n"+valueOrBlank(metadata.getNote())))
			.append(TD_END);
			
			printWriter.append(ROW_END);

			linesOnPage++;
			// Only the height counter moves forward per entry; the page-fit test at the top of the
			// loop uses it.
			currentHeight = currentHeight+1.475F;
		}
		if (linesOnPage > 0){
			printWriter.append(TABLE_END);
		}
	}
	
	
	/**
	 * Writes the escaped filter text and a <br> under a section heading, and writes nothing when
	 * the filter text is empty.
	 */
	private void writeReportPeriodIfNeeded(PrintWriter printWriter) {
		if (!StringUtil.isEmpty(filterKeywords)) {
			printWriter.append(escapeHtml(filterKeywords));
			printWriter.append(toHtml(NEW_LINE_STRING));
		}
	}
	
	/**
	 * Cuts the ID at the first "_utc", so "trip42_utc123" becomes "trip42". An ID that starts with
	 * "_utc" or does not contain it is returned whole.
	 */
	private static String getShorterId(String originalTripId){
		int indexOf = originalTripId.indexOf("_utc");
		if (indexOf > 0){
			return originalTripId.substring(0, indexOf);
		} else {
			return originalTripId;
		}
	}

	
	/**
	 * Escapes an address and breaks it into lines with <br>. The first newline or comma always
	 * breaks, and the comma itself is dropped. After that, a space or comma past 30 characters
	 * breaks after itself, and any character past 80 forces a break. For example, "12 Main St,
	 * Springfield, IL 62701" becomes "12 Main St<br> Springfield, IL 62701".
	 */
	private static String formatAddress(String value){
		if (StringUtil.isEmpty(value)){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean firstSeparator = true;
		int lineLength = 0;
		for (char ch : value.toCharArray()){
			if ((ch == '\n' || ch == ',') && firstSeparator) {
				// only the first separator always starts a new line
				sb.append(BR_TAG);
				firstSeparator = false;
				lineLength = 0;
			} else if (ch == '\n'){
				sb.append(BR_TAG);
				lineLength = 0;
			} else if (lineLength > 80){
					sb.append(escapeHtml(String.valueOf(ch)));
					sb.append(BR_TAG);
					lineLength = 0;
			} else if (lineLength > 30 && (Character.isWhitespace(ch) || ch == ',')){
				sb.append(escapeHtml(String.valueOf(ch)));
				sb.append(BR_TAG);
				lineLength = 0;
			} else {
				sb.append(escapeHtml(String.valueOf(ch)));
				lineLength++;
			}
		}
		return sb.toString();

	}
	
	/**
	 * Blank values print as an empty string, and other values are escaped.
	 */
	private static String valueOrBlank(String originalValue){
		if (StringUtil.isEmpty(originalValue)){
			return "";
		}
		return escapeHtml(originalValue);
	}

	/**
	 * Replaces the five characters that are special in HTML text and attributes. A null argument
	 * throws, so callers that might pass null wrap the value in String.valueOf first.
	 */
	private static String escapeHtml(String value){
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()){
			switch (ch){
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Gives a one-line short address. Each run of whitespace becomes a single space, text stops at
	 * the first ';' or ',', and once the builder's length goes past 32 "..." is added. Because
	 * wasWhitespace starts true, the result begins with a space, for example " 12 Main St".
	 * Escaping runs last, so an entity is never cut in half.
	 */
	private static String formatAddressChopped(String value){
		if (StringUtil.isEmpty(value)){
			return "";
		}
		
		LineBuilder lineBuilder = new LineBuilder();
		boolean wasWhitespace = true;
		for (char ch : value.toCharArray()){
			if (Character.isWhitespace(ch)){
				wasWhitespace = true;
				continue;
			}
			if (ch == ';' || ch ==','){
				break;
			}
			if (wasWhitespace){
				 wasWhitespace = false;
				 lineBuilder.append(" ");
			}
			lineBuilder.append(ch);
			if (lineBuilder.length() > 32){
				lineBuilder.append("...");
				break;
			}
		}
		return escapeHtml(lineBuilder.toString());
	}
	
	
	/**
	 * Uses one decimal place with a US decimal point, for example 12345.67 becomes "12345.7".
	 */
	private static String formatOdometer(double odometer){
		return String.format(Locale.US, "%.1f", odometer);
	}
	
	
	/**
	 * Gives whole minutes, rounded up when more than 30 seconds are left over. 150,000 ms is 150
	 * s, which gives "2", while 151,000 ms is 151 s with 31 left over, which gives "3". Both
	 * branches return the same format.
	 */
	private static String formatDurationText(long durationMS){
		long seconds = durationMS/1000;
		long minutes = seconds/60;
		long remain = seconds%3600 % 60;
		if (remain > 30){
			minutes = minutes+1;
		}
		if (minutes == 1){
			return String.format(Locale.US, "%d", minutes);
		} else {
			return String.format(Locale.US, "%d", minutes);
		}
	}
	
	/**
	 * Uses two decimals with no currency symbol and a US decimal point, for example 47.5 becomes
	 * "47.50".
	 */
	private static String formatCurrency(double value){
		return String.format(Locale.US, "%.2f", value);
	}
	
	/**
	 * Only converts newlines into <br> and does not escape anything, so callers escape user text
	 * before calling it. The replacement contains no '$' or '\', so it is inserted literally.
	 */
	private static String toHtml(String origValue){
		return origValue.replaceAll("\n", BR_TAG);
	}
	
	/**
	 * Writes everything up to and including the opening <body>. The style rules target the
	 * data_table id that every report table uses, and createReport writes the closing tags.
	 */
	private static void addHtmlHeadMetaAndBodyData(PrintWriter printWriter,
			String string) {
		printWriter.append("<html>\n")
		.append("<head>")
		.append("\n")
		.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=0.5\">")
		.append("\n")
		.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">")
		.append("\n")
		.append("<title>").append(string).append("</title>")
		.append("\n");
		
		printWriter.append("<style type=\"text/css\">\n"+
				"#data_table {\n"+
				"border: solid black 1px;\n"+
				"border-collapse: collapse;\n"+
				"}\n"+
				
				"#data_table td {\n"+
				"color: black;\n"+
				"border: solid black 1px;\n"+
				"padding: 10px;\n"+
				"font-size: 12dp;\n"+
				"font-family: Arial, Helvetica, sans-serif;\n"+
				"}\n"+
				"#data_table th {\n"+
				"color: black;\n"+
				"border: solid black 1px;\n"+
				"padding: 10px;\n"+
				"font-size: 12dp;\n"+
				"font-family: Arial, Helvetica, sans-serif;\n"+
				"}\n"+
				"</style>\n");

		printWriter.append("</head>\n<body>\n");
	}

	@Override
	public void setRegionTaxYears(List<MileageRateData> regionAndYears) {
		this.regionTaxYears = regionAndYears;
	}
	
	@Override
	public void setFilterKeywords(String filterKeywords) {
		this.filterKeywords = filterKeywords;
	}
	
	@Override
	public void setGenerateSummary(boolean summary) {
		generateSummary = summary;
	}
	
	@Override
	public void setGenerateLineItem(boolean lineItem) {
		generateLineItem = lineItem;
	}

	@Override
	public void setGenerateMapDetail(boolean mapDetail) {
		generateMapDetail = mapDetail;
	}

	@Override
	public void setRecords(List<DriveIndexRecord> records) {
		this.records = records;
	}

	@Override
	public void setIncludeMaps(boolean includeMaps) {
		this.includeMaps = includeMaps;
	}

	@Override
	public void setUseImperial(boolean useImperial) {
		this.useImperial = useImperial;
	}





}
