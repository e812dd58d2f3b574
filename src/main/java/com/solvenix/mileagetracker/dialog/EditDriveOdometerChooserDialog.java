/*
 * Offers to replace a drive's starting or ending odometer with a reading from a neighbouring
 * drive. usePreviousOdometer reads drives from the 60 days before this drive and, for each
 * vehicle, keeps the stop reading of its latest earlier drive. useNextOdometer reads the 60 days
 * after and keeps the start reading of each vehicle's earliest later drive. Both place the current
 * drive's own reading first, show a single-choice dialog, and on a tap dismiss it and pass the
 * chosen reading to the ChangeListener. If reading the records fails, the error is logged and only
 * the current drive's entry is offered.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.PreviousDriveInfo;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EditDriveOdometerChooserDialog {

    private final ContentViewActivity context;
    /**
     * Assigned from builder.show() before any click can happen. The click handlers use it to close
     * the dialog.
     */
    private AlertDialog panel;

    public EditDriveOdometerChooserDialog(ContentViewActivity context) {

        this.context = context;
    }

    public void usePreviousOdometer(DriveIndexRecord record,
                                    double distance,
                                    ChangeListener listener) {

        List<PreviousDriveInfo> items = getPreviousOdometerReading(record);
        final PreviousDriveInfo[] pds = items.toArray(new PreviousDriveInfo[0]);
        String[] choices = new String[pds.length];
        int index = 0;
        for (PreviousDriveInfo pd : pds) {
            // Each label is the formatted reading followed by the vehicle name in brackets. The
            // array order matches pds, so a click index maps straight back to its reading.
            choices[index] = UserUtil.formatOdometer(context, pd.odometer) + "  [" + pd.vehicleName + "]";
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Update Starting Odometer");
        // Index 0 is preselected, which is always the current drive's own reading.
        builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                panel.dismiss();

                double odometer = pds[index].odometer;
                listener.changeOdometer(odometer);
            }
        });

        panel = builder.show();
        context.setPanel(panel);
    }

    public void useNextOdometer(DriveIndexRecord record,
                                double distance,
                                ChangeListener listener) {

        List<PreviousDriveInfo> items = getNextOdometerReading(record);

        final PreviousDriveInfo[] pds = items.toArray(new PreviousDriveInfo[0]);
        String[] choices = new String[pds.length];
        int index = 0;
        for (PreviousDriveInfo pd : pds) {
            choices[index] = UserUtil.formatOdometer(context, pd.odometer) + "  [" + pd.vehicleName + "]";
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Update Ending Odometer");
        builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                panel.dismiss();

                double odometer = pds[index].odometer;
                listener.changeOdometer(odometer);
            }
        });

        panel = builder.show();
        context.setPanel(panel);
    }

    private ArrayList<PreviousDriveInfo> getPreviousOdometerReading(DriveIndexRecord record) {

        ArrayList<PreviousDriveInfo> list = new ArrayList<>();

        // The window ends at this drive's own travel date and starts 60 days earlier.
        long toDate = record.getTravelDate();
        // 60 days before current drive
        long fromDate = record.getTravelDate() - DateUtil.daysToMillis(60);

        // The current drive's starting reading is listed first, so picking it leaves the value
        // unchanged.
        PreviousDriveInfo current = new PreviousDriveInfo("Current Drive");
        current.travelDate = record.getTravelDate();
        current.odometer = record.getOdometerStart();
        list.add(current);

        // A LinkedHashMap keeps vehicles in the order they are first met. After the descending
        // sort, that is by most recent drive.
        Map<String, PreviousDriveInfo> information = new LinkedHashMap<>();

        try {
            List<DriveIndexRecord> records = DriveDataManager.readIndexRecords(context, fromDate, toDate);
            // Sorts newest first, so the first record met for each vehicle is its latest drive
            // before this one.
            Collections.sort(records, new Comparator<DriveIndexRecord>() {
                @Override
                public int compare(DriveIndexRecord o1, DriveIndexRecord o2) {
                    return DateUtil.longCompare(o2.getTravelDate(), o1.getTravelDate());
                }
            });
            for (DriveIndexRecord record2 : records) {
                // Skips this drive itself and any drive at the same time or later.
                if (record2.getTravelDate() >= record.getTravelDate()) {
                    continue;
                }
                String vehicleName = record2.getVehicleName();
                // A record without a vehicle name is grouped under this drive's vehicle. If that
                // is also missing, it goes under "Default Vehicle".
                if (vehicleName == null) {
                    vehicleName = record.getVehicleName();
                    if (vehicleName == null) {
                        vehicleName = "Default Vehicle";
                    }
                }
                PreviousDriveInfo drive = information.get(vehicleName);
                if (drive == null) {
                    drive = new PreviousDriveInfo(vehicleName);
                    information.put(vehicleName, drive);
                    drive.travelDate = record2.getTravelDate();
                    drive.odometer = record2.getOdometerStop();
                } else {
                    // Example: vehicle A has drives 3 days earlier with a stop reading of 1200 and
                    // 10 days earlier with a stop reading of 1100. The 1200 record comes first and
                    // is kept.
                    if (record2.getTravelDate() > drive.travelDate) {
                        drive.travelDate = record2.getTravelDate();
                        drive.odometer = record2.getOdometerStop();
                    }
                }
            }
            list.addAll(information.values());
        } catch (IOException e) {
            Syslog.e(e);
        }
        return list;
    }

    private ArrayList<PreviousDriveInfo> getNextOdometerReading(DriveIndexRecord record) {

        ArrayList<PreviousDriveInfo> list = new ArrayList<>();

        // The window starts at this drive's own travel date and ends 60 days later.
        long fromDate = record.getTravelDate();
        // 60 days after current drive
        long toDate = record.getTravelDate() + DateUtil.daysToMillis(60);

        PreviousDriveInfo current = new PreviousDriveInfo("Current Drive");
        current.travelDate = record.getTravelDate();
        // The current drive's ending reading is listed first, so picking it leaves the value
        // unchanged.
        current.odometer = record.getOdometerStop();
        list.add(current);

        Map<String, PreviousDriveInfo> information = new LinkedHashMap<>();

        try {
            List<DriveIndexRecord> records = DriveDataManager.readIndexRecords(context, fromDate, toDate);
            Collections.sort(records, new Comparator<DriveIndexRecord>() {
                @Override
                public int compare(DriveIndexRecord o1, DriveIndexRecord o2) {
                    // Sorts oldest first, so the first record met for each vehicle is its earliest
                    // drive after this one.
                    return DateUtil.longCompare(o1.getTravelDate(), o2.getTravelDate());
                }
            });
            for (DriveIndexRecord record2 : records) {
                // Skips this drive itself and any drive at the same time or earlier.
                if (record2.getTravelDate() <= record.getTravelDate()) {
                    continue;
                }
                String vehicleName = record2.getVehicleName();
                if (vehicleName == null) {
                    vehicleName = record.getVehicleName();
                    if (vehicleName == null) {
                        vehicleName = "Default Vehicle";
                    }
                }
                PreviousDriveInfo drive = information.get(vehicleName);
                if (drive == null) {
                    drive = new PreviousDriveInfo(vehicleName);
                    information.put(vehicleName, drive);
                    drive.travelDate = record2.getTravelDate();
                    // The next drive's starting reading is used as a candidate for this drive's
                    // ending reading.
                    drive.odometer = record2.getOdometerStart();
                } else {
                    if (record2.getTravelDate() < drive.travelDate) {
                        drive.travelDate = record2.getTravelDate();
                        drive.odometer = record2.getOdometerStart();
                    }
                }
            }
            list.addAll(information.values());
        } catch (IOException e) {
            Syslog.e(e);
        }
        return list;
    }

    /**
     * Receives the reading the user tapped. Closing the dialog without a tap never calls it.
     */
    public interface ChangeListener {
        void changeOdometer(double odometer);
    }
}
