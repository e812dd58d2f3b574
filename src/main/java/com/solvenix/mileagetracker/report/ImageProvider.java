/*
 * Declares a source of JPEG bytes for a given drive record, supplied to report creation.
 */
package com.solvenix.mileagetracker.report;

import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;

public interface ImageProvider extends DriveKeys{
	byte[] getJpegImage(DriveIndexRecord driveEntry);
}
