package com.solvenix.datatools.property;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PropertyDataFileStringReader
{
    private final char[] data;
    private int          pos;

    public PropertyDataFileStringReader(InputStream inst) throws IOException
    {
        // The stream is read to its end and decoded as UTF-8 before any parsing starts, so the
        // whole input is held in memory.
        data = new String(PropertyDataFileStringReader.readStream(inst), "UTF8").toCharArray();
    }

    public PropertyDataFileStringReader(char[] data)
    {
        this.data = data;
    }

    /**
     * Copies one byte at a time until read returns a negative value, so it blocks until the stream
     * reaches its end.
     */
    public static byte[] readStream(InputStream iStream) throws IOException
    {
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        while (true)
        {
            int b = iStream.read();
            if (b < 0)
            {
                break;
            }
            ms.write(b);
        }
        ms.close();
        return ms.toByteArray();
    }

    protected String parseStringAdv(char terminator)
    {
        String val = parseString(terminator);
        advWhite();
        return val;

    }

    /**
     * Expects pos on the opening quote and skips it. A backslash followed by 'n' becomes a
     * newline; a backslash before any other char keeps that char literally, so \" yields a quote.
     * If the terminator is never found, the text read so far is returned without error.
     */
    protected String parseString(char terminator)
    {
        StringBuilder buf = new StringBuilder();
        pos++;
        while (pos < data.length)
        {
            if (data[pos] == terminator)
            {
                pos++;
                break;
            }
            else if (data[pos] == '\\')
            {
                pos++;
                if (pos >= data.length)
                {
                    break;
                }
                if (data[pos] == 'n')
                {
                    pos++;
                    buf.append('\n');
                }
                else
                {
                    buf.append(data[pos]);
                    pos++;
                }
            }
            else
            {
                buf.append(data[pos]);
                pos++;
            }
        }
        advWhite();
        return buf.toString();
    }

    /**
     * Does the reverse of parseString's escaping: "a\"b" with delimiter '"' becomes a\"b with a
     * backslash before the quote, and a newline becomes the two chars \n.
     */
    protected static String escapedQuoted(char delimiter, String value)
    {
        StringBuilder buf = new StringBuilder();
        for (char c : value.toCharArray())
        {
            if (c == delimiter || c == '\\')
            {
                buf.append('\\');
                buf.append(c);
            }
            else if (c == '\n')
            {
                buf.append("\\n");
            }
            else
            {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Consumes c only on a match, then skips whitespace and comments; on a mismatch or at end of
     * data pos is unchanged.
     */
    protected boolean compareAdv(char c)
    {
        if (pos >= data.length)
        {
            return false;
        }
        if (c == data[pos])
        {
            pos++;
            this.advWhite();
            return true;
        }
        return false;
    }

    /**
     * Skips to just past the next newline, or to the end of data if there is none.
     */
    protected void advInComment()
    {
        while (pos < data.length)
        {
            if (data[pos] == '\n')
            {
                pos++;
                break;
            }
            else
            {
                pos++;
            }
        }
    }

    protected boolean isLetterOrDigit()
    {
        if (pos >= data.length)
        {
            return false;
        }
        return Character.isLetterOrDigit(data[pos]);
    }

    public boolean isLetter()
    {
        if (pos >= data.length)
        {
            return false;
        }
        return Character.isLetter(data[pos]);
    }

    public boolean test(char c)
    {
        if (pos >= data.length)
        {
            return false;
        }
        return (c == data[pos]);
    }

    protected void advWhite()
    {
        while (pos < data.length)
        {
            // A '#' or '!' reached here starts a comment, so such chars cannot begin a token that
            // follows skipped whitespace.
            if (data[pos] == '#' || data[pos] == '!')
            {
                advInComment();
            }
            else if (test("//"))
            {
                pos += 2;
                advInComment();
            }
            else if (test("/*"))
            {
                pos += 2;
                this.ccBlockComments("*/");
            }
            else if (Character.isWhitespace(data[pos]))
            {
                pos++;
            }
            else
                break;
        }
    }

    private void ccBlockComments(String end)
    {
        int start = this.pos - 2;
        char[] endX = end.toCharArray();
        while (pos <= data.length - endX.length)
        {
            if (data[pos] == endX[0] && test(endX))
            {
                pos += 2;
                return;
            }
            pos++;
        }
        tokenError(start, "end of file in block comments");
    }

    private boolean test(String s)
    {
        return test(s.toCharArray());
    }

    /**
     * Returns false instead of throwing when fewer than e.length chars remain.
     */
    private boolean test(char[] e)
    {
        if (e.length + pos <= data.length)
        {
            for (int i = 0; i < e.length; i++)
            {
                if (data[pos + i] != e[i])
                    return false;
            }
            return true;
        }
        return false;
    }

    protected boolean hasData()
    {
        return pos < data.length;
    }

    /**
     * Keys take letters, digits, '_', '@', '$' and '.', and stop at the first other char without
     * consuming it; an empty result means pos was not on a key char.
     */
    protected String readKey()
    {
        StringBuilder buf = new StringBuilder();
        while (pos < data.length)
        {
            char c = data[pos];
            if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '$' || c == '.')
            {
                buf.append(c);
                pos++;
            }
            else
            {
                break;
            }
        }

        return buf.toString();
    }

    /**
     * The pre-increment skips the char at pos, the opening delimiter. The closing delimiter is
     * consumed but not returned, and any char, including whitespace, is kept in between.
     */
    protected String readKeyWithDelimiter(char delimiter)
    {
        StringBuilder buf = new StringBuilder();

        while (++pos < data.length)
        {
            char c = data[pos];
            if (c == delimiter)
            {
                pos++;
                break;
            }

            buf.append(c);
        }

        return buf.toString();
    }

    protected String readCSValue()
    {
        StringBuilder buf = new StringBuilder();
        while (pos < data.length)
        {
            if (test("//"))
            {
                pos += 2;
                advInComment();
                break;
            }
            if (test("/*"))
            {
                break;
            }
            char c = data[pos];
            if (c == ',' || c == '}' || c == ']' || c == '[' || c == '{' || c == ';' || c == ':')
            {
                break;
            }
            else if (Character.isWhitespace(c) && c != ' ')
            {
                break;
            }

            buf.append(c);
            pos++;
        }

        return buf.toString();
    }

    /**
     * Reads the rest of the line, turning "\:" into ':', and stops before the newline or any
     * comment start, which are left unconsumed. The result is trimmed, so "  x\:y  # note" gives
     * "x:y".
     */
    protected String readValueNoAdvLine()
    {
        StringBuilder buf = new StringBuilder();
        while (pos < data.length)
        {
            if (test("//"))
            {
                break;
            }
            if (test("/*"))
            {
                break;
            }
            if (test('#'))
                break;
            if (test('!'))
                break;
            if (test("\\:"))
            {
                buf.append(':');
                pos += 2;
                continue;
            }

            char c = data[pos];
            if (c == '\n')
            {
                break;
            }
            buf.append(c);
            pos++;
        }
        return buf.toString().trim();
    }

    /**
     * Like readValueNoAdvLine but also stops before ',', ';', '}' and ']'; only on a newline does
     * it skip ahead, through advWhite.
     */
    protected String readComponentValue()
    {
        StringBuilder buf = new StringBuilder();
        while (pos < data.length)
        {
            if (test("//"))
            {
                break;
            }
            if (test("/*"))
            {
                break;
            }
            if (test('#'))
                break;
            if (test('!'))
                break;
            if (test(','))
                break;
            if (test(';'))
                break;
            if (test('}'))
                break;
            if (test(']'))
                break;
            if (test("\\:"))
            {
                buf.append(':');
                pos += 2;
                continue;
            }
            char c = data[pos];
            if (c == '\n')
            {
                this.advWhite();
                break;
            }
            buf.append(c);
            pos++;
        }
        return buf.toString().trim();
    }

    protected String readKeyAdv()
    {
        String val = readKey();
        this.advWhite();
        return val;
    }

    /**
     * Skips whitespace but stops on a newline, so line-based formats can detect the end of an
     * entry.
     */
    protected void advWhiteSameLine()
    {
        while (pos < data.length)
        {
            if (data[pos] == '\n')
            {
                break;
            }
            if (Character.isWhitespace(data[pos]))
            {
                pos++;
            }
            else
                break;
        }
    }

    protected boolean compareAdvSameLine(char c)
    {
        if (pos >= data.length)
        {
            return false;
        }
        if (c == data[pos])
        {
            pos++;
            this.advWhiteSameLine();
            return true;
        }
        return false;
    }

    /**
     * The snippet covers up to 20 chars from pos, with each whitespace char shown as '.'; with pos
     * 5 in 12 chars it shows 7 chars.
     */
    protected void tokenError(String string)
    {

        if (pos >= data.length)
        {
            throw new PropertyDataException("parse failed at <EOF>: " + string);
        }
        int n = pos + 20;
        if (n > data.length)
        {
            n = data.length;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = pos; i < n; i++)
        {
            char c = data[i];
            if (Character.isWhitespace(c))
            {
                buf.append('.');
            }
            else
            {
                buf.append(c);
            }
        }
        throw new PropertyDataException(
                "parse failed index=" + pos + " line=" + this.getLineNo() + " at [" + buf + "] " + string);
    }

    private void tokenError(int start, String string)
    {
        throw new PropertyDataException(string);
    }

    protected String getData()
    {
        return new String(data);
    }

    @Override
    public String toString()
    {
        if (data == null)
        {
            return "null";
        }
        // Shows only the text not yet consumed, which helps when debugging a parse.
        if (pos < data.length)
        {
            return new String(data, pos, data.length - pos);
        }
        else
        {
            return "<EOF>";
        }
    }

    protected void eol(String string)
    {
        throw new PropertyDataException("end of data failed to find matching terminator for " + string);
    }

    /**
     * Leaves pos on the newline itself, unlike advInComment, which steps past it.
     */
    public void advEOL()
    {
        while (pos < data.length)
        {
            if (data[pos] == '\n')
                break;
            pos++;
        }
    }

    public int getLineNo()
    {
        int lineNo = 1;
        for (int i = 0; i < pos; i++)
        {
            if (data[i] == '\n')
            {
                lineNo++;
            }
        }
        return lineNo;
    }

    /**
     * Counts chars since the last newline before pos, starting from zero: in "ab\ncd" with pos 4
     * the result is 1.
     */
    public int getColumnNo()
    {
        int colNo = 0;
        for (int i = 0; i < pos; i++)
        {
            colNo++;
            if (data[i] == '\n')
            {
                colNo = 0;
            }
        }
        return colNo;
    }
}
