/*
 * Converts between Java primitives and bytes in big-endian order, with the most significant byte
 * at the lowest index. It also reads, writes and copies runs of bits, where bit 0 is the top bit
 * of the first byte. Each conversion has an offset form that works on a caller-supplied array and
 * a short form that uses offset 0. The short readers first require the array to be exactly the
 * value's width. The array methods repeat the single conversion per element, placing elements 8 or
 * 4 bytes apart.
 */
package com.solvenix.datatools.bio;

/**
 * collected methods for the manipulation of bits (converting between bytes and longs)
 *
 */
class BitUtils
{

	public static final int TYPE_NULL = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_SHORT = 2;
	public static final int TYPE_INTEGER = 3;
	public static final int TYPE_LONG = 4;
	public static final int TYPE_DOUBLE = 5;
	public static final int TYPE_FLOAT = 6;
	public static final int TYPE_BOOLEAN = 7;

	public static final int MAX_WRITE_STRING_LEN = 512;
	public static final int MAX_STRING_LEN = 2048;


	public static byte[] longToBytes(long l, byte[] b)
	{
		longToBytes(l, b, 0);
		return b;
	}


	/**
	 * Fills b[offset..offset+7] backwards, storing the low 8 bits and shifting right each step;
	 * 0x0102 leaves six zero bytes, then 0x01, 0x02.
	 */
	protected static void longToBytes(long l, byte[] b, int offset)
	{
		for (int i = offset + 7; i >= offset; i--) {
			b[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
	}


	/**
	 * offset is a local copy advanced by 8 per value, so the caller's index does not move.
	 */
	protected static void longToBytesArray(long[] longarray, int start, int longcount, byte[] b, int offset)
	{
		for (int p = 0; p < longcount; p++) {
			long l = longarray[p + start];
			for (int i = offset + 7; i >= offset; i--) {
				b[i] = (byte) (l & 0xFF);
				l >>= 8;
			}
			offset += 8;
		}
	}


	protected static byte[] intToBytes(int i, byte[] b)
	{
		intToBytes(i, b, 0);
		return b;
	}


	protected static void intToBytes(int l, byte[] b, int offset)
	{
		for (int i = offset + 3; i >= offset; i--) {
			b[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
	}


	protected static byte[] shortToBytes(short l, byte[] b)
	{
		shortToBytes(l, b, 0);
		return b;
	}


	protected static void shortToBytes(short l, byte[] b, int offset)
	{
		for (int i = offset + 1; i >= offset; i--) {
			b[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
	}


	protected static byte[] charToBytes(char c, byte[] b)
	{
		charToBytes(c, b, 0);
		return b;
	}


	/**
	 * char is unsigned, so c >>= 8 shifts in zeros where the short form shifts in sign bits; only
	 * the low 8 bits of each step are stored, so both forms give the same two bytes.
	 */
	protected static void charToBytes(char c, byte[] b, int offset)
	{
		for (int i = offset + 1; i >= offset; i--) {
			b[i] = (byte) (c & 0xFF);
			c >>= 8;
		}
	}


	protected static long bytesToLong(byte[] b)
	{
		if (b.length != 8) throw new IllegalStateException("source must be 8 bytes long");
		return bytesToLong(b, 0);
	}


	/**
	 * Shifts left 8 and folds in each byte from the lowest index; & 0xFF stops a negative byte
	 * from sign-extending over the higher bits, and after the shift the low 8 bits are zero, so ^
	 * acts as an or.
	 */
	protected static long bytesToLong(byte[] b, int offset)
	{
		long l = 0;
		for (int i = offset; i < offset + 8; i++) {
			l <<= 8;
			l ^= b[i] & 0xFF;
		}
		return l;
	}


	public static void bytesToLongArray(byte[] b, int offset, long[] target, int targetstart, int longcount)
	{
		for (int p = 0; p < longcount; p++) {
			long l = 0;
			for (int i = offset + p * 8; i < offset + p * 8 + 8; i++) {
				l <<= 8;
				l ^= b[i] & 0xFF;
			}
			target[targetstart + p] = l;
		}
	}


	protected static int bytesToInt(byte[] b)
	{
		if (b.length != 4) throw new IllegalStateException("source must be 4 bytes long");
		return bytesToInt(b, 0);
	}


	protected static int bytesToInt(byte[] b, int offset)
	{
		int l = 0;
		for (int i = offset; i < offset + 4; i++) {
			l <<= 8;
			l ^= b[i] & 0xFF;
		}
		return l;
	}


	public static void bytesToIntArray(byte[] b, int offset, int[] target, int targetstart, int intcount)
	{
		for (int p = 0; p < intcount; p++) {
			int l = 0;
			for (int i = offset + p * 4; i < offset + p * 4 + 4; i++) {
				l <<= 8;
				l ^= b[i] & 0xFF;
			}
			target[targetstart + p] = l;
		}
	}


	protected static short bytesToShort(byte[] b)
	{
		if (b.length != 2) throw new IllegalStateException("source must be 2 bytes long");
		return bytesToShort(b, 0);
	}


	/**
	 * The compound operators narrow back to short implicitly, so bytes 0xFF, 0xFE give -2.
	 */
	protected static short bytesToShort(byte[] b, int offset)
	{
		short l = 0;
		for (int i = offset; i < offset + 2; i++) {
			l <<= 8;
			l ^= b[i] & 0xFF;
		}
		return l;
	}


	protected static char bytesToChar(byte[] b)
	{
		if (b.length != 2) throw new IllegalStateException("source must be 2 bytes long");
		return bytesToChar(b, 0);
	}


	protected static char bytesToChar(byte[] b, int offset)
	{
		char c = 0;
		for (int i = offset; i < offset + 2; i++) {
			c <<= 8;
			c ^= b[i] & 0xFF;
		}
		return c;
	}


	/**
	 * Returns length bits from bit offset as an unsigned number, the first bit read being the most
	 * significant; b[0] = 0xA0 with offset 0 and length 3 reads 1,0,1 and gives 5.
	 */
	protected static int extractBits(byte[] b, int offset, int length)
	{
		int pos = offset;
		int val = 0;
		for (int i = 0; i < length; i++) {
			int ind = pos / 8;
			int index = pos % 8;
			if ((b[ind] & mask[index]) > 0) val = (val << 1) + 1;
			else val = val << 1;
			pos++;
		}
		return val;
	}


	/**
	 * Indexed by bit position within a byte, where position 0 is the most significant bit.
	 */
	private static final int mask[] = { 128, 64, 32, 16, 8, 4, 2, 1 };


	/**
	 * Writes the low length bits of data, highest first, and leaves the other bits of each byte as
	 * they were; data 5, length 3, offset 4 sets masks 8 and 2 of b[0] and clears 4.
	 */
	protected static void insertBits(byte[] b, int offset, int length, int data)
	{
		int pos = offset;
		for (int i = 0; i < length; i++) {
			int ind = pos / 8;
			int index = pos % 8;
			if ((data & (1 << ((length - 1) - i))) > 0) b[ind] = (byte) (b[ind] | mask[index]);
			else b[ind] = (byte) (b[ind] & (0xFF - mask[index]));
			pos++;
		}
	}


	/**
	 * Copies bit by bit, so source and target offsets need not share alignment within a byte.
	 */
	protected static void copyBits(byte[] source, int sourceoffset, byte[] target, int targetoffset, int length)
	{
		int pos = sourceoffset;
		int newpos = targetoffset;
		for (int i = 0; i < length; i++) {
			int ind = pos / 8;
			int index = pos % 8;

			int targetind = newpos / 8;
			int targetindex = newpos % 8;

			if ((source[ind] & mask[index]) > 0) target[targetind] |= mask[targetindex];
			else target[targetind] &= (0xFF - mask[targetindex]);

			pos++;
			newpos++;
		}
	}
}
