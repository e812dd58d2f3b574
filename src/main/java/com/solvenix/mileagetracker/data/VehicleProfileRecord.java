/*
 * Holds one vehicle profile in memory and maps its fields to and from keys in a PropertyData.
 * VehicleProfileManager builds records from files through the PropertyData constructor and saves
 * them with writeToProperty. The file id and the expanded flag live only in memory and are never
 * written to the property data.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.TripCategoryEnum;

/**
 * Profile containing vehicle properties and mileage information
 * 
 */
public class VehicleProfileRecord {
	/**
	 * Property keys: changing any of these strings makes values in existing files unreadable under
	 * the new name.
	 */
	public static final String CATEGORY = "category";
	public static final String ENTRY_DATE = "entryDate";
	public static final String VIN = "vin";

	private static final String DELETE_DATE = "deleteDate";
	private static final String MODIFY_DATE = "modifyDate";
	private static final String LAST_USED_DATE = "lastUsedDate";
	private static final String VEHICLE_NAME = "vehicleName";
	private static final String ODOMETER = "odometer";
	private static final String OBD_REF_KM = "obdRefKm";
	private static final String OBD_REF_MILEAGE = "obdRefMileage";
	private static final String OBD_ENABLED = "obdEnabled";
	private static final String ALLOW_ODOMETER_UPDATE_FROM_DSR = "allowOdometerUpdateFromDSR";

	public interface ChangeListener {
		void selectionChanged(VehicleProfileRecord record);
	}

	/**
	 * Zero until delete stamps a time, and zero is also the default when the key is absent on
	 * read.
	 */
	private long deleteDateMillis;
	/**
	 * Entry and last-used dates default to when the object is created, which is used for records
	 * that have not been loaded from a file.
	 */
	private long entryDate = System.currentTimeMillis();
	private String category = TripCategoryEnum.Unclassified.name();
	private String vehicleName;
	private double odometer;
	private String vin;
	/** not saved - used to maintain vehicle selection state in ui list */
	private boolean expanded;
	/**
	 * The profile's file name, including prefix and extension. The setter is package-private, so
	 * only classes in this package assign it.
	 */
	private String vehicleFileId;
	private float obdRefKm;
	private double obdRefMileage;
	private boolean obdEnabled;
	private boolean allowOdometerUpdateFromDSR;
	private long lastUsedDate = System.currentTimeMillis();
	/**
	 * Set only by readFromProperty, so it holds the modify date from the last load, not from the
	 * last write.
	 */
	private long modifyDateMs;

	public VehicleProfileRecord() {

	}

	public VehicleProfileRecord(PropertyData data) {
		readFromProperty(data);
	}

	public VehicleProfileRecord(String vehicleName) {
		setVehicleName(vehicleName);
	}

	public VehicleProfileRecord(String vehicleName, boolean expanded) {
		setVehicleName(vehicleName);
		setExpanded(expanded);
	}

	public void setDeleteData(long deleteDataMs) {
		this.deleteDateMillis = deleteDataMs;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setOdometer(double odometer) {
		this.odometer = odometer;
	}

	public double getOdometer() {
		return odometer;
	}

	@Override
	public String toString() {
		return getVehicleName();
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public void setObdRefKm(float obdRefKm) {
		this.obdRefKm = obdRefKm;
	}

	public float getObdRefKm() {
		return obdRefKm;
	}

	public void setEntryDate(long entryDate) {
		this.entryDate = entryDate;
	}

	public long getEntryDate() {
		return entryDate;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	/** not saved - used to maintain selection state in ui list */
	public boolean isExpanded() {
		return expanded;
	}

	/** not saved - used to maintain selection state in ui list */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Writes every persisted field. The modify date is set to the current time on every write
	 * rather than taken from a field.
	 */
	void writeToProperty(PropertyData property) {
		property.setString(VEHICLE_NAME, vehicleName);
		property.setStoredOdometer(ODOMETER, odometer);
		property.setProperty(VIN, vin);
		property.setProperty(CATEGORY, category);
		property.setProperty(ENTRY_DATE, this.entryDate);
		property.setProperty(LAST_USED_DATE, this.lastUsedDate);
		property.setProperty(MODIFY_DATE, System.currentTimeMillis());
		property.setProperty(OBD_REF_KM, this.obdRefKm);
		property.setProperty(OBD_REF_MILEAGE, this.obdRefMileage);
		property.setProperty(OBD_ENABLED, this.obdEnabled);
		property.setProperty(ALLOW_ODOMETER_UPDATE_FROM_DSR, this.allowOdometerUpdateFromDSR);
		property.setProperty(DELETE_DATE, this.deleteDateMillis);
	}

	/**
	 * Missing numeric and boolean keys read as zero or false, except for the two dates below.
	 */
	private void readFromProperty(PropertyData property) {
		this.vehicleName = property.getString(VEHICLE_NAME);
		this.odometer = property.getDouble(ODOMETER, 0.0);
		this.vin = property.getString(VIN);
		this.category = property.getString(CATEGORY);
		this.entryDate = property.getLong(ENTRY_DATE, 0);
		// A missing or zero entry date is replaced with the load time. For example, a file with no
		// entryDate and no lastUsedDate read at time T gets T for both, because lastUsedDate
		// defaults to the entry date.
		if (this.entryDate == 0) {
			this.entryDate = System.currentTimeMillis();
		}
		this.lastUsedDate = property.getLong(LAST_USED_DATE, entryDate);
		this.deleteDateMillis = property.getLong(DELETE_DATE, 0);
		this.allowOdometerUpdateFromDSR = property.getBoolean(ALLOW_ODOMETER_UPDATE_FROM_DSR, false);
		this.obdEnabled = property.getBoolean(OBD_ENABLED, false);
		this.obdRefMileage = property.getDouble(OBD_REF_MILEAGE, 0.0);
		this.obdRefKm = property.getFloat(OBD_REF_KM, 0.0f);

		this.modifyDateMs = property.getLong(MODIFY_DATE, 0);

	}

	void setVehicleFileId(String vehicleFileId) {
		this.vehicleFileId = vehicleFileId;
	}

	public String getVehicleFileId() {
		return vehicleFileId;
	}

	public double getObdRefMileage() {
		return obdRefMileage;
	}

	public void setObdRefMileage(double obdRefMileage) {
		this.obdRefMileage = obdRefMileage;
	}

	public void setObdEnabled(boolean obdEnabled) {
		this.obdEnabled = obdEnabled;
	}

	public boolean isObdEnabled() {
		return obdEnabled;
	}

	public void setAllowOdometerUpdateFromDSR(boolean allowOdometerUpdateFromDSR) {
		this.allowOdometerUpdateFromDSR = allowOdometerUpdateFromDSR;
	}

	public boolean isAllowOdometerUpdateFromDSR() {
		return allowOdometerUpdateFromDSR;
	}

	public long getLastUsedDate() {
		return lastUsedDate;
	}

	public void setLastUsedDate(long lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
	}

	/** get last modify date in milliseconds */
	public long getModifyDateMs() {
		return modifyDateMs;
	}

}
