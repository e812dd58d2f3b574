/*
 * Downloads drive records from the backup service and saves each one as a JSON file in an inbox
 * folder. fetchDrivesFromServer sends a signed request to restoreDriveData.jsp and reads the
 * "mileage" list from the reply. It names each file after the record's tripId, and isInsideFolder
 * rejects any name that resolves outside the inbox. Failures are shown as a toast through
 * sendFailureNotification and are also written to the log.
 */
package com.solvenix.mileagetracker.task;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.transport.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;

@Deprecated
public class RemoteMileageRecordHandler {
	private static final Object senderLock = new Object();

	private static void sendFailureNotification(String report) {

		ControlData.makeToast( report);
	}

	/**
	 * Both paths are made canonical, so ".." parts are resolved before comparing. The separator is
	 * added so that a base of /data/inbox becomes /data/inbox/, and then /data/inbox2/x does not
	 * pass the prefix test.
	 */
	private static boolean isInsideFolder(File folder, File f) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the size of the received list, which also counts records skipped for a missing or
	 * invalid tripId. It returns 0 when the response code is not 200, when the list is absent, or
	 * when anything throws, even if some files were already written.
	 */
	public static int fetchDrivesFromServer(File inbox) {
		Syslog.d( "getting drive information from server...");
		HttpHandler h = new HttpHandler();
		PropertyData out = ControlData.createRequestForTicket();

		int result = 0;
		out.setSignature();
		try {
			// The timer starts before the post, so the logged receive time covers the network call
			// and the parsing.
			final long queryStart = System.currentTimeMillis();
			h.doPost(  "restoreDriveData.jsp", out);
			int rc = h.getResultCode();
			if (rc != 200) {
				sendFailureNotification( "could backup service failed. response code=" +rc);
				Syslog.e( "mileage listing data is null/missing in response");
			} else {
				final PropertyData d = h.toPropertiesData();
				final List<PropertyData> m = d.getPropertyDataList( "mileage");
				if (m == null) {
					sendFailureNotification( "mileage data not received from backup. response code=" + rc);
					Syslog.e( "mileage listing data is null/missing in response");
				} else {
					result = m.size();
					Syslog.d( "received "+m.size() +" in " +(System.currentTimeMillis()-queryStart) +" ms");

					final long writeInboxStart = System.currentTimeMillis();
					// A failure to create the folder is only logged, and the loop still goes on to
					// write the files.
					if (!inbox.exists() && !inbox.mkdirs()) {
						Syslog.e( "cannot make inbox - expect the worst "+ inbox);
					}
					for (PropertyData driveData : m) {
						String tripId = driveData.getString( "tripId");
						if (tripId == null) {
							Syslog.e( "missing tripId on mileage file "+driveData.toJSON(true));
							continue;
						}
						// A tripId of 42 gives inbox/drive_42.json, and records with the same
						// tripId share one file name.
						final File drFile = new File( inbox, "drive_"+ tripId +".json");
						// A tripId holding path parts can resolve outside the inbox, so such a
						// record is skipped rather than written.
						if (!isInsideFolder( inbox, drFile)) {
							Syslog.e( "invalid tripId on mileage file "+tripId);
							continue;
						}
						driveData.writeToFile( drFile, false,false);
					}
					Syslog.d( "wrote drive files to inbox: "+m.size() + " in "+ (System.currentTimeMillis()-writeInboxStart) +" ms");
				}
			}
		} catch (Exception e) {
			Syslog.e( e);
			// Resets the count, so a partial write still reports 0.
			result = 0;
		}
		return result;
	}

}
