/*
 * Stores each drive as a JSON property file under drives/current, named from its entry date, and
 * keeps a binary index for it under drives/index1. The index has three parts: a primary file of
 * entry date, travel date and month number triples; one content file per UTC month holding full
 * DriveIndexRecords; and a summary file of per-month MileageAccumulator totals. Saving writes the
 * drive file, merges the changed records into the month file, primary index and summary when
 * asked, then may copy the drive into the sync outbox. createIndex rebuilds all index files from
 * the drive files, and readIndexRecords uses the primary index to choose which month files to scan
 * for a travel date range.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;
import android.os.Looper;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.datatools.bio.IndexInputStream;
import com.solvenix.datatools.bio.IndexOutputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DriveDataManager implements DriveKeys {

    /**
     * Drive files are named PREFIX + trip id + EXTENSION, and GPS file names are derived from them
     * by plain text replacement of these two strings, so changing either value changes every
     * derived name.
     */
    public static final String EXTENSION = ".json";
    public static final String DRIVE_EXTENSION = EXTENSION;

    public static final String PREFIX = "drive_";
    /**
     * Marker file in the index directory; its presence is the index-required flag, and mergeIndex
     * clears it at the end of every merge that reaches its last step.
     */
    public static final String ACTIVE_DRIVE_TXT = "active.txt";

    /**
     * Month content files are named INDEX_PREFIX + month number + INDEX_EXTENSION, for example
     * index_202403.dat; the summary uses SUMMARY_PREFIX and is named sum_total.dat.
     */
    public static final String INDEX_PREFIX = "index_";
    public static final String INDEX_EXTENSION = ".dat";
    public static final String SUMMARY_PREFIX = "sum_";


    /**
     * Returns true as soon as the data directory holds any entry at all, whether or not its name
     * matches the drive prefix and extension.
     */
    public static boolean hasAnyDrives(Context ctx) {
        File dri = getDriveDataDir(ctx);
        return dri.exists() && dri.listFiles().length > 0;
    }
    /**
     * Every index file read or written by this class lives in this index1 folder.
     */
    public static File getDriveIndexDir(Context ctx) {
        return new File(ctx.getFilesDir(), "drives/index1");
    }

    public static File getOldDriveIndexDir(Context ctx) {
        return new File(ctx.getFilesDir(), "drives/index");
    }

    public static File getDriveDataDir(Context ctx) {
        return new File(ctx.getFilesDir(), "drives/current");
    }
    public static File getOutbox(Context ctx) {
        return new File(FileUtils.getOutBox(ctx), "drives");
    }
    public static File getTrashCan(Context ctx) {
        return new File(FileUtils.getTrashCan(ctx), "drives");
    }
    /**
     * Uses the file name already stored in the record as is, unlike the PropertyData overload,
     * which rebuilds the name from entryDate.
     */
    public static File createDriveFile(Context ctx, DriveIndexRecord rec) {
        return new File(getDriveDataDir(ctx), rec.getFileName());
    }
    
    protected static File getDataRoot(Context ctx) {
        return new File(ctx.getFilesDir(), "drives");
    }
    public static File getPrimaryIndexFile(Context ctx) {
        return new File(getDriveIndexDir(ctx), "index.dat");
    }
    /**
     * Single-drive form; the list version stamps modifyDate and then saves with an index update
     * and staging.
     */
    public static void saveDriveWithWebSync(Context context, PropertyData update) throws IOException {
        saveDriveWithWebSync(context, Collections.singletonList(update));
    }
    /**
     * The given review date is set here, but saveDriveWithWebSync then overwrites modifyDate with
     * its own current time.
     */
    public static void saveDriveDataUpdateReviewDate(Context ctx, PropertyData update, long reviewDate) throws IOException {
        update.setLong("mileageReviewDate", reviewDate);
        update.setLong("modifyDate", System.currentTimeMillis());
        saveDriveWithWebSync(ctx, Collections.singletonList(update));
    }
    /**
     * One timestamp is taken for the whole list, so every drive in this call gets the same review
     * date.
     */
    public static void saveDriveDataUpdateReviewDate(Context ctx, List<PropertyData> update) throws IOException {
        long now = System.currentTimeMillis();
        for (PropertyData drive : update) {
            updateReviewedDate(drive, now);
        }
        saveDriveWithWebSync(ctx, update);
    }
    
    /**
     * The now argument becomes the review date, while modifyDate always takes the real clock, so
     * the two differ whenever a caller passes another time.
     */
    public static void updateReviewedDate(PropertyData drive, long now) {
        long current = System.currentTimeMillis();
        drive.setLong("mileageReviewDate", now);
        drive.setLong("modifyDate", current);
    }
    /**
     * The flag has no content; only the existence of the marker file counts.
     */
    public static boolean isIndexRequired(Context ctx) {
        return new File(getDriveIndexDir(ctx), ACTIVE_DRIVE_TXT).exists();
    }

    /**
     * Creates or removes the marker as needed; any failure, including a missing index directory,
     * is logged and swallowed, so callers continue as if the flag had changed.
     */
    public static void setIndexRequired(Context ctx, boolean b) {
        try {
            File marker = new File(getDriveIndexDir(ctx), ACTIVE_DRIVE_TXT);
            if (b) {
                if (!marker.exists()) {
                    if (!marker.createNewFile()) {
                        Syslog.e("cannot create marker file for index required");
                    }
                }
            } else {
                if (marker.exists()) {
                    if (!marker.delete()) {
                        Syslog.e("cannot delete file mark for index required");
                    }
                }
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }
    

    /**
     * Gives every drive in the list the same modifyDate, then saves with the index update and
     * outbox staging always turned on.
     */
    @FutureImplementation("there is no use case where saveDriveData and saveWithWebSync are different except for when drive is created from the drive task")
    public static void saveDriveWithWebSync(Context ctx, List<PropertyData> update) throws IOException {
        long now = System.currentTimeMillis();
        for (PropertyData drive : update) {
            drive.setLong("modifyDate", now);
        }
        saveDriveData(ctx, true, update);
    }
    
    /**
     * Staging runs after the write and index merge, so the outbox copy is the merged file as it
     * now sits on disk.
     */
    public static void saveDriveData(Context ctx, boolean updateIndex, List<PropertyData> update) throws IOException {
        saveDriveDataNoStage(ctx, updateIndex, update);
        stageFilesIfAutoSyncIsOn(ctx, update);
    }

    /**
     * Copies each saved drive file into the outbox under the same name and flags the sync mailbox
     * as changed; an IOException on one file is logged and the loop moves on to the next.
     */
    private static void stageFilesIfAutoSyncIsOn(Context ctx, List<PropertyData> update) {
        if (AutoSyncProcessor.isStagingDataEnabled(ctx)) {
            // prepare for sync
            for (PropertyData data : update) {
                try {
                    File file = createDriveFile(ctx, data);
                    FileUtils.copy(file, new File(getOutbox(ctx), file.getName()));
                    AutoSyncProcessor.getInstance().setMailBoxStatusChanged();
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }
        }
    }

    /**
     * Each file name is rebuilt from the drive's entryDate; the index merge uses records built
     * from the same PropertyData objects, which by then carry the fileName set in
     * saveFileInternal.
     */
    public static void saveDriveDataNoStage(Context ctx, boolean updateIndex, List<PropertyData> update) throws IOException {
        for (PropertyData data : update) {
            File drive = createDriveFile(ctx, data);
            saveFileInternal(data, drive);
        }
        if (updateIndex) {
            updateIndexInternal(ctx, update, MergeOperation.ADD);
        }
    }

    /**
     * fileName is stored first so both the JSON and the index record built from this data carry
     * it. An existing file is read and the update is laid over it, so keys missing from the update
     * survive: if the old file has a note and the update only a category, the note is kept.
     */
    private static void saveFileInternal(PropertyData data, File file) throws IOException {
        data.setString("fileName", file.getName());
        if (file.exists()) {
            PropertyData old = new PropertyData(file);
            old.putAll(data);
            old.writeToFile(file, false, false);
        } else {
            data.writeToFile(file, false, false);
        }
        Syslog.d("wrote " + file.getName());
    }


    /**
     * Throws when entryDate is missing or zero, because no trip id can be made without it.
     */
    public static File createDriveFile(Context ctx, PropertyData data) throws InvalidTripIdException {
        String fileName = makeFileName(data);
        return new File(getDriveDataDir(ctx), fileName);
    }
    
    /**
     * Prefers the file name stored in the record, then falls back to the name rebuilt from the
     * entry date. With check true a missing fallback file yields an empty PropertyData instead of
     * an exception; with check false the flag is passed on to the PropertyData constructor.
     */
    public static PropertyData readDriveData(Context ctx, DriveIndexRecord rec, boolean check) throws IOException {
        String fileName = rec.getFileName();
        File drive;
        if (!StringUtil.isEmpty(fileName)) {
            drive = new File(getDriveDataDir(ctx), fileName);
            if (drive.exists()) {
                return new PropertyData(drive);
            }
        }
        // no file name or no such file for this record - look for the legacy name
        fileName = makeFileNameFromEntryDate(rec.getEntryDate());
        drive = new File(getDriveDataDir(ctx), fileName);
        if (check && !drive.exists()) {
            return new PropertyData();
        }
        return new PropertyData(drive, check);
        
    }
    /**
     * Same lookup with check turned on, so a drive with no file reads as empty data.
     */
    public static PropertyData readDriveData(Context ctx, DriveIndexRecord rec) throws IOException {
        return readDriveData(ctx, rec, true);
    }

    /**
     * Entry date 1 for example gives PREFIX + createTripId(1) + EXTENSION; zero is rejected with
     * the drive's JSON in the message.
     */
    public static String makeFileName(PropertyData data) throws InvalidTripIdException {
        long entryDate = data.getLong("entryDate", 0L);
        if (entryDate == 0L) {
            throw new InvalidTripIdException("entry date was not defined for " + data.toJSON(true));
        }
        return PREFIX + createTripId(entryDate) + EXTENSION;
    }

    /**
     * A zero entry date is only logged, and a name is still returned for it.
     */
    public static String makeFileNameFromEntryDate(long entryDate) {
        if (entryDate == 0L) {
            Syslog.e(new Exception("tripId and entryDate=" + entryDate));
        }
        return PREFIX + createTripId(entryDate) + EXTENSION;
    }
    /**
     * Drive files are found by the name built from the entry date, not by the record's stored file
     * name.
     */
    public static void deleteDrive(Context ctx, List<DriveIndexRecord> delete) throws IOException {
        long delDate = System.currentTimeMillis();
        for (DriveIndexRecord rec : delete) {
            File drive = new File(getDriveDataDir(ctx), makeFileNameFromEntryDate(rec.getEntryDate()));
            String dName = drive.getName();
            if (drive.exists()) {
                // deleteDate is written into the file before staging so the synced copy carries
                // the deletion, and only then is the file moved to the trash.
                PropertyData pd = new PropertyData(drive);
                pd.setLong("deleteDate", delDate);
                pd.writeToFile(drive);
                stageFilesIfAutoSyncIsOn(ctx, Collections.singletonList(pd));
                moveToTrash(ctx, drive);
            }
            // The GPS and reduced GPS files are looked for even when the drive file itself is
            // gone, so leftovers are still moved to the trash.
            File gpsFile = new File(GpsDataManager.getCurrentGpsDataDirectory(ctx), makeGpsFileNameFromDriveFileName(dName));
            if (gpsFile.exists()) {
                GpsDataManager.moveFileToTrash(ctx, gpsFile);
            }
            File redGpsFile = new File(GpsDataManager.getReducedGpsDataDirectory(ctx), makeReducedFileFromGpsFileName(gpsFile.getName()));
            if (redGpsFile.exists()) {
                GpsDataManager.moveFileToTrash(ctx, redGpsFile);
            }
        }
        // The index is updated once for the whole batch after all files are moved.
        mergeIndex(ctx, delete, MergeOperation.DELETE);
    }

    /**
     * For example drive_123.json becomes gps_123.obd; String.replace swaps every occurrence of
     * each text.
     */
    public static String makeGpsFileNameFromDriveFileName(String dName) {
        return dName.replace(PREFIX, "gps_").replace(EXTENSION, ".obd");
    }
    /**
     * For example gps_123.obd becomes gps_123.gpz.
     */
    public static String makeReducedFileFromGpsFileName(String dName) {
        return dName.replace(".obd", ".gpz");
    }

    /**
     * Goes straight from drive name to reduced name, drive_123.json to gps_123.gpz, matching the
     * two calls above chained.
     */
    public static String makeReducedFromDriveFileName(String fileName) {
        return fileName.replace(PREFIX, "gps_").replace(EXTENSION, ".gpz");
    }
    /**
     * Unlike deleteDrive, sets no deleteDate and stages nothing for sync; the index record is
     * removed only when the drive file exists, because it is built from that file's contents.
     */
    public static void deleteDriveFromTask(Context ctx, long entryDate) throws IOException {
        File drive = new File(getDriveDataDir(ctx), makeFileNameFromEntryDate(entryDate));
        if (drive.exists()) {
            // The drive is read before the move, since the index record needs its data.
            PropertyData data = new PropertyData(drive);
            moveToTrash(ctx, drive);
            updateIndexInternal(ctx, Collections.singletonList(data), MergeOperation.DELETE);
        }
        // deleting for task still need to remove the gps files
        String driveFileName = drive.getName();
        
        File gps = new File(GpsDataManager.getCurrentGpsDataDirectory(ctx), makeGpsFileNameFromDriveFileName(driveFileName));
        if (gps.exists()) {
            GpsDataManager.moveFileToTrash(ctx, gps);
        }

        File rec = new File(GpsDataManager.getReducedGpsDataDirectory(ctx), makeReducedFileFromGpsFileName(gps.getName()));
        if (rec.exists()) {
            GpsDataManager.moveFileToTrash(ctx, rec);
        }
    }

    /**
     * The trashed file keeps its name, inside the drives folder of the common trash can.
     */
    private static void moveToTrash(Context ctx, File file) throws IOException {
        FileUtils.moveToTrash(file, new File(getTrashCan(ctx), file.getName()));
    }

    /**
     * Rebuild the whole index file under the index directory
     */
    public synchronized static void createIndex(Context ctx) throws IOException {
        // The index version code is written first, so it records which app version built these
        // files.
        Syslog.d("create index started from " + ctx.getClass().getSimpleName());
        writeIndexVersionCode(ctx);
        Map<String, Map<String, DriveIndexRecord>> contentIndex = new HashMap<>();
        Map<String, MileageAccumulator> summary = new HashMap<>();
        HashMap<String, String> sharedIndexKeys = new HashMap<>();
        // Only names with the drive prefix and extension are indexed; zero-length drive files are
        // deleted instead of read.
        File[] driveFiles = FileUtils.listFileOrEmpty(getDriveDataDir(ctx));
        List<EntryTravelDate> primary = new ArrayList<>();
        long then = System.currentTimeMillis();
        for (File driveFile : driveFiles) {
            String name = driveFile.getName();
            if (name.startsWith(PREFIX) && name.endsWith(EXTENSION)) {
                try {
                    if (driveFile.length() == 0L) {
                        if (!driveFile.delete()) {
                            Syslog.d("cannot delete empty file with drive extension and prefix: " + driveFile);
                        } else {
                            Syslog.d("deleted empty file with drive extension and prefix: " + driveFile);
                        }
                    } else {
                        PropertyData drive = new PropertyData(driveFile);
                        DriveIndexRecord indexRecord = new DriveIndexRecord(drive, driveFile);
                        indexRecord.setFileName(name);
                        // GPS size, name and date come from the reduced GPS file derived from the
                        // drive name, or are cleared when it is missing.
                        updateGpsIndexInfo(GpsDataManager.createReducedFileFromDriveFile(ctx, name), indexRecord);
                        // Records are grouped by the UTC month of the entry date, not the travel
                        // date.
                        int indexFileNumber = getBinaryIndexFileNo(indexRecord.getEntryDate());
                        
                        // Month keys go through uniqueForGc, so all records of a month share one
                        // key string.
                        String key = uniqueForGc(sharedIndexKeys, String.valueOf(indexFileNumber));
                        Map<String, DriveIndexRecord> map = contentIndex.get(key);
                        if (map == null) {
                            map = new HashMap<>();
                            contentIndex.put(key, map);
                        }
                        // Keyed by file name, which is unique inside the data directory, so no
                        // record replaces another here.
                        map.put(name, indexRecord);
                        primary.add(new EntryTravelDate(indexRecord));
                    }
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }
        }
        // The primary index is written before the month files it points to.
        writePrimaryIndex(ctx, primary);
        File indexFolder = getDriveIndexDir(ctx);
        Syslog.i("index has " + contentIndex.size() + " internal files");
        for (Map.Entry<String, Map<String, DriveIndexRecord>> entry : contentIndex.entrySet()) {
            String monthKey = entry.getKey();
            Map<String, DriveIndexRecord> map = entry.getValue();
            Collection<DriveIndexRecord> values = map.values();
            // summarize up to this point
            MileageAccumulator monthlySum = new MileageAccumulator();
            // Each month file is rewritten whole: an int count, then the records in
            // writeIndexRecord order.
            File outDir = new File(indexFolder, INDEX_PREFIX + monthKey + INDEX_EXTENSION);
            IndexOutputStream stream = new IndexOutputStream(outDir);
            int count = 0;
            stream.writeInt(values.size());
            for (DriveIndexRecord entry2 : values) {
                writeIndexRecord(stream, entry2);
                monthlySum.accumulate(entry2);
                if (!StringUtil.isEmpty(entry2.getGpsFileName())) {
                    count++;
                }
            }
            // done with all files
            stream.close();
            Syslog.i(outDir.getName() + " has " + values.size() + " drives /" + count + " gps recs");
            // The summary only gets months that have drives, and writeSummary replaces the old
            // summary completely.
            summary.put(monthKey, monthlySum);
        }
        writeSummary(ctx, summary);
        Syslog.i("create index took " + (System.currentTimeMillis() - then) + " ms - " + primary.size() + " records");
    }

    /**
     * With no reduced GPS file the name is set to null and size and date to zero, so stale GPS
     * details are cleared from the record.
     */
    private static void updateGpsIndexInfo(File gpsFile, DriveIndexRecord indexRecord) {
        if (gpsFile.exists()) {
            indexRecord.setGpsFileName(gpsFile.getName());
            indexRecord.setGpsFileSize(gpsFile.length());
            indexRecord.setGpsModifiedDate(gpsFile.lastModified());
        } else {
            indexRecord.setGpsFileName(null);
            indexRecord.setGpsFileSize(0);
            indexRecord.setGpsModifiedDate(0);
        }
    }

    /**
     * A failure to write the version file is logged only; indexing goes on without it.
     */
    private static void writeIndexVersionCode(Context ctx) {
        try {
            File versionFile = new File(getDriveIndexDir(ctx), "indexVersion.dat");
            byte[] data = String.valueOf(ControlData.getVersionCode()).getBytes();
            FileUtils.writeDataToFile(data, versionFile);
        } catch (Exception e)  {
            Syslog.e(e);
        }
        
    }
    /**
     * Returns 0 when the version file is missing, unreadable or not a number.
     */
    @FutureImplementation
    public static int readIndexVersionCode(Context ctx) {
        try {
            File versionFile = new File(getDriveIndexDir(ctx), "indexVersion.dat");
            byte[] data = FileUtils.readFile(versionFile);
            return Integer.parseInt(new String(data));
        } catch (Exception e)  {
            Syslog.e(e);
            return 0;
        }
    }


    public static File getSummaryFile(Context ctx) {
        File dataFolder = getDriveIndexDir(ctx);
        return new File(dataFolder, SUMMARY_PREFIX + "total" + INDEX_EXTENSION);
    }
    /**
     * Layout is an int count, then for each entry its key string and the accumulator's own data;
     * the keys are month numbers despite the parameter name.
     */
    private static void writeSummary(Context ctx, Map<String, MileageAccumulator> yearSum) throws IOException {
        long then = System.currentTimeMillis();
        IndexOutputStream stream = new IndexOutputStream(getSummaryFile(ctx));
        stream.writeInt(yearSum.size());
        for (Map.Entry<String, MileageAccumulator> entry : yearSum.entrySet()) {
            writeString(stream, entry.getKey());
            entry.getValue().writeData(stream);
        }
        stream.close();
        Syslog.d("wrote summary data 1 file with " + yearSum.size() + " entries in " + (System.currentTimeMillis() - then) + " ms");

    }

    /**
     * Reads the exact layout writeSummary writes, so the two must change together.
     */
    public static Map<String, MileageAccumulator> readSummary(Context ctx) throws IOException {
        Map<String, MileageAccumulator> yearSumMap = new HashMap<>();
        // no summary before the first drive is indexed, so mergeIndex starts from an empty one
        if (!getSummaryFile(ctx).exists()) {
            return yearSumMap;
        }
        IndexInputStream stream = new IndexInputStream(getSummaryFile(ctx));
        int itemCount = stream.readInt();
        for (int i = 0; i < itemCount; i++) {
            String key = readString(stream);
            MileageAccumulator value = new MileageAccumulator();
            value.readData(stream);
            yearSumMap.put(key, value);
        }
        stream.close();
        return yearSumMap;
    }

    /**
     * Month files are chosen by entry date while records are matched by travel date, so the
     * primary index is needed to find drives whose travel date falls in range but whose entry date
     * lies in another month.
     */
    public synchronized static List<DriveIndexRecord> readIndexRecords(Context ctx, long startDate, long endDate) throws IOException {
        long then = System.currentTimeMillis();
        // Running on the main thread is only logged; the read still goes ahead.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            Syslog.e(new Exception("calling readIndex with the main thread"));
        }
        Syslog.d("search: start [" + DateUtil.formatDateAndTime(startDate) + "] end [" + DateUtil.formatDateAndTime(endDate) +"]");
        // A window under six hours is only logged as invalid; the search still runs with the dates
        // given.
        if (!DateUtil.isAnyDateTime(startDate) && !DateUtil.isAnyDateTime(endDate) && endDate - startDate < DateUtil.hoursToMillis(6)) {
            Syslog.fix("The date for the search is invalid - should be at least 6 h window start: [" + DateUtil.formatDateAndTime(startDate) + "] end [" + DateUtil.formatDateAndTime(endDate) + "]" );
        }
        List<DriveIndexRecord> result = new ArrayList<>();
        // Throws IOException if no primary index exists yet, unlike the unfiltered read used for
        // merging.
        LongHashMap<EntryTravelDate> primary = readPrimaryIndex(ctx, startDate, endDate);
        Set<Integer> fileNo = new HashSet<>();
        for (EntryTravelDate data : primary.values()) {
            fileNo.add(data.indexFileNumber);
        }
        Syslog.d("map primary index to content index files " + (System.currentTimeMillis() - then) + " ms");

        File dataDir = getDriveIndexDir(ctx);
        int scanned = 0;
        HashMap<String, String> sharedStrings = new HashMap<>();
        for (int x : fileNo) {
            File indexFile = new File(dataDir, INDEX_PREFIX + x + INDEX_EXTENSION);
            IndexInputStream oins = new IndexInputStream(indexFile);
            int count = oins.readInt();
            for (int i = 0; i < count; i++) {
                DriveIndexRecord rec = readIndexRecord(sharedStrings, oins);
                if (DateUtil.isInDateRange(rec.getTravelDate(), startDate, endDate)) {
                    result.add(rec);
                    // Found drives are removed from the primary map, so whatever remains
                    // afterwards is listed in the primary index but missing from every month file.
                    primary.remove(rec.getEntryDate());
                }
                scanned++;
            }
            oins.closeNoException();
        }

        if (!primary.isEmpty()) {
            Syslog.e("There were " + primary.size() + " drives in the primary index not found in the data index");
        }
        Syslog.d("read index and content search found " + scanned + " in " + (System.currentTimeMillis() - then) + " ms");
        return result;
    }
    /**
     * Builds index records from the saved property data and merges them in one batch.
     */
    private static void updateIndexInternal(Context ctx, List<PropertyData> update, MergeOperation op) throws IOException {
        List<DriveIndexRecord> list = new ArrayList<>();
        for (PropertyData data : update) {
            list.add(new DriveIndexRecord(data));
        }
        mergeIndex(ctx, list, op);
    }

    /**
     * Month number is year * 100 + zero-based month + 1 in UTC; a time in March 2024 UTC gives
     * 2024 * 100 + 2 + 1 = 202403, whatever the device time zone.
     */
    private static int getBinaryIndexFileNo(long msUTC) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(DateUtil.getTimeZoneUtc());
        cal.setTimeInMillis(msUTC);
        return cal.get(GregorianCalendar.YEAR) * 100 + cal.get(GregorianCalendar.MONTH) + 1;
    }
    /**
     * Loads every entry; a missing file yields an empty map, so the first merge on a new install
     * can start from nothing.
     */
    private static LongHashMap<EntryTravelDate> readPrimaryIndex(Context ctx) throws IOException {
        long then = System.currentTimeMillis();
        File indexFile = getPrimaryIndexFile(ctx);
        LongHashMap<EntryTravelDate> result = new LongHashMap<>();
        if (indexFile.exists()) {
            IndexInputStream stream = new IndexInputStream(indexFile);
            int count = stream.readInt();
            for (int i =0; i < count; i++) {
                long entDt = stream.readLong();
                long trvDta = stream.readLong();
                int indexNo = stream.readInt();
                result.put(entDt, new EntryTravelDate(entDt, trvDta, indexNo));
            }
            stream.closeNoException();
            Syslog.d("read all primary index " + count + " read " + (System.currentTimeMillis() - then) + " ms");
        } else {
            Syslog.i("Primary index file does not exist");
        }
        
        return result;
    }

    /**
     * The && means only entries in the travel date range are stored, and a warning is logged only
     * when such an entry repeats an entry date already kept.
     */
    private static LongHashMap<EntryTravelDate> readPrimaryIndex(Context ctx, long startDate, long endDate) throws IOException {
        long then = System.currentTimeMillis();
        File indexFile = getPrimaryIndexFile(ctx);
        LongHashMap<EntryTravelDate> result = new LongHashMap<>();
        if (indexFile.exists()) {
            IndexInputStream stream = new IndexInputStream(indexFile);
            int count = stream.readInt();
            for (int i =0; i < count; i++) {
                long entDt = stream.readLong();
                long trvDta = stream.readLong();
                int indexNo = stream.readInt();
                if (DateUtil.isInDateRange(trvDta, startDate, endDate) && result.put(entDt, new EntryTravelDate(entDt, trvDta, indexNo)) != null) {
                    Syslog.w("duplicated entry " + entDt);
                }
            }
            stream.closeNoException();
            Syslog.d("read primary index " + count + " retained " + result.size() + " in " + (System.currentTimeMillis() - then) + " ms");
        } else {
            // The ranged read treats a missing primary index as an error.
            throw new IOException("primary index does not exist");
        }

        return result;
    }

    /**
     * The parent folder is created if needed; layout is an int count, then entry date, travel date
     * and month number for each record, matching both readPrimaryIndex methods.
     */
    private static void writePrimaryIndex(Context ctx, Collection<EntryTravelDate> data) throws IOException {
        File indexFile = getPrimaryIndexFile(ctx);
        File dataFolder = indexFile.getParentFile();
        if (!dataFolder.exists()) {
            if (!dataFolder.mkdirs()) {
                throw new IOException("Cannot create critical index file");
            }
        }
        IndexOutputStream stream = new IndexOutputStream(indexFile);
        long then = System.currentTimeMillis();
        stream.writeInt(data.size());
        for (EntryTravelDate rec : data) {
            stream.writeLong(rec.entryDate);
            stream.writeLong(rec.travelDate);
            stream.writeInt(rec.indexFileNumber);
        }
        stream.close();
        Syslog.d("primary index write in " + (System.currentTimeMillis() - then) + " ms");
    }
     
    /**
     * An empty collection returns at once, leaving the files and the index-required marker
     * untouched.
     */
    public synchronized static void mergeIndex(Context ctx, Collection<DriveIndexRecord> collection, MergeOperation op) throws IOException {
        if (collection.isEmpty()) {
            return;
        }
        Map<String, MileageAccumulator> summary = readSummary(ctx);
        Map<String, Map<String, DriveIndexRecord>> mergeData = new HashMap<>();
        LongHashMap<EntryTravelDate>primary = readPrimaryIndex(ctx);
        HashMap<String, String> sharedIndexKeys = new HashMap<>();
        // segregate the files per monthly index
        for (DriveIndexRecord rec : collection) {
            int indexNo = getBinaryIndexFileNo(rec.getEntryDate());
            String indexKey = uniqueForGc(sharedIndexKeys, String.valueOf(indexNo));

            Map<String, DriveIndexRecord> recs = mergeData.get(indexKey);
            if (recs == null) {
                recs = new HashMap<>();
                mergeData.put(indexKey, recs);
            }
            // Keyed by the name built from the entry date, so two records with the same entry date
            // in one call collapse to the last one.
            recs.put(makeFileNameFromEntryDate(rec.getEntryDate()), rec);

        }
        File indexDir = getDriveIndexDir(ctx);
        FileUtils.mkdirsOrThrow(indexDir);
        boolean primaryUpdated = false;
        HashMap<String, String> sharedStrings = new HashMap<>();
        for (Map.Entry<String, Map<String, DriveIndexRecord>> entry : mergeData.entrySet()) {
            String key =  entry.getKey();
            final Map<String, DriveIndexRecord> contentIndex = entry.getValue();
            File dataFile = new File(indexDir, INDEX_PREFIX + key + INDEX_EXTENSION );
            Map<String, DriveIndexRecord> monthMap = new HashMap<>();
            // The month's existing records are loaded keyed by their stored file name; a month
            // with no file starts empty.
            if (dataFile.exists()) {
                IndexInputStream oins = new IndexInputStream(dataFile);
                int count = oins.readInt();
                for (int i = 0; i < count; i++) {
                    DriveIndexRecord rec = readIndexRecord(sharedStrings, oins);
                    monthMap.put(rec.getFileName(), rec);
                }
                oins.closeNoException();
            }
            if (op == MergeOperation.DELETE) {
                for (DriveIndexRecord toDelete : contentIndex.values()) {
                    // Records are removed by the record's own file name and by entry date in the
                    // primary map; primaryUpdated is set only when the entry was really present.
                    monthMap.remove(toDelete.getFileName());
                    if (primary.remove(toDelete.getEntryDate()) != null) {
                        primaryUpdated = true;
                    }
                }
            } else {
                for (DriveIndexRecord toAdd : contentIndex.values()) {
                    String dName = toAdd.getFileName();
                    // GPS details are refreshed from disk for each added record before it replaces
                    // any older record with the same file name.
                    updateGpsIndexInfo(GpsDataManager.createReducedFileFromDriveFile(ctx, dName), toAdd);

                    monthMap.put(dName, toAdd);
                    // also need to update the primary index with the new entries
                    EntryTravelDate pVal = new EntryTravelDate(toAdd);
                    EntryTravelDate ret = primary.put(toAdd.getEntryDate(), pVal);
                    // The primary index needs rewriting only for a new entry or a changed travel
                    // date; re-saving a drive with the same travel date leaves it as it was, since
                    // the month number follows from the unchanged entry date.
                    if (ret == null || pVal.travelDate != ret.travelDate) {
                        primaryUpdated = true;
                    }
                }
            }
            // the month summary is rebuilt from the merged records
            MileageAccumulator monthlySum = new MileageAccumulator();
            summary.put(key, monthlySum);
            
            IndexOutputStream outs = new IndexOutputStream(dataFile);
            outs.writeInt(monthMap.size());
            for (DriveIndexRecord e : monthMap.values()) {
                monthlySum.accumulate(e);
                writeIndexRecord(outs, e);
            }
            outs.close();
        }
        if (primaryUpdated) {
            // All primary entries are written back, including those of months untouched by this
            // merge.
            writePrimaryIndex(ctx, primary.values());
        }
        // write out the summary
        writeSummary(ctx, summary);
        // Reached only when every write above succeeded; an IOException earlier leaves the marker
        // as it was.
        setIndexRequired(ctx, false);
    }

    /**
     * The trip id is made from the entry date alone, so it decides both the file name and the
     * index key.
     */
    public static String createTripId(long entryDate) {
        return FileUtils.createFileIdMs(entryDate);
    }


    /**
     * For new drives, missing toll and parking totals are set to zero. For form or manual drives,
     * origin and destination coordinates are copied into the GPS start and stop fields, each pair
     * only when both latitude and longitude exist.
     */
    public static void addMissingValues(Context ctx, PropertyData pData, boolean isNew) {
        if (isNew && !pData.hasKey("tollTotal")) {
            pData.setCurrency("tollTotal", 0.d);
        }
        if (isNew && !pData.hasKey("parkingTotal")) {
            pData.setCurrency("parkingTotal", 0.d);
        }
        String source = pData.getString("source");

        if (StringUtil.equalsIgnoreCase(source, "form") || StringUtil.equalsIgnoreCase(source, "manual")) {
            if (pData.hasKey("originLat") && pData.hasKey("originLng")) {
                pData.setDoubleP6("gpsStartLat", pData.getDouble("originLat", 0.d));
                pData.setDoubleP6("gpsStartLng", pData.getDouble("originLng", 0.d));
            }
            if (pData.hasKey("destLat") && pData.hasKey("destLng")) {
                pData.setDoubleP6("gpsStopLat", pData.getDouble("destLat", 0.d));
                pData.setDoubleP6("gpsStopLng", pData.getDouble("destLng", 0.d));
            }
        }
        // The rate is looked up by travel date, falling back to entry date; if neither is positive
        // nothing is estimated.
        long gpsTimestamp = pData.getLong("travelDate", 0L);
        if (gpsTimestamp <= 0) {
            gpsTimestamp = pData.getLong("entryDate", 0L);
        }
        double estValue = pData.getDouble("estValue", 0.d);
        double mileageRate = pData.getDouble("mileageRate", 0.d);

        if (gpsTimestamp > 0) {
            String categoryName = pData.getString("category");
            // Runs only when both estValue and mileageRate are zero, so values already set are
            // never replaced. With distance 10 and rate 0.5, estValue and mileage become 5, and
            // with parking 2 and tolls 1 estimatedValue becomes 8; if no rate is found, nothing is
            // set.
            if (estValue == 0.d && mileageRate == 0.d) {
                TripCategoryEnum category = TripCategoryEnum.fromString(categoryName);
                double distance = UserUtil.getLegitimateDistance(pData);
                MileageRate data = MileageRateDataManager.getRegionDataRate(ctx, category, gpsTimestamp);
                if (data != null) {
                    double rate = data.getRate();
                    pData.setMileageRate("mileageRate", rate);
                    estValue = distance * rate;
                    pData.setCurrency("estValue", estValue);
                    pData.setCurrency("mileage", estValue);
                    pData.setString("currencyCode", data.getCurrencyCode());
                    double parking = pData.getDouble("parkingTotal", 0.d);
                    double tolls = pData.getDouble("tollTotal", 0.d);
                    pData.setCurrency("estimatedValue", estValue + parking + tolls);
                }
            }
        }
        
    }

    /**
     * Field order must match readIndexRecord exactly; month files hold no version of their own, so
     * a changed layout needs the index files rebuilt, for example by createIndex.
     */
    private static void writeIndexRecord(IndexOutputStream outs, DriveIndexRecord rec) throws IOException {
        writeString(outs, rec.getTripId());
        writeString(outs, rec.getVehicleName());
        outs.writeLong(rec.getTravelDate());
        outs.writeLong(rec.getEntryDate());
        outs.writeLong(rec.getDurationMs());
        outs.writeDouble(rec.getDistance());
        outs.writeDouble(rec.getRate());
        outs.writeDouble(rec.getMileage());
        writeString(outs, rec.getCategory());
        outs.writeDouble(rec.getOriginLat());
        outs.writeDouble(rec.getOriginLng());
        writeString(outs, rec.getOrigin());
        outs.writeDouble(rec.getDestLat());
        outs.writeDouble(rec.getDestLng());
        writeString(outs, rec.getDestination());
        writeString(outs, rec.getNote());
        outs.writeDouble(rec.getOdometerStart());
        outs.writeDouble(rec.getOdometerStop());
        outs.writeDouble(rec.getParking());
        outs.writeDouble(rec.getTolls());
        outs.writeLong(rec.getMileageReviewDate());
        outs.writeString(rec.getFileName());
        outs.writeLong(rec.getGpsFileSize());
        outs.writeString(rec.getGpsFileName());
        outs.writeLong(rec.getGpsModifiedDate());

        
    }
    /**
     * Text fields that repeat across records, like vehicle, category, places and note, go through
     * the shared map so equal values share one instance; trip id and file names are read plainly.
     */
    private static DriveIndexRecord readIndexRecord(Map<String, String> sharedStrings, IndexInputStream oins) throws IOException {
        DriveIndexRecord rec = DriveIndexRecord.createEmptyRecord();
        rec.setTripId(readString(oins));
        rec.setVehicleName(readString(oins, sharedStrings));
        rec.setTravelDate(oins.readLong());
        rec.setEntryDate(oins.readLong());
        rec.setDurationMs(oins.readLong());
        rec.setDistance(oins.readDouble());
        rec.setRate(oins.readDouble());
        rec.setMileage(oins.readDouble());
        rec.setCategory(readString(oins, sharedStrings));
        rec.setOriginLat(oins.readDouble());
        rec.setOriginLng(oins.readDouble());
        rec.setOrigin(readString(oins, sharedStrings));
        rec.setDestLat(oins.readDouble());
        rec.setDestLng(oins.readDouble());
        rec.setDestination(readString(oins, sharedStrings));
        rec.setNote(readString(oins, sharedStrings));
        rec.setOdometerStart(oins.readDouble());
        rec.setOdometerStop(oins.readDouble());
        rec.setParking(oins.readDouble());
        rec.setTolls(oins.readDouble());
        rec.setMileageReviewDate(oins.readLong());
        rec.setFileName(oins.readString());
        rec.setGpsFileSize(oins.readLong());
        rec.setGpsFileName(oins.readString());
        rec.setGpsModifiedDate(oins.readLong());

        return rec;
    }
    /**
     * A null string skips the map and comes back as null.
     */
    static String readString(IndexInputStream oins, Map<String, String> sharedStrings) throws IOException {
        String data = readString(oins);
        if (data == null) {
            return null;
        }
        return uniqueForGc(sharedStrings, data);
    }

    /**
     * Returns the first instance seen for an equal string; the map lives only for one read, merge
     * or rebuild call.
     */
    private static String uniqueForGc(Map<String, String> sharedStrings, String data) {
        String result = sharedStrings.get(data);
        if (result != null) {
            return result;
        }
        sharedStrings.put(data, data);
        return data;
    }

    static String readString(IndexInputStream oins) throws IOException {
        return oins.readString();
    }
     static void writeString(IndexOutputStream outs, String data) throws IOException {
        outs.writeString(data);
    }

    /**
     * Sorts the given list in place. When unreadDrivesFirst is set, drives with a zero review date
     * come before reviewed ones whatever their dates.
     */
    public static List<MileageRecordGroup> createMileageRecordGroups(List<DriveIndexRecord> mileageIndex, boolean groupByMonth, boolean ascending, final boolean unreadDrivesFirst) {
        // sort the index
         if (ascending) {
            // With ascending true this comparator compares rhs to lhs, putting later travel dates,
            // then later entry dates, first; each finished group is then re-sorted with
            // sortAscending.
            Collections.sort(mileageIndex, new Comparator<DriveIndexRecord>() {
                @Override
                public int compare(DriveIndexRecord lhs, DriveIndexRecord rhs) {
                    if (unreadDrivesFirst) {
                        if (lhs.getMileageReviewDate() != 0L && rhs.getMileageReviewDate() == 0L) {
                            return 1;
                        }
                        if (lhs.getMileageReviewDate() == 0L && rhs.getMileageReviewDate() != 0L) {
                            return -1;
                        }
                    }
                    int ret = DateUtil.longCompare(rhs.getTravelDate(), lhs.getTravelDate());
                    if (ret != 0) {
                        return ret;
                    }
                    return DateUtil.longCompare(rhs.getEntryDate(), lhs.getEntryDate());
                }
            });
        } else {
            // Otherwise earlier travel dates come first, with entry date breaking ties.
            Collections.sort(mileageIndex, new Comparator<DriveIndexRecord>() {
                @Override
                public int compare(DriveIndexRecord lhs, DriveIndexRecord rhs) {
                    if (unreadDrivesFirst) {
                        if (lhs.getMileageReviewDate() != 0L && rhs.getMileageReviewDate() == 0L) {
                            return 1;
                        }
                        if (lhs.getMileageReviewDate() == 0L && rhs.getMileageReviewDate() != 0L) {
                            return -1;
                        }
                    }
                    int ret = DateUtil.longCompare(lhs.getTravelDate(), rhs.getTravelDate());
                    if (ret != 0) {
                        return ret;
                    }
                    return DateUtil.longCompare(lhs.getEntryDate(), rhs.getEntryDate());
                }
            });
        } 
        // step 2 compute groups
        List<MileageRecordGroup> result = new ArrayList<>();
        
        // Group keys are the local calendar day of the travel date, even when groupByMonth is set.
        SimpleDateFormat sdf = DateUtil.getLocalTimeFormatter("yyyy-MM-dd");
        MileageRecordGroup group = null;
        for (DriveIndexRecord filter : mileageIndex) {
            long timestamp = filter.getTravelDate();
            String settingKey = sdf.format(timestamp);
            // With groupByMonth false every record starts its own group.
            if (group == null || !groupByMonth) {
                group = new MileageRecordGroup(settingKey);
                result.add(group);
            } else {
                // check if the group changed
                if (!StringUtil.isEquals(group.getGroupName(), settingKey) || group.size() > 30) {
                    if (ascending) {
                        group.sortAscending();
                    }
                    group = new MileageRecordGroup(settingKey);
                    result.add(group);
                }
            }
            group.addRecord(filter);
        }
        // The last group is sorted here, since the loop sorts a group only when it moves on to the
        // next.
        if (group != null && ascending) {
            group.sortAscending();
        }
        return result;
    }

    /**
     * One primary index entry: a drive's entry date, its travel date and the month file number
     * that holds its full record.
     */
    public static class EntryTravelDate {
        long entryDate;
        long travelDate;
        int indexFileNumber;

        @ForTesting
        public EntryTravelDate() {

        }
        public EntryTravelDate(long entryDate, long travelDate, int indexFileNumber) {
            this.entryDate = entryDate;
            this.travelDate = travelDate;
            this.indexFileNumber = indexFileNumber;

        }

        /**
         * The month number is derived from the entry date, the same way mergeIndex groups records.
         */
        public EntryTravelDate(DriveIndexRecord toAdd) {
            this(toAdd.getEntryDate(), toAdd.getTravelDate(), getBinaryIndexFileNo(toAdd.getEntryDate()));
        }

        /**
         * Writes the same per-record layout that writePrimaryIndex uses.
         */
        @ForTesting
        public void writeToStream(BinaryOutputStream outs) throws IOException
        {
            outs.writeLong(entryDate);
            outs.writeLong(travelDate);
            outs.writeInt(indexFileNumber);
        }
        /**
         * Reads the fields back in the order writeToStream writes them.
         */
        @ForTesting
        public void readFromStream(BinaryInputStream ins) throws IOException {
            entryDate = ins.readLong();
            travelDate = ins.readLong();
            indexFileNumber = ins.readInt();
        }
    }
}
