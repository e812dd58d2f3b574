/*
 * Joins values into one string with a separator between items but never before the first. The int,
 * long and boolean overloads turn the value into text and go through append(String).
 */
package com.solvenix.util;

public class SeparatorStringBuilder {
    private StringBuilder sb = new StringBuilder();
    private boolean hasValue;
    private String sep;

    public SeparatorStringBuilder(String sep) {
        hasValue = false;
        this.sep = sep;
    }

    /**
     * A null item still gets its separator and counts as an item.
     */
    public void append(String str) {
        if (hasValue) {
            sb.append(sep);
        }
        if (str != null) {
            sb.append(str);
        }
        hasValue = true;
    }

    /**
     * Adds text without a separator but marks the builder as non-empty. With "," the calls
     * append("a"), appendContinued("b"), append("c") give "ab,c".
     */
    public void appendContinued(String str) {
        if (str != null) {
            sb.append(str);
        }
        hasValue = true;
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public void append(boolean b) {
        append((b) ? "true" : "false");
    }

    public void append(int i) {
        append(String.valueOf(i));
    }

    public void append(long i) {
        append(String.valueOf(i));
    }
}
