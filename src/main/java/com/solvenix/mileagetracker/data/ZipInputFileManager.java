/*
 * Unpacks zip archives into a directory tree, and can also list entry names or read a single entry
 * into memory. restoreFromZipFile walks the entries in order. Each entry is skipped if its path
 * leaves the target directory, then the optional OverwriteHandler may veto it or its overwrite,
 * and the task and handler are checked for cancellation before it is written. The entry, skipped
 * and byte counters are instance state set by the last call, and the shared buffer makes one
 * instance unsuitable for use by several threads at once.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundTask;
import com.solvenix.ui.TaskController;
import com.solvenix.util.FileUtils;
import com.solvenix.util.OverwriteHandler;
import com.solvenix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * a utility to convert a zip file containing multiple files and extract the
 * contents to a file structure.
 * 
 */
public class ZipInputFileManager {
	private static final int BUFFER_SIZE = 4096;
	private byte buffer[] = new byte[BUFFER_SIZE];
	private int entryCount;
	private int skippedCount;
	private int byteScanned;
	private boolean debug;

	/**
	 * The file-based overload always closes the file stream, even when extraction throws.
	 */
	public void restoreFromZipFile(File sourceFile, File targetDirectory, OverwriteHandler handler, BackgroundTask bgTask) throws IOException {
		InputStream inputStream = new BufferedFileInputStream(sourceFile);
		try {
			restoreFromZipFile(inputStream, targetDirectory, handler, bgTask);
		} finally {
			inputStream.close();
		}
	}

	public void restoreFromZipFile(InputStream inputStream, File targetDirectory, OverwriteHandler handler, BackgroundTask bgTask)
			throws IOException {
		// The stream's available byte count at the start is the total used for progress reporting.
		long totalLength = inputStream.available();
		String totalLengthStr = FileUtils.getFileSizeString(totalLength);
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry;
		this.entryCount = 0;
		if (targetDirectory == null) {
			throw new IOException("cannot unpack to null directory");
		}
		String targetPath = targetDirectory.getCanonicalPath();
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			File destFile = new File(targetDirectory, zipEntry.getName());
			// skip entries that would be written outside the target directory
			String destPath = destFile.getCanonicalPath();
			// Compares canonical paths so that ".." segments and links are resolved first. With a
			// target of /data/t, the entry "../x" resolves to /data/x and is skipped. The added
			// separator also rejects a sibling like /data/tx, which a plain prefix test would
			// accept.
			if (!destPath.equals(targetPath) && !destPath.startsWith(targetPath + File.separator)) {
				Syslog.w("skipping entry outside target directory " + zipEntry.getName());
				discardData(zipInputStream);
				continue;
			}
			if (handler != null) {
				if (!handler.installEntry(zipEntry.getName(), null)) {
					discardData(zipInputStream);
					continue;
				}
			}
			// && binds tighter than ||, so extraction stops when either the task or the handler is
			// no longer runnable. The current entry is left unwritten.
			if (bgTask != null && !bgTask.isRunnable() || handler != null && !handler.isRunnable()) {
				break;
			}

			if (debug) {
				Syslog.i("extracting " + zipEntry.getName() + " to " + destFile);
			}
			// process entry
			if (zipEntry.isDirectory()) {
				// create destination directory if necessary
				if (!destFile.exists()) {
					FileUtils.mkdirsOrThrow(destFile);
				} else if (!destFile.isDirectory()) {
					// With no handler, a plain file blocking a directory entry is always replaced.
					// A handler can decline, and then the entry is skipped.
					if (handler == null || handler.replacePlainFileWithDirectory(destFile)) {
						// there is a plain file on destination with that name
						// replace file with directory unless the handler declines
						Syslog.e(new IOException("local node " + destFile + " is not a directory - deleting to make it a directory"));
						if (!destFile.delete()) {
							throw new IOException("cannot delete file [" + destFile + "] to convert to a directory");
						}
						FileUtils.mkdirsOrThrow(destFile);
						Syslog.e("deleted file and converted to directory " + destFile);
					} else {
						// handler declined to replace file with directory - skip entry
						continue;
					}
				}
				continue;
			}
			// unzip data to a file
			if (destFile.exists()) {
				if (handler != null) {
					// When the handler refuses to overwrite, a cancelled task or handler ends the
					// restore early. Otherwise only this entry's data is skipped.
					if (!handler.overWriteFile(destFile)) {
						if (bgTask != null && !bgTask.isRunnable()) {
							bgTask.updateProgressText("cancelling restore");
							return;
						}

						if (!handler.isRunnable()) {
							return;
						}

						discardData(zipInputStream);
						continue;
					}
				}
			} else {
				// This is a new entry. Create directory if it does not exist
				File entryParent = destFile.getParentFile();
				// Parent directories are created for new files, because a zip may list a file
				// before its directory entry, or without one.
				if (entryParent != null && !entryParent.exists()) {
					FileUtils.mkdirsOrThrow(entryParent);
				}
			}
			try {
				FileUtils.copy(zipInputStream, destFile);
				this.entryCount++;

				long entryTime = zipEntry.getTime();
				if (entryTime > 0) {
					/* set last modified time */
					boolean status = destFile.setLastModified(entryTime);
					if (!status) {
						Syslog.w("cannot update last modified time for " + destFile);
					}
				}
				if (bgTask != null) {
					// Progress is the share of the input already consumed. For example, a total of
					// 1000 with 250 still available reports 750 of 1000.
					bgTask.updateProgressText(StringUtil.asPercentage(totalLength - inputStream.available(), totalLength) + " % of "
							+ totalLengthStr + " complete.");
				}
			} catch (IOException ioe) {
				// A failed entry is logged and not counted, and extraction continues with the next
				// entry.
				Syslog.e(ioe);
			}
		}
		zipInputStream.close();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Reads the rest of the current entry until read returns no data, and counts the entry as
	 * skipped.
	 */
	private void discardData(ZipInputStream zipInputStream) throws IOException {
		this.skippedCount++;
		while (zipInputStream.read(buffer) > 0) {
			// discard data
		}
	}

	/**
	 * Reads every entry fully to total its uncompressed bytes. Cancellation is checked before each
	 * entry, so a partial list may be returned. The stream is closed even on error.
	 */
	public List<String> scan(File sourceFile, TaskController bgTask) throws IOException {
		InputStream inputStream = new BufferedFileInputStream(sourceFile);
		List<String> files = new ArrayList<String>();
		ZipEntry zipEntry;
		this.entryCount = 0;
		this.byteScanned = 0;
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		try {
			while ((bgTask == null || bgTask.isRunnable()) && (zipEntry = zipInputStream.getNextEntry()) != null) {
				files.add(zipEntry.getName());
				try {
					int dataRead = 0;
					while ((dataRead = zipInputStream.read(buffer)) > 0) {
						this.byteScanned += dataRead;
					}
					this.entryCount++;
				} catch (IOException ioe) {
					Syslog.e(ioe);
				}
			}
		} finally {
			zipInputStream.close();
		}
		return files;
	}

	public int getEntryCount() {
		return this.entryCount;
	}

	public int getByteScanned() {
		return this.byteScanned;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	/**
	 * Searches entries in order for an exact name match and throws FileNotFoundException when the
	 * archive ends without one. The matched entry is read fully into memory.
	 */
	public static byte[] readFile(InputStream inputStream, String fileName) throws IOException {
		Syslog.d("Reading entry : [" + fileName + "]");
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry;
		while (true) {
			zipEntry = zipInputStream.getNextEntry();

			if (zipEntry == null) {
				throw new FileNotFoundException("cannot find zip file" + fileName);
			}

			if (StringUtil.isEquals(fileName, zipEntry.getName())) {
				break;
			}
		}
		Syslog.d("found entry " + zipEntry.getName());
		long size = zipEntry.getSize();
		// The limit is 80 × 1024 × 1000 = 81,920,000 bytes. An entry whose size is not recorded
		// reports -1 and passes this check.
		if (size > 80L * 1024 * 1000) {
			throw new IOException("max size is 80 MB - got " + size);
		}

		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		byte buffer[] = new byte[4096];
		while (true) {
			int read = zipInputStream.read(buffer);
			if (read < 0) {
				break;
			}
			resultStream.write(buffer, 0, read);
		}
		zipInputStream.close();
		inputStream.close();

		return resultStream.toByteArray();
	}
}
