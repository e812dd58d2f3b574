/*
 * Keeps vehicle profiles as property files named vehicle_<id>.json in the app's "vehicles"
 * directory, and turns them to and from VehicleProfileRecord objects. Every lookup re-reads the
 * whole directory through getVehicleProfiles, so the files on disk are the only shared state.
 * saveFile generates an id on first save and can copy the file into the sync outbox. Lookups that
 * fail fall back to getDefaultVehicleProfile, which creates and saves a default profile when none
 * exist. The current manual-edit vehicle is remembered by file id in a stored preference.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Vehicle profile manager looks after all the vehicle files and their profile
 * information.
 *
 */
public class VehicleProfileManager {
	public static final String VEHICLES = "vehicles";
	public static final String PREFIX = "vehicle_";
	public static final String EXTENSION = ".json";

	public static final String DEFAULT_VEHICLE_NAME = "Default Vehicle";

	public static File getVehicleProfileDirectory(Context context) {
		return new File(context.getFilesDir(), VEHICLES);
	}

	/** get outbox where json version of the profile are saved */
	public static File getOutbox(Context context) {
		return new File(FileUtils.getOutBox(context), VEHICLES);
	}

	/**
	 * Shared placeholder record meaning "any vehicle". It has no file id and is never written by
	 * this class.
	 */
	private final static VehicleProfileRecord anyVehicle = new VehicleProfileRecord("All Vehicles");

	public static VehicleProfileRecord getAnyVehicle() {
		return anyVehicle;
	}

	/**
	 * Synchronized on the class, so it holds the same lock as saveFile and never reads a file
	 * while a save is underway. The file name itself becomes the record's id, for example
	 * "vehicle_default.json", so ids always include the prefix and extension. A file that fails to
	 * parse is logged and left out rather than ending the listing.
	 */
	public static synchronized List<VehicleProfileRecord> getVehicleProfiles(Context context) {
		File[] listFileOrEmpty = FileUtils.listFileOrEmpty(getVehicleProfileDirectory(context));
		List<VehicleProfileRecord> destList = new ArrayList<VehicleProfileRecord>();

		for (File file : listFileOrEmpty) {
			try {
				String fileName = file.getName();
				if (!fileName.startsWith(PREFIX)) {
					Syslog.w("skipping file - incorrect prefix " + fileName);
					continue;
				}
				if (!fileName.endsWith(EXTENSION)) {
					Syslog.w("skipping file - incorrect extension " + fileName);
					continue;
				}
				PropertyData property = new PropertyData(file);
				VehicleProfileRecord record = new VehicleProfileRecord(property);
				record.setVehicleFileId(fileName);
				destList.add(record);
			} catch (IOException e) {
				Syslog.e(e);
			}
		}
		return destList;
	}

	/**
	 * Any exception is logged and swallowed, so callers cannot tell whether the write happened. A
	 * record without an id gets a new generated name, which is stored back on the record so later
	 * saves reuse the same file.
	 */
	public static synchronized void saveFile(Context context, VehicleProfileRecord record) {
		try {
			String vehicleFileId = record.getVehicleFileId();

			if (StringUtil.isEmpty(vehicleFileId)) {
				vehicleFileId = createFileName(createFileId());
				record.setVehicleFileId(vehicleFileId);
			}
			File profilefile = createPathFromFileId(context, vehicleFileId);
			PropertyData property = new PropertyData();
			// Existing contents are loaded first and the record's values are then written over
			// them.
			if (profilefile.exists()) {
				property.load(profilefile);
			}
			record.writeToProperty(property);
			property.writeToFile(profilefile);
			// When staging is on, the same properties are also written under the same file name in
			// the outbox, and the sync processor is told the mailbox changed.
			if (AutoSyncProcessor.isStagingDataEnabled(context)) {
				File outBoxCopy = new File(getOutbox(context), profilefile.getName());
				property.writeToFile(outBoxCopy);
				AutoSyncProcessor.getInstance().setMailBoxStatusChanged();
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * A random UUID string has the form 8-4-4-4-12 hex digits. Only the part after the last dash
	 * is kept, so the id is 12 hex characters and the file name becomes "vehicle_" plus those 12
	 * characters plus ".json".
	 */
	private static String createFileId() {
		String vehicleFileId = UUID.randomUUID().toString();

		int index = vehicleFileId.lastIndexOf('-');
		if (index >= 0) {
			vehicleFileId = vehicleFileId.substring(index + 1);
		}
		return vehicleFileId;
	}

	/**
	 * The fixed id "default" makes the file vehicle_default.json, which the file-name search in
	 * getDefaultVehicleProfile finds first.
	 */
	public static VehicleProfileRecord createDefaultProfile(Context context) {
		VehicleProfileRecord record = new VehicleProfileRecord(DEFAULT_VEHICLE_NAME);
		record.setVehicleFileId(createFileName("default"));
		saveFile(context, record);
		return record;
	}

	private static String createFileName(String id) {
		return PREFIX + id + EXTENSION;
	}

	private static File createPathFromFileId(Context context, String id) {
		File directory = getVehicleProfileDirectory(context);
		File profilefile = new File(directory, id);
		return profilefile;
	}

	/**
	 * The record is not saved here and is marked expanded. For example, a count of 3 gives a name
	 * like "New Vehicle 3 (<12-hex id>)", and the same id is used in the file name.
	 */
	public static VehicleProfileRecord createVehicleProfileRecord(int numberOfRecords) {
		String id = createFileId();
		VehicleProfileRecord record = new VehicleProfileRecord("New Vehicle " + numberOfRecords + " (" + id + ")", true);
		record.setVehicleFileId(createFileName(id));
		return record;
	}

	/**
	 * Chooses the profile in this order: a new saved default if none exist, then the first file id
	 * containing "default" (any case), then the first vehicle name containing it, then the first
	 * profile in listing order.
	 */
	public static VehicleProfileRecord getDefaultVehicleProfile(Context context) {
		List<VehicleProfileRecord> profiles = getVehicleProfiles(context);
		if (profiles.isEmpty()) {
			// create one entry if none in the list
			return createDefaultProfile(context);
		}
		// search for key word 'default' in file name
		for (VehicleProfileRecord vehicleProfileRecord : profiles) {
			if (StringUtil.stringContainsIgnoreCase(vehicleProfileRecord.getVehicleFileId(), "default")) {
				return vehicleProfileRecord;
			}
		}
		// search for key word 'default' in name
		for (VehicleProfileRecord vehicleProfileRecord : profiles) {
			if (StringUtil.stringContainsIgnoreCase(vehicleProfileRecord.getVehicleName(), "default")) {
				return vehicleProfileRecord;
			}
		}

		// return first item
		return profiles.get(0);
	}

	/**
	 * get vehicle record stored in settings or returns default if not found
	 */
	public static VehicleProfileRecord getCurrentManualEditVehicle(Context context) {
		// Despite the variable name, the preference holds a vehicle file id, as written by
		// setCurrentManualEditVehicle.
		String currentVehicleName = Prop.getString(context, "prefCurrentManualEditVehicle");

		if (!StringUtil.isEmpty(currentVehicleName)) {
			List<VehicleProfileRecord> profiles = getVehicleProfiles(context);

			for (VehicleProfileRecord vehicleProfileRecord : profiles) {
				if (StringUtil.stringEquals(vehicleProfileRecord.getVehicleFileId(), currentVehicleName)) {
					return vehicleProfileRecord;
				}
			}
		}
		// Reached when nothing is stored or the stored id no longer matches any file.
		return getDefaultVehicleProfile(context);
	}

	public static void setCurrentManualEditVehicle(Context context, VehicleProfileRecord record) {
		Prop.setString(context, "prefCurrentManualEditVehicle", record.getVehicleFileId());
	}

	/**
	 * The vehicleName argument is compared with file ids, not with display names.
	 */
	public static VehicleProfileRecord getVehicleProfileRecordOrNull(Context context, String vehicleName) {
		if (StringUtil.isEmpty(vehicleName)) {
			return null;
		}
		List<VehicleProfileRecord> profiles = getVehicleProfiles(context);
		for (VehicleProfileRecord vehicleProfileRecord : profiles) {
			if (StringUtil.stringEquals(vehicleProfileRecord.getVehicleFileId(), vehicleName)) {
				return vehicleProfileRecord;
			}
		}
		return null;
	}

	/**
	 * @return Vehicle profile name or null if cannot be found
	 */
	public static String getVehicleProfileNameOrNull(Context context, String vehicleFileId) {
		if (StringUtil.isEmpty(vehicleFileId)) {
			return null;
		}
		List<VehicleProfileRecord> profiles = getVehicleProfiles(context);
		for (VehicleProfileRecord vehicleProfileRecord : profiles) {
			if (StringUtil.stringEquals(vehicleProfileRecord.getVehicleFileId(), vehicleFileId)) {
				return vehicleProfileRecord.getVehicleName();
			}
		}
		return null;
	}

	/**
	 * get vehicle profile or default
	 */
	public static VehicleProfileRecord getVehicleProfileRecordOrDefault(Context context, String vehicleFileId) {
		// An empty or unknown id also falls back to the default profile, which may create one on
		// disk.
		VehicleProfileRecord vehicleProfileRecordOrNull = getVehicleProfileRecordOrNull(context, vehicleFileId);
		if (vehicleProfileRecordOrNull == null) {
			vehicleProfileRecordOrNull = getDefaultVehicleProfile(context);
		}
		return vehicleProfileRecordOrNull;
	}

	/**
	 * delete vehicle if it exists and remove any reference to it from
	 * bluetooth devices
	 */
	public static boolean delete(ContentViewActivity context, VehicleProfileRecord record) {
		// Bluetooth links are removed before the existence check, so they are cleared even when
		// the profile file is already gone.
		File profileFile = createPathFromFileId(context, record.getVehicleFileId());

		removeBluetoothReferences(context, record);

		if (!profileFile.exists()) {
			return true;
		}

		// The delete time is stamped and saved first, so the file moved to trash, and any outbox
		// copy, carry the deleteDate.
		record.setDeleteData(System.currentTimeMillis());
		saveFile(context, record);

		boolean status;
		try {
			File dest = new File(getTrashCan(context), profileFile.getName());
			FileUtils.moveToTrash(profileFile, dest);
			status = true;
		} catch (Exception e1) {
			Syslog.e(e1);
			status = profileFile.delete();
		}
		return status;
	}

	public static File getTrashCan(Context context) {
		return new File(FileUtils.getTrashCan(context), VEHICLES);
	}

	/**
	 * Clears the vehicle id on each Bluetooth device linked to this vehicle. The device list is
	 * saved once, and only if at least one device changed.
	 */
	private static void removeBluetoothReferences(ContentViewActivity context, VehicleProfileRecord record) {
		boolean needSave = false;

		for (BluetoothDeviceProxy bluetoothDeviceProxy : BluetoothDeviceManager.getDeviceList()) {
			if (StringUtil.stringEquals(bluetoothDeviceProxy.getVehicleFileId(), record.getVehicleFileId())) {
				bluetoothDeviceProxy.setVehicleFileId(null);
				needSave = true;
			}
		}
		if (needSave) {
			BluetoothDeviceManager.saveDevices(context);
		}
	}

	/** find vehicle by name or return default vehicle */
	public static VehicleProfileRecord findVehicleByNameOrDefault(Context context, String vehicleName) {
		// Matches the display name ignoring case, unlike the id-based lookups. If nothing matches,
		// the default profile is returned.
		List<VehicleProfileRecord> vehicleProfiles = getVehicleProfiles(context);

		for (VehicleProfileRecord vehicle : vehicleProfiles) {
			if (StringUtil.equalsIgnoreCase(vehicleName, vehicle.getVehicleName())) {
				return vehicle;
			}
		}
		return getDefaultVehicleProfile(context);
	}
}
