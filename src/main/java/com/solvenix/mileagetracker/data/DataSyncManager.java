/*
 * Synchronizes local drive, address, GPS and vehicle records with a remote HTTP service.
 * syncAllData runs three stages in order: processAllIncoming downloads one zip of server records
 * and unpacks it into the local directories, recording every entry name it reaches.
 * populateMailBox then copies in-range local files whose names are not in that set into per-type
 * outbox directories. processAllOutgoing zips all outbox contents with a signed manifest, uploads
 * them, and deletes them only after an HTTP 200. The smaller request methods build a ticket
 * request holding a date range and post it through sendMessage. Progress text and per-type
 * counters are kept on the DataSyncManagerProgress callback, which also decides through isRunnable
 * when loops stop early.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.billing.util.SecurityTokenManager;
import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ForTesting;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Data sync manager - the main purpose of this class is to run the data sync process
 * with the remote server.
 */
public class DataSyncManager {

    /**
     * Key read from the summary response in runAutoSync; when it is absent it counts as false, and
     * no sync runs.
     */
    public static final String SYNC_ENABLED = "syncEnabled";

    /**
     * Request keys for the date window; every request builder below sets all three before posting.
     */
    public static final String START_DATE = "startDate";
    public static final String STOP_DATE = "stopDate";
    public static final String USE_MODIFIED_DATE = "useModifiedDate";
    /**
     * Written to the progress callback when syncAllData is asked neither to download nor to
     * upload.
     */
    private final static String OPTIONS_NOT_SELECTED = "Options not selected";
    /**
     * Endpoint used by processAllOutgoing for the zip upload; the GET counterpart below is used by
     * processAllIncoming for the zip download.
     */
    protected final static String SYNC_ALL_PUT_SERVICE = "syncV2DriveAddressPut.jsp";
    protected final static String SYNC_ALL_GET_SERVICE = "syncV2DriveAddressGet.jsp";
    protected static final String SYNC_GET_GPS_HEADERS = "syncGpsHeadersGet.jsp";
    protected static final String SYNC_GET_DRIVE_SERVICE = "syncDataDriveGetData.jsp";
    protected static final String SYNC_GET_SUMMARY_SERVICE = "syncSummaryDataGet.jsp";
    protected static final String SYNC_GET_ADDRESS_SERVICE = "syncDataAddressGetData.jsp";
    /**
     * Keys under which the JSON responses carry their record lists.
     */
    protected final static String SYNC_DRIVE_KEY = "drives";
    protected final static String SYNC_GPS_KEY = "gpsdata";
    protected final static String SYNC_ADDRESS_KEY = "address";

    private static final String SYNC_WIPE_REMOTE_DATA_SERVICE = "syncDataWipeRemote.jsp";

    /**
     * Applied only in sendMessage; the zip download and upload paths use handlers without setting
     * it here.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 10000;
    /**
     * Compared case-insensitively in sendMessage, where a match only changes what is logged.
     */
    private static final String STATUS_SUCCESS = "success";

    private static final String STATUS_COMPLETE = "complete";

    /**
     * All members are static, so no instance is ever needed.
     */
    private DataSyncManager() {
    }

    /**
     * Builds a ticket request with the range and flag, posts it through sendMessage and returns
     * the parsed reply. runAutoSync passes -1 for both dates and reads SYNC_ENABLED from the
     * result.
     */
    public static PropertyData getRemoteSummaryData(MilesforTaxApp app, long startDate, long stopDate, boolean useModifiedDate) throws IOException {
        PropertyData pstr = ControlData.createRequestForTicket();
        pstr.setProperty(START_DATE, startDate);
        pstr.setProperty(STOP_DATE, stopDate);
        pstr.setProperty(USE_MODIFIED_DATE, useModifiedDate);
        HttpHandler hh = sendMessage(app, pstr, SYNC_GET_SUMMARY_SERVICE);
        if (hh.getResultCode() != 200) throw new RemoteServiceException("server error code " + hh.getResultCode());
        return hh.toPropertiesData();
    }


    /**
     * The stored time of the last completed auto sync is passed as startDate, with -1 as stopDate
     * and the modified-date flag set. The stored time is refreshed only after the whole run
     * finishes with the callback still runnable. If the server disallows sync, or syncAllData
     * throws, the early exit leaves it unchanged, so the next run reuses the same start.
     */
    public static synchronized void runAutoSync(MilesforTaxApp app, DataSyncManagerProgress callback) throws IOException {
        long lastSyncTime = Prop.getLong(app, "dataTools_last_auto_sync_time");
        Syslog.d("Sync data started");
        PropertyData remoteData = getRemoteSummaryData(app, -1L, -1L, true);
        if (remoteData.getBoolean(SYNC_ENABLED, false)) {
            if (callback.isRunnable()) {
                syncAllData(app, lastSyncTime, -1L, true, true, callback, true);
            }
        } else {
            Syslog.i("Sync not allowed (from server) " + remoteData);
            return;
        }

        // This is skipped when the callback was cancelled at any point before here, so an
        // interrupted run is repeated from the old start time.
        if (callback.isRunnable()) Prop.setLong(app, "dataTools_last_auto_sync_time", System.currentTimeMillis());
    }

    /**
     * Runs only the upload stage. Despite the name, it sends the contents of all four outbox types
     * and skips the download and mailbox stages.
     */
    @ForTesting
    static synchronized void processDrivesOutbox(MilesforTaxApp app, DataSyncManagerProgress callback) throws IOException {
        processAllOutgoing(app, callback);
    }

    /**
     * Returns an empty list instead of null when the response is empty or lacks the drives key, so
     * callers can iterate without null checks.
     */
    @ForTesting
    static List<PropertyData> downloadDriveData(MilesforTaxApp app, long startDate, long stopDate, boolean useModifiedDate) throws IOException {
        PropertyData dataRequest =  ControlData.createRequestForTicket();
        dataRequest.setProperty(START_DATE, startDate);
        dataRequest.setProperty(STOP_DATE, stopDate);
        dataRequest.setProperty(USE_MODIFIED_DATE, useModifiedDate);
        HttpHandler hh = sendMessage(app, dataRequest, SYNC_GET_DRIVE_SERVICE);
        if (hh.getResultCode() != 200) throw new RemoteServiceException("server error code " + hh.getResultCode());
        PropertyData response = hh.toPropertiesData();
        if (response.isEmpty()) {
            Syslog.e("server did not respond with " + SYNC_DRIVE_KEY + "/json got - " + hh);
            return new ArrayList<PropertyData>();
        }
        List<PropertyData> pdList = response.getPropertyDataList(SYNC_DRIVE_KEY);
        if (pdList == null) {
            Syslog.e("missing drives key in response got - " + hh);
            return new ArrayList<PropertyData>();
        }
        return pdList;
    }


    /**
     * This method does not check the result code itself, because sendMessage already throws on
     * anything but 200. A missing gpsdata key yields an empty list.
     */
    @ForTesting
    static List<PropertyData> downloadGpsDataHeaders(MilesforTaxApp app, long startDate, long stopDate, boolean useModifiedDate) throws IOException {
        PropertyData dataRequest =  ControlData.createRequestForTicket();
        dataRequest.setProperty(START_DATE, startDate);
        dataRequest.setProperty(STOP_DATE, stopDate);
        dataRequest.setProperty(USE_MODIFIED_DATE, useModifiedDate);
        HttpHandler hh = sendMessage(app, dataRequest, SYNC_GET_GPS_HEADERS);
        PropertyData hhResponse = hh.toPropertiesData();
        List<PropertyData> returnList = hhResponse.getPropertyDataList(SYNC_GPS_KEY);
        if (returnList == null) {
            Syslog.e("missing " + SYNC_GPS_KEY + " in response");
            returnList = new ArrayList<>();
        }
        return returnList;
    }

    /**
     * Shared POST path for the small JSON services. The caller fills the request first, and the
     * signature is added here just before posting. A non-200 code throws. A non-success status in
     * the body is only logged, so callers that care, such as wipeRemoteData, must inspect the
     * response themselves.
     */
    private static HttpHandler sendMessage(MilesforTaxApp app, PropertyData dataRequest, String urlHandle) throws IOException {
        HttpHandler hh = app.getHttpHandler(HttpCategory.MILEAGE_DATA);
        hh.setConnectTimeOut(HTTP_CONNECT_TIMEOUT);
        dataRequest.setSignature();
        hh.doPost(urlHandle, dataRequest);
        if (hh.getResultCode() != 200) {
            throw new RemoteServiceException("unable to send request to server: " + urlHandle + " code=" + hh.getResultCode());
        }
        PropertyData hhResponse = hh.toPropertiesData();
        String status = hhResponse.getStatus();
        // Either "success" or "complete" counts as success, in any letter case.
        if (STATUS_SUCCESS.equalsIgnoreCase(status) || STATUS_COMPLETE.equalsIgnoreCase(status)) {
            Syslog.d("success in posting property request");
        } else {
            String message = hhResponse.getMessage();
            // The server message is logged only when it is present; otherwise the failure leaves
            // no trace here.
            if (!StringUtil.isEmpty(message)) {
                Syslog.i("message from remote service: " + message);
            }
        }
        return hh;
    }


    /**
     * Same shape as downloadDriveData, but the modified-date flag is stored with setBoolean rather
     * than setProperty.
     */
    @ForTesting
    static List<PropertyData> downloadAddressData(MilesforTaxApp app, long startDate, long stopDate, boolean useModifiedDate) throws IOException {
        PropertyData dataRequest = ControlData.createRequestForTicket();
        dataRequest.setProperty(START_DATE, startDate);
        dataRequest.setProperty(STOP_DATE, stopDate);
        dataRequest.setBoolean(USE_MODIFIED_DATE, useModifiedDate);
        HttpHandler hh = sendMessage(app, dataRequest, SYNC_GET_ADDRESS_SERVICE);
        PropertyData response = hh.toPropertiesData();
        if (response.isEmpty()) {
            Syslog.e("server did not respond with " + SYNC_ADDRESS_KEY + "/json got - " + hh);
            return new ArrayList<PropertyData>();
        }
        List<PropertyData> pdList = response.getPropertyDataList(SYNC_ADDRESS_KEY);
        if (pdList == null) {
            Syslog.e("missing address in response - " + hh);
            return new ArrayList<PropertyData>();
        }
        return pdList;
    }

    /**
     * asks the server to wipe the remote data
     */
    public static String wipeRemoteData(MilesforTaxApp app, boolean deleteExisting) throws IOException {
        // The "delete" flag is added only when deleteExisting is true; otherwise the key is left
        // out of the request entirely.
        PropertyData dataRequest = ControlData.createRequestForTicket();
        if (deleteExisting) {
            dataRequest.setProperty("delete", true);
        }
        HttpHandler hh = sendMessage(app, dataRequest, SYNC_WIPE_REMOTE_DATA_SERVICE);
        PropertyData response = hh.toPropertiesData();
        // The reply must carry success=true, otherwise the server's message goes into the thrown
        // exception. On success that same message is returned to the caller.
        if (!response.getBoolean("success", false)) {
            throw new RemoteServiceException("Unable to wipe data " + response.getMessage());
        }
        return response.getMessage();
    }


    /**
     * master method to sync data with the remote server - we do 3 steps:
     * (1) we process the inbox from the server
     * (2) we generate the outgoing mailbox
     * (3) then we process the outbox
     *
     * @param startDate       search for all drives by start date
     * @param stopDate        search for all drives by stop date
     * @param useModifiedDate if true, search for all drives by last modified date
     * @throws java.io.IOException
     */
    static synchronized void syncAllData(MilesforTaxApp app, long startDate, long stopDate, boolean remoteDownload, boolean remoteUpload, DataSyncManagerProgress callback, boolean useModifiedDate) throws IOException {
        // Missing credentials are reloaded instead of failing at once. If reloading also fails,
        // the method throws before any network or file work.
        if (StringUtil.isEmpty(ControlData.getEmail())) {
            //username/password is empty - rather than throw an exception - lets reread this info
            if (!ControlData.readUsernameAndPassword(app)) {
                throw new IOException("username and password is not locally set");
            }
        }
        // Returns before the drive index is built and before any request is sent.
        if (!remoteDownload && !remoteUpload) {
            callback.write(OPTIONS_NOT_SELECTED);
            return;
        }

        // The stages that follow must stay in this order. The download fills the name set that
        // populateMailBox uses to leave server-sent files out of the outboxes. The upload runs
        // last, so it also sends files still sitting in the outboxes from earlier runs whose
        // upload did not get a 200.
        DriveDataManager.createIndex(app);

        //collects the names of all files sent by the server
        HashSet<String> existingServerHashedFileNames = new HashSet<String>();

        //process inbox from the server
        processAllIncoming(app, startDate, stopDate, useModifiedDate, existingServerHashedFileNames, callback);

        // copy all data intended for the remote server
        populateMailBox(app, startDate, stopDate, existingServerHashedFileNames, callback);


        // the outbox has the same structure using the same manifest
        processAllOutgoing(app, callback);
    }


    /**
     * generate the mail box for the remote server - there are a bunch of rules to observe
     * as follows:
     * (1) if the file has been sent by the server then ignore it
     * (2) only files within the date range are copied
     *
     * @param callback                  the callback
     * @param existingServerFileNameSet only data that is not matched will show in the mailbox
     */
    private static void populateMailBox(MilesforTaxApp app, long startDate, long stopDate, HashSet<String> existingServerFileNameSet, DataSyncManagerProgress callback) {
        // Runs the same pass over each of four record types. Each candidate in range whose name
        // the server did not send is copied into its type's outbox, unless a copy of that name is
        // already there. Failures are logged per file and do not stop the pass.
        callback.write("searching for files to send to server ...");

        List<File> drivesToCopyList = getDrivesToCopy(app, startDate, stopDate);
        List<File> addressesToCopyList = getAddressFilesToCopy(app, startDate, stopDate);
        List<File> gpsFilesToCopyList = getGpsDataFilesToCopy(app, startDate, stopDate);
        List<File> vehiclesToCopyList = getVehicleFilesToCopy(app, startDate, stopDate);

        // The total counts every candidate, including those later skipped as server-sent. With 10
        // candidates of which 2 were sent by the server, the last progress shown is 8 of 10.
        int totalMailBoxFiles = drivesToCopyList.size() + addressesToCopyList.size() + gpsFilesToCopyList.size() + vehiclesToCopyList.size();

        int preparedFileCount = 0;
        {
            Syslog.i("found " + drivesToCopyList.size() + " drive files for copy");
            for (File driveFile : drivesToCopyList) {//drive
                String driveFileName = driveFile.getName();
                try {
                    // Matching is by bare file name only, against the names of every type the
                    // server sent in this run.
                    if (!existingServerFileNameSet.contains(driveFileName)) {
                        preparedFileCount++;
                        showPrepareCount(callback, preparedFileCount, totalMailBoxFiles);
                        File driveOutboxFile = new File(DriveDataManager.getOutbox(app), driveFileName);
                        // An outbox copy that already exists is never overwritten, so a pending
                        // copy from an earlier run is kept even if the local file has changed
                        // since.
                        if (!driveOutboxFile.exists()) {
                            //prepare drive record for outbox
                            Syslog.i("copy to outbox: " + driveFileName);
                            FileUtils.copy(driveFile, driveOutboxFile);
                        } else {
                            Syslog.i("already in outbox: " + driveFileName);
                        }
                    } else {
                        //this drive was sent by the server
                        Syslog.i("sending local file - server sent file: " + driveFileName);
                    }

                } catch (IOException e) {
                    // A failed copy is logged and the loop moves on, so one bad file does not
                    // block the rest of the mailbox.
                    Syslog.e(e);
                }
            }
        }
        {
            Syslog.i("found " + addressesToCopyList.size() + " address files for copy");
            //put the address files in the outbox
            for (File addressFile : addressesToCopyList) {//address
                String addressFileName = addressFile.getName();
                try {
                    // Same rule as for drives: server-sent names are skipped and existing outbox
                    // copies are kept.
                    if (!existingServerFileNameSet.contains(addressFileName)) {
                        preparedFileCount++;
                        showPrepareCount(callback, preparedFileCount, totalMailBoxFiles);
                        File addressOutboxFile = new File(AddressDataManager.getOutbox(app), addressFileName);
                        if (!addressOutboxFile.exists()) {
                            //prepare address record for outbox
                            Syslog.i("copy to outbox: " + addressFileName);
                            FileUtils.copy(addressFile, addressOutboxFile);
                        } else {
                            Syslog.i("already in outbox: " + addressFileName);
                        }

                    } else {
                        Syslog.i("sending local file - server sent file: " + addressFileName);
                    }
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }
        }
        {
            //put the gps data files in the outbox
            Syslog.i("found " + gpsFilesToCopyList.size() + " gps data files for copy");
            for (File gpsFile : gpsFilesToCopyList) {//gps
                String gpsFileName = gpsFile.getName();
                try {
                    // GPS files follow the same skip and keep-existing rules.
                    if (!existingServerFileNameSet.contains(gpsFileName)) {
                        preparedFileCount++;
                        showPrepareCount(callback, preparedFileCount, totalMailBoxFiles);
                        File gpsOutboxFile = new File(GpsDataManager.getOutbox(app), gpsFileName);
                        if (!gpsOutboxFile.exists()) {
                            //prepare gps record for outbox
                            Syslog.i("copy to outbox: " + gpsFileName);
                            FileUtils.copy(gpsFile, gpsOutboxFile);
                        } else {
                            Syslog.i("already in outbox: " + gpsFileName);
                        }

                    } else {
                        Syslog.i("sending local file - server sent file: " + gpsFileName);
                    }
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }
        }
        {
            //put the vehicle files in the outbox
            Syslog.i("found " + vehiclesToCopyList.size() + " vehicle for copy");
            for (File vehicleFile : vehiclesToCopyList) {//vehicle
                String copyFileName = vehicleFile.getName();
                try {
                    // Vehicle files follow the same skip and keep-existing rules.
                    if (!existingServerFileNameSet.contains(copyFileName)) {
                        preparedFileCount++;
                        showPrepareCount(callback, preparedFileCount, totalMailBoxFiles);
                        File copyOutboxFile = new File(VehicleProfileManager.getOutbox(app), copyFileName);
                        if (!copyOutboxFile.exists()) {
                            //prepare vehicle record for outbox
                            Syslog.i("copy to outbox: " + copyFileName);
                            FileUtils.copy(vehicleFile, copyOutboxFile);
                        } else {
                            Syslog.i("already in outbox: " + copyFileName);
                        }

                    } else {
                        Syslog.i("sending local file - server sent file: " + copyFileName);
                    }
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }
        }
    }


    /**
     * returns all drive records that may be copied to outbox
     *
     * @return list of files
     */
    private static List<File> getDrivesToCopy(Context context, long startDate, long stopDate) {
        // The date comes from the file name after the "drive_" prefix, not from the file's
        // contents or timestamp. Files without the prefix are ignored.
        List<File> fileList = FileUtils.listFileAsListOrEmpty(DriveDataManager.getDriveDataDir(context));
        List<File> returnList = new ArrayList<>();
        for (File file : fileList) {
            String fileName = file.getName();
            if (fileName.startsWith("drive_")) {
                long dateModified = FileUtils.getEntryDateFromFileName("drive_", fileName);
                if (DateUtil.isInDateRange(dateModified, startDate, stopDate)) {
                    returnList.add(file);
                }
            }
        }
        return returnList;
    }

    /**
     * returns all gps data records that may be copied to outbox
     *
     * @return list of files
     */
    private static List<File> getGpsDataFilesToCopy(Context context, long startDate, long stopDate) {
        // GPS candidates are taken from the reduced GPS directory and dated by their "gps_"
        // file-name suffix.
        List<File> fileList = FileUtils.listFileAsListOrEmpty(GpsDataManager.getReducedGpsDataDirectory(context));
        List<File> returnList = new ArrayList<>();
        for (File file : fileList) {
            String fileName = file.getName();
            if (fileName.startsWith("gps_")) {
                long dateModified = FileUtils.getEntryDateFromFileName("gps_", fileName);
                if (DateUtil.isInDateRange(dateModified, startDate, stopDate)) {
                    returnList.add(file);
                }
            }
        }
        return returnList;
    }

    /**
     * return a list of all address files that may be copied to outbox -
     * we do not test if this file exists in an outbox
     *
     * @return list of files
     */
    private static List<File> getAddressFilesToCopy(Context context, long startDate, long stopDate) {
        // Unlike drives and GPS, each address file is parsed to find its date, so a file that
        // cannot be parsed is logged and left out.
        List<File> fileList = FileUtils.listFileAsListOrEmpty(AddressDataManager.getCurrentDataDir(context));
        List<File> returnList = new ArrayList<>();

        //date used: modify date, else last used date, else entry date, else file date
        for (File addressFile : fileList) {
            String addressFileName = addressFile.getName();
            if (addressFileName.startsWith("address_")) {
                try {
                    PropertyData pd = new PropertyData(addressFile);
                    AddressData ad = new AddressData(pd);
                    long dateModified = ad.getModifyDate();
                    // The first non-zero value wins. For example, with modify 0, last used 0 and
                    // entry 1500, the entry value 1500 is used. Only when all three are 0 is the
                    // file system timestamp used.
                    if (dateModified == 0) dateModified = ad.getLastUsedDate();
                    if (dateModified == 0) dateModified = ad.getEntryDate();
                    if (dateModified == 0) dateModified = addressFile.lastModified();
                    // File.lastModified returns 0 for a missing file, so a file that vanished
                    // during listing still ends with 0 and is excluded.
                    if (dateModified != 0 && DateUtil.isInDateRange(dateModified, startDate, stopDate)) {
                        returnList.add(addressFile);
                    }
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        }
        return returnList;
    }

    /**
     * return a list of all vehicle files that may be copied to outbox -
     * we do not test if this file exists in an outbox
     *
     * @return list of files
     */
    private static List<File> getVehicleFilesToCopy(Context context, long startDate, long stopDate) {
        // Vehicle files use the same fallback chain as addresses, starting from getModifyDateMs.
        List<File> fileList = FileUtils.listFileAsListOrEmpty(VehicleProfileManager.getVehicleProfileDirectory(context));
        List<File> returnList = new ArrayList<>();
        for (File vehicleFile : fileList) {
            String vehicleFileName = vehicleFile.getName();
            if (vehicleFileName.startsWith("vehicle_")) {
                try {
                    PropertyData pd = new PropertyData(vehicleFile);
                    VehicleProfileRecord vpr = new VehicleProfileRecord(pd);
                    long dateModified = vpr.getModifyDateMs();
                    if (dateModified == 0) dateModified = vpr.getLastUsedDate();
                    if (dateModified == 0) dateModified = vpr.getEntryDate();
                    if (dateModified == 0) dateModified = vehicleFile.lastModified();
                    if (dateModified != 0 && DateUtil.isInDateRange(dateModified, startDate, stopDate)) {
                        returnList.add(vehicleFile);
                    }
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        }
        return returnList;
    }


    private static void showPrepareCount(DataSyncManagerProgress dsmpWriter, int count, int total) {
        // Writes a preparation percentage of count out of total to the callback.
        dsmpWriter.write("Preparing outbox - " + StringUtil.asPercentage(count, total) + "% ...");
    }


    /**
     * downloads all data that matches the date range specified and unpacks it
     * into the local directories
     */
    protected static void processAllIncoming(MilesforTaxApp app, long startDate, long stopDate, boolean useModifiedDate, HashSet<String> existingServerFileNames, DataSyncManagerProgress callback) throws IOException {
        // Posts the range directly through downLoadFile and streams the reply into a temporary
        // zip, which is closed in the finally block before its length is read. Entries are
        // unpacked only when the result code is 200. A non-200 reply is not treated as an error:
        // the temp file is removed and the method returns normally.
        HttpHandler hh = app.getHttpHandler(HttpCategory.MILEAGE_DATA);
        PropertyData pstr = ControlData.createRequestForTicket();
        pstr.setLong(START_DATE, startDate);
        pstr.setLong(STOP_DATE, stopDate);
        pstr.setBoolean(USE_MODIFIED_DATE, useModifiedDate);

        BufferedFileOutputStream bfos = null;
        // A fixed name in the app files directory, so each run overwrites the previous download.
        File tmpDataFile = new File(app.getFilesDir(), "download.zip");
        bfos = new BufferedFileOutputStream(tmpDataFile);
        try {
            hh.downLoadFile(SYNC_ALL_GET_SERVICE, pstr, bfos);
        } finally {
            bfos.close();
        }
        // The zip's size is the denominator of the progress percentage below.
        long totalFileSize = tmpDataFile.length();

        boolean bFileHasChanged = false;
        boolean bAddedressFileModified = false;

        // When this preference is true, an incoming file is skipped if a local copy with the same
        // name already exists.
        boolean protectExistingFile = Prop.getBoolean(app, "prefSyncRetainLocalWhenConflict");
        Exception incomingError = null;
        if (hh.getResultCode() == 200) {
            BufferedFileInputStream bfis = null;
            ZipInputStream zis = null;

            try {
                bfis = new BufferedFileInputStream(tmpDataFile);
                zis = new ZipInputStream(bfis);
                ZipEntry entry = null;

                // Cancellation ends the loop between entries. Entries already written stay
                // written, and the name set then holds only the entries that were reached.
                while (callback.isRunnable() && (entry = zis.getNextEntry()) != null) {
                    try {
                        String fileName = entry.getName();
                        //record every file name the server sent
                        if (existingServerFileNames != null) existingServerFileNames.add(fileName);

                        try {
                            // Bytes consumed are estimated as file size minus bytes still
                            // available. For a 1000000-byte zip with 250000 available, 75% is
                            // shown. A zero-length file makes the long division throw
                            // ArithmeticException, which is caught and logged here.
                            long fileUpload = totalFileSize - bfis.available();
                            callback.write("Processed incoming " + ((fileUpload * 100) / totalFileSize) + "%...");
                        } catch (Exception e) {
                            Syslog.e(e);
                        }
                        // Rejects names with any directory part, such as "x/drive_1.json", so
                        // every write target below is a bare name joined to a known directory. The
                        // next getNextEntry call skips the unread bytes of a rejected entry.
                        if (!new File(fileName).getName().equals(fileName)) {
                            Syslog.e("Unsupported file " + fileName);
                            continue;
                        }
                        // The server's manifest carries no record, so its bytes are drained and
                        // dropped.
                        if (fileName.startsWith("manifest")) {
                            Syslog.d("discarding manifest file: " + fileName);
                            discardData(zis);

                        } else if (fileName.startsWith("gps_") && fileName.endsWith(".json")) {
                            // Only the compressed ".gpz" form of GPS data is accepted; ".json" GPS
                            // entries are drained and ignored.
                            Syslog.d("file was in outbox - discarding unsupported file: " + fileName);
                            discardData(zis);
                        } else if (fileName.startsWith("gps_") && fileName.endsWith(".gpz")) {
                            // Order of precedence: a pending outbox copy wins first, then a
                            // protected local file. Otherwise the incoming data overwrites the
                            // local file and any same-named trash copy is removed.
                            callback.gpsDownloaded++;
                            File fileDir = GpsDataManager.getReducedGpsDataDirectory(app);
                            File file = new File(GpsDataManager.getReducedGpsDataDirectory(app), fileName);
                            File outboxFile = new File(GpsDataManager.getOutbox(app), fileName);
                            if (outboxFile.exists()) {
                                //take no action
                                Syslog.i("file in outbox skipping.." + file);
                                discardData(zis);
                                callback.gpsDataSkipped++;

                            } else if (file.exists() && protectExistingFile) {
                                Syslog.i("protect existing file skipping.." + file);
                                discardData(zis);
                                callback.gpsDataSkipped++;

                            } else {

                                if (!fileDir.exists()) {
                                    if (!fileDir.mkdirs()) {
                                        Syslog.e("cannot create repository for " + fileDir);
                                        // Moves on without draining the entry, and getNextEntry
                                        // skips its remaining bytes.
                                        continue;
                                    }
                                }

                                // Replacing an existing file increments both gpsDataModified and
                                // gpsDataAdded.
                                if (file.exists()) callback.gpsDataModified++;
                                //here we overwrite the existing file if it exists
                                FileUtils.copy(zis, file);
                                callback.gpsDataAdded++;
                                deleteFile(new File(GpsDataManager.getTrashCan(app), fileName));
                                // Marks the drive index for a rebuild after the loop.
                                bFileHasChanged = true;
                            }
                        } else if (fileName.startsWith("vehicle_") && fileName.endsWith(".json")) {

                            // Vehicles follow the same outbox-then-protection precedence. A record
                            // with a positive deleteDate is a deletion: it is written to the trash
                            // and the live file is removed.
                            callback.vehiclesDownloaded++;
                            File vehicleFile = new File(VehicleProfileManager.getVehicleProfileDirectory(app), fileName);
                            File outboxFile = new File(VehicleProfileManager.getOutbox(app), fileName);
                            if (outboxFile.exists()) {
                                Syslog.i("file in outbox skipping.." + vehicleFile);
                                discardData(zis);
                                callback.vehiclesSkipped++;
                                callback.vehiclesAlreadyInOutbox++;
                            } else if (vehicleFile.exists() && protectExistingFile) {
                                Syslog.i("protect existing file skipping.." + vehicleFile);
                                discardData(zis);
                                callback.vehiclesSkipped++;
                            } else {
                                // The whole entry is read into memory so it can be both parsed for
                                // deleteDate and written out unchanged.
                                byte[] data = FileUtils.readStream4k(zis);
                                File fileTrash = new File(VehicleProfileManager.getTrashCan(app), fileName);
                                PropertyData pd = new PropertyData(data);
                                if (pd.getLong("deleteDate", 0) > 0) {
                                    FileUtils.writeDataToFile(data, fileTrash);
                                    deleteFile(vehicleFile);
                                    callback.vehiclesDeleted++;
                                } else {
                                    // Both branches write the same data. Only a newly added file
                                    // also clears a same-named trash copy; a modified file leaves
                                    // the trash untouched.
                                    if (vehicleFile.exists()) {
                                        FileUtils.writeDataToFile(data, vehicleFile);
                                        callback.vehiclesModified++;
                                    } else {
                                        FileUtils.writeDataToFile(data, vehicleFile);
                                        deleteFile(fileTrash);
                                        callback.vehiclesAdded++;
                                    }

                                }
                            }
                        } else if (fileName.startsWith("drive_") && fileName.endsWith(".json")) {

                            // Drives use the same precedence and deletion rules. Here both
                            // deletions and additions mark the drive index for a rebuild.
                            callback.drivesDownloaded++;
                            File driveFile = new File(DriveDataManager.getDriveDataDir(app), fileName);
                            File outboxFile = new File(DriveDataManager.getOutbox(app), fileName);
                            if (outboxFile.exists()) {
                                Syslog.i("file in outbox skipping.." + driveFile);
                                discardData(zis);
                                callback.drivesSkipped++;
                                callback.drivesAlreadyInOutbox++;
                            } else if (driveFile.exists() && protectExistingFile) {
                                Syslog.i("protect existing file skipping.." + driveFile);
                                discardData(zis);
                                callback.drivesSkipped++;
                            } else {
                                byte[] data = FileUtils.readStream4k(zis);
                                File fileTrash = new File(DriveDataManager.getTrashCan(app), fileName);
                                PropertyData pd = new PropertyData(data);
                                bFileHasChanged = true;
                                if (pd.getLong("deleteDate", 0) > 0) {
                                    FileUtils.writeDataToFile(data, fileTrash);
                                    deleteFile(driveFile);
                                    callback.drivesDeleted++;
                                } else {
                                    // A drive write counts as added whether or not a local file
                                    // existed; no modified counter is kept for drives.
                                    FileUtils.writeDataToFile(data, driveFile);
                                    deleteFile(fileTrash);
                                    callback.drivesAdded++;
                                }
                            }
                        } else {
                            // Addresses follow the same rules as drives, but set a separate flag
                            // so only the address index is rebuilt when addresses change.
                            if (fileName.startsWith("address_") && fileName.endsWith(".json")) {
                                File addressFile = new File(AddressDataManager.getCurrentDataDir(app), fileName);
                                callback.addressDownloaded++;
                                File outboxFile = new File(AddressDataManager.getOutbox(app), fileName);
                                if (outboxFile.exists()) {
                                    Syslog.i("file in outbox skipping.." + addressFile);
                                    discardData(zis);
                                    callback.addressSkipped++;
                                    callback.addressAlreadyInOutbox++;
                                } else if (protectExistingFile && addressFile.exists()) {
                                    Syslog.i("protect existing file skipping.." + addressFile);
                                    discardData(zis);
                                    callback.addressSkipped++;
                                } else {
                                    byte[] data = FileUtils.readStream4k(zis);
                                    File fileTrash = new File(AddressDataManager.getTrashCan(app), fileName);
                                    PropertyData pd = new PropertyData(data);
                                    // Set before the write, so even a write that then throws still
                                    // triggers the address index rebuild.
                                    bAddedressFileModified = true;

                                    if (pd.getLong("deleteDate", 0) > 0) {
                                        FileUtils.writeDataToFile(data, fileTrash);
                                        deleteFile(addressFile);
                                        callback.addressDeleted++;
                                    } else {
                                        FileUtils.writeDataToFile(data, addressFile);
                                        deleteFile(fileTrash);
                                        callback.addressAdded++;
                                    }
                                }
                            } else {
                                // Unknown names are only logged; getNextEntry skips their unread
                                // bytes.
                                Syslog.e("Unsupported file " + fileName);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one entry is logged and the loop continues with the next
                        // entry.
                        Syslog.e(e);
                    }
                }
                zis.close();

            } catch (Exception e) {
                // Failures outside a single entry, such as a corrupt archive, end the loop. They
                // are remembered and rethrown only after the index rebuild and temp-file cleanup.
                Syslog.e(e);
                incomingError = e;
            } finally {
                try {
                    // Closing the zip stream also closes the file stream it wraps; the file stream
                    // is closed directly only if the zip stream was never created.
                    if (zis != null) zis.close();
                    else if (bfis != null) bfis.close();
                } catch (IOException e) {
                    Syslog.e(e);
                }
            }
            callback.write("updating index");
            // Indexes are rebuilt only for types whose files changed, including after a partial
            // run that failed mid-archive.
            if (bAddedressFileModified) {
                AddressDataManager.createIndex(app);
            }
            if (bFileHasChanged) {
                DriveDataManager.createIndex(app);
            }
             callback.write("updating index complete");
        }

        //all unpacking into their various directories has been taken care of - clean up now
        if (!ControlData.isDebuggable()) deleteFile(tmpDataFile);
        // Raised after the temp zip has been removed, except in debuggable builds where it is
        // kept. The original failure is attached as the cause.
        if (incomingError != null) throw new IOException("incoming data incomplete", incomingError);
    }

    /**
     * create the mailbox for communicating with the server - all files in the outboxes
     * are zipped together with a manifest and uploaded
     *
     * @param serverCallback for callback
     */
    protected static void processAllOutgoing(MilesforTaxApp app, DataSyncManagerProgress serverCallback) throws IOException {
        //file data is stored internally
        File outBoxZipFile = new File(app.getFilesDir(), "upload.zip");
        // Each outbox is listed once, and these same arrays decide what is zipped and, after a
        // 200, what is deleted. Files added to an outbox after this point are neither sent nor
        // deleted through these arrays.
        ZipOutputStream zos = new ZipOutputStream(new BufferedFileOutputStream(outBoxZipFile));//zip file contains the manifest and the outbox files
        File[] addressFileArray = FileUtils.listFileOrEmpty(AddressDataManager.getOutbox(app));
        File[] driveFileArray = FileUtils.listFileOrEmpty(DriveDataManager.getOutbox(app));
        File[] gpsFileArray = FileUtils.listFileOrEmpty(GpsDataManager.getOutbox(app));
        File[] vehicleFileArray = FileUtils.listFileOrEmpty(VehicleProfileManager.getOutbox(app));
        // The total of all four outboxes is the denominator for the preparation progress.
        long totalSyncUploadFiles = (addressFileArray.length + driveFileArray.length + gpsFileArray.length + vehicleFileArray.length);

        //Prepare the manifest file
        PropertyData manifestPropFile = ControlData.createRequestForTicket(true);
        // The manifest always carries the full array lengths, even when cancellation later cuts
        // the zip short. It is signed only after all counts are set.
        manifestPropFile.setInt("driveFileCount", driveFileArray.length);
        manifestPropFile.setInt("addressFileCount", addressFileArray.length);
        manifestPropFile.setInt("gpsFileCount", gpsFileArray.length);
        manifestPropFile.setInt("vehiclesCount", vehicleFileArray.length);
        manifestPropFile.setSignature();

        // Counts entries actually written to the zip; if it stays 0, no upload happens.
        int uploadFileCount = 0;
        try {
        //create the manifest file
        createManifest(zos, manifestPropFile);

        // Types are written in the order address, drive, GPS, vehicle. After a cancellation, each
        // later loop breaks on its first check.
        for (File addressFile : addressFileArray) {
            if (!serverCallback.isRunnable()) break;

            // Entries use bare file names, which is the form processAllIncoming accepts back.
            ZipEntry ze = new ZipEntry(addressFile.getName());
            // The size is declared before the copy. For a deflated entry, closeEntry throws
            // ZipException if the bytes written differ, for example when the file grows during the
            // copy.
            ze.setSize(addressFile.length());
            ze.setTime(addressFile.lastModified());
            zos.putNextEntry(ze);
            FileUtils.copy(addressFile, zos);
            zos.closeEntry();
            uploadFileCount++;
            showOutboxProgress(serverCallback, totalSyncUploadFiles, uploadFileCount);
        }

        for (File driveFile : driveFileArray) {
            if (!serverCallback.isRunnable()) break;

            ZipEntry ze = new ZipEntry(driveFile.getName());
            ze.setSize(driveFile.length());
            ze.setTime(driveFile.lastModified());
            zos.putNextEntry(ze);
            FileUtils.copy(driveFile, zos);
            zos.closeEntry();
            uploadFileCount++;
            showOutboxProgress(serverCallback, totalSyncUploadFiles, uploadFileCount);
        }

        for (File gpsFile : gpsFileArray) {
            if (!serverCallback.isRunnable()) break;

            ZipEntry ze = new ZipEntry(gpsFile.getName());
            ze.setSize(gpsFile.length());
            ze.setTime(gpsFile.lastModified());
            zos.putNextEntry(ze);
            FileUtils.copy(gpsFile, zos);
            zos.closeEntry();
            uploadFileCount++;
            showOutboxProgress(serverCallback, totalSyncUploadFiles, uploadFileCount);
        }

        for (File vehicleFile : vehicleFileArray) {
            if (!serverCallback.isRunnable()) break;

            ZipEntry ze = new ZipEntry(vehicleFile.getName());
            ze.setSize(vehicleFile.length());
            ze.setTime(vehicleFile.lastModified());
            zos.putNextEntry(ze);
            FileUtils.copy(vehicleFile, zos);
            zos.closeEntry();
            uploadFileCount++;
            showOutboxProgress(serverCallback, totalSyncUploadFiles, uploadFileCount);
        }
        } finally {
            // The zip is always finished and closed, even when a loop throws. A failure while
            // closing is only logged, while an exception from the loops still propagates.
            try {
                zos.close();
            } catch (Exception e) {
                Syslog.e(e.toString());
            }
        }

        //send data to the server
        if (uploadFileCount > 0 && serverCallback.isRunnable()) {
            // Uploads only when at least one file was zipped and the run was not cancelled. Email
            // and password are sent as form fields, together with a token built from the
            // timestamp, email and password, and commit=true.
            HttpHandler hh = app.getHttpHandler(HttpCategory.MILEAGE_DATA);
            String email = ControlData.getEmail();
            String password = ControlData.getPassword();
            HttpHandler.HttpHandlerProgressCallBack httpHandlerProgressCallBack = new HttpHandler.HttpHandlerProgressCallBack() {
                @Override
                public void dataSent(int total, int so_far) {
                    // Reports the upload's bytes sent out of total as a percentage.
                    serverCallback.write("Sending data " + StringUtil.asPercentage(so_far, total) + "%... please wait...");
                }
            };
            // The same timestamp is sent as the "time" field and used to build the signature
            // token.
            long timeStamp = System.currentTimeMillis();
            String signature = SecurityTokenManager.createToken(timeStamp, email, password);
            hh.uploadDataFile(outBoxZipFile, SYNC_ALL_PUT_SERVICE, httpHandlerProgressCallBack, "username", email, "password", password, "time", String.valueOf(timeStamp), "signature", signature, "commit", "true");
            // Only an HTTP 200 deletes the sent outbox files and bumps the uploaded counters.
            // Otherwise everything stays in the outboxes and is sent again on the next run.
            if (hh.getResultCode() == 200) {
                for (File addressFile : addressFileArray) {
                    deleteFile(addressFile);
                    serverCallback.addressUploaded++;
                }
                // Removes the emptied outbox directory itself; File.delete succeeds on a directory
                // only when it is empty.
                deleteFile(AddressDataManager.getOutbox(app));

                for (File driveFile : driveFileArray) {
                    deleteFile(driveFile);
                    serverCallback.drivesUploaded++;
                }
                deleteFile(DriveDataManager.getOutbox(app));

                for (File gpsFile : gpsFileArray) {
                    deleteFile(gpsFile);
                    serverCallback.gpsDataUploaded++;
                }
                deleteFile(GpsDataManager.getOutbox(app));

                for (File vehicleFile : vehicleFileArray) {
                    deleteFile(vehicleFile);
                    serverCallback.vehiclesUploaded++;
                }
                deleteFile(VehicleProfileManager.getOutbox(app));

                // The upload zip is kept in debuggable builds, and also whenever the upload did
                // not return 200.
                if (!ControlData.isDebuggable()) deleteFile(outBoxZipFile);
                serverCallback.write("Sending data completed.");
            }
        }
        // Runs on every path that reaches this line, whether or not an upload happened or
        // succeeded.
        FileUtils.deleteRecursive(FileUtils.getOutBox(app));
    }

    private static void createManifest(ZipOutputStream zos, PropertyData manifestPropFile) throws IOException {
        // The entry is named so that the incoming side, which discards names starting with
        // "manifest", never treats it as a record. The JSON is encoded with the platform default
        // charset.
        ZipEntry ze = new ZipEntry("manifest.json");
        byte[] addressData = manifestPropFile.toJSON().getBytes();
        ze.setSize(addressData.length);
        ze.setTime(System.currentTimeMillis());
        zos.putNextEntry(ze);
        zos.write(addressData);
        zos.closeEntry();
    }

    private static void showOutboxProgress(DataSyncManagerProgress serverCallback, long total, int uploadFileCount) {
        // Shows how many of the outbox files have been written to the zip so far, as a percentage.
        serverCallback.write("Preparing to send " + StringUtil.asPercentage(uploadFileCount, total) + "% ...");
    }


    /*
     * delete a file, logging a failure
     */
    private static void deleteFile(File file) {
        // A file that does not exist is silently ignored. A failed delete is logged, not thrown,
        // so callers carry on.
        if (file.exists() && !file.delete()) {
            Syslog.e(new IOException("cannot delete file: " + file));
        }
    }

    /*
     * discard an input stream
     */
    private static void discardData(InputStream zis) throws IOException {
        // Reads in 4096-byte chunks until read returns -1 at the end of the current zip entry,
        // leaving the stream ready for getNextEntry.
        byte[] trashArray = new byte[4096];
        while ((zis.read(trashArray)) > 0) ;
    }

}
