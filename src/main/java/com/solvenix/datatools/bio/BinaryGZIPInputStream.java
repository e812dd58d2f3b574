/*
 * Reads the binary format from gzip-compressed data, taken from a file or from a given stream,
 * with buffering on both sides of the decompressor.
 */
package com.solvenix.datatools.bio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class BinaryGZIPInputStream extends BinaryInputStream {

	public BinaryGZIPInputStream(File gzipFile) throws IOException {
		super(openGzip(gzipFile));
	}

	private static InputStream openGzip(File gzipFile) throws IOException {
		// GZIPInputStream reads the header in its constructor, so a file that is not gzip throws
		// here, and the file stream is then closed instead of being left open.
		InputStream in = new BufferedInputStream(new FileInputStream(gzipFile));
		try {
			return new BufferedInputStream(new GZIPInputStream(in));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * Creates input stream on top of input
	 */
	public BinaryGZIPInputStream(InputStream gzipStream) throws IOException {
		super(new BufferedInputStream(new GZIPInputStream(gzipStream)));
	}

}
