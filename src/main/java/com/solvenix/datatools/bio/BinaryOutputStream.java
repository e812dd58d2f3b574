package com.solvenix.datatools.bio;

import com.solvenix.log.Syslog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Every write here needs a matching read in BinaryInputStream, in the same order and size.
 */
public class BinaryOutputStream implements Closeable {
	
	private byte[] shortBuffer= new byte[2];
	private byte[] intBuffer= new byte[4];
	private byte[] longBuffer= new byte[8];
	private OutputStream stream;
	
	/**
	 * For subclasses that build their stream first and then call setStream.
	 */
	BinaryOutputStream() {
		
	}
	
	/**
	 * constructs binary output on top of a file
	 */
	public BinaryOutputStream(File file) throws IOException {
		makeParent(file);
		this.stream = new BufferedFileOutputStream(file);
	}
	
	public BinaryOutputStream(OutputStream os) {
		setStream(os);
	}

	void setStream(OutputStream os) {
		this.stream = os;
	}

	/**
	 * creates all the parent directories if it does not exist
	 */
	static void makeParent(File file) throws IOException {
		// A bare file name has no parent path, so there is nothing to create.
		File dir = file.getParentFile();
		if(dir == null) {
			return;
		}
		// A plain file sitting where the directory belongs is deleted so mkdirs can succeed.
		if(dir.exists() && !dir.isDirectory()) {
			Syslog.e("parent file is not a directory - removing");
			if(!dir.delete()) {
				throw new IOException("cannot delete parent directory for index and its not a directory " 
						+ dir);
			}
		}
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				throw new IOException("cannot create parent directory " + dir + " for the file " + file);
					
			}
		}
	}
	
	/**
	 * writes a byte to the stream or throws IOException if unable
	 */
	public void writeByte(byte c) throws IOException {
		stream.write(c);
		pos++;
	}
	/**
	 * write a byte given as an integer
	 * @param c this is what will be sent to input as a byte
	 */
	public void writeByteFromInteger(int c) throws IOException {
		stream.write(c);
		pos++;
	}
	/**
	 * Only the low 8 bits of c are written, as with OutputStream.write.
	 */
	public void writeRecordMarker(int c) throws IOException {
		stream.write(c);
		pos++;
	}
	
	/**
	 * writes a char to the stream or throws IOException
	 */
	public void writeChar(char v) throws IOException {
		write(BitUtils.charToBytes(v, shortBuffer));
	}
	
	/**
	 * writes a short to the stream or throws IOException
	 */
	public void writeShort(short v) throws IOException {
		write(BitUtils.shortToBytes(v, shortBuffer));
	}
	
	/**
	 * writes a int to the stream or throws IOException
	 */
	public void writeInt(int v) throws IOException {
		write(BitUtils.intToBytes(v, intBuffer));
	}
	
	/**
	 * writes a long to the stream or throws IOException
	 */
	public void writeLong(long v) throws IOException {
		write(BitUtils.longToBytes(v, longBuffer));
	}
	
	/**
	 * writes a float to the stream or throws IOException
	 */
	public void writeFloat(float v) throws IOException {
		// Raw bits keep NaN payloads unchanged for intBitsToFloat on read.
		writeInt(Float.floatToRawIntBits(v));
	}
	
	/**
	 * writes a double to the stream or throws IOException
	 */
	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToRawLongBits(v));

	}
	public void writeBoolean(boolean v) throws IOException {
		// Writes 1 or 0; readBoolean treats any nonzero byte as true.
		writeByte(v ? (byte) 1 : (byte) 0);
	}
	
	/**
	 * writes the byte[] to this OutputStream
	 */
	public void write(byte[] b) throws IOException {
		stream.write(b);
		pos += b.length;
	}
	/**
	 * send the byte array
	 * @param b What is being written into the stream
	 * @param off Start Position
	 * @param len length of Bytes to be sending
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		stream.write(b, off, len);
		pos += len;
	}
	
	/**
	 * writes the size of the byte[] and then its content
	 */
	public void writeArray(byte[] b) throws IOException {
		if(b == null) {
			// A length of -1 marks null, so null reads back as null, not as an empty array.
			writeInt(-1);
		} else {
			writeInt(b.length);
			write(b);
		}
	}
	
	/**
	 * writes the size of the String and then its UTF-8 bytes
	 */
	public void writeString(String s) throws IOException {
		if(s == null) {
			writeShort((short)-1);
		} else {
			byte[] strBytes= s.getBytes(BinaryInputStream.UTF8);
			// Strings over 512 UTF-8 bytes are logged and cut to their first 511 characters.
			if (strBytes.length>512) {
				Syslog.e("silently truncating string from " + strBytes.length + " to avoid too long in DB 512");
				String truncate= s.substring(0, Math.min(511, s.length()));
				strBytes= truncate.getBytes(BinaryInputStream.UTF8);
			}
			// The length is written as a short, and readString rejects anything above 2048.
			writeShort((short) strBytes.length);
			write(strBytes);
		}
	}
	
	/**
	 * close the outputStream
	 */
	@Override
	public void close() throws IOException {
		// Flush first so buffered bytes reach the underlying stream before it closes.
		try {
			stream.flush();
		} finally {
			stream.close();
		}
	}
	
	/**
	 * flushes the stream, logging instead of throwing on failure
	 */
	public void flush() {
		try {
			stream.flush();
		} catch (Exception e) {
			Syslog.e(e);
		}
	}
	
	/**
	 * writes the list, each entry prefixed by a type byte
	 */
	public void writeList(List<Object> list) throws IOException {
		writeInt(list.size());
		for (Object o : list) { 
			// The type byte bypasses the write helpers, so pos is counted by hand here.
			pos++;
			// Type codes must match readList. The boxed types never overlap, so the order of the
			// checks does not matter.
			if(o == null) {
				stream.write(0);
			} else if(o  instanceof String) {
				stream.write(1);
				writeString((String)o);
			} else if(o  instanceof Double) {
				stream.write(5);
				writeDouble((Double)o);
			} else if(o  instanceof Float) {
				stream.write(6);
				writeFloat((Float)o);
			} else if(o  instanceof Integer) {
				stream.write(3);
				writeInt((Integer)o);
			} else if(o  instanceof Short) {
				stream.write(2);
				writeShort((Short)o);
			} else if(o  instanceof Long) {
				stream.write(4);
				writeLong((Long)o);
			} else if(o  instanceof Boolean) {
				stream.write(7);
				writeBoolean((Boolean)o);
			} else {
				throw new IOException("type of object in list is not a primitive - needed String, int, double, float, short, long, boolean");
			}
		}
	}
	/**
	 * Bytes written so far through this object.
	 */
	private int pos;
	public int getPos() {
		return pos;
	}
	
	/**
	 * writes the end of file marker 0
	 */
	@Deprecated
	public void writeEof() throws IOException {
		// 0 is the marker isEof reports as true.
		writeByteFromInteger(0);
	}
	/**
	 * writes the record marker 1
	 */
	@Deprecated
	public void writeRecord() throws IOException {
		// 1 is the marker isEof reports as false.
		writeByteFromInteger(1);
	}
	
	/**
	 * flushes and closes the stream, logging instead of throwing on failure
	 */
	public void closeNoException() {
		try {
			try {
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
	}
}
