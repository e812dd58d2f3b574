/*
 * Buffers writes to a file named by File or path, or to a given stream; the file forms open or
 * create the target, truncating it unless append is true.
 */
package com.solvenix.datatools.bio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BufferedFileOutputStream extends BufferedOutputStream {
	public BufferedFileOutputStream(File target) throws FileNotFoundException {
		super(new FileOutputStream(target));
	}

	public BufferedFileOutputStream(File target, boolean append) throws FileNotFoundException {
		super(new FileOutputStream(target, append));
	}

	public BufferedFileOutputStream(String target) throws FileNotFoundException {
		super(new FileOutputStream(target));
	}

	public BufferedFileOutputStream(OutputStream out) throws FileNotFoundException {
		super(out);
	}	
}
