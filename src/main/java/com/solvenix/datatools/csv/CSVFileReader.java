package com.solvenix.datatools.csv;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.log.Syslog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The simple Line Reader. Reads lines and CSV records from an {@link InputStream}.
 * @ThreadSafe No Threadsafe, single thread only
 * @see CSVFileWriter
 */
public class CSVFileReader implements Iterable<List<String>>,CSVConstants {

	private BufferedInputStream	inputStream;
	private boolean				eof;

	/**
	 * open a Text File - creates a Line Reader.
	 * @param file
	 * @throws IOException if the file could not be read
	 */
	public CSVFileReader(File file) throws IOException {
		this.inputStream = new BufferedFileInputStream(file);
	}

	/**
	 * open a Text File - creates a Line Reader.
	 * @param file
	 * @throws IllegalStateException if the file could not be found
	 */
	public CSVFileReader(File file, boolean useBufferedFileInputStream) {
		try {
			this.inputStream = new BufferedFileInputStream(file);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is rethrown unchecked so this constructor declares no
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Simple Line Reader for a Input Stream
	 * @param stream the inputStream. If the stream is already a {@link BufferedInputStream}
	 *               we will use it, otherwise we create one with a 8192 Byte buffer
	 */
	public CSVFileReader(InputStream stream) {
		// A BufferedInputStream passed in is used directly, so close() closes the caller's stream.
		if ( stream instanceof BufferedInputStream ) {
			this.inputStream = (BufferedInputStream) stream;
		}else {
			this.inputStream = new BufferedInputStream(stream, 8192);
		}

	}

	/**
	 * read the next valid Record (ignoring comments and lines with only whitespaces)
	 * Empty records are skipped. Returns NULL if the EOF is reached
	 */
	 public List<String> readRecord() throws IOException {
		do{
			CSVCharacterBuffer buffer = readCharacterBuffer();
			if ( buffer == null ) {
				return null;
			}
			// skip comment line
			if ( buffer.test('#')){
				continue;
			}
			List<String> result = toStringColumns(buffer);
			// Blank and whitespace-only lines parse to an empty list and are skipped.
			if ( !result.isEmpty()) {
				return result;
			}
		}while(true);
	}

	/**
	 * convert a line to a collection of strings
	 * @param buffer
	 */
	private List<String> toStringColumns(CSVCharacterBuffer buffer) {
		return toStringColumns(buffer.toCharArray());
	}

	/**
	 * convert a line to a collection of strings
	 * @param line
	 */
	public List<String> toStringColumns (String line) {
	 	return toStringColumns(line.toCharArray());
	}

	/**
	 * Splits one line on commas. "a,,b" gives [a, null, b], while "a," gives only [a] because the
	 * loop stops once nothing but whitespace is left.
	 */
	protected List<String> toStringColumns(char[] varray) {
		List<String> result = new ArrayList<String>();

		CSVFileReader.LineParser parser = new CSVFileReader.LineParser(varray);

		while(parser.advWhite()) {
			if ( parser.test('"')){
				result.add( parser.readQuotedValue('"'));
			}else if ( parser.test('\'')){
				result.add( parser.readQuotedValue('\''));
			}else {
				result.add( parser.readCsvValue());
			}
			if ( parser.compare(',')){
				parser.advWhite();
			}
	    }

		return result;
	}

	/**
	 *close.
	 */
	public void close() {
		try {
			inputStream.close();
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * wheather the end of file reached (if true, no more lines are available)
	 * @return true if end of file reached, otherwise false
	 */
	public boolean isEof() {
		return eof;
	}

	protected String lineReadLine() throws IOException {
		CSVCharacterBuffer buffer = readCharacterBuffer();
		return buffer == null ? null : buffer.toString();
	}

	/**
	 * Reads one line as raw bytes up to LF. An empty line gives an empty buffer. Null comes only
	 * at EOF with nothing buffered, and every later call also returns null.
	 */
	protected CSVCharacterBuffer readCharacterBuffer() throws IOException {
		if ( eof ) return null;
		int abyte;
		CSVCharacterBuffer buffer = new CSVCharacterBuffer();
		while(true){
			abyte = inputStream.read();
			// A last line without a trailing LF is still returned; eof is set now so the next call
			// returns null.
			if(abyte < 0 ) {
				eof = true;
				if ( buffer.size == 0 ) {
					return null;
				}
				return buffer;
			}
			// ignore \r
			if ( abyte == 0x0D ){
				continue;
			}

			if ( abyte == 0x0A ){
				return buffer;
			}
			buffer.append((byte)abyte);
		}
	}

	/**
	 * iterates over all remaining lines as strings.
	 */
	public Iterable<String> getLineReader(){
		return new Iterable<String>() {
			@Override
			public Iterator<String> iterator() {
		        return new Iterator<String>(){
		        	String stringData;
		        	// Same contract: hasNext consumes a line, and a read error is logged and ends
		        	// iteration.
		        	@Override
		        	public boolean hasNext() {
		        		try{
			        		CSVCharacterBuffer buffer = readCharacterBuffer();
			        		if ( buffer != null ) {
			        			stringData = buffer.toString();
			        			return true;
			        		}
		        		}catch(IOException ex){
		        			Syslog.e(ex);
		        		}
		        		return false;
		        	}
					@Override
					public String next() {
						return stringData;
					}
					@Override
					public void remove() {}
		        };
			}
		 };
	}

	/**
	 * iterates over all remaining lines as raw character buffers.
	 */
	public Iterable<CSVCharacterBuffer> getCharacterReader(){
		return new Iterable<CSVCharacterBuffer>() {
			@Override
			public Iterator<CSVCharacterBuffer> iterator() {
		        return new Iterator<CSVCharacterBuffer>(){
		        	CSVCharacterBuffer stringData;
		        	@Override
		        	public boolean hasNext() {
		        		try{
			        		 if ((stringData = readCharacterBuffer()) != null ){
			        			 return true;
			        		 }
		        		}
		        		catch(IOException ex){
		        			Syslog.e(ex);
		        		}
		        		return false;
		        	}
					@Override
					public CSVCharacterBuffer next() {
						return stringData;
					}
					@Override
					public void remove() {}
		        };
			}
		 };
	}

	@Override
	public Iterator<List<String>> iterator() {
		return new Iterator<List<String>>(){
			List<String> data;

			@Override
			public List<String> next() {
				return data;
			}

			// Each hasNext call reads and consumes the next record and next only returns it, so
			// call hasNext exactly once before each next. An IOException ends iteration as if EOF
			// was reached.
			@Override
			public boolean hasNext() {
				try {
					return (data=readRecord())!=null;
				} catch (IOException e) {
					Syslog.e(e);
				}
				return false;
			}

			@Override
			public void remove() {}
		};
	}

	/**
	 * Allocating parser to parsing columns of a csv String.
	 *
	 */
	public static class LineParser {

		private int pos;
		private char[] data;

		public LineParser(char[] data) {
			this.data = data;
		}

		/**
		 * compares the nexts chars, and move the cursor, return true, if both are identically
		 * return false, if both are different. no move
		 */
		public boolean compare ( char compare ){
			if( pos < data.length){
				if ( data[pos] == compare ){
					pos++;
					return true;
				}
			}
			return false;
		}

		public String readCsvValue (){
			// An empty unquoted column yields null rather than "", and the comma is left for the
			// caller's compare.
			if ( data[pos] == ',') return null;
			StringBuilder b = new StringBuilder();
			// Unquoted values run to the next comma and keep trailing whitespace, e.g. "a ,b"
			// gives "a " then "b".
			while( pos < data.length ){
				if ( data[pos] == ',') break;
				b.append(data[pos]);
				pos++;
			}
			return b.toString();
		}

		/**
		 * Starts on the opening quote, which is skipped; the value ends at the first unescaped
		 * matching quote or at the end of the line.
		 */
		public String readQuotedValue ( char quote ){
			StringBuilder b = new StringBuilder();
			pos++;
			while ( pos < data.length ){
				if ( data[pos] == quote ){
					pos++;
					break;
				}
				if ( data[pos] == '\\' ){
					pos++;
					if ( pos >= data.length ) break;
					// escaped line breaks are restored, any other escaped char (CSVFileWriter escapes
					// quotes and backslashes) is kept without its backslash
					if ( data[pos] == 'r'){
						b.append('\r');
						pos++;
					}else if ( data[pos] == 'n'){
						b.append('\n');
						pos++;
					}else{
						b.append(data[pos]);
						pos++;
					}
				}else{
					b.append(data[pos++]);
				}
			}
			return b.toString();
		}

	    /**
	     * looking at the next char. return true if it identically
	     */
		public boolean test ( char compare ){
			return pos < data.length && data[pos] == compare;
		}

	    /**
	     * wheather we have any more
	     */
		public boolean hasData (){
			return pos < data.length;
		}

	    /**
	     * skips whitespace. return true if any more chars are left
	     */
		public boolean advWhite (){
			while ( pos < data.length && Character.isWhitespace(data[pos])){
				pos++;
			}
			return pos >= data.length ? false : true;
		}
	}// end of class parser

	static class CSVCharacterBuffer {

		byte[] data = new byte[1024];
		int size;

		/**
		 * append one byte
		 */
		public void append (byte b){
			if ( size >= data.length ){
				byte[] ndata = new byte[data.length+1024];
				System.arraycopy(data, 0, ndata, 0, size);
				data = ndata;
			}
			data[size++]=b;
		}

		/**
		 * append a array of byte
		 */
		public void append ( byte[] bytes,int off,int len ){
			// Grows to the needed size plus 512 spare bytes; it also grows when the data would
			// fill the array exactly.
			if ( size + len >= data.length ){
				byte[] ndata = new byte[len+size+512];
				System.arraycopy(data, 0, ndata, 0, size);
				data = ndata;
			}
			System.arraycopy(bytes, off, data, size, len);
			size+=len;
		}

		/**
		 * returns a copy of the buffered bytes
		 */
		public byte[] getBytes (){
			byte[] nbyte = new byte[size];
			System.arraycopy(data, 0, nbyte, 0, size);
			return nbyte;
		}

	    /**
	     * looking at the first char. return true if it identically
	     */
		public boolean test (char compare){
			// Compares the first raw byte, which matches only for single-byte chars such as '#'.
			return size > 0 && data[0] == compare;
		}

		char[] toCharArray (){
			// Bytes are decoded with the platform default charset.
			String s  = new String(data,0,size);
			return s.toCharArray();
		}

		@Override
		public String toString() {
			return  new String(data,0,size);
		}
	}
}
