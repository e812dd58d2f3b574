/*
 * Holds the file name, dates and size of a stored GPS data file, built from values or from a
 * PropertyData; afterwards only fileName, entryDate and travelDate can change.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;

public class GpsDataHeader {
	private String fileName;
	private long modifiedDate;
	private long fileSize;
	private long entryDate;
	private long travelDate;
	private long deleteDate;

	public GpsDataHeader() {
	}

	/**
	 * Five of the six parameters are long, so swapped positional arguments still compile; the
	 * order is entryDate, travelDate, fileName, modifiedDate, deleteDate, fileSize.
	 */
	public GpsDataHeader(long entryDate, long travelDate, String fileName,
			long modifiedDate, long deleteDate, long fileSize) {
		this.entryDate = entryDate;
		this.travelDate = travelDate;
		this.fileName = fileName;
		this.modifiedDate = modifiedDate;
		this.fileSize = fileSize;
		this.deleteDate = deleteDate;
	}

	/**
	 * The literal keys match DriveKeys values, with modifiedDate read from modifyDate; each
	 * missing long reads as 0.
	 */
	public GpsDataHeader(PropertyData pd){
		fileName = pd.getString("fileName");
		entryDate = pd.getLong("entryDate", 0);
		travelDate = pd.getLong("travelDate", 0);
		deleteDate = pd.getLong("deleteDate", 0);
		modifiedDate = pd.getLong("modifyDate", 0);
		fileSize = pd.getLong("fileSize", 0);
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getEntryDate() {
		return entryDate;
	}
	
	public long getTravelDate(){
		return travelDate;
	}

	public void setEntryDate(long entryDate){
		this.entryDate = entryDate;
	}
	
	public void setTravelDate(long travelDate){
		this.travelDate = travelDate;
	}

	public long getDeleteDate() {
		return deleteDate;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public long getFileSize() {
		return fileSize;
	}
}
