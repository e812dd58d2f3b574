/*
 * Joins non-empty text parts into one comma-separated line, for example to format an Android
 * Address. copyAddressLines appends up to six address lines and stops at the first missing or
 * empty one.
 */
package com.solvenix.mileagetracker.dialog;

import android.location.Address;

import com.solvenix.util.StringUtil;

public class FormattedAddressBuilder {

    final StringBuilder sb = new StringBuilder();

    /**
     * Set after the first part is added, so a separator goes only before the second and later
     * parts.
     */
    private boolean hasData;

    @Override
    public String toString() {
        return sb.toString();
    }

    public void append(String line) {

        // Null and empty parts are ignored, so no doubled separators appear. Example: appending "1
        // Main St", "" and "Springfield" gives "1 Main St, Springfield".
        if (line == null) {
            return;
        }

        if (line.isEmpty()) {
            return;
        }
        if (hasData) {
            sb.append(", ");
        }
        sb.append(line);
        hasData = true;
    }

    public void copyAddressLines(Address address) {

        // Lines are read from index 0 up, with at most six taken.
        for (int i = 0; i < 6; i++) {
            String line = address.getAddressLine(i);
            if (StringUtil.isEmpty(line)) {
                break;
            }
            append(line);
        }
    }
}
