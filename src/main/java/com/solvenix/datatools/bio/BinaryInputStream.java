package com.solvenix.datatools.bio;

import com.solvenix.log.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Input stream to read primitive datastructures. These input streams should be used in
 * pairs with <code>BinaryOutputStream</code> so if you change one make sure to change the other
 */
public class BinaryInputStream {
	
	/**
	 * Strings are stored in UTF-8 
	 */
	protected static final String UTF8 = "UTF8";
	/**
	 * Scratch buffers are reused on every read, so one instance must not be read by several
	 * threads at once.
	 */
	private byte[] shortBuffer= new byte[2];
	private byte[] intBuffer= new byte[4];
	private byte[] longBuffer= new byte[8];
	private char[] charBuffer = new char[512];
	/**
	 * Holds string bytes; its size matches the largest length readString accepts.
	 */
	private byte[] byteBuffer= new byte[2048];
	private InputStream stream;
	/**
	 * constructs input stream on top of file
	 * @param file destination where data is coming from
	 */
	public BinaryInputStream(File file) throws IOException {
		this.stream = new BufferedFileInputStream(file);
	}
	/**
	 * constructs input stream on top of <code>InputStream</code>
	 */
	public BinaryInputStream(InputStream is) {
		if (is == null) throw new IllegalStateException("cannot have null input stream");
		stream = is;
	}
	
	/**
	 * reads byte from input stream
	 * @return A single byte
	 */
	public int readByte() throws IOException {
		// Returns -1 at end of stream, as InputStream.read does, so callers must check.
		pos++;
		return stream.read();
	}
	
	private byte[] readForType(byte[] readBuffer, String typeName) throws IOException {
		return readForType(readBuffer, readBuffer.length, typeName);
	}
	
	private byte[] readForType(byte[] readBuffer, int size, String typeName) throws IOException {
		// Reads byte by byte so a short stream fails reporting how many bytes it got, never
		// leaving a silent partial fill.
		for(int i = 0; i < size; i++) {
			int read=stream.read();
			if(read < 0) {
				throw new IOException("failed to read " + size + " needed for type " + typeName + " got " + i);
			}
			readBuffer[i] = (byte)read;
		}
		pos += size;
		return readBuffer;
	}
	
	/**
	 * reads a char from the stream or throws IOException if it fails
	 */
	public char readChar() throws IOException {
		return BitUtils.bytesToChar(readForType(shortBuffer, "char"));
	}
	/**
	 * reads a short from the stream or throws IOException if it fails
	 */
	public short readShort() throws IOException {
		return BitUtils.bytesToShort(readForType(shortBuffer, "short"));
	}
	/**
	 * reads a int from the stream or throws IOException if it fails
	 */
	public int readInt() throws IOException {
		return BitUtils.bytesToInt(readForType(intBuffer, "int"));
	}
	/**
	 * reads a long from the stream or throws IOException if it fails
	 */
	public long readLong() throws IOException {
		return BitUtils.bytesToLong(readForType(longBuffer, "long"));
	}
	/**
	 * reads a float from the stream or throws IOException if it fails
	 */
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(BitUtils.bytesToInt(readForType(intBuffer,"float")));
	}
	/**
	 * reads a double from the stream or throws IOException if it fails
	 */
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(BitUtils.bytesToLong(readForType(longBuffer, "double")));
	}
	
	/**
	 * reads to fill buffer
	 */
	public int read(byte[] buffer) throws IOException {
		int count = stream.read(buffer);
		if (count > 0) pos += count;
		return count;
	}
	
	/**
	 * Reads a array of bytes
	 */
	public byte[] readArray() throws IOException {
		// -1 means null, as written by writeArray. Lengths above 1024000 are rejected as
		// corruption before allocating.
		int arraySize = BitUtils.bytesToInt(readForType(intBuffer, "size of byteArray")); 

		if (arraySize > 1024000 || arraySize < -1) { 
			throw new IOException("input may be corrupted of arraySize is " + arraySize);
		}
		if(arraySize == -1) {
			return null;
		}
		byte[] array = new byte[arraySize];
		readForType(array, "byteArray");
		return array;
	}
	
	/**
	 * Reads a string
	 */
	public String readString() throws IOException {
		// -1 is null, 0 is the empty string, and at most 2048 bytes are allowed, so the string
		// fits byteBuffer.
		short strSize = readShort();
		if(strSize > 2048 || strSize < -1) {
			throw new IOException("input may be corrupted of String size is " + strSize + " version check max is 2048");
		}
		if(strSize == 0) {
			return "";
		}
		if (strSize == -1) {
			return null;
		}
		readForType(byteBuffer, strSize, "string");
		return new String(byteBuffer, 0, strSize, UTF8);
	}
	/**
	 * closes the inputStream
	 */
	public void close() throws IOException {
		stream.close();
	}
	
	/**
	 * skip count bytes
	 */
	public void skipByte(int count) throws IOException {
		// Throws unless a single read call returns all count bytes.
		int realCount= read(new byte[count]);
		if (realCount!=count)
			throw new IOException("did not read " + count + " while skipping on input");
	}
	
	/**
	 * reads a list whose entries are each prefixed by a type byte
	 */
	public List<Object> readList() throws IOException {
		// Type codes match writeList. Code 8, date, is not accepted here.
		List<Object> list= new ArrayList<Object>();
		int fieldCount= readInt();
		for (int iField=0;iField<fieldCount;iField++) {
			//field could be null or a primitive
			int fieldType= readByte();
			switch(fieldType) {
			case 0:
				list.add(null);
				break;
			case 1:
				list.add(readString());
				break;
			case 2:
				list.add(readShort());
				break;
			case 3:
				list.add(readInt());
				break;
			case 4:
				list.add(readLong());
				break;
			case 5:
				list.add(readDouble());
				break;
			case 6:
				list.add(readFloat());
				break;
			case 7:
				list.add(readBoolean());
				break;
			default:
				throw new IOException("field type is not supported " + fieldType);
			}
		}
		return list;
	}
	/**
	 * Any nonzero byte is true; end of stream throws.
	 */
	public boolean readBoolean() throws IOException {
		int i;
		if((i=readByte()) < 0) {
			throw new IOException("end of file while reading byte");
		}
		return i!=0;
	}
	/**
	 * Bytes consumed so far, counted by every read method.
	 */
	private int pos;
	public int getPos() {
		return pos;
	}
	/**
	 * Consumes one marker byte: 0 is end of data, 1 means a record follows, anything else throws.
	 */
	public boolean isEof() throws IOException {

		int i;
		if((i=readByte()) == 0) {
			return true;
		}
		if(i == 1) { 
			return false;
		}
		throw new IOException("Data check error on index.");
	}
	/**
	 * closes the stream, logging instead of throwing on failure
	 */
	public void closeNoException() {
		try {
			close();
		} catch (Exception e) {
			Syslog.e(e);
		}
	}
}
