/*
 * Swaps a freshly written file into the place of an existing one and keeps the previous file under
 * a backup name in the same directory. setCurrentFile derives that name with
 * createFileWithExtensionFrom. It falls back to a UTC timestamped name when an old backup cannot
 * be deleted.
 */
package com.solvenix.datatools.bcsv;

import com.solvenix.log.Syslog;
import com.solvenix.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

public class DBUtils {
	public static boolean setCurrentFile(File tmpNewFile, File destOriginalFilePath) throws IOException {
		File backup = createFileWithExtensionFrom(".bck", destOriginalFilePath);
		// A destination already ending in .bck maps to itself, for example x.bck gives x.bck, and
		// that case is refused.
		if(backup.equals(destOriginalFilePath)) {
			throw new IOException("cannot use the same name end with .bck ast the new file" + backup);
		}
		if(backup.exists()) {
			if(!backup.delete()) {
				Syslog.e("cannot delete existing backup file " + backup);
				backup = getBackupFileByDate(destOriginalFilePath);
				Syslog.e("using date back file name " + backup);
			}
		} 
		// With no existing destination only the new file is renamed; every failure throws, so true
		// is the only value returned.
		if(destOriginalFilePath.exists()) {
			if(!destOriginalFilePath.renameTo(backup)) {
				throw new IOException("cannot rename original file from " + destOriginalFilePath + " to " + backup + " original may be open");
			}
		}
		if(!tmpNewFile.renameTo(destOriginalFilePath)){
			throw new IOException("cannot rename original file from " + tmpNewFile + " to " + destOriginalFilePath);
		}
		return true;	
	}
	public static File createFileWithExtensionFrom(String newBackExtension, File from) {
		String name = from.getName();
		// Only the last extension is replaced and a leading dot does not count, so a.b.csv gives
		// a.b.bck and .hidden gives .hidden.bck.
		int dot = name.lastIndexOf('.');
		String withoutExt = null;
		if(dot > 0) {
			withoutExt = name.substring(0, dot);
		} else {
			withoutExt = name;
		}
		File out = new File(from.getParentFile(), withoutExt + newBackExtension);
		return out;
	}
	private static File getBackupFileByDate(File from) {
		String name = from.getName();
		int dot = name.lastIndexOf('.');
		String withoutExt = null;
		if(dot > 0)
			withoutExt = name.substring(0, dot);
		else withoutExt = name;

		// The name becomes base plus ".bck." plus the current UTC time as yyyyMMdd-HHmmss, so two
		// backups within one second get the same name.
		DateFormat format = DateUtil.getUtcFormatter("yyyyMMdd-HHmmss");
		File out = new File(from.getParentFile(), withoutExt + ".bck." + format.format(System.currentTimeMillis()));
		return out;
	}
	private static void moveToBackupByDate(File from) {
		File backup = getBackupFileByDate(from);
		if(!from.exists() || !backup.exists()) {
			if(!from.renameTo(backup)) 
				Syslog.e("cannot rename file " + from + " to " + backup);
		} else {		
			if(backup.exists()) {
				if(!backup.delete()) {
					Syslog.e("cannot delete old backup file " + backup);
				} else {
					if(!from.renameTo(backup)) 
						Syslog.e("cannot rename file " + from + " to " + backup);
				}
			}
		}
	}
}
