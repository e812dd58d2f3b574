/*
 * Parses numbers from text fields without throwing. Empty input, or input that does not parse,
 * yields a default value, and parse failures are logged.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.log.Syslog;
import com.solvenix.util.StringUtil;

public class DataParser {

    /**
     * Returns the default for null or empty text, and logs and returns the default for anything
     * else that is not a plain integer, such as "12.5".
     */
    public static int parseInteger(String odomText, int default_value) {
        try {
            if (StringUtil.isEmpty(odomText)) {
                return default_value;
            }

            return Integer.parseInt(odomText);
        } catch (Exception ex) {
            Syslog.e(ex);
        }

        return default_value;
    }

    public static double parseDouble(String signed_value) {
        // A lone ".", "+" or "-", as left in a field while typing, gives 0.0 without logging an
        // error.
        if (StringUtil.isEquals(signed_value, ".")
                || StringUtil.isEquals(signed_value, "+")
                || StringUtil.isEquals(signed_value, "-")) {
            return 0.0;
        } else if (StringUtil.isEmpty(signed_value)) {
            return 0.0;
        }

        try {
            return Double.parseDouble(signed_value);
        } catch (Exception ex) {
            Syslog.e(ex);
        }

        return 0.0;
    }

    /**
     * There is no empty check, so null or empty text reaches Float.parseFloat. Its exception is
     * then logged, and 0.0f is returned.
     */
    public static float parseFloat(String text) {
        if (StringUtil.isEquals(text, ".")
                || StringUtil.isEquals(text, "+")
                || StringUtil.isEquals(text, "-")) {
            return 0.0f;
        }

        try {
            return Float.parseFloat(text);
        } catch (Exception ex) {
            Syslog.e(ex);
        }

        return 0.0f;
    }
}
