/*
 * Hands BinaryOutputStream either the given stream or the file opened through
 * BufferedFileOutputStream.
 */
package com.solvenix.datatools.bio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class IndexOutputStream extends BinaryOutputStream {
	public IndexOutputStream(File target) throws IOException
	{
		super(new BufferedFileOutputStream(target));
	}

	public IndexOutputStream(OutputStream out) throws IOException
	{
		super(out);
		
	}

}
