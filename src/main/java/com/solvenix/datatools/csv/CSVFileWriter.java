package com.solvenix.datatools.csv;

import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.log.Syslog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The simple File Logger.
 * @ThreadSafe No Threadsafe, single thread only
 * 
 * @see CSVFileReader
 */
public class CSVFileWriter implements CSVConstants {

	private final File 			logfile;
	private boolean autoAppend;
	private boolean autoMakeDirs;

	private BufferedOutputStream stream;

	private boolean autoRotate;
	/**
	 * Default rotation size is 1024*500 = 512000 bytes.
	 */
	private int logRotateSize = 1024*500;
	private int logRotateCount   = 10;

	/**
	 * Simple File Logger. The file will automatic rotated if the autoRotate is true
	 * @param logfile
	 * @param autoAppend which means must the output append to the file, or new created
	 * @param autoMakeDirs wheater necessary directories automatic created, if not exact
	 */
	public CSVFileWriter(File logfile,boolean autoAppend,boolean autoMakeDirs) {
		this.logfile 	  = logfile;
		this.autoAppend   = autoAppend;
		this.autoMakeDirs = autoMakeDirs;
		openFile();
	}

	/**
	 * Simple Writer on an output stream. Log rotation is not available.
	 * @param ostream
	 */
	public CSVFileWriter(OutputStream ostream) {
		this.logfile 	  = null;
		this.stream = new BufferedOutputStream(ostream);
	}

	/**
	 * Simple File Logger - creating directory automatic
	 * @param logfile
	 * @param autoAppend
	 */
	public CSVFileWriter(File logfile,boolean autoAppend) {
		this(logfile, autoAppend, true);
	}

	/**
	 * Simple File Logger - creating directory automatic
	 * @param logfile
	 */
	public CSVFileWriter(File logfile) {
		this(logfile, false, true);
	}

	/**
	 * Simple File Logger - creating directory automatic
	 * @param logfile
	 * @param autoAppend
	 */
	public CSVFileWriter(String logfile,boolean autoAppend) throws IOException {
		this(new File(logfile),autoAppend);
	}

	/**
	 * Simple File Logger - creating directory automatic
	 * @param logfile
	 */
	public CSVFileWriter(String logfile) throws IOException {
		this(new File(logfile), false);
	}

	public void openFile(){
		try{
			if ( autoMakeDirs ){
				File pdir = logfile.getParentFile();
				if ( pdir != null && !pdir.exists()){
					if ( !pdir.mkdirs()){
						throw new IOException("cannot create parent directory " + pdir );
					}
				}
			}
			stream = new BufferedFileOutputStream(logfile,autoAppend);
		}catch(Exception ex){
			// Any failure, including a parent directory that cannot be made, is rethrown as
			// IllegalStateException.
			throw new IllegalStateException(ex);
		}
	}

	public void write(Object ... o ) throws IOException {
		// Rotation is checked before a record, never inside one, so a file can exceed
		// logRotateSize by up to one record. Bytes still held in the buffered stream are not seen
		// by logfile.length().
		if ( autoRotate ){
			checkAndRotateLogFiles();
		}
		boolean next = false;
		for( Object entry : o){
			ioValue(next,entry);
			next=true;
		}
		io('\n');
	}

	public void write(List<? extends Object> o ) throws IOException {
		if ( autoRotate ){
			checkAndRotateLogFiles();
		}
		boolean next = false;
		for( Object entry : o){
			ioValue(next,entry);
			next=true;
		}
		io('\n');
	}

	private void ioValue(boolean next,Object entry) throws IOException {
		if( next ) io(',');
		if ( entry != null ) {
			if( entry instanceof String ){
				String text = (String) entry;
				if ( needsQuotes(text)){
					text = "\"" + escapedQuoted(text) + "\"";
				}
				io( text );
			}else{
				io(String.valueOf(entry));
			}
		}
	}

	/**
	 * send it as quite and log the exception.
	 * @param o
	 */
	public void writeNoException(Object ... o ){
		try {
			write(o);
		} catch (IOException e) {
			Syslog.e(e);
		}
	}
	/**
	 * The reader skips lines starting with '#'; s must not contain a line break, or the rest is
	 * read as data.
	 */
	public void comment(String s){
		try {
			io("# "+ s+"\n");
		} catch (IOException e) {
			Syslog.e(e);
		}
	}

	private void io(String s ) throws IOException {
		stream.write(s.getBytes("UTF8"));
	}
	/**
	 * Casts straight to one byte, so pass only ASCII chars here.
	 */
	private void io(char c ) throws IOException {
		stream.write((byte)c);
	}

	/**
	 * Escapes '"' and '\' with a backslash and turns a newline into the two chars \n, so a quoted
	 * value never spans lines.
	 */
	private String escapedQuoted(String text) {

		StringBuilder b = new StringBuilder();

		for( char c : text.toCharArray()){
			if ( c == '"' || c == '\\' ){
				b.append('\\');
				b.append(c);
			}else if ( c == '\n' ){
				b.append("\\n");
			}else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Only letters, digits and '.', '-', '+' are written bare; anything else, including spaces and
	 * commas, forces quotes. An empty string is written as "" so it stays distinct from null,
	 * which writes nothing between the commas.
	 */
	private boolean needsQuotes(String text) {
		if( text.length()==0) return true;
		for( char t : text.toCharArray()){
			if ( Character.isLetterOrDigit(t)){
				continue;
			}
			else if ( t == '.' || t == '-' || t == '+' ){
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 *close.
	 */
	public void close() {
		if ( stream == null ){
			return;
		}
		try{
			try{
				stream.flush();
			}finally{
				stream.close();
			}
		}catch (IOException ex) {
			Syslog.e(ex);
		}
	}

	/**
	 * we would like to rotate the log files
	 * we will be do nothing, if the file does not exceded
	 * the file size, otherwise we rename the file and
	 * continue the current log.
	 * @param autoRotate
	 * @param logRotateSize
	 */
	public void setLogAutoRotate(boolean autoRotate,int logRotateSize) {
		if ( logRotateSize < 40*1024 ) {
			throw new IllegalStateException("the file size at rotation must be at least 40960 byte");
		}
		this.logRotateSize = logRotateSize;
		setLogAutoRotate(autoRotate);
	}

	/**
	 * we would like to rotate the log files
	 * we will be do nothing, if the file does not exceded
	 * the file size, otherwise we rename the file and
	 * continue the current log.
	 * @param autoRotate
	 */
	public void setLogAutoRotate(boolean autoRotate) {
		// Rotation needs a file, so writers built on an OutputStream reject it.
		if ( this.logfile == null ){
			throw new IllegalStateException("this option only works if the contructor has a file");
		}
		this.autoRotate = autoRotate;
		if ( this.logRotateCount <= 0 ){
			this.logRotateCount = 5;
		}
	}

	/**
	 * Sets the maximum count of rotated log file.
	 * <p>
	 * a count of 10 means, we have this:
	 * <ul>
	 * <li>log.txt
	 * <li>log.txt.1
	 * <li>log.txt.2
	 * ..
	 * <li>log.txt.10
	 * </ul>
	 *
	 * @param logRotateCount
	 */
	public void setLogRotateCount(int logRotateCount) {
		if ( logRotateCount < 1) {
			throw new IllegalStateException("must be a positive number - to turon autoRotate off ");
		}
		this.logRotateCount = logRotateCount;
	}

	/**
	 * Check for current logfile, if the filesize exceeded maximum - than we must rotated the files
	 * by renaming to <code>log.txt.1, log.txt.2, ...</code>
	 */
	private void checkAndRotateLogFiles() {
		try {

			// If the file was removed while open, the stream is closed here and reopened below,
			// which creates the file again.
			if ( !logfile.exists() ) {
				if ( stream !=null){
					stream.close();
					stream = null;
				}
			}

			else if ( logRotateCount > 0 && logfile.exists() && logfile.length() > logRotateSize ){
				if ( stream !=null){
					stream.close();
					stream = null;
				}
				String logfileName = logfile.getPath();
				File logfile = null;
				// delete last one
				logfile = new File(logfileName + "." + logRotateCount);
				logfile.delete();

				// Renames from the highest index down so no rename lands on an existing file. With
				// count 3: delete log.3, log.2 to log.3, log.1 to log.2, then log to log.1.
				for( int i = logRotateCount-1; i >= 1;i--){
					logfile = new File(logfileName + "." + (i));
					if (logfile.exists() ) {
						logfile.renameTo(new File(logfileName + "." + (i + 1) ));
					}
				}
				// rename current logfile
				logfile = new File(logfileName );
				logfile.renameTo(new File(logfileName + "." + 1 ));
			}
			if ( stream == null ){
				openFile();
			}
		} catch (Exception ex){
			Syslog.e(ex);
			if ( stream == null ){
				throw new IllegalStateException(ex);
			}
		}
	}

	/**
	 * writes the string followed by \n
	 * @param line
	 * @throws IOException
	 */
	public void writeln (String line) throws IOException{
		// Writes the line as is, without quoting or escaping.
		io(line);
		io('\n');
	}

	/**
	 * forces a flush to throw bytes on the stream
	 * @throws IOException
	 */
	public void flush () throws IOException{
		stream.flush();
	}
}
