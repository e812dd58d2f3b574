/*
 * Holds the font bytes with one read position that each reader advances past the big-endian value
 * it decodes. seek and tell move and report that position, and mark with getOffset measures
 * distance from a remembered point. Reading past the end fails with the array's index exception.
 */
package com.solvenix.pdf.font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * use instances of this class to walk through the data read. It implements the
 * functions to read the data types of a TrueType font.
 */
class TrueTypeFontData {

    byte[] data;
    int pos;
    private int mark;

    public TrueTypeFontData(InputStream is) throws IOException {
        // available is only a capacity hint; the loop reads until end of stream, so the whole
        // stream is consumed.
        int av = is.available();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(av);
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        data = bos.toByteArray();
    }

    public TrueTypeFontData(byte[] data2) {
        data = data2;
    }

    public int getUint8() {
        // Masks the sign so bytes 0x80 to 0xFF come back as 128 to 255.
        byte b = data[pos++];
        return (b & 0xff);
    }

    public int getUint16() {
        int i1 = getUint8();
        int i2 = getUint8();
        return (i1 << 8 | i2);
    }

    public int getUint32() {
        byte[] b = new byte[4];
        System.arraycopy(data, pos, b, 0, 4);
        int i1 = getUint8();
        int i2 = getUint8();
        int i3 = getUint8();
        int i4 = getUint8();
        // Bytes are combined most-significant first; values of 2^31 and above come back negative
        // after the int cast.
        long l = ((long) i1 << 24 | 0L | (long) i2 << 16 | (long) i3 << 8
                | (long) i4);
        return (int) l;
    }

    public int getInt16() {
        // For example, 0xFFFF becomes 65535 - 65536 = -1.
        int i = getUint16();
        if ((i & 0x8000) != 0) {
            // removing as much as UINT16 allows produces the same bit pattern
            // as an INT16
            i -= 0x10000;
        }
        return i;
    }

    public int getInt32() {
        int int1 = getUint8();
        int int2 = getUint8();
        int int3 = getUint8();
        int int4 = getUint8();
        return (int1 << 24 | int2 << 16 | int3 << 8 | int4);
    }

    public int getFword() {
        return getInt16();
    }

    public int getUFword() {
        return getUint16();
    }

    public int get2Dot14() {
        int inta = getInt16();
        // Integer division drops the fraction, truncating toward zero, so only -1, 0 or 1 can
        // result.
        return inta / (1 << 14);
    }

    public int getFixed() {
        int int1 = getInt32();
        return int1 / (1 << 16);
    }

    /**
     * Each byte becomes one char as it stands, which suits four-letter ASCII table tags.
     */
    public String getString(int howMany) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < howMany; i++) {
            int ch = getUint8();
            sb.append((char) ch);
        }
        return sb.toString();

    }

    /**
     * Reads a 64 bit count of seconds since 1904-01-01 UTC.
     */
    public Date getDate() {
        int int1 = getUint32();
        int int2 = getUint32();
        // The high word times 2^32 plus the unsigned low word gives seconds, which are scaled to
        // milliseconds. Date.UTC with year 4 (years counted from 1900) supplies the 1904 epoch in
        // Java milliseconds.
        long l = (int1 * 4294967296L + (int2 & 0xFFFFFFFFL)) * 1000L + Date.UTC(4, 0, 1, 0, 0, 0);
        return new Date(l);
    }

    /**
     * @return the previous position
     */
    public int seek(int positionTo) {
        // The end of the data is an allowed position, but any read there then fails.
        if (positionTo >= 0 && positionTo <= data.length) {
            int old = pos;
            pos = positionTo;
            return old;
        }
        throw new IllegalStateException("bad seek position "+positionTo);
    }

    public int tell() {
        return pos;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows at most the next four bytes as unsigned decimals, fewer near the end of the data.
        int end = pos+4;
        if (end > data.length) {
            end = data.length;
        }
        sb.append("[");
        for (int i = pos; i < end; i++) {
            if (i != pos) {
                sb.append(" ");
            }
            sb.append(data[i] & 0xff);
        }
        sb.append("]");
        return "address="+pos+" offset="+getOffset()+" "+sb;
    }

    public void mark() {
        mark = pos;
    }

    /**
     * Distance of the cursor from the last mark; before any mark this is the absolute position.
     */
    public int getOffset() {
        return pos-mark;
    }
}
