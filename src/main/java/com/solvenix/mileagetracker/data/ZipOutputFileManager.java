/*
 * Writes zip archives from streams, byte arrays, single files or whole directory trees into one
 * ZipOutputStream. The archive is only complete once close is called, which is why the class
 * implements Closeable. The file overload and zipRecursively both go through the stream overload,
 * which is the only method that increments entryCount. The byte-array overloads do not change it.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.log.Syslog;
import com.solvenix.ui.TaskController;
import com.solvenix.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** a utility to convert zip contents to zip file */
public class ZipOutputFileManager implements Closeable {
	public interface ProgressListener {
		void progress(int completed, File sourceFile);
	}

	private final ZipOutputStream zipOutputStream;
	private int entryCount;
	private boolean showMessages = false;

	/**
	 * Creates the target's parent directories first, and throws if that fails.
	 */
	public ZipOutputFileManager(File targetFile) throws IOException {
		FileUtils.mkdirsOrThrow(targetFile.getParentFile());
		OutputStream outputStream = new BufferedFileOutputStream(targetFile);
		this.zipOutputStream = new ZipOutputStream(outputStream);
	}

	public ZipOutputFileManager(OutputStream outputStream) {
		this.zipOutputStream = new ZipOutputStream(outputStream);
	}

	/**
	 * this routine allows for adding input stream contents to the output
	 * 
	 * @throws IOException
	 */
	public void addZipContents(String fileName, InputStream inputStream, long streamSize, long dateModified) throws IOException {
		ZipEntry zipEntry = new ZipEntry(fileName);
		zipEntry.setSize(streamSize);
		zipEntry.setTime(dateModified);
		this.zipOutputStream.putNextEntry(zipEntry);
		byte buffer[] = new byte[1024];
		int bytesRead;
		int bytesWritten = 0;
		while ((bytesRead = inputStream.read(buffer)) >= 0) {
			this.zipOutputStream.write(buffer, 0, bytesRead);
			bytesWritten += bytesRead;
		}
		this.entryCount++;

		if (this.showMessages) {
			System.out.println("Copied  " + bytesWritten + " entry : [" + fileName + "] to output");
		}
		this.zipOutputStream.closeEntry();
	}

	/**
	 * addZip contents using default system time as date modified
	 * 
	 * @throws IOException
	 */
	public void addZipContents(String fileName, byte[] contents) throws IOException {
		// Uses the current time as the entry's modified time.
		addZipContents(fileName, contents, System.currentTimeMillis());
	}

	public void addZipContents(String fileName, byte bytes[], long dateModified) throws IOException {
		if (this.showMessages) {
			System.out.println("Writing byte : [" + fileName + "] to output");
		}
		ZipEntry zipEntry = new ZipEntry(fileName);
		zipEntry.setSize(bytes.length);
		zipEntry.setTime(dateModified);
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(bytes, 0, bytes.length);
		zipOutputStream.closeEntry();
	}

	/**
	 * this routine allows adding data to zip from a given file reference
	 * 
	 * @throws IOException
	 */
	public void addZipContents(String fileName, File file) throws IOException {
		InputStream inputStream = new BufferedFileInputStream(file);
		try {
			addZipContents(fileName, inputStream, file.length(), file.lastModified());
		} finally {
			inputStream.close();
		}
	}

	@Override
	public void close() throws IOException {
		this.zipOutputStream.close();
	}

	/**
	 * Each child's entry name is built as parentDirectory + "/" + child name. For example, zipping
	 * directory d with parentDirectory "backup" stores d/a.json as "backup/a.json". Passing a
	 * single file with an empty parentDirectory uses the file's own name.
	 */
	public void zipRecursively(File sourceFile, String parentDirectory, TaskController bgTask, ProgressListener progressListener) {
		if (bgTask != null && !bgTask.isRunnable()) {
			return;
		}
		if (sourceFile.isDirectory()) {
			// add contents of directory recursively
			File[] listFiles = sourceFile.listFiles();
			if (listFiles != null) {
				for (File subFile : listFiles) {
					// Cancellation is checked before each child, so a stopped task leaves the
					// archive with only the entries written so far.
					if (bgTask != null && !bgTask.isRunnable()) {
						break;
					}
					zipRecursively(subFile, parentDirectory + "/" + subFile.getName(), bgTask, progressListener);
				}
			} else {
				Syslog.e("zip cannot read directory " + sourceFile);
			}
		} else {
			// add file to zip stream
			String newEntryName = parentDirectory;
			if (newEntryName.isEmpty()) {
				newEntryName = sourceFile.getName();
			}
			if (progressListener != null) {
				// Reports the number of entries written so far, before adding this file.
				progressListener.progress(this.entryCount, sourceFile);
			}
			try {
				InputStream inputStream = new BufferedFileInputStream(sourceFile);
				try {
					addZipContents(newEntryName, inputStream, sourceFile.length(), sourceFile.lastModified());
				} finally {
					inputStream.close();
				}
			} catch (IOException ioe) {
				// A file that cannot be read is logged and left out, and zipping continues.
				Syslog.e(ioe);
			}
		}
	}

	public int getEntryCount() {
		return entryCount;
	}
}
