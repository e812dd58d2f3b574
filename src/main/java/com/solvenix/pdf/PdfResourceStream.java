/*
 * Provides a growable byte buffer that is reserved as a PDF object as soon as it is constructed.
 * Each appended char is stored as its low 8 bits.
 */
package com.solvenix.pdf;

public class PdfResourceStream
{
    protected final PdfResource resourceId;
    /**
     * Only the first size bytes are valid; the rest is spare capacity.
     */
    byte[] data = new byte[10240];
    int size;

    private static final int EXTRA = 10240;

    public PdfResourceStream(NsContext context)
    {
        resourceId = context.createResourceId();
    }

    private void addByte(byte b)
    {
        int min = size + 1;
        // The buffer grows by EXTRA bytes one slot early. After clear() the array is empty, so the
        // next byte allocates exactly EXTRA bytes.
        if (min >= data.length)
        {
            byte[] t = new byte[data.length + EXTRA];
            System.arraycopy(data, 0, t, 0, size);
            data = t;
        }
        data[size++] = b;
    }

    public PdfResourceStream append(String value)
    {
        for (char ch : value.toCharArray())
        {
            addByte((byte)ch);
        }
        return this;
    }

    public void appendln(String value)
    {
        append("  ");
        append(value);
        append("\n");
    }

    public void append(byte[] buffer)
    {
        int min = size + buffer.length;
        // Grows to the required size plus the old capacity. Example: capacity 10240, size 10000
        // and a 500-byte buffer give a new length of 20740.
        if (min > data.length)
        {
            byte[] t = new byte[min+data.length];
            System.arraycopy(data, 0, t, 0, size);
            data = t;
        }
        System.arraycopy(buffer, 0, data, size, buffer.length);
        size += buffer.length;
    }

    public int size()
    {
        return size;
    }

    @Override
    public String toString()
    {
        // Decodes with the platform default charset.
        return new String(data, 0, size);
    }

    public void clear()
    {
        // Also discards the capacity; the resource id stays the same.
        data = new byte[0];
        size = 0;
    }

    public int getLineCount()
    {
        int count = 0;
        // Counts LF bytes only, so a final line without a trailing newline is not counted.
        for (int i = 0; i < size; i++)
        {
            if (data[i] == '\n')
            {
                count++;
            }
        }
        return count;
    }


}
