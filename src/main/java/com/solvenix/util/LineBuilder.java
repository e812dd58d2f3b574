/*
 * Accumulates text in a StringBuilder while counting the characters after the last newline, so
 * callers can wrap or pad lines. The String overload sends each character through append(char) to
 * keep that count right, and ignores null.
 */
package com.solvenix.util;

/**
 * Line Builder, keeps track of the length of the last line
 */
public class LineBuilder {
    private final StringBuilder sb;
    private int lineLength;

    public LineBuilder() {
        sb = new StringBuilder();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public void append(char c) {
        sb.append(c);
        if( c == '\n' ) {
            lineLength = 0;
        } else {
            lineLength++;
        }
    }

    public void append(String str) {
        if( str == null) {
            return;
        }
        char[] ch = str.toCharArray();
        for(char c: ch) {
            append(c);
        }
    }

    public int lineLength() {
        return lineLength;
    }

    public int length() {
        return sb.length();
    }
}
