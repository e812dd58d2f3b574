/*
 * Serializes PDF text and object framing to an OutputStream and keeps a running count of the bytes
 * written. beginObject and the append(PdfResourceStream) overloads copy that count into the
 * resource's address before writing its header, so each object's byte offset in the output is
 * known. Any IOException from the stream is rethrown as an IllegalStateException.
 */
package com.solvenix.pdf;

import java.io.IOException;
import java.io.OutputStream;

class PdfOutput
{
    /**
     * Every write goes through this stream; size is increased only after a write returns without
     * throwing.
     */
    private OutputStream stream;
    /**
     * The byte count written so far, which is also the offset of the next byte.
     */
    private int size;

    public PdfOutput(OutputStream stream)
    {
        this.stream = stream;
    }

    private void addByte(byte b)
    {
        try
        {
            stream.write(b);
            size++;
        } catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each char is written as its low 8 bits, and '\r' is dropped. Each '\n' becomes CR LF, so
     * append("a\nb") writes a, CR, LF, b and size grows by 4, not 3.
     */
    public void append(String value)
    {
        for (char ch : value.toCharArray())
        {
            if (ch == '\r')
            {
                continue;
            }
            if (ch == '\n')
            {
                // The CR is written here and the LF follows through the addByte below.
                addByte((byte) 13);
            }
            addByte((byte) ch);
        }
    }

    public void addByte(byte[] buffer, int offset, int length)
    {
        try
        {
            stream.write(buffer, offset, length);
            size += length;
        } catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void appendln(String value)
    {
        append("   ");
        append(value);
        append("\n");
    }

    public void appendNoIndent(String value)
    {
        append(value);
        append("\n");
    }

    /**
     * The address is set before the header is written, so it points at the "n 0 obj" text itself.
     */
    public int beginObject(PdfResource resource)
    {
        resource.address = size;
        append(resource.sequence + " 0 obj <<\n");
        return resource.address;
    }

    public void endObject(PdfResource resource)
    {
        append(">>\nendobj\n");
    }

    public int size()
    {
        return size;
    }

    /**
     * The buffered bytes are written verbatim between the header and endobj. No stream or
     * endstream keywords are added, unlike the two-argument overload.
     */
    public void append(PdfResourceStream resourceStream)
    {
        resourceStream.resourceId.address = size;
        append(resourceStream.resourceId.sequence + " 0 obj ");
        addByte(resourceStream.data, 0, resourceStream.size);
        append("\nendobj\n");
    }

    /**
     * Data bytes go through the single-byte addByte without newline translation, so the byte count
     * matches the stream's size(), which callers use as /Length.
     */
    public void append(PdfResourceStream resourceStream, String desc)
    {
        resourceStream.resourceId.address = size;
        append(resourceStream.resourceId.sequence + " 0 obj " + desc);
        append("\nstream\n");
        for (int i=0; i < resourceStream.size; i++)
        {
            addByte(resourceStream.data[i]);
        }
        append("endstream\nendobj\n");
    }

    public void flush() throws IOException
    {
        stream.flush();
    }


}
