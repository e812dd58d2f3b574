/*
 * Hands BinaryInputStream either the given stream or the file opened through
 * BufferedFileInputStream.
 */
package com.solvenix.datatools.bio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IndexInputStream extends BinaryInputStream {
	public IndexInputStream(File target) throws IOException 
	{
		super(new BufferedFileInputStream(target));
	}

	public IndexInputStream(InputStream in) throws IOException 
	{
		super(in);
	}


}
