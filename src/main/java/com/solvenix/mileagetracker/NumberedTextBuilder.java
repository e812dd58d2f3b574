/*
 * Builds a numbered list, one line per non-empty appended text, read back through toString.
 */
package com.solvenix.mileagetracker;

import java.util.Locale;

class NumberedTextBuilder {
    private StringBuilder sb;
    private int itemNo;
    public NumberedTextBuilder() {
        sb = new StringBuilder();
    }
    public void append(String text) {
        // Empty text is skipped without using up a number.
        if(text.isEmpty()) 
            return;
        sb.append(String.format(Locale.US,"%d. ",++itemNo));
        sb.append(text);
        sb.append("\n");
    }
    
    @Override
    public String toString() {
        return sb.toString();
    }
}
