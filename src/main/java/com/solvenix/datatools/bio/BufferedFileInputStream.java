/*
 * Opens the file for buffered reading; a missing or unreadable file throws FileNotFoundException
 * from the constructor.
 */
package com.solvenix.datatools.bio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

// wraps a FileInputStream in a BufferedInputStream
public class BufferedFileInputStream extends BufferedInputStream {

	public BufferedFileInputStream(File file) throws FileNotFoundException{
		super(new FileInputStream(file)); 
	}
}
