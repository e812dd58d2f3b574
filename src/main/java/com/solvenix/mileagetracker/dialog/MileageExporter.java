/*
 * Writes drive records to a CSV file through CSVFileWriter in one of two layouts. The summary
 * layout has a fixed 14-column header, with values from DriveIndexRecord getters and the vin taken
 * from the stored drive data. The full layout writes the headers list, then one column per header
 * key read from each drive's PropertyData, formatted according to which key set the key belongs
 * to. The writer is closed in a finally block whether or not writing fails.
 */
package com.solvenix.mileagetracker.dialog;

import android.content.Context;

import com.solvenix.datatools.csv.CSVFileWriter;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MileageExporter  implements DriveKeys {

    /**
     * Gives both the full-export column order and the PropertyData key read for each column.
     */
    private static final List<String> headers = Arrays.asList("tripId", "travelDate",
            "entryDate", "duration", "source", "trigger", "category", "businessId", "custId", "note",
            "vin", "odometerStart", "odometerStop", "gpsDistance", "obdDistance",
            "manDistance", "gpsReadCount", "origin", "originLat", "originLng", "destination",
            "destLat", "destLng", "obdReadCount", "obdStartTime", "obdStopTime", "gpsStartTime",
            "gpsStopTime", "tripStatus", "maxLat", "maxLng", "minLat", "minLng", "obdStart", "obdStop",
            "estValue", "parkingTotal", "tollTotal", "currencyCode", "estimatedValue");
    /**
     * Stored as long timestamps; written in UTC with milliseconds, or as an empty string when the
     * value is 0 or negative.
     */
    private static final HashSet<String> dateKeys = new HashSet<String>(Arrays.asList(
            "entryDate",
            "travelDate",
            "gpsStartTime", "gpsStopTime", "obdStartTime", "obdStopTime"));
    private static final HashSet<String> latLngKeys = new HashSet<String>(Arrays.asList(
            "originLat", "originLng", "destLat", "destLng",
            "maxLat", "maxLng", "minLat", "minLng"));

    /**
     * estimatedValue is listed here, but the export checks it first and takes it from
     * getTotalExpense instead of the stored property.
     */
    private static final HashSet<String> currencyKeys = new HashSet<String>(Arrays.asList("estValue", "parkingTotal", "tollTotal", "estimatedValue"));
    /**
     * Written with two decimals and a dot separator, for example 3.14159 becomes "3.14".
     */
    private static final HashSet<String> distanceKeys = new HashSet<String>(Arrays.asList("odometerStart", "odometerStop", "gpsDistance",
            "obdDistance", "manDistance"));

    /**
     * List the headers and convert the data to Strings.
     *
     * @param fullExport set to false to do a summary showing less information for each drive (currency formatted)
     * @throws IOException
     */
    public void exportToCsv(final Context context, final File file, final List<DriveIndexRecord> driveVehicleArray,
                            final boolean fullExport) throws IOException {
      CSVFileWriter writer = null;
      try {
            writer = new CSVFileWriter(file);
            // Summary rows must keep the same 14-value order as this header line.
            if (!fullExport) {

                writer.write(Arrays.asList("travelDate", "vin",
                        "category", "distance", "odometerStart", "odometerStop",
                        "duration", "entryDate", "tripId", "note", "parking", "tolls", "mileage",
                        "total_estimate"));
                for (final DriveIndexRecord drive :
                        driveVehicleArray) {
                    // Reads the stored drive data once per row just for the vin. Locale.US keeps a
                    // dot decimal separator on every device, for example 12.34 becomes "12.3".
                    writer.write(
                            DateUtil.formatDateAndTime(drive.getTravelDate()),
                            DriveDataManager.readDriveData(context, drive).getString("vin"),
                            drive.getCategory(),
                            String.format(Locale.US, "%.1f", drive.getDistance()),
                            String.format(Locale.US, "%.1f", drive.getOdometerStart()),
                            String.format(Locale.US, "%.1f", drive.getOdometerStop()),
                            // export seconds unit
                            drive
                                    .getDurationMs() / 1000,
                            DateUtil.formatDateAndTime(drive.getEntryDate()),
                            drive.getTripId(),
                            drive.getNote(),
                            UserUtil.formatCurrency(drive.getParking()),
                            UserUtil.formatCurrency(drive.getTolls()),
                            UserUtil.formatCurrency(drive.getMileage()),
                            UserUtil.formatCurrency(drive.getTotalExpense())
                    );
                }
            } else {
                // The header row is the headers list itself, so adding a key there adds both the
                // column and its lookup.
                writer.write(headers);

                for (final DriveIndexRecord drive :
                        driveVehicleArray) {
                    PropertyData propertyData = DriveDataManager.readDriveData(context, drive);
                    final List<String> data = new ArrayList<String>();
                    for (final String key : headers) {
                        final String output;
                        if (dateKeys.contains(key)) {
                            // A missing date defaults to 0 and becomes an empty cell.
                            long value = propertyData.getLong(key, 0);
                            if (value > 0) {
                                output = DateUtil.getUtcFormatter("yyyy-MM-dd'T'HH:mm:ss.SSS").format(value);
                            } else {
                                output = "";
                            }
                        } else if (key.equalsIgnoreCase("estimatedValue")) {
                            output = UserUtil.formatCurrency(drive.getTotalExpense());

                        } else if (currencyKeys.contains(key)) {
                            output = UserUtil.formatCurrency(propertyData.getDouble(key, 0));
                        } else if (latLngKeys.contains(key)) {
                            //double precision lat long
                            output = UserUtil.fCords(propertyData.getDouble(key, 0));
                        } else if (distanceKeys.contains(key)) {
                            output = String.format(Locale.US, "%.2f", propertyData.getDouble(key, 0));
                        } else {
                            // Any key outside the special sets is written as its stored string.
                            output = propertyData.getString(key);
                        }
                        data.add(output);
                    }
                    writer.write(data);
                }
            }
        } finally {
            // The writer is null if its constructor threw, so close is skipped in that case.
            if (writer != null) {
                writer.close();
            }
        }
    }

}
