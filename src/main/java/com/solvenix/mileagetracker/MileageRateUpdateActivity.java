/*
 * Shared base for the two mileage-rate screens that recomputes the stored mileage estimates of
 * drives whose travel dates fall inside given rate tables, and supplies the service name used for
 * website requests. For each table it reads the drive index records in the table's start-to-end
 * range. It rewrites the rate and value fields of drives whose category has a rate in that table,
 * and saves the changed drives in one call per table. Per-table counts are collected in
 * PeriodStats during the background work and shown as a table when it finishes, after which the OK
 * button runs the optional callback.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.mileagetracker.data.MileageRate;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class MileageRateUpdateActivity extends ContentViewActivity implements DriveKeys {
    protected static final String MILEAGE_JSP_SERVICE = "getMileageTable.jsp";
    protected void updateAffectedDrives(final List<MileageRateData> installed, final Runnable taskComplete) {
        final MileageRateUpdateActivity context = this;
        new BackgroundTask(this) {
            final List<PeriodStats> processed = new ArrayList<>();
            @Override
            public void doInBackground() throws Exception {
                for (MileageRateData data : installed) {
                    // Each table gets a stats row named by the first three words of its
                    // description, capped near 24 characters. The row is added before processing,
                    // so it is listed even if its counts stay zero.
                    PeriodStats periodStats = new PeriodStats(getMaxWords(3, 24, data.getDescription()));
                    processed.add(periodStats);
                    List<DriveIndexRecord> recs = DriveDataManager.readIndexRecords(context, data.getStartDate(), data.getEndDate());
                    periodStats.inPeriod += recs.size();
                    List<PropertyData> toSave = new ArrayList<>();
                    for (DriveIndexRecord rec : recs) {
                        // A cancelled task leaves only this inner loop. Drives already changed for
                        // the current table are still saved, and later tables are still read and
                        // counted.
                        if (!isRunnable())
                            break;
                        PropertyData driveData = DriveDataManager.readDriveData(context, rec, false);
                        if (driveData.getBoolean("rateLocked", false)) {
                            continue;
                        } // user does not want to change this rate
                        String catName = driveData.getString("category");
                        // Drives with no category are counted in the locked column, while the
                        // rate-locked drives above are skipped without being counted.
                        if (StringUtil.isEmpty(catName)) {
                            periodStats.locked++;
                            continue;
                        }
                        double distance = UserUtil.getLegitimateDistance(driveData);
                        // Categories are looked up by name in this table. A drive whose category
                        // has no rate here is left unchanged and is not counted.
                        MileageRate mileageRate = data.get(catName);
                        if (mileageRate == null) {
                            // no matching rate for the category
                            continue;
                        }
                        double newRate = mileageRate.getRate();
                        double oldRate = driveData.getDouble("mileageRate", 0.0);
                        double newValue = distance * newRate;
                        double oldValue = driveData.getDouble("estValue", 0.0);
                        // A drive is rewritten only when isModified reports a change in the rate,
                        // checked with a four-decimal format, or in the value, checked with a
                        // three-decimal format.
                        if (MileageRate.isModified(oldRate, newRate, "%.4f")
                                || MileageRate.isModified(oldValue, newValue, "%.3f")) {
                            driveData.setMileageRate("mileageRate", newRate);
                            driveData.setCurrency("estValue", newValue);
                            driveData.setCurrency("mileage", newValue);
                            driveData.setString("currencyCode", mileageRate.getCurrencyCode());
                            // The total adds parking and tolls to the new mileage value. For
                            // example, 100 mi at 0.575 gives 57.5, and with 5.0 parking and 2.5
                            // tolls the estimatedValue is 65.0.
                            double tollParking = driveData.getDouble("parkingTotal", 0.0) + newValue + driveData.getDouble("tollTotal", 0.0);
                            driveData.setCurrency("estimatedValue", tollParking);
                            toSave.add(driveData);
                            periodStats.modified++;
                        }
                    } // end for each index record within the period processing for mileage category
                    // Only changed drives are written, in one batch per table, and the write is
                    // skipped when none changed.
                    if (!toSave.isEmpty()) {
                        // save drives
                        DriveDataManager.saveDriveWithWebSync(context, toSave);
                    }
                } // end for each mileage rate set installed
            }

            @Override
            public void onException(Exception exception) {
                Syslog.e(exception);
                askToReportError("An error occurred with reclassifying some drives", exception);
            }

            @Override
            public void onPostExecute() {
                DataTableView dtv = new DataTableView(activity);
                dtv.setCaptionText("Completed recomputing estimates on drives.\n");
                dtv.addRow("Period/Name", " locked", " modified");
                for (PeriodStats periodStats : processed) {
                    // Modified is shown over the number of drives in the period, for example
                    // 12/40.
                    dtv.addRow(periodStats.name, " " + periodStats.locked, " " + periodStats.modified + "/" + periodStats.inPeriod);
                }
                taskComplete("Recompute drive estimates", dtv, new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both callers are handled here: the list screen passes null and the
                        // install screen passes a callback that does nothing.
                        if (taskComplete != null)
                            taskComplete.run();
                    }
                }, null);
            }

        }.start("Recompute Estimates", "Recomputing mileage estimates for drives.\n\nPlease wait");

    }
    /**
     * Copies characters up to the whitespace that ends the maxNumberWords-th word, or until more
     * than maxNumberChars characters are copied, so at most maxNumberChars + 1 characters come
     * back. Leading whitespace is copied but does not start a word. For 3 words and 24 characters,
     * Standard mileage rates for business gives Standard mileage rates. Null or empty input
     * returns an empty string.
     */
    protected String getMaxWords(int maxNumberWords, int maxNumberChars, String str) {
        if (StringUtil.isEmpty(str))
            return "";
        StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        boolean blankFound = true;
        int count = 0;
        int words = 0;
        for (char ch : chars) {
            if (Character.isWhitespace(ch)) {
                if (!blankFound) {
                    ++words;
                    if (words >= maxNumberWords)
                        break;
                }
                blankFound = true;
            } else {
                blankFound = false;
            }
            sb.append(ch);
            ++count;
            if (count > maxNumberChars)
                break;
        }
        return sb.toString();
    }
    /**
     * Counts for one rate table: drives read in its period, drives changed, and drives skipped for
     * having no category.
     */
    private static class PeriodStats {
        public String name;
        public int modified;
        public int locked;
        public int inPeriod;
        PeriodStats(String name) {
            this.name = name;
        }
    }
}
