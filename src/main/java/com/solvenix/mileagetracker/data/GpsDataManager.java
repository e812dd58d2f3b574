/*
 * Keeps GPS track files on the device: raw binary OBD files in a current directory,
 * lossy-compressed copies in a reduced directory, plus trash and outbox folders. Each GPS file
 * pairs with a drive data file by swapping "drive_" for the prefix and ".json" for an extension.
 * Reading a drive's track prefers the reduced copy and falls back to the raw file, whose parser
 * checks a magic header, skips two header fields and reads fixed-layout records until the time
 * field can no longer be read. Migration runs two passes: it converts raw files and creates
 * missing drive data, then covers reduced files still lacking drive data, and finally rebuilds the
 * drive index.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundTask;
import com.solvenix.mileagetracker.data.tools.GpsDataCompressor;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and no instance state exists, so the only shared state is the set of
 * files under the app's files directory.
 */
public class GpsDataManager {
	/**
	 * Every GPS file name starts with this; the name helpers swap it with "drive_" to reach the
	 * matching drive data file.
	 */
	public static final String PREFIX = "gps_";
	/**
	 * Compared case-insensitively with the first bytes of a raw file; its length sets how many
	 * header bytes are read.
	 */
	public static final String GPS_OBD_MAGIC = "IMDBHIST";
	/** the file extension that stores uncompressed data from OBD.  */
	public static final String EXTENSION_OBD = ".obd";
	/** lossy compressed data */
	public static final String EXTENSION_GPZ = ".gpz";
	/**
	 * Resolved against the app's files directory, so it lies inside the data root from
	 * getDataRoot.
	 */
	private static final String GPSDATA_CURRENT="gpsdata/current";

	public static File getDataRoot(Context context) {
		return new File(context.getFilesDir(), "gpsdata");
	}
	
	public static File getCurrentGpsDataDirectory(Context context) {
        return new File(context.getFilesDir(), GPSDATA_CURRENT);
	}

	public static File getReducedGpsDataDirectory(Context context) {
		return GpsDataCompressor.getReducedDataDirectory(context);
	}
	
	
	/**
	 * String.replace swaps every occurrence, not just the prefix and suffix: "drive_X.json"
	 * becomes "gps_X.obd" in the current directory.
	 */
	public static File createGpsObdFileFromDriveFile(Context context, String fileName)
	{
		String logName = fileName.replace("drive_", PREFIX);
        logName = logName.replace(".json", EXTENSION_OBD);
		return new File(getCurrentGpsDataDirectory(context), logName);
	}
	
	/** 
	 * create a file name for a the new zipped gps data based on a JSON file 
	 * 
	 * @param fileName  a full file name without any directories, this is the base name
	 */
	public static File createReducedFileFromDriveFile(Context context, String fileName)
	{
		String logName = fileName.replace("drive_", PREFIX);
		logName = logName.replace(".json", EXTENSION_GPZ);
		return new File(getReducedGpsDataDirectory(context), logName);	
	}

	/**
	 * Inverse of the drive-to-raw mapping, so "gps_X.obd" gives "drive_X.json".
	 */
	private static String createDriveFileNameFromObdFile(File file) {
        String driveDataName = file.getName();
        driveDataName = driveDataName.replace(EXTENSION_OBD, ".json");
        return driveDataName.replace(PREFIX, "drive_");
    }	
		
	/**
	 * Renames a file that uses the old formatted time in its name to a name
	 * with a millisecond timestamp. Returns null when the file cannot be renamed.
	 */
	private static File renameOldGpsFileName(File oldGpsFileName) {
		
		String oldFileName = oldGpsFileName.getName();
		File parent = oldGpsFileName.getParentFile();
		// The entry date is parsed from the name; a value below the earliest marker date is
		// treated as a name that cannot be parsed.
		long entryDate = FileUtils.getEntryDateFromFileName(PREFIX, oldFileName);
		if (entryDate < DateUtil.getEarliestMarkerDate()) {
		    Syslog.w("invalid file name format for entry date " + oldFileName + " got " + entryDate);
		    return null;
		}
		
		// The new name keeps the prefix and extension but uses the millisecond id of the parsed
		// entry date.
		File newName = new File(parent, PREFIX + FileUtils.createFileIdMs(entryDate) + EXTENSION_OBD);
		// remove an existing file that already has the new name
		if (newName.exists() && newName.delete() == false) {
		    Syslog.e("cannot deleted old file on directory " + newName);
		    return null;
		}
		
		if (oldGpsFileName.renameTo(newName) == false) {
		    Syslog.e("cannot rename " + oldFileName + " to " + newName.getName());
		    return null;
		}
		return newName;
	}	

	/** a trash can to store old files that are junk */
	public static void moveFileToTrash(Context context, File oldFile) throws IOException {
	    // The file keeps its own name inside the GPS folder of the trash can.
	    File trashCan = getTrashCan(context);
	    File trashFileName = new File(trashCan, oldFile.getName());
	    FileUtils.moveToTrash(oldFile, trashFileName);
	}
	
	private static boolean isValidGpsFileName(String fileName) 
	{
		// Both tests must pass: "gps_1.obd" is valid, "gps_1.gpz" and "drive_1.obd" are not.
		return fileName.startsWith(GpsDataManager.PREFIX) && fileName.endsWith(GpsDataManager.EXTENSION_OBD);
	}
	
	@ForTesting
	public static LongHashMap<GpsDataHeader> readIndexRecordsMap(Context c, long fromDate, long toDate) throws IOException {
		long startTime = System.currentTimeMillis();
		LongHashMap<GpsDataHeader> result = new LongHashMap<>();
		
		List<DriveIndexRecord> driveDataHeaders = DriveDataManager.readIndexRecords(c, fromDate, toDate);
		for (DriveIndexRecord driveRecord : driveDataHeaders) {
		    // Drive records without a GPS file name are left out of the map.
		    if (!StringUtil.isEmpty(driveRecord.getGpsFileName())) {
		        GpsDataHeader gpsRecord = new GpsDataHeader(driveRecord.getEntryDate(), 
		                                                    driveRecord.getTravelDate(), 
		                                                    driveRecord.getGpsFileName(), 
		                                                    driveRecord.getGpsModifiedDate(), 
		                                                    0, 
		                                                    driveRecord.getGpsFileSize());
		        result.put(driveRecord.getEntryDate(), gpsRecord);
		    }
		}
		long now = System.currentTimeMillis();
		Syslog.d("gps index data from drive index " + result.size() + 
				" in " + (now - startTime) + " ms");
		return result;
	}
	
	public static void writeReducedFile(Context context, DriveIndexRecord driveData, List<GpsFileRecord> compressedGpsData) throws IOException {
	    File file = createReducedFileFromDriveFile(context, driveData.getFileName());
		// The distance is computed from the records being written; the drive record is then merged
		// into the index with ADD.
		GpsDataCompressor.writeGpsData(file, GpsDataCompressor.computeDistanceMeters(compressedGpsData), compressedGpsData);
	    DriveDataManager.mergeIndex(context, Collections.singleton(driveData), MergeOperation.ADD);
	}
	
	/** read one record per call and return the record or null at EOF */
	private static GpsFileRecord readObdGpsRecord(BinaryInputStream in) throws IOException 
	{
		// A new record per call, so records already added to a list are never overwritten.
		GpsFileRecord dataRecord = new GpsFileRecord();
		try {
			// Only a failure on the time field counts as end of file; a stream that ends later
			// inside the record throws from the reads below, which the callers treat as an
			// incomplete record.
			dataRecord.time = in.readLong();
		} catch (Exception eof) {
			// end of the file
			return null;
		}

		// Positions are stored as integer millionths of a degree, so 51234567 reads back as
		// 51.234567.
		dataRecord.lat = GpsFileRecord.denormalizeGpsReading(in.readInt());
		dataRecord.lng = GpsFileRecord.denormalizeGpsReading(in.readInt());
		// Speed is stored in tenths, so 523 becomes 52.3 km/h.
		dataRecord.gpsSpeedKm = in.readShort() / 10.0f;
		dataRecord.accuracy = in.readShort();
		dataRecord.obdRpm = in.readShort();
		dataRecord.obdSpeedKm = in.readShort();
		dataRecord.obdDsrKm = in.readFloat();
		return dataRecord;
	}
	
	
	/** returns an empty list if the file does not exist */
	public static List<GpsFileRecord> readObdGpsFile(Context context, DriveIndexRecord driveDataHeader) throws IOException
	{
        // An empty drive file name yields an empty list without touching the disk.
        if (StringUtil.isEmpty(driveDataHeader.getFileName())) {
            return new ArrayList<GpsFileRecord>();
        }

		// The reduced copy takes precedence; the raw file is read only when no reduced copy
		// exists.
		File reducedFile = GpsDataManager.createReducedFileFromDriveFile(context, driveDataHeader.getFileName());
	    if (reducedFile.exists()) {
	    	return readCompressGpsData(reducedFile);
	    }
	    
	    File obdFile = GpsDataManager.createGpsObdFileFromDriveFile(context, driveDataHeader.getFileName());
	    if (obdFile.exists()) {
            // An unconverted raw file is reported as an error but its records are still returned.
            Syslog.e(new IOException("file was not converted " + obdFile.getName()));
	        return readObdGpsFile(obdFile);
	    }
	    // When neither file exists, an empty list is returned instead of an exception.
	    return new ArrayList<GpsFileRecord>();
	}

    /** reads all records of an uncompressed obd file */
    public static List<GpsFileRecord> readObdGpsFile(File obdFile) throws IOException
    {
       // The stream is closed in finally; a failing close is only logged, so it never replaces the
       // result or the read exception.
       BinaryInputStream in = null;
        try {
            in = new BinaryInputStream(obdFile);
            return readObdGpsFile(obdFile.getName(), in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        }
    }

    public static List<GpsFileRecord> readCompressGpsData(File reducedFile) throws IOException 
    {
    	return GpsDataCompressor.readCompressedGpsData(reducedFile);
    }
	
	/** returns the records read so far when the stream ends with an incomplete record */
	public static List<GpsFileRecord> readObdGpsFile(String fileName, BinaryInputStream in) throws IOException
	{
	    // The list is created outside the try so the catch can still return the records read
	    // before the failure.
	    List<GpsFileRecord> dataRecords = new ArrayList<>();
		try {
            readObdGpsFile(fileName, in, dataRecords);
            return dataRecords;

		} catch (IOException incompleteRead) {
			// Logs the sample count and the distance of the partial track for diagnosis.
			Syslog.e("read " + dataRecords.size() + " samples " + UserUtil.formatDistanceDebug(true, getGpsDistance(dataRecords)) + " miles\n incomplete record: " + fileName + "\n got exception " + incompleteRead);
			// fall through to return what has been read!
            return dataRecords;
		} catch (Exception bad) {
			// Other exceptions are wrapped, so callers only ever see IOException.
			throw new IOException("unable to read file " + fileName, bad);
		} 
	}
	
	/** adds the records of the stream to the list, nothing is added when the magic number is wrong */
	public static void readObdGpsFile(String fileName, BinaryInputStream in, List<GpsFileRecord> dataRecords) throws IOException 
	{
		// this will throw an exception if the end of the file is reached whilst it is still 
		// reading for a good record 
		byte[] magic = new byte[GPS_OBD_MAGIC.length()];
		// Reads as many bytes as the magic constant has; the header length is fixed by that
		// constant.
		in.read(magic);
		String magicString = new String(magic);
		// On a mismatch the method returns without throwing and without adding records, so callers
		// get an empty list.
		if (StringUtil.equalsIgnoreCase(magicString, GPS_OBD_MAGIC) == false) {
			Syslog.fix(fileName + " bad magic number got " + magicString);
			return;
		}

		// get the time for this log
		in.readLong();
		// get the id for this log, it is no longer used
		in.readString();

		// Ends when readObdGpsRecord returns null at the end of the stream.
		for (;;) {
			GpsFileRecord data = readObdGpsRecord(in);
			if (data == null) {
				break;
			}
			// records with a zero latitude or longitude are skipped
			if (data.lat == 0.0 || data.lng == 0.0) {
				continue;
			}
			dataRecords.add(data);
		}
	}
	
	public static boolean hasGpsData(Context c, DriveIndexRecord driveIndexRecord) {
	    try {
	        // The raw file is checked first, then the reduced copy; a zero-length file counts as
	        // no data and any exception yields false.
	        File gpsFile = GpsDataManager.createGpsObdFileFromDriveFile(c, driveIndexRecord.getFileName());
	        if (gpsFile.exists() && gpsFile.isFile() && gpsFile.length() > 0) {
	            return true;
	        }
	        
	        gpsFile = GpsDataManager.createReducedFileFromDriveFile(c, driveIndexRecord.getFileName());
            return (gpsFile.exists() && gpsFile.isFile() && gpsFile.length() > 0);
	    } catch (Exception e) {
	        Syslog.e(e);
	        return false;
	    }
	}
	
    /**
     * Adds the distances between consecutive records in miles, so points A, B, C give AB plus BC;
     * fewer than two records give 0.
     */
    public static double getGpsDistance(List<GpsFileRecord> dataRecords) {
        double gpsDistance = 0.0;
        int size = dataRecords.size();
        for (int i = 1; i < size; ++i) {
            gpsDistance += dataRecords.get(i - 1).calculateRadiusMiles(dataRecords.get(i));
        }
        return gpsDistance;
    }
    
    @FutureImplementation("this needs to be run before the move option is executed")
    public static boolean needToMoveGpsFiles(Context c) 
    {
    	// Returns true on the first valid GPS file found in a year/month subdirectory of the
    	// current directory, meaning convertToNewDirectoryLayout still has files to move.
    	File gpsRoot = GpsDataManager.getCurrentGpsDataDirectory(c);
    	for (int year = 2014;year < 2020; ++year) {
    		File yearDir = new File(gpsRoot, String.valueOf(year));
    		if (yearDir.isDirectory() == false) {
    			continue;
    		}

    		for (int month = 1; month <= 12; ++month) {
    			// Month directories use two digits, such as "03" for March.
    			String monthDirName = String.format(Locale.US, "%02d", month);
    			File monthDir = new File(yearDir, monthDirName);
    			// list() returns null when the month directory is missing, which is skipped.
    			String [] fileList = monthDir.list();
    			if (fileList == null) {
    				continue;
    			}

    			for (String name :fileList) {
    				if(GpsDataManager.isValidGpsFileName(name)) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

    public static File getTrashCan(Context context) 
    {
        // A GPS subfolder of the shared trash can, kept apart from other data kinds.
        return new File(FileUtils.getTrashCan(context), "gpsdata");
    }

    public static File getOutbox(Context context) 
    {
        // Reduced files staged for sync are copied into this GPS subfolder of the outbox.
        return new File(FileUtils.getOutBox(context), "gpsdata");
    }
    /**
     * Converts the obd files to the lossy gpz format and creates the missing drive data
     * files for both the obd and the gpz files, then rebuilds the drive index.
     */
    public static void migrateGpsToGpz(Context context, BackgroundTask feedback, boolean lossyDelete) throws IOException {
        // Pass one covers every raw file in the current directory; an unreadable directory gives
        // an empty array.
        File[] fileList = FileUtils.listFileOrEmpty(getCurrentGpsDataDirectory(context));
        // Sorting by reverse name order fixes the processing order, which the progress text
        // follows.
        orderLatestFirst(fileList);
        
        int i = 0;
        for (File gpsFile : fileList) {
        	++i;
        	// Feedback is optional; stopping ends only this loop, the second pass checks again and
        	// the index is still rebuilt.
        	if (feedback != null) {
        	    if (feedback.isRunnable() == false) {
        	        break;
        	    }
        	    feedback.updateProgressText("Pass 1: processing gps data\n" + i + " of " + fileList.length + "  " + StringUtil.asPercentage(i, fileList.length) + "%");
        	}
            // Files that are not raw GPS files are counted in the progress but otherwise skipped.
            if (isValidGpsFileName(gpsFile.getName()) == false) {
                continue;
            }
            
            // Old-style names are renamed first so the drive and reduced names derive from the new
            // name; a failed rename skips the file.
            if (gpsFile.getName().contains("_utc_")) {
                gpsFile = renameOldGpsFileName(gpsFile);
                if (gpsFile == null) {
                    continue;
                }
            }
            
            // migrate the drive data files 
            String driveDataName = createDriveFileNameFromObdFile(gpsFile);
            File driveFile = new File(DriveDataManager.getDriveDataDir(context), driveDataName);
            // The raw file is read only when its drive data file is missing, to avoid parsing
            // every track.
            if (driveFile.exists() == false) {
                // only read the gps file if there is needed
                List<GpsFileRecord> dataRecords = readObdGpsFile(gpsFile);
                PropertyData driveData = new DriveDataComputer().computeDriveDataFile(dataRecords);
                // The entry date from the file name is set on the computed drive data before it is
                // saved.
                driveData.setLong("entryDate", FileUtils.getEntryDateFromFileName(PREFIX, gpsFile.getName()));
                DriveDataManager.saveDriveData(context, false, Collections.singletonList(driveData));
            }

            // now is the time to begin the conversion to a more efficient format
            File reducedFile = createReducedFileFromDriveFile(context, driveDataName);
            // Reduction runs only without an existing reduced copy; reduceAndStageGpsFile logs its
            // failures, so the copy may still be missing afterwards.
            if (reducedFile.exists() == false) {
                reduceAndStageGpsFile(context, gpsFile);    
            }
            
            // The raw file is deleted only when lossy deletion is requested and the reduced copy
            // exists after the reduction attempt.
            if (lossyDelete == false || reducedFile.exists() == false) {
                continue;
            }
            if (gpsFile.delete() == false) {
                Syslog.e("cannot delete gps data after migrating copy" + gpsFile);
            } else {
                Syslog.i("deleted source file after conversion " + gpsFile);
            }
        }
        
        // as the data was read before it was stored let's read the drive files we have
        fileList = FileUtils.listFileOrEmpty(GpsDataManager.getReducedGpsDataDirectory(context));
        i = 0;
        for (File gpzFile : fileList) {
            if (feedback != null) {
                if (feedback.isRunnable() == false) {
                    break;
                }
                feedback.updateProgressText("Pass 2: indexing reduced files\n" + i + " of " + fileList.length + "  " + StringUtil.asPercentage(i, fileList.length) + "%");
            }
            
            ++i;
            String gpzFileName = gpzFile.getName();
            // Mirrors createDriveFileNameFromObdFile for the reduced extension: "gps_X.gpz"
            // becomes "drive_X.json".
            String driveDataFileName = gpzFileName.replace(EXTENSION_GPZ, ".json");      
            driveDataFileName = driveDataFileName.replace(PREFIX, "drive_");
            File driveFile = new File(DriveDataManager.getDriveDataDir(context), driveDataFileName);
            if (driveFile.exists() == false) {
                // read the zip file and write the index
                List<GpsFileRecord> gpsRecords = GpsDataCompressor.readCompressedGpsData(gpzFile);
                PropertyData driveData = new DriveDataComputer().computeDriveDataFile(gpsRecords);
                driveData.setLong("entryDate", FileUtils.getEntryDateFromFileName(PREFIX, gpzFileName));
                DriveDataManager.saveDriveData(context, false, Collections.singletonList(driveData));                
            }
        }
        
        if (feedback != null) {
            feedback.updateProgressText("Indexing drives and gps data.\nPlease wait...");
        }
        
        // The index is rebuilt from the drive data files written by both passes.
        DriveDataManager.createIndex(context);
    }
    
	/** compress gps data to lossy file and then stage it for off-phone storage */
    public static void reduceAndStageGpsFile(Context context, File gpsFile) {
        // The reduced name comes straight from the raw name, giving the same path that
        // createReducedFileFromDriveFile builds for the matching drive file.
        File reducedFile = new File(getReducedGpsDataDirectory(context), gpsFile.getName().replace(GpsDataManager.EXTENSION_OBD, EXTENSION_GPZ));
        try {
            GpsDataManager.reduceGpsData(gpsFile, reducedFile);
            // Staging copies the reduced file to the outbox under the same name and signals the
            // sync processor that the outbox changed.
            if (AutoSyncProcessor.isStagingDataEnabled(context)) {
                File stagedFile = new File(getOutbox(context), reducedFile.getName());
                FileUtils.copy(reducedFile, stagedFile);
                AutoSyncProcessor.getInstance().setMailBoxStatusChanged();
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so migration continues with the next file.
            Syslog.e(e);
        }
    }
    
    /** sorts the full paths of GPS files to have the newest files first */
    private static void orderLatestFirst(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Arguments are reversed, so names sort in descending string order.
                return o2.getName().compareTo(o1.getName());
            }
        });
    }
    
    /** uses a lossy compression to save raw gps data */
    public static void reduceGpsData(File gpsFileName, File reducedFileName)
    {
        try {
            int index = reducedFileName.getName().indexOf("_utc_");
            // A name containing "_utc_" is only logged; the reduction still runs.
            if (index > 0) {
                Syslog.fix("the file name has incorrect encoding " + reducedFileName);
            }
            
            BinaryInputStream in = null;
            try {
                String fileName = gpsFileName.getName();

                List<GpsFileRecord> gpsData = new ArrayList<>();
                // A value of -1 in the final log marks a phase that was never reached.
                long diskReadTime = -1, processTime = -1, diskWriteTime = -1;
                long now = System.currentTimeMillis();
                try {
                    long temp = System.currentTimeMillis();
                    in = new BinaryInputStream(gpsFileName);
                    try {
                        // A read failure such as a truncated record is logged, and the records
                        // read so far are still reduced and written.
                        GpsDataManager.readObdGpsFile(fileName, in, gpsData);
                    } catch (IOException moreWork) {
                        // compress whatever was read before the failure
                        Syslog.e(new IOException("failed compression for fileName " + fileName + " got " + gpsData.size(), moreWork));
                    }
                    diskReadTime = System.currentTimeMillis() - temp;

                    Syslog.d("read " + gpsData.size() + ", " + fileName);
                    
                    // The distance is taken from the full track before lossy reduction, so the
                    // stored distance is not shortened by dropped points.
                    double gpsDistance = GpsDataCompressor.computeDistanceMeters(gpsData);
                    temp = System.currentTimeMillis();
                    GpsDataCompressor compressor = new GpsDataCompressor();
                    compressor.setVerbose(false);
                    
                    // The reduced list replaces the original, so the final log reports the reduced
                    // count.
                    gpsData = compressor.reduceData(gpsData);
                    processTime = System.currentTimeMillis() - temp;
                    
                    temp = System.currentTimeMillis();
                    try {
                        GpsDataCompressor.writeGpsData(reducedFileName, gpsDistance, gpsData);
                    } catch (IOException writeFailed) {
                        // a partly written file must not pass for a finished reduced copy
                        if (reducedFileName.exists() && reducedFileName.delete() == false) {
                            Syslog.e("cannot delete incomplete reduced file " + reducedFileName);
                        }
                        throw writeFailed;
                    }
                    diskWriteTime = System.currentTimeMillis() - temp;
                    
                    // cleanup error prone pieces
                    in.close();
                    
                    // The reduced copy takes the raw file's modification time.
                    if (reducedFileName.setLastModified(gpsFileName.lastModified()) == false) {
                        Syslog.e("cannot change time for " + reducedFileName);
                    }

                } catch (Exception incomplete) {
                    // Every failure is logged here or in the outer catch, so this method never
                    // throws.
                    Syslog.e(incomplete);
                }  finally {
                    Syslog.d("lossy compression to " + gpsData.size() + ", totalTime=" + (System.currentTimeMillis() - now) + " ms, ioReadTime=" + diskReadTime + " ms, processTime=" + processTime + " ms, ioWriteTime=" + diskWriteTime + " ms");
                }
                
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }
    
    /**
     * Moves the raw GPS files to the trash can when either the file time or the
     * entry date in the file name is older than the given duration.
     */
    @FutureImplementation("delete old gps when the user is asked to compress the data")
    public static void deleteGpsRawDataOlderThan(Context context, long durationMs)
    {
        List<File> allGpsFiles = FileUtils.listFileAsListOrEmpty(GpsDataManager.getCurrentGpsDataDirectory(context));
        final long now = System.currentTimeMillis();
        for(File file : allGpsFiles) {
            String name = file.getName();
            // The same test as isValidGpsFileName, so only raw GPS files are trashed.
            if (name.startsWith(PREFIX) == false || name.endsWith(EXTENSION_OBD) == false) {
                continue;
            }
            // Age by file time: with a one-day limit, a file modified two days ago is trashed.
            long lastModified = now - file.lastModified();
            try {
                if (lastModified > durationMs) {
                    Syslog.d("trashing over-aged by-file-time GPS file " + file);
                    moveFileToTrash(context, file);
                    continue;
                }
                
                // Age by the entry date in the name is checked only when the file time is still
                // within the limit.
                long entryDate = FileUtils.getEntryDateFromFileName(PREFIX, name);
                if (now - entryDate > durationMs) {
                    Syslog.d("trashing over-aged by-file-name GPS file " + file);
                    moveFileToTrash(context, file);
                }
            } catch (Exception suppress) {
                // A failure on one file is logged and the remaining files are still processed.
                Syslog.e(suppress);
            }
        }
    }
    
    /**
     * The original data storage was by month stored as a hierarchy of directories.  
     */
    public static void convertToNewDirectoryLayout(Context context) {
         for (int year = 2014;year < 2020; ++year) {
             File gpsRoot = GpsDataManager.getCurrentGpsDataDirectory(context);
             File yearDir = new File(gpsRoot, String.valueOf(year));
             if (yearDir.isDirectory() == false) {
                 continue;
             }

             for (int month = 1; month <= 12; ++month) {
                 // Month directories use two digits, matching the names checked in
                 // needToMoveGpsFiles.
                 String monthDirName = String.format(Locale.US, "%02d", month);
                 File monthDir = new File(yearDir, monthDirName);
                 if (monthDir.isDirectory() == false) {
                     continue;
                 }

                 File [] monthFiles = FileUtils.listFileOrEmpty(monthDir);
                 for (File file: monthFiles) {
                     String fileName = file.getName();
                     if(GpsDataManager.isValidGpsFileName(fileName)) {
                         // Files move flat into the current directory under the same name.
                         File dstFile = new File(gpsRoot, fileName);
                         // An existing target is left in place and the source stays in its month
                         // directory, so that directory's delete fails and is logged.
                         if (dstFile.exists()) {
                             Syslog.e("cannot rename to new data layout - file exists: " + dstFile);
                         } else if (file.renameTo(dstFile) == false) {
                             Syslog.e("cannot move file to new data layout " + file);
                         }
                     }
                 }
                 
                 // delete() only removes an empty directory; any leftover file makes it fail and
                 // only an error is logged.
                 if (monthDir.delete() == false) {
                     Syslog.e("cannot delete directory " + monthDir);
                 }
             }
             if (yearDir.delete() == false) {
                 Syslog.e("cannot delete directory " + yearDir);
             }
         }
    }
    
}
