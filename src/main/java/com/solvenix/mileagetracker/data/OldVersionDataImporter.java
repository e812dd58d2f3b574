/*
 * Imports a data directory from an older layout into the current drive, GPS and address stores.
 * importData first loads place names from "placename.db" into the shared AddressProcessor. It then
 * turns each imdb*.csv drive file under "trip" into a PropertyData record, filters it by date and
 * optionally enriches it with addresses and GPS-derived bounds. Each kept record is saved through
 * DriveDataManager, after asking the overwrite handler when the target file already exists.
 * Configure through the setters before calling importData; progress goes to the listener, and
 * cancellation comes from the TaskController or the overwrite handler.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.bcsv.DBSelectAllTypeFunction;
import com.solvenix.datatools.csv.CSVFileReader;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.db.PlaceNameDatabase;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.TaskController;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.OverwriteHandler;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class OldVersionDataImporter {
	/**
	 * A negative value means no limit; otherwise the drive loop stops once drivesProcessed reaches
	 * this count.
	 */
	private int maxFilesToProcess = -1;
	/**
	 * The counters accumulate over the life of the importer, since nothing in this class resets
	 * them, and they feed the progress message and the final log line.
	 */
	private int drivesProcessed;
	private int drivesImported;
	private int skippedDrives;
	private int drivesRejected;

	private static final String TRIP_ID_KEY = "tripId";
	private ProgressListener progressListener;
	private final Context context;
	private OverwriteHandler fileOverwriteHandler;
	private boolean processAddress;
	/**
	 * Shared by the place-name import and the drive import, so addresses from both end up in the
	 * single save at the end of importDrivesAndGpsData.
	 */
	private final AddressProcessor adp = new AddressProcessor();
	private static final KeyMap travelDateSet = new KeyMap("travelDate");
	private static final KeyMap entryDateSet = new KeyMap("entryDate");
	private static final KeyMap isoDateSet = new KeyMap("obdStartTime", "obdStopTime", "gpsStartTime", "gpsStopTime");

	private boolean processGps;
	private boolean limitImportByTime;
	private long timeLimit;

	public interface ProgressListener {
		// this method can be called on non UI thread
		void reportToRunOnUiThread(int driveSeen, int totalDrives, String message);
	}

	public OldVersionDataImporter(Context con) {
		context = con;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setFileOverwriteHandler(OverwriteHandler overwriteHandler) {
		this.fileOverwriteHandler = overwriteHandler;
	}

	public void setProcessAddress(boolean processAddress) {
		this.processAddress = processAddress;
	}

	public void setProcessGps(boolean processGps) {
		this.processGps = processGps;
	}

	/**
	 * Sets the cutoff compared against each drive's travelDate. For example, "90d" sets timeLimit
	 * to now minus 90 days in milliseconds, and older drives are then skipped. The two year keys
	 * use getStartOfYear with offset 0 or -1, and any unrecognised key turns the limit off.
	 */
	public void setTimeLimitedImport(String valueKey) {
		long nowMs = System.currentTimeMillis();
		if (StringUtil.equalsIgnoreCase("30d", valueKey)) {
			limitImportByTime = true;
			timeLimit = nowMs - DateUtil.daysToMillis(30);
		} else if (StringUtil.equalsIgnoreCase("60d", valueKey)) {
			limitImportByTime = true;
			timeLimit = nowMs - DateUtil.daysToMillis(60);
		} else if (StringUtil.equalsIgnoreCase("90d", valueKey)) {
			limitImportByTime = true;
			timeLimit = nowMs - DateUtil.daysToMillis(90);
		} else if (StringUtil.equalsIgnoreCase("180d", valueKey)) {
			limitImportByTime = true;
			timeLimit = nowMs - DateUtil.daysToMillis(180);
		} else if (StringUtil.equalsIgnoreCase("y0ToDate", valueKey)) {
			limitImportByTime = true;
			timeLimit = DateUtil.getStartOfYear(nowMs, 0);
		} else if (StringUtil.equalsIgnoreCase("y1ToDate", valueKey)) {
			limitImportByTime = true;
			timeLimit = DateUtil.getStartOfYear(nowMs, -1);
		} else {
			limitImportByTime = false;
			timeLimit = 0;
		}
	}

	@ForTesting
	/**
	 * The old version importer goes through all files in the drive directory. For testing that
	 * is too much time to process. This method restricts processing to the specified number.
	 */
	void setMaxFilesToProcess(int maxFilesToProcess) {
		this.maxFilesToProcess = maxFilesToProcess;
	}

	/**
	 * Raises the current manual-edit vehicle's odometer to the "stop" value from
	 * manual.properties, but only when that value is larger; the vehicle is re-set as current
	 * either way.
	 */
	static void importManualVehicleEditingStats(Context context) {
		File f = new File(context.getFilesDir(), "manual.properties");
		if (f.exists()) {
			String manualCurrentCar = Prop.getString(context, "prefCurrentManualEditVehicle");
			if (!StringUtil.isEmpty(manualCurrentCar)) {
				PropertyData pd = new PropertyData(f, true);
				double odometer = pd.getDouble("stop", 0);
				VehicleProfileRecord vpr = VehicleProfileManager.getCurrentManualEditVehicle(context);
				if (odometer > vpr.getOdometer()) {
					vpr.setOdometer(odometer);
					VehicleProfileManager.saveFile(context, vpr);
				}
				VehicleProfileManager.setCurrentManualEditVehicle(context, vpr);
			}
		}
	}

	/**
	 * Addresses are loaded first without saving (updateDb false) so the drive import can add to
	 * the same map before one combined save.
	 */
	public void importData(File existingdata, final TaskController controller) throws IOException {
		importAddressDatabase(existingdata, controller, false);
		importDrivesAndGpsData(existingdata, controller);
	}

	private void importDrivesAndGpsData(File existingdata, TaskController controller) {
		File driveDir = new File(existingdata, "trip");
		if (!driveDir.exists()) {
			Syslog.e("drive directory does not exist");
		}
		List<String> header = null;
		try {
			// The schema header in db.sch supplies column names for drive files that have no
			// header row; if reading it fails, header stays null and such files are rejected per
			// file inside processCsvFile.
			CSVFileReader r = new CSVFileReader(new File(driveDir, "db.sch"));
			try {
				header = r.readRecord();
			} finally {
				r.close();
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
		File[] allFiles = driveDir.listFiles();
		// the completion marker is set before the import and again once it has run
		Prop.setBoolean(context, Prop.version2017ImportCompleted, true);
		if (allFiles == null) {
			Syslog.e("cannot list files in drive dir " + driveDir);
		} else {
			// This first pass counts matching files only, so progress can show "n of total" before
			// any file is parsed.
			int totalDrives = 0;
			for (File f : allFiles) {
				if (isValidFile(f.getName())) {
					totalDrives++;
				}
			}
			for (File imFile : allFiles) {
				if (!controller.isRunnable()) {
					// probably user cancelled completely
					break;
				}
				String driveFileName = imFile.getName();
				if (isValidFile(driveFileName)) {
					// Swaps the four-character ".csv" suffix for ".obd", so "imdb42.csv" pairs
					// with "history/imdb42.obd".
					String historyFileName = driveFileName.substring(0, driveFileName.length() - 4) + ".obd";
					try {
						PropertyData convertedPd = new PropertyData();
						processCsvFile(imFile, header, convertedPd);
						long entryDate = convertedPd.getLong("entryDate", 0);
						if (progressListener != null) {
							// The percentage uses drivesProcessed before this drive, while the
							// displayed index adds one to show the drive now being handled.
							int percentComplete = StringUtil.asPercentage(drivesProcessed, totalDrives);
							String message = "Processing from location:\n" + existingdata + "\n\n" + percentComplete + "% complete   " + (drivesProcessed + 1) + " of "
									+ totalDrives + "\nskipped:  " + skippedDrives + "\nimported: " + drivesImported + "\n\nPlease wait";
							progressListener.reportToRunOnUiThread(drivesProcessed + 1, totalDrives, message);
						}
						// Rejected drives do not reach the drivesProcessed increment, so they do
						// not count toward maxFilesToProcess.
						if (entryDate <= DateUtil.getEarliestMarkerDate()) {
							// drives dated before the earliest marker date are rejected
							drivesRejected++;
						} else {
							String tripId = DriveDataManager.createTripId(entryDate);
							// this controls what we use in the new version format
							String newDriveFileName = DriveDataManager.makeFileNameFromEntryDate(entryDate);
							long travelDate = convertedPd.getLong("travelDate", 0);
							if (this.limitImportByTime && (travelDate < this.timeLimit)) {
								Syslog.d("import skipped drive " + tripId + " in file " + imFile.getName() + " - travelDate " + DateUtil.formatDateAndTime(travelDate)
										+ " is earlier than " + DateUtil.formatDateAndTime(this.timeLimit));
								skippedDrives++;
							} else {
								drivesImported++;
								double gpsDistance = convertedPd.getDouble("gpsDistance", 0);
								// manDistance is overwritten with the distance UserUtil derives
								// from the record, whatever the file held.
								double calculatedDistanceMiles = UserUtil.getLegitimateDistance(convertedPd);
								convertedPd.setDoublePMiles("manDistance", calculatedDistanceMiles);
								if (processAddress) {
									String category = convertedPd.getString("category");
									String origAddress = convertedPd.getString("origin");
									double origLat = convertedPd.getDouble("originLat", 0);
									double origLng = convertedPd.getDouble("originLng", 0);
									adp.processAddress(origAddress, origLat, origLng, category, false, travelDate);

									String destAddress = convertedPd.getString("destination");
									double destLat = convertedPd.getDouble("destLat", 0);
									double destLng = convertedPd.getDouble("destLng", 0);
									adp.processAddress(destAddress, destLat, destLng, category, true, travelDate);
								}
								DriveDataManager.addMissingValues(context, convertedPd, false);
								File importObdFile = new File(existingdata, "history/" + historyFileName);
								if (importObdFile.exists()) {
									File destDriveGpsFile = GpsDataManager.createGpsObdFileFromDriveFile(context, newDriveFileName);
									// Without processGps, the old GPS file is still copied and
									// staged, but the drive keeps its imported gpsDistance and
									// bounds.
									if (processGps) {
										// recompute gps distance and min/max lat/lng from the
										// old gps file and update the drive record
										List<GpsFileRecord> gpsRecords = GpsDataManager.readObdGpsFile(importObdFile);
										DriveDataComputer ddc = new DriveDataComputer();
										PropertyData computedFromGps = ddc.computeDriveDataFile(gpsRecords);
										double computedGpsDistance = computedFromGps.getDouble("gpsDistance", 0);
										// The recomputed distance replaces the stored one only
										// when larger, whereas the four bounds are always taken
										// from the recomputation.
										if (computedGpsDistance > gpsDistance) {
											convertedPd.setProperty("gpsDistance", computedGpsDistance);
										}
										convertedPd.copyKey(computedFromGps, "maxLat");
										convertedPd.copyKey(computedFromGps, "minLat");
										convertedPd.copyKey(computedFromGps, "maxLng");
										convertedPd.copyKey(computedFromGps, "minLng");
									}
									FileUtils.copy(importObdFile, destDriveGpsFile);
									GpsDataManager.reduceAndStageGpsFile(context, destDriveGpsFile);
								} else {
									// probably manual entry, but have gps distance
									if (gpsDistance > 0) {
										Syslog.i("matching GPS file is missing");
									}
								}

								// The returned file is only the target path; its existence decides
								// whether the overwrite handler is consulted before saving.
								File destDriveFile = DriveDataManager.createDriveFile(context, convertedPd);
								if (destDriveFile.exists()) {
									if (fileOverwriteHandler == null) {
										saveDriveData(context, convertedPd);
									} else {
										if (fileOverwriteHandler.overWriteFile(destDriveFile)) {
											saveDriveData(context, convertedPd);
										} else {
											// A declined overwrite while the handler is still
											// runnable counts the drive as both skipped and
											// rejected. The continue bypasses drivesProcessed and
											// the max-files check.
											if (fileOverwriteHandler.isRunnable()) {
												skippedDrives++;
												drivesRejected++;
												continue;
											} else {
												// user chose to cancel import
												controller.cancel();
											}
										}
									}
								} else {
									saveDriveData(context, convertedPd);
								}
							}
							drivesProcessed++;
						}
					} catch (IOException e) {
						Syslog.e(e);
					}
					// Example: with maxFilesToProcess 5, the loop breaks right after the fifth
					// imported or time-skipped drive.
					if (maxFilesToProcess >= 0 && drivesProcessed >= maxFilesToProcess) {
						Syslog.w("stopping because importer process was limited to and reached " + maxFilesToProcess);
						break;
					}
				} // isValidFile
			} // more files
		} // iterating over file list
		Syslog.i("number of drives imported=" + drivesImported + " drives rejected " + drivesRejected);
		try {
			// Index creation runs even after a cancel; only the progress message is suppressed.
			if (controller.isRunnable() && progressListener != null) {
				progressListener.reportToRunOnUiThread(drivesProcessed, drivesProcessed, "Creating index\nPlease wait");
			}
			DriveDataManager.createIndex(context);
		} catch (Exception e) {
			Syslog.e(e);
		}
		try {
			// Address saving and the completion flag below happen only when the import was not
			// cancelled.
			if (controller.isRunnable()) {
				AddressDataManager.saveAddress(context, adp.values());
			}
		} catch (IOException e) {
			Syslog.e(e);
		}
		if (controller.isRunnable()) {
			Prop.setBoolean(context, Prop.version2017ImportCompleted, true);
		}

	}

	private void saveDriveData(Context context, PropertyData convertedPd) throws IOException {
		DriveDataManager.saveDriveData(context, false, Collections.singletonList(convertedPd));
	}

	/**
	 * Adds each place name that contains a comma to the address map under its lower-cased text, so
	 * case-only duplicates keep the first record seen. Each entry gets class use on arrival and
	 * departure and a 50-foot bounding area around its stored lat/lng. Once the controller stops
	 * being runnable, each later record is ignored.
	 */
	void importAddressDatabase(File existingdata, final TaskController controller, boolean updateDb) throws IOException {
		PlaceNameDatabase placeNameDatabase = new PlaceNameDatabase(new File(existingdata, "placename.db"));
		placeNameDatabase.selectAll(new DBSelectAllTypeFunction<PlacenameRecord>() {
			@Override
			public void apply(PlacenameRecord pr) {
				if (!controller.isRunnable()) {
					// probably user cancelled completely
					return;
				}
				String address = pr.placeName;
				if (!StringUtil.isEmpty(address)) {
					if (!address.contains(",")) {
						return;
					}
					String addressKey = address.toLowerCase();
					AddressData addressKeyLookup = adp.get(addressKey);
					if (addressKeyLookup == null) {
						AddressData rec = new AddressData(address, pr.lat, pr.lng);
						rec.setUseClassWhenArriving(true);
						rec.setUseClassWhenDeparting(true);
						adp.put(addressKey, rec);
						// because we have this original lat/lng we'll assume
						// the address has a bounding area - but we don't know
						// what
						rec.adjustBoundingLatLngFromMiles(UserUtil.feetToMiles(50));
					}
				}
			}
		});
		Syslog.i("total addresses transferred " + adp.size());
		if (updateDb) {
			AddressDataManager.saveAddress(context, adp.values());
		}
	}

	/**
	 * Case-insensitive: "IMDB7.CSV" and "imdb7.csv" both qualify.
	 */
	private static boolean isValidFile(String driveFileName) {
		driveFileName = driveFileName.toLowerCase();
		return driveFileName.startsWith("imdb") && driveFileName.endsWith(".csv");
	}

	/**
	 * Fills pd from one drive file in either of two layouts. If the first cell contains "tripId",
	 * row one is the header and row two the values. Otherwise row one holds values, named by
	 * defaultHeader and truncated to the shorter of the two lengths. An empty first record leaves
	 * pd untouched, and a headerless file with no default header throws.
	 */
	private static void processCsvFile(File aFile, List<String> defaultHeader, PropertyData pd) throws IOException {
		CSVFileReader reader = null;
		try {
			reader = new CSVFileReader(aFile);
			List<String> header = reader.readRecord();
			if (!header.isEmpty()) {
				List<String> values;
				int valsize;
				if (StringUtil.stringContainsIgnoreCase(header.get(0), TRIP_ID_KEY)) {
					valsize = header.size();
					// new header, where drive fields are in header record
					values = reader.readRecord();
				} else if (defaultHeader != null) {
					// we don't have a header so use it read from the schema
					valsize = defaultHeader.size();
					if (header.size() < defaultHeader.size()) {
						valsize = header.size();
					}
					values = header;
					header = defaultHeader;
				} else {
					reader.close();
					throw new IOException("cannot use drive - no header in file and default header missing " + aFile);
				}
				long entryDate = 0, travelDate = 0;
				// Also bounded by values.size(), so a short value row just leaves the trailing
				// keys unset.
				for (int i = 0; i < valsize && i < values.size(); i++) {
					String key = header.get(i);
					// The file's own tripId is dropped, because a new one is derived from the
					// parsed dates after the loop.
					if (StringUtil.equalsIgnoreCase(key, TRIP_ID_KEY)) {
						continue;
					}
					String v = values.get(i);
					if (entryDateSet.contains(key)) {
						// entryDate is parsed as UTC while travelDate and the ISO keys use local
						// time; unparsable text becomes 0.
						entryDate = DateUtil.parseUtcDateString(v, 0);
						pd.setProperty(key, entryDate);
					} else if (travelDateSet.contains(key)) {
						travelDate = DateUtil.parseLocalTimeString(v, 0);
						pd.setProperty(key, travelDate);
					} else if (isoDateSet.contains(key)) {
						if (StringUtil.isEmpty(v) || StringUtil.stringContainsIgnoreCase(v, "1970-01-01") || StringUtil.stringContainsIgnoreCase(v, "1969-12-31")) {
							// both of these come out to zero, so default is
							// zero
							pd.setProperty(key, 0);
						} else {
							pd.setProperty(key, DateUtil.parseLocalTimeString(v, 0));
						}
					} else {
						pd.setProperty(key, v);
					}
				}
				long effectiveDateForTripId = travelDate;
				// entryDate wins whenever it is non-zero; travelDate is used only when entryDate
				// is 0 and travelDate is positive. Example: travelDate 5000 with entryDate 0 gives
				// 5000, and entryDate 7000 gives 7000.
				if (effectiveDateForTripId <= 0 || entryDate != 0) {
					effectiveDateForTripId = entryDate;
				}
				String tripId = DriveDataManager.createTripId(effectiveDateForTripId);
				pd.setProperty(TRIP_ID_KEY, tripId);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Case-insensitive key set: keys are lower-cased both when stored and when looked up.
	 */
	private static class KeyMap {
		HashSet<String> map;

		KeyMap(String... keys) {
			map = new HashSet<String>();
			for (String key : keys) {
				map.add(key.toLowerCase());
			}
		}

		public boolean contains(String key) {
			return map.contains(key.toLowerCase());
		}

	}
}
