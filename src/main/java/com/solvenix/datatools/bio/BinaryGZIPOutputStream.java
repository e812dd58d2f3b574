/*
 * Writes the binary format as gzip-compressed data to a file or a given stream. Closing through
 * BinaryOutputStream flushes and closes, which finishes the gzip trailer.
 */
package com.solvenix.datatools.bio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class BinaryGZIPOutputStream extends BinaryOutputStream {

	/**
	 * See <code>BinaryOutputStream</code>
	 */
	public BinaryGZIPOutputStream(File zipFile) throws IOException {
		// Creates missing parent directories before the file is opened.
		makeParent(zipFile);
		// The outer buffer gathers small writes into larger blocks before compression.
		setStream(new BufferedOutputStream(new GZIPOutputStream(new BufferedFileOutputStream(zipFile))));
	} 
	
	/**
	 * See <code>BinaryOutputStream</code>
	 */
	public BinaryGZIPOutputStream(OutputStream gzipStream) throws IOException {
		setStream(new BufferedOutputStream(new GZIPOutputStream(gzipStream)));
	}

}
